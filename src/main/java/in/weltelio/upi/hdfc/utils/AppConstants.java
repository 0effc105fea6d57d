/*
 * Holds mutable static defaults for device and merchant metadata, plus ten spare fields set to
 * "NA". osVersion is built once, when the class initializes, by joining "Android" directly to the
 * release string, so release "13" gives "Android13".
 */
package in.weltelio.upi.hdfc.utils;

import android.os.Build;

public final class AppConstants {
    public static String geoLocation = "12.3456,76.5432";
    public static String address = "Sample Nagar, Example City";
    public static String ipAddress = "203.0.113.32";
    public static String deviceType = "MOB";
    public static String osVersion = "Android" + Build.VERSION.RELEASE;
    public static String appName = "DEMOPAY";

    public static String merchantId="5200000200010004000639292929292";
    public static String pspVersion = "0003";
    public static String bankCode = "HDFC";


    public static String spareField1 = "NA";
    public static String spareField2 = "NA";
    public static String spareField3 = "NA";
    public static String spareField4 = "NA";
    public static String spareField5 = "NA";
    public static String spareField6 = "NA";
    public static String spareField7 = "NA";
    public static String spareField8 = "NA";
    public static String spareField9 = "NA";
    public static String spareField10 = "NA";

    }
