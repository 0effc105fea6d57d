package in.lantalor.weltelio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the phone's contacts provider (com.android.contacts), which Robolectric lacks: rows of id, name, number, photo. */
public class PhoneBook extends ContentProvider {
    private final List<Object[]> rows = new ArrayList<>();

    public static PhoneBook install() {
        PhoneBook book = new PhoneBook();
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, book);
        return book;
    }

    public PhoneBook add(long id, String name, String number, byte[] photo) {
        rows.add(new Object[]{id, name, number, photo});
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        boolean byPhotoId = path.size() == 2 && "data".equals(path.get(0)) && path.get(1).matches("\\d+");
        String filter = path.contains("filter") || path.contains("phone_lookup") ? uri.getLastPathSegment() : null;
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            if (byPhotoId ? !path.get(1).equals(String.valueOf(row[0])) : filter != null && !PhoneNumberUtils.compare(filter, (String) row[2])) continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                values[i] = column.equals("_id") || column.equals("photo_id") ? row[0]
                        : column.equals("display_name") ? row[1] : column.equals("data15") ? row[3] : row[2];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
