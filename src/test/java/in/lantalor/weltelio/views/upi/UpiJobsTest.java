package in.lantalor.weltelio.views.upi;

import static in.lantalor.weltelio.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.BankModel;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.stub.server.HdfcPspServer;
import in.lantalor.weltelio.stub.server.IndusPspServer;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankAccountsJobTest;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.flow.PayJobTest;
import in.lantalor.weltelio.views.flow.TransactionActivity;
import in.lantalor.weltelio.views.settings.SettingsJobTest;
import in.weltelio.R;
import in.weltelio.upi.hdfc.activity.CheckDevicePSP;
import in.weltelio.upi.hdfc.activity.CollectActivity;
import in.weltelio.upi.hdfc.activity.PayActivity;
import in.weltelio.upi.hdfc.activity.SubmitRegisterAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.npci.upi.security.services.CredentialActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

/** The UPI jobs from the app's own screens, against the replacement PSPs and backend. */
@RunWith(RobolectricTestRunner.class)
public class UpiJobsTest {
    private Application app;
    private String msisdn;
    private Intent started;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HdfcPspServer.ensureStarted();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String imei = "35" + (100000000000L + new Random().nextInt(999999999)) + "0";
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(0, imei);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT); // no sound on the receipt
        msisdn = RegisteredUser.setUp(); // after the phone's identity: the server knows the device by it
    }

    @After
    public void tearDown() throws Exception {
        RegisteredUser.tearDown();
    }

    @Test
    public void j19HdfcRegistrationSetsMpinEditsVpaUpdatesProfileThenDeregisters() throws Exception {
        String accId = HdfcPspServer.openAccount(msisdn, "HDFC", "Test User", "900.00", "4000001234567890", "09/29");
        BankModel bank = new BankModel();
        bank.setName("HDFC Bank");
        bank.setUpiBankCode("HDFC");
        bank.setBankSymbol("HDFC");
        Activity reg = Robolectric.buildActivity(HdfcRegistrationActivity.class, new Intent(app, HdfcRegistrationActivity.class)
                .putExtra("action", "registration").putExtra("bankModel", bank)).setup().get();

        assertEquals("SN", sdk(reg).getStringExtra("smsStatus"));
        reg.findViewById(R.id.verify_device).performClick();
        HdfcPspServer.receiveSms("91" + msisdn, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("SS", sdk(reg).getStringExtra("smsStatus"));
        sdk(reg); // security questions

        String vpa = "t" + msisdn;
        ((EditText) reg.findViewById(R.id.et_virtualAddress)).setText(vpa);
        answer(reg, "Pune");
        ((android.widget.CheckBox) reg.findViewById(R.id.terms_conditions_check)).setChecked(true);
        reg.findViewById(R.id.continue_btn).performClick();
        assertEquals("VE", sdk(reg).getStringExtra("status"));
        sdk(reg); // accounts at the bank: one, picked at once
        assertEquals("S", sdk(reg).getStringExtra("status")); // VPA registered on it
        sdk(reg); // linked accounts: no MPIN yet

        ((EditText) reg.findViewById(R.id.et_lastsixdigit)).setText("567890");
        ((EditText) reg.findViewById(R.id.month)).setText("09");
        ((EditText) reg.findViewById(R.id.year)).setText("29");
        reg.findViewById(R.id.generate_mpin).performClick();
        Activity setMpin = open(reg);
        await(() -> pinUp(setMpin)); // the bank's OTP is out
        pin(setMpin, "SMS", HdfcPspServer.otpFor(msisdn), "MPIN", "2468");
        assertEquals("S", back(reg, setMpin).getStringExtra("status"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        reg.findViewById(R.id.upi_status_done).performClick();

        assertTrue(reg.isFinishing());
        Intent result = shadowOf(reg).getResultIntent();
        assertEquals("S", result.getStringExtra("status"));
        assertEquals(accId, result.getStringExtra("accountId"));
        assertTrue(HdfcPspServer.holds(vpa + "@hdfcbank").contains(accId));

        // a second account at the bank, added from Accounts: linked to the same UPI id, its MPIN set
        String second = HdfcPspServer.openAccount(msisdn, "HDFC", "Test User", "80.00", "4000001234565850", "09/29");
        MultipleAccountActivity add = Robolectric.buildActivity(MultipleAccountActivity.class,
                new Intent(app, MultipleAccountActivity.class).setAction("add_account")).setup().get();
        GridView grid = (GridView) add.findViewById(R.id.partner_banks);
        await(() -> grid.getAdapter() != null);
        int hdfc = 0;
        while (!"HDFC".equals(BankAccountsJobTest.bankAt(grid, hdfc))) hdfc++;
        grid.performItemClick(null, hdfc, hdfc);
        Activity more = open(add);
        Intent adding = started;
        sdk(more); // device bound
        sdk(more); // the accounts at the bank
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // the one not linked yet
        assertEquals("S", sdk(more).getStringExtra("status"));
        sdk(more); // linked accounts: the new one has no MPIN
        ((EditText) more.findViewById(R.id.et_lastsixdigit)).setText("565850");
        ((EditText) more.findViewById(R.id.month)).setText("09");
        ((EditText) more.findViewById(R.id.year)).setText("29");
        more.findViewById(R.id.generate_mpin).performClick();
        Activity secondMpin = open(more);
        await(() -> pinUp(secondMpin));
        pin(secondMpin, "SMS", HdfcPspServer.otpFor(msisdn), "MPIN", "8642");
        assertEquals("S", back(more, secondMpin).getStringExtra("status"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(more).getResultIntent().getBooleanExtra("pin_status", false));
        shadowOf(add).receiveResult(adding, Activity.RESULT_OK, shadowOf(more).getResultIntent());
        await(() -> BackendServer.accounts(msisdn).matches(".*\"vpa_account_id\":\"" + second + "\"[^}]*\"upi_mpin_status\":true.*"));
        assertTrue(BackendServer.accounts(msisdn).contains("\"vpa_account_id\":\"" + accId + "\"")); // the first stays

        Activity details = fromSettings(125); // Default UPI ID
        assertEquals(vpa + "@hdfcbank", ((TextView) details.findViewById(R.id.upi_vpa_text)).getText().toString());
        ListView linked = (ListView) details.findViewById(R.id.upi_accounts_list);
        assertEquals(2, linked.getAdapter().getCount());
        linked.performItemClick(null, 1, 1); // the second made default
        assertEquals("S", sdk(details).getStringExtra("status"));
        assertTrue(HdfcPspServer.holds(vpa + "@hdfcbank").contains("\"default\":\"" + second + "\""));
        await(() -> app.getString(R.string.default_account_updated).equals(ShadowToast.getTextOfLatestToast())); // the server's primary too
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
        Activity reopened = Robolectric.buildActivity(UpiDetailsActivity.class).setup().get();
        assertEquals("n" + vpa + "@hdfcbank", ((TextView) reopened.findViewById(R.id.upi_vpa_text)).getText().toString());

        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber("89910000000000000001"); // a new SIM
        Activity profile = Robolectric.buildActivity(HdfcRegistrationActivity.class, new Intent(app, HdfcRegistrationActivity.class)
                .putExtra("action", "update_profile")).setup().get();
        sdk(profile); // device bound, SIM changed
        sdk(profile); // security questions
        answer(profile, "Pune");
        profile.findViewById(R.id.continue_btn).performClick();
        assertEquals("S", sdk(profile).getStringExtra("status"));
        Activity dereg = Robolectric.buildActivity(HdfcRegistrationActivity.class, new Intent(app, HdfcRegistrationActivity.class)
                .putExtra("action", "deregister")).setup().get();
        sdk(dereg); // device bound, SIM the same
        sdk(dereg); // security questions
        answer(dereg, "Pune");
        dereg.findViewById(R.id.continue_btn).performClick();
        assertEquals("S", sdk(dereg).getStringExtra("status"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("S", shadowOf(dereg).getResultIntent().getStringExtra("status"));
        assertEquals(null, HdfcPspServer.holds(vpa + "@hdfcbank"));
    }

    @Test
    public void j20IndusIndAddedUnderAccountsRegistersUpiThenPaysThroughIt() throws Exception {
        IndusPspServer.ensureStarted();
        String accId = IndusPspServer.openAccount(msisdn, "INDUSIND", "Test User", "900.00", null, "4000001234567890", "09/29");
        java.lang.reflect.Field attempts = com.pritafen.indussdk.activity.CheckDevicePSP.class.getDeclaredField("smsAttemptCount");
        attempts.setAccessible(true);
        attempts.setInt(null, 0); // per process: this phone's first binding
        Activity add = Robolectric.buildActivity(MultipleAccountActivity.class, new Intent(app, MultipleAccountActivity.class).setAction("add_account")).setup().get();
        android.widget.GridView grid = (android.widget.GridView) add.findViewById(R.id.partner_banks);
        await(() -> grid.getAdapter() != null);
        int indus = 0;
        while (!"INDUSIND".equals(in.lantalor.weltelio.views.accounts.BankAccountsJobTest.bankAt(grid, indus))) indus++;
        grid.performItemClick(null, indus, indus);
        Activity reg = open(add);
        Intent toReg = started;
        assertEquals(IndusRegistrationActivity.class, reg.getClass());

        Activity check = open(reg);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the SDK sends the binding SMS
        idle();
        IndusPspServer.receiveSms("91" + msisdn, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        await(() -> ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("SS", back(reg, check).getStringExtra("smsStatus"));
        sdk(reg); // security questions

        String vpa = "i" + msisdn;
        ((EditText) reg.findViewById(R.id.et_virtualAddress)).setText(vpa);
        answer(reg, "Pune");
        ((android.widget.CheckBox) reg.findViewById(R.id.terms_conditions_check)).setChecked(true);
        reg.findViewById(R.id.continue_btn).performClick();
        sdk(reg); // accounts at the bank: one, picked at once
        assertEquals("S", sdk(reg).getStringExtra("status")); // VPA created on it
        sdk(reg); // linked accounts: no MPIN yet

        ((EditText) reg.findViewById(R.id.et_lastsixdigit)).setText("567890");
        ((EditText) reg.findViewById(R.id.month)).setText("09");
        ((EditText) reg.findViewById(R.id.year)).setText("29");
        reg.findViewById(R.id.generate_mpin).performClick();
        Activity setMpin = open(reg);
        await(() -> pinUp(setMpin)); // the bank's OTP is out
        pin(setMpin, "SMS", IndusPspServer.otpFor(msisdn), "MPIN", "2468");
        assertEquals("S", back(reg, setMpin).getStringExtra("status"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(IndusPspServer.holds(vpa + "@indusind").contains(accId));
        started = toReg;
        assertEquals(accId, back(add, reg).getStringExtra("accountId"));
        await(() -> account(vpa + "@indusind") != null); // the app keeps the VPA on its IndusInd account
        assertEquals(accId, account(vpa + "@indusind").getVpaAccountId());

        Activity detail = Robolectric.buildActivity(MultipleAccountActivity.class, new Intent(app, MultipleAccountActivity.class)
                .setAction("account_detail").putExtra("ACCOUNT_MODEL", account(vpa + "@indusind"))).setup().get();
        detail.findViewById(R.id.set_as_primary_layout).performClick(); // pay from it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("S", sdk(detail).getStringExtra("status")); // IndusInd's default account too
        await(() -> (vpa + "@indusind").equals(SessionManager.getInstance(app).getPrimaryAccount().getVirtualAddress()));
        String payeeAcc = IndusPspServer.openAccount("8" + msisdn.substring(1), "INDUSIND", "Ravi", "0.00", "1111", "4000009999999999", "09/29");
        IndusPspServer.openVpa("r" + msisdn + "@indusind", payeeAcc);
        TransactionActivity refused = PayJobTest.payFromHome("r" + msisdn + "@indusind", "120", "tea");
        shadowOf(refused).getNextStartedActivityForResult(); // home's start of this screen
        Activity wrong = open(refused);
        pin(wrong, "MPIN", "0000");
        Intent failed = back(refused, wrong);
        assertEquals("F", failed.getStringExtra("status"));
        assertEquals("Incorrect MPIN", failed.getStringExtra("statusDesc"));
        assertEquals("900.00", IndusPspServer.balance(accId));
        TransactionActivity send = PayJobTest.payFromHome("r" + msisdn + "@indusind", "120", "tea");
        shadowOf(send).getNextStartedActivityForResult(); // home's start of this screen
        Activity pay = open(send);
        assertEquals(com.pritafen.indussdk.activity.PayActivity.class, pay.getClass());
        pin(pay, "MPIN", "2468");
        assertEquals("S", back(send, pay).getStringExtra("status"));
        await(() -> send.findViewById(R.id.payment_status) != null);
        assertEquals("Payment Success", ((TextView) send.findViewById(R.id.payment_status)).getText().toString());
        assertEquals("780.00", IndusPspServer.balance(accId));
        assertEquals("120.00", IndusPspServer.balance(payeeAcc));

        Bundle ask = new Bundle(); // the payee asks the user for money from their phone
        ask.putString("pspId", app.getString(R.string.indus_psp_id));
        ask.putString("enckey", app.getString(R.string.indus_enc_key));
        for (String[] kv : new String[][]{{"pspRefNo", "R1"}, {"payerVA", vpa + "@indusind"}, {"payeeVA", "r" + msisdn + "@indusind"}, {"amount", "30.00"}, {"remarks", "dinner"}})
            ask.putString(kv[0], kv[1]);
        assertEquals("S", run(com.pritafen.indussdk.activity.CollectActivity.class, ask).getStringExtra("status"));
        IndusPspServer.expireTokens(); // the SDK gets a new access token
        Activity inbox = Robolectric.buildActivity(UpiNotificationActivity.class).setup().get();
        assertEquals("S", sdk(inbox).getStringExtra("status")); // IndusInd's inbox
        ListView list = (ListView) inbox.findViewById(R.id.inbox_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.inbox_pay_now).performClick();
        Activity approve = open(inbox);
        pin(approve, "MPIN", "2468");
        assertEquals("S", back(inbox, approve).getStringExtra("status"));
        assertEquals("750.00", IndusPspServer.balance(accId));
        assertEquals("150.00", IndusPspServer.balance(payeeAcc));

        CoreActivity home = Robolectric.buildActivity(CoreActivity.class).setup().get();
        idle();
        while (shadowOf(home).getNextStartedActivityForResult() != null) ; // the screens home starts on its own
        ViewGroup cards = (ViewGroup) home.findViewById(R.id.loop_pager); // the primary's card is the one shown
        android.view.View card = null;
        for (int i = 0; i < cards.getChildCount(); i++) if (cards.getChildAt(i).getVisibility() == android.view.View.VISIBLE) card = cards.getChildAt(i);
        IndusPspServer.setOffline(true);
        try {
            card.findViewById(R.id.get_balance_text).performClick();
            assertEquals("MC06", sdk(home).getStringExtra("status")); // IndusInd's balance, timed out
        } finally {
            IndusPspServer.setOffline(false);
        }
        assertEquals("TIMEOUT ERROR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Activity details = fromSettings(125); // the UPI id edited: checked and registered at IndusInd
        details.findViewById(R.id.upi_edit_vpa).performClick();
        idle();
        android.app.Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.vpa_address_text)).setText("n" + vpa);
        edit.findViewById(R.id.doneText).performClick();
        Activity register = open(details);
        assertEquals(com.pritafen.indussdk.activity.SubmitRegisterAccount.class, register.getClass());
        assertEquals("S", back(details, register).getStringExtra("status"));
        assertTrue(IndusPspServer.holds("n" + vpa + "@indusind").contains(accId));
        await(() -> account("n" + vpa + "@indusind") != null);
    }

    @Test
    public void j21CollectInboxApprovesOneRejectsOne() throws Exception {
        String acc = hdfcUpi("500.00", "1357");
        String[] collects = {collect("215.75"), collect("40.00")};

        Activity inbox = Robolectric.buildActivity(UpiNotificationActivity.class).setup().get();
        assertEquals("S", sdk(inbox).getStringExtra("status"));
        ListView list = (ListView) inbox.findViewById(R.id.inbox_list);
        assertEquals(2, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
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
        String acc = hdfcUpi("500.00", "1357");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.startActivityForResult(new Intent(app, PayActivity.class).putExtras(device(msisdn, "payerVA", "t" + msisdn + "@hdfcbank",
                "payeeVA", otherUpi()[0], "accountId", acc, "amount", "25.00", "payeeVPAType", "VPA", "payeeName", "Ravi", "remarks", "tea")), 1);
        Activity pay = open(host);
        pin(pay, "MPIN", "1357");
        String ref = back(host, pay).getStringExtra("custRefId");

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
        String acc = hdfcUpi("500.00", "1357");
        CoreActivity home = Robolectric.buildActivity(CoreActivity.class).setup().get();
        idle();
        while (shadowOf(home).getNextStartedActivityForResult() != null) ; // the screens home starts on its own
        home.findViewById(R.id.info_flip_image_front).performClick(); // the UPI card's details
        Activity primary = Robolectric.buildActivity(MultipleAccountActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        while (shadowOf(primary).getNextStartedActivityForResult() != null) ; // home's start of it
        primary.findViewById(R.id.change_mpin_layout).performClick();
        Activity change = open(primary);
        pin(change, "MPIN", "1357", "NMPIN", "2468");
        assertEquals("S", back(primary, change).getStringExtra("status"));
        assertEquals("MPIN changed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        await(() -> BackendServer.transactions(msisdn).matches(".*\"type\":\"change_mpin\"[^}]*\"status\":2.*")); // the change logged as done

        home.findViewById(R.id.get_balance_text).performClick();
        Activity refused = open(home);
        pin(refused, "MPIN", "1357"); // the old one
        back(home, refused);
        assertEquals("Incorrect MPIN", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        home.findViewById(R.id.get_balance_text).performClick();
        Activity enquiry = open(home);
        pin(enquiry, "MPIN", "2468");
        back(home, enquiry);
        assertEquals(app.getString(R.string.your_ac_balance_is) + "500.00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a second account on the same UPI id, not the primary: removed from its detail screen
        UpiAccount info = new UpiAccount();
        info.virtualAddress = "t" + msisdn + "@hdfcbank";
        info.accountId = HdfcPspServer.openAccount(msisdn, "HDFC", "Test User", "50.00", "4000001234567891", "09/29");
        UpiLauncher.getInstance(home).startLinkAccount(info, UpiLauncher.generateRequestRef());
        assertEquals("S", sdk(home).getStringExtra("status"));
        String second = new org.json.JSONObject(BackendServer.openAccount(msisdn, "HDFC", 50, null)).getString("id");
        RegisteredUser.linkVpa(second, info.virtualAddress, info.accountId);
        BankAccount other = null;
        for (BankAccount a : SessionManager.getInstance(app).getAccounts()) if (second.equals(a.getBankId())) other = a;
        Activity detail = Robolectric.buildActivity(MultipleAccountActivity.class, new Intent(app, MultipleAccountActivity.class)
                .setAction("account_detail").putExtra("ACCOUNT_MODEL", other)).setup().get();
        detail.findViewById(R.id.remove_account_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("S", sdk(detail).getStringExtra("status"));
        assertTrue(HdfcPspServer.holds(info.virtualAddress).contains(acc));
        assertTrue(!HdfcPspServer.holds(info.virtualAddress).contains(info.accountId));
    }

    /** Issue 9/18: a UPI id paid from home; TransactionActivity hands it to HDFC's pay screen (109), saves the result, shows the receipt. Then a shop's QR scanned from home (qr_pay). */
    @Test
    public void paysAUpiIdFromHome() throws Exception {
        String acc = hdfcUpi("500.00", "1357");
        String[] payee = otherUpi();
        TransactionActivity send = PayJobTest.payFromHome(payee[0], "120", "tea");
        shadowOf(send).getNextStartedActivityForResult(); // home's start of this screen
        Activity pay = open(send);
        pin(pay, "MPIN", "1357");
        assertEquals("S", back(send, pay).getStringExtra("status"));
        await(() -> send.findViewById(R.id.payment_status) != null);

        assertEquals("Payment Success", ((TextView) send.findViewById(R.id.payment_status)).getText().toString());
        assertEquals("\u20b9120.00", ((TextView) send.findViewById(R.id.amount_view)).getText().toString());
        assertEquals("380.00", HdfcPspServer.balance(acc));
        assertEquals("120.00", HdfcPspServer.balance(payee[1]));
        JSONObject saved = new JSONArray(BackendServer.transactions(msisdn)).getJSONObject(0);
        assertEquals(payee[0], saved.getString("receiver_vpa"));
        assertEquals(2, saved.getInt("status")); // success
        assertEquals(app.getString(R.string.share_receipt), ((TextView) send.findViewById(R.id.action_button_two)).getText().toString());
        assertTrue(send.findViewById(R.id.action_button_two).isShown());

        // A shop's QR scanned from home is paid through UPI too: into the UPI id of the shop's primary account.
        String[] till = otherUpi();
        String shop = PayJobTest.otherUser("Chai Corner");
        JSONObject shopAccount = new JSONObject().put("id", new JSONArray(BackendServer.accounts(shop)).getJSONObject(0).getString("id")).put("virtual_address", till[0]);
        UserApi.updateAccountDetails(app, shop, new JSONObject().put("account_details", shopAccount));
        TransactionActivity scan = PayJobTest.scanFromHome(PayJobTest.shopQr(shop, 80));
        shadowOf(scan).getNextStartedActivityForResult(); // home's start of this screen
        Activity payShop = open(scan);
        pin(payShop, "MPIN", "1357");
        assertEquals("S", back(scan, payShop).getStringExtra("status"));
        await(() -> scan.findViewById(R.id.payment_status) != null);
        assertEquals("Payment Success", ((TextView) scan.findViewById(R.id.payment_status)).getText().toString());
        assertEquals("Chai Corner", ((TextView) scan.findViewById(R.id.user_name_view)).getText().toString());
        assertEquals("300.00", HdfcPspServer.balance(acc));
        assertEquals("80.00", HdfcPspServer.balance(till[1]));
        assertEquals("merchant_outgoing_payment", new JSONArray(BackendServer.transactions(msisdn)).getJSONObject(0).getString("type"));
    }

    /** The screen Settings' row with that code starts. */
    private Activity fromSettings(int code) throws Exception {
        CoreActivity core = SettingsJobTest.openSettings();
        while (shadowOf(core).getNextStartedActivityForResult() != null) ; // the screens started before
        SettingsJobTest.clickRow(core, code);
        Intent next = shadowOf(core).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Another phone with its own UPI id on a new account: {UPI id, account id, mobile}. */
    private String[] otherUpi() throws Exception {
        String mobile = "8" + (100000000 + new Random().nextInt(899999999)), vpa = "r" + mobile + "@hdfcbank";
        String acc = HdfcPspServer.openAccount(mobile, "HDFC", "Ravi", "0.00", "4000009999999999", "09/29");
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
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
    private Bundle device(String mobile, String... more) {
        Bundle b = new Bundle();
        b.putString("pspId", app.getString(R.string.hdfc_psp_id));
        b.putString("enckey", app.getString(R.string.hdfc_enc_key));
        b.putString("pspRefNo", UpiLauncher.generateRequestRef());
        b.putString("mobileNo", "91" + mobile);
        b.putString("deviceId", "DEV" + mobile);
        b.putString("simId", "SIM" + mobile);
        for (int i = 1; i <= 10; i++) b.putString("add" + i, i > 8 ? "NA" : "");
        for (int i = 0; i < more.length; i += 2) b.putString(more[i], more[i + 1]);
        return b;
    }

    private Intent run(Class<? extends Activity> screen, Bundle extras) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.startActivityForResult(new Intent(app, screen).putExtras(extras), 1);
        return sdk(host);
    }

    /** The registered user's UPI id "t<msisdn>@hdfcbank" on a new HDFC account with an MPIN, through UpiLauncher; the app's account linked to it. */
    private String hdfcUpi(String balance, String mpin) throws Exception {
        String acc = HdfcPspServer.openAccount(msisdn, "HDFC", "Test User", balance, "4000001234567890", "09/29");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UpiLauncher.getInstance(host).startDeviceCheck();
        HdfcPspServer.receiveSms("91" + msisdn, sdk(host).getStringExtra("smsContent"));
        UpiAccount info = new UpiAccount();
        info.virtualAddress = "t" + msisdn;
        info.accountId = acc;
        UpiLauncher.getInstance(host).startSubmitRegisterAccount(info, UpiLauncher.generateRequestRef());
        assertEquals("S", sdk(host).getStringExtra("status"));
        UpiLauncher.getInstance(host).startSetMpin("567890", "0929", acc);
        Activity setMpin = open(host);
        await(() -> pinUp(setMpin));
        pin(setMpin, "SMS", HdfcPspServer.otpFor(msisdn), "MPIN", mpin);
        assertEquals("S", back(host, setMpin).getStringExtra("status"));
        RegisteredUser.linkVpa(info.virtualAddress + "@hdfcbank", acc);
        SessionManager.getInstance(app).putString("al%^s4uHsG7csKar!", info.virtualAddress + "@hdfcbank"); // as registration keeps it
        return acc;
    }

    /** The app's account that holds this UPI id, or null. */
    private BankAccount account(String vpa) {
        for (BankAccount a : SessionManager.getInstance(app).getAccounts()) if (vpa.equals(a.getVirtualAddress())) return a;
        return null;
    }

    /** Picks the first security question and types the answer. */
    private static void answer(Activity screen, String text) {
        screen.findViewById(R.id.et_secQuestionId).performClick();
        ((ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0)).performItemClick(null, 0, 0);
        ((EditText) screen.findViewById(R.id.et_secAnswer)).setText(text);
    }

    // ---- driving the SDK screens the app starts for result, and NPCI's PIN screen ----

    /** Runs the screen the caller started for result, hands its result back. */
    private Intent sdk(Activity caller) throws Exception {
        return back(caller, open(caller));
    }

    private Activity open(Activity caller) throws Exception {
        await(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        started = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
    }

    private Intent back(Activity caller, Activity screen) throws Exception {
        await(screen::isFinishing);
        Intent data = shadowOf(screen).getResultIntent();
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), data);
        idle();
        return data;
    }

    /** NPCI's PIN screen is the latest screen started (the queue is last-in first-out and may hold older ones). */
    private static boolean pinUp(Activity screen) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(screen).peekNextStartedActivityForResult();
        return next != null && CredentialActivity.class.getName().equals(next.intent.getComponent().getClassName());
    }

    /** Types the values into NPCI's PIN screen (by credential subType) and submits. */
    private void pin(Activity screen, String... values) throws Exception {
        await(() -> pinUp(screen));
        CredentialActivity npci = Robolectric.buildActivity(CredentialActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        for (int i = 0; i < values.length; i += 2)
            ((EditText) npci.getWindow().getDecorView().findViewWithTag(values[i])).setText(values[i + 1]);
        npci.getWindow().getDecorView().findViewWithTag("submit").performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
