package in.lantalor.weltelio.views.accounts;

import static in.lantalor.weltelio.Ui.await;
import static in.lantalor.weltelio.views.accounts.BankAccountsJobTest.held;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.lock.AppLockSettingsActivity;
import in.lantalor.weltelio.views.lock.AppLockVerifyActivity;
import in.weltelio.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J12: daily and monthly limits, set from an account's detail once the app lock is verified. */
@RunWith(RobolectricTestRunner.class)
public class TransactionLimitJobTest {

    @After
    public void forget() throws Exception {
        RegisteredUser.tearDown();
    }

    static void save(Dialog dialog, String daily, String monthly) {
        ((EditText) dialog.findViewById(R.id.daily_limit_edt)).setText(daily);
        ((EditText) dialog.findViewById(R.id.monthly_limit_edt)).setText(monthly);
        dialog.findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void limitsSavedBehindTheAppLockAndBadOnesRefused() throws Exception {
        final String msisdn = RegisteredUser.setUp();
        BackendServer.confirmEmail(msisdn); // a lock needs a confirmed e-mail
        final SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultipleAccountActivity.class)
                .setAction("account_detail").putExtra("ACCOUNT_MODEL", session.getPrimaryAccount());
        MultipleAccountActivity activity = Robolectric.buildActivity(MultipleAccountActivity.class, intent).setup().get();
        assertEquals("Up to Rs 100000 in a day", viewLimits(activity)); // none set: the bank's


        activity.findViewById(R.id.usage_limit_layout).performClick(); // no lock yet: the app offers to set one
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLockSettingsActivity settings = Robolectric.buildActivity(AppLockSettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        await(() -> settings.findViewById(R.id.overlay_progress_frame).getVisibility() == View.GONE);
        settings.findViewById(R.id.button_password_lock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) settings.findViewById(R.id.first_field)).setText("secret123");
        ((EditText) settings.findViewById(R.id.second_field)).setText("secret123");
        settings.findViewById(R.id.button_set_password).performClick();

        activity.findViewById(R.id.usage_limit_layout).performClick();
        Intent lock = shadowOf(activity).getNextStartedActivityForResult().intent;
        AppLockVerifyActivity verify = Robolectric.buildActivity(AppLockVerifyActivity.class, lock).setup().get();
        ((EditText) verify.findViewById(R.id.password_field)).setText("secret123");
        verify.findViewById(R.id.button_done).performClick();
        shadowOf(activity).receiveResult(lock, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        save(dialog, "", "40000");
        assertEquals(activity.getString(R.string.daily_transaction_limit_cannot_be_left_empty),
                ((EditText) dialog.findViewById(R.id.daily_limit_edt)).getError().toString());
        save(dialog, "50000", "40000");
        assertEquals(activity.getString(R.string.tranaction_limit_daily_exceeds_monthly_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        save(dialog, "5000", "40000");
        await(() -> "5000".equals(session.getPrimaryAccount().getUserDefinedDailyLimit()));
        JSONObject account = held(msisdn).getJSONObject(0);
        assertEquals("5000", account.getString("user_defined_daily_limit"));
        assertEquals("40000", account.getString("user_defined_monthly_limit"));
        intent.putExtra("ACCOUNT_MODEL", session.getPrimaryAccount()); // the detail opened again
        assertEquals("Up to Rs 5000 in a day", viewLimits(Robolectric.buildActivity(MultipleAccountActivity.class, intent).setup().get()));
    }

    static String viewLimits(MultipleAccountActivity activity) {
        activity.findViewById(R.id.transaction_limit_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog limits = ShadowDialog.getLatestDialog();
        String daily = ((TextView) limits.findViewById(R.id.daily_transaction_limit)).getText().toString();
        limits.dismiss();
        return daily;
    }
}
