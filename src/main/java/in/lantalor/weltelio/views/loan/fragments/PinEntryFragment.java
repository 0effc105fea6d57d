/*
 * Shows a PIN pad for a loan step, shows or lets the user pick the bank account the PIN belongs
 * to, and submits the PIN encrypted for that account's bank. onCreateView wires the views, sizes
 * the dot row from the stored PIN digit count, loads partner accounts and sets the amount text,
 * then binds the keypad and the done button. The keypad listener and the done handler share the
 * pin string and pinLength. The done handler picks the account in the same order loadAccounts used
 * to show it: the session account, then the spinner choice when more than one partner account
 * exists, then the default account.
 */
package in.lantalor.weltelio.views.loan.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.core.security.EncryptionRouter;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.loan.a.AccountSelectorAdapter;
import in.lantalor.weltelio.views.loan.models.LoanSession;
import in.lantalor.weltelio.views.widgets.WeltelioTextView;
import in.lantalor.weltelio.views.widgets.MaterialSpinner;

import java.util.ArrayList;

import org.json.JSONObject;

public class PinEntryFragment extends BaseLoanFragment {
    private WeltelioTextView bankName;
    private WeltelioTextView accountNumber;
    private ImageView bankSymbol;
    private MaterialSpinner accountSpinner;
    private ImageView[] pinDisplays;
    private LinearLayout singleAccountLayout;
    FrameLayout authMsgLayout;
    private TextView instructionText;
    private TextView doneButton;
    private Context context;
    /**
     * Number of digits the PIN must have; onCreateView replaces it with the stored account value
     * and falls back to 4 when that value is 0.
     */
    private int pinLength = 4;

