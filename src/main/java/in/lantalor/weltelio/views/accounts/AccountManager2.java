/*
 * Runs the account-related server calls for the account screens through one shared instance. Each
 * public method builds its request, calls UserApi with the session token from SessionManager in an
 * AsyncTask background step, and on the UI thread passes the response to either the registered
 * AccountCallbacks or a ResultCallback. An ApiException is shown in an error dialog or toast, or
 * is passed to ResultCallback.onResultCode with code 0. The addBank reply takes the longest path:
 * handleAccountResponse decodes the Base64 account list, processAccounts links a single account
 * directly or opens the selector dialog, and routeAccountLink forwards an account with a valid
 * MMID to sendEvent. The context, the callbacks and the termsAccepted flag live on the single
 * instance, so each getInstance call changes what later and still-running tasks use.
 */
package in.lantalor.weltelio.views.accounts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.db.BankModel;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager2 {
    /**
     * One instance serves the whole process. Both getInstance overloads create it lazily on first
     * use and afterwards only overwrite its fields, so every task uses whichever context and
     * callbacks the most recent caller stored.
     */
    private static AccountManager2 instance;
    private AccountCallbacks accountsActivity;
    private Context context;

    private AccountManager2() {}

    /**
     * Replaces both the context and the callbacks on every call; the first parameter is the
     * callbacks and the second is the Android Context. Methods that call accountsActivity without
     * a null check, such as fetchAccount, addBank, skipVpa and the limit and verification updates,
     * need this overload to have been called at least once.
     */
    public static AccountManager2 getInstance(AccountCallbacks context, Context context1) {
        if (instance == null) {
            instance = new AccountManager2();
        }
        instance.context = context1;
        instance.accountsActivity = context;
        return instance;
    }

    /**
     * Updates only the context. accountsActivity keeps whatever an earlier two-argument call
     * stored, or stays null if there was none, which is why the ResultCallback-based methods
     * either guard it or never touch it.
     */
    public static AccountManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager2();
        }
        instance.context = context;

        return instance;
    }

    /**
     * Terms flag shared across calls on the singleton: processAccounts writes it,
     * handleAccountResponse clears it before routing accounts, and updateAccountDetails reads it
     * when it builds its request body.
     */
    private boolean termsAccepted;

    /**
     * Fetches the account list, stores it in the session, and passes it on together with
     * checkPrimary2. The progress message is shown through showProgress, and hideProgress runs
     * on both the success and failure paths.
     */
    public void fetchAccounts(final boolean checkPrimary2) {
        new AsyncTask<Void, Void, String>() {

            // Written on the background thread and read in onPostExecute. AsyncTask makes fields
            // set in doInBackground visible to onPostExecute, so no extra synchronization is used.
            ApiException error;

            @Override
            protected String doInBackground(Void... params) {
                // On failure the empty string is returned, but onPostExecute branches on error
                // rather than on result, so this empty text never reaches the session.
                String accounts = "";
                try {
                    accounts = UserApi.getAccounts(context, SessionManager.getInstance(context).getSessionToken());
                } catch (ApiException e) {
                    error = e;
                }
                return accounts;
            }

            protected void onPreExecute() {
                accountsActivity.showProgress(context.getString(R.string.fetching_accounts));
            }

            @Override
            protected void onPostExecute(String result) {
                accountsActivity.hideProgress();
                if (error == null) {
                    // The details are saved to the session before updateMpinStatus runs, so the
                    // stored account data already matches result when the callback receives it.
                    SessionManager.getInstance(context).saveAccountDetailsFromJson(result);
                    accountsActivity.updateMpinStatus(result, checkPrimary2);
                } else {
                    CoreUtils.showErrorDialog(context, error.getErrorMessage());
                }
            }
        }.execute();
    }


    public void setPrimaryAccount(final BankAccount account) {

        new AsyncTask<Void, Void, String>() {
            ApiException error;

            @Override
            protected String doInBackground(Void... params) {
                String accounts = "";
                try {
                    // Only the account's bank id is sent. On success, changePrimaryAccount
                    // receives the unchanged response string together with the same account
                    // object.
                    accounts = UserApi.setPrimaryAccount(context, SessionManager.getInstance(context).getSessionToken(), account.getBankId());
                } catch (ApiException e) {
                    error = e;
                }
                return accounts;
            }

            // The progress message is shown only when no VPA is available. hideProgress still
            // runs afterwards in every case.
            protected void onPreExecute() {
                if (!account.isVpaAvailable())
                    accountsActivity.showProgress(context.getString(R.string.setting_as_primary));
            }

            @Override
            protected void onPostExecute(String result) {

                accountsActivity.hideProgress();
                if (error == null) {
                    accountsActivity.changePrimaryAccount(account, result);
                } else {
                    CoreUtils.showErrorDialog(context, error.getErrorMessage());
                }
            }
        }.execute();
    }

    public void setPrimaryAccountWithProgress(final BankAccount account, final ResultCallback<String> callback) {

        new AsyncTask<Void, Void, String>() {
            // Stays null when the account already has a VPA, because onPreExecute creates the
            // dialog only in the other case; this is why onPostExecute checks for null before
            // dismissing it.
            public ProgressDialog progressDialog;
            ApiException error;

            @Override
            protected String doInBackground(Void... params) {
                String accounts = "";
                try {
                    accounts = UserApi.setPrimaryAccount(context, SessionManager.getInstance(context).getSessionToken(), account.getBankId());
                } catch (ApiException e) {
                    error = e;
                }
                return accounts;
            }

            protected void onPreExecute() {
                if (!account.isVpaAvailable()){
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getString(R.string.setting_as_primary));
                    // Non-cancelable, so the back key cannot close it while the request runs;
                    // onPostExecute is the only place it is dismissed.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if(progressDialog != null)
                    progressDialog.dismiss();
                if (error == null) {
                    callback.onResult(result);
                } else {
                    // Failures reach the caller as onResultCode with the API message and code 0.
                    // No dialog is shown here, so presenting the error is left to the callback.
                    callback.onResultCode(error.getErrorMessage(), 0);
                }
            }
        }.execute();
    }

    /**
     * Makes the same request as the boolean overload, but the raw response goes to callback and
     * nothing is stored in the session. Progress is shown only when callbacks are registered, so
     * this overload also works after the single-argument getInstance.
     */
    public void fetchAccounts(final ResultCallback<String> callback) {
        new AsyncTask<Void, Void, String>() {

            ApiException error;

            @Override
            protected String doInBackground(Void... params) {
                String accounts = "";
                try {
                    accounts = UserApi.getAccounts(context, SessionManager.getInstance(context).getSessionToken());
                } catch (ApiException e) {
                    error = e;
                }
                return accounts;
            }

            protected void onPreExecute() {
                if(accountsActivity != null)
                    accountsActivity.showProgress(context.getString(R.string.fetching_accounts));
            };

            @Override
            protected void onPostExecute(String result) {
                if(accountsActivity != null)
                    accountsActivity.hideProgress();
                if (error == null) {
                    callback.onResult(result);
                } else {
                    callback.onResultCode(error.getErrorMessage(), 0);
                }
            }
        }.execute();
    }

    /**
     * Loads one account by id and passes both the id and the response to selectBank.
     * sendVerificationCode and validateTransaction also call it to reload the account when their
     * own request fails.
     */
    public void fetchAccount(final String bankAccountId) {
        new AsyncTask<Void, Void, String>() {

            ApiException error;

            @Override
            protected String doInBackground(Void... params) {
                String account = "";
                try {
                    account = UserApi.getAccount(context, SessionManager.getInstance(context).getSessionToken(), bankAccountId);
                } catch (ApiException e) {
                    error = e;
                }
                return account;
            }

            @Override
            protected void onPreExecute() {
                // Progress is shown with an empty message here, unlike the other tasks, which use
                // a string resource.
                accountsActivity.showProgress("");
            }

            @Override
            protected void onPostExecute(String result) {
                accountsActivity.hideProgress();
                if (error == null) {
                    accountsActivity.selectBank(bankAccountId, result);
                } else {
                    CoreUtils.showErrorDialog(context, error.getErrorMessage());
                }
            }

        }.execute();
    }

    public void updateTransactionLimits(final String dailyLimit, final String MonthlyLimit, final BankAccount account) {
        new AsyncTask<Void, Void, String>() {

            // The request body is filled in onPreExecute, which runs on the UI thread before
            // doInBackground starts, so both fields are in place when the background call reads
            // args.
            JSONObject args = new JSONObject();

            ApiException error;

            @Override
            protected String doInBackground(Void... params) {
                String accounts = "";
                try {
                    accounts = UserApi.updateTransactionLimits(context, SessionManager.getInstance(context).getSessionToken(), account.getBankId(), args);

                } catch (ApiException e) {
                    error = e;
                }
                return accounts;
            }

            @Override
            protected void onPreExecute() {
                accountsActivity.showProgress(context.getString(R.string.updating_transaction_limits));
                try {
                    // The limits are sent as the strings that were passed in, without numeric
                    // parsing; for example a daily limit of "5000" is sent as the JSON string
                    // "5000".
                    args.put("user_defined_daily_limit", dailyLimit);
                    args.put("user_defined_monthly_limit", MonthlyLimit);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                accountsActivity.hideProgress();
                if (error == null) {
                    // On success, linkVpaWithMpin receives both limits, the account and the raw
                    // response.
                    accountsActivity.linkVpaWithMpin(dailyLimit, MonthlyLimit, account, result);
                } else {
                    CoreUtils.showErrorDialog(context, error.getErrorMessage());
                }
            }
        }.execute();
    }

    /**
     * Sends the user id and the bank's symbol. A successful reply is interpreted by
     * handleAccountResponse, which may link an account or open the selector dialog; the bank name
     * is passed on only for tracking.
     */
    public void addBank(final BankModel bank, final String userId) {
        new AsyncTask<Void, Void, String>() {

            JSONObject args = new JSONObject();

            ApiException error;

            @Override
            protected String doInBackground(Void... params) {
                String accounts = "";
                try {
                    accounts = UserApi.addBank(context, SessionManager.getInstance(context).getSessionToken(), args);

                } catch (ApiException e) {
                    error = e;
                }
                return accounts;
            }

            @Override
            protected void onPreExecute() {
                accountsActivity.showProgress(context.getString(R.string.adding_bank));
                try {
                    args.put("user_id", userId);
                    args.put("bank_symbol", bank.getBankSymbol());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                accountsActivity.hideProgress();
                if (error == null) {
                    handleAccountResponse(result, bank.getName());
                } else {
                    CoreUtils.showErrorDialog(context, error.getErrorMessage());
                }
            }
        }.execute();
    }

    /**
     * Wraps jsonObject under account_details. The terms key is added only when termsAccepted was
     * left true by an earlier processAccounts call with checkPrimary true; when the flag is false
     * the key is left out rather than sent as false.
     */
    public void updateAccountDetails(final JSONObject jsonObject, final boolean checkPrimary) {
        new AsyncTask<Void, Void, String>() {

            JSONObject args = new JSONObject();

            ApiException error;

            @Override
            protected String doInBackground(Void... params) {
                String accounts = "";
                try {
                    accounts = UserApi.updateAccountDetails(context, SessionManager.getInstance(context).getSessionToken(), args);

                } catch (ApiException e) {
                    error = e;
                }
                return accounts;
            }

            @Override
            protected void onPreExecute() {
                accountsActivity.showProgress(context.getString(R.string.updating_details));
                try {
                    args.put("account_details", jsonObject);

                    if (termsAccepted) {
                        args.put("hdfc_terms_accepted", termsAccepted);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                accountsActivity.hideProgress();
                if (error == null) {
                    accountsActivity.setUpiEnabled(result, checkPrimary);
                } else {
                    CoreUtils.showErrorDialog(context, error.getErrorMessage());
                }
            }
        }.execute();
    }

    /**
     * Uses the same endpoint as updateAccountDetails, but sends jsonObject as the whole body,
     * without wrapping it and without the terms flag.
     */
    public void updateDetails(final JSONObject jsonObject, final boolean checkPrimary) {
        new AsyncTask<Void, Void, String>() {
            ApiException error;

            @Override
            protected String doInBackground(Void... params) {
                String accounts = "";
                try {
                    accounts = UserApi.updateAccountDetails(context, SessionManager.getInstance(context).getSessionToken(), jsonObject);

                } catch (ApiException e) {
                    error = e;
                }
                return accounts;
            }

            @Override
            protected void onPreExecute() {
                accountsActivity.showProgress(context.getString(R.string.updating_details));

            }

            @Override
            protected void onPostExecute(String result) {
                accountsActivity.hideProgress();
                if (error == null) {
                    accountsActivity.setUpiEnabled(result, checkPrimary);
                } else {
                    CoreUtils.showErrorDialog(context, error.getErrorMessage());
                }
            }
        }.execute();
    }

    /**
     * Makes the same request as updateDetails but shows no progress and touches no
     * AccountCallbacks, so it can run with only a context set. The outcome goes to callback, with
     * code 0 on failure.
     */
    public void fetchDetails(final JSONObject jsonObject, final ResultCallback<String> callback) {
        new AsyncTask<Void, Void, String>() {
            ApiException error;

            @Override
            protected String doInBackground(Void... params) {
                String accounts = "";
                try {
                    accounts = UserApi.updateAccountDetails(context, SessionManager.getInstance(context).getSessionToken(), jsonObject);

                } catch (ApiException e) {
                    error = e;
                }
                return accounts;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(String result) {
                if (error == null) {
                    callback.onResult(result);
                } else {
                    callback.onResultCode(error.getErrorMessage(), 0);
                }
            }
        }.execute();
    }

    public void sendVerificationCode(final String accountId) {
        new AsyncTask<Void, Void, String>() {
            ApiException error;
            final JSONObject args = new JSONObject();

            @Override
            protected String doInBackground(Void... params) {
                String accounts = "";
                try {
                    accounts = UserApi.sendVerificationCode(context, SessionManager.getInstance(context).getSessionToken(), args);

                } catch (ApiException e) {
                    error = e;
                }
                return accounts;
            }

            @Override
            protected void onPreExecute() {
                // The account id is added to args after the progress call and still on the UI
                // thread, so it is set before doInBackground sends the request.
                accountsActivity.showProgress(context.getString(R.string.sending_one_to_verify));

                try {
                    args.put("account_id", accountId);
                } catch (JSONException e1) {
                    AnalyticsTracker.getInstance(context).sendException(e1);
                    Log.e("WELTELIO", "Json exception while building arguments", e1);
                }
            }

            @Override
            protected void onPostExecute(String result) {
                accountsActivity.hideProgress();
                if (error == null) {
                    // On success, renameAccount receives the response and the account id.
                    accountsActivity.renameAccount(result, accountId);
                } else {
                    // On failure the account is reloaded through fetchAccount. execute runs its
                    // onPreExecute synchronously on the UI thread, so its progress appears at
                    // once. The error is then shown as a long toast rather than a dialog.
                    fetchAccount(accountId);
                    Toast.makeText(context, error.getErrorMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

    }

    public void validateTransaction(final String accountId, final String transactionId) {
        new AsyncTask<Void, Void, String>() {
            ApiException error;
            final JSONObject args = new JSONObject();

            @Override
            protected String doInBackground(Void... params) {
                String accounts = "";
                try {
                    accounts = UserApi.validateTransaction(context, SessionManager.getInstance(context).getSessionToken(), args);

                } catch (ApiException e) {
                    error = e;
                }
                return accounts;
            }

            @Override
            protected void onPreExecute() {
                accountsActivity.showProgress(context.getString(R.string.validating_transaction));
                try {
                    args.put("account_id", accountId);
                    args.put("transaction_id", transactionId);
                } catch (JSONException e1) {
                    AnalyticsTracker.getInstance(context).sendException(e1);
                    Log.e("WELTELIO", "Json exception while building arguments", e1);
                }
            }

            @Override
            protected void onPostExecute(String result) {
                accountsActivity.hideProgress();
                if (error == null) {
                    accountsActivity.showMessage(result, accountId);
                } else {
                    // Uses the same recovery as sendVerificationCode, reloading the account, but
                    // shows the error in a dialog instead of a toast.
                    fetchAccount(accountId);
                    CoreUtils.showErrorDialog(context, error.getErrorMessage());
                }
            }
        }.execute();
    }

    /**
     * Interprets the addBank reply, and a missing status counts as failure. A failure shows the
     * message through showFailure and is tracked with zero accounts. A success decodes
     * user_details into an account array and either hands it to removeBank for one symbol or
     * routes it through processAccounts, then tracks the array length. Any JSON error ends in the
     * generic format error dialog.
     */
    private void handleAccountResponse(String response, String bankName) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.optString("status", "failure");
            if ("failure".equals(status)) {
                String message = jsonResponse.optString("message", "");
                String bankSymbol = jsonResponse.optString("bank_symbol");

                boolean showWalkthrough = jsonResponse.optBoolean("show_walkthrough", false);
                showFailure(message, showWalkthrough, bankSymbol);

                AccountTracker.getInstance(context).trackMmidRetrieval(false, 0, bankName);
            } else {
                String user_details = jsonResponse.optString("user_details");
                String bankSymbol = jsonResponse.optString("bank_symbol");
                JSONArray accountArray = decodeAccounts(user_details);
                if (accountArray == null) {
                    // Turns a decode failure into the JSONException handled below, so a null array
                    // never reaches accountArray.length() in the tracking call.
                    throw new JSONException("user_details is not a JSON array");
                }
                if ("HDFC".equals(bankSymbol))
                    accountsActivity.removeBank(accountArray.toString());
                else {
                    // Clears the terms flag so that a later updateAccountDetails sends no terms
                    // key for accounts linked from this reply; processAccounts then writes false
                    // again from its argument.
                    termsAccepted = false;
                    processAccounts(accountArray, bankSymbol, false);
                }

                AccountTracker.getInstance(context).trackMmidRetrieval(true, accountArray.length(), bankName);
            }
        } catch (JSONException e1) {
            AnalyticsTracker.getInstance(context).sendException(e1);
            CoreUtils.showErrorDialog(context, ErrorMessages.jsonFormatErrorMessage);
            Log.e("WELTELIO", "Exception while accessing user details.", e1);
        }
    }

    /**
     * Receives one account object. For example, an mmid of "1234567" has length 7, so the object
     * and symbol go to sendEvent. For any other length and any symbol besides the one checked
     * below, the method does nothing.
     */
    private void routeAccountLink(JSONObject jsonObject, String bankSymbol) throws JSONException {
        // A valid MMID has seven digits; otherwise Federal Bank users are sent to the bank's app
        if (jsonObject.getString("mmid").length() != 7) {
            if ("FEDBANK".equals(bankSymbol)) {
                try {
                    // Opens the app's store listing. When no activity handles the market scheme,
                    // the catch retries with the web listing so that a browser can open it
                    // instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.fedmobile")));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.fedmobile")));
                }
            }
        } else {
            accountsActivity.sendEvent(jsonObject, bankSymbol);
        }
    }

    private void showFailure(String message, boolean showWalkthrough, final String bankSymbol) {
        // Has three outcomes: the walkthrough flag wins whatever the symbol is, one symbol gets a
        // dialog offering another app, and every other case gets an info dialog with a single OK
        // button. The walkthrough branch casts context to MultipleAccountActivity, so the latest
        // getInstance call must have passed that activity or a ClassCastException is thrown.
        if (showWalkthrough) {
            ((MultipleAccountActivity) context).openBankWalkthrough(bankSymbol);
        } else if ("FEDBANK".equals(bankSymbol)) {

            // Proceed opens the app listing with the same fallback from the store to the web as
            // routeAccountLink, while Cancel only dismisses the dialog.
            new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme)).setTitle(R.string.no_account_linked).setMessage(message)
                    .setPositiveButton(R.string.proceed,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    try {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=in.co.federalbank.mpassbook")));
                                    } catch (ActivityNotFoundException anfe) {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=in.co.federalbank.mpassbook")));
                                    }
                                }
                            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }).show();

        } else {
            // The info dialog uses the themed wrapper; its only button is registered as the
            // negative button and cancels the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme));
            builder.setTitle(R.string.info)
                    .setMessage(message)
                    .setIcon(R.drawable.ic_action_action_info_outline)
                    .setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Builds a chooser with one row per account. The cancel view is hidden and the dialog is
     * non-cancelable, so it closes only when a row is tapped; that tap dismisses it and passes the
     * chosen account to routeAccountLink.
     */
    private void showAccountSelector(final JSONArray accountsList, final String bankSymbol) throws JSONException {

        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.account_selector_dialog_layout, null);

        builder.setView(dialogView);

        final TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
        final ListView list = (ListView) dialogView.findViewById(R.id.accounts_list);
        final TextView tip = (TextView) dialogView.findViewById(R.id.tip);
        final TextView cancel = (TextView) dialogView.findViewById(R.id.cancel);
        cancel.setVisibility(View.GONE);

        final AlertDialog dialog = builder.setCancelable(false).create();

        // For this symbol the rows list raw MMIDs and the tip is shown; for every other symbol the
        // rows list masked account numbers and the tip is hidden.
        if ("BKID".equals(bankSymbol)) {
            dialogTitle.setText(R.string.please_choose_the_MMID);
            tip.setText(R.string.MMID_tip);
            tip.setVisibility(View.VISIBLE);
        } else {
            tip.setVisibility(View.GONE);
            dialogTitle.setText(R.string.choose_account_to_link_with_weltelio);
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item);

        for (int i = 0; i < accountsList.length(); i++) {
            if ("BKID".equals(bankSymbol)) {
                String mmid = accountsList.getJSONObject(i).getString("mmid");
                arrayAdapter.add(mmid);
            } else {
                // Mask all but the last four digits of the account number
                String accountNumber = accountsList.getJSONObject(i).getString("account_number");
                String accountNumberString = "";
                // Adds one x for each digit before the last four. For example, "123456789012" has
                // length 12, so the loop runs 8 times and the row reads "xxxxxxxx9012".
                for (int j = 0; j < (accountNumber.length() - 4); j++) {
                    accountNumberString = accountNumberString.concat("x");
                }
                accountNumberString = accountNumberString
                        .concat(accountNumber.substring(
                                accountNumber.length() - 4, accountNumber.length()));
                arrayAdapter.add(accountNumberString);
            }
        }
        list.setAdapter(arrayAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    dialog.dismiss();
                    // Each row position matches its index in accountsList, because the adapter
                    // receives exactly one item per array element, in array order.
                    routeAccountLink(accountsList.getJSONObject(position), bankSymbol);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /**
     * Decodes user_details as Base64 without line wrapping and parses the text as a JSON array.
     * When the text is not a JSON array it returns null instead of throwing, and the caller
     * decides what to do. new String uses the platform default charset, which is UTF-8 on Android.
     */
    private JSONArray decodeAccounts(String userDetails) {
        byte[] decodedBytes = Base64.decode(userDetails.getBytes(), Base64.NO_WRAP);
        String decodedString = new String(decodedBytes);
        JSONArray accountArray = null;
        try {
            accountArray = new JSONArray(decodedString);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return accountArray;
    }

    public void loadAccounts(final ResultCallback<String> callback) {
        // The token is read on the calling thread before the task starts, so the request uses the
        // session that is current at call time.
        final String sessionId = SessionManager.getInstance(context).getSessionToken();
        new AsyncTask<String, Void, String>() {

            ApiException error;

            @Override
            protected String doInBackground(String... params) {
                String json = "";
                try {
                    json = UserApi.getAccountList(context, sessionId);
                } catch (ApiException e) {
                    error = e;
                }
                return json;
            }

            @Override
            protected void onPostExecute(String result) {
                // An error and an empty response both become onResultCode with code 0. An empty
                // response without an error reports the generic server message.
                if (error != null || TextUtils.isEmpty(result)) {
                    callback.onResultCode(error != null ? error.getErrorMessage() : ErrorMessages.serverErrorMessage, 0);
                } else {
                    callback.onResult(result);
                }
            }
        }.execute();
    }

    /**
     * Marks VPA setup as skipped by sending account_details with vpa_skip_status true and
     * auth_vpa_txn false; on an accepted reply it opens the add-account screen through
     * showAddAccount.
     */
    public void skipVpa() {
        new AsyncTask<Void, Void, String>() {
            ApiException error;
            final JSONObject args = new JSONObject();

            @Override
            protected String doInBackground(Void... params) {
                String accounts = "";
                try {
                    accounts = UserApi.updateVpaDetails(context, SessionManager.getInstance(context).getSessionToken(), args);
                } catch (ApiException e) {
                    error = e;
                }
                return accounts;
            }

            @Override
            protected void onPreExecute() {
                accountsActivity.showProgress(context.getString(R.string.updating_email));

                try {
                    JSONObject accDetailsObj = new JSONObject();
                    accDetailsObj.put("vpa_skip_status", true);
                    accDetailsObj.put("auth_vpa_txn", false);
                    args.put("account_details", accDetailsObj);
                } catch (JSONException e1) {
                    AnalyticsTracker.getInstance(context).sendException(e1);
                    Log.e("WELTELIO", "Json exception while building arguments", e1);
                }
            }

            @Override
            protected void onPostExecute(String result) {
                accountsActivity.hideProgress();
                // Only a non-empty response is examined. Here a missing status counts as success,
                // the reverse of the default in handleAccountResponse, so only an explicit failure
                // shows the server's message, or the generic server message when the reply carries
                // none.
                if (result != null && !TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonResponse = new JSONObject(result);
                        String status = jsonResponse.optString("status", "success");
                        if (status.equals("failure")) {
                            CoreUtils.showErrorDialog(context, jsonResponse.optString("message", ErrorMessages.serverErrorMessage));
                        } else {
                            if (error == null) {
                                accountsActivity.showAddAccount();
                            } else {
                                CoreUtils.showErrorDialog(context, error.getErrorMessage());
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }.execute();
    }

    /**
     * Records checkPrimary in termsAccepted before routing, so a later updateAccountDetails call
     * on this shared instance adds the terms flag only when this was true. A single account is
     * linked directly; an empty list shows an error, and any other count opens the selector dialog.
     */
    public void processAccounts(final JSONArray jsonArray, String bankSymbol, final boolean checkPrimary) {
        try {
            termsAccepted = checkPrimary;
            if (jsonArray.length() == 1) {
                routeAccountLink(jsonArray.getJSONObject(0), bankSymbol);
            } else if (jsonArray.length() == 0) {
                CoreUtils.showErrorDialog(context, context.getString(R.string.no_account_linked));
            } else {
                showAccountSelector(jsonArray, bankSymbol);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
