/*
 * Handles ACCEPT on the retry dialog shown on the second SN reply. It makes the same
 * sendSmsWithSimCheck call as RegistrationSmsAcceptListener and sets no result itself.
 */
package com.pritafen.indussdk.activity;

import android.content.DialogInterface;

class RetrySmsAcceptListener implements android.content.DialogInterface.OnClickListener {
   final String smsGateway;
   final String smsContent;
   final String smsEncKey;
   final DeviceCheckTask task;
   RetrySmsAcceptListener(DeviceCheckTask task, String smsGateway, String smsContent, String smsEncKey) {
      this.task = task;
      this.smsGateway = smsGateway;
      this.smsContent = smsContent;
      this.smsEncKey = smsEncKey;
   }

   public void onClick(DialogInterface dialog, int which) {
      this.task.activity.sendSmsWithSimCheck(this.smsGateway, this.smsContent, this.smsEncKey);
   }
}
