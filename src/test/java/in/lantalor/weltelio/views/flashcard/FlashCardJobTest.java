package in.lantalor.weltelio.views.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.upi.UpiJobsTest;
import in.weltelio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J23: home shows the MPIN flash card once; its "generate MPIN" button opens the HDFC primary account's help page in the in-app web page. */
@RunWith(RobolectricTestRunner.class)
public class FlashCardJobTest {

    @After
    public void release() throws Exception {
        RegisteredUser.tearDown();
    }


    /** Home's MPIN check is an AsyncTask: one queued after it runs once it has answered (they run one at a time). */
    private static void afterBackgroundWork() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                done.countDown();
                return null;
            }
        }.execute();
        assertTrue(done.await(60, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsTheMpinCardOnceWhileTheMpinIsUnchangedAndItOpensTheAccountsHelpPage() throws Exception {
        UpiJobsTest.newPhone();
        UpiJobsTest.hdfcUpi("500.00", RegisteredUser.MPIN); // an HDFC account added and made primary from Accounts
        CoreActivity home = Robolectric.buildActivity(CoreActivity.class).setup().get();
        afterBackgroundWork();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("FCF-0"));
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.do_you_have_an_mpin), ((TextView) card.findViewById(R.id.flash_title)).getText().toString());
        card.findViewById(R.id.button_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = home.getSupportFragmentManager().findFragmentByTag("WebViewFragment");
        // the primary is HDFC's: its account's help page
        assertEquals("https://www.app.example/help/accounts/" + SessionManager.getInstance(home).getPrimaryAccount().getBankId(), page.getArguments().getString("url"));
        CoreActivity again = Robolectric.buildActivity(CoreActivity.class).setup().get();
        afterBackgroundWork();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("FCF-0"));
    }
}
