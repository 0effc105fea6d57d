package in.lantalor.weltelio.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.SessionManager;

public class AccountStatusChecker {

    private final Context context;

    public AccountStatusChecker(Context context) {
        this.context = context;
    }

    public boolean hasTransactionHistory() {
        return SessionManager.getInstance(this.context).getBoolean("weltelio_has_transaction_history");
    }

    public void setTransactionHistory(boolean value) {
        SessionManager.getInstance(this.context).putBoolean("weltelio_has_transaction_history", value);
    }

    /**
     * Only the last three digits are stored, and any non-empty value counts as known.
     */
    public boolean hasAccountNumber() {
        String lastThreeDigits = SessionManager.getInstance(this.context).getString("qNk7bqkpXX");
        return !TextUtils.isEmpty(lastThreeDigits);
    }

    public void saveAccountNumber(String accountNumber) {
        String lastThreeDigits = BankUtils.getLastThreeDigits(accountNumber);
        SessionManager.getInstance(this.context).putString("qNk7bqkpXX", lastThreeDigits);
    }

    public void ensureAccountNumber(final ResultCallback<Boolean> callback) {
        if (hasAccountNumber()) {
            callback.onResult(true);
            return;
        }

        fetchTransactionDetails(new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                String enc = decodeBase64(result.optString("encrypted_account_number", ""));
                // The callback runs before the save, so a caller that immediately re-checks may
                // still see no stored number.
                callback.onResult(!TextUtils.isEmpty(enc));
                saveAccountNumber(enc);
            }

            @Override
            public void onResultCode(JSONObject result, int code) {
                callback.onResult(false);
                // On failure "XXXX" is stored, so hasAccountNumber returns true afterwards and the
                // fetch is never tried again.
                saveAccountNumber("XXXX");
            }
        });
    }

    private String decodeBase64(String str) {
        byte[] data = Base64.decode(str.getBytes(), Base64.NO_WRAP);
        // Decodes with the platform default charset.
        return new String(data);
    }

    public void checkMpinChanged(final ResultCallback<Boolean> callback) {
        // Only a true value is cached. A false result or a failure causes a fetch on the next
        // call.
        if (hasTransactionHistory()) {
            callback.onResult(true);
            return;
        }

        fetchTransactionDetails(new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                boolean changed = result.optBoolean("has_changed_mpin", false);
                callback.onResult(changed);
                setTransactionHistory(changed);
            }

            @Override
            public void onResultCode(JSONObject result, int code) {
                callback.onResult(false);
                setTransactionHistory(false);
            }
        });
    }

    public void fetchTransactionDetails(final ResultCallback<JSONObject> callback) {
        new AsyncTask<Void, Void, String>() {
            ApiException error;
            @Override
            protected String doInBackground(Void... params) {
                String ret = null;
                String userId = SessionManager.getInstance(context).getSessionToken();
                try {
                    ret = UserApi.getProfileInfo(context, userId);
                } catch (ApiException e) {
                    error = e;
                }

                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                // Every failure, whether an API error, an empty body, a non-success status or bad
                // JSON, reaches the callback as onResultCode(null, 0).
                if (error != null || TextUtils.isEmpty(result)) {
                    callback.onResultCode(null, 0);
                    return;
                }

                try {
                    JSONObject response = new JSONObject(result);

                    String status = response.optString("status", "");
                    if ("success".equals(status)) {
                        JSONObject data = response.optJSONObject("data");
                        // data may be null if the key is missing. The onResult handlers above
                        // would then throw.
                        callback.onResult(data);
                    } else {
                        callback.onResultCode(null, 0);
                    }
                } catch (JSONException e) {
                    Log.e("WELTELIO", "Error while checking user transaction details", e);
                    callback.onResultCode(null, 0);
                }
            }
        }.execute();
    }
}
