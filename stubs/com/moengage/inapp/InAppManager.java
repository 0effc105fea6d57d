/*
 * Stands in for MoEngage's in-app controller: shows an in-app message as a dialog over the given
 * Activity and hands the dispatch and shown events to the app's InAppEventTracker.
 */
package com.moengage.inapp;

import android.app.Activity;
import android.app.AlertDialog;

public class InAppManager {
    public static void showInApp(Activity activity, InAppMessage message) {
        InAppEventTracker tracker = InAppEventTracker.getInstance(activity.getApplicationContext());
        tracker.dispatchInAppMessage(message);
        new AlertDialog.Builder(activity).setTitle(message.title).setMessage(message.content)
                .setPositiveButton(android.R.string.ok, null).show();
        tracker.trackInAppShown(message);
    }
}
