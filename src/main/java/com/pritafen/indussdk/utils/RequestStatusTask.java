/*
 * Posts one PaymentRequest through PaymentRequestBuilder.postCancelRequest in doInBackground and
 * turns the returned string into result extras. onPreExecute must run first on the UI thread so
 * that the layout and progressBar fields are set when onPostExecute calls handleResponse.
 * handleResponse removes the spinner and then produces one of three results: a fixed timeout
 * status for "MC06", fifteen positional fields from a pipe-separated reply, or status "F" when
 * anything throws.
 */
package com.pritafen.indussdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;

/**
 * Runs one request off the UI thread and ends the host Activity with a result Intent; lib.context
 * must be an Activity containing the R.id.relative layout.
 */
public class RequestStatusTask extends AsyncTask{
	final NPCILib lib;
	RelativeLayout layout;
	ProgressBar progressBar;
	public RequestStatusTask(NPCILib lib) {
		this.lib = lib;
	}
	protected String requestStatus(PaymentRequest... request) {
		return new PaymentRequestBuilder().postCancelRequest(request[0], lib.context);
	}
	protected void handleResponse(String result) {
		super.onPostExecute(result);
		// The spinner is removed before parsing so it is gone on every path, including failure.
		layout.removeView(progressBar);
		try {
			// A null reply throws on this call and is handled by the catch.
			if(result.equalsIgnoreCase("MC06")){
				Intent responseIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("status", "MC06");
				bundle.putString("statusDesc", "TIMEOUT ERROR");

				responseIntent.putExtras(bundle);
				((Activity) lib.context).setResult(Activity.RESULT_OK,responseIntent);
				((Activity) lib.context).finish();
			}
			else {
				// The response is a pipe-separated list of fields
				String[] resultList = result.split("\\|", -1);
				
				Intent responseIntent = new Intent();
				Bundle bundle = new Bundle();
				// Reading stops at index 14, so the reply must have at least 15 fields; split with
				// -1 keeps empty trailing fields, so "a|b||" has four entries and empty values
				// arrive as empty strings.
				bundle.putString("pspRefNo", resultList[0]);
				bundle.putString("reqRegId", resultList[1]);
				bundle.putString("indusTxnId", resultList[2]);
				bundle.putString("status", resultList[3]);
				bundle.putString("statusDesc", resultList[4]);

				bundle.putString("add1", resultList[5]);
				bundle.putString("add2", resultList[6]);
				bundle.putString("add3", resultList[7]);
				bundle.putString("add4", resultList[8]);
				bundle.putString("add5", resultList[9]);

				bundle.putString("add6", resultList[10]);
				bundle.putString("add7", resultList[11]);
				bundle.putString("add8", resultList[12]);
				bundle.putString("add9", resultList[13]);
				bundle.putString("add10", resultList[14]);

				responseIntent.putExtras(bundle);
				((Activity) lib.context).setResult(Activity.RESULT_OK,responseIntent);
				((Activity) lib.context).finish();
				
			}
		} catch (Exception e) {
			// Failure also reports RESULT_OK; the caller must read "status" to see "F".
			e.printStackTrace();
			Intent responseIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("status", "F");
			bundle.putString("statusDesc", "Something went wrong");

			responseIntent.putExtras(bundle);
			((Activity) lib.context).setResult(Activity.RESULT_OK,responseIntent);
			((Activity) lib.context).finish();
			return;
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Only params[0] is used and it must be a PaymentRequest, or the cast throws.
		return requestStatus((PaymentRequest) params[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		String resultString = (String) result;
		handleResponse(resultString);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		layout = (RelativeLayout)((Activity) lib.context).findViewById(R.id.relative);
		progressBar = new ProgressBar(lib.context, null,android.R.attr.progressBarStyle);
		// A 100 by 100 pixel spinner centred both ways in the RelativeLayout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBar.setLayoutParams(params);
		params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
		progressBar.setLayoutParams(params);
		progressBar.getIndeterminateDrawable().setColorFilter(((Activity) lib.context).getResources().getColor(R.color.color_progressbar),PorterDuff.Mode.SRC_IN);
		layout.addView(progressBar);
	}
	
}
