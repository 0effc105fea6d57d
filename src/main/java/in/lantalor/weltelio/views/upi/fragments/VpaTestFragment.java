/*
 * Screen where the user confirms the UPI address registered with a chosen provider by answering a
 * security question. newInstance stores the provider in the arguments. onViewCreated reads it
 * back, shows the host's progress text, binds the views and opens a warning dialog that either
 * closes the activity or lets the user continue. bindViews shows only that provider's layout,
 * fills in the host's registered address and ticks that provider's check box. The question field
 * opens a picker built from the host's question list, and continue validates the form and passes
 * the matching question id and the answer to the host through notifyUser.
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

public class VpaTestFragment extends UpiBaseFragment implements View.OnClickListener {
    private TextView headerView;
    private TextView instructionView;
    private TextView indusVpaText;
    private ImageView hdfcEditButton;
    private ImageView indusEditButton;
    private CheckBox hdfcCheck;
    private CheckBox indusCheck;
    private MaterialEditText hdfcVpaInput;
    private RelativeLayout hdfcLayout;
    private RelativeLayout indusLayout;
    private EditText questionInput;
    private EditText answerInput;
    /**
     * Set in onAttach and cleared in onDetach. The warning and picker dialogs are built from it,
     * so they can only be shown while the fragment is attached.
     */
    private Context context;
    private String provider;
    /**
     * Indexes both the questions list and the questionIds list of the registration info, so those
     * two lists must stay in the same order. It stays 0 until a question is picked.
     */
    private int selectedQuestionIndex = 0;

    public static VpaTestFragment newInstance(String provider) {
        Bundle args = new Bundle();
        args.putSerializable("upiProvider", provider);
        VpaTestFragment fragment = new VpaTestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upi_vpa_test, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads back the provider stored by newInstance. A fragment created without newInstance
        // has no arguments and fails at this line.
        provider = (String) getArguments().getSerializable("upiProvider");
        getUpiHost().setProgressVisible(true, getString(R.string.verify_your_upi_id));
        bindViews(view);
        // Runs after bindViews, so the form is already filled in behind the warning.
        showDeregisterWarning();
    }

    private void showDeregisterWarning() {

        // setCancelable(false) stops back and outside taps from closing the warning, so the user
        // has to choose a button. Back dismisses the warning and finishes the host activity, while
        // proceed only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppBaseDialogTheme));
        builder.setMessage(R.string.please_note_that_if_deregister)
                .setTitle("")
                .setCancelable(false)
                .setNegativeButton(R.string.back,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        })
                .setPositiveButton(R.string.proceed_caps,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void onAttach(Context context) {
        // Stored before super.onAttach runs, so the context is ready by the time onViewCreated
        // builds the warning dialog.
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        this.context = null;
        super.onDetach();
    }

    private void bindViews(View view) {
        hdfcVpaInput = (MaterialEditText) view
                .findViewById(R.id.hdfc_virtual_address);
        indusVpaText = (TextView) view
                .findViewById(R.id.indus_virtual_address);
        headerView = (TextView) view.findViewById(R.id.security_header);
        instructionView = (TextView) view.findViewById(R.id.security_instruction);

        hdfcLayout = (RelativeLayout) view
                .findViewById(R.id.hdfc_vpa_layout);
        indusLayout = (RelativeLayout) view
                .findViewById(R.id.indus_vpa_layout);

        hdfcEditButton = (ImageView) view
                .findViewById(R.id.edit_button_hdfc);
        indusEditButton = (ImageView) view
                .findViewById(R.id.edit_button_indus);

        hdfcCheck = (CheckBox) view.findViewById(R.id.vpa_check_hdfc);
        indusCheck = (CheckBox) view
                .findViewById(R.id.vpa_check_indus);

        hdfcLayout = (RelativeLayout) view
                .findViewById(R.id.hdfc_vpa_layout);
        indusLayout = (RelativeLayout) view
                .findViewById(R.id.indus_vpa_layout);

        hdfcEditButton = (ImageView) view
                .findViewById(R.id.edit_button_hdfc);
        indusEditButton = (ImageView) view
                .findViewById(R.id.edit_button_indus);

        hdfcCheck = (CheckBox) view.findViewById(R.id.vpa_check_hdfc);
        indusCheck = (CheckBox) view
                .findViewById(R.id.vpa_check_indus);

        // These parts of the shared layout are hidden on this screen.
        view.findViewById(R.id.authorise_vpa_txn).setVisibility(View.GONE);
        view.findViewById(R.id.powered_by_reg).setVisibility(View.GONE);
        view.findViewById(R.id.builb).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.continue_btn))
                .setOnClickListener(this);
        indusCheck.setOnClickListener(this);
        hdfcCheck.setOnClickListener(this);
        // The address is shown but cannot be edited: the edit buttons are hidden and the input
        // takes neither focus nor clicks.
        hdfcEditButton.setVisibility(View.GONE);
        indusEditButton.setVisibility(View.GONE);
        hdfcVpaInput.setFocusable(false);
        hdfcVpaInput.setClickable(false);
        // show only the selected provider's address
        if ("hdfc".equals(provider)) {
            hdfcLayout.setVisibility(View.VISIBLE);
            indusLayout.setVisibility(View.GONE);
            // The address field is filled in only when the host has one. The shown provider's
            // check box is ticked so that validateInput checks this address.
            if (getUpiHost().getRegistrationInfo().virtualAddress != null) {
                hdfcVpaInput.setText(getUpiHost().getRegistrationInfo()
                        .virtualAddress);
            }
            hdfcCheck.setChecked(true);
        } else {
            // Any other provider value, including null, lands here and shows the second provider's
            // layout.
            indusLayout.setVisibility(View.VISIBLE);
            hdfcLayout.setVisibility(View.GONE);
            if (getUpiHost().getRegistrationInfo().virtualAddress != null) {
                indusVpaText
                        .setText(getUpiHost().getRegistrationInfo().virtualAddress);
            }
            indusCheck.setChecked(true);
        }

        headerView.setText(R.string.answer_security_question);
        instructionView.setText(R.string.please_choose_que_you_selected);
        questionInput = (EditText) view
                .findViewById(R.id.et_secQuestionId);
        // Because touch focus is off, a tap on the question field fires onClick instead of opening
        // the keyboard, which sends it to the picker.
        questionInput.setOnClickListener(this);
        questionInput.setFocusableInTouchMode(false);
        answerInput = (EditText) view.findViewById(R.id.et_secAnswer);
    }


    /**
     * Lists the questions in a dialog. Choosing entry i writes its text into target and stores i
     * in selectedQuestionIndex, which onClick later uses to look up the question id. Cancel leaves
     * both unchanged.
     */
    private void showQuestionPicker(String headerText, final String[] questions, final EditText target) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(headerText);
        alert.setItems(questions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                target.setText(questions[whichButton]);
                selectedQuestionIndex = whichButton;
                // move focus to the answer field
                answerInput.requestFocus();
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        alert.create().show();
    }

    // validate input
    public boolean validateInput() {
        // Checks the question, then the answer, then the address of the ticked provider, stopping
        // at the first empty one and putting the error and focus on it. For example, with a
        // question picked and an answer typed but the first provider ticked with an empty address,
        // it flags the address and returns false. If every field is filled but neither box is
        // ticked, it still returns false.
        boolean status = false;
        if (questionInput.getText().toString().isEmpty()) {
            questionInput.setError(getString(R.string.select_security_question));
            questionInput.requestFocus();
        } else if (answerInput.getText().toString().isEmpty()) {
            answerInput.setError(getString(R.string.enter_security_answer));
            answerInput.requestFocus();
        } else {

            if (hdfcCheck.isChecked()) {
                if (hdfcVpaInput.getText().toString().isEmpty()) {
                    hdfcVpaInput
                            .setError(getString(R.string.enter_upi_id));
                    hdfcVpaInput.requestFocus();
                    return status;
                }
            } else if (indusCheck.isChecked()) {
                if (indusVpaText.getText().toString().isEmpty()) {
                    indusVpaText
                            .setError(getString(R.string.enter_upi_id));
                    indusVpaText.requestFocus();
                    return status;
                }
            }
            status = hdfcCheck.isChecked() || indusCheck.isChecked();
        }
        return status;
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.continue_btn:
                // The question id is taken from questionIds at selectedQuestionIndex.
                // validateInput requires a non-empty question field, and only the picker fills
                // that field.
                if (validateInput() && getUpiHost().getRegistrationInfo() != null) {
                    getUpiHost().notifyUser((getUpiHost().getRegistrationInfo().questionIds.get(selectedQuestionIndex)), answerInput.getText().toString());
                }
                break;
            case R.id.et_secQuestionId:
                // Without registration info there are no questions to list, so a short toast is
                // shown instead.
                if (getUpiHost().getRegistrationInfo() != null) {
                    showQuestionPicker(getString(R.string.select_security_question),
                            getUpiHost().getRegistrationInfo().questions.toArray(new String[getUpiHost().getRegistrationInfo().questions.size()]), questionInput);
                } else {
                    Toast.makeText(context, R.string.no_data, Toast.LENGTH_SHORT).show();
                }
                break;

        }

    }
}
