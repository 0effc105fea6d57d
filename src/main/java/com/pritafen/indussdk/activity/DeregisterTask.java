/*
 * Runs a status query for the Deregister screen in the background and returns the reply to it as
 * result extras. doInBackground calls PaymentRequestBuilder.postStatusQuery with the first
 * PaymentRequest. onPreExecute and showResult share the screen's layout and progressBar fields to
 * add and later remove a centred spinner. showResult reports MC06 as a timeout and otherwise
 * copies the pipe-separated reply into extras without checking a status.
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

public class DeregisterTask extends AsyncTask {

	final Deregister deregister;

	public DeregisterTask(Deregister deregister){
		this.deregister = deregister;
	}

	protected String sendRequest(PaymentRequest... inData){

		new PaymentRequestBuilder();
		// Static call with the screen as context; its string goes unchanged to onPostExecute.
		String outData = PaymentRequestBuilder.postStatusQuery(inData[0],deregister);

		return outData;

	}

	protected void showResult(String result){
		super.onPostExecute(result);
		try {

			deregister.layout.removeView(deregister.progressBar);

			// A null result throws on this call and reaches the catch block, which reports status
			// F.
			if(result.equalsIgnoreCase("MC06")){

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("status", "MC06");
				bundle.putString("statusDesc", "TIMEOUT ERROR");
				intent.putExtras(bundle);
				deregister.setResult(Activity.RESULT_OK, intent);
				deregister.finish();

			}else {

				if(result != null) {

					// The -1 limit keeps trailing empty fields. Indices 0 to 12 are read, so the
					// reply needs at least 13 fields; for example, "R1|S|OK" yields three elements
					// and throws at index 3.
					String[] SplitData = result.split("\\|", -1);

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("pspRefNo", SplitData[0]);
					bundle.putString("status", SplitData[1]);
					bundle.putString("statusDesc", SplitData[2]);
					bundle.putString("add1", SplitData[3]);
					bundle.putString("add2", SplitData[4]);
					bundle.putString("add3", SplitData[5]);
					bundle.putString("add4", SplitData[6]);
					bundle.putString("add5", SplitData[7]);
					bundle.putString("add6", SplitData[8]);
					bundle.putString("add7", SplitData[9]);
					bundle.putString("add8", SplitData[10]);
					bundle.putString("add9", SplitData[11]);
					bundle.putString("add10", SplitData[12]);
					intent.putExtras(bundle);
					deregister.setResult(Activity.RESULT_OK, intent);
					deregister.finish();


				}else{

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("status", "F");
					bundle.putString("statusDesc", "Something went wrong");
					intent.putExtras(bundle);
					deregister.setResult(Activity.RESULT_OK, intent);
					deregister.finish();
				}
			}

		} catch (Exception e) {
			// A parse failure still finishes the screen with status F and a fixed description.
			e.printStackTrace();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("status", "F");
			bundle.putString("statusDesc", "Something went wrong");
			intent.putExtras(bundle);
			deregister.setResult(Activity.RESULT_OK, intent);
			deregister.finish();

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
		
		// Fills the layout and progressBar fields that showResult uses to remove the spinner. The
		// spinner is 100 by 100 pixels, centred and tinted with color_progressbar.
		deregister.layout = (RelativeLayout) deregister.findViewById(R.id.relative);
		
		deregister.progressBar = new ProgressBar(deregister.getApplicationContext(),null, android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        deregister.progressBar.setLayoutParams(params); 
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) deregister.progressBar.getLayoutParams();
		deregister.progressBar.setLayoutParams(layout);
		deregister.progressBar.getIndeterminateDrawable().setColorFilter(deregister.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
		deregister.layout.addView(deregister.progressBar);
	}

}
