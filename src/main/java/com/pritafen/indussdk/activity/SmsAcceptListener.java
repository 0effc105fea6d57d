/*
 * Handles ACCEPT on the DR and SNN dialog. It sends the SMS tied to the SIM whose serial the
 * server returned, then finishes the activity with smsStatus S added to the parsed bundle.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

class SmsAcceptListener implements android.content.DialogInterface.OnClickListener {
   final String smsGateway;
   final String smsContent;
   final String encKey;
   final String simSerialNo;
   final Bundle resultBundle;
   final Intent resultIntent;
   final DeviceCheckTask task;
   SmsAcceptListener(DeviceCheckTask task, String smsGateway, String smsContent, String encKey, String simSerialNo, Bundle resultBundle, Intent resultIntent) {
      this.task = task;
      this.smsGateway = smsGateway;
      this.smsContent = smsContent;
      this.encKey = encKey;
      this.simSerialNo = simSerialNo;
      this.resultBundle = resultBundle;
      this.resultIntent = resultIntent;
   }

   public void onClick(DialogInterface dialog, int which) {
      this.task.activity.sendSmsForIccId(this.smsGateway, this.smsContent, this.encKey, this.simSerialNo);
      // If sendSmsForIccId has already begun finishing the activity, this returns so that the
      // result set by that path is not overwritten with S.
      if (this.task.activity.isFinishing()) return;
      this.resultBundle.putString("smsStatus", "S");
      this.resultIntent.putExtras(this.resultBundle);
      this.task.activity.setResult(Activity.RESULT_OK, this.resultIntent);
      this.task.activity.finish();
   }
}
