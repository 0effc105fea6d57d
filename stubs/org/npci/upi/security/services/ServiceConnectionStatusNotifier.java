// Stands in for NPCI's UPI common library (not served): told when the library is ready to use.
package org.npci.upi.security.services;

public interface ServiceConnectionStatusNotifier {
    void serviceConnected(CLServices services);

    void serviceDisconnected();
}
