/*
 * Runs the device and SIM check against the server and turns the answer into the calling
 * activity's result. onPreExecute adds a progress bar to the activity's layout. doInBackground
 * builds a pipe-separated device profile, encrypts it with the request's key, POSTs it and
 * decrypts the reply. onPostExecute splits that reply into fields, updates the Token and SIMSTATE
 * preferences, and then either finishes the activity or shows a dialog whose listeners finish it
 * or send an SMS. State shared with the activity includes its progressBar, its SIM-enable flags
 * and the static CheckDevicePSP.smsAttemptCount.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.ApiClient;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.CryptoHelper;
import com.pritafen.indussdk.utils.PaymentRequest;

import org.json.JSONObject;

public class DeviceCheckTask extends AsyncTask<PaymentRequest, String, String> {
   /**
    * Supplies the context, the SIM-enable flags, the progressBar field and the result target that
    * every path below uses.
    */
   final CheckDevicePSP activity;
   /**
    * Set in onPreExecute from R.id.relative; onPostExecute removes the progress bar from it, so it
    * must be non-null by then.
    */
   RelativeLayout layout;

   public DeviceCheckTask(CheckDevicePSP activity) {
      this.activity = activity;
   }

   /**
    * Only the first request is used. Returns the decrypted server reply, or "" when building the
    * JSON, sending or decrypting throws.
    */
   protected String submitDeviceInfo(PaymentRequest... paramArrayOfPaymentRequest) {
      PaymentRequest paymentRequest = paramArrayOfPaymentRequest[0];
      String requestMsg = "";
      String flowDevInfo;

      CryptoHelper cryptoHelper = new CryptoHelper();
      String deviceIds;
      String simNos;
      // Mode 0 is private mode. A STATE value of "S1" is written by SimTwoConfirmListener after a
      // second-SIM SMS; any other value, including the default "NA", takes the per-slot branch.
      SharedPreferences simSlots = this.activity.getSharedPreferences("SIMSTATE", 0);
      flowDevInfo = simSlots.getString("STATE", "NA");
      if(flowDevInfo.equalsIgnoreCase("S1")) {
         deviceIds = AppUtils.getSavedSimDeviceId(this.activity);
         simNos = AppUtils.getSimIccId(this.activity);

         try {
            // On this branch only, the background thread is held for ten seconds; an interrupt
            // ends the wait early and is ignored.
            Thread.sleep(10000L);
         } catch (InterruptedException ignored) {
            ;
         }
      } else {
         // Collects IDs and serial numbers only for the slots the activity flags as enabled.
         deviceIds = AppUtils.getDeviceIds(this.activity, this.activity.dualSimEnabled, this.activity.sim1Enabled, this.activity.sim2Enabled);
         simNos = AppUtils.getSimSerialNumbers(this.activity, this.activity.dualSimEnabled, this.activity.sim1Enabled, this.activity.sim2Enabled);
      }

      String appId = AppConstants.appId;
      String appVersion = AppConstants.appVersion;
      String localIpAddr = AppUtils.getLocalIpAddress(this.activity);
      String osVersion = AppConstants.osVersion;
      String deviceName = AppConstants.deviceModel;
      String deviceBrand = AppConstants.deviceBrand;
      String deviceOS = AppConstants.osVersion;
      String hardwareAddr = AppUtils.getMacAddress2(this.activity);
      String blnhardwareAddress = AppUtils.getBluetoothAddress(this.activity);
      String androidId = AppUtils.getAndroidId(this.activity);
      StringBuilder description = new StringBuilder();
      // Builds 25 pipe-separated fields in a fixed order: PSP id, reference, device ids, then
      // seven app, network and device values, MAC, Bluetooth address, Android id, SIM numbers, GCM
      // id, and finally add1 to add10. osVersion fills both the 7th and the 10th positions. A null
      // value is appended as the text "null".
      description.append(paymentRequest.getPspId()).append("|").append(paymentRequest.getPspRefNo()).append("|").append(deviceIds).append("|").append(appId).append("|").append(appVersion).append("|").append(localIpAddr).append("|").append(osVersion).append("|").append(deviceName).append("|").append(deviceBrand).append("|").append(deviceOS).append("|").append(hardwareAddr).append("|").append(blnhardwareAddress).append("|").append(androidId).append("|").append(simNos).append("|").append(paymentRequest.getGcmId()).append("|").append(paymentRequest.getAdd1()).append("|").append(paymentRequest.getAdd2()).append("|").append(paymentRequest.getAdd3()).append("|").append(paymentRequest.getAdd4()).append("|").append(paymentRequest.getAdd5()).append("|").append(paymentRequest.getAdd6()).append("|").append(paymentRequest.getAdd7()).append("|").append(paymentRequest.getAdd8()).append("|").append(paymentRequest.getAdd9()).append("|").append(paymentRequest.getAdd10());
      String requestValue = description.toString();
      // Encryption sits outside the try below, so an exception from it is not turned into an empty
      // reply.
      String encryptedRequestValue = cryptoHelper.encrypt(requestValue, paymentRequest.getEncKey());

      try {
         JSONObject requestJson = new JSONObject();
         // Only the ciphertext and the plain PSP id go into the body.
         requestJson.put("requestMsg", encryptedRequestValue);
         requestJson.put("PSPId", paymentRequest.getPspId());
         ApiClient httpClient = new ApiClient(this.activity);
         String requestMessage = requestJson.toString();
         // The reply is trimmed and then decrypted with the same key used for the request. A
         // failure in the send or in the decrypt leaves requestMsg as "".
         String tmp = httpClient.sendRequest(AppUtils.checkDevicePspUrl, "POST", requestMessage).trim();
         requestMsg = cryptoHelper.decrypt(tmp, paymentRequest.getEncKey());
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return requestMsg;
   }

   /**
    * Runs on the UI thread. "MC06" yields status MC06 with TIMEOUT ERROR; anything else is parsed
    * as fields. Every exception, including one from a reply that is too short, ends in the catch
    * with status F.
    */
   protected void onPostExecute(String response) {
      super.onPostExecute(response);

      try {
         // Removes the bar added in onPreExecute before any branch finishes the activity or shows
         // a dialog.
         this.layout.removeView(this.activity.progressBar);
         if(response.equalsIgnoreCase("MC06")) {
            Intent intent = new Intent();
            Bundle pspData = new Bundle();
            pspData.putString("status", "MC06");
            pspData.putString("statusDesc", "TIMEOUT ERROR");
            intent.putExtras(pspData);
            this.activity.setResult(Activity.RESULT_OK, intent);
            this.activity.finish();
         } else {
            // Limit -1 keeps trailing empty fields, so "a|b||" splits into ["a","b","",""]. At
            // least 26 fields are needed because index 25 is read. An empty reply gives one field,
            // fields[1] throws, and the catch returns status F.
            String[] fields = response.split("\\|", -1);
            Intent resultIntent = new Intent();
            Bundle resultBundle = new Bundle();
            resultBundle.putString("pspRefNo", fields[0]);
            resultBundle.putString("deviceStatus", fields[1]);
            resultBundle.putString("statusDesc", fields[2]);
            resultBundle.putString("smsStatus", fields[3]);
            resultBundle.putString("simStatus", fields[4]);
            resultBundle.putString("mobileNo", fields[5]);
            resultBundle.putString("virtualAddress", fields[6]);
            resultBundle.putString("smsGateWayNo", fields[7]);
            resultBundle.putString("smsContent", fields[8]);
            resultBundle.putString("smsEncKey", fields[9]);
            resultBundle.putString("add1", fields[10]);
            resultBundle.putString("add2", fields[11]);
            resultBundle.putString("add3", fields[12]);
            resultBundle.putString("add4", fields[13]);
            resultBundle.putString("add5", fields[14]);
            resultBundle.putString("add6", fields[15]);
            resultBundle.putString("add7", fields[16]);
            resultBundle.putString("add8", fields[17]);
            resultBundle.putString("add9", fields[18]);
            resultBundle.putString("add10", fields[19]);
            resultBundle.putString("flowIMEINo", fields[21]);
            resultBundle.putString("simNo", fields[22]);
            resultBundle.putString("simState", fields[23]);
            resultBundle.putString("regMsg", fields[24]);
            resultBundle.putString("lkeysFlag", fields[25]);
            // Fields 21 to 25 are copied out because the slot matching, the dialog text and the
            // token-preference update below use them directly.
            String flowImeiNo = fields[21];
            String simSerialNo = fields[22];
            String simState = fields[23];
            String regMsg = fields[24];
            String lkeysFlag = fields[25];
            SharedPreferences.Editor editor;
            try {
               // IN, RT and RS each clear tokenapi (putting null removes the key), set type and
               // subtype from AppConstants and reset boolean to false; commit writes
               // synchronously. Any other flag leaves the Token preferences unchanged. An
               // exception here is swallowed so that the result path below still runs.
               if(lkeysFlag.equalsIgnoreCase("IN")) {
                  editor = this.activity.getSharedPreferences("Token", 0).edit();
                  editor.putString("tokenapi", null);
                  editor.putString("type", AppConstants.initialLabel);
                  editor.putString("subtype", AppConstants.initialState);

                  editor.putBoolean("boolean", false);
                  editor.commit();
               } else if(lkeysFlag.equalsIgnoreCase("RT")) {
                  editor = this.activity.getSharedPreferences("Token", 0).edit();
                  editor.putString("tokenapi", null);
                  editor.putString("type", AppConstants.rotateState);
                  editor.putString("subtype", AppConstants.rotateLabel);

                  editor.putBoolean("boolean", false);
                  editor.commit();
               } else if(lkeysFlag.equalsIgnoreCase("RS")) {
                  editor = this.activity.getSharedPreferences("Token", 0).edit();
                  editor.putString("tokenapi", null);
                  editor.putString("type", AppConstants.resetState);
                  editor.putString("subtype", AppConstants.initialState);

                  editor.putBoolean("boolean", false);
                  editor.commit();
               }
            } catch (Exception ignored) {
               ;
            }

            String deviceStatus = resultBundle.getString("deviceStatus");
            String smsStatus = resultBundle.getString("smsStatus");
            String simStatus = resultBundle.getString("simStatus");
            resultBundle.getString("deviceId");
            resultBundle.getString("statusDesc");
            String mobileNo = resultBundle.getString("mobileNo");
            resultBundle.getString("virtualAddress");
            resultBundle.getString("pspRefNo");
            String smsGateWayNo = resultBundle.getString("smsGateWayNo");
            String smsContent = resultBundle.getString("smsContent");
            String smsEncKey = resultBundle.getString("smsEncKey");
            SharedPreferences simPrefs;
            // The branch is chosen by deviceStatus and simStatus, compared ignoring case. DR with
            // SNM, and DN with SNM, both store the slot matched by flowImeiNo and finish at once.
            // A null status throws and ends in the catch.
            if(deviceStatus.equalsIgnoreCase("DR") && simStatus.equalsIgnoreCase("SNM")) {
               String simSlot = AppUtils.matchDeviceSlot(this.activity, this.activity.dualSimEnabled, this.activity.sim1Enabled, this.activity.sim2Enabled, flowImeiNo);
               simPrefs = this.activity.getSharedPreferences("SIMSTATE", 0);
               // The slot is written under key SIMSTATE. submitDeviceInfo reads key STATE of the
               // same file, and this write does not change STATE.
               simPrefs.edit().putString("SIMSTATE", simSlot).commit();
               resultIntent.putExtras(resultBundle);
               this.activity.setResult(Activity.RESULT_OK, resultIntent);
               this.activity.finish();
            } else if(deviceStatus.equalsIgnoreCase("DR") && simStatus.equalsIgnoreCase("SNN")) {
               String simSlot = AppUtils.matchSimSlot(this.activity, this.activity.dualSimEnabled, this.activity.sim1Enabled, this.activity.sim2Enabled, simSerialNo);
               simPrefs = this.activity.getSharedPreferences("SIMSTATE", 0);
               simPrefs.edit().putString("SIMSTATE", simSlot).commit();
               AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
               // setCancelable(false) prevents a back-press from dismissing the dialog, which
               // leaves the result to a button listener.
               builder.setMessage(regMsg).setTitle("").setCancelable(false).setNegativeButton("DECLINE", new SmsDeclineListener(this, resultBundle, resultIntent)).setPositiveButton("ACCEPT", new SmsAcceptListener(this, smsGateWayNo, smsContent, smsEncKey, simSerialNo, resultBundle, resultIntent));
               builder.create().show();
            } else if(deviceStatus.equalsIgnoreCase("DN") && simStatus.equalsIgnoreCase("SNM")) {
               String simSlot = AppUtils.matchDeviceSlot(this.activity, this.activity.dualSimEnabled, this.activity.sim1Enabled, this.activity.sim2Enabled, flowImeiNo);
               simPrefs = this.activity.getSharedPreferences("SIMSTATE", 0);
               simPrefs.edit().putString("SIMSTATE", simSlot).commit();
               resultIntent.putExtras(resultBundle);
               this.activity.setResult(Activity.RESULT_OK, resultIntent);
               this.activity.finish();
            } else if(deviceStatus.equalsIgnoreCase("DN") && simStatus.equalsIgnoreCase("SNN")) {
               // For SS, the dialog shows regMsg with two buttons. RESEND sends to the returned
               // mobileNo; ACCEPT finishes with the bundle as it is.
               if(smsStatus.equalsIgnoreCase("SS")) {
                  String simSlot = AppUtils.matchDeviceSlot(this.activity, this.activity.dualSimEnabled, this.activity.sim1Enabled, this.activity.sim2Enabled, flowImeiNo);
                  simPrefs = this.activity.getSharedPreferences("SIMSTATE", 0);
                  simPrefs.edit().putString("SIMSTATE", simSlot).commit();
                  AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                  builder.setMessage(regMsg).setTitle("").setCancelable(false).setNegativeButton("RESEND", new ResendSmsListener(this, mobileNo, smsContent, smsEncKey)).setPositiveButton("ACCEPT", new AcceptResultListener(this, resultIntent, resultBundle));
                  builder.create().show();
               } else if(smsStatus.equalsIgnoreCase("SN")) {
                  // For SN, the static counter persists across runs. From 0 it becomes 1 and the
                  // registration dialog is shown; from 1 it becomes 2 and the retry dialog is
                  // shown. At 2 or more it resets to 0 and the activity finishes with smsStatus F,
                  // so a third SN reply ends the flow.
                  if(CheckDevicePSP.smsAttemptCount >= 2) {
                     CheckDevicePSP.smsAttemptCount = 0;
                     resultBundle.putString("smsStatus", "F");
                     resultIntent.putExtras(resultBundle);
                     this.activity.setResult(Activity.RESULT_OK, resultIntent);
                     this.activity.finish();
                  } else if(CheckDevicePSP.smsAttemptCount == 1) {
                     ++CheckDevicePSP.smsAttemptCount;
                     AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                     builder.setMessage("Unable identify your mobile no. Please check you sim balance. Standard SMS charges will apply. Do you want to try again?").setTitle("").setCancelable(false).setNegativeButton("DECLINE", new RetrySmsDeclineListener(this, resultBundle, resultIntent)).setPositiveButton("ACCEPT", new RetrySmsAcceptListener(this, smsGateWayNo, smsContent, smsEncKey));
                     builder.create().show();
                  } else {
                     ++CheckDevicePSP.smsAttemptCount;
                     AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                     builder.setMessage("Your Device is not registered with the PSP. SMS will be sent for registration of the device. Standard SMS charges will apply.").setTitle("").setCancelable(false).setNegativeButton("DECLINE", new RegistrationSmsDeclineListener(this, resultBundle, resultIntent)).setPositiveButton("ACCEPT", new RegistrationSmsAcceptListener(this, smsGateWayNo, smsContent, smsEncKey));
                     builder.create().show();
                  }
               } else {
                  // Any other smsStatus here, and any other status pair below, returns the parsed
                  // bundle unchanged.
                  resultIntent.putExtras(resultBundle);
                  this.activity.setResult(Activity.RESULT_OK, resultIntent);
                  this.activity.finish();
               }
            } else {
               resultIntent.putExtras(resultBundle);
               this.activity.setResult(Activity.RESULT_OK, resultIntent);
               this.activity.finish();
            }
         }
      } catch (Exception ex) {
         // Reached for any exception above. Token preference writes that were already committed
         // stay in place.
         Intent errorIntent = new Intent();
         Bundle errorBundle = new Bundle();
         errorBundle.putString("status", "F");
         errorBundle.putString("statusDesc", "Something went wrong");
         errorIntent.putExtras(errorBundle);
         this.activity.setResult(Activity.RESULT_OK, errorIntent);
         this.activity.finish();
      }

   }

   /**
    * Runs off the UI thread; AsyncTask hands the returned string to onPostExecute.
    */
   protected String doInBackground(PaymentRequest... paramArrayOfPaymentRequest) {
      return this.submitDeviceInfo(paramArrayOfPaymentRequest);
   }

   protected void onPreExecute() {
      super.onPreExecute();
      this.layout = (RelativeLayout)this.activity.findViewById(R.id.relative);
      // Stored on the activity so that onPostExecute removes this exact instance from the layout.
      this.activity.progressBar = new ProgressBar(this.activity.getApplicationContext(), (AttributeSet)null, android.R.attr.progressBarStyle);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
      // Rules 15 and 14 are CENTER_VERTICAL and CENTER_HORIZONTAL, which centre the 100-by-100
      // pixel bar.
      params.addRule(15);
      params.addRule(14);
      this.activity.progressBar.setLayoutParams(params);
      RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)this.activity.progressBar.getLayoutParams();
      this.activity.progressBar.setLayoutParams(params1);
      // Tints the spinner with color_progressbar using SRC_IN.
      this.activity.progressBar.getIndeterminateDrawable().setColorFilter(this.activity.getResources().getColor(R.color.color_progressbar), PorterDuff.Mode.SRC_IN);
      this.layout.addView(this.activity.progressBar);
   }
}
