/*
 * Sends a secret-details request built from a PaymentRequest and returns the decrypted reply as
 * the SecretDetails activity's result. doInBackground joins twenty request fields with pipes and
 * encrypts the string with the request's encKey. It then posts the result as JSON with the PSP id
 * to AppUtils.secretDetailsUrl through ApiClient and decrypts the trimmed reply with the same key.
 * handleResponse splits that text by position into an Intent bundle and finishes the activity. As
 * in the sibling tasks, onPreExecute puts a progress bar on the activity's layout and progressBar
 * fields, and handleResponse removes it.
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

public class SecretDetailsTask extends AsyncTask
{
  final SecretDetails activity;

  public SecretDetailsTask(SecretDetails activity)
  {
    super();
    this.activity = activity;
  }

  protected String requestSecretDetails(PaymentRequest... params)
  {
	  CryptoHelper crypto=new CryptoHelper();
	  
	  PaymentRequest getVir = (PaymentRequest)params[0];  
	    
	  // Pipe-delimited request message, encrypted with the request key
	  StringBuilder builder = new StringBuilder();  
	  // The message is positional, with status fourth and statusDesc fifth, so moving or dropping
	  // an append shifts every later field. StringBuilder writes a null value as the text null.
	  builder.append(getVir.getPspId());  
	  builder.append("|");  
	  builder.append(getVir.getPspRefNo());
	  builder.append("|");  
	  builder.append(getVir.getRegReqId());
	  builder.append("|");  
	  builder.append(getVir.getStatus());
	  builder.append("|");  
	  builder.append(getVir.getStatusDesc());
	  builder.append("|");  
	  builder.append(getVir.getSeqQuesId());
	  builder.append("|");  
	  builder.append(getVir.getSeqQuesName());
	  builder.append("|");  
	  builder.append(getVir.getSeqQuesList());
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
	  // add10 is the twentieth field and no pipe follows it, so the message has nineteen
	  // separators.
	  builder.append(getVir.getAdd10());  
 
   	  String requestMsg = builder.toString(); 
	  
	  // The same encKey encrypts this message and decrypts the reply below.
	  String encryptedpayload  =   crypto.encrypt(requestMsg,getVir.getEncKey());
	  String decryptedJsonStr="";
	  try
	  {
		  JSONObject requestObj = new JSONObject();
		  // The body has two keys: requestMsg holds the encrypted message and PSPId holds the
		  // unencrypted PSP id.
		  requestObj.put("requestMsg", encryptedpayload);
	      requestObj.put("PSPId", getVir.getPspId());
	      
	      ApiClient call=new ApiClient(activity);
	      String	responseStr= call.sendRequest(AppUtils.secretDetailsUrl, "POST", requestObj.toString()).trim();
	      
	      decryptedJsonStr=crypto.decrypt(responseStr, getVir.getEncKey());  
	  }
	  catch (Exception e)
	  {
	        // If the post or the decryption throws, the trace is printed and decryptedJsonStr is
	        // returned at its initial value. handleResponse then lacks the fields it indexes and
	        // reports status F.
	        e.printStackTrace();
	   }
	    
	  return decryptedJsonStr;
  }

  protected void handleResponse(String responsString)
  {
	  super.onPostExecute(responsString);
	  activity.layout.removeView(activity.progressBar);
	  try {
  		
  		
  		// A reply of MC06, ignoring case, is passed on as a timeout without splitting. A null
  		// reply throws here and becomes status F.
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
  			// The limit -1 keeps trailing empty fields. Fifteen fields (0 to 14) are needed, so a
  			// three-field reply such as "r|S|ok" throws and the caller gets status F. In the
  			// reply, status is the second field.
  			String responseParams[]= responsString.split("\\|", -1);
		      Intent intent = new Intent();
		      Bundle bundle = new Bundle();
		      bundle.putString("pspRefNo", responseParams[0]);
		      bundle.putString("status", responseParams[1]);
		      bundle.putString("statusDesc", responseParams[2]);
		      bundle.putString("seqQuesId", responseParams[3]);
		      bundle.putString("seqQuesName", responseParams[4]);
		      bundle.putString("add1", responseParams[5]);
			  bundle.putString("add2", responseParams[6]);
			  bundle.putString("add3", responseParams[7]);
			  bundle.putString("add4", responseParams[8]);
			  bundle.putString("add5", responseParams[9]);
			  bundle.putString("add6", responseParams[10]);
			  bundle.putString("add7", responseParams[11]);
			  bundle.putString("add8", responseParams[12]);
			  bundle.putString("add9", responseParams[13]);
			  bundle.putString("add10",responseParams[14]);
      
		      intent.putExtras(bundle);
		      activity.setResult(Activity.RESULT_OK, intent);
	
		      activity.finish();
  		}
	  }catch (Exception e){
		// Any parsing failure lands here, so the caller sees status F with a fixed description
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
    return requestSecretDetails((PaymentRequest) params[0]);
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
    // 15 and 14 are RelativeLayout.CENTER_VERTICAL and CENTER_HORIZONTAL, so the 100 by 100 pixel
    // spinner is centered in the view found by R.id.relative.
    params.addRule(15);
    params.addRule(14);
    activity.progressBar.setLayoutParams(params);
    RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)activity.progressBar.getLayoutParams();
    activity.progressBar.setLayoutParams(Params);
    activity.progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
    activity.layout.addView(activity.progressBar);
  }
}
