package in.lantalor.weltelio.views.registration.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import in.weltelio.R;

/** The bank's terms, shown before linking; OK closes it. */
public class PrivacyPolicyDialog extends DialogFragment {

    public static PrivacyPolicyDialog newInstance(String terms) {
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
        Bundle args = new Bundle();
        args.putString("terms", terms);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.terms_and_conditions)
                .setMessage(getArguments().getString("terms"))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
