/*
 * Shows a dialog for editing the daily and monthly transaction limits, each bounded by a maximum.
 * onCreateDialog reads the saved and maximum limits from SessionManager. If either is missing, it
 * disables both fields and runs fetchLimits, which reaches applyLimit through
 * handleLimitResponse(false); applyLimit stores the fetched maximum as both the maximum and the
 * current limit. Save runs validateInputs and then updateLimits, which goes through
 * handleLimitResponse(true) to applyLimit. That path stores only the current limit, calls the host
 * activity's onLimitSaved and dismisses. The host activity must implement LimitSavedListener,
 * because onCreateDialog casts it.
 */
package in.lantalor.weltelio.views.settings.dialogs;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialEditText;

import in.weltelio.R;
import in.lantalor.weltelio.AmountRangeFilter;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.settings.TransactionLimit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for setting the txn limit
 */

public class TransactionLimitDialog extends DialogFragment {

    /**
     * The host activity, cast in onCreateDialog; it is called only after a save succeeds.
     */
    private LimitSavedListener limitListener;

    private View dialogView;
    private MaterialEditText dailyLimitField;
    private MaterialEditText monthlyLimitField;
    private TextView dailyMaxMessage;
    private TextView monthlyMaxMessage;
    private TextView saveButton;
    private TextView cancelButton;
    private ProgressDialog progressDialog;
    /**
     * Both the save and the cancel click handlers check this flag and do nothing while it is true.
     */
    private boolean saving = false;

