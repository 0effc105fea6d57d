/*
 * Shows one bank account's details and the actions a user can take on it, inside a host activity
 * that the fragment casts to MultipleAccountActivity and AccountCallbacks. The account and its
 * list position arrive as serialized arguments, which onCreateView reads. onViewCreated then loads
 * the active-account list, binds the views, sets row visibility from the account's flags and
 * attaches click handlers, in that order, because each step reads fields the earlier ones fill.
 * Most actions are handed to the activity. The fragment itself shows confirm dialogs, a snackbar
 * and the app-lock check, whose result returns through onActivityResult.
 */
package in.lantalor.weltelio.views.accounts.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.views.accounts.AccountCallbacks;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;
import in.lantalor.weltelio.views.accounts.adapters.BankSelectAdapter;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.lock.AppLockSettingsActivity;
import in.lantalor.weltelio.views.lock.AppLockVerifyActivity;

import java.util.ArrayList;

public class AccountDetailFragment extends Fragment {
    private TextView accountNameLabel, accountNumberLabel, primaryLabel, changeMpinText, setMpinText;
    private RelativeLayout setPrimaryLayout, changeMpinLayout, usageLimitLayout, transactionLimitLayout;
    private RelativeLayout removeAccountLayout, hdfcPrivacyLayout, setMpinLayout;
    private int position;
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached; the helper setup and several click handlers read it.
     */
    private Context context;
    private BankUtils accountHelper;
    private BankAccount account;
    private BankSelectAdapter primaryAdapter;
    /**
     * Replaced with the active accounts in onViewCreated. Its size decides whether the remove row
     * is shown, and the change-primary dialog indexes into it with the adapter's selected
     * position, so the two must list the same accounts in the same order.
     */
    private ArrayList<BankAccount> accounts = new ArrayList<>();

    /**
     * The position is boxed to Integer and stored as a Serializable under "position"; onCreateView
     * casts it back. The account goes under "account_info".
     */
    public static AccountDetailFragment newInstance(BankAccount account, int position) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("account_info", account);
        bundle.putSerializable("position", position);
        AccountDetailFragment f = new AccountDetailFragment();
        f.setArguments(bundle);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        account = (BankAccount) getArguments().getSerializable("account_info");
        // Casting to Integer and then unboxing to int means a bundle without "position" throws a
        // NullPointerException here.
        position = (Integer) getArguments().getSerializable("position");
        return inflater.inflate(R.layout.fragment_account_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // accountHelper and accounts must be set before bindViews, which uses accountHelper for
        // the bank icon and accounts.size() to decide on the remove row. populateDetails runs
        // after bindViews and can hide or show rows again.
        accountHelper = new BankUtils(context);
        accounts = BankUtils.getActiveAccounts(context);
        bindViews(view);
        populateDetails();
        setClickListeners();
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 403, the app-lock verification started by verifyAppLock, is handled,
        // and only result code 202 acts on it. Every other result is ignored, so the limits screen
        // opens only after that exact verification result.
        if (requestCode == 403) {
            switch (resultCode) {
                case 202:
                    EventLogger.getInstance(getActivity()).logEvent("more_click_transaction_limit");
                    ((MultipleAccountActivity) getActivity()).showTransactionLimit(account);
                    break;
            }
        }
    }

