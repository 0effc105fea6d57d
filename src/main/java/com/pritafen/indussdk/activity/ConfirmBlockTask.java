/*
 * Sends a confirm-block-profile request for the ConfirmBlock screen in the background and returns
 * the server's answer to it. doInBackground joins the request ids, security answer, device and app
 * values and add1 to add10 with pipes, encrypts the line with the request's key, posts it as JSON
 * with the PSP id, and decrypts the reply. onPreExecute and showResult share the screen's layout
 * and progressBar fields to show and then remove a spinner. showResult copies the reply's fields
 * into extras and finishes with RESULT_OK without branching on any status.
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
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.CryptoHelper;
import com.pritafen.indussdk.utils.PaymentRequest;

import org.json.JSONObject;

public class ConfirmBlockTask extends AsyncTask {

	/**
	 * Screen that supplies the context, the package name and the layout and progressBar fields
	 * used by this task.
	 */
	final ConfirmBlock confirmBlock;

	public ConfirmBlockTask(ConfirmBlock cb){
		this.confirmBlock = cb;
	}

	/**
	 * Returns the decrypted reply, or an empty string when the JSON, network or decryption step
	 * throws, because those errors are only logged.
	 */
	protected String sendRequest(PaymentRequest... inData) {
		String responseMsg ="";

		PaymentRequest request = inData[0];

		CryptoHelper cryptoHelper = new CryptoHelper();

		StringBuilder builder = new StringBuilder();

		// Pipe-joined in a fixed order, giving 22 fields: ids, secAns, device and app values,
		// refNo, then add1 to add10. The package name comes from the running screen, not from
		// AppConstants.
		builder.append(request.getPspId());
		builder.append("|");
		builder.append(request.getPspRefNo());
		builder.append("|");
		builder.append(request.getSecAns());
		builder.append("|");
		builder.append(AppUtils.getSavedSimDeviceId(confirmBlock));
		builder.append("|");
		builder.append(AppConstants.osVersion);
		builder.append("|");
		builder.append(AppConstants.deviceType);
		builder.append("|");
		builder.append(AppConstants.location);
		builder.append("|");
		builder.append(AppUtils.getLocalIpAddress(confirmBlock));
		builder.append("|");
		builder.append(AppConstants.merchantKey);
		builder.append("|");
		builder.append(confirmBlock.getPackageName());
		builder.append("|");
		builder.append(AppConstants.appVersion);
		builder.append("|");
		builder.append(request.getRefNo());
		builder.append("|");
		builder.append(request.getAdd1());
		builder.append("|");
		builder.append(request.getAdd2());
		builder.append("|");
		builder.append(request.getAdd3());
		builder.append("|");
		builder.append(request.getAdd4());
		builder.append("|");
		builder.append(request.getAdd5());
		builder.append("|");
		builder.append(request.getAdd6());
		builder.append("|");
		builder.append(request.getAdd7());
		builder.append("|");
		builder.append(request.getAdd8());
		builder.append("|");
		builder.append(request.getAdd9());
		builder.append("|");
		builder.append(request.getAdd10());

		String sourceString = builder.toString();
		// The same getEncKey value decrypts the reply, so it must be set before execute.
		String postString = cryptoHelper.encrypt(sourceString, request.getEncKey());
		
		String newString = "";

		try {

			JSONObject jsonObject = new JSONObject();

			jsonObject.put("requestMsg", postString);
			jsonObject.put("PSPId", request.getPspId());

			ApiClient apiClient = new ApiClient(confirmBlock);
			// A failed request skips decryption, because both steps share one try, and leaves
			// newString empty.
			responseMsg = apiClient.sendRequest(AppUtils.confirmBlockProfileUrl, "POST", jsonObject.toString()).trim();

			newString = cryptoHelper.decrypt(responseMsg, request.getEncKey());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return newString;
	}

	protected void showResult(String result){
		super.onPostExecute(result);
		try {

			// The spinner is removed before parsing, so it is gone on both the success and the
			// catch paths.
			confirmBlock.layout.removeView(confirmBlock.progressBar);

			// Fields are read by position without checking status: indices 0 to 12 map to
			// pspRefNo, status, statusDesc and add1 to add10. An empty reply splits into one
			// element and throws at index 1, which ends in the catch block with status F.
			String[] splitStrings = result.split("\\|", -1);

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("pspRefNo", splitStrings[0]);
			bundle.putString("status", splitStrings[1]);
			bundle.putString("statusDesc", splitStrings[2]);
			bundle.putString("add1", splitStrings[3]);
			bundle.putString("add2", splitStrings[4]);
			bundle.putString("add3", splitStrings[5]);
			bundle.putString("add4", splitStrings[6]);
			bundle.putString("add5", splitStrings[7]);
			bundle.putString("add6", splitStrings[8]);
			bundle.putString("add7", splitStrings[9]);
			bundle.putString("add8", splitStrings[10]);
			bundle.putString("add9", splitStrings[11]);
			bundle.putString("add10", splitStrings[12]);
			intent.putExtras(bundle);
			confirmBlock.setResult(Activity.RESULT_OK, intent);
			confirmBlock.finish();

		} catch (Exception e) {
			// A parse failure is reported as status F with a fixed description.
			e.printStackTrace();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("status", "F");
			bundle.putString("statusDesc", "Something went wrong");
			intent.putExtras(bundle);
			confirmBlock.setResult(Activity.RESULT_OK, intent);
			confirmBlock.finish();

		}
	}

	@Override
	protected Object doInBackground(Object[] args) {

		// execute must be called with a single PaymentRequest.
		return sendRequest((PaymentRequest) args[0]);
	}

	@Override
	protected void onPostExecute(Object result) {

		showResult((String)result);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Stores the layout and a new spinner in the screen's fields. The spinner is 100 by 100
		// pixels, centred both ways and tinted with color_progressbar, and showResult removes it
		// through the same fields.
		confirmBlock.layout = (RelativeLayout) confirmBlock.findViewById(R.id.relative);
		
		confirmBlock.progressBar = new ProgressBar(confirmBlock.getApplicationContext(),null, android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        confirmBlock.progressBar.setLayoutParams(params); 
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) confirmBlock.progressBar.getLayoutParams();
		confirmBlock.progressBar.setLayoutParams(layout);
		confirmBlock.progressBar.getIndeterminateDrawable().setColorFilter(confirmBlock.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
		confirmBlock.layout.addView(confirmBlock.progressBar);
	}
}
