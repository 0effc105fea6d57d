/*
 * Starts a payment for the caller in two stages. onCreate reads payment and device values from the
 * extras and AppConstants and keeps four of them in fields. It then runs PayTask, which shows a
 * "Please wait..." ProgressFragment and gets the reply from PspRequestBuilder.buildPayRequest off
 * the main thread. A pipe-separated reply with status "S" goes, with the kept fields, to a new
 * NPCILib for the "mpin" "pay" step while the activity stays open. Any other status, or a timeout,
 * is returned at once with RESULT_OK. The static resumeState and NPCILib.active flags let onResume
 * report a later return here as a cancellation.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import in.weltelio.upi.hdfc.ProgressFragment;
import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AesHexCipher;
import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.NPCILib;
import in.weltelio.upi.hdfc.utils.PspRequestBuilder;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

public class PayActivity extends AppCompatActivity {
    /**
     * Static, so every PayActivity instance shares it: onCreate sets "1", the first onResume turns
     * it to "0", and only the "0" state lets onResume report a cancellation.
     */
    public static String resumeState;
    /**
     * pspId, encKey, simId and refreshFlag are kept so the success branch of PayTask can add them
     * to the values parsed from the reply.
     */
    String refreshFlag;
    String pspId;
    String encKey;
    AesHexCipher cryptoHelper;
    String simId;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_sdk_transparent);
        // 32 is WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL and 262144 is
        // FLAG_WATCH_OUTSIDE_TOUCH, so touches outside this window pass to windows behind it and
        // the activity is told about outside touches.
        getWindow().setFlags(32, 32);
        getWindow().setFlags(262144, 262144);
        context = this;
        cryptoHelper = new AesHexCipher();
        Bundle extras = getIntent().getExtras();
        // encKey stays null when the extra is missing, unlike requestParams.encKey below, which
        // always goes through nullToEmpty; the success branch later copies this field, null
        // included.
        if (extras.getString("enckey") != null) {
            encKey = UpiUtils.nullToEmpty(extras.getString("enckey"));
        }
        resumeState = "1";
        pspId = UpiUtils.nullToEmpty(extras.getString("pspId"));
        simId = UpiUtils.getSimSerialOrFallback(this, extras.getString("simId"));
        refreshFlag = UpiUtils.nullToEmpty(extras.getString("refreshFlag"));
        RequestParams requestParams = new RequestParams();
        requestParams.pspId = UpiUtils.nullToEmpty(extras.getString("pspId"));
        requestParams.pspRefNo = UpiUtils.nullToEmpty(extras.getString("pspRefNo"));
        requestParams.payeeVA = UpiUtils.nullToEmpty(extras.getString("payeeVA"));
        requestParams.payerVA = UpiUtils.nullToEmpty(extras.getString("payerVA"));
        requestParams.payerMobNo = UpiUtils.nullToEmpty(extras.getString("payerMobNo"));
        requestParams.accountId = UpiUtils.nullToEmpty(extras.getString("accountId"));
        requestParams.amount = UpiUtils.nullToEmpty(extras.getString("amount"));
        requestParams.remarks = UpiUtils.nullToEmpty(extras.getString("remarks"));
        requestParams.encKey = UpiUtils.nullToEmpty(extras.getString("enckey"));
        requestParams.payeeVpaType = UpiUtils.nullToEmpty(extras.getString("payeeVPAType"));
        requestParams.accountNumber = UpiUtils.nullToEmpty(extras.getString("accountNumber"));
        requestParams.aadhar = UpiUtils.nullToEmpty(extras.getString("aadhar"));
        requestParams.mmid = UpiUtils.nullToEmpty(extras.getString("mmid"));
        requestParams.ifsc = UpiUtils.nullToEmpty(extras.getString("ifsc"));
        requestParams.iin = UpiUtils.nullToEmpty(extras.getString("iin"));
        // Both mobileNo and mobileNumber take the mobileNumber extra.
        requestParams.mobileNo = UpiUtils.nullToEmpty(extras.getString("mobileNumber"));
        requestParams.mobileNumber = UpiUtils.nullToEmpty(extras.getString("mobileNumber"));
        requestParams.payeeName = UpiUtils.nullToEmpty(extras.getString("payeeName"));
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
        if (UpiUtils.isNetworkConnected(this)) {
            new PayTask().execute(new RequestParams[]{requestParams});
        } else {
            UpiUtils.showNoNetworkDialog(this, "Error");
        }
    }

    @Override
    protected void onResume() {
        // The first resume after onCreate is skipped; a later one while the NPCI flow is flagged active counts as a cancellation
        if (resumeState.equalsIgnoreCase("1")) {
            resumeState = "0";
        } else {
            // Requires both the "0" state left by the first resume and NPCILib.active; the flag is
            // cleared here, so the same check fails on any further resume and the cancellation is
            // reported once.
            if (resumeState.equalsIgnoreCase("0") && NPCILib.active) {
                NPCILib.active = false;
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putString("status", "MC07");
                extras.putString("statusDesc", "Cancelled by user");
                intent.putExtras(extras);
                // MC07 is returned with RESULT_CANCELED, unlike the timeout and failure paths,
                // which use RESULT_OK.
                setResult(RESULT_CANCELED, intent);
                finish();
                // Fade animations replace the default transition; each finish call in this class
                // is followed by the same pair.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
        super.onResume();
    }

    public final class PayTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            RequestParams[] params2 = (RequestParams[]) params;
            new PspRequestBuilder();
            // Runs on the worker thread and returns the reply string that onPostExecute parses.
            return PspRequestBuilder.buildPayRequest(params2[0]);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            ProgressFragment progressFragment = new ProgressFragment();
            progressFragment.message = "Please wait...";
            // commitAllowingStateLoss lets the transaction go through even after the activity
            // state has been saved, where commit would throw; the fragment fills
            // R.id.progress_fragment_main.
            supportFragmentManager.beginTransaction().replace(R.id.progress_fragment_main, progressFragment).commitAllowingStateLoss();
        }

        @Override
        protected final void onPostExecute(Object result) {
            String onPostResult = (String) result;
            super.onPostExecute(onPostResult);
            // A null result throws at the MC06 test and, like an out-of-range index, lands in the
            // catch with the retry dialog.
            try {
                String[] payDetails;
                if (onPostResult.equalsIgnoreCase("MC06")) {
                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putString("status", "T");
                    extras.putString("statusDesc", "TIMEOUT ERROR");
                    intent.putExtras(extras);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    // The response is a pipe-separated list of fields
                    payDetails = onPostResult.split("\\|");
                    // split is called without a limit, so trailing empty fields are dropped; a
                    // 21-field reply ending in an empty statusDesc splits into only 20 values, and
                    // reading index 20 then throws into the catch. A field 19 of "S" leads to the
                    // PIN step, and any other value ends the activity here.
                    if (payDetails[19].equalsIgnoreCase("S")) {
                        // A fresh RequestParams holds only reply fields 0 to 20 plus the four
                        // values kept from onCreate; request values such as amount and remarks are
                        // not carried into it.
                        RequestParams requestParams = new RequestParams();
                        requestParams.pspRefNo = payDetails[0];
                        requestParams.txnId = payDetails[1];
                        requestParams.txnStatus = payDetails[2];
                        requestParams.bankName = payDetails[3];
                        requestParams.refId = payDetails[4];
                        requestParams.responseTime = payDetails[5];
                        requestParams.responseCode = payDetails[6];
                        requestParams.mobileNo = payDetails[7];
                        requestParams.deviceId = payDetails[8];
                        requestParams.packageName = payDetails[9];
                        requestParams.payerVA = payDetails[10];
                        requestParams.payeeVA = payDetails[11];
                        requestParams.payeeName = payDetails[12];
                        requestParams.vpaStatus = payDetails[13];
                        requestParams.pspRefId = payDetails[14];
                        requestParams.custRefNo = payDetails[15];
                        requestParams.accountNumber = payDetails[16];
                        requestParams.payeeCode = payDetails[17];
                        requestParams.errorCode = payDetails[18];
                        requestParams.status = payDetails[19];
                        requestParams.statusDesc = payDetails[20];
                        // simId, encKey, pspId and refreshFlag are not in the reply, so they come
                        // from the fields set in onCreate.
                        requestParams.simId = simId;
                        requestParams.encKey = encKey;
                        requestParams.pspId = pspId;
                        requestParams.refreshFlag = refreshFlag;
                        // No result is set and finish is not called on this branch, so the
                        // activity stays open; onResume returns MC07 if it resumes while
                        // NPCILib.active is true.
                        new NPCILib(PayActivity.this, "mpin", "pay", requestParams);
                    } else {
                        Intent intent = new Intent();
                        Bundle extras = new Bundle();
                        // On a non-"S" status, the caller gets fields 19 and 20, which the success
                        // branch stores as status and statusDesc, under the same keys.
                        extras.putString("status", payDetails[19]);
                        extras.putString("statusDesc", payDetails[20]);
                        intent.putExtras(extras);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Parsing failures reach here before any setResult in the try has run.
                UpiUtils.showDialogAndMaybeFinish(PayActivity.this, "Please Try after sometime", "", true);
            }
        }
    }
}
