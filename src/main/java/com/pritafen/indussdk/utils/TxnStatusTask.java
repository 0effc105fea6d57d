package com.pritafen.indussdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;

import java.util.regex.Pattern;

public class TxnStatusTask extends AsyncTask {
    final NPCILib npciLib;

    RelativeLayout container;
    ProgressBar progressBar;

    public TxnStatusTask(final NPCILib npciLib) {
        this.npciLib = npciLib;
    }

    protected String fetchStatus(final PaymentRequest... params) {
        final PaymentRequestBuilder paymentRequestBuilder = new PaymentRequestBuilder();
        final String resp = paymentRequestBuilder.postInquiryRequest(params[0], npciLib.context);
        return resp;

    }

    protected void handleResponse(final String response) {

        super.onPostExecute(response);

        container.removeView(progressBar);

        try {

            if (response.equalsIgnoreCase("MC06")) {
                final Intent intent = new Intent();

                final Bundle bun2 = new Bundle();
                bun2.putString("status", "MC06");
                bun2.putString("statusDesc", "TIMEOUT ERROR");
                intent.putExtras(bun2);
                ((Activity) npciLib.context).setResult(Activity.RESULT_OK, intent);
                ((Activity) npciLib.context).finish();
            } else {

                final String[] respMsg = response.split(Pattern.quote("|"));


                final Intent intent = new Intent();

                final Bundle bun2 = new Bundle();
                bun2.putString("pspRefNo", respMsg[0]);
                bun2.putString("status", respMsg[1]);
                bun2.putString("statusDesc", respMsg[2]);
                bun2.putString("accName", respMsg[3]);
                bun2.putString("accNo", respMsg[4]);
                bun2.putString("ifsc", respMsg[5]);
                bun2.putString("accBalance", respMsg[6]);
                bun2.putString("add1", respMsg[7]);
                bun2.putString("add2", respMsg[8]);
                bun2.putString("add3", respMsg[9]);
                bun2.putString("add4", respMsg[10]);
                bun2.putString("add5", respMsg[11]);
                bun2.putString("add6", respMsg[12]);
                bun2.putString("add7", respMsg[13]);
                bun2.putString("add8", respMsg[14]);
                bun2.putString("add9", respMsg[15]);
                bun2.putString("add10", respMsg[16]);

                intent.putExtras(bun2);
                ((Activity) npciLib.context).setResult(Activity.RESULT_OK, intent);
                ((Activity) npciLib.context).finish();
            }
        } catch (final Exception e) {
            e.printStackTrace();

            final Intent intent = new Intent();

            final Bundle bun2 = new Bundle();
            bun2.putString("status", "F");
            bun2.putString("statusDesc", "Something went wrong");
            intent.putExtras(bun2);
            ((Activity) npciLib.context).setResult(Activity.RESULT_OK, intent);
            ((Activity) npciLib.context).finish();
        }

    }

    @Override
    protected Object doInBackground(final Object[] params) {
        return fetchStatus((PaymentRequest[]) params);
    }

    @Override
    protected void onPostExecute(final Object response) {
        handleResponse((String) response);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        container = (RelativeLayout) ((Activity) npciLib.context).findViewById(R.id.relative);
        progressBar = new ProgressBar(npciLib.context, null, android.R.attr.progressBarStyle);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressBar.setLayoutParams(params);
        final RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();

        progressBar.setLayoutParams(params2);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ((Activity) npciLib.context).getResources().getColor(R.color.color_progressbar),
                PorterDuff.Mode.SRC_IN);
        container.addView(progressBar);
    }
}