    /**
     * Builds the views first, because the limit-loading branch below writes into the fields and
     * messages that initViews assigns.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        initViews();

        limitListener = (LimitSavedListener) getActivity();

        TransactionLimit maxLimit = loadMaxLimit();
        TransactionLimit savedLimit = loadSavedLimit();

        // Both fields stay disabled until handleLimitResponse gets a success status from the
        // fetch, so nothing can be typed before the maximums are known.
        if (savedLimit == null | maxLimit == null) {

            dailyLimitField.setEnabled(false);
            monthlyLimitField.setEnabled(false);

            fetchLimits();

        } else {

            // With a daily maximum of "50000", the message shows the max_limit_text string
            // followed by "50000/-".
            dailyMaxMessage.setText(getActivity().getResources().getString(R.string.max_limit_text) + maxLimit.getDailyTransactionLimit() + "/-");
            monthlyMaxMessage.setText(getActivity().getResources().getString(R.string.max_limit_text) + maxLimit.getMonthlyTransactionLimit() + "/-");

            if (savedLimit != null) {
                dailyLimitField.setText(savedLimit.getDailyTransactionLimit());
                monthlyLimitField.setText(savedLimit.getMonthlyTransactionLimit());
                // Each field gets an AmountRangeFilter bounded by "1" and the stored maximum,
                // limiting what can be typed.
                dailyLimitField.setFilters(new InputFilter[]{new AmountRangeFilter("1", maxLimit.getDailyTransactionLimit())});
                monthlyLimitField.setFilters(new InputFilter[]{new AmountRangeFilter("1", maxLimit.getMonthlyTransactionLimit())});
            }

            dailyLimitField.setEnabled(true);
            monthlyLimitField.setEnabled(true);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The button stays disabled from here until updateLimits' onPostExecute enables it
                // again, so a second tap cannot start a second request.
                if (!saving && validateInputs()) {

                    saveButton.setEnabled(false);

                    EventLogger.getInstance(getActivity()).logEvent("more_click_confirm_transaction_limit");

                    hideKeyboard(monthlyLimitField);

                    // The raw field text is sent as it is; validateInputs has already rejected
                    // empty, zero, over-maximum and daily-above-monthly values.
                    updateLimits(dailyLimitField.getText().toString(), monthlyLimitField.getText().toString());
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!saving) {
                    hideKeyboard(monthlyLimitField);
                    dismiss();
                }
            }
        });

        return createDialog();
    }

    private Dialog createDialog() {
        // The theme wrapper styles the dialog, and the zero spacing in setView lets the inflated
        // layout fill the dialog edge to edge.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.popup_theme)).create();
        dialog.setView(dialogView, 0, 0, 0, 0);

        // The back key dismisses the dialog and consumes the event, and unlike the cancel button
        // it does not check the saving flag.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }

    private void initViews() {
        // Inflated with no parent, because the AlertDialog attaches it through setView.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_transaction_limit, null);

        // LayoutTransition animates changes to the container's children and exists only from
        // Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            RelativeLayout container = (RelativeLayout) dialogView.findViewById(R.id.main_container);
            container.setLayoutTransition(new LayoutTransition());
        }

        dailyLimitField = (MaterialEditText) dialogView.findViewById(R.id.daily_limit_edt);
        monthlyLimitField = (MaterialEditText) dialogView.findViewById(R.id.monthly_limit_edt);

        dailyMaxMessage = (TextView) dialogView.findViewById(R.id.daily_max_limit_message);
        monthlyMaxMessage = (TextView) dialogView.findViewById(R.id.monthly_max_limit_message);

        saveButton = (TextView) dialogView.findViewById(R.id.button_save);
        cancelButton = (TextView) dialogView.findViewById(R.id.button_cancel);
    }

    private void showProgress() {

        // A new ProgressDialog is made on each call. It is not cancelable, so the user cannot
        // close it while a request runs; hideProgress closes only the most recent one.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.updating_transaction_limits));
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {

        // The null check covers hideProgress being called before showProgress has made a dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private TransactionLimit loadSavedLimit() {

        // Returns null when no limit has been saved yet, and onCreateDialog then fetches the
        // limits.
        return SessionManager.getInstance(getActivity()).getTransactionLimit();
    }

    private TransactionLimit loadMaxLimit() {

        return SessionManager.getInstance(getActivity()).getMaxTransactionLimit();
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Clearing focus first keeps the field from pulling the keyboard back up.
        editText.clearFocus();
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * doInBackground runs off the UI thread. Any ApiException is kept in the task's field, and
     * onPostExecute reads it on the UI thread to choose between the error dialog and response
     * handling.
     */
    private void updateLimits(final String dailyLimit, final String monthlyLimit) {

        new AsyncTask<Void, Void, String>() {

            ApiException apiException;

            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected String doInBackground(Void... voids) {

                String response = "";

                try {

                    response = UserApi.setTransactionLimit(getActivity(), SessionManager.getInstance(getActivity()).getSessionToken(), dailyLimit, monthlyLimit);

                } catch (ApiException e) {
                    apiException = e;
                }

                return response;
            }

            @Override
            protected void onPostExecute(String response) {

                // Enabled again whether the request succeeded or failed, so the user can try
                // again.
                saveButton.setEnabled(true);

                hideProgress();

                if (apiException == null) {
                    handleLimitResponse(response, true);
                } else {

                    // The error dialog is shown only when the host is a CoreActivity; in any other
                    // host, a failure is silent.
                    if (getActivity() instanceof CoreActivity) {
                        CoreUtils.showErrorDialog(getActivity(), apiException.getErrorMessage());
                    }
                }
            }

        }.execute();
    }

    private void fetchLimits() {

        new AsyncTask<Void, Void, String>() {

            ApiException apiException;

            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected String doInBackground(Void... voids) {

                // Stays null only when the call threw, and then apiException is set, so
                // handleLimitResponse never parses a null.
                String response = null;

                try {

                    response = UserApi.getMaxTransactionLimit(getActivity(), SessionManager.getInstance(getActivity()).getSessionToken());

                } catch (ApiException e) {
                    apiException = e;
                    // Logged here, on the background thread, before the error dialog is shown in
                    // onPostExecute.
                    Log.e("WELTELIO", e.getErrorMessage());
                }

                return response;
            }

            @Override
            protected void onPostExecute(String response) {

                hideProgress();

                if (apiException == null) {

                    handleLimitResponse(response, false);

                } else {

                    if (getActivity() instanceof CoreActivity) {
                        CoreUtils.showErrorDialog(getActivity(), apiException.getErrorMessage());
                    }
                }
            }

        }.execute();
    }

