package in.lantalor.weltelio;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * The app's analytics event facade: every screen reports its events here.
 */
public class EventLogger {

    private static EventLogger instance;
    private final Context context;

    private EventLogger(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized EventLogger getInstance(Context context) {
        if (instance == null) {
            instance = new EventLogger(context);
        }
        return instance;
    }

    public void logEvent(String event) {
        logEventWithJson(event, null);
    }

    public void logEventWithValue(String event, String value) {
        JSONObject data = new JSONObject();
        try {
            data.put("value", value);
        } catch (Exception e) {
            Log.e("WELTELIO", "Event value", e);
        }
        logEventWithJson(event, data);
    }

    public void logEventWithJson(String event, JSONObject data) {
        Log.i("WELTELIO_EVENT", data == null ? event : event + " " + data);
    }
}
