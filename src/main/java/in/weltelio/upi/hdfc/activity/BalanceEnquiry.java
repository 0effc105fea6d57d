/*
 * Runs a balance request from a transparent activity. onCreate packs intent extras and device data
 * into one RequestParams, and BalanceTask posts it off the main thread while a ProgressFragment is
 * shown. sendRequest joins the fields with pipes, encrypts them with the caller's encKey, wraps
 * them in JSON and decrypts the reply. onPostExecute then either returns a status to the caller
 * through setResult and finish, or, on status S, passes the reply to NPCILib and leaves the
 * activity open. The static resumeFlag together with NPCILib.active lets a later onResume finish
 * the activity with a cancel status.
 */
package in.weltelio.upi.hdfc.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import in.weltelio.upi.hdfc.ProgressFragment;
import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AesHexCipher;
import in.weltelio.upi.hdfc.utils.HttpClient2;
import in.weltelio.upi.hdfc.utils.NPCILib;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.UpiUtils;

import org.json.JSONObject;

public  class BalanceEnquiry extends AppCompatActivity {
	String pspId;
	String encKey;
	String refreshFlag;
	/**
	 * Static, so every BalanceEnquiry instance shares it. onCreate sets "1", and the first
	 * onResume flips it to "0", so only resumes after that can reach the cancel path.
	 */
	public  static  String resumeFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.acitivity_sdk_transparent);
		// FLAG_NOT_TOUCH_MODAL lets touches outside this window pass to the windows behind it.
		// FLAG_WATCH_OUTSIDE_TOUCH still delivers an ACTION_OUTSIDE event for those touches.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		RequestParams requestParams = new RequestParams();
		// The activity must be started with extras, or the getString calls below throw on a null
		// bundle.
		Bundle bundle = getIntent().getExtras();

		resumeFlag="1";

		// Kept in fields because onPostExecute copies encKey, pspId and refreshFlag into the
		// RequestParams handed to NPCILib.
		encKey = UpiUtils.nullToEmpty(bundle.getString("enckey"));
		pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
		refreshFlag = UpiUtils.nullToEmpty(bundle.getString("refreshFlag"));
		pspId = bundle.getString("pspId");

		requestParams.pspRefNo = UpiUtils.nullToEmpty(bundle.getString("pspRefNo"));
		requestParams.pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
		requestParams.accountId = UpiUtils.nullToEmpty(bundle.getString("accId"));
		requestParams.encKey = UpiUtils.nullToEmpty(bundle.getString("enckey"));
		requestParams.mobileNo = UpiUtils.nullToEmpty(bundle.getString("mobileNo"));
		requestParams.deviceId = UpiUtils.getDeviceIdOrFallback(this, bundle.getString("deviceId"));
		requestParams.simId = UpiUtils.getSimSerialOrFallback(this, bundle.getString("simId"));

		// Location, device type, OS version and merchant id come from shared AppConstants values
		// rather than from the intent.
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

		// add9 and add10 go through orNa, while add1 to add8 go through nullToEmpty.
		requestParams.add9 = UpiUtils.orNa(bundle.getString("add9"));
		requestParams.add10 = UpiUtils.orNa(bundle.getString("add10"));

		// With no connection no task starts and only the UpiUtils dialog is shown, so no result is
		// set.
		if (UpiUtils.isNetworkConnected(this)) {
			BalanceTask balTask = new BalanceTask();
			balTask.execute(requestParams);
		}
		else
			UpiUtils.showNoNetworkDialog(this,"Error");

	}

	/**
	 * Runs on the background thread and reads only uri[0]. It builds 23 pipe-separated fields in a
	 * fixed order: pspId, pspRefNo, accountId, device and location data, packageName, merchantId,
	 * then add1 to add10. Each field's position is the message format, so inserting or moving one
	 * shifts every later field.
	 */
	private static String sendRequest(RequestParams... uri) {
		AesHexCipher aesAlg = new AesHexCipher();
		String respFormBank="";

		RequestParams data = uri[0];
		StringBuilder requestMessageBuilderAccBal = new StringBuilder();
		requestMessageBuilderAccBal.append(data.pspId);
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.pspRefNo);//PSP REFERENCE NO
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.accountId);///ACCOUNT ID
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.deviceId);//DEVICE ID
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.mobileNo);//MOBILE NO
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.simId);//SIM ID
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.geoLocation);//GEOCODE
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.address);//LOCATION
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.ipAddress);//IP ADDRESS
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.osVersion);//OS
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.deviceType);//DEVICE TYPE
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.packageName);//APP ID
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.merchantId);//MERCHANT ID
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.add1);//OPTIONAL PARAMETER1
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.add2);//OPTIONAL PARAMETER2
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.add3);//OPTIONAL PARAMETER3
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.add4);//OPTIONAL PARAMETER4
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.add5);//OPTIONAL PARAMETER5
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.add6);//OPTIONAL PARAMETER6
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.add7);//OPTIONAL PARAMETER7
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.add8);//OPTIONAL PARAMETER8
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.add9);//OPTIONAL PARAMETER9
		requestMessageBuilderAccBal.append("|");
		requestMessageBuilderAccBal.append(data.add10);//OPTIONAL PARAMETER10

		// Encryption sits outside the try, so an exception from encryptToHex leaves doInBackground
		// instead of turning into an empty reply.
		String encData = AesHexCipher.encryptToHex(requestMessageBuilderAccBal.toString(), data.encKey);
		try {
			JSONObject jsonRequest = new JSONObject();
			// The body carries the hex ciphertext, plus pspId unencrypted.
			jsonRequest.put("requestMsg", encData);
			jsonRequest.put("pspId", data.pspId);
			String sendData = jsonRequest.toString();

			HttpClient2 client = new HttpClient2();
			// The reply is trimmed, then decrypted with the same encKey, and that plain text is
			// what onPostExecute parses.
			respFormBank = client.post(UpiUtils.accBalInitiateUrl, "POST", sendData).trim();
			respFormBank = AesHexCipher.decryptFromHex(respFormBank, data.encKey);

		}  catch (Exception e) {
			e.printStackTrace();
			// Any failure in building, posting or decrypting yields "". For example, "".split
			// gives one entry, so resultData[12] throws and onPostExecute shows the retry dialog.
			respFormBank = "";
		}

		return respFormBank;

	}

	@Override
	protected void onResume() {
		// The first resume after onCreate only clears the flag. A later resume while
		// NPCILib.active is true clears NPCILib.active, so the cancel fires once, and returns
		// status MC07.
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
				// Sent as RESULT_OK, so a caller must read the status extra to tell a cancel apart
				// from a finished enquiry.
				setResult(RESULT_OK, resultIntent);
				finish();
				// Passing 0 for both animations closes the activity with no transition.
				overridePendingTransition(0, 0);
			}
		}
		super.onResume();
	}

	/**
	 * A non-static inner class, so its callbacks can reach the activity's fragment manager,
	 * fields, setResult and finish.
	 */
	public final  class BalanceTask extends AsyncTask<RequestParams, Void,String> {

		@Override
		protected String doInBackground(RequestParams... uri) {

			return sendRequest(uri);


		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Puts a ProgressFragment into progress_fragment_main. commitAllowingStateLoss avoids
			// the exception a plain commit throws once the activity state has been saved.
			FragmentManager mFM = getSupportFragmentManager();
			ProgressFragment mLoadingFragment = new ProgressFragment();
			mLoadingFragment.message = "Please wait...";
			mFM.beginTransaction()
					.replace(R.id.progress_fragment_main, mLoadingFragment)
					.commitAllowingStateLoss();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Bundle args;
			Intent resultIntent;

			try {
				// The decrypted reply is compared with MC06 ignoring case, and a match returns
				// status T with TIMEOUT ERROR.
				if (result.equalsIgnoreCase("MC06")){
					resultIntent = new Intent();
					args  = new Bundle();

					args.putString("status", "T");
					args.putString("statusDesc", "TIMEOUT ERROR");
					resultIntent.putExtras(args);
					setResult(RESULT_OK, resultIntent);
					finish();

				}else {

					// split without a limit drops trailing empty fields. Reading the status needs
					// at least 13 entries, and the S branch needs 14; a shorter array throws into
					// the catch below.
					String[] resultData = result.split("\\|");

					String status = resultData[12];
					// Status S passes reply indexes 0 to 13, with this activity's pspId, encKey
					// and refreshFlag, to NPCILib; the activity is not finished here.
					if(status.equalsIgnoreCase("S")){
						RequestParams params = new RequestParams();
						params.pspRefNo = resultData[0];
						params.pspId = pspId;
						params.responseField1=resultData[1];
						params.virtualAddress=resultData[2];
						params.responseCode=resultData[3];
						params.responseDesc=resultData[4];
						params.txnNote=resultData[5];
						params.mobileNo=resultData[6];
						params.deviceId=resultData[7];
						params.responseField8=resultData[8];
						params.responseField9=resultData[9];
						params.responseField10=resultData[10];
						params.responseField11=resultData[11];
						params.status=resultData[12];
						params.responseField13=resultData[13];
						params.encKey=encKey;
						params.refreshFlag=refreshFlag;


						NPCILib _library = new NPCILib(BalanceEnquiry.this,
								"mpin", "balenq", params);
					}else {
						resultIntent = new Intent();
						args = new Bundle();
						// Any other status goes back with pspRefNo from index 0, txnNote from
						// index 5, and the status value as both status and statusDesc.
						args.putString("pspRefNo", resultData[0]);
						args.putString("status", status);
						args.putString("statusDesc", status);
						args.putString("txnNote", resultData[5]);
						resultIntent.putExtras(args);
						setResult(RESULT_OK, resultIntent);
						finish();
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}


				}


			} catch (Exception e) {

				e.printStackTrace();
				// Parse or index failures show a retry message through UpiUtils instead of setting
				// a result here.
				UpiUtils.showDialogAndMaybeFinish(BalanceEnquiry.this, "Please Try after sometime", "", true);

			}

		}


	}


}
