/*
 * Runs a collect result query off the UI thread for CollectActivity and returns the outcome to it
 * as result extras. onPreExecute places a centred spinner on the activity's relative layout
 * through its layout and progressBar fields. doInBackground passes the first PaymentRequest to
 * PaymentRequestBuilder.postTicketQuery, and onPostExecute removes the spinner and parses the
 * reply. Each path in showResult sets RESULT_OK and finishes the activity.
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

public class CollectResultTask extends AsyncTask {

	final CollectActivity activity;

	public CollectResultTask(CollectActivity activity){
		this.activity = activity;
	}

	/**
	 * Delegates to postTicketQuery on a new builder, with the activity as context. The returned
	 * string goes unchanged to onPostExecute.
	 */
	protected String sendRequest(PaymentRequest... inData){

		PaymentRequestBuilder builder = new PaymentRequestBuilder();
		String outData = builder.postTicketQuery(inData[0],activity);
		return outData;

	}

	protected void showResult(String result){
		super.onPostExecute(result);
		try {

			activity.layout.removeView(activity.progressBar);

			// A reply of exactly MC06 is reported as a timeout. A null reply throws on this call
			// and ends in the catch block.
			if(result.equalsIgnoreCase("MC06")){

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("status", "MC06");
				bundle.putString("statusDesc", "TIMEOUT ERROR");
				intent.putExtras(bundle);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();

			}else {

				// The -1 limit keeps trailing empty fields, so a reply ending in empty add values
				// still fills every position. Status is taken from index 3, and index 2 is never
				// read.
				String[] SplitData = result.split("\\|", -1);

				String status = SplitData[3];

				if(status.equalsIgnoreCase("S")){

					// The S and F branches build the same extras from indices 0, 1 and 3 to 16. A
					// reply with fewer than 17 fields throws here and falls to the catch block.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("pspRefNo", SplitData[0]);
					bundle.putString("indusTxnId", SplitData[1]);
					bundle.putString("status", SplitData[3]);
					bundle.putString("statusDesc", SplitData[4]);
					bundle.putString("virtualAdd", SplitData[5]);
					bundle.putString("add1", SplitData[6]);
					bundle.putString("add1", SplitData[7]);
					bundle.putString("add2", SplitData[8]);
					bundle.putString("add3", SplitData[9]);
					bundle.putString("add4", SplitData[10]);
					bundle.putString("add5", SplitData[11]);
					bundle.putString("add6", SplitData[12]);
					bundle.putString("add7", SplitData[13]);
					bundle.putString("add8", SplitData[14]);
					bundle.putString("add9", SplitData[15]);
					bundle.putString("add10", SplitData[16]);
					intent.putExtras(bundle);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();

				}
				else if(status.equalsIgnoreCase("F")){

					Bundle bundle = new Bundle();
					Intent intent = new Intent();
					bundle.putString("pspRefNo", SplitData[0]);
					bundle.putString("indusTxnId", SplitData[1]);
					bundle.putString("status", SplitData[3]);
					bundle.putString("statusDesc", SplitData[4]);
					bundle.putString("virtualAdd", SplitData[5]);
					bundle.putString("add1", SplitData[6]);
					bundle.putString("add1", SplitData[7]);
					bundle.putString("add2", SplitData[8]);
					bundle.putString("add3", SplitData[9]);
					bundle.putString("add4", SplitData[10]);
					bundle.putString("add5", SplitData[11]);
					bundle.putString("add6", SplitData[12]);
					bundle.putString("add7", SplitData[13]);
					bundle.putString("add8", SplitData[14]);
					bundle.putString("add9", SplitData[15]);
					bundle.putString("add10", SplitData[16]);
					intent.putExtras(bundle);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
				else {

					// Any status other than S or F is reported as F with a fixed description.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("status", "F");
					bundle.putString("statusDesc", "Something went wrong");
					intent.putExtras(bundle);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			}

		} catch (Exception e) {
			// A parse failure, such as a missing index, still finishes the activity with status F.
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


	@Override
	protected Object doInBackground(Object[] args) {

		// execute must be given one PaymentRequest.
		return sendRequest((PaymentRequest) args[0]);

	}

	@Override
	protected void onPostExecute(Object result) {

		showResult((String)result);

	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Sets the layout and progressBar fields that showResult later uses to remove the spinner.
		// R.id.relative must be present in the activity's content view.
		activity.layout = (RelativeLayout) activity.findViewById(R.id.relative);
		
		activity.progressBar = new ProgressBar(activity.getApplicationContext(),null, android.R.attr.progressBarStyle);
		// The spinner is 100 by 100 pixels, centred both ways and tinted with color_progressbar.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        activity.progressBar.setLayoutParams(params); 
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) activity.progressBar.getLayoutParams();
		activity.progressBar.setLayoutParams(layout);
		activity.progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
		activity.layout.addView(activity.progressBar);
	}
}
