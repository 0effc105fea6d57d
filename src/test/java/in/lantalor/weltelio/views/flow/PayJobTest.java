package in.lantalor.weltelio.views.flow;

import static in.lantalor.weltelio.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import in.lantalor.weltelio.PhoneBook;
import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.api.ContactSyncManager;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.stub.server.HdfcPspServer;
import in.lantalor.weltelio.stub.server.IndusPspServer;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.logs.HistoryJobTest;
import in.lantalor.weltelio.views.upi.UpiJobsTest;
import in.weltelio.R;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/** J5: send money from the home screen to a number: amount, note, MPIN, receipt; both balances move. */
@RunWith(RobolectricTestRunner.class)
public class PayJobTest {

    /** A second Weltelio user with a bank account and MPIN 2468, confirmed on this device. */
    public static String otherUser(String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String msisdn = "8" + (100000000 + new Random().nextInt(900000000));
        UserApi.provisionUser(app, msisdn, "en");
        UserApi.confirmOtp(app, msisdn, false, BackendServer.otpFor(msisdn));
        UserApi.updateAccount(app, msisdn, new JSONObject().put("account_details", new JSONObject().put("name", name)));
        BackendServer.openAccount(msisdn, "FEDBANK", 500, "2468");
        return msisdn;
    }

    static String accountOf(String msisdn) throws Exception {
        return new JSONArray(BackendServer.accounts(msisdn)).getJSONObject(0).getString("id");
    }

