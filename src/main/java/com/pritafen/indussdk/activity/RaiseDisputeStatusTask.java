/*
 * Requests dispute status for the RaiseDisputeStatus activity and returns the reply as result
 * extras. onPreExecute adds a centered spinner to the activity's relative layout and stores it in
 * the activity's layout and progressBar fields. sendRequest runs on the worker thread: it joins
 * device identifiers, a date range, a request type and ten add fields into a pipe-separated
 * string. It then encrypts that string with the request's key, posts it with the PSP id to
 * raiseDisputeListUrl, and decrypts the reply. handleResult removes the spinner, treats "MC06" as
 * a timeout, and otherwise copies 14 positional fields into extras. Every path sets RESULT_OK and
 * finishes, so callers read the "status" extra.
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
    AsyncTask that requests the status of raised disputes.
 */
public class RaiseDisputeStatusTask extends AsyncTask<PaymentRequest
        , Void, String> {
    /**
     * Used as the Context for device lookups and the API client on the worker thread, and for
     * views and the result on the main thread.
     */
    final RaiseDisputeStatus statusActivity;

    public RaiseDisputeStatusTask(RaiseDisputeStatus statusActivity) {
        this.statusActivity = statusActivity;
    }

    @Override
    protected String doInBackground(PaymentRequest... data) {
        // Forwards to sendRequest; its return value is what onPostExecute receives.
        return sendRequest(data);
    }

    protected String sendRequest(PaymentRequest... data) {
        ApiClient apiClient = null;
        CryptoHelper cryptoHelper = new CryptoHelper();
        String response = "";
        // Only the first PaymentRequest is used. This read is outside the try, so an empty
        // argument list throws instead of returning "".
        PaymentRequest request = data[0];

        // pipe-separated request message, encrypted with the request's key
        StringBuilder dataLengthBuilder = null;
        dataLengthBuilder = new StringBuilder();
        // Order: pspId, pspRefNo, mobile, geocode, location, IP, device type, device id, OS, app,
        // MAC, Bluetooth address, Android id, SIM ICCID, dateFrom, dateTo, requestType, then add1
        // to add10. That makes 27 fields and 26 pipes with no trailing pipe. The first 14 match
        // the ManageVpaTask message. Null values appear as "null".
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
                .append("|").append(AppUtils.getMacAddress2(statusActivity))
                .append("|").append(AppUtils.getBluetoothAddress(statusActivity))
                .append("|").append(AppUtils.getAndroidId(statusActivity))
                .append("|").append(AppUtils.getSimIccId(statusActivity))
                .append("|").append(request.getDateFrom())
                .append("|").append(request.getDateTo())
                .append("|").append(request.getRequestType())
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
        // Encryption sits before the try, so its exceptions are not converted to an empty
        // response.
        String requestJson = cryptoHelper.encrypt(dataLengthBuilder.toString(), request.getEncKey());

        try {

            JSONObject jsonObject = null;
            jsonObject = new JSONObject();
            jsonObject.put("requestMsg", requestJson);
            // Ciphertext goes under "requestMsg"; the PSP id is sent unencrypted under "PSPId".
            jsonObject.put("PSPId", request.getPspId());

            apiClient = new ApiClient(statusActivity);
            response = apiClient.sendRequest(AppUtils.raiseDisputeListUrl, "POST", jsonObject.toString());
            // The trimmed reply is decrypted with the same key as the request. Any exception while
            // posting or decrypting yields "", which later splits into one field and ends as
            // status "F".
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

        // Relies on onPreExecute having set the activity's layout and progressBar fields. Removal
        // comes first so every outcome clears the spinner.
        statusActivity.layout.removeView(statusActivity.progressBar);

        try {
            // Case-insensitive, so "mc06" matches too. A null result throws here and reaches the
            // catch.
            if (result.equalsIgnoreCase("MC06")) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("status", "MC06");
                bundle.putString("statusDesc", "TIMEOUT ERROR");
                intent.putExtras(bundle);
                statusActivity.setResult(Activity.RESULT_OK, intent);
                statusActivity.finish();
            } else {
                // Needs at least 14 fields. reqResponse at index 3 is passed on as one string, so
                // it must not itself contain a pipe or every later field shifts. Fewer fields lead
                // to the "F" fallback.
                String responseData[] = result.split("\\|", -1);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                // Positions: 0 pspRefNo, 1 status, 2 statusDesc, 3 reqResponse, 4 to 13 add1 to
                // add10. For example, "R1|S|OK|data" followed by ten pipes gives exactly 14
                // fields, with every add value empty.
                bundle.putString("pspRefNo", responseData[0]);
                bundle.putString("status", responseData[1]);
                bundle.putString("statusDesc", responseData[2]);
                bundle.putString("reqResponse", responseData[3]);

                bundle.putString("add1", responseData[4]);
                bundle.putString("add2", responseData[5]);
                bundle.putString("add3", responseData[6]);
                bundle.putString("add4", responseData[7]);
                bundle.putString("add5", responseData[8]);
                bundle.putString("add6", responseData[9]);
                bundle.putString("add7", responseData[10]);
                bundle.putString("add8", responseData[11]);
                bundle.putString("add9", responseData[12]);
                bundle.putString("add10", responseData[13]);

                intent.putExtras(bundle);
                // RESULT_OK is used regardless of the reply's status; the outcome lives in the
                // "status" extra.
                statusActivity.setResult(Activity.RESULT_OK, intent);
                statusActivity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The fallback status "F" reaches the caller through the same RESULT_OK path as a real
            // reply.
            bundle.putString("status", "F");
            bundle.putString("statusDesc", "Something went wrong");
            intent.putExtras(bundle);
            statusActivity.setResult(Activity.RESULT_OK, intent);
            statusActivity.finish();
        }

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The cast requires the view with id R.id.relative to be a RelativeLayout; otherwise a
        // ClassCastException occurs before the request starts.
        statusActivity.layout = (RelativeLayout) statusActivity.findViewById(R.id.relative);
        // The spinner uses the application context and the default progress style, at 100 by 100
        // pixels, centered in the layout.
        statusActivity.progressBar = new ProgressBar(statusActivity.getApplicationContext(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        statusActivity.progressBar.setLayoutParams(params);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) statusActivity.progressBar.getLayoutParams();
        statusActivity.progressBar.setLayoutParams(layoutParams);
        // SRC_IN recolors the indeterminate drawable with color_progressbar while keeping its
        // shape.
        statusActivity.progressBar.getIndeterminateDrawable().setColorFilter(statusActivity.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
        // Added only after configuration. handleResult removes this instance through the same
        // activity field.
        statusActivity.layout.addView(statusActivity.progressBar);
    }

}
