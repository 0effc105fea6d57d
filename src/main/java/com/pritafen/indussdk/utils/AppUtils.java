/*
 * Static helpers for building requests: endpoint URL strings derived from one base URL, readers
 * for device identity (Wi-Fi IP and MAC, Bluetooth address, Android ID, device IDs, SIM ICCIDs),
 * null-default helpers and alert dialogs that cannot be cancelled. Several methods share the slot
 * codes D1S1 and D2S2. matchSimSlot and matchDeviceSlot compute a code from a given identifier.
 * getSavedSimDeviceId and getSimIccId read a code from the SIMSTATE shared preference to choose
 * which slot's identifier to report. fillDeviceAndExtras gathers several of these readers into one
 * request object. Every identity reader catches Exception and falls back to an empty, preset or
 * null string, so callers get no error.
 */
package com.pritafen.indussdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.widget.Toast;

import java.util.List;

public class AppUtils
{

	
	/**
	 * Each URL field below is built by string concatenation when the class initializes, so
	 * assigning a new baseUrl at runtime leaves all of them pointing at the old value.
	 */
	public static String baseUrl = "https://upi-uat.example:9043/upi/api/";
	
	public static String checkDevicePspUrl = baseUrl + "checkDevicePspService";
	public static String bankListUrl = baseUrl + "getBankListService";
	public static String accountListUrl = baseUrl +"getListofAccount";
	public static String registerUrl =baseUrl + "doRegisterService";
	public static String transPayUrl = baseUrl + "transPaySvc";
	public static String submitAddMoreAccountUrl = baseUrl + "submitAddMoreAccountService";
	public static String submitRegAccountUrl = baseUrl + "submitRegAccountService";
	public static String transCollectUrl = baseUrl + "transCollectSvc";
	public static String collectReqListUrl = baseUrl + "getCollectReqList";
	public static String txnHistoryUrl = baseUrl + "viewTxnHistoryService";
	public static String processChangeMpinUrl = baseUrl +"processChangeMPINService";
	public static String submitChangeMpinUrl = baseUrl +"submitChangeMPINService";
	public static String processBalEnqUrl = baseUrl +"processBalEnqService";
	public static String submitBalEnqMpinUrl = baseUrl +"submitBalEnqMPINService";
	public static String approveCollectReqUrl = baseUrl + "apprCollectReqSvc";
	public static String setMpinOtpUrl = baseUrl +"callSetMPINOTPService";
	public static String submitSetMpinUrl = baseUrl +"submitSetMPINService";
	public static String submitCollectMpinUrl = baseUrl +"submitCollectMPINSvc";
	public static String submitMpinUrl = baseUrl +"submitMPINSvc";
	public static String addMoreAccountsUrl = baseUrl +"addMoreAccountsService";
	public static String listKeysUrl = baseUrl +"listKeysService";
	public static String pspTransactionStatusUrl = baseUrl +"pspTransactionStatusQuery";
	public static String pspRaiseDisputesUrl = baseUrl +"pspRaiseDisputes";
	public static String txnUrl = baseUrl +"getTxnSvc";
	public static String raiseDisputeListUrl = baseUrl +"raiseDisputeList";
	public static String secQueryUrl = baseUrl +"getSecQueService";
	public static String secretDetailsUrl = baseUrl +"getSecretDtlsSvc";
	public static String checkVirtualAddressUrl = baseUrl +"checkVirtualAddress";
	public static String updateAccountUrl =baseUrl +"updateAccountSvc";
	public static String updateProfileUrl =baseUrl + "updateProfileSvc";
	public static String confirmBlockProfileUrl =baseUrl + "confirmBlockProfileSvc";
	public static String blockProfileUrl =baseUrl + "blockProfileSvc";
	public static String deregisterUserUrl =baseUrl + "deregisterUserSvc";
	public static String vpaListUrl =baseUrl + "getVPAList";
	public static String manageVpaUrl =baseUrl +"manageVPA";
	public static String addVpaUrl = baseUrl +"addVPA";
	public static String submitVpaUrl = baseUrl +"submitVPA";
	/**
	 * The two token URLs are full literals rather than being built from baseUrl, and each carries
	 * its grant type and client parameters in the query string.
	 */
	public static String tokenUrl = "https://upi-uat.example:9043/oauth/token?grant_type=client_credentials&client_id=CLIENT_ID&client_secret=CLIENT_SECRET";
	public static String refreshTokenUrl = "https://upi-uat.example:9043/oauth/token?grant_type=refresh_token&client_id=CLIENT_ID&client_secret=CLIENT_SECRET";
	
