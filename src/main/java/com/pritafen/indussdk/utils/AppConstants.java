/*
 * Global default values the SDK reads: device and location descriptors, app and SDK identifiers,
 * state labels and a run of "NA" placeholders. Every field is public static and not final, so any
 * code can reassign one at runtime, and every later reader sees the new value. osVersion,
 * deviceModel and deviceBrand are read from android.os.Build once, when the class is first
 * initialized.
 */
package com.pritafen.indussdk.utils;

public class AppConstants {
    public static String location = "10.0000 ,20.0000";
    public static String locationName = "Sample Area, Sample City";
    public static String ipAddress = "203.0.113.32";
    public static String deviceType = "MOB";
    /**
     * The release string is appended with no separator, so a device reporting release "13" yields
     * "Android13".
     */
    public static String osVersion = "Android" + android.os.Build.VERSION.RELEASE;
    public static String appName = "MGSAPP";
    public static String merchantKey = "5200000200010004000639292929292";
    public static String blankValue = "";
    /**
     * Some labels differ only in case ("initial" vs "INITIAL", "ROTATE" vs "rotate"), and
     * String.equals is case-sensitive, so use the exact constant that the reading code compares
     * against. CLServiceConnectionListener, for one, uses initialLabel as its default type.
     */
    public static String initialState = "initial";
    public static String resetState = "RESET";
    public static String rotateState = "ROTATE";
    public static String rotateLabel = "rotate";
    public static String initialLabel = "INITIAL";
    public static String blankText = "";
    public static String countryCode = "IND";
    public static String placeholderP = "NA";
    public static String placeholderQ = "NA";
    public static String placeholderR = "NA";
    public static String placeholderS = "NA";
    public static String placeholderT = "NA";
    public static String placeholderU = "NA";
    public static String placeholderV = "NA";
    public static String placeholderW = "NA";
    public static String placeholderX = "NA";
    public static String placeholderY = "NA";
    public static String appId = "com.pritafen.indussdk";
    public static String appPackage = "com.pritafen.indussdk";
    public static String appVersion = "1.0";
    public static String sdkVersion = "1.0";
    public static String appType = "SDK";
    public static String channel = "MOBILE";
    public static String source = "APP";
    public static String appPrivateSms = "N";
    public static String deviceModel = android.os.Build.MODEL;
    public static String deviceBrand = android.os.Build.BRAND;
}
