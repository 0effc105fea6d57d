/*
 * Form where the user chooses a UPI address, a security question and its answer, and accepts the
 * terms. The address field gives live feedback: empty text shows an error, and losing focus asks
 * UpiLauncher whether the name plus "@hdfcbank" is available. The questions and their ids come
 * from the host's registration info, and the index chosen in the picker selects the matching id.
 * Continue passes the address, that id and the answer to the host's showAlert. Change number calls
 * the host's setLoading(false).
 */
package in.lantalor.weltelio.views.upi.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialEditText;

import in.weltelio.R;
import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.views.upi.UpiLauncher;

public class UpiVpaFragment extends UpiBaseFragment implements View.OnClickListener {

    private EditText vpaPostfix, securityQuestion, securityAnswer;
    private MaterialEditText vpaAddress;
    private CheckBox termsCheck;

    /**
     * Position of the chosen question; it is used as an index into questionIds, so questions and
     * questionIds must line up position by position. It stays 0 if nothing is picked, but
     * validateInputs blocks Continue until a question is filled in.
     */
    private int selectedIndex = 0;

    private Context context;

    /**
     * The number is stored as given; bindViews shows it with a "+" in front.
     */
    public static UpiVpaFragment newInstance(String mobileNo) {
        Bundle args = new Bundle();
        args.putSerializable("mobileNo", mobileNo);
        UpiVpaFragment fragment = new UpiVpaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public UpiVpaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upi_vpa, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Watchers are attached after bindViews so that any saved address it fills in does not
        // trigger the empty-field error.
        setupVpaWatchers();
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

    private void setupVpaWatchers() {
        vpaAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit: clearing the field shows the error, and typing any
                // character removes it.
                if (s.length() == 0) {
                    vpaAddress.setError(getString(R.string.enter_valid_address));
                } else {
                    vpaAddress.setError(null);
                }
            }
        });

        vpaAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The domain is added to the bare name typed, so "abc" is checked as
                    // "abc@hdfcbank"; "R" is passed unchanged.
                    UpiLauncher.getInstance(context).checkVpaWithCallback(vpaAddress.getText().toString() + "@hdfcbank", "R", new ResultCallback<String>() {
                        @Override
                        public void onResult(String res) {
                            // The reply is split on "|", and only the fourth field matters:
                            // "a|b|c|VE" gives four parts with "VE" at index 3, which counts as
                            // available. A reply with fewer than four parts counts as not
                            // available.
                            String[] vpaComp = res.split("\\|");
                            if (vpaComp.length > 3 && "VE".equalsIgnoreCase(vpaComp[3])) {
                                vpaAddress.setError(getString(R.string.upi_id_available));
                                // The error slot is reused for a positive message and shown in the
                                // primary colour to set it apart from real errors.
                                vpaAddress.setErrorColor(getResources().getColor(R.color.colorPrimary));
                            } else {
                                vpaAddress.setError(getString(R.string.upi_id_not_available));
                                // Moving focus back keeps the user on the field; leaving it again
                                // triggers another availability check.
                                vpaAddress.requestFocus();
                            }
                        }
                    });
                }
            }
        });
    }

    private void bindViews(View view) {
        vpaAddress = (MaterialEditText) view.findViewById(R.id.et_virtualAddress);
        vpaPostfix = (EditText) view.findViewById(R.id.vpa_postfix);
        securityQuestion = (EditText) view.findViewById(R.id.et_secQuestionId);
        securityQuestion.setOnClickListener(this);
        // Not focusable in touch mode, so a tap reaches the click listener and opens the question
        // picker instead of the keyboard.
        securityQuestion.setFocusableInTouchMode(false);
        securityAnswer = (EditText) view.findViewById(R.id.et_secAnswer);
        termsCheck = (CheckBox) view.findViewById(R.id.terms_conditions_check);
        TextView changeNumber = (TextView) view.findViewById(R.id.change_number);
        changeNumber.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.continue_btn)).setOnClickListener(this);
        TextView msisdn = (TextView) view.findViewById(R.id.upi_msisdn);
        // Adds a "+" in front of the stored number, so "12345" shows as "+12345".
        msisdn.setText(String.format("+%s", getArguments().getSerializable("mobileNo")));
        if (getUpiHost().getRegistrationInfo().virtualAddress != null){
            // Only the part before "@" is shown because the focus check adds "@hdfcbank" itself;
            // "abc@hdfcbank" shows as "abc".
            vpaAddress.setText(getUpiHost().getRegistrationInfo().virtualAddress.split("@")[0]);
        }
    }

    private void showSelectionDialog(String title, final String[] items, final EditText target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                target.setText(items[item]);
                // Keeps the picked position so Continue can look up the matching question id.
                selectedIndex = item;
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks run in order (address, question, answer, terms) and stop at the first failure, which
     * gets the focus. An unchecked terms box gets focus but no error text.
     */
    public boolean validateInputs() {
        boolean valid = false;
        if (vpaAddress.getText().toString().isEmpty()) {
            vpaAddress.setError(getString(R.string.enter_upi_id));
            vpaAddress.requestFocus();
        } else if (securityQuestion.getText().toString().isEmpty()) {
            securityQuestion.setError(getString(R.string.select_security_question));
            securityQuestion.requestFocus();
        } else if (securityAnswer.getText().toString().isEmpty()) {
            securityAnswer.setError(getString(R.string.enter_security_answer));
            securityAnswer.requestFocus();
        } else if (!termsCheck.isChecked()) {
            termsCheck.requestFocus();
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continue_btn:
                if (validateInputs() && getUpiHost().getRegistrationInfo() != null) {
                    // The address is sent as typed, without the "@hdfcbank" suffix used in the
                    // availability check.
                    getUpiHost().showAlert(vpaAddress.getText().toString(), getUpiHost().getRegistrationInfo().questionIds.get(selectedIndex), securityAnswer.getText().toString());
                }
                break;
            case R.id.et_secQuestionId:
                if (getUpiHost().getRegistrationInfo() != null) {
                    // The question list is copied into an array sized to its length to feed the
                    // picker.
                    showSelectionDialog(getString(R.string.select_security_question), getUpiHost().getRegistrationInfo().questions.toArray(
                            new String[getUpiHost().getRegistrationInfo().questions.size()]), securityQuestion);
                } else {
                    Toast.makeText(context, R.string.no_data, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.change_number:
                // Change number only calls the host's setLoading(false); nothing on this form is
                // cleared.
                getUpiHost().setLoading(false);
                break;
        }
    }

}
