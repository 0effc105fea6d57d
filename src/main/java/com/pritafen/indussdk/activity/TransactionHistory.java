/*
 * Builds a PaymentRequest identified by registration reference and virtual address, together with
 * PSP ID, key, device, app and SDK details. It passes the request to TransactionHistoryTask when a
 * network is available, or shows a no-network dialog. Unlike the other activities here, it extends
 * the framework Activity rather than AppCompatActivity.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

public class TransactionHistory extends Activity {
    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);

        PaymentRequest request = new PaymentRequest();
        Intent data = getIntent();
        // Extras are dereferenced without a check, so the launching intent must carry a bundle.
        Bundle params = data.getExtras();

        // Only regRefId and virtualAddress identify the query. No pspRefNo or account ID is set,
        // unlike the submit activities.
        request.setRegRefId(AppUtils.nullToEmpty(params.getString("regRefId")));
        request.setVirtualAddress(AppUtils.nullToEmpty(params.getString("virtualAddress")));

        request.setPspId(AppUtils.nullToEmpty(params.getString("pspId")));
        request.setEncKey(AppUtils.nullToEmpty(params.getString("enckey")));
        request.setDeviceId(AppUtils.getSavedSimDeviceId(TransactionHistory.this));
        request.setOs(AppConstants.osVersion);
        request.setDeviceType(AppConstants.deviceType);
        request.setIp(AppUtils.getLocalIpAddress(TransactionHistory.this));

        request.setAppVersion(AppConstants.appVersion);
        request.setCapability(AppConstants.merchantKey);
        // getPackageName() gives the host app's package, not the AppConstants.appPackage constant.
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
        // The last two add fields go through nullToNa, so a missing extra is mapped differently
        // from add1 to add8.
        request.setAdd9(AppUtils.nullToNa(params.getString("add9")));
        request.setAdd10(AppUtils.nullToNa(params.getString("add10")));
        // Without a network the built request is dropped and only the dialog appears.
        if (AppUtils.isNetworkAvailable(TransactionHistory.this)) {
            new TransactionHistoryTask(TransactionHistory.this).execute(request);
        } else {
            AppUtils.showNoNetworkDialog(TransactionHistory.this, "Network is not connected. Please try again", "Error");
        }
    }
}
