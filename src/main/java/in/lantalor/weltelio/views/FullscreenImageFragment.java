/*
 * Shows one bill image full screen, taking a remote URL and a local file path from the fragment
 * arguments. A non-empty URL wins: the network image view is shown and fed through a Volley
 * ImageLoader. Otherwise the local image view shows the file decoded by CoreUtils. The loader
 * comes from setImageLoader or, when that was not called, from a hosting TransactionLogActivity.
 */
package in.lantalor.weltelio.views;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import in.weltelio.R;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.logs.TransactionLogActivity;

import java.io.File;

public class FullscreenImageFragment extends Fragment {
    /**
     * Read from the arguments in onCreateView rather than kept from the constructor, so they are
     * also present after recreation.
     */
    String imagePath, imageUrl;

    ImageLoader imageLoader;
    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /** The system recreates the fragment through this, with the paths in its arguments. */
    public FullscreenImageFragment() {
    }

    /**
     * Stores the values as arguments rather than fields, because arguments are what the system
     * keeps when it recreates the fragment.
     */
    public FullscreenImageFragment(String imagePath, String imageUrl) {
        Bundle args = new Bundle();
        args.putString("imagePath", imagePath);
        args.putString("imageUrl", imageUrl);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fullscreen_image_fragment, container, false);
        // Requires arguments, set by the two-argument constructor or carried over on recreation.
        imagePath = getArguments().getString("imagePath");
        imageUrl = getArguments().getString("imageUrl");
        // A recreated fragment takes the loader of the history screen that shows it.
        if (imageLoader == null && getActivity() instanceof TransactionLogActivity) {
            imageLoader = ((TransactionLogActivity) getActivity()).imageLoader;
        }

        NetworkImageView networkImageView = (NetworkImageView) rootView.findViewById(R.id.network_bill_imageview);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.local_bill_imageview);

        // isEmpty treats null and "" alike, so a missing URL falls to the local branch, which then
        // needs imagePath to be non-null.
        if (!TextUtils.isEmpty(imageUrl)) {
            imageView.setVisibility(View.GONE);
            networkImageView.setVisibility(View.VISIBLE);

            // The network path needs a loader: from setImageLoader, or the history screen's.
            networkImageView.setImageUrl(imageUrl, imageLoader);

        } else {
            networkImageView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            // CoreUtils.decodeSampledBitmap is given a 600 by 600 target for the local file.
            Bitmap bitmap = CoreUtils.decodeSampledBitmap(new File(imagePath), 600, 600);

            imageView.setImageBitmap(bitmap);
        }

        return rootView;
    }
}
