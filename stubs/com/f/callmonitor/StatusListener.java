/* Stands in for the silent-auth SDK's status callback: a status code and its detail. */
package com.f.callmonitor;

public interface StatusListener {
    void onStatus(String status, String detail);
}
