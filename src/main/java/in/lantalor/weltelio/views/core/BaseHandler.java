/*
 * Dispatches each incoming message to the subclass or, while the active flag is set, keeps copies
 * of the messages the subclass selects in a pending list.
 */
package in.lantalor.weltelio.views.core;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

public abstract class BaseHandler extends Handler {

    final Vector<Message> pending = new Vector<>();

    private boolean active;

    @Override
    public final void handleMessage(Message message) {
        if (active) {
            if (shouldQueue(message)) {
                // A copy is kept because the looper recycles the original Message once
                // handleMessage returns.
                Message messageCopy = new Message();
                messageCopy.copyFrom(message);
                pending.add(messageCopy);
            }
        } else {
            onQueuedMessage(message);
        }
    }

    protected abstract boolean shouldQueue(Message message);

    protected abstract void onQueuedMessage(Message message);
}
