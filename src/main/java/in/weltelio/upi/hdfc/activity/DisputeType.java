/*
 * Requests the dispute type for a transaction and returns it to the caller. onCreate copies
 * pspRefNo, pspId, txnId, the key and add1 to add10 from the extras and starts DisputeTypeTask
 * only when the network is connected. On a worker thread, postDisputeRequest encrypts a
 * pipe-joined message, posts it as JSON to disputeTypeListUrl and decrypts the reply.
 * onPostExecute removes the spinner, maps MC06 to a timeout status, and otherwise reads 14
 * pipe-separated fields into the result bundle.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AesHexCipher;
import in.weltelio.upi.hdfc.utils.HttpClient2;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

import org.json.JSONObject;

public class DisputeType extends Activity {

	ProgressBar progressBar;
	RelativeLayout l1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_sdk_transparent);
		RequestParams params = new RequestParams();
		// The intent must carry extras, because each read below dereferences bundle directly.
		Bundle bundle = getIntent().getExtras();

		params.pspRefNo = UpiUtils.nullToEmpty(bundle.getString("pspRefNo"));
		params.pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
		params.txnId = UpiUtils.nullToEmpty(bundle.getString("txnId"));
		params.encKey = UpiUtils.nullToEmpty(bundle.getString("enckey"));
		params.add1 = UpiUtils.nullToEmpty(bundle.getString("add1"));
		params.add2 = UpiUtils.nullToEmpty(bundle.getString("add2"));
		params.add3 = UpiUtils.nullToEmpty(bundle.getString("add3"));
		params.add4 = UpiUtils.nullToEmpty(bundle.getString("add4"));
		params.add5 = UpiUtils.nullToEmpty(bundle.getString("add5"));
		params.add6 = UpiUtils.nullToEmpty(bundle.getString("add6"));
		params.add7 = UpiUtils.nullToEmpty(bundle.getString("add7"));
		params.add8 = UpiUtils.nullToEmpty(bundle.getString("add8"));
		// add9 and add10 use orNa, while the other add fields use nullToEmpty.
		params.add9 = UpiUtils.orNa(bundle.getString("add9"));
		params.add10 = UpiUtils.orNa(bundle.getString("add10"));
		// Without a network only the dialog appears, and no result is set here.
		if (UpiUtils.isNetworkConnected(DisputeType.this))
			new DisputeTypeTask().execute(params);
		else
			UpiUtils.showNoNetworkDialog(this, "Error");

	}

	public final class DisputeTypeTask extends
			AsyncTask<RequestParams, Void, String> {
		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// Adds a 100 by 100 pixel spinner, tinted with colorPrimary, to the centre of the
			// layout's root view, whose id is relative.
			l1 = (RelativeLayout) findViewById(R.id.relative);
			progressBar = new ProgressBar(getApplicationContext(), null,
					android.R.attr.progressBarStyle);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					100, 100);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressBar.setLayoutParams(params);

			android.widget.RelativeLayout.LayoutParams params1 = (android.widget.RelativeLayout.LayoutParams) progressBar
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
			return postDisputeRequest(params);
		}

		@Override
		protected final void onPostExecute(final String result) {
			super.onPostExecute(result);
			// The spinner is removed outside the try, before any parsing.
			l1.removeView(progressBar);
			try {
				// A reply equal to MC06, compared without case, is returned as status T with
				// "TIMEOUT ERROR".
				if (result.equalsIgnoreCase("MC06")) {
					Intent returnIntent = new Intent();
					Bundle b = new Bundle();
					b.putString("status", "T");
					b.putString("statusDesc", "TIMEOUT ERROR");
					returnIntent.putExtras(b);
					setResult(RESULT_OK, returnIntent);
					finish();
				} else {
					// The limit of -1 keeps trailing empty fields, so a reply with 14 fields whose
					// add values are empty still gives 14 elements. The "" returned on failure
					// gives one element and throws on index 1, which ends in the catch dialog.
					String[] validateMPINResponse = result.split("\\|", -1);
					Intent returnIntent = new Intent();
					Bundle b = new Bundle();
					b.putString("pspRefNo", validateMPINResponse[0]);
					// Field 1 is the dispute type and field 2 is the status; fields 4 to 13 map to
					// add1 to add10.
					b.putString("disputeType", validateMPINResponse[1]);
					b.putString("status", validateMPINResponse[2]);
					b.putString("statusDesc", validateMPINResponse[3]);
					b.putString("add1", validateMPINResponse[4]);
					b.putString("add2", validateMPINResponse[5]);
					b.putString("add3", validateMPINResponse[6]);
					b.putString("add4", validateMPINResponse[7]);
					b.putString("add5", validateMPINResponse[8]);
					b.putString("add6", validateMPINResponse[9]);
					b.putString("add7", validateMPINResponse[10]);
					b.putString("add8", validateMPINResponse[11]);
					b.putString("add9", validateMPINResponse[12]);
					b.putString("add10", validateMPINResponse[13]);
					returnIntent.putExtras(b);
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				UpiUtils.showDialogAndMaybeFinish(DisputeType.this,
						"Please Try after sometime", "", true);
			}
		}

		/**
		 * Joins 13 values with "|": pspId, pspRefNo, txnId, then add1 to add10, with no separator
		 * after add10. A null value is appended as the text "null".
		 */
		private static String postDisputeRequest(RequestParams... params) {
			String listRespString = "";
			AesHexCipher cipher = new AesHexCipher();

			StringBuilder requestMsg = new StringBuilder();
			RequestParams requestParams = params[0];
			requestMsg.append(requestParams.pspId).append("|");
			requestMsg.append(requestParams.pspRefNo).append("|");
			requestMsg.append(requestParams.txnId).append("|");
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
				// pspId is sent in plain form beside the hex ciphertext, and the trimmed response
				// is decrypted with the same key.
				JSONObject postData = new JSONObject();
				postData.put("requestMsg", requestMsgEncrypted);
				postData.put("pspId", requestParams.pspId);

				listRespString = cipher.decryptFromHex(
						new HttpClient2().post(UpiUtils.disputeTypeListUrl,
								"POST", postData.toString()).trim(),
						requestParams.encKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Stays "" when posting or decrypting throws, which sends onPostExecute into its catch
			// dialog.
			return listRespString;
		}
	}
}
