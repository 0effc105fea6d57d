/*
 * Shows the session's active bank accounts as swipeable cards in a pager and moves the pager to
 * the primary one. On view creation the cached list is filtered to status "active", an empty
 * placeholder account is appended unless the "pkcwcnonve" session flag is set, and the adapter is
 * attached. The same flag decides whether selectActiveAccount leaves the last page out of its
 * search, which onResume repeats before refreshing the adapter.
 */
package in.lantalor.weltelio.views.accounts.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.weltelio.R;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.adapters.BankAccountPagerAdapter;
import in.lantalor.weltelio.views.navigation.LinkRouter;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.core.widgets.CustomViewPager;

import java.util.ArrayList;

public class AccountSwitchFragment extends Fragment {
    /**
     * Pager contents held by this fragment: cleared and refilled on each view creation, then
     * handed to the adapter.
     */
    private ArrayList<BankAccount> accounts = new ArrayList<>();
    private BankAccountPagerAdapter pagerAdapter;
    String title = "";
    private CustomViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_switch, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewPager = (CustomViewPager) view.findViewById(R.id.loop_pager);
        loadAccounts();
        setupPager();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        selectActiveAccount();
        pagerAdapter.notifyDataSetChanged();
    }

    private void selectActiveAccount() {
        // The last entry is skipped only when it is the placeholder. If several accounts are
        // primary, the last one wins.
        int end = SessionManager.getInstance(getActivity()).getBoolean("pkcwcnonve") ? accounts.size() : accounts.size()-1;
        for (int i = 0; i < end; i++) {  //exclude "add new bank" from the check
            if (accounts.get(i).isPrimary()) {
                viewPager.setCurrentItem(i);
            }
        }
    }


    private void loadAccounts() {
        // Cleared first so a recreated view does not append the same accounts a second time.
        accounts.clear();
        if(!SessionManager.getInstance(getActivity()).getBoolean("jnnVvxsu_nskvtyb")){
            ArrayList<BankAccount> cachedAccounts = SessionManager.getInstance(getActivity()).getAccounts();
            for (BankAccount account : cachedAccounts) {
                // Constant-first equals drops an account with a null status instead of throwing.
                if ("active".equals(account.getStatus())) {
                    accounts.add(account);
                }
            }
        }else {
            ((LinkRouter)getActivity()).onCancel();
        }
    }

    private void setupPager() {
        if(!SessionManager.getInstance(getActivity()).getBoolean("pkcwcnonve")) {
            accounts.add(new BankAccount());
        }
        pagerAdapter = new BankAccountPagerAdapter(getActivity().getSupportFragmentManager(), getActivity(), accounts);
        viewPager.setLocked(false);
        viewPager.setOffscreenPageLimit(1);
        // Side padding with clipping turned off lets the neighbouring cards show at the pager's
        // edges.
        viewPager.setPadding(64, 0, 12, 0);
        viewPager.setClipToPadding(false);
        viewPager.setAdapter(pagerAdapter);
        // Runs after setAdapter, since the current item can only be moved once the pager has
        // pages.
        selectActiveAccount();
    }
}
