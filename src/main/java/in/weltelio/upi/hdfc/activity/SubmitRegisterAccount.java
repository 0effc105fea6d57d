/*
 * Reads registration details from the launching intent's extras into a RequestParams, adds device,
 * network and app values, and, when a connection is available, runs RegisterTask to send them
 * through PspRequestBuilder.buildSetDefaultAccountRequest off the main thread. RegisterTask shows
 * a centred spinner before it starts and removes it when the reply arrives. The reply then becomes
 * the activity's result: "MC06" maps to a timeout status, and any other reply is split on pipes
 * and copied key by key into the result bundle. The progressBar and layout fields are shared
 * between the task's callbacks, and a reply that cannot be parsed shows a retry dialog instead.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.PspRequestBuilder;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

public class SubmitRegisterAccount extends AppCompatActivity {
    /**
     * Set by RegisterTask.onPreExecute and read by onPostExecute, so both stay null until the task
     * has started.
     */
    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(in.weltelio.upi.hdfc.R.layout.acitivity_sdk_transparent);
        // The launching intent must carry extras, because each read below dereferences this bundle
        // without a null check.
        Bundle extras = getIntent().getExtras();

        RequestParams requestParams = new RequestParams();

        requestParams.pspRefNo = UpiUtils.nullToEmpty(extras.getString("pspRefNo"));
        requestParams.virtualAddress = UpiUtils.nullToEmpty(extras.getString("virtualAddress"));
        requestParams.regRefId = UpiUtils.nullToEmpty(extras.getString("regRefId"));
        requestParams.accountId = UpiUtils.nullToEmpty(extras.getString("accId"));
        requestParams.pspId = UpiUtils.nullToEmpty(extras.getString("pspId"));
        requestParams.encKey = UpiUtils.nullToEmpty(extras.getString("enckey"));
        requestParams.name = UpiUtils.nullToEmpty(extras.getString("name"));
        requestParams.mobileNo = UpiUtils.nullToEmpty(extras.getString("mobileNo"));
        requestParams.secretQuesId = UpiUtils.nullToEmpty(extras.getString("secQuestionId"));
        requestParams.secretAns = UpiUtils.nullToEmpty(extras.getString("secAnswer"));
        requestParams.gcmId = UpiUtils.nullToEmpty(extras.getString("gcmId"));
        // The caller's device and SIM values are handed to UpiUtils together with this activity as
        // the Context.
        requestParams.deviceId = UpiUtils.getDeviceIdOrFallback(this, extras.getString("deviceId"));
        requestParams.simId = UpiUtils.getSimSerialOrFallback(this, extras.getString("simId"));
        // Location, address, device type, OS version and merchant id come from static AppConstants
        // values, not from the caller.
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
        // add9 and add10 go through UpiUtils.orNa, which is a different helper from the
        // nullToEmpty used for add1 to add8.
        requestParams.add9 = UpiUtils.orNa(extras.getString("add9"));
        requestParams.add10 = UpiUtils.orNa(extras.getString("add10"));


        // Without a connection no task starts and no result is set here, so the caller's outcome
        // depends on the no-network dialog.
        if (UpiUtils.isNetworkConnected(this)) {
            RegisterTask asyncCl = new RegisterTask();
            asyncCl.execute(requestParams);
        } else {
            UpiUtils.showNoNetworkDialog(this, "Error");
        }

    }

    /**
     * The class is inner and non-static, so its callbacks can reach the activity's progressBar and
     * layout fields and call setResult and finish directly.
     */
    public final class RegisterTask extends AsyncTask<RequestParams, Void, String> {
        @Override
        protected final String doInBackground(RequestParams... requestParams) {


            // Runs off the main thread and uses only the first RequestParams. The returned string
            // is the raw reply that onPostExecute parses.
            return new PspRequestBuilder().buildSetDefaultAccountRequest(requestParams[0]);
        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
            // The spinner is removed before any parsing, so it disappears on the timeout, success
            // and failure paths alike.
            layout.removeView(progressBar);

            try {
                // "MC06" is matched case-insensitively and yields status "T" with "TIMEOUT ERROR".
                // It still returns RESULT_OK, so callers must read "status" to tell it apart. A
                // null result throws here and lands in the catch block.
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
                    // trailing empty fields, so "a|b||" yields four elements and empty add
                    // fields at the end still parse.
                    String[] split = result.split("\\|", -1);
                    // The reply must split into at least 17 fields. A 10-field reply, for example,
                    // throws ArrayIndexOutOfBoundsException at split[10], and the catch block
                    // turns that into the retry dialog.
                    String PspRefNo = split[0];
                    String RegRefNo = split[1];
                    String regStatus = split[2];
                    String regDate = split[3];
                    // Field 4 of the reply is never read; the virtual address is taken from field
                    // 5.
                    String virtualAdd = split[5];


                    String mobileNo = split[6];
                    String add1 = split[7];
                    String add2 = split[8];
                    String add3 = split[9];
                    String add4 = split[10];
                    String add5 = split[11];
                    String add6 = split[12];
                    String add7 = split[13];
                    String add8 = split[14];
                    String add9 = split[15];
                    String add10 = split[16];


                    Intent intent = new Intent();
                    Bundle resBundle = new Bundle();
                    resBundle.putString("pspRefNo", PspRefNo);

                    resBundle.putString("regRefId", RegRefNo);
                    resBundle.putString("status", regStatus);


                    resBundle.putString("statusDesc", regDate);
                    resBundle.putString("regDate", regDate);
                    resBundle.putString("virtualAddr", virtualAdd);

                    resBundle.putString("mobileNo", mobileNo);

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
                    // Both reply paths finish with RESULT_OK, and the bundle's "status" value
                    // carries the actual outcome.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during parsing ends here, including a null or short reply. This
                // block sets no result itself and passes true as the dialog helper's last
                // argument.
                UpiUtils.showDialogAndMaybeFinish(SubmitRegisterAccount.this, "Please Try after sometime", "", true);
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // The layout is looked up when the task starts rather than in onCreate, so the content
            // view must contain a RelativeLayout with id relative.
            layout = (RelativeLayout) findViewById(in.weltelio.upi.hdfc.R.id.relative);
            progressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyle);
            // The 100 by 100 size is in pixels, so the spinner's physical size changes with screen
            // density.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressBar.setLayoutParams(lp);
            progressBar.setLayoutParams((RelativeLayout.LayoutParams) progressBar.getLayoutParams());
            // SRC_IN keeps the drawable's shape and alpha but replaces its colour with
            // colorPrimary.
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(in.weltelio.upi.hdfc.R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            layout.addView(progressBar);
        }
    }

}
