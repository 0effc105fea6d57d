/*
 * Runs the account-management screens: picking a bank to add, listing and managing linked
 * accounts, account detail, PIN change and set-PIN steps, and handling results returned by the UPI
 * registration and change-PIN activities. Screens are fragments stacked in R.id.container, each
 * tagged with the back-stack count at the moment it is added, so getCurrentFragment finds the top
 * one by looking up the tag count minus one. onBackPressed, the title and the search action all
 * depend on that lookup. Network work goes through AccountManager2, which reports back through the
 * AccountCallbacks methods here. Account verification runs a 60-second countdown dialog and counts
 * attempts in validationAttempts. Persistent account data lives in SessionManager, and
 * saveAccountPrefs copies one chosen account into individual keys there.
 */
package in.lantalor.weltelio.views.accounts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.api.PaymentRequestBuilder;
import in.lantalor.weltelio.core.security.EncryptionRouter;
import in.lantalor.weltelio.c.ConfigRefresher;
import in.lantalor.weltelio.db.BankModel;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.ProgressFragment;
import in.lantalor.weltelio.views.WebViewFragment;
import in.lantalor.weltelio.views.accounts.fragments.AccountDetailFragment;
import in.lantalor.weltelio.views.accounts.fragments.AccountListFragment;
import in.lantalor.weltelio.views.accounts.fragments.BankListFragment;
import in.lantalor.weltelio.views.accounts.fragments.CardBackDialog;
import in.lantalor.weltelio.views.accounts.fragments.MmidFragment;
import in.lantalor.weltelio.views.accounts.fragments.TransactionLimitDialog;
import in.lantalor.weltelio.views.core.BaseActivity;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.core.fragments.ChangeMpinFragment;
import in.lantalor.weltelio.views.core.fragments.MpinChangeFragment;
import in.lantalor.weltelio.views.core.fragments.MpinMigrationFragment;
import in.lantalor.weltelio.views.flow.FlowCallback;
import in.lantalor.weltelio.views.flow.FlowMessageHandler;
import in.lantalor.weltelio.views.flow.MigrationFragment;
import in.lantalor.weltelio.views.flow.MpinMigrateStatusDialog;
import in.lantalor.weltelio.views.registration.fragments.PrivacyPolicyDialog;
import in.lantalor.weltelio.views.settings.TransactionLimit;
import in.lantalor.weltelio.views.upi.HdfcRegistrationActivity;
import in.lantalor.weltelio.views.upi.IndusRegistrationActivity;
import in.lantalor.weltelio.views.upi.UpiLauncher;
import in.lantalor.weltelio.views.upi.UpiResponseMessages;
import in.lantalor.weltelio.views.upi.UpiTransactionManager;
import in.lantalor.weltelio.views.widgets.WeltelioTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The presenter, the PIN-migration fragments and the registration fragments call back into this
 * activity through the three implemented interfaces. Results from launched activities return
 * through onActivityResult.
 */
public class MultipleAccountActivity extends BaseActivity implements AccountCallbacks, MpinMigrationFragment.MpinMigrationListener, MigrationFragment.MigrationListener {

    /**
     * The search bar row. showSearch shows it, while hideSearch and setSearchMenuVisible collapse
     * it again.
     */
    private View searchContainer;
    private EditText searchView;
    private ImageView searchClear;

    /**
     * Stays null until onCreateOptionsMenu runs, so every method that touches the search action
     * checks it for null first.
     */
    private Menu optionsMenu;
    private FrameLayout overlayFrame;
    /**
     * Static, so one value is shared by all instances. While true, onBackPressed does nothing.
     * showProgress and MpinMigrationCallback set it; hideProgress and onAccountMigrate clear it.
     */
    public static boolean overlayVisible;
    /**
     * Built in onCreate with this activity as both the context and the callback receiver. It must
     * exist before processIntents runs, because several intent actions call it straight away.
     */
    private AccountManager2 accountPresenter;

    /**
     * Taken from the "source" intent extra and passed to AccountListFragment when updateMpinStatus
     * rebuilds the list.
     */
    private String source;
    /**
     * The account being added. It survives recreation through onSaveInstanceState, is replaced in
     * setUpiEnabled, and syncPendingAccount writes it to prefs.
     */
    private BankAccount newAccount;
    /**
     * Counts finished verification countdowns. At 2 the flow stops re-validating and fetches the
     * account instead. The skip button sets it to 1.
     */
    private int validationAttempts;
    /**
     * Set from the change-PIN token reply and passed to saveMpinChange when the UPI result comes
     * back.
     */
    private String transactionUuid;
    /**
     * Holds the latest verification countdown, so the skip button and onDestroy can cancel it.
     */
    private CountDownTimer validationTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overlay frame is looked up before anything can call showProgress or hideProgress,
        // because both dereference it.
        setContentView(R.layout.activity_multi_account);
        overlayFrame = (FrameLayout) findViewById(R.id.overlay_progress_frame);
        setupToolbar();
        searchContainer = findViewById(R.id.search_container);
        searchView = (EditText) findViewById(R.id.search_view);
        searchClear = (ImageView) findViewById(R.id.search_clear);

