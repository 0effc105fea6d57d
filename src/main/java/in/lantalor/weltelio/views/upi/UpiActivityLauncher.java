/*
 * Builds request bundles for the payment SDK's registration, account, PIN, profile and
 * deregistration screens, and starts each screen with startActivityForResult under its own request
 * code so the calling Activity can tell the replies apart in onActivityResult. Three methods skip
 * the SDK screens and work on a background AsyncTask instead. sendStatusRequest and
 * requestDeviceStatus join fields with pipes, encrypt the string with the configured key, post it
 * as JSON, then decrypt the reply. validateAccount hands a PaymentRequest to
 * PaymentRequestBuilder.postPrimaryRequest. Every method reads the one shared context field, which
 * getInstance replaces on each call; launchers cast it to Activity and the first two network
 * methods also cast it to UpiCallback.
 */
package in.lantalor.weltelio.views.upi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.pritafen.indussdk.activity.CheckDevicePSP;
import com.pritafen.indussdk.activity.Deregister;
import com.pritafen.indussdk.activity.GetAccountList;
import com.pritafen.indussdk.activity.GetListAccount;
import com.pritafen.indussdk.activity.RegistrationAccountList;
import com.pritafen.indussdk.activity.SecurityQuestion;
import com.pritafen.indussdk.activity.SendSMS;
import com.pritafen.indussdk.activity.SetMpin;
import com.pritafen.indussdk.activity.SubmitAccount;
import com.pritafen.indussdk.activity.SubmitRegisterAccount;
import com.pritafen.indussdk.activity.UpdateProfile;
import com.pritafen.indussdk.utils.ApiClient;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.CryptoHelper;
import com.pritafen.indussdk.utils.PaymentRequest;
import com.pritafen.indussdk.utils.PaymentRequestBuilder;

import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.views.core.SessionManager;

import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * One instance serves the process because the constructor is private; callers reach it only
 * through getInstance, and it carries no request state between calls, so the launch methods do not
 * depend on each other's order.
 */
public class UpiActivityLauncher {

    /**
     * Created lazily by the first getInstance call and reused by every later one.
     */
    private static UpiActivityLauncher _instance;
    /**
     * Context from the latest getInstance call; passing an application context, or an activity
     * that does not implement UpiCallback, fails with a ClassCastException at the first cast that
     * needs it.
     */
    private Context context;

    private UpiActivityLauncher() {
    }

    /**
     * Always overwrites the shared context, so a reference obtained earlier starts using the newer
     * caller's context as soon as anyone calls getInstance again.
     */
    public static UpiActivityLauncher getInstance(Context context) {
        if (_instance == null)
            _instance = new UpiActivityLauncher();

        _instance.context = context;

        return _instance;
    }

    /**
     * Starts the SDK device check screen under request code 107, sending the GCM registration id
     * kept in SessionManager along with the PSP id and key from string resources.
     */
    public void launchDeviceCheck() {
        Bundle bundle = new Bundle();
        bundle.putString("pspId", context.getString(in.weltelio.R.string.indus_psp_id));
        // nextInt(999999) yields 0 to 999998 and the empty-string concatenation writes it without
        // padding, e.g. 4821 becomes "4821", so the reference can be one to six digits.
        bundle.putString("pspRefNo", "" + new SecureRandom().nextInt(999999));
        bundle.putString("enckey", context.getString(in.weltelio.R.string.indus_enc_key));
        bundle.putString("gcmId", SessionManager.getInstance(context).getString("WELTELIO_GCM_REG_ID"));

        // The SDK takes ten extra slots; most launchers here send add1 to add8 empty and add9 and
        // add10 as "NA".
        bundle.putString("add1", "");
        bundle.putString("add2", "");
        bundle.putString("add3", "");
        bundle.putString("add4", "");
        bundle.putString("add5", "");
        bundle.putString("add6", "");
        bundle.putString("add7", "");
        bundle.putString("add8", "");
        bundle.putString("add9", "NA");
        bundle.putString("add10", "NA");

        // Logs only the bundle's key names, not their values.
        Log.d("@RequestBundle", bundle.keySet().toString());

        // The explicit class Intent targets the SDK activity directly, so that activity must be
        // declared in the merged manifest for the start to succeed.
        Intent checkDeviceIntent = new Intent(context, CheckDevicePSP.class);
        checkDeviceIntent.putExtras(bundle);

        // start checkdevice activity
        ((Activity)context).startActivityForResult(checkDeviceIntent, 107);
    }

