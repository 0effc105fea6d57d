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
public class ChangeMpin extends Activity {

    ProgressBar progressBar;
    RelativeLayout layout;
    String pspId;
    String encKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No user view; this activity only gathers extras into a request for ChangeMpinTask.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);

        Bundle bundle = getIntent().getExtras();
        PaymentRequest request = new PaymentRequest();
        pspId = nullToEmpty(bundle.getString("pspId"));
        encKey = nullToEmpty(bundle.getString("enckey"));
        request.setPspId(pspId);
        request.setEncKey(encKey);
        request.setRefNo(nullToEmpty(bundle.getString("pspRefNo")));
        request.setAccId(nullToEmpty(bundle.getString("accId")));
        request.setMobileNo(nullToEmpty(bundle.getString("mobileNo")));

        // Device identity, IP and platform values are filled locally.
        AppUtils.fillDeviceAndExtras(this, bundle, request);
        if (AppUtils.isNetworkAvailable(this)) {
            new ChangeMpinTask(this).execute(request);
        } else {
            AppUtils.showNoNetworkDialog(this, "Network is not connected. Please try again", "Error");
        }
    }
}
