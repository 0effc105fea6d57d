package com.f.callmonitor;

/** Stands in for the silent-auth SDK's status callback: a status code and its detail. */
public interface StatusListener {
    void onStatus(String status, String detail);
}
