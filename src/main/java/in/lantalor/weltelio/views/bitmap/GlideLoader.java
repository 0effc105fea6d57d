/*
 * Loads a URL into an image view with Glide, by one of two paths. Image-search URLs go through a
 * model loader whose fetcher throws instead of opening a stream. Other URLs are center-cropped and
 * cached on disk in their transformed form, keyed partly by a signature string from the caller.
 */
package in.lantalor.weltelio.views.bitmap;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.signature.StringSignature;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the image using the open source Glide library.
 */
public class GlideLoader {

    /**
     * The fetcher holds no resources, so cleanup and cancel have nothing to do. getId returns the
     * URL itself, which Glide uses as the id part of the cache key.
     */
    private static final StreamModelLoader<String> EMPTY_STREAM_LOADER = new StreamModelLoader<String>() {

        @Override
        public DataFetcher<InputStream> getResourceFetcher(final String model, int width, int height) {
            return new DataFetcher<InputStream>() {
                @Override
                public void cleanup() {

                }


                @Override
                public InputStream loadData(Priority priority) throws IOException {
                    return openStream(priority);
                }


                public InputStream openStream(Priority priority) throws IOException {
                    throw new IOException();
                }


                @Override
                public String getId() {
                    return model;
                }


                @Override
                public void cancel() {

                }
            };
        }
    };


    /**
     * Does nothing when the context or view is null. A new signature string gives a new cache key
     * for the same URL, so an older disk result is not reused.
     */
    public static void load(Context context, ImageView imageView, String url, boolean isGoogleImageSearchUrl, String signature) {
        if (context != null && imageView != null) {
            // This loader always fails to open a stream for the url
            if (isGoogleImageSearchUrl) {
                Glide.with(context).using(EMPTY_STREAM_LOADER)
                        .load(url)
                        .into(imageView);
            } else {
                // DiskCacheStrategy.RESULT keeps only the cropped and resized output on disk, not
                // the source bytes.
                Glide.with(context)
                        .load(url)
                        .centerCrop()
                        .signature(new StringSignature(signature))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(imageView);
            }
        }
    }
}
