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
import com.pritafen.indussdk.utils.NPCILib;
import com.pritafen.indussdk.utils.PaymentRequest;

import org.json.JSONObject;

/**
 * Encrypts and posts a collect approval, then either hands an 18-field success on to the MPIN step
 * or finishes CollectApprove with a result.
 */
public class CollectApproveTask extends AsyncTask {

	final CollectApprove approveActivity;

	public CollectApproveTask(CollectApprove approve){
		this.approveActivity = approve;
	}

	protected String sendRequest(PaymentRequest... inData) {
		String responseMsg ="";

		PaymentRequest request = inData[0];

		CryptoHelper cryptoHelper = new CryptoHelper();

		// The order of fields is the wire format, joined by "|": PSP id, reference, collect and
		// NPCI ids, approval flag, device data, remarks, then add1 to add10. Adding, removing or
		// reordering a field shifts every later position.
		StringBuilder builder = new StringBuilder();

		builder.append(request.getPspId());
		builder.append("|");
		builder.append(request.getPspRefNo());
		builder.append("|");
		builder.append(request.getAccId());
		builder.append("|");
		builder.append(request.getNpciTrnRefNo());
		builder.append("|");
		builder.append(request.getCollectType());
		builder.append("|");
		// A value containing "|" would split into extra fields once the message is read.
		builder.append(AppUtils.getSavedSimDeviceId(approveActivity));
		builder.append("|");
		builder.append(AppConstants.osVersion);
		builder.append("|");
		builder.append(AppConstants.deviceType);
		builder.append("|");
		builder.append(AppConstants.location);
		builder.append("|");
		builder.append(AppUtils.getLocalIpAddress(approveActivity));
		builder.append("|");
		builder.append(AppConstants.merchantKey);
		builder.append("|");
		builder.append(AppConstants.appPackage);
		builder.append("|");
		builder.append(AppConstants.appVersion);
		builder.append("|");
		builder.append(request.getRemarks());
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
		// Encryption runs outside the try block, so an exception here escapes doInBackground
		// instead of turning into an empty reply.
		String postString = cryptoHelper.encrypt(sourceString, request.getEncKey());

		String newString = "";

		try {

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("requestMsg", postString);
			jsonObject.put("PSPId", request.getPspId());

			ApiClient apiClient = new ApiClient(approveActivity);
			// The response is trimmed before decryption, so surrounding whitespace from the
			// transport does not break it.
			responseMsg = apiClient.sendRequest(AppUtils.approveCollectReqUrl, "POST", jsonObject.toString()).trim();
			newString = cryptoHelper.decrypt(responseMsg, request.getEncKey());

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any network or decryption failure leaves this empty. An empty reply splits to one field,
		// so reading index 4 throws and the catch reports a generic failure.
		return newString;

	}

	protected void showResult(String result){
        super.onPostExecute(result);
		try {

			approveActivity.layout.removeView(approveActivity.progressBar);

			// The plain MC06 code is compared before decryption is relevant, so it only matches if
			// decrypt returned that exact text.
			if(result.equalsIgnoreCase("MC06")){

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("status", "MC06");
				bundle.putString("statusDesc", "TIMEOUT ERROR");
				intent.putExtras(bundle);
				approveActivity.setResult(Activity.RESULT_OK, intent);
				approveActivity.finish();

			}else {


				String[] splitStrings = result.split("\\|");

				// Here status is field 4, unlike the record read by CollectResultTask.
				String status = splitStrings[4];

				if (status.equalsIgnoreCase("S")) {

					// An 18-field answer carries the collect data for the MPIN step
					if (splitStrings.length == 18) {

						// Fields 0 to 17 fill the request in order; the key and PSP id come from
						// the activity, not the reply.
						PaymentRequest request = new PaymentRequest();

						request.setTxnId(splitStrings[0]);
						request.setPspRefNo(splitStrings[1]);
						request.setAmount(splitStrings[2]);
						request.setTrnAuthDate(splitStrings[3]);
						request.setStatus(splitStrings[4]);
						request.setStatusDesc(splitStrings[5]);
						request.setResponseCode(splitStrings[6]);
						request.setApprovalNo(splitStrings[7]);
						request.setPayerVa(splitStrings[8]);
						request.setNpciTxnId(splitStrings[9]);
						request.setTempRefId(splitStrings[10]);
						request.setCustRefId(splitStrings[11]);
						request.setPayeeVa(splitStrings[12]);
						request.setPayeeName(splitStrings[13]);
						request.setPayerName(splitStrings[14]);
						request.setTxnNote(splitStrings[15]);
						request.setAccountType(splitStrings[16]);
						request.setAccountNo(splitStrings[17]);

						request.setEncKey(approveActivity.encKey);
						request.setPspId(approveActivity.pspId);

						// This branch neither sets a result nor finishes, so the activity stays
						// open for the MPIN flow the NPCILib receives.
						new NPCILib(approveActivity, "mpin", "collect", request);
					} else {
						// Reaching this branch needs at least 22 fields (index 21). A success of
						// any length other than 18 or 22 or more throws and becomes a generic
						// failure.
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("indusTxnId", splitStrings[0]);
						bundle.putString("pspRefNo", splitStrings[1]);
						bundle.putString("amount", splitStrings[2]);
						bundle.putString("trnAuthDate", splitStrings[3]);
						bundle.putString("status", splitStrings[4]);
						bundle.putString("statusDesc", splitStrings[5]);
						bundle.putString("responseCode", splitStrings[6]);
						bundle.putString("approvalNo", splitStrings[7]);
						bundle.putString("payerVA", splitStrings[8]);
						bundle.putString("npciTxnId", splitStrings[9]);
						bundle.putString("tempRefId", splitStrings[10]);
						bundle.putString("custRefId", splitStrings[11]);
						bundle.putString("add1", splitStrings[12]);
						bundle.putString("add2", splitStrings[13]);
						bundle.putString("add3", splitStrings[14]);
						bundle.putString("add4", splitStrings[15]);
						bundle.putString("add5", splitStrings[16]);
						bundle.putString("add6", splitStrings[17]);
						bundle.putString("add7", splitStrings[18]);
						bundle.putString("add8", splitStrings[19]);
						bundle.putString("add9", splitStrings[20]);
						bundle.putString("add10", splitStrings[21]);
						intent.putExtras(bundle);
						approveActivity.setResult(Activity.RESULT_OK, intent);
						approveActivity.finish();
					}


				} else if (status.equalsIgnoreCase("F")) {

					// F, T and P are each passed through with only status and description; no
					// other fields are read.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("status", splitStrings[4]);
					bundle.putString("statusDesc", splitStrings[5]);
					intent.putExtras(bundle);
					approveActivity.setResult(Activity.RESULT_OK, intent);
					approveActivity.finish();

				} else if (status.equalsIgnoreCase("T")) {

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("status", splitStrings[4]);
					bundle.putString("statusDesc", splitStrings[5]);
					intent.putExtras(bundle);
					approveActivity.setResult(Activity.RESULT_OK, intent);
					approveActivity.finish();

				} else if (status.equalsIgnoreCase("P")) {

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("status", splitStrings[4]);
					bundle.putString("statusDesc", splitStrings[5]);
					intent.putExtras(bundle);
					approveActivity.setResult(Activity.RESULT_OK, intent);
					approveActivity.finish();

				} else {

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("status", "F");
					bundle.putString("statusDesc", "Something went wrong");
					intent.putExtras(bundle);
					approveActivity.setResult(Activity.RESULT_OK, intent);
					approveActivity.finish();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("status", "F");
			bundle.putString("statusDesc", "Something went wrong");
			intent.putExtras(bundle);
			approveActivity.setResult(Activity.RESULT_OK, intent);
			approveActivity.finish();

		}
	}

	@Override
	protected Object doInBackground(Object[] args) {

		return sendRequest((PaymentRequest[])args);
	}

	@Override
	protected void onPostExecute(Object result) {

		showResult((String)result);

	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		approveActivity.layout = (RelativeLayout) approveActivity.findViewById(R.id.relative);
		approveActivity.progressBar = new ProgressBar(approveActivity.getApplicationContext(),null, android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		approveActivity.progressBar.setLayoutParams(params); 
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) approveActivity.progressBar.getLayoutParams();
		approveActivity.progressBar.setLayoutParams(layout);
		approveActivity.progressBar.getIndeterminateDrawable().setColorFilter(approveActivity.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
		approveActivity.layout.addView(approveActivity.progressBar);
	}
}
