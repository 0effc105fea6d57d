package in.lantalor.weltelio.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import in.lantalor.weltelio.views.core.SessionManager;

public class DeviceUuid {

    /**
     * Persistent storage is used, so the id is kept apart from the regular session values.
     */
    public static String getDeviceUuid(Context context) {
        return SessionManager.getInstance(context).getString("p0lg5xh22olgg");
    }

    /**
     * Generates a random UUID once and reuses it after that. Only an empty stored value causes a
     * new one.
     */
    public static void ensureDeviceUuid(Context context) {
        String uuid = getDeviceUuid(context);

        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SessionManager.getInstance(context).putString("p0lg5xh22olgg", uuid);
        }
    }
}
