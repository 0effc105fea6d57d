/*
 * Maps phone numbers to contact display names through the contacts provider and keeps each answer
 * in a shared cache. One instance serves the whole process, and each getInstance call swaps in the
 * caller's context for later queries. Lookups are serialized on the cache. A miss is filled with
 * the contact's name, the caller's fallback, or the number itself.
 */
package in.lantalor.weltelio.views.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

public class ContactNameResolver {
    private static ContactNameResolver instance;
    /**
     * The limit counts value bytes in the platform default charset, so about 2 MB of names; keys
     * are not counted.
     */
    private LruCache<String, String> nameCache = new LruCache<String, String>(2 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, String value) {
            return byteSize(key, value);
        }

        protected int byteSize(String key, String value) {
            return value.getBytes().length;
        }
    };
    private Context context;

    private ContactNameResolver() {

    }

    public static ContactNameResolver getInstance(Context context) {
        if (instance == null) {
            instance = new ContactNameResolver();

        }
        instance.context = context;
        return instance;
    }

    public String resolveName(String phoneNumber, String fallbackContactName) {
        String name;
        synchronized (nameCache) {
            // Whatever a miss resolves to is cached under the number, so a later call with a
            // different fallback gets the first call's answer.
            if (nameCache.get(phoneNumber) == null) {
                String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(0);
                    } else if (!TextUtils.isEmpty(fallbackContactName)) {
                        name = fallbackContactName;
                    } else {
                        name = phoneNumber;
                    }
                    cursor.close();
                } else {
                    name = phoneNumber;
                }
                nameCache.put(phoneNumber, name);
            } else {
                name = nameCache.get(phoneNumber);
            }
        }
        // An empty name or the literal text "null" yields the fallback instead. For example, a
        // cached name "null" with fallback "Ann" returns "Ann".
        return name.length() > 0 && !"null".equals(name) ? name : fallbackContactName;
    }
}
