/*
 * Queries the status of one dispute: reads ticket and reference details from the launching intent,
 * adds device and app details, and on a reported connection runs a background task. The task joins
 * fourteen request fields with pipes, encrypts the text to hex with the caller's key, posts it as
 * JSON with the pspId, then decrypts the trimmed reply. The main thread then splits the decrypted
 * reply into nine named extras, returns them with RESULT_OK and finishes; failures show a retry
 * dialog.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AesHexCipher;
import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.HttpClient2;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

import org.json.JSONObject;

import static in.weltelio.upi.hdfc.utils.UpiUtils.getDeviceIdOrFallback;
import static in.weltelio.upi.hdfc.utils.UpiUtils.getSimSerialOrFallback;
import static in.weltelio.upi.hdfc.utils.UpiUtils.isNetworkConnected;
import static in.weltelio.upi.hdfc.utils.UpiUtils.nullToEmpty;
import static in.weltelio.upi.hdfc.utils.UpiUtils.orNa;
import static in.weltelio.upi.hdfc.utils.UpiUtils.showDialogAndMaybeFinish;
import static in.weltelio.upi.hdfc.utils.UpiUtils.showNoNetworkDialog;

public class RaiseDisputeStatus extends Activity {
	
	ProgressBar progressBar;
	RelativeLayout layout;
	/**
	 * Kept on the activity as well as copied into params.pspId below.
	 */
	String pspId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_sdk_transparent);
		RequestParams params = new RequestParams();
		Intent intent = getIntent(); // gets the previously created Intent
		// Extras are required; getExtras returns null when the intent has none, and the next
		// getString would throw.
		Bundle b = intent.getExtras();
		
		pspId = nullToEmpty(b.getString("pspId"));
		params.pspRefNo = nullToEmpty(b.getString("pspRefNo"));
		params.encKey = nullToEmpty(b.getString("enckey"));
		params.upiTxnRefNo = nullToEmpty(b.getString("upiTxnRefNo"));
		params.ticketNo = nullToEmpty(b.getString("ticketNo"));
		
		params.pspId = pspId;
		params.deviceId = getDeviceIdOrFallback(this, b.getString("deviceId"));
		params.simId = getSimSerialOrFallback(this,b.getString("simId"));
		// OS version, address, geolocation, device type and merchant id come from shared
		// AppConstants statics, not from the intent.
		params.osVersion = AppConstants.osVersion;
		params.address = AppConstants.address;
		params.geoLocation = AppConstants.geoLocation;
		params.ipAddress = UpiUtils.getIpAddress2(this);
		params.deviceType = AppConstants.deviceType;
		params.packageName = this.getPackageName();
		params.merchantId = AppConstants.merchantId;
		params.add1 = nullToEmpty(b.getString("add1"));
		params.add2 = nullToEmpty(b.getString("add2"));
		params.add3 = nullToEmpty(b.getString("add3"));
		params.add4 = nullToEmpty(b.getString("add4"));
		params.add5 = nullToEmpty(b.getString("add5"));
		params.add6 = nullToEmpty(b.getString("add6"));
		params.add7 = nullToEmpty(b.getString("add7"));
		params.add8 = nullToEmpty(b.getString("add8"));
		params.add9 = orNa(b.getString("add9"));
		params.add10 = orNa(b.getString("add10"));
		
		if (isNetworkConnected(this)) {			
			new DisputeStatusTask().execute(params);
		}
		else {
			// Unlike the other dispute screens, this passes "Error" as the dialog's second
			// argument.
			showNoNetworkDialog(this,"Error");
		}
	}
	/**
	 * Runs sendStatusRequest off the main thread and updates the spinner and result on the main
	 * thread.
	 */
	public final class DisputeStatusTask extends AsyncTask<RequestParams, Object, Object> {
		@Override
		protected final Object doInBackground(RequestParams... params) {
			return sendStatusRequest(params);
		}
			
		@Override
		protected final void onPostExecute(Object response) {
			// sendStatusRequest returns "" on any failure, so this String is never null.
			final String resp = (String) response;
			super.onPostExecute(resp);
			layout.removeView(progressBar);
			try {
				// MC06 becomes status T with a timeout description, still under RESULT_OK.
				if(resp.equalsIgnoreCase("MC06")){
					Intent i = new Intent();
					Bundle b = new Bundle();
					b.putString("status", "T");
					b.putString("statusDesc", "TIMEOUT ERROR");
					i.putExtras(b);
					setResult(Activity.RESULT_OK,i);
					finish();	
				}else{
					// Without a limit, split drops trailing empty strings, so "a|b||" gives only
					// two parts; the nine reads below need at least nine parts, and fewer throw
					// into the catch.
					final String[] pspResponse = resp.split("\\|");
					Intent i = new Intent();
					Bundle b = new Bundle();
					b.putString("pspRefNo", pspResponse[0]);
					b.putString("upiTxnId", pspResponse[1]);
					b.putString("ticketNo", pspResponse[2]);
					b.putString("disputeStatus", pspResponse[3]);
					b.putString("raisedDate", pspResponse[4]);
					b.putString("disputeRemark", pspResponse[5]);
					// The response list is passed on as one raw string.
					b.putString("responseList", pspResponse[6]);
					b.putString("status", pspResponse[7]);
					b.putString("statusDesc", pspResponse[8]);
					i.putExtras(b);
			
					setResult(Activity.RESULT_OK,i);
					finish();
				}
			} catch(Exception e){
				e.printStackTrace();
				// Handles short or empty replies; an empty decrypted reply splits to one part and
				// fails at index 1.
				showDialogAndMaybeFinish(RaiseDisputeStatus.this, "Please Try after sometime", "",true);
			}
		}
			
		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			
			layout = (RelativeLayout)findViewById(R.id.relative);
			progressBar = new ProgressBar(getApplicationContext(),null,android.R.attr.progressBarStyle);
			// A 100 by 100 pixel spinner centred in the layout, tinted with the primary colour.
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(100, 100);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
	        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressBar.setLayoutParams(params);
			progressBar.setLayoutParams(progressBar.getLayoutParams()); 	    
			progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN );
			layout.addView(progressBar);
		}
			
		/**
		 * Builds the plaintext in a fixed order that the server must expect. For example, pspId
		 * P1, pspRefNo R1, upiTxnRefNo U1 and ticketNo T1 give "P1|R1|U1|T1|" followed by add1 to
		 * add10 joined by pipes: fourteen fields with thirteen separators.
		 */
		private static String sendStatusRequest(final RequestParams... params) {
			AesHexCipher cipher = new AesHexCipher();
			StringBuilder sb = new StringBuilder();
			sb.append(params[0].pspId).append("|")
			.append(params[0].pspRefNo).append("|")
			.append(params[0].upiTxnRefNo).append("|")
			.append(params[0].ticketNo).append("|")
			.append(params[0].add1).append("|")
			.append(params[0].add2).append("|")
			.append(params[0].add3).append("|")
			.append(params[0].add4).append("|")
			.append(params[0].add5).append("|")
			.append(params[0].add6).append("|")
			.append(params[0].add7).append("|")
			.append(params[0].add8).append("|")
			.append(params[0].add9).append("|")
			.append(params[0].add10);
			// Encryption happens outside the try, so a cipher exception here is not caught in this
			// method.
			final String result = cipher.encryptToHex(sb.toString(), params[0].encKey);
			String respDecrypted = "";
			try {
				// The server receives JSON with requestMsg holding the hex ciphertext and pspId in
				// clear, so it can look up the key.
				JSONObject requestBuilder = new JSONObject();
				requestBuilder.put("requestMsg", result);
				requestBuilder.put("pspId", params[0].pspId);
				HttpClient2 httpClienttest=new HttpClient2();
				String responsetest=httpClienttest.post(UpiUtils.disputeStatusUrl,"POST", requestBuilder.toString());	
				// Trimmed so whitespace around the hex text does not reach decryption.
				responsetest=responsetest.trim();
				respDecrypted = cipher.decryptFromHex(responsetest,params[0].encKey);
			} catch (Exception e) {				
				// A failed post, JSON step or decrypt leaves respDecrypted as "", which the main
				// thread then fails to parse.
				e.printStackTrace();
			}	
			return  respDecrypted;
		}
	}
}
