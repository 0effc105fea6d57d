/*
 * Queries a transaction's status for a TransactionStatusActivity on a worker thread and returns
 * the parsed answer as that activity's result. requestTransactionStatus delegates the call to
 * PaymentRequestBuilder.postBalanceQuery, catching any exception and returning "" instead.
 * handleStatusResult removes the spinner placed by onPreExecute, maps the reply onto extras and
 * finishes the activity. The spinner and its parent are kept in the activity's relativeLayout and
 * progressBar fields so both callbacks reach the same views.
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

public class TransactionStatusTask extends AsyncTask {
    /**
     * The activity whose relativeLayout and progressBar fields onPreExecute fills and
     * handleStatusResult reads.
     */
    final TransactionStatusActivity statusActivity;
    public TransactionStatusTask(TransactionStatusActivity activityLocal) {
        this.statusActivity = activityLocal;
    }

    /**
     * Only args[0] is sent. An empty string returned after an exception later splits into one part
     * and becomes status "F".
     */
    protected String requestTransactionStatus(PaymentRequest... args) {
        String stringValue = "";
        try {
            stringValue = PaymentRequestBuilder.postBalanceQuery(args[0], statusActivity);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stringValue;
    }

    protected void handleStatusResult(String response) {
        super.onPostExecute(response);
        statusActivity.relativeLayout.removeView(statusActivity.progressBar);

        try {
                // Matched without case; a null response throws here and the catch reports "F".
                if (response.equalsIgnoreCase("MC06")) {
                    Intent returnIntent = new Intent();
                    Bundle returnBundle = new Bundle();
                    returnBundle.putString("status", "MC06");
                    returnBundle.putString("statusDesc", "TIMEOUT ERROR");
                    returnIntent.putExtras(returnBundle);
                    statusActivity.setResult(Activity.RESULT_OK, returnIntent);
                    statusActivity.finish();

                } else {

                    // Needs at least 15 parts. Trailing empty fields are kept by split(), so
                    // only a response with fewer fields throws and the result is "F".
                    String[] parts = response.split("\\|", -1);
                    Bundle returnBundle = new Bundle();

                    // Indexes 0 to 4 are the two reference numbers, status, description and target
                    // date, followed by the ten add values at 5 to 14.
                    returnBundle.putString("pspTrnRefNo", parts[0]);

                    returnBundle.putString("trnRefNo", parts[1]);
                    returnBundle.putString("status", parts[2]);
                    returnBundle.putString("statusDesc", parts[3]);
                    returnBundle.putString("targetDate", parts[4]);

                    returnBundle.putString("add1", parts[5]);
                    returnBundle.putString("add2", parts[6]);
                    returnBundle.putString("add3", parts[7]);
                    returnBundle.putString("add4", parts[8]);
                    returnBundle.putString("add5", parts[9]);
                    returnBundle.putString("add6", parts[10]);
                    returnBundle.putString("add7", parts[11]);
                    returnBundle.putString("add8", parts[12]);
                    returnBundle.putString("add9", parts[13]);
                    returnBundle.putString("add10", parts[14]);

                    Intent returnIntent = new Intent();
                    // Intent.putExtras copies the bundle over existing extras, so the bundle's
                    // "status" from parts[2] replaces this "success" in the delivered result.
                    returnIntent.putExtra("status", "success");
                    returnIntent.putExtras(returnBundle);
                    statusActivity.setResult(Activity.RESULT_OK, returnIntent);
                    statusActivity.finish();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Intent returnIntent = new Intent();
            Bundle returnBundle = new Bundle();

            returnBundle.putString("status", "F");
            returnBundle.putString("statusDesc", "Something went wrong");

            returnIntent.putExtras(returnBundle);
            // Failures still return RESULT_OK; only the "status" extra "F" marks them.
            statusActivity.setResult(Activity.RESULT_OK, returnIntent);

            statusActivity.finish();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Runs on AsyncTask's worker thread; the first execute argument must be a PaymentRequest
        // or the cast throws.
        return requestTransactionStatus((PaymentRequest) params[0]);

    }

    @Override
    protected void onPostExecute(Object o) {
        handleStatusResult((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        statusActivity.relativeLayout = statusActivity.findViewById(R.id.relative);
        // A 100 by 100 pixel spinner centered both ways and tinted with color_progressbar through
        // SRC_IN.
        statusActivity.progressBar = new ProgressBar(statusActivity.getApplicationContext(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        statusActivity.progressBar.setLayoutParams(params);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) statusActivity.progressBar.getLayoutParams();
        statusActivity.progressBar.setLayoutParams(params1);
        statusActivity.progressBar.getIndeterminateDrawable().setColorFilter(
                statusActivity.getResources().getColor(R.color.color_progressbar),
                PorterDuff.Mode.SRC_IN);
        statusActivity.relativeLayout.addView(statusActivity.progressBar);
    }
}
