package com.moengage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.moe.pushlibrary.models.PromotionalMessage;
import com.moengage.config.MoEPrefs;
import com.moengage.core.k;
import com.moengage.location.GeoManager;
import com.moengage.push.PushManager;
import com.moengage.pushbase.push.MoEPushWorker;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.views.core.APINVerifyActivity;
import in.lantalor.weltelio.views.core.LauncherActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** J24: the app's MoEngage pieces, each reached through the MoEngage stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoEngagePiecesTest {

    /** The last line the MoEngage stand-ins wrote to the log that starts with this text. */
    static String logged(String start) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MoEngage")) if (item.msg.startsWith(start)) found = item.msg;
        assertNotNull(start, found);
        return found;
    }

    @Test
    public void registrationTokenGoesToTheWorkerOnTheMainThreadAndIsStoredOffIt() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "token-42");
        PushManager.a().b().handleReceivedIntent(app, registration);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MoEPushWorker.class.getName(), started.getComponent().getClassName());
        assertEquals("token-42", started.getStringExtra("registration_id"));

        Thread worker = new Thread(() -> PushManager.a().b().handleReceivedIntent(app, registration));
        worker.start();
        worker.join();
        assertEquals("token-42", MoEPrefs.getInstance(app).getPushToken());
        PushManager.a().b().handleReceivedIntent(app, new Intent("com.google.android.c2dm.intent.RECEIVE")); // a push with no extras is passed over
    }

    @Test
    public void serverFencesAreRegisteredAndAFenceHitIsQueuedForReport() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeoManager.GeoListener geo = GeoManager.getInstance().getHandler(app);
        geo.initWithFences(app, "{\"fencesInfo\":["
                + "{\"geoId\":\"g1\",\"lat\":12.97,\"lng\":77.59,\"distance\":200,\"transitionType\":\"enter\"},"
                + "{\"geoId\":\"g2\",\"lat\":12.93,\"lng\":77.62,\"distance\":150,\"transitionType\":\"exit\"}]}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("g1;g2", MoEPrefs.getInstance(app).getExistingFences());

        geo.initWithIntent(app, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra(GeofencingEvent.EXTRA_IDS, new String[] {"g2"}));
        shadowOf(Looper.getMainLooper()).idle();
        String hit = logged("TaskQueue: queued GEOFENCE_HIT https://sdk.moengage.example/v1/geoFenceHit");
        assertTrue(hit, hit.contains("transitionType=exit") && hit.contains("geoIds=g2"));
    }

    @Test
    public void promotionalMessageIsShownInAppAndTrackedAsShown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PromotionalMessage promo = new PromotionalMessage();
        promo.msg_details = new JSONObject().put("gcm_campaign_id", "camp-7")
                .put("gcm_title", "Offer").put("gcm_alert", "Cashback on bills");
        k.a(activity).a(activity, promo);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String shown = logged("MoEHelper: tracked ");
        assertTrue(shown, shown.contains("\"action\":\"IN_APP_SHOWN\"") && shown.contains("\"gcm_campaign_id\":\"camp-7\""));
        logged("TaskQueue: queued IN_APP_DISPATCH camp-7");
        logged("TaskQueue: queued IN_APP_SHOWN camp-7");
    }

    @Test
    public void aTappedCampaignNotificationKeepsItsExtrasThroughTheLauncher() throws Exception {
        RegisteredUser.setUp();
        final Application app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm_campaign_id", "camp-9")
                .putExtra("gcm_title", "Offer").putExtra("gcm_alert", "Cashback on bills"), null);
        shadowOf(Looper.getMainLooper()).idle();
        final Intent show = shadowOf(app).getNextStartedService();
        Thread worker = new Thread(() -> PushManager.a().b().handleNotification(app, show.getExtras()));
        worker.start();
        worker.join();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();
        Intent pin = shadowOf(launcher).getNextStartedActivity();
        assertEquals(APINVerifyActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("camp-9", pin.getStringExtra("gcm_campaign_id"));
    }
}
