/*
 * Shows the bank account taken from the UPI host's registration info and asks the user to confirm
 * it by typing the full account number. The screen shows the last four digits as a hint and puts
 * them in a second field, and the typed number is accepted only when it ends with that text.
 * Confirm and cancel both report to the host through setButtonEnabled, passing the mpin flag given
 * to newInstance. Confirm passes the typed number and cancel passes an empty string. Each path
 * also stores its outcome as a boolean in SessionManager and logs an event.
 */
package in.lantalor.weltelio.views.upi.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.upi.UpiAccount;

import java.util.ArrayList;

public class UpiDetailsFragment extends UpiBaseFragment implements View.OnClickListener {
    private Context context;
    private TextView instructionText;
    private EditText accountNumberInput;
    private EditText postfixInput;
    private TextView accountNumberText;
    private TextView bankNameText;
    private ImageView bankLogo;
    private UpiAccount upiAccount;
    /**
     * The list is created once per fragment instance and only ever appended to, so get(0) always
     * reads the first account added.
     */
    private ArrayList<BankAccount> accountRecords = new ArrayList<>();
    /**
     * Read from the arguments in onViewCreated and passed unchanged to the host on every button
     * path.
     */
    private boolean mpinStatus;

    /**
     * The flag goes into the arguments Bundle so it survives the fragment being recreated.
     * onViewCreated reads it back from there.
     */
    public static UpiDetailsFragment newInstance(boolean mpinStatus) {
        UpiDetailsFragment fragment = new UpiDetailsFragment();
        Bundle params = new Bundle();
        // A primitive boolean is autoboxed and stored as Serializable, so the read side must cast
        // back with the same key.
        params.putSerializable("mpinStatus", mpinStatus);
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // The context is kept from attach to detach and used for the singletons, icons and logger
        // below.
        this.context = context;
        super.onAttach(this.context);
    }

    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upi_details, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unboxing the Serializable requires the fragment to have been built by newInstance;
        // otherwise the arguments or the key are absent.
        mpinStatus = (boolean) getArguments().getSerializable("mpinStatus");
        // A null registration makes showAccountDetails return early, leaving the texts as the
        // layout defines them.
        upiAccount = getUpiHost().getRegistrationInfo();
        getUpiHost().setProgressVisible(false, "");

        bindViews(view);
        showAccountDetails();
    }

    private void bindViews(View view) {
        instructionText = (TextView) view.findViewById(R.id.upi_acc_instruction_text);
        accountNumberInput = (EditText) view.findViewById(R.id.upi_acc_number);
        postfixInput = (EditText) view.findViewById(R.id.upi_acc_number_postfix);
        TextView doItLaterBtn = (TextView) view.findViewById(R.id.acc_do_it_later);
        TextView confirmBtn= (TextView) view.findViewById(R.id.acc_do_it_confirm);
        ImageView closeBtn = (ImageView) view.findViewById(R.id.close_button_acc_upi);
        accountNumberText = (TextView) view.findViewById(R.id.account_number_upi);
        bankNameText = (TextView) view.findViewById(R.id.bank_name_upi);
        bankLogo = (ImageView) view.findViewById(R.id.bank_logo_image);

        doItLaterBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
    }

    /**
     * Copies the registration fields into a BankAccount record, then fills the account line, IFSC
     * line, logo, hint text and the last-four field.
     */
    private void showAccountDetails() {
        if (upiAccount == null) {
            return;
        }
        BankAccount bankAccount = new BankAccount();
        bankAccount.setBankName(upiAccount.bankName);
        bankAccount.setBankSymbol(upiAccount.bankSymbol);
        bankAccount.setAccountNumber(upiAccount.accountNumber);
        bankAccount.setIfscCode(upiAccount.ifscCode);
        bankAccount.setVpaAvailable(true);
        bankAccount.setVpaAccountId(upiAccount.accountId);
        bankAccount.setVirtualAddress(upiAccount.virtualAddress);
        accountRecords.add(bankAccount);

        if (upiAccount != null) {
            accountNumberText.setText(upiAccount.bankName + " - " + upiAccount.accountNumber);
            // A literal "null" string is treated like an empty code, so both show the
            // not-available text instead of "IFSC null".
            if (!TextUtils.isEmpty(upiAccount.ifscCode) && !"null".equalsIgnoreCase(upiAccount.ifscCode)) {
                bankNameText.setText(getString(R.string.ifsc_) + upiAccount.ifscCode);
            } else {
                bankNameText.setText(R.string.ifsc_na);
            }
            bankLogo.setImageDrawable(BankUtils.getInstance(context).getBankSquareIcon(upiAccount.bankSymbol));
        }
        // The same last-four value feeds both the hint and the postfix field, and
        // isAccountNumberValid compares against that field.
        instructionText.setText(String.format(getString(R.string.add_ac_no_ending_with), BankUtils.getLastFourOrDefault(accountRecords.get(0).getAccountNumber())));
        postfixInput.setText(BankUtils.getLastFourOrDefault(accountRecords.get(0).getAccountNumber()));
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.acc_do_it_later:
            case R.id.close_button_acc_upi:
                // The do-later button and the close button share this branch, so both count as a
                // cancellation.
                EventLogger.getInstance(context).logEvent("upi_account_update_cancelled");
                SessionManager.getInstance(context).putBoolean("238%&%gjk1kw*&fdg", false);
                getUpiHost().setButtonEnabled(mpinStatus, "");
                break;
            case R.id.acc_do_it_confirm:
                if (isAccountNumberValid()) {
                    // The host is told before the session flag is written, and it receives the raw
                    // typed text, spaces included.
                    getUpiHost().setButtonEnabled(mpinStatus, accountNumberInput.getText().toString());
                    SessionManager.getInstance(context).putBoolean("238%&%gjk1kw*&fdg", true);
                    EventLogger.getInstance(context).logEvent("upi_account_update_success");
                } else {
                    accountNumberInput.setError(getString(R.string.enter_valid_ac_no));
                }
                break;
        }
    }

    /**
     * Accepts a non-empty number with more than eight characters after whitespace is removed,
     * whose last four raw characters equal the postfix field. For example, "123456789012" against
     * "9012" passes, and "1234 5678" fails because it has only eight characters without the space.
     */
    private boolean isAccountNumberValid() {
        boolean result = false;
        if (!TextUtils.isEmpty(accountNumberInput.getText().toString()) && accountNumberInput.getText().toString().replaceAll("\\s+", "").length() > 8) {
            String accountNumber = accountNumberInput.getText().toString();
            // The suffix is taken from the unstripped text, so trailing spaces make it differ from
            // the postfix.
            String accountNumberPostfix = accountNumber.substring(accountNumber.length() - 4);
            result = accountNumberPostfix.equals(postfixInput.getText().toString());
        }
        return result;
    }
}
