/*
 * Runs the loan flow's network calls (saving KYC details, submitting a loan request and repaying a
 * loan), each on its own AsyncTask, and reports back through the bound LoanView. Each task checks
 * connectivity and shows progress on the UI thread, then calls UserApi with the session token in
 * the background and keeps any ApiException in a field. Afterwards it hides progress and either
 * shows an error dialog or parses the JSON reply. One shared instance holds the view and context
 * last passed to getInstance. Parsed replies update the session details and reach the view as a
 * Bundle for the result screen.
 */
package in.lantalor.weltelio.views.loan;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.SecureApiClient;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.loan.models.LoanDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class LoanController {

    private LoanView view;
    private Context context;
    private static LoanController instance;

    private LoanController() {
    }

    /**
     * Creates the instance on the first call and replaces view and context on every call, so a
     * newly bound activity also receives the callbacks of tasks still running.
     */
    public static LoanController getInstance(LoanView loanView, Context context) {
        if (instance == null) {
            instance = new LoanController();
        }
        instance.view = loanView;
        instance.context = context;
        return instance;
    }

    public void saveKycDetails(final LoanDetails details) {
        AsyncTask<Void, Void, String> kycTask = new AsyncTask<Void, Void, String>() {
            // Set on the background thread and read in onPostExecute, which AsyncTask runs after
            // doInBackground returns.
            ApiException error;

            @Override
            protected void onPreExecute() {
                // This only chooses between the error dialog and the progress overlay;
                // doInBackground still runs in both cases.
                if (!SecureApiClient.isNetworkAvailable(context)) {
                    CoreUtils.showErrorDialog(context, context.getResources().getString(R.string.no_internet_message));
                } else {
                    view.showProgress(context.getString(R.string.saving_kyc_details));
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                // Stays empty when an ApiException is caught, which onPostExecute treats as
                // failure.
                String response = "";
                try {
                    response = UserApi.updateLoanKyc(context, SessionManager.getInstance(context).getSessionToken(), details);
                } catch (ApiException e) {
                    error = e;
                }
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                // Hidden before any outcome is handled, so every path clears the overlay.
                view.hideProgress();
                // An empty response with no exception sends a null error to analytics and shows
                // the format error message.
                if (error != null || TextUtils.isEmpty(result)) {
                    // Without a context no dialog or analytics call is made and the failure passes
                    // silently.
                    if (context != null) {
                        AnalyticsTracker.getInstance(context).sendException(error);
                        CoreUtils.showErrorDialog(context, error != null ? error.getErrorMessage() : ErrorMessages.jsonFormatErrorMessage);
                    }
                } else {
                    handleKycResponse(result);
                }
            }
        };
        kycTask.execute();
    }

    private void handleKycResponse(String result){
        try {
            JSONObject response = new JSONObject(result);
            String status = response.optString("status", "");
            // Only an exact "success" moves on; any other status, even a missing one, shows the
            // reply's message, which defaults to empty.
            if("success".equals(status)) {
                view.showKycStepTwo();

            } else {
                String message = response.optString("message","");
                CoreUtils.showErrorDialog(context, message);
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON is reported to analytics and shown as the format
            // error.
            AnalyticsTracker.getInstance(context).sendException(e);
            CoreUtils.showErrorDialog(context, ErrorMessages.jsonFormatErrorMessage);
            Log.e("WELTELIO","Exception while accessing user details.", e);
        }

    }

    public void submitLoanRequest(final String mpin) {
        AsyncTask<Void, Void, String> submitRequestTask = new AsyncTask<Void, Void, String>() {
            ApiException error;

            @Override
            protected void onPreExecute() {
                if (!SecureApiClient.isNetworkAvailable(context)) {
                    CoreUtils.showErrorDialog(context, context.getResources().getString(R.string.no_internet_message));
                } else if (TextUtils.isEmpty(mpin)){
                    view.showProgress(context.getString(R.string.processing_loan_application_request));

                }
                else{
                    view.showProgress(context.getString(R.string.validating_user));

                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String response = "";
                try {
                    response = UserApi.loanUserValidation(context, SessionManager.getInstance(context).getSessionToken(),mpin);
                } catch (ApiException e) {
                    error = e;
                }
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                view.hideProgress();
                if (error != null || TextUtils.isEmpty(result)) {
                    if (context != null) {
                        AnalyticsTracker.getInstance(context).sendException(error);
                        CoreUtils.showErrorDialog(context, error != null ? error.getErrorMessage() : ErrorMessages.jsonFormatErrorMessage);
                    }
                } else {
                    try {
                        JSONObject response = new JSONObject(result);
                        String status = response.optString("status", "");
                        // A present loan_transaction_status overrides status, and "failure" is the
                        // default only when status is empty: {"status":"ok"} gives "ok", {} gives
                        // "failure", and {"status":"ok","loan_transaction_status":"success"} gives
                        // "success".
                        if (!TextUtils.isEmpty(status)) {
                            status = response.optString("loan_transaction_status", status);
                        } else {
                            status = response.optString("loan_transaction_status", "failure");
                        }
                        // Stored before the outcome check, so a failed reply also overwrites the
                        // reference, with an empty string when loan_id is absent.
                        view.getSession().getDetails().setReference(response.optString("loan_id",""));
                        // The match here ignores case, while trackLoanOutcome compares exactly, so
                        // "SUCCESS" keeps the loan but sends no event.
                        if ("success".equalsIgnoreCase(status)) {
                            // The credited loan joins the kept loans, so Settings shows Loans at once.
                            view.getSession().getItems().add(view.getSession().getDetails());
                            // The whole list is written back under the key string the activity
                            // reads in onCreate.
                            SessionManager.getInstance(context).setItems("PPdc^bk&B@11983_dDa&$", view.getSession().getItems());
                        }
                        // The fallback texts apply only when the reply lacks these keys.
                        String title = response.optString("title", "User validation failed");
                        String message = response.optString("message", "Sorry we are unable to validate your details. Please try again after sometime.");
                        String details = response.optString("amount", "");
                        String refId = response.optString("account_id", "");
                        String loan_id = response.optString("loan_id", "");
                        // An empty loan_transaction_status can leave status empty, and then no
                        // analytics event is sent.
                        if (!TextUtils.isEmpty(status)) {
                            trackLoanOutcome(status, false);
                        }
                        Bundle params = new Bundle();
                        params.putBoolean("is_payback", false);
                        params.putString("status", status);
                        params.putString("title", title);
                        params.putString("message", message);
                        params.putString("amount", details);
                        params.putString("account_id", refId);
                        params.putString("loan_id", loan_id);

                        // Through showLoanResult the Bundle becomes the result fragment's
                        // arguments.
                        view.showLoanResult(params);
                    } catch (JSONException e) {
                        AnalyticsTracker.getInstance(context).sendException(e);
                        CoreUtils.showErrorDialog(context, ErrorMessages.jsonFormatErrorMessage);
                        Log.e("WELTELIO", "Exception while accessing user details.", e);
                    }
                }
            }
        };
        submitRequestTask.execute();
    }

    /**
     * Builds analytics params from the session details. Only an exact "success" or "failure" sends
     * an event, and any other status sends none. Repayments leave out bank_name, and a
     * JSONException is printed with no event sent.
     */
    private void trackLoanOutcome(String status, boolean isRepayment) {
        LoanDetails details = view.getSession().getDetails();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("loan_amount", String.valueOf(details.getLimit()));
            jsonObject.put("processing_fee", details.getCount());
            jsonObject.put("interest", details.getRetries());

            if (!isRepayment) {
                jsonObject.put("bank_name", details.getBankAccount().getBankName());
                if (TextUtils.equals("success", status)) {
                    view.sendEvent("loans_application_submission_successful", jsonObject);
                } else if (TextUtils.equals("failure", status)) {
                    view.sendEvent("loans_application_submission_failed", jsonObject);
                }
            } else {
                if (TextUtils.equals("success", status)) {
                    view.sendEvent("loans_repayment_successful", jsonObject);
                } else if (TextUtils.equals("failure", status)) {
                    view.sendEvent("loans_repayment_failed", jsonObject);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void payLoanBack(final String mpin, final String loan_ref) {
        AsyncTask<Void, Void, String> submitRequestTask = new AsyncTask<Void, Void, String>() {
            ApiException error;

            @Override
            protected void onPreExecute() {
                if (!SecureApiClient.isNetworkAvailable(context)) {
                    CoreUtils.showErrorDialog(context, context.getResources().getString(R.string.no_internet_message));
                } else {
                    view.showProgress(context.getString(R.string.processing_loan_payback_request));
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String response = "";
                try {
                    response = UserApi.repayLoan(context, SessionManager.getInstance(context).getSessionToken(), mpin, loan_ref);
                } catch (ApiException e) {
                    error = e;
                }
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                view.hideProgress();
                // Unlike the other two tasks, an empty reply with no exception shows no dialog
                // here and only reaches analytics.
                if (error != null || TextUtils.isEmpty(result)) {
                    if (context != null) {
                        AnalyticsTracker.getInstance(context).sendException(error);
                        if (error != null) {
                            CoreUtils.showErrorDialog(context, error.getErrorMessage());
                        }
                    }
                } else {
                    try {
                        JSONObject response = new JSONObject(result);
                        String status = response.optString("status", "");
                        if (!TextUtils.isEmpty(status)) {
                            status = response.optString("loan_transaction_status", status);
                        } else {
                            status = response.optString("loan_transaction_status", "failure");
                        }
                        // As with loan requests, the reference is overwritten whatever the
                        // outcome.
                        view.getSession().getDetails().setReference(response.optString("loan_id", ""));
                        String title = response.optString("title", "Loan payback Failed");
                        String message = response.optString("message", "Sorry, we are unable to process to loan payback");
                        // For repayment the "amount" key carries total_repayment_amount.
                        String details = response.optString("total_repayment_amount", "");
                        String refId = response.optString("account_id", "");
                        String loan_id = response.optString("loan_id", "");
                        if (!TextUtils.isEmpty(status)) {
                            trackLoanOutcome(status, true);
                        }

                        Bundle params = new Bundle();
                        // The true flag tells the result screen that the outcome belongs to a
                        // repayment.
                        params.putBoolean("is_payback", true);
                        params.putString("status", status);
                        params.putString("title", title);
                        params.putString("message", message);
                        params.putString("amount", details);
                        params.putString("account_id", refId);
                        params.putString("loan_id", loan_id);
                        view.showLoanResult(params);
                    } catch (JSONException e) {
                        AnalyticsTracker.getInstance(context).sendException(e);
                        CoreUtils.showErrorDialog(context, ErrorMessages.jsonFormatErrorMessage);
                        Log.e("WELTELIO", "Exception while accessing user details.", e);
                    }
                }
            }
        };
        submitRequestTask.execute();
    }
}
