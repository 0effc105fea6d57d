/*
 * Stands in for Google Play services' client-library version constant (obfuscated name, as
 * GcmPushHandler calls it). The stand-ins in com.google.android.gms.* give the InstanceID API, so
 * the version is one that has it.
 */
package com.google.android.gms.common;

public class b_2 {
    public static final int a = 8487000;
}
