/*
 * Gathers deregistration extras into a RequestParams, hands them on a background task to
 * PspRequestBuilder.buildCollectRequest, and turns the pipe-separated string it returns into an
 * activity result. onCreate starts DeregisterTask only when the network is connected; onPreExecute
 * adds a centred spinner and onPostExecute removes it before parsing. A reply of MC06 becomes
 * status T with a timeout description, and any other reply is read by position into pspRefNo,
 * status, statusDesc and add1 to add10, each with RESULT_OK.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.PspRequestBuilder;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

public class Deregister extends Activity {
	ProgressBar progressBar;
	RelativeLayout l1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain a RelativeLayout with id relative, which onPreExecute looks up
		// to host the spinner.
		setContentView(R.layout.acitivity_sdk_transparent);

		// The intent must carry extras, because each read below dereferences bundle directly.
		Bundle bundle = getIntent().getExtras();
		RequestParams params = new RequestParams();

		params.pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
		params.encKey = UpiUtils.nullToEmpty(bundle.getString("enckey"));
		params.pspRefNo = UpiUtils.nullToEmpty(bundle.getString("pspRefNo"));
		params.mobileNo = UpiUtils.nullToEmpty(bundle.getString("mobileNo"));
		// The secret answer and question id are taken from the extras, with nullToEmpty turning
		// either one into "" when it is absent.
		params.secretAns = UpiUtils.nullToEmpty(bundle.getString("secretAns"));
		params.secretQuesId = UpiUtils.nullToEmpty(bundle.getString("secretQuesId"));
		params.deviceId = UpiUtils.getDeviceIdOrFallback(this, bundle.getString("deviceId"));
		params.simId = UpiUtils.getSimSerialOrFallback(this, bundle.getString("simId"));
		params.osVersion = AppConstants.osVersion;
		params.address = AppConstants.address;
		params.geoLocation = AppConstants.geoLocation;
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
		// add9 and add10 go through orNa, while add1 to add8 go through nullToEmpty.
		params.add9 = UpiUtils.orNa(bundle.getString("add9"));
		params.add10 = UpiUtils.orNa(bundle.getString("add10"));
		// With no network only the dialog is shown, and no result is set here.
		if (UpiUtils.isNetworkConnected(Deregister.this))
			new DeregisterTask().execute(params);
		else
			UpiUtils.showNoNetworkDialog(this, "Error");

	}

	public final class DeregisterTask extends
			AsyncTask<RequestParams, Void, String> {
		@Override
		protected final void onPreExecute() {
			super.onPreExecute();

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

			// Runs on a worker thread; this class does not form the request string, and the string
			// returned is parsed in onPostExecute.
			return PspRequestBuilder.buildCollectRequest(params[0]);

		}

		@Override
		protected final void onPostExecute(final String result) {
			super.onPostExecute(result);
			try {
				l1.removeView(progressBar);
				// MC06, compared without case, returns status T and "TIMEOUT ERROR" with
				// RESULT_OK.
				if (result.equalsIgnoreCase("MC06")) {
					Intent returnIntent = new Intent();
					Bundle b = new Bundle();
					b.putString("status", "T");
					b.putString("statusDesc", "TIMEOUT ERROR");
					returnIntent.putExtras(b);
					setResult(RESULT_OK, returnIntent);
					finish();
				} else {

					// The limit of -1 keeps trailing empty fields; for example "R1|S|ok" followed
					// by ten pipes gives 13 elements, with add1 to add10 empty. Fewer than 13
					// elements throws on an index below and is caught.
					final String[] validateMPINResponse = result.split("\\|", -1);
					Intent returnIntent = new Intent();
					Bundle b = new Bundle();
					// Fields 0 to 12 map by position: reference, status, description, then add1 to
					// add10.
					b.putString("pspRefNo", validateMPINResponse[0]);
					b.putString("status", validateMPINResponse[1]);
					b.putString("statusDesc", validateMPINResponse[2]);
					b.putString("add1", validateMPINResponse[3]);
					b.putString("add2", validateMPINResponse[4]);
					b.putString("add3", validateMPINResponse[5]);
					b.putString("add4", validateMPINResponse[6]);
					b.putString("add5", validateMPINResponse[7]);
					b.putString("add6", validateMPINResponse[8]);
					b.putString("add7", validateMPINResponse[9]);
					b.putString("add8", validateMPINResponse[10]);
					b.putString("add9", validateMPINResponse[11]);
					b.putString("add10", validateMPINResponse[12]);
					returnIntent.putExtras(b);
					setResult(RESULT_OK, returnIntent);
					finish();

				}
			} catch (Exception e) {
				e.printStackTrace();
				// Unlike the other screens, this retry dialog uses the title "Error".
				UpiUtils.showDialogAndMaybeFinish(Deregister.this,
						"Please Try after sometime", "Error", true);

			}
		}

	}

}
