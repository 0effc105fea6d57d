/*
 * Posts a request to changeMpinInitiateUrl from a transparent, non-modal activity. onCreate packs
 * intent extras and device data into RequestParams, and MpinChangeTask shows a spinner, sends the
 * encrypted 23-field message and parses the decrypted reply. A reply with status S passes its
 * fields, with the saved pspId, encKey and refreshFlag, to NPCILib and keeps the activity open.
 * Any other reply, the MC06 timeout code or a failure ends with a result or a dialog. The static
 * resumeFlag and NPCILib.active let a later onResume finish the activity as cancelled.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AesHexCipher;
import in.weltelio.upi.hdfc.utils.HttpClient2;
import in.weltelio.upi.hdfc.utils.NPCILib;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.UpiUtils;

import org.json.JSONObject;

public  class ChangeMpin extends Activity {
	String pspId;
	/**
	 * Static and shared by every ChangeMpin instance, and separate from BalanceEnquiry.resumeFlag.
	 * A value of "1" marks the next onResume as the first after onCreate.
	 */
	public static String resumeFlag;
	ProgressBar progressBar;
	RelativeLayout progressLayout;
	/**
	 * Assigned only when the enckey extra is present, so otherwise it stays null, while
	 * requestParams.encKey gets the nullToEmpty form. This field is the value handed to NPCILib.
	 */
	String encKey;
	String refreshFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_sdk_transparent);

		// FLAG_NOT_TOUCH_MODAL passes outside touches to windows behind, and
		// FLAG_WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		RequestParams requestParams = new RequestParams();

		// The activity must be started with extras, or every getString below throws on a null
		// bundle.
		Bundle bundle = getIntent().getExtras();
		if (bundle.getString("enckey") != null)
			encKey = UpiUtils.nullToEmpty(bundle.getString("enckey"));

		// Reset on each onCreate, so every new ChangeMpin skips the cancel check on its first
		// onResume.
		resumeFlag="1";

		pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
		// Kept with pspId for the NPCILib hand-off in onPostExecute.
		refreshFlag = UpiUtils.nullToEmpty(bundle.getString("refreshFlag"));

		requestParams.pspRefNo = UpiUtils.nullToEmpty(bundle.getString("pspRefNo"));
		requestParams.pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
		requestParams.accountId = UpiUtils.nullToEmpty(bundle.getString("accId"));
		requestParams.encKey = UpiUtils.nullToEmpty(bundle.getString("enckey"));
		requestParams.mobileNo =  UpiUtils.nullToEmpty(bundle.getString("mobileNo"));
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
		// add9 and add10 use orNa, unlike the nullToEmpty used for add1 to add8.
		requestParams.add9 = UpiUtils.orNa(bundle.getString("add9"));
		requestParams.add10 = UpiUtils.orNa(bundle.getString("add10"));


		// With no network no request is sent and only the UpiUtils dialog appears.
		if (UpiUtils.isNetworkConnected(this)) {
			MpinChangeTask mpininitiateTask = new MpinChangeTask();
			mpininitiateTask.execute(requestParams);
		} else
			UpiUtils.showNoNetworkDialog(this, "Error");


	}
	@Override
	protected void onResume() {
		// The first resume only clears the flag. A later resume while NPCILib.active is true
		// resets NPCILib.active, so the cancel fires once, and finishes with MC07.
		if(resumeFlag.equalsIgnoreCase("1"))
		{
			resumeFlag="0";
		}else {
			if (resumeFlag.equalsIgnoreCase("0") && NPCILib.active==true){
				NPCILib.active=false;
				Intent resultIntent = new Intent();
				Bundle args = new Bundle();
				args.putString("status", "MC07");
				args.putString("statusDesc", "Cancelled by user");
				resultIntent.putExtras(args);
				// Here the cancel is reported as RESULT_CANCELED, whereas BalanceEnquiry returns
				// the same MC07 status with RESULT_OK.
				setResult(Activity.RESULT_CANCELED, resultIntent);
				finish();
			}
		}
		super.onResume();
	}

	/**
	 * An inner class, so its callbacks reach the activity's spinner fields, saved pspId, encKey
	 * and refreshFlag, and finish.
	 */
	public final  class MpinChangeTask extends AsyncTask<RequestParams, Void, String> {

		@Override
		protected String doInBackground(RequestParams... uri) {

			return sendRequest(uri);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressLayout = (RelativeLayout)
					findViewById(R.id.relative);
			// Built on the application context at a fixed 100 by 100 pixels, centred in the
			// relative layout.
			progressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyle);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressBar.setLayoutParams(params);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();

			progressBar.setLayoutParams(layoutParams);
			// SRC_IN keeps the spinner's shape and paints it in colorPrimary.
			progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

			progressLayout.addView(progressBar);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Bundle args;
			Intent resultIntent;

			try {
				// Removed before parsing, so the spinner is gone even when an index below throws.
				progressLayout.removeView(progressBar);

				// A decrypted reply equal to MC06, in any case, returns status T with TIMEOUT
				// ERROR.
				if (result.equalsIgnoreCase("MC06")){
					resultIntent = new Intent();
					args  = new Bundle();

					args.putString("status", "T");
					args.putString("statusDesc", "TIMEOUT ERROR");
					resultIntent.putExtras(args);
					setResult(RESULT_OK, resultIntent);
					finish();

				}else {

					// split without a limit drops trailing empty fields. The status check needs 13
					// entries, and the S branch reads up to index 14, so it needs 15. Shorter
					// arrays, such as the single entry from an empty reply, throw into the catch.
					String[] resultData= result.split("\\|");
					String status = resultData[12];
					// Status S copies reply indexes 0 to 14 and passes them to NPCILib with
					// "mpinnmpin" and "changempin". The activity stays open, and a later cancel is
					// handled by onResume.
					if(status.equalsIgnoreCase("S")){
						RequestParams params = new RequestParams();
						params.pspRefNo = resultData[0];
						/*1*/		params.responseField1=resultData[1];
						/*2*/     	params.virtualAddress=resultData[2];
						/*3*/		params.responseCode=resultData[3];
						/*4*/		params.responseDesc=resultData[4];
						/*5*/		params.txnNote=resultData[5];
						/*6*/		params.mobileNo=resultData[6];
						/*7*/		params.deviceId=resultData[7];
						/*8*/		params.responseField8=resultData[8];
						/*9*/		params.responseField9=resultData[9];
						/*10*/		params.responseField10=resultData[10];
						/*11*/    	params.responseField11=resultData[11];
						/*12*/		params.status=resultData[12];
						/*13*/		params.responseField13=resultData[13];
						/*14*/		params.responseField14=resultData[14];
						// These three come from the activity, not from the reply.
						params.pspId=pspId;
						params.encKey = encKey;
						params.refreshFlag = refreshFlag;

						NPCILib _library = new NPCILib(ChangeMpin.this,
								"mpinnmpin", "changempin", params);
					}else {
						args = new Bundle();
						resultIntent = new Intent();
						// Any other status returns indexes 3 and 4 as status and statusDesc, not
						// the index 12 value that was tested.
						args.putString("status", resultData[3]);
						args.putString("statusDesc", resultData[4]);
						resultIntent.putExtras(args);
						setResult(RESULT_OK, resultIntent);
						finish();
					}

				}

			}catch (Exception e){
				e.printStackTrace();
				// Index or parse failures show the retry message through UpiUtils instead of
				// setting a result here.
				UpiUtils.showDialogAndMaybeFinish(ChangeMpin.this, "Please Try after sometime", "", true);
			}

		}

		/**
		 * Runs on the background thread. It joins the same 23 pipe-separated fields, in the same
		 * order, as the balance request, so a field inserted anywhere shifts every later one.
		 */
		private String sendRequest(RequestParams... uri) {

			RequestParams data = uri[0];

			AesHexCipher aesAlg = new AesHexCipher();
			String respFormBank="";

			StringBuilder requestMessageBuilderMpinChange = new StringBuilder();
			requestMessageBuilderMpinChange.append(data.pspId);
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.pspRefNo);//PSP REFERENCE NO
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.accountId);///ACCOUNT ID
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.deviceId);//DEVICE ID
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.mobileNo);//MOBILE NO
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.simId);//SIM ID
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.geoLocation);//GEOCODE
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.address);//LOCATION
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.ipAddress);//IP ADDRESS
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.osVersion);//OS
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.deviceType);//DEVICE TYPE
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.packageName);//APP ID
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.merchantId);//MERCHANT ID
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.add1);//OPTIONAL PARAMETER1
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.add2);//OPTIONAL PARAMETER2
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.add3);//OPTIONAL PARAMETER3
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.add4);//OPTIONAL PARAMETER4
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.add5);//OPTIONAL PARAMETER5
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.add6);//OPTIONAL PARAMETER6
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.add7);//OPTIONAL PARAMETER7
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.add8);//OPTIONAL PARAMETER8
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.add9);//OPTIONAL PARAMETER9
			requestMessageBuilderMpinChange.append("|");
			requestMessageBuilderMpinChange.append(data.add10);//OPTIONAL PARAMETER10

			// Encryption sits outside the try, so an exception here escapes doInBackground instead
			// of becoming "".
			String encData = AesHexCipher.encryptToHex(requestMessageBuilderMpinChange.toString(), data.encKey);



			try {
				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("requestMsg", encData);
				jsonRequest.put("pspId", data.pspId);
				String sendData = jsonRequest.toString();
				HttpClient2 client = new HttpClient2();
				// The reply is trimmed, then decrypted with the same encKey, before onPostExecute
				// parses it.
				respFormBank = client.post(UpiUtils.changeMpinInitiateUrl, "POST", sendData).trim();
				respFormBank = AesHexCipher.decryptFromHex(respFormBank, data.encKey);

			}  catch (Exception e) {
				e.printStackTrace();
				// Any failure while posting or decrypting becomes "", which onPostExecute cannot
				// index and so reports with the retry dialog.
				respFormBank = "";
			}

			return respFormBank;

		}

	}

}
