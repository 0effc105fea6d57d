package in.lantalor.weltelio.views.logs;

import static in.lantalor.weltelio.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.api.SecureApiClient;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.core.security.EncryptionRouter;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.accounts.BankAccountsJobTest;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.flow.PayJobTest;
import in.lantalor.weltelio.views.flow.TransactionActivity;
import in.weltelio.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** J9: the history tabs list the payments and requests made, page further, filter, and open one's detail. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    @After
    public void release() throws Exception {
        RegisteredUser.tearDown();
    }


    /** A payment as TransactionSubmitter posts it: transaction_details with the encrypted MPIN. */
    static void pay(String to, String amount, String account, String bank, String mpin) throws Exception {
        pay(RegisteredUser.msisdn, to, amount, account, bank, mpin);
    }

    static void pay(String from, String to, String amount, String account, String bank, String mpin) throws Exception {
        JSONObject details = new JSONObject().put("mpin", EncryptionRouter.getInstance().encryptForBank(mpin, bank))
                .put("amount", amount).put("account_id", account).put("msisdn", to);
        SecureApiClient.postWithAccount(app(), UserApi.buildTransactionUrl(from), new JSONObject().put("transaction_details", details));
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static CoreActivity openHistory() {
        CoreActivity core = Robolectric.buildActivity(CoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawer = (ListView) core.findViewById(R.id.nav_drawer_list);
        drawer.performItemClick(null, 1, drawer.getAdapter().getItemId(1));
        shadowOf(Looper.getMainLooper()).idle();
        return core;
    }

    static void awaitRows(final ListView list, final int rows) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return list.getAdapter().getCount() == rows;
            }
        });
    }

    @Test
    public void tabsListPageAndFilterByStatusMonthAndBank() throws Exception {
        FilterState.setInstance(new FilterState());
        String payee = RegisteredUser.setUp();
        String payer = RegisteredUser.setUp();
        String sbi = new JSONObject(BackendServer.openAccount(payer, "SBI", 1000, RegisteredUser.MPIN)).getString("id"); // the bank holds one for the number
        BankAccountsJobTest.addSbi(); // and the payer adds it from Accounts
        for (int i = 1; i <= 22; i++) pay(payee, i + ".00", RegisteredUser.accountId, RegisteredUser.BANK, RegisteredUser.MPIN);
        pay(payee, "7.00", sbi, "SBI", RegisteredUser.MPIN);
        pay(payee, "5.00", RegisteredUser.accountId, RegisteredUser.BANK, "0000");

        CoreActivity core = openHistory();
        ListView list = (ListView) core.findViewById(R.id.logs_list);
        awaitRows(list, 20);
        // The newest card opened shows the paying bank account and the transaction id.
        View card = list.getChildAt(0);
        list.performItemClick(card, 0, list.getAdapter().getItemId(0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        TextView bank = (TextView) card.findViewById(R.id.bank_name_text), id = (TextView) card.findViewById(R.id.transaction_text);
        android.graphics.Rect seen = new android.graphics.Rect(); // whole, within the opened card's height
        assertTrue(bank.isShown() && id.isShown() && bank.getGlobalVisibleRect(seen) && seen.height() == bank.getHeight());
        assertTrue(bank.getText().toString(), bank.getText().toString().endsWith(" - " + new JSONArray(BackendServer.accounts(payer)).getJSONObject(0).getString("account_number")));
        assertEquals(core.getString(R.string.transaction_id_) + ((Transaction) list.getAdapter().getItem(0)).getTransactionId(), id.getText().toString());
        list.setSelection(19);
        awaitRows(list, 24);

        core.findViewById(R.id.history_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) core.findViewById(R.id.checkFailed)).setChecked(true);
        core.findViewById(R.id.logs_button_action).performClick();
        awaitRows(list, 1);
        core.onBackPressed();

        core.findViewById(R.id.history_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) core.findViewById(R.id.checkFailed)).setChecked(false);
        ListView banks = (ListView) core.findViewById(R.id.bank_list);
        banks.getAdapter().getView(0, null, banks).findViewById(R.id.select_primary_radio).performClick();
        core.findViewById(R.id.logs_button_action).performClick();
        awaitRows(list, 1);
        core.onBackPressed();

        FilterState.setInstance(new FilterState());
        FilterState.getInstance().setLastMonth(true);
        core.refreshHistoryTab();
        final TextView empty = (TextView) core.findViewById(R.id.logs_empty_header);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return empty.getText().length() > 0;
            }
        });
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(core.getString(R.string.history_empty_text), empty.getText().toString());
    }

    static String statusOf(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.log_text_status)).getText().toString();
    }

    @Test
    public void detailFromRequestIdAndSplitShares() throws Exception {
        FilterState.setInstance(new FilterState());
        String first = RegisteredUser.setUp();
        String firstAccount = RegisteredUser.accountId;
        SessionManager session = SessionManager.getInstance(app());
        String firstPhone = session.getString("p0lg5xh22olgg");
        String second = RegisteredUser.setUp();
        String me = RegisteredUser.setUp();
        JSONArray shares = new JSONArray().put(new JSONObject().put("msisdn", first).put("amount", "150"))
                .put(new JSONObject().put("msisdn", second).put("amount", "150"));
        SecureApiClient.postWithAccount(app(), UserApi.buildRequestPaymentUrl(me),
                new JSONObject().put("payment_details", new JSONObject().put("contact_details", shares).put("remarks", "Dinner")));
        // The first friend pays their share from their own phone (its device id signs the call).
        session = SessionManager.getInstance(app());
        String myPhone = session.getString("p0lg5xh22olgg");
        session.putString("p0lg5xh22olgg", firstPhone);
        pay(first, me, "150", firstAccount, RegisteredUser.BANK, RegisteredUser.MPIN);
        session.putString("p0lg5xh22olgg", myPhone);

        String requestId = null;
        JSONArray logs = new JSONArray(BackendServer.transactions(me));
        for (int i = 0; i < logs.length(); i++) {
            if ("incoming_payment".equals(logs.getJSONObject(i).getString("type"))) requestId = logs.getJSONObject(i).getString("request_id");
        }
        Intent intent = new Intent(app(), TransactionLogActivity.class).putExtra("request_id", requestId);
        final TransactionLogActivity log = Robolectric.buildActivity(TransactionLogActivity.class, intent).setup().get();
        final TextView amount = (TextView) log.findViewById(R.id.amount);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return amount.getText().length() > 0;
            }
        });
        assertEquals("\u20B9 150.00", amount.getText().toString());
        assertEquals("Ref #: " + requestId, ((TextView) log.findViewById(R.id.transaction_id)).getText().toString());

        CoreActivity core = openHistory();
        ListView list = (ListView) core.findViewById(R.id.logs_list);
        awaitRows(list, 2);
        int split = ((Transaction) list.getAdapter().getItem(0)).getType().equals("outgoing_master_split") ? 0 : 1;
        list.getAdapter().getView(split, null, list).findViewById(R.id.action_right_button_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView splits = (ListView) core.findViewById(R.id.split_list);
        assertEquals(3, splits.getAdapter().getCount());
        assertEquals(first, ((Transaction) splits.getAdapter().getItem(1)).getReceiver());
        assertEquals(core.getString(R.string.sccess_status), statusOf(splits, 1));
        assertEquals(core.getString(R.string.pending_status), statusOf(splits, 2));
    }

    /** Two accounts: the filter applied after RESET (every account ticked) keeps the request, the split and a shop's QR paid; a QR asked for and not paid is no card; every card has a title. */
    @Test
    public void filterWithAllAccountsKeepsRequestsAndSplitsWithTitles() throws Exception {
        FilterState.setInstance(new FilterState());
        String first = RegisteredUser.setUp();
        String second = RegisteredUser.setUp();
        String me = RegisteredUser.setUp();
        BankAccountsJobTest.addSbi();
        JSONObject ask = new JSONObject().put("msisdn", first).put("amount", "40");
        SecureApiClient.postWithAccount(app(), UserApi.buildRequestPaymentUrl(me), new JSONObject().put("payment_details",
                new JSONObject().put("contact_details", new JSONArray().put(ask)).put("remarks", "Cab")));
        SecureApiClient.postWithAccount(app(), UserApi.buildRequestPaymentUrl(me), new JSONObject().put("payment_details",
                new JSONObject().put("contact_details", new JSONArray().put(ask).put(new JSONObject().put("msisdn", second).put("amount", "60"))).put("remarks", "Dinner")));
        pay(first, "5.00", RegisteredUser.accountId, RegisteredUser.BANK, "0000");
        PayJobTest.shopQr(me, 30);
        PayJobTest.silence();
        final TransactionActivity shop = PayJobTest.scanFromHome(PayJobTest.shopQr(PayJobTest.otherUser("Chai Corner"), 25));
        await(() -> shop.findViewById(R.id.pin_field) != null);
        PayJobTest.enterMpin(shop, RegisteredUser.MPIN);

        CoreActivity core = openHistory();
        ListView list = (ListView) core.findViewById(R.id.logs_list);
        core.findViewById(R.id.history_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        core.findViewById(R.id.log_reset_text).performClick();
        core.findViewById(R.id.logs_button_action).performClick();
        core.onBackPressed();
        awaitRows(list, 4);
        for (int row = 0; row < 4; row++) {
            String title = ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.log_text)).getText().toString();
            assertTrue(title, title.length() > 0 && !title.contains("  "));
        }
    }

    @Test
    public void remindOnAnOpenRequestSendsThePayerAReminder() throws Exception {
        FilterState.setInstance(new FilterState());
        final String friend = RegisteredUser.setUp();
        String me = RegisteredUser.setUp();
        JSONArray share = new JSONArray().put(new JSONObject().put("msisdn", friend).put("amount", "80"));
        SecureApiClient.postWithAccount(app(), UserApi.buildRequestPaymentUrl(me),
                new JSONObject().put("payment_details", new JSONObject().put("contact_details", share).put("remarks", "Lunch")));
        CoreActivity core = openHistory();
        ListView list = (ListView) core.findViewById(R.id.logs_list);
        awaitRows(list, 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.action_right_button_text).performClick();
        await(() -> BackendServer.notifications(friend).contains("\"request_type\":\"reminder\""));
    }
}
