/*
 * Runs the first half of setting an MPIN and then hands control to NPCILib for the second.
 * onCreate stores the keys it needs later in fields, builds a RequestParams from the extras and
 * device constants, and starts SetMpinTask if online. The task gets a reply from
 * PspRequestBuilder.buildChangePinRequest. A reply marked S is turned into a new RequestParams for
 * NPCILib and leaves the activity open, while any other reply is returned to the caller at once.
 * The static resumeFlag and NPCILib.active together decide in onResume when a return to this
 * screen counts as a user cancellation.
 */
package in.weltelio.upi.hdfc.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AesHexCipher;
import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.NPCILib;
import in.weltelio.upi.hdfc.utils.PspRequestBuilder;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

public class SetMpin extends AppCompatActivity {

    /**
     * pspId, encKey, deviceId, simId and refreshFlag are kept in fields because onPostExecute
     * copies them into the second RequestParams, which is rebuilt from the reply.
     */
    AesHexCipher cipher;
    Context context;
    ProgressBar progressBar;
    RelativeLayout container;

    String pspId;
    String encKey;
    String deviceId;
    String simId;
    String refreshFlag ;

    /**
     * Static, so it is shared by every instance. onCreate sets it to 1 so the first onResume after
     * creation only flips it to 0; only later resumes check for a cancellation.
     */
    public static String resumeFlag;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_sdk_transparent);
        // Each call passes the same value as both flags and mask, so those window bits are
        // switched on and no others are changed.
        getWindow().setFlags(32, 32);
        getWindow().setFlags(262144, 262144);
        context = this;
        cipher = new AesHexCipher();

        RequestParams params = new RequestParams();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // encKey is kept in a field as well as in params, because the second RequestParams built
        // after the reply needs it.
        if (UpiUtils.nullToEmpty(bundle.getString("enckey")) != null) {
            encKey = UpiUtils.nullToEmpty( bundle.getString("enckey"));
        }
        resumeFlag = "1";

        deviceId = UpiUtils.getDeviceIdOrFallback(this, bundle.getString("deviceId"));
        simId = UpiUtils.getSimSerialOrFallback(this, bundle.getString("simId"));
        refreshFlag = UpiUtils.nullToEmpty(bundle.getString("refreshFlag"));
        params.pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
        params.pspRefNo = UpiUtils.nullToEmpty(bundle.getString("pspRefNo"));
        // The extras lastSixDigitNo, expDate and accId are stored under the RequestParams keys
        // lastSixDigits, expDate and accountId.
        params.lastSixDigits = UpiUtils.nullToEmpty(bundle.getString("lastSixDigitNo"));
        params.expDate = UpiUtils.nullToEmpty(bundle.getString("expDate"));
        params.accountId = UpiUtils.nullToEmpty(bundle.getString("accId"));
        params.encKey = UpiUtils.nullToEmpty(bundle.getString("enckey"));
        params.deviceId = UpiUtils.getDeviceIdOrFallback(this, bundle.getString("deviceId"));
        params.simId = UpiUtils.getSimSerialOrFallback(this, bundle.getString("simId"));
        params.mobileNo = UpiUtils.nullToEmpty(bundle.getString("mobileNo"));
        // These fields come from AppConstants, the IP helper and this app's own package name, not
        // from the caller's extras.
        params.osVersion = AppConstants.osVersion;
        params.address = AppConstants.address;
        params.geoLocation = AppConstants.geoLocation;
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
        pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));

        if (UpiUtils.isNetworkConnected(this)) {
            new SetMpinTask().execute(params);
        } else {
            UpiUtils.showNoNetworkDialog(this, "Error");
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first one right after onCreate, which is why the
        // flag is needed to skip that first pass.
        if (resumeFlag.equalsIgnoreCase("1")) {
            resumeFlag = "0";
        } else if (resumeFlag.equalsIgnoreCase("0")) {
            // A later resume while NPCILib.active is still set is treated as the user backing out
            // of the NPCILib screen. The flag is cleared so the cancellation is reported only
            // once.
            if (NPCILib.active) {
                NPCILib.active = false;
                Intent returnIntent = new Intent();
                Bundle b = new Bundle();
                b.putString("status","MC07");
                b.putString("statusDesc","Cancelled by user");
                returnIntent.putExtras(b);
                // A cancellation is returned as RESULT_CANCELED with status MC07, unlike the
                // timeout and reply paths, which use RESULT_OK.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        }
        super.onResume();
    }


    public final class SetMpinTask extends AsyncTask<RequestParams, Void, String> {

        @Override
        protected final String doInBackground(RequestParams... requestParams) {
            new PspRequestBuilder();
            // The builder does the request work off the UI thread; its string reply is parsed in
            // onPostExecute.
            return PspRequestBuilder.buildChangePinRequest(requestParams[0]);
        }

        @Override
        protected final void onPostExecute(String response) {
            super.onPostExecute(response);
            container.removeView(progressBar);

            try {
                // MC06, in any letter case, is reported as status T with RESULT_OK and the
                // activity finishes.
                if (response.equalsIgnoreCase("MC06")) {
                    Intent returnIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("status","T");
                    bundle.putString("statusDesc","TIMEOUT ERROR");
                    returnIntent.putExtras(bundle);
                    setResult(RESULT_OK, returnIntent);
                    finish();

                } else {

                    // The limit -1 keeps trailing empty fields, so empty slots still count toward
                    // the index positions read below.
                    String[] apireq = response.split("\\|", -1);
                    // Index 13 decides the path. The S path reads up to index 14, so it needs at
                    // least 15 fields; a 14-field reply with S at index 13 passes this test, then
                    // throws at apireq[14] and lands in the catch.
                    if (apireq[13].equalsIgnoreCase("S")) {
                        RequestParams params = new RequestParams();

                        // S-reply layout: indexes 0 to 7 and 9 to 14 are copied here, and index 8
                        // is not read.
                        params.pspRefNo = apireq[0];
                        params.requestId = apireq[1];
                        params.bankId = apireq[2];
                        params.virtualAddress = apireq[3];
                        params.regId = apireq[4];
                        params.pspReqMsg = apireq[5];
                        params.config = apireq[6];
                        params.mobileNo = apireq[7];
                        params.bankName = apireq[9];
                        params.expiry = apireq[10];
                        params.account = apireq[11];
                        params.pinLength = apireq[12];
                        params.status = apireq[13];
                        params.statusDesc = apireq[14];
                        // Values saved from the launch extras are added, since the reply does not
                        // carry them.
                        params.pspId = pspId;
                        params.encKey = encKey;
                        params.deviceId = deviceId;
                        params.simId = simId;
                        params.refreshFlag = refreshFlag;

                        // For example, pinLength 4 and bankName X give "Set a 4 digit MPIN for
                        // your X account."
                        Toast.makeText(SetMpin.this,"Set a "+params.pinLength+" digit MPIN for your "+params.bankName+" account.",Toast.LENGTH_LONG).show();
                        // The activity is not finished on this path. Its result is set later,
                        // either by the onResume cancellation check or by code outside this class.
                        new NPCILib(SetMpin.this, "otpmpin", "setmpin", params);
                    }
                    else{
                        // A non-S reply uses a different layout, with status at index 2 and 14
                        // fields mapped to reqRegId, add1 to add10 and the rest; fewer than 14
                        // fields throws into the catch.
                        Intent returnIntent = new Intent();
                        Bundle b = new Bundle();
                        b.putString("pspRefNo",apireq[0]);
                        b.putString("reqRegId",apireq[1]);
                        b.putString("status",apireq[2]);
                        b.putString("statusDesc",apireq[3]);
                        b.putString("add1",apireq[4]);
                        b.putString("add2",apireq[5]);
                        b.putString("add3",apireq[6]);
                        b.putString("add4",apireq[7]);
                        b.putString("add5",apireq[8]);
                        b.putString("add6",apireq[9]);
                        b.putString("add7",apireq[10]);
                        b.putString("add8",apireq[11]);
                        b.putString("add9",apireq[12]);
                        b.putString("add10",apireq[13]);
                        returnIntent.putExtras(b);
                        setResult(RESULT_OK,returnIntent);
                        finish();

                    }


                }
            } catch (Exception e) {
                // Shows the retry dialog with true passed to the helper; unlike SecurityQuestion,
                // this catch does not call finish itself.
                e.printStackTrace();
                UpiUtils.showDialogAndMaybeFinish(SetMpin.this, "Please Try after sometime", "", true);}
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Same spinner as in SecurityQuestion: a 100 by 100 pixel indeterminate bar centred in
            // the relative container and tinted with colorPrimary.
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
