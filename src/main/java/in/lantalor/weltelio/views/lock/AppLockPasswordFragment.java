/*
 * Collects a new app-lock password in two fields. When the set button is pressed, it checks the
 * length and equality of the fields before handing the first field's text to the host
 * AppLockSettingsActivity through savePassword. onCreateView binds the four views before attaching
 * listeners, because the listeners use the bound field references. onPause passes both fields to
 * CoreUtils.hideKeyboard.
 */
package in.lantalor.weltelio.views.lock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialEditText;

import in.weltelio.R;
import in.lantalor.weltelio.views.core.CoreUtils;

public class AppLockPasswordFragment extends Fragment {

    TextView setPasswordButton;
    TextView resetButton;
    MaterialEditText firstField;
    MaterialEditText secondField;

    public AppLockPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_applock_password, container, false);

        bindViews(v);
        setListeners();

        return v;
    }

    private void bindViews(View v) {
        resetButton = (TextView) v.findViewById(R.id.button_reset);
        setPasswordButton = (TextView) v.findViewById(R.id.button_set_password);
        firstField = (MaterialEditText) v.findViewById(R.id.first_field);
        secondField = (MaterialEditText) v.findViewById(R.id.second_field);
    }

    private void setListeners() {
        setPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be an AppLockSettingsActivity, or the cast below throws
                // ClassCastException. Nothing is saved and no toast shows when validation fails.
                if(validatePasswords()) {
                    ((AppLockSettingsActivity) getActivity()).savePassword(firstField.getText().toString());
                    Toast.makeText(getActivity(), R.string.password_set, Toast.LENGTH_SHORT).show();
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both fields and moving focus to the first lets the user start the entry
                // over from the top.
                firstField.setText("");
                secondField.setText("");
                firstField.requestFocus();
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, so each click marks at most one field:
     * first field under 8 characters, then second field under 8, then a mismatch. For example,
     * "abcdefgh" and "abcdefgi" pass both length checks, fail the equality test and put the error
     * on the second field.
     */
    private boolean validatePasswords() {
        boolean valid = false;

        if(firstField.getText().toString().length() < 8) {
            firstField.setError(getString(R.string.password_needs_to_be_min_8_characters_long));
        } else if(secondField.getText().toString().length() < 8) {
            secondField.setError(getString(R.string.paawords_do_not_match));
        } else if (!TextUtils.equals(firstField.getText().toString(), secondField.getText().toString())) {
            secondField.setError(getString(R.string.passwords_dont_match));
        } else {
            valid = true;
        }

        return valid;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both fields are passed to CoreUtils.hideKeyboard every time the fragment pauses,
        // whichever one had focus.
        CoreUtils.hideKeyboard(getActivity(), new EditText[]{firstField, secondField});

    }
}
