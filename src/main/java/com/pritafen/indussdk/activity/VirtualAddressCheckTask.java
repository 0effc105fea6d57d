/*
 * Runs the virtual-address request for CheckVirtualAddress and returns the server's fields as the
 * activity's result. onPreExecute adds a centred progress bar and stores it and the layout on the
 * activity. doInBackground hands the first PaymentRequest to
 * PaymentRequestBuilder.postPrimaryRequest, and onPostExecute removes the bar and maps the reply.
 * Three outcomes are built: MC06 is reported as a timeout, a non-empty reply is split into fields,
 * and an empty reply or any exception becomes status F.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.PaymentRequest;
import com.pritafen.indussdk.utils.PaymentRequestBuilder;

public class VirtualAddressCheckTask extends AsyncTask<PaymentRequest, String, String> {
   /**
    * Holds the layout and progressBar fields that onPreExecute fills and onPostExecute reads.
    */
   final CheckVirtualAddress activity;

   public VirtualAddressCheckTask(CheckVirtualAddress activity) {
      this.activity = activity;
   }

   /**
    * Only element 0 is passed on to postPrimaryRequest.
    */
   protected String requestVirtualAddress(PaymentRequest... paramArrayOfPaymentRequest) {
      PaymentRequestBuilder mPaymentRequestBuilder = new PaymentRequestBuilder();
      return mPaymentRequestBuilder.postPrimaryRequest(paramArrayOfPaymentRequest[0], this.activity);
   }

   /**
    * Every path ends with setResult(RESULT_OK) and finish(). Failures carry status "F" in the extras
    * rather than a cancelled result code.
    */
   protected void onPostExecute(String response) {
      super.onPostExecute(response);

      try {
         // If the layout is missing, this throws; a null response throws at the comparison below.
         // Both cases land in the catch with status F.
         this.activity.layout.removeView(this.activity.progressBar);
         if(response.equalsIgnoreCase("MC06")) {
            Intent intent = new Intent();
            Bundle pspData = new Bundle();
            pspData.putString("status", "MC06");
            pspData.putString("statusDesc", "TIMEOUT ERROR");
            intent.putExtras(pspData);
            this.activity.setResult(Activity.RESULT_OK, intent);
            this.activity.finish();
         } else if(!response.equals("")) {
            // Limit -1 keeps trailing empty fields, so at least 15 fields are required.
            // "R1|G7|N|S|OK" has 5 fields, so fields[5] throws into the catch. The same text
            // followed by ten pipes gives 15 fields, with add1 to add10 set to "". Fields past
            // index 14 are ignored.
            String[] fields = response.split("\\|", -1);
            Intent resultIntent = new Intent();
            Bundle resultBundle = new Bundle();
            resultBundle.putString("pspRefNo", fields[0]);
            resultBundle.putString("regRefId", fields[1]);
            resultBundle.putString("maskName", fields[2]);
            // The server's own status and description pass through unchanged, so success or
            // failure is read from these extras.
            resultBundle.putString("status", fields[3]);
            resultBundle.putString("statusDesc", fields[4]);
            resultBundle.putString("add1", fields[5]);
            resultBundle.putString("add2", fields[6]);
            resultBundle.putString("add3", fields[7]);
            resultBundle.putString("add4", fields[8]);
            resultBundle.putString("add5", fields[9]);
            resultBundle.putString("add6", fields[10]);
            resultBundle.putString("add7", fields[11]);
            resultBundle.putString("add8", fields[12]);
            resultBundle.putString("add9", fields[13]);
            resultBundle.putString("add10", fields[14]);
            resultIntent.putExtras(resultBundle);
            this.activity.setResult(Activity.RESULT_OK, resultIntent);
            this.activity.finish();
         } else {
            // An empty reply gets the same F extras as the exception path.
            Intent emptyIntent = new Intent();
            Bundle emptyBundle = new Bundle();
            emptyBundle.putString("status", "F");
            emptyBundle.putString("statusDesc", "Something went wrong");
            emptyIntent.putExtras(emptyBundle);
            this.activity.setResult(Activity.RESULT_OK, emptyIntent);
            this.activity.finish();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         Intent errorIntent = new Intent();
         Bundle errorBundle = new Bundle();
         errorBundle.putString("status", "F");
         errorBundle.putString("statusDesc", "Something went wrong");
         errorIntent.putExtras(errorBundle);
         this.activity.setResult(Activity.RESULT_OK, errorIntent);
         this.activity.finish();
      }

   }

   protected String doInBackground(PaymentRequest... paramArrayOfPaymentRequest) {
      return this.requestVirtualAddress(paramArrayOfPaymentRequest);
   }

   protected void onPreExecute() {
      super.onPreExecute();
      this.activity.layout = (RelativeLayout)this.activity.findViewById(R.id.relative);
      this.activity.progressBar = new ProgressBar(this.activity.getApplicationContext(), (AttributeSet)null, android.R.attr.progressBarStyle);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
      // Rules 15 and 14 are CENTER_VERTICAL and CENTER_HORIZONTAL, which centre the 100-by-100
      // pixel bar in the layout.
      params.addRule(15);
      params.addRule(14);
      this.activity.progressBar.setLayoutParams(params);
      RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)this.activity.progressBar.getLayoutParams();
      this.activity.progressBar.setLayoutParams(params1);
      this.activity.progressBar.getIndeterminateDrawable().setColorFilter(this.activity.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
      this.activity.layout.addView(this.activity.progressBar);
   }
}
