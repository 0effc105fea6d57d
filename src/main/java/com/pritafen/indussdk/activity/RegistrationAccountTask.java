/*
 * Runs one account-registration request off the UI thread and turns the reply into the result of
 * the RegistrationAccountList activity. onPreExecute adds a centered progress bar to the
 * activity's layout. doInBackground passes the PaymentRequest to
 * PaymentRequestBuilder.postCardRequest. onPostExecute hands the reply String to handleResponse,
 * which removes the bar, packs the reply into an Intent and finishes the activity. The task reads
 * and writes the activity's layout and progressBar fields, so onPreExecute must run before
 * handleResponse.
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

public class RegistrationAccountTask extends AsyncTask
{
  final RegistrationAccountList activity;

  public RegistrationAccountTask(RegistrationAccountList activity)
  {
    super();
    this.activity = activity;
  }

  protected String requestRegistrationAccount(PaymentRequest... params)
  {	  
	  // doInBackground passes exactly one request through the varargs, so index 0 is the only
	  // element.
	  PaymentRequest paymentReq=params[0];
	  PaymentRequestBuilder nCHttpRequest=new PaymentRequestBuilder();
	  
	  String response = nCHttpRequest.postCardRequest(paymentReq,activity);	  
	  return response;
	  
  }

  protected void handleResponse(String responsString)
  {
	  super.onPostExecute(responsString);
	  // The layout and progressBar fields used here were stored on the activity by onPreExecute.
	  activity.layout.removeView(activity.progressBar);
	  try {
		  
		 

  		// A null reply throws here and ends in the catch block's status F result. A reply of MC06,
  		// compared without case, is reported as a timeout without being split.
  		if(responsString.equalsIgnoreCase("MC06"))
  		{
  			Intent intent = new Intent();
  		      Bundle bundle = new Bundle();
  		      bundle.putString("status", "MC06");
  		      bundle.putString("statusDesc", "TIMEOUT ERROR");
  		      intent.putExtras(bundle);
  		      // The caller always gets OK and has to read "status" to
  		      // tell success from failure.
  		      activity.setResult(Activity.RESULT_OK, intent);
		      activity.finish();
  		}
  		else
  		{  	    String responseParams[]= responsString.split("\\|", -1);
		      Intent intent = new Intent();
		      Bundle bundle = new Bundle();
		      bundle.putString("pspRefNo", responseParams[0]);
		      bundle.putString("regReqId", responseParams[1]);
		      bundle.putString("status", responseParams[2]);
		      bundle.putString("statusDesc", responseParams[3]);
		      bundle.putString("accList", responseParams[4]);
		      bundle.putString("accHolderName", responseParams[5]);
		      bundle.putString("add1", responseParams[6]);
			  bundle.putString("add2", responseParams[7]);
			  bundle.putString("add3", responseParams[8]);
			  bundle.putString("add4", responseParams[9]);
			  bundle.putString("add5", responseParams[10]);
			  bundle.putString("add6", responseParams[11]);
			  bundle.putString("add7", responseParams[12]);
			  bundle.putString("add8", responseParams[13]);
			  bundle.putString("add9", responseParams[14]);
			  bundle.putString("add10",responseParams[15]);
				
		      intent.putExtras(bundle);
		      activity.setResult(Activity.RESULT_OK, intent);
		      activity.finish();
  		}
	  }catch (Exception e){
		  
		  // Every parsing failure ends here, so the caller gets status F with a fixed description
		  // instead of the raw reply.
		  e.printStackTrace();
		  
		  Intent intent = new Intent();
	      Bundle bundle = new Bundle();
	      bundle.putString("status", "F");
	      bundle.putString("statusDesc", "Something went wrong");
	      intent.putExtras(bundle);
	      activity.setResult(Activity.RESULT_OK, intent);
	      activity.finish();
		  
	  }
  }

  protected Object doInBackground(Object[] params)
  {
    // The first execute argument must be a PaymentRequest, or this cast throws ClassCastException
    // on the worker thread.
    return requestRegistrationAccount((PaymentRequest) params[0]);
  }

  protected void onPostExecute(Object result)
  {
    handleResponse((String)result);
  }

  protected void onPreExecute()
  {
    super.onPreExecute();
    activity.layout = (RelativeLayout)activity.findViewById(R.id.relative);
    activity.progressBar = new ProgressBar(activity.getApplicationContext(), null, android.R.attr.progressBarStyle);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
    // Rules 15 and 14 are RelativeLayout.CENTER_VERTICAL and CENTER_HORIZONTAL, which center the
    // 100 by 100 pixel bar in the layout.
    params.addRule(15);
    params.addRule(14);
    activity.progressBar.setLayoutParams(params);
    RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)activity.progressBar.getLayoutParams();
    activity.progressBar.setLayoutParams(Params);
    activity.progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
    activity.layout.addView(activity.progressBar);
  }
}
