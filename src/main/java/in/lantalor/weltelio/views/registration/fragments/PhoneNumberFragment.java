package in.lantalor.weltelio.views.registration.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;

/** First step: the mobile number the OTP goes to. */
public class PhoneNumberFragment extends BaseRegistrationFragment {
    private EditText numberInput;
    private TextView continueButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_phone_number, container, false);
        numberInput = (EditText) root.findViewById(R.id.phone_number);
        continueButton = (TextView) root.findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    hideKeyboard(new EditText[]{numberInput});
                    host.setFlagPreference(numberInput.getText().toString().trim(), false);
                }
            }
        });
        return root;
    }

    @Override
    public boolean validate() {
        if (TextUtils.isEmpty(numberInput.getText().toString().trim())) {
            Toast.makeText(getActivity(), R.string.enter_mobile_number, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void setUiEnabled(boolean enabled) {
        if (numberInput != null) {
            numberInput.setEnabled(enabled);
            continueButton.setEnabled(enabled);
        }
    }
}
