/*
 * Closes the device check when the user presses ACCEPT on the dialog shown for deviceStatus DN,
 * simStatus SS-sent replies (DN with SNN and smsStatus SS). It attaches the bundle DeviceCheckTask
 * parsed from the server reply to the shared intent and finishes with RESULT_OK.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

class AcceptResultListener implements android.content.DialogInterface.OnClickListener {
   final Intent resultIntent;
   final Bundle resultBundle;
   final DeviceCheckTask task;
   AcceptResultListener(DeviceCheckTask task, Intent resultIntent, Bundle resultBundle) {
      this.task = task;
      this.resultIntent = resultIntent;
      this.resultBundle = resultBundle;
   }

   public void onClick(DialogInterface dialog, int which) {
      this.resultIntent.putExtras(this.resultBundle);
      // Every path in this flow returns OK and puts the outcome in the extras.
      this.task.activity.setResult(Activity.RESULT_OK, this.resultIntent);
      this.task.activity.finish();
   }
}
