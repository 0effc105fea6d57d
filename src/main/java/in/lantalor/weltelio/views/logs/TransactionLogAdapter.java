/*
 * Binds a list of Transaction objects to rows of two kinds. Disputed items fill four count and
 * amount views. All other items fill a detailed row whose remarks, status, account, category,
 * buttons, icons and height come from the transaction and a LogItemFormatter. Each row keeps a
 * TransactionViewHolder as its tag, and the two view types keep recycled rows from crossing
 * between kinds. Button clicks look up the item at the position stored in the button's tag and
 * forward it to the hosting CoreActivity.
 */
package in.lantalor.weltelio.views.logs;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.utils.RelativeDateUtils;
import in.lantalor.weltelio.views.bitmap.ContactPhotoLoader;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.CoreUtils;

import java.util.List;

public class TransactionLogAdapter extends ArrayAdapter {

    /**
     * The same List object passed to the ArrayAdapter superclass. getCount, getItem and getView
     * read it directly.
     */
    private Context context;
    private List<Transaction> items;
    private LayoutInflater inflater;
    ContactPhotoLoader imageLoader;
    private LogItemFormatter formatter;


    public TransactionLogAdapter(Context context, int textViewResourceId,
                                 List<Transaction> objects ) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        inflater = LayoutInflater.from(context);


