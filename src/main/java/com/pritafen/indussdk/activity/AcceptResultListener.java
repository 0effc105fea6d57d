package com.pritafen.indussdk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * ACCEPT on the DN+SNN/SS dialog: returns the server fields unchanged.
 */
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
      // -1 is Activity.RESULT_OK; every path in this flow returns OK and puts the outcome in the
      // extras.
      this.task.activity.setResult(-1, this.resultIntent);
      this.task.activity.finish();
   }
}
