package in.lantalor.weltelio.b;

import android.app.Activity;

import in.lantalor.weltelio.views.core.SessionManager;

import java.util.HashMap;

/**
 * Opens the help centre (Helpshift FAQs) for the signed-in user.
 */
public class HelpshiftSupport {

    public void openHelpCenter(Activity activity) {
        SessionManager session = SessionManager.getInstance(activity);
        String name = session.getString("UqlhZ6zMFv");
        String email = session.getString("aaaa011lk");
        com.helpshift.a_2.a(name, email);
        HashMap metadata = new HashMap();
        metadata.put("name", name);
        metadata.put("email", email);
        metadata.put("screen", activity.getClass().getSimpleName());
        com.helpshift.support.x.b(activity, metadata);
    }
}
