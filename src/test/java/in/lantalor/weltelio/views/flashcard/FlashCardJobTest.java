package in.lantalor.weltelio.views.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.weltelio.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J23: the MPIN flash card shows and its "generate MPIN" button opens the bank's walkthrough in the in-app web page. */
@RunWith(RobolectricTestRunner.class)
public class FlashCardJobTest {

    @After
    public void release() throws Exception {
        RegisteredUser.tearDown();
    }


    @Test
    public void mpinCardOpensTheWalkthroughPage() throws Exception {
        RegisteredUser.setUp();
        CoreActivity core = Robolectric.buildActivity(CoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FlashCardManager cards = FlashCardManager.getInstance(core);
        cards.setAccount(SessionManager.getInstance(core).getPrimaryAccount());
        cards.show(core, true, false, true);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog card = ((DialogFragment) core.getSupportFragmentManager().findFragmentByTag("FCF-0")).getDialog();
        assertEquals(core.getString(R.string.do_you_have_an_mpin), ((TextView) card.findViewById(R.id.flash_title)).getText().toString());
        card.findViewById(R.id.button_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = core.getSupportFragmentManager().findFragmentByTag("WebViewFragment");
        assertEquals("https://www.app.example/walkthroughs/fedbank/mpin", page.getArguments().getString("url"));
    }

    @Test
    public void homeShowsTheMpinCardOnceWhileTheMpinIsUnchanged() throws Exception {
        String me = RegisteredUser.setUp();
        Context app = RuntimeEnvironment.getApplication();
        String hdfc = new JSONObject(BackendServer.openAccount(me, "HDFC", 1000, RegisteredUser.MPIN)).getString("id");
        UserApi.setAccountAsPrimary(app, me, hdfc);
        SessionManager.getInstance(app).saveAccountDetailsFromJson(UserApi.getAccounts(app, me));
        CoreActivity home = Robolectric.buildActivity(CoreActivity.class).setup().get();
        CoreActivity again = null;
        for (int i = 0; i < 500 && again == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            if (home.getSupportFragmentManager().findFragmentByTag("FCF-0") != null) again = Robolectric.buildActivity(CoreActivity.class).setup().get();
        }
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(again.getSupportFragmentManager().findFragmentByTag("FCF-0"));
    }
}
