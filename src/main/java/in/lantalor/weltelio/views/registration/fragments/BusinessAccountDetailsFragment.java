/*
 * Collects a business bank account number and the part of an IFSC code that follows the bank's
 * prefix, then hands the host one account number and one full code. onAttach stores the context
 * and styles the hosting RegistrationActivity. onCreateView binds the fields, prefills them from
 * the session's AccountRecord and records a screen marker. Two text watchers keep boolean filled
 * flags that switch the Continue button between its enabled and disabled backgrounds.
 * validateInputs combines those flags with trimmed emptiness checks before a click submits, and
 * showProgress lets a caller swap the button label for a spinning wheel and back.
 */
package in.lantalor.weltelio.views.registration.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.rengwuxian.materialedittext.MaterialEditText;

import in.weltelio.R;
import in.lantalor.weltelio.views.registration.AccountRecord;
import in.lantalor.weltelio.views.registration.RegistrationActivity;

public class BusinessAccountDetailsFragment extends BaseRegistrationFragment {
    private MaterialEditText accountNumberField, ifscPrefixField, ifscPostfixField;
    private TextView continueButton;
    private ProgressWheel progressWheel;
    /**
     * Set by the text watchers on any non-empty text and cleared by validateInputs when the
     * trimmed text is empty. Both must be true for the button to look enabled and for a click to
     * submit.
     */
    private boolean accountNumberFilled, ifscPostfixFilled;
    private Context context;

