package com.pritafen.indussdk;

import static in.lantalor.weltelio.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.pritafen.indussdk.activity.AddVPA;
import com.pritafen.indussdk.activity.BalanceEnquiry;
import com.pritafen.indussdk.activity.BlockProfile;
import com.pritafen.indussdk.activity.ChangeMpin;
import com.pritafen.indussdk.activity.ConfirmBlock;
import com.pritafen.indussdk.activity.DisputeType;
import com.pritafen.indussdk.activity.GetAccountList;
import com.pritafen.indussdk.activity.GetVPA;
import com.pritafen.indussdk.activity.ManageVPA;
import com.pritafen.indussdk.activity.RaiseDispute;
import com.pritafen.indussdk.activity.RaiseDisputeStatus;
import com.pritafen.indussdk.activity.SecretDetails;
import com.pritafen.indussdk.activity.SendSMS;
import com.pritafen.indussdk.activity.SubmitAccount;
import com.pritafen.indussdk.activity.SubmitVPA;
import com.pritafen.indussdk.activity.TransactionHistory;
import com.pritafen.indussdk.activity.UpdateAccount;
import com.pritafen.indussdk.activity.UpdateProfile;
import com.pritafen.indussdk.activity.CheckDevicePSP;
import com.pritafen.indussdk.activity.PayActivity;
import com.pritafen.indussdk.activity.RegistrationAccountList;
import com.pritafen.indussdk.activity.SetMpin;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.activity.SubmitRegisterAccount;

