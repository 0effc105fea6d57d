/*
 * Turns the launching intent's extras into a PaymentRequest for a collect and passes it, with this
 * activity, to CollectApproveTask when AppUtils reports a network; otherwise it only shows a
 * no-network dialog. The static resumeState ties onCreate to onResume, so that returning to this
 * activity later ends it with a cancel result.
 */
package com.pritafen.indussdk.activity;

import static com.pritafen.indussdk.utils.AppUtils.nullToEmpty;
import static com.pritafen.indussdk.utils.AppUtils.nullToNa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.PaymentRequest;

/**
 * Handles a collect request.<br>
 * Acts as intermediate activity as there is no user view
 */
public class CollectApprove extends Activity {
    String encKey;
    String pspId, pspRefNo;
    ProgressBar progressBar;
    RelativeLayout layout;
    // "1" right after onCreate, "0" after the first resume; a resume in state "0" counts as a cancel
    public static String resumeState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_transparent);

        // Must be set before the first onResume, which always follows onCreate; a leftover "0"
        // from an earlier instance would otherwise cancel on the very first resume.
        resumeState="1";
        // Passing the same value as flag and mask sets only that bit. With the next call, touches
        // outside the window go to what lies behind, and the window is still notified of them.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        // getExtras() returns null for an intent without extras, and the getString calls below
        // would then throw.
        Bundle bundle = getIntent().getExtras();
        PaymentRequest request = new PaymentRequest();


        // The encKey and pspRefNo fields are filled only when an enckey extra exists, whereas the
        // request always receives every value below.
        if (bundle.getString("enckey") != null) {
            encKey = bundle.getString("enckey");
            pspRefNo = bundle.getString("pspRefNo");
        }
        pspId = nullToEmpty(bundle.getString("pspId"));
        request.setPspId(nullToEmpty(bundle.getString("pspId")));
        request.setPspRefNo(nullToEmpty(bundle.getString("pspRefNo")));
        request.setPayeeVa(nullToEmpty(bundle.getString("payeeVA")));
        request.setAccId(nullToEmpty(bundle.getString("accId")));
        request.setCollectType(nullToEmpty(bundle.getString("collectType")));
        request.setNpciTrnRefNo(nullToEmpty(bundle.getString("npciTrnRefNo")));
        request.setEncKey(nullToEmpty(bundle.getString("enckey")));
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
            new CollectApproveTask(this).execute(request);
        } else {
            AppUtils.showNoNetworkDialog(this, "Network is not connected. Please try again", "Error");
        }
    }

    @Override
    protected void onResume() {
        // Example: onCreate sets "1". The first onResume changes it to "0" and nothing else
        // happens. If the activity is covered and later resumed, this branch sees "0", returns
        // status MC07 under RESULT_OK and finishes.
        if (resumeState.equalsIgnoreCase("1")) {
            resumeState = "0";
        } else if (resumeState.equalsIgnoreCase("0")) {
            Intent mIntent = new Intent();
            Bundle mBundle = new Bundle();
            mBundle.putString("status", "MC07");
            mBundle.putString("statusDesc", "Cancelled by user");
            mIntent.putExtras(mBundle);
            setResult(RESULT_OK, mIntent);
            finish();
        }
        // This runs on every path, including after finish(), because Activity requires
        // super.onResume to be called.
        super.onResume();
    }


}
