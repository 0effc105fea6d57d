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

/** The OTP step: typed, or filled in from the SMS (verifyOtp). */
public class OtpFragment extends BaseRegistrationFragment {
    private EditText otpInput;
    private TextView verifyButton;
    private boolean reverified;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_otp, container, false);
        otpInput = (EditText) root.findViewById(R.id.otp_input);
        verifyButton = (TextView) root.findViewById(R.id.button_verify);
        Bundle args = getArguments();
        if (args != null) {
            reverified = args.getBoolean("is_reverified", false);
            if (!TextUtils.isEmpty(args.getString("otp"))) otpInput.setText(args.getString("otp"));
        }
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    hideKeyboard(new EditText[]{otpInput});
                    host.setPair(otpInput.getText().toString().trim(), reverified);
                }
            }
        });
        return root;
    }

    @Override
    public boolean validate() {
        if (TextUtils.isEmpty(otpInput.getText().toString().trim())) {
            Toast.makeText(getActivity(), R.string.enter_otp, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /** The OTP read from the SMS: shown and sent. */
    public void verifyOtp(String otp) {
        otpInput.setText(otp);
        host.setPair(otp, reverified);
    }

    public void setUiEnabled(boolean enabled) {
        if (otpInput != null) {
            otpInput.setEnabled(enabled);
            verifyButton.setEnabled(enabled);
        }
    }
}
