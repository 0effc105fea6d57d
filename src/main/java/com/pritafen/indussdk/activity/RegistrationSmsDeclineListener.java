/*
 * Handles DECLINE on the first registration-SMS dialog. It sets smsStatus to F in the bundle
 * DeviceCheckTask filled from the server reply, attaches the bundle to the shared intent and
 * finishes with RESULT_OK, so the caller sees the refusal only through that extra.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

class RegistrationSmsDeclineListener implements android.content.DialogInterface.OnClickListener {
   final Bundle resultBundle;
   final Intent resultIntent;
   final DeviceCheckTask task;
   RegistrationSmsDeclineListener(DeviceCheckTask task, Bundle resultBundle, Intent resultIntent) {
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
