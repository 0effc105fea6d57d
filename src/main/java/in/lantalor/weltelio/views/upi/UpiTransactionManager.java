/*
 * Builds JSON request bodies for payment, collect-request, MPIN-change, dispute and status-report
 * flows and posts them to the app's server off the UI thread. Each transaction method starts one
 * AsyncTask. Its onPreExecute fills requestBody from the arguments on the UI thread and usually
 * shows progress on the host activity. Its doInBackground posts the body through UserApi when the
 * network is up, and its onPostExecute, where present, hides progress and reports to the
 * ResultCallback. sendPayment, sendRequest, changeMpin and sendNotificationPayment call
 * createTransactionLog, while the save methods call updateTransactionLog with a caller-supplied
 * transaction uuid and a result bundle. The context given to getInstance is the only shared state,
 * and most tasks cast it to a specific activity type.
 */
package in.lantalor.weltelio.views.upi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.pritafen.indussdk.utils.IndusTransfer;

import in.weltelio.R;
import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.SecureApiClient;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.flow.RequestActivity;
import in.lantalor.weltelio.views.flow.TransactionActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UpiTransactionManager {

    /**
     * Every task reads this at run time rather than copying it at start, so it must remain a live
     * component of the expected type until that task's callbacks have finished.
     */
    private Context context;

    /**
     * Private so that a manager can come only from getInstance, which is the only place context is
     * set.
     */
    private UpiTransactionManager() {
    }

    /**
     * Returns a manager bound to the given context. A task started from it keeps using that
     * context when it reaches onPreExecute, callServer or onResultReceived.
     */
    public static UpiTransactionManager getInstance(Context context) {
        // Builds a fresh manager on every call and caches nothing, so two callers with different
        // contexts never share one.
        UpiTransactionManager manager = new UpiTransactionManager();
        manager.context = context;
        return manager;
    }

    /**
     * Logs a new outgoing payment on the server and passes the server's reply string to
     * callback.onResult. On an ApiException the callback gets the exception's message with code 0
     * instead. The context must be a TransactionActivity. The record is also changed in place: its
     * priority, its targetName and, for utility payments, its holderName are set before the
     * request is sent.
     */
    public void sendPayment(final TransactionRecord record, final ResultCallback<String> callback) {

        new AsyncTask() {

            // Set only on the worker thread inside callServer and read later in onResultReceived
            // on the UI thread. It stays null both on success and when no network was found.
            ApiException apiException;

            // Filled in onPreExecute, which AsyncTask runs before doInBackground, so callServer
            // always sees the finished body. If a JSONException stops the filling midway, the
            // partial body is still sent.
            JSONObject requestBody = new JSONObject();

            @Override
            protected void onPreExecute() {
                ((TransactionActivity) context).showProgress(context.getString(R.string.please_wait_while_we_connect_bank));

                try {
                    JSONObject details = new JSONObject();
                    JSONObject metaData = new JSONObject();

                    // The amount field is the record's getRecordId value passed through
                    // String.valueOf. The remaining fields map record getters to server keys as
                    // written, with no validation.
                    details.put("amount", String.valueOf(record.getRecordId()));
                    details.put("receiver_msisdn", record.getBeneficiary().getPhoneNumber());
                    details.put("remarks", record.getFromAccount());
                    details.put("category", record.getHolderName());
                    details.put("location", record.getHolderCode());
                    details.put("visibility", record.getReference());
                    // upiProvider is a value stored in SessionManager under a fixed key. Every
                    // builder in this class sends it except the two notification-payment builders.
                    details.put("upiProvider", SessionManager.getInstance(context).getString("546378whfhw!"));

                    // The first matching branch wins, so a direct-VPA beneficiary is never handled
                    // as own-account or QR, even when those flags are also set. The qr_pay and
                    // plain pay cases send an empty meta_data object.
                    if (record.getBeneficiary().isDirectVpa()) {
                        details.put("type", "pay_direct");
                        // receiver_vpa is read from getOwnAccountUuid, the same getter the
                        // own-account branch sends as receiver_account_id; only the key differs.
                        details.put("receiver_vpa", record.getBeneficiary().getOwnAccountUuid());
                        metaData.put("account_number", record.getBeneficiary().getAccountNumber());
                        metaData.put("ifsc", record.getBeneficiary().getIfscCode());
                        metaData.put("mmid", record.getBeneficiary().getMmid());
                    } else if (record.getBeneficiary().isOwnAccount()) {
                        details.put("type", "pay_direct");
                        details.put("receiver_account_id", record.getBeneficiary().getOwnAccountUuid());
                        metaData.put("account_number", record.getBeneficiary().getAccountNumber());
                        metaData.put("ifsc", record.getBeneficiary().getIfscCode());
                        metaData.put("mmid", record.getBeneficiary().getMmid());
                    } else if ("QR-CODE".equalsIgnoreCase(record.getTransactionId())) {
                        details.put("type", "qr_pay");
                        details.put("transaction_id", record.getRecipientName());
                        details.put("transaction_uuid", record.getTxnMode());
                    } else if ("static_qr".equalsIgnoreCase(record.getTransactionId()) || record.getBeneficiary().isStaticQr()) {
                        details.put("type", "pay_direct");
                        details.put("source", "static_qr");
                        details.put("receiver_vpa", record.getBeneficiary().getUpiAddress());
                        metaData.put("account_number", record.getBeneficiary().getAccountNumber());
                        metaData.put("ifsc", record.getBeneficiary().getIfscCode());
                        metaData.put("receiver_name", record.getBeneficiary().getName());
                    } else {
                        details.put("type", "pay");
                    }

                    // Runs after the type branches and overwrites type with recharge. A utility
                    // payment to a direct VPA, for example, still carries that branch's receiver
                    // fields and meta_data but is logged as recharge.
                    if ("utility".equals(record.getToAccount())) {
                        details.put("type", "recharge");
                        details.put("refcode", record.getPaymentDetails().getRefCode());
                        String category = "Recharge";
                        // A switch on a String throws NullPointerException if getBillType returns
                        // null. Worked case: Gas Bill makes the category Bill Payment, while any
                        // other text keeps Recharge. The result overwrites the record's
                        // holderName, but the category key already put into details above keeps
                        // the earlier holderName.
                        switch (record.getPaymentDetails().getBillType()) {
                            case "Electricity Bill":
                            case "Gas Bill":
                            case "Landline Bill":
                                category = "Bill Payment";
                                break;
                        }
                        record.setHolderName(category);
                        // Priority 106 is stored for utility records and 102 for every other
                        // payment; sendRequest uses 103. These values go onto the record only and
                        // are never added to the JSON.
                        record.setPriority(106);
                    } else {
                        record.setPriority(102);
                    }

                    // targetName mirrors the final type after the utility override, so it reads
                    // recharge, pay_direct, qr_pay or pay.
                    record.setTargetName(details.optString("type",""));
                    details.put("meta_data", metaData);
                    requestBody.put("transaction_details", details);
                    // account_id sits at the top level beside transaction_details. getAccount must
                    // be non-null here, or onPreExecute throws on the UI thread before any
                    // background work starts.
                    requestBody.put("account_id", record.getAccount().getBankId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPreExecute();
            }

            // The raw AsyncTask type delivers params as Object[]. The cast to Void[] succeeds
            // because execute is handed an actual Void[] instance, which varargs passes through
            // unchanged.
            @Override
            protected Object doInBackground(Object[] params) {
                return callServer((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                this.onResultReceived((String) result);
            }

            // When no network is detected, the server is not called and null is returned.
            // apiException then stays null, so onResultReceived calls callback.onResult(null)
            // rather than the error path.
            protected String callServer(Void... Params) {
                String result = null;
                if (SecureApiClient.isNetworkAvailable(context)) {
                    try {
                        // Runs on the worker thread. The session token is read from SessionManager
                        // at call time, not when the task was created.
                        result = UserApi.createTransactionLog(context, SessionManager.getInstance(context).getSessionToken(), requestBody);
                    } catch (ApiException e) {
                        apiException = e;
                        e.printStackTrace();
                    }
                }
                return result;
            }

            // Called from onPostExecute on the UI thread. Progress is hidden first on both paths,
            // and the error path always passes code 0.
            protected void onResultReceived(String result) {
                ((TransactionActivity) context).hideProgress();
                // Success is decided only by apiException; the result string itself is never
                // inspected.
                if (null == apiException) {
                    callback.onResult(result);
                } else {
                    callback.onResultCode(apiException.getErrorMessage(), 0);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Logs a collect request with the fixed type request; the context must be a RequestActivity.
     * There is no branching by beneficiary kind: receiver_vpa always comes from getOwnAccountUuid,
     * and meta_data is always an empty object.
     */
    public void sendRequest(final TransactionRecord record, final ResultCallback<String> callback) {

        new AsyncTask() {

            ApiException apiException;

            JSONObject requestBody = new JSONObject();

            @Override
            protected void onPreExecute() {
                ((RequestActivity) context).showProgress(context.getString(R.string.please_wait_whie_we_process_your_request));

                try {
                    JSONObject details = new JSONObject();
                    details.put("amount", String.valueOf(record.getRecordId()));
                    details.put("receiver_msisdn", record.getBeneficiary().getPhoneNumber());
                    details.put("receiver_vpa", record.getBeneficiary().getOwnAccountUuid());
                    details.put("remarks", record.getFromAccount());
                    details.put("category", record.getHolderName());
                    details.put("location", record.getHolderCode());
                    details.put("visibility", record.getReference());
                    details.put("upiProvider", SessionManager.getInstance(context).getString("546378whfhw!"));
                    details.put("type", "request");

                    JSONObject metaData = new JSONObject();
                    details.put("meta_data", metaData);
                    // The record's priority becomes 103 before the call is sent, and it stays
                    // changed even if the server call later fails.
                    record.setPriority(103);
                    requestBody.put("transaction_details", details);
                    requestBody.put("account_id", record.getAccount().getBankId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return callServer((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                this.onResultReceived((String) result);
            }

            protected String callServer(Void... Params) {
                String result = null;
                if (SecureApiClient.isNetworkAvailable(context)) {
                    try {
                        result = UserApi.createTransactionLog(context, SessionManager.getInstance(context).getSessionToken(), requestBody);
                    } catch (ApiException e) {
                        apiException = e;
                        e.printStackTrace();
                    }
                }
                return result;
            }

            protected void onResultReceived(String result) {
                ((RequestActivity) context).hideProgress();
                if (null == apiException) {
                    callback.onResult(result);
                } else {
                    callback.onResultCode(apiException.getErrorMessage(), 0);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Reports the outcome of a collect request by updating the log entry named by transactionUuid,
     * using string results from the bundle. No account_id is sent, and the context must be a
     * RequestActivity.
     */
    public void saveRequestDetails(final Bundle bundle, final String transactionUuid, final ResultCallback<String> callback) {

        new AsyncTask() {

            ApiException apiException;

            JSONObject requestBody = new JSONObject();

            @Override
            protected void onPreExecute() {
                ((RequestActivity) context).showProgress(context.getString(R.string.saving_your_request_details));

                try {
                    JSONObject details = new JSONObject();
                    JSONObject metaData = new JSONObject();
                    // Only the exact, case-sensitive value S counts as success. A missing status
                    // or any other value, including a lowercase s, is reported as failure.
                    if ("S".equals(bundle.getString("status"))) {
                        details.put("status", "success");
                    } else {
                        details.put("status", "failure");
                    }
                    details.put("transaction_uuid", transactionUuid);
                    details.put("type", "request");
                    details.put("message", bundle.getString("statusDesc"));
                    details.put("upiProvider", SessionManager.getInstance(context).getString("546378whfhw!"));
                    // response_code falls back to statusDesc when responseCode is null or empty.
                    // Example: with responseCode absent and statusDesc X, response_code is X.
                    details.put("response_code", TextUtils.isEmpty(bundle.getString("responseCode"))
                            ? bundle.getString("statusDesc") : bundle.getString("responseCode"));
                    // bank_reference_id prefers indusTxnId and falls back to upiTxnId only when
                    // indusTxnId is null or empty. Both raw values are still copied into meta_data
                    // below.
                    details.put("bank_reference_id", TextUtils.isEmpty(bundle.getString("indusTxnId"))
                            ? bundle.getString("upiTxnId") : bundle.getString("indusTxnId"));
                    // bundle.getString returns null for a missing key, and JSONObject.put with a
                    // null value removes the key. Absent results are therefore left out of the
                    // JSON rather than sent as null.
                    metaData.put("indusTxnId", bundle.getString("indusTxnId"));
                    metaData.put("upiTxnId", bundle.getString("upiTxnId"));
                    metaData.put("amount", bundle.getString("amount"));
                    metaData.put("transAuthDate", bundle.getString("transAuthDate"));
                    // The payer address is read from the bundle key virtualAdd but sent under
                    // payerVA.
                    metaData.put("payerVA", bundle.getString("virtualAdd"));
                    details.put("meta_data", metaData);
                    requestBody.put("transaction_details", details);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return callServer((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                this.onResultReceived((String) result);
            }

            protected String callServer(Void... Params) {
                String result = null;
                if (SecureApiClient.isNetworkAvailable(context)) {
                    try {
                        // Goes through updateTransactionLog rather than createTransactionLog. The
                        // uuid inside transaction_details is the only identifier sent for the
                        // entry.
                        result = UserApi.updateTransactionLog(context, SessionManager.getInstance(context).getSessionToken(), requestBody);
                    } catch (ApiException e) {
                        apiException = e;
                        e.printStackTrace();
                    }
                }
                return result;
            }

            protected void onResultReceived(String result) {
                ((RequestActivity) context).hideProgress();
                if (null == apiException) {
                    callback.onResult(result);
                } else {
                    callback.onResultCode(apiException.getErrorMessage(), 0);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Looks up account details for a VPA through fetchPrimaryAccountDetails and hands back the raw
     * server string; no JSON body is built. The context must be a TransactionActivity.
     */
    public void verifyUserDetails(final String vpa, final ResultCallback<String> callback) {

        new AsyncTask() {

            ApiException apiException;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((TransactionActivity) context).showProgress(context.getString(R.string.verifying_user_details));
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return callServer((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                this.onResultReceived((String) result);
            }

            protected String callServer(Void... Params) {
                String result = null;
                if (SecureApiClient.isNetworkAvailable(context)) {
                    try {
                        // vpa is passed exactly as given, with no trimming or empty check before
                        // the request.
                        result = UserApi.fetchPrimaryAccountDetails(context, SessionManager.getInstance(context).getSessionToken(), vpa);
                    } catch (ApiException e) {
                        apiException = e;
                        e.printStackTrace();
                    }
                }
                return result;
            }

            protected void onResultReceived(String result) {
                ((TransactionActivity) context).hideProgress();
                if (null == apiException) {
                    callback.onResult(result);
                } else {
                    callback.onResultCode(apiException.getErrorMessage(), 0);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Updates a payment's log entry with the bank's result bundle, and type is sent exactly as the
     * caller gives it. record may be null, in which case refcode, credit_account, is_utility and
     * account_id are all omitted. The context must be a TransactionActivity.
     */
    public void savePaymentDetails(final Bundle bundle, final String transactionUuid, final String type,
                                   final TransactionRecord record, final ResultCallback<String> callback) {

        new AsyncTask() {

            ApiException apiException;

            JSONObject requestBody = new JSONObject();

            @Override
            protected void onPreExecute() {
                ((TransactionActivity) context).showProgress(context.getString(R.string.saving_your_transaction_details));

                try {
                    JSONObject details = new JSONObject();
                    JSONObject metaData = new JSONObject();
                    if ("S".equals(bundle.getString("status"))) {
                        details.put("status", "success");
                    } else {
                        details.put("status", "failure");
                    }
                    details.put("transaction_uuid", transactionUuid);
                    details.put("type", type);
                    details.put("message", bundle.getString("statusDesc"));
                    details.put("upiProvider", SessionManager.getInstance(context).getString("546378whfhw!"));
                    // Unlike saveRequestDetails, a responseCode equal to the text null is treated
                    // like an empty one. Example: responseCode "null" with statusDesc X sends X,
                    // while responseCode A1 sends A1.
                    details.put("response_code", !TextUtils.isEmpty(bundle.getString("responseCode"))
                            && !TextUtils.equals("null", bundle.getString("responseCode")) ? bundle.getString("responseCode")
                            : bundle.getString("statusDesc"));
                    details.put("bank_reference_id", TextUtils.isEmpty(bundle.getString("indusTxnId"))
                            ? bundle.getString("upiTxnId") : bundle.getString("indusTxnId"));

                    if (null != record) {
                        if ("utility".equals(record.getToAccount())) {
                            details.put("refcode", record.getPaymentDetails().getRefCode());
                            // credit_account is added only when non-empty, so for utilities
                            // without one the key is absent rather than blank.
                            if (!TextUtils.isEmpty(record.getPaymentDetails().getCreditAccount())) {
                                details.put("credit_account", record.getPaymentDetails().getCreditAccount());
                            }
                            // is_utility is a JSON boolean and is present only for utility
                            // records; other records omit it instead of sending false.
                            details.put("is_utility", true);
                        }
                        // Here account_id goes inside transaction_details, not at the top level as
                        // in the create calls, and it becomes an empty string when the record has
                        // no account.
                        details.put("account_id", null != record.getAccount() ? record.getAccount().getBankId() : "");
                    }

                    metaData.put("indusTxnId", bundle.getString("indusTxnId"));
                    metaData.put("upiTxnId", bundle.getString("upiTxnId"));
                    metaData.put("pspRefNo", bundle.getString("pspRefNo"));
                    metaData.put("amount", bundle.getString("amount"));
                    metaData.put("transAuthDate", bundle.getString("transAuthDate"));
                    metaData.put("approvalNo", bundle.getString("approvalNo"));
                    metaData.put("payerVA", bundle.getString("payerVA"));
                    // npciTxnID prefers the bundle's npciTxnID and falls back to upiTxnRefNo when
                    // npciTxnID is null or empty.
                    metaData.put("npciTxnID", TextUtils.isEmpty(bundle.getString("npciTxnID"))
                            ? bundle.getString("upiTxnRefNo") : bundle.getString("npciTxnID"));
                    metaData.put("custRefId", bundle.getString("custRefId"));
                    metaData.put("tempRefId", bundle.getString("tempRefId"));
                    details.put("meta_data", metaData);

                    requestBody.put("transaction_details", details);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return callServer((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                this.onResultReceived((String) result);
            }

            protected String callServer(Void... Params) {
                String result = null;
                if (SecureApiClient.isNetworkAvailable(context)) {
                    try {
                        result = UserApi.updateTransactionLog(context, SessionManager.getInstance(context).getSessionToken(), requestBody);
                    } catch (ApiException e) {
                        apiException = e;
                        e.printStackTrace();
                    }
                }
                return result;
            }

            protected void onResultReceived(String result) {
                ((TransactionActivity) context).hideProgress();
                if (null == apiException) {
                    callback.onResult(result);
                } else {
                    callback.onResultCode(apiException.getErrorMessage(), 0);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Creates a log entry of type change_mpin for the given account, with no amount and no
     * meta_data. The server's reply reaches the callback, and the context must be a
     * MultipleAccountActivity.
     */
    public void changeMpin(final BankAccount account, final ResultCallback<String> callback) {

        new AsyncTask() {

            ApiException apiException;

            JSONObject requestBody = new JSONObject();

            @Override
            protected void onPreExecute() {
                ((MultipleAccountActivity) context).showProgress(context.getString(R.string.please_wait_loading));
                try {
                    JSONObject details = new JSONObject();
                    details.put("type", "change_mpin");
                    details.put("upiProvider", SessionManager.getInstance(context).getString("546378whfhw!"));
                    requestBody.put("transaction_details", details);
                    // account_id sits at the top level beside transaction_details, as in the other
                    // create calls.
                    requestBody.put("account_id", account.getBankId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return callServer((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                this.onResultReceived((String) result);
            }

            protected String callServer(Void... Params) {
                String result = null;
                if (SecureApiClient.isNetworkAvailable(context)) {
                    try {
                        result = UserApi.createTransactionLog(context, SessionManager.getInstance(context).getSessionToken(), requestBody);
                    } catch (ApiException e) {
                        apiException = e;
                        e.printStackTrace();
                    }
                }
                return result;
            }

            protected void onResultReceived(String result) {
                ((MultipleAccountActivity) context).hideProgress();
                if (null == apiException) {
                    callback.onResult(result);
                } else {
                    callback.onResultCode(apiException.getErrorMessage(), 0);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Updates the change_mpin log entry with the result bundle. It shows no progress and casts
     * context to nothing, so any Context with a working SessionManager lookup will do.
     */
    public void saveMpinChange(final String transactionUuid, final Bundle bundle, final ResultCallback<String> callback) {

        new AsyncTask() {

            ApiException apiException;

            JSONObject requestBody = new JSONObject();

            @Override
            protected void onPreExecute() {
                try {
                    // With a null bundle every field is skipped, including the separately passed
                    // transactionUuid. requestBody then stays an empty object and is still sent.
                    if (null != bundle) {
                        JSONObject details = new JSONObject();
                        JSONObject metaData = new JSONObject();

                        if ("S".equals(bundle.getString("status"))) {
                            details.put("status", "success");
                        } else {
                            details.put("status", "failure");
                        }
                        details.put("type", "change_mpin");
                        details.put("upiProvider", SessionManager.getInstance(context).getString("546378whfhw!"));
                        details.put("transaction_uuid", transactionUuid);
                        details.put("message", bundle.getString("statusDesc"));

                        metaData.put("regRefId", bundle.getString("regRefId"));
                        metaData.put("indusTxnId", bundle.getString("indusTxnId"));
                        metaData.put("upiTxnId", bundle.getString("upiTxnId"));
                        details.put("meta_data", metaData);

                        requestBody.put("transaction_details", details);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return callServer((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                this.onResultReceived((String) result);
            }

            protected String callServer(Void... Params) {
                String result = null;
                if (SecureApiClient.isNetworkAvailable(context)) {
                    try {
                        result = UserApi.updateTransactionLog(context, SessionManager.getInstance(context).getSessionToken(), requestBody);
                    } catch (ApiException e) {
                        apiException = e;
                        e.printStackTrace();
                    }
                }
                return result;
            }

            // No progress was shown, so the callback is the only effect on the UI.
            protected void onResultReceived(String result) {
                if (null == apiException) {
                    callback.onResult(result);
                } else {
                    callback.onResultCode(apiException.getErrorMessage(), 0);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Creates a pay log entry for a payment started from a notification. Payee data comes from the
     * transfer object, and amount and remarks come from the record. The context must be a
     * UpiNotificationActivity, which shows a message instead of a progress dialog.
     */
    public void sendNotificationPayment(final TransactionRecord record, final IndusTransfer indusTransfer, final ResultCallback<String> callback) {

        new AsyncTask() {

            ApiException apiException;

            JSONObject requestBody = new JSONObject();

            @Override
            protected void onPreExecute() {
                ((UpiNotificationActivity) context).showMessage(context.getString(R.string.please_wait_while_we_connect_bank));

                try {
                    JSONObject details = new JSONObject();
                    JSONObject metaData = new JSONObject();

                    // amount is put exactly as getAmount returns it, with no String.valueOf. This
                    // builder also sends no upiProvider.
                    details.put("amount", record.getAmount());
                    details.put("remarks", record.getFromAccount());
                    details.put("receiver_vpa", indusTransfer.getPayeeVa());
                    details.put("type", "pay");
                    metaData.put("payeeName", indusTransfer.getPayeeName());
                    metaData.put("txnId", indusTransfer.getTxnId());
                    metaData.put("txnType", indusTransfer.getTxnType());
                    metaData.put("expDate", indusTransfer.getExpDate());
                    metaData.put("expDays", indusTransfer.getExpDays());
                    // The transfer's UPI reference number is sent under the key npciTrnRefNo.
                    metaData.put("npciTrnRefNo", indusTransfer.getUpiTrnRefNo());
                    details.put("meta_data", metaData);

                    requestBody.put("transaction_details", details);
                    // record.getAccount must be non-null, or onPreExecute throws before the task
                    // runs.
                    requestBody.put("account_id", record.getAccount().getBankId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return callServer((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                this.onResultReceived((String) result);
            }

            protected String callServer(Void... Params) {
                String result = null;
                if (SecureApiClient.isNetworkAvailable(context)) {
                    try {
                        result = UserApi.createTransactionLog(context, SessionManager.getInstance(context).getSessionToken(), requestBody);
                    } catch (ApiException e) {
                        apiException = e;
                        e.printStackTrace();
                    }
                }
                return result;
            }

            protected void onResultReceived(String result) {
                ((UpiNotificationActivity) context).hideMessage();
                if (null == apiException) {
                    callback.onResult(result);
                } else {
                    callback.onResultCode(apiException.getErrorMessage(), 0);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Updates the log entry for a notification payment with the result bundle. type is fixed to
     * pay, and no upiProvider or account data is added. The context must be a
     * UpiNotificationActivity.
     */
    public void saveNotificationPayment(final Bundle bundle, final String transactionUuid, final ResultCallback<String> callback) {

        new AsyncTask() {

            ApiException apiException;

            JSONObject requestBody = new JSONObject();

            @Override
            protected void onPreExecute() {
                ((UpiNotificationActivity) context).showMessage(context.getString(R.string.saving_your_transaction_details));

                try {
                    JSONObject details = new JSONObject();
                    JSONObject metaData = new JSONObject();
                    if ("S".equals(bundle.getString("status"))) {
                        details.put("status", "success");
                    } else {
                        details.put("status", "failure");
                    }
                    details.put("transaction_uuid", transactionUuid);
                    details.put("type", "pay");
                    details.put("message", bundle.getString("statusDesc"));
                    details.put("response_code", TextUtils.isEmpty(bundle.getString("responseCode"))
                            ? bundle.getString("statusDesc") : bundle.getString("responseCode"));
                    details.put("bank_reference_id", TextUtils.isEmpty(bundle.getString("indusTxnId"))
                            ? bundle.getString("upiTxnId") : bundle.getString("indusTxnId"));

                    metaData.put("pspRefNo", bundle.getString("pspRefNo"));
                    metaData.put("indusTxnId", bundle.getString("indusTxnId"));
                    metaData.put("upiTxnId", bundle.getString("upiTxnId"));
                    metaData.put("amount", bundle.getString("amount"));
                    // The auth date is read from the bundle key trnAuthDate and sent as
                    // transAuthDate.
                    metaData.put("transAuthDate", bundle.getString("trnAuthDate"));
                    metaData.put("approvalNo", bundle.getString("approvalNo"));
                    metaData.put("payerVA", bundle.getString("payerVA"));
                    // npciTxnID comes only from upiTxnRefNo here, with no fallback key.
                    metaData.put("npciTxnID", bundle.getString("upiTxnRefNo"));
                    metaData.put("custRefId", bundle.getString("custRefId"));
                    metaData.put("tempRefId", bundle.getString("tempRefId"));
                    details.put("meta_data", metaData);

                    requestBody.put("transaction_details", details);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return callServer((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                this.onResultReceived((String) result);
            }

            protected String callServer(Void... Params) {
                String result = null;
                if (SecureApiClient.isNetworkAvailable(context)) {
                    try {
                        result = UserApi.updateTransactionLog(context, SessionManager.getInstance(context).getSessionToken(), requestBody);
                    } catch (ApiException e) {
                        apiException = e;
                        e.printStackTrace();
                    }
                }
                return result;
            }

            protected void onResultReceived(String result) {
                ((UpiNotificationActivity) context).hideMessage();
                if (null == apiException) {
                    callback.onResult(result);
                } else {
                    callback.onResultCode(apiException.getErrorMessage(), 0);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Shows the result of a dispute-status query in a dialog straight away on the calling thread,
     * then sends that result to the server through upiDisputeStatus. It takes no callback and
     * overrides no onPostExecute, so after logging, the server's reply and any ApiException go
     * nowhere.
     */
    public void saveDisputeResponse(final Bundle bundle) {

        // Read before the task starts and held in final locals so that the inner task can capture
        // them.
        final String refTxnId = bundle.getString("upiTxnId");
        final String status = bundle.getString("status");
        final String ticketNo = bundle.getString("ticketNo");
        final String statusDesc = bundle.getString("statusDesc");
        final String raisedDate = bundle.getString("raisedDate");
        final String disputeStatus = bundle.getString("disputeStatus");
        String title;
        String message;

        if ("S".equalsIgnoreCase(status)) {
            title = "Success";
            // On success the sentence is built from raisedDate, refTxnId, ticketNo and
            // disputeStatus. String concatenation prints null for any of them that is missing.
            message = "Status of dispute raised on " + raisedDate + " for the transaction with reference no " + refTxnId + ", " +
                    "allotted ticket no " + ticketNo + " is " + disputeStatus;
        } else {
            title = "Failure";
            message = statusDesc;
        }

        // The dialog appears before the network call, so it reflects only the bundle, not whether
        // the server accepted the update.
        showMessageDialog(context, title, UpiResponseMessages.getResponseMessage(message));

        new AsyncTask() {

            ApiException apiException;

            JSONObject requestBody = new JSONObject();

            @Override
            protected void onPreExecute() {
                try {
                    JSONObject details = new JSONObject();
                    if ("S".equals(status)) {
                        details.put("status", "success");
                    } else {
                        details.put("status", "failure");
                    }
                    // transaction_uuid is pspRefNo without its first two characters; for example,
                    // AB1234 gives 1234. A null or one-character pspRefNo throws outside the
                    // JSONException catch, on the UI thread, before the task runs.
                    details.put("transaction_uuid", bundle.getString("pspRefNo").substring(2));
                    details.put("upiProvider", SessionManager.getInstance(context).getString("546378whfhw!"));
                    details.put("dispute_status", bundle.getString("disputeStatus"));

                    JSONObject metaData = new JSONObject();
                    metaData.put("upiTxnId", refTxnId);
                    metaData.put("ticketNo", ticketNo);
                    metaData.put("statusDesc", statusDesc);
                    metaData.put("raisedDate",raisedDate);
                    metaData.put("disputeStatus",disputeStatus);
                    metaData.put("responseList", bundle.getString("responseList"));
                    details.put("meta_data", metaData);
                    Log.d("ResponseBundle", bundle.toString());

                    requestBody.put("transaction_details", details);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return callServer((Void[]) params);
            }

            protected String callServer(Void... Params) {
                String result = null;
                if (SecureApiClient.isNetworkAvailable(context)) {
                    try {
                        // The returned string is dropped because AsyncTask's default onPostExecute
                        // does nothing.
                        result = UserApi.upiDisputeStatus(context, SessionManager.getInstance(context).getSessionToken(), requestBody);
                    } catch (ApiException e) {
                        apiException = e;
                        e.printStackTrace();
                    }
                }
                return result;
            }

        }.execute(new Void[0]);
    }

    /**
     * Records a raised dispute through upiRaiseDispute, combining the caller's ids, dispute type
     * and remark with the ticket data in the bundle. It takes no callback and shows nothing, and
     * the server's reply is discarded.
     */
    public void submitDispute(final String transactionId, final String upiTxnId, final String pspRefNo, final String disputeType, final String disputeRemark, final Bundle bundle) {

        new AsyncTask() {

            ApiException apiException;

            JSONObject requestBody = new JSONObject();

            @Override
            protected void onPreExecute() {
                try {
                    // Every field, including the caller's own arguments, is added only inside this
                    // check, so a null bundle sends an empty object.
                    if (null != bundle) {
                        JSONObject details = new JSONObject();
                        if ("S".equals(bundle.getString("status"))) {
                            details.put("status", "success");
                        } else {
                            details.put("status", "failure");
                        }
                        details.put("transaction_uuid", transactionId);
                        details.put("upiProvider", SessionManager.getInstance(context).getString("546378whfhw!"));
                        // The upiTxnId argument is sent as upiRefNo and the pspRefNo argument as
                        // npciRefNo.
                        details.put("upiRefNo", upiTxnId);
                        details.put("npciRefNo", pspRefNo);
                        details.put("disputeType", disputeType);
                        details.put("disputeRemark", disputeRemark);
                        details.put("ticketNo",bundle.getString("ticketNo"));
                        details.put("statusDesc",bundle.getString("statusDesc"));
                        details.put("expResolutiondate", bundle.getString("expResolutiondate"));
                        details.put("statusDesc", bundle.getString("statusDesc"));
                        requestBody.put("transaction_details", details);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return callServer((Void[]) params);
            }

            protected String callServer(Void... Params) {
                String result = null;
                if (SecureApiClient.isNetworkAvailable(context)) {
                    try {
                        result = UserApi.upiRaiseDispute(context, SessionManager.getInstance(context).getSessionToken(), requestBody);
                    } catch (ApiException e) {
                        apiException = e;
                        e.printStackTrace();
                    }
                }
                return result;
            }
        }.execute(new Void[0]);
    }

    /**
     * Shows a transaction's status result in a dialog, then posts it to the server through
     * upiCheckStatus. It takes no callback and discards the reply.
     */
    public void reportTransactionStatus(final Bundle bundle) {

        // status is reassigned to become the dialog title, so it is not effectively final. The
        // task therefore reads the status from the bundle again instead of capturing this
        // variable.
        String status= bundle.getString("status");
        if( "S".equals(status) ) {
            status = "Success";
        }else{
            status = "Failure";
        }
        // The title is Success only for an exact S; the text is statusDesc mapped through
        // UpiResponseMessages.getResponseMessage.
        showMessageDialog(context, status, UpiResponseMessages.getResponseMessage(bundle.getString("statusDesc")));
        new AsyncTask() {

            ApiException apiException;

            JSONObject requestBody = new JSONObject();

            @Override
            protected void onPreExecute() {
                try {
                    JSONObject details = new JSONObject();
                    // As in saveDisputeResponse, this is pspRefNo minus its first two characters,
                    // so pspRefNo must hold at least two characters.
                    details.put("transaction_uuid", bundle.getString("pspRefNo").substring(2));
                    if ("S".equals(bundle.getString("status"))) {
                        details.put("status", "success");
                    } else {
                        details.put("status", "failure");
                    }

                    JSONObject metaData = new JSONObject();
                    details.put("upiProvider", SessionManager.getInstance(context).getString("546378whfhw!"));
                    metaData.put("upiTxnId", bundle.getString("upiTxnId"));
                    // upiTxnRefNo is sent as npciRefNo. responseCode and statusDesc go into
                    // meta_data rather than into the top-level fields the save methods use.
                    metaData.put("npciRefNo", bundle.getString("upiTxnRefNo"));
                    metaData.put("custRefNo", bundle.getString("custRefNo"));
                    metaData.put("amount", bundle.getString("amount"));
                    metaData.put("transAuthDate",bundle.getString("transAuthDate"));
                    metaData.put("responseCode", bundle.getString("responseCode"));
                    metaData.put("statusDesc", bundle.getString("statusDesc"));
                    metaData.put("approvalNo",bundle.getString("approvalNo"));
                    details.put("meta_data", metaData);

                    requestBody.put("transaction_details", details);
                    Log.d("ResponseBundle",bundle.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPreExecute();
            }


            @Override
            protected Object doInBackground(Object[] params) {
                return callServer((Void[]) params);
            }

            protected String callServer(Void... Params) {
                String result = null;
                if (SecureApiClient.isNetworkAvailable(context)) {
                    try {
                        // upiCheckStatus is called only for its effect on the server; its return
                        // value is not used.
                        result = UserApi.upiCheckStatus(context, SessionManager.getInstance(context).getSessionToken(), requestBody);
                    } catch (ApiException e) {
                        apiException = e;
                        e.printStackTrace();
                    }
                }
                return result;
            }
        }.execute(new Void[0]);
    }

    /**
     * Builds a themed alert with the given title and a single OK button that only dismisses it.
     * setCancelable(false) stops back presses and outside taps from closing it. It must be called
     * on the UI thread with a context able to host a dialog.
     */
    public void showMessageDialog(Context context, String status, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppBaseDialogTheme));
        builder.setMessage(UpiResponseMessages.getResponseMessage(message))
                .setTitle(status)
                .setCancelable(false)
                .setNegativeButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.create().show();
    }
}
