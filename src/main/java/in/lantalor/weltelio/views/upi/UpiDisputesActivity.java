package in.lantalor.weltelio.views.upi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.weltelio.upi.hdfc.activity.DisputeType;
import in.weltelio.upi.hdfc.activity.RaiseDispute;
import in.weltelio.upi.hdfc.activity.RaiseDisputeList;
import in.weltelio.upi.hdfc.activity.RaiseDisputeStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UPI disputes through the HDFC SDK: the disputes raised in the last 30 days (1), a tap shows one's
 * status (3); a transaction reference and a remark raise a new one (4: its dispute types, then 2).
 */
public class UpiDisputesActivity extends AppCompatActivity {

    private EditText referenceInput, remarkInput;
    private ArrayAdapter<String> adapter;
    private JSONArray disputes = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upi_disputes);
        referenceInput = (EditText) findViewById(R.id.dispute_txn_ref);
        remarkInput = (EditText) findViewById(R.id.dispute_remark);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.disputes_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject dispute = disputes.optJSONObject(position);
                Bundle bundle = request();
                bundle.putString("upiTxnRefNo", dispute.optString("upiTxnRefNo"));
                bundle.putString("ticketNo", dispute.optString("ticketNo"));
                start(RaiseDisputeStatus.class, bundle, 3);
            }
        });
        findViewById(R.id.raise_dispute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (referenceInput.getText().toString().trim().isEmpty()) {
                    referenceInput.setError(getString(R.string.enter_transaction_reference));
                    return;
                }
                Bundle bundle = request();
                bundle.putString("txnId", referenceInput.getText().toString().trim());
                start(DisputeType.class, bundle, 4);
            }
        });
        loadDisputes();
    }

    private Bundle request() {
        Bundle bundle = new Bundle();
        bundle.putString("pspId", getString(R.string.hdfc_psp_id));
        bundle.putString("enckey", getString(R.string.hdfc_enc_key));
        bundle.putString("pspRefNo", UpiLauncher.generateRequestRef());
        DeviceIdentity device = new DeviceIdentity().load(this);
        bundle.putString("deviceId", device.getDeviceId());
        bundle.putString("simId", device.getIccId());
        for (int i = 1; i <= 8; i++)
            bundle.putString("add" + i, "");
        bundle.putString("add9", "NA");
        bundle.putString("add10", "NA");
        return bundle;
    }

    private void start(Class<? extends Activity> screen, Bundle bundle, int requestCode) {
        startActivityForResult(new Intent(this, screen).putExtras(bundle), requestCode);
    }

    private void loadDisputes() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Bundle bundle = request();
        bundle.putString("virtualAddress", BankUtils.getDefaultAccount(this).getVirtualAddress());
        bundle.putString("fromDate", format.format(new Date(System.currentTimeMillis() - 30L * 86400000L)));
        bundle.putString("toDate", format.format(new Date()));
        bundle.putString("requestType", "A");
        start(RaiseDisputeList.class, bundle, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        Bundle result = data.getExtras();
        if (requestCode == 1) {
            showDisputes(result);
        } else if (requestCode == 3) {
            UpiTransactionManager.getInstance(this).saveDisputeResponse(result);
        } else if (requestCode == 4) {
            chooseDisputeType(result);
        } else if (requestCode == 2) {
            UpiTransactionManager.getInstance(this).submitDispute(result.getString("pspRefNo"), referenceInput.getText().toString().trim(),
                    result.getString("pspRefNo"), raisedType, remarkInput.getText().toString(), result);
            Toast.makeText(this, UpiResponseMessages.getResponseMessage(result.getString("statusDesc")), Toast.LENGTH_LONG).show();
            loadDisputes();
        }
    }

    private String raisedType;

    private void showDisputes(Bundle result) {
        adapter.clear();
        try {
            disputes = "S".equals(result.getString("status")) && !"NA".equals(result.getString("disputeList"))
                    ? new JSONArray(result.getString("disputeList")) : new JSONArray();
            for (int i = 0; i < disputes.length(); i++) {
                JSONObject dispute = disputes.getJSONObject(i);
                adapter.add(dispute.optString("ticketNo") + " - " + dispute.optString("disputeStatus"));
            }
        } catch (Exception e) {
            disputes = new JSONArray();
        }
        adapter.notifyDataSetChanged();
    }

    /** The types the PSP allows for this transaction; the chosen one raises the dispute. */
    private void chooseDisputeType(Bundle result) {
        final JSONArray types;
        try {
            types = new JSONArray(result.getString("disputeType"));
        } catch (Exception e) {
            Toast.makeText(this, UpiResponseMessages.getResponseMessage(result.getString("statusDesc")), Toast.LENGTH_LONG).show();
            return;
        }
        String[] names = new String[types.length()];
        for (int i = 0; i < names.length; i++)
            names[i] = types.optJSONObject(i).optString("disputeDesc");
        new AlertDialog.Builder(this).setTitle(R.string.select_dispute_type).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                raisedType = types.optJSONObject(which).optString("disputeType");
                Bundle bundle = request();
                bundle.putString("custRefId", referenceInput.getText().toString().trim());
                bundle.putString("upiRefNo", referenceInput.getText().toString().trim());
                bundle.putString("disputeType", raisedType);
                bundle.putString("disputeRemark", remarkInput.getText().toString());
                start(RaiseDispute.class, bundle, 2);
            }
        }).show();
    }
}