    public BusinessAccountDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_business_account_details, container, false);
        // onCreateView runs after onAttach, so context is already set when the activity type is
        // checked here.
        configureActivityHeader();
        accountNumberField = (MaterialEditText) view.findViewById(R.id.business_acc_no);
        ifscPrefixField = (MaterialEditText) view.findViewById(R.id.business_ifsc_prefix);
        ifscPostfixField = (MaterialEditText) view.findViewById(R.id.business_ifsc_postfix);
        continueButton = (TextView) view.findViewById(R.id.button_continue);
        progressWheel = (ProgressWheel) view.findViewById(R.id.store_account_progress);

        accountNumberField.requestFocus();
        showKeyboard(accountNumberField);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInputs()) {
                    String accountNumber = accountNumberField.getText().toString();
                    // The full IFSC is the prefix field's text followed by the postfix field's
                    // text, neither trimmed; for example "ABCD" and "0123456" give "ABCD0123456".
                    String ifscCode = ifscPrefixField.getText().toString() + ifscPostfixField.getText().toString();
                    host.setAccountDetails(accountNumber, ifscCode);
                    hideKeyboard(new EditText[]{accountNumberField, ifscPostfixField});
                }
            }
        });
        accountNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character, including a space, marks the field filled. Whitespace-only input
                // is caught later by validateInputs.
                if (TextUtils.isEmpty(s)) {
                    accountNumberFilled = false;
                } else {
                    accountNumberFilled = true;
                }
                updateContinueButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ifscPostfixField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    ifscPostfixFilled = false;
                } else {
                    ifscPostfixFilled = true;
                }
                updateContinueButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Prefill runs after the watchers are attached, so setText on a saved value fires them.
        // The flags and button state then start out matching the restored text.
        prefillFields();
        trackScreen();
        return view;
    }

    public void showProgress(boolean doShow) {
        // Returns without effect until onCreateView has bound the views.
        if (progressWheel != null && continueButton != null) {
            if (doShow) {
                progressWheel.setVisibility(View.VISIBLE);
                progressWheel.spin();
                // The transparent colour hides the label under the wheel without resizing the
                // button; the other branch restores the label colour.
                continueButton.setTextColor(context.getResources().getColor(R.color.transparent));
            } else {
                progressWheel.setVisibility(View.GONE);
                progressWheel.stopSpinning();
                continueButton.setTextColor(context.getResources().getColor(R.color.reg_screen_four_bg));
            }
        }
    }

    private void trackScreen() {
        in.lantalor.weltelio.views.core.SessionManager sessionManager = in.lantalor.weltelio.views.core.SessionManager.getInstance(context);
        // Writes the value 507 under a fixed key in the session store each time the view is
        // created. The other registration fragments write their own values under the same key.
        sessionManager.putString("SxMD4jS9kI", String.valueOf(507));
    }

    private void configureActivityHeader() {
        if (context instanceof RegistrationActivity) {
            ((RegistrationActivity) context).setHelpVisible(false);
            ((RegistrationActivity) context).setRetryVisible(true);
        }
    }

    private void prefillFields() {
        AccountRecord user = getSession().getAccountRecord();
        // The bank prefix is shown whenever the selected bank has one, regardless of the condition
        // below.
        if (!TextUtils.isEmpty(user.selectedBank.getIfscPrefix())) {
            ifscPrefixField.setText(user.selectedBank.getIfscPrefix());
        }
        // The account number and IFSC suffix are prefilled only if either saved value is missing
        // or the holder name equals the record's name. Otherwise both fields stay blank even when
        // both values are saved.
        if (TextUtils.isEmpty(user.accountNumber) || TextUtils.isEmpty(user.ifscCode) ||
                (TextUtils.equals(user.accountHolderName, user.name))) {
            if (!TextUtils.isEmpty(user.accountNumber)) {
                accountNumberField.setText(user.accountNumber);
            }
            if (!TextUtils.isEmpty(user.ifscCode)) {
                String postfixIfsc = stripPrefix(user.selectedBank.getIfscPrefix(), user.ifscCode);
                ifscPostfixField.setText(postfixIfsc);

            }
        }
    }

    /**
     * Upper-cases both strings and removes every occurrence of the prefix; prefix "abcd" and
     * sample "ABCD0123456" give "0123456". With an empty prefix the result is "", so the postfix
     * field is set to empty text.
     */
    private String stripPrefix(String prefix, String sample) {
        String result = "";
        if (!TextUtils.isEmpty(prefix)) {
            prefix = prefix.toUpperCase();
            sample = sample.toUpperCase();
            result = sample.replace(prefix, "");
        }
        return result;
    }

    private void updateContinueButton() {
        if (accountNumberFilled && ifscPostfixFilled) {
            setButtonBackground(R.drawable.enabled_white_button);
        } else {
            setButtonBackground(R.drawable.disabled_white_button);
        }
    }

    /**
     * Flags are only cleared here, never set, so the result is true only when the watchers saw
     * text in both fields and neither is blank after trimming. For example, an account number of
     * three spaces passes the watcher but fails here with an error on that field.
     */
    private boolean validateInputs() {
        boolean result = false;
        String acc = accountNumberField.getText().toString().trim();
        String ifsc = ifscPostfixField.getText().toString().trim();
        if (TextUtils.isEmpty(acc)) {
            accountNumberField.setError(getString(R.string.please_enter_your_ac_no));
            accountNumberFilled = false;
        }
        if (TextUtils.isEmpty(ifsc)) {
            ifscPostfixField.setError(getString(R.string.please_enter_the_remaining_ifsc));
            ifscPostfixFilled = false;
        }
        if (accountNumberFilled && ifscPostfixFilled) {
            result = true;
        }
        return result;
    }

    /**
     * Shows the toolbar in this screen's background colour and clears both title and subtitle.
     */
    private void updateActivityState(Context appContext) {
        if (appContext instanceof RegistrationActivity) {
            ((RegistrationActivity) appContext).configureActionBar(true, false, false, false);
            ((RegistrationActivity) appContext).setToolbarColor(R.color.reg_screen_four_bg);
            ((RegistrationActivity) appContext).showToolbar();
            ((RegistrationActivity) appContext).setTitleText("");
            ((RegistrationActivity) appContext).setSubtitleText("");
        }
    }

    /**
     * setStatusBarColor exists only from Lollipop on. It takes effect only when the window draws
     * system bar backgrounds and the translucent status flag is cleared, hence the two flag calls
     * first.
     */
    private void applyStatusBarStyle() {
        if (getActivity() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getActivity().getResources().getColor(R.color.reg_screen_statusbar_four));
    }

    private void setButtonBackground(int rsId) {
        // setBackground was added in API 16; older versions need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            continueButton.setBackground(getResources().getDrawable(rsId));
        } else {
            continueButton.setBackgroundDrawable(getResources().getDrawable(rsId));
        }
    }

    @Override

    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before the calls below because setActivityStepActive reads this field, as do
        // configureActivityHeader and trackScreen later in onCreateView.
        this.context = context;
        applyStatusBarStyle();
        updateActivityState(this.context);
        setActivityStepActive();
    }

    private void setActivityStepActive() {
        if (context instanceof RegistrationActivity) {
            ((RegistrationActivity) context).adjustProgress(true);
        }
    }

    @Override
    public void onDetach() {
        // Cleared on detach, so showProgress and the other users of context need the fragment to
        // be attached.
        this.context = null;
        super.onDetach();
    }
}
