/*
 * Stands in for the app-events SDK the app calls as com.facebook.a.a_2 (called names kept):
 * a(Context) marks the app active, b(Context) inactive. Nothing leaves the machine.
 */
package com.facebook.a;

import android.content.Context;
import android.util.Log;

public class a_2 {
    private static boolean active;

    public static synchronized void a(Context context) {
        active = true;
        Log.d("AppEvents", "app active");
    }

    public static synchronized void b(Context context) {
        if (active) {
            Log.d("AppEvents", "app inactive");
        }
        active = false;
    }
}
