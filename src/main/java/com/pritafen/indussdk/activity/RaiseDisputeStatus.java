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
 * Transparent activity that queries dispute status for a date range and request type via
 * RaiseDisputeStatusTask.
 */
public class RaiseDisputeStatus extends Activity {

    String pspId;

    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);

        PaymentRequest paymentRequest = new PaymentRequest();


        // Getting intent Paramenter
        Bundle b = getIntent().getExtras();
        // getExtras() can return null, and no check is made, so callers must always supply extras.
        pspId = AppUtils.nullToEmpty(b.getString("pspId"));
        paymentRequest.setPspRefNo(AppUtils.nullToEmpty(b.getString("pspRefNo")));
        paymentRequest.setEncKey(AppUtils.nullToEmpty(b.getString("enckey")));
        paymentRequest.setPspId(pspId);
        paymentRequest.setSimDeviceId(AppUtils.getSavedSimDeviceId(this));
        paymentRequest.setChannel(AppConstants.CHANNEL);
        paymentRequest.setAppVersion(AppConstants.APP_VERSION);
        paymentRequest.setDeviceType(AppConstants.DEVICE_TYPE);
        paymentRequest.setIpAddress(AppUtils.getLocalIpAddress(this));
        paymentRequest.setOsVersion(AppConstants.OS_VERSION);
        paymentRequest.setAppPackage(getPackageName());
        paymentRequest.setSdkVersion(AppConstants.SDK_VERSION);
        // Dates and requestType are forwarded as given. No format or range check happens here, and
        // an absent value is sent as "".
        paymentRequest.setDateFrom(AppUtils.nullToEmpty(b.getString("dateFrom")));
        paymentRequest.setDateTo(AppUtils.nullToEmpty(b.getString("dateTo")));
        paymentRequest.setRequestType(AppUtils.nullToEmpty(b.getString("requestType")));
        paymentRequest.setAddress1(AppUtils.nullToEmpty(b.getString("add1")));
        paymentRequest.setAddress2(AppUtils.nullToEmpty(b.getString("add2")));
        paymentRequest.setAddress3(AppUtils.nullToEmpty(b.getString("add3")));
        paymentRequest.setAddress4(AppUtils.nullToEmpty(b.getString("add4")));
        paymentRequest.setAddress5(AppUtils.nullToEmpty(b.getString("add5")));
        paymentRequest.setAddress6(AppUtils.nullToEmpty(b.getString("add6")));
        paymentRequest.setAddress7(AppUtils.nullToEmpty(b.getString("add7")));
        paymentRequest.setAddress8(AppUtils.nullToEmpty(b.getString("add8")));
        // Absent address slots 9 and 10 become "NA", not "", as elsewhere in this package.
        paymentRequest.setAddress9(AppUtils.nullToNa(b.getString("add9")));
        paymentRequest.setAddress10(AppUtils.nullToNa(b.getString("add10")));

        if (AppUtils.isNetworkAvailable(RaiseDisputeStatus.this)) {
            new RaiseDisputeStatusTask(RaiseDisputeStatus.this).execute(paymentRequest);
        } else {
            AppUtils.showNoNetworkDialog(RaiseDisputeStatus.this, "Network is not connected. Please try again", "Error");
        }
    }


}
