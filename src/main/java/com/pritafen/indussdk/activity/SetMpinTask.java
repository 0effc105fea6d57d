/*
 * Runs a set-MPIN request off the UI thread and branches on the status field of the reply.
 * doInBackground passes the PaymentRequest to PaymentRequestBuilder.postDeliveryRequest.
 * handleResponse removes the progress bar that onPreExecute added, reports MC06 as a timeout, and
 * otherwise splits the reply on pipes. When field 3 is S, the reply is copied into a new
 * PaymentRequest along with the activity's pspId and encKey, and handed to a new NPCILib with
 * "otpmpin" and "setmpin". Any other status is returned to the caller as a bundle, and the
 * activity finishes.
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

public class SetMpinTask extends AsyncTask
{
  final SetMpin activity;

  public SetMpinTask(SetMpin activity)
  {
    super();
    this.activity = activity;
  }

  protected String requestSetMpin(PaymentRequest... params)
  {
	  PaymentRequest paymentReq=params[0];
	  PaymentRequestBuilder nCHttpRequest=new PaymentRequestBuilder();
	  String response = nCHttpRequest.postDeliveryRequest(paymentReq,activity);
	  return response; 
  }

  protected void handleResponse(String responsString)
  {
	  super.onPostExecute(responsString);
	  activity.layout.removeView(activity.progressBar);
	  try	  
	  {
		 // A null reply throws here and falls to the status F result. MC06, ignoring case, is
		 // reported as a timeout.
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
	  		 
	  		// The limit -1 keeps trailing empty fields. At least four fields are needed just to
	  		// read the status at index 3, so a reply like "p|r|a" throws and ends as status F.
	  		String responseParams[]= responsString.split("\\|", -1);
	  		// equalsIgnoreCase means a lowercase s also takes this branch.
	  		if(responseParams[3].equalsIgnoreCase("S"))
	  		   {
	  		   // In this branch the reply is read as 0 pspRefNo, 1 regReqId, 2 accRef, 3 status
	  		   // and 4 statusDesc, followed by add fields. The highest index read is 14, so
	  		   // fifteen fields are needed.
	  		   PaymentRequest payReq=new PaymentRequest();
	  		   payReq.setPspRefNo(responseParams[0]);
	  		   payReq.setRegReqId(responseParams[1]);
	  		   payReq.setAccRef(responseParams[2]);
	  		   payReq.setStatus(responseParams[3]);
		       payReq.setStatusDesc(responseParams[4]);
		       payReq.setAdd1(responseParams[5]);
		       payReq.setAdd2(responseParams[6]);  
		       payReq.setAdd3(responseParams[7]);  
		       payReq.setAdd4(responseParams[8]);  	    	  	    	  		  
		       payReq.setAdd6(responseParams[10]);  
		       payReq.setAdd7(responseParams[11]);  
		       payReq.setAdd8(responseParams[12]);  
		       payReq.setAdd9(responseParams[13]);  
		       payReq.setAdd10(responseParams[14]);
	    	  
		       // pspId and encKey come from the SetMpin activity, not from the reply, so they must
		       // already be set there when this runs.
		       payReq.setPspId(activity.pspId);
		       payReq.setEncKey(activity.encKey);
		       // NPCILib receives the activity and the request. This branch itself sets no result
		       // and does not finish the activity.
		       new NPCILib(activity,"otpmpin","setmpin",payReq);

	  		   }
	  		   else
	  		   {
	  		      // Fails once fewer than 14 fields remain, and then falls to the "F" result.
	  		      Intent intent = new Intent();
	  		      Bundle bundle = new Bundle();
	  		      bundle.putString("pspRefNo", responseParams[0]);
	  		      bundle.putString("reqRegId", responseParams[1]);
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

	  		}
	  		
	  }catch (Exception e){
		  // Any exception from parsing or from the S branch ends here with status F and a fixed
		  // description.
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
    return requestSetMpin((PaymentRequest) params[0]);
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
    // 100 pixel spinner.
    params.addRule(15);
    params.addRule(14);
    activity.progressBar.setLayoutParams(params);
    RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)activity.progressBar.getLayoutParams();
    activity.progressBar.setLayoutParams(Params);
    activity.progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
    activity.layout.addView(activity.progressBar);
  }
}
