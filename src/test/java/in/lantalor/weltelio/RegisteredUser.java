package in.lantalor.weltelio;

import android.content.Context;
import android.widget.EditText;

import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.registration.RegistrationActivity;
import in.weltelio.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Random;

/**
 * A registered user for tests, set up the way registration leaves the phone: number confirmed
 * with the server's OTP, a linked primary bank account (FEDBANK, a partner bank, opened with an
 * MPIN at the bank), step 509, then registration's last step on its screen: the app saves the
 * accounts and the primary's details, and the app PIN is set. Call setUp() in each test.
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
        session.putString("SxMD4jS9kI", "509");
        session.setRegistered(true);
        // registration's last step, as the app resumes it: it saves the accounts and the primary's details, then the app PIN
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Ui.await(() -> reg.findViewById(R.id.app_pin) != null);
        ((EditText) reg.findViewById(R.id.app_pin)).setText(APP_PIN);
        ((EditText) reg.findViewById(R.id.confirm_app_pin)).setText(APP_PIN);
        reg.findViewById(R.id.button_continue).performClick();
        // the home it starts is opened by each test itself
        while (Shadows.shadowOf(reg).getNextStartedActivityForResult() != null) {
        }
        while (Shadows.shadowOf(reg).getNextStartedActivity() != null) {
        }
        return msisdn;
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
}
