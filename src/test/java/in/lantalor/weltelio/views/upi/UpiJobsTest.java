package in.lantalor.weltelio.views.upi;

import static in.lantalor.weltelio.Ui.await;
import static in.lantalor.weltelio.Ui.back;
import static in.lantalor.weltelio.Ui.npci;
import static in.lantalor.weltelio.Ui.open;
import static in.lantalor.weltelio.Ui.pin;
import static in.lantalor.weltelio.Ui.sdk;
import static in.lantalor.weltelio.views.accounts.BankAccountsJobTest.accounts;
import static in.lantalor.weltelio.views.accounts.BankAccountsJobTest.addBank;
import static in.lantalor.weltelio.views.accounts.BankAccountsJobTest.list;
import static in.lantalor.weltelio.views.accounts.BankAccountsJobTest.makePrimary;
import static in.lantalor.weltelio.views.settings.SettingsJobTest.fromSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.stub.server.HdfcPspServer;
import in.lantalor.weltelio.stub.server.IndusPspServer;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.flow.PayJobTest;
import in.lantalor.weltelio.views.flow.RequestActivity;
import in.lantalor.weltelio.views.flow.RequestJobTest;
import in.lantalor.weltelio.views.flow.TransactionActivity;
import in.lantalor.weltelio.views.logs.HistoryJobTest;
import in.weltelio.R;
import in.weltelio.upi.hdfc.activity.CheckDevicePSP;
import in.weltelio.upi.hdfc.activity.CollectActivity;
import in.weltelio.upi.hdfc.activity.SubmitRegisterAccount;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** The UPI jobs from the app's own screens, against the replacement PSPs and backend. */
@RunWith(RobolectricTestRunner.class)
public class UpiJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String msisdn;

    /** A phone of its own for the PSPs (a new IMEI, its state readable), silent; then the registered user on it, the server knowing the device. */
    public static String newPhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HdfcPspServer.ensureStarted();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String imei = "35" + (100000000000L + new Random().nextInt(999999999)) + "0";
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(0, imei);
        PayJobTest.silence(); // no sound on the receipt
        return RegisteredUser.setUp();
    }

    @Before
    public void setUp() throws Exception {
        msisdn = newPhone();
    }

    @After
    public void tearDown() throws Exception {
        RegisteredUser.tearDown();
    }

    @Test
    public void j19HdfcUpiFromAccountsThenASecondAccountTheDefaultAnEditedIdARemovalAProfileUpdateAndDeregistration() throws Exception {
        String accId = hdfcUpi("900.00", "2468"), vpa = "t" + msisdn;
        assertTrue(HdfcPspServer.holds(vpa + "@hdfcbank").contains(accId));
        assertTrue(BackendServer.accounts(msisdn).matches(".*\"vpa_account_id\":\"" + accId + "\"[^}]*\"upi_mpin_status\":true.*"));

        // a second account at the bank, added from Accounts: linked to the same UPI id, its MPIN set
        String second = HdfcPspServer.openAccount(msisdn, "HDFC", "Test User", "80.00", "4000001234565850", "09/29");
        linkAnother("HDFC", "565850", "8642");
        await(() -> BackendServer.accounts(msisdn).matches(".*\"vpa_account_id\":\"" + second + "\"[^}]*\"upi_mpin_status\":true.*"));
        assertTrue(BackendServer.accounts(msisdn).contains("\"vpa_account_id\":\"" + accId + "\"")); // the first stays

        Activity chosen = fromSettings(125); // Default UPI ID
        assertEquals(vpa + "@hdfcbank", ((TextView) chosen.findViewById(R.id.upi_vpa_text)).getText().toString());
        ListView linked = (ListView) chosen.findViewById(R.id.upi_accounts_list);
        assertEquals(2, linked.getAdapter().getCount());
        linked.performItemClick(null, 1, 1); // the second made default
        assertEquals("S", sdk(chosen).getStringExtra("status"));
        assertTrue(HdfcPspServer.holds(vpa + "@hdfcbank").contains("\"default\":\"" + second + "\""));
        await(() -> app.getString(R.string.default_account_updated).equals(ShadowToast.getTextOfLatestToast())); // the server's primary too
        TextView mark = (TextView) linked.getChildAt(1).findViewById(R.id.is_primary_status); // the mark moved at once
        assertEquals(app.getString(R.string.primary_account), mark.isShown() ? mark.getText().toString() : "");
        assertEquals(View.GONE, linked.getChildAt(0).findViewById(R.id.is_primary_status).getVisibility());
        CoreActivity home = home(); // the app's primary: home's header and card show it
        String shown = BankUtils.maskAccountNumber(SessionManager.getInstance(app).getAccounts().stream().filter(a -> second.equals(a.getVpaAccountId())).findFirst().get().getAccountNumber());
        assertEquals(shown, home.getAccountNoText().getText().toString());
        assertEquals(shown, ((TextView) card(home).findViewById(R.id.account_number_front)).getText().toString());
        Activity details = fromSettings(125); // left and reopened
        details.findViewById(R.id.upi_edit_vpa).performClick();
        idle();
        android.app.Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.vpa_address_text)).setText(otherUpi()[0].replace("@hdfcbank", "")); // another's: taken
        edit.findViewById(R.id.doneText).performClick();
        await(() -> ((EditText) edit.findViewById(R.id.vpa_address_text)).getError() != null);
        ((EditText) edit.findViewById(R.id.vpa_address_text)).setText("n" + vpa);
        edit.findViewById(R.id.doneText).performClick();
        assertEquals("S", sdk(details).getStringExtra("status")); // registered at the PSP on the first account
        assertEquals("S", sdk(details).getStringExtra("status")); // and on the default one, last
        await(() -> ("n" + vpa + "@hdfcbank").equals(((TextView) details.findViewById(R.id.upi_vpa_text)).getText().toString()));
        String moved = HdfcPspServer.holds("n" + vpa + "@hdfcbank");
        assertTrue(moved, moved.contains(accId) && moved.contains(second) && moved.contains("\"default\":\"" + second + "\""));
        await(() -> BankUtils.getVpaAccounts(app).stream().allMatch(a -> ("n" + vpa + "@hdfcbank").equals(a.getVirtualAddress()))); // both, in the app too
        Activity reopened = fromSettings(125);
        assertEquals("n" + vpa + "@hdfcbank", ((TextView) reopened.findViewById(R.id.upi_vpa_text)).getText().toString());

        // the first, no longer the default, removed from its detail screen: the UPI id keeps the second
        MultipleAccountActivity detail = accounts();
        list(detail).performItemClick(null, 1, 1);
        idle();
        detail.findViewById(R.id.remove_account_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("S", sdk(detail).getStringExtra("status"));
        String left = HdfcPspServer.holds("n" + vpa + "@hdfcbank");
        assertTrue(left, left.contains(second) && !left.contains(accId));

        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber("89910000000000000001"); // a new SIM
        Activity profile = Robolectric.buildActivity(HdfcRegistrationActivity.class, new Intent(app, HdfcRegistrationActivity.class)
                .putExtra("action", "update_profile")).setup().get();
        sdk(profile); // device bound, SIM changed
        sdk(profile); // security questions
        answer(profile);
        profile.findViewById(R.id.continue_btn).performClick();
        assertEquals("S", sdk(profile).getStringExtra("status"));
        Activity dereg = fromSettings(126); // Deregister UPI ID
        sdk(dereg); // device bound, SIM the same
        sdk(dereg); // security questions
        answer(dereg);
        dereg.findViewById(R.id.continue_btn).performClick();
        assertEquals("S", sdk(dereg).getStringExtra("status"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("S", shadowOf(dereg).getResultIntent().getStringExtra("status"));
        assertEquals(null, HdfcPspServer.holds("n" + vpa + "@hdfcbank"));
    }

    /** One more account at the bank, added from Accounts: linked to the UPI id, its MPIN set by its card; the app's message answered. */
    private void linkAnother(String bank, String lastSix, String mpin) throws Exception {
        MultipleAccountActivity add = addBank(bank);
        Activity more = open(add);
        sdk(more); // device bound
        sdk(more); // the accounts at the bank
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // the one not linked yet
        assertEquals("S", sdk(more).getStringExtra("status"));
        sdk(more); // linked accounts: the new one has no MPIN
        setMpin(more, msisdn, lastSix, mpin);
        assertTrue(back(add, more).getBooleanExtra("pin_status", false));
        await(() -> ShadowDialog.getLatestDialog().isShowing()); // the account linked: its message, OK
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(add::isFinishing);
    }

    /** IndusInd's registration screen the app starts from the given one, once the phone is bound by its SMS: at its security questions. */
    public static Activity indusBound(Activity from, String msisdn) throws Exception {
        java.lang.reflect.Field attempts = com.pritafen.indussdk.activity.CheckDevicePSP.class.getDeclaredField("smsAttemptCount");
        attempts.setAccessible(true);
        attempts.setInt(null, 0); // per process: this phone's first binding
        Activity reg = open(from);
        Activity check = open(reg);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the SDK sends the binding SMS
        idle();
        IndusPspServer.receiveSms("91" + msisdn, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        await(() -> ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("SS", back(reg, check).getStringExtra("smsStatus"));
        sdk(reg); // security questions
        return reg;
    }

    @Test
    public void j20IndusIndAddedUnderAccountsRegistersUpiThenPaysThroughIt() throws Exception {
        IndusPspServer.ensureStarted();
        String accId = IndusPspServer.openAccount(msisdn, "INDUSIND", "Test User", "900.00", null, "4000001234567890", "09/29");
        MultipleAccountActivity add = addBank("INDUSIND");
        Activity reg = indusBound(add, msisdn);
        assertEquals(IndusRegistrationActivity.class, reg.getClass());

        String vpa = "i" + msisdn;
        upiId(reg, vpa);
        sdk(reg); // accounts at the bank: one, picked at once
        assertEquals("S", sdk(reg).getStringExtra("status")); // VPA created on it
        sdk(reg); // linked accounts: no MPIN yet
        setMpin(reg, msisdn, "567890", "2468");
        assertTrue(IndusPspServer.holds(vpa + "@indusind").contains(accId));
        assertEquals(accId, back(add, reg).getStringExtra("accountId"));
        await(() -> account(vpa + "@indusind") != null); // the app keeps the VPA on its IndusInd account
        assertEquals(accId, account(vpa + "@indusind").getVpaAccountId());

        assertEquals("S", sdk(makePrimary(1)).getStringExtra("status")); // pay from it: IndusInd's default account too
        await(() -> (vpa + "@indusind").equals(SessionManager.getInstance(app).getPrimaryAccount().getVirtualAddress()));
        String payeeAcc = IndusPspServer.openAccount("8" + msisdn.substring(1), "INDUSIND", "Ravi", "0.00", "1111", "4000009999999999", "09/29");
        IndusPspServer.openVpa("r" + msisdn + "@indusind", payeeAcc);
        TransactionActivity refused = PayJobTest.payFromHome("r" + msisdn + "@indusind", "120", "tea");
        Activity wrong = open(refused);
        assertEquals(com.pritafen.indussdk.activity.PayActivity.class, wrong.getClass());
        pin(wrong, "MPIN", "0000");
        Intent failed = back(refused, wrong);
        assertEquals("F", failed.getStringExtra("status"));
        assertEquals("Incorrect MPIN", failed.getStringExtra("statusDesc"));
        assertEquals("900.00", IndusPspServer.balance(accId));
        TransactionActivity send = PayJobTest.payFromHome("r" + msisdn + "@indusind", "120", "tea");
        assertEquals("S", paidByUpi(send, "2468").getStringExtra("status"));
        assertEquals("780.00", IndusPspServer.balance(accId));
        assertEquals("120.00", IndusPspServer.balance(payeeAcc));

        Bundle ask = new Bundle(); // the payee asks the user for money from their phone
        ask.putString("pspId", app.getString(R.string.indus_psp_id));
        ask.putString("enckey", app.getString(R.string.indus_enc_key));
        for (String[] kv : new String[][]{{"pspRefNo", "R1"}, {"payerVA", vpa + "@indusind"}, {"payeeVA", "r" + msisdn + "@indusind"}, {"amount", "30.00"}, {"remarks", "dinner"}})
            ask.putString(kv[0], kv[1]);
        assertEquals("S", run(com.pritafen.indussdk.activity.CollectActivity.class, ask).getStringExtra("status"));
        IndusPspServer.expireTokens(); // the SDK gets a new access token
        Activity inbox = inbox();
        assertEquals("S", sdk(inbox).getStringExtra("status")); // IndusInd's inbox
        ListView list = (ListView) inbox.findViewById(R.id.inbox_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.inbox_pay_now).performClick();
        Activity approve = open(inbox);
        pin(approve, "MPIN", "2468");
        assertEquals("S", back(inbox, approve).getStringExtra("status"));
        assertEquals("750.00", IndusPspServer.balance(accId));
        assertEquals("150.00", IndusPspServer.balance(payeeAcc));

        CoreActivity home = home();
        IndusPspServer.setOffline(true);
        try {
            card(home).findViewById(R.id.get_balance_text).performClick();
            assertEquals("MC06", sdk(home).getStringExtra("status")); // IndusInd's balance, timed out
        } finally {
            IndusPspServer.setOffline(false);
        }
        assertEquals("TIMEOUT ERROR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        IndusPspServer.openAccount(msisdn, "INDUSIND", "Test User", "50.00", null, "4000001234565850", "09/29");
        linkAnother("INDUSIND", "565850", "8642"); // a second account at the bank, linked to the UPI id

        Activity details = fromSettings(125); // the UPI id edited: checked and registered at IndusInd on each account, the default last
        details.findViewById(R.id.upi_edit_vpa).performClick();
        idle();
        android.app.Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.vpa_address_text)).setText("n" + vpa);
        edit.findViewById(R.id.doneText).performClick();
        Activity register = open(details);
        assertEquals(com.pritafen.indussdk.activity.SubmitRegisterAccount.class, register.getClass());
        assertEquals("S", back(details, register).getStringExtra("status"));
        assertEquals("S", sdk(details).getStringExtra("status"));
        assertTrue(IndusPspServer.holds("n" + vpa + "@indusind").contains(accId));
        await(() -> BankUtils.getVpaAccounts(app).stream().allMatch(a -> ("n" + vpa + "@indusind").equals(a.getVirtualAddress()))); // both, in the app
        assertEquals("n" + vpa + "@indusind", ((TextView) fromSettings(125).findViewById(R.id.upi_vpa_text)).getText().toString());
        paidByUpi(PayJobTest.payFromHome("r" + msisdn + "@indusind", "10", "tea"), "2468"); // from the default account
        assertEquals("740.00", IndusPspServer.balance(accId));
        details.findViewById(R.id.upi_edit_vpa).performClick(); // an id found free, then taken by another before it is registered
        idle();
        android.app.Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.vpa_address_text)).setText("x" + vpa);
        again.findViewById(R.id.doneText).performClick();
        await(() -> !again.isShowing());
        IndusPspServer.openVpa("x" + vpa + "@indusind", payeeAcc);
        assertEquals("F", sdk(details).getStringExtra("status"));
        assertEquals("Virtual address not available", ShadowToast.getTextOfLatestToast());
        assertEquals("n" + vpa + "@indusind", ((TextView) details.findViewById(R.id.upi_vpa_text)).getText().toString());
        String other = BankUtils.getVpaAccounts(app).stream().filter(a -> !a.isPrimary()).findFirst().get().getBankId();
        in.lantalor.weltelio.api.UserApi.deleteAccount(app, msisdn, other); // removed from another phone: the server refuses its new id
        details.findViewById(R.id.upi_edit_vpa).performClick();
        idle();
        android.app.Dialog last = ShadowDialog.getLatestDialog();
        ((EditText) last.findViewById(R.id.vpa_address_text)).setText("y" + vpa);
        last.findViewById(R.id.doneText).performClick();
        assertEquals("S", sdk(details).getStringExtra("status"));
        assertEquals("S", sdk(details).getStringExtra("status"));
        await(() -> ("y" + vpa + "@indusind").equals(((TextView) details.findViewById(R.id.upi_vpa_text)).getText().toString()));
        assertTrue(BankUtils.getVpaAccounts(app).stream().anyMatch(a -> other.equals(a.getBankId()) && ("n" + vpa + "@indusind").equals(a.getVirtualAddress())));
    }

    @Test
    public void j21CollectInboxApprovesOneRejectsOne() throws Exception {
        String acc = hdfcUpi("500.00", "1357");
        String[] collects = {collect("215.75"), collect("40.00")};

        Activity inbox = inbox();
        assertEquals("S", sdk(inbox).getStringExtra("status"));
        ListView list = (ListView) inbox.findViewById(R.id.inbox_list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("\u20b9215.75", ((TextView) row.findViewById(R.id.inbox_text_amount)).getText().toString());
        row.findViewById(R.id.inbox_pay_now).performClick();
        Activity approve = open(inbox);
        pin(approve, "MPIN", "1357");
        assertEquals("S", back(inbox, approve).getStringExtra("status"));
        await(() -> inbox.findViewById(R.id.amount_view) != null); // the receipt
        assertEquals("\u20b9215.75", ((TextView) inbox.findViewById(R.id.amount_view)).getText().toString());
        assertEquals("215.75", new JSONArray(BackendServer.transactions(msisdn)).getJSONObject(0).getString("amount"));
        list.getAdapter().getView(1, null, list).findViewById(R.id.inbox_delete).performClick();
        assertEquals("S", sdk(inbox).getStringExtra("status"));

        assertEquals("284.25", HdfcPspServer.balance(acc));
        assertTrue(HdfcPspServer.holds(collects[0]).contains("\"status\":\"S\""));
        assertTrue(HdfcPspServer.holds(collects[1]).contains("\"status\":\"R\""));
    }

    @Test
    public void j22DisputeRaisedListedWithItsStatus() throws Exception {
        hdfcUpi("500.00", "1357");
        TransactionActivity send = PayJobTest.payFromHome(otherUpi()[0], "25", "tea");
        Activity pay = open(send);
        pin(pay, "MPIN", "1357");
        String ref = back(send, pay).getStringExtra("custRefId");

        Activity disputes = fromSettings(120); // Raise dispute
        sdk(disputes); // none in the last 30 days
        ((EditText) disputes.findViewById(R.id.dispute_txn_ref)).setText(ref);
        ((EditText) disputes.findViewById(R.id.dispute_remark)).setText("not received");
        disputes.findViewById(R.id.raise_dispute).performClick();
        sdk(disputes); // the types this payment allows
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("S", sdk(disputes).getStringExtra("status"));
        sdk(disputes); // the list again
        ListView list = (ListView) disputes.findViewById(R.id.disputes_list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("OPEN", sdk(disputes).getStringExtra("disputeStatus"));
    }

    @Test
    public void j19j21MpinChangedFromTheAccountThenHomeCardShowsTheBalanceForTheNewOneOnly() throws Exception {
        hdfcUpi("500.00", "1357");
        CoreActivity home = home();
        card(home).findViewById(R.id.info_flip_image_front).performClick(); // the UPI card's details
        Activity primary = Robolectric.buildActivity(MultipleAccountActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        primary.findViewById(R.id.change_mpin_layout).performClick();
        Activity change = open(primary);
        pin(change, "MPIN", "1357", "NMPIN", "2468");
        assertEquals("S", back(primary, change).getStringExtra("status"));
        assertEquals("MPIN changed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        await(() -> BackendServer.transactions(msisdn).matches(".*\"type\":\"change_mpin\"[^}]*\"status\":2.*")); // the change logged as done

        card(home).findViewById(R.id.get_balance_text).performClick();
        Activity refused = open(home);
        pin(refused, "MPIN", "1357"); // the old one
        back(home, refused);
        assertEquals("Incorrect MPIN", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        card(home).findViewById(R.id.get_balance_text).performClick();
        Activity enquiry = open(home);
        pin(enquiry, "MPIN", "2468");
        back(home, enquiry);
        assertEquals(app.getString(R.string.your_ac_balance_is) + "500.00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The UPI pay screen the pay flow started: the MPIN typed on NPCI's screen, the PSP's answer handed back, the receipt reading "Payment Success". */
    public static Intent paidByUpi(Activity flow, String mpin) throws Exception {
        Activity pay = open(flow);
        pin(pay, "MPIN", mpin);
        Intent answer = back(flow, pay);
        await(() -> flow.findViewById(R.id.payment_status) != null);
        assertEquals("Payment Success", ((TextView) flow.findViewById(R.id.payment_status)).getText().toString());
        return answer;
    }

    /** A UPI id paid from home; TransactionActivity hands it to HDFC's pay screen (109), saves the result, shows the receipt. Then a UPI shop's QR scanned from home (qr_pay). */
    @Test
    public void paysAUpiIdFromHome() throws Exception {
        // a shop whose primary has a UPI id: its Request → QR screen shows a UPI QR
        String shop = msisdn, till = hdfcUpi("0.00", "1357");
        String qr = shownQr(RequestJobTest.requestFromHome("80"));
        assertTrue(qr, qr.startsWith("upi://pay?pa=t" + shop + "@hdfcbank&"));
        msisdn = newPhone();
        String acc = hdfcUpi("500.00", "1357");
        String[] payee = otherUpi();
        TransactionActivity send = PayJobTest.payFromHome(payee[0], "120", "tea");
        assertEquals("S", paidByUpi(send, "1357").getStringExtra("status"));
        assertEquals("\u20b9120.00", ((TextView) send.findViewById(R.id.amount_view)).getText().toString());
        assertEquals("380.00", HdfcPspServer.balance(acc));
        assertEquals("120.00", HdfcPspServer.balance(payee[1]));
        JSONObject saved = new JSONArray(BackendServer.transactions(msisdn)).getJSONObject(0);
        assertEquals(payee[0], saved.getString("receiver_vpa"));
        assertEquals(2, saved.getInt("status")); // success
        assertEquals(app.getString(R.string.share_receipt), ((TextView) send.findViewById(R.id.action_button_two)).getText().toString());
        assertTrue(send.findViewById(R.id.action_button_two).isShown());

        // the shop's QR scanned from home is paid through UPI too: into the UPI id of the shop's primary account
        TransactionActivity scan = PayJobTest.scanFromHome(qr);
        assertEquals("S", paidByUpi(scan, "1357").getStringExtra("status"));
        assertEquals("300.00", HdfcPspServer.balance(acc));
        assertEquals("80.00", HdfcPspServer.balance(till));
        assertEquals("merchant_outgoing_payment", new JSONArray(BackendServer.transactions(msisdn)).getJSONObject(0).getString("type"));

        // the shop's UPI id typed: its owner, on Weltelio, sees who paid it
        TransactionActivity typed = PayJobTest.payFromHome("t" + shop + "@hdfcbank", "118", "lassi");
        paidByUpi(typed, "1357");
        assertEquals("198.00", HdfcPspServer.balance(till));
        JSONObject theirs = new JSONArray(BackendServer.transactions(shop)).getJSONObject(0);
        assertEquals("incoming_payment", theirs.getString("type"));
        assertEquals("Test User", theirs.getString("mmid"));
        assertEquals(((TextView) typed.findViewById(R.id.transaction_id_view)).getText().toString(), theirs.getString("transaction_id"));
    }

    /** A UPI primary pays a number whose primary another bank holds (no UPI there): paid by account number and IFSC, the money moved at both banks. */
    @Test
    public void paysANumberAnotherBankHoldsFromHome() throws Exception {
        String acc = hdfcUpi("500.00", "1357");
        String payee = PayJobTest.otherUser("Asha"); // Federal Bank
        TransactionActivity send = PayJobTest.payFromHome(payee, "230", "rent");
        assertEquals("S", paidByUpi(send, "1357").getStringExtra("status"));
        assertEquals("270.00", HdfcPspServer.balance(acc));
        assertEquals(730.0, PayJobTest.balance(payee), 0.001);
        // Both histories: the receipt's id, the payer's name on the payee's card, each side's bank account.
        String id = send.getString(R.string.transaction_id_) + ((TextView) send.findViewById(R.id.transaction_id_view)).getText();
        String[] mine = newestCard();
        assertEquals(id, mine[2].split("\n")[0]); // then its CRN
        assertTrue(mine[1], mine[1].endsWith(" - " + SessionManager.getInstance(send).getPrimaryAccount().getAccountNumber()));
        SessionManager.getInstance(send).setSessionToken(payee); // the payee's history (Asha's number, on this phone)
        String[] theirs = newestCard();
        assertEquals("Test User paid you", theirs[0]);
        assertEquals(id, theirs[2].split("\n")[0]);
        assertTrue(theirs[1], theirs[1].endsWith(" - " + new JSONArray(BackendServer.accounts(payee)).getJSONObject(0).getString("account_number")));
    }

    /** The newest card of this phone's history, opened: its title, bank line and transaction id line. */
    private static String[] newestCard() throws Exception {
        CoreActivity core = HistoryJobTest.openHistory();
        ListView list = (ListView) core.findViewById(R.id.logs_list);
        await(() -> list.getAdapter().getCount() > 0);
        View card = list.getChildAt(0);
        list.performItemClick(card, 0, list.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String[] shown = new String[3];
        int[] ids = {R.id.log_text, R.id.vpa_bank_name_text, R.id.vpa_transaction_text};
        for (int i = 0; i < 3; i++) shown[i] = ((TextView) card.findViewById(ids[i])).getText().toString();
        return shown;
    }

    /** The text of the QR a request's screen shows, read off its image. */
    private static String shownQr(RequestActivity request) throws Exception {
        await(() -> request.findViewById(R.id.alpha_code) != null && ((TextView) request.findViewById(R.id.alpha_code)).getText().length() == 6);
        Bitmap qr = ((BitmapDrawable) ((ImageView) request.findViewById(R.id.qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // the image is the code's own matrix, so it is read as a pure code (the camera's detector misreads about one in a hundred)
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /**
     * A UPI user: the registered user adds HDFC Bank from Accounts, whose screens link the account the bank holds
     * for the number (that balance; debit card 4000001234567890, 09/29) to the UPI id "t<msisdn>@hdfcbank" and set
     * its MPIN; then the account is made primary from Accounts (HDFC's default account too). Returns HDFC's account id.
     */
    public static String hdfcUpi(String balance, String mpin) throws Exception {
        String msisdn = RegisteredUser.msisdn, vpa = "t" + msisdn + "@hdfcbank";
        String acc = HdfcPspServer.openAccount(msisdn, "HDFC", "Test User", balance, "4000001234567890", "09/29");
        MultipleAccountActivity add = addBank("HDFC");
        Activity hdfc = open(add);
        hdfcRegistration(hdfc, msisdn, "t" + msisdn, mpin);
        assertEquals(acc, back(add, hdfc).getStringExtra("accountId"));
        await(() -> account(vpa) != null); // the app's HDFC account holds the UPI id
        assertEquals("S", sdk(makePrimary(1)).getStringExtra("status"));
        await(() -> vpa.equals(SessionManager.getInstance(RuntimeEnvironment.getApplication()).getPrimaryAccount().getVirtualAddress()));
        return acc;
    }

    /**
     * HDFC's registration screens from their start to the UPI status page's Done: the phone bound by its SMS, the UPI id
     * (vpa@hdfcbank) with a security answer, the bank's one account for the number linked to it, its MPIN set.
     */
    public static void hdfcRegistration(Activity hdfc, String msisdn, String vpa, String mpin) throws Exception {
        assertEquals("SN", sdk(hdfc).getStringExtra("smsStatus")); // not bound yet
        hdfc.findViewById(R.id.verify_device).performClick();
        HdfcPspServer.receiveSms("91" + msisdn, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("SS", sdk(hdfc).getStringExtra("smsStatus"));
        sdk(hdfc); // security questions
        upiId(hdfc, vpa);
        assertEquals("VE", sdk(hdfc).getStringExtra("status")); // the UPI id is free
        sdk(hdfc); // accounts at the bank: one, picked at once
        assertEquals("S", sdk(hdfc).getStringExtra("status")); // the UPI id registered on it
        sdk(hdfc); // linked accounts: no MPIN yet
        setMpin(hdfc, msisdn, "567890", mpin);
        hdfc.findViewById(R.id.upi_status_done).performClick();
    }

    /** On a PSP's registration screen: the UPI id typed, the first security question answered, the terms accepted, on. */
    public static void upiId(Activity upi, String vpa) {
        ((EditText) upi.findViewById(R.id.et_virtualAddress)).setText(vpa);
        answer(upi);
        ((CheckBox) upi.findViewById(R.id.terms_conditions_check)).setChecked(true);
        upi.findViewById(R.id.continue_btn).performClick();
    }

    /** The MPIN set from the debit card's last six digits (expiry 09/29, its month typed as 9) and, on NPCI's screen, the bank's OTP; its message closed. */
    public static void setMpin(Activity upi, String msisdn, String lastSix, String mpin) throws Exception {
        ((EditText) upi.findViewById(R.id.et_lastsixdigit)).setText(lastSix);
        ((EditText) upi.findViewById(R.id.month)).setText("9");
        ((EditText) upi.findViewById(R.id.year)).setText("29");
        upi.findViewById(R.id.generate_mpin).performClick();
        Activity set = open(upi);
        pin(npci(set), "SMS", upi instanceof IndusRegistrationActivity ? IndusPspServer.otpFor(msisdn) : HdfcPspServer.otpFor(msisdn), "MPIN", mpin);
        assertEquals("S", back(upi, set).getStringExtra("status"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Picks the first security question and answers it. */
    private static void answer(Activity screen) {
        screen.findViewById(R.id.et_secQuestionId).performClick();
        ((ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0)).performItemClick(null, 0, 0);
        ((EditText) screen.findViewById(R.id.et_secAnswer)).setText("Pune");
    }

    /** Home, the screens it starts on its own set aside. */
    private static CoreActivity home() {
        CoreActivity home = Robolectric.buildActivity(CoreActivity.class).setup().get();
        idle();
        while (shadowOf(home).getNextStartedActivityForResult() != null) ;
        return home;
    }

    /** Home's account card on show: the primary's. */
    private static View card(CoreActivity home) {
        ViewGroup cards = (ViewGroup) home.findViewById(R.id.loop_pager);
        for (int i = 0; ; i++) if (cards.getChildAt(i).getVisibility() == View.VISIBLE) return cards.getChildAt(i);
    }

    /** The UPI inbox, as a weltelio://upi_inbox link (a collect request's notification) opens it from home. */
    private Activity inbox() {
        CoreActivity home = Robolectric.buildActivity(CoreActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("weltelio://upi_inbox"))).setup().get();
        Intent inbox = shadowOf(home).getNextStartedActivity();
        assertEquals(UpiNotificationActivity.class.getName(), inbox.getComponent().getClassName());
        return Robolectric.buildActivity(UpiNotificationActivity.class, inbox).setup().get();
    }

    /** Another phone with its own UPI id on a new account: {UPI id, account id, mobile}. */
    public static String[] otherUpi() throws Exception {
        String mobile = "8" + (100000000 + new Random().nextInt(899999999)), vpa = "r" + mobile + "@hdfcbank";
        String acc = HdfcPspServer.openAccount(mobile, "HDFC", "Ravi", "0.00", "4000009999999999", "09/29");
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        String mine = phone.getDeviceId();
        shadowOf(phone).setDeviceId("DEV" + mobile);
        try {
            HdfcPspServer.receiveSms("91" + mobile, run(CheckDevicePSP.class, device(mobile)).getStringExtra("smsContent"));
            run(SubmitRegisterAccount.class, device(mobile, "virtualAddress", vpa, "accId", acc));
            return new String[]{vpa, acc, mobile};
        } finally {
            shadowOf(phone).setDeviceId(mine);
        }
    }

    /** A requester on another phone asks the registered user for money; returns the collect's id. */
    private String collect(String amount) throws Exception {
        String[] other = otherUpi();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        String mine = phone.getDeviceId();
        shadowOf(phone).setDeviceId("DEV" + other[2]);
        try {
            return run(CollectActivity.class, device(other[2], "payerVA", "t" + msisdn + "@hdfcbank", "payeeVA", other[0], "accId", other[1],
                    "amount", amount, "remarks", "dinner", "expiryDuration", "2")).getStringExtra("upiTxnId");
        } finally {
            shadowOf(phone).setDeviceId(mine);
        }
    }

    /** Another phone's request bundle, as the HDFC SDK reads it. */
    private static Bundle device(String mobile, String... more) {
        Bundle b = new Bundle();
        b.putString("pspId", RuntimeEnvironment.getApplication().getString(R.string.hdfc_psp_id));
        b.putString("enckey", RuntimeEnvironment.getApplication().getString(R.string.hdfc_enc_key));
        b.putString("pspRefNo", UpiLauncher.generateRequestRef());
        b.putString("mobileNo", "91" + mobile);
        b.putString("deviceId", "DEV" + mobile);
        b.putString("simId", "SIM" + mobile);
        for (int i = 1; i <= 10; i++) b.putString("add" + i, i > 8 ? "NA" : "");
        for (int i = 0; i < more.length; i += 2) b.putString(more[i], more[i + 1]);
        return b;
    }

    /** Another phone's SDK screen, run for result. */
    private static Intent run(Class<? extends Activity> screen, Bundle extras) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.startActivityForResult(new Intent(host, screen).putExtras(extras), 1);
        return sdk(host);
    }

    /** The app's account that holds this UPI id, or null. */
    private static BankAccount account(String vpa) {
        for (BankAccount a : SessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccounts()) if (vpa.equals(a.getVirtualAddress())) return a;
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
