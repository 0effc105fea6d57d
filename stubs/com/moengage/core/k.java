/*
 * Stands in for MoEngage's core dispatcher (obfuscated name, as NotificationDispatcher calls it):
 * a promotional message opened from a notification is shown inside the app as an in-app message.
 */
package com.moengage.core;

import android.app.Activity;
import android.content.Context;

import com.moe.pushlibrary.models.PromotionalMessage;
import com.moengage.inapp.InAppManager;
import com.moengage.inapp.InAppMessage;

import org.json.JSONObject;

public class k {
    private static k instance;

    public static synchronized k a(Context context) {
        if (instance == null) {
            instance = new k();
        }
        return instance;
    }

    public void a(Activity activity, PromotionalMessage message) {
        JSONObject details = message.msg_details != null ? message.msg_details : new JSONObject();
        InAppMessage inApp = new InAppMessage();
        inApp.rules.campaignId = details.optString("gcm_campaign_id", null);
        inApp.title = details.optString("gcm_title");
        inApp.content = details.optString("gcm_alert");
        InAppManager.showInApp(activity, inApp);
    }
}
