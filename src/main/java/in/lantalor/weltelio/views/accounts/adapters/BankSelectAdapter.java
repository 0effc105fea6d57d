/*
 * Shows accounts as radio-button rows for choosing one, keeping the choice in the public
 * selectedIndex. The constructor starts it at the first primary account, or -1 if none is primary.
 * Tapping a radio button stores that row's position from the button tag and redraws all rows, so
 * only the chosen row stays checked.
 */
package in.lantalor.weltelio.views.accounts.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;

import java.util.ArrayList;

public class BankSelectAdapter extends BaseAdapter {

    private ArrayList<BankAccount> accounts;
    private Context context;
    private int layoutResId;
    /**
     * -1 means nothing is chosen, and getAccount would throw for it, so callers must check it
     * first.
     */
    public int selectedIndex = -1;

    @Override
    public Object getItem(int i) {
        return getAccount(i);
    }

    public BankSelectAdapter(Context context, int layoutResourceId, ArrayList<BankAccount> accounts) {
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.accounts = accounts;
        // Only the first primary account is taken: primary flags [false, true, true] give
        // selectedIndex 1.
        for (int j = 0; j < accounts.size(); j++) {
            if (accounts.get(j).isPrimary()) {
                selectedIndex = j;
                break;
            }
        }
    }


    @Override
    public int getCount() {
        return accounts.size();
    }

    public BankAccount getAccount(int i) {
        return accounts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        View newView = view;
        ViewHolder holder;

        final BankAccount account = accounts.get(i);

        if (null == newView) {
            newView = LayoutInflater.from(context).inflate(layoutResId, viewGroup, false);
            holder = new ViewHolder();
            holder.radioButton = (RadioButton) newView.findViewById(R.id.select_primary_radio);
            holder.numberView = (TextView) newView.findViewById(R.id.account_number);
            holder.bankNameView = (TextView) newView.findViewById(R.id.bank_name);

            // selectedIndex starts from the primary flag in the constructor. A freshly inflated
            // row only fills it in when nothing is chosen yet, so a user's choice is kept.
            holder.radioButton.setChecked(account.isPrimary());
            if (account.isPrimary() && selectedIndex == -1) {
                selectedIndex = i;
            }
            newView.setTag(holder);

        } else {
            holder = (ViewHolder) newView.getTag();
        }

        // Overrides the primary-based check made at inflation, so both new and recycled rows
        // follow selectedIndex.
        holder.radioButton.setChecked(i == selectedIndex);
        // The position is stored on the button because rows are reused for other positions; the
        // listener reads the tag at click time.
        holder.radioButton.setTag(i);
        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = (Integer) v.getTag();
                // Redraws every row so the previously checked button is cleared.
                notifyDataSetChanged();
            }
        });

        holder.bankNameView.setText(account.getBankName());
        if (!TextUtils.isEmpty(account.getAccountNumber())) {
            holder.numberView.setText(BankUtils.maskAccountNumber(account.getAccountNumber()));
        } else {
            // Without an account number, the MMID is shown masked through maskWithLastThree.
            holder.numberView.setText(BankUtils.maskWithLastThree(account.getMmid()));
        }

        return newView;
    }

    class ViewHolder {
        TextView numberView;
        TextView bankNameView;
        RadioButton radioButton;
    }
}
