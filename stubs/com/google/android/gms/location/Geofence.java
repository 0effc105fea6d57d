/* Stands in for Google Play services' Geofence: a circular region with the transitions to report. */
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    String requestId;
    double latitude, longitude;
    float radius;
    long expiration = NEVER_EXPIRE;
    int transitions, loiteringDelay, responsiveness;

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + " t=" + transitions + "]";
    }

    public static class Builder {
        private final Geofence fence = new Geofence();

        public Builder setRequestId(String requestId) {
            fence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            fence.latitude = latitude;
            fence.longitude = longitude;
            fence.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            fence.expiration = millis;
            return this;
        }

        public Builder setTransitionTypes(int transitions) {
            fence.transitions = transitions;
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            fence.loiteringDelay = millis;
            return this;
        }

        public Builder setNotificationResponsiveness(int millis) {
            fence.responsiveness = millis;
            return this;
        }

        public Geofence build() {
            if (fence.requestId == null || fence.transitions == 0) {
                throw new IllegalArgumentException("Geofence needs a request id and transition types");
            }
            return fence;
        }
    }
}
