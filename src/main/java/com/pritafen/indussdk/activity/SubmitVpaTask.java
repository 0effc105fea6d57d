/*
 * Sends a virtual-address submission for a SubmitVPA screen on a worker thread and returns the
 * server's reply to that screen as its activity result. buildVpaRequest joins request values and
 * device identifiers into one pipe-separated string, encrypts it with the request's key, posts it
 * as JSON through ApiClient to AppUtils.submitVpaUrl and decrypts the reply with the same key.
 * handleVpaResult splits that reply into named extras and finishes the activity. Here the spinner
 * and its parent layout are kept in this task's own fields, set in onPreExecute and read back in
 * handleVpaResult.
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

public class SubmitVpaTask extends AsyncTask {

    final SubmitVPA vpaActivity;
    /**
     * Both are assigned in onPreExecute on the UI thread and read in handleVpaResult, which
     * AsyncTask runs after it.
     */
    RelativeLayout layout;
    ProgressBar progressBar;
    public SubmitVpaTask(SubmitVPA activityLocal) {
        this.vpaActivity = activityLocal;
    }

    /**
     * Returns "" when posting or decrypting throws, which handleVpaResult turns into status "F"
     * because "".split gives one part and parts[1] is out of range.
     */
    protected String buildVpaRequest(PaymentRequest... args) {
        String encryptedResponse = "";
        CryptoHelper cryptoHelper = new CryptoHelper();
        PaymentRequest request = args[0];
        StringBuilder builder = new StringBuilder();
        // 27 values joined by 26 pipes in a fixed order: 10 from the request, 4 device
        // identifiers, target date, reference number, session id, then add1 to add10. A null value
        // is appended as the text "null", and a value that itself contains "|" adds an extra
        // position.
        builder.append(request.getPspId()).append("|");
        builder.append(request.getVirtualAddress()).append("|");
        builder.append(request.getStatus()).append("|");
        builder.append(request.getStatusDesc()).append("|");
        builder.append(request.getRegRefId()).append("|");
        builder.append(request.getRegDate()).append("|");
        builder.append(request.getMobileNo()).append("|");
        builder.append(request.getAddress1()).append("|");
        builder.append(request.getAddress2()).append("|");
        builder.append(request.getAddress3()).append("|");
        builder.append(AppUtils.getMacAddress2(vpaActivity)).append("|");
        builder.append(AppUtils.getBluetoothAddress(vpaActivity)).append("|");
        builder.append(AppUtils.getAndroidId(vpaActivity)).append("|");
        builder.append(AppUtils.getSimIccId(vpaActivity)).append("|");
        builder.append(request.getTargetDate()).append("|");
        builder.append(request.getPspRefNo()).append("|");
        builder.append(request.getSessionId()).append("|");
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
        // The same getEncKey value decrypts the reply below, so request and response share one
        // key.
        String encryptedData = cryptoHelper.encrypt(builder.toString(), request.getEncKey());

        try {
            JSONObject obj = new JSONObject();
            obj.put("requestMsg", encryptedData);
            obj.put("PSPId", request.getPspId());
            ApiClient client = new ApiClient(vpaActivity);
            // The reply is trimmed before decrypting so surrounding whitespace or a trailing
            // newline is not passed to decrypt.
            String finalData = client.sendRequest(AppUtils.submitVpaUrl, "POST", obj.toString()).trim();
            encryptedResponse = cryptoHelper.decrypt(finalData, request.getEncKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedResponse;

    }

    /**
     * Any reply, "MC06" included, is split directly; one with fewer than 13 parts, such as "" or
     * "MC06", ends in the catch as status "F".
     */
    protected void handleVpaResult(String response) {
        super.onPostExecute(response);
        layout.removeView(progressBar);
        try {
                // The -1 limit keeps trailing empty fields: "R1|S|OK||" yields 5 parts, not 3, so
                // empty add values still occupy their slots.
                String[] parts = response.split("\\|", -1);
                Intent returnIntent = new Intent();
                Bundle returnBundle = new Bundle();
                // Positions 0 to 2 are reference, status and description, 3 to 12 the ten add
                // values; anything after index 12 is ignored.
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
            returnIntent.putExtras(returnBundle);
                vpaActivity.setResult(Activity.RESULT_OK, returnIntent);
                vpaActivity.finish();

        } catch (Exception e) {
            e.printStackTrace();
            Intent returnIntent = new Intent();
            Bundle returnBundle = new Bundle();

            returnBundle.putString("status", "F");
            returnBundle.putString("statusDesc", "Something went wrong");

            returnIntent.putExtras(returnBundle);
            vpaActivity.setResult(Activity.RESULT_OK, returnIntent);
            vpaActivity.finish();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return buildVpaRequest((PaymentRequest) params[0]);

    }

    @Override
    protected void onPostExecute(Object o) {
        handleVpaResult((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        layout = vpaActivity.findViewById(R.id.relative);
        // The spinner is 100 by 100 pixels, centered both ways in the RelativeLayout and tinted
        // with colorAccent; SRC_IN keeps the drawable's shape and replaces its colour.
        progressBar = new ProgressBar(vpaActivity.getApplicationContext(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressBar.setLayoutParams(params);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        progressBar.setLayoutParams(params1);
        progressBar.getIndeterminateDrawable().setColorFilter(
                vpaActivity.getResources().getColor(R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);
        layout.addView(progressBar);
    }
}
