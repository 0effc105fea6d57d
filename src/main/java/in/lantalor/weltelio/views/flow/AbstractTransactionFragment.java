package in.lantalor.weltelio.views.flow;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.Fragment;

import in.lantalor.weltelio.utils.LocationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Base of the request screens: finds the user's address for a request's location and lets the
 * user pick a bill photo from the gallery, handing back the path of a local copy.
 */
public abstract class AbstractTransactionFragment extends Fragment {

    private static final int PICK_IMAGE = 301;

    public interface AddressCallback<T> {
        void onResult(T address);
    }

    public interface PathCallback<T> {
        void onResult(T path);
    }

    private PathCallback<String> pathCallback;

    /** Reverse-geocodes the last known location; the callback gets null when there is none. */
    public void startLocation(Activity activity, final AddressCallback<String> callback) {
        Location location = null;
        try {
            location = LocationUtils.getBestLastLocation(activity);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (location == null) {
            callback.onResult(null);
            return;
        }
        LocationUtils.resolveAddressAsync(activity, location, new LocationUtils.LocationCallback() {
            @Override
            public void onAddressResult(int status, String result) {
                callback.onResult(status == 0 ? result : null);
            }

            @Override
            public void onAddressResult(int status, ArrayList<String> result) {
            }
        }, true);
    }

    /** Opens the image picker; the callback gets the copied file's path, or null on failure. */
    public void showMediaChooser(PathCallback<String> callback) {
        pathCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, null), PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE || pathCallback == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        String path = null;
        Uri uri = data == null ? null : data.getData();
        if (uri != null) {
            File file = new File(getActivity().getCacheDir(), "bill_" + System.currentTimeMillis() + ".jpg");
            try {
                InputStream in = getActivity().getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.close();
                path = file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pathCallback.onResult(path);
    }
}