    /**
     * Sends the gateway number, content and key held in registrationInfo, and unlike the other
     * launchers sends no reference, encryption key or extra slots; fromResultIntent only chooses
     * the request code, 121 when false and 122 when true.
     */
    public void launchSendSms(UpiAccount registrationInfo, boolean fromResultIntent) {
        Bundle bundle = new Bundle();
        bundle.putString("pspId", context.getString(in.weltelio.R.string.indus_psp_id));
        bundle.putString("smsGateWayNo", registrationInfo.smsGatewayNo);
        bundle.putString("smsContent", registrationInfo.smsContent);
        bundle.putString("smsEncKey", registrationInfo.smsEncKey);

        Intent sendSMSIntent = new Intent(context, SendSMS.class);
        sendSMSIntent.putExtras(bundle);

        // start sendsms activity
        if (!fromResultIntent)
            ((Activity)context).startActivityForResult(sendSMSIntent, 121);
        else
            ((Activity)context).startActivityForResult(sendSMSIntent, 122);
    }

    /**
     * Opens the security question screen; the flag picks request code 105 when false and 119 when
     * true, so the result handler can route the answer back to the path that asked.
     */
    public void launchSecurityQuestion(boolean fromResultIntent) {
        Bundle bundle = new Bundle();
        bundle.putString("pspId", context.getString(in.weltelio.R.string.indus_psp_id));
        bundle.putString("pspRefNo", "" + new SecureRandom().nextInt(999999));
        bundle.putString("enckey", context.getString(in.weltelio.R.string.indus_enc_key));

        bundle.putString("add1", "");
        bundle.putString("add2", "");
        bundle.putString("add3", "");
        bundle.putString("add4", "");
        bundle.putString("add5", "");
        bundle.putString("add6", "");
        bundle.putString("add7", "");
        bundle.putString("add8", "");
        bundle.putString("add9", "NA");
        bundle.putString("add10", "NA");

        Log.d("@RequestBundle", bundle.keySet().toString());

        Intent securityQuestionIntent = new Intent(context, SecurityQuestion.class);
        securityQuestionIntent.putExtras(bundle);

        // start security question activity
        if (!fromResultIntent)
            ((Activity)context).startActivityForResult(securityQuestionIntent, 105);
        else
            ((Activity)context).startActivityForResult(securityQuestionIntent, 119);
    }

    /**
     * Starts the registration account list under code 103 for the given bank code.
     */
    public void launchRegistrationAccountList(String virtualAddress, String bankCode) {
        Bundle bundle = new Bundle();
        bundle.putString("pspId", context.getString(in.weltelio.R.string.indus_psp_id));
        bundle.putString("pspRefNo", "" + new SecureRandom().nextInt(999999));
        bundle.putString("enckey", context.getString(in.weltelio.R.string.indus_enc_key));
        // The fixed suffix is appended here, so virtualAddress must hold only the user part; a
        // full address would end up with the suffix twice.
        bundle.putString("virtualAddress", virtualAddress + "@indusind");
        bundle.putString("bankCode", bankCode);

        bundle.putString("add1", "");
        bundle.putString("add2", "");
        bundle.putString("add3", "");
        bundle.putString("add4", "");
        bundle.putString("add5", "");
        bundle.putString("add6", "");
        bundle.putString("add7", "");
        bundle.putString("add8", "");
        bundle.putString("add9", "NA");
        bundle.putString("add10", "NA");

        Log.d("@RequestBundle", bundle.keySet().toString());

        Intent registrationAcountListIntent = new Intent(context, RegistrationAccountList.class);
        registrationAcountListIntent.putExtras(bundle);

        // start registration accountlist
        ((Activity)context).startActivityForResult(registrationAcountListIntent, 103);
    }

