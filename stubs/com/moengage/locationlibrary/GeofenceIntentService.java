/*
 * Stands in for MoEngage's geofence service: the geofence transition Intents it receives go to
 * the geofence listener (GeofenceManager) through GeoManager.
 */
package com.moengage.locationlibrary;

import android.app.IntentService;
import android.content.Intent;

import com.moengage.location.GeoManager;

public class GeofenceIntentService extends IntentService {
    public GeofenceIntentService() {
        super("GeofenceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeoManager.GeoListener listener = GeoManager.getInstance().getHandler(this);
        if (listener != null) {
            listener.initWithIntent(getApplicationContext(), intent);
        }
    }
}
