package in.lantalor.weltelio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.npci.upi.security.services.CredentialActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.concurrent.Callable;

/**
 * What the tests do on a screen: wait for the app's work to show, press a key or text shown, and run the
 * screens the app starts for result (the SDKs', NPCI's PIN screen), handing their result back.
 */
public final class Ui {

    /** Runs the main looper and sleeps until done holds, then runs it once more; fails the test after 20 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the first view within view (itself included) that shows text; true if one did. */
    public static boolean press(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (press(((ViewGroup) view).getChildAt(i), text)) return true;
        } else if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        return false;
    }

    /** The latest screen started for result (plain starts and the system's skipped), created. */
    public static Activity open(Activity caller) throws Exception {
        IntentForResult[] next = {null};
        await(() -> (next[0] = shadowOf(caller).getNextStartedActivityForResult()) != null && next[0].requestCode >= 0 && next[0].intent.getComponent() != null);
        return Robolectric.buildActivity(Class.forName(next[0].intent.getComponent().getClassName()).asSubclass(Activity.class), next[0].intent).setup().get();
    }

    /** Once the screen has finished, hands its result back to the caller that started it; returns the result. */
    public static Intent back(Activity caller, Activity screen) throws Exception {
        await(screen::isFinishing);
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getResultIntent();
    }

    /** Runs the screen the caller started for result and hands its result back. */
    public static Intent sdk(Activity caller) throws Exception {
        return back(caller, open(caller));
    }

    /** NPCI's PIN screen that the screen started, created. */
    public static Activity npci(Activity screen) throws Exception {
        IntentForResult[] next = {null};
        await(() -> (next[0] = shadowOf(screen).getNextStartedActivityForResult()) != null && next[0].intent.getComponent() != null
                && CredentialActivity.class.getName().equals(next[0].intent.getComponent().getClassName()));
        return Robolectric.buildActivity(CredentialActivity.class, next[0].intent).setup().get();
    }

    /** Types the values into NPCI's PIN screen (by credential subType; the one the screen started if not given) and submits. */
    public static void pin(Activity screen, String... values) throws Exception {
        View form = (screen instanceof CredentialActivity ? screen : npci(screen)).getWindow().getDecorView();
        for (int i = 0; i < values.length; i += 2) ((EditText) form.findViewWithTag(values[i])).setText(values[i + 1]);
        form.findViewWithTag("submit").performClick();
    }
}
