package in.lantalor.weltelio.views.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.views.core.SessionManager;

/**
 * Install-referrer tracking: the store's INSTALL_REFERRER broadcast leaves the referrer here, and
 * track() reports the install with it once.
 */
public class ReferralInstallTracker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            SessionManager.getInstance(context).putString("install_referrer", referrer);
        }
    }

    public static void track(Context context) {
        SessionManager session = SessionManager.getInstance(context);
        if (!session.getBoolean("install_tracked")) {
            EventLogger.getInstance(context).logEventWithValue("app_install", session.getString("install_referrer"));
            session.putBoolean("install_tracked", true);
        }
    }
}
