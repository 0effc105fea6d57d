package in.weltelio.upi.hdfc.utils;

import org.npci.upi.security.services.CLServices;

/**
 * Holds the shared CLServices instance.
 */
public final class CLServicesHolder {
    
    /**
     * Null until some caller assigns it; readers must check before use.
     */
    public static CLServices clServices;
}
