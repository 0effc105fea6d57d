/*
 * Handles RESEND on the dialog for DN, SNN and SS. It calls sendSmsWithSimCheck with the server's
 * mobileNo as the destination, where the other send listeners use the gateway number, and sets no
 * result.
 */
package com.pritafen.indussdk.activity;

import android.content.DialogInterface;

class ResendSmsListener implements android.content.DialogInterface.OnClickListener {
   final String mobileNo;
   final String smsContent;
   final String smsEncKey;
   final DeviceCheckTask task;
   ResendSmsListener(DeviceCheckTask task, String mobileNo, String smsContent, String smsEncKey) {
      this.task = task;
      this.mobileNo = mobileNo;
      this.smsContent = smsContent;
      this.smsEncKey = smsEncKey;
   }

   public void onClick(DialogInterface dialog, int which) {
      this.task.activity.sendSmsWithSimCheck(this.mobileNo, this.smsContent, this.smsEncKey);
   }
}
