package in.lantalor.weltelio.views.nearme;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.views.core.BaseActivity;

/**
 * Opened from a store's payment notification (merchant_payment_req with "code", chillrpay with
 * "chillrpay_type"/"chillrpay_code") and by home's near-me link. Shows the store's code a
 * notification carried.
 */
public class NearMeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_me);
        String code = getIntent().getStringExtra("code");
        if (TextUtils.isEmpty(code)) {
            code = getIntent().getStringExtra("chillrpay_code");
        }
        // home's near-me link carries no store code: nothing to show for one
        if (!TextUtils.isEmpty(code)) ((TextView) findViewById(R.id.near_me_text)).setText(getString(R.string.near_me_store_code, code));
    }
}
