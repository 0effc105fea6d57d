/*
 * Handles ACCEPT on the registration-SMS dialog shown on the first SN reply. It forwards the
 * gateway number, message content and key to the activity's sendSmsWithSimCheck. It neither sets a
 * result nor finishes the activity itself.
 */
package com.pritafen.indussdk.activity;

import android.content.DialogInterface;

class RegistrationSmsAcceptListener implements android.content.DialogInterface.OnClickListener {
   final String smsGateway;
   final String smsContent;
   final String smsEncKey;
   final DeviceCheckTask task;
   RegistrationSmsAcceptListener(DeviceCheckTask task, String smsGateway, String smsContent, String smsEncKey) {
      this.task = task;
      this.smsGateway = smsGateway;
      this.smsContent = smsContent;
      this.smsEncKey = smsEncKey;
   }

   public void onClick(DialogInterface dialog, int which) {
      this.task.activity.sendSmsWithSimCheck(this.smsGateway, this.smsContent, this.smsEncKey);
   }
}
