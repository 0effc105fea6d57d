package in.lantalor.weltelio.views.flow;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;

import in.weltelio.R;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.core.BaseActivity;
import in.lantalor.weltelio.views.upi.fragments.NotificationHubFragment;

/**
 * The notification inbox: hosts NotificationHubFragment, which lists the stored notifications.
 */
public class NotificationHubActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_hub);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (savedInstanceState == null) {
            showFragment(new NotificationHubFragment(), null, false);
        }
    }

    public void showMessage(String message) {
        Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_LONG).show();
    }

    public void openTransactionFlow(TransactionRecord record, int flowType) {
        Intent intent = new Intent(this, TransactionActivity.class);
        intent.putExtra("flow_type", flowType);
        intent.putExtra("contact_object", record);
        startActivity(intent);
    }
}
