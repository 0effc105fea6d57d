/*
 * Stands in for MoEngage's push-base handler: a MoEngage push payload becomes a notification
 * ("gcm_title", "gcm_alert") that opens the app.
 */
package com.moengage.pushbase.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class PushBaseHandler {
    public void handleNotification(Context context, Bundle payload) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("moengage", "Offers",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "moengage");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat).setAutoCancel(true)
                .setContentTitle(payload.getString("gcm_title")).setContentText(payload.getString("gcm_alert"));
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            open.putExtras(payload);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        String campaign = payload.getString("gcm_campaign_id");
        manager.notify(campaign != null ? campaign.hashCode() : (int) System.currentTimeMillis(), builder.build());
    }

    public void handleReceivedIntent(Context context, Intent intent) {
        if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            handleNotification(context, intent.getExtras());
        }
    }
}
