/*
 * Probes the telephony service once for two device IDs and two SIM readiness flags, then caches
 * them in a lazily created singleton that getSimIccId reads. For each pair it first tries a Gemini
 * method found by reflection on TelephonyManager's runtime class, then getDeviceId or getSimState
 * with an int slot argument, and otherwise keeps the single-SIM value. A failed reflective call
 * surfaces as TelephonyLookupException, which getInstance catches to move on to the next fallback.
 */
package com.pritafen.indussdk.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class DeviceSimInfo
{
	private static DeviceSimInfo instance;

	private String deviceId;
	private boolean simReady;
	private String secondDeviceId;
	private boolean secondSimReady;

	private DeviceSimInfo()
	{
	}

	public static DeviceSimInfo getInstance(Context context)
	{
		// Values are filled only on the first call. Later calls ignore context and return the
		// cached object.
		if (instance == null)
		{
			instance = new DeviceSimInfo();
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			instance.deviceId = manager.getDeviceId();
			instance.secondDeviceId = null;
			try
			{
				// Each fallback restarts at slot 0. If every attempt fails, deviceId keeps the
				// last value set and secondDeviceId can stay null.
				instance.deviceId = invokeStringMethod(context, "getDeviceIdGemini", 0);
				instance.secondDeviceId = invokeStringMethod(context, "getDeviceIdGemini", 1);
			}
			catch (TelephonyLookupException e1)
			{
				e1.printStackTrace();
				try
				{
					instance.deviceId = invokeStringMethod(context, "getDeviceId", 0);
					instance.secondDeviceId = invokeStringMethod(context, "getDeviceId", 1);
				}
				catch (TelephonyLookupException e2)
				{
					e2.printStackTrace();
				}
			}

			// A slot counts as ready when its state code equals 5, the same test
			// invokeBooleanMethod applies to reflective results.
			instance.simReady = (manager.getSimState() == 5);
			instance.secondSimReady = false;
			try
			{
				instance.simReady = invokeBooleanMethod(context, "getSimStateGemini", 0);
				instance.secondSimReady = invokeBooleanMethod(context, "getSimStateGemini", 1);
			}
			catch (TelephonyLookupException e1)
			{
				e1.printStackTrace();
				try
				{
					instance.simReady = invokeBooleanMethod(context, "getSimState", 0);
					instance.secondSimReady = invokeBooleanMethod(context, "getSimState", 1);
				}
				catch (TelephonyLookupException e2)
				{
					e2.printStackTrace();
				}
			}
		}
		return instance;
	}

	private static String invokeStringMethod(Context context, String methodName, int simID) throws TelephonyLookupException
	{
		String str = null;
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try
		{
			Class cTelephony = Class.forName(manager.getClass().getName());
			// getMethod finds only public methods taking exactly one int, including inherited
			// ones. A missing method, an access error or an exception from the target all become
			// TelephonyLookupException.
			Method method = cTelephony.getMethod(methodName, new Class[]{Integer.TYPE});

			Object ob_phone = method.invoke(manager, simID);

			if (ob_phone != null)
			{
				str = ob_phone.toString();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new TelephonyLookupException(methodName);
		}
		return str;
	}

	private static boolean invokeBooleanMethod(Context context, String methodName, int simID) throws TelephonyLookupException
	{
		boolean b = false;
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try
		{
			Class cTelephony = Class.forName(manager.getClass().getName());
			Method method = cTelephony.getMethod(methodName, new Class[]{Integer.TYPE});

			Object ob_phone = method.invoke(manager, simID);

			if (ob_phone != null)
			{
				// A non-numeric result throws NumberFormatException, which is also rethrown as
				// TelephonyLookupException. A null result counts as not ready.
				b = (Integer.parseInt(ob_phone.toString()) == 5);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new TelephonyLookupException(methodName);
		}
		return b;
	}

	public String getDeviceId()
	{
		return this.deviceId;
	}

	public String getSecondDeviceId()
	{
		return this.secondDeviceId;
	}

	public boolean isSimReady()
	{
		return this.simReady;
	}

	public boolean isSecondSimReady()
	{
		return this.secondSimReady;
	}

	public boolean hasSecondDeviceId()
	{
		// True only when a second-slot lookup returned a non-null ID.
		return this.secondDeviceId != null;
	}
}
