/*
 * Fetches an account list for the caller and returns it as an activity result. onCreate gathers
 * extras, AppConstants values, the IP address and the package name into one RequestParams, and
 * starts AccountListTask only when the network check passes. On the worker thread buildRequest
 * joins 23 values with '|', encrypts the string with the caller's key, posts it as JSON to
 * UpiUtils.accountListUrl and decrypts the reply with the same key. onPostExecute then drops the
 * spinner and unpacks the reply into result extras with RESULT_OK, or shows a retry dialog if
 * parsing fails.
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

public class GetListAccount extends Activity {
    RelativeLayout rootLayout;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_sdk_transparent);
        RequestParams requestParams = new RequestParams();
        // getExtras is null for an intent with no extras, and the getString calls would then
        // throw, so a bundle must always be supplied.
        Bundle extras = getIntent().getExtras();
        requestParams.pspId = UpiUtils.nullToEmpty(extras.getString("pspId"));
        requestParams.pspRefNo = UpiUtils.nullToEmpty(extras.getString("pspRefNo"));
        requestParams.virtualAddress = UpiUtils.nullToEmpty(extras.getString("virtualAddress"));
        requestParams.mobileNo = UpiUtils.nullToEmpty(extras.getString("mobileNo"));
        requestParams.deviceId = UpiUtils.getDeviceIdOrFallback(this, extras.getString("deviceId"));
        requestParams.simId = UpiUtils.getSimSerialOrFallback(this, extras.getString("simId"));
        requestParams.osVersion = AppConstants.osVersion;
        requestParams.address = AppConstants.address;
        requestParams.geoLocation = AppConstants.geoLocation;
        // This value is stored, but buildRequest computes the IP address again from the
        // application context when it builds the request string.
        requestParams.ipAddress = UpiUtils.getIpAddress2(this);
        requestParams.deviceType = AppConstants.deviceType;
        requestParams.packageName = getPackageName();
        requestParams.merchantId = AppConstants.merchantId;
        requestParams.encKey = UpiUtils.nullToEmpty(extras.getString("enckey"));
        requestParams.accReqType = UpiUtils.nullToEmpty(extras.getString("accReqType"));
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
            new AccountListTask().execute(new RequestParams[]{requestParams});
            return;
        }
        // No task is started on this path and this method sets no result.
        UpiUtils.showNoNetworkDialog(this, "");
    }

    public final class AccountListTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // The cast needs the array built in onCreate; buildRequest uses only its first element
            // and returns an empty string when the post, trim or decryption fails.
            return buildRequest((RequestParams[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            String onPostResult = (String) result;
            super.onPostExecute(onPostResult);
            rootLayout.removeView(progressBar);
            // An empty result from a failed request is not MC06 and splits into a single empty
            // field, so reading index 1 throws and the catch shows the retry dialog; a null result
            // also throws, at the MC06 test.
            try {
                String[] accountList;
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
                    accountList = onPostResult.split("\\|", -1);
                    // Reply layout read here: 0 pspRefNo, 1 accList, 2 status, 3 statusDesc, 4
                    // indusTxnId, 5 to 13 add1 to add9. At least 14 fields are needed, and limit
                    // -1 keeps trailing empty ones so empty add fields still count.
                    Intent returnIntent = new Intent();
                    Bundle bankBundle = new Bundle();
                    bankBundle.putString("pspRefNo", accountList[0]);
                    bankBundle.putString("accList", accountList[1]);
                    bankBundle.putString("status", accountList[2]);
                    bankBundle.putString("statusDesc", accountList[3]);
                    bankBundle.putString("indusTxnId", accountList[4]);
                    bankBundle.putString("add1", accountList[5]);
                    bankBundle.putString("add2", accountList[6]);
                    bankBundle.putString("add3", accountList[7]);
                    bankBundle.putString("add4", accountList[8]);
                    bankBundle.putString("add5", accountList[9]);
                    bankBundle.putString("add6", accountList[10]);
                    bankBundle.putString("add7", accountList[11]);
                    bankBundle.putString("add8", accountList[12]);
                    bankBundle.putString("add9", accountList[13]);
                    returnIntent.putExtras(bankBundle);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                UpiUtils.showDialogAndMaybeFinish(GetListAccount.this, "Please Try after sometime", "", true);
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request and sets the fields onPostExecute depends
            // on; rules 15 and 14 are CENTER_VERTICAL and CENTER_HORIZONTAL, so the 100-pixel
            // spinner sits in the middle of the container.
            rootLayout = (RelativeLayout) findViewById(R.id.relative);
            progressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyle);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
            params.addRule(15);
            params.addRule(14);
            progressBar.setLayoutParams(params);
            progressBar.setLayoutParams((RelativeLayout.LayoutParams) progressBar.getLayoutParams());
            // SRC_IN keeps the drawable's shape and alpha but paints it in colorPrimary.
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            rootLayout.addView(progressBar);
        }

        /**
         * Builds, encrypts, sends and decrypts one account-list request on the worker thread; the
         * result is the decrypted reply, or an empty string if anything in the try fails.
         */
        private String buildRequest(RequestParams... params) {
            StringBuilder stringBuilder = new StringBuilder();
            String encryptedString = "";
            AesHexCipher aesHelper = new AesHexCipher();
            RequestParams requestParams = params[0];
            // Field order defines the request layout: pspId, pspRefNo, virtualAddress, deviceId,
            // mobileNo, simId, geoLocation, address, IP, osVersion, deviceType, packageName,
            // merchantId, then add1 to add10. That is 23 values with 22 separators and none after
            // the last, so reordering or dropping one shifts every later field.
            stringBuilder.append(requestParams.pspId).append("|");
            stringBuilder.append(requestParams.pspRefNo).append("|");
            stringBuilder.append(requestParams.virtualAddress).append("|");
            stringBuilder.append(requestParams.deviceId).append("|");
            stringBuilder.append(requestParams.mobileNo).append("|");
            stringBuilder.append(requestParams.simId).append("|");
            stringBuilder.append(requestParams.geoLocation).append("|");
            stringBuilder.append(requestParams.address).append("|");
            stringBuilder.append(UpiUtils.getIpAddress2(getApplicationContext())).append("|");
            stringBuilder.append(requestParams.osVersion).append("|");
            stringBuilder.append(requestParams.deviceType).append("|");
            stringBuilder.append(requestParams.packageName).append("|");
            stringBuilder.append(requestParams.merchantId).append("|");
            stringBuilder.append(requestParams.add1).append("|");
            stringBuilder.append(requestParams.add2).append("|");
            stringBuilder.append(requestParams.add3).append("|");
            stringBuilder.append(requestParams.add4).append("|");
            stringBuilder.append(requestParams.add5).append("|");
            stringBuilder.append(requestParams.add6).append("|");
            stringBuilder.append(requestParams.add7).append("|");
            stringBuilder.append(requestParams.add8).append("|");
            stringBuilder.append(requestParams.add9).append("|");
            stringBuilder.append(requestParams.add10);
            // Encryption sits outside the try, so an exception from it is not turned into an empty
            // result.
            String encryptedRequest = aesHelper.encryptToHex(stringBuilder.toString(), requestParams.encKey);
            try {
                JSONObject jsonRequest = new JSONObject();
                // pspId travels unencrypted beside the hex ciphertext held in requestMsg.
                jsonRequest.put("requestMsg", encryptedRequest);
                jsonRequest.put("pspId", requestParams.pspId);
                jsonRequest.toString();
                // The reply is trimmed before hex decoding so surrounding whitespace or a trailing
                // newline does not reach decryptFromHex, and it is decrypted with the same key
                // that encrypted the request.
                encryptedString = aesHelper.decryptFromHex(new HttpClient2().post(UpiUtils.accountListUrl, "POST", jsonRequest.toString()).trim(), requestParams.encKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stays the initial empty string when the post, trim or decryption throws.
            return encryptedString;
        }
    }
}
