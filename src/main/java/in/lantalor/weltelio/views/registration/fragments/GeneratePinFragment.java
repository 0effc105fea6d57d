package in.lantalor.weltelio.views.registration.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import in.lantalor.weltelio.views.registration.RegistrationActivity;
import in.lantalor.weltelio.views.registration.RegistrationFlow;
import in.weltelio.R;

import java.security.GeneralSecurityException;

/**
 * The last step: the user sets the app (Weltelio) PIN that APINVerifyActivity asks for; then home,
 * or first the bank's own PIN-generation pages (IndusInd, unless its UPI screens set the MPIN).
 */
public class GeneratePinFragment extends BaseRegistrationFragment {
    private EditText pinInput, confirmInput;

    public static GeneratePinFragment newInstance(String bankName) {
        GeneratePinFragment fragment = new GeneratePinFragment();
        Bundle args = new Bundle();
        args.putString("bank_name", bankName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_generate_pin, container, false);
        pinInput = (EditText) root.findViewById(R.id.app_pin);
        confirmInput = (EditText) root.findViewById(R.id.confirm_app_pin);
        root.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validate()) return;
                hideKeyboard(new EditText[]{pinInput, confirmInput});
                try {
                    RegistrationFlow.saveAppPin(getActivity(), pinInput.getText().toString());
                } catch (GeneralSecurityException e) {
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (getArguments() != null && "INDUSIND".equals(getArguments().getString("bank_name"))
                        && !host.getAccountRecord().upiLinked) {
                    host.showPinGenerationWalkthrough();
                } else {
                    ((RegistrationActivity) getActivity()).goToHome();
                }
            }
        });
        return root;
    }

    @Override
    public boolean validate() {
        if (!pinInput.getText().toString().matches("\\d{4}")) {
            Toast.makeText(getActivity(), R.string.enter_four_digit_pin, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!pinInput.getText().toString().equals(confirmInput.getText().toString())) {
            Toast.makeText(getActivity(), R.string.the_entered_new_pins_do_not_match, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
