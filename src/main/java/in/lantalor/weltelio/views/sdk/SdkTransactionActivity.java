package in.lantalor.weltelio.views.sdk;

import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.core.BaseActivity;

/**
 * Host of a receipt (TransactionCompleteFragment) for a payment started from outside the app;
 * the receipt closes it on its own timer and hands its second action here.
 */
public class SdkTransactionActivity extends BaseActivity {

    public void hideProgress() {
    }

    /** A receipt action from outside the app only returns its record to the caller. */
    public void handleAction(TransactionRecord record) {
        setResult(2, new android.content.Intent().putExtra("flow_model", record));
        finish();
    }
}
