/* Stands in for Google Play services' ConnectionResult: the local client never fails to connect. */
package com.google.android.gms.common;

public class ConnectionResult {
}
