/*
 * Runs one PSP request built from the launching intent's extras and returns the parsed reply to
 * the caller as an activity result. onCreate copies the extras into a RequestParams and starts
 * BankListTask only when the network check passes. The task adds a centred spinner in onPreExecute
 * and gets the reply from PspRequestBuilder.buildValidateVpaRequest on the worker thread. In
 * onPostExecute it removes the spinner and maps the pipe-separated reply onto named extras, then
 * sets RESULT_OK and finishes. The shared rootLayout and progressBar fields must be set in
 * onPreExecute before onPostExecute reads them.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AesHexCipher;
import in.weltelio.upi.hdfc.utils.PspRequestBuilder;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

public class GetBankList extends AppCompatActivity {
    AesHexCipher cryptoHelper;
    RelativeLayout rootLayout;
    ProgressBar progressBar;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_sdk_transparent);
        context = this;
        cryptoHelper = new AesHexCipher();
        // getExtras returns null when the launching intent carries no extras, and every getString
        // below would then throw, so callers must always supply a bundle; a missing key just
        // yields null, which is handed to the UpiUtils helper as is.
        Bundle extras = getIntent().getExtras();
        RequestParams requestParams = new RequestParams();
        requestParams.pspId = UpiUtils.nullToEmpty(extras.getString("pspId"));
        requestParams.pspRefNo = UpiUtils.nullToEmpty(extras.getString("pspRefNo"));
        requestParams.encKey = UpiUtils.nullToEmpty(extras.getString("enckey"));
        requestParams.deviceId = UpiUtils.getDeviceIdOrFallback(this, extras.getString("deviceId"));
        requestParams.simId = UpiUtils.getSimSerialOrFallback(this, extras.getString("simId"));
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
        if (UpiUtils.isNetworkConnected(this)) {
            // The single RequestParams is wrapped in an array because AsyncTask passes varargs;
            // doInBackground reads only element 0.
            new BankListTask().execute(new RequestParams[]{requestParams});
            return;
        }
        UpiUtils.showNoNetworkDialog(this, "Error");
    }

    /**
     * Raw AsyncTask, so parameters and result are typed Object and cast by hand: the input must be
     * a RequestParams array and the result is treated as a String.
     */
    public final class BankListTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            RequestParams[] params2 = (RequestParams[]) params;
            new PspRequestBuilder();
            return PspRequestBuilder.buildValidateVpaRequest(params2[0]);
        }

        @Override
        protected final void onPostExecute(Object result) {
            String onPostResult = (String) result;
            super.onPostExecute(onPostResult);
            rootLayout.removeView(progressBar);
            // The spinner was removed before this try, so it goes away whether or not the reply
            // parses. A null result throws at the MC06 test, and a reply with fewer than 14 fields
            // throws when an index past its end is read; both land in the catch.
            try {
                String[] bankDetails;
                // MC06 is handled as a timeout and reported as status "T"; it is still returned
                // with RESULT_OK, not as a cancellation.
                if (onPostResult.equalsIgnoreCase("MC06")) {
                    Intent intent = new Intent();
                    Bundle basket = new Bundle();
                    basket.putString("status", "T");
                    basket.putString("statusDesc", "TIMEOUT ERROR");
                    intent.putExtras(basket);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // The response is a pipe-separated list of fields
                    bankDetails = onPostResult.split("\\|", -1);
                    // With limit -1 trailing empty fields are kept, so a reply whose last fields
                    // are empty still fills every key. For example "R1|S|OK|L|a|b|c|d|e|f|g|h|i|"
                    // splits into 14 values and gives add10 an empty string; fields past index 13
                    // are ignored.
                    Intent returnIntent = new Intent();
                    Bundle bankBundle = new Bundle();
                    bankBundle.putString("pspRefNo", bankDetails[0]);
                    bankBundle.putString("status", bankDetails[1]);
                    bankBundle.putString("statusDesc", bankDetails[2]);
                    bankBundle.putString("bankDetails", bankDetails[3]);
                    bankBundle.putString("add1", bankDetails[4]);
                    bankBundle.putString("add2", bankDetails[5]);
                    bankBundle.putString("add3", bankDetails[6]);
                    bankBundle.putString("add4", bankDetails[7]);
                    bankBundle.putString("add5", bankDetails[8]);
                    bankBundle.putString("add6", bankDetails[9]);
                    bankBundle.putString("add7", bankDetails[10]);
                    bankBundle.putString("add8", bankDetails[11]);
                    bankBundle.putString("add9", bankDetails[12]);
                    bankBundle.putString("add10", bankDetails[13]);
                    returnIntent.putExtras(bankBundle);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Parsing failures reach here before setResult runs in the try, so this path sets
                // no result itself.
                UpiUtils.showDialogAndMaybeFinish(GetBankList.this, "Please Try after sometime", "", true);
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground and stores the container and spinner
            // in the activity fields that onPostExecute later uses.
            rootLayout = (RelativeLayout) findViewById(R.id.relative);
            progressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyle);
            // 100 by 100 pixels; rules 15 and 14 are RelativeLayout.CENTER_VERTICAL and
            // CENTER_HORIZONTAL, which centre the spinner in the container.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
            params.addRule(15);
            params.addRule(14);
            progressBar.setLayoutParams(params);
            progressBar.setLayoutParams((RelativeLayout.LayoutParams) progressBar.getLayoutParams());
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            rootLayout.addView(progressBar);
        }
    }
}
