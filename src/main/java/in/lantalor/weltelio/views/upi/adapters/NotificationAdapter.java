/*
 * Shows a list of IndusTransfer requests, each with the payee address, payee name, amount, request
 * date and an initials avatar. Taps on a row's pay and delete buttons are forwarded to a
 * NotificationActionListener along with the row's position. Rows are recycled through a
 * NotificationHolder kept in the view tag, and the click listeners are attached again on every
 * bind.
 */
package in.lantalor.weltelio.views.upi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.pritafen.indussdk.utils.IndusTransfer;

import in.weltelio.R;
import in.lantalor.weltelio.views.core.CoreUtils;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<IndusTransfer> notifications;
    private NotificationActionListener actionListener;

    public NotificationAdapter(Context context, ArrayList<IndusTransfer> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int i) {
        return notifications.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        NotificationHolder holder = null;

        // No recycled row is available, so the layout is inflated and every child view is looked
        // up once and cached in the holder. Reused rows read the holder back from the tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_upi_notification, viewGroup, false);
            holder = new NotificationHolder();

            holder.vpaView = (TextView) view.findViewById(R.id.requester_vpa);

            holder.logView = (TextView) view.findViewById(R.id.log_text);

            holder.amountView = (TextView) view.findViewById(R.id.inbox_text_amount);
            holder.accountPicView = (RoundedImageView) view.findViewById(R.id.account_pic);
            holder.timeView = (TextView) view.findViewById(R.id.inbox_time);
            holder.payNowView = (TextView) view.findViewById(R.id.inbox_pay_now);
            holder.deleteView = (TextView) view.findViewById(R.id.inbox_delete);

            view.setTag(holder);
        } else {
            holder = (NotificationHolder) view.getTag();
        }

        IndusTransfer transfer = notifications.get(position);
        holder.vpaView.setText(transfer.getPayeeVa());
        holder.logView.setText(transfer.getPayeeName());
        // Puts the rupee sign in front of the amount text exactly as it comes, so "250.00" shows
        // as "₹250.00". No number formatting is applied.
        holder.amountView.setText(String.format("₹%s", transfer.getTxnAmount()));
        holder.timeView.setText(transfer.getReqDate());

        holder.accountPicView.setImageBitmap(CoreUtils.createInitialsBitmap(transfer.getPayeeName()));

        // Fresh listeners are attached on each bind so the captured position matches the transfer
        // now shown. A recycled row that kept its old listeners would report the position of the
        // row it showed before. actionListener is read at click time, so a listener set after
        // binding still gets the clicks.
        holder.payNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {
                    actionListener.onPayNow(position);
                }
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {
                    actionListener.onDelete(position);
                }
            }
        });

        return view;
    }

    public void setActionListener(NotificationActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Both callbacks receive the adapter position, which is an index into the list passed to the
     * constructor.
     */
    public interface NotificationActionListener {
        void onPayNow(int position);

        void onDelete(int position);
    }

    class NotificationHolder {
        TextView vpaView;

        TextView amountView;
        TextView timeView;
        TextView payNowView;
        TextView deleteView;
        TextView logView;

        RoundedImageView accountPicView;
    }

}
