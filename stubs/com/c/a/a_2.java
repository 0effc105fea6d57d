/*
 * Stands in for the crash-reporting SDK the app calls as com.c.a.a_2 (its vendor can't be told
 * from the calls, so the called names are kept): a(Throwable) logs a caught exception, a(String)
 * and b(String) set the user's id and name. Nothing leaves the machine; reports go to the log.
 */
package com.c.a;

import android.util.Log;

public class a_2 {
    private static String userId, userName;

    public static synchronized void a(Throwable t) {
        Log.e("CrashReport", "caught exception (user " + userId + ", " + userName + ")", t);
    }

    public static synchronized void a(String id) {
        userId = id;
    }

    public static synchronized void b(String name) {
        userName = name;
    }
}
