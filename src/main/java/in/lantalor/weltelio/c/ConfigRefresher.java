package in.lantalor.weltelio.c;

import android.content.Context;
import android.os.AsyncTask;

import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.views.core.SessionManager;

import org.json.JSONObject;

/**
 * Refreshes the server-side home configuration (the carousel banners, which depend on the user's
 * primary bank); its callers force it after an account change and when home shows the banners.
 */
public class ConfigRefresher {

    public void refreshIfNeeded(Context context, boolean force) {
        refreshIfNeeded(context, force, null);
    }

    /** As above; when the banners were refreshed, runs onRefreshed on the main thread. */
    public void refreshIfNeeded(Context context, boolean force, final Runnable onRefreshed) {
        final Context appContext = context.getApplicationContext();
        final SessionManager session = SessionManager.getInstance(appContext);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return UserApi.getHomeBannerDetails(appContext, session.getSessionToken());
                } catch (ApiException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                JSONObject reply = result == null ? null : UserApi.parseJsonObject(result);
                if (reply != null && "success".equals(reply.optString("status"))) {
                    session.setCarousel(result);
                    if (onRefreshed != null) {
                        onRefreshed.run();
                    }
                }
            }
        }.execute();
    }
}
