/*
 * Builds a PaymentRequest from the intent extras and device details, then runs GetVpaTask with
 * this activity, or shows a no-network dialog. The app field is filled from AppConstants.appName
 * rather than the package name that the sibling activities use. The pspId and encKey fields are
 * kept on the instance alongside the request.
 */
package com.pritafen.indussdk.activity;

import static com.pritafen.indussdk.utils.AppUtils.getLocalIpAddress;
import static com.pritafen.indussdk.utils.AppUtils.getSavedSimDeviceId;
import static com.pritafen.indussdk.utils.AppUtils.nullToEmpty;
import static com.pritafen.indussdk.utils.AppUtils.nullToNa;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

public class GetVPA extends AppCompatActivity {

    String pspId, encKey;

    /**
     * This only delegates to the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Executes GetVpaTask with the request built from the intent extras
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);
        Bundle bundle = getIntent().getExtras();

        // encKey stays null when the enckey extra is absent; the request below is still given a
        // value through nullToEmpty.
        if (bundle.getString("enckey") != null) {
            encKey = nullToEmpty(bundle.getString("enckey"));
        }
        // This value is overwritten further down by the raw extra.
        pspId = nullToEmpty(bundle.getString("pspId"));
        PaymentRequest request = new PaymentRequest();
        request.setPspRefNo(nullToEmpty(bundle.getString("pspRefNo")));
        request.setPspId(nullToEmpty(bundle.getString("pspId")));
        request.setEncKey(nullToEmpty(bundle.getString("enckey")));
        // The device id and IP come from AppUtils on this context. Location, device type, OS and
        // merchant key are static AppConstants values read now.
        request.setDeviceId(getSavedSimDeviceId(this));
        request.setGeoCode(AppConstants.location);
        request.setLocation(AppConstants.locationName);
        request.setIp(getLocalIpAddress(this));
        request.setDeviceType(AppConstants.deviceType);
        request.setOs(AppConstants.osVersion);
        request.setApp(AppConstants.appName);
        request.setCapability(AppConstants.merchantKey);
        request.setAdd1(nullToEmpty(bundle.getString("add1")));
        request.setAdd2(nullToEmpty(bundle.getString("add2")));
        request.setAdd3(nullToEmpty(bundle.getString("add3")));
        request.setAdd4(nullToEmpty(bundle.getString("add4")));
        request.setAdd5(nullToEmpty(bundle.getString("add5")));
        request.setAdd6(nullToEmpty(bundle.getString("add6")));
        request.setAdd7(nullToEmpty(bundle.getString("add7")));
        request.setAdd8(nullToEmpty(bundle.getString("add8")));
        // add9 and add10 use nullToNa, while add1 to add8 use nullToEmpty.
        request.setAdd9(nullToNa(bundle.getString("add9")));
        request.setAdd10(nullToNa(bundle.getString("add10")));

        // This replaces the nullToEmpty result from earlier, so a missing pspId leaves the field
        // null.
        pspId = bundle.getString("pspId");
        if (AppUtils.isNetworkAvailable(this)) {
            new GetVpaTask(this).execute(request);
        } else {
            AppUtils.showNoNetworkDialog(this, "Network is not connected. Please try again", "Error");
        }
    }
}
