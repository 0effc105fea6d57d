/*
 * Raises a dispute for the RaiseDispute activity by calling
 * PaymentRequestBuilder.postTransactionQuery on a worker thread, then returns the reply as result
 * extras. onPreExecute stores a centered spinner in the activity's layout and progressBar fields.
 * handleResult removes that spinner first, then either reports an "MC06" timeout or copies 16
 * positional reply fields into extras. Every path sets RESULT_OK and finishes the activity;
 * failures show up as status "F".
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

public class RaiseDisputeTask extends AsyncTask<PaymentRequest
        , Void, String> {
    final RaiseDispute disputeActivity;

    public RaiseDisputeTask(RaiseDispute disputeActivity) {
        this.disputeActivity = disputeActivity;
    }

    @Override
    protected String doInBackground(PaymentRequest... data) {
        // Forwards to sendRequest, whose return value becomes the onPostExecute argument.
        return sendRequest(data);
    }

    protected String sendRequest(PaymentRequest... data) {
        // Stays "" if the query throws. handleResult splits "" into one field, fails at index 1,
        // and reports status "F".
        String check = "";
        try {
            // Only the first request is passed. Here data[0] is inside the try, so an empty
            // argument list also ends with "".
            check = PaymentRequestBuilder.postTransactionQuery(data[0], disputeActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return check;
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);

        // Depends on onPreExecute having set the activity's layout and progressBar. Removal
        // precedes the try, so the spinner is cleared on every path.
        disputeActivity.layout.removeView(disputeActivity.progressBar);
        try {
            // The comparison ignores case. A null reply throws here and is handled by the catch.
            if (result.equalsIgnoreCase("MC06")) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("status", "MC06");
                bundle.putString("statusDesc", "TIMEOUT ERROR");
                intent.putExtras(bundle);
                disputeActivity.setResult(Activity.RESULT_OK, intent);
                disputeActivity.finish();
            } else {
                // At least 16 fields are needed, 0 through 15; fewer cause the "F" fallback.
                String responseData[] = result.split("\\|", -1);
                Bundle bundle = new Bundle();

                // Positions: 0 pspRefNo, 1 pspTrnRefNo, 2 status, 3 statusDesc, 4 ticketNo, 5
                // expResolutiondate, 6 to 15 add1 to add10. Receivers must use these key spellings
                // exactly, including "expResolutiondate".
                bundle.putString("pspRefNo", responseData[0]);
                bundle.putString("pspTrnRefNo", responseData[1]);
                bundle.putString("status", responseData[2]);
                bundle.putString("statusDesc", responseData[3]);
                bundle.putString("ticketNo", responseData[4]);
                bundle.putString("expResolutiondate", responseData[5]);
                bundle.putString("add1", responseData[6]);
                bundle.putString("add2", responseData[7]);
                bundle.putString("add3", responseData[8]);
                bundle.putString("add4", responseData[9]);
                bundle.putString("add5", responseData[10]);
                bundle.putString("add6", responseData[11]);
                bundle.putString("add7", responseData[12]);
                bundle.putString("add8", responseData[13]);
                bundle.putString("add9", responseData[14]);
                bundle.putString("add10", responseData[15]);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                // RESULT_OK is set even when the status field reports a failure.
                disputeActivity.setResult(Activity.RESULT_OK, intent);
                disputeActivity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Any exception, from a short, empty or null reply, becomes status "F" with a generic
            // description.
            bundle.putString("status", "F");
            bundle.putString("statusDesc", "Something went wrong");
            intent.putExtras(bundle);
            disputeActivity.setResult(Activity.RESULT_OK, intent);
            disputeActivity.finish();
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The cast requires R.id.relative to be a RelativeLayout; it is looked up again on every
        // run.
        disputeActivity.layout = (RelativeLayout) disputeActivity.findViewById(R.id.relative);
        disputeActivity.progressBar = new ProgressBar(disputeActivity.getApplicationContext(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        disputeActivity.progressBar.setLayoutParams(params);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) disputeActivity.progressBar.getLayoutParams();
        disputeActivity.progressBar.setLayoutParams(layoutParams);
        // SRC_IN tints the drawable with color_progressbar and keeps its shape and transparency.
        disputeActivity.progressBar.getIndeterminateDrawable().setColorFilter(disputeActivity.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
        // Added last. handleResult removes the same instance through the activity's progressBar
        // field.
        disputeActivity.layout.addView(disputeActivity.progressBar);
    }

}
