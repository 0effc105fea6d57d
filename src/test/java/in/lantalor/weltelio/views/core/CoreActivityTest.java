package in.lantalor.weltelio.views.core;

import static in.lantalor.weltelio.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.reflect.Field;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.WeltelioContext;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;
import in.lantalor.weltelio.views.flow.NotificationHubActivity;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.fragments.BannerFragment;
import in.lantalor.weltelio.views.flow.TransactionActivity;
import in.weltelio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J4: the home screen of a registered user, and a weltelio:// link routed on it. */
@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {

    @After
    public void release() throws Exception {
        RegisteredUser.tearDown();
    }

    @Test
    public void homeShowsThePrimaryAccountBannersMenuAndDrawerAndRoutesLinks() throws Exception {
        RegisteredUser.setUp();
        ActivityController<CoreActivity> controller = Robolectric.buildActivity(CoreActivity.class).setup();
        CoreActivity home = controller.get();
        BannerFragment banners = (BannerFragment) home.getSupportFragmentManager().findFragmentByTag("HomeFragment").getChildFragmentManager().findFragmentByTag("CAROUSEL");
        await(() -> home.findViewById(R.id.carousel_image) != null && ((ImageView) home.findViewById(R.id.carousel_image)).getDrawable() != null);
        ImageView picture = (ImageView) home.findViewById(R.id.carousel_image);
        BankAccount primary = SessionManager.getInstance(home).getPrimaryAccount();
        assertEquals(primary.getBankName(), home.getBankNameText().getText().toString());
        assertEquals(BankUtils.maskAccountNumber(primary.getAccountNumber()), home.getAccountNoText().getText().toString());
        assertFalse(banners.getBanners().isEmpty());
        assertNotNull(picture.getDrawable());
        home.findViewById(R.id.send_item_container).performClick();
        Intent send = shadowOf(home).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(102, send.getIntExtra("flow_type", 0));
        ListView drawer = (ListView) home.findViewById(R.id.nav_drawer_list);
        assertEquals(7, drawer.getAdapter().getCount());

        controller.newIntent(new Intent(home, CoreActivity.class).setData(Uri.parse("weltelio://history")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.findViewById(R.id.container).findViewById(R.id.logs_viewpager)); // the history page
    }

    /** A link opening home on a cold start (no app PIN given in this process) goes through the launcher and the PIN, then opens its page. */
    private static CoreActivity throughTheGate(String link) throws Exception {
        Field started = WeltelioContext.class.getDeclaredField("sessionStart");
        started.setAccessible(true);
        started.setLong(RuntimeEnvironment.getApplication(), 0);
        CoreActivity cold = Robolectric.buildActivity(CoreActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
        assertTrue(cold.isFinishing());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, shadowOf(cold).getNextStartedActivity()).setup().get();
        APINVerifyActivity pin = Robolectric.buildActivity(APINVerifyActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        APINVerifyActivityTest.type(pin, RegisteredUser.APP_PIN);
        CoreActivity home = Robolectric.buildActivity(CoreActivity.class, shadowOf(pin).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static String started(CoreActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void linksFromAColdStartAskForTheAppPinThenOpenTheirPage() throws Exception {
        RegisteredUser.setUp();
        CoreActivity home = throughTheGate("weltelio://history");
        assertNotNull(home.findViewById(R.id.container).findViewById(R.id.logs_viewpager)); // the history page
        home = throughTheGate("weltelio://webview?url=https://www.app.example/about");
        assertEquals("https://www.app.example/about", home.getSupportFragmentManager().findFragmentByTag("WebViewFragment").getArguments().getString("url"));
        Intent change = shadowOf(throughTheGate("weltelio://change_mpin")).getNextStartedActivity();
        assertEquals(MultipleAccountActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("CHANGE_MPIN", change.getAction());
        assertEquals(NotificationHubActivity.class.getName(), started(throughTheGate("weltelio://upi_inbox")));
        assertEquals(TransactionActivity.class.getName(), started(throughTheGate("weltelio://pay")));
    }
}
