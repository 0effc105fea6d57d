/*
 * Starts account-list retrieval for registration: reads identity, bank and security-question
 * details from the launching intent, adds device and app details, and on a reported connection
 * runs a background task. That task gets a reply string from
 * PspRequestBuilder.buildRegisterRequest. A spinner covers the wait, and the pipe-delimited reply
 * is split into named extras returned with RESULT_OK before the activity finishes. Parse failures
 * show a retry dialog, and no connection shows a no-network dialog.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.PspRequestBuilder;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

import static in.weltelio.upi.hdfc.utils.UpiUtils.getDeviceIdOrFallback;
import static in.weltelio.upi.hdfc.utils.UpiUtils.getSimSerialOrFallback;
import static in.weltelio.upi.hdfc.utils.UpiUtils.isNetworkConnected;
import static in.weltelio.upi.hdfc.utils.UpiUtils.nullToEmpty;
import static in.weltelio.upi.hdfc.utils.UpiUtils.orNa;
import static in.weltelio.upi.hdfc.utils.UpiUtils.showDialogAndMaybeFinish;
import static in.weltelio.upi.hdfc.utils.UpiUtils.showNoNetworkDialog;

public class RegistrationAccountList extends AppCompatActivity {

	/**
	 * Assigned in onPreExecute and read in onPostExecute, which AsyncTask runs in that order on
	 * the main thread.
	 */
	ProgressBar progressBar;
	RelativeLayout layout;
	String pendingMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_sdk_transparent);
		Intent myIntent = getIntent(); 
		// The intent must carry extras; getExtras returns null when there are none, and the lines
		// below would throw.
		Bundle b = myIntent.getExtras();

		RequestParams params = new RequestParams();
		params.pspId = nullToEmpty(b.getString("pspId"));
		params.pspRefNo = nullToEmpty(b.getString("pspRefNo"));
		params.virtualAddress = nullToEmpty(b.getString("virtualAddress"));
		params.name = nullToEmpty(b.getString("name"));
		params.bankCode = nullToEmpty(b.getString("bankCode"));
		params.requestType = nullToEmpty(b.getString("requestType"));
		params.encKey = nullToEmpty(b.getString("enckey"));
		params.deviceId = getDeviceIdOrFallback(this, b.getString("deviceId"));
		params.simId = getSimSerialOrFallback(this, b.getString("simId"));
		params.mobileNo = nullToEmpty(b.getString("mobileNo"));
		// The security question id and answer come from the extras keyed secQuestionId and
		// secAnswer.
		params.secretQuesId = nullToEmpty(b.getString("secQuestionId"));
		params.secretAns = nullToEmpty(b.getString("secAnswer"));
		// Device and app details are taken from AppConstants statics and the running package, not
		// from the caller.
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
		// add9 and add10 use orNa, the rest nullToEmpty.
		params.add9 = orNa(b.getString("add9"));
		params.add10 = orNa(b.getString("add10"));

		if (isNetworkConnected(this)) {			
			new AccountListTask().execute(params);
		}
		else {
			showNoNetworkDialog(this,"Error");
		}
	}

	/**
	 * Unlike the dispute tasks, this calls the builder through an instance and with no try, so an
	 * exception from buildRegisterRequest is not caught on the worker thread.
	 */
	public final class AccountListTask extends AsyncTask<RequestParams, Object, Object> {
		@Override
		protected final Object doInBackground(RequestParams... requestParams) {
			PspRequestBuilder requestBuilder = new PspRequestBuilder();
			return requestBuilder.buildRegisterRequest(requestParams[0]);
		}

		@Override
		protected final void onPostExecute(Object response) {
			// If the builder returned null, the next call on resp throws inside the try and
			// reaches the retry dialog.
			final String resp = (String) response;
			super.onPostExecute(resp);
			layout.removeView(progressBar);
			try {
				// MC06 is mapped to status T with a timeout description under RESULT_OK, so
				// callers check the status extra.
				if(resp.equalsIgnoreCase("MC06")){
					Intent i = new Intent();
					Bundle b = new Bundle();
					b.putString("status", "T");
					b.putString("statusDesc", "TIMEOUT ERROR");
					i.putExtras(b);
					setResult(Activity.RESULT_OK,i);
					finish();	
				}else{
					// Limit -1 keeps trailing empty fields; the reads below reach index 13, so at
					// least 14 parts are required.
					final String[] pspResponse = resp.split("\\|", -1);
					Intent i = new Intent();
					Bundle b = new Bundle();
					b.putString("pspRefNo", pspResponse[0]);
					b.putString("accList", pspResponse[1]);
					// Field 0 fills both pspRefNo and regReqId.
					b.putString("regReqId", pspResponse[0]);
					b.putString("status", pspResponse[2]);
					b.putString("statusDesc", pspResponse[3]);
					// Field 5 is the account holder name; field 4 is not copied into the result.
					b.putString("accHolderName", pspResponse[5]);
					// Fields 6 to 13 map in order to add1 to add8; the result carries no add9 or
					// add10.
					b.putString("add1", pspResponse[6]);
					b.putString("add2", pspResponse[7]);
					b.putString("add3", pspResponse[8]);
					b.putString("add4", pspResponse[9]);
					b.putString("add5", pspResponse[10]);
					b.putString("add6", pspResponse[11]);
					b.putString("add7", pspResponse[12]);
					b.putString("add8", pspResponse[13]);

					i.putExtras(b);
					setResult(Activity.RESULT_OK,i);
					finish();
				}
			} catch(Exception e){
				e.printStackTrace();
				// Covers short replies and a null reply; the last argument is true, as in the
				// other screens.
				showDialogAndMaybeFinish(RegistrationAccountList.this, "Please Try after sometime", "",true);

			}
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();

			layout = (RelativeLayout)findViewById(R.id.relative);
			progressBar = new ProgressBar(getApplicationContext(),null,android.R.attr.progressBarStyle);
			// The spinner is 100 by 100 pixels, centred both ways and tinted with the primary
			// colour before being added to the layout.
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(100, 100);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressBar.setLayoutParams(params);
			progressBar.setLayoutParams(progressBar.getLayoutParams()); 	    
			progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN );
			layout.addView(progressBar);
		}
	}

}
