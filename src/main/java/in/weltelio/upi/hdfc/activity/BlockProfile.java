/*
 * Posts a profile request to UpiUtils.blockUnblockProfileUrl from a transparent activity and hands
 * the server's reply back to the caller. onCreate collects intent extras and device data into
 * RequestParams. ProfileTask adds a centred spinner, sends the encrypted pipe-separated message in
 * the background, then unpacks the decrypted reply into result extras and finishes. It has no
 * onResume override and never calls NPCILib.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AesHexCipher;
import in.weltelio.upi.hdfc.utils.HttpClient2;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.UpiUtils;

import org.json.JSONObject;

public class BlockProfile extends Activity {
	String pspId,pspRefNo;
	ProgressBar progressBar;
	RelativeLayout progressLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_sdk_transparent);
		RequestParams requestParams = new RequestParams();

		// The activity must be started with extras, or the getString calls throw on a null bundle.
		Bundle bundle = getIntent().getExtras();

		pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));

		pspRefNo = bundle.getString("pspRefNo");
		
		requestParams.pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
		requestParams.pspRefNo = UpiUtils.nullToEmpty(bundle.getString("pspRefNo"));
		requestParams.virtualAddress = UpiUtils.nullToEmpty(bundle.getString("virtualAddress"));
		requestParams.mobileNo = UpiUtils.nullToEmpty(bundle.getString("mobileNo"));
		requestParams.encKey = UpiUtils.nullToEmpty(bundle.getString("enckey"));
		requestParams.deviceId = UpiUtils.getDeviceIdOrFallback(this, bundle.getString("deviceId"));
		requestParams.simId = UpiUtils.getSimSerialOrFallback(this, bundle.getString("simId"));


		requestParams.geoLocation = AppConstants.geoLocation;
		requestParams.address = AppConstants.address;
		requestParams.ipAddress = UpiUtils.getIpAddress2(this);
		requestParams.deviceType = AppConstants.deviceType;
		requestParams.osVersion = AppConstants.osVersion;
		requestParams.packageName = getPackageName();
		requestParams.merchantId = AppConstants.merchantId;


		requestParams.add1 = UpiUtils.nullToEmpty(bundle.getString("add1"));
		requestParams.add2 = UpiUtils.nullToEmpty(bundle.getString("add2"));
		requestParams.add3 = UpiUtils.nullToEmpty(bundle.getString("add3"));
		requestParams.add4 = UpiUtils.nullToEmpty(bundle.getString("add4"));
		requestParams.add5 = UpiUtils.nullToEmpty(bundle.getString("add5"));
		requestParams.add6 = UpiUtils.nullToEmpty(bundle.getString("add6"));
		requestParams.add7 = UpiUtils.nullToEmpty(bundle.getString("add7"));
		requestParams.add8 = UpiUtils.nullToEmpty(bundle.getString("add8"));
		// add9 and add10 go through orNa, the rest through nullToEmpty.
		requestParams.add9 = UpiUtils.orNa(bundle.getString("add9"));
		requestParams.add10 = UpiUtils.orNa(bundle.getString("add10"));


		// Without a network the task never runs and the activity only shows the UpiUtils dialog.
		if (UpiUtils.isNetworkConnected(this)) {

			ProfileTask profileblockTask = new ProfileTask();
			profileblockTask.execute(requestParams);
		} else
			UpiUtils.showNoNetworkDialog(this, "Error");

	}
	/**
	 * An inner class, so its callbacks can reach progressLayout, progressBar, setResult and finish
	 * of the enclosing activity.
	 */
	public final  class ProfileTask extends AsyncTask<RequestParams, Void, String> {

		@Override
		protected String doInBackground(RequestParams... uri) {

			return sendRequest(uri);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The relative view must exist in acitivity_sdk_transparent, or addView below throws.
			progressLayout = (RelativeLayout)
					findViewById(R.id.relative);
			progressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyle);
			// The 100 by 100 size is in pixels, not density-independent units, and the bar is
			// centred in both directions.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressBar.setLayoutParams(params);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();

			progressBar.setLayoutParams(layoutParams);
			// Tints the spinner with colorPrimary. SRC_IN keeps the drawable's shape and replaces
			// its colour.
			progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

			progressLayout.addView(progressBar);
		}

		@Override
		protected void onPostExecute(String value) {
			super.onPostExecute(value);
			try {
				// Removed before any parsing can throw, so the spinner does not stay up behind the
				// retry dialog.
				progressLayout.removeView(progressBar);
				// A decrypted reply equal to MC06, in any case, returns status T with TIMEOUT
				// ERROR.
				if (value.equalsIgnoreCase("MC06")){
					Intent resultIntent = new Intent();
					Bundle args  = new Bundle();

					args.putString("status", "T");
					args.putString("statusDesc", "TIMEOUT ERROR");
					resultIntent.putExtras(args);
					setResult(RESULT_OK, resultIntent);
					finish();

				}else {
					// The -1 limit keeps trailing empty fields, so a reply with 15 pipes always
					// yields 16 entries even when the last ones are blank. Fewer pipes make an
					// index below throw; for example, "" gives one entry, so resultData[1] throws.
					String[] resultData= value.split("\\|", -1);
					Intent resultIntent = new Intent();
					Bundle args  = new Bundle();

					args.putString("pspRefNo", resultData[0]);
					args.putString("status", resultData[1]);
					args.putString("statusDesc", resultData[2]);
					// Indexes 3 to 5 are not read, and indexes 6 to 15 return to the caller as
					// add1 to add10.
					args.putString("add1", resultData[6]);
					args.putString("add2", resultData[7]);
					args.putString("add3", resultData[8]);
					args.putString("add4", resultData[9]);
					args.putString("add5", resultData[10]);
					args.putString("add6", resultData[11]);
					args.putString("add7", resultData[12]);
					args.putString("add8", resultData[13]);
					args.putString("add9", resultData[14]);
					args.putString("add10", resultData[15]);
					resultIntent.putExtras(args);
					setResult(RESULT_OK, resultIntent);
					finish();

				}


			}catch (Exception e){
				// Reached by replies too short for the indexes above, including the empty string
				// sendRequest returns on failure.
				e.printStackTrace();
				// The true argument here matches the true passed by the other activities.
				UpiUtils.showDialogAndMaybeFinish(BlockProfile.this, "Please Try after sometime", "", true);
			}

		}

		/**
		 * Runs on the background thread and sends 13 fields, not the 23 of the other request
		 * builders: pspId, pspRefNo, virtualAddress and add1 to add10, joined by pipes.
		 */
		private String sendRequest(RequestParams... uri) {

			RequestParams data = uri[0];
			AesHexCipher aesAlg = new AesHexCipher();
			String respFormBank="";

			StringBuilder requestMessageBuilder1 =new  StringBuilder();

			requestMessageBuilder1.append(data.pspId);
			requestMessageBuilder1.append("|");
			requestMessageBuilder1.append(data.pspRefNo);
			requestMessageBuilder1.append("|");
			requestMessageBuilder1.append(data.virtualAddress);
			requestMessageBuilder1.append("|");
			requestMessageBuilder1.append(data.add1);
			requestMessageBuilder1.append("|");
			requestMessageBuilder1.append(data.add2);
			requestMessageBuilder1.append("|");
			requestMessageBuilder1.append(data.add3);
			requestMessageBuilder1.append("|");
			requestMessageBuilder1.append(data.add4);
			requestMessageBuilder1.append("|");
			requestMessageBuilder1.append(data.add5);
			requestMessageBuilder1.append("|");
			requestMessageBuilder1.append(data.add6);
			requestMessageBuilder1.append("|");
			requestMessageBuilder1.append(data.add7);
			requestMessageBuilder1.append("|");
			requestMessageBuilder1.append(data.add8);
			requestMessageBuilder1.append("|");
			requestMessageBuilder1.append(data.add9);
			requestMessageBuilder1.append("|");
			requestMessageBuilder1.append(data.add10);

			// Outside the try, so an exception from encryptToHex escapes doInBackground rather
			// than producing "".
			String encData  = AesHexCipher.encryptToHex(requestMessageBuilder1.toString(), data.encKey);


			try {
				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("requestMsg", encData);
				jsonRequest.put("pspId", data.pspId);

				HttpClient2 client = new HttpClient2();
				String sendData = jsonRequest.toString();
				// The reply is trimmed, then decrypted with the same encKey before onPostExecute
				// parses it.
				respFormBank = client.post(UpiUtils.blockUnblockProfileUrl, "POST", sendData).trim();
				respFormBank = AesHexCipher.decryptFromHex(respFormBank, data.encKey);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in JSON building, posting or decryption becomes "", which the parser
				// then rejects.
				respFormBank = "";

			}

			return respFormBank;

		}

	}
}
