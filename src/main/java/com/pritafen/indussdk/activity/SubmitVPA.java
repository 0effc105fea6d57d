/*
 * Builds a virtual-address submission request from the launching intent's extras (PSP reference,
 * PSP ID, key, virtual address, account ID and default flag). It adds device, app and SDK values,
 * then sends the request through SubmitVpaTask when a network is available, or shows a no-network
 * dialog. pspId and encKey are also copied into fields on the activity.
 */
package com.pritafen.indussdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

public class SubmitVPA extends AppCompatActivity {
    String pspId;
    String encKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);
        Intent data = getIntent();
        Bundle params = data.getExtras();
        // The field is only assigned when the extra exists, so encKey stays null if no key was
        // sent. The request below still gets the nullToEmpty value.
        if (params.getString("enckey") != null) {
            encKey = AppUtils.nullToEmpty(params.getString("enckey"));
        }
        pspId = AppUtils.nullToEmpty(params.getString("pspId"));
        PaymentRequest request = new PaymentRequest();
        request.setPspRefNo(AppUtils.nullToEmpty(params.getString("pspRefNo")));
        request.setPspId(AppUtils.nullToEmpty(params.getString("pspId")));
        request.setEncKey(AppUtils.nullToEmpty(params.getString("enckey")));
        request.setVirtualAddress(AppUtils.nullToEmpty(params.getString("virtualAddress")));
        request.setAccId(AppUtils.nullToEmpty(params.getString("accId")));
        // defaultFlag is forwarded as the caller's string; this activity does not interpret it.
        request.setDefaultFlag(AppUtils.nullToEmpty(params.getString("defaultFlag")));
        request.setDeviceId(AppUtils.getSavedSimDeviceId(SubmitVPA.this));
        request.setOs(AppConstants.osVersion);
        request.setDeviceType(AppConstants.deviceType);
        request.setIp(AppUtils.getLocalIpAddress(SubmitVPA.this));
        request.setAppVersion(AppConstants.appVersion);
        request.setCapability(AppConstants.merchantKey);
        // The app field uses the AppConstants.appPackage constant, as in SetMpin, while
        // SubmitAccount and TransactionHistory use getPackageName().
        request.setApp(AppConstants.appPackage);
        request.setSdkVersion(AppConstants.sdkVersion);
        request.setAdd1(AppUtils.nullToEmpty(params.getString("add1")));
        request.setAdd2(AppUtils.nullToEmpty(params.getString("add2")));
        request.setAdd3(AppUtils.nullToEmpty(params.getString("add3")));
        request.setAdd4(AppUtils.nullToEmpty(params.getString("add4")));
        request.setAdd5(AppUtils.nullToEmpty(params.getString("add5")));
        request.setAdd6(AppUtils.nullToEmpty(params.getString("add6")));
        request.setAdd7(AppUtils.nullToEmpty(params.getString("add7")));
        request.setAdd8(AppUtils.nullToEmpty(params.getString("add8")));
        // add9 and add10 use nullToNa, so an absent extra gets that helper's fallback rather than
        // nullToEmpty's.
        request.setAdd9(AppUtils.nullToNa(params.getString("add9")));
        request.setAdd10(AppUtils.nullToNa(params.getString("add10")));
        // This second assignment replaces the nullToEmpty value set above with the raw extra, so
        // pspId is null when the key is absent.
        pspId = params.getString("pspId");
        // Only after this check passes is the request handed to SubmitVpaTask; otherwise it is
        // dropped.
        if (AppUtils.isNetworkAvailable(SubmitVPA.this)) {
            new SubmitVpaTask(SubmitVPA.this).execute(request);
        } else {
            AppUtils.showNoNetworkDialog(SubmitVPA.this, "Network is not connected. Please try again", "Error");
        }
    }
}
