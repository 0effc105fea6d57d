/*
 * Sends a dispute request and returns the server's reply as the activity's result. sendRequest
 * joins the first PaymentRequest's fields with pipes and encrypts the line with the request's key.
 * It posts that in JSON to AppUtils.txnUrl through ApiClient and decrypts the trimmed reply with
 * the same key. onPreExecute adds a centred, tinted spinner held in the activity's layout and
 * progressBar fields. handleResponse removes it, splits the reply into extras and finishes the
 * activity with RESULT_OK on every path.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.json.JSONObject;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.ApiClient;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.CryptoHelper;
import com.pritafen.indussdk.utils.PaymentRequest;

public class DisputeTask extends AsyncTask {
    final DisputeType activity;

    public DisputeTask(DisputeType activity) {
        this.activity = activity;
    }

    // Builds the pipe-delimited request, encrypts it and decrypts the server reply
    protected String sendRequest(PaymentRequest... paymentRequests) {
        // Stays at this initial value if building the JSON, sending or decrypting throws, because
        // the catch only prints the trace.
        String responseMsg="";
        CryptoHelper cryptoHelper=new CryptoHelper();
        StringBuilder builderObj=new StringBuilder();
        PaymentRequest paymentRequest=paymentRequests[0];

        // Twelve fields in fixed order: PSP id, reference number, then add1 to add10, with no
        // trailing separator. A null value is appended as the text null.
        builderObj.append(paymentRequest.getPspId()).append("|")
                .append(paymentRequest.getPspRefNo()).append("|")
                .append(paymentRequest.getAdd1()).append("|")
                .append(paymentRequest.getAdd2()).append("|")
                .append(paymentRequest.getAdd3()).append("|")
                .append(paymentRequest.getAdd4()).append("|")
                .append(paymentRequest.getAdd5()).append("|")
                .append(paymentRequest.getAdd6()).append("|")
                .append(paymentRequest.getAdd7()).append("|")
                .append(paymentRequest.getAdd8()).append("|")
                .append(paymentRequest.getAdd9()).append("|")
                .append(paymentRequest.getAdd10());

        // Encryption runs before the try, so the catch below covers only the JSON build, the
        // network call and decryption.
        String message=cryptoHelper.encrypt(builderObj.toString(), paymentRequest.getEncKey());
        try {
            JSONObject requestObject= new JSONObject();
            requestObject.put("requestMsg",message);
            // The PSP id is also sent unencrypted beside the encrypted message.
            requestObject.put("PSPId",paymentRequest.getPspId());

            ApiClient apiClient=new ApiClient(activity);
            String responseData=apiClient.sendRequest(AppUtils.txnUrl,"POST",requestObject.toString());
            // Trimming drops surrounding whitespace, such as a trailing newline, before
            // decryption.
            responseData=responseData.trim();
            responseMsg = cryptoHelper.decrypt(responseData, paymentRequest.getEncKey());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseMsg;
    }


    protected void handleResponse(String response) {
        super.onPostExecute(response);
        activity.layout.removeView(activity.progressBar);
        try {
            if (response.equalsIgnoreCase("MC06")) {
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putString("status", "MC06");
                extras.putString("statusDesc", "TIMEOUT ERROR");
                intent.putExtras(extras);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else {
                // Field 1 is the status and is not checked. The reply needs fourteen fields, and
                // the -1 limit keeps trailing empty ones, so blank add values still count.
                String[] data = response.split("\\|", -1);
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putString("pspRefNo", data[0]);
                extras.putString("status", data[1]);
                extras.putString("statusDesc", data[2]);
                extras.putString("disputeType", data[3]);
                extras.putString("add1", data[4]);
                extras.putString("add2", data[5]);
                extras.putString("add3", data[6]);
                extras.putString("add4", data[7]);
                extras.putString("add5", data[8]);
                extras.putString("add6", data[9]);
                extras.putString("add7", data[10]);
                extras.putString("add8", data[11]);
                extras.putString("add9", data[12]);
                extras.putString("add10", data[13]);
                intent.putExtras(extras);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        } catch (Exception e) {
            // Too few fields or a null reply end here with status F.
            e.printStackTrace();
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putString("status", "F");
            extras.putString("statusDesc", "Something went wrong");
            intent.putExtras(extras);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
       // The first argument must be a PaymentRequest. This runs off the UI thread.
       return sendRequest((PaymentRequest) objects[0]);
    }

    @Override
    protected void onPostExecute(Object s) {
        // Runs on the UI thread with the decrypted reply string.
        handleResponse((String) s);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Sets the activity fields that handleResponse later reads to remove the bar.
        activity.layout = (RelativeLayout) activity.findViewById(R.id.relative);
        activity.progressBar = new ProgressBar(activity.getApplicationContext(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        activity.progressBar.setLayoutParams(params);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.progressBar.getLayoutParams();
        activity.progressBar.setLayoutParams(lp);

        // Tints the spinner with the color_progressbar resource.
        activity.progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
        activity.layout.addView(activity.progressBar);
    }
}
