/*
 * Holds one process-wide CL service reference in a public static field.
 */
package com.pritafen.indussdk.utils;

import org.npci.upi.security.services.CLServices;

public class NpciRegistry {
    public static CLServices clService;
}
