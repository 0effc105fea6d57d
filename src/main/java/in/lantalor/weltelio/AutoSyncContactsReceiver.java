package in.lantalor.weltelio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.lantalor.weltelio.api.ContactSyncManager;

/**
 * The hourly alarm ContactSyncManager sets: runs the contact upkeep again, which sets the next one.
 */
public class AutoSyncContactsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new ContactSyncManager(context).startSync();
    }
}
