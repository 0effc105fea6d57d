/*
 * Turns a list of bank accounts into selectable rows, each showing the bank name, an account
 * identifier and a square bank icon. getView inflates a row only when no recycled view is passed
 * in, and keeps the row's child views in a ViewHolder tag so later binds skip the lookups.
 * Accounts whose bank symbol is "BKID" show their MMID in place of the masked account number.
 */
package in.lantalor.weltelio.views.loan.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import in.weltelio.R;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.widgets.WeltelioTextView;

import java.util.ArrayList;

public class AccountSelectorAdapter extends BaseAdapter {

  ArrayList<BankAccount> accounts;
  Context  context;

  public AccountSelectorAdapter(ArrayList<BankAccount> accounts, Context context) {
    this.accounts = accounts;
    this.context = context;
  }

  @Override
  public int getCount() {
    return accounts.size();
  }

  @Override
  public Object getItem(int position) {
    return accounts.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is just the row position, so ids change when the list is reordered or items are
    // removed.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder;
    // A null convertView means no row can be reused, so a new one is inflated and its views are
    // cached in the tag.
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.item_loan_account_selector, parent, false);
      holder = new ViewHolder();
      holder.bankNameView   = (WeltelioTextView) convertView.findViewById(R.id.loan_text_bank_name);
      holder.accountNumberView   = (WeltelioTextView) convertView.findViewById(R.id.loan_text_account_number);
      holder.bankSymbolView = (ImageView) convertView.findViewById(R.id.img_loan_bank_symbol);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    BankAccount bankAccount = accounts.get(position);

    holder.bankNameView.setText(bankAccount.getBankName());
    if ("BKID".equals(bankAccount.getBankSymbol())){
      String mmid = bankAccount.getMmid();
      holder.accountNumberView.setText(mmid);
    } else {
      holder.accountNumberView.setText(BankUtils.maskAccountNumber(bankAccount.getAccountNumber()));
    }
    // A new BankUtils is created on every bind to fetch the icon for this account's bank symbol.
    BankUtils bankUtils = new BankUtils(context);
    holder.bankSymbolView.setImageDrawable(bankUtils.getBankSquareIcon(bankAccount.getBankSymbol()));
    return convertView;
  }

  class ViewHolder {
    WeltelioTextView bankNameView;
    WeltelioTextView accountNumberView;
    ImageView bankSymbolView;
  }
}
