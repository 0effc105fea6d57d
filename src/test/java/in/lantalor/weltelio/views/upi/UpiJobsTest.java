package in.lantalor.weltelio.views.upi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.db.BankModel;
import in.lantalor.weltelio.stub.server.HdfcPspServer;
import in.lantalor.weltelio.views.core.SessionManager;
import in.weltelio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.npci.upi.security.services.CredentialActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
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
        msisdn = RegisteredUser.setUp();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String imei = "35" + (100000000000L + new Random().nextInt(999999999)) + "0";
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(0, imei);
    }

    /** The preferences singleton outlives this test's Application: the next test class must not see this user. */
    @After
    public void tearDown() throws Exception {
        java.lang.reflect.Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void j19HdfcRegistrationSetsMpinThenDeregisters() throws Exception {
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
        await(() -> shadowOf(setMpin).peekNextStartedActivityForResult() != null); // the bank's OTP is out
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

    /** Types the values into NPCI's PIN screen (by credential subType) and submits. */
    private void pin(Activity screen, String... values) throws Exception {
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        CredentialActivity npci = Robolectric.buildActivity(CredentialActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        for (int i = 0; i < values.length; i += 2)
            ((EditText) npci.getWindow().getDecorView().findViewWithTag(values[i])).setText(values[i + 1]);
        npci.getWindow().getDecorView().findViewWithTag("submit").performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface Condition {
        boolean met();
    }

    private static void await(Condition condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.met(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.met());
    }
}
