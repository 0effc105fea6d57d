package in.lantalor.weltelio;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

/**
 * Keeps a ContactObserver registered on the phone's contacts while the app runs, so changes to
 * the phone book trigger a contact sync with the server.
 */
public class ContactAutoSyncService extends Service {

    private ContactObserver observer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (observer == null) {
            observer = new ContactObserver(new Handler(), getApplicationContext());
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
