package in.weltelio.upi.hdfc;

import static in.lantalor.weltelio.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import in.lantalor.weltelio.stub.server.HdfcPspServer;
import in.weltelio.upi.hdfc.activity.BlockProfile;
import in.weltelio.upi.hdfc.activity.CheckDevicePSP;
import in.weltelio.upi.hdfc.activity.CheckVirtualAddress;
import in.weltelio.upi.hdfc.activity.PayActivity;
import in.weltelio.upi.hdfc.activity.SetMpin;
import in.weltelio.upi.hdfc.activity.SubmitRegisterAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.npci.upi.security.services.CredentialActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Random;

/** The HDFC SDK screens, started with their extras as the app starts them, against the replacement PSP. */
@RunWith(RobolectricTestRunner.class)
public class HdfcSdkTest {
    private Application app;
    private ActivityController<? extends Activity> host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HdfcPspServer.ensureStarted();
    }

    @Test
    public void timeoutIsMc06LeavingThePinScreenIsMc07AndTheProfileBlocks() throws Exception {
        String mobile = mobile();
        String acc = register(mobile, "50.00");
        setMpin(mobile, acc, "4321");

        HdfcPspServer.setOffline(true);
        Intent timedOut;
        try {
            timedOut = run(CheckVirtualAddress.class, device(mobile, "virtualAddress", vpa(mobile), "vAReqtype", "T"));
        } finally {
            HdfcPspServer.setOffline(false);
        }
        assertEquals("T", timedOut.getStringExtra("status"));

        start(PayActivity.class, device(mobile, "payerVA", vpa(mobile), "payeeVA", vpa(mobile), "amount", "5", "payeeVPAType", "VPA"));
        await(this::pinUp);
        host.pause().resume();
        assertEquals("MC07", shadowOf(host.get()).getResultIntent().getStringExtra("status"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(host.get()).getResultCode());
        assertEquals("50.00", HdfcPspServer.balance(acc));

        Bundle block = device(mobile, "virtualAddress", vpa(mobile));
        Intent blocked = run(BlockProfile.class, block);
        assertEquals("S", blocked.getStringExtra("status"));
        assertEquals(block.getString("pspRefNo"), blocked.getStringExtra("pspRefNo"));
    }

    // ---- the app's side: extras, running a screen, the PIN screen ----

    private static String mobile() {
        return "9" + (100000000 + new Random().nextInt(899999999));
    }

    private static String vpa(String mobile) {
        return "u" + mobile + "@hdfc";
    }

    private Bundle device(String mobile, String... more) {
        Bundle b = new Bundle();
        b.putString("pspId", app.getString(in.weltelio.R.string.hdfc_psp_id));
        b.putString("enckey", app.getString(in.weltelio.R.string.hdfc_enc_key));
        b.putString("pspRefNo", "REF" + System.nanoTime());
        b.putString("mobileNo", "91" + mobile);
        b.putString("deviceId", "DEV" + mobile);
        b.putString("simId", "SIM" + mobile);
        for (int i = 1; i <= 8; i++) b.putString("add" + i, "");
        b.putString("add9", "NA");
        b.putString("add10", "NA");
        for (int i = 0; i < more.length; i += 2) b.putString(more[i], more[i + 1]);
        return b;
    }

    /** A customer with a bound device and a VPA on a new account; returns the account id. */
    private String register(String mobile, String balance) throws Exception {
        String accId = HdfcPspServer.openAccount(mobile, "HDFC", "User " + mobile, balance, "40000000" + mobile.substring(2), "09/29");
        HdfcPspServer.receiveSms("91" + mobile, run(CheckDevicePSP.class, device(mobile)).getStringExtra("smsContent"));
        run(SubmitRegisterAccount.class, device(mobile, "virtualAddress", vpa(mobile), "accId", accId));
        return accId;
    }

    private void setMpin(String mobile, String accId, String mpin) throws Exception {
        start(SetMpin.class, device(mobile, "accId", accId, "lastSixDigitNo", mobile.substring(4), "expDate", "09/29"));
        await(this::pinUp);
        assertEquals("S", enterPin("SMS", HdfcPspServer.otpFor(mobile), "MPIN", mpin).getStringExtra("status"));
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

    /** NPCI's PIN screen is the latest screen started (the queue is last-in first-out and may hold older ones). */
    private boolean pinUp() {
        Intent next = shadowOf(app).peekNextStartedActivity();
        return next != null && CredentialActivity.class.getName().equals(next.getComponent().getClassName());
    }

    /** Types the values into NPCI's PIN screen (by credential subType), submits, waits for the screen's result. */
    private Intent enterPin(String... values) throws Exception {
        await(this::pinUp);
        Intent pinIntent = shadowOf(app).getNextStartedActivity();
        CredentialActivity pin = Robolectric.buildActivity(CredentialActivity.class, pinIntent).setup().get();
        for (int i = 0; i < values.length; i += 2) {
            ((EditText) pin.getWindow().getDecorView().findViewWithTag(values[i])).setText(values[i + 1]);
        }
        pin.getWindow().getDecorView().findViewWithTag("submit").performClick();
        return result();
    }
}