    /**
     * Submits the selected account for registration under code 108, combining registrationInfo's
     * handle, account id and security question and answer with the given regRefId and the two
     * SessionManager values.
     */
    public void launchSubmitRegisterAccount(UpiAccount registrationInfo, String regRefId) {
        Bundle bundle = new Bundle();

        bundle.putString("pspId", context.getString(in.weltelio.R.string.indus_psp_id));
        // This reference is drawn below 9999999, so it can reach seven digits, one more than the
        // launchers above.
        bundle.putString("pspRefNo", "" + new SecureRandom().nextInt(9999999));
        // Same suffix rule as launchRegistrationAccountList: registrationInfo.virtualAddress must
        // be the bare user part.
        bundle.putString("virtualAddress", registrationInfo.virtualAddress + "@indusind");
        bundle.putString("regRefId", regRefId);
        bundle.putString("accId", registrationInfo.accountId);
        bundle.putString("enckey", context.getString(in.weltelio.R.string.indus_enc_key));

        bundle.putString("secQuestionId", registrationInfo.securityQuestion);
        bundle.putString("secAnswer", registrationInfo.securityAnswer);
        bundle.putString("gcmId", SessionManager.getInstance(context).getString("WELTELIO_GCM_REG_ID"));
        bundle.putString("name", SessionManager.getInstance(context).getString("UqlhZ6zMFv"));

        bundle.putString("add1", "");
        bundle.putString("add2", "");
        bundle.putString("add3", "");
        bundle.putString("add4", "");
        bundle.putString("add5", "");
        bundle.putString("add6", "");
        bundle.putString("add7", "");
        bundle.putString("add8", "");
        bundle.putString("add9", "NA");
        bundle.putString("add10", "NA");

        Log.d("@RequesteBundle", bundle.keySet().toString());

        Intent submitRegisterAccount = new Intent(context, SubmitRegisterAccount.class);
        submitRegisterAccount.putExtras(bundle);

        // start submit registration account
        ((Activity)context).startActivityForResult(submitRegisterAccount, 108);
    }

    /**
     * Opens the SDK account listing with accReqType set to "A" under request code 116; it needs no
     * arguments because everything comes from resources.
     */
    public void launchGetListAccount() {
        Bundle bundle = new Bundle();

        bundle.putString("pspId", context.getString(in.weltelio.R.string.indus_psp_id));
        bundle.putString("pspRefNo", "" + new SecureRandom().nextInt(9999999));
        bundle.putString("accReqType", "A");
        bundle.putString("enckey", context.getString(in.weltelio.R.string.indus_enc_key));

        bundle.putString("add1", "");
        bundle.putString("add2", "");
        bundle.putString("add3", "");
        bundle.putString("add4", "");
        bundle.putString("add5", "");
        bundle.putString("add6", "");
        bundle.putString("add7", "");
        bundle.putString("add8", "");
        bundle.putString("add9", "NA");
        bundle.putString("add10", "NA");

        Log.d("@RequestBundle", bundle.keySet().toString());

        Intent getListAccountIntent = new Intent(context, GetListAccount.class);
        getListAccountIntent.putExtras(bundle);

        // start get list account
        ((Activity)context).startActivityForResult(getListAccountIntent, 116);
    }

    /**
     * Unlike the launchers above, this one sends device details from AppUtils and AppConstants,
     * and it places the random number in regRefId instead of pspRefNo; the result returns under
     * code 117.
     */
    public void launchGetAccountList(String bankCode) {
        Bundle bundle = new Bundle();

        bundle.putString("regRefId", "" + new SecureRandom().nextInt(999999));
        bundle.putString("bankCode", bankCode);
        bundle.putString("enckey", context.getString(in.weltelio.R.string.indus_enc_key));
        bundle.putString("deviceID", AppUtils.getSavedSimDeviceId(context));
        bundle.putString("os", AppConstants.osVersion);
        bundle.putString("location", AppConstants.locationName);
        bundle.putString("geocode", AppConstants.location);
        bundle.putString("ip", AppUtils.getLocalIpAddress(context));
        bundle.putString("type", AppConstants.deviceType);
        bundle.putString("app", AppConstants.appName);
        bundle.putString("capability", AppConstants.merchantKey);
        bundle.putString("pspId", context.getString(in.weltelio.R.string.indus_psp_id));

        bundle.putString("add1", "");
        bundle.putString("add2", "");
        bundle.putString("add3", "");
        bundle.putString("add4", "");
        bundle.putString("add5", "");
        bundle.putString("add6", "");
        bundle.putString("add7", "");
        bundle.putString("add8", "");
        bundle.putString("add9", "NA");
        bundle.putString("add10", "NA");

        Log.d("@RequestBundle", bundle.keySet().toString());

        Intent getAccountListIntent = new Intent(context, GetAccountList.class);
        getAccountListIntent.putExtras(bundle);

        // start get account list
        ((Activity)context).startActivityForResult(getAccountListIntent, 117);
    }

