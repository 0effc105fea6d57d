package in.lantalor.weltelio.views.utilities;

import static in.lantalor.weltelio.Ui.await;
import static in.lantalor.weltelio.views.flow.PayJobTest.enterMpin;
import static in.lantalor.weltelio.Ui.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.db.PaymentDetails;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.flow.TransactionActivity;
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

/** J15: recharge and bill payment through UtilityActivity, paid as flow 106. */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobTest {

    UtilityActivity activity;

    @Before
    public void setUp() throws Exception {
        RegisteredUser.setUp();
        // No sound can play here; a silent phone skips the receipt's chime.
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    @After
    public void tearDown() throws Exception {
        RegisteredUser.tearDown();
    }

    /** Opens recharge and taps the service in its menu. */
    UtilityFragment open(final String service) throws Exception {
        final UtilityActivity screen = Robolectric.buildActivity(UtilityActivity.class).setup().get();
        await(() -> screen.getWindow().getDecorView().findViewWithTag(service) != null);
        screen.getWindow().getDecorView().findViewWithTag(service).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity = screen;
        return (UtilityFragment) screen.getSupportFragmentManager().findFragmentByTag("UtilityFragment");
    }

    /** Submits the form and pays it with the MPIN; returns the server's last transaction. */
    JSONObject pay() throws Exception {
        activity.findViewById(R.id.button_action).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(106, intent.getIntExtra("flow_type", 0));
        final TransactionActivity payment = Robolectric.buildActivity(TransactionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        enterMpin(payment, RegisteredUser.MPIN);
        JSONArray done = new JSONArray(BackendServer.transactions(RegisteredUser.msisdn));
        return done.getJSONObject(done.length() - 1);
    }

    @Test
    public void rechargesAMobileNumberFromAPlan() throws Exception {
        UtilityFragment form = open("PREPAID");
        ((EditText) form.fieldViews.get(0)).setText("+919845012345");
        await(() -> activity.findViewById(R.id.overlay_progress_frame).getVisibility() == View.GONE);
        assertEquals("AIRTEL", ((Operator) ((Spinner) form.fieldViews.get(1)).getSelectedItem()).getSymbol());
        assertEquals("Karnataka", ((OperatorCircle) ((Spinner) form.fieldViews.get(2)).getSelectedItem()).getName());

        press(activity.getWindow().getDecorView(), activity.getString(R.string.browse_plans));
        await(() -> activity.findViewById(R.id.plans_list) != null && ((ListView) activity.findViewById(R.id.plans_list)).getCount() > 0);
        ((ListView) activity.findViewById(R.id.plans_list)).performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u20B9100", ((EditText) form.fieldViews.get(3)).getText().toString());

        JSONObject paid = pay();
        assertEquals("100.00", paid.getString("amount"));
        assertEquals("prepaid AIRTEL", paid.getString("remarks"));

        // The number comes back as a recent recharge on the next visit.
        final AutoCompleteTextView number = (AutoCompleteTextView) open("PREPAID").fieldViews.get(0);
        number.setText("+91984");
        await(() -> number.getAdapter() != null && number.getAdapter().getCount() > 0);
        PaymentDetails recent = (PaymentDetails) number.getAdapter().getItem(0);
        assertEquals("9845012345", recent.getAccountNumber());
        assertEquals("AIRTEL", recent.getOperator().getSymbol());
    }

    @Test
    public void paysAnElectricityBillWithTheBoardsFields() throws Exception {
        final UtilityFragment form = open("BILL_ELECTRICITY");
        // Tata Power first, then BESCOM: only the board chosen last asks for its fields.
        ((Spinner) form.fieldViews.get(0)).setSelection(2, false);
        await(() -> form.extendedFieldset.getChildCount() == 2);
        ((Spinner) form.fieldViews.get(0)).setSelection(1, false);
        await(() -> form.extendedFieldset.getChildCount() == 1);
        assertEquals(3, form.fieldViews.size());
        EditText customerId = (EditText) form.fieldViews.get(2);
        assertEquals("customer_id", ((UtilityField) customerId.getTag()).getPattern());
        customerId.setText("1234567890");
        ((EditText) form.fieldViews.get(1)).setText("\u20B9450");

        JSONObject paid = pay();
        assertEquals("450.00", paid.getString("amount"));
        assertEquals("bill_electricity BESCOM", paid.getString("remarks"));
    }

    @Test
    public void refusesAShortNumberAndAnEmptyAmount() throws Exception {
        UtilityFragment form = open("PREPAID");
        EditText number = (EditText) form.fieldViews.get(0);
        EditText amount = (EditText) form.fieldViews.get(3);
        number.setText("+9198450");
        amount.setText("\u20B950");
        activity.findViewById(R.id.button_action).performClick();
        assertEquals("Enter a valid mobile number", String.valueOf(number.getError()));
        assertNull(amount.getError());

        number.setText("+919845012345");
        await(() -> activity.findViewById(R.id.overlay_progress_frame).getVisibility() == View.GONE);
        amount.setText("");
        activity.findViewById(R.id.button_action).performClick();
        assertEquals("Enter a valid amount", String.valueOf(amount.getError()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }
}
