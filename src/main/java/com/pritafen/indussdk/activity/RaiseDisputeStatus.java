/*
 * Queries the status of raised disputes. It reads pspId, pspRefNo, enckey, a date range, a request
 * type and add1 to add10 from the intent extras, and adds device and SDK details. It then passes
 * the PaymentRequest to RaiseDisputeStatusTask when a network is available. Everything happens in
 * onCreate. Without a network only the error dialog is shown.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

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
        // pspId is kept in a field and also set on the request, so both hold the same value after
        // onCreate.
        pspId = AppUtils.nullToEmpty(b.getString("pspId"));
        paymentRequest.setPspRefNo(AppUtils.nullToEmpty(b.getString("pspRefNo")));
        paymentRequest.setEncKey(AppUtils.nullToEmpty(b.getString("enckey")));
        paymentRequest.setPspId(pspId);
        paymentRequest.setDeviceId(AppUtils.getSavedSimDeviceId(this));
        paymentRequest.setChannel(AppConstants.channel);
        paymentRequest.setAppVersion(AppConstants.appVersion);
        paymentRequest.setDeviceType(AppConstants.deviceType);
        paymentRequest.setIp(AppUtils.getLocalIpAddress(this));
        paymentRequest.setOs(AppConstants.osVersion);
        paymentRequest.setApp(getPackageName());
        paymentRequest.setSdkVersion(AppConstants.sdkVersion);
        // dateFrom and dateTo pass through as the caller's strings; nothing here parses them or
        // checks their order.
        paymentRequest.setDateFrom(AppUtils.nullToEmpty(b.getString("dateFrom")));
        paymentRequest.setDateTo(AppUtils.nullToEmpty(b.getString("dateTo")));
        paymentRequest.setRequestType(AppUtils.nullToEmpty(b.getString("requestType")));
        paymentRequest.setAdd1(AppUtils.nullToEmpty(b.getString("add1")));
        paymentRequest.setAdd2(AppUtils.nullToEmpty(b.getString("add2")));
        paymentRequest.setAdd3(AppUtils.nullToEmpty(b.getString("add3")));
        paymentRequest.setAdd4(AppUtils.nullToEmpty(b.getString("add4")));
        paymentRequest.setAdd5(AppUtils.nullToEmpty(b.getString("add5")));
        paymentRequest.setAdd6(AppUtils.nullToEmpty(b.getString("add6")));
        paymentRequest.setAdd7(AppUtils.nullToEmpty(b.getString("add7")));
        paymentRequest.setAdd8(AppUtils.nullToEmpty(b.getString("add8")));
        // add9 and add10 go through nullToNa, unlike add1 to add8.
        paymentRequest.setAdd9(AppUtils.nullToNa(b.getString("add9")));
        paymentRequest.setAdd10(AppUtils.nullToNa(b.getString("add10")));

        // The task starts only when isNetworkAvailable returns true; nothing here retries after
        // the dialog.
        if (AppUtils.isNetworkAvailable(RaiseDisputeStatus.this)) {
            new RaiseDisputeStatusTask(RaiseDisputeStatus.this).execute(paymentRequest);
        } else {
            AppUtils.showNoNetworkDialog(RaiseDisputeStatus.this, "Network is not connected. Please try again", "Error");
        }
    }


}
