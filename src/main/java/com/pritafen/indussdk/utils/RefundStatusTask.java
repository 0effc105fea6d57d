/*
 * Sends one PaymentRequest through PaymentRequestBuilder.postProfileRequest on a background
 * thread, then ends the host Activity with the reply as Intent extras. onPreExecute shows a
 * centred spinner in R.id.relative, doInBackground posts, and onPostExecute forwards the reply
 * string to handleResponse. handleResponse takes the spinner down before choosing between the
 * timeout, parsed and failure results. lib.context serves both as the Context for the post and as
 * the Activity that is finished.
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

public class RefundStatusTask extends AsyncTask{
	final NPCILib lib;
	RelativeLayout layout;
	ProgressBar progressBar;
	public RefundStatusTask(NPCILib lib) {
		this.lib = lib;
	}
	protected String requestStatus(PaymentRequest... request) {
		return new PaymentRequestBuilder().postProfileRequest(request[0], lib.context);
	}
	protected void handleResponse(String result) {
		super.onPostExecute(result);
		layout.removeView(progressBar);
		try {
			// A case-insensitive match on "MC06" yields a fixed timeout result instead of parsing.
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
				// This reply layout needs at least 14 fields, indexes 0 to 13; for example
				// "P1|R1|S|ok" has only four, so reading index 4 throws and the catch reports
				// failure.
				bundle.putString("pspRefNo", resultList[0]);
				bundle.putString("indusRefNo", resultList[1]);
				bundle.putString("status", resultList[2]);
				bundle.putString("statusDesc", resultList[3]);

				bundle.putString("add1", resultList[4]);
				bundle.putString("add2", resultList[5]);
				bundle.putString("add3", resultList[6]);
				bundle.putString("add4", resultList[7]);
				bundle.putString("add5", resultList[8]);

				bundle.putString("add6", resultList[9]);
				bundle.putString("add7", resultList[10]);
				bundle.putString("add8", resultList[11]);
				bundle.putString("add9", resultList[12]);
				bundle.putString("add10", resultList[13]);

				responseIntent.putExtras(bundle);
				((Activity) lib.context).setResult(Activity.RESULT_OK,responseIntent);
				((Activity) lib.context).finish();
			}
		} catch (Exception e) {
			// Any exception here, including from a short or null reply, replaces the output with
			// status "F"; RESULT_OK is still set, so the "status" extra marks failure.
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
		// execute must receive a PaymentRequest as its first argument.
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
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBar.setLayoutParams(params);
		params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
		progressBar.setLayoutParams(params);
		// Tints the indeterminate drawable with color_progressbar; SRC_IN keeps the drawable's
		// shape.
		progressBar.getIndeterminateDrawable().setColorFilter(((Activity) lib.context).getResources().getColor(R.color.color_progressbar),PorterDuff.Mode.SRC_IN);
		layout.addView(progressBar);
	}
	
}
