/*
 * Lets the user edit their display name and sends it to the server as an account update. A tap on
 * save checks that the name is not blank and uses only letters, spaces, periods, apostrophes and
 * hyphens. It then posts {"account_details":{"name":...}} from a background task while a progress
 * dialog shows. After a success reply, the name is stored in the session, reloaded into the field
 * and reported to the listener. A reply with any other status shows an error dialog, and a call
 * error shows an error dialog while the dialog stays open.
 */
package in.lantalor.weltelio.views.settings.dialogs;

import android.animation.LayoutTransition;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.rengwuxian.materialedittext.MaterialEditText;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NameDialog extends DialogFragment {
    private MaterialEditText nameField;
    private TextView saveButton;
    private TextView cancelButton;
    private View dialogView;
    private ProgressWheel progressWheel;
    private NameSavedListener listener;
    private ProgressDialog progressDialog;

    /**
     * The name must be one or more Unicode letters, spaces, periods, apostrophes or hyphens.
     * "Mary-Jane O'Neil" passes and "R2D2" fails.
     */
    private String namePattern = "^[\\p{L} .'-]+$";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_name_update, null);
        // Layout transitions exist from Honeycomb on; the container animates views as they are
        // shown or hidden.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            RelativeLayout relativeLayout = (RelativeLayout) dialogView.findViewById(R.id.main_container);
            LayoutTransition layoutTransition = new LayoutTransition();
            relativeLayout.setLayoutTransition(layoutTransition);
        }
        nameField = (MaterialEditText) dialogView.findViewById(R.id.name_edt);
        saveButton = (TextView) dialogView.findViewById(R.id.button_save);
        cancelButton = (TextView) dialogView.findViewById(R.id.button_cancel);
        progressWheel = (ProgressWheel) dialogView.findViewById(R.id.progress_wheel);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateName()) {
                    // Disabled so repeated taps cannot send a second update while the first is
                    // still running.
                    saveButton.setEnabled(false);
                    EventLogger.getInstance(getActivity()).logEvent("more_click_name_send");
                    hideKeyboard(nameField);
                    submitName(nameField.getText().toString());
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NameDialog.this.dismiss();
            }
        });


        return createDialog();
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.updating_name));
        progressDialog.setMessage(getString(R.string.please_wait));
        // Cannot be cancelled, so the progress dialog stays up until hideProgress runs in
        // handleResult.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        // The null check lets this run safely before any progress dialog has been created.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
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
                    NameDialog.this.dismiss();
                    return true;
                }
                return false;
            }
        });
        return alertDialog;
    }

    private boolean validateName() {
        Pattern pattern;
        Matcher matcher;
        // Case-insensitive matching does not change the result here, because \p{L} already matches
        // letters in any case.
        pattern = Pattern.compile(namePattern, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(nameField.getText().toString());
        boolean valid = true;
        // Only blank input is caught here. "   " trims to empty and gets the full-name error, but
        // spaces alone still match the pattern, so this message stays.
        if (TextUtils.isEmpty(nameField.getText().toString().trim())) {
            nameField.setError(getString(R.string.please_enter_your_full_name));
            valid = false;
        }
        // Empty input fails the pattern too, since + needs at least one character. This second
        // setError then replaces the full-name message with the alphabet one.
        if (!matcher.matches()) {
            nameField.setError(getString(R.string.please_use_only_alphabets));
            valid = false;
        }
        return valid;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Reads the same session key that storeName writes, so the field shows the value that was
     * actually saved.
     */
    private String getStoredName() {
        return SessionManager.getInstance(getActivity()).getString("UqlhZ6zMFv");
    }

    public void setListener(NameSavedListener listener) {
        this.listener = listener;
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService
                (Context.INPUT_METHOD_SERVICE);
        editText.clearFocus();
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void submitName(final String name) {
        new AsyncTask<Void, Void, String>() {
            ApiException error;

            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected String doInBackground(Void... params) {
                String response = "";
                try {
                    // Builds the body {"account_details":{"name":<name>}}, the same shape
                    // EmailDialog uses for the email.
                    JSONObject updateObject = new JSONObject();
                    JSONObject accountObject = new JSONObject();
                    accountObject.put("name", name);
                    updateObject.put("account_details", accountObject);
                    response = UserApi.updateAccount(getActivity(), SessionManager.getInstance(getActivity()).getSessionToken(), updateObject);
                } catch (JSONException e) {

                } catch (ApiException e) {
                    // Kept in a field because doInBackground runs on a worker thread; handleResult
                    // reads it back on the UI thread.
                    error = e;
                }
                // If building the JSON throws, this "" goes on with no error recorded.
                // handleSubmitResponse then fails to parse it and shows the generic server error.
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                handleResult(response);
            }

            protected void handleResult(String response) {
                hideProgress();
                if (error == null) {
                    handleSubmitResponse(response, name);
                    // When the call itself succeeds, the dialog closes after the reply is handled,
                    // even when the status is not success and an error dialog was shown.
                    dismiss();
                } else {
                    CoreUtils.showErrorDialog(getActivity(), error.getErrorMessage());
                }
            }
        }.execute();
    }

    private void handleSubmitResponse(String result, String name) {
        try {
            JSONObject obj = new JSONObject(result);
            // A missing status counts as "failure", so only an explicit "success" stores the name.
            if ("success".equals(obj.optString("status", "failure"))) {
                storeName(name);
                dismiss();
            } else {
                String msg = obj.optString("message", ErrorMessages.serverErrorMessage);
                CoreUtils.showErrorDialog(getActivity(), msg);
            }
        } catch (JSONException e) {
            // A body that is not JSON produces the generic server error instead of a crash.
            CoreUtils.showErrorDialog(getActivity(), ErrorMessages.serverErrorMessage);
        }
    }

    /**
     * Runs only on success. It shows a toast, stores the name, puts the stored value back in the
     * field and then tells the listener. An exception at any step skips the steps after it without
     * being reported.
     */
    private void storeName(String name) {
        try {
            Toast.makeText(getActivity(), R.string.your_name_has_updated_successfully, Toast.LENGTH_LONG).show();
            SessionManager.getInstance(getActivity()).putString("UqlhZ6zMFv", name);
            nameField.setText(getStoredName());
            listener.onNameSaved();
        } catch (Exception e) {}
    }

    public interface NameSavedListener {
        void onNameSaved();
    }
}
