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

// Implicit activity. No user interface
public class BlockProfile extends Activity {

    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No user view; this activity only gathers extras into a request for BlockProfileTask.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);

        Bundle bundle = getIntent().getExtras();
        PaymentRequest request = new PaymentRequest();
        request.setPspId(nullToEmpty(bundle.getString("pspId")));
        request.setEncKey(nullToEmpty(bundle.getString("enckey")));
        request.setRefNo(nullToEmpty(bundle.getString("pspRefNo")));
        // The profile is named by its virtual address; txnNote carries the reason.
        request.setProfileId(nullToEmpty(bundle.getString("virtualAddress")));
        request.setTxnNote(nullToEmpty(bundle.getString("txnNote")));

        // Device identity, IP and platform values are filled locally.
        request.setDeviceId(getSavedSimDeviceId(this));
        request.setOs(AppConstants.osVersion);
        request.setLocation(AppConstants.locationName);
        request.setGeoCode(AppConstants.location);
        request.setIp(getLocalIpAddress(this));
        request.setDeviceType(AppConstants.deviceType);
        request.setApp(getPackageName());
        request.setCapability(AppConstants.merchantKey);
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
        if (AppUtils.isNetworkAvailable(this)) {
            new BlockProfileTask(this).execute(request);
        } else {
            AppUtils.showNoNetworkDialog(this, "Network is not connected. Please try again", "Error");
        }
    }
}
