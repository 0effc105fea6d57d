/*
 * Handles DECLINE on the retry dialog shown on the second SN reply. It marks smsStatus F in the
 * shared bundle that already holds the parsed server fields, attaches the bundle to the intent and
 * finishes the activity with RESULT_OK.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

class RetrySmsDeclineListener implements android.content.DialogInterface.OnClickListener {
   final Bundle resultBundle;
   final Intent resultIntent;
   final DeviceCheckTask task;
   RetrySmsDeclineListener(DeviceCheckTask task, Bundle resultBundle, Intent resultIntent) {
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
