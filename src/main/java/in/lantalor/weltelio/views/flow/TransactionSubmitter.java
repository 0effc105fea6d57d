/*
 * Posts a JSON body to a URL off the main thread, writes the JSON reply back into the given
 * TransactionRecord and reports the result through a TransactionCallback. An AsyncTask does the
 * work: onPreExecute checks connectivity, doInBackground posts, stamps updatedAt and records the
 * last URL segment as transactionType, and onPostExecute maps the response or the caught
 * ApiException onto the record. On success the record gets a status string via setMobileNumber,
 * messages, transaction ids and an optional follow-up action; then trackStatusEvent logs a
 * status-specific analytics event before onSuccess. Each failure path marks the record "failed",
 * sets a message and action, and calls onError.
 */
package in.lantalor.weltelio.views.flow;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.SecureApiClient;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.accounts.BankUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class make API call for Transactions and Requests
 */
public class TransactionSubmitter {

    /**
     * Used for the connectivity check, string resources, the HTTP client and every analytics call.
     */
    private Context context;
    /**
     * Instance field written by the background step and read during result handling, so
     * submissions running at the same time on one submitter share it.
     */
    private String transactionType;

    public TransactionSubmitter(Context context) {
        this.context = context;
    }

    // It makes the API call and takes the response based on which it fires various analytics events.
    public void submitTransaction(final String url, final com.google.gson.JsonObject postData, final TransactionRecord record, final TransactionCallback callback) {
        // The result and error fields of the task carry the outcome from the background thread to
        // onPostExecute.
        AsyncTask<String, Void, String> sendJson = new AsyncTask<String, Void, String>() {

            String result;
            ApiException error;

            @Override
            protected String doInBackground(String... urls) {
                return fetch(urls);
            }

            protected String fetch(String... urls) {
                try {
                    // The post body is serialised from the Gson object and reparsed by UserApi
                    // before sending.
                    result = SecureApiClient.postWithAccount(context, urls[0], UserApi.parseJsonObject(postData.toString()));
                    // updatedAt is stamped only when the post returns without an exception; the
                    // timing event subtracts createdAt from it.
                    record.setUpdatedAt(new Date().getTime());

                    // Keeps the text after the last slash, so a URL ending in "/collect" gives
                    // "collect"; with no slash lastIndexOf returns -1 and the whole string is
                    // used.
                    transactionType = urls[0].substring(urls[0].lastIndexOf("/") + 1);
                } catch (ApiException e) {
                    // On an API failure result stays null and handleResponse takes its error
                    // branch.
                    this.error = e;
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                // When offline, the error callback fires here and the request is cancelled, so no
                // second callback follows.
                if (!SecureApiClient.isNetworkAvailable(context)) {
                    record.setMobileNumber("failed");
                    record.setCircleName(context.getResources().getString(R.string.no_internet_message));
                    record.setActive(true);
                    record.setPayeeVpa(context.getResources().getString(R.string.retry_caps));
                    record.setPayeeCode("action.retry");

                    callback.onError(record);
                    // A task cancelled here gets onCancelled instead of onPostExecute, so
                    // handleResponse does not run and onError above is the only callback.
                    cancel(false);
                }
            }

            @Override
            protected void onPostExecute(String response) {
                handleResponse(response);
            }

            protected void handleResponse(String response) {
                if (error == null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        try {
                            JSONObject transactionTime = new JSONObject();
                            transactionTime.put("type", transactionType);

                            // Milliseconds are divided by 10 and clamped to 0–15000; created at
                            // 1000 and updated at 4500 gives 350, while a gap of 200000 ms is
                            // capped at 15000.
                            long time = (record.getUpdatedAt() - record.getCreatedAt()) / 10;
                            if ((time > 0) && (time < 15000)) {
                                transactionTime.put("time", time);
                            } else if (time <= 0) {
                                transactionTime.put("time", 0);
                            } else if (time >= 15000) {
                                transactionTime.put("time", 15000);
                            }

                            transactionTime.put("status", jsonObject.optString("status"));
                            transactionTime.put("transaction_id", jsonObject.optString("transaction_id"));
                            EventLogger.getInstance(context).logEventWithJson("transaction_time", transactionTime);
                        } catch (JSONException je) {
                        }

                        // Recharge records add their category, type and plan selection to the
                        // response object, which is later logged as the status event payload.
                        if (record.getPriority() == 106) {
                            record.setMobileNumber(jsonObject.optString("status"));
                            jsonObject.put("category", record.getPaymentDetails().getCategory());
                            jsonObject.put("type", record.getPaymentDetails().getType());
                            jsonObject.put("selected_from_plans", record.getPaymentDetails().getSelectedFromPlans());
                        } else {
                            record.setMobileNumber(jsonObject.optString("status"));
                        }

                        // A server "failure" status is stored as "failed", the value the
                        // completion screen styles as a failure.
                        if (jsonObject.optString("status").equals("failure")) {
                            record.setMobileNumber("failed");
                        }

// attaching global transaction ID
                        if ("success".equals(record.getMobileNumber())) {
                            try {
                                JSONObject success = new JSONObject();
                                success.put("type", transactionType);
                                success.put("transaction_id", jsonObject.optString("transaction_id"));

                                EventLogger.getInstance(context).logEventWithJson("global_transaction_successful", success);
                            } catch (JSONException je) {
                            }
                        }

                        if (jsonObject.has("api_title")) {
                            record.setRemarks(jsonObject.optString("api_title"));
                        }
                        // The transaction id becomes null when missing, and request_id falls back
                        // to an empty string.
                        record.setTxnMode(jsonObject.optString("transaction_id", null));
                        record.setAmount(jsonObject.optString("request_id", ""));
                        // api_message takes precedence over message for the text shown on the
                        // result screen.
                        if (jsonObject.has("api_message")) {
                            record.setCircleName(jsonObject.optString("api_message"));
                        } else {
                            record.setCircleName(jsonObject.optString("message"));
                        }

                        if (jsonObject.has("action_data")) {
                            JSONObject action_data = jsonObject.getJSONObject("action_data");
                            // optString turns a JSON null into the text "null", so a null title or
                            // type disables the follow-up action.
                            if (TextUtils.equals("null", action_data.optString("title")) || TextUtils.equals("null", action_data.optString("type"))) {
                                record.setActive(false);
                            } else {
                                record.setActive(true);
                                record.setPayeeVpa(action_data.optString("title"));
                                record.setPayeeCode(action_data.optString("type"));
                            }
                        }

                        if (jsonObject.has("bank_message")) {
                            record.setOperatorCode(jsonObject.optString("bank_message"));
                        }

                        // The PIN response fields are stored in the notes, attachment and receipt
                        // URL fields; the completion screen opens its PIN error dialog when the
                        // receipt URL reads "failure".
                        if (jsonObject.has("set_pin_response")){
                            JSONObject jsonPinFailure = jsonObject.getJSONObject("set_pin_response");
                            record.setNotes(jsonPinFailure.optString("response_code"));
                            record.setAttachment(jsonPinFailure.optString("message"));
                            record.setReceiptUrl(jsonPinFailure.optString("status"));
                        }

                        // onSuccess fires whenever the reply parses, even when the stored status
                        // is "failed"; the caller must check the status itself.
                        trackStatusEvent(record, jsonObject);
                        callback.onSuccess(record);

                    } catch (JSONException je) {
                        // A malformed response is logged and ends in the error callback.
                        je.printStackTrace();
                        record.setCircleName(ErrorMessages.jsonFormatErrorMessage);
                        record.setMobileNumber("failed");
                        callback.onError(record);
                    }
                } else {
                    // Error code 1 gets the no-internet text with a retry action, code 2 a
                    // timed-out message with a history action, and any other code the exception's
                    // own message with retry.
                    if (this.error.getErrorCode() == 1) {
                        record.setCircleName(context.getResources().getString(R.string.no_internet_message));
                        record.setPayeeCode("action.retry");
                        record.setPayeeVpa(context.getResources().getString(R.string.retry));
                    } else if (this.error.getErrorCode() == 2) {
                        record.setCircleName(ErrorMessages.serverTimedOutMessage);

                        record.setPayeeCode("action.page.transaction_history");
                        record.setRemarks("VIEW HISTORY");
                    } else {
                        record.setCircleName(error.getErrorMessage());
                        record.setPayeeCode("action.retry");
                        record.setPayeeVpa("RETRY");
                    }
                    record.setMobileNumber("failed");
                    callback.onError(record);
                }
            }
        };

        // The URL is passed as the task parameter and read back as urls[0].
        sendJson.execute(url);
    }

