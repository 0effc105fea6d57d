package in.lantalor.weltelio.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.db.NotificationModel;
import in.lantalor.weltelio.db.NotificationStore;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.weltelio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J17: a GCM push is received, stored, shown, and its action runs when the notification is opened. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void infoPushIsStoredShownAndItsActionRunsWhenOpened() throws Exception {
        RegisteredUser.setUp();
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("request_type", "info").putExtra("title", "Invite friends")
                .putExtra("message", "Tell your friends about the app")
                .putExtra("action_data", "{\"type\":\"action.page.invite\",\"action_name\":\"Invite\"}");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);

        NotificationStore store = new NotificationStore(app);
        store.open();
        Cursor cursor = store.queryNotifications("10");
        assertEquals(1, cursor.getCount());
        cursor.close();
        store.close();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Invite friends", shadowOf(shown).getContentTitle());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("intent_action_notification", tap.getAction());
        assertEquals(CoreActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("info", ((NotificationModel) tap.getSerializableExtra("notification_payload")).getType());

        CoreActivity core = Robolectric.buildActivity(CoreActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.primary_action)).performClick();
        Intent next = shadowOf(core).getNextStartedActivity();
        while (next != null && !"intent_action_show_invite".equals(next.getAction())) {
            next = shadowOf(core).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(0, shadowOf(manager).size());
    }
}
