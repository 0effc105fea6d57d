package in.lantalor.weltelio.views.core.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.core.model.Banner;
import in.lantalor.weltelio.views.bitmap.GlideLoader;
import in.lantalor.weltelio.views.core.CoreActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CarouselImageFragment extends Fragment implements View.OnClickListener {

    private ImageView image;
    private boolean cache;
    private Banner banner;
    private int sequence;

    /**
     * The values go into arguments rather than constructor parameters so they survive the system
     * recreating the fragment through the empty constructor below.
     */
    public static CarouselImageFragment newInstance(Banner mBanner, int sequence, boolean cache) {
        CarouselImageFragment fragment = new CarouselImageFragment();
        Bundle args = new Bundle();
        args.putSerializable("banner", mBanner);
        args.putInt("sequence", sequence);
        args.putBoolean("cache", cache);
        fragment.setArguments(args);
        return fragment;
    }

    public CarouselImageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_carousel_image, container, false);

        // Getting data/parameters of banner and its sequence number from the arguments bundle
        banner = (Banner) getArguments().getSerializable("banner");
        sequence = getArguments().getInt("sequence");
        cache = getArguments().getBoolean("cache", false);
        // The click listener is attached only here, so taps are handled once the layout has been
        // inflated.
        image = v.findViewById(R.id.carousel_image);
        image.setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the same three arguments again on every resume; the bundle is unchanged, so the
        // fields get the same values as in onCreateView.
        banner = (Banner) getArguments().getSerializable("banner");
        sequence = getArguments().getInt("sequence");
        cache = getArguments().getBoolean("cache", false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (getBanner() != null) {
            String imageUrl = getBanner().getImageUrl();
            String imageFingerprint = getBanner().getBannerFingerprint();
            // A banner without its own fingerprint falls back to its URL as the fingerprint handed
            // to GlideLoader.
            if (imageFingerprint == null){
                imageFingerprint = imageUrl;
            }
            // A null or empty URL skips loading, and the ImageView keeps whatever the layout gives
            // it.
            if (!TextUtils.isEmpty(imageUrl)) {
                GlideLoader.load(getActivity(), image, imageUrl, false, imageFingerprint);
            }
        }
        super.onViewCreated(view, savedInstanceState);
    }

    public Banner getBanner() {
        return banner;
    }

    // when user clicks banner
    @Override
    public void onClick(View v) {

        //Logging sequence of banner the user clicks in carousel
        JSONObject data = new JSONObject();
        try {
            data.put("url", getBanner().getImageUrl());
            data.put("sequence", sequence);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventLogger.getInstance(getActivity()).logEventWithJson("carousel_banner_clicked", data);

        /*
         * try to launch deep link into app by opening CoreActivity
         */
        try {
            if(getBanner().getScheme().startsWith("weltelio://")) {
                Intent launchActvIntent = new Intent(getActivity(), CoreActivity.class);
                launchActvIntent.setData(Uri.parse(getBanner().getScheme()));
                startActivity(launchActvIntent);
            }
        } catch (Exception ignored) {

        }
    }
}
