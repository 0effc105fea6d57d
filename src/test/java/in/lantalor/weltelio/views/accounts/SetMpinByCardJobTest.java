package in.lantalor.weltelio.views.accounts;

import static in.lantalor.weltelio.Ui.await;
import static in.lantalor.weltelio.views.accounts.BankAccountsJobTest.held;
import static in.lantalor.weltelio.views.accounts.ChangeMpinJobTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.weltelio.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        JSONObject hdfc = new JSONObject(BackendServer.openAccount(msisdn, "HDFC", 500, null));
        final MultipleAccountActivity activity = BankAccountsJobTest.accounts(); // the bank's account listed from the server
        await(() -> BankAccountsJobTest.list(activity).getCount() == 3); // the two accounts and "add account"
        BankAccountsJobTest.list(activity).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.set_mpin_layout).isShown()); // HDFC's detail offers it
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
