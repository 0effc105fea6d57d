package in.lantalor.weltelio.views.accounts;

import static in.lantalor.weltelio.Ui.await;
import static in.lantalor.weltelio.Ui.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.settings.SettingsJobTest;
import in.weltelio.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J10: add a bank by its MMID, list the accounts, make the new one primary, remove the other. */
@RunWith(RobolectricTestRunner.class)
public class BankAccountsJobTest {

    /** Settings → Manage accounts, its list shown. */
    public static MultipleAccountActivity accounts() throws Exception {
        MultipleAccountActivity manage = (MultipleAccountActivity) SettingsJobTest.fromSettings(117);
        await(() -> list(manage) != null);
        return manage;
    }

    /** Accounts → Add account (the list's footer), the bank with that symbol picked. */
    public static MultipleAccountActivity addBank(String symbol) throws Exception {
        MultipleAccountActivity add = accounts();
        list(add).getAdapter().getView(list(add).getCount() - 1, null, list(add)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) add.findViewById(R.id.partner_banks);
        await(() -> grid.getAdapter() != null);
        int bank = 0;
        while (!symbol.equals(bankAt(grid, bank))) bank++;
        grid.performItemClick(null, bank, bank);
        shadowOf(Looper.getMainLooper()).idle();
        return add;
    }

    /** Accounts → Add account → State Bank of India by the MMID 6004777, the bank's message confirmed. */
    public static MultipleAccountActivity addSbi() throws Exception {
        MultipleAccountActivity add = addBank("SBI");
        ((EditText) add.findViewById(R.id.mmid_view)).append("777");
        add.findViewById(R.id.button_continue).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("We have sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().substring(0, 12));
        press(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), add.getString(R.string.ok));
        shadowOf(Looper.getMainLooper()).idle();
        return add;
    }

    /** Accounts → the account in that row → Set as primary, confirmed. */
    public static MultipleAccountActivity makePrimary(int row) throws Exception {
        MultipleAccountActivity manage = accounts();
        list(manage).performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        manage.findViewById(R.id.set_as_primary_layout).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), manage.getString(R.string.set_as_pimary));
        shadowOf(Looper.getMainLooper()).idle();
        return manage;
    }

    @After
    public void forget() throws Exception {
        RegisteredUser.tearDown();
    }

    @Test
    public void addListMakePrimaryAndRemove() throws Exception {
        final String msisdn = RegisteredUser.setUp();
        final SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(addSbi().isFinishing());
        JSONArray held = held(msisdn);
        assertEquals(2, held.length());
        assertEquals("6004777", held.getJSONObject(1).getString("mmid"));
        assertEquals(2, session.getAccounts().size());

        makePrimary(1);
        await(() -> "SBI".equals(session.getString("h4RlGkE623")));
        assertTrue(held(msisdn).getJSONObject(1).getBoolean("primary"));
        BankAccount primary = session.getPrimaryAccount();
        assertEquals("SBI", primary.getBankSymbol());
        CoreActivity home = Robolectric.buildActivity(CoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(primary.getBankName(), home.getBankNameText().getText().toString());
        assertEquals(BankUtils.maskAccountNumber(primary.getAccountNumber()), home.getAccountNoText().getText().toString());

        final MultipleAccountActivity again = accounts();
        assertEquals(3, list(again).getCount()); // the two accounts and the add-account footer
        list(again).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        again.findViewById(R.id.remove_account_layout).performClick();
        assertEquals("Are you sure you want to remove your Federal Bank account from Weltelio?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), again.getString(R.string.remove));
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> session.getAccounts().size() == 1);
        assertEquals("SBI", held(msisdn).getJSONObject(0).getString("bank_symbol"));
    }

    @Test
    public void bankListArrivingAfterTheScreenTurnedIsKept() throws Exception {
        RegisteredUser.setUp();
        MultipleAccountActivity add = accounts();
        List<Runnable> loading = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loading::add); // the bank list's request waits
        list(add).getAdapter().getView(list(add).getCount() - 1, null, list(add)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        add.recreate(); // turned: the screen that asked is let go
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable request : loading) request.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SessionManager.getInstance(add).getString("jbgjw25&%$sdjdgal").contains("\"SBI\""));
    }

    @Test
    public void homeCardShowsTheBalanceTheBankHolds() throws Exception {
        RegisteredUser.setUp();
        final CoreActivity home = Robolectric.buildActivity(CoreActivity.class).setup().get();
        await(() -> "10000.00".equals(((TextView) home.findViewById(R.id.balance_text)).getText().toString()));
        in.lantalor.weltelio.api.UserApi.deleteAccount(home, RegisteredUser.msisdn, RegisteredUser.accountId); // removed from another phone
        home.findViewById(R.id.balance_sync).performClick();
        await(() -> "-.-".equals(((TextView) home.findViewById(R.id.balance_text)).getText().toString())); // the bank's refusal, not "Fetching" for ever
    }

    @Test
    public void accountMadePrimaryFromItsHomeCardStaysPrimary() throws Exception {
        RegisteredUser.setUp();
        addSbi();
        ActivityController<CoreActivity> controller = Robolectric.buildActivity(CoreActivity.class).setup();
        CoreActivity home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) home.findViewById(R.id.loop_pager)).setCurrentItem(1); // swiped to SBI's card
        View setAsPrimary = shown(home.getWindow().getDecorView(), R.id.set_as_primary_label);
        setAsPrimary.performClick();
        press(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), home.getString(R.string.set_as_pimary));
        SessionManager session = SessionManager.getInstance(home);
        await(() -> "SBI".equals(session.getString("h4RlGkE623")));
        assertTrue(session.loadAccountDetails().isPrimary());
        controller.pause().resume();
        assertEquals(View.GONE, setAsPrimary.getVisibility());
    }

    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    public static ListView list(MultipleAccountActivity a) {
        return (ListView) a.findViewById(R.id.list_view);
    }

    static JSONArray held(String msisdn) throws Exception {
        return new JSONArray(BackendServer.accounts(msisdn));
    }

    public static String bankAt(GridView grid, int position) throws Exception {
        Object item = grid.getAdapter().getItem(position);
        java.lang.reflect.Field bank = item.getClass().getDeclaredField("bank");
        bank.setAccessible(true);
        in.lantalor.weltelio.db.BankModel model = (in.lantalor.weltelio.db.BankModel) bank.get(item);
        return model == null ? null : model.getBankSymbol();
    }
}