	public static String blankValue = "";
	
	/**
	 * Returns the Wi-Fi interface's IPv4 address as dotted text. It returns a fixed fallback when
	 * no address is assigned, and null if the lookup throws.
	 */
	public static String getLocalIpAddress(Context context) {
		 String ipAddress = null;
		 try {
			   
			 WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE); 
			
			 WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			 int ipAddress1 = wifiInfo.getIpAddress();
			 ipAddress = Formatter.formatIpAddress(ipAddress1);
			 
			   if(ipAddress == null || ipAddress.equalsIgnoreCase("0.0.0.0"))
			   {
				   // Fallback address when no Wi-Fi address is available
				   ipAddress = "172.16.50.65";
			   }
			   
			    
			  } 
		 catch (Exception ex) 
		  {
		     // On any exception a short toast is shown and null is returned. fillDeviceAndExtras
		     // passes that null straight into the request.
		     Toast.makeText(context, ".", Toast.LENGTH_SHORT).show();
		     ipAddress = null;
		  }
		  
		  return ipAddress;
		}
	
	/**
	 * Returns SIM ICCIDs chosen by the three flags. With all three true it joins the first two
	 * active subscriptions with '~', so ICCIDs A and B give A~B. With simSlotOne and one ready
	 * flag it returns the ICCID at index 0 of the active list. Otherwise it returns
	 * TelephonyManager's single serial number.
	 */
	public static String getSimSerialNumbers(Context context,
			boolean simSlotOne, boolean isReadyOne, boolean isReadySecond) {

		String ids = "";
		TelephonyManager telephonyManager = null;
		try {
			telephonyManager = (TelephonyManager) context
					.getSystemService(context.TELEPHONY_SERVICE);
			if (simSlotOne && isReadyOne && isReadySecond) {
				// SubscriptionManager exists only from Android 5.1 (API 22), so older versions can
				// read only the single serial number.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					SubscriptionManager subscriptionManager = SubscriptionManager
							.from(context);
					List<SubscriptionInfo> subsInfoList = subscriptionManager
							.getActiveSubscriptionInfoList();
					// A null list, or one with fewer than two entries, throws here and falls back
					// to the single serial number. The result can therefore hold one ICCID with no
					// '~'.
					try {
						ids = subsInfoList.get(0).getIccId() + "~"
								+ subsInfoList.get(1).getIccId();
					} catch (Exception ex) {
						ids = telephonyManager.getSimSerialNumber();
					}
				} else {
					ids = telephonyManager.getSimSerialNumber();
				}
			} else if (simSlotOne && isReadyOne) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					SubscriptionManager subscriptionManager = SubscriptionManager
							.from(context);
					List<SubscriptionInfo> subsInfoList = subscriptionManager
							.getActiveSubscriptionInfoList();
					try {
						ids = subsInfoList.get(0).getIccId();
					} catch (Exception ex) {
						ids = telephonyManager.getSimSerialNumber();
					}
				} else {
					ids = telephonyManager.getSimSerialNumber();
				}

			} else if (simSlotOne && isReadySecond) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					SubscriptionManager subscriptionManager = SubscriptionManager
							.from(context);
					List<SubscriptionInfo> subsInfoList = subscriptionManager
							.getActiveSubscriptionInfoList();
					try {
						ids = subsInfoList.get(0).getIccId();
					} catch (Exception ex) {
						ids = telephonyManager.getSimSerialNumber();
					}
				} else {
					ids = telephonyManager.getSimSerialNumber();
				}
			} else {
				ids = telephonyManager.getSimSerialNumber();
			}

		} catch (Exception ex) {
		}

		// If anything above throws, the value assigned so far is returned. That is the empty
		// string when the telephony lookup itself failed, and getSimSerialNumber can also yield
		// null.
		return ids;

	}
	
	/**
	 * Reports which slot code the given ICCID belongs to: D1S1 or D2S2 on a match, and the empty
	 * string on no match or on any exception.
	 */
	public static String matchSimSlot(Context context,
			boolean simSlotOne,
			boolean isReadyOne, boolean isReadySecond,String matchSerialNumber) {

		String ids = "";
		TelephonyManager telephonyManager = null;
		try {
			
			telephonyManager = (TelephonyManager) context
					.getSystemService(context.TELEPHONY_SERVICE);
			if (simSlotOne && isReadyOne && isReadySecond) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					SubscriptionManager subscriptionManager = SubscriptionManager
							.from(context);
					List<SubscriptionInfo> subsInfoList = subscriptionManager
							.getActiveSubscriptionInfoList();
					try {
						String serialNumbers = subsInfoList.get(0).getIccId() + "~"
								+ subsInfoList.get(1).getIccId();
						
						// The comparison ignores case, and a null matchSerialNumber never matches,
						// giving an empty result. A null ICCID at either index throws and reaches
						// the catch below, which also gives an empty result.
						if(subsInfoList.get(0).getIccId().equalsIgnoreCase(matchSerialNumber))
						{
							ids = "D1S1";
						}
						else if(subsInfoList.get(1).getIccId().equalsIgnoreCase(matchSerialNumber))
						{
							ids = "D2S2";
						}
						else
						{
							ids = "";
						}
					} catch (Exception ex) {
						
						telephonyManager.getSimSerialNumber();
						ids = "";
						
					}
				} else
				{
					telephonyManager.getSimSerialNumber();
				}
			} else if (simSlotOne && isReadyOne) {
				
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					SubscriptionManager subscriptionManager = SubscriptionManager
							.from(context);
					List<SubscriptionInfo> subsInfoList = subscriptionManager
							.getActiveSubscriptionInfoList();
					try {
						
						
						// With only the first slot ready, a match at index 0 of the active list
						// gives D1S1. Any exception retries the comparison against
						// TelephonyManager's single serial number.
						if(subsInfoList.get(0).getIccId().equalsIgnoreCase(matchSerialNumber))
						{
							ids = "D1S1";
						}
					} catch (Exception ex) {
						
						String serialNumber = telephonyManager.getSimSerialNumber();
						 if(serialNumber.equalsIgnoreCase(matchSerialNumber))
						{
							ids = "D1S1";
						}
						
					}
				} else
				{
					String serialNumber = telephonyManager.getSimSerialNumber();
					if(serialNumber.equalsIgnoreCase(matchSerialNumber))
					{
						ids = "D1S1";
					}
				}
				
			

			} else if (simSlotOne && isReadySecond) {
				
				
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					SubscriptionManager subscriptionManager = SubscriptionManager
							.from(context);
					List<SubscriptionInfo> subsInfoList = subscriptionManager
							.getActiveSubscriptionInfoList();
					try {
						
						
						// With only the second slot flagged ready, index 0 of the active list is
						// compared, and a match is reported as D2S2.
						if(subsInfoList.get(0).getIccId().equalsIgnoreCase(matchSerialNumber))
						{
							ids = "D2S2";
						}
					} catch (Exception ex) {
						
						String serialNumber = telephonyManager.getSimSerialNumber();
						 if(serialNumber.equalsIgnoreCase(matchSerialNumber))
						{
							ids = "D1S1";
						}
						
					}
				} else
				{
					String serialNumber = telephonyManager.getSimSerialNumber();
					if(serialNumber.equalsIgnoreCase(matchSerialNumber))
					{
						ids = "D2S2";
					}
				}
				
				
			} else {
				
				// Every other flag combination, including all false, checks only the single serial
				// number. A null serial throws, and the outer catch returns empty.
				String serialNumber = telephonyManager.getSimSerialNumber();
				 if(serialNumber.equalsIgnoreCase(matchSerialNumber))
				{
					ids = "D1S1";// D1S1 single sim cases 
				}
			}

		} catch (Exception ex) {
			ex.getStackTrace();
			ids = "";
		}

		return ids;

	}
	
	
	/**
	 * Used for add1 to add8 in fillDeviceAndExtras, so a missing key is sent as an empty string.
	 */
	public static String nullToEmpty(String value)
	{
		
		return value == null ? "" : value;
	}
	
	/*
	 * Function to show dialog box for error handling
	 */
	public static void showDialog(Activity act, String message, String title, boolean flag)
	{
		// The dialog cannot be cancelled, so the OK button is the only way out. Its handling is
		// decided by flag inside FinishOnDismissListener.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
		
		alertDialogBuilder
		.setMessage(message)
		.setTitle(title)
		.setCancelable(false)
		.setNegativeButton("OK",new FinishOnDismissListener(flag,act));
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
	}
	
	/*
	 * Function to show dialog box if device is not connected on any network
	 */
	public static void showNoNetworkDialog(Context con, String message, String title)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(con);
		
		// As in showDialog, OK is the only way to leave this dialog, and its listener receives the
		// same context.
		alertDialogBuilder
		.setMessage("Your Device is not connected on the network. Please check your network connectivity and try again.")
		.setTitle(title)
		.setCancelable(false)
		.setNegativeButton("OK",new ContextFinishListener(con));
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
	}
	
	/**
	 * Returns whatever WifiInfo reports as the MAC address. The preset default survives only if
	 * the Wi-Fi lookup throws before the assignment.
	 */
	public static String getMacAddress2(Context context){
		  String macAddress = "127.1.0.0";
		  
		  try {
		   WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
		   WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		   macAddress = wifiInfo.getMacAddress();
		  } catch (Exception e) {
			  e.printStackTrace();
		  }

		  return macAddress;
		  
		 }
	
	/**
	 * Uses the same flag logic as getSimSerialNumbers, but for device IDs read by slot index: 0
	 * for the first slot and 1 for the second. Both are joined by '~' when all three flags are
	 * true, and the no-argument getDeviceId is used in the remaining cases.
	 */
	public static String getDeviceIds(Context context,
			boolean simSlotOne, boolean isReadyOne, boolean isReadySecond) {

		TelephonyManager manager = null;
		String ids = "";
		try {
			manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (simSlotOne && isReadyOne && isReadySecond) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
						ids = manager.getDeviceId(0) + "~"
								+ manager.getDeviceId(1);

					} else {
						ids = manager.getDeviceId();
					}
					
			} else if (simSlotOne && isReadyOne) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					ids = manager.getDeviceId(0);

				} else {
					ids = manager.getDeviceId();
				}
			} else if (simSlotOne && isReadySecond) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					ids = manager.getDeviceId(1);

				} else {
					ids = manager.getDeviceId();
				}
			} else {
				ids = manager.getDeviceId();
			}

		} catch (Exception ex) {
		}

		// Any exception is swallowed, returning the empty string or a value already assigned.
		return ids;

	}
	
	
	/**
	 * Maps a device ID to a slot code the way matchSimSlot maps an ICCID. It returns empty on no
	 * match or on an exception.
	 */
	public static String matchDeviceSlot(Context context,
			boolean simSlotOne, boolean isReadyOne, boolean isReadySecond,String matchDeviceId) {

		TelephonyManager manager = null;
		String ids = "";
		try {
			manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (simSlotOne && isReadyOne && isReadySecond) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
						String deviceIds = manager.getDeviceId(0) + "~"
								+ manager.getDeviceId(1);
						// Here the slot's own ID is the receiver, so a null matchDeviceId simply
						// fails to match. In the branches below matchDeviceId is the receiver, so
						// a null throws and the catch returns empty.
						if(manager.getDeviceId(0).equalsIgnoreCase(matchDeviceId))
						{
							ids = "D1S1";
						}
						else if(  manager.getDeviceId(1).equalsIgnoreCase(matchDeviceId))
						{
							ids = "D2S2";
						}

					} else {
						manager.getDeviceId();
						ids = "D1S1";
						
						
					}
					
			} else if (simSlotOne && isReadyOne) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					if(matchDeviceId.equalsIgnoreCase(manager.getDeviceId(0)))
					{
						ids = "D1S1";
					}

				} else {
					if(matchDeviceId.equalsIgnoreCase(manager.getDeviceId())){
						ids = "D1S1";
					}
				}
			} else if (simSlotOne && isReadySecond) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					if(matchDeviceId.equalsIgnoreCase(manager.getDeviceId(1)))
					{
						ids = "D2S2";
					}

				} else {
					if(matchDeviceId.equalsIgnoreCase(manager.getDeviceId())){
						ids = "D1S1";
					}
				}
			} else {
				if(matchDeviceId.equalsIgnoreCase(manager.getDeviceId()))
				{
					ids = "D1S1";
				}
			}

		} catch (Exception ex) {
			ex.getStackTrace();
			ids = "";
		}

		return ids;

	}
	
	
	/**
	 * Fills the device identity and platform values locally, and the caller's add1..add10, as the
	 * SDK's screens send them with each request.
	 */
	public static void fillDeviceAndExtras(Context context, android.os.Bundle bundle, PaymentRequest request)
	{
		// The device ID follows the slot code saved under SIMSTATE, through getSavedSimDeviceId,
		// so a stored D2S2 sends the second slot's ID.
		request.setDeviceId(getSavedSimDeviceId(context));
		request.setOs(AppConstants.osVersion);
		request.setLocation(AppConstants.locationName);
		request.setGeoCode(AppConstants.location);
		// This can be null when the IP lookup threw, and is the fixed fallback when Wi-Fi has no
		// address.
		request.setIp(getLocalIpAddress(context));
		request.setDeviceType(AppConstants.deviceType);
		request.setApp(context.getPackageName());
		request.setCapability(AppConstants.merchantKey);
		// bundle must not be null, because getString on it is unguarded and any exception
		// propagates to the caller.
		request.setAdd1(nullToEmpty(bundle.getString("add1")));
		request.setAdd2(nullToEmpty(bundle.getString("add2")));
		request.setAdd3(nullToEmpty(bundle.getString("add3")));
		request.setAdd4(nullToEmpty(bundle.getString("add4")));
		request.setAdd5(nullToEmpty(bundle.getString("add5")));
		request.setAdd6(nullToEmpty(bundle.getString("add6")));
		request.setAdd7(nullToEmpty(bundle.getString("add7")));
		request.setAdd8(nullToEmpty(bundle.getString("add8")));
		// add9 and add10 default to NA, while add1 to add8 default to the empty string.
		request.setAdd9(nullToNa(bundle.getString("add9")));
		request.setAdd10(nullToNa(bundle.getString("add10")));
	}
	
	public static String nullToNa(String value)
	{
		
		return value == null ? "NA" : value;
	}
	
	/**
	 * Returns the default adapter's hardware address. On a device without Bluetooth,
	 * getDefaultAdapter returns null, the call throws, and the preset default is returned.
	 */
	public static String getBluetoothAddress(Context context)
	{
		String bluetoothAddress = "127.1.0.0";
		try {
			 bluetoothAddress = BluetoothAdapter.getDefaultAdapter().getAddress();
			} catch (Exception e) {
				bluetoothAddress = "127.1.0.0";
				e.printStackTrace();
			}   
		return bluetoothAddress;
	}
	
	/**
	 * The preset constant is used only when the read throws. A null result from Settings.Secure is
	 * returned as is.
	 */
	public static String getAndroidId(Context context)
	{
		String android_id = "801444984325965";
		try {
			 android_id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID); 
			} catch (Exception e) {
				android_id = "801444984325965";
				e.printStackTrace();
			}
		
		return android_id;
	}
	
	/**
	 * Checks only that getActiveNetworkInfo is non-null, not that network's connection state.
	 */
	public static boolean isNetworkAvailable(Context con) 
	{
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    if(activeNetworkInfo != null)
	    	return true;
	    else
	    	return false;
	    
	}
	
	/**
	 * Reads the slot code from the SIMSTATE preference, defaulting to NA. D1S1 gives slot 0's
	 * device ID, D2S2 gives slot 1's, and anything else gives the no-argument getDeviceId;
	 * comparison ignores case. Any exception returns the empty string.
	 */
	public static String getSavedSimDeviceId(Context context)
	{
		String deviceId = "";
		TelephonyManager manager = null;
		try {
			String simSlotSaved = context.getSharedPreferences("SIMSTATE", 0).getString("SIMSTATE", "NA");	
			manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (simSlotSaved.equalsIgnoreCase("D1S1")) {
				deviceId = manager.getDeviceId(0);
				
			} else if (simSlotSaved.equalsIgnoreCase("D2S2")) {
				deviceId = manager.getDeviceId(1);
			} else {
				deviceId = manager.getDeviceId();
			}

		} catch (Exception ex) {
		}
		
		return deviceId;
	}
	
	/**
	 * Returns the ICCID of the slot named by the saved SIMSTATE code. DeviceSimInfo's cached
	 * readiness flags decide which active-subscription index is read.
	 */
	public static String getSimIccId(Context context)
	{
		String simStateSaved = "";
		String simSerialNumbers = "";
		try {
			
			simStateSaved = context.getSharedPreferences("SIMSTATE", 0).getString("SIMSTATE", "NA");	
			
			String deviceID1 = "";
			String deviceID2 = "";
			boolean getSimStateGemini = false;
			boolean getSimStateGemini_2 = false;
			boolean getDeviceIdGemini = false;

			// DeviceSimInfo computes its values once and caches them, so these flags reflect its
			// first call rather than the current SIM state. If it throws, all flags stay false and
			// the final else branch is used.
			try {

				DeviceSimInfo instance = DeviceSimInfo.getInstance(context);
				deviceID1 = instance.getDeviceId();
				deviceID2 = instance.getSecondDeviceId();
				getSimStateGemini = instance.isSimReady();
				getSimStateGemini_2 = instance.isSecondSimReady();
				getDeviceIdGemini = instance.hasSecondDeviceId();
			} catch (Exception e) {
				e.getStackTrace();
			}

			TelephonyManager mgr = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);

			// Getting simserialnumbers on the basis of SIM slot;
			if (getDeviceIdGemini && getSimStateGemini && getSimStateGemini_2) {

				if (simStateSaved.equalsIgnoreCase("D1S1")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
						SubscriptionManager subscriptionManager = SubscriptionManager
								.from(context);
						List<SubscriptionInfo> subsInfoList = subscriptionManager
								.getActiveSubscriptionInfoList();
						try {
							simSerialNumbers = subsInfoList.get(0).getIccId();
						} catch (Exception ex) {
							simSerialNumbers = mgr.getSimSerialNumber();
						}
					} else {
						simSerialNumbers = mgr.getSimSerialNumber();
					}
				} else if (simStateSaved.equalsIgnoreCase("D2S2")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

						SubscriptionManager subscriptionManager = SubscriptionManager
								.from(context);
						List<SubscriptionInfo> subsInfoList = subscriptionManager
								.getActiveSubscriptionInfoList();
						try {
							simSerialNumbers = subsInfoList.get(1).getIccId();
						} catch (Exception ex) {
							simSerialNumbers = mgr.getSimSerialNumber();
						}

					} else {
						simSerialNumbers = mgr.getSimSerialNumber();
					}
				} else {
					simSerialNumbers = mgr.getSimSerialNumber();
				}

			} else if (getDeviceIdGemini && getSimStateGemini) {
				if (simStateSaved.equalsIgnoreCase("D1S1")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
						SubscriptionManager subscriptionManager = SubscriptionManager
								.from(context);
						List<SubscriptionInfo> subsInfoList = subscriptionManager
								.getActiveSubscriptionInfoList();
						try {
							simSerialNumbers = subsInfoList.get(0).getIccId();
						} catch (Exception ex) {
							simSerialNumbers = mgr.getSimSerialNumber();
						}
					} else {
						simSerialNumbers = mgr.getSimSerialNumber();
					}

				} else {
					// With only the first slot ready, a code other than D1S1 yields an empty ICCID
					// rather than the single serial number.
					simSerialNumbers = "";
				}

			} else if (getDeviceIdGemini && getSimStateGemini_2) {
				if (simStateSaved.equalsIgnoreCase("D2S2")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
						SubscriptionManager subscriptionManager = SubscriptionManager
								.from(context);
						List<SubscriptionInfo> subsInfoList = subscriptionManager
								.getActiveSubscriptionInfoList();
						try {
							// In this branch the code D2S2 reads index 0 of the active list, not
							// index 1 as in the both-ready case.
							simSerialNumbers = subsInfoList.get(0).getIccId();
						} catch (Exception ex) {
							simSerialNumbers = mgr.getSimSerialNumber();
						}
					} else {
						simSerialNumbers = mgr.getSimSerialNumber();
					}
				} else {
					simSerialNumbers = mgr.getSimSerialNumber();
				}
			} else {
				simSerialNumbers = mgr.getSimSerialNumber();
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception not handled by the inner fallbacks returns the empty string.
			simSerialNumbers = "";
		}
		
		return simSerialNumbers;
	}
}
