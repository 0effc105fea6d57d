package in.lantalor.weltelio.views.accounts;

import static in.lantalor.weltelio.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.weltelio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J11: changing the bank MPIN; a wrong old MPIN is refused and leaves the MPIN as it was. */
@RunWith(RobolectricTestRunner.class)
public class ChangeMpinJobTest {

    /** Federal Bank's account detail hides its change-MPIN row: home's weltelio://change_mpin link opens the change for the primary. */
    static String change(String oldMpin, String newMpin) throws Exception {
        CoreActivity home = Robolectric.buildActivity(CoreActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("weltelio://change_mpin"))).setup().get();
        MultipleAccountActivity activity = Robolectric.buildActivity(MultipleAccountActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        for (String pin : new String[]{oldMpin, newMpin, newMpin}) {
            for (char digit : pin.toCharArray()) key(activity.findViewById(R.id.pin_pad), String.valueOf(digit)).performClick();
            activity.findViewById(R.id.button_done).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    static View key(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = key(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @After
    public void forget() throws Exception {
        RegisteredUser.tearDown();
    }

    @Test
    public void wrongOldMpinRefusedThenChanged() throws Exception {
        RegisteredUser.setUp();
        assertEquals("The old MPIN is not correct", change("9999", "2468"));
        // Federal Bank, the primary bank registration saved, calls it a PIN
        assertEquals("PIN changed successfully", change(RegisteredUser.MPIN, "2468"));
        assertEquals("The old MPIN is not correct", change(RegisteredUser.MPIN, "1111"));
    }
}
