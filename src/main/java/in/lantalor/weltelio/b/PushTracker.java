package in.lantalor.weltelio.b;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Records the delivery of a push that the push SDK has handled.
 */
public class PushTracker {

    public static void handleIntent(Context context, Intent intent) {
        Log.i("WELTELIO_TRACKER", "push " + intent.getAction() + " " + intent.getExtras());
    }
}
