/*
 * Sends a manage-VPA request for the ManageVPA activity on a worker thread and returns the reply
 * as the activity's result. The spinner and its container live in this AsyncTask's own fields:
 * onPreExecute sets them and handleResult reads them. sendRequest joins request and device fields
 * into a pipe-separated string, encrypts it with the request's key, posts it to manageVpaUrl, and
 * decrypts the reply. handleResult has no separate MC06 branch: a reply of "MC06" splits to one
 * field, fails at index 1, and ends as status "F". Every path finishes the activity with
 * RESULT_OK.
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

/*
    Asynctask to manage a vpa.
 */
public class ManageVpaTask extends AsyncTask<PaymentRequest, Void, String> {
    final ManageVPA vpaActivity;
    /**
     * Null until onPreExecute creates it. handleResult removes it from container, so the two hooks
     * must run in that order.
     */
    ProgressBar progressBar;
    RelativeLayout container;

    public ManageVpaTask(ManageVPA vpaActivity) {
        this.vpaActivity = vpaActivity;
    }

    //executed in background thread
    @Override
    protected String doInBackground(PaymentRequest... data) {
        // Forwards to sendRequest; its return value becomes the result passed to onPostExecute.
        return sendRequest(data);
    }

    protected String sendRequest(PaymentRequest... data) {
        ApiClient apiClient = null;
        CryptoHelper cryptoHelper = new CryptoHelper();
        String response = "";
        // Only the first PaymentRequest is read. This access is outside the try, so an empty
        // argument list throws rather than yielding an empty response.
        PaymentRequest request = data[0];

        // pipe-separated request message, encrypted with the request's key
        StringBuilder dataLengthBuilder = null;
        dataLengthBuilder = new StringBuilder();
        // Positional order: pspId, pspRefNo, mobile, geocode, location, IP, device type, device
        // id, OS, app, MAC, Bluetooth address, Android id, SIM ICCID, virtual address, manage
        // flag, then add1 to add10. That makes 26 fields joined by 25 pipes, with no trailing
        // pipe. A null value is appended as "null".
        dataLengthBuilder.append(request.getPspId())
                .append("|").append(request.getPspRefNo()).append("|").
                append(request.getMobileNo()).append("|").
                append(request.getGeoCode()).append("|")
                .append(request.getLocation()).append("|")
                .append(request.getIp()).append("|")
                .append(request.getDeviceType())
                .append("|").append(request.getDeviceId())
                .append("|").append(request.getOs())
                .append("|").append(request.getApp())
                .append("|").append(AppUtils.getMacAddress2(vpaActivity))
                .append("|").append(AppUtils.getBluetoothAddress(vpaActivity))
                .append("|").append(AppUtils.getAndroidId(vpaActivity))
                .append("|").append(AppUtils.getSimIccId(vpaActivity))
                .append("|").append(request.getVirtualAddress())
                .append("|").append(request.getManageFlag())
                .append("|").append(request.getAdd1())
                .append("|").append(request.getAdd2())
                .append("|").append(request.getAdd3())
                .append("|").append(request.getAdd4())
                .append("|").append(request.getAdd5())
                .append("|").append(request.getAdd6())
                .append("|").append(request.getAdd7())
                .append("|").append(request.getAdd8())
                .append("|").append(request.getAdd9())
                .append("|").append(request.getAdd10());
        // Encryption runs before the try, so a failure here is not caught by this method.
        String requestJson = cryptoHelper.encrypt(dataLengthBuilder.toString(), request.getEncKey());

        try {

            JSONObject jsonObject = null;
            jsonObject = new JSONObject();
            jsonObject.put("requestMsg", requestJson);
            jsonObject.put("PSPId", request.getPspId());

            apiClient = new ApiClient(vpaActivity);
            response = apiClient.sendRequest(AppUtils.manageVpaUrl, "POST", jsonObject.toString());
            // The reply is trimmed, then decrypted with the request's key. Any exception while
            // posting or decrypting makes the method return an empty string, which handleResult
            // turns into status "F".
            response = cryptoHelper.decrypt(response.trim(), request.getEncKey());
        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }

        return response;
    }

    /**
     * onpost method executes in main thread
     */
    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);

        // Uses the container and progressBar fields set in onPreExecute.
        container.removeView(progressBar);
        try {

            // The reply needs at least 13 fields. split keeps trailing empty strings, so blank
            // trailing add fields are passed on as empty values.
            String responseData[] = result.split("\\|", -1);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            // Positions are 0 pspRefNo, 1 status, 2 statusDesc, 3 to 12 add1 to add10. For
            // example, "R1|S" yields only two fields and fails at index 2, reaching the fallback.
            bundle.putString("pspRefNo", responseData[0]);
            bundle.putString("status", responseData[1]);
            bundle.putString("statusDesc", responseData[2]);

            bundle.putString("add1", responseData[3]);
            bundle.putString("add2", responseData[4]);
            bundle.putString("add3", responseData[5]);
            bundle.putString("add4", responseData[6]);
            bundle.putString("add5", responseData[7]);
            bundle.putString("add6", responseData[8]);
            bundle.putString("add7", responseData[9]);
            bundle.putString("add8", responseData[10]);
            bundle.putString("add9", responseData[11]);
            bundle.putString("add10", responseData[12]);

            intent.putExtras(bundle);
            // RESULT_OK is set whatever the reply's status value is; the status extra carries the
            // outcome.
            vpaActivity.setResult(Activity.RESULT_OK, intent);
            vpaActivity.finish();
        } catch (Exception e) {
            // A short, empty, or null reply ends here with status "F" and the activity still
            // finished.
            e.printStackTrace();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("status", "F");
            bundle.putString("statusDesc", "Something went wrong");
            intent.putExtras(bundle);
            vpaActivity.setResult(Activity.RESULT_OK, intent);
            vpaActivity.finish();
        }

    }

    /**
     * onpre method execute to inflate the view with progress bar.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The cast assumes the view with id R.id.relative is a RelativeLayout; a null view
        // fails later at addView.
        container = (RelativeLayout) vpaActivity.findViewById(R.id.relative);
        // The bar is built with the application context and the platform's default progress style,
        // sized 100 by 100 pixels and centered.
        progressBar = new ProgressBar(vpaActivity.getApplicationContext(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressBar.setLayoutParams(params);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        progressBar.setLayoutParams(layoutParams);
        // This bar uses R.color.colorAccent, while the sibling tasks use color_progressbar.
        progressBar.getIndeterminateDrawable().setColorFilter(vpaActivity.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        // Added last, once the layout parameters and tint are set.
        container.addView(progressBar);
    }
}
