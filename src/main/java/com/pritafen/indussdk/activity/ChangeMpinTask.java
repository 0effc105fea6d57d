/*
 * Starts an MPIN change for the ChangeMpin screen with a background request to the server.
 * onPreExecute places a centred progress bar in the screen's layout field. doInBackground sends
 * the first PaymentRequest through sendRequest, and onPostExecute passes the decrypted reply to
 * showResult. showResult removes the progress bar. It then either builds a new PaymentRequest from
 * a successful reply and hands it to NPCILib, or finishes the screen with a status result.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.ApiClient;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.CryptoHelper;
import com.pritafen.indussdk.utils.NPCILib;
import com.pritafen.indussdk.utils.PaymentRequest;

import org.json.JSONObject;

public class ChangeMpinTask extends AsyncTask {
    final ChangeMpin mpin;

    public ChangeMpinTask (final ChangeMpin mpin){
        this.mpin = mpin;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return ChangeMpinTask.this.sendRequest((PaymentRequest) objects[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String) result);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The layout and progress bar are stored on the screen rather than on the task, and
        // showResult removes this same progress bar from this layout.
        mpin.layout = (RelativeLayout)mpin.findViewById(R.id.relative);
        mpin.progressBar = new ProgressBar(mpin.getApplicationContext(),null,android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100,100);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mpin.progressBar.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)mpin.progressBar.getLayoutParams();
        mpin.progressBar.setLayoutParams(layoutParams2);
        mpin.progressBar.getIndeterminateDrawable().setColorFilter(mpin.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN );

        mpin.layout.addView(mpin.progressBar);
    }

    /**
     * Background-thread step that returns the decrypted reply, or "" if anything from the JSON
     * build onward throws.
     */
    protected String sendRequest(PaymentRequest... requests) {
        PaymentRequest request = requests[0];
        String str = "";
        CryptoHelper cryptoHelper = new CryptoHelper();
        // Pipe-delimited request payload, encrypted with the request's key before sending
        StringBuilder sb = new StringBuilder();
        // Here the reference number comes before the PSP id, the reverse of the balance-enquiry
        // payload. There are 21 positional fields: device id and IP address come from the screen,
        // and the app, device and merchant values come from AppConstants. A null value is written
        // as "null".
        sb.append(request.getRefNo());
        sb.append("|");
        sb.append(request.getPspId());
        sb.append("|");
        sb.append(request.getAccId());
        sb.append("|");
        sb.append(AppUtils.getSavedSimDeviceId(mpin));
        sb.append("|");
        sb.append(AppConstants.deviceType);
        sb.append("|");
        sb.append(AppConstants.osVersion);
        sb.append("|");
        sb.append(AppUtils.getLocalIpAddress(mpin));
        sb.append("|");
        sb.append(AppConstants.deviceModel);
        sb.append("|");
        sb.append(AppConstants.appVersion);
        sb.append("|");
        sb.append(AppConstants.appName);
        sb.append("|");
        sb.append(AppConstants.merchantKey);
        sb.append("|");
        sb.append(request.getAdd1());
        sb.append("|");
        sb.append(request.getAdd2());
        sb.append("|");
        sb.append(request.getAdd3());
        sb.append("|");
        sb.append(request.getAdd4());
        sb.append("|");
        sb.append(request.getAdd5());
        sb.append("|");
        sb.append(request.getAdd6());
        sb.append("|");
        sb.append(request.getAdd7());
        sb.append("|");
        sb.append(request.getAdd8());
        sb.append("|");
        sb.append(request.getAdd9());
        sb.append("|");
        sb.append(request.getAdd10());
        // Encryption happens before the try, so only failures after this point yield the empty
        // reply.
        String encryptedRequest = cryptoHelper.encrypt(sb.toString(), request.getEncKey());
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("requestMsg", encryptedRequest);
            requestJson.put("PSPId", request.getPspId());
            // A JSON body with requestMsg and PSPId is posted to processChangeMpinUrl, and the
            // trimmed reply is decrypted with the request's key.
            str = cryptoHelper.decrypt(new ApiClient(mpin).sendRequest(AppUtils.processChangeMpinUrl, "POST", requestJson.toString()).trim(), request.getEncKey());
            return str;
        } catch (Exception e) {
            e.printStackTrace();
            return str;
        }
    }

    /**
     * Runs on the UI thread. Every path except success sets RESULT_OK and finishes the screen.
     */
    protected void showResult(String s) {
        super.onPostExecute(s);
        try {
            mpin.layout.removeView(mpin.progressBar);
            // An "MC06" reply, in any letter case, is reported as a timeout and is never split.
            if (s.equalsIgnoreCase("MC06")) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("status", "MC06");
                bundle.putString("statusDesc", "TIMEOUT ERROR");

                intent.putExtras(bundle);
                mpin.setResult(Activity.RESULT_OK, intent);
                mpin.finish();

            }
            else {
                // Success and the F/T/P branches all test the status at index 3, and the F/T/P
                // branches report indexes 3 and 4. Any other status at index 3 reaches the generic
                // "F" result.
                String[] splitResult = s.split("\\|", -1);
                // The success branch reads indexes 0 to 13, so the reply needs at least 14 fields
                // or it throws into the catch. For example, an empty reply splits to [""], index 3
                // throws, and the result is the generic failure.
                if (splitResult[3].equalsIgnoreCase("S")) {
                    // Fields map as follows: 0 PSP ref, 1 device id, 2 txn id, 3 status, 4
                    // description, 5 customer ref, 6 note, 7 account number, 8 account id, 9
                    // virtual address, 10 account type, 11 MPIN length, 12 cred type, 13 cred
                    // subtype.
                    PaymentRequest pRequest = new PaymentRequest();
                    pRequest.setPspRefNo(splitResult[0]);
                    pRequest.setDeviceId(splitResult[1]);
                    pRequest.setTxnId(splitResult[2]);
                    pRequest.setStatus(splitResult[3]);
                    pRequest.setStatusDesc(splitResult[4]);
                    pRequest.setCustRefNo(splitResult[5]);
                    pRequest.setTxnNote(splitResult[6]);
                    pRequest.setAccountNo(splitResult[7]);
                    pRequest.setAccId(splitResult[8]);
                    pRequest.setVirtualAddress(splitResult[9]);
                    pRequest.setAccountType(splitResult[10]);
                    pRequest.setMpinLength(splitResult[11]);
                    pRequest.setCredType(splitResult[12]);
                    pRequest.setCredSubType(splitResult[13]);
                    // The PSP id and key are taken from the screen, not from the reply.
                    pRequest.setPspId(mpin.pspId);
                    pRequest.setEncKey(mpin.encKey);
                    // No result is set and the screen stays open here; the new request and the
                    // screen are passed to NPCILib with "mpinnmpin" and "changempin".
                    new NPCILib(mpin,"mpinnmpin","changempin",pRequest);

                }else if (splitResult[3].equalsIgnoreCase("F")){
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("status", splitResult[3]);
                    bundle.putString("statusDesc", splitResult[4]);
                    intent.putExtras(bundle);
                    mpin.setResult(Activity.RESULT_OK, intent);
                    mpin.finish();

                }else if (splitResult[3].equalsIgnoreCase("T")){
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("status", splitResult[3]);
                    bundle.putString("statusDesc", splitResult[4]);
                    intent.putExtras(bundle);
                    mpin.setResult(Activity.RESULT_OK, intent);
                    mpin.finish();

                }else if (splitResult[3].equalsIgnoreCase("P")){
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("status", splitResult[3]);
                    bundle.putString("statusDesc", splitResult[4]);
                    intent.putExtras(bundle);
                    mpin.setResult(Activity.RESULT_OK, intent);
                    mpin.finish();

                }
                else {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("status", "F");
                    bundle.putString("statusDesc", "Something went wrong");
                    intent.putExtras(bundle);
                    mpin.setResult(Activity.RESULT_OK, intent);
                    mpin.finish();

                }
            }

        } catch (Exception e) {
            // Any parsing exception becomes status F with a generic description, so the caller
            // still receives a result.
            e.printStackTrace();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("status", "F");
            bundle.putString("statusDesc", "Something went wrong");
            intent.putExtras(bundle);
            mpin.setResult(Activity.RESULT_OK, intent);
            mpin.finish();

        }
    }



}
