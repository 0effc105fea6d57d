/*
 * Sends a profile update in the background for the UpdateProfile screen and returns the server's
 * reply to the screen's caller. onPreExecute puts a centred progress bar into the screen's
 * relativeLayout field. doInBackground sends the first PaymentRequest through sendRequest, which
 * encrypts a pipe-delimited payload, posts it and decrypts the reply. onPostExecute passes that
 * reply to showResult, which removes the progress bar, copies the reply's fields into a result
 * Intent and finishes the screen.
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

public class ProfileUpdateTask extends AsyncTask {
    final UpdateProfile profile;

    public ProfileUpdateTask(final UpdateProfile profile) {
        this.profile = profile;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return ProfileUpdateTask.this.sendRequest((PaymentRequest) objects[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // These are kept in the screen's fields so that showResult can remove the same progress
        // bar.
        profile.relativeLayout = (RelativeLayout) profile.findViewById(R.id.relative);
        profile.progressBar = new ProgressBar(profile.getApplicationContext(),null,android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100,100);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        profile.progressBar.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)profile.progressBar.getLayoutParams();
        profile.progressBar.setLayoutParams(layoutParams2);
        profile.progressBar.getIndeterminateDrawable().setColorFilter(profile.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN );
        profile.relativeLayout.addView(profile.progressBar);
    }

    /**
     * Background-thread step that returns the decrypted reply, or "" if building the JSON, the
     * POST or decryption throws.
     */
    protected String sendRequest(PaymentRequest... requests) {
        PaymentRequest request = requests[0];
        String str = "";
        CryptoHelper cryptoHelper = new CryptoHelper();
        // Pipe-delimited request payload, encrypted with the request's key before sending
        StringBuilder sb = new StringBuilder();
        // The payload has 28 positional fields. Caller data comes first (PSP id, PSP ref, mobile,
        // update type, security answer, virtual address), then device, app and location values,
        // then add1 to add10. osVersion appears twice, as the 9th and 18th fields, and both slots
        // count, so removing one shifts every later field.
        sb.append(request.getPspId());
        sb.append("|");
        sb.append(request.getPspRefNo());
        sb.append("|");
        sb.append(request.getMobileNo());
        sb.append("|");
        sb.append(request.getUpdateType());
        sb.append("|");
        sb.append(request.getSecAns());
        sb.append("|");
        sb.append(request.getVirtualAddress());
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
        sb.append(AppUtils.getSimIccId(profile));
        sb.append("|");
        sb.append(AppConstants.location);
        sb.append("|");
        sb.append(AppConstants.locationName);
        sb.append("|");
        sb.append(AppConstants.osVersion);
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
            // The request is posted to updateProfileUrl as JSON with requestMsg and PSPId, and the
            // trimmed reply is decrypted with the same key.
            str = cryptoHelper.decrypt(
                    new ApiClient(profile).sendRequest(AppUtils.updateProfileUrl, "POST", requestJson.toString()).trim(),
                    request.getEncKey());
            return str;
        } catch (Exception e) {
            e.printStackTrace();
            return str;
        }
    }

    /**
     * Runs on the UI thread. Every path sets RESULT_OK and finishes the screen.
     */
    protected void showResult(String s) {
        super.onPostExecute(s);
        // The progress bar is removed before the try, so it comes off even when the reply fails to
        // parse.
        profile.relativeLayout.removeView(profile.progressBar);
        try {
            // A reply of "MC06", in any letter case, is reported as a timeout.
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
                Intent intent = new Intent();
                // The status is not checked, so any status is passed through. Indexes 0 to 14 are
                // read, so the reply needs 15 fields, and the -1 limit lets trailing empty add
                // fields still count. An empty or shorter reply throws into the catch.
                String[] splitResult = s.split("\\|", -1);
                Bundle bundle = new Bundle();
                bundle.putString("pspRefNo",splitResult[0]);
                bundle.putString("status",splitResult[1]);
                bundle.putString("statusDesc",splitResult[2]);
                bundle.putString("mobileNo",splitResult[3]);
                bundle.putString("deviceId",splitResult[4]);
                bundle.putString("add1",splitResult[5]);
                bundle.putString("add2",splitResult[6]);
                bundle.putString("add3",splitResult[7]);
                bundle.putString("add4",splitResult[8]);
                bundle.putString("add5",splitResult[9]);
                bundle.putString("add6",splitResult[10]);
                bundle.putString("add7",splitResult[11]);
                bundle.putString("add8",splitResult[12]);
                bundle.putString("add9",splitResult[13]);
                bundle.putString("add10",splitResult[14]);
                intent.putExtras(bundle);
                profile.setResult(Activity.RESULT_OK, intent);
                profile.finish();
            }
        } catch (Exception e) {
            // Parsing failures give status F and a generic description.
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
