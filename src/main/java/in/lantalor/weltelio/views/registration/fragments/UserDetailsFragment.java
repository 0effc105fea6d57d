package in.lantalor.weltelio.views.registration.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;

/** Name, e-mail, referral code and whether this is a business account. */
public class UserDetailsFragment extends BaseRegistrationFragment {
    private EditText nameInput, emailInput, referralInput;
    private CheckBox businessBox;
    private TextView continueButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user_details, container, false);
        nameInput = (EditText) root.findViewById(R.id.user_name);
        emailInput = (EditText) root.findViewById(R.id.user_email);
        referralInput = (EditText) root.findViewById(R.id.referral_code);
        businessBox = (CheckBox) root.findViewById(R.id.business_account);
        continueButton = (TextView) root.findViewById(R.id.button_continue);
        if (host != null && host.getAccountRecord() != null) {
            nameInput.setText(host.getAccountRecord().name);
            emailInput.setText(host.getAccountRecord().email);
        }
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    hideKeyboard(new EditText[]{nameInput, emailInput, referralInput});
                    host.setProfileFieldFlag(nameInput.getText().toString().trim(), emailInput.getText().toString().trim(),
                            referralInput.getText().toString().trim(), businessBox.isChecked());
                }
            }
        });
        return root;
    }

    @Override
    public boolean validate() {
        if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
            Toast.makeText(getActivity(), R.string.enter_your_name, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void setUiEnabled(boolean enabled) {
        if (nameInput != null) {
            continueButton.setEnabled(enabled);
        }
    }
}
