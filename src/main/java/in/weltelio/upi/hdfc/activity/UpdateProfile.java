/*
 * Sends one profile update request, carrying an update type and a secret question and answer, and
 * returns the outcome as a result intent. onCreate builds a RequestParams from the launching
 * intent's extras, device details and AppConstants values, then starts UpdateProfileTask when the
 * network is up or shows an error dialog otherwise. The task shows a spinner, then, on a worker
 * thread, encrypts a pipe-joined message with the caller's key, posts it as JSON and decrypts the
 * reply. onPostExecute turns the reply into result extras or a timeout status and finishes the
 * activity.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AesHexCipher;
import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.HttpClient2;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

import org.json.JSONObject;

public class UpdateProfile extends Activity {

    String pspId;

    ProgressBar progressBar;
    RelativeLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_sdk_transparent);

        RequestParams params = new RequestParams();
        // Every extra below is read from this bundle, so the launching intent must carry extras.
        Bundle extras = getIntent().getExtras();
        // pspId is read once here and copied into params.pspId further down, where it is both the
        // first message field and the plain JSON field.
        pspId = UpiUtils.nullToEmpty(extras.getString("pspId"));

        params.pspRefNo = UpiUtils.nullToEmpty(extras.getString("pspRefNo"));
        params.mobileNo = UpiUtils.nullToEmpty(extras.getString("mobileNo"));
        params.updateType = UpiUtils.nullToEmpty(extras.getString("updateType"));
        // The secret answer and question id travel only inside the encrypted message, never as
        // plain JSON fields.
        params.secretAns = UpiUtils.nullToEmpty(extras.getString("secretAns"));
        params.secretQuesId = UpiUtils.nullToEmpty(extras.getString("secretQuesId"));
        params.virtualAddress = UpiUtils.nullToEmpty(extras.getString("virtualAddress"));

        // Lowercase "enckey" is the extra key; buildRequest uses the same value to encrypt the
        // request and to decrypt the reply.
        params.encKey = UpiUtils.nullToEmpty(extras.getString("enckey"));
        params.pspId = pspId;

        // Device and SIM ids are passed as read to UpiUtils helpers that also take this activity
        // as context, unlike the other extras.
        params.deviceId = UpiUtils.getDeviceIdOrFallback(UpdateProfile.this, extras.getString("deviceId"));

        params.simId = UpiUtils.getSimSerialOrFallback(UpdateProfile.this, extras.getString("simId"));

        // Static AppConstants values are read now, so the request carries whatever was stored
        // there before launch.
        params.geoLocation = AppConstants.geoLocation;
        params.address = AppConstants.address;
        params.ipAddress = UpiUtils.getIpAddress2(UpdateProfile.this);
        params.deviceType = AppConstants.deviceType;
        params.osVersion = AppConstants.osVersion;
        params.packageName = getPackageName();
        params.merchantId = AppConstants.merchantId;
        params.add1 = UpiUtils.nullToEmpty(extras.getString("add1"));
        params.add2 = UpiUtils.nullToEmpty(extras.getString("add2"));
        params.add3 = UpiUtils.nullToEmpty(extras.getString("add3"));
        params.add4 = UpiUtils.nullToEmpty(extras.getString("add4"));
        params.add5 = UpiUtils.nullToEmpty(extras.getString("add5"));
        params.add6 = UpiUtils.nullToEmpty(extras.getString("add6"));
        params.add7 = UpiUtils.nullToEmpty(extras.getString("add7"));
        params.add8 = UpiUtils.nullToEmpty(extras.getString("add8"));
        params.add9 = UpiUtils.orNa(extras.getString("add9"));
        params.add10 = UpiUtils.orNa(extras.getString("add10"));

        // When offline no task runs and no result is set here; the dialog helper handles the rest.
        if (UpiUtils.isNetworkConnected(UpdateProfile.this)) {
            new UpdateProfileTask().execute(params);
        } else {
            UpiUtils.showNoNetworkDialog(UpdateProfile.this, "Error");
        }
    }

    /**
     * Inner task sharing the activity's container and progressBar fields: onPreExecute sets them
     * and onPostExecute removes the spinner, both on the UI thread in that order.
     */
    public final class UpdateProfileTask extends AsyncTask<RequestParams, Void, String> {

        @Override
        protected final String doInBackground(RequestParams... params) {
            // Worker-thread step; buildRequest returns an empty string when the post or the
            // decrypt fails.
            return buildRequest(params);
        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
            // Done before the try, so the spinner is removed whether the reply parses, times out
            // or fails.
            container.removeView(progressBar);
            try {
                String[] str = null;
                Intent intent = null;
                // Any case of "MC06" is treated as a timeout, and then only status "T" and
                // statusDesc are returned.
                if (result.equalsIgnoreCase("MC06")) {
                    intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("status", "T");
                    bundle.putString("statusDesc", "TIMEOUT ERROR");
                    intent.putExtras(bundle);
                    // Both branches return OK, so callers must inspect "status".
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    intent = new Intent();
                    // At least 13 pipe-separated fields are needed; fewer makes str[12] throw
                    // into the catch below, and so does a null result.
                    str = result.split("\\|", -1);
                    // With limit -1 trailing empty fields are kept, so "R1|S|ok||||||||||" gives
                    // exactly 13 entries with add1 to add10 empty. A failed request returns "",
                    // which splits to [""] and fails at str[1].
                    Bundle bundle = new Bundle();
                    // Positions are fixed: 0 pspRefNo, 1 status, 2 statusDesc, then 3 to 12 as
                    // add1 to add10; later entries are dropped.
                    bundle.putString("pspRefNo", str[0]);
                    bundle.putString("status", str[1]);
                    bundle.putString("statusDesc", str[2]);
                    bundle.putString("add1", str[3]);
                    bundle.putString("add2", str[4]);
                    bundle.putString("add3", str[5]);
                    bundle.putString("add4", str[6]);
                    bundle.putString("add5", str[7]);
                    bundle.putString("add6", str[8]);
                    bundle.putString("add7", str[9]);
                    bundle.putString("add8", str[10]);
                    bundle.putString("add9", str[11]);
                    bundle.putString("add10", str[12]);
                    intent.putExtras(bundle);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();

                // Shown for a short or null reply or any other exception here; no result intent is
                // set before it.
                UpiUtils.showDialogAndMaybeFinish(UpdateProfile.this, "Please Try after sometime", "", true);
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Needs a RelativeLayout with id relative in acitivity_sdk_transparent, or the cast or
            // addView fails.
            container = (RelativeLayout) findViewById(R.id.relative);
            progressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyle);
            // 100 by 100 pixels centred both ways; the spinner is tinted with colorPrimary through
            // SRC_IN.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressBar.setLayoutParams(params);
            progressBar.setLayoutParams((RelativeLayout.LayoutParams) progressBar.getLayoutParams());
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            container.addView(progressBar);
        }

        private static String buildRequest(RequestParams... paramses) {
            RequestParams params = paramses[0];
            new AesHexCipher();
            StringBuilder message = new StringBuilder();
            // Positional layout of 26 values and 25 pipes: updateType, secretQuesId and secretAns
            // follow virtualAddress, and osVersion comes before deviceType. A pipe inside any
            // value would shift every later field.
            message.append(params.pspId).append("|").append(params.pspRefNo).append("|").append(params.virtualAddress).append("|").append(params.updateType).append("|")
                    .append(params.secretQuesId).append("|").append(params.secretAns).append("|").append(params.deviceId).append("|").append(params.mobileNo).append("|")
                    .append(params.simId).append("|").append(params.geoLocation).append("|").append(params.address).append("|").append(params.ipAddress).append("|")
                    .append(params.osVersion).append("|").append(params.deviceType).append("|").append(params.packageName).append("|").append(params.merchantId).append("|")
                    .append(params.add1).append("|").append(params.add2).append("|").append(params.add3).append("|").append(params.add4).append("|")
                    .append(params.add5).append("|").append(params.add6).append("|").append(params.add7).append("|").append(params.add8).append("|")
                    .append(params.add9).append("|")
                    .append(params.add10);
            // Encryption sits outside the try, so only the JSON step, the post and the decrypt
            // fall back to an empty string.
            String requestMsg = AesHexCipher.encryptToHex(message.toString(), params.encKey);
            JSONObject c = new JSONObject();
            try {
                c.put("requestMsg", requestMsg);
                c.put("pspId", params.pspId);
                c.toString();
                // Posts to updateDeviceSimUrl; the trimmed hex reply is decrypted with the same
                // encKey before onPostExecute splits it.
                return AesHexCipher.decryptFromHex(new HttpClient2().post(UpiUtils.updateDeviceSimUrl, "POST", c.toString()).trim(), params.encKey);
            } catch (Exception e) {
                e.printStackTrace();
                // The empty string is not MC06, so onPostExecute tries to split it and ends in its
                // catch with the retry dialog.
                return "";
            }
        }
    }
}
