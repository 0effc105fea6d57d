package in.lantalor.weltelio.views.upi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.core.SessionManager;
import in.weltelio.R;
import in.weltelio.upi.hdfc.activity.ChangeMpin;
import in.weltelio.upi.hdfc.activity.CheckDevicePSP;
import in.weltelio.upi.hdfc.activity.CheckVirtualAddress;
import in.weltelio.upi.hdfc.activity.Deregister;
import in.weltelio.upi.hdfc.activity.GetListAccount;
import in.weltelio.upi.hdfc.activity.RegistrationAccountList;
import in.weltelio.upi.hdfc.activity.SecurityQuestion;
import in.weltelio.upi.hdfc.activity.SetMpin;
import in.weltelio.upi.hdfc.activity.SubmitAccount;
import in.weltelio.upi.hdfc.activity.SubmitRegisterAccount;
import in.weltelio.upi.hdfc.activity.UpdateAccount;
import in.weltelio.upi.hdfc.activity.UpdateProfile;
import in.weltelio.upi.hdfc.utils.AppConstants;
import in.weltelio.upi.hdfc.utils.PspRequestBuilder;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

import java.security.SecureRandom;

/**
 * HDFC counterpart of UpiActivityLauncher: builds the request bundles for the HDFC SDK screens and
 * starts them for result; the request codes are the ones HdfcRegistrationActivity and
 * MultipleAccountActivity handle. Starts that go through provider() (here and elsewhere in the
 * app) open IndusInd's screen instead, with its PSP id and key, when the user's UPI id is with
 * IndusInd. The few checks that answer through a callback call the PSP directly, as the SDK
 * screens do.
 */
public class UpiLauncher {

    private static UpiLauncher _instance;
    private Context context;

    private UpiLauncher() {
    }

    /** The last caller's context receives the results, as with UpiActivityLauncher. */
    public static UpiLauncher getInstance(Context context) {
        if (_instance == null)
            _instance = new UpiLauncher();
        _instance.context = context;
        return _instance;
    }

    public static String generateRequestRef() {
        return "WEL" + System.currentTimeMillis() + new SecureRandom().nextInt(1000);
    }

    /** pspId, key, reference, the device and SIM as the app sees them, and add1..add10. */
    private Bundle request(String pspRefNo) {
        SessionManager prefs = SessionManager.getInstance(context);
        DeviceIdentity device = new DeviceIdentity().load(context);
        Bundle bundle = new Bundle();
        bundle.putString("pspId", context.getString(R.string.hdfc_psp_id));
        bundle.putString("enckey", context.getString(R.string.hdfc_enc_key));
        bundle.putString("pspRefNo", pspRefNo);
        bundle.putString("mobileNo", "91" + prefs.getString("pQbybbQ7ss"));
        bundle.putString("deviceId", device.getDeviceId());
        bundle.putString("simId", device.getIccId());
        bundle.putString("gcmId", prefs.getString("WELTELIO_GCM_REG_ID"));
        bundle.putString("name", prefs.getString("UqlhZ6zMFv"));
        bundle.putString("refreshFlag", prefs.getString("26#%GHJ^&83^&4"));
        for (int i = 1; i <= 8; i++)
            bundle.putString("add" + i, "");
        bundle.putString("add9", "NA");
        bundle.putString("add10", "NA");
        return bundle;
    }

    /** IndusInd's screen, with its PSP id and key, when the user's UPI id is with IndusInd (the provider saved at registration); else HDFC's. */
    public static Class<? extends Activity> provider(Context context, Bundle bundle, Class<? extends Activity> hdfc, Class<? extends Activity> indus) {
        if (!"indusind".equals(SessionManager.getInstance(context).getString("546378whfhw!"))) return hdfc;
        bundle.putString("pspId", context.getString(R.string.indus_psp_id));
        bundle.putString("enckey", context.getString(R.string.indus_enc_key));
        return indus;
    }

