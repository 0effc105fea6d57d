package in.lantalor.weltelio.views.flow;

import android.content.Context;
import android.os.AsyncTask;

import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.views.core.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves a payee's UPI address (an "other account") on the server and reports the accounts the
 * server took, so the caller can store them as beneficiaries.
 */
public class AccountSyncManager {

    public interface SyncCallback {
        void onAccountsAdded(ArrayList<ContactModel> added);

        void onAccountsDeleted(ArrayList<ContactModel> deleted);

        void onError(ApiException exception);
    }

    private Context context;
    private SyncCallback callback;

    public AccountSyncManager(Context context) {
        this.context = context;
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    public void addAccount(final ContactModel contact, final Context context) {
        new AsyncTask<Void, Void, String>() {
            ApiException error;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    JSONObject account = new JSONObject();
                    account.put("virtual_address", contact.getOwnAccountUuid());
                    account.put("name", contact.getName());
                    account.put("account_number", contact.getAccountNumber());
                    JSONObject body = new JSONObject();
                    body.put("other_accounts", new JSONArray().put(account));
                    return UserApi.updateOtherAccounts(context, SessionManager.getInstance(context).getSessionToken(), body);
                } catch (ApiException e) {
                    error = e;
                } catch (JSONException e) {
                    error = new ApiException(e.getMessage(), 0);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                JSONObject json = result == null ? null : UserApi.parseJsonObject(result);
                if (json != null && "success".equals(json.optString("status"))) {
                    ArrayList<ContactModel> added = new ArrayList<>();
                    added.add(contact);
                    callback.onAccountsAdded(added);
                } else {
                    callback.onError(error != null ? error : new ApiException(json != null ? json.optString("message") : "", 0));
                }
            }
        }.execute();
    }
}