        imageLoader = new ContactPhotoLoader(context);
        this.formatter = new LogItemFormatter(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Disputed items use type 0 and all others type 1. With an empty list the index is never
        // read and 1 is returned. This matches the two types from getViewTypeCount, so the list
        // hands back only a recycled row of the same kind.
        return (items.size()>0)? items.get(position).isDisputed()? 0:1:1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void clearItems(){
        // Empties the shared list in place. No change notification is sent from this method.
        this.items.clear();
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TransactionViewHolder holder = null;

        // Read once into a final local, so the id-copy listeners capture the transaction bound at
        // this call.
        final Transaction transaction = items.get(position);
        View row = convertView;


        // A new row is inflated with a null parent and gets a holder wrapping its main and
        // expandable layouts. A recycled row returns the holder stored in its tag. In both cases
        // child views are looked up again on every bind below.
        if(row == null)
        {
            row = inflater.inflate(R.layout.list_item_txn_log, null);
            RelativeLayout rl = (RelativeLayout) row.findViewById(R.id.logs_main_layout);
            RelativeLayout rl1 = (RelativeLayout) row.findViewById(R.id.expand_card);
            holder = new TransactionViewHolder(rl,rl1);
        }
        else
        {
            holder = (TransactionViewHolder)row.getTag();

        }

        // Disputed rows map footer, label, extra and note onto the four summary views, with the
        // two amounts prefixed by the rupee sign.
        if(items.get(position).isDisputed()){

            holder.totalCountView = (TextView) row.findViewById(R.id.total_transaction_count_view);
            holder.monthlyCountView = (TextView) row.findViewById(R.id.monthly_transaction_count_view);
            holder.totalAmountView = (TextView) row.findViewById(R.id.total_transaction_amount_view);
            holder.monthlyAmountView = (TextView) row.findViewById(R.id.monthly_transaction_amount_view);

            holder.totalCountView.setText(transaction.getFooter());
            holder.monthlyCountView.setText(transaction.getLabel());
            holder.totalAmountView.setText("₹"+transaction.getExtra());
            holder.monthlyAmountView.setText("₹"+transaction.getNote());

            row.setTag(holder);


        }else {
            holder.logText = (TextView) row.findViewById(R.id.log_text);
            holder.logTime = (TextView) row.findViewById(R.id.log_time);
            holder.logsIndicator = (ImageView) row.findViewById(R.id.logs_indicator);
            holder.logAmount = (TextView) row.findViewById(R.id.log_text_amount);
            holder.logStatus = (TextView) row.findViewById(R.id.log_text_status);
            holder.logsTypeIcon = (ImageView) row.findViewById(R.id.logs_type_icon);
            holder.categoryText = (TextView) row.findViewById(R.id.category_text);
            holder.categoryIcon = (ImageView) row.findViewById(R.id.icon_category);
            holder.leftButtonText = (TextView) row.findViewById(R.id.action_left_button_text);
            holder.rightButtonText = (TextView) row.findViewById(R.id.action_right_button_text);
            holder.remarksText = (TextView) row.findViewById(R.id.remarks_text);
            holder.remarksContainer = (RelativeLayout) row.findViewById(R.id.remarks_container);
            holder.rechargeText = (TextView) row.findViewById(R.id.recharge_text);
            holder.rechargeContainer = (RelativeLayout) row.findViewById(R.id.recharge_container);
            holder.categoryContainer = (RelativeLayout) row.findViewById(R.id.category_container);
            holder.bankContainer = (RelativeLayout) row.findViewById(R.id.bank_container);
            holder.bankNameText = (TextView) row.findViewById(R.id.bank_name_text);
            holder.transactionText = (TextView) row.findViewById(R.id.transaction_text);
            holder.errorText = (TextView) row.findViewById(R.id.error_text);
            holder.errorContainer = (RelativeLayout) row.findViewById(R.id.error_container);
            holder.errorIcon = (ImageView) row.findViewById(R.id.icon_error);

            holder.vpaBankContainer = (RelativeLayout)row.findViewById(R.id.vpa_bank_container);
            holder.vpaBankNameText = (TextView)row.findViewById(R.id.vpa_bank_name_text);
            holder.vpaTransactionText = (TextView)row.findViewById(R.id.vpa_transaction_text);

            holder.actionButtonContainer = (RelativeLayout) row.findViewById(R.id.action_button_container);
            holder.remarksIcon = (ImageView) row.findViewById(R.id.icon_remarks);
            // The message icon is set first because a recycled row may still show the bank icon
            // from an earlier UPI item.
            holder.remarksIcon.setImageResource(R.drawable.ic_logs_message);
            holder.position = position;
            // getMode must be non-null here. For UPI items getType must be non-null too, since a
            // switch on a null String throws NullPointerException.
            if (transaction.getMode().equals("upi")) {
                holder.remarksContainer.setVisibility(View.VISIBLE);
                holder.remarksIcon.setImageResource(R.drawable.ic_logs_bank_ac);
                switch (transaction.getType()) {
                    case "outgoing_payment":
                        // The literal text "null", in any case such as "NULL", counts as missing
                        // just like null or empty, and hides the remarks line.
                        if (TextUtils.isEmpty(transaction.getReceiverVpa()) || "null".equalsIgnoreCase(transaction.getReceiverVpa())) {
                            holder.remarksContainer.setVisibility(View.GONE);
                        } else {
                            // The sent_to string is joined directly to the VPA, with no separator
                            // added here.
                            holder.remarksText.setText(context.getString(R.string.sent_to) + transaction.getReceiverVpa());
                        }
                        break;
                    case "incoming_payment":
                        if (TextUtils.isEmpty(transaction.getInitiatorVpa()) || "null".equalsIgnoreCase(transaction.getInitiatorVpa())) {
                            holder.remarksContainer.setVisibility(View.GONE);
                        } else {
                            holder.remarksText.setText(context.getString(R.string.received_from) + transaction.getInitiatorVpa());
                        }
                        break;
                    default:
                        holder.remarksContainer.setVisibility(View.GONE);
                        break;

                }
            } else {
                if (TextUtils.isEmpty(transaction.getRemarks()) || "null".equalsIgnoreCase(transaction.getRemarks())) {
                    holder.remarksContainer.setVisibility(View.GONE);
                } else {
                    holder.remarksContainer.setVisibility(View.VISIBLE);
                    holder.remarksText.setText(transaction.getRemarks());
                }
            }

            // A non-empty UPI message shows the error row. Status 1 gets the pending icon and any
            // other status the error icon, with the text colour from getStatusColor.
            String upiDisplay = formatter.getUpiDisplay(transaction);
            if (!TextUtils.isEmpty(upiDisplay)) {
                holder.errorText.setText(upiDisplay);
                holder.errorContainer.setVisibility(View.VISIBLE);
                if (transaction.getStatus() == 1) {
                    holder.errorIcon.setImageResource(R.drawable.ic_log_pending);
                } else {
                    holder.errorIcon.setImageResource(R.drawable.ic_logs_error);
                }
                holder.errorText.setTextColor(formatter.getStatusColor(transaction));
            } else {
                holder.errorContainer.setVisibility(View.GONE);
            }


            formatter.bindAccountRow(context, transaction, holder);
            formatter.bindCategoryRow(holder, transaction);
            formatter.bindActionButtons(holder, transaction);

            // Buttons carry the position in their tag, and the click listeners read the tag rather
            // than the captured position. Clicks therefore use the index from the latest bind of
            // this row.
            holder.rightButtonText.setTag(position);
            holder.leftButtonText.setTag(position);

            holder.transactionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CoreUtils.copyToClipboard(context, transaction.getTransactionId());
                    Toast.makeText(context, context.getResources().getString(R.string.transaction_id_copy_message), Toast.LENGTH_SHORT).show();
                }
            });

