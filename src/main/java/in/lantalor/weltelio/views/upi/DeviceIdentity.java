/*
 * Works out which SIM ICCID and device identifier this device should use. It reads the values that
 * DeviceInfo writes into SessionManager, and falls back to live GeneralUtils lookups where nothing
 * usable is stored. load fills both fields and returns this, so it can be chained after the
 * constructor. The getters return null until load has run.
 */
package in.lantalor.weltelio.views.upi;

import android.content.Context;
import android.text.TextUtils;

import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.core.SessionManager;

public class DeviceIdentity {

	private String iccId;
	private String deviceId;

	public DeviceIdentity() {
		super();
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getIccId() {
		return iccId;
	}

	public DeviceIdentity load(Context context) {

		String selectedIccId = "";
		String selectedDeviceId = "";

		// Both slot ICCID keys are non-empty, so this branch uses the selected-subscription ICCID
		// and device id. Only storeSimDetails writes those two values. After a run of only
		// storeDefaultSimDetails they are empty, so each one falls back to GeneralUtils.
		if( !TextUtils.isEmpty( SessionManager.getInstance(context).getString( "#$hwlj0442%^3#" ) ) &&
				!TextUtils.isEmpty( SessionManager.getInstance(context).getString( "jvajvn(&^.pkq3" ) ) ){

			selectedIccId = SessionManager.getInstance(context).getString( "fg#$%^lutrq9" );
			selectedDeviceId = SessionManager.getInstance(context).getString( "uwhil!@#$093" );

			iccId = TextUtils.isEmpty( selectedIccId ) ? GeneralUtils.getSimSerialNumber2(context): selectedIccId;
			deviceId = TextUtils.isEmpty( selectedDeviceId ) ? GeneralUtils.getDeviceIdentifier(context): selectedDeviceId;

		}else if(  !TextUtils.isEmpty( SessionManager.getInstance(context).getString( "#$hwlj0442%^3#" ) ) &&
				TextUtils.isEmpty( SessionManager.getInstance(context).getString( "jvajvn(&^.pkq3" ) ) ){

			// Only the slot-1 ICCID is stored, so it is paired with the first cached device id.
			iccId = SessionManager.getInstance(context).getString( "#$hwlj0442%^3#" );
			deviceId = SessionManager.getInstance(context).getString( "zxrlwg!@#$093*" );

		}else if(  TextUtils.isEmpty( SessionManager.getInstance(context).getString( "#$hwlj0442%^3#" ) ) &&
				!TextUtils.isEmpty( SessionManager.getInstance(context).getString( "jvajvn(&^.pkq3" ) ) ){

			// Only the slot-2 ICCID is stored, so it is paired with the second cached device id.
			iccId = SessionManager.getInstance(context).getString( "jvajvn(&^.pkq3" );
			deviceId = SessionManager.getInstance(context).getString( "sdnbkw*^%74!99" );

		}else{

			// Neither slot ICCID is stored, for example before either store method has run, so
			// both values come straight from GeneralUtils.
			iccId = GeneralUtils.getSimSerialNumber2(context);
			deviceId = GeneralUtils.getDeviceIdentifier(context);

		}

		return this;

	}

}
