package in.lantalor.weltelio.views.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import in.lantalor.weltelio.db.PaymentDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests recent recharges for the number being typed: a recharge matches when its number starts
 * with the digits typed after the "+91" prefix. Each row shows the number, amount and operator.
 */
public class ContactSuggestionAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final List<PaymentDetails> recharges;
    private List<PaymentDetails> matches = new ArrayList<>();

    public ContactSuggestionAdapter(Context context, List<PaymentDetails> recharges) {
        this.context = context;
        this.recharges = recharges == null ? new ArrayList<PaymentDetails>() : recharges;
    }

    @Override
    public int getCount() {
        return matches.size();
    }

    @Override
    public Object getItem(int position) {
        return matches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        PaymentDetails details = matches.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(details.getAccountNumber());
        String operator = details.getOperator() == null ? "" : details.getOperator().getSymbol();
        ((TextView) convertView.findViewById(android.R.id.text2)).setText("\u20B9" + details.getAmount() + "  " + operator);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String typed = constraint == null ? "" : constraint.toString();
                if (typed.startsWith("+91")) {
                    typed = typed.substring(3);
                }
                List<PaymentDetails> found = new ArrayList<>();
                for (PaymentDetails details : recharges) {
                    if (details.getAccountNumber() != null && details.getAccountNumber().startsWith(typed)) {
                        found.add(details);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                matches = (List<PaymentDetails>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return "+91" + ((PaymentDetails) resultValue).getAccountNumber();
            }
        };
    }
}
