/* Stands in for MoEngage's MoELogger: writes to the Android log under the tag "MoEngage". */
package com.moengage.core;

import android.util.Log;

public class MoELogger {
    private static final String TAG = "MoEngage";

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
