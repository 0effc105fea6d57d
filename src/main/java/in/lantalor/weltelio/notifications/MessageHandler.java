/*
 * Receives Handler messages whose obj is a NotificationModel and branches on the model's
 * "notification_for" extra. The value "remitter_details" goes to handleRemitter and then to the
 * base Handler handling, and every other value is ignored. One shared instance is handed out by
 * getInstance.
 */
package in.lantalor.weltelio.notifications;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import in.lantalor.weltelio.db.NotificationModel;
import in.lantalor.weltelio.views.registration.RegistrationActivity;

public class MessageHandler extends Handler {

    /**
     * getInstance creates this on its first call. The no-argument Handler constructor binds it to
     * the Looper of whichever thread makes that first call, and handleMessage later runs on that
     * thread.
     */
    private static MessageHandler instance;
    private Activity activity = null;

    @Override
    public void handleMessage(Message msg) {

        Log.i("WELTELIO", "Got message");

        NotificationModel model = (NotificationModel) msg.obj;

        switch (model.getExtra("notification_for")) {
            case "remitter_details":
                handleRemitter(model);
                super.handleMessage(msg);
                break;
            case "transaction_details":
            default:
                break;
        }

    }

    public static MessageHandler getInstance() {

        if (instance == null) {
            instance = new MessageHandler();
        }

        return instance;
    }

    private void handleRemitter(NotificationModel model) {

        if (activity != null && activity instanceof RegistrationActivity) {
            RegistrationActivity registrationActivity = (RegistrationActivity) activity;
        }

    }

    public Activity getActivity() {
        return activity;
    }
}
