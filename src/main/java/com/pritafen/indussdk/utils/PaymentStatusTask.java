/*
 * Posts one PaymentRequest in the background through PaymentRequestBuilder.postRefundRequest and
 * then finishes the host Activity with a result Intent built from the reply. AsyncTask runs
 * onPreExecute, doInBackground and onPostExecute in that order. The first puts a centred spinner
 * into the host's R.id.relative layout, the second does the post, and the third passes the reply
 * to handleResponse. handleResponse removes the spinner and copies the reply into Intent extras,
 * and the layout and progressBar fields carry the spinner between those callbacks.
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

public class PaymentStatusTask extends AsyncTask{
	final NPCILib lib;
	RelativeLayout layout;
	ProgressBar progressBar;
	public PaymentStatusTask(NPCILib lib) {
		this.lib = lib;
	}
	protected String requestStatus(PaymentRequest... request) {
		return new PaymentRequestBuilder().postRefundRequest(request[0], lib.context);
	}
	protected void handleResponse(String result) {
		super.onPostExecute(result);
		layout.removeView(progressBar);
		try {
			// Only a reply equal to "MC06", ignoring case, takes the fixed timeout result; a null
			// reply throws here and is reported through the catch as status "F".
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
				
				// Fields are taken by position, so the reply needs at least 21 pipe-separated
				// fields, indexes 0 to 20. The -1 limit keeps trailing empty fields, so "a|b|"
				// gives three entries, not two; a shorter reply throws
				// ArrayIndexOutOfBoundsException and goes to the catch.
				bundle.putString("indusTxnId", resultList[0]);
				bundle.putString("pspRefNo", resultList[1]);
				bundle.putString("amount", resultList[2]);
				bundle.putString("transAuthDate", resultList[3]);
				bundle.putString("status", resultList[4]);

				bundle.putString("statusDesc", resultList[5]);
				bundle.putString("responseCode", resultList[6]);
				bundle.putString("approvalNo", resultList[7]);
				bundle.putString("payerVA", resultList[8]);
				bundle.putString("npciTxnID", resultList[9]);

				bundle.putString("custRefId", resultList[10]);
				bundle.putString("add1", resultList[11]);
				bundle.putString("add2", resultList[12]);
				bundle.putString("add3", resultList[13]);
				bundle.putString("add4", resultList[14]);

				bundle.putString("add5", resultList[15]);
				bundle.putString("add6", resultList[16]);
				bundle.putString("add7", resultList[17]);
				bundle.putString("add8", resultList[18]);
				bundle.putString("add9", resultList[19]);

				bundle.putString("add10", resultList[20]);

				responseIntent.putExtras(bundle);
				((Activity) lib.context).setResult(Activity.RESULT_OK,responseIntent);
				((Activity) lib.context).finish();
			}
		} catch (Exception e) {
			// The partly filled bundle is dropped and only status "F" is returned; the result code
			// stays RESULT_OK, so callers tell outcomes apart by the "status" extra.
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
		progressBar.getIndeterminateDrawable().setColorFilter(((Activity) lib.context).getResources().getColor(R.color.color_progressbar),PorterDuff.Mode.SRC_IN);
		layout.addView(progressBar);
	}
	
}
