/*
 * Stands in for MoEngage's check whether a push came from MoEngage (obfuscated name, as
 * GcmBroadcastReceiver calls it): MoEngage's pushes carry "push_from" = "moengage"; every other
 * push (a MOENGAGE request_type included) is the app's own.
 */
package com.moengage.pushbase.push;

import android.content.Intent;
import android.os.Bundle;

public class b_2 {
    public static boolean a(Intent intent) {
        Bundle extras = intent.getExtras();
        return extras != null && "moengage".equals(extras.getString("push_from"));
    }
}
