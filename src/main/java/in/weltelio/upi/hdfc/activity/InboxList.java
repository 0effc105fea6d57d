/*
 * Fetches a collect-request list for the caller and returns it as an activity result. onCreate
 * copies the extras into a RequestParams and starts InboxListTask when the network check passes,
 * and otherwise shows the no-network dialog. The task's static buildRequest joins pspId, pspRefNo,
 * virtualAddress and add1 to add10 with '|' and encrypts that with the enckey extra. It posts the
 * result as JSON to UpiUtils.collectListUrl and decrypts the reply. onPostExecute removes the
 * spinner added in onPreExecute and maps the reply onto named result extras. Sending failures come
 * back as an empty string, and parsing failures end in a retry dialog.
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
import in.weltelio.upi.hdfc.utils.HttpClient2;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

import org.json.JSONObject;

public class InboxList extends Activity {
    RelativeLayout rootLayout;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_sdk_transparent);
        // A launching intent without extras makes getExtras return null, and the next line would
        // then throw.
        Bundle extras = getIntent().getExtras();
        RequestParams requestParams = new RequestParams();
        requestParams.pspId = UpiUtils.nullToEmpty(extras.getString("pspId"));
        requestParams.pspRefNo = UpiUtils.nullToEmpty(extras.getString("pspRefNo"));
        requestParams.encKey = UpiUtils.nullToEmpty(extras.getString("enckey"));
        requestParams.virtualAddress = UpiUtils.nullToEmpty(extras.getString("virtualAddress"));
        requestParams.mobileNo = UpiUtils.nullToEmpty(extras.getString("mobileNo"));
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
            new InboxListTask().execute(new RequestParams[]{requestParams});
            return;
        }
        UpiUtils.showNoNetworkDialog(this, "Error");
    }

    public final class InboxListTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Casts the varargs array built in onCreate; buildRequest reads only its first
            // element.
            return buildRequest((RequestParams[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            String onPostResult = (String) result;
            super.onPostExecute(onPostResult);
            rootLayout.removeView(progressBar);
            // A failed request yields an empty string, which splits into one empty field, so
            // collList[1] throws and the catch shows the retry dialog; a null result also throws,
            // at the MC06 test, and lands there.
            try {
                String[] collList;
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
                    collList = onPostResult.split("\\|", -1);
                    // Reply layout: 0 pspRefNo, 1 status, 2 statusDesc, 3 collectReqList, 4 to 13
                    // add1 to add10, so at least 14 fields are required and extra ones are
                    // ignored. Limit -1 keeps trailing empty fields in the count, so "P|S|OK|L"
                    // followed by ten more pipes gives 14 fields, the last ten empty.
                    Intent intent = new Intent();
                    Bundle basket = new Bundle();
                    basket.putString("pspRefNo", collList[0]);
                    basket.putString("status", collList[1]);
                    basket.putString("statusDesc", collList[2]);
                    basket.putString("collectReqList", collList[3]);
                    basket.putString("add1", collList[4]);
                    basket.putString("add2", collList[5]);
                    basket.putString("add3", collList[6]);
                    basket.putString("add4", collList[7]);
                    basket.putString("add5", collList[8]);
                    basket.putString("add6", collList[9]);
                    basket.putString("add7", collList[10]);
                    basket.putString("add8", collList[11]);
                    basket.putString("add9", collList[12]);
                    basket.putString("add10", collList[13]);
                    intent.putExtras(basket);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                UpiUtils.showDialogAndMaybeFinish(InboxList.this, "Please Try after sometime", "", true);
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Sets the container and spinner fields on the main thread before the request; rules
            // 15 and 14 are RelativeLayout.CENTER_VERTICAL and CENTER_HORIZONTAL.
            rootLayout = (RelativeLayout) findViewById(R.id.relative);
            progressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyle);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
            params.addRule(15);
            params.addRule(14);
            progressBar.setLayoutParams(params);
            progressBar.setLayoutParams((RelativeLayout.LayoutParams) progressBar.getLayoutParams());
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            rootLayout.addView(progressBar);
        }

        /**
         * Static, so it uses no activity state and takes everything, the key included, from the
         * RequestParams passed in; it returns the decrypted reply, or an empty string on failure.
         */
        private static String buildRequest(RequestParams... params) {
            RequestParams collectListParams = params[0];
            String decoded;
            String response = "";
            AesHexCipher aesCrpto = new AesHexCipher();
            StringBuilder stringBuilder = new StringBuilder();
            // 13 values joined by '|' with no trailing separator: pspId, pspRefNo, virtualAddress,
            // then add1 to add10; this order is the request layout and must be kept.
            stringBuilder.append(collectListParams.pspId).append("|");
            stringBuilder.append(collectListParams.pspRefNo).append("|");
            stringBuilder.append(collectListParams.virtualAddress).append("|");
            stringBuilder.append(collectListParams.add1).append("|");
            stringBuilder.append(collectListParams.add2).append("|");
            stringBuilder.append(collectListParams.add3).append("|");
            stringBuilder.append(collectListParams.add4).append("|");
            stringBuilder.append(collectListParams.add5).append("|");
            stringBuilder.append(collectListParams.add6).append("|");
            stringBuilder.append(collectListParams.add7).append("|");
            stringBuilder.append(collectListParams.add8).append("|");
            stringBuilder.append(collectListParams.add9).append("|");
            stringBuilder.append(collectListParams.add10);
            // Encryption runs outside the try, so an exception here is not converted to an empty
            // result.
            String encryptedRequest = aesCrpto.encryptToHex(stringBuilder.toString(), collectListParams.encKey);
            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("requestMsg", encryptedRequest);
                jsonRequest.put("pspId", collectListParams.pspId);
                new StringBuilder().append(jsonRequest.toString());
                // The reply is trimmed before hex decoding and is decrypted with the same enckey
                // used for the request.
                decoded = aesCrpto.decryptFromHex(new HttpClient2().post(UpiUtils.collectListUrl, "POST", jsonRequest.toString()).trim(), collectListParams.encKey);
                new StringBuilder().append(decoded);
                response = decoded;
            } catch (Exception e) {
                e.printStackTrace();
                // response is assigned only as the last step of the try, so after any earlier
                // exception it still holds the empty string, and that is what gets returned.
                decoded = response;
            }
            return decoded;
        }
    }
}