    /**
     * Parses the server reply. A missing status counts as "failure", and a failure shows the
     * reply's message or the default server error. A reply that is not valid JSON also shows the
     * default server error. fromSetLimit chooses between a save reply and a fetch of the maximums.
     */
    private void handleLimitResponse(String response, boolean fromSetLimit) {

        try {

            JSONObject responseObject = new JSONObject(response);

            String status = responseObject.optString("status", "failure");

            if ("success".equals(status)) {

                String dailyLimit = "";
                String monthlyLimit = "";


                if (!fromSetLimit) {

                    dailyLimitField.setEnabled(true);
                    monthlyLimitField.setEnabled(true);

                    JSONObject jsonObject = responseObject.getJSONObject("transaction_limits");

                    // Missing keys default to "1", so a partial reply still produces usable
                    // bounds.
                    dailyLimit = jsonObject.optString("max_daily_transaction_limit", "1");
                    monthlyLimit = jsonObject.optString("max_monthly_transaction_limit", "1");

                    // applyLimit replaces these right after with length and range filters.
                    dailyLimitField.setFilters(new InputFilter[]{new AmountRangeFilter("0", dailyLimit)});
                    monthlyLimitField.setFilters(new InputFilter[]{new AmountRangeFilter("0", monthlyLimit)});

                } else {

                    // The save reply is not read for values; the limits taken forward are the ones
                    // the user typed and just sent.
                    dailyLimit = dailyLimitField.getText().toString();
                    monthlyLimit = monthlyLimitField.getText().toString();

                    Toast.makeText(getActivity(), R.string.transaction_limits_updated_successfully, Toast.LENGTH_LONG).show();
                }

                applyLimit(dailyLimit, monthlyLimit, fromSetLimit);

            } else {

                if (getActivity() != null) {
                    CoreUtils.showErrorDialog(getActivity(), responseObject.optString("message", ErrorMessages.serverErrorMessage));
                }

            }
        } catch (JSONException e) {

            if (getActivity() != null) {
                CoreUtils.showErrorDialog(getActivity(), ErrorMessages.serverErrorMessage);
            }
        }
    }

