package in.lantalor.weltelio.views.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import in.lantalor.weltelio.views.registration.RegistrationActivity;
import in.lantalor.weltelio.views.registration.WalkthroughActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** J1: the launcher sends each kind of user to the screen their state asks for. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private Intent launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return Shadows.shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void routesNewUnfinishedAndRegisteredUsers() {
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.clearAll();
        Intent intent = launch();
        assertEquals(WalkthroughActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("en", intent.getStringExtra("LANGUAGE"));
        assertFalse(Robolectric.buildActivity(WalkthroughActivity.class, intent).setup().get().isFinishing());

        session.putString("SxMD4jS9kI", "503");
        session.putString("change_language", "hi");
        intent = launch();
        assertEquals(RegistrationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("hi", intent.getStringExtra("LANGUAGE"));

        // verified but left before the app PIN (set last): back to registration, not to a PIN screen with no PIN
        session.putString("SxMD4jS9kI", "509");
        assertEquals(RegistrationActivity.class.getName(), launch().getComponent().getClassName());
    }
}
