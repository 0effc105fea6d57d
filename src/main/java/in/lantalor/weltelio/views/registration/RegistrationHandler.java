/*
 * Forwards messages posted by OtpVerifier to the registration session. Every message is queued
 * through BaseHandler, and what 111 passes its uuid to setRegistrationToken.
 */
package in.lantalor.weltelio.views.registration;

import android.os.Message;

import in.lantalor.weltelio.views.core.BaseHandler;

public class RegistrationHandler extends BaseHandler {
    private RegistrationSession listener;

    public void setListener(RegistrationSession listener) {
        this.listener = listener;
    }

    @Override
    protected boolean shouldQueue(Message message) {
        return true;
    }

    @Override
    protected void onQueuedMessage(Message message) {
        // A message that is processed while no listener is set is dropped.
        if (listener == null) {
            return;
        }
        switch (message.what) {
            // OTP verified, obj holds the uuid
            case 111:
                String mobile = (String) message.obj;
                listener.setRegistrationToken(mobile);
                break;
        }
    }
}
