/*
 * Packs pspRefNo, pspId, the key and the ten add fields from the intent extras into a
 * PaymentRequest and runs DisputeTask with it when a network is present. No device or location
 * details are added.
 */
package com.pritafen.indussdk.activity;

import static com.pritafen.indussdk.utils.AppUtils.isNetworkAvailable;
import static com.pritafen.indussdk.utils.AppUtils.nullToEmpty;
import static com.pritafen.indussdk.utils.AppUtils.nullToNa;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

public class DisputeType extends Activity {

    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);

        PaymentRequest request = new PaymentRequest();

        // A missing extras bundle is null here, and the getString calls would throw.
        Bundle bundle = getIntent().getExtras();
        request.setPspRefNo(nullToEmpty(bundle.getString("pspRefNo")));
        request.setPspId(nullToEmpty(bundle.getString("pspId")));
        request.setEncKey(nullToEmpty(bundle.getString("enckey")));
        request.setAdd1(nullToEmpty(bundle.getString("add1")));
        request.setAdd2(nullToEmpty(bundle.getString("add2")));
        request.setAdd3(nullToEmpty(bundle.getString("add3")));
        request.setAdd4(nullToEmpty(bundle.getString("add4")));
        request.setAdd5(nullToEmpty(bundle.getString("add5")));
        request.setAdd6(nullToEmpty(bundle.getString("add6")));
        request.setAdd7(nullToEmpty(bundle.getString("add7")));
        request.setAdd8(nullToEmpty(bundle.getString("add8")));
        // These two use nullToNa, while add1 to add8 above use nullToEmpty.
        request.setAdd9(nullToNa(bundle.getString("add9")));
        request.setAdd10(nullToNa(bundle.getString("add10")));

        // If there is no network, only the dialog appears and DisputeTask never starts.
        if (isNetworkAvailable(this)) {
            new DisputeTask(this).execute(request);
        } else {
            AppUtils.showNoNetworkDialog(this, "Network is not connected. Please try again", "Error");
        }
    }
}
