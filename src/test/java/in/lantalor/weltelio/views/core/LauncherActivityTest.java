package in.lantalor.weltelio.views.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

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
        assertEquals(LauncherActivity.WALKTHROUGH, intent.getComponent().getClassName());
        assertEquals("en", intent.getStringExtra("LANGUAGE"));

        session.putString("SxMD4jS9kI", "503");
        session.putString("change_language", "hi");
        intent = launch();
        assertEquals(LauncherActivity.REGISTRATION, intent.getComponent().getClassName());
        assertEquals("hi", intent.getStringExtra("LANGUAGE"));

        session.putString("SxMD4jS9kI", "509");
        assertEquals("in.lantalor.weltelio.views.core.APINVerifyActivity",
                launch().getComponent().getClassName());
    }
}
