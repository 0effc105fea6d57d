package in.lantalor.weltelio.views.lock;

import static in.lantalor.weltelio.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.core.SessionManager;
import in.weltelio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J13: set a pattern and a password, unlock with them (one failure first), and reset the lock through the server. */
@RunWith(RobolectricTestRunner.class)
public class AppLockJobTest {

    @After
    public void release() throws Exception {
        RegisteredUser.tearDown();
    }


    /** Draws a pattern through the cells given (0-8, row by row) with one finger. */
    static void draw(PatternLockView view, int... cells) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = (cells[i] % 3 + 0.5f) * view.getWidth() / 3, y = (cells[i] / 3 + 0.5f) * view.getHeight() / 3;
            view.onTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AppLockSettingsActivity settings() throws Exception {
        AppLockSettingsActivity settings = Robolectric.buildActivity(AppLockSettingsActivity.class).setup().get();
        await(() -> settings.findViewById(R.id.overlay_progress_frame).getVisibility() == View.GONE);
        return settings;
    }

    @Test
    public void setVerifyAndResetThroughTheServer() throws Exception {
        RegisteredUser.setUp();
        BackendServer.confirmEmail(RegisteredUser.msisdn);
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());

        AppLockSettingsActivity settings = settings();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        settings.findViewById(R.id.button_pattern_lock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PatternLockView pattern = (PatternLockView) settings.findViewById(R.id.pattern_lock_view);
        draw(pattern, 0, 1);
        assertEquals(settings.getString(R.string.pattern_error), ShadowToast.getTextOfLatestToast());
        draw(pattern, 0, 1, 2, 5);
        settings.findViewById(R.id.button_continue).performClick();
        draw(pattern, 0, 1, 2, 5);
        settings.findViewById(R.id.button_continue).performClick();
        assertEquals("pattern", session.getString("mcbw4glxcgkj*0(^"));

        AppLockVerifyActivity verify = Robolectric.buildActivity(AppLockVerifyActivity.class).setup().get();
        pattern = (PatternLockView) verify.findViewById(R.id.pattern_lock_view);
        draw(pattern, 0, 3, 6);
        assertFalse(verify.isFinishing());
        draw(pattern, 0, 1, 2, 5);
        assertTrue(verify.isFinishing());
        assertEquals(202, shadowOf(verify).getResultCode());

        settings = settings();
        settings.findViewById(R.id.button_password_lock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) settings.findViewById(R.id.first_field)).setText("secret");
        ((EditText) settings.findViewById(R.id.second_field)).setText("secret");
        settings.findViewById(R.id.button_set_password).performClick();
        assertEquals(settings.getString(R.string.password_needs_to_be_min_8_characters_long), ((EditText) settings.findViewById(R.id.first_field)).getError().toString());
        ((EditText) settings.findViewById(R.id.first_field)).setText("secret123");
        ((EditText) settings.findViewById(R.id.second_field)).setText("secret123");
        settings.findViewById(R.id.button_set_password).performClick();
        assertEquals("password", session.getString("mcbw4glxcgkj*0(^"));

        final AppLockVerifyActivity unlocking = Robolectric.buildActivity(AppLockVerifyActivity.class).setup().get();
        EditText password = (EditText) unlocking.findViewById(R.id.password_field);
        password.setText("secret124");
        unlocking.findViewById(R.id.button_done).performClick();
        assertEquals(unlocking.getString(R.string.incorrect_password), password.getError().toString());
        unlocking.findViewById(R.id.forgot_password).performClick();
        await(() -> unlocking.findViewById(R.id.button_unlock).getVisibility() == View.VISIBLE);
        unlocking.findViewById(R.id.button_unlock).performClick();
        await(unlocking::isFinishing);
        assertEquals(202, shadowOf(unlocking).getResultCode()); // unlocked, as a right password answers
        assertEquals("", session.getString("mcbw4glxcgkj*0(^"));
    }
}
