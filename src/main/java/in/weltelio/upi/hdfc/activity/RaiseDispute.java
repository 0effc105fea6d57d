/*
 * Reads dispute details from the launching intent into a RequestParams and, if a network
 * connection is reported, runs a background task that gets a reply string from PspRequestBuilder.
 * While the task runs, a centred spinner is shown over the transparent layout. The task splits the
 * pipe-delimited reply into named extras, returns them with RESULT_OK and finishes the activity;
 * any parse failure shows a retry dialog instead. Without a connection a no-network dialog is
 * shown and no task starts.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.PspRequestBuilder;
import in.weltelio.upi.hdfc.utils.RequestParams;

import static in.weltelio.upi.hdfc.utils.UpiUtils.getDeviceIdOrFallback;
import static in.weltelio.upi.hdfc.utils.UpiUtils.getSimSerialOrFallback;
import static in.weltelio.upi.hdfc.utils.UpiUtils.isNetworkConnected;
import static in.weltelio.upi.hdfc.utils.UpiUtils.nullToEmpty;
import static in.weltelio.upi.hdfc.utils.UpiUtils.orNa;
import static in.weltelio.upi.hdfc.utils.UpiUtils.showDialogAndMaybeFinish;
import static in.weltelio.upi.hdfc.utils.UpiUtils.showNoNetworkDialog;

public class RaiseDispute extends Activity {

	/**
	 * Both views are assigned in onPreExecute on the main thread and read in onPostExecute;
	 * AsyncTask always runs onPreExecute before the background step, so they are set by the time
	 * the reply arrives.
	 */
	ProgressBar progressBar;
	RelativeLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_sdk_transparent);
		Intent myIntent = getIntent(); // gets the previously created Intent
		// Precondition: the intent must carry extras, because getExtras returns null when there
		// are none and the first getString call would then throw before any dialog appears.
		Bundle extras = myIntent.getExtras();
		RequestParams initialParams  = new RequestParams();
		initialParams.pspId = nullToEmpty(extras.getString("pspId"));
		initialParams.pspRefNo = nullToEmpty(extras.getString("pspRefNo"));
		// The request field upiTxnRefNo is filled from the extra keyed upiRefNo, so callers must
		// use that key.
		initialParams.upiTxnRefNo = nullToEmpty(extras.getString("upiRefNo"));
		initialParams.npciRefNo = nullToEmpty(extras.getString("npciRefNo"));
		initialParams.disputeRemark = nullToEmpty(extras.getString("disputeRemark"));
		initialParams.disputeType = nullToEmpty(extras.getString("disputeType"));
		initialParams.custRefNo = nullToEmpty(extras.getString("custRefId"));
		initialParams.encKey = nullToEmpty(extras.getString("enckey"));
		// Device and SIM identifiers come from helpers that receive the caller's extra and this
		// activity as context.
		initialParams.deviceId = getDeviceIdOrFallback(this, extras.getString("deviceId"));
		initialParams.simId = getSimSerialOrFallback(this, extras.getString("simId"));
		initialParams.add1 = nullToEmpty(extras.getString("add1"));
		initialParams.add2 = nullToEmpty(extras.getString("add2"));
		initialParams.add3 = nullToEmpty(extras.getString("add3"));
		initialParams.add4 = nullToEmpty(extras.getString("add4"));
		initialParams.add5 = nullToEmpty(extras.getString("add5"));
		initialParams.add6 = nullToEmpty(extras.getString("add6"));
		initialParams.add7 = nullToEmpty(extras.getString("add7"));
		initialParams.add8 = nullToEmpty(extras.getString("add8"));
		// add9 and add10 go through orNa while add1 to add8 use nullToEmpty, so the two groups may
		// default differently when absent.
		initialParams.add9 = orNa(extras.getString("add9"));
		initialParams.add10 = orNa(extras.getString("add10"));

		if (isNetworkConnected(this)) {			
			new DisputeTask().execute(initialParams);
		}
		else {
			showNoNetworkDialog(this,"");
		}
	}

	/**
	 * Turns its one RequestParams argument into a reply string on a worker thread; the view work
	 * runs on the main thread in the callbacks.
	 */
	public final class DisputeTask extends AsyncTask<RequestParams, Object, Object> {
		@Override
		protected final Object doInBackground(RequestParams... initialParams) {
			// The whole varargs array is passed on, and only its first element is used.
			return buildRequest(initialParams);
		}
		
		@Override
		protected final void onPostExecute(Object response) {
			// The cast holds because buildRequest returns a String and never null: on failure it
			// returns "".
			final String resp = (String) response;
			super.onPostExecute(resp);
			// The spinner is removed before parsing, so it goes away on both the success path and
			// the dialog path.
			layout.removeView(progressBar);
			try {
				// MC06 is mapped to status T with a timeout description but still returned with
				// RESULT_OK, so callers must read the status extra rather than rely on the result
				// code.
				if(resp.equalsIgnoreCase("MC06")){
					Intent i = new Intent();
					Bundle b = new Bundle();
					b.putString("status", "T");
					b.putString("statusDesc", "TIMEOUT ERROR");
					i.putExtras(b);
					setResult(Activity.RESULT_OK,i);
					finish();	
				}else{
					// Limit -1 keeps trailing empty fields, so "a|b|" gives three parts; the reply
					// needs at least 15 parts for indices 0 to 14. An empty reply splits to one
					// part, pspResponse[1] throws, and the catch shows the retry dialog.
					final String[] pspResponse = resp.split("\\|", -1);
					Bundle b=new Bundle();
					b.putString("pspRefNo", pspResponse[0]);
					b.putString("ticketNo", pspResponse[1]);
					b.putString("expResolutiondate", pspResponse[2]);
					b.putString("status", pspResponse[3]);
					b.putString("statusDesc", pspResponse[4]);
					// Reply fields 5 to 14 map in order to add1 to add10.
					b.putString("add1", pspResponse[5]);
					b.putString("add2", pspResponse[6]);
					b.putString("add3", pspResponse[7]);
					b.putString("add4", pspResponse[8]);
					b.putString("add5", pspResponse[9]);
					b.putString("add6", pspResponse[10]);
					b.putString("add7", pspResponse[11]);
					b.putString("add8", pspResponse[12]);
					b.putString("add9", pspResponse[13]);
					b.putString("add10", pspResponse[14]);

					Intent i=new Intent();
					i.putExtras(b);
					setResult(Activity.RESULT_OK,i);
					finish();
				}
			} catch(Exception e){
				e.printStackTrace();
				// Any exception in parsing ends here, including a reply with too few fields; the
				// last argument is passed as true.
				showDialogAndMaybeFinish(RaiseDispute.this, "Please Try after sometime", "",true);

			}
		}
		
		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			
			layout = (RelativeLayout)findViewById(R.id.relative);
			progressBar = new ProgressBar(getApplicationContext(),null,android.R.attr.progressBarStyle);
			// The spinner is 100 by 100 pixels, centred both ways in the relative layout and
			// tinted with the primary colour.
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(100, 100);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
	        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressBar.setLayoutParams(params);
			progressBar.setLayoutParams(progressBar.getLayoutParams()); 	    
			progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN );
			layout.addView(progressBar);
		}
		
		/**
		 * Returns the builder's reply for the first params; an exception is printed and ""
		 * returned, which onPostExecute cannot parse and so reports with the retry dialog.
		 */
		private static String buildRequest(final RequestParams... initialParams) {
			String result ="";
			try {
				result = PspRequestBuilder.buildTransactionHistoryRequest(initialParams[0]);
			}
			catch (Exception e) {
				e.printStackTrace();
			}			
			return result;
		}
	}
}
