/*
 * Requests the security question. It reads pspId, pspRefNo, enckey and add1 to add10 from the
 * intent extras, and adds device and SDK details from AppUtils and AppConstants. It then passes
 * the PaymentRequest to SecurityQuestionTask when a network is available. All work happens in
 * onCreate. Without a network only the error dialog appears.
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

public class SecurityQuestion extends Activity {
    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);


        PaymentRequest paymentRequest = new PaymentRequest();

        Bundle b = getIntent().getExtras();
        // pspId is a local here, not a field as in SecretDetails, and is used only to set the
        // request.
        String pspId = AppUtils.nullToEmpty(b.getString("pspId"));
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

        // The task starts only when isNetworkAvailable returns true; otherwise only the dialog is
        // shown.
        if (AppUtils.isNetworkAvailable(SecurityQuestion.this)) {
            new SecurityQuestionTask(SecurityQuestion.this).execute(paymentRequest);
        } else {

            AppUtils.showNoNetworkDialog(SecurityQuestion.this, "Network is not connected. Please try again", "Error");
        }
    }


}
