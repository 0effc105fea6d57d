/*
 * Fetches security questions for the SecurityQuestion activity and returns them as its result.
 * doInBackground joins twenty PaymentRequest fields with pipes, encrypts the string with encKey,
 * and posts it as JSON with the PSP id to AppUtils.secQueryUrl through ApiClient. It then decrypts
 * the trimmed reply with the same key. handleResponse splits the reply on pipes into a bundle,
 * including the question list as one string, and finishes the activity. onPreExecute must run
 * first, because it stores the layout and progress bar on the activity and handleResponse removes
 * them.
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
import com.pritafen.indussdk.utils.ApiClient;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.CryptoHelper;
import com.pritafen.indussdk.utils.PaymentRequest;

import org.json.JSONObject;

public class SecurityQuestionTask extends AsyncTask
{
  final SecurityQuestion activity;

  public SecurityQuestionTask(SecurityQuestion activity)
  {
    super();
    this.activity = activity;
  }

  protected String requestSecurityQuestions(PaymentRequest... params)
  {
	  CryptoHelper crypto=new CryptoHelper();
	  
	  PaymentRequest getVir = (PaymentRequest)params[0];  
	    
	  // Pipe-delimited request message, encrypted with the request key
	  StringBuilder builder = new StringBuilder();  
	  // Fields are positional. Here status is eighth, after seqQuesList, while SecretDetailsTask
	  // puts it fourth, so the two message layouts are not interchangeable. A null value is
	  // appended as the text null.
	  builder.append(getVir.getPspId());  
	  builder.append("|");  
	  builder.append(getVir.getPspRefNo());
	  builder.append("|");  
	  builder.append(getVir.getRegReqId());
	  builder.append("|");  
	  builder.append(getVir.getSeqQuesId());
	  builder.append("|");  
	  builder.append(getVir.getStatusDesc());
	  builder.append("|");  
	  builder.append(getVir.getSeqQuesName());
	  builder.append("|");  
	  builder.append(getVir.getSeqQuesList());
	  builder.append("|");  
      builder.append(getVir.getStatus());
      builder.append("|");  
      builder.append(getVir.getAccList());
      builder.append("|");  
      builder.append(getVir.getAccHolderName());
      builder.append("|");  
      builder.append(getVir.getAdd1());
      builder.append("|");  
      builder.append(getVir.getAdd2());  

      builder.append("|");  
      builder.append(getVir.getAdd3());  
      builder.append("|");  
      builder.append(getVir.getAdd4());  
      builder.append("|");  
      builder.append(getVir.getAdd5());  
      builder.append("|");  
      builder.append(getVir.getAdd6());  
      builder.append("|");  
      builder.append(getVir.getAdd7());  
      builder.append("|");  
      builder.append(getVir.getAdd8());  
      builder.append("|");  
      builder.append(getVir.getAdd9());  
      builder.append("|");  
      // add10 closes the message without a trailing pipe, giving twenty fields and nineteen
      // separators.
      builder.append(getVir.getAdd10());  
  	  	
	  String requestMsg = builder.toString(); 
	  
	  // The reply is decrypted below with this same encKey.
	  String encryptedpayload  =   crypto.encrypt(requestMsg,getVir.getEncKey());
	  String decryptedJsonStr="";
	  try
	  {
		  JSONObject requestObj = new JSONObject();
		  // The encrypted message goes under requestMsg, and the PSP id is sent unencrypted under
		  // PSPId.
		  requestObj.put("requestMsg", encryptedpayload);
	      requestObj.put("PSPId", getVir.getPspId());
	      
	      ApiClient call=new ApiClient(activity);
	      String	responseStr= call.sendRequest(AppUtils.secQueryUrl, "POST", requestObj.toString()).trim();
	      
	      decryptedJsonStr=crypto.decrypt(responseStr, getVir.getEncKey());  
	  }
	  catch (Exception e)
	  {
	        // On a failed post or decryption the trace is printed and decryptedJsonStr keeps its
	        // initial value. handleResponse then finds too few fields and reports status F.
	        e.printStackTrace();
	   }
	    
	  return decryptedJsonStr;
  }

  protected void handleResponse(String responsString)
  {
	  super.onPostExecute(responsString);
	  activity.layout.removeView(activity.progressBar);
	  try {
  		
  		// A reply of MC06, ignoring case, becomes a timeout result. A null reply throws here and
  		// falls to the catch block's status F.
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
  			// The limit -1 keeps trailing empty fields, and fourteen fields (0 to 13) are needed.
  			// seqQuesList is carried whole at index 3, so it cannot contain a pipe of its own
  			// without shifting every later field.
  			String responseParams[]= responsString.split("\\|", -1);
		      Intent intent = new Intent();
		      Bundle bundle = new Bundle();
		      bundle.putString("refNo", responseParams[0]);
		      bundle.putString("status", responseParams[1]);
		      bundle.putString("statusDesc", responseParams[2]);
		      bundle.putString("seqQuesList", responseParams[3]);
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
	            
	  }catch (Exception e){
		  
		  // Any exception from parsing gives the caller status F with a fixed description.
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
    return requestSecurityQuestions((PaymentRequest) params[0]);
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
