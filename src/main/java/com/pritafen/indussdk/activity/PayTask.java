/*
 * Starts a payment for PayActivity: a background request is made through PaymentRequestBuilder,
 * and on success the reply seeds MPIN capture through NPCILib. onPreExecute stores a centered
 * spinner in the activity's layout and progressBar fields, and handleResult removes it before
 * reading the reply. A reply of "MC06" finishes the activity with a timeout status. A status other
 * than "S" in field 4 finishes it with that status and the description from field 5. Only an "S"
 * status leaves the activity running; it builds a new PaymentRequest from 18 reply fields plus the
 * activity's encKey and pspId and passes it to NPCILib.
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
import com.pritafen.indussdk.utils.NPCILib;
import com.pritafen.indussdk.utils.PaymentRequest;
import com.pritafen.indussdk.utils.PaymentRequestBuilder;

public class PayTask extends AsyncTask<PaymentRequest, Void, String> {
    final PayActivity payActivity;

    public PayTask(PayActivity payActivity) {
        this.payActivity = payActivity;
    }

    @Override
    protected String doInBackground(PaymentRequest... data) {
        // Forwards to sendRequest, whose string becomes the onPostExecute argument.
        return sendRequest(data);
    }

    protected String sendRequest(PaymentRequest... data) {
        PaymentRequestBuilder paymentRequestBuilder = new PaymentRequestBuilder();

        PaymentRequest request = data[0];

        // Only the first request is used. Exceptions from postPaymentRequest are not caught in
        // this method.
        String payRequest = paymentRequestBuilder.postPaymentRequest(request, payActivity);

        return payRequest;
    }

    @Override
    protected void onPostExecute(String result) {

        handleResult(result);
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);

        // Depends on onPreExecute having stored the spinner and layout in the activity. It is
        // removed before any branch, so it is gone on every outcome.
        payActivity.layout.removeView(payActivity.progressBar);
        try {
            // The comparison ignores case. A null result throws here and reaches the catch, giving
            // status "F".
            if (result.equalsIgnoreCase("MC06")) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("status", "MC06");
                bundle.putString("statusDesc", "TIMEOUT ERROR");
                intent.putExtras(bundle);
                payActivity.setResult(Activity.RESULT_OK, intent);
                payActivity.finish();
            } else {
                // The -1 limit keeps trailing empty strings, so a blank salt at index 17 still
                // exists as "".
                String[] paymentReqResponse = result.split("\\|", -1);

                // Field 4 is the status, compared ignoring case. For example,
                // "P1|T1|N1|C1|F|Declined" has six fields and takes this branch with status "F"
                // and description "Declined". A reply with fewer than six fields falls to the
                // catch instead.
                if (!paymentReqResponse[4].equalsIgnoreCase("S")) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("status", paymentReqResponse[4]);
                    bundle.putString("statusDesc", paymentReqResponse[5]);
                    intent.putExtras(bundle);
                    payActivity.setResult(Activity.RESULT_OK, intent);
                    payActivity.finish();
                } else {
                    // on success the response fields feed the MPIN capture for the payment
                    PaymentRequest paymentRequest = new PaymentRequest();
                    // The success path reads 18 positional fields, 0 through 17. A missing field
                    // sends control to the catch.
                    paymentRequest.setPspRefNo(paymentReqResponse[0]);
                    paymentRequest.setTxnId(paymentReqResponse[1]);
                    paymentRequest.setNpciTxnId(paymentReqResponse[2]);
                    paymentRequest.setCustRefNo(paymentReqResponse[3]);
                    paymentRequest.setStatus(paymentReqResponse[4]);
                    paymentRequest.setStatusDesc(paymentReqResponse[5]);
                    paymentRequest.setPayerVa(paymentReqResponse[6]);
                    paymentRequest.setPayeeVa(paymentReqResponse[7]);
                    paymentRequest.setAmount(paymentReqResponse[8]);
                    paymentRequest.setRemarks(paymentReqResponse[9]);
                    paymentRequest.setCredAllowed(paymentReqResponse[10]);
                    paymentRequest.setAccountNo(paymentReqResponse[11]);
                    paymentRequest.setIfsc(paymentReqResponse[12]);
                    paymentRequest.setPayeeName(paymentReqResponse[13]);
                    paymentRequest.setTxnType(paymentReqResponse[14]);
                    paymentRequest.setXmlPayload(paymentReqResponse[15]);
                    paymentRequest.setKeyCode(paymentReqResponse[16]);
                    paymentRequest.setSalt(paymentReqResponse[17]);
                    // The key and PSP id come from the activity, not from the reply, so they must
                    // already be set on PayActivity before the AsyncTask finishes.
                    paymentRequest.setEncKey(payActivity.encKey);
                    paymentRequest.setPspId(payActivity.pspId);

                    // The activity is not finished on this path. The new NPCILib object receives
                    // the activity, "mpin", "pay", and the filled request, and is not kept in a
                    // variable.
                    new NPCILib(payActivity, "mpin", "pay", paymentRequest);
                }

            }
        } catch (Exception e) {
            // Any exception on the way, including a short reply, finishes the activity with status
            // "F" and RESULT_OK.
            e.printStackTrace();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("status", "F");
            bundle.putString("statusDesc", "Something went wrong");
            intent.putExtras(bundle);
            payActivity.setResult(Activity.RESULT_OK, intent);
            payActivity.finish();
        }
    }

    /**
     * onpre method execute to inflate the view with progress bar.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Looked up on every run, so R.id.relative must be in the activity's current view
        // hierarchy.
        payActivity.layout = payActivity.findViewById(R.id.relative);
        payActivity.progressBar = new ProgressBar(payActivity.getApplicationContext(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        payActivity.progressBar.setLayoutParams(params);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) payActivity.progressBar.getLayoutParams();
        payActivity.progressBar.setLayoutParams(layoutParams);
        // Tints the indeterminate drawable with color_progressbar using SRC_IN, which keeps the
        // drawable's shape.
        payActivity.progressBar.getIndeterminateDrawable().setColorFilter(payActivity.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
        payActivity.layout.addView(payActivity.progressBar);

    }

}
