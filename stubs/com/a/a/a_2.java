/*
 * Stands in for the user-analytics SDK the app calls as com.a.a.a_2 (its vendor can't be told from
 * the calls, so the called names are kept): b()/c() start and end a session, a() is the client
 * with d(userId) and a(userProperties). Everything stays in memory; nothing leaves the machine.
 */
package com.a.a;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class a_2 {
    private static final a_2 instance = new a_2();
    private static long sessionStart;
    private String userId;
    private final JSONObject userProperties = new JSONObject();

    public static a_2 a() {
        return instance;
    }

    public static synchronized void b() {
        sessionStart = System.currentTimeMillis();
    }

    public static synchronized void c() {
        if (sessionStart > 0) {
            Log.d("Analytics", "session of " + (System.currentTimeMillis() - sessionStart) + " ms");
        }
        sessionStart = 0;
    }

    public synchronized void d(String userId) {
        this.userId = userId;
    }

    public synchronized void a(JSONObject properties) {
        if (properties == null) {
            return;
        }
        try {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                userProperties.put(key, properties.get(key));
            }
        } catch (JSONException e) {
            Log.e("Analytics", "bad user properties", e);
        }
    }
}
