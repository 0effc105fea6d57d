package com.google.android.gms.common;

/** Stands in for Google Play services' ConnectionResult: the local client never fails to connect. */
public class ConnectionResult {
}
