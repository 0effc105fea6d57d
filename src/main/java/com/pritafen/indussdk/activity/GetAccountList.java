/*
 * Builds an account-list request: the registration reference from the regRefId extra, the bank
 * code, the key, device details and the add fields. It passes the request to AccountListTask with
 * this activity, or shows a no-network dialog. Unlike the Activity-based siblings, it extends
 * AppCompatActivity.
 */
package com.pritafen.indussdk.activity;

import static com.pritafen.indussdk.utils.AppUtils.getLocalIpAddress;
import static com.pritafen.indussdk.utils.AppUtils.getSavedSimDeviceId;
import static com.pritafen.indussdk.utils.AppUtils.nullToEmpty;
import static com.pritafen.indussdk.utils.AppUtils.nullToNa;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

// Implicit activity. No user interface
public class GetAccountList extends AppCompatActivity {

    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);
        Bundle bundle = getIntent().getExtras();
        PaymentRequest request = new PaymentRequest();
        // The extra key regRefId is stored in the request's refNo field.
        request.setRefNo(nullToEmpty(bundle.getString("regRefId")));
        request.setBankCode(nullToEmpty(bundle.getString("bankCode")));
        request.setEncKey(nullToEmpty(bundle.getString("enckey")));
        // Device id and IP come from AppUtils on this context; OS, location, geo code, device type
        // and merchant key are static AppConstants values read now.
        request.setDeviceId(getSavedSimDeviceId(this));
        request.setOs(AppConstants.osVersion);
        request.setLocation(AppConstants.locationName);
        request.setGeoCode(AppConstants.location);
        request.setIp(getLocalIpAddress(this));
        request.setDeviceType(AppConstants.deviceType);
        request.setApp(getPackageName());
        request.setCapability(AppConstants.merchantKey);
        // pspId is stored as read, without nullToEmpty, so a missing key leaves it null in the
        // request.
        request.setPspId(bundle.getString("pspId"));
        request.setAdd1(nullToEmpty(bundle.getString("add1")));
        request.setAdd2(nullToEmpty(bundle.getString("add2")));
        request.setAdd3(nullToEmpty(bundle.getString("add3")));
        request.setAdd4(nullToEmpty(bundle.getString("add4")));
        request.setAdd5(nullToEmpty(bundle.getString("add5")));
        request.setAdd6(nullToEmpty(bundle.getString("add6")));
        request.setAdd7(nullToEmpty(bundle.getString("add7")));
        request.setAdd8(nullToEmpty(bundle.getString("add8")));
        // add9 and add10 go through nullToNa, and the rest through nullToEmpty.
        request.setAdd9(nullToNa(bundle.getString("add9")));
        request.setAdd10(nullToNa(bundle.getString("add10")));
        if (AppUtils.isNetworkAvailable(this)) {
            new AccountListTask(this).execute(request);
        } else {
            AppUtils.showNoNetworkDialog(this, "Network is not connected. Please try again", "Error");
        }
    }
}
