/*
 * Sends one account update request for a calling activity and returns the outcome as a result
 * intent. onCreate copies the launching intent's extras, device details and AppConstants values
 * into a RequestParams, then starts UpdateAccountTask if the network is up or shows an error
 * dialog if not. The task shows a centred spinner, then, off the UI thread, joins the parameters
 * into a pipe-separated message, encrypts it with the caller's key, posts it wrapped in JSON and
 * decrypts the reply. The reply becomes either named result extras or a timeout status, and the
 * activity finishes.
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

public class UpdateAccount extends Activity {

    String pspId;

    ProgressBar progressBar;
    RelativeLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_sdk_transparent);

        RequestParams params = new RequestParams();
        // The launching intent must carry extras, since every request field except the
        // AppConstants values, the IP address and the package name is read from this bundle.
        Bundle extras = getIntent().getExtras();
        pspId = UpiUtils.nullToEmpty(extras.getString("pspId"));

        params.pspId = UpiUtils.nullToEmpty(extras.getString("pspId"));

        params.pspRefNo = UpiUtils.nullToEmpty(extras.getString("pspRefNo"));
        params.accountId = UpiUtils.nullToEmpty(extras.getString("accId"));
        params.reqType = UpiUtils.nullToEmpty(extras.getString("reqType"));

        // The extra key is lowercase "enckey", unlike the camel-case keys around it; buildRequest
        // uses this one key both to encrypt the request and to decrypt the reply.
        params.encKey = UpiUtils.nullToEmpty(extras.getString("enckey"));
        params.virtualAddress = UpiUtils.nullToEmpty(extras.getString("virtualAddress"));
        params.mobileNo = UpiUtils.nullToEmpty(extras.getString("mobileNo"));

        // Unlike the other extras, the device and SIM ids are passed as read to UpiUtils helpers
        // that also take this activity as context.
        params.deviceId = UpiUtils.getDeviceIdOrFallback(UpdateAccount.this, extras.getString("deviceId"));

        params.simId = UpiUtils.getSimSerialOrFallback(UpdateAccount.this, extras.getString("simId"));

        // These AppConstants values are static and read at this moment, so the request carries
        // whatever was stored there before this activity started.
        params.geoLocation = AppConstants.geoLocation;
        params.address = AppConstants.address;
        params.ipAddress = UpiUtils.getIpAddress2(UpdateAccount.this);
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

        // Without a connection no task runs and no result intent is set here; the dialog helper
        // decides what happens next.
        if (UpiUtils.isNetworkConnected(UpdateAccount.this)) {
            new UpdateAccountTask().execute(params);
        } else {
            UpiUtils.showNoNetworkDialog(UpdateAccount.this, "Error");
        }
    }

    /**
     * Inner task that writes the activity's container and progressBar in onPreExecute and reads
     * them in onPostExecute; AsyncTask runs those two in that order on the UI thread for each
     * execute call.
     */
    public final class UpdateAccountTask extends AsyncTask<RequestParams, Void, String> {

        @Override
        protected final String doInBackground(RequestParams... params) {
            // Runs on a worker thread; buildRequest reports a failed post or decrypt as an empty
            // string.
            return buildRequest(params);
        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
            // Removed before any branch, so the spinner goes away on every outcome, including the
            // error dialog in the catch.
            container.removeView(progressBar);
            try {
                String[] str = null;
                Intent intent = null;
                // Compared ignoring case, so "mc06" also counts as a timeout; only status and
                // statusDesc are set on this path.
                if (result.equalsIgnoreCase("MC06")) {
                    intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("status", "T");
                    bundle.putString("statusDesc", "TIMEOUT ERROR");
                    intent.putExtras(bundle);
                    // The caller gets OK for both the timeout and the
                    // parsed reply and must read "status" to tell them apart.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // The reply must hold at least 13 pipe-separated fields; fewer makes str[12]
                    // throw, which lands in the catch below.
                    str = result.split("\\|", -1);

                    // The split above uses limit -1 so trailing empty fields survive:
                    // "R1|S|ok||||||||||" still yields 13 entries and add10 is empty. An empty
                    // reply from a failed request splits to [""] and fails at str[1].
                    intent = new Intent();
                    Bundle bundle = new Bundle();
                    // Fields map by position: 0 is pspRefNo, 1 status, 2 statusDesc, and 3 to 12
                    // are add1 to add10; entries past index 12 are ignored.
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

                // Reached on a short or null reply or any other exception in this block; no result
                // intent is set on this path.
                UpiUtils.showDialogAndMaybeFinish(UpdateAccount.this, "Please Try after sometime", "", true);
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // R.id.relative must be a RelativeLayout in acitivity_sdk_transparent, or the cast or
            // addView fails.
            container = (RelativeLayout) findViewById(R.id.relative);
            progressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyle);
            // A 100 by 100 pixel spinner centred both ways; SRC_IN tints only the drawable's drawn
            // pixels with colorPrimary.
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
            // Field order is fixed and positional: 25 values joined by 24 pipes, with osVersion
            // before deviceType. A pipe inside any value would add a field and shift every later
            // one.
            message.append(params.pspId).append("|").append(params.pspRefNo).append("|").append(params.virtualAddress).append("|").append(params.accountId).append("|")
                    .append(params.reqType).append("|").append(params.deviceId).append("|").append(params.mobileNo).append("|").append(params.simId).append("|")
                    .append(params.geoLocation).append("|").append(params.address).append("|").append(params.ipAddress).append("|").append(params.osVersion).append("|")
                    .append(params.deviceType).append("|").append(params.packageName).append("|").append(params.merchantId).append("|").append(params.add1).append("|")
                    .append(params.add2).append("|").append(params.add3).append("|").append(params.add4).append("|")
                    .append(params.add5).append("|").append(params.add6).append("|").append(params.add7).append("|").append(params.add8).append("|")
                    .append(params.add9).append("|").append(params.add10);
            // Encryption runs outside the try, so only the JSON building, the post and the decrypt
            // fall back to an empty string.
            String requestMsg = AesHexCipher.encryptToHex(message.toString(), params.encKey);
            JSONObject c = new JSONObject();
            try {
                c.put("requestMsg", requestMsg);
                c.put("pspId", params.pspId);
                c.toString();
                // The reply is trimmed before hex decryption with the same encKey; the plaintext
                // is what onPostExecute splits.
                return AesHexCipher.decryptFromHex(new HttpClient2().post(UpiUtils.setDefOrRemAccountUrl, "POST", c.toString()).trim(), params.encKey);
            } catch (Exception e) {
                e.printStackTrace();
                // An empty string is the failure signal; it is not MC06, so onPostExecute tries to
                // split it and ends in its catch.
                return "";
            }
        }
    }

}
