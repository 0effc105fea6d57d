/*
 * Fetches the account list for registration. It takes pspId, pspRefNo, virtualAddress, bankCode,
 * enckey and add1 to add10 from the intent extras, and adds device and SDK details. It then passes
 * the PaymentRequest to RegistrationAccountTask when a network is available. Everything happens in
 * onCreate, and the caller's values live only in the request, not in fields on the activity.
 */
package com.pritafen.indussdk.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

public class RegistrationAccountList extends AppCompatActivity {

    ProgressBar progressBar;
    RelativeLayout layout;
    String text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);


        Bundle b = getIntent().getExtras();
        PaymentRequest paymentRequest = new PaymentRequest();
        paymentRequest.setPspId(AppUtils.nullToEmpty(b.getString("pspId")));
        paymentRequest.setPspRefNo(AppUtils.nullToEmpty(b.getString("pspRefNo")));
        paymentRequest.setVirtualAddress(AppUtils.nullToEmpty(b.getString("virtualAddress")));
        // bankCode and virtualAddress are the inputs specific to this request; the other fields
        // match the sibling activities.
        paymentRequest.setBankCode(AppUtils.nullToEmpty(b.getString("bankCode")));
        paymentRequest.setEncKey(AppUtils.nullToEmpty(b.getString("enckey")));


        // Passes RegistrationAccountList.this, the same Context that the IP lookup below receives
        // as this.
        paymentRequest.setDeviceId(AppUtils.getSavedSimDeviceId(RegistrationAccountList.this));

        paymentRequest.setChannel(AppConstants.channel);
        paymentRequest.setAppVersion(AppConstants.appVersion);
        paymentRequest.setDeviceType(AppConstants.deviceType);
        paymentRequest.setIp(AppUtils.getLocalIpAddress(this));
        paymentRequest.setOs(AppConstants.osVersion);
        paymentRequest.setApp(getPackageName());
        paymentRequest.setSdkVersion(AppConstants.sdkVersion);

        paymentRequest.setAdd1(AppUtils.nullToEmpty(b.getString("add1")));
        paymentRequest.setAdd2(AppUtils.nullToEmpty(b.getString("add2")));
        paymentRequest.setAdd3(AppUtils.nullToEmpty(b.getString("add3")));
        paymentRequest.setAdd4(AppUtils.nullToEmpty(b.getString("add4")));
        paymentRequest.setAdd5(AppUtils.nullToEmpty(b.getString("add5")));
        paymentRequest.setAdd6(AppUtils.nullToEmpty(b.getString("add6")));
        paymentRequest.setAdd7(AppUtils.nullToEmpty(b.getString("add7")));
        paymentRequest.setAdd8(AppUtils.nullToEmpty(b.getString("add8")));
        // add9 and add10 use nullToNa while add1 to add8 use nullToEmpty.
        paymentRequest.setAdd9(AppUtils.nullToNa(b.getString("add9")));
        paymentRequest.setAdd10(AppUtils.nullToNa(b.getString("add10")));

        // Without a network no task starts and only the error dialog is shown.
        if (AppUtils.isNetworkAvailable(RegistrationAccountList.this)) {
            new RegistrationAccountTask(RegistrationAccountList.this).execute(paymentRequest);
        } else {
            AppUtils.showNoNetworkDialog(RegistrationAccountList.this, "Network is not connected. Please try again", "Error");
        }
    }
}
