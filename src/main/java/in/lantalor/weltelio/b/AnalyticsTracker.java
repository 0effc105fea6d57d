package in.lantalor.weltelio.b;

import android.content.Context;
import android.util.Log;

/**
 * Reports caught exceptions and screen views of the app.
 */
public class AnalyticsTracker {

    private static AnalyticsTracker instance;

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void sendException(Throwable throwable) {
        Log.w("WELTELIO_TRACKER", "exception", throwable);
    }

    public void sendScreenView(String screenName) {
        Log.i("WELTELIO_TRACKER", "screen " + screenName);
    }
}
