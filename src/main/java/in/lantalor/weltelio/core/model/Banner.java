package in.lantalor.weltelio.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One home-screen carousel banner: its picture, the picture's fingerprint (the cache key) and the
 * weltelio:// link a tap opens. BannerResponse is the home-banner-details reply.
 */
public class Banner implements Serializable {

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("fingerprint")
    private String bannerFingerprint;

    @SerializedName("action_url")
    private String scheme;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBannerFingerprint() {
        return bannerFingerprint;
    }

    public String getScheme() {
        return scheme;
    }

    public static class BannerResponse implements Serializable {

        private String status;

        private BannerData data;

        public String getStatus() {
            return status;
        }

        public BannerData getData() {
            return data;
        }
    }

    public static class BannerData implements Serializable {

        private ArrayList<Banner> banners;

        public ArrayList<Banner> getBanners() {
            return banners;
        }
    }
}
