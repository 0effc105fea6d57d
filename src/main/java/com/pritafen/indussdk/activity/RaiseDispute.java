/*
 * Raises a dispute on a transaction. It reads the dispute and address extras into fields and
 * replaces null or empty values with defaults. It then copies those fields into a PaymentRequest,
 * together with device and SDK details, for RaiseDisputeTask. Unlike the sibling screens, it
 * checks for a missing Bundle and applies the defaults inline instead of through AppUtils. When
 * the network check fails it shows the no-network dialog with an empty title and sends nothing.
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

/**
 * Extends plain Activity, as RaiseDisputeStatus, SecretDetails and SecurityQuestion do, rather
 * than AppCompatActivity.
 */
public class RaiseDispute extends Activity {

    static InputStream is = null;
    static String json = "";
    String pspId;
    String pspRefNo;
    String trnRefNo;
    String disputeType;
    String disputeRemark;
    String custRefId;

    /**
     * Public, and after onCreate they hold add1 to add10 with the defaults below already applied.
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

    ProgressBar progressBar;
    RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);


        Bundle b = getIntent().getExtras();
        // With no extras this whole block is skipped, so every field stays null and the request
        // below receives those nulls.
        if (b != null) {
            pspId = b.getString("pspId");
            pspRefNo = b.getString("pspRefNo");
            trnRefNo = b.getString("trnRefNo");
            disputeType = b.getString("disputeType");
            disputeRemark = b.getString("disputeRemark");
            // custRefId gets no default like the other fields, so an absent extra reaches
            // setCustRefId as null.
            custRefId = b.getString("custRefId");

            address1 = b.getString("add1");
            address2 = b.getString("add2");
            address3 = b.getString("add3");
            address4 = b.getString("add4");
            address5 = b.getString("add5");
            address6 = b.getString("add6");
            address7 = b.getString("add7");
            address8 = b.getString("add8");
            address9 = b.getString("add9");
            address10 = b.getString("add10");

            // Each field follows one rule: a null or empty extra becomes "", and any other value
            // is read again from the Bundle and kept unchanged. For example, an absent pspId ends
            // as "", while "A1" stays "A1".
            if (pspId == null || pspId.isEmpty()) {
                pspId = "";
            } else {
                pspId = b.getString("pspId");
            }

            if (pspRefNo == null || pspRefNo.isEmpty()) {
                pspRefNo = "";
            } else {
                pspRefNo = b.getString("pspRefNo");
            }

            if (trnRefNo == null || trnRefNo.isEmpty()) {
                trnRefNo = "";
            } else {
                trnRefNo = b.getString("trnRefNo");
            }

            if (disputeType == null || disputeType.isEmpty()) {
                disputeType = "";
            } else {
                disputeType = b.getString("disputeType");
            }

            if (disputeRemark == null || disputeRemark.isEmpty()) {
                disputeRemark = "";
            } else {
                disputeRemark = b.getString("disputeRemark");
            }

            if (address1 == null || address1.isEmpty()) {
                address1 = "";
            } else {
                address1 = b.getString("add1");
            }

            if (address2 == null || address2.isEmpty()) {
                address2 = "";
            } else {
                address2 = b.getString("add2");
            }

            if (address3 == null || address3.isEmpty()) {
                address3 = "";
            } else {
                address3 = b.getString("add3");
            }

            if (address4 == null || address4.isEmpty()) {
                address4 = "";
            } else {
                address4 = b.getString("add4");
            }

            if (address5 == null || address5.isEmpty()) {
                address5 = "";
            } else {
                address5 = b.getString("add5");
            }

            if (address6 == null || address6.isEmpty()) {
                address6 = "";
            } else {
                address6 = b.getString("add6");
            }

            if (address7 == null || address7.isEmpty()) {
                address7 = "";
            } else {
                address7 = b.getString("add7");
            }

            if (address8 == null || address8.isEmpty()) {
                address8 = "";
            } else {
                address8 = b.getString("add8");
            }

            // add9 and add10 default to "NA" instead of "", matching the nullToNa calls the
            // sibling activities use for these two fields.
            if (address9 == null || address9.isEmpty()) {
                address9 = "NA";
            } else {
                address9 = b.getString("add9");
            }

            if (address10 == null || address10.isEmpty()) {
                address10 = "NA";
            } else {
                address10 = b.getString("add10");
            }


        }
        // Only the fields above come from the caller. The device id, IP and package name are read
        // from this device, and the rest come from AppConstants.
        PaymentRequest paymentRequest = new PaymentRequest();
        paymentRequest.setPspId(pspId);
        paymentRequest.setPspRefNo(pspRefNo);
        paymentRequest.setTrnRefNo(trnRefNo);
        paymentRequest.setDisputeType(disputeType);
        paymentRequest.setDisputeRemark(disputeRemark);
        paymentRequest.setCustRefId(custRefId);
        paymentRequest.setDeviceId(AppUtils.getSavedSimDeviceId(this));
        paymentRequest.setDeviceType(AppConstants.deviceType);
        paymentRequest.setAppVersion(AppConstants.appVersion);
        paymentRequest.setIp(AppUtils.getLocalIpAddress(this));
        paymentRequest.setOs(AppConstants.osVersion);
        paymentRequest.setChannel(AppConstants.channel);
        paymentRequest.setApp(getPackageName());
        paymentRequest.setSdkVersion(AppConstants.sdkVersion);

        // With no extras the key is sent as null, like the other fields. A missing key passes
        // null here, not "".
        paymentRequest.setEncKey(b != null ? b.getString("enckey") : null);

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


        if (AppUtils.isNetworkAvailable(RaiseDispute.this)) {
            new RaiseDisputeTask(RaiseDispute.this).execute(paymentRequest);
        } else {
            // The empty title here differs from the "Error" title the sibling activities pass to
            // the same dialog.
            AppUtils.showNoNetworkDialog(RaiseDispute.this, "Network is not connected. Please try again", "");
        }
    }


}
