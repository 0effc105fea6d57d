/*
 * Part of the replacement servers in stubs/ (BackendServer, HdfcPspServer, IndusPspServer), which
 * stand in for the app's backend and the two banks' UPI PSPs: the plumbing they share, i.e. the
 * calls that reach the system class loader's copy of a server, HTTPS on loopback with their
 * self-signed certificate (src/test/resources/net/server.p12), reading a request and answering it,
 * and a payment from one of them into an account another holds.
 */
package in.lantalor.weltelio.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

final class StubServer {

    static final char[] PASSWORD = "weltelio-stub".toCharArray();

    /** Runs the server's static method of that name on the copy loaded by the system class loader. */
    static Object call(Class<?> server, String name, Object... args) {
        try {
            Class<?> home = Class.forName(server.getName(), true, ClassLoader.getSystemClassLoader());
            for (Method m : home.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new IllegalStateException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A payment into an account one of the other servers holds, under its UPI id or its account number (or the PSP's id of it)
     * and IFSC, as banks pay each other: credited with paise (0 only looks it up); its holder's name, or null when none holds it.
     */
    static String creditElsewhere(Class<?> self, String vpa, String number, String ifsc, long paise) {
        for (Class<?> bank : new Class<?>[]{HdfcPspServer.class, IndusPspServer.class, BackendServer.class}) {
            String name = bank == self ? null : (String) call(bank, "credit0", vpa, number, ifsc, paise);
            if (name != null) return name;
        }
        return null;
    }

    /**
     * An HTTPS server (not yet started) on the address the hosts file gives the name, with the JDK's
     * own TLS; its threads are daemons named 'threads' (null: the server's own dispatcher thread).
     */
    static HttpsServer open(String host, int port, int backlog, String threads) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = StubServer.class.getResourceAsStream("/net/server.p12")) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // JSSE sets up its named groups once, on the first engine; do it now, before Robolectric puts
        // Conscrypt first among the providers (its EC parameters refuse some of those groups)
        ssl.createSSLEngine();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), backlog);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        if (threads != null) {
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, threads);
                t.setDaemon(true);
                return t;
            }));
        }
        return server;
    }

    /**
     * One handshake with a started server before any test runs: TLS initialises its tables with the
     * JVM's own providers, before Robolectric adds its provider to the JVM.
     */
    static void warmUp(InetSocketAddress address) throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubServer.class.getResourceAsStream("/net/truststore.p12")) {
            trusted.load(in, PASSWORD);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(address.getAddress(), address.getPort())) {
            socket.startHandshake();
        }
    }

    /** A string the app's resources set in src/main/res/values/'file' (the PSP's id and key). */
    static String setting(String file, String name) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values", file)), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("name=\"" + name + "\"[^>]*>([^<]*)<").matcher(xml);
        if (!m.find()) throw new IllegalStateException(name);
        return m.group(1).trim();
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Answers with this status and body (the headers set before go with it). */
    static void send(HttpExchange exchange, int code, byte[] out) throws Exception {
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
