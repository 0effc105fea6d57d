package com.pritafen.indussdk.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * This delegates to Apache's browser-compatible hostname rule, so host names are matched against
 * the certificate.
 */
class BrowserCompatibleHostnameVerifier implements HostnameVerifier {
    final ApiClient client;

    BrowserCompatibleHostnameVerifier(ApiClient client) {
        this.client = client;
    }

    public boolean verify(String arg0, SSLSession arg1) {
        return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(arg0, arg1);
    }

}
