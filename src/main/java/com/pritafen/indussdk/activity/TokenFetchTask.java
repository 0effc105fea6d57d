/*
 * Fetches an access and refresh token for CheckDevicePSP and then resumes its request.
 * onPreExecute centres a spinner in the R.id.relative layout, and doInBackground POSTs the body
 * "T" to AppUtils.tokenUrl. onPostExecute removes the spinner, reads both tokens from the JSON
 * reply, stores them in the activity's prefs and calls submitRequest. A reply without
 * access_token, or one that fails to parse, shows an "Internal Error" toast and sets no activity
 * result.
 */
package com.pritafen.indussdk.activity;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.ApiClient;
import com.pritafen.indussdk.utils.AppUtils;

import org.json.JSONObject;

public class TokenFetchTask extends AsyncTask<String, String, String> {
   final CheckDevicePSP activity;
   /**
    * Created in onPreExecute and held by this task, unlike DeviceCheckTask, which keeps its bar on
    * the activity.
    */
   ProgressBar spinner;
   RelativeLayout layout;

   public TokenFetchTask(CheckDevicePSP activity) {
      this.activity = activity;
   }

   /**
    * The arguments are ignored and the body is always "T". Any exception returns "", which the
    * JSONObject constructor rejects, so the toast is shown.
    */
   protected String requestToken(String... paramString) {
      try {
         ApiClient httpClient = new ApiClient(this.activity);
         return httpClient.sendRequest(AppUtils.tokenUrl, "POST", "T");
      } catch (Exception ex) {
         ex.printStackTrace();
         return "";
      }
   }

   protected void onPostExecute(String response) {
      super.onPostExecute(response);
      this.layout.removeView(this.spinner);

      try {
         JSONObject json = new JSONObject(response);
         // The constructor returns an object or throws, so this check is always true. An
         // unparseable reply is logged and shows a toast.
         if(json != null) {
            if(json.has("access_token")) {
               String access_token = json.getString("access_token");
               // Both tokens are read before anything is stored. A reply with access_token but no
               // refresh_token therefore throws, stores neither token and shows the toast.
               String refresh_token = json.getString("refresh_token");
               // apply updates the in-memory preferences at once and writes to disk later, so
               // submitRequest already sees both tokens.
               this.activity.prefs.edit().putString(CheckDevicePSP.ACCESS_TOKEN_KEY, access_token).apply();
               this.activity.prefs.edit().putString(CheckDevicePSP.REFRESH_TOKEN_KEY, refresh_token).apply();
               this.activity.submitRequest();
            } else {
               Toast.makeText(this.activity.getApplicationContext(), "Internal Error", Toast.LENGTH_SHORT).show();
            }
         } else {
            Toast.makeText(this.activity.getApplicationContext(), "Internal Error", Toast.LENGTH_SHORT).show();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         Toast.makeText(this.activity.getApplicationContext(), "Internal Error", Toast.LENGTH_SHORT).show();
      }

   }

   protected String doInBackground(String... paramArrayOfString) {
      return this.requestToken(paramArrayOfString);
   }

   protected void onPreExecute() {
      super.onPreExecute();
      // The layout with id relative must exist, because onPostExecute removes the spinner from it.
      this.layout = (RelativeLayout)this.activity.findViewById(R.id.relative);
      this.spinner = new ProgressBar(this.activity.getApplicationContext(), (AttributeSet)null, android.R.attr.progressBarStyle);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
      params.addRule(15);
      params.addRule(14);
      this.spinner.setLayoutParams(params);
      RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)this.spinner.getLayoutParams();
      this.spinner.setLayoutParams(params1);
      // This spinner is tinted with colorAccent, where the other tasks use color_progressbar.
      int color = this.activity.getResources().getColor(R.color.colorAccent);
      this.spinner.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
      this.layout.addView(this.spinner);
   }
}
