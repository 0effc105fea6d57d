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
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.accounts.AccountManager2;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;
import in.lantalor.weltelio.views.accounts.adapters.BankListAdapter;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.upi.fragments.EditVpaDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The user's UPI id and the accounts linked to it. Tapping an account makes it the default, at the
 * PSP (113), then on the server and in the app as its primary; the pencil checks a new UPI id's
 * availability at the user's PSP and registers it there on every linked account (108), each then
 * saved on the server.
 */
public class UpiDetailsActivity extends AppCompatActivity {

    private TextView vpaText;
    private ArrayList<BankAccount> accounts;
    private BankAccount pendingDefault;
    private ArrayList<BankAccount> moving = new ArrayList<>();
    private String newVpa;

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
                final String handle = "indusind".equals(SessionManager.getInstance(UpiDetailsActivity.this).getString("546378whfhw!")) ? "@indusind" : "@hdfcbank";
                EditVpaDialogFragment dialog = new EditVpaDialogFragment();
                dialog.setHandle(handle);
                dialog.setListener(new EditVpaDialogFragment.VpaListener() {
                    @Override
                    public void onVpaSelected(String vpa) {
                        // The default account goes last, as each registration makes its account
                        // the id's default at the PSP.
                        BankAccount first = null;
                        for (BankAccount account : accounts) if (first == null && account.isPrimary()) first = account;
                        moving = new ArrayList<>(accounts);
                        if (moving.remove(first)) moving.add(first);
                        newVpa = vpa + handle;
                        if (!moving.isEmpty()) registerNext();
                    }
                });
                dialog.show(getSupportFragmentManager(), "edit_vpa");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 108 && resultCode == Activity.RESULT_OK && data != null && "S".equalsIgnoreCase(data.getStringExtra("status"))) {
            saveVpa(moving.remove(0), data.getStringExtra("virtualAddr"));
            if (!moving.isEmpty()) registerNext();
        } else if (requestCode == 108 && resultCode == Activity.RESULT_OK && data != null) {
            // refused: the PSP's message; nothing saved, the id stays as it was
            Toast.makeText(this, UpiResponseMessages.getResponseMessage(data.getStringExtra("statusDesc")), Toast.LENGTH_LONG).show();
        }
        if (requestCode != 113 || resultCode != Activity.RESULT_OK || data == null)
            return;
        if (!"S".equalsIgnoreCase(data.getStringExtra("status"))) {
            Toast.makeText(this, UpiResponseMessages.getResponseMessage(data.getStringExtra("statusDesc")), Toast.LENGTH_LONG).show();
            return;
        }
        AccountManager2.getInstance(this).setPrimaryAccountWithProgress(pendingDefault, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                if (!GeneralUtils.isSuccessResponse(result)) return;
                // the server's accounts and the primary's details, as the account detail's "Set as primary" keeps them
                SessionManager.getInstance(UpiDetailsActivity.this).saveAccountDetailsFromJson(result);
                for (BankAccount account : accounts) account.setPrimary(account == pendingDefault);
                ((BankListAdapter) ((ListView) findViewById(R.id.upi_accounts_list)).getAdapter()).notifyDataSetChanged();
                MultipleAccountActivity.saveAccountPrefs(UpiDetailsActivity.this, pendingDefault);
                Toast.makeText(UpiDetailsActivity.this, R.string.default_account_updated, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Registers the new UPI id on the next account still to move (108). */
    private void registerNext() {
        UpiAccount info = new UpiAccount();
        info.virtualAddress = newVpa;
        info.accountId = moving.get(0).getVpaAccountId();
        UpiLauncher.getInstance(this).startSubmitRegisterAccount(info, UpiLauncher.generateRequestRef());
    }

    /** The UPI id the PSP registered on the account: saved on the server, then, once it is, in the session. */
    private void saveVpa(BankAccount account, final String vpa) {
        try {
            final String bankId = account.getBankId();
            JSONObject details = new JSONObject().put("id", bankId).put("virtual_address", vpa);
            AccountManager2.getInstance(this).fetchDetails(new JSONObject().put("account_details", details), new ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    if (!GeneralUtils.isSuccessResponse(result)) return;
                    ArrayList<BankAccount> all = SessionManager.getInstance(UpiDetailsActivity.this).getAccounts();
                    for (BankAccount account : all) if (bankId.equals(account.getBankId())) account.setVirtualAddress(vpa);
                    SessionManager.getInstance(UpiDetailsActivity.this).saveAccounts(all);
                    SessionManager.getInstance(UpiDetailsActivity.this).putString("al%^s4uHsG7csKar!", vpa);
                    vpaText.setText(vpa);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
