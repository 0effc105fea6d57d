/*
 * Looks up a single transaction's status and returns it to the caller as result extras. onCreate
 * copies identifiers, device values and ten add fields from the intent into a RequestParams, then
 * starts StatusTask when a connection is available. The task calls queryStatus on a background
 * thread, which asks PspRequestBuilder for the reply and turns any exception into "".
 * onPostExecute maps "MC06" to a timeout result, splits any other reply into twenty named fields,
 * and falls back to RESULT_CANCELED when parsing fails. A spinner is added before the call and
 * removed after it through the shared progressBar and layout fields.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.PspRequestBuilder;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

public class TransactionStatus extends Activity {

    ProgressBar progressBar;
    RelativeLayout layout;
    /**
     * Filled from extras in onCreate. In the code shown, it is only used to populate
     * requestParams.pspId.
     */
    String pspId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(in.weltelio.upi.hdfc.R.layout.acitivity_sdk_transparent);

        Bundle extras = getIntent().getExtras();

        // Without extras nothing further happens: no task runs, no result is set, and the activity
        // stays open on its transparent layout.
        if (extras != null) {

            pspId = UpiUtils.nullToEmpty(extras.getString("pspId"));

            RequestParams requestParams = new RequestParams();

            requestParams.pspId = pspId;

            requestParams.pspRefNo = UpiUtils.nullToEmpty(extras.getString("pspRefNo"));


            requestParams.upiTxnRefNo = UpiUtils.nullToEmpty(extras.getString("upiTxnRefNo"));
            requestParams.custRefNo = UpiUtils.nullToEmpty(extras.getString("custRefNo"));


            requestParams.deviceId = UpiUtils.getDeviceIdOrFallback(this, extras.getString("deviceId"));
            requestParams.simId = UpiUtils.getSimSerialOrFallback(this, extras.getString("simId"));
            requestParams.osVersion = AppConstants.osVersion;

            requestParams.address = AppConstants.address;

            requestParams.geoLocation = AppConstants.geoLocation;
            requestParams.ipAddress = UpiUtils.getIpAddress2(this);
            requestParams.deviceType = AppConstants.deviceType;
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
            requestParams.encKey = UpiUtils.nullToEmpty(extras.getString("enckey"));


            if (UpiUtils.isNetworkConnected(this)) {
                StatusTask asyncCall = new StatusTask();
                asyncCall.execute(requestParams);
            } else {
                // The no-network dialog gets an empty title here, unlike the other two activities,
                // which pass "Error".
                UpiUtils.showNoNetworkDialog(this, "");
            }
        }
    }

    /**
     * An inner class, so onPostExecute can reach the activity's fields and call setResult and
     * finish.
     */
    public final class StatusTask extends AsyncTask<RequestParams, Void, String> {

        @Override
        protected final String doInBackground(RequestParams... requestParams) {
            // Delegates to queryStatus, which returns "" on any exception so that onPostExecute
            // always receives a string.
            return queryStatus(requestParams);
        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
            // The spinner is removed first, so it disappears whichever branch follows.
            layout.removeView(progressBar);

            try {
                // A null result throws here and is caught below; the catch block in this activity
                // prints the stack trace, sets a cancelled result and finishes.
                if (result.equalsIgnoreCase("MC06")) {
                    Intent intent = new Intent();
                    Bundle resBundle = new Bundle();
                    resBundle.putString("status", "T");
                    resBundle.putString("statusDesc", "TIMEOUT ERROR");
                    intent.putExtras(resBundle);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // The pipe is escaped because split takes a regex. The limit of -1 keeps
                    // trailing empty fields, so empty add fields at the end still parse.
                    String respArr[] = result.split("\\|", -1);
                    // The reply needs at least 20 fields. A 19-field reply throws at respArr[19],
                    // which leads to RESULT_CANCELED in the catch block.
                    String pspRefNo = respArr[0];
                    String upiTxnRefNo = respArr[1];
                    String upiTxnId = respArr[2];
                    String custRefNo = respArr[3];
                    String amount = respArr[4];
                    String transAuthDate = respArr[5];
                    // Reply field 6 is exposed as "responseCode", and field 8 as "status".
                    String respCode = respArr[6];
                    String approvalNo = respArr[7];
                    String txnStatus = respArr[8];
                    String txnDesc = respArr[9];


                    String add1 = respArr[10];
                    String add2 = respArr[11];
                    String add3 = respArr[12];
                    String add4 = respArr[13];
                    String add5 = respArr[14];
                    String add6 = respArr[15];
                    String add7 = respArr[16];
                    String add8 = respArr[17];
                    String add9 = respArr[18];
                    String add10 = respArr[19];


                    Bundle resBundle = new Bundle();
                    resBundle.putString("pspRefNo", pspRefNo);
                    resBundle.putString("upiTxnRefNo", upiTxnRefNo);
                    resBundle.putString("upiTxnId", upiTxnId);
                    resBundle.putString("custRefNo", custRefNo);


                    resBundle.putString("amount", amount);
                    resBundle.putString("transAuthDate", transAuthDate);

                    resBundle.putString("responseCode", respCode);

                    resBundle.putString("approvalNo", approvalNo);
                    resBundle.putString("status", txnStatus);

                    resBundle.putString("statusDesc", txnDesc);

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

                    Intent intent = new Intent();
                    // putExtras merges the bundle over this extra, so the "status" value "success"
                    // is replaced by txnStatus from the bundle.
                    intent.putExtra("status", "success");
                    intent.putExtras(resBundle);



                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Parse failures and null replies end with RESULT_CANCELED and no data intent,
                // unlike the other two activities, which show a dialog.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // The layout is resolved when the task starts, so the content view must already
            // contain a RelativeLayout with id relative.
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

        /**
         * Only the first RequestParams is used, and exceptions are swallowed and turned into "".
         */
        private static String queryStatus(RequestParams... requestParams) {
            try {
                // An empty string returned here splits into one element in onPostExecute, so
                // respArr[1] throws and the activity finishes cancelled.
                return new PspRequestBuilder().buildMerchantInfoRequest(requestParams[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }

}
