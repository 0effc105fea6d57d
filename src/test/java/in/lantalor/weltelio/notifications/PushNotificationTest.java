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
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import in.lantalor.weltelio.PhoneBook;
import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.db.ContactStore;
import in.lantalor.weltelio.db.NotificationModel;
import in.lantalor.weltelio.db.NotificationStore;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.flow.NotificationHubActivity;
import in.weltelio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J17: a GCM push is received, stored, shown, and its action runs when the notification is opened. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    public static void deliver(Application app, Intent push) {
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    private static Intent push(String type) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("request_type", type);
    }

    @Test
    public void hubListsRequestsAndUnknownTypesButNotCommandsAndShowsOnlyKnownOnes() throws Exception {
        RegisteredUser.setUp();
        Application app = RuntimeEnvironment.getApplication();
        PhoneBook.install().add(3, "Asha", "9876543210", null);
        deliver(app, push("request").putExtra("amount", "250").putExtra("remarks", "lunch")
                .putExtra("requester", "9876543210").putExtra("request_id", "42"));
        deliver(app, push("util_clear_cache"));
        deliver(app, push("MOENGAGE_UNKNOWN"));
        deliver(app, push("MOENGAGE").putExtra("gcm_title", "Cashback week").putExtra("gcm_alert", "10% back on bills")
                .putExtra("gcm_campaign_id", "camp-3"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());

        NotificationHubActivity hub = Robolectric.buildActivity(NotificationHubActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) hub.findViewById(R.id.notifications_list);
        assertEquals(3, list.getAdapter().getCount());
        View promo = list.getAdapter().getView(0, null, list);
        assertEquals("10% back on bills", ((TextView) promo.findViewById(R.id.user_friendly_message)).getText().toString());
        list.performItemClick(promo, 0, list.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cashback week", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("10% back on bills", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Asha requested ₹250 for lunch",
                ((TextView) row.findViewById(R.id.user_friendly_message)).getText().toString());
        list.performItemClick(row, 2, list.getAdapter().getItemId(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(hub.getSupportFragmentManager().findFragmentByTag("RequestDialogFragment"));
    }

    @Test
    public void friendJoinedPushAddsThePhoneContactAndDeleteContactRemovesIt() throws Exception {
        RegisteredUser.setUp();
        Application app = RuntimeEnvironment.getApplication();
        PhoneBook.install().add(5, "Meera", "9812345678", null);
        deliver(app, push("new_contact").putExtra("msisdn", "9812345678"));
        ContactStore store = new ContactStore(app);
        store.open();
        assertEquals("Meera", store.getContactByPhone("9812345678").getName());
        deliver(app, push("delete_contact").putExtra("sanitized_msisdn", "+919812345678"));
        assertEquals(0, store.getAllContacts().size());
        store.close();
    }

    @Test
    public void infoPushIsStoredShownAndItsActionRunsWhenOpened() throws Exception {
        RegisteredUser.setUp();
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("request_type", "info").putExtra("title", "Invite friends")
                .putExtra("message", "Tell your friends about the app")
                .putExtra("action_data", "{\"type\":\"action.page.invite\",\"action_name\":\"Invite\"}");
        deliver(app, push);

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
