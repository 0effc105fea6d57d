/*
 * Starts VPA management by collecting the launching intent's extras into a PaymentRequest, adding
 * device and SDK details, and passing it to ManageVpaTask when a network is available. All the
 * work happens in onCreate. The caller supplies pspRefNo, pspId, enckey, virtualAddress,
 * manageFlag and add1 to add10. The device id and IP come from AppUtils, and the remaining fields
 * come from AppConstants. Without a network, only the error dialog is shown and no task starts.
 */
package com.pritafen.indussdk.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

public class ManageVPA extends AppCompatActivity {

    /**
     * onCreate sets this twice: first through nullToEmpty, then again with the raw extra, so it
     * ends up holding exactly what getString returned.
     */
    String pspId;

    String encKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);


        // Getting intent Paramenter
        Bundle b = getIntent().getExtras();
        // encKey stays null when the extra is absent; the request still gets the key through its
        // own setEncKey call below.
        if (b.getString("enckey") != null) {
            encKey = AppUtils.nullToEmpty(b.getString("enckey"));
        }
        pspId = AppUtils.nullToEmpty(b.getString("pspId"));

        PaymentRequest paymentRequest = new PaymentRequest();
        paymentRequest.setPspRefNo(AppUtils.nullToEmpty(b.getString("pspRefNo")));
        paymentRequest.setPspId(AppUtils.nullToEmpty(b.getString("pspId")));
        paymentRequest.setEncKey(AppUtils.nullToEmpty(b.getString("enckey")));

        paymentRequest.setVirtualAddress(AppUtils.nullToEmpty(b.getString("virtualAddress")));
        paymentRequest.setManageFlag(AppUtils.nullToEmpty(b.getString("manageFlag")));

        paymentRequest.setDeviceId(AppUtils.getSavedSimDeviceId(this));
        paymentRequest.setDeviceType(AppConstants.deviceType);
        paymentRequest.setAppVersion(AppConstants.appVersion);
        paymentRequest.setIp(AppUtils.getLocalIpAddress(this));
        paymentRequest.setOs(AppConstants.osVersion);
        paymentRequest.setChannel(AppConstants.channel);
        // The app field here comes from AppConstants.appPackage, not getPackageName().
        paymentRequest.setApp(AppConstants.appPackage);
        paymentRequest.setSdkVersion(AppConstants.sdkVersion);
        paymentRequest.setAdd1(AppUtils.nullToEmpty(b.getString("add1")));
        paymentRequest.setAdd2(AppUtils.nullToEmpty(b.getString("add2")));
        paymentRequest.setAdd3(AppUtils.nullToEmpty(b.getString("add3")));
        paymentRequest.setAdd4(AppUtils.nullToEmpty(b.getString("add4")));
        paymentRequest.setAdd5(AppUtils.nullToEmpty(b.getString("add5")));
        paymentRequest.setAdd6(AppUtils.nullToEmpty(b.getString("add6")));
        paymentRequest.setAdd7(AppUtils.nullToEmpty(b.getString("add7")));
        paymentRequest.setAdd8(AppUtils.nullToEmpty(b.getString("add8")));
        // add9 and add10 go through nullToNa instead of nullToEmpty, the same split RaiseDispute
        // makes with its explicit "NA" defaults.
        paymentRequest.setAdd9(AppUtils.nullToNa(b.getString("add9")));
        paymentRequest.setAdd10(AppUtils.nullToNa(b.getString("add10")));

        pspId = b.getString("pspId");


        // The task starts only when isNetworkAvailable returns true; otherwise the dialog is the
        // only outcome of onCreate.
        if (AppUtils.isNetworkAvailable(ManageVPA.this)) {
            new ManageVpaTask(ManageVPA.this).execute(paymentRequest);
        } else {
            AppUtils.showNoNetworkDialog(ManageVPA.this, "Network is not connected. Please try again", "Error");
        }
    }
}
