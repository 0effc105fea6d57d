package com.pritafen.indussdk.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * This is installed as the default for ordinary requests. It applies the browser-compatible rule.
 */
class BrowserCompatibleRequestHostnameVerifier implements HostnameVerifier {
    final ApiClient client;

    BrowserCompatibleRequestHostnameVerifier(ApiClient client) {
        this.client = client;
    }

    public boolean verify(String arg0, SSLSession arg1) {
        return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(arg0, arg1);
    }

}
