package in.lantalor.weltelio;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.ContactSyncManager;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.core.SessionManager;

/**
 * Watches the contacts provider and pushes a contact sync to the server, at most once an hour and
 * only when the number of phone rows has changed since the last saved count.
 */
public class ContactObserver extends ContentObserver {

    private Context context;

    public ContactObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        // The time is read before any work, so the hour window runs from the moment the change
        // arrived.
        long currentTime = System.currentTimeMillis();
        long lastSyncTime = 0l;

        try {
            // A missing or non-numeric stored timestamp leaves lastSyncTime at 0, which always
            // passes the hour check and allows a sync.
            lastSyncTime = Long.parseLong(SessionManager.getInstance(context).getString("lllccccssspppkkk"));
        } catch (NumberFormatException ne) {
        }

        // At most one sync per hour
        if (currentTime - lastSyncTime < 3600000L) {
            Log.i("WELTELIO", "CONTACT update - Too soon");
            return;
        }

        // Comparing counts only means an edit that keeps the row count the same never triggers a
        // sync.
        int savedCount = SessionManager.getInstance(this.context).getContactCount();
        Cursor contactsCursor = queryContacts();
        // A null cursor counts as zero rows. The cursor is never closed here.
        int contactCount = contactsCursor != null ? contactsCursor.getCount() : 0;

        if (savedCount == contactCount) {
            Log.i("WELTELIO", "CONTACT Update - No Change");
            return;
        }

        // The count and timestamp are stored before the sync starts, so a sync that later fails
        // still blocks retries for an hour.
        GeneralUtils.updateContactCount(this.context);
        SessionManager.getInstance(this.context).putString("lllccccssspppkkk", String.valueOf(System.currentTimeMillis()));

        syncContacts();
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Returning true means changes made through this app's own resolver are also delivered to
        // onChange.
        return true;
    }

    private Cursor queryContacts() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        }

        String[] projection = {
                        ContactsContract.Data._ID,
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        // This string is passed as the sort order, not as a filter. It sorts by has_phone_number
        // and then by display name ascending.
        String selection = "has_phone_number";

        selection += " , " + ContactsContract.Data.DISPLAY_NAME + " ASC";

        ContentResolver cr = this.context.getContentResolver();
        Cursor contactCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,projection, null, null,selection);

        return contactCursor;
    }

    private void syncContacts() {
        final ContactSyncManager contactSyncManager = new ContactSyncManager(this.context);
        // Loading runs off the main thread. Saving happens in onPostExecute, on the main thread.
        new AsyncTask<Void, Void, ArrayList<ContactModel>>() {
            ApiException error;

            @Override
            protected ArrayList<ContactModel> doInBackground(Void... params) {
                ArrayList<ContactModel> contacts = new ArrayList<>();
                try {
                    // Any non-ApiException failure leaves the list empty with error still null, so
                    // onPostExecute saves that empty list.
                    contacts = contactSyncManager.loadPhoneContacts(false);
                } catch (ApiException e) {
                    error = e;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return contacts;
            }

            @Override
            protected void onPostExecute(ArrayList<ContactModel> contacts) {
                if (error == null) {
                    contactSyncManager.saveContacts(contacts);
                    Log.i("WELTELIO", "CONTACT Updated");
                } else {
                    Log.i("WELTELIO", "CONTACT Update Error");
                }
            }
        }.execute();

    }
}
