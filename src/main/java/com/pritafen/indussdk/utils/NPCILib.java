package com.pritafen.indussdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.npci.upi.security.services.CLServices;

import java.security.SecureRandom;

/**
 * Bridge to NPCI's common library for the PIN flows: binds the library, fetches the list-keys
 * token when the cached one is missing or reset (TokenFetchTask), registers the app, has the
 * library ask for the credentials of credFlow ("mpin", "mpinnmpin", "otpmpin") and hands them to
 * the task that submits them for txnType ("pay", "collect", "balenq", "changempin", "setmpin").
 */
public class NPCILib {
    final Context context;
    final NpciRegistry registry = new NpciRegistry();
    final SharedPreferences.Editor editor;
    final String deviceId;
    final String appId;
    final PaymentRequest txnParams;
    final String txnExtra;
    final DeviceInfo deviceInfo;
    boolean registered;
    boolean clInitResult;
    String accessToken;

    /** The mobile number the credentials are bound to. */
    class DeviceInfo {
        String getMobileNumber() {
            return txnParams.getMobileNo() == null ? deviceId : txnParams.getMobileNo();
        }
    }

    public NPCILib(Activity context, String credFlow, String txnType, PaymentRequest data) {
        this.context = context;
        this.txnParams = data;
        this.txnExtra = credFlow + "|" + txnType;
        this.editor = context.getSharedPreferences("Token", Context.MODE_PRIVATE).edit();
        this.deviceId = AppUtils.getSavedSimDeviceId(context);
        this.appId = context.getPackageName();
        this.deviceInfo = new DeviceInfo();
        CLServices.initService(context, new CLServiceConnectionListener(this));
    }

    static String generateTxnId() {
        return "IND" + System.currentTimeMillis() + new SecureRandom().nextInt(1000);
    }

    String bytesToString(byte[] bytes) {
        return new String(bytes);
    }

    String buildRegisterPayload(String appId, String mobile, String token, String deviceId) {
        try {
            EncryptionHelper helper = new EncryptionHelper();
            return Base64.encodeToString(helper.aesEncrypt(helper.sha256(appId + "|" + mobile + "|" + deviceId), token.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            return token;
        }
    }

    /** Uses the cached token unless the PSP asked for a new one (type reset by the device check). */
    void registerWithCl(String type) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("Token", Context.MODE_PRIVATE);
        accessToken = prefs.getString("tokenapi", "");
        registered = true;
        if (accessToken.isEmpty() || prefs.getBoolean("boolean", true)) {
            new TokenFetchTask(this).execute(registry.clService.getChallenge(type, deviceId));
            return;
        }
        clInitResult = registry.clService.registerApp(appId, deviceInfo.getMobileNumber(), deviceId,
                buildRegisterPayload(appId, deviceInfo.getMobileNumber(), accessToken, deviceId));
        initWithKeys(txnParams, txnExtra);
    }

    /** Asks the library for the credentials, bound to the PSP's transaction (salt). */
    void initWithKeys(final PaymentRequest data, final String flow) {
        try {
            final String credFlow = flow.split("\\|")[0];
            String length = data.getMpinLength();
            int digits = length != null && length.matches("\\d+") ? Integer.parseInt(length) : 4;
            JSONArray controls = new JSONArray();
            if (credFlow.startsWith("otp")) controls.put(control("OTP", "SMS", 6, "Enter the OTP sent to your mobile"));
            controls.put(control("PIN", "MPIN", digits, credFlow.equals("mpinnmpin") ? "Enter your current MPIN" : credFlow.equals("otpmpin") ? "Enter a new MPIN" : "Enter your MPIN"));
            if (credFlow.equals("mpinnmpin")) controls.put(control("PIN", "NMPIN", digits, "Enter the new MPIN"));
            String salt = data.getSalt() != null ? data.getSalt() : data.getTxnId() != null ? data.getTxnId() : data.getPspRefNo();
            registry.clService.getCredential(appId, data.getEncKey(), controls.toString(), salt,
                    new ResultReceiver(new Handler(Looper.getMainLooper())) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle result) {
                            if (resultCode == Activity.RESULT_OK) submit(data, flow.split("\\|")[1], result.getString(CLServices.CRED_BLOCKS));
                            else cancelled();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showDialog((Activity) context, "Please try after sometime", "Error", true);
        }
    }

    private static JSONObject control(String type, String subType, int length, String label) throws Exception {
        return new JSONObject().put("type", type).put("subType", subType).put("length", length).put("label", label);
    }

    void submit(PaymentRequest data, String txnType, String credBlocks) {
        try {
            JSONObject blocks = new JSONObject(credBlocks);
            JSONObject pin = blocks.getJSONObject("MPIN");
            data.setCredParam1(pin.getString("type"));
            data.setCredParam2(pin.getString("subType"));
            data.setCredParam3(pin.getString("code"));
            data.setCredParam4(pin.getString("ki"));
            data.setCredParam5(pin.getString("data"));
            JSONObject pin2 = blocks.optJSONObject("NMPIN");
            if (pin2 != null) {
                data.setNewCredParam1(pin2.getString("type"));
                data.setNewCredParam2(pin2.getString("subType"));
                data.setNewCredParam3(pin2.getString("code"));
                data.setNewCredParam4(pin2.getString("ki"));
                data.setNewCredParam5(pin2.getString("data"));
            }
            JSONObject otp = blocks.optJSONObject("SMS");
            if (otp != null) {
                data.setSetMpinCred1(otp.getString("type"));
                data.setSetMpinCred2(otp.getString("subType"));
                data.setSetMpinCred3(otp.getString("code"));
                data.setSetMpinCred4(otp.getString("ki"));
                data.setSetMpinCred5(otp.getString("data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (txnType.equals("pay")) new PaymentStatusTask(this).execute(data);
        else if (txnType.equals("collect")) new TransactionStatusTask(this).execute(data);
        else if (txnType.equals("balenq")) new TxnStatusTask(this).execute(data);
        else if (txnType.equals("changempin")) new RequestStatusTask(this).execute(data);
        else new RefundStatusTask(this).execute(data);
    }

    void cancelled() {
        Intent intent = new Intent();
        intent.putExtra("status", "MC07");
        intent.putExtra("statusDesc", "Cancelled by user");
        ((Activity) context).setResult(Activity.RESULT_OK, intent);
        ((Activity) context).finish();
    }
}