import in.lantalor.weltelio.stub.server.IndusPspServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.npci.upi.security.services.CredentialActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** The IndusInd SDK screens, started with their extras as the app starts them, against the replacement PSP. */
@RunWith(RobolectricTestRunner.class)
public class IndusSdkTest {
    private Application app;
    private ActivityController<? extends Activity> host;
    private String regRef; // the PSP's registration reference of the last customer registered

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IndusPspServer.ensureStarted();
    }

    @Test
    public void deviceBindingSmsThenAccountsAndVpa() throws Exception {
        String mobile = mobile();
        String accId = IndusPspServer.openAccount(mobile, "INDUSIND", "Asha Rao", "5000.00", "2468", "4111111111123456", "12/30");
        Intent checked = bind(mobile);
        assertEquals("SS", checked.getStringExtra("smsStatus"));
        assertEquals("91" + mobile, checked.getStringExtra("mobileNo"));

        String vpa = "asha" + mobile + "@indus";
        Intent accounts = run(RegistrationAccountList.class, extras("virtualAddress", vpa, "bankCode", "INDUSIND"));
        assertEquals(accId, new JSONArray(accounts.getStringExtra("accList")).getJSONObject(0).getString("accId"));
        Intent created = run(SubmitRegisterAccount.class, extras("virtualAddress", vpa, "regRefId", accounts.getStringExtra("regReqId"), "accId", accId, "name", "Asha Rao"));

        assertEquals("S", created.getStringExtra("status"));
        assertEquals(vpa, created.getStringExtra("virtualAddr"));
        assertTrue(IndusPspServer.holds(vpa).contains("\"account\":\"" + accId + "\""));
    }

    @Test
    public void bindingSmsThatCannotBeSealedIsReportedFailed() throws Exception {
        Bundle sms = extras("smsGateWayNo", "9223000000", "smsContent", "BIND", "smsEncKey", "0123456789abcdef");
        assertEquals("S", run(SendSMS.class, sms).getStringExtra("smsStatus"));
        sms.remove("smsEncKey"); // the PSP named no SMS key, so the device ids can't be sealed and nothing is sent
        assertEquals("F", run(SendSMS.class, sms).getStringExtra("smsStatus"));
    }

    @Test
    public void setMpinNeedsTheAccountsCardThenTheOtp() throws Exception {
        String mobile = mobile();
        String acc = register(mobile, "80.00", null);
        Intent refused = run(SetMpin.class, extras("accId", acc, "lastSixDigitNo", "999999", "expDate", "0929"));
        assertEquals("F", refused.getStringExtra("status"));
        assertEquals("Card details do not match", refused.getStringExtra("statusDesc"));

        start(SetMpin.class, extras("accId", acc, "lastSixDigitNo", mobile.substring(4), "expDate", "0929"));
        await(() -> IndusPspServer.otpFor(mobile) != null);
        assertEquals("S", enterPin("SMS", IndusPspServer.otpFor(mobile), "MPIN", "4321").getStringExtra("status"));
        start(BalanceEnquiry.class, extras("accId", acc));
        assertEquals("80.00", enterPin("4321").getStringExtra("accBalance"));
    }

    @Test
    public void changeMpinNeedsTheOldMpin() throws Exception {
        String acc = register(mobile(), "60.00", "1111");
        start(ChangeMpin.class, extras("accId", acc));
        Intent refused = enterPin("MPIN", "9999", "NMPIN", "2222");
        assertEquals("F", refused.getStringExtra("status"));
        assertEquals("Incorrect MPIN", refused.getStringExtra("statusDesc"));
        start(ChangeMpin.class, extras("accId", acc));
        assertEquals("S", enterPin("MPIN", "1111", "NMPIN", "2222").getStringExtra("status"));
        start(BalanceEnquiry.class, extras("accId", acc));
        assertEquals("60.00", enterPin("2222").getStringExtra("accBalance"));

        app.getSharedPreferences("Token", 0).edit().putBoolean("boolean", true).commit(); // a new token is needed,
        String keys = AppUtils.listKeysUrl;
        AppUtils.listKeysUrl = "http://127.0.0.1:9/listKeysService"; // but the key service can't be reached
        try {
            assertEquals("F", run(BalanceEnquiry.class, extras("accId", acc)).getStringExtra("status"));
        } finally {
            AppUtils.listKeysUrl = keys;
        }
    }

    @Test
    public void vpaListedAddedThenRemoved() throws Exception {
        String mobile = mobile();
        String acc = register(mobile, "0.00", "1111");
        String second = "second" + mobile + "@indus";
        assertEquals(1, new JSONArray(run(GetVPA.class, extras("mobileNo", mobile)).getStringExtra("vpaList")).length());
        assertEquals("F", run(AddVPA.class, extras("virtualAddress", vpa(mobile), "accId", acc, "mobileNo", mobile)).getStringExtra("status")); // taken
        assertEquals("S", run(AddVPA.class, extras("virtualAddress", second, "accId", acc, "mobileNo", mobile)).getStringExtra("status"));
        assertEquals("S", run(SubmitVPA.class, extras("virtualAddress", second, "accId", acc)).getStringExtra("status"));
        assertEquals(2, new JSONArray(run(GetVPA.class, extras("mobileNo", mobile)).getStringExtra("vpaList")).length());

        assertEquals("S", run(ManageVPA.class, extras("virtualAddress", second, "manageFlag", "D")).getStringExtra("status"));
        assertEquals(null, IndusPspServer.holds(second));
        assertEquals("F", run(ManageVPA.class, extras("virtualAddress", second, "manageFlag", "D")).getStringExtra("status"));
    }

    @Test
    public void historyAndSecretDetailsByTheRegistrationReference() throws Exception {
        String txn = paid("40.00");

        Intent history = run(TransactionHistory.class, extras("regRefId", regRef));
        assertEquals("S", history.getStringExtra("status"));
        assertEquals(txn, new JSONArray(history.getStringExtra("txnHistArray")).getJSONObject(0).getString("txnId"));
        assertEquals("F", run(TransactionHistory.class, extras("regRefId", "REG0")).getStringExtra("status"));
        Intent secret = run(SecretDetails.class, extras("pspRefNo", regRef));
        assertEquals("In which city were you born?", secret.getStringExtra("seqQuesName"));
        assertEquals("F", run(SecretDetails.class, extras("pspRefNo", "REG0")).getStringExtra("status"));
    }

    @Test
    public void disputeTypesRaisedThenListedWithItsStatus() throws Exception {
        String txn = paid("15.00");

        Intent types = run(DisputeType.class, extras("pspRefNo", txn));
        assertEquals("S", types.getStringExtra("status"));
        String type = new JSONArray(types.getStringExtra("disputeType")).getJSONObject(0).getString("disputeType");
        assertEquals("F", run(DisputeType.class, extras("pspRefNo", "IND0")).getStringExtra("status"));
        Intent raised = run(RaiseDispute.class, extras("trnRefNo", txn, "disputeType", type, "disputeRemark", "not received"));
        assertEquals("S", raised.getStringExtra("status"));

        Intent list = run(RaiseDisputeStatus.class, extras("requestType", raised.getStringExtra("ticketNo")));
        assertEquals("S", list.getStringExtra("status"));
        assertEquals("OPEN", new JSONArray(list.getStringExtra("reqResponse")).getJSONObject(0).getString("status"));
        assertEquals("F", run(RaiseDisputeStatus.class, extras("requestType", "DSP0")).getStringExtra("status"));
    }

    @Test
    public void accountAndProfileUpdated() throws Exception {
        String mobile = mobile();
        String first = register(mobile, "10.00", "1111");
        String second = IndusPspServer.openAccount(mobile, "INDUSIND", "User " + mobile, "20.00", null, "4000000000000000", "01/30");
        assertEquals(2, new JSONArray(run(GetAccountList.class, extras("regRefId", regRef, "bankCode", "INDUSIND")).getStringExtra("accList")).length());
        assertEquals("S", run(SubmitAccount.class, extras("accoountId", second, "regReqId", regRef)).getStringExtra("status")); // submitAddMoreAccountService
        assertTrue(IndusPspServer.holds(vpa(mobile)).contains(second));
        assertEquals("S", run(UpdateAccount.class, extras("accId", first)).getStringExtra("status"));
        assertTrue(IndusPspServer.holds(vpa(mobile)).contains(first));
        assertEquals("F", run(UpdateAccount.class, extras("accId", "ACC0")).getStringExtra("status"));

        Intent wrong = run(UpdateProfile.class, extras("mobileNo", mobile, "updateType", "DEVICE", "secretAns", "Delhi", "virtualAddress", vpa(mobile)));
        assertEquals("Secret answer does not match", wrong.getStringExtra("statusDesc"));
        Intent updated = run(UpdateProfile.class, extras("mobileNo", mobile, "updateType", "DEVICE", "secretAns", "pune", "virtualAddress", vpa(mobile)));
        assertEquals("S", updated.getStringExtra("status"));
        assertEquals(mobile, updated.getStringExtra("mobileNo"));
    }

    @Test
    public void blockedProfileConfirmedByItsAnswerPaysNoMore() throws Exception {
        String payee = mobile();
        register(payee, "0.00", "1111");
        String mobile = mobile();
        String acc = register(mobile, "50.00", "1357");
        Intent block = run(BlockProfile.class, extras("virtualAddress", vpa(mobile), "txnNote", "phone lost"));
        assertEquals("S", block.getStringExtra("status"));
        assertEquals("2", block.getStringExtra("secQId"));
        Intent wrong = run(ConfirmBlock.class, extras("refNo", block.getStringExtra("pspRefNo"), "secAns", "Delhi"));
        assertEquals("F", wrong.getStringExtra("status"));
        assertEquals("S", run(ConfirmBlock.class, extras("refNo", block.getStringExtra("pspRefNo"), "secAns", "Pune")).getStringExtra("status"));

        Intent pay = run(PayActivity.class, extras("payeeVA", vpa(payee), "accountId", acc, "amount", "5.00", "payeeVPAType", "VPA"));
        assertEquals("Profile blocked", pay.getStringExtra("statusDesc"));
        assertEquals("50.00", IndusPspServer.balance(acc));
    }

    // ---- the app's side: extras, running a screen, the binding SMS, the PIN screen ----

    private static String mobile() {
        return "9" + (100000000 + new Random().nextInt(899999999));
    }

    private static String vpa(String mobile) {
        return "u" + mobile + "@indus";
    }

    private Bundle extras(String... more) {
        Bundle b = new Bundle();
        b.putString("pspId", app.getString(in.weltelio.R.string.indus_psp_id));
        b.putString("enckey", app.getString(in.weltelio.R.string.indus_enc_key));
        b.putString("pspRefNo", "" + new Random().nextInt(999999));
        for (int i = 1; i <= 8; i++) b.putString("add" + i, "");
        b.putString("add9", "NA");
        b.putString("add10", "NA");
        for (int i = 0; i < more.length; i += 2) b.putString(more[i], more[i + 1]);
        return b;
    }

    /** A new phone (its own IMEI): the device check asks for the binding SMS, the phone sends it, the PSP receives it, the check runs again. */
    private Intent bind(String mobile) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String imei = "35" + (100000000000L + new Random().nextInt(999999999)) + "0";
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(0, imei);
        Field attempts = CheckDevicePSP.class.getDeclaredField("smsAttemptCount"); // per process: a new phone starts at 0
        attempts.setAccessible(true);
        attempts.setInt(null, 0);
        start(CheckDevicePSP.class, extras());
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IndusPspServer.receiveSms("+91" + mobile, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        await(() -> ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return result();
    }

    /** A customer with a bound device and a VPA on a new account; returns the account id. */
    private String register(String mobile, String balance, String mpin) throws Exception {
        String accId = IndusPspServer.openAccount(mobile, "INDUSIND", "User " + mobile, balance, mpin, "40000000" + mobile.substring(2), "09/29");
        bind(mobile);
        Intent accounts = run(RegistrationAccountList.class, extras("virtualAddress", vpa(mobile), "bankCode", "INDUSIND"));
        regRef = accounts.getStringExtra("regReqId");
        run(SubmitRegisterAccount.class, extras("virtualAddress", vpa(mobile), "regRefId", regRef, "accId", accId, "secQuestionId", "2", "secAnswer", "Pune"));
        return accId;
    }

    /** A payment from a new customer (the last registered, MPIN 1357) to another; returns its id. */
    private String paid(String amount) throws Exception {
        String payee = mobile();
        register(payee, "0.00", "1111");
        String acc = register(mobile(), "100.00", "1357");
        start(PayActivity.class, extras("payeeVA", vpa(payee), "accountId", acc, "amount", amount, "payeeVPAType", "VPA"));
        return enterPin("1357").getStringExtra("indusTxnId");
    }

    private void start(Class<? extends Activity> screen, Bundle extras) {
        host = Robolectric.buildActivity(screen, new Intent(app, screen).putExtras(extras)).setup();
    }

    private Intent run(Class<? extends Activity> screen, Bundle extras) throws Exception {
        start(screen, extras);
        return result();
    }

    private Intent result() throws Exception {
        await(() -> host.get().isFinishing());
        return shadowOf(host.get()).getResultIntent();
    }

    /** Types the MPIN (or each credential by its subType: "SMS", otp, "MPIN", pin...) into NPCI's PIN screen, submits, waits for the screen's result. */
    private Intent enterPin(String... values) throws Exception {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        CredentialActivity pin = Robolectric.buildActivity(CredentialActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        View root = pin.getWindow().getDecorView();
        if (values.length == 1) ((EditText) root.findViewWithTag("MPIN")).setText(values[0]);
        for (int i = 0; i + 1 < values.length; i += 2) ((EditText) root.findViewWithTag(values[i])).setText(values[i + 1]);
        root.findViewWithTag("submit").performClick();
        return result();
    }
}
