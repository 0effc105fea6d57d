/*
 * Fetches a transaction history for a date range and returns it to the calling activity as result
 * extras. onCreate copies identifiers, dates and ten add fields from the intent into a
 * RequestParams, and HistoryTask hands them to buildRequest on a background thread. buildRequest
 * joins the fields with pipes, encrypts them with the caller's key, posts them as JSON and
 * decrypts the reply. onPostExecute then either reports a timeout for "MC06" or splits the
 * decrypted reply into a result bundle. A reply that fails to parse shows a retry dialog. The
 * spinner fields are set when the task starts and cleared when it ends.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.utils.AesHexCipher;
import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.HttpClient2;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

import org.json.JSONObject;

public class TransactionHistory extends Activity {
    /**
     * Both fields are null until HistoryTask.onPreExecute runs, and onPostExecute relies on that
     * order.
     */
    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(in.weltelio.upi.hdfc.R.layout.acitivity_sdk_transparent);

        RequestParams requestParams = new RequestParams();
        // Extras are required: every read below dereferences this bundle, so starting the activity
        // without them throws during onCreate.
        Bundle extras = getIntent().getExtras();
        requestParams.pspRefNo = UpiUtils.nullToEmpty(extras.getString("pspRefNo"));
        requestParams.virtualAddress = UpiUtils.nullToEmpty(extras.getString("virtualAddress"));
        requestParams.pspId = UpiUtils.nullToEmpty(extras.getString("pspId"));
        requestParams.encKey = UpiUtils.nullToEmpty(extras.getString("enckey"));

        // The dates are passed on exactly as given. No format or range check happens before they
        // go into the request string.
        requestParams.fromDate = UpiUtils.nullToEmpty(extras.getString("fromDate"));
        requestParams.toDate = UpiUtils.nullToEmpty(extras.getString("toDate"));


        requestParams.deviceId = UpiUtils.getDeviceIdOrFallback(this, extras.getString("deviceId"));
        requestParams.simId = UpiUtils.getSimSerialOrFallback(this, extras.getString("simId"));
        requestParams.geoLocation = AppConstants.geoLocation;

        requestParams.address = AppConstants.address;
        requestParams.ipAddress = UpiUtils.getIpAddress2(this);
        requestParams.deviceType = AppConstants.deviceType;
        requestParams.osVersion = AppConstants.osVersion;
        requestParams.packageName = getPackageName();
        requestParams.merchantId = AppConstants.merchantId;

        requestParams.add1 = UpiUtils.nullToEmpty(extras.getString("add1"));
        requestParams.add2 = UpiUtils.nullToEmpty(extras.getString("add2"));
        requestParams.add3 = UpiUtils.nullToEmpty(extras.getString("add3"));
        requestParams.add4 = UpiUtils.nullToEmpty(extras.getString("add4"));
        requestParams.add5 = UpiUtils.nullToEmpty(extras.getString("add5"));
        requestParams.add6 = UpiUtils.nullToEmpty(extras.getString("add6"));
        requestParams.add7 = UpiUtils.nullToEmpty(extras.getString("add7"));
        requestParams.add8 = UpiUtils.nullToEmpty(extras.getString("add8"));
        requestParams.add9 = UpiUtils.orNa(extras.getString("add9"));
        requestParams.add10 = UpiUtils.orNa(extras.getString("add10"));

        // When offline, no task starts and no result is set here; only the "Error" dialog is
        // shown.
        if (UpiUtils.isNetworkConnected(this)) {
            HistoryTask historyTask = new HistoryTask();
            historyTask.execute(requestParams);
        } else {
            UpiUtils.showNoNetworkDialog(this, "Error");
        }
    }

    /**
     * An inner class, so its callbacks can call findViewById, setResult and finish on the
     * enclosing activity.
     */
    public final class HistoryTask extends AsyncTask<RequestParams, Void, String> {

        @Override
        protected final String doInBackground(RequestParams... requests) {
            // The result is the decrypted reply, or "" when building, sending or decrypting the
            // request failed.
            return buildRequest(requests);

        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
            layout.removeView(progressBar);

            try {
                // A null result throws here and lands in the catch block. "MC06" gives status "T"
                // with "TIMEOUT ERROR" under RESULT_OK.
                if (result.equalsIgnoreCase("MC06")) {
                    Intent intent = new Intent();
                    Bundle resBundle = new Bundle();
                    resBundle.putString("status", "T");
                    resBundle.putString("statusDesc", "TIMEOUT ERROR");
                    intent.putExtras(resBundle);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // An empty reply from buildRequest splits into one empty element, so split[1]
                    // throws and the catch block shows the retry dialog.
                    String[] split = result.split("\\|", -1);


                    String pspRefNo = split[0];
                    String status = split[1];
                    String statusDesc = split[2];
                    // The whole transaction list is a single field. It is passed on unparsed under
                    // "txnHistArray", so it must itself contain no pipe.
                    String transList = split[3];

                    String add1 = split[4];
                    String add2 = split[5];
                    String add3 = split[6];
                    String add4 = split[7];
                    String add5 = split[8];
                    String add6 = split[9];
                    String add7 = split[10];
                    String add8 = split[11];
                    String add9 = split[12];
                    // The reply needs at least 14 fields; with fewer, the first missing index
                    // throws and the retry dialog appears.
                    String add10 = split[13];

                    Intent intent = new Intent();
                    Bundle resBundle = new Bundle();
                    resBundle.putString("pspRefNo", pspRefNo);
                    resBundle.putString("status", status);
                    resBundle.putString("statusDesc", statusDesc);

                    resBundle.putString("txnHistArray", transList);
                    resBundle.putString("add1", add1);

                    resBundle.putString("add2", add2);

                    resBundle.putString("add3", add3);

                    resBundle.putString("add4", add4);

                    resBundle.putString("add5", add5);

                    resBundle.putString("add6", add6);

                    resBundle.putString("add7", add7);

                    resBundle.putString("add8", add8);

                    resBundle.putString("add9", add9);

                    resBundle.putString("add10", add10);

                    intent.putExtras(resBundle);
                    // Success and timeout both return RESULT_OK, and callers distinguish them by
                    // the "status" value.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                UpiUtils.showDialogAndMaybeFinish(TransactionHistory.this, "Please Try after sometime", "", true);
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            layout = (RelativeLayout) findViewById(in.weltelio.upi.hdfc.R.id.relative);
            progressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyle);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressBar.setLayoutParams(lp);
            progressBar.setLayoutParams((RelativeLayout.LayoutParams) progressBar.getLayoutParams());
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(in.weltelio.upi.hdfc.R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            layout.addView(progressBar);

        }

        // Encrypts the pipe-joined request, posts it and decrypts the reply; empty on failure
        private static String buildRequest(RequestParams... requests) {
            // A new cipher instance is created on each call, so no cipher state carries over
            // between requests.
            AesHexCipher aesHexCipher = new AesHexCipher();
            StringBuilder stringBuilder = new StringBuilder();
            RequestParams requestParams = requests[0];
            // Builds 15 pipe-joined fields in the order pspId, pspRefNo, virtualAddress, fromDate,
            // toDate, add1 to add10, for example "P|R|v@x|f|t|a1|...|a10". Values are not escaped,
            // so any value containing a pipe shifts every later field.
            stringBuilder.append(requestParams.pspId).append("|").append(requestParams.pspRefNo).append("|").append(requestParams.virtualAddress).append("|")
                    .append(requestParams.fromDate).append("|").append(requestParams.toDate).append("|").append(requestParams.add1).append("|").append(requestParams.add2).append("|").append(requestParams.add3).append("|").append(requestParams.add4).append("|")
                    .append(requestParams.add5).append("|").append(requestParams.add6).append("|").append(requestParams.add7).append("|").append(requestParams.add8).append("|").append(requestParams.add9).append("|").append(requestParams.add10);


            // The joined string is encrypted with the caller's encKey and hex-encoded before it
            // leaves the device.
            String encrypted = aesHexCipher.encryptToHex(stringBuilder.toString(), requestParams.encKey);
            String output = "";
            try {
                JSONObject jsonObject = new JSONObject();
                // The body carries the hex ciphertext under "requestMsg" and the pspId in plain
                // text beside it.
                jsonObject.put("requestMsg", encrypted);
                jsonObject.put("pspId", requestParams.pspId);


                HttpClient2 httpClient = new HttpClient2();

                output = httpClient.post(UpiUtils.tranHistUrl, "POST", jsonObject.toString());
                // Surrounding whitespace is trimmed before the hex reply is decrypted with the
                // same encKey.
                output = output.trim();

                output = aesHexCipher.decryptFromHex(output, requestParams.encKey);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in JSON building, the HTTP call or decryption yields "", which
                // onPostExecute cannot parse and reports through the retry dialog.
                output = "";
            }
            return output;
        }
    }

}
