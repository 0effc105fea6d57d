/*
 * Click handler for the second-SIM choice in the SendSMS dialog. It sends the stored SMS through
 * the subscription at index 1, puts the outcome under "smsStatus" as the activity's result, and
 * finishes the activity.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.view.View;
import android.widget.Toast;

import java.util.List;

class SendSmsSim2Listener
  implements View.OnClickListener
{
  final SendSMS activity;
  final String smsAddress;
  final String smsBody;
  final String smsReference;
  final List subscriptions;

  SendSmsSim2Listener(SendSMS sendSms, String smsAddress, String smsBody, String smsReference, List subscriptions)
  {
    activity = sendSms;
    this.smsAddress = smsAddress;
    this.smsBody = smsBody;
    this.smsReference = smsReference;
    this.subscriptions = subscriptions;
  }

  public void onClick(View view)
  {
    // With no second SIM, the dialog closes with a short toast. The activity stays open and no
    // result is set here.
    if (activity.hasSimTwo==false)
    {
      activity.dialog.dismiss();
      Toast.makeText(activity.getApplicationContext(), "No sim2 found", 0).show();
      return;
    }
    // Reports "S" as soon as the send call returns, or "F" when it fails; it does not wait for
    // delivery.
    boolean sent = activity.sendSmsBySubscription(smsAddress, smsBody, smsReference, ((SubscriptionInfo)subscriptions.get(1)).getSubscriptionId());
    // The send above reads index 1, so the subscription list must hold at least two entries when
    // hasSimTwo is true, or get throws IndexOutOfBoundsException.
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putString("smsStatus", sent ? "S" : "F");
    intent.putExtras(bundle);
    activity.setResult(Activity.RESULT_OK, intent);
    activity.finish();
    activity.dialog.dismiss();
  }
}
