package in.lantalor.weltelio.views.flow;

import static in.lantalor.weltelio.Ui.await;
import static in.lantalor.weltelio.views.flow.PayJobTest.enterMpin;
import static in.lantalor.weltelio.views.flow.PayJobTest.balance;
import static in.lantalor.weltelio.views.flow.PayJobTest.otherUser;
import static in.lantalor.weltelio.views.flow.PayJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import in.lantalor.weltelio.PhoneBook;
import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.api.SecureApiClient;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.ContactStore;
import in.lantalor.weltelio.notifications.PushNotificationTest;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.weltelio.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J8: a friend's request arrives as a notification; its dialog pays it, or declines the next one. */
@RunWith(RobolectricTestRunner.class)
public class AnswerRequestJobTest {

    @After
    public void tearDown() throws Exception {
        RegisteredUser.tearDown();
    }

    /** The friend asks for money on the server; its push arrives through GCM and, tapped, opens home with the request's dialog. */
    static Dialog requestArrives(String friend, String amount) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject ask = new JSONObject().put("account_id", PayJobTest.accountOf(friend)).put("payment_details", new JSONObject()
                .put("remarks", "cab").put("contact_details", new JSONArray().put(new JSONObject().put("msisdn", RegisteredUser.msisdn).put("amount", amount))));
        SecureApiClient.postWithAccount(app, UserApi.buildRequestPaymentUrl(friend), ask);
        Dialog dialog = tapPush(RegisteredUser.msisdn);
        assertEquals("Meera requested \u20b9" + amount + ".00 for \"cab\"", ((TextView) dialog.findViewById(R.id.request_remarks)).getText().toString());
        return dialog;
    }

    /** The newest push the server sent this number arrives through GCM and, tapped, opens home with its dialog. */
    static Dialog tapPush(String msisdn) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONArray pushes = new JSONArray(BackendServer.notifications(msisdn));
        JSONObject push = pushes.getJSONObject(pushes.length() - 1);
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
            String key = keys.next();
            gcm.putExtra(key, push.getString(key));
        }
        shadowOf(app).clearStartedServices();
        PushNotificationTest.deliver(app, gcm);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(CoreActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The statuses of the friend's requests, newest first. */
    static String requestStatus(String friend) throws Exception {
        JSONArray logs = new JSONArray(BackendServer.transactions(friend));
        String statuses = "";
        for (int i = 0; i < logs.length(); i++) {
            if (logs.getJSONObject(i).getString("type").equals("outgoing_request")) statuses += logs.getJSONObject(i).getString("status");
        }
        return statuses;
    }

    @Test
    public void paysOneRequestAndDeclinesAnother() throws Exception {
        RegisteredUser.setUp();
        PayJobTest.silence();
        String friend = otherUser("Meera");
        PhoneBook.install().add(1, "Meera", friend, null);
        ContactStore contacts = new ContactStore(RuntimeEnvironment.getApplication());
        contacts.open();
        contacts.insertContact(1, "Meera", "Meera", friend, "+91" + friend, "");
        contacts.close();

        requestArrives(friend, "150").findViewById(R.id.later).performClick();
        enterMpin(PayJobTest.payFromHome(friend, "150", "cab"), RegisteredUser.MPIN); // a plain Send answers no request
        assertEquals("1", requestStatus(friend));

        requestArrives(friend, "150").findViewById(R.id.pay_amount).performClick(); // PAY, then backed out of
        assertEquals(TransactionActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        Dialog dialog = requestArrives(friend, "150");
        dialog.findViewById(R.id.pay_amount).performClick();
        Intent pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final TransactionActivity activity = Robolectric.buildActivity(TransactionActivity.class, pay).setup().get();
        assertEquals("150", ((EditText) activity.findViewById(R.id.amount_field)).getText().toString());
        activity.findViewById(R.id.proceed_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enterMpin(activity, RegisteredUser.MPIN);
        assertEquals("Payment successful", text(activity, R.id.payment_status));
        assertEquals(9700.0, balance(RegisteredUser.msisdn), 0.001);
        assertEquals("211", requestStatus(friend)); // the one PAY answered last; the earlier two stay open

        dialog = requestArrives(friend, "90");
        dialog.findViewById(R.id.reject_request).performClick();
        await(() -> "3211".equals(requestStatus(friend)));
        assertEquals(9700.0, balance(RegisteredUser.msisdn), 0.001);
        assertNull(tapPush(friend).findViewById(R.id.pay_amount)); // the decline reaches the requester as a notice
    }
}
