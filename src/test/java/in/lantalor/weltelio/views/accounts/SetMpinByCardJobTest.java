package in.lantalor.weltelio.views.accounts;

import static in.lantalor.weltelio.Ui.await;
import static in.lantalor.weltelio.views.accounts.BankAccountsJobTest.held;
import static in.lantalor.weltelio.views.accounts.ChangeMpinJobTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.core.SessionManager;
import in.weltelio.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11: an HDFC account without an MPIN gets one from its debit card's last six digits and expiry, not before all are given. */
@RunWith(RobolectricTestRunner.class)
public class SetMpinByCardJobTest {

    @After
    public void forget() throws Exception {
        RegisteredUser.tearDown();
    }

    @Test
    public void newMpinSetFromDebitCard() throws Exception {
        String msisdn = RegisteredUser.setUp();
        Application app = RuntimeEnvironment.getApplication();
        JSONObject hdfc = new JSONObject(BackendServer.openAccount(msisdn, "HDFC", 500, null));
        SessionManager session = SessionManager.getInstance(app);
        session.saveAccountDetailsFromJson(UserApi.getAccounts(app, msisdn));
        Intent intent = new Intent(app, MultipleAccountActivity.class).setAction("account_detail")
                .putExtra("ACCOUNT_MODEL", session.getAccount(hdfc.getString("id")));
        final MultipleAccountActivity activity = Robolectric.buildActivity(MultipleAccountActivity.class, intent).setup().get();
        activity.findViewById(R.id.set_mpin_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(held(msisdn).getJSONObject(1).getBoolean("upi_mpin_status"));
        String expiry = hdfc.getString("debit_card_expiry");
        ((EditText) activity.findViewById(R.id.et_lastsixdigit)).setText(hdfc.getString("debit_card_last_digits"));
        activity.findViewById(R.id.proceed_mpin).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_textView2).getVisibility());
        assertNull(activity.findViewById(R.id.pin_pad));
        ((EditText) activity.findViewById(R.id.month)).setText(expiry.substring(0, 2));
        ((EditText) activity.findViewById(R.id.year)).setText(expiry.substring(2));
        activity.findViewById(R.id.proceed_mpin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int page = 0; page < 2; page++) {
            for (char digit : "8642".toCharArray()) key(activity.findViewById(R.id.pin_pad), String.valueOf(digit)).performClick();
            activity.findViewById(R.id.button_done).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("MpinMigrationSuccessDialogFragment") != null);
        assertTrue(held(msisdn).getJSONObject(1).getBoolean("upi_mpin_status"));
    }
}
