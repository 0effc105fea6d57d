package in.lantalor.weltelio.views.settings;

import static in.lantalor.weltelio.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import in.lantalor.weltelio.PhoneBook;
import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.ContactStore;
import in.lantalor.weltelio.views.bitmap.ContactPhotoLoader;
import in.lantalor.weltelio.views.contacts.ContactNameResolver;
import in.lantalor.weltelio.views.referral.ReferralActivity;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.LauncherActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.weltelio.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** J14: a registered user changes their name, e-mail (verified), address and date of birth in settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @After
    public void release() throws Exception {
        RegisteredUser.tearDown();
    }


    public static void clickRow(CoreActivity core, int code) {
        ListView list = (ListView) core.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == code) list.performItemClick(list.getAdapter().getView(i, null, list), i, code);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static CoreActivity openSettings() {
        CoreActivity core = Robolectric.buildActivity(CoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawer = (ListView) core.findViewById(R.id.nav_drawer_list);
        drawer.performItemClick(null, 6, drawer.getAdapter().getItemId(6));
        shadowOf(Looper.getMainLooper()).idle();
        return core;
    }

    /** The screen Settings' row with that code starts, created. */
    public static android.app.Activity fromSettings(int code) throws Exception {
        CoreActivity core = openSettings();
        while (shadowOf(core).getNextStartedActivityForResult() != null) ; // the screens started before
        clickRow(core, code);
        Intent next = shadowOf(core).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
    }

    static boolean shows(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return true;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    static String server(String field) throws Exception {
        return new JSONObject(BackendServer.user(RegisteredUser.msisdn)).optString(field);
    }

    @Test
    public void profileFieldsAreKept() throws Exception {
        RegisteredUser.setUp();
        CoreActivity core = openSettings();

        clickRow(core, 118);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.name_edt)).setText("Asha Rao");
        name.findViewById(R.id.button_save).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Asha Rao".equals(server("name"));
            }
        });

        clickRow(core, 103);
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.email_edt)).setText("asha@mail");
        email.findViewById(R.id.button_save).performClick();
        assertEquals(core.getString(R.string.please_enter_valid_email), ((EditText) email.findViewById(R.id.email_edt)).getError().toString());
        ((EditText) email.findViewById(R.id.email_edt)).setText("asha@mail.example");
        email.findViewById(R.id.button_save).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "asha@mail.example".equals(server("email"));
            }
        });
        assertTrue(BackendServer.confirmEmail(RegisteredUser.msisdn));
        core.getSupportFragmentManager().findFragmentByTag("SettingsFragment").onResume();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return SessionManager.getInstance(RuntimeEnvironment.getApplication()).getEmailStatus() == 2;
            }
        });

        clickRow(core, 101);
        Dialog address = ShadowDialog.getLatestDialog();
        TextView save = (TextView) address.findViewById(R.id.button_save);
        if (!core.getString(R.string.save).equals(save.getText().toString())) save.performClick();
        ((EditText) address.findViewById(R.id.pin_code)).setText("560001");
        ((EditText) address.findViewById(R.id.address)).setText("12 Main Road");
        ((EditText) address.findViewById(R.id.locality)).setText("Indiranagar");
        save.performClick();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return server("address").contains("12 Main Road, Indiranagar");
            }
        });

        clickRow(core, 102);
        DatePickerDialog dob = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dob.updateDate(1990, 4, 17);
        dob.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "17/05/1990".equals(server("dob"));
            }
        });
    }

    @Test
    public void legalPageLanguageAndReset() throws Exception {
        RegisteredUser.setUp();
        CoreActivity core = openSettings();
        ListView rows = (ListView) core.findViewById(R.id.list_view);
        assertTrue(shows(rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows), "Version 1.0")); // the last row
        clickRow(core, 108);
        assertTrue(core.getSupportFragmentManager().findFragmentByTag("WebViewFragment").isVisible());
        core.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        clickRow(core, 127);
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(languages).clickOnItem(1);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "hi".equals(server("language"));
            }
        });
        assertEquals("hi", SessionManager.getInstance(RuntimeEnvironment.getApplication()).getString("change_language"));
        java.util.Locale.setDefault(java.util.Locale.US);

        core = openSettings();
        assertTrue("the settings read in Hindi", shows(core.getWindow().getDecorView(), "\u0910\u092a \u0932\u0949\u0915")); // "App lock"
        clickRow(core, 113);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final CoreActivity reset = core;
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return reset.isFinishing();
            }
        });
        assertEquals(LauncherActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        assertEquals(false, new JSONObject(BackendServer.user(RegisteredUser.msisdn)).getBoolean("confirmed"));
    }

    @Test
    public void syncsContactsAndSharesTheInvite() throws Exception {
        String friend = RegisteredUser.setUp();
        RegisteredUser.setUp();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        PhoneBook.install().add(7, "Ravi", friend.substring(0, 5) + " " + friend.substring(5), png.toByteArray())
                .add(8, "Stranger", "9000000001", null);
        CoreActivity core = openSettings();
        clickRow(core, 111);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !SessionManager.getInstance(RuntimeEnvironment.getApplication()).getString("feluJAKpIm").isEmpty();
            }
        });
        assertTrue(server("contacts").contains(friend));
        ContactStore store = new ContactStore(core);
        store.open();
        ArrayList<ContactModel> stored = store.getAllContacts();
        store.close();
        assertEquals(1, stored.size());
        assertEquals("Ravi", stored.get(0).getName());
        assertEquals("+91" + friend, stored.get(0).getSanitizedPhoneNumber());
        assertEquals("Test User", stored.get(0).getBankRegisteredName());
        assertEquals("Ravi", ContactNameResolver.getInstance(core).resolveName(friend, friend));
        assertNotNull(new ContactPhotoLoader(core).getBitmap(friend));

        clickRow(core, 123);
        final ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class, shadowOf(core).getNextStartedActivity()).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((TextView) referral.findViewById(R.id.referral_code)).length() > 0;
            }
        });
        String code = ((TextView) referral.findViewById(R.id.referral_code)).getText().toString();
        String message = ((TextView) referral.findViewById(R.id.referral_message)).getText().toString();
        assertTrue(message, message.contains(code));
        referral.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        assertEquals(message, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
