package in.lantalor.weltelio.stub.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Registered with surefire (pom.xml): starts the replacement backend, HDFC PSP and IndusInd PSP
 * once per test JVM, on loopback, before the first test runs.
 */
public class StubServersListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        BackendServer.ensureStarted();
        HdfcPspServer.ensureStarted();
        IndusPspServer.ensureStarted();
    }
}
