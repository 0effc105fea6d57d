/*
 * Stands in for MoEngage's check whether a push came from MoEngage (obfuscated name, as
 * GcmBroadcastReceiver calls it): MoEngage's pushes carry a campaign id under "gcm_campaign_id"; a push
 * with the "request_type" that GcmIntentService reads (a MOENGAGE one included) is the app's own.
 */
package com.moengage.pushbase.push;

import android.content.Intent;
import android.os.Bundle;

public class b_2 {
    public static boolean a(Intent intent) {
        Bundle extras = intent.getExtras();
        return extras != null && extras.containsKey("gcm_campaign_id") && !extras.containsKey("request_type");
    }
}