        // optionsMenu is still null here, so this call only collapses the search bar row.
        setSearchMenuVisible(false);
        accountPresenter = AccountManager2.getInstance(this, this);
        // Intent handling may push the first fragment. newAccount is assigned only afterwards,
        // further down.
        processIntents();
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit re-filters the current fragment. Emptying the field takes the
                // clearSearch branch in filterAccounts.
                filterAccounts(editable.toString());
            }
        });

        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSearch();
                // hideSearch has already emptied the field. Passing null here also takes the
                // clearSearch branch, so the list drops any filter.
                filterAccounts(null);
            }
        });
        // A restored instance gets back the in-progress account. A fresh start gets an empty
        // BankAccount.
        newAccount = savedInstanceState != null ? (BankAccount) savedInstanceState.getSerializable("state_new_account") : new BankAccount();
    }

    private void processIntents() {
        Intent intent = getIntent();
        if (intent == null) return;
        String action = intent.getAction();
        // When the intent has no action, the "SETTINGS_TYPE" extra chooses the starting screen
        // instead.
        if (TextUtils.isEmpty(action)) action = intent.getStringExtra("SETTINGS_TYPE");

        switch (action) {
            // Opens the bank list so the user can add an account.
            case "add_account":
                closeAccounts();
                break;
            case "manage_account":
                showManageAccounts();
                break;
            case "account_detail":
                // The "account_detail", "CHANGE_MPIN" and "SET_HDFC_MPIN" cases all read the
                // account from the serializable "ACCOUNT_MODEL" extra.
                BankAccount bankAccount = (BankAccount) intent.getSerializableExtra("ACCOUNT_MODEL");
                showAccountDetail(bankAccount);
                break;
            case "CHANGE_MPIN":
                BankAccount account = (BankAccount) intent.getSerializableExtra("ACCOUNT_MODEL");
                onAccountActionSelected(account);
                break;
            case "SET_HDFC_MPIN":
                BankAccount hdfcAccount = (BankAccount) intent.getSerializableExtra("ACCOUNT_MODEL");
                startHdfcSetMpin(hdfcAccount);
                break;
            default:
                break;
        }
        // source is read after the switch. It is only used later, when updateMpinStatus shows the
        // account list.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            source = bundle.getString("source");
    }

    @Override
    public void onBackPressed() {
        // While the progress overlay is up, back presses are swallowed.
        if (overlayVisible) return;
        // With one entry left, popping would leave an empty container, so the activity closes
        // instead.
        if (getBackStackCount() == 1) finish();
        else {
            if (getCurrentFragment() instanceof ChangeMpinFragment) {
                ChangeMpinFragment fragment = (ChangeMpinFragment) getCurrentFragment();
                // The fragment handles back itself, moving to its previous page. The stack is
                // popped only when it reports true.
                boolean success = fragment.goToPreviousPage();
                if (success) {
                    setToolbarTitle(getString(R.string.manage_account));
                    setSearchMenuVisible(true);
                    super.onBackPressed();
                }
            } else if (getCurrentFragment() instanceof WebViewFragment) {
                setToolbarTitle(getString(R.string.add_account));
                setSearchMenuVisible(false);
                super.onBackPressed();
            } else if (getCurrentFragment() instanceof MpinMigrationFragment) {
                // Two entries means a list lies beneath, so the stack pops back to
                // manage-accounts. A deeper stack closes the whole activity.
                if (getBackStackCount() == 2) {
                    setToolbarTitle(getString(R.string.manage_account));
                    setSearchMenuVisible(true);
                    super.onBackPressed();
                } else finish();
            } else if (getCurrentFragment() instanceof MigrationFragment) {
                // back press is ignored on this screen
            } else if (getCurrentFragment() instanceof MpinChangeFragment) {
                MpinChangeFragment fragment = (MpinChangeFragment) getCurrentFragment();
                // The same pattern as ChangeMpinFragment: the stack is popped only when the
                // fragment reports it has no earlier page to return to.
                boolean success = fragment.handleBack();
                if (success) {
                    setToolbarTitle(getString(R.string.set_mpin));
                    setSearchMenuVisible(true);
                    super.onBackPressed();
                }
            } else if (getCurrentFragment() instanceof MmidFragment) {
                setToolbarTitle(getString(R.string.add_account));
                setSearchMenuVisible(false);
                super.onBackPressed();
            } else {
                // Any other screen returns to the manage-accounts title with search enabled.
                setToolbarTitle(getString(R.string.manage_account));
                setSearchMenuVisible(true);
                super.onBackPressed();
                // The check runs after the pop, so it sees the newly exposed fragment, and
                // onResume is called by hand so the account list can refresh.
                if (getCurrentFragment() instanceof AccountListFragment) {
                    getCurrentFragment().onResume();
                }
            }
        }
    }

    public void showManageAccounts() {
        // The account list itself arrives later through the presenter's callbacks. This call only
        // starts the fetch and adjusts the search action.
        accountPresenter.fetchAccounts(true);
        setSearchMenuVisible(true);
    }

    @Override
    public void openAccount(BankAccount bankAccount) {
        // The presenter always records the chosen primary account. Accounts that have a VPA also
        // start the UPI-side update.
        accountPresenter.setPrimaryAccount(bankAccount);
        if (bankAccount.isVpaAvailable())
            UpiLauncher.getInstance(MultipleAccountActivity.this).startUpdateAccount(bankAccount);
    }

    @Override
    public void updateMpinStatus(String virtualAddress, boolean status) {
        // false closes the screen. true rebuilds the list from BankUtils.getActiveAccounts with
        // the stored source. The progress overlay is hidden in both cases.
        if (!status) {
            finish();
        } else {
            showAccountList(BankUtils.getActiveAccounts(MultipleAccountActivity.this), source);
        }
        hideProgress();
    }

    @Override
    public void closeAccounts() {
        // Pushes the bank picker and switches the title to add-account.
        showFragment(new BankListFragment(), true, null);
        setToolbarTitle(getString(R.string.add_account));
        setSearchMenuVisible(false);
    }

    @Override
    public void requestBalance(BankAccount account) {
        // The presenter fetch always starts. For accounts with a VPA, the overlay is hidden and
        // UPI removal is launched.
        accountPresenter.fetchAccount(account.getBankId());
        if (account.isVpaAvailable()) {
            hideProgress();
            UpiLauncher.getInstance(MultipleAccountActivity.this).startRemoveAccount(account);
        }
    }

    @Override
    public void addBank(BankModel bankModel) {
        // Partner banks without UPI are added directly, except for the one symbol checked, which
        // first asks for a customer id. UPI banks go to registration. All others go to MMID entry.
        if (bankModel.isPartner() && !bankModel.isUpiEnabled()) {
            if ("CSB".equals(bankModel.getBankSymbol()))
                showCustomerIdDialog(bankModel);
            else
                accountPresenter.addBank(bankModel, "");
        } else if (bankModel.isUpiEnabled()) {
            startHdfcRegistration(bankModel);
        } else {
            setSearchMenuVisible(true);
            MmidFragment fragment = MmidFragment.newInstance(bankModel);
            showFragment(fragment, true, null);
        }
    }

    @Override
    public void reportBankError(BankModel bankModel, String mmid) {
        // If a put fails, the exception is only logged and the partly filled object is still sent.
        // The false flag is the difference from sendEvent, which passes true.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bank_symbol", bankModel.getBankSymbol());
            jsonObject.put("mmid", mmid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accountPresenter.updateAccountDetails(jsonObject, false);
    }

    @Override
    public void selectBank(String bankId, String message) {
        // showSnackbar pops the screen once the message is dismissed.
        BankUtils.removeAccount(this, bankId);
        showSnackbar(message);
    }

    @Override
    public void linkVpaWithMpin(String dailyLimit, String monthlyLimit, BankAccount account, String message) {
        ArrayList<BankAccount> accounts = SessionManager.getInstance(this).getAccounts();
        // Every stored account whose bank id matches gets the new limits, and then the whole list
        // is saved back.
        for (BankAccount account1 : accounts) {
            if (TextUtils.equals(account1.getBankId(), account.getBankId())) {
                account1.setUserDefinedDailyLimit(dailyLimit);
                account1.setUserDefinedMonthlyLimit(monthlyLimit);
            }
        }
        SessionManager.getInstance(this).saveAccounts(accounts);
        try {
            // message must be JSON with a "message" key. Otherwise the exception is logged and no
            // snackbar appears. Unlike showSnackbar, dismissal here does not navigate back.
            JSONObject jsonObject = new JSONObject(message);
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), jsonObject.getString("message") + ".", Snackbar.LENGTH_SHORT);
            View snackView = snackbar.getView();
            TextView tv = (TextView) snackView.findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void linkVpa(String dailyLimit, String monthlyLimit, BankAccount account) {
        accountPresenter.updateTransactionLimits(dailyLimit, monthlyLimit, account);
    }


    @Override
    public void changePrimaryAccount(BankAccount bankAccount, String message) {
        // The chosen account's fields go to the single-account prefs before the stored list is
        // rewritten.
        saveAccountPrefs(this, bankAccount);
        ArrayList<BankAccount> bankAccounts = SessionManager.getInstance(this).getAccounts();
        // Stays "" when no other account was primary, for example when the chosen account already
        // was. Otherwise it holds that account's bank name for tracking.
        String previousPrimaryBank = "";
        for (BankAccount account : bankAccounts) {
            // Accounts are matched by bank id, so exactly the matching entries become primary and
            // every other entry is cleared.
            if (TextUtils.equals(account.getBankId(), bankAccount.getBankId())) {
                account.setPrimary(true);
            } else {
                if (account.isPrimary()) previousPrimaryBank = account.getBankName();
                account.setPrimary(false);
            }
        }
        SessionManager.getInstance(this).saveAccounts(bankAccounts);
        // After the switch, the config is refreshed, bank data is cleared, one stored string is
        // reset to "" and one flag is set. Then the snackbar pops the screen on dismissal and the
        // change is tracked.
        new ConfigRefresher().refreshIfNeeded(MultipleAccountActivity.this, true);
        BankUtils.clearBankData(this);
        SessionManager.getInstance(this).putString("^8wgp80$192gtrw!", "");
        showSnackbar(message);
        SessionManager.getInstance(this).putBoolean("gj29Dm79w*&f403gKdg", true);
        AccountTracker.getInstance(this).trackPrimaryBankChanged(bankAccount, previousPrimaryBank);
    }

    @Override
    public void sendEvent(JSONObject jsonObject, String bankSymbol) {
        try {
            // The bank symbol is added to the caller's object in place. A put failure is only
            // logged.
            jsonObject.put("bank_symbol", bankSymbol);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accountPresenter.updateAccountDetails(jsonObject, true);
    }

    @Override
    public void setUpiEnabled(final String accountId, boolean isVpaAvailable) {
        // The account is rebuilt from the session using accountId, and it replaces whatever
        // newAccount held before.
        newAccount = SessionManager.getInstance(this).applyAccountResponse(accountId);
        if (isVpaAvailable) {
            // syncPendingAccount acts only while the pending flag is set, and clearing the flag
            // right after means the add is saved and tracked once.
            syncPendingAccount();
            SessionManager.getInstance(this).putBoolean("jnnVvxsu_nskvtyb", false);
            accountPresenter.fetchAccounts(new ResultCallback<String>() {
                @Override
                public void onResult(String device) {
                    SessionManager.getInstance(MultipleAccountActivity.this).saveAccountDetailsFromJson(device);
                    // accountId is handed on as the dialog message. showErrorAndExit parses it as
                    // JSON and finishes at once when it isn't JSON.
                    showErrorAndExit(accountId);
                }
            });
        } else accountPresenter.sendVerificationCode(newAccount.getBankId());
    }

    @Override
    public void renameAccount(String message, String emailRequest) {
        // Example: {"status":"pending","verification_id":"v1"} parses to status 1 with id "v1".
        // Status 1 opens the countdown dialog, and emailRequest is passed through as the bank id.
        ValidationResult result = new ValidationResult(message, "").parseResponse();
        int status = result.getStatusCode();
        String verificationId = result.getVerificationId();
        switch (status) {
            // Success saves and tracks the pending account if one is flagged, then shows the
            // server message and closes.
            case 0:
                syncPendingAccount();
                SessionManager.getInstance(this).putBoolean("jnnVvxsu_nskvtyb", false);
                showErrorAndExit(message);
                break;
            case 1:
                showValidatePendingDialog(verificationId, emailRequest);
                break;
            case 2:
                Toast.makeText(MultipleAccountActivity.this, getString(R.string.transaction_failed), Toast.LENGTH_SHORT).show();
                // On failure, a toast is shown and the account is re-fetched by the same id.
                accountPresenter.fetchAccount(emailRequest);
                break;
            default:
                break;
        }
    }

    @Override
    public void showMessage(String message, String emailRequest) {
        // Same mapping as renameAccount, but a pending reply arriving after the second countdown
        // (validationAttempts == 2) skips the dialog and fetches the account.
        ValidationResult result = new ValidationResult(message, "").parseResponse();
        int status = result.getStatusCode();
        String verificationId = result.getVerificationId();
        switch (status) {
            case 0:
                syncPendingAccount();
                SessionManager.getInstance(this).putBoolean("jnnVvxsu_nskvtyb", false);
                showErrorAndExit(message);
                break;
            case 1:
                if (validationAttempts == 2) {
                    accountPresenter.fetchAccount(emailRequest);
                } else showValidatePendingDialog(verificationId, emailRequest);
                break;
            case 2:
                Toast.makeText(MultipleAccountActivity.this, getString(R.string.account_validation_failed), Toast.LENGTH_SHORT).show();
                accountPresenter.fetchAccount(emailRequest);
                break;
            default:
                break;
        }
    }

    @Override
    public void removeBank(String symbol) {
        // Made non-cancelable, so the dialog can only be closed through its own buttons.
        PrivacyPolicyDialog termsDialogFragment = PrivacyPolicyDialog.newInstance(symbol);
        termsDialogFragment.setCancelable(false);
        termsDialogFragment.show(getSupportFragmentManager(), "HdfcTermsDialogFragmentc");
    }

    private void startHdfcRegistration(BankModel bankModel) {
        Bundle extras = new Bundle();
        extras.putSerializable("bankModel", bankModel);
        // "registration" is used only when no VPA account is counted and no virtual address is
        // stored. Otherwise the bank is added to an existing UPI profile.
        if (BankUtils.getVpaAccountCount(this) <= 0 && !hasUpiAccount())
            extras.putSerializable("action", "registration");
        else extras.putSerializable("action", "add_bank");
        // The registration activity is chosen by the model's UPI bank code. Request code 100
        // routes the reply to handleRegistrationResult.
        Intent intent = new Intent(MultipleAccountActivity.this, "indusind".equalsIgnoreCase(bankModel.getUpiBankCode()) ? IndusRegistrationActivity.class : HdfcRegistrationActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, 100);
    }

    private boolean hasUpiAccount() {
        // Reads the key that saveAccountPrefs writes the virtual address under. Empty or "NA"
        // means no UPI account.
        return !TextUtils.isEmpty(SessionManager.getInstance(this).getString("al%^s4uHsG7csKar!")) && !"NA".equalsIgnoreCase(SessionManager.getInstance(this).getString("al%^s4uHsG7csKar!"));
    }

    public void startSetMpin(BankAccount account) {
        Bundle extras = new Bundle();
        extras.putSerializable("bankModel", account);
        extras.putSerializable("action", "set_mpin");
        // UpiLauncher.provider picks which of the two registration activities to start from these
        // extras.
        Intent intent = new Intent(MultipleAccountActivity.this, UpiLauncher.provider(this, extras, HdfcRegistrationActivity.class, IndusRegistrationActivity.class));
        intent.putExtras(extras);
        startActivityForResult(intent, 112);
    }

    private void showAccountDetail(BankAccount account) {
        // Pushes the detail screen with 0 as its second argument and uses the bank name as the
        // title.
        AccountDetailFragment fragment = AccountDetailFragment.newInstance(account, 0);
        showFragment(fragment, true, null);
        setToolbarTitle(account.getBankName());
    }

    private void requestUpiToken(final BankAccount account) {
        // Asks for a change-PIN transaction. A success reply launches the UPI change flow. An
        // error code shows an error dialog.
        UpiTransactionManager.getInstance(this).changeMpin(account, new ResultCallback<String>() {
            @Override
            public void onResult(String message) {
                storeTransactionUuid(message, account);
            }

            @Override
            public void onResultCode(String message, int statusCode) {
                super.onResultCode(message, statusCode);
                CoreUtils.showErrorDialog(MultipleAccountActivity.this, message);
            }
        });
    }

    private void storeTransactionUuid(String message, BankAccount account) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // optString yields "" when the key is missing, and that value is still passed on. A
            // reply that isn't JSON is only logged, and nothing is launched.
            transactionUuid = jsonObject.optString("transaction_uuid");
            UpiLauncher.getInstance(MultipleAccountActivity.this).startChangeMpin(account.getVpaAccountId(), transactionUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleUpiResult(Bundle data) {
        String status = data.getString("status");
        if ("S".equalsIgnoreCase(status)) {
            // statusDesc is passed as a response code and mapped to display text by
            // showInfoDialog.
            showInfoDialog(this, data.getString("statusDesc"), "");
        } else {
            showInfoDialog(this, data.getString("statusDesc"), "");
        }
        // The outcome is saved against the uuid from the token step. Cancellations built by
        // cancelChangeMpin are saved the same way.
        UpiTransactionManager.getInstance(this).saveMpinChange(transactionUuid, data, new ResultCallback<String>() {
            @Override
            public void onResult(String message) {

            }

            @Override
            public void onResultCode(String message, int statusCode) {
                super.onResultCode(message, statusCode);
                CoreUtils.showErrorDialog(MultipleAccountActivity.this, message);
            }
        });
    }

    private void showInfoDialog(Context context, String msgcode, String msgTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppBaseDialogTheme));
        // msgcode goes through UpiResponseMessages, so callers pass a status description or code
        // rather than final text. Callers here pass an empty title.
        builder.setMessage(UpiResponseMessages.getResponseMessage(msgcode)).setTitle(msgTitle).setIcon(R.drawable.ic_action_action_info_outline).setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the registration result. 111 is change PIN, and a cancel on it becomes a
        // synthetic result. 113 and 114 are PSP replies. Anything else, or a missing data intent,
        // is ignored.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            handleRegistrationResult(data);
        } else if (requestCode == 111 && resultCode == RESULT_OK && data != null) {
            handleUpiResult(data.getExtras());
        } else if ((requestCode == 113 || requestCode == 114) && resultCode == RESULT_OK && data != null) {
            readPspResponse(data.getExtras());
        } else if (requestCode == 111 && resultCode == RESULT_CANCELED) {
            cancelChangeMpin();
        }
    }

    /**
     * Reads the PSP reference, status and additional fields from the returned extras into local
     * variables.
     */
    private void readPspResponse(Bundle extras) {
        String pspRefNo;
        String status;
        String statusDesc;
        String add1;
        String add2;
        String add3;
        String add4;
        String add5;
        String add6;
        String add7;
        String add8;
        String add9;
        String add10;
        pspRefNo = extras.getString("pspRefNo");
        status = extras.getString("status");
        statusDesc = extras.getString("statusDesc");
        add1 = extras.getString("add1");
        add2 = extras.getString("add2");
        add3 = extras.getString("add3");
        add4 = extras.getString("add4");
        add5 = extras.getString("add5");
        add6 = extras.getString("add6");
        add7 = extras.getString("add7");
        add8 = extras.getString("add8");
        add9 = extras.getString("add9");
        add10 = extras.getString("add10");
    }

    private void cancelChangeMpin() {
        // Builds the same keys a real change-PIN result carries, with "NA" reference ids, so the
        // cancellation is shown and saved through handleUpiResult.
        Bundle bundle = new Bundle();
        bundle.putString("status", "Cancelled");
        bundle.putString("statusDesc", getString(R.string.change_mpin_cancelled));
        bundle.putString("regRefId", "NA");
        bundle.putString("indusTxnId", "NA");
        handleUpiResult(bundle);
    }

    private void handleRegistrationResult(Intent data) {
        Bundle extra = data.getExtras();
        // Every field comes from the registration activity's extras. Booleans default to false
        // when absent.
        String mobileNo = extra.getString("mobileNo");
        String virtualAddress = extra.getString("virtualAddress");
        String status = extra.getString("status");
        String accountNumber = extra.getString("accountNumber");
        String vpaAccountId = extra.getString("accountId");
        String ifsc = extra.getString("ifsc");
        String bankName = extra.getString("bank_name");
        String bankCode = extra.getString("bank_code");
        String bankSymbol = extra.getString("bank_symbol");
        boolean upiMpinStatus = extra.getBoolean("pin_status");
        boolean authVpaTxn = extra.getBoolean("auth_vpa_txn");
        String vpaAccountDetails = extra.getString("extra_accounts");
        if ("S".equals(status)) {
            // A success without a usable virtual address (null or "NA") sends nothing.
            if (!"NA".equals(virtualAddress) && virtualAddress != null) {
                try {
                    JSONObject accountDetails = new JSONObject();
                    JSONObject object = new JSONObject();
                    accountDetails.put("virtual_address", virtualAddress);
                    accountDetails.put("account_number", accountNumber);
                    accountDetails.put("ifsc_code", ifsc);
                    accountDetails.put("bank_symbol", bankSymbol);
                    accountDetails.put("vpa_account_id", vpaAccountId);
                    accountDetails.put("vpa_available", true);
                    accountDetails.put("upi_mpin_status", upiMpinStatus);
                    accountDetails.put("vpa_skip_status", false);
                    accountDetails.put("auth_vpa_txn", authVpaTxn);
                    object.put("account_details", accountDetails);
                    // extra_accounts must be a JSON array string. A malformed value throws, the
                    // exception is logged, and updateDetails is never called.
                    if (!TextUtils.isEmpty(vpaAccountDetails))
                        object.put("vpa_account_details", new JSONArray(vpaAccountDetails));
                    else
                        object.put("vpa_account_details", "");
                    // The auth flag is stored before the update is sent, so it is saved even if
                    // the presenter later fails.
                    SessionManager.getInstance(this).putBoolean("403*&fks5!@#$jgb25$", authVpaTxn);
                    accountPresenter.updateDetails(object, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // "C" means the user skipped the VPA. The presenter is told, and the two flags are set
            // accordingly. Any other non-success status does nothing.
            if ("C".equals(status)) {
                accountPresenter.skipVpa();
                SessionManager.getInstance(this).putBoolean("*&fksjgb40325!@#$", true);
                SessionManager.getInstance(this).putBoolean("403*&fks5!@#$jgb25$", false);
            }
        }
    }

    @Override
    public void showAddAccount() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putSerializable("state_new_account", newAccount);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onFinish from firing, and onFinish would otherwise call the presenter
        // after the activity is gone.
        if (validationTimer != null) validationTimer.cancel();
        super.onDestroy();
    }

    public void showCustomerIdDialog(final BankModel bankModel) {
        final Dialog dialog = new Dialog(this);
        // The keyboard opens with the dialog so the id can be typed straight away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_customer_id);
        final EditText email = (EditText) dialog.findViewById(R.id.user_email);
        final TextView done = (TextView) dialog.findViewById(R.id.done);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is stored and used as entered, so an empty field still goes to addBank.
                // It uses the same key saveAccountPrefs fills for this bank symbol.
                String customerId = email.getText().toString();
                SessionManager.getInstance(MultipleAccountActivity.this).putString("uni92kklx42323b", customerId);
                accountPresenter.addBank(bankModel, customerId);
                dialog.cancel();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void syncPendingAccount() {
        // Only while the pending-add flag is set, newAccount is written to prefs, the config is
        // refreshed, and the add is tracked. Callers clear the flag straight after.
        if (SessionManager.getInstance(this).getBoolean("jnnVvxsu_nskvtyb")) {
            saveAccountPrefs(this, newAccount);
            new ConfigRefresher().refreshIfNeeded(MultipleAccountActivity.this, true);
            AccountTracker.getInstance(this).trackAccountAdded(newAccount);
        }
    }

    private void showValidatePendingDialog(final String verificationId, final String bankId) {
        View view = getLayoutInflater().inflate(R.layout.account_validate_pending_dialog, null);
        WeltelioTextView title = (WeltelioTextView) view.findViewById(R.id.title);
        WeltelioTextView content = (WeltelioTextView) view.findViewById(R.id.message);
        WeltelioTextView button = (WeltelioTextView) view.findViewById(R.id.button);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MultipleAccountActivity.this);
        // Not cancelable, so the dialog closes only through the skip button or the countdown
        // ending.
        builder.setCancelable(false);
        builder.setView(view);
        title.setText(R.string.verfication_error);
        button.setText(R.string.skip_add_bank_later);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping stops the countdown and fetches the account at once. Setting
                // validationAttempts to 1 means the next countdown that finishes reaches 2 and
                // fetches instead of validating.
                dialog.cancel();
                if (validationTimer != null) validationTimer.cancel();
                validationAttempts = 1;
                accountPresenter.fetchAccount(bankId);
            }
        });

        if (!dialog.isShowing())
            dialog.show();
        // The timer writes the remaining seconds into the dialog's message view.
        startCountdown(content, dialog, verificationId, bankId);
    }

    private void startCountdown(final WeltelioTextView statusText, final android.support.v7.app.AlertDialog dialog, final String verificationId, final String bankId) {
        // 60 seconds with a tick every second. A new timer replaces the field, and only that
        // latest timer is cancelled by skip or onDestroy.
        validationTimer = new CountDownTimer(60000L, 1000) {
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, modulo 60. For example, 45300 ms left shows 45.
                int sec = (int) ((millisUntilFinished / 1000) % 60);
                statusText.setText(getString(R.string.verification_pending_dialog_message, String.valueOf(sec)));
            }

            public void onFinish() {
                // Trace: the first timeout takes attempts from 0 to 1 and re-validates with the
                // verification id. A second pending dialog that times out takes it to 2, and the
                // account is fetched instead.
                validationAttempts++;
                if (dialog.isShowing())
                    dialog.cancel();
                if (validationAttempts == 2) {
                    accountPresenter.fetchAccount(bankId);
                } else {
                    accountPresenter.validateTransaction(bankId, verificationId);
                }
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_transaction, menu);
        // Stored so that later setSearchMenuVisible, showSearch and hideSearch calls can reach the
        // search item.
        optionsMenu = menu;
        menu.findItem(R.id.action_search).setVisible(false);
        searchContainer.setVisibility(View.GONE);
        // setSearchMenuVisible(false) shows the search action, so on the bank picker the action
        // appears once the menu exists.
        if (getCurrentFragment() instanceof BankListFragment) {
            setSearchMenuVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean returnVal = true;

        switch (id) {
            // The toolbar's up arrow goes through the same back handling as the system back key.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_search:
                showSearch();
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }

        return returnVal;
    }

    public void setSearchMenuVisible(boolean visible) {
        // Passing true hides the search action and passing false shows it. Either way, the search
        // bar row is collapsed.
        if (visible) {
            if (optionsMenu != null) optionsMenu.findItem(R.id.action_search).setVisible(false);
        } else {
            if (optionsMenu != null) optionsMenu.findItem(R.id.action_search).setVisible(true);
        }
        if (searchContainer != null) searchContainer.setVisibility(View.GONE);
    }

    public void showSearch() {
        // While the bar is open, the action icon is hidden.
        if (optionsMenu != null) optionsMenu.findItem(R.id.action_search).setVisible(false);
        searchContainer.setVisibility(View.VISIBLE);
        searchView.requestFocus();

        // Simulate a tap on the search field so the soft keyboard opens.
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchView.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0
                ));
                searchView.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0
                ));
            }
        }, 100);
    }

    public void hideSearch() {
        if (optionsMenu != null) optionsMenu.findItem(R.id.action_search).setVisible(true);
        searchContainer.setVisibility(View.GONE);
        // Clearing the text fires afterTextChanged with "", which clears the fragment's filter.
        searchView.setText("");
        CoreUtils.hideKeyboard(this, searchView);
    }

    private void filterAccounts(String query) {
        // Only fragments implementing FlowCallback take part. Null or empty text clears the
        // filter, and anything else is applied as the query.
        if (getCurrentFragment() instanceof FlowCallback) {
            FlowCallback flowCallback = (FlowCallback) getCurrentFragment();
            if (!TextUtils.isEmpty(query)) {
                flowCallback.applySearch(query);
            } else {
                flowCallback.clearSearch();
            }
        }
    }

    private void showErrorAndExit(String message) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(new ContextThemeWrapper(MultipleAccountActivity.this, R.style.popup_theme));
        try {
            // The text must be JSON with a "message" key, and the OK button closes the activity.
            // When that parse fails, the activity is finished right away.
            JSONObject jsonObject = new JSONObject(message);
            builder.setMessage(jsonObject.getString("message"))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }

        // Not cancelable, so only OK dismisses the dialog.
        builder.setCancelable(false).create().show();
    }

    private void showSnackbar(String message) {
        try {
            // On a parse failure or a missing "message" key, nothing is shown and no back
            // navigation happens.
            JSONObject jsonObject = new JSONObject(message);
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), jsonObject.getString("message") + ".", Snackbar.LENGTH_SHORT);
            View snackView = snackbar.getView();
            TextView tv = (TextView) snackView.findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);
            snackbar.show();
            // When the snackbar is dismissed, onBackPressed pops the current screen. selectBank
            // and changePrimaryAccount rely on this to leave their screens.
            snackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int i) {
                    super.onDismissed(snackbar, i);
                    onBackPressed();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void openBankWalkthrough(String bankSymbol) {
        final String lang = SessionManager.getInstance(this).getString("change_language");
        setSearchMenuVisible(true);
        WebViewFragment fragment = new WebViewFragment();
        Bundle extras = new Bundle();
        // Two symbols get fixed pages. Every other symbol gets a walkthrough page built from the
        // lowercased symbol and the stored language setting.
        if ("FEDBANK".equals(bankSymbol)) {
            extras.putString("url", "https://mobilewallet.partnerbank.example/CommonIntegrationApis/webengine/index");
        } else if ("INDUSIND".equals(bankSymbol)) {
            // The stored mobile number is encrypted through EncryptionRouter before it goes into
            // the query string.
            String mobile = EncryptionRouter.getInstance().encryptIndusInd(SessionManager.getInstance(this).getString("pQbybbQ7ss"));
            extras.putString("url", "http://203.0.113.10:9088/PartnerWebServices/Wallet?mobileNum=" + mobile);
        } else {
            extras.putString("url", "https://app.example/walkthroughs/" + bankSymbol.toLowerCase() + "/mmid.html?language=" + lang);
        }
        // shouldOverride true is passed to WebViewFragment with the URL.
        extras.putBoolean("shouldOverride", true);
        fragment.setArguments(extras);
        showFragment(fragment, true, null);
    }

    public void openBankWebsite(String bankSymbol) {
        final String lang = SessionManager.getInstance(this).getString("change_language");
        setSearchMenuVisible(true);
        WebViewFragment fragment = new WebViewFragment();
        Bundle extras = new Bundle();
        // Builds the same three URL choices as openBankWalkthrough.
        if ("FEDBANK".equals(bankSymbol)) {
            extras.putString("url", "https://mobilewallet.partnerbank.example/CommonIntegrationApis/webengine/index");
        } else if ("INDUSIND".equals(bankSymbol)) {
            String mobile = EncryptionRouter.getInstance().encryptIndusInd(SessionManager.getInstance(this).getString("pQbybbQ7ss"));
            extras.putString("url", "http://203.0.113.10:9088/PartnerWebServices/Wallet?mobileNum=" + mobile);
        } else {
            extras.putString("url", "https://app.example/walkthroughs/" + bankSymbol.toLowerCase() + "/mmid.html?language=" + lang);
        }
        extras.putBoolean("shouldOverride", true);
        fragment.setArguments(extras);
        showFragment(fragment, true, null);
    }

    /**
     * Unlike the two bank-page helpers, the caller supplies the URL and the override flag, and the
     * search action is left as it is.
     */
    public void openWebPage(String url, boolean override) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle extras = new Bundle();
        extras.putString("url", url);
        extras.putBoolean("shouldOverride", override);
        fragment.setArguments(extras);
        showFragment(fragment, true, null);

    }

    private void startHdfcSetMpin(BankAccount account) {
        // Only the one symbol checked opens the set-PIN flow. A null account, a null symbol or any
        // other symbol does nothing.
        if (account != null) {
            String bankSymbol = account.getBankSymbol();
            if (bankSymbol != null) {
                switch (bankSymbol) {
                    case "HDFC":
                        openSetMpinFlow(account);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void onAccountActionSelected(BankAccount account) {
        // One symbol opens the bank's web page. Every other symbol goes to the account settings. A
        // null account or symbol does nothing.
        if (account != null) {
            String bankSymbol = account.getBankSymbol();
            if (bankSymbol != null) {
                switch (bankSymbol) {
                    case "INDUSIND":
                        openBankWebsite(bankSymbol);
                        break;
                    default:
                        showAccountSettings(account);
                        break;
                }
            }
        }
    }

    public void showAccountSettings(BankAccount account) {
        // Accounts without a VPA change the PIN in-app, with a title built from
        // BankUtils.getPinLabel. VPA accounts first fetch a UPI token.
        if (!account.isVpaAvailable()) {
            ChangeMpinFragment fragment = ChangeMpinFragment.newInstance(account);
            setToolbarTitle("Change " + BankUtils.getPinLabel(this));
            showFragment(fragment, true, null);
        } else {
            requestUpiToken(account);
        }
    }

    private void openSetMpinFlow(BankAccount account) {
        // Accounts with a VPA are ignored here.
        if (!account.isVpaAvailable()) {
            MpinMigrationFragment fragment = MpinMigrationFragment.newInstance(account);
            getSupportActionBar().setTitle(R.string.set_mpin);
            showFragment(fragment, true, null);
        }
    }

    private void showAccountList(ArrayList<BankAccount> accounts, String source) {
        AccountListFragment fragment = AccountListFragment.newInstance(accounts, source);
        showFragment(fragment, true, null);
    }

    /**
     * Static, so other screens can store an account without an instance. Only the last three
     * digits of the account number are written, through BankUtils.
     */
    public static void saveAccountPrefs(Context context, BankAccount account) {
        SessionManager.getInstance(context).putString("h4RlGkE623", account.getBankSymbol());
        SessionManager.getInstance(context).putString("btukm4A37j", account.getMmid());
        SessionManager.getInstance(context).putString("qNk7bqkpXX", BankUtils.getLastThreeDigits(account.getAccountNumber()));
        SessionManager.getInstance(context).putString("waDiX6bF9W", account.getIfscCode());
        SessionManager.getInstance(context).putBoolean("F8O46KwiTm", account.isPartner());
        SessionManager.getInstance(context).putBoolean("06Kw$8m0!", account.isPrimary());
        SessionManager.getInstance(context).putString("@894wjhbfwbjh!", account.getBankId());
        SessionManager.getInstance(context).putString("LX8Ge0qIqD", account.getMpinDigits());
        SessionManager.getInstance(context).putString("yqmunJ55RS", account.getBankName());
        SessionManager.getInstance(context).putBoolean("ahj@&^wohg$#*@!", account.isVpaAvailable());
        SessionManager.getInstance(context).putString("al%^s4uHsG7csKar!", account.getVirtualAddress());
        // The bank user id is stored only for this one symbol, under the key showCustomerIdDialog
        // also writes.
        if ("CSB".equals(account.getBankSymbol()))
            SessionManager.getInstance(context).putString("uni92kklx42323b", account.getBankUserId());
        // A user-set limit wins over the bank default from getLimits. For example, a daily limit
        // of "5000" with no monthly limit set stores 5000 plus the default monthly limit.
        String dailyLimit = account.getUserDefinedDailyLimit() != null ? account.getUserDefinedDailyLimit() : account.getLimits().getDailyTransactionLimit();
        String monthlyLimit = account.getUserDefinedMonthlyLimit() != null ? account.getUserDefinedMonthlyLimit() : account.getLimits().getMonthlyTransactionLimit();
        TransactionLimit transactionLimit = new TransactionLimit(dailyLimit, monthlyLimit);
        SessionManager.getInstance(context).setTransactionLimit(transactionLimit);
    }

    @Override
    public void hideProgress() {
        // Skipped while finishing. The progress fragment stays in the frame; only the frame is
        // hidden.
        if (!isFinishing()) {
            overlayVisible = false;
            overlayFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void showProgress(String message) {
        if (!isFinishing()) {
            // The flag blocks back presses, and the clickable frame takes touches meant for the
            // views below.
            overlayVisible = true;
            overlayFrame.setVisibility(View.VISIBLE);
            overlayFrame.setClickable(true);
            FragmentManager fragmentManager = getSupportFragmentManager();
            ProgressFragment progressFragment = new ProgressFragment();
            progressFragment.setTitle(message);
            // Each call replaces the previous progress fragment. Committing with state loss avoids
            // an exception if state is already saved.
            fragmentManager.beginTransaction().replace(R.id.overlay_progress_frame, progressFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Every caller here passes true with no fragment to remove, so each screen is added on top and
     * gets its own back-stack entry.
     */
    public void showFragment(Fragment fragment, boolean addToStack, Fragment fragmentToBeRemoved) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (fragmentToBeRemoved != null) {
                transaction.remove(fragmentToBeRemoved);
            } else if (addToStack)
                transaction.addToBackStack(fragment.getClass().getName());
            // The tag is the back-stack count before this entry is added. The first screen gets
            // "0", which is the index getCurrentFragment later looks up. Exceptions from the
            // transaction are caught and not reported.
            transaction.add(R.id.container, fragment, Integer.toString(getBackStackCount())).commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    public void showTransactionLimit(BankAccount account) {
        TransactionLimitDialog dialog = TransactionLimitDialog.newInstance(account);
        dialog.show(getSupportFragmentManager(), "TRANSACTION_LIMIT_DIALOG");
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundResource(R.color.colorPrimary);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.manage_account));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon uses the same back handling as the home menu item.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void setToolbarTitle(String message) {
        getSupportActionBar().setTitle(message);
    }

    protected int getBackStackCount() {
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    private android.support.v4.app.Fragment findFragmentAt(int index) {
        // With an empty back stack this returns null, even if a tagged fragment exists. Otherwise
        // the decimal index is looked up as the tag.
        if (getBackStackCount() > 0) {
            return getSupportFragmentManager().findFragmentByTag(Integer.toString(index));
        }
        return null;
    }

    protected android.support.v4.app.Fragment getCurrentFragment() {
        // For example, three back-stack entries look up tag "2", the last fragment added.
        return findFragmentAt(getBackStackCount() - 1);
    }

    public void showTransactionLimits(BankAccount account) {
        try {
            CardBackDialog dialog = CardBackDialog.newInstance(account);
            dialog.setCancelable(true);
            dialog.show(getSupportFragmentManager(), "TransactionLimitsDialogFragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void openSetMpin(BankAccount account) {
        // Unlike openSetMpinFlow, this has no VPA check and always pushes the set-PIN screen.
        MpinMigrationFragment fragment = MpinMigrationFragment.newInstance(account);
        getSupportActionBar().setTitle(R.string.set_mpin);
        showFragment(fragment, true, null);
    }


    @Override
    public void onMpinSubmit(String message, String debitCard, String mobileNumber, BankAccount bankAccount) {
        // Moves to the next set-PIN step with the data entered on the migration screen.
        MpinChangeFragment fragment = MpinChangeFragment.newInstance(message, debitCard, mobileNumber, bankAccount);
        getSupportActionBar().setTitle(R.string.set_mpin);
        showFragment(fragment, true, null);
    }

    public void registerHdfcAccount(String cardNumber, String mpin, String prefix, String mobileNumber, BankAccount bankAccount) {
        PaymentRequestBuilder builder = new PaymentRequestBuilder(this);
        TransactionRecord transactionRecord = new TransactionRecord();
        transactionRecord.setAccount(bankAccount);
        // The card number goes into both statusCode and title, and statusMessage carries a fixed
        // bank tag for the request builder.
        transactionRecord.setStatusCode(cardNumber);
        transactionRecord.setTitle(cardNumber);
        transactionRecord.setStatusMessage("hdfc");
        // The overlay goes up before sending. The reply is handled by MpinMigrationCallback.
        showProgress(getString(R.string.please_wait));
        // The listener keeps only a weak reference to the activity.
        builder.setListener(new MpinMigrationCallback(new WeakReference<>(MultipleAccountActivity.this)));
        builder.sendCardMpinReset(transactionRecord, mpin, prefix, mobileNumber);
    }

    @Override
    public void onContinueToPay() {

    }

    public void closeActivity() {
        finish();
    }

    @Override
    public void onAccountMigrate(BankAccount bankAccount) {
        // Clears the static flag so back presses work again on the migration screen it opens.
        overlayVisible = false;
        MpinMigrationFragment fragment = MpinMigrationFragment.newInstance(bankAccount);
        getSupportActionBar().setTitle(R.string.set_mpin);
        showFragment(fragment, true, null);
    }

    @Override
    public void onSkipMigration() {

    }

    @Override
    public void onAlreadyMpin() {

    }

    public void submitHdfcArray(String data) {
        try {
            // The data must be a JSON array string. A parse failure is logged and nothing is
            // passed to the presenter.
            JSONArray jsonArray = new JSONArray(data);
            accountPresenter.processAccounts(jsonArray, "HDFC", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps one server reply. parseResponse must be called before the getters mean anything. It
     * returns this so the call can be chained.
     */
    protected class ValidationResult {
        private String response;
        private String verificationId;
        private int statusCode;
        // statusCode: 00 (Success) 01 (Not complete yet) 02 (Not acceptable)

        public ValidationResult(String response, String verificationId) {
            this.response = response;
            this.verificationId = verificationId;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getVerificationId() {
            return verificationId;
        }

        /**
         * Example: {"status":"success","verification_id":"v1"} gives 0 and "v1". Any other status
         * string gives 2. Text that isn't JSON also gives 2 and keeps the constructor's
         * verificationId.
         */
        public ValidationResult parseResponse() {
            try {
                JSONObject body = new JSONObject(response);
                if (("success").equals(body.optString("status", "")))
                    statusCode = 0;
                else if ("pending".equals(body.optString("status", "")))
                    statusCode = 1;
                else
                    statusCode = 2;
                // On a successful parse the id is always overwritten, with "" when the key is
                // absent.
                verificationId = body.optString("verification_id");
            } catch (JSONException e) {
                statusCode = 2;
            }
            return this;
        }
    }

    /**
     * Static, so it holds no hidden reference to the activity; the weak reference is the only
     * link.
     */
    static class MpinMigrationCallback extends FlowMessageHandler {

        WeakReference<MultipleAccountActivity> activityRef;

        public MpinMigrationCallback(WeakReference<MultipleAccountActivity> context) {
            super();
            this.activityRef = context;
        }

        @Override
        protected void handleModel(TransactionRecord reponse) {
            // Sets the static flag, which blocks back presses while the status dialog is up.
            overlayVisible = true;
            MultipleAccountActivity activity = activityRef.get();
            // The outcome string is carried in the record's mobile number field, and only
            // "success" counts as success.
            if (reponse.getMobileNumber().equals("success")) {
                EventLogger.getInstance(activity).logEvent("hdfc_setmpin_success");
                // Both outcomes log an event and show a non-cancelable status dialog under the
                // same tag. Only the status passed to the dialog differs.
                MpinMigrateStatusDialog dialog = MpinMigrateStatusDialog.newInstanceWithStatus(true);
                dialog.setCancelable(false);
                dialog.show(activity.getSupportFragmentManager(), "MpinMigrationSuccessDialogFragment");
            } else {
                EventLogger.getInstance(activity).logEvent("hdfc_setmpin_failure");
                MpinMigrateStatusDialog dialog = MpinMigrateStatusDialog.newInstanceWithStatus(false);
                dialog.setCancelable(false);
                dialog.show(activity.getSupportFragmentManager(), "MpinMigrationSuccessDialogFragment");
                // show dialog with failure message
            }
        }
    }
}
