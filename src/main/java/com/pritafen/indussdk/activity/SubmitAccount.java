/*
 * Collects account-submission values (reference number, virtual address, registration request ID,
 * account ID, PSP ID and key) from the launching intent's extras. It adds device, app and SDK
 * values and passes the filled PaymentRequest to SubmitAccountTask when a network is available.
 * Otherwise it only shows a no-network dialog. The shown code sets no result and never calls
 * finish().
 */
package com.pritafen.indussdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

public class SubmitAccount extends AppCompatActivity {
    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);

        Intent data = getIntent();
        // Extras are used without a null check, so the launching intent must carry a bundle.
        Bundle params = data.getExtras();

        PaymentRequest request = new PaymentRequest();
        request.setPspRefNo(AppUtils.nullToEmpty(params.getString("pspRefNo")));
        request.setVirtualAddress(AppUtils.nullToEmpty(params.getString("virtualAddress")));
        request.setRegReqId(AppUtils.nullToEmpty(params.getString("regReqId")));
        // The account ID is read from the extra key "accoountId", not the "accId" key SetMpin and
        // SubmitVPA read, so callers must send this exact key here.
        request.setAccId(AppUtils.nullToEmpty(params.getString("accoountId")));

        request.setPspId(AppUtils.nullToEmpty(params.getString("pspId")));
        request.setEncKey(AppUtils.nullToEmpty(params.getString("enckey")));
        request.setDeviceId(AppUtils.getSavedSimDeviceId(SubmitAccount.this));
        request.setOs(AppConstants.osVersion);
        request.setDeviceType(AppConstants.deviceType);
        request.setIp(AppUtils.getLocalIpAddress(SubmitAccount.this));
        request.setAppVersion(AppConstants.appVersion);
        request.setCapability(AppConstants.merchantKey);
        // The app field is the host app's package from getPackageName(), not the
        // AppConstants.appPackage constant that SetMpin uses.
        request.setApp(getPackageName());
        request.setSdkVersion(AppConstants.sdkVersion);
        request.setAdd1(AppUtils.nullToEmpty(params.getString("add1")));
        request.setAdd2(AppUtils.nullToEmpty(params.getString("add2")));
        request.setAdd3(AppUtils.nullToEmpty(params.getString("add3")));
        request.setAdd4(AppUtils.nullToEmpty(params.getString("add4")));
        request.setAdd5(AppUtils.nullToEmpty(params.getString("add5")));
        request.setAdd6(AppUtils.nullToEmpty(params.getString("add6")));
        request.setAdd7(AppUtils.nullToEmpty(params.getString("add7")));
        request.setAdd8(AppUtils.nullToEmpty(params.getString("add8")));
        // add9 and add10 use nullToNa, unlike add1 to add8, so an absent extra takes a different
        // fallback.
        request.setAdd9(AppUtils.nullToNa(params.getString("add9")));
        request.setAdd10(AppUtils.nullToNa(params.getString("add10")));
        // If this check fails, the request is discarded and SubmitAccountTask never runs.
        if (AppUtils.isNetworkAvailable(SubmitAccount.this)) {
            new SubmitAccountTask(SubmitAccount.this).execute(request);
        } else {
            AppUtils.showNoNetworkDialog(SubmitAccount.this, "Network is not connected. Please try again", "Error");

        }
    }


}
