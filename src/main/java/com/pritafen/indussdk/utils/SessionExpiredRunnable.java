/*
 * Shows a short "Session expired." toast, then finishes the client's context as an Activity;
 * fetchAccessToken runs it on the UI thread.
 */
package com.pritafen.indussdk.utils;

import android.app.Activity;
import android.widget.Toast;

class SessionExpiredRunnable implements Runnable {
    final ApiClient client;

    SessionExpiredRunnable(ApiClient client) {
        this.client = client;
    }

    public void run() {
        Toast.makeText(client.context, "Session expired.", 0).show();
        ((Activity) client.context).finish();
    }
}
