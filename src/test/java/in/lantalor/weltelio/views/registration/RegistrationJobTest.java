package in.lantalor.weltelio.views.registration;

import static in.lantalor.weltelio.Ui.await;
import static in.lantalor.weltelio.Ui.back;
import static in.lantalor.weltelio.Ui.open;
import static in.lantalor.weltelio.Ui.pin;
import static in.lantalor.weltelio.Ui.sdk;
import static in.lantalor.weltelio.views.flow.PayJobTest.enterMpin;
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
import in.lantalor.weltelio.views.upi.UpiJobsTest;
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
        in.lantalor.weltelio.views.flow.PayJobTest.silence(); // no sound on the receipt
    }

    /** The preferences singleton outlives this test's Application: the next test class must not see this user. */
    @After
    public void letGo() throws Exception {
        in.lantalor.weltelio.RegisteredUser.tearDown();
    }

    /** A view of the screen on top (the steps' screens stack up in one container, the last drawn on top). */
    static android.view.View top(RegistrationActivity reg, int id) {
        android.view.ViewGroup steps = (android.view.ViewGroup) reg.findViewById(R.id.fragment_container);
        return steps == null || steps.getChildCount() == 0 ? null : steps.getChildAt(steps.getChildCount() - 1).findViewById(id);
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

    private RegistrationActivity reg;
    private String msisdn;

    /**
     * Launcher, walkthrough, a new number and its OTP, the user's details (a business's store too), then the
     * bank list, after the PSP's device check for a personal user; the phone book holds one app user and a stranger.
     */
    private String toBankList(String name, boolean business) throws Exception {
        reg = openRegistration();
        msisdn = enterNumberAndOtp(reg);
        return details(name, business);
    }

    private String details(String name, boolean business) throws Exception {
        String friend = in.lantalor.weltelio.views.flow.PayJobTest.otherUser("Ravi");
        in.lantalor.weltelio.PhoneBook.install().add(7, "Ravi K", friend, null).add(8, "Stranger", "9000000001", null);
        ((EditText) top(reg, R.id.user_name)).setText(name);
        ((EditText) top(reg, R.id.user_email)).setText("user" + msisdn + "@example.com");
        ((android.widget.CheckBox) top(reg, R.id.business_account)).setChecked(business);
        top(reg, R.id.button_continue).performClick();
        if (business) {
            await(() -> top(reg, R.id.business_store_name) != null);
            ((EditText) top(reg, R.id.business_store_name)).setText(name);
            ((EditText) top(reg, R.id.business_store_location)).setText("Mumbai");
            ((EditText) top(reg, R.id.pan)).setText("ABCDE1234F");
            top(reg, R.id.button_continue).performClick();
        } else {
            sdk(reg); // the PSP's device check
        }
        await(() -> top(reg, R.id.partner_banks) != null && ((GridView) top(reg, R.id.partner_banks)).getCount() > 0);
        return friend;
    }

    /** The bank's side: it holds an account for the user's number, with an MPIN. */
    private JSONObject bankHolds(String bank, String mpin) throws Exception {
        return new JSONObject(BackendServer.openAccount(msisdn, bank, 1000, mpin));
    }

    /** Sets the app PIN; home then shows the linked account in its header. */
    private void toHome(JSONObject account) throws Exception {
        await(() -> top(reg, R.id.app_pin) != null);
        ((EditText) top(reg, R.id.app_pin)).setText("4826");
        ((EditText) top(reg, R.id.confirm_app_pin)).setText("4826");
        top(reg, R.id.button_continue).performClick();
        assertHomeShows(next(reg), account.getString("bank_name"), in.lantalor.weltelio.views.accounts.BankUtils.maskAccountNumber(account.getString("account_number")));
    }

    /** Home, then a payment from the linked account with its MPIN. */
    private void homePaysFrom(JSONObject account, String mpin, String payee) throws Exception {
        toHome(account);
        pays(mpin, payee);
    }

    private static void pays(String mpin, String payee) throws Exception {
        final in.lantalor.weltelio.views.flow.TransactionActivity pay = in.lantalor.weltelio.views.flow.PayJobTest.payFromHome(payee, "100", "tea");
        enterMpin(pay, mpin);
        assertEquals("Payment successful", ((android.widget.TextView) pay.findViewById(R.id.payment_status)).getText().toString());
    }

    /** A new user registers from the launcher with Federal Bank (holding an account for the number, MPIN 2468), sets the app PIN 4826 and is shown home. */
    private String registerWithFederalBank() throws Exception {
        toBankList("Asha Rao", false);
        JSONObject held = bankHolds("FEDBANK", "2468");
        pickBank(reg, "Federal Bank");
        toHome(held);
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
        in.lantalor.weltelio.views.core.APINVerifyActivityTest.type(pin, appPin);
        return pin;
    }

    @Test
    public void partnerBankLinksTheAccountItHoldsForTheNumberAfterARefusedEmail() throws Exception {
        reg = openRegistration();
        msisdn = enterNumberAndOtp(reg);
        ((EditText) top(reg, R.id.user_name)).setText("Asha Rao");
        ((EditText) top(reg, R.id.user_email)).setText("asha@example");
        top(reg, R.id.button_continue).performClick();
        await(() -> dialogMessage() != null);
        assertEquals("Enter a valid e-mail address", dialogMessage());
        assertTrue(top(reg, R.id.button_continue).isEnabled()); // corrected and sent again
        String friend = details("Asha Rao", false);
        JSONObject held = bankHolds("FEDBANK", "2468");
        pickBank(reg, "Federal Bank");
        homePaysFrom(held, "2468", friend);

        assertEquals(held.getString("id"), new JSONArray(BackendServer.accounts(msisdn)).getJSONObject(0).getString("id"));
        assertEquals("Asha Rao", new JSONObject(BackendServer.user(msisdn)).getString("name"));
        assertEquals("user" + msisdn + "@example.com", new JSONObject(BackendServer.user(msisdn)).getString("email"));
        assertEquals("509", session.getString("SxMD4jS9kI"));
        assertTrue(!session.getBoolean("pkcwcnonve"));
        in.lantalor.weltelio.db.ContactStore store = new in.lantalor.weltelio.db.ContactStore(reg);
        store.open();
        java.util.ArrayList<in.lantalor.weltelio.db.ContactModel> contacts = store.getAllContacts();
        store.close();
        assertEquals(1, contacts.size());
        assertEquals("+91" + friend, contacts.get(0).getSanitizedPhoneNumber());
        assertEquals(msisdn, session.getSessionToken());
    }

    @Test
    public void partnerBankHoldingNoAccountLinksNothing() throws Exception {
        toBankList("Asha Rao", false);
        pickBank(reg, "Federal Bank");
        await(() -> dialogMessage() != null);
        assertEquals("Federal Bank holds no account for this number", dialogMessage());
        assertEquals("[]", BackendServer.accounts(msisdn));
    }

    /** The last four characters of the verification credit's id, as the bank statement shows it. */
    private String creditCode() throws Exception {
        JSONArray txns = new JSONArray(BackendServer.transactions(msisdn));
        String id = txns.getJSONObject(0).getString("id");
        return id.substring(id.length() - 4);
    }

    private void typeCode(String code) {
        ((EditText) top(reg, R.id.transaction_id)).setText(code);
        top(reg, R.id.button_continue).performClick();
    }

    @Test
    public void accountNumberAndIfscTheBankHoldsAreVerifiedByItsCreditAfterAMistypedNumber() throws Exception {
        String friend = toBankList("Asha Rao", false);
        JSONObject held = bankHolds("SBI", "246810");
        pickBank(reg, "State Bank of India");
        await(() -> top(reg, R.id.ifsc_code) != null);
        ((EditText) top(reg, R.id.account_number)).setText("11112222333"); // SBI holds another for this number
        ((EditText) top(reg, R.id.ifsc_code)).setText(held.getString("ifsc_code"));
        top(reg, R.id.button_continue).performClick();
        await(() -> reg.getString(R.string.sorry_invalid_transaction).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(held.getString("account_number"), new JSONArray(BackendServer.accounts(msisdn)).getJSONObject(0).getString("account_number"));
        ((EditText) top(reg, R.id.account_number)).setText(held.getString("account_number"));
        top(reg, R.id.button_continue).performClick(); // the credit lands: verified, no code typed
        homePaysFrom(held, "246810", friend);
        assertTrue(new JSONArray(BackendServer.accounts(msisdn)).getJSONObject(0).getBoolean("verified"));
    }

    @Test
    public void businessAccountIsVerifiedByItsTestCreditAfterAWrongCode() throws Exception {
        String friend = toBankList("Ravi Stores", true);
        JSONObject held = bankHolds("AXIS", "1357");
        pickBank(reg, "Axis Bank");
        for (int attempt = 0; attempt < 2; attempt++) {
            await(() -> top(reg, R.id.business_acc_no) != null);
            ((EditText) top(reg, R.id.business_acc_no)).setText(held.getString("account_number"));
            ((EditText) top(reg, R.id.business_ifsc_postfix)).setText("000001");
            top(reg, R.id.button_continue).performClick();
            await(() -> top(reg, R.id.transaction_id) != null);
            typeCode(attempt == 0 ? (creditCode().equals("0000") ? "1111" : "0000") : creditCode());
        }
        assertTrue(new JSONObject(BackendServer.user(msisdn)).toString().contains("ABCDE1234F"));
        homePaysFrom(held, "1357", friend);
        assertTrue(session.getBoolean("pkcwcnonve")); // the business home menu
    }

    /** Types a new number on the phone-number step and waits until the server has sent its OTP. */
    static String enterNewNumber(RegistrationActivity reg) throws Exception {
        String msisdn = "9" + (100000000 + new java.util.Random().nextInt(900000000));
        ((EditText) top(reg, R.id.phone_number)).setText(msisdn);
        top(reg, R.id.button_continue).performClick();
        await(() -> BackendServer.otpFor(msisdn) != null);
        return msisdn;
    }

    /** A new number confirmed with the OTP typed in, ending on the user-details step. */
    static String enterNumberAndOtp(final RegistrationActivity reg) throws Exception {
        final String msisdn = enterNewNumber(reg);
        ((EditText) top(reg, R.id.otp_input)).setText(BackendServer.otpFor(msisdn));
        top(reg, R.id.button_verify).performClick();
        await(() -> top(reg, R.id.user_name) != null);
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
    public void hdfcUpiLinksTheAccountTheVpaIsSetOn() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("35" + (100000000000L + new java.util.Random().nextInt(999999999)) + "0");
        toBankList("Asha Rao", false);
        String pspAccount = in.lantalor.weltelio.stub.server.HdfcPspServer.openAccount(msisdn, "HDFC", "Asha Rao", "900.00", "4000001234567890", "09/29");
        pickBank(reg, "HDFC Bank");
        Activity hdfc = open(reg);
        UpiJobsTest.hdfcRegistration(hdfc, msisdn, "a" + msisdn, "2468");
        back(reg, hdfc);

        await(() -> top(reg, R.id.app_pin) != null);
        JSONObject linked = new JSONArray(BackendServer.accounts(msisdn)).getJSONObject(0);
        assertEquals("a" + msisdn + "@hdfcbank", linked.getString("virtual_address"));
        assertTrue(linked.getBoolean("upi_mpin_status"));
        toHome(linked);
        final in.lantalor.weltelio.views.flow.TransactionActivity send = in.lantalor.weltelio.views.flow.PayJobTest.payFromHome(UpiJobsTest.otherUpi()[0], "100", "tea");
        UpiJobsTest.paidByUpi(send, "2468");
        assertEquals("800.00", in.lantalor.weltelio.stub.server.HdfcPspServer.balance(pspAccount));
    }

    @Test
    public void indusIndUpiLinksTheAccountTheVpaIsSetOn() throws Exception {
        String imei = "35" + (100000000000L + new java.util.Random().nextInt(999999999)) + "0";
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setDeviceId(imei);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setDeviceId(0, imei);
        toBankList("Asha Rao", false);
        in.lantalor.weltelio.stub.server.IndusPspServer.ensureStarted();
        String pspAccount = in.lantalor.weltelio.stub.server.IndusPspServer.openAccount(msisdn, "INDUSIND", "Asha Rao", "900.00", null, "4000001234567890", "09/29");
        pickBank(reg, "IndusInd Bank");
        Activity indus = UpiJobsTest.indusBound(reg, msisdn);
        UpiJobsTest.upiId(indus, "i" + msisdn);
        for (int i = 0; i < 3; i++) sdk(indus); // the bank's accounts (one, picked at once), the VPA created on it, the linked ones (no MPIN)
        UpiJobsTest.setMpin(indus, msisdn, "567890", "2468");
        back(reg, indus);

        await(() -> top(reg, R.id.app_pin) != null);
        JSONObject linked = new JSONArray(BackendServer.accounts(msisdn)).getJSONObject(0);
        assertEquals("i" + msisdn + "@indusind", linked.getString("virtual_address"));
        assertEquals(pspAccount, linked.getString("vpa_account_id"));
        assertTrue(linked.getBoolean("upi_mpin_status"));
        ((EditText) top(reg, R.id.app_pin)).setText("4826");
        ((EditText) top(reg, R.id.confirm_app_pin)).setText("4826");
        top(reg, R.id.button_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertHomeShows(next(reg), "IndusInd Bank", in.lantalor.weltelio.views.accounts.BankUtils.maskAccountNumber(linked.getString("account_number")));
        String payee = in.lantalor.weltelio.stub.server.IndusPspServer.openAccount("8" + msisdn.substring(1), "INDUSIND", "Ravi", "0.00", "1111", "4000009999999999", "09/29");
        in.lantalor.weltelio.stub.server.IndusPspServer.openVpa("r" + msisdn + "@indusind", payee);
        final in.lantalor.weltelio.views.flow.TransactionActivity send = in.lantalor.weltelio.views.flow.PayJobTest.payFromHome("r" + msisdn + "@indusind", "120", "tea");
        UpiJobsTest.paidByUpi(send, "2468");
        assertEquals("780.00", in.lantalor.weltelio.stub.server.IndusPspServer.balance(pspAccount));
    }

    /** Home opened by the intent shows the primary bank and its masked number, its account card and the change-MPIN link. */
    static in.lantalor.weltelio.views.core.CoreActivity assertHomeShows(Intent intent, String bank, String masked) throws Exception {
        assertEquals("in.lantalor.weltelio.views.core.CoreActivity", intent.getComponent().getClassName());
        final in.lantalor.weltelio.views.core.CoreActivity home = Robolectric.buildActivity(in.lantalor.weltelio.views.core.CoreActivity.class, intent).setup().get();
        await(() -> bank.equals(home.getBankNameText().getText().toString()));
        assertEquals(masked, home.getAccountNoText().getText().toString());
        assertEquals(1, SessionManager.getInstance(home).getAccounts().size());
        return home;
    }

    @Test
    public void userStoppedOnTheBankListLinksABankFromHomeThenSetsTheAppPin() throws Exception {
        final RegistrationActivity reg = openRegistration();
        final String msisdn = enterNumberAndOtp(reg);
        ((EditText) top(reg, R.id.user_name)).setText("Asha Rao");
        top(reg, R.id.button_continue).performClick();
        sdk(reg); // the PSP's device check
        await(() -> top(reg, R.id.partner_banks) != null);
        // started again: no app PIN yet, so no PIN screen; home sends the user on to add a bank
        Intent home = next(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        assertEquals("in.lantalor.weltelio.views.core.CoreActivity", home.getComponent().getClassName());
        final Activity core = Robolectric.buildActivity(in.lantalor.weltelio.views.core.CoreActivity.class, home).setup().get();
        Intent add = next(core);
        assertEquals("add_account", add.getAction());
        final Activity accounts = Robolectric.buildActivity(in.lantalor.weltelio.views.accounts.MultipleAccountActivity.class, add).setup().get();
        final GridView grid = (GridView) accounts.findViewById(R.id.partner_banks);
        await(() -> grid.getAdapter() != null && grid.getCount() > 0);
        int sbi = 0;
        while (!"SBI".equals(in.lantalor.weltelio.views.accounts.BankAccountsJobTest.bankAt(grid, sbi))) sbi++;
        grid.performItemClick(null, sbi, sbi);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) accounts.findViewById(R.id.mmid_view)).append("777");
        accounts.findViewById(R.id.button_continue).performClick();
        await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("SBI", new JSONArray(BackendServer.accounts(msisdn)).getJSONObject(0).getString("bank_symbol"));

        // the next start comes back to the last step, the app PIN, and then home
        final RegistrationActivity again = Robolectric.buildActivity(RegistrationActivity.class,
                next(Robolectric.buildActivity(LauncherActivity.class).setup().get())).setup().get();
        await(() -> top(again, R.id.app_pin) != null);
        ((EditText) top(again, R.id.app_pin)).setText("4826");
        ((EditText) top(again, R.id.confirm_app_pin)).setText("4826");
        top(again, R.id.button_continue).performClick();
        assertEquals("in.lantalor.weltelio.views.core.CoreActivity", next(again).getComponent().getClassName());
        assertEquals("in.lantalor.weltelio.views.core.APINVerifyActivity",
                next(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getComponent().getClassName());
    }

    @Test
    public void businessAccountIsVerifiedByItsTestCreditAfterAStartAgainAt508() throws Exception {
        toBankList("Ravi Stores", true);
        final RegistrationActivity first = reg;
        JSONObject held = bankHolds("AXIS", "1357");
        pickBank(first, "Axis Bank");
        await(() -> top(first, R.id.business_acc_no) != null);
        ((EditText) top(first, R.id.business_acc_no)).setText(held.getString("account_number"));
        ((EditText) top(first, R.id.business_ifsc_postfix)).setText("000001");
        top(first, R.id.button_continue).performClick();
        await(() -> top(first, R.id.transaction_id) != null);
        // closed on the validator and started again: it comes back at step 508
        reg = Robolectric.buildActivity(RegistrationActivity.class,
                next(Robolectric.buildActivity(LauncherActivity.class).setup().get())).setup().get();
        assertEquals("508", session.getString("SxMD4jS9kI"));
        await(() -> top(reg, R.id.transaction_id) != null);
        JSONArray txns = new JSONArray(BackendServer.transactions(msisdn));
        String id = txns.getJSONObject(0).getString("id");
        assertEquals(id.substring(0, id.length() - 4), ((android.widget.TextView) top(reg, R.id.transaction_id_prefix)).getText().toString());
        android.widget.TextView go = (android.widget.TextView) top(reg, R.id.button_continue);
        assertEquals(android.view.View.GONE, top(reg, R.id.business_account_verify_progress).getVisibility());
        assertTrue(go.getCurrentTextColor() != ((android.graphics.drawable.GradientDrawable) go.getBackground()).getColor().getDefaultColor());
        ((EditText) top(reg, R.id.transaction_id)).setText(id.substring(id.length() - 4));
        go.performClick();
        await(() -> top(reg, R.id.app_pin) != null);
        JSONObject account = new JSONArray(BackendServer.accounts(msisdn)).getJSONObject(0);
        assertEquals(held.getString("account_number"), account.getString("account_number"));
        assertTrue(new JSONObject(BackendServer.user(msisdn)).toString().contains("ABCDE1234F"));
    }

    @Test
    public void phoneBoundAtThePspTakesItsUpiAccounts() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("35" + (100000000000L + new java.util.Random().nextInt(999999999)) + "0");
        in.lantalor.weltelio.PhoneBook.install();
        reg = openRegistration();
        msisdn = enterNumberAndOtp(reg);
        // an earlier install bound this phone and a UPI id at HDFC's PSP
        in.lantalor.weltelio.views.upi.UpiAccount info = new in.lantalor.weltelio.views.upi.UpiAccount();
        info.virtualAddress = "a" + msisdn;
        info.accountId = in.lantalor.weltelio.stub.server.HdfcPspServer.openAccount(msisdn, "HDFC", "Asha Rao", "900.00", "4000001234567890", "09/29");
        Activity before = Robolectric.buildActivity(Activity.class).setup().get();
        in.lantalor.weltelio.views.upi.UpiLauncher.getInstance(before).startDeviceCheck();
        in.lantalor.weltelio.stub.server.HdfcPspServer.receiveSms("91" + msisdn, sdk(before).getStringExtra("smsContent"));
        in.lantalor.weltelio.views.upi.UpiLauncher.getInstance(before).startSubmitRegisterAccount(info, in.lantalor.weltelio.views.upi.UpiLauncher.generateRequestRef());
        sdk(before);

        ((EditText) top(reg, R.id.user_name)).setText("Asha Rao");
        top(reg, R.id.button_continue).performClick();
        sdk(reg); // the PSP's device check: this phone is bound
        await(() -> top(reg, R.id.proceed_vpa_button) != null);
        top(reg, R.id.proceed_vpa_button).performClick();
        JSONObject linked = new JSONArray(BackendServer.accounts(msisdn)).getJSONObject(0);
        assertEquals(info.virtualAddress + "@hdfcbank", linked.getString("virtual_address"));
        toHome(linked);
    }

    @Test
    public void silentAuthenticationVerifiesANewPhoneThenItRegisters() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_FINE_LOCATION);
        reg = openRegistration();
        msisdn = enterNewNumber(reg);
        reg.setEnabled(false); // a new phone: its SIM verified by a silent call rather than the OTP
        top(reg, R.id.button_continue).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        await(() -> shadowOf(reg).getLastRequestedPermission() != null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(reg).getLastRequestedPermission();
        next(reg); // the system's permission screen
        reg.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        await(() -> top(reg, R.id.user_name) != null);
        assertTrue(new JSONObject(BackendServer.user(msisdn)).getBoolean("confirmed"));
        String friend = details("Asha Rao", false);
        JSONObject held = bankHolds("FEDBANK", "2468");
        pickBank(reg, "Federal Bank");
        homePaysFrom(held, "2468", friend);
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
        await(() -> BackendServer.otpFor(msisdn) != null);
        ((EditText) top(reg, R.id.otp_input)).setText(BackendServer.otpFor(msisdn).equals("000000") ? "111111" : "000000");
        top(reg, R.id.button_verify).performClick();
        await(() -> "The OTP you entered is not correct".equals(dialogMessage()));
        assertTrue(top(reg, R.id.otp_input).isEnabled() && top(reg, R.id.button_verify).isEnabled());
        ((EditText) top(reg, R.id.otp_input)).setText(BackendServer.otpFor(msisdn));
        top(reg, R.id.button_verify).performClick();
        await(() -> shadowOf(reg).peekNextStartedActivity() != null // the latest start (the device check registration ran is older)
                && "in.lantalor.weltelio.views.core.CoreActivity".equals(shadowOf(reg).peekNextStartedActivity().getComponent().getClassName()));
        assertHomeShows(next(reg), "Federal Bank", masked(msisdn));
        assertTrue(in.lantalor.weltelio.api.UserApi.fetchProfile(app, msisdn).contains("success"));
    }

    static String dialogMessage() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void emptyOrInvalidNumberAndWrongOtpAreRefusedThenTheRightOtpGoesOn() throws Exception {
        final RegistrationActivity reg = openRegistration();
        top(reg, R.id.button_continue).performClick();
        assertEquals(reg.getString(R.string.enter_mobile_number), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(top(reg, R.id.phone_number) != null);

        ((EditText) top(reg, R.id.phone_number)).setText("12345");
        top(reg, R.id.button_continue).performClick();
        await(() -> dialogMessage() != null);
        assertEquals("Enter a valid 10 digit mobile number", dialogMessage());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        org.robolectric.shadows.ShadowAlertDialog.reset();

        reg.onBackPressed();
        final String msisdn = enterNewNumber(reg);
        String otp = BackendServer.otpFor(msisdn);
        ((EditText) top(reg, R.id.otp_input)).setText(otp.equals("000000") ? "111111" : "000000");
        top(reg, R.id.button_verify).performClick();
        await(() -> dialogMessage() != null);
        assertEquals("The OTP you entered is not correct", dialogMessage());
        assertTrue(top(reg, R.id.otp_input).isEnabled() && top(reg, R.id.button_verify).isEnabled());
        assertTrue(!new JSONObject(BackendServer.user(msisdn)).getBoolean("confirmed"));
        ((EditText) top(reg, R.id.otp_input)).setText(otp);
        top(reg, R.id.button_verify).performClick();
        await(() -> top(reg, R.id.user_name) != null);
        assertTrue(new JSONObject(BackendServer.user(msisdn)).getBoolean("confirmed"));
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
        await(() -> top(reg, R.id.user_name) != null);
        assertTrue(new JSONObject(BackendServer.user(msisdn)).getBoolean("confirmed"));
    }
}
