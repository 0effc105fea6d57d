/*
 * Collects the launching intent's extras into a RequestParams, sends them from a background task
 * as one encrypted pipe-joined message, and turns the decrypted pipe-separated reply into an
 * activity result. onCreate fills the params and starts CollectApproveTask only when the network
 * is connected. The task shows a centred spinner, calls submitRequest off the main thread, and in
 * onPostExecute either finishes with a result or passes the parsed reply to NPCILib with "mpin"
 * and "collect". The static resumeState, set in onCreate and read in onResume together with
 * NPCILib.active, makes a return to this screen while NPCILib is active finish the activity as
 * cancelled.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AesHexCipher;
import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.HttpClient2;
import in.weltelio.upi.hdfc.utils.NPCILib;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

import org.json.JSONObject;

public class CollectApprove extends Activity {
	String pspId;
	String pspRefNo;
	String refreshFlag;
	RelativeLayout l1;
	ProgressBar progressBar;
	/**
	 * Set only when the "enckey" extra is present, otherwise left null; it is copied into the
	 * params handed to NPCILib.
	 */
	String encKey;
	/**
	 * Static, so it is shared by every instance: "1" after onCreate, switched to "0" by the first
	 * onResume that follows.
	 */
	public static String resumeState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_sdk_transparent);

		// FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it, so
		// the transparent screen does not block the UI underneath.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		// FLAG_WATCH_OUTSIDE_TOUCH additionally delivers ACTION_OUTSIDE events for touches that
		// land outside the window.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		// The launching intent must carry extras, because every read below dereferences bundle
		// directly.
		Bundle bundle = getIntent().getExtras();
		RequestParams params = new RequestParams();

		// The encKey and pspRefNo fields are filled only here; params.encKey is set separately
		// below, with nullToEmpty turning a missing key into "".
		if (bundle.getString("enckey") != null) {
			encKey = bundle.getString("enckey");
			pspRefNo = bundle.getString("pspRefNo");
		}
		// Marks the next onResume as the one that follows creation, so onResume does not treat it
		// as a return from NPCILib.
		resumeState = "1";
		pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
		refreshFlag = UpiUtils.nullToEmpty(bundle.getString("refreshFlag"));
		params.pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
		params.pspRefNo = UpiUtils.nullToEmpty(bundle.getString("pspRefNo"));
		params.payeeVA = UpiUtils.nullToEmpty(bundle.getString("payeeVA"));
		params.payerVA = UpiUtils.nullToEmpty(bundle.getString("payerVA"));
		params.mobileNo = UpiUtils.nullToEmpty(bundle.getString("mobileNo"));
		params.accountId = UpiUtils.nullToEmpty(bundle.getString("accId"));
		params.collectType = UpiUtils.nullToEmpty(bundle
				.getString("collectType"));
		params.upiTxnRefNo = UpiUtils.nullToEmpty(bundle
				.getString("upiTrnRefNo"));
		params.txnId = UpiUtils.nullToEmpty(bundle.getString("upiTxnId"));
		params.encKey = UpiUtils.nullToEmpty(bundle.getString("enckey"));
		params.deviceId = UpiUtils.getDeviceIdOrFallback(this,
				bundle.getString("deviceId"));
		params.simId = UpiUtils.getSimSerialOrFallback(this,
				bundle.getString("simId"));
		params.osVersion = AppConstants.osVersion;
		params.address = AppConstants.address;
		params.geoLocation = AppConstants.geoLocation;
		params.ipAddress = UpiUtils
				.getIpAddress2(this);
		params.deviceType = AppConstants.deviceType;
		params.packageName = getPackageName();
		params.merchantId = AppConstants.merchantId;
		params.add1 = UpiUtils.nullToEmpty(bundle.getString("add1"));
		params.add2 = UpiUtils.nullToEmpty(bundle.getString("add2"));
		params.add3 = UpiUtils.nullToEmpty(bundle.getString("add3"));
		params.add4 = UpiUtils.nullToEmpty(bundle.getString("add4"));
		params.add5 = UpiUtils.nullToEmpty(bundle.getString("add5"));
		params.add6 = UpiUtils.nullToEmpty(bundle.getString("add6"));
		params.add7 = UpiUtils.nullToEmpty(bundle.getString("add7"));
		params.add8 = UpiUtils.nullToEmpty(bundle.getString("add8"));
		// add9 and add10 go through orNa instead of nullToEmpty, unlike add1 to add8.
		params.add9 = UpiUtils.orNa(bundle.getString("add9"));
		params.add10 = UpiUtils.orNa(bundle.getString("add10"));
		// With no network the task never starts, and this method sets no result.
		if (UpiUtils.isNetworkConnected(CollectApprove.this))
			new CollectApproveTask().execute(params);
		else
			UpiUtils.showNoNetworkDialog(this, "Error");

	}

	@Override
	protected void onResume() {
		// The first resume follows onCreate; a later one while NPCILib is
		// active means the user came back without finishing.
		if (resumeState.equalsIgnoreCase("1"))
			resumeState = "0";
		else if (resumeState.equalsIgnoreCase("0") && NPCILib.active == true) {
			// Cleared before finishing, so a later resume does not send a second cancellation.
			NPCILib.active = false;
			Intent returnIntent = new Intent();
			Bundle b = new Bundle();
			// The caller receives RESULT_CANCELED with status MC07 and the description "Cancelled
			// by user".
			b.putString("status", "MC07");
			b.putString("statusDesc", "Cancelled by user");
			returnIntent.putExtras(b);
			setResult(RESULT_CANCELED, returnIntent);
			finish();

		}
		// super.onResume runs after the check on every path, including the one that has already
		// called finish.
		super.onResume();
	}

	public final class CollectApproveTask extends
			AsyncTask<RequestParams, Void, String> {
		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before doInBackground; it adds a 100 by 100 pixel spinner,
			// centred and tinted with colorPrimary, to the layout's root view, whose id is
			// relative.
			l1 = (RelativeLayout) findViewById(R.id.relative);
			progressBar = new ProgressBar(getApplicationContext(), null,
					android.R.attr.progressBarStyle);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					100, 100);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressBar.setLayoutParams(params);

			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) progressBar
					.getLayoutParams();

			progressBar.setLayoutParams(params1);
			progressBar
					.getIndeterminateDrawable()
					.setColorFilter(
							getResources().getColor(R.color.colorPrimary),
							android.graphics.PorterDuff.Mode.SRC_IN);
			l1.addView(progressBar);

		}

		@Override
		protected final String doInBackground(RequestParams... params) {
			// Runs on a worker thread and returns the decrypted reply, or "" when the request
			// fails.
			return submitRequest(params);
		}

		@Override
		protected final void onPostExecute(final String result) {
			super.onPostExecute(result);
			try {

				// The spinner is removed before any branch, so it also goes away when parsing
				// later throws.
				l1.removeView(progressBar);
				// A reply equal to MC06, compared without case, is reported as status T with the
				// description "TIMEOUT ERROR" and RESULT_OK.
				if (result.equalsIgnoreCase("MC06")) {
					Intent returnIntent = new Intent();
					Bundle b = new Bundle();
					b.putString("status", "T");
					b.putString("statusDesc", "TIMEOUT ERROR");
					returnIntent.putExtras(b);
					setResult(RESULT_OK, returnIntent);
					finish();
				} else {
					// Without a limit, split drops trailing empty fields; for example "a|b||"
					// gives two elements. A reply with fewer than 25 elements, or the "" returned
					// on failure, throws on an index below and ends in the catch dialog.
					String[] validateMPINResponse = result.split("\\|");
					// Field 19 is the status and field 18 selects the branch: status S with field
					// 18 other than "0" goes to NPCILib, status S with field 18 equal to "0"
					// finishes with the details, and any other status finishes with only the
					// status and its description.
					if (validateMPINResponse[19].equalsIgnoreCase("S")
							&& !TextUtils.equals("0", validateMPINResponse[18])) {
						// All 25 reply fields, 0 to 24, are copied by position into a fresh
						// RequestParams, and the key, pspId and refreshFlag saved in onCreate are
						// added.
						RequestParams params = new RequestParams();
						params.upiTxnId = validateMPINResponse[0];
						params.pspRefNo = validateMPINResponse[1];
						params.txnId = validateMPINResponse[2];
						params.custRefNo = validateMPINResponse[3];
						params.amount = validateMPINResponse[4];
						params.trnAuthDate = validateMPINResponse[5];
						params.responseCode = validateMPINResponse[6];
						params.mobileNo = validateMPINResponse[7];
						params.deviceId = validateMPINResponse[8];
						params.packageName = validateMPINResponse[9];
						params.payerVA = validateMPINResponse[10];
						params.payeeVA = validateMPINResponse[11];
						params.responseField12 = validateMPINResponse[12];
						params.responseField13 = validateMPINResponse[13];
						params.tempRefId = validateMPINResponse[14];
						params.responseField15 = validateMPINResponse[15];
						params.responseField16 = validateMPINResponse[16];
						params.responseField17 = validateMPINResponse[17];
						params.responseField18 = validateMPINResponse[18];
						params.status = validateMPINResponse[19];
						params.statusDesc = validateMPINResponse[20];
						params.responseField21 = validateMPINResponse[21];
						params.upiTxnRefNo = validateMPINResponse[22];
						params.responseField23 = validateMPINResponse[23];
						params.responseField24 = validateMPINResponse[24];
						params.encKey = encKey;
						params.pspId = pspId;
						params.refreshFlag = refreshFlag;
						// The activity stays open after this call; if the user comes back while
						// NPCILib.active is still true, onResume ends it as cancelled.
						new NPCILib(CollectApprove.this, "mpin",
								"collect", params);

					} else if (validateMPINResponse[19].equalsIgnoreCase("S")
							&& TextUtils.equals("0", validateMPINResponse[18])) {
						Intent returnIntent = new Intent();
						Bundle b = new Bundle();
						// In this bundle field 2 goes out under the key upiTxnRefNo and field 3
						// under custRefId, while the NPCILib branch puts field 2 in txnId and
						// field 22 in upiTxnRefNo.
						b.putString("upiTxnId", validateMPINResponse[0]);
						b.putString("pspRefNo", validateMPINResponse[1]);
						b.putString("upiTxnRefNo", validateMPINResponse[2]);
						b.putString("custRefId", validateMPINResponse[3]);
						b.putString("amount", validateMPINResponse[4]);
						b.putString("responseCode", validateMPINResponse[6]);
						b.putString("trnAuthDate", validateMPINResponse[5]);
						b.putString("payerVA", validateMPINResponse[10]);
						b.putString("tempRefId", validateMPINResponse[14]);
						b.putString("status", validateMPINResponse[19]);
						b.putString("statusDesc", validateMPINResponse[20]);
						returnIntent.putExtras(b);
						setResult(RESULT_OK, returnIntent);
						finish();

					} else {
						// Any status other than S, compared without case, still returns RESULT_OK,
						// carrying only fields 19 and 20.
						Intent returnIntent = new Intent();
						Bundle b = new Bundle();
						b.putString("status", validateMPINResponse[19]);
						b.putString("statusDesc", validateMPINResponse[20]);

						returnIntent.putExtras(b);
						setResult(RESULT_OK, returnIntent);
						finish();

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception while parsing or building the result shows the retry dialog with
				// an empty title.
				UpiUtils.showDialogAndMaybeFinish(CollectApprove.this,
						"Please Try after sometime", "", true);

			}
		}

		/**
		 * Joins 26 values with "|" in a fixed order: 16 named fields followed by add1 to add10,
		 * with no separator after the last one. Each value's meaning is its position, and a null
		 * field is appended as the text "null".
		 */
		private static String submitRequest(RequestParams... params) {
			String listRespString = "";

			RequestParams requestParams = params[0];
			AesHexCipher cipher = new AesHexCipher();

			StringBuilder requestMsg = new StringBuilder();

			requestMsg.append(requestParams.pspId).append("|");
			requestMsg.append(requestParams.upiTxnRefNo).append("|");
			requestMsg.append(requestParams.payerVA).append("|");
			requestMsg.append(requestParams.accountId).append("|");
			requestMsg.append(requestParams.txnId).append("|");
			requestMsg.append(requestParams.deviceId).append("|");
			requestMsg.append(requestParams.mobileNo).append("|");
			requestMsg.append(requestParams.simId).append("|");
			requestMsg.append(requestParams.geoLocation).append("|");
			requestMsg.append(requestParams.address).append("|");
			requestMsg.append(requestParams.ipAddress).append("|");
			requestMsg.append(requestParams.osVersion).append("|");
			requestMsg.append(requestParams.deviceType).append("|");
			requestMsg.append(requestParams.packageName).append("|");
			requestMsg.append(requestParams.merchantId).append("|");
			requestMsg.append(requestParams.collectType).append("|");
			requestMsg.append(requestParams.add1).append("|");
			requestMsg.append(requestParams.add2).append("|");
			requestMsg.append(requestParams.add3).append("|");
			requestMsg.append(requestParams.add4).append("|");
			requestMsg.append(requestParams.add5).append("|");
			requestMsg.append(requestParams.add6).append("|");
			requestMsg.append(requestParams.add7).append("|");
			requestMsg.append(requestParams.add8).append("|");
			requestMsg.append(requestParams.add9).append("|");
			requestMsg.append(requestParams.add10);

			// Encryption runs outside the try, so an exception from encryptToHex leaves
			// doInBackground uncaught.
			final String requestMsgEncrypted = cipher.encryptToHex(
					requestMsg.toString(), requestParams.encKey);
			try {
				// The body holds the hex ciphertext together with pspId in plain form, and the
				// trimmed response is decrypted with the same key.
				JSONObject postData = new JSONObject();
				postData.put("requestMsg", requestMsgEncrypted);
				postData.put("pspId", requestParams.pspId);

				listRespString = cipher.decryptFromHex(
						new HttpClient2().post(
								UpiUtils.collectApproveInitiateUrl, "POST",
								postData.toString()).trim(),
						requestParams.encKey);

			} catch (Exception e) {

				// On any failure listRespString stays "", which onPostExecute sends into its catch
				// dialog.
				e.printStackTrace();
			}

			return listRespString;

		}
	}

}
