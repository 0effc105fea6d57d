package in.lantalor.weltelio.views.flow;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import in.weltelio.R;

/**
 * Shown on a receipt when the bank refused to set the new MPIN sent with the payment.
 */
public class ChangePinErrorDialog extends DialogFragment {

    public static ChangePinErrorDialog newInstance() {
        return new ChangePinErrorDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.mpin_set_failure_title)
                .setMessage(R.string.change_pin_error_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
