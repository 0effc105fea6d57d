package in.lantalor.weltelio.views.core;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.WeltelioContext;
import in.lantalor.weltelio.api.ContactSyncManager;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.b.HelpshiftSupport;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.notifications.GcmRegistrar;
import in.lantalor.weltelio.notifications.NotificationDispatcher;
import in.lantalor.weltelio.views.WebViewFragment;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;
import in.lantalor.weltelio.views.core.fragments.HistoryTabsFragment;
import in.lantalor.weltelio.views.accounts.fragments.AccountSwitchFragment;
import in.lantalor.weltelio.views.core.fragments.HomeFragment;
import in.lantalor.weltelio.views.core.fragments.SettingsFragment;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.flashcard.FlashCardManager;
import in.lantalor.weltelio.views.flow.NotificationHubActivity;
import in.lantalor.weltelio.views.flow.TransactionActivity;
import in.lantalor.weltelio.views.registration.RegistrationActivity;
import in.lantalor.weltelio.views.loan.LoanActivity;
import in.lantalor.weltelio.views.logs.LogTextHolder;
import in.lantalor.weltelio.views.logs.LogsFilterFragment;
import in.lantalor.weltelio.views.logs.SplitRequestFragment;
import in.lantalor.weltelio.views.logs.Transaction;
import in.lantalor.weltelio.views.logs.TransactionLogActivity;
import in.lantalor.weltelio.views.navigation.LinkRouter;
import in.lantalor.weltelio.views.navigation.link.DeepLink;
import in.lantalor.weltelio.views.nearme.NearMeActivity;
import in.lantalor.weltelio.views.referral.ReferralActivity;
import in.lantalor.weltelio.views.settings.dialogs.AddressDialog;
import in.lantalor.weltelio.views.settings.dialogs.EmailDialog;
import in.lantalor.weltelio.views.settings.dialogs.NameDialog;
import in.lantalor.weltelio.views.settings.dialogs.TransactionLimitDialog;
import in.lantalor.weltelio.views.upi.HdfcRegistrationActivity;
import in.lantalor.weltelio.views.upi.UpiDetailsActivity;
import in.lantalor.weltelio.views.upi.UpiNotificationActivity;
import in.lantalor.weltelio.views.utilities.UtilityActivity;
import in.lantalor.weltelio.views.widgets.ScrollDetectListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The home screen: a header with the primary account and the profile picture, the account cards
 * (AccountSwitchFragment, each card with its balance), a navigation
 * drawer, and home / history / settings pages. Notifications, flash cards, banners and
 * weltelio:// links all open it with an action, which it routes to the page or flow asked for.
 */
