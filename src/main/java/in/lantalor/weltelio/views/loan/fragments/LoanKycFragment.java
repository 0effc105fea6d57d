/*
 * Collects and checks the first step of a loan KYC form (name, mobile number, email, date of
 * birth, a letter-and-digit code, and the payout bank account), then hands the values to the loan
 * activity's session. On view creation it binds the views, sets the listeners, and prefills the
 * fields from the session's LoanText, the session manager and the device accounts. The name and
 * mobile fields are locked when a value is found. The number of partner bank accounts decides
 * whether a spinner or a single-account panel is shown. Pressing next validates every field,
 * writes the values back into the session, sends analytics events and asks the activity for the
 * next step.
 */
package in.lantalor.weltelio.views.loan.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import in.weltelio.R;
import in.lantalor.weltelio.db.LegacyBankModel;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.loan.a.AccountSelectorAdapter;
import in.lantalor.weltelio.views.loan.models.LoanText;
import in.lantalor.weltelio.views.widgets.WeltelioTextView;
import in.lantalor.weltelio.views.widgets.MaterialSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoanKycFragment extends BaseLoanFragment {

    MaterialEditText nameInput;
    MaterialEditText mobileInput;
    MaterialEditText dobInput;
    MaterialEditText panInput;
    MaterialAutoCompleteTextView emailInput;
    WeltelioTextView nextButton;
    WeltelioTextView bankNameView;
    WeltelioTextView accountNumberView;
    ImageView bankLogoView;
    MaterialSpinner accountSpinner;

    LinearLayout singleAccountLayout;
    private Context context;
    private ArrayList<String> emailAccounts;
    private ArrayList<BankAccount> bankAccounts;
    /**
     * Five letters, four digits, then one letter, so "ABCDE1234F" matches; validateForm compiles
     * it case-insensitively, so lowercase input passes too.
     */
    private String panPattern = "[A-Z]{5}[0-9]{4}[A-Z]{1}";
    private LegacyBankModel localStore;
    /**
     * Starts as the default account from BankUtils and may stay null; it is shown in the
     * single-account panel and is stored on next whenever there is at most one partner account.
     */
    private BankAccount selectedAccount;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // bindViews must run first, because setListeners and loadData both use the view fields it
        // assigns.
        View view = inflater.inflate(R.layout.fragment_loan_kyc, container, false);
        bindViews(view);
        setListeners();
        loadData();
        return view;
    }

    private void loadData() {
        // Set before loadBankAccounts, which may replace it with the only partner account.
        selectedAccount = BankUtils.getDefaultAccount(context);
        localStore = SessionManager.getInstance(context).loadDbAccount();
        prefillName();
        prefillMobile();
        setupEmailField();
        prefillDob();
        prefillPan();
        loadBankAccounts();
    }

    private void prefillPan() {
        // Restores the code saved into the session's LoanText on an earlier pass through this
        // step, so coming back to the screen keeps the value.
        String code = loanActivity.getSession().getDetails().getText().getCode();
        if (!TextUtils.isEmpty(code)) {
            panInput.setText(code);
        }
    }

    private void prefillName() {
        // Reads the name from the session under a fixed key; when present the field is filled and
        // made non-editable through disableEditText.
        String fullName = SessionManager.getInstance(context).getString("Opv#10&^bckJDPPWz");
        if (!TextUtils.isEmpty(fullName)) {
            nameInput.setText(fullName);
            disableEditText(nameInput);
        }
    }

    private void prefillMobile() {
        // The mobile number comes from the stored account's second field in E.164 form;
        // validateForm later demands exactly 13 characters, such as a plus sign followed by twelve
        // digits.
        String mobNo = GeneralUtils.toE164Number(SessionManager.getInstance(context).loadDbAccount().getField2());
        if (!TextUtils.isEmpty(mobNo)) {
            mobileInput.setText(mobNo);
            disableEditText(mobileInput);
        }
    }

    private void prefillDob() {
        // The footer saved in the session wins; otherwise the session manager's stored date is
        // used, and with neither the field stays empty until the picker sets it.
        String dob = loanActivity.getSession().getDetails().getText().getFooter();
        if(!TextUtils.isEmpty(dob)){
            dobInput.setText(dob);
        } else {
            dob = SessionManager.getInstance(context).getDob();
            if (!TextUtils.isEmpty(dob)) {
                dobInput.setText(dob);
            }
        }
    }

    private void setupEmailField() {
        emailAccounts = new ArrayList<>();
        loadEmailAccounts();
        // Suggests the de-duplicated device account names; a threshold of 1 shows suggestions
        // after one typed character.
        ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, emailAccounts);
        emailInput.setThreshold(1);
        emailInput.setAdapter(emailAdapter);
        // Order of precedence: a hint already in the session wins. Otherwise, when the email
        // status is 2, the stored email is locked in; otherwise the first device account is
        // prefilled if there is one. With status 2 and no stored email the field stays blank.
        String hintEmail = loanActivity.getSession().getDetails().getText().getHint();
        if (TextUtils.isEmpty(hintEmail)) {
            if (SessionManager.getInstance(context).getEmailStatus() == 2) {
                lockEmailField();
            } else if (!emailInput.getAdapter().isEmpty()) {
                emailInput.setText((String) emailInput.getAdapter().getItem(0));
            }
        } else {
            emailInput.setText(hintEmail);
        }
    }

    private void lockEmailField() {
        // With an empty stored value nothing is set, and the field stays editable and empty.
        String emailId = SessionManager.getInstance(context).getString("aaaa011lk");
        if (!TextUtils.isEmpty(emailId)) {
            emailInput.setText(emailId);
            emailInput.setEnabled(false);
        }
    }

    private void loadEmailAccounts() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // Only account names that match the platform email pattern are kept, each added once even
        // if several accounts share it.
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                if (!emailAccounts.contains(possibleEmail)) {
                    emailAccounts.add(possibleEmail);
                }
            }
        }
    }

    private void loadBankAccounts() {
        // Only partner accounts are kept; their count sets the layout here and decides which
        // account the next button stores.
        ArrayList<BankAccount> activeAccounts = BankUtils.getActiveAccounts(context);
        bankAccounts = new ArrayList<BankAccount>();
        for (BankAccount activeAccount : activeAccounts) {
            if (activeAccount.isPartner()) {
                bankAccounts.add(activeAccount);
            }
        }
        // With exactly one partner account, or none, the single-account layout is shown; it shows
        // the default account, or the one partner account when the default is not a partner.
        if (bankAccounts.size() > 1) {
            showAccountSpinner();
        } else {
            // Example: the default account is not a partner and one partner exists, so that
            // partner replaces it. A default that is already a partner is kept.
            if (bankAccounts.size() == 1 && (selectedAccount == null || !selectedAccount.isPartner())) {
                selectedAccount = bankAccounts.get(0);
            }
            showSingleAccount();
        }
    }

    private void showSingleAccount() {
        singleAccountLayout.setVisibility(View.VISIBLE);
        accountSpinner.setVisibility(View.GONE);
        // The number shown comes from a fixed session key rather than from selectedAccount, and is
        // masked by BankUtils before display.
        String accountNumber = SessionManager.getInstance(getActivity()).getString("qNk7bqkpXX");
        if (selectedAccount != null) {
            if (selectedAccount.isPartner()) {
                // For this bank symbol the account's MMID is displayed in place of the masked
                // account number.
                if ("BKID".equals(selectedAccount.getBankSymbol())) {
                    String mobNo = selectedAccount.getMmid();
                    accountNumberView.setText(mobNo);
                } else {
                    accountNumberView.setText(BankUtils.maskAccountNumber(accountNumber));
                }
                bankLogoView.setImageDrawable(new BankUtils(context).getBankSquareIcon(selectedAccount.getBankSymbol()));
                bankNameView.setText(BankUtils.getBankFullName(selectedAccount.getBankSymbol()), TextView.BufferType.SPANNABLE);
            } else {
                // A non-partner account can reach here only when no partner account exists; it
                // gets a toast and leaves the panel's views unset, while a null account shows
                // nothing at all.
                Toast.makeText(getActivity(), R.string.you_can_only_apply_from_partner_bank, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showAccountSpinner() {
        singleAccountLayout.setVisibility(View.GONE);
        accountSpinner.setVisibility(View.VISIBLE);
        populateSpinner();
    }

    private void populateSpinner() {
        // The loop does not stop at the first match, so with several primary accounts the last one
        // is selected; with none, the adapter's default selection remains.
        accountSpinner.setAdapter(new AccountSelectorAdapter(bankAccounts, context));
        for (int i = 0; i < bankAccounts.size(); i++) {
            if (bankAccounts.get(i).isPrimary()) {
                accountSpinner.setSelection(i);
            }
        }
    }

    private void bindViews(View view) {
        nameInput = (MaterialEditText) view.findViewById(R.id.loan_full_name);
        mobileInput = (MaterialEditText) view.findViewById(R.id.loan_msisdn);
        emailInput = (MaterialAutoCompleteTextView) view.findViewById(R.id.loan_email);
        dobInput = (MaterialEditText) view.findViewById(R.id.loan_dob);
        // TYPE_NULL stops the keyboard from editing the date, so the value comes only from prefill
        // or the date picker.
        dobInput.setInputType(InputType.TYPE_NULL);
        panInput = (MaterialEditText) view.findViewById(R.id.loan_pan);
        nextButton = (WeltelioTextView) view.findViewById(R.id.loan_kyc_next);
        bankNameView = (WeltelioTextView) view.findViewById(R.id.loan_kyc__bank_name);
        accountNumberView = (WeltelioTextView) view.findViewById(R.id.loan_kyc__account_number);
        bankLogoView = (ImageView) view.findViewById(R.id.img_loan_kyc_bank_symbol);
        accountSpinner = (MaterialSpinner) view.findViewById(R.id.loan_kyc_account_spinner);
        singleAccountLayout = (LinearLayout) view.findViewById(R.id.loan_kyc_single_account_layout);
    }

    private void setListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateForm()) {
                    hideKeyboard(new EditText[]{nameInput, mobileInput, emailInput, dobInput, panInput});
                    // Reuses the session's LoanText when there is one, so other values it holds
                    // survive. The mapping is title = name, subtitle = mobile, hint = email,
                    // footer = date of birth, code = the checked code, which is what the prefill
                    // methods read back.
                    LoanText loanText = loanActivity.getSession().getDetails().getText() != null ? loanActivity.getSession().getDetails().getText() : new LoanText();
                    loanText.setTitle(nameInput.getText().toString());
                    loanText.setSubtitle(mobileInput.getText().toString());
                    // Uses the same size test as loadBankAccounts, so the spinner choice is read
                    // only when the spinner was shown; with one or no partner account the account
                    // shown in the single-account layout is stored, and it may be null.
                    if (bankAccounts.size() > 1) {
                        loanActivity.getSession().getDetails().setAccount((BankAccount) accountSpinner.getSelectedItem());
                    } else {
                        loanActivity.getSession().getDetails().setAccount(selectedAccount);
                    }
                    loanText.setHint(emailInput.getText().toString());
                    loanText.setFooter(dobInput.getText().toString());
                    loanText.setCode(panInput.getText().toString());
                    loanActivity.getSession().getDetails().setText(loanText);
                    try {
                        JSONObject j = new JSONObject();
                        // The account is read back after setAccount above; a null account gives no
                        // bank name rather than throwing.
                        BankAccount chosenAccount = loanActivity.getSession().getDetails().getBankAccount();
                        j.put("bank_name", chosenAccount != null ? chosenAccount.getBankName() : null);
                        j.put("scree", "kyc_step_1");
                        loanActivity.sendEvent("loans_banks_selection", j);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The same properties are sent under two event names.
                        JSONObject mixpanelProperties = new JSONObject();
                        mixpanelProperties.put("bank_registered_name", loanText.getTitle());
                        mixpanelProperties.put("email", loanText.getHint());
                        mixpanelProperties.put("date_of_birth", loanText.getFooter());
                        loanActivity.sendEvent("loans_kyc_step1", mixpanelProperties);
                        loanActivity.sendEvent("loans_KYC_step1_completed", mixpanelProperties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs only after the session holds the new values, so the next step sees
                    // them.
                    loanActivity.showNextStep();
                }
            }
        });

        dobInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showDatePicker();
            }
        });
    }

    public void showDatePicker() {
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // The calendar starts at the current moment, so it keeps today's time of day and
                // only the date parts change. isDobValid builds its limit a moment later, so
                // picking exactly the limit day still passes because its time is slightly earlier.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                if (isDobValid(cal.getTime())) {
                    dobInput.setText(sdf.format(cal.getTime()));
                } else {
                    // Uses the context field, which is null once the fragment is detached.
                    Toast.makeText(context, R.string.please_select_valid_date, Toast.LENGTH_SHORT).show();
                }
            }

        };

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Calendar maxDate = Calendar.getInstance();

        // The dialog is built from today's fields, read before getMaxDobDate overwrites maxDate
        // with the date ten years back.
        DatePickerDialog dialog = new DatePickerDialog(context, date, maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
        // setMaxDate keeps the user from picking a date after the limit; onDateSet still re-checks
        // the chosen date against a freshly computed limit.
        dialog.getDatePicker().setMaxDate(getMaxDobDate(maxDate).getTime());
        dialog.show();
    }

    private boolean isDobValid(Date selectedDate) {
        Calendar calendar = Calendar.getInstance();
        // Computed again on each call, so the limit follows the current date rather than the date
        // the dialog was opened.
        Date maxAllowedDate = getMaxDobDate(calendar);
        return !selectedDate.after(maxAllowedDate);
    }

    // Latest selectable date of birth: ten years before today.
    private Date getMaxDobDate(Calendar calendar) {
        // Overwrites whatever the caller's calendar held, so both callers get now minus ten years.
        // Subtracting years from 29 February lands on 28 February in a non-leap year.
        calendar.setTime(new Date());
        calendar.add(Calendar.YEAR, -10);
        return calendar.getTime();
    }

    private boolean validateForm() {
        // Every check runs even after an earlier one fails, so all invalid fields show their
        // errors together.
        boolean isValid = true;

        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            nameInput.setError(getString(R.string.please_enter_your_name));
            isValid = false;
        }
        // The length counts every character, so a number of the wrong length fails even when it is
        // not empty.
        if (TextUtils.isEmpty(mobileInput.getText().toString()) || mobileInput.getText().toString().length() != 13) {
            mobileInput.setError(getString(R.string.please_enter_a_valid_mobile_no));
            isValid = false;
        }
        if (TextUtils.isEmpty(emailInput.getText().toString())) {
            emailInput.setError(getString(R.string.please_enter_your_email_address));
            isValid = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()) {
            emailInput.setError(getString(R.string.please_enter_valid_email));
            isValid = false;
        }
        if (TextUtils.isEmpty(dobInput.getText().toString())) {
            dobInput.setError(getString(R.string.plase_enter_your_dob));
            isValid = false;
        }

        // The match uses the raw text while the emptiness test trims it. Spaces alone give the
        // "enter" error, and a valid code with surrounding spaces gives the "valid" error, because
        // matches must cover the whole input.
        Matcher panMatcher = Pattern.compile(panPattern, Pattern.CASE_INSENSITIVE).matcher(panInput.getText().toString());
        if (TextUtils.isEmpty(panInput.getText().toString().trim())) {
            panInput.setError(getString(R.string.please_enter_your_pan));
            isValid = false;
        } else if (!panMatcher.matches()) {
            panInput.setError(getString(R.string.please_enter_valid_pan));
            isValid = false;
        }
        return isValid;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Held from onAttach for loadData, the listeners and the picker; onDetach clears it.
        this.context = context;
    }

    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
