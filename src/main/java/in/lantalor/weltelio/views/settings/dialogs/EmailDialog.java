/*
 * Lets the user enter an email address and sends it to the server as an account update.
 * Suggestions come from device account names that look like email addresses. A tap on save checks
 * the format, hides the keyboard and posts the email inside an account_details object from a
 * background task, with a progress dialog shown. After the server reports success, the email is
 * stored in the session, the email status is set to 1, the field is reloaded from storage and the
 * listener is told before the dialog closes. Call errors and failure replies show an error dialog
 * and keep the dialog open.
 */
package in.lantalor.weltelio.views.settings.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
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
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailDialog extends DialogFragment {
    private MaterialAutoCompleteTextView emailField;
    private TextView saveButton;
    private TextView cancelButton;
    private View dialogView;
    private ProgressWheel progressWheel;
    private ArrayList<String> accountEmails;
    private EmailSavedListener listener;
    private ProgressDialog progressDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_email_verification, null);
        // Layout transitions exist only from Honeycomb on; where available, the container animates
        // views as they appear or disappear.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            RelativeLayout relativeLayout = (RelativeLayout) dialogView.findViewById(R.id.main_container);
            LayoutTransition layoutTransition = new LayoutTransition();
            relativeLayout.setLayoutTransition(layoutTransition);
        }

        emailField = (MaterialAutoCompleteTextView) dialogView.findViewById(R.id.email_edt);
        saveButton = (TextView) dialogView.findViewById(R.id.button_save);
        cancelButton = (TextView) dialogView.findViewById(R.id.button_cancel);
        progressWheel = (ProgressWheel) dialogView.findViewById(R.id.progress_wheel);

        accountEmails = new ArrayList<String>();
        // The list is filled before the adapter is built on it, so the suggestions are there from
        // the first keystroke.
        loadAccountEmails();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, accountEmails);
        // A threshold of 1 means suggestions appear after one typed character.
        emailField.setThreshold(1);
        emailField.setAdapter(adapter);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateEmail()) {
                    // Disabled so repeated taps cannot send the same update twice while a request
                    // is running.
                    saveButton.setEnabled(false);
                    EventLogger.getInstance(getActivity()).logEvent("more_click_email_send");
                    hideKeyboard(emailField);
                    submitEmail(emailField.getText().toString());
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmailDialog.this.dismiss();
            }
        });
        return createDialog();
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.verifying_email));
        progressDialog.setMessage(getString(R.string.please_wait_loading));
        // Cannot be cancelled, so it stays until handleResult calls hideProgress.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        // The null check lets this run even if showProgress has not created a dialog.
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
                // dialog close together.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    EmailDialog.this.dismiss();
                    return true;
                }
                return false;
            }
        });
        return alertDialog;
    }

    /**
     * Keeps only account names that fully match the platform email pattern, and adds each address
     * once. Two accounts under the same address give one suggestion.
     */
    public void loadAccountEmails() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                if (!accountEmails.contains(account.name)) {
                    String possibleEmail = account.name;
                    accountEmails.add(possibleEmail);
                }
            }
        }
    }

    private boolean validateEmail() {
        boolean emailEmpty = TextUtils.isEmpty(emailField.getText().toString());
        // Uses the non-short-circuit `|`, so both checks run. An empty field fails the pattern
        // anyway and gets the same error message.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches() | emailEmpty) {
            emailField.setError(getString(R.string.please_enter_valid_email));
            return false;
        }
        return true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Reads the same session key that storeEmail writes, so the field shows what was actually
     * stored.
     */
    private String getStoredEmail() {
        return SessionManager.getInstance(getActivity()).getString("aaaa011lk");
    }

    public void setListener(EmailSavedListener listener) {
        this.listener = listener;
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService
                (Context.INPUT_METHOD_SERVICE);
        editText.clearFocus();
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void submitEmail(final String email) {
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
                    // Builds the body {"account_details":{"email":<email>}}, the same shape
                    // NameDialog uses for the name.
                    JSONObject updateObject = new JSONObject();
                    JSONObject accountObject = new JSONObject();
                    accountObject.put("email", email);
                    updateObject.put("account_details", accountObject);
                    response = UserApi.updateAccount(getActivity(), SessionManager.getInstance(getActivity()).getSessionToken(), updateObject);
                } catch (JSONException e) {

                } catch (ApiException e) {
                    // Kept for handleResult on the UI thread, because doInBackground runs on a
                    // worker thread.
                    error = e;
                }
                // If building the JSON throws, this "" goes on with no error recorded. Parsing it
                // in handleSubmitResponse then fails and shows the generic server error.
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                handleResult(response);
            }

            protected void handleResult(String response) {
                // The progress dialog is hidden before either outcome, so an error dialog never
                // appears under it.
                hideProgress();
                if (error == null) {
                    handleSubmitResponse(response, email);
                } else {
                    CoreUtils.showErrorDialog(getActivity(), error.getErrorMessage());
                }
            }
        }.execute();
    }


    private void handleSubmitResponse(String result, String email) {
        try {
            JSONObject obj = new JSONObject(result);
            // A missing status counts as "failure", so only an explicit "success" stores the email
            // and closes the dialog.
            if ("success".equals(obj.optString("status", "failure"))) {
                storeEmail(email);
                dismiss();
            } else {
                // The server's own message is shown when present; otherwise the generic server
                // error text is shown.
                String msg = obj.optString("message", ErrorMessages.serverErrorMessage);
                CoreUtils.showErrorDialog(getActivity(), msg);
            }
        } catch (JSONException e) {
            CoreUtils.showErrorDialog(getActivity(), ErrorMessages.serverErrorMessage);
        }
    }

    /**
     * Runs only after a success reply. It shows a toast, stores the address, sets the email status
     * to 1, puts the stored value back in the field and tells the listener, in that order. An
     * exception at any step skips the steps after it and is not reported.
     */
    private void storeEmail(String email) {
        try {
            Toast.makeText(getActivity(), R.string.your_email_was_updated_we_have_send_a_verification, Toast.LENGTH_LONG).show();
            SessionManager.getInstance(getActivity()).putString("aaaa011lk", email);
            SessionManager.getInstance(getActivity()).setEmailStatus(1);
            emailField.setText(getStoredEmail());
            listener.onEmailSaved();
        } catch (Exception e) {

        }
    }

    public interface EmailSavedListener {
        void onEmailSaved();
    }
}
