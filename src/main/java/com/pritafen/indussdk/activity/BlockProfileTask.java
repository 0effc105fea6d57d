/*
 * Sends a block-profile request in the background for the BlockProfile screen and returns the
 * server's reply to that screen's caller. onPreExecute stores a centred progress bar and the
 * relative layout in the screen's own fields. doInBackground passes the first PaymentRequest to
 * sendRequest, and onPostExecute hands the decrypted reply to showResult. showResult removes the
 * progress bar, copies the reply's fields into a result Intent and finishes the screen.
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

public class BlockProfileTask extends AsyncTask {
    final BlockProfile profile;

    public BlockProfileTask(final BlockProfile profile) {
        this.profile = profile;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return BlockProfileTask.this.sendRequest((PaymentRequest) objects[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The screen's layout and progressBar fields are set here and read in showResult, so they
        // hold whatever the most recent onPreExecute stored.
        profile.layout = (RelativeLayout) profile.findViewById(R.id.relative);
        profile.progressBar = new ProgressBar(profile.getApplicationContext(),null,android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100,100);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        profile.progressBar.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)profile.progressBar.getLayoutParams();
        profile.progressBar.setLayoutParams(layoutParams2);
        profile.progressBar.getIndeterminateDrawable().setColorFilter(profile.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN );
        profile.layout.addView(profile.progressBar);
    }

    /**
     * Runs on the background thread and returns the decrypted reply, or "" when building the JSON,
     * the POST or decryption throws.
     */
    protected String sendRequest(PaymentRequest... requests) {
        PaymentRequest request = requests[0];
        String str = "";
        CryptoHelper cryptoHelper = new CryptoHelper();
        // Pipe-delimited request payload, encrypted with the request's key before sending
        StringBuilder sb = new StringBuilder();
        // The payload has 22 positional fields. The caller supplies the PSP id, reference, profile
        // id, note and the ten add fields; device id, IP address and package name come from the
        // screen, and the rest comes from AppConstants. Reordering any field shifts every later
        // one.
        sb.append(request.getPspId());
        sb.append("|");
        sb.append(request.getRefNo());
        sb.append("|");
        sb.append(request.getProfileId());
        sb.append("|");
        sb.append(request.getTxnNote());
        sb.append("|");
        sb.append(AppUtils.getSavedSimDeviceId(profile));
        sb.append("|");
        sb.append(AppConstants.appVersion);
        sb.append("|");
        sb.append(AppConstants.osVersion);
        sb.append("|");
        sb.append(AppConstants.deviceType);
        sb.append("|");
        sb.append(AppUtils.getLocalIpAddress(profile));
        sb.append("|");
        sb.append(AppConstants.deviceModel);
        sb.append("|");
        sb.append(profile.getPackageName());
        sb.append("|");
        sb.append(AppConstants.merchantKey);
        sb.append("|");
        sb.append(request.getAdd1());
        sb.append("|");
        sb.append(request.getAdd2());
        sb.append("|");
        sb.append(request.getAdd3());
        sb.append("|");
        sb.append(request.getAdd4());
        sb.append("|");
        sb.append(request.getAdd5());
        sb.append("|");
        sb.append(request.getAdd6());
        sb.append("|");
        sb.append(request.getAdd7());
        sb.append("|");
        sb.append(request.getAdd8());
        sb.append("|");
        sb.append(request.getAdd9());
        sb.append("|");
        sb.append(request.getAdd10());
        String encryptedRequest = cryptoHelper.encrypt(sb.toString(), request.getEncKey());
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("requestMsg", encryptedRequest);
            requestJson.put("PSPId", request.getPspId());
            // The request is posted to blockProfileUrl as JSON, with the encrypted text under
            // requestMsg and the plain PSP id alongside. The trimmed reply is decrypted with the
            // same key.
            str = cryptoHelper.decrypt(new ApiClient(profile).sendRequest(AppUtils.blockProfileUrl, "POST", requestJson.toString()).trim(), request.getEncKey());
            return str;
        } catch (Exception e) {
            e.printStackTrace();
            return str;
        }
    }

    /**
     * Runs on the UI thread. Every path sets RESULT_OK and finishes the screen, so the outcome is
     * carried only in the extras.
     */
    protected void showResult(String s) {
        super.onPostExecute(s);
        try {
            profile.layout.removeView(profile.progressBar);
            // A reply equal to "MC06", ignoring case, is reported as a timeout.
            if (s.equalsIgnoreCase("MC06")) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("status", "MC06");
                bundle.putString("statusDesc", "TIMEOUT ERROR");

                intent.putExtras(bundle);
                profile.setResult(Activity.RESULT_OK, intent);
                profile.finish();
            }
            else {
                // Here the reference comes first and the PSP reference second, and the status is
                // passed through unchecked. Indexes up to 15 (add10) are read, so the reply needs
                // at least 16 fields; an empty or shorter reply throws into the catch.
                String[] splitResult = s.split("\\|", -1);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("pspRefNo",splitResult[1]);
                bundle.putString("refNo",splitResult[0]);
                bundle.putString("status",splitResult[2]);
                bundle.putString("statusDesc",splitResult[3]);
                bundle.putString("secQId",splitResult[4]);
                bundle.putString("quesName",splitResult[5]);
                bundle.putString("add1",splitResult[6]);
                bundle.putString("add2",splitResult[7]);
                bundle.putString("add3",splitResult[8]);
                bundle.putString("add4",splitResult[9]);
                bundle.putString("add5",splitResult[10]);
                bundle.putString("add6",splitResult[11]);
                bundle.putString("add7",splitResult[12]);
                bundle.putString("add8",splitResult[13]);
                bundle.putString("add9",splitResult[14]);
                bundle.putString("add10",splitResult[15]);
                intent.putExtras(bundle);
                profile.setResult(Activity.RESULT_OK, intent);
                profile.finish();
            }
        } catch (Exception e) {
            // Parsing failures become status F with a generic description.
            e.printStackTrace();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("status", "F");
            bundle.putString("statusDesc", "Something went wrong");
            intent.putExtras(bundle);
            profile.setResult(Activity.RESULT_OK, intent);
            profile.finish();

        }

    }

}
