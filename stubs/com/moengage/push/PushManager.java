/*
 * Stands in for MoEngage's PushManager (a(), a(Context, String) and b() are the obfuscated names
 * the app calls). The push handler is the app's com.moengage.push.gcm.GcmPushHandler, loaded by
 * name as MoEngage loads its push module; tokens are kept in MoEPrefs, nothing leaves the machine.
 */
package com.moengage.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.moengage.config.MoEPrefs;
import com.moengage.core.MoELogger;

public class PushManager {
    private static PushManager instance;
    private PushHandler handler;

    public static synchronized PushManager a() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public static PushManager getHandler() {
        return a();
    }

    /** The app hands over the GCM token it registered itself. */
    public void a(Context context, String token) {
        onTokenReceived(context, token, "App");
    }

    public synchronized PushHandler b() {
        if (handler == null) {
            try {
                handler = (PushHandler) Class.forName("com.moengage.push.gcm.GcmPushHandler")
                        .getMethod("getInstance").invoke(null);
            } catch (Exception e) {
                MoELogger.error("PushManager: no push handler", e);
            }
        }
        return handler;
    }

    public void onTokenReceived(Context context, String token, String source) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        MoEPrefs prefs = MoEPrefs.getInstance(context);
        if (!token.equals(prefs.getPushToken())) {
            MoELogger.info("PushManager: new push token from " + source);
            prefs.setPushToken(token);
        }
    }

    public interface PushHandler {
        Object getHandlerObject();

        String registerForPush(Context context);

        void handleNotification(Context context, Bundle payload);

        void handleReceivedIntent(Context context, Intent intent);

        void deleteToken(Context context, String pushToken);

        void startPushWorker(Context context, String action);

        String registerForGCM(Context context);

        void checkFallbackRegistration(Context context);

        void handleIntent(Context context, Intent intent);
    }
}
