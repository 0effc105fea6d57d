// Stands in for the Android support library's android.support.v4.app.NotificationCompat (not served
// on Maven Central): builds the notification through the platform's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {
    public abstract static class Style {
        abstract Notification.Style build();
    }

    public static class BigTextStyle extends Style {
        private CharSequence mTitle, mText;
        public BigTextStyle setBigContentTitle(CharSequence title) { mTitle = title; return this; }
        public BigTextStyle bigText(CharSequence text) { mText = text; return this; }
        @Override Notification.Style build() { return new Notification.BigTextStyle().setBigContentTitle(mTitle).bigText(mText); }
    }

    public static class BigPictureStyle extends Style {
        private Bitmap mPicture;
        public BigPictureStyle bigPicture(Bitmap picture) { mPicture = picture; return this; }
        @Override Notification.Style build() { return new Notification.BigPictureStyle().bigPicture(mPicture); }
    }

    public static class Builder {
        private final Notification.Builder mBuilder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) { mBuilder = new Notification.Builder(context); }

        public Builder setContentTitle(CharSequence title) { mBuilder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { mBuilder.setContentText(text); return this; }
        public Builder setSmallIcon(int icon) { mBuilder.setSmallIcon(icon); return this; }
        public Builder setLargeIcon(Bitmap icon) { mBuilder.setLargeIcon(icon); return this; }
        public Builder setStyle(Style style) { mBuilder.setStyle(style == null ? null : style.build()); return this; }
        @SuppressWarnings("deprecation")
        public Builder setDefaults(int defaults) { mBuilder.setDefaults(defaults); return this; }
        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) { mBuilder.setSound(sound); return this; }
        public Builder setAutoCancel(boolean autoCancel) { mBuilder.setAutoCancel(autoCancel); return this; }
        public Builder setContentIntent(PendingIntent intent) { mBuilder.setContentIntent(intent); return this; }
        public Notification build() { return mBuilder.build(); }
    }
}
