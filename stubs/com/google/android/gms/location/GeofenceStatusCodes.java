/* Stands in for Google Play services' GeofenceStatusCodes: names a geofence error code. */
package com.google.android.gms.location;

public class GeofenceStatusCodes {
    public static String getStatusCodeString(int statusCode) {
        return "geofence status " + statusCode;
    }
}
