/*
 * Lets the user set daily and monthly transaction limits for one bank account. The dialog is built
 * from newInstance's arguments, pre-filled with the user's current limits, and shows the bank's
 * maximums beside the input fields. Saving runs validateInputs, logs an event, hides the keyboard,
 * and hands both entered strings and the account to the host's linkVpa through AccountCallbacks,
 * so the host activity must implement that interface. The dialog cannot be cancelled the usual
 * way, but its key listener still closes it on back.
 */
package in.lantalor.weltelio.views.accounts.fragments;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.TextUtils;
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
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.views.accounts.AccountCallbacks;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.settings.TransactionLimit;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionLimitDialog extends DialogFragment {
    private View dialogView;
    private TextView saveButton, cancelButton, dailyMaxLimitText, monthlyMaxLimitText;
    private MaterialEditText dailyLimitEdit, monthlyLimitEdit;
    private BankAccount account;
    private boolean submitting = false;

    public static TransactionLimitDialog newInstance(BankAccount account) {
        TransactionLimitDialog dialog = new TransactionLimitDialog();
        // Non-cancelable, so neither touching outside nor the default back handling closes it;
        // createAlertDialog adds its own back-key handling.
        dialog.setCancelable(false);
        Bundle arguments = new Bundle();
        arguments.putSerializable("account_info", account);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initViews();
        account = (BankAccount) getArguments().getSerializable("account_info");
        // When an account is present, the fields start with the user-defined limits and the max
        // texts show the bank's limits for each period.
        if (account != null) {
            TransactionLimit limits = account.getLimits();
            String dailyLimit = account.getUserDefinedDailyLimit();
            String monthlyLimit = account.getUserDefinedMonthlyLimit();
            dailyMaxLimitText.setText(String.format("%s%s/-", getActivity().getResources().getString(R.string.max_limit_text), limits.getDailyTransactionLimit()));
            monthlyMaxLimitText.setText(String.format("%s%s/-", getActivity().getResources().getString(R.string.max_limit_text), limits.getMonthlyTransactionLimit()));
            dailyLimitEdit.setText(dailyLimit);
            monthlyLimitEdit.setText(monthlyLimit);
            // Each field gets an AmountRangeFilter bounded by "1" and the bank limit for that
            // period; setFilters replaces any filters the field had before.
            dailyLimitEdit.setFilters(new InputFilter[]{new AmountRangeFilter("1", limits.getDailyTransactionLimit())});
            monthlyLimitEdit.setFilters(new InputFilter[]{new AmountRangeFilter("1", limits.getMonthlyTransactionLimit())});
        }
        dailyLimitEdit.setEnabled(true);
        monthlyLimitEdit.setEnabled(true);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs on each click, and save is disabled as soon as it passes, before
                // the event is logged and the limits are handed off.
                if (!submitting) {
                    if (validateInputs()) {
                        saveButton.setEnabled(false);
                        JSONObject json = new JSONObject();
                        try {
                            json.put("bank_name", account.getBankName());
                            // total_banks is the current count of active accounts. A JSONException
                            // only prints a stack trace, and the save continues.
                            json.put("total_banks", BankUtils.getActiveCount(getActivity()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        EventLogger.getInstance(getActivity()).logEventWithJson("more_click_confirm_transaction_limit", json);
                        hideKeyboard(monthlyLimitEdit);
                        ((AccountCallbacks) getActivity()).linkVpa(dailyLimitEdit.getText().toString(), monthlyLimitEdit.getText().toString(), account);
                        dismiss();
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!submitting) {
                    hideKeyboard(monthlyLimitEdit);
                    dismiss();
                }
            }
        });
        return createAlertDialog();
    }

    private Dialog createAlertDialog() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.popup_theme);
        AlertDialog dialog = new AlertDialog.Builder(ctw).create();
        // Zero spacing around the custom view, so the inflated layout fills the dialog.
        dialog.setView(dialogView, 0, 0, 0, 0);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consumed = false;
                // Back is consumed and dismisses the dialog even though it is non-cancelable;
                // other keys return false and get normal handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    consumed = true;
                }
                return consumed;
            }
        });
        return dialog;
    }

    private void initViews() {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_transaction_limit, null);
        // LayoutTransition exists only from API level 11 (Honeycomb), hence the version check; it
        // animates changes among the container's children.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            RelativeLayout layout = (RelativeLayout)dialogView.findViewById(R.id.main_container);
            layout.setLayoutTransition(new LayoutTransition());
        }
        dailyLimitEdit = (MaterialEditText)dialogView.findViewById(R.id.daily_limit_edt);
        monthlyLimitEdit = (MaterialEditText)dialogView.findViewById(R.id.monthly_limit_edt);
        dailyMaxLimitText = (TextView) dialogView.findViewById(R.id.daily_max_limit_message);
        monthlyMaxLimitText = (TextView) dialogView.findViewById(R.id.monthly_max_limit_message);
        saveButton = (TextView) dialogView.findViewById(R.id.button_save);
        cancelButton = (TextView) dialogView.findViewById(R.id.button_cancel);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private TransactionLimit getTransactionLimit() {
        return account.getLimits();
    }

    public void hideKeyboard(EditText editText){
        // Focus is cleared before the soft keyboard is hidden; the given field's window token
        // identifies the dialog window.
        InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.clearFocus();
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private boolean validateInputs() {
        // Every check runs even after one fails, so all field errors are set at once, and the
        // result is false if any check failed. Reading the bank limits here depends on account
        // having been set in onCreateDialog.
        boolean result = true;
        TransactionLimit transactionLimit = getTransactionLimit();
        if (TextUtils.isEmpty(dailyLimitEdit.getText().toString())) {
            dailyLimitEdit.setError(getString(R.string.daily_transaction_limit_cannot_be_left_empty));
            result = false;
        }
        if (TextUtils.isEmpty(monthlyLimitEdit.getText().toString())) {
            monthlyLimitEdit.setError(getString(R.string.monthly_transaction_limit_cannot_be_left_empty));
            result = false;
        }
        // Only text exactly equal to "0" is caught by this check.
        if (!TextUtils.isEmpty(dailyLimitEdit.getText().toString()) && "0".equals(dailyLimitEdit.getText().toString())) {
            dailyLimitEdit.setError(getString(R.string.daily_transaction_limit_cannot_be_zero));
            result = false;
        }
        if (!TextUtils.isEmpty(monthlyLimitEdit.getText().toString()) && "0".equals(monthlyLimitEdit.getText().toString())) {
            monthlyLimitEdit.setError(getString(R.string.monthly_transaction_limit_cannot_be_zero));
            result = false;
        }
        // Compares digit counts, not values: with a bank daily limit of "100000" (6 characters),
        // "1000000" (7) is flagged, while "999999" passes this check.
        if (!TextUtils.isEmpty(dailyLimitEdit.getText().toString()) &&
                dailyLimitEdit.getText().length() > transactionLimit.getDailyTransactionLimit().length()) {
            dailyLimitEdit.setError(getString(R.string.enter_a_valid_daily_transaction_limit));
            result = false;
        }
        if (!TextUtils.isEmpty(monthlyLimitEdit.getText().toString()) &&
                monthlyLimitEdit.getText().length() > transactionLimit.getMonthlyTransactionLimit().length()) {
            monthlyLimitEdit.setError(getString(R.string.enter_a_valid_monthly_transaction_limit));
            result = false;
        }
        // Runs only when both fields have text; for example, a daily 5000 with a monthly 2000
        // shows the toast and fails validation. Both strings are parsed with Integer.parseInt, so
        // they must be plain integers.
        if (!TextUtils.isEmpty(dailyLimitEdit.getText().toString()) && !TextUtils.isEmpty(monthlyLimitEdit.getText().toString()) &&
                Integer.parseInt(dailyLimitEdit.getText().toString()) > Integer.parseInt(monthlyLimitEdit.getText().toString())) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.tranaction_limit_daily_exceeds_monthly_warning),
                    Toast.LENGTH_SHORT).show();
            result = false;
        }

        return result;
    }
}
