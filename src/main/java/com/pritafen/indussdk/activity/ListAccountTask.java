/*
 * Requests the account list and returns the decrypted reply as the activity's result. sendRequest
 * builds a twenty-two field pipe-delimited line from the first PaymentRequest, adding the saved
 * SIM device id and the local IP address from AppUtils. It encrypts the line with the request's
 * key, posts it as JSON to AppUtils.accountListUrl and decrypts the trimmed reply. onPreExecute
 * adds a tinted spinner kept in the activity's layout and progressBar fields. handleResponse
 * removes it, maps the reply into extras and finishes the activity with RESULT_OK on every path.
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

public class ListAccountTask extends AsyncTask {
    final GetListAccount activity;

    public ListAccountTask(GetListAccount activity) {
        this.activity = activity;
    }

    // Builds the pipe-delimited request, encrypts it and decrypts the server reply
    protected String sendRequest(PaymentRequest... paymentRequests) {

        StringBuilder builderObj=new StringBuilder();
        CryptoHelper cryptoHelper=new CryptoHelper();
        // Returned unchanged if the JSON build, the network call or decryption throws, because the
        // catch only prints the trace.
        String responseMsg="";
        PaymentRequest paymentRequest=paymentRequests[0];

        // Fixed order: id, reference, the literal NA, device id, mobile number, geo code,
        // location, IP address, device type, OS, app, capability, then add1 to add10. The line
        // ends with a separator after add10.
        builderObj.append(paymentRequest.getPspId()).append("|")
                .append(paymentRequest.getPspRefNo()).append("|")
                .append("NA").append("|")
                .append( AppUtils.getSavedSimDeviceId(activity.getApplicationContext())).append("|")
                .append(paymentRequest.getMobileNo()).append("|")
                .append(paymentRequest.getGeoCode()).append("|")
                .append(paymentRequest.getLocation()).append("|")
                .append(AppUtils.getLocalIpAddress(activity.getApplicationContext())).append("|")
                .append(paymentRequest.getDeviceType()).append("|")
                .append(paymentRequest.getOs()).append("|")
                .append(paymentRequest.getApp()).append("|")
                .append(paymentRequest.getCapability()).append("|")
                .append(paymentRequest.getAdd1()).append("|")
                .append(paymentRequest.getAdd2()).append("|")
                .append(paymentRequest.getAdd3()).append("|")
                .append(paymentRequest.getAdd4()).append("|")
                .append(paymentRequest.getAdd5()).append("|")
                .append(paymentRequest.getAdd6()).append("|")
                .append(paymentRequest.getAdd7()).append("|")
                .append(paymentRequest.getAdd8()).append("|")
                .append(paymentRequest.getAdd9()).append("|")
                .append(paymentRequest.getAdd10()).append("|");
        // Encrypted with the request's own key, and the reply below is decrypted with that same
        // key.
        String message=cryptoHelper.encrypt(builderObj.toString(), paymentRequest.getEncKey());
        try {


            JSONObject requestObject= new JSONObject();
            requestObject.put("requestMsg",message);
            requestObject.put("PSPId",paymentRequest.getPspId());

            ApiClient apiClient=new ApiClient(activity);
            // Posts to the account list URL rather than txnUrl, with the PSP id unencrypted beside
            // the encrypted message.
            String responseData=apiClient.sendRequest(AppUtils.accountListUrl,"POST",requestObject.toString());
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
                // Fields are reference, transaction id, account list, status at field 3 and
                // description at field 4, then add1 to add10. Fifteen fields are needed, and -1
                // keeps trailing empty ones, so r|t|L|S|ok|||||||||| still splits into fifteen.
                String[] data = response.split("\\|", -1);
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putString("pspRefNo", data[0]);
                extras.putString("indusTxnId", data[1]);
                extras.putString("accList", data[2]);
                extras.putString("status", data[3]);
                extras.putString("statusDesc", data[4]);
                extras.putString("add1", data[5]);
                extras.putString("add2", data[6]);
                extras.putString("add3", data[7]);
                extras.putString("add4", data[8]);
                extras.putString("add5", data[9]);
                extras.putString("add6", data[10]);
                extras.putString("add7", data[11]);
                extras.putString("add8", data[12]);
                extras.putString("add9", data[13]);
                extras.putString("add10", data[14]);
                intent.putExtras(extras);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        } catch (Exception e) {
            // Fewer than fifteen fields, or a null reply, lands here as status F.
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
        // The cast needs a PaymentRequest as the first argument. This runs off the UI thread.
        return sendRequest((PaymentRequest) objects[0]);
    }

    @Override
    protected void onPostExecute(Object s) {
        // Called on the UI thread with the string from sendRequest.
        handleResponse((String) s);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Stores the layout and the new bar on the activity so handleResponse can remove exactly
        // this bar.
        activity.layout = (RelativeLayout) activity.findViewById(R.id.relative);
        activity.progressBar = new ProgressBar(activity.getApplicationContext(), null, android.R.attr.progressBarStyle);
        // The bar is 100 by 100 pixels and centred both ways in the RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        activity.progressBar.setLayoutParams(params);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.progressBar.getLayoutParams();
        activity.progressBar.setLayoutParams(lp);

        activity.progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
        activity.layout.addView(activity.progressBar);
    }
}