    /////---------------------------Analytics Events ------------------/////////////

    public void trackStatusEvent(TransactionRecord transactionModel, JSONObject jsonObject) {


        // The status string chooses the event group and the record's priority the event name;
        // priorities outside 102, 103, 104, 106 and 109 log nothing, and "failed" and "failure"
        // share one group.
        switch (transactionModel.getMobileNumber()) {
            case "success": {

                if (transactionModel.getPriority() == 102) {
                    EventLogger.getInstance(context).logEventWithJson("payment_successful", jsonObject);
                    // Only successful 102 payments also check for a transfer to the user's own
                    // account.
                    trackOwnAccountTransfer(transactionModel);
                } else if ((transactionModel.getPriority() == 103) || (transactionModel.getPriority() == 104)) {
                    EventLogger.getInstance(context).logEventWithJson("request_successful", jsonObject);
                } else if (transactionModel.getPriority() == 106) {
                    EventLogger.getInstance(context).logEventWithJson("recharge_successful", jsonObject);
                } else if (transactionModel.getPriority() == 109) {
                    EventLogger.getInstance(context).logEventWithJson("merchant_payment_success", jsonObject);
                }
                break;

            }
            case "pending": {
                if (transactionModel.getPriority() == 102) {
                    EventLogger.getInstance(context).logEventWithJson("payment_pending", jsonObject);
                } else if ((transactionModel.getPriority() == 103) || (transactionModel.getPriority() == 104)) {
                    EventLogger.getInstance(context).logEventWithJson("request_pending", jsonObject);
                } else if (transactionModel.getPriority() == 106) {
                    EventLogger.getInstance(context).logEventWithJson("recharge_pending", jsonObject);
                } else if (transactionModel.getPriority() == 109) {
                    EventLogger.getInstance(context).logEventWithJson("merchant_payment_pending", jsonObject);
                }
                break;

            }
            case "failed":
            case "failure": {
                if (transactionModel.getPriority() == 102) {
                    EventLogger.getInstance(context).logEventWithJson("payment_failed", jsonObject);
                } else if ((transactionModel.getPriority() == 103) || (transactionModel.getPriority() == 104)) {
                    EventLogger.getInstance(context).logEventWithJson("request_failed", jsonObject);
                } else if (transactionModel.getPriority() == 106) {
                    EventLogger.getInstance(context).logEventWithJson("recharge_failed", jsonObject);
                } else if (transactionModel.getPriority() == 109) {
                    EventLogger.getInstance(context).logEventWithJson("merchant_payment_failed", jsonObject);
                }
                break;

            }
        }

    }

    private void trackOwnAccountTransfer(TransactionRecord model) {
        // Runs only when the beneficiary exists and isSelected is true; any exception while
        // building or logging the event is printed and swallowed.
        if ((model.getBeneficiary() != null) && model.getBeneficiary().isSelected()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("from_bank", BankUtils.getDefaultAccount(context).getBankName());
                jsonObject.put("to_bank", model.getBeneficiary().getVirtualAddress());
                jsonObject.put("total_banks", BankUtils.getActiveCount(context));
                EventLogger.getInstance(context).logEventWithJson("payment_to_own_account", jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Both methods are called on the main thread, from onPreExecute or onPostExecute, and each
     * submission reports exactly once.
     */
    public interface TransactionCallback {
        void onSuccess(TransactionRecord model);

        void onError(TransactionRecord model);
    }
}
