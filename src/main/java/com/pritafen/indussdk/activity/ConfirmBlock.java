/*
 * Builds a PaymentRequest from the intent extras plus device details, and passes it with this
 * activity to ConfirmBlockTask; if AppUtils reports no network, it shows a dialog instead. Besides
 * pspId, the references, secAns and the key, the request carries the saved SIM device id, the
 * local IP, the package name, and the location, device type, OS version and merchant key held in
 * AppConstants when onCreate runs.
 */
package com.pritafen.indussdk.activity;

import static com.pritafen.indussdk.utils.AppUtils.getLocalIpAddress;
import static com.pritafen.indussdk.utils.AppUtils.getSavedSimDeviceId;
import static com.pritafen.indussdk.utils.AppUtils.isNetworkAvailable;
import static com.pritafen.indussdk.utils.AppUtils.nullToEmpty;
import static com.pritafen.indussdk.utils.AppUtils.nullToNa;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

// This is intermediate activity without a user view that runs the request in the background
public class ConfirmBlock extends Activity {

    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);

        PaymentRequest request = new PaymentRequest();

        // With no extras the bundle is null, and every getString below would throw.
        Bundle bundle = getIntent().getExtras();
        request.setPspId(nullToEmpty(bundle.getString("pspId")));
        request.setPspRefNo(nullToEmpty(bundle.getString("pspRefNo")));
        request.setRefNo(nullToEmpty(bundle.getString("refNo")));
        request.setSecAns(nullToEmpty(bundle.getString("secAns")));
        request.setEncKey(nullToEmpty(bundle.getString("enckey")));
        // The device id and IP are read through AppUtils using this context. The remaining values
        // are static AppConstants fields, so the request gets whatever was stored there before
        // launch.
        request.setDeviceId(getSavedSimDeviceId(this));
        request.setGeoCode(AppConstants.location);
        request.setLocation(AppConstants.locationName);
        request.setIp(getLocalIpAddress(this));
        request.setDeviceType(AppConstants.deviceType);
        request.setOs(AppConstants.osVersion);
        request.setApp(getPackageName());
        request.setCapability(AppConstants.merchantKey);
        // add1 to add8 pass through nullToEmpty, but add9 and add10 pass through nullToNa.
        request.setAdd1(nullToEmpty(bundle.getString("add1")));
        request.setAdd2(nullToEmpty(bundle.getString("add2")));
        request.setAdd3(nullToEmpty(bundle.getString("add3")));
        request.setAdd4(nullToEmpty(bundle.getString("add4")));
        request.setAdd5(nullToEmpty(bundle.getString("add5")));
        request.setAdd6(nullToEmpty(bundle.getString("add6")));
        request.setAdd7(nullToEmpty(bundle.getString("add7")));
        request.setAdd8(nullToEmpty(bundle.getString("add8")));
        request.setAdd9(nullToNa(bundle.getString("add9")));
        request.setAdd10(nullToNa(bundle.getString("add10")));
        // Without a network no task starts, and onCreate ends after the dialog.
        if (isNetworkAvailable(this)) {
            new ConfirmBlockTask(this).execute(request);
        } else {
            AppUtils.showNoNetworkDialog(this, "Network is not connected. Please try again", "Error");
        }
    }
}
