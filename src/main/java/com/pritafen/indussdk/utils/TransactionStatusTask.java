/*
 * Posts one PaymentRequest via PaymentRequestBuilder.postOrderRequest off the UI thread and closes
 * the host Activity with the reply unpacked into result extras. The spinner created in
 * onPreExecute is kept in the layout and progressBar fields so handleResponse can remove it once
 * onPostExecute delivers the reply. handleResponse then picks a fixed timeout result for "MC06",
 * twenty-one positional fields for any other reply, or status "F" when parsing throws.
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

public class TransactionStatusTask extends AsyncTask{
	final NPCILib lib;
	RelativeLayout layout;
	ProgressBar progressBar;
	public TransactionStatusTask(NPCILib lib) {
		this.lib = lib;
	}
	protected String requestStatus(PaymentRequest... request) {
		return new PaymentRequestBuilder().postOrderRequest(request[0], lib.context);
	}
	protected void handleResponse(String result) {
		super.onPostExecute(result);
		layout.removeView(progressBar);
		try {
			// equalsIgnoreCase makes "mc06" match too; a null reply throws here and falls to the
			// catch.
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
				// Needs at least 21 fields, indexes 0 to 20; with the -1 limit "x|y|" yields three
				// entries, so empty trailing fields still count toward that total.
				bundle.putString("indusTxnId", resultList[0]);
				bundle.putString("pspRefNo", resultList[1]);
				bundle.putString("amount", resultList[2]);
				// Keys here are "trnAuthDate" and, below, "npciTxnId"; readers of this result must
				// use these exact spellings.
				bundle.putString("trnAuthDate", resultList[3]);
				bundle.putString("status", resultList[4]);

				bundle.putString("statusDesc", resultList[5]);
				bundle.putString("responseCode", resultList[6]);
				bundle.putString("approvalNo", resultList[7]);
				bundle.putString("payerVA", resultList[8]);
				bundle.putString("npciTxnId", resultList[9]);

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
			// Errors discard the partial bundle and send status "F" under RESULT_OK, so the
			// "status" extra is the only failure signal.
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
		// execute must be given a PaymentRequest first.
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
		// Requires the host Activity to contain R.id.relative; otherwise addView below
		// throws.
		layout = (RelativeLayout)((Activity) lib.context).findViewById(R.id.relative);
		progressBar = new ProgressBar(lib.context, null,android.R.attr.progressBarStyle);
		// 100 by 100 pixels, centred vertically and horizontally.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBar.setLayoutParams(params);
		params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
		progressBar.setLayoutParams(params);
		// SRC_IN tints the indeterminate drawable with color_progressbar.
		progressBar.getIndeterminateDrawable().setColorFilter(((Activity) lib.context).getResources().getColor(R.color.color_progressbar),PorterDuff.Mode.SRC_IN);
		layout.addView(progressBar);
	}
	
}
