/*
 * Submits an account registration off the UI thread and returns the reply as the SubmitAccount
 * activity's result. onPreExecute places a centered progress bar on the activity's layout.
 * doInBackground passes the PaymentRequest to PaymentRequestBuilder.postRegisterRequest.
 * handleResponse removes the bar, then reports a timeout, the split reply fields, or status F on
 * any parsing failure, and finishes the activity in each case.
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

public class SubmitAccountTask extends AsyncTask
{
  final SubmitAccount activity;

  public SubmitAccountTask(SubmitAccount activity)
  {
    super();
    this.activity = activity;
  }

  protected String requestSubmitAccount(PaymentRequest... params)
  {
	  
	  PaymentRequest paymentReq=params[0];
	  PaymentRequestBuilder nCHttpRequest=new PaymentRequestBuilder();
	  
	  String response = nCHttpRequest.postRegisterRequest(paymentReq,activity);	  
	  return response;
	  
  }

  protected void handleResponse(String responsString)
  {
	  super.onPostExecute(responsString);
	  activity.layout.removeView(activity.progressBar);
	  try {
  		
  		
  		// A reply of MC06, ignoring case, is reported as a timeout. A null reply throws here and
  		// becomes status F.
  		if(responsString.equalsIgnoreCase("MC06"))
  		{
  			Intent intent = new Intent();
  		      Bundle bundle = new Bundle();
  		      bundle.putString("status", "MC06");
  		      bundle.putString("statusDesc", "TIMEOUT ERROR");
  		      intent.putExtras(bundle);
  		      activity.setResult(Activity.RESULT_OK, intent);
		      activity.finish();
  		}
  		else
  		{
		  
		  // The limit -1 keeps trailing empty fields. The reply is read as 0 regRefId, 1
		  // virtualAddr, 2 status, 3 statusDesc, then add1 to add10, so fourteen fields are
		  // needed. A reply like "id|addr|S" throws and ends as status F.
		  String responseParams[]= responsString.split("\\|", -1);
	      Intent intent = new Intent();
	      Bundle bundle = new Bundle();
	      bundle.putString("regRefId", responseParams[0]);
	      bundle.putString("virtualAddr", responseParams[1]);
	      bundle.putString("status", responseParams[2]);
	      bundle.putString("statusDesc", responseParams[3]);
	      bundle.putString("add1", responseParams[4]);
		  bundle.putString("add2", responseParams[5]);
		  bundle.putString("add3", responseParams[6]);
		  bundle.putString("add4", responseParams[7]);
		  bundle.putString("add5", responseParams[8]);
		  bundle.putString("add6", responseParams[9]);
		  bundle.putString("add7", responseParams[10]);
		  bundle.putString("add8", responseParams[11]);
		  bundle.putString("add9", responseParams[12]);
		  bundle.putString("add10",responseParams[13]);
		
	      intent.putExtras(bundle);
	      activity.setResult(Activity.RESULT_OK, intent);
	      activity.finish();
  		}
	  
	  }catch (Exception e)
	  {
		  // Parsing failures give the caller status F with a fixed description instead of the raw
		  // reply.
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
    return requestSubmitAccount((PaymentRequest) params[0]);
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
    // 15 and 14 are RelativeLayout.CENTER_VERTICAL and CENTER_HORIZONTAL, which center the 100 by
    // 100 pixel bar in the layout found by R.id.relative.
    params.addRule(15);
    params.addRule(14);
    activity.progressBar.setLayoutParams(params);
    RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)activity.progressBar.getLayoutParams();
    activity.progressBar.setLayoutParams(Params);
    activity.progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
    activity.layout.addView(activity.progressBar);
  }
}
