// Stands in for NPCI's UPI common library (not served). A small working replacement: apps
// register with it, then ask it for credentials (PIN, new PIN, OTP); it asks the user for them on
// CredentialActivity and hands back, per credential, a block whose data is
// Base64(AES/ECB(key, salt + "|" + value)) under the caller's hex key, which the PSP can open.
package org.npci.upi.security.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.security.SecureRandom;

public class CLServices {
    /** Result data key: a JSON object, one block {type, subType, code, ki, data} per subType. */
    public static final String CRED_BLOCKS = "credBlocks";
    public static final String ERROR = "error";

    private final Context context;

    private CLServices(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Binds to the library; the notifier hears of it on the main thread. */
    public static void initService(Context context, final ServiceConnectionStatusNotifier notifier) {
        final CLServices services = new CLServices(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifier.serviceConnected(services);
            }
        });
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("npci_cl", Context.MODE_PRIVATE);
    }

    /** Registers the app for this mobile number and device; the token must not be empty. */
    public boolean registerApp(String appId, String mobileNumber, String deviceId, String appToken) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(mobileNumber) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(appToken)) {
            return false;
        }
        prefs().edit().putString(appId, mobileNumber + "|" + deviceId).apply();
        return true;
    }

    /** A fresh random challenge for a registered device. */
    public String getChallenge(String type, String deviceId) {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(type).append('-');
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * Shows the entry screen for the credentials in controls (a JSON array of
     * {"type","subType","length","label"}), encrypting each with keyHex and salt. The receiver
     * gets RESULT_OK with CRED_BLOCKS, or RESULT_CANCELED (with ERROR when refused).
     */
    public void getCredential(String appId, String keyHex, String controls, String salt, ResultReceiver receiver) {
        if (!prefs().contains(appId)) {
            android.os.Bundle error = new android.os.Bundle();
            error.putString(ERROR, "App not registered");
            receiver.send(android.app.Activity.RESULT_CANCELED, error);
            return;
        }
        Intent intent = new Intent(context, CredentialActivity.class)
                .putExtra("keyHex", keyHex).putExtra("controls", controls)
                .putExtra("salt", salt).putExtra("receiver", receiver)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
