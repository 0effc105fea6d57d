/*
 * Fetches bank list details on a background thread and returns them as the activity's result.
 * onPreExecute adds a centred, tinted spinner to the activity's layout and keeps it in the
 * activity's fields. doInBackground sends the first PaymentRequest through
 * PaymentRequestBuilder.postSettlementRequest. handleResponse removes the spinner, copies the
 * reply into extras and finishes the activity with RESULT_OK whatever the outcome.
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

public class BankListTask extends AsyncTask
{
    final GetBankList activity;

    public BankListTask(GetBankList activity) {
        this.activity = activity;
    }

    protected String sendRequest(PaymentRequest... paymentRequests) {
        // Only the first request is used. This is called on the background thread.
        return new PaymentRequestBuilder().postSettlementRequest(paymentRequests[0], activity);
    }


    protected void handleResponse(String response) {
        super.onPostExecute(response);
        // The spinner is removed first, so it goes away on every path, the failure ones included.
        activity.layout.removeView(activity.progressBar);
        try {
            // A null reply throws here and is reported through the catch as status F.
            if (response.equalsIgnoreCase("MC06")) {
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putString("status", "MC06");
                extras.putString("statusDesc", "TIMEOUT ERROR");
                intent.putExtras(extras);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else {
                // The status sits in field 1 and is never checked, so any reply with at least
                // fourteen fields is passed through as is. The -1 limit keeps trailing empty
                // fields, so a|S|ok|x|||||||||| still gives fourteen.
                String[] data = response.split("\\|", -1);
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putString("pspRefNo", data[0]);
                extras.putString("status", data[1]);
                extras.putString("statusDesc", data[2]);
                extras.putString("bankDetails", data[3]);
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
            // A reply with fewer than fourteen fields lands here. The trace is printed and the
            // activity finishes with status F.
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
        return sendRequest((PaymentRequest) objects[0]);
    }

    @Override
    protected void onPostExecute(Object s) {
        handleResponse((String) s);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.layout = (RelativeLayout) activity.findViewById(R.id.relative);
        // The bar is kept in the activity's progressBar field so handleResponse can remove it.
        activity.progressBar = new ProgressBar(activity.getApplicationContext(), null, android.R.attr.progressBarStyle);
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
