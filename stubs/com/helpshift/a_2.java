/*
 * Stands in for Helpshift's core (obfuscated name, as the app calls it): it keeps the user's name
 * and email and the push token; there is no support service here, so nothing is sent and no
 * Helpshift push ever arrives.
 */
package com.helpshift;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class a_2 {
    private static String name, email, pushToken;

    public static synchronized void a(String userName, String userEmail) {
        name = userName;
        email = userEmail;
    }

    /** Forgets the user, as on a reset. */
    public static synchronized void a() {
        name = null;
        email = null;
    }

    public static synchronized void a(Context context, String token) {
        pushToken = token;
    }

    public static void a(Context context, Intent intent) {
        Log.i("Helpshift", "support push ignored: no support service here");
    }
}