public class CoreActivity extends BaseActivity implements LinkRouter, TransactionLimitDialog.LimitSavedListener,
        AddressDialog.AddressSavedListener, EmailDialog.EmailSavedListener, NameDialog.NameSavedListener {

    private RoundedImageView profileImageView;
    private TextView accountNoText;
    private TextView bankNameText;
    private View drawer;
    private ScrollDelegate historyController = new ScrollDelegate(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!((WeltelioContext) getApplication()).isSessionStarted() && !TextUtils.isEmpty(SessionManager.getInstance(this).getHashedToken())) {
            // a link or notification on a cold start: the launcher's app-PIN gate first, which hands it back here
            startActivity(new Intent(getIntent()).setClass(this, LauncherActivity.class));
            finish();
            return;
        }
        if (GeneralUtils.isSpecialUser(this) && !SessionManager.getInstance(this).getBoolean("Oo^@@51nvHHa!")) {
            // a new SIM since registration (LauncherActivity compares them): RegistrationActivity verifies it again
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_core);
        profileImageView = (RoundedImageView) findViewById(R.id.profile_image);
        accountNoText = (TextView) findViewById(R.id.account_no_text);
        bankNameText = (TextView) findViewById(R.id.bank_name_text);
        drawer = findViewById(R.id.nav_drawer);

        findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.setVisibility(isDrawerOpen() ? View.GONE : View.VISIBLE);
            }
        });
        setupDrawer();
        findViewById(R.id.history_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverHistory(new LogsFilterFragment(), null);
            }
        });

        if (savedInstanceState == null) {
            showPage(new HomeFragment());
            getSupportFragmentManager().beginTransaction().add(R.id.account_cards, new AccountSwitchFragment()).commitAllowingStateLoss();
            GcmRegistrar.create(this).register(null, false);
            new ContactSyncManager(this).startSync();
            if (SessionManager.getInstance(this).getPrimaryAccount() != null) {
                FlashCardManager.getInstance(this).checkAndShow(this); // no bank yet, no MPIN to remind of
            }
        }
    }

    /** After onStart has laid out home's menu and carousel, so a link's page replaces a finished home. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void setupDrawer() {
        ArrayList<NavDrawerItem> items = new ArrayList<>();
        items.add(new NavDrawerItem(getString(R.string.nav_home), R.drawable.ic_nav_item, 101));
        items.add(new NavDrawerItem(getString(R.string.nav_history), R.drawable.ic_nav_item, 103));
        items.add(new NavDrawerItem(getString(R.string.nav_accounts), R.drawable.ic_nav_item, 104));
        items.add(new NavDrawerItem(getString(R.string.nav_invite), R.drawable.ic_nav_item, 106));
        items.add(new NavDrawerItem("", 0, true));
        items.add(new NavDrawerItem(getString(R.string.nav_help), R.drawable.ic_nav_item, 102));
        items.add(new NavDrawerItem(getString(R.string.nav_settings), R.drawable.ic_nav_item, 105));
        ListView list = (ListView) findViewById(R.id.nav_drawer_list);
        list.setAdapter(new NavDrawerAdapter(this, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.setVisibility(View.GONE);
                onDrawerItem((int) id);
            }
        });
    }

    private void onDrawerItem(int id) {
        switch (id) {
            case 101:
                showPage(new HomeFragment());
                break;
            case 102:
                EventLogger.getInstance(this).logEvent("drawer_help_clicked");
                new HelpshiftSupport().openHelpCenter(this);
                break;
            case 103:
                showHistory();
                break;
            case 104:
                openAccountSettings();
                break;
            case 105:
                showPage(new SettingsFragment());
                break;
            case 106:
                startActivity(new Intent(this, ReferralActivity.class));
                break;
            default:
                break;
        }
    }

    private void showPage(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    /** The history filter and a split's shares lie over the history page; back takes them away. */
    private void showOverHistory(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
    }

    private void showHistory() {
        HistoryTabsFragment history = new HistoryTabsFragment();
        historyController.setListener(history);
        showPage(history);
    }

    /**
     * Routes a launch intent: a notification, a weltelio:// link or one of the actions that
     * notifications, flash cards and flows send here.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        String url = intent.getStringExtra("url");
        Uri data = intent.getData();
        if (data != null && "weltelio".equals(data.getScheme())) {
            action = DeepLink.getAction(data.toString());
            url = data.getQueryParameter("url");
            EventLogger.getInstance(this).logEventWithValue("deep_link_opened", data.toString());
        }
        Serializable payDetails = intent.getSerializableExtra("paydetails_object");
        if (payDetails instanceof TransactionRecord) {
            openTransactionFlow((TransactionRecord) payDetails, 102);
        }
        if (action == null) {
            return;
        }
        switch (action) {
            case "intent_action_notification":
                new NotificationDispatcher(this).dispatch(intent);
                break;
            case "intent_action_show_webview":
                if (url != null && url.startsWith("https://www.app.example/")) {
                    openWebPage(url);
                }
                break;
            case "intent_action_show_invite":
            case "intent_action_show_referral":
                startActivity(new Intent(this, ReferralActivity.class));
                break;
            case "intent_action_show_payflow":
            case "intent_action_show_tagname":
            case "intent_action_other_account":
                routeUrl("102", true);
                break;
            case "intent_action_show_reqflow":
                setProgressVisible(true);
                break;
            case "intent_action_nearme_pay":
                routeExternalUrl("801", true);
                break;
            case "intent_action_nearme_home":
                startActivity(new Intent(this, NearMeActivity.class));
                break;
            case "intent_action_upi_inbox":
                startActivity(new Intent(this, BankUtils.getVpaAccountCount(this) > 0 ? UpiNotificationActivity.class : NotificationHubActivity.class));
                break;
            case "intent_action_show_utility":
            case "intent_action_utilities_prepaid":
            case "intent_action_utilities_datacard":
            case "intent_action_utilities_dth":
                Intent utility = new Intent(this, UtilityActivity.class);
                utility.setAction(action);
                startActivity(utility);
                break;
            case "intent_action_show_manage_accounts":
                openAccounts("manage_account");
                break;
            case "intent_action_show_add_accounts":
            case "intent_action_update_account":
                openAccounts("add_account");
                break;
            case "intent_action_upi_set_mpin":
            case "intent_action_upi_forgot_mpin":
            case "intent_action_upi_registration":
                Intent upi = new Intent(this, HdfcRegistrationActivity.class);
                upi.putExtra("action", "intent_action_upi_registration".equals(action) ? "registration" : "set_mpin");
                startActivity(upi);
                break;
            case "intent_action_show_loans":
                startActivity(new Intent(this, LoanActivity.class));
                break;
            case "intent_action_change_mpin":
                BankAccount primary = SessionManager.getInstance(this).getPrimaryAccount();
                if (primary != null) {
                    // its own screen, whose OK on an error or success closes it and not home
                    startActivity(new Intent(this, MultipleAccountActivity.class).setAction("CHANGE_MPIN").putExtra("ACCOUNT_MODEL", primary));
                }
                break;
            case "intent_action_show_transaction_history":
                showHistory();
                break;
            case "intent_action_reset":
                new AlertDialog.Builder(this)
                        .setMessage(R.string.this_action_will_reset_the_app)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetApp();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            default:
                break;
        }
    }

    private void openAccounts(String action) {
        Intent intent = new Intent(this, MultipleAccountActivity.class);
        intent.setAction(action);
        intent.putExtra("source", "home");
        startActivity(intent);
    }

    /**
     * Clears the session. Called on an instance that was never started (the PIN screen's
     * lock-out), so it works from the application context only.
     */
    public void logout() {
        SessionManager.getInstance(WeltelioContext.getAppContext()).clearAll();
        ((WeltelioContext) WeltelioContext.getAppContext()).setSecretKey(null);
    }

    public RoundedImageView getProfileImageView() {
        return profileImageView;
    }

    public TextView getAccountNoText() {
        return accountNoText;
    }

    public TextView getBankNameText() {
        return bankNameText;
    }

    public boolean isDrawerOpen() {
        return drawer.getVisibility() == View.VISIBLE;
    }

    public ScrollDetectListView.ScrollEventListener getHistoryController() {
        return historyController;
    }

    /** The settings' name row: the user gives the account's name again. */
    public void resetAccount() {
        NameDialog dialog = new NameDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "NAME");
    }

    public void showAddressDialog() {
        AddressDialog dialog = new AddressDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "ADDRESS");
    }

    public void showEmailVerificationDialog() {
        EmailDialog dialog = new EmailDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "EMAIL");
    }

    public void showTransactionLimitDialog() {
        new TransactionLimitDialog().show(getSupportFragmentManager(), "LIMIT");
    }

    public void showDobPicker() {
        final Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                final String dob = String.format(Locale.US, "%02d/%02d/%04d", day, month + 1, year);
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        try {
                            return UserApi.updateAccountDob(CoreActivity.this,
                                    SessionManager.getInstance(CoreActivity.this).getSessionToken(), dob);
                        } catch (ApiException e) {
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        if (result != null && result.contains("success")) {
                            SessionManager.getInstance(CoreActivity.this).putString("user_dob", dob);
                            refreshSettings();
                        } else {
                            CoreUtils.showErrorDialog(CoreActivity.this, getString(R.string.dob_not_saved));
                        }
                    }
                }.execute();
            }
        }, calendar.get(Calendar.YEAR) - 18, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void openAboutSettings() {
        openWebPage("https://www.app.example/about");
    }

    public void openAccountSettings() {
        openAccounts("manage_account");
    }

    public void openWebPage(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("shouldOverride", true);
        args.putBoolean("isFromAppLink", true);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setListener(new WebViewFragment.WebViewListener() {
            @Override
            public void onGetRequested() {
            }

            @Override
            public void onExternalLink() {
            }

            @Override
            public void onUrlLoaded(String url) {
                Intent link = new Intent(CoreActivity.this, CoreActivity.class);
                link.setData(Uri.parse(url));
                onNewIntent(link);
            }
        });
        showFragment(fragment, args, true);
    }

    public void openAccountHelpPage(String bankId) {
        openWebPage("https://www.app.example/help/accounts/" + bankId);
    }

    /** The UPI details screen lists the accounts on the UPI id; the one tapped becomes the default. */
    public void updateDefaultUpi() {
        startActivity(new Intent(this, UpiDetailsActivity.class));
    }

    /** Resets the account on the server, clears the app and starts over from the launcher. */
    public void resetApp() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return UserApi.resetAccount(CoreActivity.this, SessionManager.getInstance(CoreActivity.this).getSessionToken());
                } catch (ApiException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                logout();
                Intent intent = new Intent(CoreActivity.this, LauncherActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }.execute();
    }

    public void openTransactionFlow(TransactionRecord record, int flowType) {
        Intent intent = new Intent(this, TransactionActivity.class);
        intent.putExtra("flow_type", flowType);
        intent.putExtra("contact_object", record);
        startActivity(intent);
    }

    /** A history card's right button: a split's shares, else the transaction's detail page. */
    public void onRightButtonClick(Transaction txn, int position) {
        if ("outgoing_master_split".equals(txn.getType())) {
            Bundle args = new Bundle();
            args.putSerializable("contact_object", txn);
            showOverHistory(new SplitRequestFragment(), args);
            return;
        }
        ArrayList<LogTextHolder> actions = txn.getActionData();
        if ("REMIND".equals(actions.get(actions.size() - 1).getLabel())) {
            remind(txn);
            return;
        }
        Intent intent = new Intent(this, TransactionLogActivity.class);
        intent.putExtra("request_id", txn.getRequestId());
        startActivity(intent);
    }

    /** REMIND on an open request: the server sends the payer a reminder push. */
    private void remind(final Transaction txn) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return UserApi.remindRequest(CoreActivity.this, SessionManager.getInstance(CoreActivity.this).getSessionToken(),
                            txn.getId(), txn.getRequestId());
                } catch (ApiException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null && result.contains("success")) {
                    Toast.makeText(CoreActivity.this, R.string.reminder_sent, Toast.LENGTH_SHORT).show();
                } else {
                    CoreUtils.showErrorDialog(CoreActivity.this, getString(R.string.reminder_not_sent));
                }
            }
        }.execute();
    }

    /** A history card's left button: the same people, a new payment. */
    public void onLeftButtonClick(Transaction txn, int position) {
        boolean mine = SessionManager.getInstance(this).getSessionToken().equals(txn.getInitiator());
        String phone = mine ? txn.getReceiver() : txn.getInitiator();
        TransactionRecord record = new TransactionRecord();
        record.setBeneficiary(new ContactModel(0, 0, mine ? txn.getReceiverName() : txn.getInitiatorName(), phone, null, phone));
        openTransactionFlow(record, 102);
    }

    public void refreshHistoryTab() {
        Fragment history = getSupportFragmentManager().findFragmentByTag(HistoryTabsFragment.class.getSimpleName());
        if (history != null) {
            ((HistoryTabsFragment) history).refreshAllTabs();
        }
    }

    public void showAccountDetails(BankAccount account) {
        Intent intent = new Intent(this, MultipleAccountActivity.class);
        intent.setAction("account_detail");
        intent.putExtra("ACCOUNT_MODEL", account);
        startActivity(intent);
    }

    public void refreshPrimaryAccount() {
        Fragment home = getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getSimpleName());
        if (home != null) {
            home.onResume();
        }
    }

    private void refreshSettings() {
        Fragment settings = getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getSimpleName());
        if (settings != null) {
            settings.onResume();
        }
    }

    @Override
    public void onLimitSaved() {
        refreshSettings();
    }

    @Override
    public void onAddressSaved() {
        refreshSettings();
    }

    @Override
    public void onEmailSaved() {
        refreshSettings();
    }

    @Override
    public void onNameSaved() {
        refreshSettings();
    }

    @Override
    public void onCancel() {
        openAccounts("add_account");
    }

    @Override
    public void routeUrl(String code, boolean fromLink) {
        Intent intent = new Intent(this, TransactionActivity.class);
        intent.putExtra("flow_type", Integer.parseInt(code));
        startActivity(intent);
    }

    @Override
    public void routeExternalUrl(String code, boolean fromLink) {
        routeUrl(code, fromLink);
    }

    @Override
    public void setProgressVisible(boolean fromLink) {
        routeUrl("103", fromLink);
    }

    @Override
    public void showMessage(boolean fromLink, String message) {
        startActivity(new Intent(this, UtilityActivity.class));
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            drawer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
