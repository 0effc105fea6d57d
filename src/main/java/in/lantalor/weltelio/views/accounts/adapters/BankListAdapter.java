/*
 * Renders bank accounts as list rows showing the bank name, a masked account number or the MMID, a
 * square bank icon and a primary marker. Rows are recycled through a ViewHolder kept in each
 * view's tag.
 */
package in.lantalor.weltelio.views.accounts.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;

import java.util.ArrayList;

public class BankListAdapter extends BaseAdapter {

    private ArrayList<BankAccount> accounts;
    private Context context;
    private BankUtils accountUtils;
    private int layoutResId;

    public BankListAdapter(Context context, int layoutResourceId, ArrayList<BankAccount> accounts) {
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.accounts = accounts;
        // An instance is needed for the icon lookup, while masking uses a static method.
        this.accountUtils = new BankUtils(context);
    }


    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int i) {
        return accounts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so this adapter gives no per-account ids.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View newView = view;
        ViewHolder holder;

        // Children are looked up only when a row is inflated. A recycled row reuses the holder
        // from its tag, so every field below must be set on each call to overwrite the previous
        // row's values.
        if (null == newView) {
            newView = LayoutInflater.from(context).inflate(layoutResId, viewGroup, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) newView.findViewById(R.id.account_name);
            holder.numberView = (TextView) newView.findViewById(R.id.account_number);
            holder.picView = (ImageView) newView.findViewById(R.id.account_pic);
            holder.primaryStatusView = (TextView) newView.findViewById(R.id.is_primary_status);
            holder.moreView = (ImageView) newView.findViewById(R.id.more);
            newView.setTag(holder);
        } else {
            holder = (ViewHolder) newView.getTag();
        }

        final BankAccount account = accounts.get(i);
        holder.nameView.setText(account.getBankName());
        // TextUtils.isEmpty covers both null and empty. Without a number, the raw MMID is shown
        // unmasked here, whereas BankSelectAdapter masks it.
        if (!TextUtils.isEmpty(account.getAccountNumber())) {
            holder.numberView.setText(BankUtils.maskAccountNumber(account.getAccountNumber()));
        } else {
            holder.numberView.setText(account.getMmid());
        }
        holder.picView.setImageDrawable(accountUtils.getBankSquareIcon(account.getBankSymbol()));
        // Both branches set visibility because a recycled row may still show the marker from a
        // primary account.
        if (account.isPrimary()) {
            holder.primaryStatusView.setVisibility(View.VISIBLE);
        } else {
            holder.primaryStatusView.setVisibility(View.GONE);
        }
        return newView;
    }

    /**
     * Caches one row's child views so findViewById runs once per inflated row.
     */
    class ViewHolder {
        TextView nameView;
        TextView primaryStatusView;
        TextView numberView;
        ImageView picView;
        ImageView moreView;
    }
}
