/*
 * Shows the user's bank accounts in a list, with a footer that offers to add another account, and
 * logs that the screen was opened. The account list first comes from the arguments built by
 * newInstance. onResume then replaces it with the list held by SessionManager, so taps index into
 * whichever list was loaded last. Tapping a row opens that account's detail fragment in the host,
 * which must be a MultipleAccountActivity that also implements AccountCallbacks. The context field
 * is set in onAttach and cleared in onDetach, so the view and click code relies on the fragment
 * being attached.
 */
package in.lantalor.weltelio.views.accounts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.views.accounts.AccountCallbacks;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;
import in.lantalor.weltelio.views.accounts.adapters.BankListAdapter;
import in.lantalor.weltelio.views.core.SessionManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountListFragment extends Fragment {
    private TextView mobileNumberView;
    private ListView listView;
    /**
     * Replaced both in onCreateView and in onResume; openAccount reads positions from whichever
     * list is current.
     */
    private ArrayList<BankAccount> accounts = new ArrayList<>();
    private BankListAdapter adapter;
    private Context context;

    /**
     * The arguments go into a Bundle so they survive the system recreating the fragment; the
     * account list is stored as a Serializable.
     */
    public static AccountListFragment newInstance(ArrayList<BankAccount> accounts, String source) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("accounts", accounts);
        bundle.putString("source", source);
        AccountListFragment fragment = new AccountListFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        View footerView = inflater.inflate(R.layout.manage_account_list_item_footer, null);
        mobileNumberView = (TextView) footerView.findViewById(R.id.mobile_number);
        // The footer text is the linked_with resource formatted with a session string read under a
        // fixed key. context is already set here because onAttach runs before onCreateView.
        mobileNumberView.setText(String.format(getString(R.string.linked_with), SessionManager.getInstance(context).getString("pQbybbQ7ss")));
        accounts = (ArrayList<BankAccount>) getArguments().getSerializable("accounts");
        listView = (ListView) rootView.findViewById(R.id.list_view);
        adapter = new BankListAdapter(context, R.layout.manage_account_list_item, accounts);
        // The footer is added before setAdapter because older platform versions only accept
        // footers added before an adapter is set.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        setupFooterListeners(footerView);
        try {
            JSONObject json = new JSONObject();
            // The logged event records the source argument. A JSONException only prints a stack
            // trace, and the view is still returned.
            json.put("source", getArguments().getString("source"));
            EventLogger.getInstance(getActivity()).logEventWithJson("opened_manage_accounts", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootView;
    }

    private void setupFooterListeners(View rootView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openAccount(position);
            }
        });

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding is refused with a toast once 30 or more accounts are active; otherwise
                // the host closes the account screens through AccountCallbacks. The click event is
                // logged in both cases.
                if (BankUtils.getActiveCount(context) < 30) {
                    ((AccountCallbacks) getActivity()).closeAccounts();
                } else {
                    Toast.makeText(getActivity(), R.string.you_cannot_add_more_than_thirty_banks, Toast.LENGTH_LONG).show();
                }
                EventLogger.getInstance(getActivity()).logEvent("clicked_add_account");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the session each time the fragment resumes, so returning from another
        // screen shows the session's current accounts; a new adapter is built instead of updating
        // the old one.
        accounts = SessionManager.getInstance(context).getAccounts();
        adapter = new BankListAdapter(context, R.layout.manage_account_list_item, accounts);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void openAccount(int position) {
        // The detail fragment receives both the account and its list position, and the toolbar
        // title is then set to that account's bank name.
        AccountDetailFragment fragment = AccountDetailFragment.newInstance(accounts.get(position), position);
        ((MultipleAccountActivity) getActivity()).showFragment(fragment, true, null);
        ((MultipleAccountActivity) getActivity()).setToolbarTitle(accounts.get(position).getBankName());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        this.context = null;
        super.onDetach();
    }
}
