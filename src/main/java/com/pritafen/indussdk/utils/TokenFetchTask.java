/*
 * Fetches an access token from AppUtils.listKeysUrl in the background and, on success, stores it,
 * registers the app and resumes initialisation through lib.initWithKeys. doInBackground sends a
 * GET_TOKEN JSON request built from the challenge passed to execute. onPostExecute parses the
 * listKeys reply, Base64-decodes the first key into lib.accessToken, persists it through
 * lib.editor and then calls lib.registry.clService.registerApp. A spinner in R.id.relative is
 * shown in onPreExecute and removed when the reply arrives; any failure finishes the host Activity
 * with status "F".
 */
package com.pritafen.indussdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TokenFetchTask extends AsyncTask {
	final NPCILib lib;
	ProgressBar progressBar;

	RelativeLayout layout;

	TokenFetchTask(NPCILib lib) {
		this.lib = lib;
	}

	/**
	 * Returns the raw reply body, or "" when building or sending the request throws.
	 */
	protected String fetchToken(String... challenges) {
		String token = "";
		try {
			SharedPreferences pref = lib.context.getSharedPreferences("Token",
					0);
			// Falls back to AppConstants.initialLabel when no "type" was saved.
			String credSubType = pref.getString("type",
					AppConstants.initialLabel);
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("txnId", NPCILib.generateTxnId());
			jsonRequest.put("txnType", "GET_TOKEN");
			jsonRequest.put("credType", "CHALLENGE");
			jsonRequest.put("credSubType", credSubType);
			jsonRequest.put("credDataCode", "NPCI");
			jsonRequest.put("credDataKi", "20150822");
			// The credential value joins device id, app id, mobile number and the challenge with
			// "|", in that order.
			jsonRequest.put("credDataValue", lib.deviceId + "|" + lib.appId
					+ "|" + lib.deviceInfo.getMobileNumber() + "|" + challenges[0]);
			token =  new ApiClient(lib.context).sendRequest(AppUtils.listKeysUrl, "POST", jsonRequest.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return token;
		}
		return token;
	}

	protected void handleTokenResponse(String result) {
		super.onPostExecute(result);
		layout.removeView(progressBar);
		String resultValue = "";
		String keyValue = "";
		try {
			// An empty or malformed body, or an empty listKeys array, leaves resultValue "", which
			// fails below.
			JSONObject resultObj = new JSONObject(result);
			JSONArray keyArray = resultObj.getJSONArray("listKeys");
			// Only the first entry of listKeys is used; any others are ignored.
			JSONObject keyObj = (JSONObject) (keyArray.get(0));
			keyValue = keyObj.getString("keyValue");
			resultValue = resultObj.getString("result");
		} catch (JSONException e) {
			e.printStackTrace();
			resultValue = "";
		}
		// Any result other than SUCCESS ends the host with status "F", as the submit tasks do.
		if (resultValue.equalsIgnoreCase("SUCCESS")) {
			// The key value is a Base64-encoded token
			lib.accessToken = lib.bytesToString(Base64.decode(keyValue,
					Base64.NO_WRAP));
			// An empty decoded token fails before saving, so no empty token is persisted.
			if (lib.accessToken.isEmpty()) {
				fail();
				return;
			}
			// commit writes synchronously, so the token is stored before registration starts.
			lib.editor.putString("tokenapi", lib.accessToken);
			lib.editor.putBoolean("boolean", false);
			lib.editor.commit();

			// Runs after lib.accessToken is set because both the payload and the registration read
			// it; initWithKeys then continues with the saved txnParams and txnExtra.
			String registrationData = lib.buildRegisterPayload(lib.appId,
					lib.deviceInfo.getMobileNumber(), lib.accessToken, lib.deviceId);

			lib.clInitResult = lib.registry.clService.registerApp(lib.appId,
					lib.deviceInfo.getMobileNumber(), lib.deviceId, registrationData);

			Log.d("clInitialized", "" + lib.clInitResult);
			lib.initWithKeys(lib.txnParams, lib.txnExtra);
			if (result == null) {
				Log.d(this.getClass().getName(), "Error while registering app");
			}
		} else {
			fail();
		}
	}

	/**
	 * Sets the extras directly on the Intent and reports RESULT_OK; failure shows only in the
	 * "status" value "F".
	 */
	private void fail() {
		Intent responseIntent = new Intent();
		responseIntent.putExtra("status", "F");
		responseIntent.putExtra("statusDesc", "Something went wrong");
		((Activity) lib.context).setResult(Activity.RESULT_OK, responseIntent);
		((Activity) lib.context).finish();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The first execute argument must be the challenge String.
		return fetchToken((String) params[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		String resultString = (String) result;
		handleTokenResponse(resultString);
	}

	@Override
	protected void onPreExecute() {
		layout = (RelativeLayout) ((Activity) lib.context).findViewById(R.id.relative);
		progressBar = new ProgressBar(lib.context, null,
				android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBar.setLayoutParams(params);
		params = (RelativeLayout.LayoutParams) progressBar
				.getLayoutParams();
		progressBar.setLayoutParams(params);

		progressBar.getIndeterminateDrawable().setColorFilter(
				((Activity) lib.context).getResources().getColor(R.color.color_progressbar),
				PorterDuff.Mode.SRC_IN);
		layout.addView(progressBar);
	}
}
