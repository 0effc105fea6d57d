/*
 * Static helpers that read and clear the app-lock values kept in SessionManager.
 */
package in.lantalor.weltelio.views.lock;

import android.content.Context;

import in.lantalor.weltelio.views.core.SessionManager;

public class AppLockUtils {


    /**
     * Returns true when the boolean under "app.lock.enabled" is set, copying it to the other key
     * and removing the old key along the way. Otherwise it returns the boolean stored under that
     * other key.
     */
    public static boolean isLockEnabled(Context context) {

        boolean lockEnabled = true;
        if (SessionManager.getInstance(context).getBoolean("app.lock.enabled")) {
            SessionManager.getInstance(context).putBoolean("zml!0jq@7bkq%1", true);
            SessionManager.getInstance(context).remove("app.lock.enabled");
        } else {
            lockEnabled = SessionManager.getInstance(context).getBoolean("zml!0jq@7bkq%1");
        }

        return lockEnabled;
    }

    public static void clearLockSettings(Context context) {
        // Removes the type key read by AppLockSelectionFragment, the flag read by isLockEnabled
        // and one more key. The "app.lock.enabled" key is not touched.
        SessionManager.getInstance(context).remove("mcbw4glxcgkj*0(^");
        SessionManager.getInstance(context).remove("iwhgj$kjr@wi0vj");
        SessionManager.getInstance(context).remove("zml!0jq@7bkq%1");
    }
}