    /**
     * Under code 118, sends registrationInfo.virtualAddress exactly as stored, without the suffix
     * the other registration launchers append, along with regReqId and the same device fields as
     * launchGetAccountList.
     */
    public void launchSubmitAccount(UpiAccount registrationInfo, String regReqId) {
        Bundle bundle = new Bundle();

        bundle.putString("pspRefNo", "" + new SecureRandom().nextInt(999999));
        bundle.putString("virtualAddress", registrationInfo.virtualAddress);
        bundle.putString("regReqId", regReqId);
        // The account id key is spelled "accoountId"; the SDK screen reads the extra by this exact
        // string, so changing the spelling changes what it receives.
        bundle.putString("accoountId", registrationInfo.accountId);
        bundle.putString("enckey", context.getString(in.weltelio.R.string.indus_enc_key));
        bundle.putString("pspId", context.getString(in.weltelio.R.string.indus_psp_id));
        bundle.putString("deviceId", AppUtils.getSavedSimDeviceId(context));
        bundle.putString("geocode", AppConstants.location);
        bundle.putString("location", AppConstants.locationName);
        bundle.putString("ip", AppUtils.getLocalIpAddress(context));
        bundle.putString("type", AppConstants.deviceType);
        bundle.putString("os", AppConstants.osVersion);
        bundle.putString("app", AppConstants.appName);
        bundle.putString("capability", AppConstants.merchantKey);

        bundle.putString("add1", "");
        bundle.putString("add2", "");
        bundle.putString("add3", "");
        bundle.putString("add4", "");
        bundle.putString("add5", "");
        bundle.putString("add6", "");
        bundle.putString("add7", "");
        bundle.putString("add8", "");
        bundle.putString("add9", "NA");
        bundle.putString("add10", "NA");

        Log.d("@RequestBundle", bundle.keySet().toString());

        Intent submitAccountIntent = new Intent(context, SubmitAccount.class);
        submitAccountIntent.putExtras(bundle);

        // start submit account
        ((Activity)context).startActivityForResult(submitAccountIntent, 118);

    }

    /**
     * Starts PIN setup for accId under code 115; cardLastSix and expDate are passed through
     * unchecked, so their format is whatever the caller supplies.
     */
    public void launchSetMpin(String cardLastSix, String expDate, String accId) {
        Bundle bundle = new Bundle();

        bundle.putString("pspId", context.getString(in.weltelio.R.string.indus_psp_id));
        bundle.putString("pspRefNo", "" + new SecureRandom().nextInt(9999999));
        bundle.putString("lastSixDigitNo", cardLastSix);
        bundle.putString("expDate", expDate);
        bundle.putString("accId", accId);
        bundle.putString("enckey", context.getString(in.weltelio.R.string.indus_enc_key));

        bundle.putString("add1", "");
        bundle.putString("add2", "");
        bundle.putString("add3", "");
        bundle.putString("add4", "");
        bundle.putString("add5", "");
        bundle.putString("add6", "");
        bundle.putString("add7", "");
        bundle.putString("add8", "");
        bundle.putString("add9", "NA");
        bundle.putString("add10", "NA");

        Log.d("@RequestBundle", bundle.keySet().toString());

        Intent setMpinIntent = new Intent(context, SetMpin.class);
        setMpinIntent.putExtras(bundle);

        // start set mpin
        ((Activity)context).startActivityForResult(setMpinIntent, 115);
    }

