/*
 * Submits a payment request with payer and payee addresses, an amount, remarks and an expiry
 * duration taken from the caller's extras, and returns the server's reply fields as result extras.
 * onCreate fills one RequestParams with the extras, device identifiers and app constants, then
 * starts CollectTask if the network check passes. CollectTask shows a spinner and calls
 * PspRequestBuilder.buildRemitterRequest on a background thread. Back on the UI thread it splits
 * the returned string by pipes into named extras before finishing. The container and progressBar
 * fields carry the spinner from onPreExecute to onPostExecute.
 */
package in.weltelio.upi.hdfc.activity;

import android.content.Context;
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
import in.weltelio.upi.hdfc.utils.PspRequestBuilder;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

public class CollectActivity extends AppCompatActivity {
	/**
	 * Set only by onPreExecute, so both are null until CollectTask starts.
	 */
	RelativeLayout container;
	ProgressBar progressBar;
	AesHexCipher cipher;
	Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_sdk_transparent);

		context = this;
		cipher = new AesHexCipher();

		Intent intent = getIntent();
		// The intent must carry extras, because a null bundle makes the next getString throw
		// NullPointerException.
		Bundle bundle = intent.getExtras();

		RequestParams params = new RequestParams();
		params.pspRefNo = UpiUtils.nullToEmpty(bundle.getString("pspRefNo"));
		params.payerVA = UpiUtils.nullToEmpty(bundle.getString("payerVA"));
		params.payeeVA = UpiUtils.nullToEmpty(bundle.getString("payeeVA"));
		// The account id arrives under the key "accId" and is stored in accountId.
		params.accountId = UpiUtils.nullToEmpty(bundle.getString("accId"));
		// The amount and expiryDuration stay strings; nothing here parses or checks their format.
		params.amount = UpiUtils.nullToEmpty(bundle.getString("amount"));
		params.remarks = UpiUtils.nullToEmpty(bundle.getString("remarks"));
		params.pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
		params.mobileNo = UpiUtils.nullToEmpty(bundle.getString("mobileNo"));
		params.encKey = UpiUtils.nullToEmpty(bundle.getString("enckey"));
		params.expiryDuration = UpiUtils.nullToEmpty(bundle.getString("expiryDuration"));
		params.deviceId = UpiUtils.getDeviceIdOrFallback(this, bundle.getString("deviceId"));
		params.simId = UpiUtils.getSimSerialOrFallback(this, bundle.getString("simId"));
		params.osVersion = AppConstants.osVersion;
		params.address = AppConstants.address;
		params.geoLocation = AppConstants.geoLocation;
		// The IP address is captured once, in onCreate, before the task runs.
		params.ipAddress = UpiUtils.getIpAddress2(this);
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
		params.add9 = UpiUtils.orNa(bundle.getString("add9"));
		params.add10 = UpiUtils.orNa(bundle.getString("add10"));

		// Without a connection no task starts and no result intent is set here.
		if (UpiUtils.isNetworkConnected(this)) {
			new CollectTask().execute(new RequestParams[] { params });
		} else {
			UpiUtils.showNoNetworkDialog(this, "Error");
		}
	}

	public final class CollectTask extends
			AsyncTask<RequestParams, Void, String> {

		@Override
		protected final String doInBackground(RequestParams... params) {
			new PspRequestBuilder();
			// Only params[0] reaches the builder, and its string result goes straight to
			// onPostExecute.
			return PspRequestBuilder.buildRemitterRequest(params[0]);
		}

		@Override
		protected final void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Detaching the spinner before branching removes it on every path.
				container.removeView(progressBar);
				// MC06: the request timed out
				if(result.equalsIgnoreCase("MC06")){
					// A timeout returns RESULT_OK with status T, so callers must check the status
					// extra.
					Intent returnIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("status", "T");
					bundle.putString("statusDesc", "TIMEOUT ERROR");
					returnIntent.putExtras(bundle);
					setResult(RESULT_OK, returnIntent);
					finish();
				}else{
					// The reply must contain at least 15 pipe-separated fields, or the index reads
					// throw into the catch block.
					String[] respData = result.split("\\|", -1);
					Intent returnIntent = new Intent();
					Bundle bundle = new Bundle();
					// Field 1 holds upiTxnId and field 4 custRefNo. An empty reply splits into one
					// element, so respData[1] throws and the catch shows the retry dialog instead
					// of a result.
					bundle.putString("pspRefNo", respData[0]);
					bundle.putString("upiTxnId", respData[1]);
					bundle.putString("status", respData[2]);
					bundle.putString("statusDesc", respData[3]);
					bundle.putString("custRefNo", respData[4]);
					bundle.putString("add1", respData[5]);
					bundle.putString("add2", respData[6]);
					bundle.putString("add3", respData[7]);
					bundle.putString("add4", respData[8]);
					bundle.putString("add5", respData[9]);
					bundle.putString("add6", respData[10]);
					bundle.putString("add7", respData[11]);
					bundle.putString("add8", respData[12]);
					bundle.putString("add9", respData[13]);
					bundle.putString("add10", respData[14]);
					returnIntent.putExtras(bundle);
					setResult(RESULT_OK, returnIntent);
					// Both the timeout and the parsed reply use RESULT_OK before finishing.
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A null result also lands here, since equalsIgnoreCase throws on it; no result is
				// set.
				UpiUtils.showDialogAndMaybeFinish(CollectActivity.this, "Please Try after sometime", "", true);
			}
			
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// R.id.relative must be present in acitivity_sdk_transparent for the spinner to
			// attach.
			container = (RelativeLayout) findViewById(R.id.relative);
			progressBar = new ProgressBar(getApplicationContext(), null,
					android.R.attr.progressBarStyle);
			// The spinner is a fixed 100 by 100 pixels, centred in both directions.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100,100);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressBar.setLayoutParams(params);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
			progressBar.setLayoutParams(lp);
			// SRC_IN recolours the indeterminate drawable to colorPrimary while keeping its shape.
			progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
			container.addView(progressBar);
		}
	}
	

}
