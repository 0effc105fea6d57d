package com.pritafen.indussdk.activity;

import static com.pritafen.indussdk.utils.AppUtils.nullToEmpty;
import static com.pritafen.indussdk.utils.AppUtils.nullToNa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.ProgressBar;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.DeviceSimInfo;
import com.pritafen.indussdk.utils.EncryptionHelper;
import com.pritafen.indussdk.utils.PaymentRequest;

import java.net.URLEncoder;

// Implicit activity. No user interface beyond the PSP's SMS prompts.
public class CheckDevicePSP extends Activity {

    static int smsAttemptCount = 0;
    static final String ACCESS_TOKEN_KEY = "ACCESS_TOKEN";
    static final String REFRESH_TOKEN_KEY = "REFERESH_TOKEN";

    SharedPreferences prefs;
    ProgressBar progressBar;
    boolean dualSimEnabled, sim1Enabled, sim2Enabled;
    Dialog simChoiceDialog;
    Bundle params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);
        params = getIntent().getExtras();
        try {
            DeviceSimInfo deviceSimInfo = DeviceSimInfo.getInstance(this);
            sim1Enabled = deviceSimInfo.isSimReady();
            sim2Enabled = deviceSimInfo.isSecondSimReady();
            dualSimEnabled = deviceSimInfo.hasSecondDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same store ApiClient reads the access token from.
        prefs = getSharedPreferences("TOKEN_API", 0);
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoNetworkDialog(this, "Network is not connected. Please try again", "Error");
        } else if (prefs.getString(ACCESS_TOKEN_KEY, "").isEmpty()) {
            new TokenFetchTask(this).execute();
        } else {
            submitRequest();
        }
    }

    /** Builds the device-check request from the caller's extras and sends it. */
    void submitRequest() {
        PaymentRequest request = new PaymentRequest();
        request.setPspId(nullToEmpty(params.getString("pspId")));
        request.setPspRefNo(nullToEmpty(params.getString("pspRefNo")));
        request.setEncKey(nullToEmpty(params.getString("enckey")));
        request.setGcmId(nullToEmpty(params.getString("gcmId")));
        request.setAdd1(nullToEmpty(params.getString("add1")));
        request.setAdd2(nullToEmpty(params.getString("add2")));
        request.setAdd3(nullToEmpty(params.getString("add3")));
        request.setAdd4(nullToEmpty(params.getString("add4")));
        request.setAdd5(nullToEmpty(params.getString("add5")));
        request.setAdd6(nullToEmpty(params.getString("add6")));
        request.setAdd7(nullToEmpty(params.getString("add7")));
        request.setAdd8(nullToEmpty(params.getString("add8")));
        request.setAdd9(nullToNa(params.getString("add9")));
        request.setAdd10(nullToNa(params.getString("add10")));
        new DeviceCheckTask(this).execute(request);
    }

    /** The binding SMS: content, then the device identifiers sealed with the PSP's SMS key. */
    private String smsText(String content, String encKey) throws Exception {
        String ids = AppUtils.getSavedSimDeviceId(this) + "|" + AppUtils.getSimIccId(this) + "|" + AppUtils.getAndroidId(this)
                + "|" + AppUtils.getMacAddress2(this) + "|" + AppUtils.getBluetoothAddress(this);
        byte[] enc = new EncryptionHelper().aesEncrypt(ids.getBytes(), encKey.getBytes());
        return content + " " + URLEncoder.encode(android.util.Base64.encodeToString(enc, android.util.Base64.NO_WRAP), "utf-8");
    }

    private boolean send(SmsManager manager, String gatewayNo, String content, String encKey) {
        try {
            manager.sendTextMessage(gatewayNo, null, smsText(content, encKey), null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Sends the binding SMS, then checks the device again once it had time to arrive (SS/SN as the PSP says). */
    void sendSmsWithSimCheck(String gatewayNo, String content, String encKey) {
        if (!send(SmsManager.getDefault(), gatewayNo, content, encKey)) {
            setResult(RESULT_OK, new Intent().putExtra("smsStatus", "F").putExtra("statusDesc", "SMS could not be sent"));
            finish();
            return;
        }
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                submitRequest();
            }
        }, 3000);
    }

    void sendSmsForIccId(String gatewayNo, String content, String encKey, String simSerialNo) {
        if (!send(SmsManager.getDefault(), gatewayNo, content, encKey)) {
            setResult(RESULT_OK, new Intent().putExtra("smsStatus", "F").putExtra("statusDesc", "SMS could not be sent"));
            finish();
        }
    }

    void sendSmsViaSubscriptionFallback(String gatewayNo, String content, String encKey, int subscriptionId, int slot) {
        if (!send(SmsManager.getSmsManagerForSubscriptionId(subscriptionId), gatewayNo, content, encKey)) {
            send(SmsManager.getDefault(), gatewayNo, content, encKey);
        }
    }
}
