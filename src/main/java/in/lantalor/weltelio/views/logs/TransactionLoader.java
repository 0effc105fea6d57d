/*
 * Fetches transaction logs off the main thread and reports them through a callback. The
 * constructor reads the session token, and setFilterParams must be called before execute so the
 * request carries the filter. doInBackground calls the API and returns the raw response text, or
 * null when the call throws. onPostExecute parses transaction_details.transactions into
 * Transaction objects on the main thread and passes the list to onLoaded, or passes an
 * ApiException to onError.
 */
package in.lantalor.weltelio.views.logs;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.views.core.SessionManager;

public class TransactionLoader extends AsyncTask<Void, Void, String> {

    private Context context;
    private LoadCallback callback;
    private ApiException error;
    private String token;
    private JSONObject filterParams;

    public TransactionLoader(Context context, LoadCallback callback) {
        this.context = context;
        this.callback = callback;
        token = SessionManager.getInstance(context).getSessionToken();
    }

    /**
     * An ApiException is printed and becomes a null result, which handleResponse reports as a
     * server error with code 3.
     */
    protected String runRequest(Void... params) {
        String result = null;
        try {
            result = UserApi.fetchTransactionLogs(context, token, filterParams);
        } catch (ApiException exception) {
            exception.printStackTrace();
        }
        return result;
    }

    protected void handleResponse(String result) {
        if (error != null) {
            callback.onError(error);
        } else if (result == null && TextUtils.isEmpty(result)) {
            callback.onError(new ApiException(
                    ErrorMessages.serverErrorMessage, 3));
        } else {
            try {
                // Build the response JSON
                JSONObject response = new JSONObject(result);
                JSONObject details = response.getJSONObject("transaction_details");
                JSONArray transactions = details.getJSONArray("transactions");
                List<Transaction> loadedTxns = new ArrayList<>();
                for (int i = 0; i < transactions.length(); i++) {
                    Transaction txn = Transaction.fromJson(transactions.getJSONObject(i));
                    loadedTxns.add(txn);
                }
                callback.onLoaded(loadedTxns);
            } catch (JSONException exception) {
                callback.onError(new ApiException(
                        ErrorMessages.serverErrorMessage, 3));
            }
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return runRequest(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResponse(result);
    }

    public void setFilterParams(JSONObject filterParams) {
        this.filterParams = filterParams;
    }

    /**
     * Both methods run on the main thread, from onPostExecute.
     */
    public interface LoadCallback {
        void onLoaded(List<Transaction> transactions);
        void onError(ApiException exception);
    }
}
