/*
 * Sends one SMS to a gateway number taken from the launching intent, with an encrypted token of
 * device identifiers appended, and returns the outcome to the caller as an activity result.
 * onCreate reads SIM state into the flags, then reads the extras and calls sendSms. On API 21 and
 * below, sendSmsDefault sends at once and the activity finishes. On API 22 and above the same
 * happens unless the device reports a second device id and both SIMs ready; in that case a
 * non-cancelable dialog lists both carrier names and its row listeners take over the send.
 */
package com.pritafen.indussdk.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.DeviceSimInfo;
import com.pritafen.indussdk.utils.EncryptionHelper;

import java.net.URLEncoder;
import java.util.List;

public class SendSMS extends Activity {

    /**
     * Set in onCreate from DeviceSimInfo before sendSms runs; all stay false if that lookup
     * throws, which routes sending to the default SIM.
     */
    boolean isMultiSim;
    boolean hasSimOne;
    boolean hasSimTwo;
    /**
     * Carrier names and their split on an em dash; only element 0 of each split is shown in the
     * dialog.
     */
    String simOneName;
    String simTwoName;
    String[] simOneParts;
    String[] simTwoParts;
    /**
     * Assigned only when the SIM-choice dialog is built.
     */
    AlertDialog dialog;

    public void sendSms(String smsGatewayNo, String smsCont, String encKey) {
        try {
            if (Build.VERSION.SDK_INT <= 21) {
                boolean sent = sendSmsDefault(smsGatewayNo, smsCont, encKey);
                Intent returnIntent = new Intent();
                Bundle bundle = new Bundle();
                // The status extra is S when sendSmsDefault returned true and F otherwise; the
                // result code is RESULT_OK either way, so callers must read smsStatus.
                bundle.putString("smsStatus", sent ? "S" : "F");
                returnIntent.putExtras(bundle);
                setResult(RESULT_OK, returnIntent);
                finish();
                dialog.dismiss();

            } else if (Build.VERSION.SDK_INT >= 22) {
                SubscriptionManager localSubscriptionManager = SubscriptionManager.from(getApplicationContext());
                // Entries 0 and 1 of this list are read separately; a missing entry or a missing
                // list raises an exception that is caught below.
                List listOfSimInfo = localSubscriptionManager.getActiveSubscriptionInfoList();
                try {
                    SubscriptionInfo info = (SubscriptionInfo) listOfSimInfo.get(0);
                    simOneName = (String) info.getCarrierName();
                    simOneParts = simOneName.split("—");

                } catch (Exception e) {
                    // Fallback label: splitting on the em dash gives No SIM and SIM1, so the
                    // dialog would show No SIM.
                    simOneName = "No SIM—SIM1";
                    simOneParts = simOneName.split("—");
                }
                try {
                    SubscriptionInfo info1 = (SubscriptionInfo) listOfSimInfo.get(1);
                    simTwoName = (String) info1.getCarrierName();
                    simTwoParts = simTwoName.split("—");
                } catch (Exception e) {

                    simTwoName = "No SIM—SIM2";
                    simTwoParts = simTwoName.split("—");
                }

                // All three flags come from onCreate, not from the subscription list above, so the
                // dialog appears only when DeviceSimInfo reports both SIMs ready.
                if (isMultiSim && hasSimOne && hasSimTwo) {
                    //multi sim: let the user pick the SIM to send from
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(SendSMS.this);
                    LayoutInflater inflater = getLayoutInflater();

                    View dialoglayout = inflater.inflate(R.layout.custom_dialog, null);
                    builder1.setView(dialoglayout);
                    builder1.setCancelable(false);

                    TextView simOneText = (TextView) dialoglayout.findViewById(R.id.tv_sim1);
                    TextView simTwoText = (TextView) dialoglayout.findViewById(R.id.tv_sim2);
                    LinearLayout sim1Layout = (LinearLayout) dialoglayout.findViewById(R.id.linear_sim1);
                    LinearLayout sim2Layout = (LinearLayout) dialoglayout.findViewById(R.id.linear_sim2);

                    simOneText.setText(simOneParts[0]);
                    simTwoText.setText(simTwoParts[0]);
                    ImageView closeButton = (ImageView) dialoglayout.findViewById(R.id.close);
                    closeButton.setOnClickListener(new SendSmsCloseListener(SendSMS.this));

                    dialog = builder1.create();
                    // Both row listeners get the same send arguments plus the subscription list;
                    // this branch sets no result itself, so the activity stays open until a
                    // listener acts.
                    sim1Layout.setOnClickListener(new SendSmsSim1Listener(SendSMS.this, smsGatewayNo, smsCont, encKey, listOfSimInfo));

                    sim2Layout.setOnClickListener(new SendSmsSim2Listener(SendSMS.this, smsGatewayNo, smsCont, encKey, listOfSimInfo));
                    dialog.show();
                } else {
                    boolean sent = sendSmsDefault(smsGatewayNo, smsCont, encKey);
                    Intent returnIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("smsStatus", sent ? "S" : "F");
                    returnIntent.putExtras(bundle);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
            // Any failure here is only logged; this method then sets no result and does not finish
            // the activity.
            e.printStackTrace();
        }
    }

    @TargetApi(22)
    public boolean sendSmsBySubscription(String smsGatewayNo, String smsCont, String encKey, int cardInd) {
        try {
            // cardInd is passed as a subscription id, not a slot index, so callers should take it
            // from a SubscriptionInfo.
            SmsManager smsMan = SmsManager.getSmsManagerForSubscriptionId(cardInd);
            // Device identifiers, encrypted with the given key, are appended to the message
            String contentToEnc = AppUtils.getSavedSimDeviceId(SendSMS.this) + "|" + AppUtils.getSimIccId(SendSMS.this) + "|" + AppUtils.getAndroidId(SendSMS.this) + "|" + AppUtils.getMacAddress2(SendSMS.this) + "|" + AppUtils.getBluetoothAddress(SendSMS.this);
            EncryptionHelper encHelper = new EncryptionHelper();
            // Both the identifier string and the key are turned into bytes with the platform
            // default charset.
            byte[] enc = encHelper.aesEncrypt(contentToEnc.getBytes(), encKey.getBytes());
            // NO_WRAP keeps the Base64 text on one line; URL encoding then turns characters such
            // as +, / and = into percent escapes, for example + becomes %2B.
            String token = android.util.Base64.encodeToString(enc, android.util.Base64.NO_WRAP);
            token = URLEncoder.encode(token, "utf-8");
            // Message body is the given content, a space, then the token; no sent or delivery
            // intents are passed, so true means the message was handed to SmsManager, not that it
            // arrived.
            smsMan.sendTextMessage(smsGatewayNo, null, smsCont + " " + token, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendSmsDefault(String smsGatewayNo, String smsCont, String encKey) {
        try {
            // Same token building as sendSmsBySubscription, but through the default SMS
            // subscription.
            SmsManager smsManager = SmsManager.getDefault();
            String contentToEnc = AppUtils.getSavedSimDeviceId(SendSMS.this) + "|" + AppUtils.getSimIccId(SendSMS.this) + "|" + AppUtils.getAndroidId(SendSMS.this) + "|" + AppUtils.getMacAddress2(SendSMS.this) + "|" + AppUtils.getBluetoothAddress(SendSMS.this);
            EncryptionHelper encHelper = new EncryptionHelper();
            byte[] enc = encHelper.aesEncrypt(contentToEnc.getBytes(), encKey.getBytes());
            String token = android.util.Base64.encodeToString(enc, android.util.Base64.NO_WRAP);
            token = URLEncoder.encode(token, "utf-8");
            smsManager.sendTextMessage(smsGatewayNo, null, smsCont + " " + token, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            DeviceSimInfo deviceSimInfo = DeviceSimInfo.getInstance(this);

            hasSimOne = deviceSimInfo.isSimReady();
            hasSimTwo = deviceSimInfo.isSecondSimReady();

            isMultiSim = deviceSimInfo.hasSecondDeviceId();
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The launching intent must carry these extras; note the key smsGateWayNo with a capital
        // W.
        Bundle params = getIntent().getExtras();
        params.getString("pspId");
        String smsGatewayNo = params.getString("smsGateWayNo");
        String smsCont = params.getString("smsContent");
        String smsEncKey = params.getString("smsEncKey");
        sendSms(smsGatewayNo, smsCont, smsEncKey);
    }
}
