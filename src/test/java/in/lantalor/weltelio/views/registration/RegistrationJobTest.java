package in.lantalor.weltelio.views.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.core.LauncherActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.weltelio.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J2: a new user registers from the launcher and ends on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobTest {
    private SessionManager session;

    @Before
    public void fresh() throws Exception {
        in.lantalor.weltelio.RegisteredUser.tearDown();
        session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.clearAll();
    }

    @After
    public void release() throws Exception {
        in.lantalor.weltelio.RegisteredUser.tearDown();
    }

    static boolean idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** A view of the screen on top (the steps' fragments stack up in one container). */
    static android.view.View top(RegistrationActivity reg, int id) {
        android.support.v4.app.Fragment f = reg.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f == null || f.getView() == null ? null : f.getView().findViewById(id);
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private RegistrationActivity openRegistration() throws Exception {
        Intent walk = next(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        WalkthroughActivity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class, walk).setup().get();
        walkthrough.findViewById(R.id.button_welcome).performClick();
        return Robolectric.buildActivity(RegistrationActivity.class, next(walkthrough)).setup().get();
    }

    @Test
    public void newUserRegistersAndEndsOnHome() throws Exception {
        final String msisdn = registerWithFederalBank();
        assertEquals("Asha Rao", new JSONObject(BackendServer.user(msisdn)).getString("name"));
        assertEquals("509", session.getString("SxMD4jS9kI"));
        assertEquals(msisdn, session.getSessionToken());
        // the next start asks for the app PIN just set
        assertHomeShows(next(unlock("4826")), "Federal Bank", masked(msisdn));
    }

    /** A new user registers from the launcher with Federal Bank, sets the app PIN 4826 and is shown home. */
    private String registerWithFederalBank() throws Exception {
        final RegistrationActivity reg = openRegistration();
        final String msisdn = enterNumberAndOtp(reg);
        ((EditText) top(reg, R.id.user_name)).setText("Asha Rao");
        ((EditText) top(reg, R.id.user_email)).setText("asha@example.com");
        top(reg, R.id.button_continue).performClick();
        assertTrue(idleUntil(() -> top(reg, R.id.partner_banks) != null && ((GridView) top(reg, R.id.partner_banks)).getCount() > 0));
        pickBank(reg, "Federal Bank");
        assertTrue(idleUntil(() -> top(reg, R.id.app_pin) != null));
        ((EditText) top(reg, R.id.app_pin)).setText("4826");
        ((EditText) top(reg, R.id.confirm_app_pin)).setText("4826");
        top(reg, R.id.button_continue).performClick();
        assertEquals("FEDBANK", new JSONArray(BackendServer.accounts(msisdn)).getJSONObject(0).getString("bank_symbol"));
        assertHomeShows(next(reg), "Federal Bank", masked(msisdn));
        return msisdn;
    }

    private static String masked(String msisdn) throws Exception {
        String number = new JSONArray(BackendServer.accounts(msisdn)).getJSONObject(0).getString("account_number");
        return "XXXX X" + number.substring(number.length() - 3);
    }

    /** The app started again: the launcher opens the app-PIN screen, where the PIN is typed. */
    private static in.lantalor.weltelio.views.core.APINVerifyActivity unlock(String appPin) {
        Intent intent = next(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        assertEquals("in.lantalor.weltelio.views.core.APINVerifyActivity", intent.getComponent().getClassName());
        in.lantalor.weltelio.views.core.APINVerifyActivity pin = Robolectric.buildActivity(in.lantalor.weltelio.views.core.APINVerifyActivity.class, intent).setup().get();
        for (char c : appPin.toCharArray()) press(pin.findViewById(R.id.pin_pad), String.valueOf(c));
        return pin;
    }

    /** Home opened by the intent shows the primary bank and its masked number, its account card and the change-MPIN link. */
    static in.lantalor.weltelio.views.core.CoreActivity assertHomeShows(Intent intent, String bank, String masked) throws Exception {
        assertEquals("in.lantalor.weltelio.views.core.CoreActivity", intent.getComponent().getClassName());
        final in.lantalor.weltelio.views.core.CoreActivity home = Robolectric.buildActivity(in.lantalor.weltelio.views.core.CoreActivity.class, intent).setup().get();
        assertTrue(idleUntil(() -> bank.equals(home.getBankNameText().getText().toString())));
        assertEquals(masked, home.getAccountNoText().getText().toString());
        assertEquals(1, SessionManager.getInstance(home).getAccounts().size());
        return home;
    }

    /** Types a new number on the phone-number step and waits until the server has sent its OTP. */
    static String enterNewNumber(RegistrationActivity reg) throws Exception {
        String msisdn = "9" + (100000000 + new java.util.Random().nextInt(900000000));
        ((EditText) top(reg, R.id.phone_number)).setText(msisdn);
        top(reg, R.id.button_continue).performClick();
        assertTrue(idleUntil(() -> BackendServer.otpFor(msisdn) != null));
        return msisdn;
    }

    /** A new number confirmed with the OTP typed in, ending on the user-details step. */
    static String enterNumberAndOtp(final RegistrationActivity reg) throws Exception {
        final String msisdn = enterNewNumber(reg);
        ((EditText) top(reg, R.id.otp_input)).setText(BackendServer.otpFor(msisdn));
        top(reg, R.id.button_verify).performClick();
        assertTrue(idleUntil(() -> top(reg, R.id.user_name) != null));
        return msisdn;
    }

    static void pickBank(RegistrationActivity reg, String bank) {
        GridView grid = (GridView) top(reg, R.id.partner_banks);
        for (int i = 0; i < grid.getCount(); i++) {
            android.view.View row = grid.getAdapter().getView(i, null, grid);
            android.widget.TextView name = (android.widget.TextView) row.findViewById(R.id.bank_name);
            if (name != null && bank.equals(name.getText().toString())) {
                row.findViewById(R.id.layout_view).performClick();
                return;
            }
        }
    }

    @Test
    public void userStoppedOnTheBankListLinksABankFromHomeThenSetsTheAppPin() throws Exception {
        final RegistrationActivity reg = openRegistration();
        final String msisdn = enterNumberAndOtp(reg);
        ((EditText) top(reg, R.id.user_name)).setText("Asha Rao");
        top(reg, R.id.button_continue).performClick();
        assertTrue(idleUntil(() -> top(reg, R.id.partner_banks) != null));
        // started again: no app PIN yet, so no PIN screen; home sends the user on to add a bank
        Intent home = next(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        assertEquals("in.lantalor.weltelio.views.core.CoreActivity", home.getComponent().getClassName());
        final Activity core = Robolectric.buildActivity(in.lantalor.weltelio.views.core.CoreActivity.class, home).setup().get();
        Intent add = next(core);
        assertEquals("add_account", add.getAction());
        final Activity accounts = Robolectric.buildActivity(in.lantalor.weltelio.views.accounts.MultipleAccountActivity.class, add).setup().get();
        final GridView grid = (GridView) accounts.findViewById(R.id.partner_banks);
        assertTrue(idleUntil(() -> grid.getAdapter() != null && grid.getCount() > 0));
        int sbi = 0;
        while (!"SBI".equals(bankOf(grid.getAdapter().getItem(sbi)))) sbi++;
        grid.performItemClick(null, sbi, sbi);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) accounts.findViewById(R.id.mmid_view)).append("777");
        accounts.findViewById(R.id.button_continue).performClick();
        assertTrue(idleUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("SBI", new JSONArray(BackendServer.accounts(msisdn)).getJSONObject(0).getString("bank_symbol"));

        // the next start comes back to the last step, the app PIN, and then home
        final RegistrationActivity again = Robolectric.buildActivity(RegistrationActivity.class,
                next(Robolectric.buildActivity(LauncherActivity.class).setup().get())).setup().get();
        assertTrue(idleUntil(() -> top(again, R.id.app_pin) != null));
        ((EditText) top(again, R.id.app_pin)).setText("4826");
        ((EditText) top(again, R.id.confirm_app_pin)).setText("4826");
        top(again, R.id.button_continue).performClick();
        assertEquals("in.lantalor.weltelio.views.core.CoreActivity", next(again).getComponent().getClassName());
        assertEquals("in.lantalor.weltelio.views.core.APINVerifyActivity",
                next(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getComponent().getClassName());
    }

    private static String bankOf(Object item) throws Exception {
        java.lang.reflect.Field bank = item.getClass().getDeclaredField("bank");
        bank.setAccessible(true);
        Object model = bank.get(item);
        return model == null ? null : ((in.lantalor.weltelio.db.BankModel) model).getBankSymbol();
    }

    @Test
    public void businessAccountIsVerifiedByItsTestCreditAfterAStartAgainAt508() throws Exception {
        final RegistrationActivity first = openRegistration();
        final String msisdn = enterNumberAndOtp(first);
        ((EditText) top(first, R.id.user_name)).setText("Ravi Stores");
        ((android.widget.CheckBox) top(first, R.id.business_account)).setChecked(true);
        top(first, R.id.button_continue).performClick();
        assertTrue(idleUntil(() -> top(first, R.id.business_store_name) != null));
        ((EditText) top(first, R.id.business_store_name)).setText("Ravi Stores");
        ((EditText) top(first, R.id.business_store_location)).setText("Mumbai");
        ((EditText) top(first, R.id.pan)).setText("ABCDE1234F");
        top(first, R.id.button_continue).performClick();
        assertTrue(idleUntil(() -> top(first, R.id.partner_banks) != null && ((GridView) top(first, R.id.partner_banks)).getCount() > 0));
        pickBank(first, "Axis Bank");
        assertTrue(idleUntil(() -> top(first, R.id.business_acc_no) != null));
        ((EditText) top(first, R.id.business_acc_no)).setText("912010034567");
        ((EditText) top(first, R.id.business_ifsc_postfix)).setText("000123");
        top(first, R.id.button_continue).performClick();
        assertTrue(idleUntil(() -> top(first, R.id.transaction_id) != null));
        // closed on the validator and started again: it comes back at step 508
        final RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class,
                next(Robolectric.buildActivity(LauncherActivity.class).setup().get())).setup().get();
        assertEquals("508", session.getString("SxMD4jS9kI"));
        assertTrue(idleUntil(() -> top(reg, R.id.transaction_id) != null));
        JSONArray txns = new JSONArray(BackendServer.transactions(msisdn));
        String id = txns.getJSONObject(0).getString("id");
        assertEquals(id.substring(0, id.length() - 4), ((android.widget.TextView) top(reg, R.id.transaction_id_prefix)).getText().toString());
        ((EditText) top(reg, R.id.transaction_id)).setText(id.substring(id.length() - 4));
        top(reg, R.id.button_continue).performClick();
        assertTrue(idleUntil(() -> top(reg, R.id.app_pin) != null));
        JSONObject account = new JSONArray(BackendServer.accounts(msisdn)).getJSONObject(0);
        assertEquals("912010034567", account.getString("account_number"));
        assertTrue(new JSONObject(BackendServer.user(msisdn)).toString().contains("ABCDE1234F"));
    }

    /** The phone's SIM (its serial, and the active subscription's ICCID). */
    private static void insertSim(String iccId) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setSimSerialNumber(iccId);
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(
                org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setIccId(iccId).setSimSlotIndex(0).buildSubscriptionInfo());
    }

    @Test
    public void changedSimIsVerifiedAgainByOtpAfterTheAppPin() throws Exception {
        insertSim("8991000000000000001");
        final String msisdn = registerWithFederalBank();
        insertSim("8991000000000000002");
        android.content.Context app = RuntimeEnvironment.getApplication();
        try {
            in.lantalor.weltelio.api.UserApi.fetchProfile(app, msisdn);
            org.junit.Assert.fail("the server still trusts the old SIM");
        } catch (in.lantalor.weltelio.api.ApiException expected) {
        }
        Activity home = Robolectric.buildActivity(in.lantalor.weltelio.views.core.CoreActivity.class, next(unlock("4826"))).setup().get();
        assertTrue(home.isFinishing());
        final RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, next(home)).setup().get();
        assertTrue(top(reg, R.id.button_continue) != null && top(reg, R.id.otp_input) == null);
        top(reg, R.id.button_continue).performClick();
        assertTrue(idleUntil(() -> BackendServer.otpFor(msisdn) != null));
        ((EditText) top(reg, R.id.otp_input)).setText(BackendServer.otpFor(msisdn));
        top(reg, R.id.button_verify).performClick();
        assertTrue(idleUntil(() -> shadowOf(reg).peekNextStartedActivity() != null));
        assertHomeShows(next(reg), "Federal Bank", masked(msisdn));
        assertTrue(in.lantalor.weltelio.api.UserApi.fetchProfile(app, msisdn).contains("success"));
    }

    private static String dialogMessage() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void emptyOrInvalidNumberAndWrongOtpAreRefused() throws Exception {
        final RegistrationActivity reg = openRegistration();
        top(reg, R.id.button_continue).performClick();
        assertEquals(reg.getString(R.string.enter_mobile_number), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(top(reg, R.id.phone_number) != null);

        ((EditText) top(reg, R.id.phone_number)).setText("12345");
        top(reg, R.id.button_continue).performClick();
        assertTrue(idleUntil(() -> dialogMessage() != null));
        assertEquals("Enter a valid 10 digit mobile number", dialogMessage());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        org.robolectric.shadows.ShadowAlertDialog.reset();

        reg.onBackPressed();
        final String msisdn = enterNewNumber(reg);
        String otp = BackendServer.otpFor(msisdn);
        ((EditText) top(reg, R.id.otp_input)).setText(otp.equals("000000") ? "111111" : "000000");
        top(reg, R.id.button_verify).performClick();
        assertTrue(idleUntil(() -> dialogMessage() != null));
        assertEquals("The OTP you entered is not correct", dialogMessage());
        assertTrue(top(reg, R.id.otp_input) != null);
        assertTrue(!new JSONObject(BackendServer.user(msisdn)).getBoolean("confirmed"));
    }

    @Test
    public void otpArrivingBySmsIsReadAndVerified() throws Exception {
        final RegistrationActivity reg = openRegistration();
        final String msisdn = enterNewNumber(reg);
        String text = BackendServer.otpFor(msisdn) + " is your Weltelio OTP";
        byte[] submit = android.telephony.SmsMessage.getSubmitPdu(null, "5556", text, false).encodedMessage;
        byte[] pdu = new byte[submit.length + 1];
        System.arraycopy(submit, 0, pdu, 1, submit.length);
        reg.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        assertTrue(idleUntil(() -> top(reg, R.id.user_name) != null));
        assertTrue(new JSONObject(BackendServer.user(msisdn)).getBoolean("confirmed"));
    }

    static boolean press(android.view.View v, String key) {
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (press(((android.view.ViewGroup) v).getChildAt(i), key)) return true;
        } else if (v instanceof android.widget.TextView && key.equals(((android.widget.TextView) v).getText().toString())) {
            return v.performClick();
        }
        return false;
    }
}
