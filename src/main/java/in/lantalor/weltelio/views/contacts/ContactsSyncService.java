/*
 * Runs the contact-name update on the service's worker thread once for each delivered intent,
 * ignoring what the intent carries.
 */
package in.lantalor.weltelio.views.contacts;

import android.app.IntentService;
import android.content.Intent;

import in.lantalor.weltelio.api.ContactSyncManager;

public class ContactsSyncService extends IntentService {

    public ContactsSyncService(String name) {
        super(name);
    }

    /**
     * The no-argument constructor lets the platform create the service from the manifest.
     */
    public ContactsSyncService() {
        super("ContactsSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new ContactSyncManager(this).updateContactNames();
    }
}
