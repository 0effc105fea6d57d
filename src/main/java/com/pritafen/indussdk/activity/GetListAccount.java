/*
 * Builds a list-account request from the intent extras (pspId, pspRefNo, key, accReqType and the
 * add fields). It adds the saved SIM device id, local IP, package name and AppConstants device
 * data, then runs ListAccountTask with this activity when AppUtils reports a network.
 */
package com.pritafen.indussdk.activity;

import static com.pritafen.indussdk.utils.AppUtils.getLocalIpAddress;
import static com.pritafen.indussdk.utils.AppUtils.getSavedSimDeviceId;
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
public class GetListAccount extends Activity {

    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);

        PaymentRequest request = new PaymentRequest();
        // The intent must carry extras, because getExtras() returns null otherwise and the first
        // getString throws.
        Bundle bundle = getIntent().getExtras();

        request.setPspId(nullToEmpty(bundle.getString("pspId")));
        request.setPspRefNo(nullToEmpty(bundle.getString("pspRefNo")));
        // Device fields are captured at creation: two values come from AppUtils calls on this
        // context, and the rest come from static AppConstants.
        request.setDeviceId(getSavedSimDeviceId(this));
        request.setOs(AppConstants.osVersion);
        request.setLocation(AppConstants.locationName);
        request.setGeoCode(AppConstants.location);
        request.setIp(getLocalIpAddress(this));
        request.setDeviceType(AppConstants.deviceType);
        request.setApp(getPackageName());
        request.setCapability(AppConstants.merchantKey);
        request.setEncKey(nullToEmpty(bundle.getString("enckey")));
        // accReqType is copied through nullToEmpty, so an absent key still yields a non-null
        // value.
        request.setAccReqType(nullToEmpty(bundle.getString("accReqType")));
        request.setAdd1(nullToEmpty(bundle.getString("add1")));
        request.setAdd2(nullToEmpty(bundle.getString("add2")));
        request.setAdd3(nullToEmpty(bundle.getString("add3")));
        request.setAdd4(nullToEmpty(bundle.getString("add4")));
        request.setAdd5(nullToEmpty(bundle.getString("add5")));
        request.setAdd6(nullToEmpty(bundle.getString("add6")));
        request.setAdd7(nullToEmpty(bundle.getString("add7")));
        request.setAdd8(nullToEmpty(bundle.getString("add8")));
        // These two go through nullToNa, unlike add1 to add8.
        request.setAdd9(nullToNa(bundle.getString("add9")));
        request.setAdd10(nullToNa(bundle.getString("add10")));
        if (AppUtils.isNetworkAvailable(this)) {
            new ListAccountTask(this).execute(request);
        } else {
            AppUtils.showNoNetworkDialog(this, "", "");
        }
    }
}
