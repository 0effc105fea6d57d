/*
 * Stands in for the silent mobile-authentication SDK, a sign-in service that has no carrier to
 * ask here. send(...) answers on the main thread: "J308" while READ_PHONE_STATE is not granted,
 * else "J200" with the transaction id it was given, which the backend then confirms; nothing
 * leaves the machine.
 */
package com.authsdk.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.app.device.AppContext;
import com.f.callmonitor.StatusListener;

public class RequestSender {
    public void send(final String cpId, final String txnId, final StatusListener listener) {
        final Context context = AppContext.getInstance().getContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    listener.onStatus("J308", "READ_PHONE_STATE not granted");
                } else {
                    listener.onStatus("J200", txnId);
                }
            }
        });
    }
}
