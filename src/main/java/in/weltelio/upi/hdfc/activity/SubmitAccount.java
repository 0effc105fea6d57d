/*
 * Sends one account request through PspRequestBuilder.buildUnsetDefaultAccountRequest and returns
 * the parsed reply to the calling activity. onCreate fills a RequestParams from the launch extras,
 * AppConstants and device helpers, then starts SubmitAccountTask if the device is online. The task
 * shows a centred spinner, runs the builder off the UI thread, and in onPostExecute removes the
 * spinner and maps the pipe-separated reply into result extras before finishing. The progressBar
 * and container fields pass from onPreExecute to onPostExecute.
 */
package in.weltelio.upi.hdfc.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.PspRequestBuilder;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

public class SubmitAccount extends AppCompatActivity {

    ProgressBar progressBar;
    RelativeLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_sdk_transparent);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Unlike the other two flows, this request also carries virtualAddress, name and regReqId
        // from the extras.
        RequestParams params = new RequestParams();
        params.pspRefNo = UpiUtils.nullToEmpty(bundle.getString("pspRefNo"));
        params.virtualAddress = UpiUtils.nullToEmpty(bundle.getString("virtualAddress"));
        params.mobileNo = UpiUtils.nullToEmpty(bundle.getString("mobileNo"));
        params.name = UpiUtils.nullToEmpty(bundle.getString("name"));
        params.regReqId = UpiUtils.nullToEmpty(bundle.getString("regReqId"));
        params.accountId = UpiUtils.nullToEmpty(bundle.getString("accId"));
        params.pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
        params.encKey = UpiUtils.nullToEmpty(bundle.getString("enckey"));
        // deviceId and simId are chosen by UpiUtils helpers that receive both the activity and the
        // passed extra.
        params.deviceId = UpiUtils.getDeviceIdOrFallback(this, bundle.getString("deviceId"));

        params.simId = UpiUtils.getSimSerialOrFallback(this, bundle.getString("simId"));
        params.geoLocation = AppConstants.geoLocation;
        params.address = AppConstants.address;
        params.ipAddress = UpiUtils.getIpAddress2(this);
        params.deviceType = AppConstants.deviceType;
        params.osVersion = AppConstants.osVersion;
        params.packageName = getPackageName();
        params.merchantId = AppConstants.merchantId;
        params.add1 = UpiUtils.nullToEmpty(bundle.getString("add1"));
        params.add2 = UpiUtils.nullToEmpty(bundle.getString("add2"));
        params.add3 = UpiUtils.nullToEmpty(bundle.getString("add3"));
        params.add4 = UpiUtils.nullToEmpty(bundle.getString("add4"));
        params.add5 = UpiUtils.nullToEmpty(bundle.getString("add5"));
        params.add6 = UpiUtils.nullToEmpty(bundle.getString("add6"));
        params.add7 = UpiUtils.nullToEmpty(bundle.getString("add7"));
        params.add8 = UpiUtils.nullToEmpty(bundle.getString("add8"));
        // add9 and add10 go through orNa rather than nullToEmpty, so a missing value there is
        // filled by a different helper.
        params.add9 = UpiUtils.orNa(bundle.getString("add9"));
        params.add10 = UpiUtils.orNa(bundle.getString("add10"));

        // Offline, a dialog is shown and the task never runs, so no result is set here.
        if (UpiUtils.isNetworkConnected(this)) {
            new SubmitAccountTask().execute( params);
        } else {
            UpiUtils.showNoNetworkDialog(this, "Error");
        }
    }


    public final class SubmitAccountTask extends AsyncTask<RequestParams, Void, String> {

        @Override
        protected final String doInBackground(RequestParams... requestParams) {
            new PspRequestBuilder();
            // The builder's string reply is handed to onPostExecute unchanged.
            return PspRequestBuilder.buildUnsetDefaultAccountRequest(requestParams[0]);
        }

        @Override
        protected final void onPostExecute(String response) {
            super.onPostExecute(response);
            container.removeView(progressBar);

            try {

                // MC06, in any letter case, becomes status T with RESULT_OK, like the other two
                // flows.
                if (response.equalsIgnoreCase("MC06")) {
                    Intent returnIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("status","T");
                    bundle.putString("statusDesc","TIMEOUT ERROR");
                    returnIntent.putExtras(bundle);
                    setResult(RESULT_OK, returnIntent);
                    finish();

                } else {
                    // This reply has 13 fields: pspRefId, status, statusDesc, then add1 to add10.
                    // The limit -1 keeps trailing empty slots, so 12 pipes are enough, while fewer
                    // fields throw at the first missing index.
                    String[] apireq = response.split("\\|", -1);
                    Intent returnIntent = new Intent();
                    Bundle b = new Bundle();
                    // The reference is returned under the key pspRefId, not pspRefNo or refNo as
                    // in the other flows.
                    b.putString("pspRefId",apireq[0]);
                    b.putString("status" , apireq[1]);
                    b.putString("statusDesc",apireq[2]);
                    b.putString("add1", apireq[3]);
                    b.putString("add2", apireq[4]);
                    b.putString("add3", apireq[5]);
                    b.putString("add4", apireq[6]);
                    b.putString("add5", apireq[7]);
                    b.putString("add6", apireq[8]);
                    b.putString("add7", apireq[9]);
                    b.putString("add8", apireq[10]);
                    b.putString("add9", apireq[11]);
                    b.putString("add10", apireq[12]);
                    returnIntent.putExtras(b);
                    setResult(RESULT_OK,returnIntent);
                    finish();
                }
            } catch (Exception e) {
                // Any parse or mapping failure shows the retry dialog with true passed to the
                // helper; this catch does not call finish itself.
                e.printStackTrace();
                UpiUtils.showDialogAndMaybeFinish(SubmitAccount.this, "Please Try after sometime", "", true);

            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // The spinner is built and placed in the same way as in SecurityQuestion: 100 by 100
            // pixels, centred in the relative container and tinted with colorPrimary.
            container = (RelativeLayout) findViewById(R.id.relative);
            progressBar = new ProgressBar(getApplicationContext(), null,
                    android.R.attr.progressBarStyle);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    100, 100);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressBar.setLayoutParams(params);
            progressBar.setLayoutParams(
                    (RelativeLayout.LayoutParams) progressBar
                            .getLayoutParams());
            progressBar.getIndeterminateDrawable().setColorFilter(
                    getResources().getColor(R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN);
            container.addView(progressBar);
        }
    }

}
