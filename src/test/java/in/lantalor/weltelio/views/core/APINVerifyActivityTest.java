package in.lantalor.weltelio.views.core;

import static in.lantalor.weltelio.Ui.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.views.registration.RegistrationActivity;
import in.weltelio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J3: unlocking with the app PIN. */
@RunWith(RobolectricTestRunner.class)
public class APINVerifyActivityTest {

    public static void type(APINVerifyActivity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            press(activity.findViewById(R.id.pin_pad), String.valueOf(digit));
        }
    }

    private static int attempts(APINVerifyActivity activity) {
        SessionManager session = SessionManager.getInstance(activity);
        return APINVerifyActivity.deriveAttemptCount(new String[]{session.getString("CNClau6whn"), session.getString("IHxHhG42G0")});
    }

    @Test
    public void wrongPinCountsAnAttemptAndTheRightPinOpensHome() throws Exception {
        RegisteredUser.setUp();
        APINVerifyActivity activity = Robolectric.buildActivity(APINVerifyActivity.class).setup().get();
        type(activity, "0000");
        assertEquals(1, attempts(activity));
        assertEquals(activity.getString(R.string.wrong_pin), activity.tryAgainText.getText().toString());

        type(activity, RegisteredUser.APP_PIN);
        assertEquals(CoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, attempts(activity));
        assertEquals(RegisteredUser.msisdn, SessionManager.getInstance(activity).getSessionToken());
    }

    @Test
    public void theEighthWrongPinLocksOutToRegistration() throws Exception {
        RegisteredUser.setUp();
        APINVerifyActivity.storeAttemptState(org.robolectric.RuntimeEnvironment.getApplication(), 7);
        APINVerifyActivity activity = Robolectric.buildActivity(APINVerifyActivity.class).setup().get();
        type(activity, "0000");
        AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.locked_out), shadowOf(locked).getMessage().toString());
        locked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SessionManager.getInstance(activity).getHashedToken().isEmpty());
    }
}
