package in.lantalor.weltelio.views.flow;

import static in.lantalor.weltelio.Ui.await;
import static in.lantalor.weltelio.views.flow.PayJobTest.balance;
import static in.lantalor.weltelio.views.flow.PayJobTest.otherUser;
import static in.lantalor.weltelio.views.flow.PayJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import in.lantalor.weltelio.PhoneBook;
import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.api.SecureApiClient;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.core.security.EncryptionRouter;
import in.lantalor.weltelio.db.ContactStore;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.weltelio.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J7: request money from home: the request's QR and its paid status; a bill split among two contacts. */
@RunWith(RobolectricTestRunner.class)
public class RequestJobTest {

    @After
    public void tearDown() throws Exception {
        RegisteredUser.tearDown();
    }

    /** From home's "collect" to the request's QR screen for this amount. */
    public static RequestActivity requestFromHome(String amount) throws Exception {
        CoreActivity home = Robolectric.buildActivity(CoreActivity.class).setup().get();
        home.findViewById(R.id.collect_item_container).performClick();
        TransactionActivity flow = Robolectric.buildActivity(TransactionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Intent request = shadowOf(flow).getNextStartedActivity();
        final RequestActivity activity = Robolectric.buildActivity(RequestActivity.class, request).setup().get();
        ((EditText) activity.findViewById(R.id.amount)).setText(amount);
        ((EditText) activity.findViewById(R.id.message)).setText("dinner");
        activity.findViewById(R.id.proceed_request).performClick();
        return activity;
    }

    @Test
    public void showsTheRequestQrAndItsPaidStatus() throws Exception {
        RegisteredUser.setUp();
        PayJobTest.silence();
        String friend = otherUser("Meera");
        final RequestActivity activity = requestFromHome("120");
        await(() -> activity.findViewById(R.id.alpha_code) != null && text(activity, R.id.alpha_code).length() == 6);
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_code)).getDrawable()).getBitmap());

        // The friend's phone looks the payment up by the code shown (a QR code unpaid is in no history) and pays it.
        String id = new JSONObject(UserApi.getF2fTransactionInfo(activity, friend, null, text(activity, R.id.alpha_code))).getJSONObject("transaction").getString("id");
        JSONObject pay = new JSONObject().put("account_id", PayJobTest.accountOf(friend)).put("transaction",
                new JSONObject().put("id", id).put("mpin", EncryptionRouter.getInstance().encryptForBank("2468", "FEDBANK")));
        SecureApiClient.postWithAccount(activity, "https://api.payapp.example/api/v10/users/" + friend + "/complete-f2f-transaction", pay);

        activity.findViewById(R.id.check_status).performClick();
        await(() -> activity.findViewById(R.id.payment_status) != null);
        assertEquals(activity.getString(R.string.request_paid), text(activity, R.id.payment_status));
        assertEquals(10120.0, balance(RegisteredUser.msisdn), 0.001);
    }

    @Test
    public void refusesAnEmptyAmountAndOneOverTheLimit() throws Exception {
        RegisteredUser.setUp();
        // An empty amount greys the button out and proceeding does nothing.
        RequestActivity request = requestFromHome("");
        assertEquals(null, request.findViewById(R.id.qr_code));
        request = requestFromHome("50001");
        assertEquals(request.getString(R.string.the_max_amount_you_can_request_is), ((EditText) request.findViewById(R.id.amount)).getError().toString());
        assertEquals(null, request.findViewById(R.id.qr_code));

        TransactionActivity pay = PayJobTest.payFromHome("9000000001", "", "");
        assertEquals(pay.getString(R.string.enter_valid_amount), ((EditText) pay.findViewById(R.id.amount_field)).getError().toString());
        assertEquals(null, pay.findViewById(R.id.pin_field));
    }

    @Test
    public void splitsABillAmongTwoContacts() throws Exception {
        RegisteredUser.setUp();
        PayJobTest.silence();
        String first = otherUser("Meera"), second = otherUser("Kiran");
        PhoneBook.install();
        ContactStore contacts = new ContactStore(RuntimeEnvironment.getApplication());
        contacts.open();
        contacts.insertContact(1, "Meera", "Meera", first, first, "");
        contacts.insertContact(2, "Kiran", "Kiran", second, second, "");
        contacts.close();

        final RequestActivity activity = requestFromHome("300");
        await(() -> activity.findViewById(R.id.alpha_code) != null && text(activity, R.id.alpha_code).length() == 6);
        activity.findViewById(R.id.send_request_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.friend_list);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        activity.findViewById(R.id.proceed_request).performClick();
        await(() -> activity.findViewById(R.id.payment_status) != null);

        assertEquals("Request sent", text(activity, R.id.payment_status));
        JSONArray notes = new JSONArray(BackendServer.notifications(second));
        assertEquals("100.00", notes.getJSONObject(notes.length() - 1).getString("amount"));
        assertEquals("split", notes.getJSONObject(notes.length() - 1).getString("request_type"));
    }
}