    private void setClickListeners() {
        setPrimaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on set-as-primary do nothing when the account is already primary; otherwise
                // a confirm dialog asks first.
                if (!account.isPrimary()) {
                    showSetPrimaryDialog();
                }


            }
        });

        // The change-MPIN row is wired to openUsageLimit, which chooses between a bank website and
        // the account settings screen by bank symbol.
        changeMpinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUsageLimit();
            }
        });

        // The usage-limit row is gated behind the app lock. verifyAppLock either starts
        // verification, with the outcome arriving in onActivityResult, or asks the user to set a
        // lock.
        usageLimitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyAppLock();
            }
        });

        transactionLimitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MultipleAccountActivity) getActivity()).showTransactionLimits(account);
            }
        });

        removeAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A primary account cannot be removed. Instead a snackbar explains this and offers
                // an action that opens the change-primary dialog.
                if (!account.isPrimary()) {
                    showRemoveAccountDialog();
                } else {
                    showSnackbar(getString(R.string.primary_account_cannot_be_removed), true);
                }
            }
        });

        setMpinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accounts with a VPA go to startSetMpin; all others go to openSetMpin, each with
                // this account.
                if (account.isVpaAvailable()) {
                    ((MultipleAccountActivity) getActivity()).startSetMpin(account);
                } else {
                    ((MultipleAccountActivity) getActivity()).openSetMpin(account);

                }


            }
        });

        hdfcPrivacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.getInstance(context).logEvent("hdfc_privacy_policy_details");
                // ACTION_VIEW with a web URI is handled by whichever app the system resolves,
                // typically a browser. The event is logged before the launch.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.hdfcbank.com/aboutus/terms_conditions/privacy.htm"));
                context.startActivity(intent);
            }
        });
    }

    private void openUsageLimit() {
        // One bank symbol sends the user to that bank's website through the activity, and every
        // other symbol opens account settings. A switch on a String throws a NullPointerException
        // if getBankSymbol returns null.
        switch (account.getBankSymbol()) {
            case "INDUSIND":
                ((MultipleAccountActivity) getActivity()).openBankWebsite(account.getBankSymbol());
                break;
            default:
                ((MultipleAccountActivity) getActivity()).showAccountSettings(account);
                break;
        }
    }

    private void verifyAppLock() {
        SessionManager helper = SessionManager.getInstance(getActivity());
        // Reads the stored flag that records whether an app lock is set; the key is used as it
        // stands.
        boolean isLockSet = helper.getBoolean("zml!0jq@7bkq%1");

        if (isLockSet) {
            Intent intent = new Intent(getActivity(), AppLockVerifyActivity.class);
            // Started from the fragment rather than the activity, so the result is delivered to
            // this fragment's onActivityResult with request code 403.
            startActivityForResult(intent, 403);
        } else {
            final String message = getString(R.string.for_security_reasons_application_lock);
            showAppLockDialog(getActivity(), message);
        }
    }

    private void showAppLockDialog(final Context context, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme));
        alertDialogBuilder.setMessage(message)
                .setIcon(R.drawable.ic_action_action_info_outline)
                .setPositiveButton(context.getString(R.string.set_app_lock), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EventLogger.getInstance(context).
                                logEvent("more_click_application_lock");
                        // Plain startActivity is used, so returning from lock settings does not
                        // reach onActivityResult. The user has to tap the row again to go through
                        // verification.
                        startActivity(new Intent(context, AppLockSettingsActivity.class));
                        dialog.cancel();
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Confirming passes this account to the activity's openAccount; that callback is the only step
     * the shown code takes to make it primary.
     */
    private void showSetPrimaryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                R.style.AppBaseDialogTheme)).setTitle(R.string.confirm_action)
                .setMessage(R.string.after_primary_cashbacks_bonuses);

        builder.setPositiveButton(R.string.set_as_pimary,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AccountCallbacks) getActivity()).openAccount(account);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(R.string.cancel_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    private void showSnackbar(String message, boolean isActionRequired) {
        Snackbar snackbar = Snackbar
                .make(getView(), message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.CYAN);
        View sbView = snackbar.getView();
        // Looks up the snackbar's own text view by the support library id snackbar_text to force
        // white text against the default background.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        // The action button is added only when isActionRequired is true; the remove handler always
        // passes true.
        if (isActionRequired)
            snackbar.setAction("Change Primary", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChangePrimaryDialog();
                }
            });
        snackbar.show();
    }

    private void showChangePrimaryDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(),
                R.style.AppBaseDialogTheme));
        builder.setTitle(R.string.change_primary_account);
        builder.setMessage(R.string.select_account);

        // A new adapter is built over accounts each time the dialog opens. Its public
        // selectedIndex field, read by the positive button, starts from whatever the adapter sets.
        primaryAdapter = new BankSelectAdapter(getContext(), R.layout.change_primary_acount_list_item, accounts);

        ListView bankListView = new ListView(getContext());
        bankListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        bankListView.setAdapter(primaryAdapter);

        builder.setPositiveButton(R.string.set_as_pimary,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no choice (-1), or with an account that is already primary, no
                        // openAccount call is made. For example, choosing index 2 of a non-primary
                        // account calls openAccount(accounts.get(2)).
                        if (primaryAdapter.selectedIndex != -1) {
                            // This local shadows the field, so the chosen account, not the one
                            // this screen shows, is checked and passed on.
                            BankAccount account = accounts.get(primaryAdapter.selectedIndex);

                            if (!account.isPrimary()) {
                                ((AccountCallbacks) getActivity()).openAccount(account);
                                dialog.dismiss();
                            }
                        }
                    }
                });

        builder.setNegativeButton(R.string.cancel_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setView(bankListView);
        builder.create();

        builder.show();
    }

    private void showRemoveAccountDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                R.style.AppBaseDialogTheme)).setTitle(R.string.confirm_small)
                .setMessage(getString(R.string.are_you_sure_want_to_remove) + account.getBankName() + getString(R.string.account_from_weltelio));


        builder.setPositiveButton(R.string.remove,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AccountCallbacks) getActivity()).requestBalance(account);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(R.string.cancel_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }


    /**
     * Chooses one of three layouts: a partner account without a VPA, an account with a VPA, or any
     * other account. A null account leaves the views as bindViews set them.
     */
    private void populateDetails() {
        if (account != null) {
            accountNameLabel.setText(account.getBankName());
            // Shows the masked account number when there is one, and falls back to the MMID when
            // the number is null or empty.
            if (!TextUtils.isEmpty(account.getAccountNumber()))
                accountNumberLabel.setText(BankUtils.maskAccountNumber(account.getAccountNumber()));
            else accountNumberLabel.setText(account.getMmid());

            if (account.isPartner() && !account.isVpaAvailable()) {
                String bankSymbol = account.getBankSymbol();
                // Non-short-circuit & runs all four comparisons. The result is true only when the
                // symbol matches none of the four listed symbols, and only then is the change-MPIN
                // row shown, with bank-specific text.
                boolean mpinChangeable = !TextUtils.equals(bankSymbol, "BARB") &
                        !TextUtils.equals(bankSymbol, "PMCB") &
                        !TextUtils.equals(bankSymbol, "FEDBANK") &
                        !TextUtils.equals(bankSymbol, "BOMAHR");
                if (mpinChangeable) {
                    changeMpinLayout.setVisibility(View.VISIBLE);
                    changeMpinText.setText(BankUtils.getChangePinText(bankSymbol, context));
                }
                // Only one bank symbol shows the set-MPIN row in the partner case.
                if (TextUtils.equals(bankSymbol, "HDFC")) {
                    setMpinLayout.setVisibility(View.VISIBLE);
                    // A stored transaction count of 0 labels the row set MPIN; any other count
                    // labels it reset MPIN.
                    if(SessionManager.getInstance(context).getInt("transaction.count") == 0) {
                        setMpinText.setText(R.string.set_mpin);
                    } else {
                        setMpinText.setText(R.string.reset_mpin);
                    }
                }
            } else if (account.isVpaAvailable()) {
                changeMpinText.setText(R.string.change_mpin);
                usageLimitLayout.setVisibility(View.GONE);
                transactionLimitLayout.setVisibility(View.GONE);
                setMpinLayout.setVisibility(View.VISIBLE);
                changeMpinLayout.setVisibility(View.VISIBLE);
                setMpinText.setText(R.string.set_mpin);
            } else {
                // Accounts that are neither a partner nor have a VPA lose the usage-limit and
                // change-MPIN rows, so those handlers cannot be reached.
                usageLimitLayout.setVisibility(View.GONE);
                changeMpinLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Besides binding views, applies the visibility that depends only on the account's flags and
     * the number of active accounts. It needs account, accountHelper and accounts to be set before
     * it runs.
     */
    private void bindViews(View view) {
        accountNameLabel = (TextView) view.findViewById(R.id.account_name);
        accountNumberLabel = (TextView) view.findViewById(R.id.account_number);
        primaryLabel = (TextView) view.findViewById(R.id.acc_primary_label);
        changeMpinText = (TextView) view.findViewById(R.id.change_mpin_text);
        setMpinText = (TextView) view.findViewById(R.id.set_mpin_text);

        setPrimaryLayout = (RelativeLayout) view.findViewById(R.id.set_as_primary_layout);
        changeMpinLayout = (RelativeLayout) view.findViewById(R.id.change_mpin_layout);
        setMpinLayout = (RelativeLayout) view.findViewById(R.id.set_mpin_layout);
        usageLimitLayout = (RelativeLayout) view.findViewById(R.id.usage_limit_layout);
        transactionLimitLayout = (RelativeLayout) view.findViewById(R.id.transaction_limit_layout);
        removeAccountLayout = (RelativeLayout) view.findViewById(R.id.remove_account_layout);
        hdfcPrivacyLayout = (RelativeLayout) view.findViewById(R.id.hdfc_privacy_layout);

        ImageView bankPic = (ImageView) view.findViewById(R.id.account_pic);
        bankPic.setImageDrawable(accountHelper.getBankSquareIcon(account.getBankSymbol()));

        // The privacy row appears only for one bank symbol when there is no VPA. Calling equals on
        // getBankSymbol throws if the symbol is null.
        if (!account.isVpaAvailable() && account.getBankSymbol().equals("HDFC")) {
            hdfcPrivacyLayout.setVisibility(View.VISIBLE);
        }

        // For the primary account the set-as-primary row is greyed and relabelled and the primary
        // badge is shown. Its click handler already ignores taps for this case.
        if (account.isPrimary()) {
            TextView setPrimaryText = (TextView) view.findViewById(R.id.set_as_primary_text);
            setPrimaryText.setTextColor(Color.parseColor("#FF9E9E9E"));
            setPrimaryText.setText(R.string.primary_account);
            primaryLabel.setVisibility(View.VISIBLE);
        }

        // With a single active account the remove row is hidden, so the last account cannot be
        // removed from this screen.
        if (accounts.size() == 1) {
            removeAccountLayout.setVisibility(View.GONE);
        }

    }
}
