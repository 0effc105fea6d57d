/*
 * Checked exception thrown by DeviceSimInfo's reflective lookups; its message is the name of the
 * method that failed.
 */
package com.pritafen.indussdk.utils;

class TelephonyLookupException extends Exception
{
	public TelephonyLookupException(String message)
	{
		super(message);
	}
}
