/*
 * Runs a balance enquiry in the background for the BalanceEnquiry screen. onPreExecute puts a
 * centred progress bar on that screen. doInBackground passes the single PaymentRequest to
 * sendRequest, which builds a pipe-delimited payload, encrypts it, posts it and decrypts the
 * reply. onPostExecute hands that reply to showResult, which removes the progress bar. A
 * successful reply is passed on to NPCILib with "mpin" and "balenq"; any other outcome finishes
 * the screen with a result Intent carrying the status.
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
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.CryptoHelper;
import com.pritafen.indussdk.utils.NPCILib;
import com.pritafen.indussdk.utils.PaymentRequest;

import org.json.JSONObject;

public class BalanceEnquiryTask extends AsyncTask {
    final BalanceEnquiry enquiry;
    /**
     * Created in onPreExecute and read in showResult, so showResult must only run after
     * onPreExecute on the same task instance.
     */
    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected Object doInBackground(Object[] objects) {
        // Only the first parameter is used, so execute must be given a PaymentRequest first or the
        // cast throws ClassCastException on the background thread.
        return BalanceEnquiryTask.this.sendRequest((PaymentRequest) objects[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        // sendRequest returns a String, which is empty when the exchange failed, so this cast
        // holds for every value it produces.
        showResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The screen's layout must contain a RelativeLayout with id relative; the progress bar is
        // added to it here and removed again in showResult.
        layout = (RelativeLayout) enquiry.findViewById(R.id.relative);
        progressBar = new ProgressBar(enquiry.getApplicationContext(),null,android.R.attr.progressBarStyle);
        // The spinner is 100 by 100 pixels and is centred both vertically and horizontally in the
        // RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100,100);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressBar.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)progressBar.getLayoutParams();
        progressBar.setLayoutParams(layoutParams2);
        // Tints the spinning drawable with colorAccent; SRC_IN keeps the drawable's shape but
        // replaces its colour.
        progressBar.getIndeterminateDrawable().setColorFilter(enquiry.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN );

        layout.addView(progressBar);
    }

    public BalanceEnquiryTask(final BalanceEnquiry enquiry) {
        this.enquiry = enquiry;
    }
    /**
     * Called on the background thread, and only requests[0] is read. It returns the decrypted
     * server reply, or "" if building the JSON, the network call or decryption throws.
     */
    protected String sendRequest(PaymentRequest... requests) {

        CryptoHelper cryptoHelper = new CryptoHelper();
        PaymentRequest request = requests[0];
        // Pipe-delimited request payload, encrypted with the request's key before sending
        StringBuilder sb = new StringBuilder();
        // The payload has 21 fields joined by 20 pipes, in a fixed order, so changing the order
        // shifts every later field. A null getter value is appended as the text "null".
        sb.append(request.getPspId());
        sb.append("|");
        sb.append(request.getRefNo());
        sb.append("|");
        sb.append(request.getAccId());
        sb.append("|");
        sb.append(request.getDeviceId());
        sb.append("|");
        sb.append(request.getDeviceType());
        sb.append("|");
        sb.append(request.getOs());
        sb.append("|");
        sb.append(request.getIp());
        sb.append("|");
        sb.append(request.getDeviceModel());
        sb.append("|");
        sb.append(request.getAppVersion());
        sb.append("|");
        sb.append(request.getApp());
        sb.append("|");
        sb.append(request.getCapability());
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
        // encrypt runs outside the try below, so only failures after this point are turned into an
        // empty reply.
        String encryptedRequest = cryptoHelper.encrypt(sb.toString(), request.getEncKey());
        String responseStr = "";
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("requestMsg", encryptedRequest);
            requestJson.put("PSPId", request.getPspId());
            // The reply is trimmed of surrounding whitespace and then decrypted with the same key
            // that encrypted the request.
            responseStr = cryptoHelper.decrypt(
                    new ApiClient(enquiry).sendRequest(AppUtils.processBalEnqUrl, "POST", requestJson.toString()).trim(),
                    request.getEncKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseStr;
    }

    /**
     * Runs on the UI thread. Every branch except a successful reply sets RESULT_OK and finishes
     * the screen, so callers must read the "status" extra to tell the outcomes apart.
     */
    protected void showResult(String result) {
        super.onPostExecute(result);
        try {
            layout.removeView(progressBar);
            // A whole reply of "MC06", in any letter case, is reported as a timeout without being
            // split.
            if (result.equalsIgnoreCase("MC06")) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("status", "MC06");
                bundle.putString("statusDesc", "TIMEOUT ERROR");

                intent.putExtras(bundle);
                enquiry.setResult(Activity.RESULT_OK, intent);
                enquiry.finish();

            }
            else {

                // The -1 limit keeps trailing empty fields, so "R1|S|" splits into three elements.
                // An empty reply from a failed request splits into one element, so reading index 1
                // throws and the catch reports the generic failure.
                String[] splitResult = result.split("\\|", -1);
                // The status is at index 1. An "S" reply while the screen's pspId is null matches
                // none of the branches below and ends in the generic "F" result.
                if (splitResult[1].equalsIgnoreCase("S") && enquiry.pspId!=null) {
                    // Reply fields map as follows: 0 PSP ref, 1 status, 2 description, 3 mobile, 4
                    // device id, 5 note, 6 account type, 7 account number, 8 account id, 9 virtual
                    // address, 10 cred type, 11 cred subtype. A reply with fewer than 12 fields
                    // throws into the catch.
                    PaymentRequest balEnquiry = new PaymentRequest();
                    balEnquiry.setPspRefNo(splitResult[0]);
                    balEnquiry.setPspId(enquiry.pspId);
                    balEnquiry.setDeviceId(splitResult[4]);
                    balEnquiry.setMobileNo(splitResult[3]);
                    balEnquiry.setStatus(splitResult[1]);
                    balEnquiry.setStatusDesc(splitResult[2]);
                    balEnquiry.setTxnNote(splitResult[5]);

                    balEnquiry.setAccountNo(splitResult[7]);
                    balEnquiry.setAccId(splitResult[8]);
                    balEnquiry.setVirtualAddress(splitResult[9]);
                    balEnquiry.setAccountType(splitResult[6]);
                    balEnquiry.setCredType(splitResult[10]);
                    balEnquiry.setCredSubType(splitResult[11]);
                    // pspId and encKey come from the screen, not from the reply.
                    balEnquiry.setEncKey(enquiry.encKey);

                    // Unlike every other branch, this one sets no result and does not finish the
                    // screen; the new request is passed to NPCILib together with the screen.
                    new NPCILib(enquiry,"mpin","balenq",balEnquiry);

                }else if (splitResult[1].equalsIgnoreCase("F")){
                    // F, T and P replies are returned as received: PSP ref, status, description
                    // and note are taken from indexes 0, 1, 2 and 5.
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("pspRefNo",splitResult[0]);
                    bundle.putString("status",splitResult[1]);
                    bundle.putString("statusDesc",splitResult[2]);
                    bundle.putString("txnNote",splitResult[5]);
                    intent.putExtras(bundle);
                    enquiry.setResult(Activity.RESULT_OK, intent);
                    enquiry.finish();
                }else if (splitResult[1].equalsIgnoreCase("T")){
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("pspRefNo",splitResult[0]);
                    bundle.putString("status",splitResult[1]);
                    bundle.putString("statusDesc",splitResult[2]);
                    bundle.putString("txnNote",splitResult[5]);
                    intent.putExtras(bundle);
                    enquiry.setResult(Activity.RESULT_OK, intent);
                    enquiry.finish();
                }else if (splitResult[1].equalsIgnoreCase("P")){
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("pspRefNo",splitResult[0]);
                    bundle.putString("status",splitResult[1]);
                    bundle.putString("statusDesc",splitResult[2]);
                    bundle.putString("txnNote",splitResult[5]);
                    intent.putExtras(bundle);
                    enquiry.setResult(Activity.RESULT_OK, intent);
                    enquiry.finish();
                }
                else {

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("status", "F");
                    bundle.putString("statusDesc", "Something went wrong");
                    intent.putExtras(bundle);
                    enquiry.setResult(Activity.RESULT_OK, intent);
                    enquiry.finish();

                }
            }
        } catch (Exception e) {
            // Any exception while parsing, including a reply with too few fields, becomes a
            // generic "F" result, so the caller still gets a result and the screen closes.
            e.printStackTrace();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("status", "F");
            bundle.putString("statusDesc", "Something went wrong");
            intent.putExtras(bundle);
            enquiry.setResult(Activity.RESULT_OK, intent);
            enquiry.finish();

        }

    }

}
