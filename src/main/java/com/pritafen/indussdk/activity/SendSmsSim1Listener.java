/*
 * Click handler for the first-SIM choice in the SendSMS dialog. It sends the stored address, body
 * and reference through the subscription at index 0 and returns "smsStatus" as the activity's
 * result.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.view.View;
import android.widget.Toast;

import java.util.List;

class SendSmsSim1Listener
  implements View.OnClickListener
{
  final SendSMS activity;
  final String smsAddress;
  final String smsBody;
  final String smsReference;
  final List subscriptions;

  SendSmsSim1Listener(SendSMS sendSms, String smsAddress, String smsBody, String smsReference, List subscriptions)
  {
    activity = sendSms;
    this.smsAddress = smsAddress;
    this.smsBody = smsBody;
    this.smsReference = smsReference;
    this.subscriptions = subscriptions;
  }

  public void onClick(View view)
  {
    // With no first SIM, only the dialog closes and a short toast appears (duration 0 is
    // Toast.LENGTH_SHORT). The activity is not finished and no result is set.
    if (activity.hasSimOne==false)
    {
      activity.dialog.dismiss();
      Toast.makeText(activity.getApplicationContext(), "No sim1 found", 0).show();
      return;
    }
    // The subscription list must have an entry at index 0 whenever hasSimOne is true, or get
    // throws IndexOutOfBoundsException.
    boolean sent = activity.sendSmsBySubscription(smsAddress, smsBody, smsReference, ((SubscriptionInfo)subscriptions.get(0)).getSubscriptionId());
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putString("smsStatus", sent ? "S" : "F");
    intent.putExtras(bundle);
    activity.setResult(Activity.RESULT_OK, intent);
    activity.finish();
    activity.dialog.dismiss();
  }
}
