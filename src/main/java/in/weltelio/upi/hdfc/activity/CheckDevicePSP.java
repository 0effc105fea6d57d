/*
 * Sends a device-registration check to a server and hands the server's answer back to the caller
 * as activity result extras. onCreate copies the intent extras and device identifiers into a
 * RequestParams and starts DevicePspTask when the network check passes. The task shows a centred
 * spinner in onPreExecute, then builds, encrypts and posts a pipe-delimited request in
 * doInBackground. In onPostExecute it removes the spinner, splits the decrypted reply into named
 * extras and finishes. The container and progressBar fields are assigned only in onPreExecute and
 * read in onPostExecute, so they stay null until a task has started.
 */
package in.weltelio.upi.hdfc.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AesHexCipher;
import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.HttpClient2;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

import org.json.JSONObject;

public class CheckDevicePSP extends AppCompatActivity  {
	/**
	 * Shared between onPreExecute, which creates and attaches the spinner, and onPostExecute,
	 * which detaches it.
	 */
	RelativeLayout container;
	ProgressBar progressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_sdk_transparent);
	
		Intent intent = getIntent();
		// The launching intent must carry extras, because getExtras returns null otherwise and the
		// first getString below throws NullPointerException.
		Bundle bundle = intent.getExtras();
		
		RequestParams params = new RequestParams();
		params.pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
		// Extra keys are case-sensitive, so the key is read from "enckey" in lower case; it later
		// encrypts the request and decrypts the reply.
		params.encKey = UpiUtils.nullToEmpty(bundle.getString("enckey"));
		params.pspRefNo = UpiUtils.nullToEmpty(bundle.getString("pspRefNo"));
		// The package name comes from this app rather than the extras, and it becomes the eleventh
		// field of the request.
		params.packageName = getPackageName();
		params.mobileNo = UpiUtils.nullToEmpty(bundle.getString("mobileNo"));
		params.gcmId = UpiUtils.nullToEmpty(bundle.getString("gcmId"));
		// The device and SIM ids go through UpiUtils helpers that also receive this context,
		// unlike the plain string extras above.
		params.deviceId = UpiUtils.getDeviceIdOrFallback(this, bundle.getString("deviceId"));
		params.simId = UpiUtils.getSimSerialOrFallback(this, bundle.getString("simId"));
		params.add1 = UpiUtils.nullToEmpty(bundle.getString("add1"));
		params.add2 = UpiUtils.nullToEmpty(bundle.getString("add2"));
		params.add3 = UpiUtils.nullToEmpty(bundle.getString("add3"));
		params.add4 = UpiUtils.nullToEmpty(bundle.getString("add4"));
		params.add5 = UpiUtils.nullToEmpty(bundle.getString("add5"));
		params.add6 = UpiUtils.nullToEmpty(bundle.getString("add6"));
		params.add7 = UpiUtils.nullToEmpty(bundle.getString("add7"));
		params.add8 = UpiUtils.nullToEmpty(bundle.getString("add8"));
		// add9 and add10 go through UpiUtils.orNa instead of nullToEmpty, so they are handled
		// differently from add1 to add8.
		params.add9 = UpiUtils.orNa(bundle.getString("add9"));
		params.add10 = UpiUtils.orNa(bundle.getString("add10"));

		// Without a connection no task starts and no result intent is set here; what follows is
		// left to showNoNetworkDialog.
		if (UpiUtils.isNetworkConnected(this)) {
			new DevicePspTask().execute(new RequestParams[] { params });
		} else {
			UpiUtils.showNoNetworkDialog(this, "Error");
		}
	}
	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, and the string
	 * doInBackground returns arrives as result.
	 */
	public final class DevicePspTask extends 
			AsyncTask<RequestParams,Void, String> {

		@Override
		protected final String doInBackground(RequestParams... params) {
			return sendRequest(params);
		}

		@Override
		protected final void onPostExecute(String result) {
			super.onPostExecute(result);
			try {

				// The spinner is removed before any branch runs, so it is gone on the timeout,
				// success and dialog paths alike.
				container.removeView(progressBar);


				// MC06: the request timed out
				if(result.equalsIgnoreCase("MC06")){
					// The timeout marker is matched ignoring case and still yields RESULT_OK with
					// status T, so callers must read the status extra rather than the result code.
					Intent returnIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("status", "T");
					bundle.putString("statusDesc", "TIMEOUT ERROR");
					returnIntent.putExtras(bundle);
					setResult(RESULT_OK, returnIntent);
					finish();
				}else{
					// The reply must hold at least 24 pipe-separated fields; a shorter reply,
					// including an empty one, throws ArrayIndexOutOfBoundsException and lands in
					// the catch block. split keeps trailing empty fields, so blank last
					// values still occupy their positions.
					String[] respData = result.split("\\|", -1);
					Intent returnIntent = new Intent();
					Bundle bundle = new Bundle();
					// Positions are fixed: field 0 is pspRefNo, 1 virtualAddress, 18 simId and 23
					// npciRefresh, the last one read; any fields past index 23 are ignored.
					bundle.putString("pspRefNo",respData[0]);
					bundle.putString("virtualAddress",respData[1]);
					bundle.putString("simStatus",respData[2]);
					bundle.putString("deviceStatus",respData[3]);
					bundle.putString("statusDesc",respData[4]);
					bundle.putString("customerName", respData[5]);
					bundle.putString("deviceId", respData[6]);
					bundle.putString("mobileNo", respData[7]);
					bundle.putString("add1", respData[8]);
					bundle.putString("add2", respData[9]);
					bundle.putString("add3", respData[10]);
					bundle.putString("add4", respData[11]);
					bundle.putString("add5", respData[12]);
					bundle.putString("add6", respData[13]);
					bundle.putString("add7", respData[14]);
					bundle.putString("add8", respData[15]);
					bundle.putString("add9", respData[16]);
					bundle.putString("add10", respData[17]);
					bundle.putString("simId", respData[18]);
					bundle.putString("smsStatus", respData[19]);
					bundle.putString("smsEncKey", respData[20]);
					bundle.putString("smsContent", respData[21]);
					bundle.putString("smsGateWayNo", respData[22]);
					bundle.putString("npciRefresh", respData[23]);
					returnIntent.putExtras(bundle);
					// Success also returns RESULT_OK, and finish delivers the bundle to the
					// activity that started this one for a result.
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			} catch (Exception e) {
				// A null result would also throw on equalsIgnoreCase and land here, showing the
				// retry dialog without setting a result.
				e.printStackTrace();
				UpiUtils.showDialogAndMaybeFinish(CheckDevicePSP.this, "Please Try after sometime","",true);
			}
		}
		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// R.id.relative must exist in acitivity_sdk_transparent; the spinner is attached on
			// the UI thread before the request leaves.
			container = (RelativeLayout) findViewById(R.id.relative);
			progressBar = new ProgressBar(getApplicationContext(), null,
					android.R.attr.progressBarStyle);

			// The spinner is 100 by 100 pixels and centred both ways within the RelativeLayout.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100,100);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressBar.setLayoutParams(params);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
			progressBar.setLayoutParams(lp);
			// SRC_IN keeps the drawable's shape and replaces its colour with colorPrimary.
			progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
			container.addView(progressBar);

		}
		/**
		 * Encrypts the joined message with the caller's key, wraps it in JSON with pspId and posts
		 * it; returns the decrypted reply, or an empty string if anything inside the try throws.
		 */
		private String sendRequest(RequestParams... params) {
			RequestParams requestParams = params[0];
			String serverIp = UpiUtils.checkDeviceIdUrl;

			// The message holds 22 fields in fixed order, joined by pipes with no escaping: pspId,
			// pspRefNo, deviceId, mobileNo, simId, geoLocation, address, IP, osVersion,
			// deviceType, packageName, merchantId, then add1 to add10; the last field has no
			// trailing pipe, which gives 21 separators.
			StringBuilder reqMsg = new StringBuilder();
			AesHexCipher cipher = new AesHexCipher();
			reqMsg.append(requestParams.pspId).append("|");

			reqMsg.append(requestParams.pspRefNo).append("|");

			reqMsg.append(requestParams.deviceId).append("|");

			reqMsg.append(requestParams.mobileNo).append("|");

			reqMsg.append(requestParams.simId).append("|");

			// These context fields come straight from AppConstants and getIpAddress2 at send time,
			// not from RequestParams.
			reqMsg.append(AppConstants.geoLocation).append("|");

			reqMsg.append(AppConstants.address).append("|");

			reqMsg.append(UpiUtils.getIpAddress2(CheckDevicePSP.this)).append("|");

			reqMsg.append(AppConstants.osVersion).append("|");

			reqMsg.append(AppConstants.deviceType).append("|");

			reqMsg.append(requestParams.packageName).append("|");

			reqMsg.append(AppConstants.merchantId).append("|");

			reqMsg.append(requestParams.add1).append("|");
			reqMsg.append(requestParams.add2).append("|");
			reqMsg.append(requestParams.add3).append("|");
			reqMsg.append(requestParams.add4).append("|");
			reqMsg.append(requestParams.add5).append("|");
			reqMsg.append(requestParams.add6).append("|");
			reqMsg.append(requestParams.add7).append("|");
			reqMsg.append(requestParams.add8).append("|");
			reqMsg.append(requestParams.add9).append("|");
			reqMsg.append(requestParams.add10);

			// This call sits outside the try, so an exception from it is not caught by this
			// method.
			String encryptedMsg = AesHexCipher.encryptToHex(reqMsg.toString(), requestParams.encKey);
			try {
				JSONObject json = new JSONObject();
				// The JSON carries the hex ciphertext and, next to it, the pspId in plain form.
				json.put("requestMsg", encryptedMsg);
				json.put("pspId", requestParams.pspId);
				json.toString();
				// Creating HTTP client
				HttpClient2 httpRequest = new HttpClient2();
				// Making HTTP Request
				String responseStr = httpRequest.post(serverIp,
						"POST", json.toString());
				// Surrounding whitespace is trimmed before hex decoding; a null reply would throw
				// here and fall into the catch.
				responseStr = responseStr.trim();
				return AesHexCipher.decryptFromHex(responseStr, requestParams.encKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// onPostExecute splits this empty string into a single field, so its index reads throw
			// into its own catch.
			return "";
		}
	}
}
