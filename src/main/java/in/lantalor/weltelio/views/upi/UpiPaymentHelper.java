package in.lantalor.weltelio.views.upi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import in.weltelio.R;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.core.SessionManager;
import in.weltelio.upi.hdfc.activity.PayActivity;

/**
 * Hands a payment the server has logged to the pay screen of the user's UPI provider (request 109), paying from the
 * record's UPI account to the payee's UPI id, or to the account number and IFSC when there is none.
 */
public class UpiPaymentHelper {

    private static UpiPaymentHelper _instance;
    private Context context;

    public static UpiPaymentHelper getInstance(Context context) {
        if (_instance == null)
            _instance = new UpiPaymentHelper();
        _instance.context = context;
        return _instance;
    }

    public void startPayment(UpiPaymentData data, TransactionRecord record) {
        SessionManager prefs = SessionManager.getInstance(context);
        DeviceIdentity device = new DeviceIdentity().load(context);
        Bundle bundle = new Bundle();
        bundle.putString("pspId", context.getString(R.string.hdfc_psp_id));
        bundle.putString("enckey", context.getString(R.string.hdfc_enc_key));
        bundle.putString("pspRefNo", data.transactionUuid);
        bundle.putString("payerVA", record.getAccount().getVirtualAddress());
        bundle.putString("accountId", record.getAccount().getVpaAccountId());
        bundle.putString("payeeVA", data.virtualAddress);
        bundle.putString("payeeVPAType", TextUtils.isEmpty(data.virtualAddress) ? "ACCOUNT" : "VPA");
        bundle.putString("accountNumber", data.accountNumber);
        bundle.putString("ifsc", data.ifscCode);
        bundle.putString("mmid", data.mmid);
        bundle.putString("payeeName", record.getBeneficiary().getName());
        bundle.putString("amount", String.valueOf(record.getRecordId()));
        bundle.putString("remarks", record.getFromAccount());
        bundle.putString("payerMobNo", "91" + prefs.getString("pQbybbQ7ss"));
        bundle.putString("mobileNumber", "91" + prefs.getString("pQbybbQ7ss"));
        bundle.putString("deviceId", device.getDeviceId());
        bundle.putString("simId", device.getIccId());
        bundle.putString("refreshFlag", prefs.getString("26#%GHJ^&83^&4"));
        for (int i = 1; i <= 8; i++)
            bundle.putString("add" + i, "");
        bundle.putString("add9", "NA");
        bundle.putString("add10", "NA");
        ((Activity) context).startActivityForResult(new Intent(context, UpiLauncher.provider(context, bundle, PayActivity.class, com.pritafen.indussdk.activity.PayActivity.class)).putExtras(bundle), 109);
    }
}
