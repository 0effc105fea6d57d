package in.lantalor.weltelio.views.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.fragments.BannerFragment;
import in.lantalor.weltelio.views.core.fragments.HistoryTabsFragment;
import in.lantalor.weltelio.views.flow.TransactionActivity;
import in.weltelio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J4: the home screen of a registered user, and a weltelio:// link routed on it. */
@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {

    @Test
    public void homeShowsThePrimaryAccountBannersMenuAndDrawerAndRoutesLinks() throws Exception {
        RegisteredUser.setUp();
        ActivityController<CoreActivity> controller = Robolectric.buildActivity(CoreActivity.class).setup();
        CoreActivity home = controller.get();
        BannerFragment banners = (BannerFragment) home.getSupportFragmentManager().findFragmentByTag("CAROUSEL");
        for (int i = 0; i < 500 && banners.getBanners().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        BankAccount primary = SessionManager.getInstance(home).getPrimaryAccount();
        assertEquals(primary.getBankName(), home.getBankNameText().getText().toString());
        assertEquals(BankUtils.maskAccountNumber(primary.getAccountNumber()), home.getAccountNoText().getText().toString());
        assertFalse(banners.getBanners().isEmpty());
        home.findViewById(R.id.send_item_container).performClick();
        Intent send = shadowOf(home).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(102, send.getIntExtra("flow_type", 0));
        ListView drawer = (ListView) home.findViewById(R.id.nav_drawer_list);
        assertEquals(7, drawer.getAdapter().getCount());

        controller.newIntent(new Intent(home, CoreActivity.class).setData(Uri.parse("weltelio://history")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryTabsFragment);
    }
}
