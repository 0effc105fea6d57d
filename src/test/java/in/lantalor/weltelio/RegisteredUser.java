package in.lantalor.weltelio;

import android.content.Context;

import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.registration.RegistrationFlow;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

/**
 * A registered user for tests, set up the way registration leaves the phone: number confirmed
 * with the server's OTP, a linked primary bank account (FEDBANK, a partner bank, opened with an
 * MPIN at the bank), accounts saved, step 509 and the app PIN set. Call setUp() in each test.
 */
public final class RegisteredUser {
    public static final String APP_PIN = "2580";
    public static final String MPIN = "1357";
    public static final String BANK = "FEDBANK";
    private static final Random RANDOM = new Random();
    public static String msisdn;
    public static String accountId;

    public static String setUp() throws Exception {
        tearDown();
        Context app = RuntimeEnvironment.getApplication();
        SessionManager session = SessionManager.getInstance(app);
        session.clearAll();

        msisdn = "9" + (100000000 + RANDOM.nextInt(900000000));
        UserApi.provisionUser(app, msisdn, "en");
        JSONObject confirmed = new JSONObject(UserApi.confirmOtp(app, msisdn, false, BackendServer.otpFor(msisdn)));
        accountId = new JSONObject(BackendServer.openAccount(msisdn, BANK, 10000, MPIN)).getString("id");

        session.setSessionToken(msisdn);
        session.putString("pQbybbQ7ss", msisdn);
        session.putString("lsuqnkqnRG", confirmed.getString("uuid"));
        session.putBoolean("Oo^@@51nvHHa!", true);
        JSONObject details = new JSONObject().put("name", "Test User").put("email", "user" + msisdn + "@example.com");
        UserApi.updateAccount(app, msisdn, new JSONObject().put("account_details", details));
        session.putString("UqlhZ6zMFv", details.getString("name"));
        session.putString("aaaa011lk", details.getString("email"));
        session.saveAccountDetailsFromJson(UserApi.getAccounts(app, msisdn));
        session.putString("@894wjhbfwbjh!", accountId);
        session.putString("SxMD4jS9kI", "509");
        session.setRegistered(true);
        RegistrationFlow.saveAppPin(app, APP_PIN);
        return msisdn;
    }

    /** The primary account's number as registration keeps it for the home header (last digits). */
    public static void savePrimaryAccountNumber() {
        Context app = RuntimeEnvironment.getApplication();
        new in.lantalor.weltelio.api.AccountStatusChecker(app)
                .saveAccountNumber(SessionManager.getInstance(app).getPrimaryAccount().getAccountNumber());
    }

    /**
     * Lets this test's background work end (AsyncTasks run one at a time, home's MPIN check among them)
     * and its Application go, so the next test's session singleton starts from its own.
     */
    public static void tearDown() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
        java.lang.reflect.Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The primary account given a UPI id at a PSP, as UPI registration saves it on the server; accounts reloaded. */
    public static void linkVpa(String vpa, String vpaAccountId) throws Exception {
        linkVpa(accountId, vpa, vpaAccountId);
    }

    /** The same for another of the user's accounts. */
    public static void linkVpa(String bankId, String vpa, String vpaAccountId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject details = new JSONObject().put("id", bankId).put("virtual_address", vpa).put("vpa_account_id", vpaAccountId);
        UserApi.updateAccountDetails(app, msisdn, new JSONObject().put("account_details", details));
        SessionManager.getInstance(app).saveAccountDetailsFromJson(UserApi.getAccounts(app, msisdn));
    }
}