    /**
     * Stores the limits and updates the UI. A fetch stores them as both maximum and current and
     * fills the fields; a save stores only the current limit, notifies the host and closes. Any
     * exception thrown here is caught and ignored.
     */
    private void applyLimit(String dailyLimit, String monthlyLimit, boolean fromSetLimit) {

        try {

            TransactionLimit limit = new TransactionLimit(dailyLimit, monthlyLimit);

            if (!fromSetLimit) {

                // Saving the fetched maximum as the current limit too means the next time the
                // dialog opens it takes the else branch in onCreateDialog, with the maximum as the
                // default value.
                SessionManager.getInstance(getActivity()).setMaxTransactionLimit(limit);
                SessionManager.getInstance(getActivity()).setTransactionLimit(limit);

                dailyMaxMessage.setText(getActivity().getResources().getString(R.string.max_limit_text) + limit.getDailyTransactionLimit() + "/-");
                monthlyMaxMessage.setText(getActivity().getResources().getString(R.string.max_limit_text) + limit.getMonthlyTransactionLimit() + "/-");
                // Input length is capped at the maximum's digit count, and its value is bounded by
                // the maximum.
                int dailyLimitMaxCharLength = limit.getDailyTransactionLimit().length();
                int monthlyLimitMaxCharLength = limit.getMonthlyTransactionLimit().length();

                dailyLimitField.setText(limit.getDailyTransactionLimit());
                // A maximum of "50000" gives LengthFilter(5), so no more than five digits can be
                // typed.
                dailyLimitField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(dailyLimitMaxCharLength), new AmountRangeFilter("0", limit.getDailyTransactionLimit())});
                monthlyLimitField.setText(limit.getMonthlyTransactionLimit());
                monthlyLimitField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(monthlyLimitMaxCharLength), new AmountRangeFilter("0", limit.getMonthlyTransactionLimit())});

            } else {

                // The maximum is left unchanged; only the user's chosen limit is replaced.
                SessionManager.getInstance(getActivity()).setTransactionLimit(limit);

                limitListener.onLimitSaved();

                dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs every check rather than stopping at the first failure, so each field can show its own
     * error. The maximum is read again from SessionManager on each call.
     */
    private boolean validateInputs() {

        boolean valid = true;

        TransactionLimit maxTransactionLimit = loadMaxLimit();

        boolean isDailyLimitEmpty = TextUtils.isEmpty(dailyLimitField.getText().toString());

        if (isDailyLimitEmpty) {
            dailyLimitField.setError(getString(R.string.daily_transaction_limit_cannot_be_left_empty));
            valid = false;
        }

        boolean isMonthlyLimitEmpty = TextUtils.isEmpty(monthlyLimitField.getText().toString());

        if (isMonthlyLimitEmpty) {
            monthlyLimitField.setError(getString(R.string.monthly_transaction_limit_cannot_be_left_empty));
            valid = false;
        }

        // Matches only the exact string "0".
        if (!TextUtils.isEmpty(dailyLimitField.getText().toString()) && "0".equals(dailyLimitField.getText().toString())) {
            dailyLimitField.setError(getString(R.string.daily_transaction_limit_cannot_be_zero));
            valid = false;
        }

        if (!TextUtils.isEmpty(monthlyLimitField.getText().toString()) && "0".equals(monthlyLimitField.getText().toString())) {
            monthlyLimitField.setError(getString(R.string.monthly_transaction_limit_cannot_be_zero));
            valid = false;
        }

        if (!TextUtils.isEmpty(dailyLimitField.getText().toString())) {

            // Compares digit counts first, then the digits themselves when the counts match.
            int dailyLimit = dailyLimitField.getText().length();

            int maxDailyLimit = maxTransactionLimit.getDailyTransactionLimit().length();

            // With a maximum of "50000": "100000" has six digits and fails; "60000" has the same
            // length and compares greater, so it fails; "49999" compares lower and passes.
            if (dailyLimit > maxDailyLimit || (dailyLimit == maxDailyLimit && dailyLimitField.getText().toString().compareTo(maxTransactionLimit.getDailyTransactionLimit()) > 0)) {
                dailyLimitField.setError(getString(R.string.enter_valid_transaction_limit));
                valid = false;
            }
        }

        if (!TextUtils.isEmpty(monthlyLimitField.getText().toString())) {
            int monthlyLimit = monthlyLimitField.getText().length();

            int maxMonthlyLimit = maxTransactionLimit.getMonthlyTransactionLimit().length();

            if (monthlyLimit > maxMonthlyLimit || (monthlyLimit == maxMonthlyLimit && monthlyLimitField.getText().toString().compareTo(maxTransactionLimit.getMonthlyTransactionLimit()) > 0)) {
                monthlyLimitField.setError(getString(R.string.enter_valid_monthly_transaction_limit));
                valid = false;
            }
        }

        if (!TextUtils.isEmpty(dailyLimitField.getText().toString()) && !TextUtils.isEmpty(monthlyLimitField.getText().toString())) {

            // Daily 6000 with monthly 5000 shows the warning toast and makes the result invalid.
            int dailyLimit = Integer.parseInt(dailyLimitField.getText().toString());
            int monthlyLimit = Integer.parseInt(monthlyLimitField.getText().toString());
            if (dailyLimit > monthlyLimit) {

                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.tranaction_limit_daily_exceeds_monthly_warning), Toast.LENGTH_SHORT).show();
                valid = false;
            }
        }

        return valid;
    }

    /**
     * The host activity implements this; onLimitSaved is called once a save succeeds, just before
     * the dialog dismisses itself.
     */
    public interface LimitSavedListener {

        public void onLimitSaved();
    }
}
