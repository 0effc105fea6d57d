/*
 * Starts a payment by building a PaymentRequest from the intent's payee, account, amount and
 * address extras plus device and SDK details, and passing it to PayTask when a network is
 * available. The static paymentState field links onCreate and onResume. onCreate sets it to "1",
 * the first onResume switches it to "0", and any later resume that finds "0" ends the activity
 * with a user-cancelled result. The window is made non-touch-modal, so touches outside it reach
 * whatever lies behind.
 */
package com.pritafen.indussdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppConstants;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

public class PayActivity extends AppCompatActivity {
    /**
     * Public and static, so every PayActivity instance shares it and other classes can read or
     * reset it. "1" means just created and "0" means already resumed once.
     */
    public static String paymentState;

    com.pritafen.indussdk.utils.CryptoHelper dataStore;
    String encKey;
    String pspId;

    ProgressBar progressBar;
    RelativeLayout layout;
    Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);

        paymentState = "1";
        // Each setFlags call uses its own flag as the mask, so it changes only that bit, and the
        // second call keeps FLAG_NOT_TOUCH_MODAL set. Outside touches pass to windows behind,
        // while FLAG_WATCH_OUTSIDE_TOUCH still reports them here as outside events.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        context = this;
        dataStore = new com.pritafen.indussdk.utils.CryptoHelper();
        // Getting intent Paramenter
        Bundle b = getIntent().getExtras();

        if (b.getString("enckey") != null) {
            encKey = AppUtils.nullToEmpty(b.getString("enckey"));
        }
        pspId = AppUtils.nullToEmpty(b.getString("pspId"));

        PaymentRequest paymentRequest = new PaymentRequest();
        paymentRequest.setPspId(AppUtils.nullToEmpty(b.getString("pspId")));
        paymentRequest.setPspRefNo(AppUtils.nullToEmpty(b.getString("pspRefNo")));
        paymentRequest.setPayeeVa(AppUtils.nullToEmpty(b.getString("payeeVA")));
        paymentRequest.setAccId(AppUtils.nullToEmpty(b.getString("accountId")));
        paymentRequest.setAmount(AppUtils.nullToEmpty(b.getString("amount")));
        paymentRequest.setRemarks(AppUtils.nullToEmpty(b.getString("remarks")));
        paymentRequest.setEncKey(AppUtils.nullToEmpty(b.getString("enckey")));
        paymentRequest.setPayeeVpaType(AppUtils.nullToEmpty(b.getString("payeeVPAType")));
        paymentRequest.setAccountNumber(AppUtils.nullToEmpty(b.getString("accountNumber")));
        paymentRequest.setAadhar(AppUtils.nullToEmpty(b.getString("aadhar")));
        paymentRequest.setMmid(AppUtils.nullToEmpty(b.getString("mmid")));
        paymentRequest.setIfsc(AppUtils.nullToEmpty(b.getString("ifsc")));
        paymentRequest.setIin(AppUtils.nullToEmpty(b.getString("iin")));
        paymentRequest.setMobileNo(AppUtils.nullToEmpty(b.getString("mobileNumber")));
        paymentRequest.setPayeeName(AppUtils.nullToEmpty(b.getString("payeeName")));


        paymentRequest.setDeviceId(AppUtils.getSavedSimDeviceId(this));
        paymentRequest.setChannel(AppConstants.channel);
        paymentRequest.setAppVersion(AppConstants.appVersion);
        paymentRequest.setDeviceType(AppConstants.deviceType);
        paymentRequest.setIp(AppUtils.getLocalIpAddress(this));
        paymentRequest.setOs(AppConstants.osVersion);
        // The package name is read at runtime here, unlike ManageVPA, which sends
        // AppConstants.appPackage.
        paymentRequest.setApp(getPackageName());
        paymentRequest.setSdkVersion(AppConstants.sdkVersion);

        paymentRequest.setAdd1(AppUtils.nullToEmpty(b.getString("add1")));
        paymentRequest.setAdd2(AppUtils.nullToEmpty(b.getString("add2")));
        paymentRequest.setAdd3(AppUtils.nullToEmpty(b.getString("add3")));
        paymentRequest.setAdd4(AppUtils.nullToEmpty(b.getString("add4")));
        paymentRequest.setAdd5(AppUtils.nullToEmpty(b.getString("add5")));
        paymentRequest.setAdd6(AppUtils.nullToEmpty(b.getString("add6")));
        paymentRequest.setAdd7(AppUtils.nullToEmpty(b.getString("add7")));
        paymentRequest.setAdd8(AppUtils.nullToEmpty(b.getString("add8")));
        // add9 and add10 use nullToNa while the other address fields use nullToEmpty.
        paymentRequest.setAdd9(AppUtils.nullToNa(b.getString("add9")));
        paymentRequest.setAdd10(AppUtils.nullToNa(b.getString("add10")));

        // With no network only the dialog appears, but onResume still runs after onCreate and
        // moves paymentState to "0".
        if (AppUtils.isNetworkAvailable(PayActivity.this)) {
            new PayTask(PayActivity.this).execute(paymentRequest);
        } else {
            AppUtils.showNoNetworkDialog(PayActivity.this, "Network is not connected. Please try again", "Error");
        }
    }


    @Override
    protected void onResume() {


        // Trace: onCreate sets "1", and the first onResume sets "0" and returns. The user then
        // switches away and back, so onResume sees "0" and finishes with MC07. Any other value
        // matches neither branch.
        if (PayActivity.paymentState.equalsIgnoreCase("1")) {
            PayActivity.paymentState = "0";
        } else if (PayActivity.paymentState.equalsIgnoreCase("0")) {
            // Returning to this screen after the first resume means the user left the payment flow
            Intent returnIntent = new Intent();
            Bundle b = new Bundle();


            b.putString("status", "MC07");
            b.putString("statusDesc", "Cancelled by user");
            returnIntent.putExtras(b);

            // RESULT_OK is used for the cancellation too, so the caller has to read the status
            // extra to tell a cancel from other outcomes.
            setResult(RESULT_OK, returnIntent);
            finish();
        }

        // super.onResume() is still called after finish(), because Activity requires the super
        // call in every onResume.
        super.onResume();
    }
}
