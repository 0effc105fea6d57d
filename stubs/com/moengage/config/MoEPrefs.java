/* Stands in for MoEngage's MoEPrefs: the SDK's settings and state in a preferences file. */
package com.moengage.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.moe.pushlibrary.models.GeoLocation;

public class MoEPrefs {
    private static MoEPrefs instance;
    private final SharedPreferences prefs;

    private MoEPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("moengage_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized MoEPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new MoEPrefs(context);
        }
        return instance;
    }

    public void setRegistrationRequired(boolean required) {
        prefs.edit().putBoolean("registration_required", required).apply();
    }

    public String getSenderId() {
        return prefs.getString("sender_id", null);
    }

    public void setPushToken(String token) {
        prefs.edit().putString("push_token", token).apply();
    }

    public String getPushToken() {
        return prefs.getString("push_token", null);
    }

    public boolean isFallbackEnabled() {
        return prefs.getBoolean("fallback_enabled", false);
    }

    public boolean isPushDisabled() {
        return prefs.getBoolean("push_disabled", false);
    }

    public String getExistingFences() {
        return prefs.getString("existing_fences", null);
    }

    public void setExistingFences(String fenceIds) {
        prefs.edit().putString("existing_fences", fenceIds).apply();
    }

    public GeoLocation getGeoLocation() {
        if (!prefs.contains("geo_lat")) {
            return null;
        }
        return new GeoLocation(Double.longBitsToDouble(prefs.getLong("geo_lat", 0)),
                Double.longBitsToDouble(prefs.getLong("geo_lng", 0)));
    }

    public void setGeoLocation(GeoLocation location) {
        prefs.edit().putLong("geo_lat", Double.doubleToLongBits(location.latitude))
                .putLong("geo_lng", Double.doubleToLongBits(location.longitude))
                .putBoolean("last_location_reported", true).apply();
    }

    public boolean isLastLocationReported() {
        return prefs.getBoolean("last_location_reported", false);
    }

    public boolean isGeofenceFetched() {
        return prefs.getBoolean("geofence_fetched", false);
    }

    public long getLastSyncTime() {
        return prefs.getLong("last_sync_time", 0L);
    }
}
