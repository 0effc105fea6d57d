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

/** A bank that is not a partner: the user gives the account number and IFSC. */
public class MmidFragment extends BaseRegistrationFragment {
    private EditText accountInput, ifscInput;
    private TextView continueButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mmid, container, false);
        accountInput = (EditText) root.findViewById(R.id.account_number);
        ifscInput = (EditText) root.findViewById(R.id.ifsc_code);
        continueButton = (TextView) root.findViewById(R.id.button_continue);
        if (host != null && host.getAccountRecord().selectedBank != null) {
            ifscInput.setText(host.getAccountRecord().selectedBank.getDefault_ifsc());
        }
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    hideKeyboard(new EditText[]{accountInput, ifscInput});
                    host.setAccountDetails(accountInput.getText().toString().trim(), ifscInput.getText().toString().trim());
                }
            }
        });
        return root;
    }

    @Override
    public boolean validate() {
        if (TextUtils.isEmpty(accountInput.getText()) || TextUtils.isEmpty(ifscInput.getText())) {
            Toast.makeText(getActivity(), R.string.enter_account_and_ifsc, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void setUiEnabled(boolean enabled) {
        if (continueButton != null) {
            continueButton.setEnabled(enabled);
        }
    }
}
