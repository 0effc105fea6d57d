/*
 * Scans each SMS in a received broadcast and keeps the body of the last one that contains every
 * entry of OTP_KEYWORDS, ignoring case. That body is passed to the owning OtpVerifier. The
 * broadcast extras are also handed to DeviceInfo before any message is read.
 */
package in.lantalor.weltelio.views.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import in.lantalor.weltelio.views.upi.DeviceInfo;

public class SmsReceiver extends BroadcastReceiver {
    public static final String[] OTP_KEYWORDS = {"OTP", "Weltelio"};
    private OtpVerifier owner;

    /**
     * The no-argument constructor leaves owner null. Such an instance still stores SIM details but
     * never forwards a message.
     */
    public SmsReceiver() {
    }

    public SmsReceiver(OtpVerifier verifier) {
        this.owner = verifier;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String smsMessageBody = "";
        SmsMessage rawSmsMessages[];

        Bundle data = intent.getExtras();
        if (data != null) {
            DeviceInfo.getInstance(context).storeSimDetails(data);
            rawSmsMessages = new SmsMessage[((Object[]) data.get("pdus")).length];
            for (int i = 0; i < rawSmsMessages.length; i++) {
                rawSmsMessages[i] = SmsMessage.createFromPdu((byte[]) (((Object[]) data.get("pdus"))[i]));
                String messageBody = rawSmsMessages[i].getMessageBody();
                // A message matches only if every keyword appears. "Your OTP for Weltelio is 1234"
                // matches, but "Your OTP is 1234" does not.
                boolean match = true;
                for (final String keyword : OTP_KEYWORDS) {
                    if (!messageBody.toLowerCase().contains(keyword.toLowerCase())) {
                        match = false;
                    }
                }
                smsMessageBody = match ? rawSmsMessages[i].getMessageBody() : smsMessageBody;
            }
        }
        if (!TextUtils.isEmpty(smsMessageBody) && owner != null) {
            owner.onSmsReceived(smsMessageBody);
        }
    }
}
