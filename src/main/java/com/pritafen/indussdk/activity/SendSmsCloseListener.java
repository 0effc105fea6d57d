/*
 * Click handler that finishes the SendSMS activity it was built with and sets no result itself.
 */
package com.pritafen.indussdk.activity;

import android.view.View;

class SendSmsCloseListener
  implements View.OnClickListener
{
  final SendSMS activity;

  SendSmsCloseListener(SendSMS sendSms)
  {
    activity = sendSms;
  }

  public void onClick(View view)
  {
    activity.finish();
  }
}
