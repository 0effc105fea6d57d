package in.lantalor.weltelio.views.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import in.lantalor.weltelio.views.registration.RegistrationActivity;
import in.lantalor.weltelio.views.registration.WalkthroughActivity;
import in.lantalor.weltelio.views.upi.DeviceInfo;

import java.util.Locale;

/**
 * The app's entry: sends a new user to the walkthrough, an unfinished registration back to its
 * step (the app PIN, set last, included), a verified user with no bank yet home to add one, and a
 * user with an app PIN to the app-PIN screen, which then opens the home screen. A changed SIM
 * marks the phone for re-verification, which home asks for.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = SessionManager.getInstance(this);
        String step = session.getString("SxMD4jS9kI");
        String language = session.getString("change_language");
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage();
        }

        if ("509".equals(step)) {
            // the SIM that registration stored (DeviceInfo.storeDefaultSimDetails) against the one in the phone now
            String sims = session.getString("#$hwlj0442%^3#") + "|" + session.getString("jvajvn(&^.pkq3");
            int slot = session.getInt("RJKG(&^qt3q3");
            DeviceInfo.getInstance(this).storeDefaultSimDetails();
            session.putInt("RJKG(&^qt3q3", slot);
            if (!"|".equals(sims) && !sims.equals(session.getString("#$hwlj0442%^3#") + "|" + session.getString("jvajvn(&^.pkq3"))) {
                session.putBoolean("Oo^@@51nvHHa!", false);
            }
        }

        Intent intent;
        if ("509".equals(step) && !TextUtils.isEmpty(session.getHashedToken())) {
            intent = new Intent(this, APINVerifyActivity.class);
            if (getIntent().getSerializableExtra("paydetails_object") != null) {
                intent.putExtra("paydetails_object", getIntent().getSerializableExtra("paydetails_object"));
            }
        } else if ("509".equals(step) && session.getBoolean("jnnVvxsu_nskvtyb")) {
            // verified, no bank linked yet: home sends the user on to add one
            intent = new Intent(this, CoreActivity.class);
        } else if (TextUtils.isEmpty(step)) {
            intent = new Intent(this, WalkthroughActivity.class);
            intent.putExtra("LANGUAGE", language);
        } else {
            intent = new Intent(this, RegistrationActivity.class);
            intent.putExtra("LANGUAGE", language);
        }
        startActivity(intent);
        finish();
    }
}
