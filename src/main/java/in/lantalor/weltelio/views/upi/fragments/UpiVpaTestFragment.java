/*
 * Re-verification screen for a user whose device or SIM registration with the payment provider has
 * changed. The arguments carry the mobile number, an update type and a provider. On view creation
 * it turns on the host's progress message, shows one provider's read-only address row with its
 * checkbox ticked, then shows a non-cancelable accept/decline alert whose text depends on whether
 * the update type is "D". The user then picks a security question and enters the answer. Continue
 * validates the form and passes the address, the matching question id and the answer to the host's
 * notifyUserWithCode. Declining finishes the activity.
 */
package in.lantalor.weltelio.views.upi.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialEditText;

import in.weltelio.R;

public class UpiVpaTestFragment extends UpiBaseFragment implements View.OnClickListener {

    private CheckBox hdfcCheck, indusCheck;
    private EditText securityQuestion, securityAnswer;
    private MaterialEditText hdfcAddress;
    private TextView indusAddress;
    private TextView securityHeader, securityInstruction;
    private RelativeLayout hdfcLayout, indusLayout;

    /**
     * Position of the chosen question in the host's questions list; Continue uses it to index
     * questionIds, so the two lists must line up position by position.
     */
    private int selectedIndex = 0;

    /**
     * "D" selects the SIM-registered message in showRegistrationAlert; any other value selects the
     * device-registered one.
     */
    private String updateType;
    private String mobileNo;
    /**
     * Only "hdfc" shows the HDFC row; any other value shows the Indus row.
     */
    private String upiProvider;
    private ImageView hdfcEditButton, indusEditButton;

    private Context context;

    /**
     * newInstance stores all three values under the keys that onViewCreated reads back.
     */
    public static UpiVpaTestFragment newInstance(String mobileNo, String updateType, String upiProvider) {
        Bundle args = new Bundle();
        args.putSerializable("mobileNo", mobileNo);
        args.putSerializable("updateType", updateType);
        args.putSerializable("upiProvider", upiProvider);
        UpiVpaTestFragment fragment = new UpiVpaTestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public UpiVpaTestFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upi_vpa_test, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read here, after attach, because the arguments must come from newInstance and the host
        // must already be set for the progress call below.
        mobileNo = (String) getArguments().getSerializable("mobileNo");
        updateType = (String) getArguments().getSerializable("updateType");
        upiProvider = (String) getArguments().getSerializable("upiProvider");
        // Progress is turned on before the alert so it shows behind it; only the accept path of
        // the non-"D" alert changes it again.
        getUpiHost().setProgressVisible(true, getString(R.string.verify_your_upi_id));

        initViews(view);
        showRegistrationAlert();
    }

