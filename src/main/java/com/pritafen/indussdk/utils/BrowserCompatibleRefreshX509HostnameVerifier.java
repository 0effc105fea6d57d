/*
 * X509 hostname verifier whose four verify overloads each pass their arguments unchanged to
 * Apache's browser-compatible verifier. A mismatch therefore shows up as that verifier's exception
 * or false result. Under this rule a wildcard name such as *.foo.com also matches deeper
 * subdomains like a.b.foo.com. refreshAccessToken sets it on its client's https socket factory,
 * where it checks the server name for the refresh POST.
 */
package com.pritafen.indussdk.utils;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

class BrowserCompatibleRefreshX509HostnameVerifier implements X509HostnameVerifier {
    final ApiClient client;

    BrowserCompatibleRefreshX509HostnameVerifier(ApiClient client) {
        this.client = client;
    }

    @Override
    public void verify(String host, SSLSocket ssl)
            throws IOException {
        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, ssl);
    }

    @Override
    public void verify(String host, X509Certificate cert)
            throws SSLException {
        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cert);
    }

    @Override
    public void verify(String host, String[] cns,
                       String[] subjectAlts) throws SSLException {
        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cns, subjectAlts);
    }

    @Override
    public boolean verify(String arg0, SSLSession arg1) {

        return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(arg0, arg1);
    }

}
