/*
 * Runs one account list request off the main thread and returns the parsed reply as the activity's
 * result. onPreExecute puts a centred spinner in the activity's layout and stores both in the
 * activity's layout and progressBar fields. doInBackground passes the first argument to
 * PaymentRequestBuilder.postAuthRequest. onPostExecute hands the reply string to handleResponse,
 * which removes that spinner, copies the reply into Intent extras and finishes the activity. Every
 * outcome, failures included, comes back with RESULT_OK, so the caller must read the status extra
 * to tell them apart.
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
import com.pritafen.indussdk.utils.PaymentRequest;
import com.pritafen.indussdk.utils.PaymentRequestBuilder;

public class AccountListTask extends AsyncTask {
    /**
     * The activity that receives the result. The task reads and writes its layout and progressBar
     * fields and finishes it, so each task serves one activity.
     */
    final GetAccountList activity;

    public AccountListTask(GetAccountList activity) {
        this.activity = activity;
    }

    /**
     * Only the first request is sent and any further ones are ignored. This runs on the background
     * thread through doInBackground.
     */
    protected String sendRequest(PaymentRequest... paymentRequests) {
        return new PaymentRequestBuilder().postAuthRequest(paymentRequests[0], activity);
    }


    /**
     * Runs on the UI thread and needs onPreExecute to have set the activity's layout and
     * progressBar. A null reply throws inside the try below and is reported as status F.
     */
    protected void handleResponse(String response) {
        super.onPostExecute(response);
        activity.layout.removeView(activity.progressBar);
        try {
            // The bare code MC06 is checked before splitting. It becomes a status MC06 result
            // labelled as a timeout, with no other extras.
            if (response.equalsIgnoreCase("MC06")) {
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putString("status", "MC06");
                extras.putString("statusDesc", "TIMEOUT ERROR");
                intent.putExtras(extras);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else {
                // The -1 limit keeps trailing empty fields, so a reply such as
                // a|b|S|ok|||||||||||| still yields sixteen fields with empty add values. With
                // fewer than sixteen fields, an index below throws and the activity gets the
                // generic failure.
                String[] data = response.split("\\|", -1);

                // Field 2 is the status. S, F and T, in any case, each copy the same sixteen
                // fields into identical extras, so only the status value differs between these
                // branches.
                if (data[2].equalsIgnoreCase("S")){
                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putString("indusTxnId", data[0]);
                    extras.putString("regReqId", data[1]);
                    extras.putString("status", data[2]);
                    extras.putString("statusDesc", data[3]);
                    extras.putString("accList", data[4]);
                    extras.putString("payeename", data[5]);
                    extras.putString("add1", data[6]);
                    extras.putString("add2", data[7]);
                    extras.putString("add3", data[8]);
                    extras.putString("add4", data[9]);
                    extras.putString("add5", data[10]);
                    extras.putString("add6", data[11]);
                    extras.putString("add7", data[12]);
                    extras.putString("add8", data[13]);
                    extras.putString("add9", data[14]);
                    extras.putString("add10", data[15]);
                    intent.putExtras(extras);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();

                }
                else if (data[2].equalsIgnoreCase("F"))
                {
                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putString("indusTxnId", data[0]);
                    extras.putString("regReqId", data[1]);
                    extras.putString("status", data[2]);
                    extras.putString("statusDesc", data[3]);
                    extras.putString("accList", data[4]);
                    extras.putString("payeename", data[5]);
                    extras.putString("add1", data[6]);
                    extras.putString("add2", data[7]);
                    extras.putString("add3", data[8]);
                    extras.putString("add4", data[9]);
                    extras.putString("add5", data[10]);
                    extras.putString("add6", data[11]);
                    extras.putString("add7", data[12]);
                    extras.putString("add8", data[13]);
                    extras.putString("add9", data[14]);
                    extras.putString("add10", data[15]);
                    intent.putExtras(extras);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();

                }
                else if (data[2].equalsIgnoreCase("T"))
                {
                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putString("indusTxnId", data[0]);
                    extras.putString("regReqId", data[1]);
                    extras.putString("status", data[2]);
                    extras.putString("statusDesc", data[3]);
                    extras.putString("accList", data[4]);
                    extras.putString("payeename", data[5]);
                    extras.putString("add1", data[6]);
                    extras.putString("add2", data[7]);
                    extras.putString("add3", data[8]);
                    extras.putString("add4", data[9]);
                    extras.putString("add5", data[10]);
                    extras.putString("add6", data[11]);
                    extras.putString("add7", data[12]);
                    extras.putString("add8", data[13]);
                    extras.putString("add9", data[14]);
                    extras.putString("add10", data[15]);
                    intent.putExtras(extras);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();

                }else
                {
                    // Any other status value, such as an empty third field, is replaced by a fixed
                    // failure that carries no identifiers.
                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putString("status", "F");
                    extras.putString("statusDesc", "Something went wrong");
                    intent.putExtras(extras);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
                }

        } catch (Exception e) {
            // Catches out-of-range fields and a null reply alike. The activity still finishes with
            // RESULT_OK and status F.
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
        // This is a raw AsyncTask, so the first argument must be a PaymentRequest or the cast
        // throws on the background thread.
        return sendRequest((PaymentRequest) objects[0]);
    }

    @Override
    protected void onPostExecute(Object s) {
        // Runs on the UI thread after doInBackground. The value is the String returned by
        // sendRequest.
        handleResponse((String) s);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Fills the activity fields shared with handleResponse, which later removes this same bar.
        activity.layout = (RelativeLayout) activity.findViewById(R.id.relative);
        activity.progressBar = new ProgressBar(activity.getApplicationContext(), null, android.R.attr.progressBarStyle);
        // The bar is 100 by 100 pixels and centred both ways within the RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        activity.progressBar.setLayoutParams(params);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.progressBar.getLayoutParams();
        activity.progressBar.setLayoutParams(lp);

        // SRC_IN tints the spinning drawable with the color_progressbar resource and keeps its
        // shape.
        activity.progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
        activity.layout.addView(activity.progressBar);
    }
}
