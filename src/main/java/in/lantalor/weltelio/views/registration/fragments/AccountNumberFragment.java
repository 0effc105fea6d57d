/*
 * Lets the user confirm an account by typing five digits of its number. On confirm, validate()
 * matches the typed text against a fixed slice of each stored account record and remembers the
 * matching name and number; only then is the keyboard hidden and both values handed to the
 * registration host.
 */
package in.lantalor.weltelio.views.registration.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.views.registration.AccountRecord;

import java.util.ArrayList;

public class AccountNumberFragment extends BaseRegistrationFragment {
    private TextView confirmButton;
    private EditText accountInput;
    private ArrayList<AccountRecord> accounts;
    private String accountNumber, accountName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_account_number, container, false);

        accountInput = (EditText) root.findViewById(R.id.account_number);

        /* Confirm button */
        confirmButton = (TextView) root.findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate()) {
                    hideKeyboard(new EditText[]{accountInput});
                    host.setAccountHolder(accountName, accountNumber);
                }
            }
        });

        return root;
    }

    @Override
    public boolean validate() {
        boolean result = false;

        // Fewer than four characters shows a prompt and anything longer goes on to matching,
        // though only text equal to the five-character slice can ever match.
        if (accountInput.getText().length() < 4) {
            Toast.makeText(getActivity(), R.string.enter_last_five_digits_of_ac_no, Toast.LENGTH_SHORT).show();
        } else {
            String input = accountInput.getText().toString();
            result = false;
            // Requires each stored number to be at least 14 characters long, since substring(9,
            // 14) takes the characters at indices 9 to 13. For a number whose characters there are
            // "12345", typing 12345 matches, and the break keeps the first match.
            for (AccountRecord record : accounts) {
                String accno = record.accountNumber;
                if (input.equals(accno.substring(9, 14))) {
                    accountNumber = record.accountNumber;
                    accountName = record.accountName;
                    result = true;
                    break;
                }
            }
            if (!result) {
                Toast.makeText(getActivity(), R.string.ac_no_doesnot_match, Toast.LENGTH_SHORT).show();
            }
        }

        return result;
    }
}
