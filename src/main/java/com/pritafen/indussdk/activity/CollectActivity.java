package com.pritafen.indussdk.activity;

import static com.pritafen.indussdk.utils.AppUtils.nullToEmpty;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

// Implicit activity. No user interface
public class CollectActivity extends Activity {

    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No user view; this activity only gathers extras into a request for CollectResultTask.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);

        Bundle bundle = getIntent().getExtras();
        PaymentRequest request = new PaymentRequest();
        request.setPspId(nullToEmpty(bundle.getString("pspId")));
        request.setEncKey(nullToEmpty(bundle.getString("enckey")));
        request.setPspRefNo(nullToEmpty(bundle.getString("pspRefNo")));
        request.setPayerVa(nullToEmpty(bundle.getString("payerVA")));
        request.setPayeeVa(nullToEmpty(bundle.getString("payeeVA")));
        request.setAmount(nullToEmpty(bundle.getString("amount")));
        request.setRemarks(nullToEmpty(bundle.getString("remarks")));
        request.setMobileNo(nullToEmpty(bundle.getString("mobileNo")));

        // Device identity, IP and platform values are filled locally.
        AppUtils.fillDeviceAndExtras(this, bundle, request);
        if (AppUtils.isNetworkAvailable(this)) {
            new CollectResultTask(this).execute(request);
        } else {
            AppUtils.showNoNetworkDialog(this, "Network is not connected. Please try again", "Error");
        }
    }
}
