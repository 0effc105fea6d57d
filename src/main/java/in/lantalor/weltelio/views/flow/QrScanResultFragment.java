/*
 * Shows the outcome of a QR payment. The status string in the fragment's arguments picks an icon
 * and a title. The customer name, transaction id, message and amount from the same arguments are
 * copied into text views unchanged. All of this happens once in onCreateView, which uses
 * showStatus as its only helper.
 */
package in.lantalor.weltelio.views.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.weltelio.R;

public class QrScanResultFragment extends Fragment {

    private TextView amountView;
    private ImageView statusIcon;
    private TextView statusTitle;
    private TextView customerNameView;
    private TextView transactionIdView;
    private TextView messageView;
    /**
     * Filled from the arguments in onCreateView; each missing key falls back to an empty string
     * rather than null.
     */
    String status, transactionId, customerName, message, amount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_qr_scan_result, container, false);
        statusIcon = (ImageView) contentView.findViewById(R.id.status_icon);
        statusTitle = (TextView) contentView.findViewById(R.id.status_title);
        customerNameView = (TextView) contentView.findViewById(R.id.customer_name_view);
        transactionIdView = (TextView) contentView.findViewById(R.id.transaction_id_view);
        messageView = (TextView) contentView.findViewById(R.id.message_text);
        amountView = (TextView) contentView.findViewById(R.id.amount_view);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            status = bundle.getString("transactionQrStatus", "");
            transactionId = bundle.getString("transactionId", "");
            customerName = bundle.getString("customerName", "");
            message = bundle.getString("message", "");
            amount = bundle.getString("amount", "");

        }
        // Only these status strings change the header, with "failure" and "failed" sharing the
        // failure look. Any other value, including an empty one, leaves the icon and title as the
        // layout defines them.
        switch (status) {
            case "success":
                showStatus(R.drawable.ic_payment_received, getString(R.string.payment_success));//Successful
                break;

            case "initiated":
                showStatus(R.drawable.ic_payment_received, "QR Code Initiated");
                break;

            case "expired":
                showStatus(R.drawable.ic_payment_failed, "QR Code Expired");
                break;

            case "failure":
            case "failed":
                showStatus(R.drawable.ic_payment_failed, "Payment Failure");//Failed

                break;
        }


        // The detail fields are filled whatever the status, so an unmatched status still shows
        // name, id, message and amount.
        customerNameView.setText(customerName);
        transactionIdView.setText(transactionId);
        messageView.setText(message);
        amountView.setText(amount);

        return contentView;
    }

    /**
     * Sets the header icon and title together so both always reflect the same status.
     */
    private void showStatus(int statusIconResId, String statusMessage) {
        statusIcon.setImageResource(statusIconResId);
        statusTitle.setText(statusMessage);
    }
}
