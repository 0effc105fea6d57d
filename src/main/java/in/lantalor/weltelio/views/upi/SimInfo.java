package in.lantalor.weltelio.views.upi;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The SIM serial (ICCID) and subscriber id (IMSI) of the default SIM, read once.
 */
public class SimInfo {
    private String serialNumber = "", subscriberId = "";

    public SimInfo read(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            serialNumber = tm.getSimSerialNumber();
            subscriberId = tm.getSubscriberId();
        } catch (Exception e) {
        }
        return this;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSubscriberId() {
        return subscriberId;
    }
}
