package in.lantalor.weltelio.views.core.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import in.lantalor.weltelio.views.accounts.BankAccount;
import in.weltelio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J11: the debit-card step of setting an MPIN passes the card details on only when all are given. */
@RunWith(RobolectricTestRunner.class)
public class SetMpinCardJobTest {

    public static class Host extends AppCompatActivity implements MpinMigrationFragment.MpinMigrationListener {
        String submitted;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(R.id.container);
            setContentView(frame);
        }

        @Override
        public void onMpinSubmit(String lastSixDigits, String month, String year, BankAccount account) {
            submitted = lastSixDigits + "/" + month + "/" + year + "/" + account.getBankSymbol();
        }

        @Override
        public void onAlreadyMpin() {
        }
    }

    @Test
    public void cardDetailsReachTheListenerOnlyWhenComplete() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        BankAccount account = new BankAccount();
        account.setBankSymbol("HDFC");
        host.getSupportFragmentManager().beginTransaction().add(R.id.container, MpinMigrationFragment.newInstance(account)).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        for (char digit : "123456".toCharArray()) ((EditText) host.findViewById(R.id.et_lastsixdigit)).append(String.valueOf(digit));

        host.findViewById(R.id.proceed_mpin).performClick();
        assertNull(host.submitted);
        assertEquals(View.VISIBLE, host.findViewById(R.id.error_textView2).getVisibility());

        ((EditText) host.findViewById(R.id.month)).setText("07");
        ((EditText) host.findViewById(R.id.year)).setText("30");
        host.findViewById(R.id.proceed_mpin).performClick();
        assertEquals("123456/07/30/HDFC", host.submitted);
    }
}
