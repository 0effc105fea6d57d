/*
 * Collects device identifiers, SIM ready states and SIM serials for up to two slots, and saves
 * them in SessionManager for DeviceIdentity to read. getInstance builds a singleton once, using
 * TelephonyManager and then reflective per-slot methods. On every call it replaces the stored
 * context, which both store methods need. On API 22 and above the store methods read slot data
 * from SubscriptionManager; below that they use the fields cached by create. Both store methods
 * swallow every exception, so a failure part-way through can leave some session values written and
 * others untouched.
 */
package in.lantalor.weltelio.views.upi;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import in.lantalor.weltelio.views.core.SessionManager;

import java.lang.reflect.Method;
import java.util.List;

public class DeviceInfo {
	/**
	 * Lazily created by create and shared for the life of the process; the SIM data it caches is
	 * never refreshed after creation.
	 */
	private static DeviceInfo instance;
	private String deviceId, deviceId2;
	private String simSerial, simSerial2;
	private boolean sim1Ready, sim2Ready;
	/**
	 * The last context passed to getInstance; both store methods do nothing while it is null.
	 */
	private Context context;

	private DeviceInfo() {}

	public static DeviceInfo getInstance(Context context) {
		if (instance == null) {
			instance = create(context);
		}
		instance.context = context;
		return instance;
	}

	/**
	 * For each kind of data, create starts from the single-SIM TelephonyManager value. It then
	 * tries the "Gemini" methods for slots 0 and 1, then the indexed standard methods. If both
	 * method families throw, the single-SIM value is kept and the second-slot value stays null or
	 * false.
	 */
	private static DeviceInfo create(Context context) {
		if (instance == null) {
			instance = new DeviceInfo();
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			instance.deviceId = telephonyManager.getDeviceId();
			// A null deviceId2 is how hasDeviceId2 decides the device is single-SIM.
			instance.deviceId2 = null;
			try {
				instance.deviceId = invokeStringMethod(context,
						"getDeviceIdGemini", 0);
				instance.deviceId2 = invokeStringMethod(context,
						"getDeviceIdGemini", 1);
			} catch (SimLookupException e) {
				try {
					instance.deviceId = invokeStringMethod(context,
							"getDeviceId", 0);
					instance.deviceId2 = invokeStringMethod(context,
							"getDeviceId", 1);
				} catch (SimLookupException e1) {

				}
			}
			// sim1Ready starts from the default SIM state, and sim2Ready defaults to false unless
			// a reflective call succeeds.
			instance.sim1Ready = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
			instance.sim2Ready = false;

			try {
				instance.sim1Ready = invokeBooleanMethod(context,
						"getSimStateGemini", 0);
				instance.sim2Ready = invokeBooleanMethod(context,
						"getSimStateGemini", 1);
			} catch (SimLookupException e) {
				try {
					instance.sim1Ready = invokeBooleanMethod(context,
							"getSimState", 0);
					instance.sim2Ready = invokeBooleanMethod(context,
							"getSimState", 1);
				} catch (SimLookupException e1) {
				}
			}

			instance.simSerial = telephonyManager.getSimSerialNumber();
			instance.simSerial2 = null;

			try {
				instance.simSerial = invokeStringMethod(context,
						"getSimSerialNumberGemini", 0);
				instance.simSerial2 = invokeStringMethod(context,
						"getSimSerialNumberGemini", 1);
			} catch (SimLookupException e) {
				try {
					instance.simSerial = invokeStringMethod(context,
							"getSimSerialNumber", 0);
					instance.simSerial2 = invokeStringMethod(context,
							"getSimSerialNumber", 1);
				} catch (SimLookupException e1) {
				}
			}
		}

		return instance;
	}

