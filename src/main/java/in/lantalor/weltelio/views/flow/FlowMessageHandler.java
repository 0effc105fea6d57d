package in.lantalor.weltelio.views.flow;

import android.os.Message;

import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.core.BaseHandler;

/**
 * abstract class to handle transaction record messages
 */
public abstract class FlowMessageHandler extends BaseHandler {

    @Override
    protected boolean shouldQueue(Message msg) {
        // Accepts every message; non-record payloads are dropped in onQueuedMessage.
        return true;
    }

    @Override
    protected void onQueuedMessage(Message msg) {
        if (msg.obj instanceof TransactionRecord) {
            handleModel((TransactionRecord) msg.obj);
        }
    }

    protected abstract void handleModel(TransactionRecord model);
}
