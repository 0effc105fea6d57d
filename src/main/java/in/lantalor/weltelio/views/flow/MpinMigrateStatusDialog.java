package in.lantalor.weltelio.views.flow;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import in.weltelio.R;

/**
 * Says whether the new MPIN was set with the debit card; OK closes the screen under it.
 */
public class MpinMigrateStatusDialog extends DialogFragment {

    public static MpinMigrateStatusDialog newInstanceWithStatus(boolean success) {
        MpinMigrateStatusDialog dialog = new MpinMigrateStatusDialog();
        Bundle args = new Bundle();
        args.putBoolean("success", success);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean success = getArguments().getBoolean("success");
        return new AlertDialog.Builder(getActivity())
                .setTitle(success ? R.string.mpin_set_success_title : R.string.mpin_set_failure_title)
                .setMessage(success ? R.string.mpin_set_success_message : R.string.mpin_set_failure_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        getActivity().finish();
                    }
                })
                .create();
    }
}
