/*
 * Stands in for MoEngage's GeoManager. The geofence listener is the app's
 * com.moengage.locationlibrary.GeofenceManager, loaded by name as MoEngage loads its location
 * module.
 */
package com.moengage.location;

import android.content.Context;
import android.content.Intent;

import com.moengage.core.MoELogger;

public class GeoManager {
    private static GeoManager instance;
    private GeoListener handler;

    public enum GeoRequestType { GEOFENCE_HIT, GET_GEOFENCE }

    public interface GeoListener {
        void initWithFences(Context context, String fencesInfo);

        void initWithIntent(Context context, Intent intent);

        void initForSync(Context context);
    }

    public static synchronized GeoManager getInstance() {
        if (instance == null) {
            instance = new GeoManager();
        }
        return instance;
    }

    public synchronized GeoListener getHandler(Context context) {
        if (handler == null) {
            try {
                handler = (GeoListener) Class.forName("com.moengage.locationlibrary.GeofenceManager").newInstance();
            } catch (Exception e) {
                MoELogger.error("GeoManager: no location module", e);
            }
        }
        return handler;
    }
}
