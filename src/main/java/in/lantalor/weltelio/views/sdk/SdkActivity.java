package in.lantalor.weltelio.views.sdk;

import android.content.Intent;
import android.os.Bundle;

import in.lantalor.weltelio.views.core.LauncherActivity;

/**
 * Opened from a payment push (GcmIntentService, extras "chillrpay_type"/"chillrpay_code"): it
 * sends the user through the app's start, with the push's extras, and closes.
 */
public class SdkActivity extends SdkTransactionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
