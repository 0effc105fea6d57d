/*
 * Collects a card's last six digits and its expiry month and year, validates them, normalises them
 * and passes them, with the account from the arguments, to the host through MpinMigrationListener.
 * Text watchers space out the digits as they are typed, move focus to the month field and then the
 * year field as each fills, and hide field errors while the user edits. onAttach requires the host
 * to implement the listener, and onDetach clears it, so submitting works only while the fragment
 * is attached. Every resume empties all three fields.
 */
package in.lantalor.weltelio.views.core.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.core.CoreUtils;

public class MpinMigrationFragment extends Fragment implements View.OnClickListener {

    private TextView proceedButton;

    private EditText lastSixDigitsInput;
    private EditText monthInput;
    private EditText yearInput;

    private TextView errorLastSixDigits;
    private TextView errorMonth;
    private TextView errorYear;

    private BankAccount account;
    private Context context;
    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private MpinMigrationListener listener;

    public MpinMigrationFragment(){}

    /**
     * onMpinSubmit receives the digits with all whitespace removed, the month padded to two
     * characters and the year with whitespace removed.
     */
    public interface MpinMigrationListener{
        void onMpinSubmit(String lastSixDigits, String month, String year, BankAccount account);
        void onAlreadyMpin();
    }

    /**
     * The account goes in the arguments, so it is still there when the system recreates the
     * fragment.
     */
    public static MpinMigrationFragment newInstance(BankAccount account) {
        MpinMigrationFragment fragment = new MpinMigrationFragment();
        Bundle args = new Bundle();
        args.putSerializable("account_info", account);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mpin_migration, container, false);
        if (getArguments() != null) account = (BankAccount) getArguments().getSerializable("account_info");
        // The host must be an AppCompatActivity, or this cast throws.
        if(((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
        setHasOptionsMenu(false);
        initViews(view);
        return view;
    }
    @Override
    public void onResume() {
        // Runs on every resume, so a user coming back from another screen must type again.
        // Clearing the digits field also resets its watcher's previousLength to 0.
        monthInput.setText("");
        yearInput.setText("");
        lastSixDigitsInput.setText("");
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The context is still set at this point, because onDetach runs after onDestroyView.
        CoreUtils.hideKeyboard(context, new EditText[]{monthInput, lastSixDigitsInput, yearInput});
    }
    /**
     * The digits error uses GONE and so collapses its space, while the month and year errors use
     * INVISIBLE and keep theirs.
     */
    private void hideErrors() {
        errorLastSixDigits.setVisibility(View.GONE);
        errorMonth.setVisibility(View.INVISIBLE);
        errorYear.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks the fields in order and stops at the first failure, showing only that error and
     * focusing that field. The month and year are checked only for being non-empty.
     */
    private boolean validateInputs() {
        hideErrors();
        boolean isValid = false;


        // Spaces are ignored, so the formatted text "1  2  3  4  5  6  " counts as six digits.
        if (lastSixDigitsInput.getText().toString().replaceAll("\\s+","").length() < 6) {
            errorLastSixDigits.setVisibility(View.VISIBLE);
            lastSixDigitsInput.requestFocus();

        } else if (monthInput.getText().toString().isEmpty()) {
            errorMonth.setVisibility(View.VISIBLE);
            monthInput.requestFocus();
        } else if (yearInput.getText().toString().isEmpty()) {
            errorYear.setVisibility(View.VISIBLE);
            yearInput.requestFocus();
        } else {
            isValid = true;
        }

        return isValid;
    }

    private void initViews(View view) {
        lastSixDigitsInput =  (EditText) view.findViewById(R.id.et_lastsixdigit);
        monthInput = (EditText) view.findViewById(R.id.month);
        yearInput = (EditText) view.findViewById(R.id.year);


        proceedButton = (TextView) view.findViewById(R.id.proceed_mpin);


        errorLastSixDigits= (TextView) view.findViewById(R.id.error_textView1);
        errorMonth = (TextView) view.findViewById(R.id.error_textView2);
        errorYear = (TextView) view.findViewById(R.id.error_textView3);

        lastSixDigitsInput.requestFocus();
        // The context is already set here, since onAttach runs before onCreateView.
        CoreUtils.toggleKeyboard(context);

        proceedButton.setOnClickListener(this);

        setupTextWatchers();
    }

    private void setupTextWatchers() {

        // Tapping or focusing keeps the cursor at the end, which the watcher's append-and-trim
        // formatting relies on.
        lastSixDigitsInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastSixDigitsInput.setSelection(lastSixDigitsInput.getText().length());
            }
        });

        lastSixDigitsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    lastSixDigitsInput.setSelection(lastSixDigitsInput.getText().length());
                }
            }
        });


        // Spaces out digits as they are typed and removes the last digit on deletion
        lastSixDigitsInput.addTextChangedListener(new TextWatcher() {

            // The field's length after the last reformat. Comparing against it tells an insertion
            // from a deletion.
            int previousLength=0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                errorLastSixDigits.setVisibility(View.GONE);
                // Checked on the raw text before reformatting. A sixth digit moves focus to the
                // month field.
                if (s.toString().replaceAll("\\s+","").length() == 6) {
                    monthInput.requestFocus();
                }
                // The watcher detaches while it calls setText, so it does not react to its own
                // edit, and reattaches afterwards.
                lastSixDigitsInput.removeTextChangedListener(this);
                // On growth, two spaces are appended. Typing "1" gives "1  " (previousLength 3),
                // and typing "2" then gives "1  2  " (previousLength 6).
                if(s.length() > 0 && previousLength < s.length()){
                    lastSixDigitsInput.setText(s+"  ");
                    lastSixDigitsInput.setSelection(lastSixDigitsInput.getText().length());
                }else if(s.length() > 0){
                    String temp = s.toString().trim();
                    temp= temp.substring(0,temp.length() - 1);
                    if (temp.replaceAll("\\s+","").length() == 5) {
                        lastSixDigitsInput.requestFocus();
                    }
                    lastSixDigitsInput.setText(temp);
                    lastSixDigitsInput.setSelection(lastSixDigitsInput.getText().length());
                }


                lastSixDigitsInput.addTextChangedListener(this);
                // Records the formatted length for the next comparison.
                previousLength = lastSixDigitsInput.getText().length();
            }
        });

        monthInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A two-character month moves focus to the year field.
                if (s.toString().replaceAll("\\s+","").length() == 2) {
                    yearInput.requestFocus();
                }
                errorMonth.setVisibility(View.INVISIBLE);
            }
        });

        yearInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                errorYear.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void submitMpin() {
        EventLogger.getInstance(context).logEvent("hdfc_setmpin_dc_proceed");
        String month = monthInput.getText().toString().replaceAll("\\s+","");
        // A single-digit month is padded, so "3" becomes "03".
        if (month.length() == 1) {
            month = "0" + month;
        }
        String year = yearInput.getText().toString().replaceAll("\\s+","");
        String last6Digits = lastSixDigitsInput.getText().toString().replaceAll("\\s+","");
        // Requires an attached fragment, because onDetach sets listener to null.
        listener.onMpinSubmit(last6Digits, month, year, account);
    }

    private void onAlreadyMpinClick(){
        listener.onAlreadyMpin();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.proceed_mpin:
                // Invalid input leaves the keyboard up and the error shown, and nothing is
                // submitted.
                if (!validateInputs())
                    return;

                hideKeyboard(monthInput);
                submitMpin();
                break;
            case R.id.already_mpin:
                onAlreadyMpinClick();
                break;
        }
    }
    public void hideKeyboard(EditText mEtAmount) {
        // The field loses focus first, then its window token is used to close the keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mEtAmount.clearFocus();
        imm.hideSoftInputFromWindow(mEtAmount.getWindowToken(), 0);
    }

    /**
     * super.onAttach(Context) can call this overload when the host is an activity. Both overloads
     * set the same fields and throw if the host does not implement the listener.
     */
    @Override
    public void onAttach(Activity activity) {
        context=activity;
        super.onAttach(activity);
        if (activity instanceof MpinMigrationFragment.MpinMigrationListener){
            listener = (MpinMigrationFragment.MpinMigrationListener) activity;
        } else {
            throw new RuntimeException(activity.toString()+" must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        this.context=context;
        super.onAttach(context);
        if (context instanceof MpinMigrationFragment.MpinMigrationListener){
            listener = (MpinMigrationFragment.MpinMigrationListener) context;
        } else {
            throw new RuntimeException(context.toString()+" must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        context=null;
        super.onDetach();
        // Cleared after super.onDetach(); any submit after this point has no listener to call.
        listener = null;
    }

}
