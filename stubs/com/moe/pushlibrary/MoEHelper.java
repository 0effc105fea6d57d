/*
 * Stands in for MoEngage's MoEHelper. There is no MoEngage server here: tracked events are written
 * to the log (tag "MoEngage") and user attributes kept in memory; nothing leaves the machine.
 */
package com.moe.pushlibrary;

import android.content.Context;

import com.moe.pushlibrary.models.GeoLocation;
import com.moengage.core.MoELogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MoEHelper {
    private static MoEHelper instance;
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final PushHelper pushHelper = new PushHelper();

    public static synchronized MoEHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MoEHelper();
        }
        return instance;
    }

    public synchronized void trackEvent(String action, JSONObject attributes) {
        JSONObject event = new JSONObject();
        try {
            event.put("action", action);
            event.put("attributes", attributes);
            event.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            MoELogger.error("MoEHelper:trackEvent", e);
        }
        MoELogger.debug("MoEHelper: tracked " + event);
    }

    public synchronized void setUserAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public synchronized void setUserAttribute(String name, int value) {
        attributes.put(name, value);
    }

    public synchronized void setAttribute(String name, GeoLocation value) {
        attributes.put(name, value);
    }

    public PushHelper getPushHelper() {
        return pushHelper;
    }

    public static class PushHelper {
        public void onRegistrationError(Context context, String reason) {
            MoELogger.warn("MoEHelper: push registration failed: " + reason);
        }
    }
}
