/*
 * Collects a six-digit number and an expiry month and year and passes them to the host UPI flow,
 * showing the registered account's number, IFSC and bank logo. newInstance stores showSkip in the
 * arguments; setupFields reads it, and it decides whether the header, the already-have link and
 * the close button show, and whether those controls reset the host or go back. Text watchers move
 * focus forward as fields fill. Generate checks that the fields are filled, pads a one-digit month
 * and sends the digits and month plus year to getUpiHost().showMessage.
 */
package in.lantalor.weltelio.views.upi.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.upi.UpiAccount;

public class UpiMpinFragment extends UpiBaseFragment implements View.OnClickListener {

    private Context context;
    private EditText lastSixDigits;
    private EditText month;
    private EditText year;
    private TextView accountNumber;
    private TextView bankName;
    private ImageView bankLogo;
    private TextView alreadyMpin;
    private LinearLayout layoutUp;
    private ImageView closeButton;
    /**
     * Loaded from the arguments in setupFields; stays false when none were given.
     */
    private boolean showSkip;

    /**
     * The flag goes in the arguments, which the framework restores when it recreates the fragment.
     */
    public static UpiMpinFragment newInstance(boolean showSkip) {

        Bundle args = new Bundle();
        args.putBoolean("showSkip", showSkip);

        UpiMpinFragment fragment = new UpiMpinFragment();
        fragment.setArguments(args);
        return fragment;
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_upi_mpin, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // setupFields must run before the check below, because it is what loads showSkip.
        setupFields();
        // Without skip the host shows progress with the set_mpin title; with skip it is hidden.
        if (!showSkip){
            getUpiHost().setProgressVisible(true, getString(R.string.set_mpin));
        }else{
            getUpiHost().setProgressVisible(false, "");
        }

    }

    /**
     * Checks the fields in order and flags only the first empty one; there is no length or range
     * check, so a month of "13" passes.
     */
    private boolean validateInput(){
        boolean valid = false;

        if (lastSixDigits.getText().toString().isEmpty()){
            lastSixDigits.setError(getString(R.string.last_six_digit));
            lastSixDigits.requestFocus();
        } else if (month.getText().toString().isEmpty()){
            month.setError(getString(R.string.month));
            month.requestFocus();
        } else if (year.getText().toString().isEmpty()){
            year.setError(getString(R.string.year));
            year.requestFocus();
        } else{
            valid = true;
        }

        return valid;
    }

    private void bindViews(View view) {
        lastSixDigits = view.findViewById(R.id.et_lastsixdigit);
        month = view.findViewById(R.id.month);
        year = view.findViewById(R.id.year);
        accountNumber = view.findViewById(R.id.account_number_upi);
        bankName = view.findViewById(R.id.bank_name_upi);
        bankLogo = view.findViewById(R.id.bank_logo_image);
        layoutUp = view.findViewById(R.id.layout_up);

        TextView generate = view.findViewById(R.id.generate_mpin);
        alreadyMpin = view.findViewById(R.id.already_mpin);

        closeButton = view.findViewById(R.id.close_button_upi_mpin);
        closeButton.setOnClickListener(this);
        generate.setOnClickListener(this);
        alreadyMpin.setOnClickListener(this);
    }

    private void setupFields(){

        Bundle args = getArguments();
        if (args != null){
            showSkip = args.getBoolean("showSkip");
        }

        if (!showSkip){
            layoutUp.setVisibility(View.GONE);
            alreadyMpin.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
        }else{
            layoutUp.setVisibility(View.VISIBLE);
            alreadyMpin.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }

        // With no registration info the account labels and logo keep their layout defaults.
        UpiAccount account = getUpiHost().getRegistrationInfo();
        if (account != null){

            accountNumber.setText(account.accountNumber + " - " + account.bankName);

            // An IFSC stored as the text "null", in any case, counts as missing and shows the
            // not-available label.
            if (!TextUtils.isEmpty(account.ifscCode) && !"null".equalsIgnoreCase(account.ifscCode)) {
                bankName.setText(getString(R.string.ifsc_) + account.ifscCode);
            } else {
                bankName.setText(R.string.ifsc_na);
            }
            BankUtils bankUtils = BankUtils.getInstance(context);
            bankLogo.setImageDrawable(bankUtils.getBankSquareIcon(account.bankCode));
        }

        lastSixDigits.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace is removed before counting, so "123 456" counts as six digits and
                // moves focus to month.
                String digits = s.toString().replaceAll("\\s+","");
                if (digits.length() == 6){
                    month.requestFocus();
                }
            }
        });

        month.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String digits = s.toString();
                // Focus moves on at two characters; a one-digit month never auto-advances.
                if (digits.length() == 2){
                    year.requestFocus();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.generate_mpin:
                // The unbraced if needs both valid input and a present host before anything is
                // sent.
                if (validateInput())
                    if (getUpiHost() != null){
                        String month = this.month.getText().toString();
                        // A month of "5" becomes "05", so with year "27" the host receives "0527";
                        // the year is not padded.
                        if (month.length() == 1) {
                            month = "0" + month;
                        }
                        String year = this.year.getText().toString();
                        String lastSixDigits = this.lastSixDigits.getText().toString();
                        getUpiHost().showMessage(lastSixDigits,  month + year);
                    }
                break;

            case R.id.already_mpin:
                // With skip the host flow resets, otherwise the activity goes back; the event is
                // logged in both cases.
                if (getUpiHost() != null && showSkip)
                    getUpiHost().reset();
                else
                    getActivity().onBackPressed();
                EventLogger logger = EventLogger.getInstance(context);
                logger.logEvent("upi_already_have_mpin");
                break;

            case R.id.close_button_upi_mpin:
                // Same choice as the already-have link, but nothing is logged.
                if (getUpiHost() != null && showSkip)
                    getUpiHost().reset();
                else
                    getActivity().onBackPressed();
                break;
        }
    }
}
