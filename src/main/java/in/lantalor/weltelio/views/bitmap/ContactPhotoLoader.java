package in.lantalor.weltelio.views.bitmap;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import in.weltelio.R;

import java.lang.ref.WeakReference;

/**
 * Loads contact photos into image views, keeping them in an in-memory cache
 *
 * @see android.os.AsyncTask
 * @see android.support.v4.util.LruCache
 */
public class ContactPhotoLoader {
    // Various projections of the query data
    private static final String[] PHOTO_ID_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.PHOTO_ID
    };
    private static final String[] DATA_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Photo.PHOTO
    };


    private Context context;
    private LruCache<String, Bitmap> cache;
    private Bitmap defaultBitmap;


    public ContactPhotoLoader(Context context) {
        this.context = context;
        // Cache capacity is counted in kilobytes and is one eighth of the max heap. For example, a
        // 64 MB heap gives 65536 / 8 = 8192 KB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Use number of kbs in the bitmap as the cache size
                return entrySize(key, bitmap);
            }

            protected int entrySize(String key, Bitmap bitmap) {
                // Size is in whole kilobytes. For example, a 96x96 ARGB_8888 bitmap has 384 row
                // bytes, so 384 * 96 / 1024 = 36. Bitmaps under 1 KB count as 0 and use up no
                // capacity.
                return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
            }
        };
        // Decoded once per loader and shared by every placeholder drawable it creates.
        defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_person);

    }


    /**
     * Sets the default bitmap for the image view if one is not cached.
     * Pass null if you want no default image
     *
     * @param bitmap Default placeholder image while the image loads
     */
    public void setDefaultBitmap(Bitmap bitmap) {
        defaultBitmap = bitmap;
    }


    /**
     * Returns true when a new load should start: the view has no reachable task, or its task is
     * for another key and has just been cancelled. Returns false when the view's task is already
     * loading this key. A task that has not reached loadPhoto yet still has an empty lastKey, so
     * it is always cancelled.
     */
    public static boolean cancelPotentialLoad(String key, ImageView imageView) {
        boolean cancelPreviousTask = true;
        PhotoLoadTask task = getPhotoLoadTask(imageView);
        if (task != null) {
            // THe imageview is bound to a different photo or doesn't have one bound yet
            String loadKey = task.lastKey;
            if (loadKey.length() == 0 || !loadKey.equals(key)) {
                // Cancel the prev task
                task.cancel(true);
            } else {
                cancelPreviousTask = false;
            }
        }
        return cancelPreviousTask;
    }


    /**
     * Finds a task only while the view still shows the placeholder AsyncDrawable and the task is
     * still reachable. Once a bitmap is set, this returns null.
     */
    private static PhotoLoadTask getPhotoLoadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }


    /**
     * A cache hit is shown at once. Otherwise the view shows the default bitmap until the task
     * finishes. A null default bitmap leaves the view without an image meanwhile.
     */
    public void loadBitmap(String key, ImageView imageView) {
        if (cancelPotentialLoad(key, imageView)) {
            // Try to get the bitmap from the cache if it exists
            Bitmap match = getCachedBitmap(key);
            if (match != null) {
                // if in cache we immediately set the bitmap
                imageView.setImageBitmap(match);
            } else {
                PhotoLoadTask task = new PhotoLoadTask(imageView);
                AsyncDrawable asyncDrawable = new AsyncDrawable(
                        context.getResources(), defaultBitmap, task);
                imageView.setImageDrawable(asyncDrawable);
                // The String[] becomes the whole varargs array, which is why doInBackground can
                // cast it back to String[].
                task.execute(new String[]{key});
            }
        }
    }


    /**
     * Query the photo_id for the contact from the Phone Content Provider
     *
     * @param key to look up the image
     * @return photo_id of the contact
     */
    private Integer queryPhotoId(String key) {
        Integer result = null;

        // Get a cursor that points to the contact
        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                        Uri.encode(key)),
                PHOTO_ID_PROJECTION, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        // Only the first match, ordered by display name, is used. No match gives null.
        try {
            if (cursor.moveToFirst()) {
                int photoIdIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
                result = cursor.getInt(photoIdIdx);
            }
        } finally {
            cursor.close();
        }

        return result;
    }


    /**
     * Given the photo_id for the contact, load the thumbnail pictures
     *
     * @return Returns the bitmap for the photo
     */
    final Bitmap loadPhotoBitmap(int photoId) {
        Bitmap result = null;
        ContentResolver cr = context.getContentResolver();

        // The photo id is a Data row id, so the row is read from the Data table, and column 0 is
        // the PHOTO blob.
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
        Cursor cursor = null;
        try {

            // Query photo using photo uri and projection and close cursor
            cursor = cr.query(photoUri, DATA_PROJECTION, null, null, null);
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    // Yields null when the blob cannot be decoded.
                    result = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
        } catch (IllegalArgumentException iae) {
            // leave the result as null

        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }

        return result;
    }


    /**
     * Put a bitmap in the LRU cache so we can fet it back out quickly
     *
     * @param key    name / email address/ phone number of the contact
     * @param bitmap The actual picture of the contact
     */
    public void cacheBitmap(String key, Bitmap bitmap) {
        // The first bitmap cached for a key wins, and a later one is dropped. The lookup also
        // marks the entry as recently used.
        if (getCachedBitmap(key) == null) {
            cache.put(key, bitmap);
        }
    }


    /**
     * Look up the contact info and get the bitmap associated, if it exists, return it from the cache or
     * lazy load it into the cache before returning it
     *
     * @param key Name/number/email
     * @return Bitmap
     */
    public Bitmap getBitmap(String key) {
        // On a miss, both provider queries run on the calling thread. Misses are not cached, so a
        // contact without a photo is queried again on every call.
        Bitmap result = getCachedBitmap(key);
        if (result == null) {
            Integer photoId = queryPhotoId(key);
            if (photoId != null) {
                result = loadPhotoBitmap(photoId);
            }
            if (result != null) {
                cacheBitmap(key, result);
            }
        }

        return result;
    }


    public Bitmap getCachedBitmap(String key) {
        return cache.get(key);
    }


    /**
     * A subclass of the Bitmap drawable that has a reference to the async task loading the imsge
     */
    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the drawable does not keep a finished or cancelled task alive.
         */
        private final WeakReference<PhotoLoadTask> taskRef;


        public AsyncDrawable(Resources res, Bitmap bitmap, PhotoLoadTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<>(task);
        }


        public PhotoLoadTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Async task that looks up the contact photo and shows it in the image view
     */
    class PhotoLoadTask extends AsyncTask {

        /**
         * Weak, so a pending load does not keep a detached view from being collected.
         */
        private final WeakReference<ImageView> imageViewRef;
        /**
         * Empty until loadPhoto runs on the background thread. cancelPotentialLoad reads it on the
         * UI thread.
         */
        private String lastKey = "";


        @Override
        protected Object doInBackground(Object[] object) {
            return loadPhoto((String[]) object);
        }


        @Override
        protected void onPostExecute(Object object) {
            showBitmap((Bitmap) object);
        }


        public PhotoLoadTask(ImageView imageView) {
            imageViewRef = new WeakReference<>(imageView);
        }


        protected Bitmap loadPhoto(String... params) {
            lastKey = params[0];
            Bitmap result = null;
            Integer photoId = queryPhotoId(lastKey);
            if (photoId != null) {
                result = loadPhotoBitmap(photoId);
            }
            if (result != null) {
                cacheBitmap(lastKey, result);
            }

            return result;
        }


        /**
         * Applies the result only if the view is still alive and still bound to this task. A view
         * rebound to another key keeps that key's load. A null or cancelled result leaves the
         * placeholder.
         */
        protected void showBitmap(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                final PhotoLoadTask task = getPhotoLoadTask(imageView);
                if (this == task && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.invalidate();
                }
            }
        }


    }

}
