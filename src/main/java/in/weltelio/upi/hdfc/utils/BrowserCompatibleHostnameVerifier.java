/*
 * Wraps Apache's browser-compatible host name verifier and forwards each verify form to it only
 * when its arguments are non-null. With a null host, socket or certificate, the void forms return
 * without checking and without throwing. The session form returns false instead.
 */
package in.weltelio.upi.hdfc.utils;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

final class BrowserCompatibleHostnameVerifier implements X509HostnameVerifier {
    // checks host names the way browsers do
    private static final X509HostnameVerifier DELEGATE = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

    final HttpClient2 httpClient;

    BrowserCompatibleHostnameVerifier(HttpClient2 client) {
        this.httpClient = client;
    }

    @Override
    public final void verify(String host, SSLSocket socket) throws IOException {
        if (host != null && socket != null) {
            DELEGATE.verify(host, socket);
        }
    }

    @Override
    public final void verify(String host, X509Certificate certificate) throws SSLException {
        if (host != null && certificate != null) {
            DELEGATE.verify(host, certificate);
        }
    }

    @Override
    public final void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        // Only the host is tested here; cns and subjectAlts reach the delegate as given, even when
        // null.
        if (host != null) {
            DELEGATE.verify(host, cns, subjectAlts);
        }
    }

    @Override
    public final boolean verify(String host, SSLSession session) {
        return host != null && session != null && DELEGATE.verify(host, session);
    }

}
