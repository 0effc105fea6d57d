package com.pritafen.indussdk.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

/**
 * Headless activity that turns its intent extras into one VPA-management request and hands it to
 * ManageVpaTask; the transparent layout keeps the caller's screen visible meanwhile.
 */
public class ManageVPA extends AppCompatActivity {

    String pspId;

    String encKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);


        // Getting intent Paramenter
        Bundle b = getIntent().getExtras();
        // Extras are read without a null check, so starting this activity with no extras throws
        // before any request is built.
        if (b.getString("enckey") != null) {
            encKey = AppUtils.nullToEmpty(b.getString("enckey"));
        }
        // This value is overwritten by the raw extra further down, so pspId can end up null even
        // though it is normalised here.
        pspId = AppUtils.nullToEmpty(b.getString("pspId"));

        PaymentRequest paymentRequest = new PaymentRequest();
        paymentRequest.setPspRefNo(AppUtils.nullToEmpty(b.getString("pspRefNo")));
        paymentRequest.setPspId(AppUtils.nullToEmpty(b.getString("pspId")));
        paymentRequest.setEncKey(AppUtils.nullToEmpty(b.getString("enckey")));

        paymentRequest.setVirtualAddress(AppUtils.nullToEmpty(b.getString("virtualAddress")));
        paymentRequest.setManageFlag(AppUtils.nullToEmpty(b.getString("manageFlag")));

        paymentRequest.setSimDeviceId(AppUtils.getSavedSimDeviceId(this));
        paymentRequest.setDeviceType(AppConstants.DEVICE_TYPE);
        paymentRequest.setAppVersion(AppConstants.APP_VERSION);
        paymentRequest.setIpAddress(AppUtils.getLocalIpAddress(this));
        paymentRequest.setOsVersion(AppConstants.OS_VERSION);
        paymentRequest.setChannel(AppConstants.CHANNEL);
        paymentRequest.setAppPackage(AppConstants.APP_PACKAGE);
        paymentRequest.setSdkVersion(AppConstants.SDK_VERSION);
        paymentRequest.setAddress1(AppUtils.nullToEmpty(b.getString("add1")));
        paymentRequest.setAddress2(AppUtils.nullToEmpty(b.getString("add2")));
        paymentRequest.setAddress3(AppUtils.nullToEmpty(b.getString("add3")));
        paymentRequest.setAddress4(AppUtils.nullToEmpty(b.getString("add4")));
        paymentRequest.setAddress5(AppUtils.nullToEmpty(b.getString("add5")));
        paymentRequest.setAddress6(AppUtils.nullToEmpty(b.getString("add6")));
        paymentRequest.setAddress7(AppUtils.nullToEmpty(b.getString("add7")));
        paymentRequest.setAddress8(AppUtils.nullToEmpty(b.getString("add8")));
        // The last two address slots fall back to "NA" rather than an empty string, a split that
        // every activity in this package keeps.
        paymentRequest.setAddress9(AppUtils.nullToNa(b.getString("add9")));
        paymentRequest.setAddress10(AppUtils.nullToNa(b.getString("add10")));

        pspId = b.getString("pspId");


        // The task only starts when a network is reported; otherwise a dialog is shown and no
        // result is set here.
        if (AppUtils.isNetworkAvailable(ManageVPA.this)) {
            new ManageVpaTask(ManageVPA.this).execute(paymentRequest);
        } else {
            AppUtils.showNoNetworkDialog(ManageVPA.this, "Network is not connected. Please try again", "Error");
        }
    }
}
