/*
 * Runs an account-registration call off the UI thread for a SubmitRegisterAccount screen and hands
 * the parsed reply back as that screen's result. onPreExecute puts a centered progress spinner
 * into the screen's layout and stores it in the activity's own layout and progressBar fields.
 * doInBackground passes the first PaymentRequest to PaymentRequestBuilder.registerAccount.
 * onPostExecute removes the spinner, turns the returned pipe-delimited text into Intent extras and
 * finishes the activity. The spinner must be stored on the activity before the result arrives,
 * because removal reads those same fields.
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

public class RegisterAccountTask extends AsyncTask {

    /**
     * The screen whose views this task edits and whose result it sets; onPreExecute and
     * handleRegisterResult both run on the UI thread, so they can touch it directly.
     */
    final SubmitRegisterAccount registerActivity;
    public RegisterAccountTask(SubmitRegisterAccount activityLocal) {
        this.registerActivity = activityLocal;
    }

    /**
     * Called from doInBackground on the worker thread; only args[0] is used and any further
     * requests are ignored.
     */
    protected String sendRegisterRequest(PaymentRequest... args) {
        PaymentRequestBuilder builder = new PaymentRequestBuilder();

        return builder.registerAccount(args[0],registerActivity);


    }

    /**
     * Both branches and the catch set RESULT_OK, so a caller tells success from failure only by
     * the "status" extra, e.g. "MC06", "F", or the third reply field.
     */
    protected void handleRegisterResult(String response) {
        super.onPostExecute(response);
        // Removed before parsing so the spinner goes away whatever the outcome.
        registerActivity.layout.removeView(registerActivity.progressBar);
        try {

            // Compared without case, so "mc06" also counts as a timeout; a null response throws
            // here and the catch reports it as "F".
            if (response.equalsIgnoreCase("MC06")) {
                Intent returnIntent = new Intent();
                Bundle returnBundle = new Bundle();
                returnBundle.putString("status", "MC06");
                returnBundle.putString("statusDesc", "TIMEOUT ERROR");
                returnIntent.putExtras(returnBundle);
                registerActivity.setResult(Activity.RESULT_OK, returnIntent);
                registerActivity.finish();

            } else {

                // A reply of fewer than 17 parts makes a missing index throw, reported as
                // status "F".
                String[] parts = response.split("\\|", -1);
                Intent returnIntent = new Intent();
                Bundle returnBundle = new Bundle();
                // Fields are read by position: 0 reference, 1 virtual address, 2 status, 3
                // description, 4 to 6 registration id, date and mobile number, then 7 to 16 the
                // ten add values; any parts beyond index 16 are dropped.
                returnBundle.putString("pspRefNo", parts[0]);
                returnBundle.putString("virtualAddr", parts[1]);

                returnBundle.putString("status", parts[2]);
                returnBundle.putString("statusDesc", parts[3]);

                returnBundle.putString("regRefId", parts[4]);
                returnBundle.putString("regDate", parts[5]);
                returnBundle.putString("mobileNo", parts[6]);
                returnBundle.putString("add1", parts[7]);
                returnBundle.putString("add2", parts[8]);
                returnBundle.putString("add3", parts[9]);

                returnBundle.putString("add4", parts[10]);
                returnBundle.putString("add5", parts[11]);
                returnBundle.putString("add6", parts[12]);
                returnBundle.putString("add7", parts[13]);
                returnBundle.putString("add8", parts[14]);
                returnBundle.putString("add9", parts[15]);
                returnBundle.putString("add10", parts[16]);

                returnIntent.putExtras(returnBundle);
                registerActivity.setResult(Activity.RESULT_OK, returnIntent);
                registerActivity.finish();

            }


        } catch (Exception e) {
            e.printStackTrace();

            Intent returnIntent = new Intent();
            Bundle returnBundle = new Bundle();

            returnBundle.putString("status", "F");
            returnBundle.putString("statusDesc", "Something went wrong");

            returnIntent.putExtras(returnBundle);
            registerActivity.setResult(Activity.RESULT_OK, returnIntent);
            registerActivity.finish();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendRegisterRequest((PaymentRequest) params[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleRegisterResult((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        registerActivity.layout = registerActivity.findViewById(R.id.relative);
        registerActivity.progressBar = new ProgressBar(registerActivity.getApplicationContext(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        registerActivity.progressBar.setLayoutParams(params);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) registerActivity.progressBar.getLayoutParams();
        registerActivity.progressBar.setLayoutParams(params1);
        registerActivity.progressBar.getIndeterminateDrawable().setColorFilter(
                registerActivity.getResources().getColor(R.color.color_progressbar),
                PorterDuff.Mode.SRC_IN);
        registerActivity.layout.addView(registerActivity.progressBar);
    }
}