    private ArrayList<BankAccount> accounts;
    /**
     * Digits typed so far; it grows up to pinLength and is emptied by the C key, by each submit
     * attempt and by clearPin.
     */
    private String pin = "";
    private View rootView;
    /**
     * True when the fragment was opened with the is_payback argument; it switches the amount
     * shown, the event name and the flag passed to submitRequest.
     */
    private boolean payback = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_loan_pin_entry, parent, false);
        if (getArguments() != null) {
            payback = getArguments().getBoolean("is_payback", false);
        }
        bankName = (WeltelioTextView) rootView.findViewById(R.id.loan_mpin_bank_name);
        accountNumber = (WeltelioTextView) rootView.findViewById(R.id.loan_mpin_account_number);
        bankSymbol = (ImageView) rootView.findViewById(R.id.loan_mpin_bank_symbol);
        singleAccountLayout = (LinearLayout) rootView.findViewById(R.id.loan_mpin_single_account_layout);
        accountSpinner = (MaterialSpinner) rootView.findViewById(R.id.loan_mpin_account_spinner);
        instructionText = (TextView) rootView.findViewById(R.id.pin_instruction);
        doneButton = (TextView) rootView.findViewById(R.id.button_done);
        authMsgLayout = (FrameLayout) rootView.findViewById(R.id.loan_auth_msg_layout);
        instructionText.setText(getResources().getString(R.string.mpin_instruction, BankUtils.getPinLabel(getActivity())));
        // Integer.parseInt throws NumberFormatException if the stored digit count is not a plain
        // integer.
        pinLength = Integer.parseInt(SessionManager.getInstance(getActivity()).loadAccountDetails().getMpinDigits());
        if (pinLength == 0) pinLength = 4;

        pinDisplays = new ImageView[]{
                (ImageView) rootView.findViewById(R.id.pin_display_1),
                (ImageView) rootView.findViewById(R.id.pin_display_2),
                (ImageView) rootView.findViewById(R.id.pin_display_3),
                (ImageView) rootView.findViewById(R.id.pin_display_4),
                (ImageView) rootView.findViewById(R.id.pin_display_5),
                (ImageView) rootView.findViewById(R.id.pin_display_6),
        };

        // Only six dot slots exist, and slots with an index below pinLength are shown; with
        // pinLength 4, indices 0 to 3 stay visible and 4 and 5 are gone.
        for (int i = 0; i < 6; i++) {
            if (i > pinLength - 1) {
                pinDisplays[i].setVisibility(View.GONE);
            } else {
                pinDisplays[i].setVisibility(View.VISIBLE);
            }
        }

        // Must run before the amount and done logic below, because both read the accounts list it
        // builds.
        loadAccounts();
        LoanSession session = loanActivity.getSession();

        if (payback) {
            // The payback amount is count plus retries plus limit, and timeout is added when the
            // text is built; for count 2, retries 1, limit 100 and timeout 5 the text reads ₹ 108.
            int amount = (session.getDetails().getCount() + loanActivity.getSession().getDetails().getRetries() + session.getDetails().getLimit());
            loanActivity.setAmountText("₹ " + String.valueOf(amount + session.getDetails().getTimeout()));
        } else {
            // Outside payback, the auth message fades in from fully transparent over 1000 ms while
            // the amount is set from the account: 10 when its bank symbol equals BARB ignoring
            // case, otherwise 1.
            authMsgLayout.setVisibility(View.VISIBLE);
            authMsgLayout.setAlpha(0);
            authMsgLayout.animate().translationY(authMsgLayout.getHeight()).alpha(1).setDuration(1000);
            BankAccount account = loanActivity.getSession().getDetails().getBankAccount();
            if (account != null) {
                if (account.getBankSymbol().equalsIgnoreCase("BARB")) {
                    loanActivity.setAmountText("₹ " + 10);
                } else {
                    loanActivity.setAmountText("₹ " + 1);
                }
            } else if (accounts.size() > 1) {
                // multiple accounts, check which one is selected in the spinner
                account = (BankAccount) accountSpinner.getSelectedItem();
                if (account.getBankSymbol().equalsIgnoreCase("BARB")) {
                    loanActivity.setAmountText("₹ " + 10);
                } else {
                    loanActivity.setAmountText("₹ " + 1);
                }
            } else {
                // use the default account
                account = BankUtils.getDefaultAccount(context);
                // The default account may be null here, and the null check keeps that case on the
                // 1 branch.
                if (account != null && account.getBankSymbol().equalsIgnoreCase("BARB")) {
                    loanActivity.setAmountText("₹ " + 10);
                } else {
                    loanActivity.setAmountText("₹ " + 1);
                }
            }
        }
        bindPinPad();

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submitting needs exactly pinLength digits; a shorter pin falls through to the
                // reminder toast.
                if (!TextUtils.isEmpty(pin) && pin.length() == pinLength) {
                    BankAccount account = loanActivity.getSession().getDetails().getBankAccount();
                    // pin has been entered, check which account has been selected

                    if (account != null) {
                        // an account is already set in the loan session and shown on screen
                    } else if (accounts.size() > 1) {
                        // multiple accounts, check which one is selected in the spinner
                        account = (BankAccount) accountSpinner.getSelectedItem();
                    } else {
                        // load default account
                        account = BankUtils.getDefaultAccount(context);
                        // Only this fallback branch checks partner status; the session account and
                        // the spinner account are used as they are.
                        if (account == null || !account.isPartner()) {
                            Toast.makeText(getActivity(), R.string.you_can_only_apply_from_partner_bank, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // Storing the account first matters, because sendScreenEvent reads the bank
                    // name back from the session details.
                    loanActivity.getSession().getDetails().setAccount(account);
                    if(payback) {
                        sendScreenEvent("payback");
                    } else {
                        sendScreenEvent("user_validation");
                    }

                    if (account != null) {
                        // The pin is encrypted with the account's bank symbol as the routing key,
                        // and the result goes to submitRequest with the bank id and the payback
                        // flag.
                        String pin = EncryptionRouter.getInstance().encrypt(PinEntryFragment.this.pin, account.getBankSymbol());
                        loanActivity.submitRequest(pin, account.getBankId(), payback);
                    } else {
                        // With no account found, the same order is tried again: spinner choice,
                        // then the default account; when the default account is also null nothing
                        // is submitted, though the pin is still cleared below.
                        if (accounts.size() > 1) {
                            String pin = EncryptionRouter.getInstance().encrypt(PinEntryFragment.this.pin, ((BankAccount) accountSpinner.getSelectedItem()).getBankSymbol());
                            loanActivity.submitRequest(pin, ((BankAccount) accountSpinner.getSelectedItem()).getBankId(), payback);
                        } else {
                            // use default account
                            account = BankUtils.getDefaultAccount(context);
                            if (account != null) {
                                String pin = EncryptionRouter.getInstance().encrypt(PinEntryFragment.this.pin, account.getBankSymbol());
                                loanActivity.submitRequest(pin, account.getBankId(), payback);
                            }
                        }
                    }
                    // Clears the digits and dots after each submit attempt so the pad is ready for
                    // a retry.
                    clearPin();
                } else {
                    // The reminder wording depends on whether a value stored in the session equals
                    // FEDBANK.
                    if ((SessionManager.getInstance(getActivity()).getString("h4RlGkE623").equals("FEDBANK"))) {
                        Toast.makeText(getActivity(), R.string.please_enter_mpin_to_proceed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.please_enter_pin_to_proceed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * Logs a bank-selection event carrying the session account's bank name and the given screen
     * name; any exception, including one from a missing account, is caught and printed so the
     * submit flow goes on.
     */
    private void sendScreenEvent(String screen) {
        try {
            JSONObject data = new JSONObject();
            data.put("bank_name",loanActivity.getSession().getDetails().getBankAccount().getBankName());
            data.put("scree",screen);
            loanActivity.sendEvent("loans_banks_selection",data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only partner accounts from the active ones, then picks what to show: the session
     * account if set, a spinner when two or more partner accounts exist, otherwise the default
     * account. With zero or one partner account the default account is shown, and it need not be
     * one of the partner accounts.
     */
    private void loadAccounts() {
        ArrayList<BankAccount> allAccounts = BankUtils.getActiveAccounts(context);
        accounts = new ArrayList<>();
        for (BankAccount acc : allAccounts)
            if (acc.isPartner()) accounts.add(acc);
        BankAccount account = loanActivity.getSession().getDetails().getBankAccount();

        if (account != null) {
            // an account is already set in the loan session, use that to display
            showAccount(account);
        } else {
            // no account has been set, check the partner accounts and decide
            if (accounts.size() > 1) {
                // more than one partner account, show a spinner
                showSpinner();
            } else {
                // otherwise display the default account
                showAccount(BankUtils.getDefaultAccount(context));
            }
        }
    }

    /**
     * Shows the single-account row and hides the spinner; for a null account the row stays visible
     * with its fields left unchanged.
     */
    private void showAccount(BankAccount account) {
        singleAccountLayout.setVisibility(View.VISIBLE);
        accountSpinner.setVisibility(View.GONE);
        // The number shown comes from a value stored in the session, not from the account passed
        // in; only BKID accounts show their MMID instead.
        String acc_no = SessionManager.getInstance(getActivity()).getString("qNk7bqkpXX");
        if (account != null) {
            if("BKID".equals(account.getBankSymbol())){
                String mmid = account.getMmid();
                accountNumber.setText(mmid);
            } else {
                accountNumber.setText(BankUtils.maskAccountNumber(acc_no));
            }
            bankSymbol.setImageDrawable(new BankUtils(context).getBankSquareIcon(account.getBankSymbol()));
            bankName.setText(BankUtils.getBankFullName(account.getBankSymbol()), android.widget.TextView.BufferType.SPANNABLE);
        }
    }

    private void showSpinner() {
        singleAccountLayout.setVisibility(View.GONE);
        accountSpinner.setVisibility(View.VISIBLE);
        setSpinnerAdapter();
    }


    /**
     * The adapter is built over the filtered partner list, so spinner positions match entries of
     * accounts.
     */
    private void setSpinnerAdapter() {
        AccountSelectorAdapter adapter = new AccountSelectorAdapter(accounts, context);
        accountSpinner.setAdapter(adapter);
    }

    /**
     * One listener serves every leaf view in the pin pad: any TextView's text is appended while
     * the pin is short, C empties the pin, and the backspace key drops the last digit.
     */
    private void bindPinPad() {
        View.OnClickListener pinPadListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView key = view instanceof TextView ? ((TextView) view) : null;
                if (key != null) {
                    if (key.getText().equals("C")) {
                        pin = "";
                    } else if (pin.length() < pinLength) {
                        pin += key.getText();
                    }
                }
                // Backspace is matched by view id rather than by text, and it is applied after the
                // text check.
                if (view.getId() == R.id.key_bspace && pin.length() > 0) {
                    pin = pin.substring(0, pin.length() - 1);
                }

                // Redraws the dots from scratch; with pinLength 4 and pin 12, slots 0 and 1 turn
                // active and slots 2 and 3 inactive.
                for (int i = 0; i < pinLength; i++) {
                    if (i < pin.length()) pinDisplays[i].setImageResource(R.drawable.ic_password_active);
                    else pinDisplays[i].setImageResource(R.drawable.ic_password_inactive);
                }

                if (pin.length() < pinLength) {
                    pinDisplays[pin.length()].setImageResource(R.drawable.ic_password_inactive);
                }
                // The done button only looks enabled at full length; its click handler checks the
                // same length rule itself.
                if (pin.length() == pinLength) {
                    doneButton.setBackgroundResource(R.drawable.orange_button_bg);
                    EventLogger.getInstance(getActivity()).logEvent("");
                } else {
                    doneButton.setBackgroundResource(R.drawable.disabled_button_bg);
                }
            }
        };
        setClickListenerRecursive(rootView.findViewById(R.id.pin_pad), pinPadListener);
    }

    /**
     * Resets the typed pin and every visible dot; it is public, and the done handler calls it
     * after submitting.
     */
    public void clearPin() {
        pin = "";
        for (int i = 0; i < pinLength; i++) {
            pinDisplays[i].setImageResource(R.drawable.ic_password_inactive);
        }
    }

    /**
     * Walks the view tree depth first and attaches the listener only to views that are not
     * ViewGroups, so containers get no listener.
     */
    private void setClickListenerRecursive(View view, View.OnClickListener clickListener) {
        if (view instanceof ViewGroup) {
            ViewGroup childVG = (ViewGroup) view;
            for (int i = 0; i < childVG.getChildCount(); i++) {
                View childV = childVG.getChildAt(i);
                setClickListenerRecursive(childV, clickListener);
            }
        } else {
            // view has no children
            view.setOnClickListener(clickListener);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the BankUtils and adapter calls in onCreateView, which runs after onAttach.
        this.context = context;
    }

    @Override
    public void onDetach() {
        // Dropped on detach, so any use after this point sees null.
        context = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
