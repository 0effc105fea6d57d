package in.weltelio.upi.hdfc.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.npci.upi.security.services.CLServices;
import org.npci.upi.security.services.ServiceConnectionStatusNotifier;

/**
 * Second step of the PIN flows: connects to NPCI's common library, registers the app, has the
 * library ask for the credentials of credMode ("mpin", "mpinnmpin", "otpmpin"), posts them with
 * the flow's confirm request and finishes the host screen with the reply fields.
 */
public class NPCILib {
    /** True while the PIN screen is up; the host reports "MC07" if it resumes meanwhile. */
    public static boolean active;

    final Activity host;
    final String credMode;
    final String flow;
    final RequestParams params;

    public NPCILib(Activity host, String credMode, String flow, RequestParams params) {
        this.host = host;
        this.credMode = credMode;
        this.flow = flow;
        this.params = params;
        active = true;
        CLServices.initService(host, new ServiceConnectionStatusNotifier() {
            @Override
            public void serviceConnected(CLServices services) {
                CLServicesHolder.clServices = services;
                askForCredentials();
            }

            @Override
            public void serviceDisconnected() {
                CLServicesHolder.clServices = null;
            }
        });
    }

    void askForCredentials() {
        try {
            String appId = host.getPackageName();
            String token = Base64.encodeToString(CryptoUtils.aesCbcEncrypt(CryptoUtils.sha256(appId + "|" + params.mobileNo + "|" + params.deviceId),
                    CryptoUtils.hexToBytes(params.encKey)), Base64.NO_WRAP);
            CLServicesHolder.clServices.registerApp(appId, params.mobileNo, params.deviceId, token);
            int length = params.pinLength != null && params.pinLength.matches("\\d+") ? Integer.parseInt(params.pinLength) : 4;
            JSONArray controls = new JSONArray();
            if (credMode.startsWith("otp")) controls.put(control("OTP", "SMS", 6, "Enter the OTP sent to your mobile"));
            controls.put(control("PIN", "MPIN", length, credMode.equals("mpin") ? "Enter your MPIN" : credMode.equals("otpmpin") ? "Enter a new MPIN" : "Enter your current MPIN"));
            if (credMode.equals("mpinnmpin")) controls.put(control("PIN", "NMPIN", length, "Enter the new MPIN"));
            CLServicesHolder.clServices.getCredential(appId, params.encKey, controls.toString(), salt(),
                    new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle data) {
                            if (resultCode == Activity.RESULT_OK) onCredentials(data.getString(CLServices.CRED_BLOCKS));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            UpiUtils.showDialogAndMaybeFinish(host, "Please Try after sometime", "", true);
        }
    }

    private static JSONObject control(String type, String subType, int length, String label) throws Exception {
        return new JSONObject().put("type", type).put("subType", subType).put("length", length).put("label", label);
    }

    /** The transaction the credentials are bound to: the PSP's id for it from the first reply. */
    private String salt() {
        if (flow.equals("setmpin")) params.txnId = params.requestId;
        else if (!flow.equals("pay") && !flow.equals("collect")) params.txnId = params.responseField1;
        return params.txnId;
    }

    void onCredentials(String credBlocks) {
        active = false;
        try {
            JSONObject blocks = new JSONObject(credBlocks);
            JSONObject pin = blocks.getJSONObject("MPIN");
            JSONObject second = blocks.optJSONObject(credMode.equals("otpmpin") ? "SMS" : "NMPIN");
            params.credType = pin.getString("type");
            params.credSubType = pin.getString("subType");
            params.credCode = pin.getString("code");
            params.credKi = pin.getString("ki");
            params.credData = pin.getString("data");
            if (second != null) {
                params.newCredType = params.otpCredType = second.getString("type");
                params.newCredSubType = params.otpCredSubType = second.getString("subType");
                params.newCredCode = params.otpCredCode = second.getString("code");
                params.newCredKi = params.otpCredKi = second.getString("ki");
                params.newCredData = params.otpCredData = second.getString("data");
            }
            params.maskedAccountNumber = params.account;
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                switch (flow) {
                    case "pay": return PspRequestBuilder.buildMandateRequest(params);
                    case "collect": return PspRequestBuilder.buildBeneficiaryRequest(params);
                    case "changempin": return PspRequestBuilder.buildPendingRequestsRequest(params);
                    case "setmpin": return PspRequestBuilder.buildSetPinRequest(params);
                    default: return PspRequestBuilder.buildAccountDetailsRequest(params);
                }
            }

            @Override
            protected void onPostExecute(String reply) {
                Bundle extras = new Bundle();
                if ("MC06".equalsIgnoreCase(reply)) {
                    extras.putString("status", "T");
                    extras.putString("statusDesc", "TIMEOUT ERROR");
                } else {
                    String[] keys = replyKeys(flow);
                    String[] fields = reply.split("\\|");
                    if (fields.length < keys.length) {
                        UpiUtils.showDialogAndMaybeFinish(host, "Please Try after sometime", "", true);
                        return;
                    }
                    for (int i = 0; i < keys.length; i++) extras.putString(keys[i], fields[i]);
                    extras.putString("indusTxnId", params.txnId);
                    extras.putString("indsTxnId", params.txnId);
                }
                host.setResult(Activity.RESULT_OK, new Intent().putExtras(extras));
                host.finish();
            }
        }.execute();
    }

    /** The confirm replies' fields, in order. */
    static String[] replyKeys(String flow) {
        switch (flow) {
            case "pay":
            case "collect":
                return new String[]{"pspRefNo", "upiTxnId", "npciTxnID", "custRefId", "amount", "transAuthDate", "responseCode", "approvalNo", "payerVA", "tempRefId", "status", "statusDesc"};
            case "balenq":
                return new String[]{"pspRefNo", "accBalance", "accName", "accNo", "ifsc", "status", "statusDesc"};
            default:
                return new String[]{"pspRefNo", "regRefId", "upiTxnId", "reqRegId", "status", "statusDesc"};
        }
    }
}