    private void start(Class<? extends Activity> screen, Bundle bundle, int requestCode) {
        Intent intent = new Intent(context, screen);
        intent.putExtras(bundle);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /** A handle typed without its bank part gets the HDFC one. */
    private static String vpa(String address) {
        return address == null || address.contains("@") ? address : address + "@hdfcbank";
    }

    public void startDeviceCheck() {
        start(CheckDevicePSP.class, request(generateRequestRef()), 107);
    }

    /** Polls the device binding after the SMS was sent; the reply comes back as a device check. */
    public void checkDeviceId() {
        startDeviceCheck();
    }

    public void startSecurityQuestion(boolean fromResultIntent) {
        start(SecurityQuestion.class, request(generateRequestRef()), fromResultIntent ? 119 : 105);
    }

    public void startRegisterVpa(String virtualAddress, String type) {
        Bundle bundle = request(generateRequestRef());
        bundle.putString("virtualAddress", vpa(virtualAddress));
        bundle.putString("vAReqtype", type);
        start(CheckVirtualAddress.class, bundle, 101);
    }

    public void startFetchAccounts(UpiAccount info, String requestId) {
        Bundle bundle = request(requestId);
        bundle.putString("virtualAddress", vpa(info.virtualAddress));
        bundle.putString("bankCode", info.bankCode);
        bundle.putString("secQuestionId", info.securityQuestion);
        bundle.putString("secAnswer", info.securityAnswer);
        start(RegistrationAccountList.class, bundle, 103);
    }

    public void startSubmitRegisterAccount(UpiAccount info, String requestId) {
        Bundle bundle = request(generateRequestRef());
        bundle.putString("virtualAddress", vpa(info.virtualAddress));
        bundle.putString("regRefId", requestId);
        bundle.putString("accId", info.accountId);
        bundle.putString("secQuestionId", info.securityQuestion);
        bundle.putString("secAnswer", info.securityAnswer);
        start(provider(context, bundle, SubmitRegisterAccount.class, com.pritafen.indussdk.activity.SubmitRegisterAccount.class), bundle, 108);
    }

    public void startGetListAccount(UpiAccount info) {
        Bundle bundle = request(generateRequestRef());
        bundle.putString("accReqType", "A");
        bundle.putString("virtualAddress", info.virtualAddress);
        start(GetListAccount.class, bundle, 116);
    }

    /** The customer's accounts at the chosen bank, to link one more to the VPA (117). */
    public void startAccountListByBank(String requestId, UpiAccount info) {
        Bundle bundle = request(requestId);
        bundle.putString("virtualAddress", info.virtualAddress);
        bundle.putString("bankCode", info.bankCode);
        bundle.putString("requestType", "A");
        start(RegistrationAccountList.class, bundle, 117);
    }

    public void startLinkAccount(UpiAccount info, String requestId) {
        Bundle bundle = request(generateRequestRef());
        bundle.putString("virtualAddress", info.virtualAddress);
        bundle.putString("regReqId", requestId);
        bundle.putString("accId", info.accountId);
        start(SubmitAccount.class, bundle, 118);
    }

    public void startDeviceRegistration(String requestId, String updateType, String questionId, String answer, UpiAccount info) {
        Bundle bundle = request(requestId);
        bundle.putString("virtualAddress", info.virtualAddress);
        bundle.putString("updateType", updateType);
        bundle.putString("secretQuesId", questionId);
        bundle.putString("secretAns", answer);
        start(UpdateProfile.class, bundle, 120);
    }

    public void startSetMpin(String lastSixDigits, String expiry, String accountId) {
        Bundle bundle = request(generateRequestRef());
        bundle.putString("lastSixDigitNo", lastSixDigits);
        bundle.putString("expDate", expiry);
        bundle.putString("accId", accountId);
        start(SetMpin.class, bundle, 115);
    }

    public void startDeregister(String questionId, String answer) {
        Bundle bundle = request(generateRequestRef());
        bundle.putString("secretQuesId", questionId);
        bundle.putString("secretAns", answer);
        start(Deregister.class, bundle, 123);
    }

    /** Makes the account the VPA's default (113). */
    public void startUpdateAccount(BankAccount account) {
        updateAccount(account, "D", 113);
    }

    /** Unlinks the account from the VPA (114). */
    public void startRemoveAccount(BankAccount account) {
        updateAccount(account, "R", 114);
    }

    private void updateAccount(BankAccount account, String type, int requestCode) {
        Bundle bundle = request(generateRequestRef());
        bundle.putString("virtualAddress", account.getVirtualAddress());
        bundle.putString("accId", account.getVpaAccountId());
        bundle.putString("reqType", type);
        start(provider(context, bundle, UpdateAccount.class, com.pritafen.indussdk.activity.UpdateAccount.class), bundle, requestCode);
    }

    /** The server's transaction uuid is the reference, so the result can be saved against it. */
    public void startChangeMpin(String vpaAccountId, String transactionUuid) {
        Bundle bundle = request(transactionUuid);
        bundle.putString("accId", vpaAccountId);
        start(provider(context, bundle, ChangeMpin.class, com.pritafen.indussdk.activity.ChangeMpin.class), bundle, 111);
    }

    /** Device bound again: the customer's accounts go to the host's handleResponse. */
    public void continueRegistration() {
        fetchAccountListWithCallback(new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                ((UpiCallback) context).handleResponse(result);
            }
        });
    }

    /** The accounts held under the bound mobile number: "ref|accounts JSON|status|...". */
    public void fetchAccountListWithCallback(ResultCallback<String> callback) {
        Bundle bundle = request(generateRequestRef());
        bundle.putString("bankCode", "");
        post(bundle, false, callback);
    }

    /** "ref|address|holder name|status|..."; status "VE" means free ("R") or existing ("T"). */
    public void checkVpaWithCallback(String virtualAddress, String type, ResultCallback<String> callback) {
        Bundle bundle = request(generateRequestRef());
        bundle.putString("virtualAddress", vpa(virtualAddress));
        bundle.putString("vAReqtype", type);
        post(bundle, true, callback);
    }

    private void post(Bundle b, final boolean vpaCheck, final ResultCallback<String> callback) {
        final RequestParams params = new RequestParams();
        params.pspId = b.getString("pspId");
        params.encKey = b.getString("enckey");
        params.pspRefNo = b.getString("pspRefNo");
        params.mobileNo = b.getString("mobileNo");
        params.name = UpiUtils.nullToEmpty(b.getString("name"));
        params.virtualAddress = UpiUtils.nullToEmpty(b.getString("virtualAddress"));
        params.vaReqType = UpiUtils.nullToEmpty(b.getString("vAReqtype"));
        params.bankCode = UpiUtils.nullToEmpty(b.getString("bankCode"));
        params.accountProviderId = "";
        params.secretQuesId = "";
        params.secretAns = "";
        params.deviceId = UpiUtils.getDeviceIdOrFallback(context, b.getString("deviceId"));
        params.simId = UpiUtils.getSimSerialOrFallback(context, b.getString("simId"));
        params.osVersion = AppConstants.osVersion;
        params.address = AppConstants.address;
        params.geoLocation = AppConstants.geoLocation;
        params.ipAddress = UpiUtils.getIpAddress2(context);
        params.deviceType = AppConstants.deviceType;
        params.packageName = context.getPackageName();
        params.merchantId = AppConstants.merchantId;
        params.add1 = params.add2 = params.add3 = params.add4 = params.add5 = params.add6 = params.add7 = params.add8 = "";
        params.add9 = params.add10 = "NA";
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return vpaCheck ? PspRequestBuilder.buildCredentialRequest(params) : PspRequestBuilder.buildRegisterRequest(params);
            }

            @Override
            protected void onPostExecute(String result) {
                callback.onResult(result == null ? "" : result);
            }
        }.execute();
    }
}
