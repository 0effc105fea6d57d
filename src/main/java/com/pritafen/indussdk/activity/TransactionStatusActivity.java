/*
 * Reads a transaction-status query from the launching intent, builds a PaymentRequest and starts
 * TransactionStatusTask with it, or shows a no-network dialog instead. onCreate first copies and
 * normalises the extras into fields, then copies them into the request. Device, OS, IP, model,
 * source and app details are filled from AppUtils and AppConstants. The layout is the transparent
 * one, so the activity shows nothing of its own beyond the dialog.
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

import java.io.InputStream;

public class TransactionStatusActivity extends Activity {
    static InputStream inputStream = null;
    static String defaultText = "";
    /**
     * They hold the normalised pspId and pspRefNo extras read in onCreate.
     */
    String pspId, pspRefNo;
    ProgressBar progressBar;
    RelativeLayout relativeLayout;
    /**
     * These hold the add1 to add10 extras after normalisation. add9 and add10 fall back to NA
     * rather than an empty string.
     */
    public String address1;
    public String address2;
    public String address3;
    public String address4;
    public String address5;
    public String address6;
    public String address7;
    public String address8;
    public String address9;
    public String address10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);

        Bundle bundle = getIntent().getExtras();

        // Without extras, every field keeps its default of null and the request below receives
        // null for pspId and add1 to add10.
        if (bundle != null) {
            pspId = AppUtils.nullToEmpty(bundle.getString("pspId"));
            pspRefNo = AppUtils.nullToEmpty(bundle.getString("pspRefNo"));

            address1 = AppUtils.nullToEmpty(bundle.getString("add1"));
            address2 = AppUtils.nullToEmpty(bundle.getString("add2"));
            address3 = AppUtils.nullToEmpty(bundle.getString("add3"));
            address4 = AppUtils.nullToEmpty(bundle.getString("add4"));
            address5 = AppUtils.nullToEmpty(bundle.getString("add5"));
            address6 = AppUtils.nullToEmpty(bundle.getString("add6"));
            address7 = AppUtils.nullToEmpty(bundle.getString("add7"));
            address8 = AppUtils.nullToEmpty(bundle.getString("add8"));
            address9 = AppUtils.nullToNa(bundle.getString("add9"));
            address10 = AppUtils.nullToNa(bundle.getString("add10"));


            // In this second pass, a field whose normalised value is non-empty is re-read raw from
            // the bundle; otherwise it is set to "". For example, an add3 extra of "X" stays "X",
            // and a missing add3 ends as "".
            if (pspId != null && !pspId.isEmpty()) {
                pspId = bundle.getString("pspId");
            } else {
                pspId = "";
            }
            if (pspRefNo != null && !pspRefNo.isEmpty()) {
                // A non-empty pspRefNo is replaced here by the refranceId extra, which is null if
                // that key is absent. The request below reads pspRefNo straight from the bundle
                // instead of from this field.
                pspRefNo = bundle.getString("refranceId");
            } else {
                pspRefNo = "";
            }
            if (address1 != null && !address1.isEmpty()) {
                address1 = bundle.getString("add1");
            } else {
                address1 = "";
            }
            if (address2 != null && !address2.isEmpty()) {
                address2 = bundle.getString("add2");
            } else {
                address2 = "";
            }
            if (address3 != null && !address3.isEmpty()) {
                address3 = bundle.getString("add3");
            } else {
                address3 = "";
            }
            if (address4 != null && !address4.isEmpty()) {
                address4 = bundle.getString("add4");
            } else {
                address4 = "";
            }
            if (address5 != null && !address5.isEmpty()) {
                address5 = bundle.getString("add5");
            } else {
                address5 = "";
            }
            if (address6 != null && !address6.isEmpty()) {
                address6 = bundle.getString("add6");
            } else {
                address6 = "";
            }
            if (address7 != null && !address7.isEmpty()) {
                address7 = bundle.getString("add7");
            } else {
                address7 = "";
            }
            if (address8 != null && !address8.isEmpty()) {
                address8 = bundle.getString("add8");
            } else {
                address8 = "";
            }
            // add9 and add10 default to NA when blank, unlike the other fields, which default to
            // "".
            if (address9 != null && !address9.isEmpty()) {
                address9 = bundle.getString("add9");
            } else {
                address9 = "NA";
            }
            if (address10 != null && !address10.isEmpty()) {
                address10 = bundle.getString("add10");
            } else {
                address10 = "NA";
            }
        }


        PaymentRequest paymentRequest = new PaymentRequest();

        paymentRequest.setPspId(pspId);
        // The reference numbers are read directly from the extras, and each read is guarded by its
        // own bundle null check.
        paymentRequest.setPspRefNo(AppUtils.nullToEmpty(bundle != null ? bundle.getString("pspRefNo") : null));


        paymentRequest.setPspTrnRefNo(AppUtils.nullToEmpty(bundle != null ? bundle.getString("PSPTrnRefNo") : null));
        paymentRequest.setCustRefNo(AppUtils.nullToEmpty(bundle != null ? bundle.getString("custRefNo") : null));
        // The device id is the saved SIM device id, not a value from the intent.
        paymentRequest.setDeviceId(AppUtils.getSavedSimDeviceId(this));
        paymentRequest.setSource(AppConstants.source);
        paymentRequest.setAppType(AppConstants.appType);
        paymentRequest.setOs(AppConstants.osVersion);
        paymentRequest.setIp(AppUtils.getLocalIpAddress(this));
        paymentRequest.setDeviceModel(AppConstants.deviceModel);
        paymentRequest.setApp(this.getPackageName());
        paymentRequest.setAppVersion(AppConstants.appVersion);


        paymentRequest.setAdd1(address1);
        paymentRequest.setAdd2(address2);
        paymentRequest.setAdd3(address3);
        paymentRequest.setAdd4(address4);
        paymentRequest.setAdd5(address5);
        paymentRequest.setAdd6(address6);
        paymentRequest.setAdd7(address7);
        paymentRequest.setAdd8(address8);
        paymentRequest.setAdd9(address9);
        paymentRequest.setAdd10(address10);



        // The key comes from the enckey extra, the same key name the update activities read.
        paymentRequest.setEncKey(AppUtils.nullToEmpty(bundle != null ? bundle.getString("enckey") : null));
        // The task starts only when a network is available. Otherwise the dialog is shown with an
        // empty third argument and no request is sent.
        if (AppUtils.isNetworkAvailable(this)) {
            new TransactionStatusTask(this).execute(new PaymentRequest[]{paymentRequest});
        } else {
            AppUtils.showNoNetworkDialog(this, "Network is not connected. Please try again", "");
        }


    }
}
