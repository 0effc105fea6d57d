/*
 * Fetches the VPA list for the GetVPA activity on a background thread and returns the result to
 * that activity. A centred spinner is added to R.id.relative before the call. postRequest encrypts
 * a pipe-joined request and posts it to AppUtils.vpaListUrl. handleResult splits the decrypted
 * reply into extras and finishes the activity. The task follows the same spinner, encryption and
 * reply layout as the add-VPA task; its request carries the update type where that one carries the
 * virtual address.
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
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.CryptoHelper;
import com.pritafen.indussdk.utils.PaymentRequest;

import org.json.JSONObject;

public class GetVpaTask extends AsyncTask {
    /**
     * Assigned in onPreExecute and read in handleResult, so they are only valid after the
     * pre-execute step.
     */
    ProgressBar progressBar;
    RelativeLayout layout;
    final GetVPA vpaActivity;

    public GetVpaTask(GetVPA activity) {
        this.vpaActivity = activity;
    }

    /**
     * Only the first request is read. Device identifiers come from the activity at call time.
     * Exceptions after encryption are caught and leave result as "", which later becomes status F.
     */
    protected String postRequest(PaymentRequest... params) {
        String result = "";
        CryptoHelper helper = new CryptoHelper();

        PaymentRequest request = params[0];
        // pipe-delimited request, encrypted with the caller's key
        String request_detail = request.getApp() + "|" + request.getAppVersion()
                + "|" + request.getPspId() + "|" + request.getPspRefNo() +
                "|" + request.getAccId() + "|" + request.getAppType() +
                "|" + request.getDeviceId() + "|" + request.getSource() +
                "|" + request.getOs() + "|" + request.getIp() +
                "|" + AppUtils.getMacAddress2(vpaActivity) + "|" + AppUtils.getBluetoothAddress(vpaActivity) + "|" + AppUtils.getAndroidId(vpaActivity) + "|" + AppUtils.getSimIccId(vpaActivity)
                + "|" + request.getMobileNo() + "|" + request.getUpdateType() + "|" + request.getSecAns() + "|" +
                request.getAdd1() + "|" + request.getAdd2() + "|" + request.getAdd3() + "|" + request.getAdd4() + "|" +
                request.getAdd5() + "|" + request.getAdd6() + "|" + request.getAdd7();

        String encrytedString = helper.encrypt(request_detail, request.getEncKey());
        String url = AppUtils.vpaListUrl;
        try {

            JSONObject jPostParam = new JSONObject();
            // Only requestMsg is encrypted; PSPId travels in plain form beside it.
            jPostParam.put("requestMsg", encrytedString);
            jPostParam.put("PSPId", request.getPspId());
            ApiClient httpClient = new ApiClient(vpaActivity);
            String apiResponse = httpClient.sendRequest(url, "POST", jPostParam.toString());

            // Trimming removes whitespace around the server reply before it is decrypted with the
            // same key.
            result = helper.decrypt(apiResponse.trim(), request.getEncKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reply positions 0 to 3 give pspRefNo, status, statusDesc and vpaList, and 4 to 13 give add1
     * to add10. With the -1 limit, trailing empty fields are kept, so "R|S|D|L" followed by ten
     * pipes still yields 14 slots. A reply with fewer than 14 fields throws and falls into the
     * failure branch.
     */
    protected void handleResult(String result) {
        super.onPostExecute(result);
        layout.removeView(progressBar);
        try {

            // The reply must hold at least 14 pipe-separated fields. An empty reply splits into
            // one element, so resultData[1] throws and the catch block reports failure.
            String[] resultData = result.split("\\|", -1);

            Intent data = new Intent();
            Bundle bundle = new Bundle();

            bundle.putString("pspRefNo", resultData[0]);
            bundle.putString("status", resultData[1]);
            bundle.putString("statusDesc", resultData[2]);
            bundle.putString("vpaList", resultData[3]);
            bundle.putString("add1", resultData[4]);
            bundle.putString("add2", resultData[5]);
            bundle.putString("add3", resultData[6]);
            bundle.putString("add4", resultData[7]);
            bundle.putString("add5", resultData[8]);
            bundle.putString("add6", resultData[9]);
            bundle.putString("add7", resultData[10]);
            bundle.putString("add8", resultData[11]);
            bundle.putString("add9", resultData[12]);
            bundle.putString("add10", resultData[13]);


            data.putExtras(bundle);

            // The success path uses RESULT_OK, and so does the failure path below.
            vpaActivity.setResult(Activity.RESULT_OK, data);
            vpaActivity.finish();
        } catch (Exception e) {
            e.printStackTrace();
            // Failure returns only status F and a fixed message; pspRefNo and the list are absent.
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("status", "F");
            bundle.putString("statusDesc", "Something went wrong");
            data.putExtras(bundle);

            vpaActivity.setResult(Activity.RESULT_OK, data);
            vpaActivity.finish();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The argument is cast to PaymentRequest because the task is declared with raw types.
        return postRequest((PaymentRequest) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        layout = vpaActivity.findViewById(R.id.relative);
        // The spinner is a fixed 100 by 100 pixels and centred in the layout. Its drawable is
        // tinted to the accent colour with SRC_IN.
        progressBar = new ProgressBar(vpaActivity.getApplicationContext(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressBar.setLayoutParams(params);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        progressBar.setLayoutParams(lp);
        progressBar.getIndeterminateDrawable().setColorFilter(vpaActivity.getResources().getColor(R.color.colorAccent),
                android.graphics.PorterDuff.Mode.SRC_IN);
        layout.addView(progressBar);
    }


}
