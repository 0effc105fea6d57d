/*
 * Builds an MPIN-setting PaymentRequest from the launching intent's extras, adds device, app and
 * SDK values, and passes it to SetMpinTask when a network is available; otherwise it only shows a
 * no-network dialog. The transparent layout and window flags let touches outside the activity
 * reach what is behind it. The static pendingReturn flag ties onCreate and onResume together.
 * onCreate arms it, the first resume consumes it, and any later resume while the activity is still
 * open ends it with a user-cancel result.
 */
package com.pritafen.indussdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.CryptoHelper;
import com.pritafen.indussdk.utils.PaymentRequest;

public class SetMpin extends AppCompatActivity {
    /**
     * Static, so every SetMpin instance shares it. It holds "1" right after onCreate and "0" after
     * the first resume.
     */
    public static String pendingReturn;
    CryptoHelper apiClient;
    Context context;
    String deviceId;
    String pspId;
    ProgressBar progressBar;
    RelativeLayout layout;
    String encKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);
        // Arming the flag here makes the onResume that directly follows creation count as the
        // normal start, not as the user coming back.
        pendingReturn = "1";

        // FLAG_NOT_TOUCH_MODAL and FLAG_WATCH_OUTSIDE_TOUCH
        getWindow().setFlags(32, 32);
        getWindow().setFlags(262144, 262144);
        context = this;
        apiClient = new CryptoHelper();
        // The device ID comes from saved app state, not from the intent.
        deviceId = AppUtils.getSavedSimDeviceId(SetMpin.this);
        Intent data = getIntent();
        // Every extra below is read from this bundle without a null check, so the launching intent
        // must carry extras.
        Bundle params = data.getExtras();
        if (AppUtils.nullToEmpty(params.getString("enckey")) != null) {
            encKey = AppUtils.nullToEmpty(params.getString("enckey"));
        }
        PaymentRequest request = new PaymentRequest();
        request.setPspId(AppUtils.nullToEmpty(params.getString("pspId")));
        request.setPspRefNo(AppUtils.nullToEmpty(params.getString("pspRefNo")));
        request.setLastSixDigitNo(AppUtils.nullToEmpty(params.getString("lastSixDigitNo")));

        request.setExpDate(AppUtils.nullToEmpty(params.getString("expDate")));
        request.setAccId(AppUtils.nullToEmpty(params.getString("accId")));
        request.setEncKey(AppUtils.nullToEmpty(params.getString("enckey")));
        request.setDeviceId(deviceId);
        request.setCapability(AppConstants.merchantKey);
        request.setDeviceType(AppConstants.deviceType);
        request.setOs(AppConstants.osVersion);
        request.setIp(AppUtils.getLocalIpAddress(SetMpin.this));
        request.setAppVersion(AppConstants.appVersion);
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
        // add9 and add10 go through nullToNa rather than nullToEmpty, so a missing extra gets that
        // helper's fallback instead of the one used for add1 to add8.
        request.setAdd9(AppUtils.nullToNa(params.getString("add9")));
        request.setAdd10(AppUtils.nullToNa(params.getString("add10")));
        pspId = AppUtils.nullToEmpty(params.getString("pspId"));
        // Without a network the request is built but never handed to the task.
        if (AppUtils.isNetworkAvailable(context)) {
            new SetMpinTask(this).execute(request);
        } else {
            AppUtils.showNoNetworkDialog(SetMpin.this, "Network is not connected. Please try again", "Error");

        }
    }

    @Override
    protected void onResume() {

        // The first resume follows onCreate; a later one means the user came back before completion
        if (pendingReturn.equalsIgnoreCase("1")) {
            // Consuming the flag means that from here on, a resume means the activity was left and
            // then re-entered.
            pendingReturn = "0";
        } else if (pendingReturn.equalsIgnoreCase("0")) {
            // The cancel is reported with RESULT_OK, so the caller has to read status MC07 from
            // the extras to tell it apart from a completed call.
            Intent returnIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("status", "MC07");
            bundle.putString("statusDesc", "Cancelled by user");
            returnIntent.putExtras(bundle);
            setResult(RESULT_OK, returnIntent);
            finish();
        }

        // super.onResume runs after the check in every branch, including after finish() has been
        // requested.
        super.onResume();
    }
}
