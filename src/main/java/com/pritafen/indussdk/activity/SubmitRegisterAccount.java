/*
 * Turns the launching intent's extras into a registration PaymentRequest. It carries the reference
 * number, virtual address, registration reference, account ID, name, security question ID and
 * answer, GCM ID and email, plus device, app and SDK fields. It hands the request to
 * RegisterAccountTask when a network is available. Without a network the request is built but only
 * an error dialog is shown. No result is set and finish() is not called here.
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

public class SubmitRegisterAccount extends AppCompatActivity {
    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);

        Intent data = getIntent();
        // All extras are read from this bundle unchecked, so the launching intent must carry one.
        Bundle params = data.getExtras();

        PaymentRequest request = new PaymentRequest();
        request.setPspRefNo(AppUtils.nullToEmpty(params.getString("pspRefNo")));
        request.setVirtualAddress(AppUtils.nullToEmpty(params.getString("virtualAddress")));
        // This flow reads the extra "regRefId", whereas SubmitAccount reads "regReqId" and stores
        // it through a different setter.
        request.setRegRefId(AppUtils.nullToEmpty(params.getString("regRefId")));
        request.setAccId(AppUtils.nullToEmpty(params.getString("accId")));

        request.setPspId(AppUtils.nullToEmpty(params.getString("pspId")));
        request.setEncKey(AppUtils.nullToEmpty(params.getString("enckey")));
        request.setName(AppUtils.nullToEmpty(params.getString("name")));
        request.setSecQuestionId(AppUtils.nullToEmpty(params.getString("secQuestionId")));
        // The answer comes from the extra key "secAnswer" even though the setter is setSecAns, so
        // callers must use the extra key.
        request.setSecAns(AppUtils.nullToEmpty(params.getString("secAnswer")));

        request.setGcmId(AppUtils.nullToEmpty(params.getString("gcmId")));
        request.setEmail(AppUtils.nullToEmpty(params.getString("email")));

        request.setDeviceId(AppUtils.getSavedSimDeviceId(SubmitRegisterAccount.this));
        request.setOs(AppConstants.osVersion);
        request.setDeviceType(AppConstants.deviceType);
        request.setIp(AppUtils.getLocalIpAddress(SubmitRegisterAccount.this));
        request.setAppVersion(AppConstants.appVersion);
        request.setCapability(AppConstants.merchantKey);
        // getPackageName() supplies the host app's package here rather than a constant.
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
        // add9 and add10 pass through nullToNa instead of nullToEmpty, so their fallback for a
        // missing extra can differ from add1 to add8.
        request.setAdd9(AppUtils.nullToNa(params.getString("add9")));
        request.setAdd10(AppUtils.nullToNa(params.getString("add10")));

        // The task is only started when this check passes; no retry happens from this activity.
        if(AppUtils.isNetworkAvailable(SubmitRegisterAccount.this)) {
            new RegisterAccountTask(SubmitRegisterAccount.this).execute(request);
        }
        else {
            AppUtils.showNoNetworkDialog(SubmitRegisterAccount.this, "Network is not connected. Please try again", "Error");

        }
    }



}