	/**
	 * extras must carry an int "subscription" id. Example on API 22 and above: with one active SIM
	 * in slot 1, subSet becomes 1, its ICCID is written to the second ICCID key and the first key
	 * gets "".
	 */
	public void storeSimDetails(Bundle extras) {

		try{

			if (context != null && extras != null) {

				int subSet = 0;
				String iccId = "";
				String deviceId = "";
				String realIccId1 = "";
				String realIccId2 = "";

				// SDK_INT greater than 21 means API 22 and above.
				if (Build.VERSION.SDK_INT > 21) {
					SubscriptionManager subscriptionManager = SubscriptionManager
							.from(context);

					SubscriptionInfo subscriptionInfo = subscriptionManager
							.getActiveSubscriptionInfo( extras.getInt("subscription") );

					List<SubscriptionInfo> subscriptionList = subscriptionManager
							.getActiveSubscriptionInfoList();

					// If the id has no active subscription, the null result throws here and the
					// outer catch skips every write.
					iccId = subscriptionInfo.getIccId();

					subSet = subscriptionInfo.getSimSlotIndex();

					// The device id is fetched reflectively for the subscription's slot; a
					// SimLookupException here also ends in the outer catch.
					deviceId = invokeStringMethod(context,
							"getDeviceId", subSet);

					// With two active subscriptions, list position decides which ICCID is treated
					// as first and which as second, not the slot index.
					if(subscriptionList.size() == 2)	{
						//both are active
						realIccId1 = subscriptionList.get(0).getIccId();
						realIccId2 = subscriptionList.get(1).getIccId();

					}else{
						// A slot index other than 0 or 1 leaves both ICCIDs empty.
						if(subSet == 0)	{
							//only sim1 is active
							realIccId1 = subscriptionList.get(0).getIccId();
							realIccId2 = "";

						}else if(subSet == 1) {
							//only sim2 is active
							realIccId2 = subscriptionList.get(0).getIccId();
							realIccId1 = "";
						}
					}

				}else{

					// Below API 22, the cached singleton fields are used, and dual-SIM handling
					// applies only when a second device id was found.
					if( instance.hasDeviceId2() ){

						// If neither SIM is ready, both ICCIDs stay "" and subSet stays 0.
						if(instance.isSim1Ready() && instance.isSim2Ready()){

							realIccId1 = instance.getSimSerial();
							realIccId2 = instance.getSimSerial2();
							subSet = 0;

						}

						if(instance.isSim1Ready() && !instance.isSim2Ready()){

							realIccId1 = instance.getSimSerial();
							realIccId2 = "";
							subSet = 0;

						}

						if(instance.isSim2Ready() && !instance.isSim1Ready()){

							realIccId1 = "";
							realIccId2 = instance.getSimSerial2();
							subSet = 1;

						}

						TelephonyManager telephonyManager = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);

						// The selected ICCID and device id come from the default TelephonyManager
						// calls rather than a chosen slot.
						iccId = telephonyManager.getSimSerialNumber();
						deviceId = telephonyManager.getDeviceId();

					}else{

						TelephonyManager telephonyManager = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);

						iccId = telephonyManager.getSimSerialNumber();
						deviceId = telephonyManager.getDeviceId();

						realIccId1 = iccId;
						realIccId2 = "";

						subSet = 0;

					}

				}

				// The first and third keys are written only here; DeviceIdentity's first branch
				// reads them.
				SessionManager.getInstance(context).putString( "fg#$%^lutrq9", iccId );
				SessionManager.getInstance(context).putInt( "RJKG(&^qt3q3", subSet );
				SessionManager.getInstance(context).putString( "uwhil!@#$093", deviceId );
				SessionManager.getInstance(context).putString( "#$hwlj0442%^3#", realIccId1 );
				SessionManager.getInstance(context).putString( "jvajvn(&^.pkq3", realIccId2 );
				SessionManager.getInstance(context).putString( "zxrlwg!@#$093*", instance.getDeviceId() );
				// deviceId2 may be null on single-SIM devices.
				SessionManager.getInstance(context).putString( "sdnbkw*^%74!99", instance.getDeviceId2() );

			}

		}catch(Exception e){}

	}

	/**
	 * Works like storeSimDetails but without a chosen subscription. It writes the slot, both
	 * ICCIDs and both cached device ids, but not the selected ICCID or device id. An empty
	 * subscription list makes get(0) throw, and the catch then drops everything.
	 */
	public void storeDefaultSimDetails() {

		try{

			if (context != null) {

				String realIccId1 = "";
				String realIccId2 = "";
				int setSlot = 0;

				if (Build.VERSION.SDK_INT > 21) {
					SubscriptionManager subscriptionManager = SubscriptionManager
							.from(context);

					List<SubscriptionInfo> subscriptionList = subscriptionManager
							.getActiveSubscriptionInfoList();

					if(subscriptionList.size() == 2)	{
						//both are active
						realIccId1 = subscriptionList.get(0).getIccId();
						realIccId2 = subscriptionList.get(1).getIccId();
						setSlot = 0;

					}else{
						if(subscriptionList.get(0).getSimSlotIndex() == 0) {
							//only sim1 is active
							realIccId1 = subscriptionList.get(0).getIccId();
							realIccId2 = "";
							setSlot = 0;

						}else if(subscriptionList.get(0).getSimSlotIndex() == 1) {
							//only sim2 is active
							realIccId2 = subscriptionList.get(0).getIccId();
							realIccId1 = "";
							setSlot = 1;
						}
					}

				}else{

					// setSlot stays 0 unless only slot 2 is ready. If neither slot is ready, both
					// ICCIDs are written as "".
					if( instance.hasDeviceId2() ){

						if(instance.isSim1Ready() && instance.isSim2Ready()){

							realIccId1 = instance.getSimSerial();
							realIccId2 = instance.getSimSerial2();
						}

						if(instance.isSim1Ready() && !instance.isSim2Ready()){

							realIccId1 = instance.getSimSerial();
							realIccId2 = "";
						}

						if(instance.isSim2Ready() && !instance.isSim1Ready()){

							realIccId1 = "";
							realIccId2 = instance.getSimSerial2();
							setSlot = 1;
						}


					}else{

						TelephonyManager telephonyManager = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);

						realIccId1 = telephonyManager.getSimSerialNumber();
						realIccId2 = "";
					}
				}

				SessionManager.getInstance(context).putInt( "RJKG(&^qt3q3", setSlot );
				SessionManager.getInstance(context).putString( "#$hwlj0442%^3#", realIccId1 );
				SessionManager.getInstance(context).putString( "jvajvn(&^.pkq3", realIccId2 );
				SessionManager.getInstance(context).putString( "zxrlwg!@#$093*", instance.getDeviceId() );
				SessionManager.getInstance(context).putString( "sdnbkw*^%74!99", instance.getDeviceId2() );

			}

		}catch(Exception e) {}

	}

	/**
	 * Finds a public one-int-argument method by name on the runtime TelephonyManager class and
	 * calls it with the slot. A null result returns null. Any lookup or invocation failure becomes
	 * a SimLookupException carrying the method name, which lets create move on to the next method
	 * family.
	 */
	private static String invokeStringMethod(Context context,
											 String methodName, int slot) throws SimLookupException {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String value = null;
		try {
			Class<?> telephonyManagerClass = Class.forName(telephonyManager
					.getClass().getName());
			Method method = telephonyManagerClass.getMethod(methodName,
					int.class);
			Object result = method.invoke(telephonyManager, slot);
			value = result != null ? result.toString() : null;
		} catch (Exception e) {
			throw new SimLookupException(methodName);
		}
		return value;
	}

	private static boolean invokeBooleanMethod(Context context,
											   String methodName, int slot) throws SimLookupException {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		boolean value = false;
		try {
			Class<?> telephonyManagerClass = Class.forName(telephonyManager
					.getClass().getName());
			Method method = telephonyManagerClass.getMethod(methodName,
					int.class);
			Object result = method.invoke(telephonyManager, slot);
			// The result counts as ready only if its text parses to SIM_STATE_READY. Non-numeric
			// text throws, and that is rethrown as SimLookupException.
			value = result != null
					&& Integer.parseInt(result.toString()) == TelephonyManager.SIM_STATE_READY;
		} catch (Exception e) {
			throw new SimLookupException(methodName);
		}
		return value;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceId2() {
		return deviceId2;
	}

	public boolean isSim1Ready() {
		return sim1Ready;
	}

	public boolean isSim2Ready() {
		return sim2Ready;
	}

	/**
	 * This is the dual-SIM test used by both store methods on API 21 and below.
	 */
	public boolean hasDeviceId2() {
		return deviceId2 != null;
	}

	public boolean isAllSimReady() {
		return hasDeviceId2() && isSim1Ready() && isSim2Ready();
	}

	public String getSimSerial() {
		return simSerial;
	}

	public String getSimSerial2() {
		return simSerial2;
	}

	/**
	 * A checked exception that signals a reflective SIM call failed, so callers can try another
	 * method name.
	 */
	private static class SimLookupException extends Exception {
		public SimLookupException(String methodName) {
			super(methodName);
		}
	}
}
