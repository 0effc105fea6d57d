package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

/**
 * Transparent activity that sends the common device and PSP fields to SecretDetailsTask; it adds
 * no request-specific extras.
 */
public class SecretDetails extends Activity {

    String pspId;

    ProgressBar progressBar;
    RelativeLayout layout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);

        PaymentRequest paymentRequest = new PaymentRequest();


        Bundle b = getIntent().getExtras();
        // Extras must be present; no null check is made on the bundle.
        pspId = AppUtils.nullToEmpty(b.getString("pspId"));
        paymentRequest.setPspRefNo(AppUtils.nullToEmpty(b.getString("pspRefNo")));
        paymentRequest.setEncKey(AppUtils.nullToEmpty(b.getString("enckey")));
        paymentRequest.setPspId(pspId);

        // The SIM device id comes from saved app state, not from the intent, so it is whatever was
        // stored earlier.
        paymentRequest.setSimDeviceId(AppUtils.getSavedSimDeviceId(this));
        paymentRequest.setChannel(AppConstants.CHANNEL);
        paymentRequest.setAppVersion(AppConstants.APP_VERSION);
        paymentRequest.setDeviceType(AppConstants.DEVICE_TYPE);
        paymentRequest.setIpAddress(AppUtils.getLocalIpAddress(this));
        paymentRequest.setOsVersion(AppConstants.OS_VERSION);
        paymentRequest.setAppPackage(getPackageName());
        paymentRequest.setSdkVersion(AppConstants.SDK_VERSION);

        paymentRequest.setAddress1(AppUtils.nullToEmpty(b.getString("add1")));
        paymentRequest.setAddress2(AppUtils.nullToEmpty(b.getString("add2")));
        paymentRequest.setAddress3(AppUtils.nullToEmpty(b.getString("add3")));
        paymentRequest.setAddress4(AppUtils.nullToEmpty(b.getString("add4")));
        paymentRequest.setAddress5(AppUtils.nullToEmpty(b.getString("add5")));
        paymentRequest.setAddress6(AppUtils.nullToEmpty(b.getString("add6")));
        paymentRequest.setAddress7(AppUtils.nullToEmpty(b.getString("add7")));
        paymentRequest.setAddress8(AppUtils.nullToEmpty(b.getString("add8")));
        // "NA" replaces a missing value only for slots 9 and 10.
        paymentRequest.setAddress9(AppUtils.nullToNa(b.getString("add9")));
        paymentRequest.setAddress10(AppUtils.nullToNa(b.getString("add10")));

        // Without a network a dialog is shown and the activity stays open with no result set.
        if (AppUtils.isNetworkAvailable(SecretDetails.this)) {
            new SecretDetailsTask(SecretDetails.this).execute(paymentRequest);
        } else {
            AppUtils.showNoNetworkDialog(SecretDetails.this, "Network is not connected. Please try again", "Error");
        }
    }


}
