/*
 * Stands in for MoEngage's push worker service: runs off the main thread what the push handler
 * hands it (notifications to show, registration retries and fallbacks, tokens that arrived).
 */
package com.moengage.pushbase.push;

import android.app.IntentService;
import android.content.Intent;

import com.moengage.push.PushManager;

public class MoEPushWorker extends IntentService {
    public MoEPushWorker() {
        super("MoEPushWorker");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PushManager.PushHandler handler = PushManager.a().b();
        if (intent == null || handler == null) {
            return;
        }
        String action = intent.getAction();
        if ("SHOW_NOTIFICATION".equals(action)) {
            handler.handleNotification(this, intent.getExtras());
        } else if ("MOE_REG_REQ".equals(action) || "PUSH_REG_FALLBACK".equals(action)) {
            handler.registerForPush(this);
        } else if (intent.hasExtra("registration_id")) {
            PushManager.getHandler().onTokenReceived(this, intent.getStringExtra("registration_id"), "MoE");
        }
    }
}
