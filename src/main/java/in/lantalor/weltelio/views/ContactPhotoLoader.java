/*
 * Looks up a contact photo by phone number and shows it in an ImageView. Callers chain the three
 * setters, then call showPhoto. It runs two content-resolver queries on the calling thread: the
 * phone filter lookup for a photo id, then the data row holding the photo bytes. When no photo
 * results, the placeholder is shown if one was set; otherwise the image view is left as it was.
 * The image view and phone number must be set before showPhoto.
 */
package in.lantalor.weltelio.views;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.widget.ImageView;

public final class ContactPhotoLoader {

    private static final String[] ID_PROJECTION = { Phone.PHOTO_ID };
    private static final String[] DATA_PROJECTION = { Photo.PHOTO };

    private final ContentResolver resolver;
    private ImageView imageView;
    private Bitmap placeholder;
    private String phoneNumber;

    public ContactPhotoLoader(Context context) {
        resolver = context.getContentResolver();
    }

    public ContactPhotoLoader setImageView(ImageView imageView) {
        this.imageView = imageView;

        return this;
    }

    public ContactPhotoLoader setPlaceholder(Bitmap placeholder) {
        this.placeholder = placeholder;

        return this;
    }

    public ContactPhotoLoader setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;

        return this;
    }

    /**
     * The placeholder covers both misses: no matching contact (null id), and an id whose blob is
     * missing or can't be decoded.
     */
    public void showPhoto() {
        Integer photoId = findPhotoId();

        if (photoId != null) {
            Bitmap photo = loadContactPhoto(photoId);

            if (photo != null) {
                imageView.setImageBitmap(photo);
            }
            else if (placeholder != null) {
                imageView.setImageBitmap(placeholder);
            }
        }
        else if (placeholder != null) {
            imageView.setImageBitmap(placeholder);
        }
    }

    private Integer findPhotoId() {
        // Encoding keeps characters such as '+' and spaces inside one path segment of the filter
        // URI.
        Uri filterUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        // When several contacts match the number, the first by display name supplies the photo id.
        final String sortOrder = android.provider.ContactsContract.Data.DISPLAY_NAME + " ASC";

        Cursor cursor = null;

        try {
            cursor = resolver.query(filterUri, ID_PROJECTION, null, null, sortOrder);
            if (cursor.moveToFirst()) {
                return cursor.getInt( cursor.getColumnIndex(Phone.PHOTO_ID) );
            } else {
                return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            // Closing in finally releases the cursor on every return path, including the exception
            // path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Package-private. Reads the PHOTO blob of the data row with this id and decodes it. It
     * returns null when the row is absent or the blob is null, or when BitmapFactory can't decode
     * the bytes.
     */
    final Bitmap loadContactPhoto(int photoId) {
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);

        Cursor cursor = null;
        try {
            cursor = resolver.query(photoUri, DATA_PROJECTION, null, null, null);
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return BitmapFactory .decodeByteArray(data, 0, data.length);
                }
            }
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
