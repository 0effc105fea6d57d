/* Stands in for MoEngage's geofence report task: the request the task queue holds. */
package com.moengage.core;

import android.content.Context;

import com.moengage.location.GeoManager.GeoRequestType;

import java.util.HashMap;

public class GeoTask {
    public final String url;
    public final HashMap<String, String> params;
    public final GeoRequestType type;

    public GeoTask(Context context, String url, HashMap<String, String> params, GeoRequestType type) {
        this.url = url;
        this.params = params;
        this.type = type;
    }

    @Override
    public String toString() {
        return type + " " + url + " " + params;
    }
}
