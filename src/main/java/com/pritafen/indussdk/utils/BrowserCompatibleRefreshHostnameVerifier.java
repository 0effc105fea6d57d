/*
 * Passes each hostname check to Apache's browser-compatible verifier. refreshAccessToken installs
 * it as the process-wide HttpsURLConnection default.
 */
package com.pritafen.indussdk.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.SSLSocketFactory;

class BrowserCompatibleRefreshHostnameVerifier implements HostnameVerifier {
    final ApiClient client;

    BrowserCompatibleRefreshHostnameVerifier(ApiClient client) {
        this.client = client;
    }

    public boolean verify(String arg0, SSLSession arg1) {
        return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(arg0, arg1);
    }

}
