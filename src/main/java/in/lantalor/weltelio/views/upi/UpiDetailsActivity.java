package in.lantalor.weltelio.views.upi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.views.accounts.AccountManager2;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.accounts.adapters.BankListAdapter;
import in.lantalor.weltelio.views.upi.fragments.EditVpaDialogFragment;

import java.util.ArrayList;

/**
 * The user's UPI id and the accounts linked to it. Tapping an account makes it the default, at the
 * PSP (113) and then on the server; the pencil checks a new UPI id's availability.
 */
public class UpiDetailsActivity extends AppCompatActivity {

    private TextView vpaText;
    private ArrayList<BankAccount> accounts;
    private BankAccount pendingDefault;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upi_details);
        vpaText = (TextView) findViewById(R.id.upi_vpa_text);
        accounts = BankUtils.getVpaAccounts(this);
        vpaText.setText(accounts.isEmpty() ? "" : accounts.get(0).getVirtualAddress());
        ListView list = (ListView) findViewById(R.id.upi_accounts_list);
        list.setAdapter(new BankListAdapter(this, R.layout.upi_account_list_item, accounts));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pendingDefault = accounts.get(position);
                UpiLauncher.getInstance(UpiDetailsActivity.this).startUpdateAccount(pendingDefault);
            }
        });
        findViewById(R.id.upi_edit_vpa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditVpaDialogFragment dialog = new EditVpaDialogFragment();
                dialog.setHandle("@hdfcbank");
                dialog.setListener(new EditVpaDialogFragment.VpaListener() {
                    @Override
                    public void onVpaSelected(String vpa) {
                        vpaText.setText(vpa + "@hdfcbank");
                    }
                });
                dialog.show(getSupportFragmentManager(), "edit_vpa");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 113 || resultCode != Activity.RESULT_OK || data == null)
            return;
        if (!"S".equalsIgnoreCase(data.getStringExtra("status"))) {
            Toast.makeText(this, UpiResponseMessages.getResponseMessage(data.getStringExtra("statusDesc")), Toast.LENGTH_LONG).show();
            return;
        }
        AccountManager2.getInstance(this).setPrimaryAccountWithProgress(pendingDefault, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                Toast.makeText(UpiDetailsActivity.this, R.string.default_account_updated, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
