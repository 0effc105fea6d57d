/*
 * Sends a virtual-address request built from the caller's extras and returns the reply fields to
 * the caller as result extras. onCreate gathers the extras plus device and app details into one
 * RequestParams and starts VirtualAddressTask when the network check passes. The task shows a
 * spinner and passes params to PspRequestBuilder.buildCredentialRequest off the UI thread. It then
 * maps the returned pipe-delimited string onto named extras and finishes. The spinner fields link
 * onPreExecute to onPostExecute, and an exactly empty reply gets the retry dialog instead of a
 * result.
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

public class CheckVirtualAddress extends AppCompatActivity  {

    /**
     * Assigned only in onPreExecute, so both stay null until a task starts.
     */
    RelativeLayout container;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_sdk_transparent);

        Intent intent = getIntent();
        // The intent must carry extras; a null bundle makes the first getString throw
        // NullPointerException.
        Bundle bundle = intent.getExtras();


        RequestParams params = new RequestParams();
        params.pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
        params.encKey = UpiUtils.nullToEmpty(bundle.getString("enckey"));
        params.pspRefNo = UpiUtils.nullToEmpty(bundle.getString("pspRefNo"));
        params.virtualAddress = UpiUtils.nullToEmpty(bundle.getString("virtualAddress"));
        // The key must be spelled "vAReqtype" exactly, since bundle lookups are case-sensitive.
        params.vaReqType = UpiUtils.nullToEmpty(bundle.getString("vAReqtype"));
        params.name = UpiUtils.nullToEmpty(bundle.getString("name"));
        params.mobileNo = UpiUtils.nullToEmpty(bundle.getString("mobileNo"));
        params.deviceId = UpiUtils.getDeviceIdOrFallback(this, bundle.getString("deviceId"));
        params.simId = UpiUtils.getSimSerialOrFallback(this, bundle.getString("simId"));
        // Unlike CheckDevicePSP, device and app details are copied into params here, so the
        // builder gets everything through its single RequestParams argument.
        params.osVersion = AppConstants.osVersion;
        params.address = AppConstants.address;
        params.geoLocation = AppConstants.geoLocation;
        // The IP address is read once, in onCreate, not at the moment the request is sent.
        params.ipAddress = UpiUtils.getIpAddress2(this);
        params.deviceType = AppConstants.deviceType;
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
        params.add9 = UpiUtils.orNa(bundle.getString("add9"));
        params.add10 = UpiUtils.orNa(bundle.getString("add10"));

        // With no connection no task starts and no result intent is set here.
        if (UpiUtils.isNetworkConnected(this)) {
            new VirtualAddressTask().execute(new RequestParams[]{params});
        } else {
            UpiUtils.showNoNetworkDialog(this, "Error");
        }
    }

    public final class VirtualAddressTask extends AsyncTask<RequestParams, Void, String> {

        @Override
        protected final String doInBackground(RequestParams... params) {
            // Runs on a background thread; whatever string the builder returns, empty included,
            // goes unchanged to onPostExecute.
            return PspRequestBuilder.buildCredentialRequest(params[0]);
        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The spinner is detached first, so it disappears on every branch including the
                // dialog paths.
                container.removeView(progressBar);
                // MC06: the request timed out
                if (result.equalsIgnoreCase("MC06")) {
                    // A timeout still returns RESULT_OK, marked by status T and a fixed
                    // description.
                    Intent returnIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("status", "T");
                    bundle.putString("statusDesc", "TIMEOUT ERROR");
                    returnIntent.putExtras(bundle);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }else if (!result.equals("")) {
                    // A non-empty reply still needs at least 15 pipe-separated fields; fewer
                    // throws and reaches the catch block.
                    String[] respData = result.split("\\|", -1);
                    // Example: a 15-field reply "R1|x@y|A***|S|OK|..." puts R1 in pspRefNo, x@y in
                    // virtualAddress, A*** in maskName and S in status; anything beyond index 14
                    // is ignored.
                    Intent returnIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("pspRefNo", respData[0]);
                    bundle.putString("virtualAddress", respData[1]);
                    bundle.putString("maskName", respData[2]);
                    bundle.putString("status", respData[3]);
                    bundle.putString("statusDesc", respData[4]);
                    bundle.putString("add1", respData[5]);
                    bundle.putString("add2", respData[6]);
                    bundle.putString("add3", respData[7]);
                    bundle.putString("add4", respData[8]);
                    bundle.putString("add5", respData[9]);
                    bundle.putString("add6", respData[10]);
                    bundle.putString("add7", respData[11]);
                    bundle.putString("add8", respData[12]);
                    bundle.putString("add9", respData[13]);
                    bundle.putString("add10", respData[14]);
                    returnIntent.putExtras(bundle);
                    // RESULT_OK covers both timeout and normal replies, so callers separate them
                    // by the status extra.
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    // Reached only for an exactly empty reply; setResult is never called on this
                    // path.
                    UpiUtils.showDialogAndMaybeFinish(CheckVirtualAddress.this, "Please Try after sometime", "", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Parsing failures and a null result, which throws on equalsIgnoreCase, end here
                // with the same dialog as an empty reply.
                UpiUtils.showDialogAndMaybeFinish(CheckVirtualAddress.this, "Please Try after sometime", "", true);
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // R.id.relative must exist in the layout set in onCreate, or the cast target is null
            // and addView throws.
            container = (RelativeLayout) findViewById(R.id.relative);
            progressBar = new ProgressBar(getApplicationContext(), null,
                    android.R.attr.progressBarStyle);

            // The spinner is 100 by 100 pixels and centred horizontally and vertically.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100,100);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressBar.setLayoutParams(params);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            progressBar.setLayoutParams(lp);
            // SRC_IN tints the indeterminate drawable with colorPrimary while keeping its shape.
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            container.addView(progressBar);
        }
    }
}
