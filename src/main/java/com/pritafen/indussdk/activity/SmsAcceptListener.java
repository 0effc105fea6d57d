package com.pritafen.indussdk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * ACCEPT on the DR+SNN dialog: sends the SMS and finishes at once with smsStatus "S" without
 * waiting for delivery.
 */
class SmsAcceptListener implements android.content.DialogInterface.OnClickListener {
   final String smsGateway;
   final String smsContent;
   final String encKey;
   final String mobileNo;
   final Bundle resultBundle;
   final Intent resultIntent;
   final DeviceCheckTask task;
   SmsAcceptListener(DeviceCheckTask task, String smsGateway, String smsContent, String encKey, String mobileNo, Bundle resultBundle, Intent resultIntent) {
      this.task = task;
      this.smsGateway = smsGateway;
      this.smsContent = smsContent;
      this.encKey = encKey;
      this.mobileNo = mobileNo;
      this.resultBundle = resultBundle;
      this.resultIntent = resultIntent;
   }

   public void onClick(DialogInterface dialog, int which) {
      // The mobileNo passed in here is the SIM serial from field 22, not the mobile number.
      this.task.activity.sendSmsForIccId(this.smsGateway, this.smsContent, this.encKey, this.mobileNo);
      if (this.task.activity.isFinishing()) return;
      this.resultBundle.putString("smsStatus", "S");
      this.resultIntent.putExtras(this.resultBundle);
      this.task.activity.setResult(-1, this.resultIntent);
      this.task.activity.finish();
   }
}
