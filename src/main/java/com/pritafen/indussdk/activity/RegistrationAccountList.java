package com.pritafen.indussdk.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

/**
 * Transparent activity that asks for the account list for a virtual address and bank code via
 * RegistrationAccountTask.
 */
public class RegistrationAccountList extends AppCompatActivity {

    ProgressBar progressBar;
    RelativeLayout layout;
    /**
     * Neither text nor the progress and layout fields are read in this class.
     */
    String text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);


        // A null bundle makes the first getString throw, so extras are required.
        Bundle b = getIntent().getExtras();
        PaymentRequest paymentRequest = new PaymentRequest();
        paymentRequest.setPspId(AppUtils.nullToEmpty(b.getString("pspId")));
        paymentRequest.setPspRefNo(AppUtils.nullToEmpty(b.getString("pspRefNo")));
        paymentRequest.setVirtualAddress(AppUtils.nullToEmpty(b.getString("virtualAddress")));
        // bankCode and virtualAddress are sent as "" when missing, so the task gets empty strings,
        // never null.
        paymentRequest.setBankCode(AppUtils.nullToEmpty(b.getString("bankCode")));
        paymentRequest.setEncKey(AppUtils.nullToEmpty(b.getString("enckey")));


        paymentRequest.setSimDeviceId(AppUtils.getSavedSimDeviceId(RegistrationAccountList.this));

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
        // Address slots 9 and 10 fall back to "NA"; slots 1 to 8 fall back to "".
        paymentRequest.setAddress9(AppUtils.nullToNa(b.getString("add9")));
        paymentRequest.setAddress10(AppUtils.nullToNa(b.getString("add10")));

        if (AppUtils.isNetworkAvailable(RegistrationAccountList.this)) {
            new RegistrationAccountTask(RegistrationAccountList.this).execute(paymentRequest);
        } else {
            AppUtils.showNoNetworkDialog(RegistrationAccountList.this, "Network is not connected. Please try again", "Error");
        }
    }
}
