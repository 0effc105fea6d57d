/*
 * Stands in for MoEngage's CoreUtils: the push registration retry state, kept in the same
 * preferences file as MoEPrefs, and the server base URL (an .example host; nothing is sent).
 */
package com.moengage.core;

import android.content.Context;
import android.content.SharedPreferences;

public class CoreUtils {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("moengage_prefs", Context.MODE_PRIVATE);
    }

    public static boolean isRetryScheduled(Context context) {
        return prefs(context).getBoolean("retry_scheduled", false);
    }

    public static void setRetryScheduled(Context context, boolean scheduled) {
        prefs(context).edit().putBoolean("retry_scheduled", scheduled).apply();
    }

    public static int getRetryCount(Context context) {
        return prefs(context).getInt("retry_count", 1);
    }

    public static void setRetryCount(Context context, int count) {
        prefs(context).edit().putInt("retry_count", count).apply();
    }

    public static String getBaseUrl(Context context) {
        return "https://sdk.moengage.example";
    }
}