    /**
     * Sends a profile change of the given updateType under code 120; virtualAddress always travels
     * under the mobileNo key, trimmed only in the "M" case.
     */
    public void launchUpdateProfile(String updateType, String secQuestionId, String secAnswer, String virtualAddress) {
        Bundle bundle = new Bundle();

        bundle.putString("pspId", context.getString(in.weltelio.R.string.indus_psp_id));
        bundle.putString("pspRefNo", "" + new SecureRandom().nextInt(9999999));
        // The type match ignores case, so "m" also trims: "123456789012" becomes "3456789012",
        // while an 11-character value passes through whole; a null virtualAddress with type "M"
        // throws at length().
        if ("M".equalsIgnoreCase(updateType)) {
            // a 12-digit number carries a two-digit prefix that is dropped
            if (virtualAddress.length() == 12)
                bundle.putString("mobileNo", virtualAddress.substring(2));
            else
                bundle.putString("mobileNo", virtualAddress);
        }
        else {
            bundle.putString("mobileNo", virtualAddress);
        }
        bundle.putString("updateType", updateType);
        bundle.putString("secretAns", secAnswer);
        bundle.putString("secretQuestionId", secQuestionId);
        bundle.putString("enckey", context.getString(in.weltelio.R.string.indus_enc_key));

        bundle.putString("add1", "");
        bundle.putString("add2", "");
        bundle.putString("add3", "");
        bundle.putString("add4", "");
        bundle.putString("add5", "");
        bundle.putString("add6", "");
        bundle.putString("add7", "");
        bundle.putString("add8", "");
        bundle.putString("add9", "NA");
        bundle.putString("add10", "NA");

        Log.d("@RequestBundle", bundle.keySet().toString());

        Intent updateProfileIntent = new Intent(context, UpdateProfile.class);
        updateProfileIntent.putExtras(bundle);

        // start update profile
        ((Activity)context).startActivityForResult(updateProfileIntent, 120);
    }

    /**
     * Starts deregistration under code 123 with only the PSP id, a seven-digit-range reference and
     * the key, and none of the add slots.
     */
    public void launchDeregister() {
        Bundle bundle = new Bundle();

        bundle.putString("pspId", context.getString(in.weltelio.R.string.indus_psp_id));
        bundle.putString("pspRefNo", "" + new SecureRandom().nextInt(9999999));
        bundle.putString("enckey", context.getString(in.weltelio.R.string.indus_enc_key));

        Log.d("@RequestBundle", bundle.keySet().toString());

        Intent deregisterIntent = new Intent(context, Deregister.class);
        deregisterIntent.putExtras(bundle);

        // start deregister
        ((Activity)context).startActivityForResult(deregisterIntent, 123);
    }

    /**
     * Posts a status request on a background thread and gives the decrypted reply to the context's
     * handleResponse on the main thread; the reply string is passed as is, and it is empty on any
     * failure.
     */
    public void sendStatusRequest() {
        // The raw AsyncTask runs with an empty array, so the requests parameter below is never
        // read and all inputs come from the context.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return fetchStatusResponse((PaymentRequest[]) objects);
            }

            @Override
            protected void onPostExecute(Object s) {
                onStatusReceived((String)s);
            }

