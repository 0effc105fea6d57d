/*
 * Shows a dialog in which the user types the local part of a payment address and sends it off to
 * be checked, with the handle shown beside it as fixed text. The handle must be set with setHandle
 * before the dialog is created, because onCreateDialog copies it into the read-only second field.
 * Done validates the joined address, hides the keyboard and starts checkAvailability.
 * checkAvailability disables both buttons and shows the progress wheel while the request runs. A
 * success reply reaches the VpaListener and closes the dialog; any other reply puts an error on
 * the input and re-enables the buttons. The back-key handler reads the cancel button's enabled
 * state to tell whether a request is still running.
 */
package in.lantalor.weltelio.views.upi.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.rengwuxian.materialedittext.MaterialEditText;

import in.weltelio.R;
import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.views.upi.UpiActivityLauncher;
import in.lantalor.weltelio.views.upi.UpiLauncher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditVpaDialogFragment extends DialogFragment {
    private MaterialEditText vpaAddressInput;
    private MaterialEditText vpaPostfixInput;
    private ProgressWheel progressWheel;
    private TextView doneButton;
    private TextView cancelButton;
    private View rootView;
    private String handle;
    /**
     * Receives only the typed prefix, not the full address. It must be set before a check
     * succeeds, because the callbacks call it with no null check.
     */
    private VpaListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog, not a container, becomes the view's
        // host in buildDialog.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_upi_edit_vpa, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ViewGroup mainLinearLayout  = (RelativeLayout) rootView.findViewById(R.id.main_container);
            mainLinearLayout.setLayoutTransition(new LayoutTransition());
        }
        vpaAddressInput = (MaterialEditText) rootView.findViewById(R.id.vpa_address_text);
        vpaPostfixInput = (MaterialEditText) rootView.findViewById(R.id.vpa_postfix);
        doneButton      = (TextView) rootView.findViewById(R.id.doneText);
        cancelButton    = (TextView) rootView.findViewById(R.id.cancelText);
        progressWheel   = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);

        // The handle is copied in once at creation, so calling setHandle after this has no effect
        // on the shown text.
        vpaPostfixInput.setText(handle);
        vpaPostfixInput.setFocusable(false);
        vpaPostfixInput.setClickable(false);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // isInputValid sets its own error on failure, so an invalid entry stops here with
                // the error already showing.
                if (isInputValid()) {
                    hideKeyboard(vpaAddressInput);
                    checkAvailability(vpaAddressInput.getText().toString());
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });
        return buildDialog();
    }

    /**
     * Asks the bank whether the chosen address is free and passes the prefix on if it is
     */
    private void checkAvailability(final String prefix) {
        // Disabling the cancel button here also blocks the back key, since the dialog's key
        // listener treats a disabled cancel button as a request in flight.
        progressWheel.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(false);
        doneButton.setEnabled(false);
        // The postfix field already holds the handle with its "@", so "john" plus "@example" gives
        // "john@example".
        final String fullVpa = prefix + vpaPostfixInput.getText().toString();
        // One exact handle value goes through UpiLauncher.checkVpaWithCallback; every other handle
        // goes through UpiActivityLauncher.validateAccount. Both get the same arguments and the
        // same reply handling.
        if ("@hdfcbank".equals(handle)) {
            UpiLauncher.getInstance(getActivity()).checkVpaWithCallback(fullVpa, "R", new ResultCallback<String>() {
                @Override public void onResult(String result) {
                    // The reply is pipe-separated, and only its fourth field decides the outcome.
                    // For "a|b|c|VE" the check passes; a reply with three or fewer fields always
                    // counts as unavailable.
                    String[] split = result.split("\\|");
                    if (split.length > 3 && "VE".equalsIgnoreCase(split[3])) {
                        listener.onVpaSelected(prefix);
                        dismiss();
                    } else {
                        // Failure undoes every step of the busy state set at the top, so the user
                        // can edit the prefix and press Done again.
                        vpaAddressInput.setError(getString(R.string.the_user_id_is_not_available));
                        progressWheel.setVisibility(View.GONE);
                        cancelButton.setEnabled(true);
                        doneButton.setEnabled(true);
                    }
                }
            });
        } else {
            UpiActivityLauncher.getInstance(getActivity()).validateAccount(fullVpa, "R", new ResultCallback<String>() {
                @Override public void onResult(String result) {
                    String[] split = result.split("\\|");
                    if (split.length > 3 && "VE".equalsIgnoreCase(split[3])) {
                        listener.onVpaSelected(prefix);
                        dismiss();
                    } else {
                        vpaAddressInput.setError(getString(R.string.the_user_id_is_not_available));
                        progressWheel.setVisibility(View.GONE);
                        cancelButton.setEnabled(true);
                        doneButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Wraps the inflated layout in an AlertDialog themed through a ContextThemeWrapper. The dialog
     * has no builder buttons, because Done and Cancel live inside the layout.
     */
    private Dialog buildDialog() {
        // Build the dialog
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.popup_theme)).create();
        // Zero spacing on all four sides lets the custom layout fill the dialog without extra
        // padding.
        dialog.setView(rootView, 0, 0, 0, 0);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                // The back key dismisses through dismiss() unless a request is in flight, and is
                // consumed. All other keys are passed on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (cancelButton.isEnabled()) {
                        dismiss();
                    }
                    handled = true;
                }
                return handled;
            }
        });
        return dialog;
    }

    /**
     * Checks the prefix and handle together, because the pattern needs exactly one "@" between
     * them.
     */
    private boolean isInputValid() {
        boolean validAddress = true;
        // Each dot-separated segment must be non-empty. So "john.doe@example" matches, while
        // "john..doe@example" or a prefix that itself contains "@" fails.
        String regex = "^[A-Za-z0-9-\\+]+(\\.[A-Za-z0-9-]+)*@[A-Za-z0-9-\\+]+(\\.[A-Za-z0-9]+)*$";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        // Joining the fields means an empty prefix leaves the text starting with "@", which the
        // pattern rejects.
        Matcher matcher = pattern.matcher(vpaAddressInput.getText().toString() + vpaPostfixInput.getText().toString());
        if (!matcher.matches()) {
            validAddress = false;
            vpaAddressInput.setError(getString(R.string.this_user_id_is_not_valid));
        }
        return validAddress;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setListener(VpaListener listener) {
        this.listener = listener;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    /**
     * Clearing focus first stops the field from asking for the keyboard again. The window token
     * ties the hide request to the window that holds the field.
     */
    public void hideKeyboard(EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        editText.clearFocus();
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public interface VpaListener {
        void onVpaSelected(String vpa);
    }
}
