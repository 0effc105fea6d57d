/*
 * Supplies a pager with one page per account. Each position shows a BalanceBoxFragment for its
 * account, except the last, which becomes a BankManageFragment when a SessionManager boolean flag
 * is false. Every page takes 93% of the pager width, so part of the next page stays visible.
 */
package in.lantalor.weltelio.views.accounts.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.fragments.BalanceBoxFragment;
import in.lantalor.weltelio.views.accounts.fragments.BankManageFragment;
import in.lantalor.weltelio.views.core.SessionManager;

import java.util.ArrayList;

public class BankAccountPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<BankAccount> bankAccounts;

    private Context context;

    public BankAccountPagerAdapter(FragmentManager fm, Context context, ArrayList<BankAccount> bankAccounts) {
        super(fm);
        this.bankAccounts = bankAccounts;
        this.context = context;
    }

    @Override
    public Fragment getItem(int i) {
        // With three accounts, positions 0 and 1 give balance boxes, and position 2 gives
        // BankManageFragment unless the flag is true, in which case it shows the third account.
        if (i == (bankAccounts.size() - 1)) {
            boolean accountEditEnabled = SessionManager.getInstance(context).getBoolean("pkcwcnonve");
            if (!accountEditEnabled) {
                return new BankManageFragment();
            }

        }
        return BalanceBoxFragment.newInstance(bankAccounts.get(i));
    }

    @Override
    public int getCount() {
        return bankAccounts.size();
    }

    @Override
    public float getPageWidth(int position) {
        return (0.93f);
    }
}
