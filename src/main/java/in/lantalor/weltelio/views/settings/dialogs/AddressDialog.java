/*
 * Shows a dialog to enter a pin code, an address line and a locality, and saves them to the
 * server. A tap on the save button checks the three fields, joins the address line and locality,
 * and sends them with the pin in a background task. After the server confirms success, the dialog
 * stores the address in the session, sets an update flag, tells the listener and closes. The
 * button label decides whether a tap saves or only turns editing back on. The fields pin,
 * addressLine and locality carry the checked values from validation through to the local save.
 */
package in.lantalor.weltelio.views.settings.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.settings.WeltelioAddress;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressDialog extends DialogFragment {
    public MaterialEditText pinCodeField;
    public MaterialEditText addressField;
    public MaterialEditText localityField;
    TextView saveButton;
    /**
     * Set only by validateInputs. The request and saveAddress both read these copies rather than
     * the live fields, so a save always uses the values that passed the checks.
     */
    String pin;
    String addressLine;
    String locality;
    private AddressSavedListener listener;
    private View dialogView;
    private ProgressDialog progressDialog;

    /**
     * The whole string must be exactly six digits. For example, "560001" passes, while "56000" and
     * "5600012" fail.
     */
    String pinCodePattern = "^(\\d{6})$";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_settings_add_address, null);

        pinCodeField = (MaterialEditText) dialogView.findViewById(R.id.pin_code);
        addressField = (MaterialEditText) dialogView.findViewById(R.id.address);
        localityField = (MaterialEditText) dialogView.findViewById(R.id.locality);
        saveButton = (TextView) dialogView.findViewById(R.id.button_save);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.getInstance(getActivity()).logEvent("more_click_confirm_set_address");
                hideKeyboard(localityField);
                // The button label decides whether this click saves or switches back to editing
                if (TextUtils.equals(getString(R.string.save), saveButton.getText().toString())) {
                    // If any field is invalid, no request starts and the button stays enabled so
                    // the user can correct the input and retry.
                    if (validateInputs()) {
                        // Disabled so a second tap cannot start another request while one is
                        // running; handleResult turns it back on.
                        saveButton.setEnabled(false);
                        // The address line and locality are joined with a comma, so "12 Main Road"
                        // and "North Block" become "12 Main Road, North Block". The pin is sent as
                        // its own argument.
                        String addressDetails = addressLine + ", " + locality;
                        submitAddress(addressDetails, pin);
                    }
                } else {
                    // Any label other than the save string leads here: the fields unlock and the
                    // label changes to save, so the next tap validates and submits.
                    enterEditMode();
                }
            }
        });
        return createDialog();
    }

    private Dialog createDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.popup_theme)).create();
        alertDialog.setView(dialogView, 0, 0, 0, 0);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Consumes the back key and dismisses through the fragment, so the fragment and
                // its dialog close together.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    AddressDialog.this.dismiss();
                    return true;
                }
                return false;
            }
        });
        return alertDialog;
    }

    private void enterEditMode() {
        setFieldsEnabled(true);
        pinCodeField.requestFocus();
        saveButton.setText(R.string.save);
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.updating_address));
        progressDialog.setMessage(getString(R.string.please_wait));
        // Cannot be cancelled, so the progress dialog stays until handleResult hides it after the
        // request ends.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        // The null check lets this run safely even if showProgress has not run yet.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs only after the server reports success. The fields lock, the values from validateInputs
     * are stored with a true flag, and the listener is told before the dialog closes, so
     * setListener must have been called beforehand.
     */
    private void saveAddress() {
        setFieldsEnabled(false);
        SessionManager.getInstance(getActivity()).setAddress(new WeltelioAddress(pin, addressLine, locality));
        SessionManager.getInstance(getActivity()).putBoolean("address_updated", true);
        listener.onAddressSaved();
        dismiss();
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService
                (Context.INPUT_METHOD_SERVICE);
        editText.clearFocus();
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Every check runs without stopping early, so each invalid field shows its own error at the
     * same time.
     */
    private boolean validateInputs() {
        pin = pinCodeField.getText().toString();
        addressLine = addressField.getText().toString();
        locality = localityField.getText().toString();
        boolean valid = true;
        if (TextUtils.isEmpty(pin) || !isValidPin(pin)) {
            showError(pinCodeField, getString(R.string.please_enter_valid_pincode));
            valid = false;
        }
        if (TextUtils.isEmpty(addressLine)) {
            showError(addressField, getString(R.string.please_enter_your_address));
            valid = false;
        }
        if (TextUtils.isEmpty(locality)) {
            showError(localityField, getString(R.string.please_enter_your_locality));
            valid = false;
        }
        return valid;
    }

    private boolean isValidPin(String pin) {
        return Pattern.matches(pinCodePattern, pin);
    }

    private void showError(MaterialEditText editText, String error) {
        editText.setError(error);
        editText.setErrorColor(getResources().getColor(R.color.weltelio_red));
    }

    private void setFieldsEnabled(boolean enabled) {
        pinCodeField.setEnabled(enabled);
        addressField.setEnabled(enabled);
        localityField.setEnabled(enabled);
    }

    private void submitAddress(final String addressDetails, final String pinCode) {
        new AsyncTask<Void, Void, String>() {
            ApiException error;

            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Stays "" only when the call throws; handleResult sees the stored error first and
                // does not parse this string.
                String response = "";
                try {
                    response = UserApi.updateAddress(getActivity(), SessionManager.getInstance(getActivity()).getSessionToken(), addressDetails, pinCode);
                } catch (ApiException e) {
                    // The exception is kept in a field because doInBackground runs off the UI
                    // thread; onPostExecute reads it on the UI thread.
                    error = e;
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                handleResult(response);
            }

            protected void handleResult(String response) {
                // The button is turned back on for success, server failure and call errors alike,
                // so the user can try again.
                saveButton.setEnabled(true);
                hideProgress();
                if (error == null) {
                    handleResponse(response);
                } else {
                    CoreUtils.showErrorDialog(getActivity(), error.getErrorMessage());
                }
            }
        }.execute();
    }


    private void handleResponse(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            // A missing status counts as "failure", so only an explicit "success" saves the
            // address locally.
            if ("success".equals(obj.optString("status", "failure"))) {
                saveAddress();
            } else {
                String msg = obj.optString("message", ErrorMessages.serverErrorMessage);
                CoreUtils.showErrorDialog(getActivity(), msg);
            }
        } catch (JSONException e) {
            // A body that is not JSON produces the generic server error instead of a crash.
            CoreUtils.showErrorDialog(getActivity(), ErrorMessages.serverErrorMessage);
        }
    }

    public void setListener(AddressSavedListener listener) {
        this.listener = listener;
    }

    public interface AddressSavedListener {
        void onAddressSaved();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard for all three fields, so it does not stay open after the dialog loses
        // the foreground.
        CoreUtils.hideKeyboard(getActivity(), new MaterialEditText[]{pinCodeField, localityField, addressField});
    }
}
