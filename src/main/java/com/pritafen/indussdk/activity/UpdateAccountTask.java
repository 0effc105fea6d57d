/*
 * Submits an account update for an UpdateAccount screen on a worker thread and hands the server's
 * answer back as that screen's activity result. sendUpdateRequest mixes request values, device
 * data, AppConstants values and the app's package name into one pipe-separated string, encrypts it
 * with the request's key, posts it as JSON to AppUtils.updateAccountUrl and decrypts the reply.
 * handleUpdateResult then removes the spinner that onPreExecute placed in the activity's
 * relativeLayout, turns the reply into extras and finishes the activity. The progress views live
 * in the activity's fields so both UI-thread callbacks use the same instances.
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

public class UpdateAccountTask extends AsyncTask {

    final UpdateAccount accountActivity;

    public UpdateAccountTask(UpdateAccount activityLocal) {
        this.accountActivity = activityLocal;
    }

    /**
     * Returns "" if the JSON build, the POST or decryption throws; "" is not "MC06" and splits
     * into one part, so the handler answers with status "F".
     */
    protected String sendUpdateRequest(PaymentRequest... args) {
        String encryptedResponse = "";
        PaymentRequest request = args[0];
        CryptoHelper cryptoHelper = new CryptoHelper();

        StringBuilder builder = new StringBuilder();

        // 22 fields joined by 21 pipes: four request values, saved device id, location, location
        // name, OS version, local IP, device type, package name, AppConstants.appPrivateSms, then
        // add1 to add10. Null values are appended as the text "null".
        builder.append(request.getPspId()).append("|");
        builder.append(request.getVirtualAddress()).append("|");
        builder.append(request.getPspRefNo()).append("|");
        builder.append(request.getAccId()).append("|");
        // These values come from AppUtils and AppConstants rather than from the request, so they
        // are read at send time, not when the PaymentRequest was built.
        builder.append(AppUtils.getSavedSimDeviceId(accountActivity)).append("|");
        builder.append(AppConstants.location).append("|");
        builder.append(AppConstants.locationName).append("|");
        builder.append(AppConstants.osVersion).append("|");
        builder.append(AppUtils.getLocalIpAddress(accountActivity)).append("|");
        builder.append(AppConstants.deviceType).append("|");
        builder.append(accountActivity.getPackageName()).append("|");
        builder.append(AppConstants.appPrivateSms).append("|");
        builder.append(request.getAdd1()).append("|");
        builder.append(request.getAdd2()).append("|");
        builder.append(request.getAdd3()).append("|");
        builder.append(request.getAdd4()).append("|");
        builder.append(request.getAdd5()).append("|");
        builder.append(request.getAdd6()).append("|");
        builder.append(request.getAdd7()).append("|");
        builder.append(request.getAdd8()).append("|");
        builder.append(request.getAdd9()).append("|");
        builder.append(request.getAdd10());

        // The same getEncKey value decrypts the reply below, so one key covers both directions.
        String encryptedData = cryptoHelper.encrypt(builder.toString(), request.getEncKey());

        try {
            JSONObject obj = new JSONObject();
            obj.put("requestMsg", encryptedData);
            obj.put("PSPId", request.getPspId());
            ApiClient client = new ApiClient(accountActivity);
            // Trimmed first so whitespace around the HTTP body is not passed to decrypt.
            String finalData = client.sendRequest(AppUtils.updateAccountUrl, "POST", obj.toString()).trim();
            encryptedResponse = cryptoHelper.decrypt(finalData, request.getEncKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedResponse;
    }

    /**
     * Runs on the UI thread after sendUpdateRequest; every path through the try and the catch ends
     * with RESULT_OK and finish, with "status" carrying the outcome.
     */
    protected void handleUpdateResult(String response) {
        super.onPostExecute(response);
        accountActivity.relativeLayout.removeView(accountActivity.progressBar);
        try {
                // Matched without case, so "mc06" also maps to the timeout result; a null response
                // throws here and is reported as "F".
                if (response.equalsIgnoreCase("MC06")) {
                    Intent returnIntent = new Intent();
                    Bundle returnBundle = new Bundle();
                    returnBundle.putString("status", "MC06");
                    returnBundle.putString("statusDesc", "TIMEOUT ERROR");
                    returnIntent.putExtras(returnBundle);
                    accountActivity.setResult(Activity.RESULT_OK, returnIntent);
                    accountActivity.finish();

                } else {

                    // Needs at least 13 parts after split(). A missing index falls through to the
                    // catch block.
                    String[] parts = response.split("\\|", -1);
                    Bundle returnBundle = new Bundle();

                    // Index 0 is the reference number, 1 and 2 status and description, 3 to 12 the
                    // ten add values; parts after index 12 are ignored.
                    returnBundle.putString("pspRefNo", parts[0]);
                    returnBundle.putString("status", parts[1]);
                    returnBundle.putString("statusDesc", parts[2]);

                    returnBundle.putString("add1", parts[3]);
                    returnBundle.putString("add2", parts[4]);
                    returnBundle.putString("add3", parts[5]);
                    returnBundle.putString("add4", parts[6]);
                    returnBundle.putString("add5", parts[7]);
                    returnBundle.putString("add6", parts[8]);
                    returnBundle.putString("add7", parts[9]);
                    returnBundle.putString("add8", parts[10]);
                    returnBundle.putString("add9", parts[11]);
                    returnBundle.putString("add10", parts[12]);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtras(returnBundle);
                    accountActivity.setResult(Activity.RESULT_OK, returnIntent);
                    accountActivity.finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Intent returnIntent = new Intent();
            Bundle returnBundle = new Bundle();

            returnBundle.putString("status", "F");
            returnBundle.putString("statusDesc", "Something went wrong");

            returnIntent.putExtras(returnBundle);
            accountActivity.setResult(Activity.RESULT_OK, returnIntent);

            accountActivity.finish();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The first execute argument must be a PaymentRequest; further arguments are ignored.
        return sendUpdateRequest((PaymentRequest) params[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleUpdateResult((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        accountActivity.relativeLayout = accountActivity.findViewById(R.id.relative);
        // A 100 by 100 pixel spinner centered in the RelativeLayout and tinted with
        // color_progressbar via SRC_IN, which recolours it while keeping its shape.
        accountActivity.progressBar = new ProgressBar(accountActivity.getApplicationContext(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        accountActivity.progressBar.setLayoutParams(params);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) accountActivity.progressBar.getLayoutParams();
        accountActivity.progressBar.setLayoutParams(params1);
        accountActivity.progressBar.getIndeterminateDrawable().setColorFilter(
                accountActivity.getResources().getColor(R.color.color_progressbar),
                PorterDuff.Mode.SRC_IN);
        accountActivity.relativeLayout.addView(accountActivity.progressBar);
    }
}