            // Builds the PSP id, the reference and ten "NA" fields joined by pipes, e.g.
            // "pspId|4821|NA|NA|NA|NA|NA|NA|NA|NA|NA|NA", twelve fields in all.
            protected String fetchStatusResponse(PaymentRequest... requests) {
                CryptoHelper cryptoHelper = new CryptoHelper();
                String pspRefNo = "" + new SecureRandom().nextInt(999999);
                StringBuilder builder = new StringBuilder();
                builder.append(context.getString(in.weltelio.R.string.indus_psp_id)).append("|").append(pspRefNo).append("|");
                builder.append("NA").append("|");
                builder.append("NA").append("|");
                builder.append("NA").append("|");
                builder.append("NA").append("|");
                builder.append("NA").append("|");
                builder.append("NA").append("|");
                builder.append("NA").append("|");
                builder.append("NA").append("|");
                builder.append("NA").append("|");
                builder.append("NA");
                Log.d("@RequestBundle", builder.toString());

                String encrptedRequest = cryptoHelper.encrypt(builder.toString(), context.getString(in.weltelio.R.string.indus_enc_key));

                // Starts empty, so a failure while building JSON, sending, trimming a null
                // response or decrypting leaves "" as the result instead of throwing out of
                // doInBackground.
                String decryptedResponse = "";
                try {
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("requestMsg", encrptedRequest);
                    requestJson.put("PSPId", context.getString(in.weltelio.R.string.indus_psp_id));
                    ApiClient apiClient = new ApiClient(context);
                    // sendRequest runs on the AsyncTask worker thread, which is why it can block
                    // on the network here; this request posts to AppUtils.bankListUrl.
                    String response = apiClient.sendRequest(AppUtils.bankListUrl, "POST", requestJson.toString());
                    String encryptedResponse = response.trim();
                    decryptedResponse = cryptoHelper.decrypt(encryptedResponse, context.getString(in.weltelio.R.string.indus_enc_key));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return decryptedResponse;
            }

            // Called from onPostExecute on the main thread; AsyncTask's own onPostExecute does
            // nothing, so the super call adds no behavior before the cast and handleResponse.
            protected void onStatusReceived(String s) {
                super.onPostExecute(s);
                ((UpiCallback)context).handleResponse(s);
            }
        }.execute(new PaymentRequest[0]);

    }

    /**
     * Runs the device check directly against the server instead of through the SDK screen, then
     * reports back through handleResultIntent with the reply fields as Intent extras.
     */
    public void requestDeviceStatus() {
        // Declared final so the anonymous AsyncTask below can read it; that task uses this
        // captured object instead of its execute arguments.
        final PaymentRequest request = new PaymentRequest();
        Bundle bundle = new Bundle();
        bundle.putString("pspId", context.getString(in.weltelio.R.string.indus_psp_id));
        bundle.putString("pspRefNo", "" + new SecureRandom().nextInt(999999));
        bundle.putString("enckey", context.getString(in.weltelio.R.string.indus_enc_key));
        bundle.putString("gcmId", SessionManager.getInstance(context).getString("WELTELIO_GCM_REG_ID"));

        bundle.putString("add1", "");
        bundle.putString("add2", "");
        bundle.putString("add3", "");
        bundle.putString("add4", "");
        bundle.putString("add5", "");
        bundle.putString("add6", "");
        bundle.putString("add7", "");
        bundle.putString("add8", "");
        bundle.putString("add9", "NA");
        bundle.putString("add10", "NA");

        Log.d("@RequestBundle", bundle.keySet().toString());

        // The bundle built above is used only as a staging area; its values are copied into the
        // request here and the bundle itself is not sent anywhere.
        request.setPspId(AppUtils.nullToEmpty(bundle.getString("pspId")));
        request.setEncKey(AppUtils.nullToEmpty(bundle.getString("enckey")));
        request.setPspRefNo(AppUtils.nullToEmpty(bundle.getString("pspRefNo")));
        request.setGcmId(AppUtils.nullToEmpty(bundle.getString("gcmId")));

        request.setAdd1(AppUtils.nullToEmpty(bundle.getString("add1")));
        request.setAdd2(AppUtils.nullToEmpty(bundle.getString("add2")));
        request.setAdd3(AppUtils.nullToEmpty(bundle.getString("add3")));
        request.setAdd4(AppUtils.nullToEmpty(bundle.getString("add4")));
        request.setAdd5(AppUtils.nullToEmpty(bundle.getString("add5")));
        request.setAdd6(AppUtils.nullToEmpty(bundle.getString("add6")));
        request.setAdd7(AppUtils.nullToEmpty(bundle.getString("add7")));
        request.setAdd8(AppUtils.nullToEmpty(bundle.getString("add8")));
        // The two "NA" fields use nullToNa, while the empty fields above use nullToEmpty.
        request.setAdd9(AppUtils.nullToNa(bundle.getString("add9")));
        request.setAdd10(AppUtils.nullToNa(bundle.getString("add10")));

        // Executed with an empty array like sendStatusRequest; fetchDeviceStatus ignores its
        // parameter and reads the captured request.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return fetchDeviceStatus((PaymentRequest[]) objects);
            }

            @Override
            protected void onPostExecute(Object s) {
                onDeviceStatusReceived((String)s);
            }

            // Joins 25 fields by position: PSP id, reference, device id, geocode, location name,
            // IP, device type, OS, app name, merchant key, MAC, Bluetooth address, Android id, SIM
            // ICCID, GCM id, then add1 to add10; inserting or reordering one shifts every later
            // field.
            protected String fetchDeviceStatus(PaymentRequest... requests) {
                CryptoHelper cryptoHelper = new CryptoHelper();
                StringBuilder builder = new StringBuilder();
                // The PSP id comes from resources again here, while the reference is the one
                // stored on the request, so it matches the value in the logged bundle.
                builder.append(context.getString(in.weltelio.R.string.indus_psp_id)).append("|").append(request.getPspRefNo()).append("|");
                builder.append(AppUtils.getSavedSimDeviceId(context)).append("|");
                builder.append(AppConstants.location).append("|");
                builder.append(AppConstants.locationName).append("|");
                builder.append(AppUtils.getLocalIpAddress(context)).append("|");
                builder.append(AppConstants.deviceType).append("|");
                builder.append(AppConstants.osVersion).append("|");
                builder.append(AppConstants.appName).append("|");
                builder.append(AppConstants.merchantKey).append("|");
                builder.append(AppUtils.getMacAddress2(context)).append("|");
                builder.append(AppUtils.getBluetoothAddress(context)).append("|");
                builder.append(AppUtils.getAndroidId(context)).append("|");
                builder.append(AppUtils.getSimIccId(context)).append("|");

                builder.append(request.getGcmId()).append("|");
                builder.append(request.getAdd1()).append("|");
                builder.append(request.getAdd2()).append("|");
                builder.append(request.getAdd3()).append("|");
                builder.append(request.getAdd4()).append("|");
                builder.append(request.getAdd5()).append("|");
                builder.append(request.getAdd6()).append("|");
                builder.append(request.getAdd7()).append("|");
                builder.append(request.getAdd8()).append("|");
                builder.append(request.getAdd9()).append("|");
                builder.append(request.getAdd10());

                // Uses the key stored on the request by request.setEncKey earlier, not the
                // indus_enc_key string the other calls read.
                String encrptedRequest = cryptoHelper.encrypt(builder.toString(), request.getEncKey());

                // Empty unless every step succeeds, which the parser below turns into the
                // empty-bundle result.
                String decryptedResponse = "";
                try {
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("requestMsg", encrptedRequest);
                    requestJson.put("PSPId", request.getPspId());
                    ApiClient apiClient = new ApiClient(context);
                    // Posts to AppUtils.checkDevicePspUrl with the ciphertext under requestMsg and
                    // the PSP id in clear under PSPId, the same envelope sendStatusRequest uses
                    // with a different URL.
                    String response = apiClient.sendRequest(AppUtils.checkDevicePspUrl, "POST", requestJson.toString());
                    String encryptedResponse = response.trim();
                    decryptedResponse = cryptoHelper.decrypt(encryptedResponse, request.getEncKey());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return decryptedResponse;

            }

            // The reply must have at least 20 pipe-separated fields; a shorter, empty or failed
            // reply throws inside the try and the caller receives an intent with an empty bundle.
            protected void onDeviceStatusReceived(String s) {
                super.onPostExecute(s);

                try {
                    // split drops trailing empty fields, so a reply ending in empty values also
                    // falls short of 20 and is treated as a failure.
                    String[] response_elements = s.split("\\|");
                    // Built only after the split succeeds, so a partial bundle is never delivered;
                    // either all twenty fields arrive or the catch sends an empty one.
                    Intent result = new Intent();
                    Bundle bundle = new Bundle();

                    // Positions map one to one: 0 reference, 1 device status, 2 description, 3 SMS
                    // status, 4 SIM status, 5 to 9 mobile, address and SMS gateway details, 10 to
                    // 19 add1 to add10; anything past index 19 is ignored.
                    bundle.putString("pspRefNo", response_elements[0]);
                    bundle.putString("deviceStatus", response_elements[1]);
                    bundle.putString("statusDesc", response_elements[2]);
                    bundle.putString("smsStatus", response_elements[3]);
                    bundle.putString("simStatus", response_elements[4]);
                    bundle.putString("mobileNo", response_elements[5]);
                    bundle.putString("virtualAddress", response_elements[6]);
                    bundle.putString("smsGateWayNo", response_elements[7]);
                    bundle.putString("smsContent", response_elements[8]);
                    bundle.putString("smsEncKey", response_elements[9]);

                    bundle.putString("add1", response_elements[10]);
                    bundle.putString("add2", response_elements[11]);
                    bundle.putString("add3", response_elements[12]);
                    bundle.putString("add4", response_elements[13]);
                    bundle.putString("add5", response_elements[14]);
                    bundle.putString("add6", response_elements[15]);
                    bundle.putString("add7", response_elements[16]);
                    bundle.putString("add8", response_elements[17]);
                    bundle.putString("add9", response_elements[18]);
                    bundle.putString("add10", response_elements[19]);

                    result.putExtras(bundle);

                    ((UpiCallback)context).handleResultIntent(result);

                } catch (Exception e1) {
                    e1.printStackTrace();
                    ((UpiCallback)context).handleResultIntent(new Intent().putExtras(new Bundle()));
                }
            }
        }.execute(new PaymentRequest[0]);

    }

    /**
     * Validates a handle and mobile number on a background thread and reports through the given
     * ResultCallback, not UpiCallback, so the context here needs to be only a Context.
     */
    public void validateAccount(String virtuAdd, String mobileNo, final ResultCallback<String> callback) {

        PaymentRequest request = new PaymentRequest();
        request.setPspId(AppUtils.nullToEmpty(context.getString(in.weltelio.R.string.indus_psp_id)));
        request.setEncKey(AppUtils.nullToEmpty(context.getString(in.weltelio.R.string.indus_enc_key)));
        request.setPspRefNo(AppUtils.nullToEmpty("" + new SecureRandom().nextInt(999999)));
        request.setVirtualAddress(AppUtils.nullToEmpty(virtuAdd));
        request.setMobileNo(AppUtils.nullToEmpty(mobileNo));

        request.setDeviceId(AppUtils.getSavedSimDeviceId(context));
        request.setOs(AppConstants.osVersion);
        request.setLocation(AppConstants.locationName);
        request.setGeoCode(AppConstants.location);
        request.setIp(AppUtils.getLocalIpAddress(context));
        request.setDeviceType(AppConstants.deviceType);
        // Uses this app's package name, whereas launchGetAccountList, launchSubmitAccount and
        // requestDeviceStatus send AppConstants.appName.
        request.setApp(context.getPackageName());
        request.setCapability(AppConstants.merchantKey);

        request.setAdd1(AppUtils.nullToEmpty(""));
        request.setAdd2(AppUtils.nullToEmpty(""));
        request.setAdd3(AppUtils.nullToEmpty(""));
        request.setAdd4(AppUtils.nullToEmpty(""));
        request.setAdd5(AppUtils.nullToEmpty(""));
        request.setAdd6(AppUtils.nullToEmpty(""));
        request.setAdd7(AppUtils.nullToEmpty(""));
        request.setAdd8(AppUtils.nullToEmpty(""));
        request.setAdd9(AppUtils.nullToNa("NA"));
        request.setAdd10(AppUtils.nullToNa("NA"));

        // The only task here that passes its request through execute; requests[0] in
        // fetchValidation is this same object.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return fetchValidation((PaymentRequest[]) objects);
            }

            @Override
            protected void onPostExecute(Object s) {
                onValidationReceived((String)s);
            }

            protected String fetchValidation(PaymentRequest... requests) {
                // All building, sending and decoding of this request happens inside
                // postPrimaryRequest; this task only moves the call off the main thread.
                return PaymentRequestBuilder.postPrimaryRequest(requests[0], context);
            }

            protected void onValidationReceived(String s) {
                super.onPostExecute(s);

                // A non-empty reply goes to onResult; an empty reply goes to onResultCode with
                // code 0.
                if (!s.equals(""))
                    callback.onResult(s);
                else
                    callback.onResultCode(s, 0);
            }
        }.execute(new PaymentRequest[]{request});

    }

}
