package in.lantalor.weltelio.stub.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Registered with surefire (pom.xml): starts the replacement IndusInd PSP once per test JVM, on
 * loopback, before the first test runs.
 */
public class IndusPspServerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        IndusPspServer.ensureStarted();
    }
}
