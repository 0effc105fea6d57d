package in.weltelio.upi.hdfc.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

/**
 * Helpers shared by the HDFC screens and the PSP service URLs. Every URL is made from baseUrl
 * when the class loads.
 */
public final class UpiUtils {

    public static String baseUrl = "https://upi-hdfc.example:9443/hdfcupi/api/";

    public static String checkDeviceIdUrl = baseUrl + "checkDeviceId";
    public static String checkVpaUrl = baseUrl + "checkVpa";
    public static String secretQuestionListUrl = baseUrl + "secretQuestionList";
    public static String bankListUrl = baseUrl + "bankList";
    public static String bankAccountListUrl = baseUrl + "bankAccountList";
    public static String registerExplicitVpaUrl = baseUrl + "registerExplicitVpa";
    public static String addExplicitAccountUrl = baseUrl + "addExplicitAccount";
    public static String accountListUrl = baseUrl + "accountList";
    public static String setDefOrRemAccountUrl = baseUrl + "setDefOrRemAccount";
    public static String updateDeviceSimUrl = baseUrl + "updateDeviceSim";
    public static String blockUnblockProfileUrl = baseUrl + "blockUnblockProfile";
    public static String deRegisterUrl = baseUrl + "deRegister";
    public static String setMpinInitiateUrl = baseUrl + "setMpinInitiate";
    public static String setMpinConfUrl = baseUrl + "setMpinConf";
    public static String changeMpinInitiateUrl = baseUrl + "changeMpinInitiate";
    public static String changeMpinConfUrl = baseUrl + "changeMpinConf";
    public static String accBalInitiateUrl = baseUrl + "accBalInitiate";
    public static String accBalConfUrl = baseUrl + "accBalConf";
    public static String payTranInitiateUrl = baseUrl + "payTranInitiate";
    public static String payTranConfUrl = baseUrl + "payTranConf";
    public static String collectInitiateUrl = baseUrl + "collectInitiate";
    public static String collectListUrl = baseUrl + "collectList";
    public static String collectApproveInitiateUrl = baseUrl + "collectApproveInitiate";
    public static String collectApproveConfUrl = baseUrl + "collectApproveConf";
    public static String tranHistUrl = baseUrl + "tranHist";
    public static String tranStatusUrl = baseUrl + "tranStatus";
    public static String disputeTypeListUrl = baseUrl + "disputeTypeList";
    public static String raiseDisputeUrl = baseUrl + "raiseDispute";
    public static String disputeListUrl = baseUrl + "disputeList";
    public static String disputeStatusUrl = baseUrl + "disputeStatus";

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String orNa(String value) {
        return value == null ? "NA" : value;
    }

    /** The phone's device id, or the caller's when the phone gives none. */
    public static String getDeviceIdOrFallback(Context context, String deviceId) {
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (!TextUtils.isEmpty(id)) return id;
        } catch (Exception e) {
        }
        return nullToEmpty(deviceId);
    }

    /** The SIM's serial number, or the caller's when the phone gives none. */
    public static String getSimSerialOrFallback(Context context, String simId) {
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
            if (!TextUtils.isEmpty(id)) return id;
        } catch (Exception e) {
        }
        return nullToEmpty(simId);
    }

    public static String getIpAddress2(Context context) {
        try {
            int ip = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
            if (ip != 0) return Formatter.formatIpAddress(ip);
        } catch (Exception e) {
        }
        return AppConstants.ipAddress;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null && manager.getActiveNetworkInfo() != null;
    }

    public static void showNoNetworkDialog(final Context context, String title) {
        new AlertDialog.Builder(context)
                .setMessage("Your device is not connected to a network. Please check your connection and try again.")
                .setTitle(title)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (context instanceof Activity) ((Activity) context).finish();
                    }
                }).create().show();
    }

    public static void showDialogAndMaybeFinish(final Activity activity, String message, String title, final boolean finish) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finish) activity.finish();
                    }
                }).create().show();
    }
}
