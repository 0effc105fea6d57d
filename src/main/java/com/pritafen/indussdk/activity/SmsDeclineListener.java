/*
 * Handles DECLINE on the DR and SNN dialog. It sets smsStatus F in the bundle that DeviceCheckTask
 * parsed from the server reply, attaches the bundle to the shared intent and finishes the activity
 * with RESULT_OK.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

class SmsDeclineListener implements android.content.DialogInterface.OnClickListener {
   final Bundle resultBundle;
   final Intent resultIntent;
   final DeviceCheckTask task;
   SmsDeclineListener(DeviceCheckTask task, Bundle resultBundle, Intent resultIntent) {
      this.task = task;
      this.resultBundle = resultBundle;
      this.resultIntent = resultIntent;
   }

   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      this.resultBundle.putString("smsStatus", "F");
      this.resultIntent.putExtras(this.resultBundle);
      this.task.activity.setResult(Activity.RESULT_OK, this.resultIntent);
      this.task.activity.finish();
   }
}
