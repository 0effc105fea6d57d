/*
 * Lazily creates one Volley request queue and ImageLoader, bound to the application context, and
 * hands the same loader to every caller. The loader's memory cache is an LruCache keyed by the
 * strings Volley passes in.
 */
package in.lantalor.weltelio.views;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import in.lantalor.weltelio.WeltelioContext;

public class ImageLoaderHolder {
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private static ImageLoaderHolder instance = null;
    private ImageLoaderHolder() {
        requestQueue = Volley.newRequestQueue(WeltelioContext.getAppContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // With no sizeOf override, LruCache counts entries, so it holds at most ten bitmaps
            // and the eleventh evicts the least recently used one.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(10);

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }
        });
    }

    public static ImageLoaderHolder getInstance() {
        // The first call builds the instance; later calls return that same one.
        if (instance == null) {
            instance = new ImageLoaderHolder();
        }

        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
