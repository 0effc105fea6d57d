/*
 * Fetches the pending collect-request list for the InboxList activity in the background and hands
 * the outcome back as the activity's result. onPreExecute adds a centered spinner to the
 * activity's relative layout and stores it in the activity's layout and progressBar fields.
 * sendRequest runs on the worker thread: it builds a pipe-separated message from the first
 * PaymentRequest, encrypts it, posts it, and decrypts the reply. handleResult runs on the main
 * thread: it removes that same spinner and maps the reply to result extras. Every path sets
 * RESULT_OK and finishes the activity, so callers must read the "status" extra to learn the
 * outcome.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.ApiClient;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.CryptoHelper;
import com.pritafen.indussdk.utils.PaymentRequest;

import org.json.JSONObject;

public class InboxListTask extends AsyncTask<PaymentRequest, Void, String> {
    /**
     * Held for the whole run: used as a Context on the worker thread, and for its views and result
     * on the main thread.
     */
    final InboxList inboxList;

    public InboxListTask(InboxList inboxList) {
        this.inboxList = inboxList;
    }

    @Override
    protected String doInBackground(PaymentRequest... data) {
        // Only forwards to sendRequest, so whatever string sendRequest returns is what
        // onPostExecute receives.
        return sendRequest(data);
    }

    protected String sendRequest(PaymentRequest... data) {
        String response = "";

        ApiClient apiClient = null;
        CryptoHelper cryptoHelper = new CryptoHelper();
        // Only the first PaymentRequest is read. This access sits outside the try, so an empty
        // argument list throws instead of producing an empty response.
        PaymentRequest request = data[0];

        // pipe-separated request message, encrypted with the request's key
        StringBuilder dataLengthBuilder = null;
        dataLengthBuilder = new StringBuilder();
        // Fields are positional: pspId, pspRefNo, literal NA, saved SIM device id, location twice,
        // merchant key, local IP, device type, OS version, app name, then add1 to add10, for 21
        // fields. Every field is followed by a pipe, so the message has 21 pipes and ends with
        // one. A null getter value is appended as the text "null".
        dataLengthBuilder.append(request.getPspId()).append("|")
                .append(request.getPspRefNo()).append("|")
                .append("NA").append("|").
                append(AppUtils.getSavedSimDeviceId(inboxList))
                .append("|").append(AppConstants.location)
                .append("|").append(AppConstants.location)
                .append("|").append(AppConstants.merchantKey)
                .append("|").append(AppUtils.getLocalIpAddress(inboxList))
                .append("|").append(AppConstants.deviceType)
                .append("|").append(AppConstants.osVersion)
                .append("|").append(AppConstants.appName)
                .append("|").append(request.getAdd1())
                .append("|").append(request.getAdd2())
                .append("|").append(request.getAdd3())
                .append("|").append(request.getAdd4())
                .append("|").append(request.getAdd5())
                .append("|").append(request.getAdd6())
                .append("|").append(request.getAdd7())
                .append("|").append(request.getAdd8())
                .append("|").append(request.getAdd9())
                .append("|").append(request.getAdd10())
                .append("|");
        // Encryption happens before the try, so an exception thrown by encrypt is not turned into
        // an empty response.
        String requestJson = cryptoHelper.encrypt(dataLengthBuilder.toString(), request.getEncKey());

        try {
            JSONObject jsonObject = null;
            jsonObject = new JSONObject();
            // The body carries the ciphertext under "requestMsg" and the unencrypted PSP id under
            // "PSPId".
            jsonObject.put("requestMsg", requestJson);
            jsonObject.put("PSPId", request.getPspId());

            apiClient = new ApiClient(inboxList);
            response = apiClient.sendRequest(AppUtils.collectReqListUrl, "POST", jsonObject.toString());
            // The reply is trimmed and then decrypted with the same key used for the request. Any
            // exception from posting or decrypting makes the method return an empty string.
            response = cryptoHelper.decrypt(response.trim(), request.getEncKey());
        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }

        return response;
    }

    @Override
    protected void onPostExecute(String result) {

        handleResult(result);
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);

        // Depends on onPreExecute having stored layout and progressBar in the activity. Removal
        // comes before the try, so the spinner is cleared on every path, including the fallback.
        inboxList.layout.removeView(inboxList.progressBar);

        try {
            // The comparison ignores case, so "mc06" also takes the timeout branch. A null result
            // would throw here and land in the catch.
            if (result.equalsIgnoreCase("MC06")) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("status", "MC06");
                bundle.putString("statusDesc", "TIMEOUT ERROR");
                intent.putExtras(bundle);
                inboxList.setResult(Activity.RESULT_OK, intent);
                inboxList.finish();
            } else {
                // A reply of fewer than 15 entries makes the indexing below throw into the catch.
                // An empty result splits to one element and fails at index 1.
                String responseData[] = result.split("\\|", -1);
                Bundle bundle = new Bundle();
                Intent intent = new Intent();

                // The mapping is positional: 0 pspRefNo, 1 indusTxnId, 2 collectReqList, 3 status,
                // 4 statusDesc, 5 to 14 add1 to add10. Any fields past index 14 are ignored.
                bundle.putString("pspRefNo", responseData[0]);
                bundle.putString("indusTxnId", responseData[1]);
                bundle.putString("collectReqList", responseData[2]);
                bundle.putString("status", responseData[3]);
                bundle.putString("statusDesc", responseData[4]);

                bundle.putString("add1", responseData[5]);
                bundle.putString("add2", responseData[6]);
                bundle.putString("add3", responseData[7]);
                bundle.putString("add4", responseData[8]);
                bundle.putString("add5", responseData[9]);
                bundle.putString("add6", responseData[10]);
                bundle.putString("add7", responseData[11]);
                bundle.putString("add8", responseData[12]);
                bundle.putString("add9", responseData[13]);
                bundle.putString("add10", responseData[14]);

                intent.putExtras(bundle);
                inboxList.setResult(Activity.RESULT_OK, intent);
                inboxList.finish();
            }
        } catch (Exception e) {
            // Any exception, whether from a short reply or a null result, produces status "F" with
            // a generic description. The activity still returns RESULT_OK.
            e.printStackTrace();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("status", "F");
            bundle.putString("statusDesc", "Something went wrong");
            intent.putExtras(bundle);
            inboxList.setResult(Activity.RESULT_OK, intent);
            inboxList.finish();
        }


    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The layout is looked up on every run, so the activity's content view must already
        // contain R.id.relative.
        inboxList.layout = inboxList.findViewById(R.id.relative);
        // The spinner is 100 by 100 pixels and centered both vertically and horizontally.
        inboxList.progressBar = new ProgressBar(inboxList.getApplicationContext(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        inboxList.progressBar.setLayoutParams(params);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inboxList.progressBar.getLayoutParams();
        inboxList.progressBar.setLayoutParams(layoutParams);
        // SRC_IN replaces the drawable's color with color_progressbar while keeping its shape and
        // transparency.
        inboxList.progressBar.getIndeterminateDrawable().setColorFilter(inboxList.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
        // The bar is added only after it is fully configured. handleResult later removes this same
        // instance through the activity field.
        inboxList.layout.addView(inboxList.progressBar);
    }
}
