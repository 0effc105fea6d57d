/*
 * Binds a list of transactions to split-log rows. The first row shows the requester as "you", and
 * each later row shows a receiver with a status text and colour from the formatter. Disputed
 * transactions get their own view type and cannot be tapped. Rows reuse inflated views through a
 * holder kept in the view tag, and each icon is loaded by the photo loader with an initials bitmap
 * as the fallback.
 */
package in.lantalor.weltelio.views.logs;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.views.bitmap.ContactPhotoLoader;
import in.lantalor.weltelio.views.core.CoreUtils;

import java.util.List;

public class SplitLogAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    ContactPhotoLoader bitmapLoader;
    private List<Transaction> transactions;
    private LogItemFormatter formatter;
    private Context context;

    public SplitLogAdapter(Context context,
                           int textViewResourceId, List<Transaction> transactions) {
        super(context, textViewResourceId, transactions);
        this.context = context;
        this.transactions = transactions;
        inflater = LayoutInflater.from(context);
        bitmapLoader = new ContactPhotoLoader(context);
        formatter = new LogItemFormatter(context);

    }

    /**
     * Disputed rows are type 0 and all others are type 1. Both values must stay below
     * getViewTypeCount(), so the list only hands back a recycled view of the same type.
     */
    @Override
    public int getItemViewType(int position) {
        Transaction transaction = transactions.get(position);
        if (transaction.isDisputed()) {
            return 0;
        } else {
            return 1;
        }

    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Disputed rows are disabled, so the list ignores taps on them.
     */
    @Override
    public boolean isEnabled(int position) {
        Transaction transaction = transactions.get(position);
        return !transaction.isDisputed();
    }


    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Object getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        String identifier, primaryText;
        Transaction transaction = transactions.get(position);
        ViewHolder holder;
        if (view == null) {

            view = inflater.inflate(R.layout.list_item_txn_split_log, null);
            holder = new ViewHolder();
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The lookups run on every call, even for a reused holder, so the holder's fields always
        // point at this view's widgets.
        holder.logText = (TextView) view.findViewById(R.id.log_text);
        holder.logIcon = (ImageView) view.findViewById(R.id.logs_indicator);
        holder.amountText = (TextView) view.findViewById(R.id.log_text_amount);
        holder.statusText = (TextView) view.findViewById(R.id.log_text_status);
        holder.position = position;
        formatter.setAmount(transaction, holder.amountText);
        // Row 0 is the transaction that started the split (SplitRequestFragment adds it first), so
        // it shows the initiator rather than a receiver.
        if (position == 0) {
            holder.logText.setText(R.string.you);
            holder.statusText.setText(R.string.you_requested_split);
            holder.statusText.setTextColor(Color.parseColor("#C2C2C2"));
            identifier = formatter.resolveContactName(transaction.getInitiator(),transaction.getInitiatorName(),transaction);
            primaryText = transaction.getInitiator();
        } else {
            holder.logText.setText(formatter.resolveContactName(transaction.getReceiver(),transaction.getReceiverName(),transaction));
            holder.statusText.setText(formatter.getStatusText(transaction));
            holder.statusText.setTextColor(formatter.getStatusColor(transaction));
            // getTaggedUser() must not be null here. A non-empty tag shows the tag icon with "?"
            // initials and an empty photo key in place of the receiver's photo.
            if(transaction.getTaggedUser().equals("")){
                identifier = formatter.resolveContactName(transaction.getReceiver(),transaction.getReceiverName(),transaction);
                primaryText = transaction.getReceiver();
            }else {
                holder.logIcon.setImageResource(R.drawable.log_ic_tags);
                identifier="?";
                primaryText = "";
            }
        }
        // The default bitmap is set before loading so that the loader has the initials image to
        // show for this row.
        bitmapLoader.setDefaultBitmap(CoreUtils.createInitialsBitmap(identifier));
        bitmapLoader.loadBitmap(primaryText, holder.logIcon);


        view.setTag(holder);
        return view;
    }

    private class ViewHolder {
        TextView logText;
        TextView amountText;
        TextView statusText;
        ImageView logIcon;
        int position;
    }
}