    private void showRegistrationAlert() {
        // Any value other than "D", including null, takes this branch; calling equals on the
        // literal avoids a null dereference.
        if (!"D".equals(updateType)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppBaseDialogTheme));
            // Not cancelable, so back or an outside tap cannot close it; the user has to accept or
            // decline.
            builder.setMessage(R.string.your_device_is_registered_with_psp_but_changed).setTitle("").setCancelable(false)
                    .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Declining ends the whole activity, not just this screen.
                            getActivity().finish();
                        }
                    })
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // AlertDialog closes itself after a button click, so only the host's
                            // setLoading(true) is needed here.
                            getUpiHost().setLoading(true);
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppBaseDialogTheme));
            builder.setMessage(R.string.sim_registered_with_psp_but_device_changed).setTitle("").setCancelable(false)
                    .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    })
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On the "D" path, accepting only closes the alert and leaves the user
                            // on this form.
                            dialog.dismiss();
                        }
                    });
        AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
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

    private void initViews(View view) {
        hdfcAddress = (MaterialEditText) view.findViewById(R.id.hdfc_virtual_address);
        indusAddress = (TextView) view.findViewById(R.id.indus_virtual_address);

        securityHeader = (TextView) view.findViewById(R.id.security_header);
        securityInstruction = (TextView) view.findViewById(R.id.security_instruction);
        hdfcLayout = (RelativeLayout)view.findViewById(R.id.hdfc_vpa_layout);
        indusLayout = (RelativeLayout) view.findViewById(R.id.indus_vpa_layout);
        hdfcEditButton = (ImageView) view.findViewById(R.id.edit_button_hdfc);
        indusEditButton = (ImageView)view.findViewById(R.id.edit_button_indus);
        hdfcCheck = (CheckBox)view.findViewById(R.id.vpa_check_hdfc);
        indusCheck = (CheckBox)view.findViewById(R.id.vpa_check_indus);

        hdfcLayout = (RelativeLayout)view.findViewById(R.id.hdfc_vpa_layout);
        indusLayout = (RelativeLayout) view.findViewById(R.id.indus_vpa_layout);
        hdfcEditButton = (ImageView) view.findViewById(R.id.edit_button_hdfc);
        indusEditButton = (ImageView)view.findViewById(R.id.edit_button_indus);
        hdfcCheck = (CheckBox)view.findViewById(R.id.vpa_check_hdfc);
        indusCheck = (CheckBox)view.findViewById(R.id.vpa_check_indus);

        // These two parts of the layout are not used on this screen, so they are hidden.
        view.findViewById(R.id.authorise_vpa_txn).setVisibility(View.GONE);
        view.findViewById(R.id.powered_by_reg).setVisibility(View.GONE);

        TextView submit = ((TextView) view.findViewById(R.id.continue_btn));
        submit.setOnClickListener(this);

        indusCheck.setOnClickListener(this);
        hdfcCheck.setOnClickListener(this);
        // With the edit buttons hidden and the HDFC field made non-focusable below, the shown
        // address cannot be edited here.
        hdfcEditButton.setVisibility(View.GONE);
        indusEditButton.setVisibility(View.GONE);

        hdfcAddress.setFocusable(false);
        hdfcAddress.setClickable(false);

        //use provider to see if its indus or hdfc and set the layout as required
        if ("hdfc".equals(upiProvider)){
            hdfcLayout.setVisibility(View.VISIBLE);
            indusLayout.setVisibility(View.GONE);
            //if hdfc has provided a vpa then use it
            if (getUpiHost().getRegistrationInfo().virtualAddress != null){
                // The full stored address is shown, domain included, and it is later sent as it
                // stands.
                hdfcAddress.setText(getUpiHost().getRegistrationInfo().virtualAddress);
            }
            // Ticking the shown provider's box lets validateInputs pass the address check. The
            // user can still untick it, because onClick has no case for the checkboxes.
            hdfcCheck.setChecked(true);
        } else {
            indusLayout.setVisibility(View.VISIBLE);
            hdfcLayout.setVisibility(View.GONE);
            if (getUpiHost().getRegistrationInfo().virtualAddress != null){
                indusAddress.setText(getUpiHost().getRegistrationInfo().virtualAddress);
            }
            indusCheck.setChecked(true);
        }

        securityHeader.setText(R.string.answer_security_question);
        securityInstruction.setText(R.string.please_choose_que_you_selected);

        securityQuestion = (EditText) view.findViewById(R.id.et_secQuestionId);
        securityQuestion.setOnClickListener(this);
        // A tap opens the question picker through onClick instead of bringing up the keyboard.
        securityQuestion.setFocusableInTouchMode(false);
        securityAnswer = (EditText) view.findViewById(R.id.et_secAnswer);

    }

    private void showSelectionDialog(String title, final String[] items, final EditText target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                target.setText(items[item]);
                selectedIndex = item;
                // After a pick, focus moves to the answer field, the next field to fill in.
                securityAnswer.requestFocus();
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
     * Checks the question, then the answer, then the address of the ticked provider. If neither
     * box is ticked, the method returns false with no message. For example, HDFC ticked with
     * "abc@hdfcbank" filled in gives true.
     */
    public boolean validateInputs() {
        boolean valid = false;
        if (securityQuestion.getText().toString().isEmpty()) {
            securityQuestion.setError(getString(R.string.select_security_question));
            securityQuestion.requestFocus();
        } else if (securityAnswer.getText().toString().isEmpty()) {
            securityAnswer.setError(getString(R.string.enter_security_answer));
            securityAnswer.requestFocus();
        } else {
            if (hdfcCheck.isChecked()){
                if (hdfcAddress.getText().toString().isEmpty()){
                    hdfcAddress.setError(getString(R.string.enter_upi_id));
                    hdfcAddress.requestFocus();
                    // An early return skips the final checkbox test, so an empty address always
                    // fails.
                    return valid;
                }
            } else if (indusCheck.isChecked()){
                if (indusAddress.getText().toString().isEmpty()){
                    indusAddress.setError(getString(R.string.enter_upi_id));
                    indusAddress.requestFocus();
                    return valid;
                }
            }
            // Catches the case where the user unticked the box: no address was checked above, and
            // the form still fails.
            if (hdfcCheck.isChecked() || indusCheck.isChecked()) {
                valid = true;
            }
        }
        return valid;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continue_btn:
                if (validateInputs() && getUpiHost().getRegistrationInfo() != null) {
                    // Starts empty, but validateInputs has already made sure that one box is
                    // ticked and its address is filled in.
                    String vpa = "";
                    if (hdfcCheck.isChecked()){
                        vpa = hdfcAddress.getText().toString();
                    } else if (indusCheck.isChecked()){
                        vpa = indusAddress.getText().toString();
                    }
                    // The question id is looked up by the picked position, so it matches the text
                    // shown in the question field.
                    getUpiHost().notifyUserWithCode(vpa,
                            getUpiHost().getRegistrationInfo().questionIds.get(selectedIndex),
                            securityAnswer.getText().toString());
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
        }
    }

}
