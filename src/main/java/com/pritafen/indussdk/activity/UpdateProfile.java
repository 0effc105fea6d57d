/*
 * Collects profile-update details from the launching intent into a PaymentRequest and starts
 * ProfileUpdateTask with it when online, or shows a no-network dialog otherwise. The mobile
 * number, update type, secret answer and virtual address come from the mobileNo, updateType,
 * secretAns and virtualAddress extras. Device, OS, IP, model, source and app fields are filled
 * from AppUtils and AppConstants, as on the account-update screen.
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

public class UpdateProfile extends Activity {
    String pspId;
    ProgressBar progressBar;
    RelativeLayout relativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);
        PaymentRequest paymentRequest = new PaymentRequest();
        // Extras are required here, because the bundle is dereferenced with no null check.
        Bundle bundle = getIntent().getExtras();

        // The normalised pspId is stored on the activity and reused for the request below.
        pspId = AppUtils.nullToEmpty(bundle.getString("pspId"));

        paymentRequest.setPspRefNo(AppUtils.nullToEmpty(bundle.getString("pspRefNo")));
        paymentRequest.setMobileNo(AppUtils.nullToEmpty(bundle.getString("mobileNo")));
        paymentRequest.setUpdateType(AppUtils.nullToEmpty(bundle.getString("updateType")));
        // The secret answer arrives under the secretAns extra but is stored as the request's
        // secAns.
        paymentRequest.setSecAns(AppUtils.nullToEmpty(bundle.getString("secretAns")));
        paymentRequest.setVirtualAddress(AppUtils.nullToEmpty(bundle.getString("virtualAddress")));

        paymentRequest.setEncKey(AppUtils.nullToEmpty(bundle.getString("enckey")));
        paymentRequest.setPspId(pspId);
        // The device id comes from the saved SIM device id rather than from the intent.
        paymentRequest.setDeviceId(AppUtils.getSavedSimDeviceId(this));
        paymentRequest.setOs(AppConstants.osVersion);
        paymentRequest.setAppType(AppConstants.appType);
        paymentRequest.setIp(AppUtils.getLocalIpAddress(this));
        paymentRequest.setDeviceModel(AppConstants.deviceModel);
        paymentRequest.setSource(AppConstants.source);
        paymentRequest.setApp(this.getPackageName());
        paymentRequest.setAppVersion(AppConstants.appVersion);

        paymentRequest.setAdd1(AppUtils.nullToEmpty(bundle.getString("add1")));
        paymentRequest.setAdd2(AppUtils.nullToEmpty(bundle.getString("add2")));
        paymentRequest.setAdd3(AppUtils.nullToEmpty(bundle.getString("add3")));
        paymentRequest.setAdd4(AppUtils.nullToEmpty(bundle.getString("add4")));
        paymentRequest.setAdd5(AppUtils.nullToEmpty(bundle.getString("add5")));
        paymentRequest.setAdd6(AppUtils.nullToEmpty(bundle.getString("add6")));
        paymentRequest.setAdd7(AppUtils.nullToEmpty(bundle.getString("add7")));
        paymentRequest.setAdd8(AppUtils.nullToEmpty(bundle.getString("add8")));
        // Only add9 and add10 use nullToNa; add1 to add8 use nullToEmpty.
        paymentRequest.setAdd9(AppUtils.nullToNa(bundle.getString("add9")));
        paymentRequest.setAdd10(AppUtils.nullToNa(bundle.getString("add10")));

        if (AppUtils.isNetworkAvailable(this)) {
            // The task receives the request as its single parameter, wrapped in an array.
            new ProfileUpdateTask(this).execute(new PaymentRequest[]{paymentRequest});
        } else {
            AppUtils.showNoNetworkDialog(this, "Network is not connected. Please try again", "Error");
        }
    }
}
