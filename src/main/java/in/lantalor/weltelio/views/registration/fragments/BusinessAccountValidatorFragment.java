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
import in.lantalor.weltelio.views.registration.RegistrationActivity;
import in.lantalor.weltelio.views.widgets.WeltelioTextView;

/**
 * Registration step where the user enters a transaction id shown after a fixed prefix; the entered
 * value is handed to the host through setEmail.
 */
public class BusinessAccountValidatorFragment extends BaseRegistrationFragment {
    private MaterialEditText transactionIdField;
    private TextView continueButton, validationTipView, prefixView;
    private boolean transactionIdFilled;
    private ProgressWheel progressWheel;
    private Context context;
    /**
     * Holds a tip set before the view exists; it is applied once onCreateView has created
     * validationTipView.
     */
    private String pendingValidationTip;

    public BusinessAccountValidatorFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_business_account_validator, container, false);
        configureActivityHeader();
        transactionIdField = (MaterialEditText) view.findViewById(R.id.transaction_id);
        prefixView = (WeltelioTextView) view.findViewById(R.id.transaction_id_prefix);
        continueButton = (TextView) view.findViewById(R.id.button_continue);
        validationTipView = (TextView) view.findViewById(R.id.validation_tip);
        progressWheel = (ProgressWheel) view.findViewById(R.id.business_account_verify_progress);
        transactionIdField.requestFocus();
        showKeyboard(transactionIdField);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInputValid()) {
                    String searchParam = transactionIdField.getText().toString().trim();
                    // Only the trimmed id is sent, without the prefix shown in prefixView.
                    host.setEmail(searchParam);
                    hideKeyboard(new EditText[]{transactionIdField});
                }
            }
        });
        transactionIdField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming here means whitespace-only input never enables the button, so
                // isInputValid can rely on this flag alone.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    transactionIdFilled = false;
                } else {
                    transactionIdFilled = true;
                }
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The prefix comes from the host user and is not part of the editable text.
        prefixView.setText(getHost().getUser().transactionIdPrefix);
        setValidationTip(pendingValidationTip);
        trackScreen();
        return view;
    }

    /**
     * Uses a transparent text colour to hide the label while the spinner runs. Calling this before
     * onCreateView does nothing, but it needs an attached context.
     */
    public void showProgress(boolean doShow) {
        if (progressWheel != null && continueButton != null) {
            if (doShow) {
                progressWheel.setVisibility(View.VISIBLE);
                progressWheel.spin();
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
        sessionManager.put("SxMD4jS9kI", String.valueOf(508));
    }

    private void configureActivityHeader() {
        if (context instanceof RegistrationActivity) {
            ((RegistrationActivity) context).setHelpVisible(false);
            ((RegistrationActivity) context).setRetryVisible(true);
        }
    }

    /**
     * Dereferences validationTipView, so calling this before onCreateView throws; use
     * setPendingValidationTip until then.
     */
    public void setValidationTip(String tip) {
        validationTipView.setText(tip);
    }

    /**
     * The prefix colour follows the button state, so it is greyed out while the id is empty.
     */
    private void updateButtonState() {
        if (transactionIdFilled) {
            prefixView.setTextColor(getResources().getColor(R.color.white));
            setButtonBackground(R.drawable.enabled_white_button);
        } else {
            prefixView.setTextColor(getResources().getColor(R.color.grey_white));
            setButtonBackground(R.drawable.disabled_white_button);
        }
    }

    private void updateActivityState(Context appContext) {
        if (appContext instanceof RegistrationActivity) {
            ((RegistrationActivity) appContext).configureActionBar(true, false, false, false);
            ((RegistrationActivity) appContext).setToolbarColor(R.color.reg_screen_four_bg);
            ((RegistrationActivity) appContext).showToolbar();
            ((RegistrationActivity) appContext).setTitleText("");
        }
    }

    private void applyStatusBarStyle() {
        if (getActivity() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getActivity().getResources().getColor(R.color.reg_screen_statusbar_four));
    }

    /**
     * Has no other checks and shows no error message; emptiness is the only rule.
     */
    private boolean isInputValid() {
        return transactionIdFilled;
    }

    private void setButtonBackground(int rsId) {
        if (Build.VERSION.SDK_INT >= 16) {
            continueButton.setBackground(getResources().getDrawable(rsId));
        } else {
            continueButton.setBackgroundDrawable(getResources().getDrawable(rsId));
        }
    }

    @Override

    public void onAttach(Context context) {
        super.onAttach(context);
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
        this.context = null;
        super.onDetach();
    }

    /**
     * Stores the tip for the next onCreateView only; it does not update a view that is already
     * shown.
     */
    public void setPendingValidationTip(String tip) {
        this.pendingValidationTip = tip;
    }
}