    public static double balance(String msisdn) throws Exception {
        String reply = UserApi.fetchAccountBalance(RuntimeEnvironment.getApplication(), msisdn, accountOf(msisdn), true);
        return new JSONObject(reply).getDouble("balance");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void silence() {
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    /** The MPIN typed on the pay screen's PIN step and sent; waits for the payment's status. */
    public static void enterMpin(final TransactionActivity activity, String mpin) throws Exception {
        ((EditText) activity.findViewById(R.id.pin_field)).setText(mpin);
        activity.findViewById(R.id.button_done).performClick();
        await(() -> activity.findViewById(R.id.payment_status) != null);
    }

    /** From home's "send" to the MPIN screen, with the payee, amount and note typed. */
    public static TransactionActivity payFromHome(String payee, String amount, String note) {
        CoreActivity home = Robolectric.buildActivity(CoreActivity.class).setup().get();
        home.findViewById(R.id.send_item_container).performClick();
        Intent send = shadowOf(home).getNextStartedActivity();
        TransactionActivity activity = Robolectric.buildActivity(TransactionActivity.class, send).setup().get();
        ((EditText) activity.findViewById(R.id.payee_field)).setText(payee);
        ((EditText) activity.findViewById(R.id.amount_field)).setText(amount);
        ((EditText) activity.findViewById(R.id.message_field)).setText(note);
        activity.findViewById(R.id.proceed_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A store payment the shop's app asks for: its QR text. */
    public static String shopQr(String shop, long rupees) throws Exception {
        TransactionRecord bill = new TransactionRecord();
        bill.setRecordId(rupees);
        return new JSONObject(UserApi.initiateF2fTransaction(RuntimeEnvironment.getApplication(), shop, bill)).getJSONObject("data").getString("qr_code");
    }

    /** Home's "scan and pay"; the scanner it starts hands back the QR text. */
    public static TransactionActivity scanFromHome(String qr) {
        CoreActivity home = Robolectric.buildActivity(CoreActivity.class).setup().get();
        home.findViewById(R.id.scan_item_container).performClick();
        TransactionActivity activity = Robolectric.buildActivity(TransactionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, qr));
        return activity;
    }

    @After
    public void tearDown() throws Exception {
        RegisteredUser.tearDown();
    }

    @Test
    public void sendsMoneyToANumberFromHome() throws Exception {
        RegisteredUser.setUp();
        silence();
        String payee = otherUser("Asha");
        final TransactionActivity activity = payFromHome(payee, "250", "lunch");
        enterMpin(activity, RegisteredUser.MPIN);

        assertEquals("Payment successful", text(activity, R.id.payment_status));
        assertEquals("\u20b9250", text(activity, R.id.amount_view));
        assertEquals(View.GONE, activity.findViewById(R.id.action_button_two).getVisibility()); // the server names no action
        assertEquals(9750.0, balance(RegisteredUser.msisdn), 0.001);
        assertEquals(750.0, balance(payee), 0.001);
    }

    /** J5: home's "Beneficiaries" lists the synced contacts; the one chosen is paid and named on the receipt. */
    @Test
    public void paysAContactChosenFromBeneficiaries() throws Exception {
        RegisteredUser.setUp();
        silence();
        String friend = otherUser("Meera");
        PhoneBook.install().add(7, "Meera Iyer", friend, null);
        ContactSyncManager sync = new ContactSyncManager(RuntimeEnvironment.getApplication());
        sync.saveContacts(sync.loadPhoneContacts(true));

        CoreActivity home = Robolectric.buildActivity(CoreActivity.class).setup().get();
        home.findViewById(R.id.beneficiaries_item_container).performClick();
        final TransactionActivity activity = Robolectric.buildActivity(TransactionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((View) activity.findViewById(R.id.text_profile_name).getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.amount_field)).setText("120");
        activity.findViewById(R.id.proceed_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enterMpin(activity, RegisteredUser.MPIN);

        assertEquals("Payment successful", text(activity, R.id.payment_status));
        assertEquals("Meera Iyer", text(activity, R.id.user_name_view));
        assertEquals(620.0, balance(friend), 0.001);
    }

    /** J6: home's "scan and pay"; the scanner hands back the shop's QR text, the app looks it up and pays it. */
    @Test
    public void paysAShopByItsQrCode() throws Exception {
        RegisteredUser.setUp();
        silence();
        String shop = otherUser("Chai Corner");
        final TransactionActivity activity = scanFromHome(shopQr(shop, 80));
        await(() -> activity.findViewById(R.id.pin_field) != null);
        enterMpin(activity, RegisteredUser.MPIN);

        assertEquals("Payment successful", text(activity, R.id.payment_status));
        assertEquals("Chai Corner", text(activity, R.id.user_name_view));
        assertEquals(9920.0, balance(RegisteredUser.msisdn), 0.001);
        assertEquals(580.0, balance(shop), 0.001);
    }

    /** A scanned QR that names no store payment is refused with a message, and nothing is paid. */
    @Test
    public void aQrThatIsNoPaymentIsRefused() throws Exception {
        RegisteredUser.setUp();
        final TransactionActivity activity = scanFromHome("https://example.com/menu");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.qr_not_valid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, activity.findViewById(R.id.pin_field));
    }

    /** J6: a shop's static UPI QR (no tr) scanned from home by an HDFC UPI primary: the amount typed, the MPIN; paid into the shop's IndusInd UPI id, the card titled with the QR's name. */
    @Test
    public void paysAShopsStaticUpiQrFromAUpiPrimary() throws Exception {
        UpiJobsTest.newPhone();
        String acc = UpiJobsTest.hdfcUpi("500.00", "1357"), shop = "8" + RegisteredUser.msisdn.substring(1);
        IndusPspServer.ensureStarted();
        String till = IndusPspServer.openAccount(shop, "INDUSIND", "Lassi Point", "0.00", "1111", "4000009999999999", "09/29");
        IndusPspServer.openVpa("lp" + shop + "@indusind", till);
        TransactionActivity scan = scanFromHome("upi://pay?pa=lp" + shop + "@indusind&pn=Lassi%20Point&cu=INR");
        await(() -> scan.findViewById(R.id.amount_field) != null);
        ((EditText) scan.findViewById(R.id.amount_field)).setText("73");
        scan.findViewById(R.id.proceed_button).performClick();
        UpiJobsTest.paidByUpi(scan, "1357");
        assertEquals("427.00", HdfcPspServer.balance(acc));
        assertEquals("73.00", IndusPspServer.balance(till));
        ListView logs = (ListView) HistoryJobTest.openHistory().findViewById(R.id.logs_list);
        await(() -> logs.getAdapter().getCount() == 1);
        assertEquals(scan.getString(R.string.log_other_account, "Lassi Point"), ((TextView) logs.getAdapter().getView(0, null, logs).findViewById(R.id.log_text)).getText().toString());
    }

    @Test
    public void wrongMpinAndShortBalanceFailOnTheReceipt() throws Exception {
        RegisteredUser.setUp();
        silence();
        String payee = otherUser("Ravi");
        final TransactionActivity wrong = payFromHome(payee, "100", "");
        enterMpin(wrong, "9999");
        assertEquals("The MPIN you entered is not correct", text(wrong, R.id.payment_response));

        final TransactionActivity tooMuch = payFromHome(payee, "20000", "");
        enterMpin(tooMuch, RegisteredUser.MPIN);
        assertEquals("Your balance is not enough for this payment", text(tooMuch, R.id.payment_response));
        assertEquals(10000.0, balance(RegisteredUser.msisdn), 0.001);
        assertEquals(500.0, balance(payee), 0.001);
        assertFalse(BackendServer.transactions(payee).contains("\"status\":3")); // a failed payment is the payer's alone

        final TransactionActivity offline = payFromHome(payee, "100", "");
        shadowOf(offline.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // the phone went offline
        int before = offline.getSupportFragmentManager().getBackStackEntryCount();
        enterMpin(offline, RegisteredUser.MPIN);
        Thread.sleep(1000); // time for a request that should not run
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(offline.getString(R.string.no_internet_message), text(offline, R.id.payment_response));
        assertEquals(before + 1, offline.getSupportFragmentManager().getBackStackEntryCount()); // one receipt
    }
}
