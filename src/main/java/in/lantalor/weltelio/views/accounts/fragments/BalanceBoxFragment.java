/*
 * Renders one bank-account card, taken from the fragment arguments, and drives balance lookup and
 * the set-as-primary flow for it. onViewCreated binds the views and picks one of three layouts
 * from the account's partner and VPA flags: a card that fetches the balance over the network and
 * caches the reply per bank id, a card whose button starts an external balance-enquiry activity
 * and shows its result in a dialog, or a plain card for non-partner banks. Choosing set-as-primary
 * asks for confirmation, calls the account service, and on success writes the account into the
 * session, rewrites the primary flags in the cached account list and refreshes the host activity.
 * The context field lives from onAttach to onDetach, and the primary-account callbacks test it
 * before touching the UI.
 */
package in.lantalor.weltelio.views.accounts.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import in.weltelio.R;
import in.weltelio.upi.hdfc.activity.BalanceEnquiry;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.AccountStatusChecker;
import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.c.ConfigRefresher;
import in.lantalor.weltelio.views.accounts.AccountManager2;
import in.lantalor.weltelio.views.accounts.AccountTracker;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.CardFlipper;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.settings.TransactionLimit;
import in.lantalor.weltelio.views.upi.DeviceIdentity;
import in.lantalor.weltelio.views.upi.UpiLauncher;
import in.lantalor.weltelio.views.upi.UpiResponseMessages;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceBoxFragment extends Fragment {
    /**
     * Null outside the attach window; most helpers here read it, so they must run while the card
     * is attached.
     */
    private Context context;
    private BankUtils accountHelper;
    private ViewFlipper cardFlipper;
    private BankAccount account;
    private TextView balanceText;
    private TextView primaryLabel;
    private TextView setAsPrimaryLabel;
    private RelativeLayout primaryLabelLayout;
    private ImageView primaryTick;
    private TextView accountNumberText;
    private ImageView bankLogo;
    private TextView singleLimitText;
    private TextView dailyLimitText;
    private TextView virtualAddressText;
    private TextView monthlyLimitText;
    private TextView limitsHeader;
    private ImageView syncButton;
    private TextView poweredByLabel;
    private ImageView frontFlipImage;
    private ImageView backFlipImage;
    /**
     * Cards must be built through this method, since onViewCreated and onResume both read the
     * account back from the arguments under "account_info".
     */
    public static Fragment newInstance(BankAccount account){
        Bundle bundle = new Bundle();
        bundle.putSerializable("account_info", account);
        BalanceBoxFragment balanceBoxFragment = new BalanceBoxFragment();
        balanceBoxFragment.setArguments(bundle);
        return balanceBoxFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.balance_box, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onAttach, so context is already set when the helper is built.
        accountHelper = new BankUtils(context);
        account = (BankAccount) getArguments().getSerializable("account_info");
        bindViews(view);
        // The checks run in order, so any account with a VPA takes the second branch whether or
        // not it is a partner: partner true and VPA false gives the network-balance card, VPA true
        // gives the enquiry card, partner false and VPA false gives the non-partner card. A null
        // account matches none and keeps the layout defaults.
        if(account != null && account.isPartner() && !account.isVpaAvailable()) {
            showImpsState(view);
        }else if(account != null && account.isVpaAvailable()) {
            showUpiState(view);
        }else if(account != null && !account.isPartner()) {
            showNonPartnerState(view);
        }
        // Listeners are attached in every state, including a null account; only the bank-logo and
        // primary-label handlers check the account for null.
        setClickListeners();
        super.onViewCreated(view, savedInstanceState);
    }

    private void setClickListeners() {
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Manual refresh passes true as the cacheable argument of the balance request,
                // where the first load from showImpsState passes false.
                loadTagline(true);
            }
        });
        // The front image opens the host activity's account-details screen rather than flipping
        // the card; only the back image flips it.
        frontFlipImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CoreActivity) getActivity()).showAccountDetails(account);
            }
        });
        backFlipImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipCard(CardFlipper.FlipSide.BOTTOM_TOP);
            }
        });
        bankLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.getInstance(getActivity()).logEvent("clicked_bank_banner");
                if (account != null) {
                    accountHelper.openBankWebsite(account);
                }
            }
        });
        primaryLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both primary labels open the confirmation dialog only for an account that is not
                // yet primary; clicks on an already primary card do nothing.
                if (account!= null && !account.isPrimary()) {
                    showSetPrimaryDialog();
                }
            }
        });

        setAsPrimaryLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (account!= null && !account.isPrimary()) {
                    showSetPrimaryDialog();
                }
            }
        });
    }

    private void bindViews(View view) {
        balanceText = (TextView) view.findViewById(R.id.balance_text);
        cardFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper_bank_card);
        singleLimitText = (TextView) view.findViewById(R.id.single_transaction_limit);
        dailyLimitText = (TextView) view.findViewById(R.id.daily_transaction_limit);
        monthlyLimitText = (TextView) view.findViewById(R.id.monthly_transaction_limit);
        limitsHeader = (TextView) view.findViewById(R.id.transaction_limits_header);
        syncButton = (ImageView) view.findViewById(R.id.balance_sync);
        frontFlipImage = (ImageView) view.findViewById(R.id.info_flip_image_front);
        backFlipImage = (ImageView) view.findViewById(R.id.info_flip_image_back);
        bankLogo = (ImageView) view.findViewById(R.id.bank_branding_logo_front);
        primaryTick = (ImageView) view.findViewById(R.id.primary_tick);
        accountNumberText = (TextView) view.findViewById(R.id.account_number_front);
        primaryLabel = (TextView) view.findViewById(R.id.primary_label);
        virtualAddressText = (TextView) view.findViewById(R.id.virtual_address);
        poweredByLabel = (TextView) view.findViewById(R.id.powered_by_label);
        primaryLabelLayout = (RelativeLayout) view.findViewById(R.id.primary_label_rl);
        setAsPrimaryLabel = (TextView) view.findViewById(R.id.set_as_primary_label);
    }

    /**
     * Skipped entirely when the "jnnVvxsu_nskvtyb" session flag is set, leaving the layout as
     * inflated. Otherwise the number line prefers the MMID and falls back to the masked account
     * number, and the balance line holds the bank name because this state never fetches a balance.
     */
    private void showNonPartnerState(View view) {
        if(!SessionManager.getInstance(context).getBoolean("jnnVvxsu_nskvtyb")){
            if(!TextUtils.isEmpty(account.getMmid())){
                accountNumberText.setText(String.format("MMID %s", account.getMmid()));
            }else {
                accountNumberText.setText(BankUtils.maskAccountNumber(account.getAccountNumber()));
            }
            balanceText.setText(account.getBankName());
            // The daily-limit field is reused for an error text formatted with the bank name,
            // while the other limit rows and dividers are hidden.
            dailyLimitText.setText(String.format(context.getString(R.string.non_partner_flip_error_text), account.getBankName()));
            limitsHeader.setVisibility(View.GONE);
            monthlyLimitText.setVisibility(View.GONE);
            view.findViewById(R.id.divider_one).setVisibility(View.GONE);
            view.findViewById(R.id.divider_two).setVisibility(View.GONE);
            view.findViewById(R.id.view).setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            virtualAddressText.setVisibility(View.GONE);
            poweredByLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the limit rows, sync button and front logo and shows a get-balance button and a second
     * logo view instead; the daily-limit field again carries fixed text. No balance is fetched
     * here; it comes only from the enquiry activity the button starts.
     */
    private void showUpiState(View view) {
        TextView getBalanceText = (TextView) view.findViewById(R.id.get_balance_text);
        getBalanceText.setVisibility(View.VISIBLE);
        ImageView upiBankLogo = (ImageView) view.findViewById(R.id.bank_logo_upi);
        upiBankLogo.setVisibility(View.VISIBLE);
        upiBankLogo.setImageDrawable(accountHelper.getBankLogo(account.getBankSymbol(), bankLogo));
        getBalanceText.setText(R.string.get_balance);
        getBalanceText.setBackgroundResource(R.drawable.get_balance);
        getBalanceText.setTextSize(13f);
        getBalanceText.setTextColor(Color.WHITE);
        virtualAddressText.setVisibility(View.VISIBLE);
        virtualAddressText.setText(R.string.powered_by_upi);
        virtualAddressText.setTextSize(13f);
        accountNumberText.setText(BankUtils.maskAccountNumber(account.getAccountNumber()));
        dailyLimitText.setText(context.getString(R.string.upi_flip_card_text));
        monthlyLimitText.setVisibility(View.GONE);
        view.findViewById(R.id.divider_one).setVisibility(View.GONE);
        view.findViewById(R.id.divider_two).setVisibility(View.GONE);
        view.findViewById(R.id.view).setVisibility(View.GONE);
        limitsHeader.setVisibility(View.GONE);
        syncButton.setVisibility(View.GONE);
        poweredByLabel.setVisibility(View.GONE);
        bankLogo.setVisibility(View.GONE);

        getBalanceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBalanceEnquiry();
            }
        });
    }

    /**
     * Builds the extras the enquiry activity reads: PSP id and key from resources, a fresh request
     * reference, the account's VPA account id, the stored mobile number, device and SIM
     * identifiers and a refresh value from the session. Slots add1 to add8 go empty and add9 and
     * add10 as "NA". The request is tracked before anything is launched.
     */
    private void launchBalanceEnquiry(){
        AccountTracker.getInstance(context).trackBalanceRequested(account);
        Bundle bundle = new Bundle();
        DeviceIdentity device = new DeviceIdentity().load(context);
        String getDeviceId = device.getDeviceId();
        String getSimId = device.getIccId();
        bundle.putString("pspId", context.getString(R.string.hdfc_psp_id));
        bundle.putString("pspRefNo", UpiLauncher.generateRequestRef());
        bundle.putString("accId", account.getVpaAccountId());
        bundle.putString("enckey", context.getString(R.string.hdfc_enc_key));
        // The stored number gets a 91 prefix, so 9876543210 is sent as 919876543210.
        bundle.putString("mobileNo", "91" + SessionManager.getInstance(context).getString("pQbybbQ7ss"));
        bundle.putString("deviceId", getDeviceId);
        bundle.putString("simId", getSimId);
        bundle.putString("refreshFlag", SessionManager.getInstance(context).getString("26#%GHJ^&83^&4"));
        bundle.putString("add1", "");
        bundle.putString("add2", "");
        bundle.putString("add3", "");
        bundle.putString("add4", "");
        bundle.putString("add5", "");
        bundle.putString("add6", "");
        bundle.putString("add7", "");
        bundle.putString("add8", "");
        bundle.putString("add9", "NA");
        bundle.putString("add10", "NA");

        // UpiLauncher.provider chooses which of the two enquiry activity classes to start from the
        // context and these extras; the same bundle is then attached to the intent.
        Intent executeTxnIntent = new Intent(context, UpiLauncher.provider(context, bundle, BalanceEnquiry.class, com.pritafen.indussdk.activity.BalanceEnquiry.class));
        executeTxnIntent.putExtras(bundle);
        // Request code 110 must match the check in onActivityResult, or the reply is handled as a
        // failure.
        startActivityForResult(executeTxnIntent, 110);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with code 110, RESULT_OK and non-null data is parsed; a cancelled enquiry,
        // a missing intent or a result for any other request code all show the generic try-later
        // dialog.
        if (requestCode == 110 && resultCode == Activity.RESULT_OK && data != null) {
            handleBalanceResult(data);
        } else {
            showMessageDialog(getActivity(), getString(R.string.please_try_after_sometime), "");
        }
    }

    /**
     * Maps the enquiry status to a dialog: "S" shows the balance after the prefix text, "F" uses a
     * failure title, "T" a timeout title, "MC07" shows nothing, and any other value an error
     * title. Apart from success, the message is the UpiResponseMessages text for statusDesc.
     */
    private void handleBalanceResult(Intent intent) {
        final Bundle data = intent.getExtras();
        final String status = data.getString("status");
        final String accBalance = data.getString("accBalance");
        final String statusDesc= data.getString("statusDesc");
        data.getString("pspRefNo");
        data.getString("accName");
        data.getString("accNo");
        data.getString("ifsc");
        data.getString("add1");
        data.getString("add2");
        data.getString("add3");
        data.getString("add4");
        data.getString("add5");
        data.getString("add6");
        data.getString("add7");
        data.getString("add8");
        data.getString("add9");
        data.getString("add10");
        // A String switch throws on null, so a missing status becomes "" and falls to the default
        // branch.
        String statusText = status == null? "" : status;
        switch (statusText) {
            case "S":
                // For example, an accBalance of "1500.00" is appended to the prefix text as
                // received, with no formatting.
                showMessageDialog(getActivity(), getString(R.string.your_ac_balance_is) + accBalance, "");
                break;
            case "F":
                String failureMessage = UpiResponseMessages.getResponseMessage(statusDesc);
                showMessageDialog(getActivity(), failureMessage,getString(R.string.failed));
                break;
            case "MC07":
                break;
            case "T":
                showMessageDialog(getActivity(), UpiResponseMessages.getResponseMessage(statusDesc),getString(R.string.operation_timed_out));
                break;
            default:
                showMessageDialog(getActivity(), UpiResponseMessages.getResponseMessage(statusDesc),getString(R.string.error));
                break;
        }
    }

    /**
     * For one bank symbol the network load is skipped and the balance line shows the bank name
     * instead; every other partner bank without a VPA loads the cached and then live balance
     * through loadTagline(false).
     */
    private void showImpsState(View view) {
        if(!"INDUSIND".equals(account.getBankSymbol())) {
            loadTagline(false);
        }else {
            updatePrimaryUi(view);
        }
        bankLogo.setImageDrawable(accountHelper.getBankLogo(account.getBankSymbol(), bankLogo));
        virtualAddressText.setText(R.string.powered_by_imps);
        virtualAddressText.setTextSize(13f);
        virtualAddressText.setVisibility(View.VISIBLE);
        poweredByLabel.setVisibility(View.INVISIBLE);
        // The number line is filled when the callback answers: for one bank symbol the formatted
        // MMID is always shown, for others the masked account number appears only on true, and on
        // false the line keeps its layout text.
        new AccountStatusChecker(context).ensureAccountNumber(new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean isVisible) {
                if("BKID".equals(account.getBankSymbol())){
                    String mmid = account.getMmid();
                    accountNumberText.setText(BankUtils.formatMmid(mmid,false));
                }else if(isVisible){
                    accountNumberText.setText(BankUtils.maskAccountNumber(account.getAccountNumber()));
                }
            }
        });
        // User-defined daily and monthly limits win over the bank's; the per-transaction limit
        // always comes from the bank. For example, a user daily limit of 20000 against a bank
        // daily limit of 100000 shows 20000. With no limits object the three texts keep the layout
        // defaults.
        if(account.getLimits() != null){
            String dailyLimit = account.getUserDefinedDailyLimit() != null ? account.getUserDefinedDailyLimit() : account.getLimits().getDailyTransactionLimit();
            String monthlyLimit = account.getUserDefinedMonthlyLimit() != null ? account.getUserDefinedMonthlyLimit() : account.getLimits().getMonthlyTransactionLimit();
            singleLimitText.setText(String.format(getString(R.string.single_transaction_limit), account.getLimits().getPerTransactionLimit()));
            dailyLimitText.setText(String.format(getString(R.string.upto_in_a_day), dailyLimit));
            monthlyLimitText.setText(String.format(getString(R.string.monthly_transaction_limits), monthlyLimit));
        }
    }

    /**
     * Touches no primary label: it hides one divider view, puts the bank name in the balance line
     * and hides the sync button.
     */
    private void updatePrimaryUi(View view) {
        view.findViewById(R.id.view).setVisibility(View.GONE);
        balanceText.setText(account.getBankName());
        syncButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        // Re-read from the arguments before each refresh of the primary label, so the label
        // follows what those arguments hold when the card resumes.
        account = (BankAccount) getArguments().getSerializable("account_info");
        updatePrimaryUiState();
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        this.context = null;
        super.onDetach();
    }

    /**
     * Confirming calls setAsPrimary and then dismisses; cancelling only dismisses, leaving the
     * account unchanged.
     */
    private void showSetPrimaryDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.popup_theme))
                .setTitle(R.string.confirm_action)
                .setMessage(R.string.after_setting_as_primary);
        builder.setPositiveButton(getString(R.string.set_as_pimary), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setAsPrimary();
                dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void setAsPrimary() {
        // For an account with a VPA, the account update is started before, and apart from, the
        // server call below, so it runs whatever that call returns.
        if(account.isVpaAvailable()){
            UpiLauncher.getInstance(context).startUpdateAccount(account);
        }
        AccountManager2.getInstance(context).setPrimaryAccountWithProgress(account, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                // A reply after the card was detached is dropped.
                if (context == null) return;
                try {
                    JSONObject resultObject = new JSONObject(result);
                    // A reply without a status counts as "failure"; any non-success shows the
                    // server message in a snackbar, empty if absent, and changes nothing.
                    String status = resultObject.optString("status", "failure");
                    if (!TextUtils.equals("success", status)) {
                        showSnackbar(resultObject.optString("message", ""));
                        return;
                    }
                    account.setPrimary(true);
                    // Session and cached list are written before the labels change, and
                    // saveAccountDetails ends by asking the host activity to refresh its primary
                    // account.
                    saveAccountDetails(account);
                    setAsPrimaryLabel.setVisibility(View.GONE);
                    primaryLabel.setText(R.string.primary_account_caps);
                    primaryLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                    primaryLabelLayout.setVisibility(View.VISIBLE);
                    primaryTick.setVisibility(View.VISIBLE);
                    BankUtils.clearBankData(context);
                    SessionManager.getInstance(context).putBoolean("gj29Dm79w*&f403gKdg", true);
                } catch (JSONException e) {
                    // A reply that is not valid JSON is only logged; the user sees no message and
                    // the card stays as it was.
                    e.printStackTrace();
                }
            }

            @Override
            public void onResultCode(String message, int responseCode) {
                super.onResultCode(message, responseCode);
                // An error code is shown in the shared error dialog, but only while the card is
                // attached.
                if (context != null) CoreUtils.showErrorDialog(context, message);
            }
        });
    }

    /**
     * Anchored to the activity's content view; the snackbar's text view is recoloured white before
     * showing.
     */
    private void showSnackbar(String message){
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * A null account is handled as non-primary: the primary layout is hidden and the
     * set-as-primary label shown in a fixed colour.
     */
    private void updatePrimaryUiState() {
        if (account != null && account.isPrimary()) {
            primaryLabel.setText(R.string.primary_account_caps);
            primaryTick.setVisibility(View.VISIBLE);
            primaryLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
            primaryLabelLayout.setVisibility(View.VISIBLE);
            setAsPrimaryLabel.setVisibility(View.GONE);
        } else {
            primaryLabelLayout.setVisibility(View.GONE);
            setAsPrimaryLabel.setVisibility(View.VISIBLE);
            setAsPrimaryLabel.setText(R.string.set_as_pimary);
            setAsPrimaryLabel.setTextColor(Color.parseColor("#e18156"));
        }
    }

    /**
     * Copies the new primary's fields into the session under fixed keys; only the last three
     * digits of the account number are kept, and the bank user id is stored only for one bank
     * symbol.
     */
    private void saveAccountDetails(BankAccount account) {
        SessionManager.getInstance(context).putString("h4RlGkE623", account.getBankSymbol());
        SessionManager.getInstance(context).putString("UqlhZ6zMFv", account.getBankRegName());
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
        if ("CSB".equals(account.getBankSymbol())) {
            SessionManager.getInstance(context).putString("uni92kklx42323b", account.getBankUserId());
        }

        String  previousPrimaryBank = "";
        ArrayList<BankAccount> accounts = SessionManager.getInstance(context).getAccounts();
        // Every cached account with the same bank id is marked primary and all others cleared,
        // keeping the name of the last other account that was primary. For example, with cached
        // banks A (primary) and B and B chosen, A is cleared, B set, and A's name goes to the
        // tracker; if none was primary it gets an empty string.
        for (BankAccount bankAccount : accounts) {
            if (TextUtils.equals(bankAccount.getBankId(), account.getBankId())) {
                bankAccount.setPrimary(true);
            } else {
                //its some other account, check its the primary one
                if (bankAccount.isPrimary()) {
                    previousPrimaryBank = bankAccount.getBankName();
                }
                bankAccount.setPrimary(false);
            }
        }

        AccountTracker
                .getInstance(context)
                .trackPrimaryBankChanged(account, previousPrimaryBank);

        // Same override rule as in showImpsState: user-defined daily and monthly limits win over
        // the bank's.
        String dailyLimit = account.getUserDefinedDailyLimit() != null ?
                account.getUserDefinedDailyLimit() : account.getLimits().getDailyTransactionLimit();
        String monthlyLimit = account.getUserDefinedMonthlyLimit() != null ?
                account.getUserDefinedMonthlyLimit() : account.getLimits().getMonthlyTransactionLimit();
        TransactionLimit transactionLimit = new TransactionLimit(dailyLimit, monthlyLimit);
        SessionManager.getInstance(context).setTransactionLimit(transactionLimit);
        // Saved only after the loop, so the list written back carries the rewritten primary flags.
        SessionManager.getInstance(context).saveAccounts(accounts);

        showPrimaryChangedSnackbar(account);

        // The configuration refresh and the host activity's refresh come last, after all session
        // writes above.
        new ConfigRefresher().refreshIfNeeded(context, true);

        ((CoreActivity) getActivity()).refreshPrimaryAccount();
    }

    /**
     * The context comes from the caller; onActivityResult passes getActivity(). The single OK
     * button cancels the dialog.
     */
    private void showMessageDialog(Context context, String message, String title) {
        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.AppBaseDialogTheme));
        alertDialogBuilder.setMessage(message).setTitle(title).setIcon(R.drawable.ic_action_action_info_outline).setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void showPrimaryChangedSnackbar(BankAccount account) {
        // The message is the success prefix followed by the bank name and a full stop.
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.successfully_changed_primary_account) + account.getBankName() +"." , Snackbar.LENGTH_SHORT);
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        snackbar.show();
    }

    private void flipCard(CardFlipper.FlipSide direction) {
        EventLogger.getInstance(getActivity()).logEvent("account_details_card_flipped");
        // Logs the flip, then animates the flipper in the given direction over 200 ms.
        CardFlipper.flip(cardFlipper, direction, 200L);
    }

    /**
     * Does nothing when the "pkcwcnonve" session flag is set. Otherwise the cached reply for this
     * bank id is shown at once through cacheTagline with fromCache true, so it is not saved again;
     * a missing or malformed entry throws there and is swallowed, leaving the text unchanged. A
     * live fetch follows when the account has a bank id; without one, the account list is fetched
     * instead.
     */
    private void loadTagline(boolean isCacheable) {
        if(!SessionManager.getInstance(context).getBoolean("pkcwcnonve")) {
            String cachedTagline = SessionManager.getInstance(getActivity()).getString("CACHED_TAGLINE_" + account.getBankId());
            SessionManager.getInstance(getActivity()).getString("CACHED_TAGLINE_TIME_" + account.getBankId());
            cacheTagline(cachedTagline, true);
            if(account != null && !TextUtils.isEmpty(account.getBankId())) {
                fetchBalance(isCacheable);
            }else {
                fetchAccounts();
            }
        }
    }

    /**
     * Unless the "jnnVvxsu_nskvtyb" flag is set, fetches the account list, stores the reply in the
     * session and sets the "ytdkyrtsu67mgclgd" flag; this card is not redrawn.
     */
    private void fetchAccounts() {
        if (!SessionManager.getInstance(getActivity()).getBoolean("jnnVvxsu_nskvtyb")) {
            AccountManager2.getInstance(getActivity()).fetchAccounts(new ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    SessionManager.getInstance(getActivity()).saveAccountDetailsFromJson(result);
                    SessionManager.getInstance(getActivity()).putBoolean("ytdkyrtsu67mgclgd", true);
                }
            });
        }
    }

    private void fetchBalance(final boolean isCacheable) {
        // Taken on the main thread, as getActivity() is null once the card is detached.
        final Context appContext = getActivity().getApplicationContext();
        // Runs the request off the main thread. onPreExecute hides sync and shows the fetching
        // text; onPostExecute brings sync back and shows the placeholder after an ApiException or
        // an empty reply, or hands the reply to cacheTagline otherwise.
        AsyncTask<Void, Void, String> getCashback = new AsyncTask<Void, Void, String>() {
            // Written in doInBackground and read in onPostExecute, which runs only after
            // doInBackground has returned.
            private ApiException exception = null;
            protected void onPreExecute() {
                syncButton.setVisibility(View.INVISIBLE);
                balanceText.setText(R.string.fetching);
            }
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                try {
                    // The session token is read through the application context taken above, not
                    // through the fragment.
                    result = UserApi.fetchAccountBalance(appContext, SessionManager.getInstance(appContext).getSessionToken(), account.getBankId(), isCacheable);
                } catch (ApiException ae) {
                    exception = ae;
                }
                return result;
            }

            protected void onPostExecute(String result) {
                syncButton.setVisibility(View.VISIBLE);
                if (exception != null || TextUtils.isEmpty(result)) {
                    setBalanceText("", "");
                } else {
                    cacheTagline(result, false);
                }
            }
        };
        getCashback.execute();
    }

    /**
     * Shows the balance only for a "success" status; any other status shows the placeholder. Only
     * fresh responses (fromCache false) are saved, together with a millisecond timestamp, per bank id.
     */
    private void cacheTagline(String result, boolean fromCache) {
        // Every exception is swallowed, so text that is not JSON leaves the balance line as it
        // was. For example, {"status":"success","balance":"2,500.00"} shows 2,500.00 and, if
        // fresh, is saved with the current time; {"status":"failure"} or a reply with no status
        // shows "-.-".
        try {
            JSONObject resultObj = new JSONObject(result);
            String status = resultObj.optString("status", "failure");
            if ("success".equals(status)) {
                setBalanceText(resultObj.optString("balance"), "balance");

                if (!fromCache) {
                    SessionManager.getInstance(getActivity()).putString("CACHED_TAGLINE_" + account.getBankId(), result);
                    SessionManager.getInstance(getActivity()).putString("CACHED_TAGLINE_TIME_" + account.getBankId(), String.valueOf(new Date().getTime()));
                }
            } else {
                setBalanceText("", status);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the text only when status is the literal "balance"; any other value, such as the empty
     * status from a failed fetch, shows the "-.-" placeholder.
     */
    private void setBalanceText(String tagline, String status) {
        if ("balance".equals(status)) {
            balanceText.setText(tagline);
        } else {
            balanceText.setText("-.-");
        }
    }
}
