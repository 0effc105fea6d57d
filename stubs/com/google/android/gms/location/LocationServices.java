/*
 * Stands in for Google Play services' LocationServices. The fused location is the platform
 * LocationManager's last known fix; added geofences are kept in memory by request id (there is no
 * location engine here to watch them, so their transitions come as Intents from outside).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationApi FusedLocationApi = new FusedLocationApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    public static class FusedLocationApi {
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            try {
                for (String provider : manager.getProviders(true)) {
                    Location fix = manager.getLastKnownLocation(provider);
                    if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                        best = fix;
                    }
                }
            } catch (SecurityException e) {
                return null;
            }
            return best;
        }
    }

    public static class GeofencingApi {
        private final Map<String, Geofence> fences = new HashMap<String, Geofence>();

        public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                PendingIntent pendingIntent) {
            if (!client.isConnected()) {
                return new PendingResult<Status>(new Status(8));
            }
            for (Geofence fence : request.geofences) {
                fences.put(fence.getRequestId(), fence);
            }
            return new PendingResult<Status>(new Status(0));
        }

        public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
            for (String id : requestIds) {
                fences.remove(id);
            }
            return new PendingResult<Status>(new Status(0));
        }

        // A fence that was never added (or was removed) is still named in the event by its id.
        synchronized Geofence find(String requestId) {
            Geofence fence = fences.get(requestId);
            return fence != null ? fence : new Geofence.Builder().setRequestId(requestId)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        }
    }
}