            // Both id views pass the same transaction id to CoreUtils.copyToClipboard and show the
            // same toast.
            holder.vpaTransactionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CoreUtils.copyToClipboard(context, transaction.getTransactionId());
                    Toast.makeText(context, context.getResources().getString(R.string.transaction_id_copy_message), Toast.LENGTH_SHORT).show();
                }
            });


            // Clicks reach onRightButtonClick or onLeftButtonClick only when the adapter's context
            // is a CoreActivity. With any other context they do nothing.
            holder.rightButtonText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = (int) v.getTag();

                    Transaction txn = items.get(pos);
                    if (context instanceof CoreActivity) ((CoreActivity) context).onRightButtonClick(txn, pos);

                }
            });

            holder.leftButtonText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = (int) v.getTag();

                    Transaction txn = items.get(pos);
                    if (context instanceof CoreActivity) ((CoreActivity) context).onLeftButtonClick(txn, pos);

                }
            });

            holder.logText.setText(formatter.getTitle(transaction, false));
            holder.logStatus.setText(formatter.getStatusText(transaction));
            holder.logStatus.setTextColor(formatter.getStatusColor(transaction));

            formatter.setAmount(transaction, holder.logAmount);

            holder.logTime.setText(RelativeDateUtils.formatTimestampRelative(transaction.getCreatedAt()));
            formatter.setLogIcon(holder.logsIndicator, transaction, imageLoader);
            formatter.setMiniIcon(holder.logsTypeIcon, transaction, imageLoader);

            /* ****** For Scoring **************/




            float scr = transaction.getScore();
            // seq equals 70 times the score, rounded. A score of 1.5 gives 3 / 1.5 = 2 and 210 / 2
            // = 105. A score of 0 makes 3 / 0 infinite, so the result is 0.
            int seq = Math.round((210f / (3f / scr)));
            transaction.setRetryCount(seq);
            // Full width, with the main layout's height taken from getSequence.
            android.widget.AbsListView.LayoutParams layoutParams = new android.widget.AbsListView.LayoutParams(android.widget.AbsListView.LayoutParams.MATCH_PARENT, transaction.getSequence());
            holder.getMainLayout().setLayoutParams(layoutParams);

            // The tag is set only after the holder is filled, in both branches. This is what lets
            // a recycled row return its holder in the lookup above.
            row.setTag(holder);
            transaction.setMandateType(holder);
        }

        return row;
    }


    /**
     * Inner non-static class, so each holder also refers to its adapter. The main and expand
     * layouts come from the constructor; every other field is assigned in getView. Disputed rows
     * fill only the four summary views and leave position unset.
     */
    public class TransactionViewHolder{
        private RelativeLayout mainLayout;
        int position;
        private RelativeLayout expandLayout;

        public RelativeLayout getMainLayout() {
            return mainLayout;
        }

        public void setMainLayout(RelativeLayout mainLayout) {
            this.mainLayout = mainLayout;
        }

        public TransactionViewHolder(RelativeLayout mainLayout, RelativeLayout expandLayout ) {
            this.mainLayout = mainLayout;
            this.expandLayout = expandLayout;
        }

        public RelativeLayout getExpandLayout() {
            return expandLayout;
        }



        TextView totalCountView;
        TextView monthlyCountView;
        TextView totalAmountView;
        TextView monthlyAmountView;

       TextView logText;
       TextView logAmount;
       TextView logTime;
       TextView logStatus;
       TextView leftButtonText;
       TextView rightButtonText;
       TextView categoryText;
       ImageView categoryIcon;
       ImageView logsIndicator;
       ImageView logsTypeIcon;
       ImageView errorIcon;
       TextView remarksText;
       RelativeLayout remarksContainer;
       TextView rechargeText;
       RelativeLayout rechargeContainer;
       RelativeLayout categoryContainer;
       TextView bankNameText;
       TextView transactionText;
       RelativeLayout bankContainer;
       TextView errorText;
       RelativeLayout errorContainer;
       TextView vpaBankNameText;
       TextView vpaTransactionText;
       RelativeLayout vpaBankContainer;
       RelativeLayout actionButtonContainer;
       ImageView remarksIcon;
    }



}
