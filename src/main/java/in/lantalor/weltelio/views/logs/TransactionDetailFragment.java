/*
 * Loads received transactions from the server and shows the full details of one of them, chosen by
 * a "request_id" argument. Once the activity is created a load starts; the loader's callback
 * merges the results into the local list, then showRequestedTransaction searches that list once
 * and passes the match to bindTransaction, which fills the detail widgets. The context field, set
 * in onAttach and cleared in onDetach, decides whether an error dialog can be shown. The host must
 * be a TransactionLogActivity, because binding casts it to reach its image loader and bill-image
 * viewer.
 */
package in.lantalor.weltelio.views.logs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.pnikosis.materialishprogress.ProgressWheel;

import in.weltelio.R;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.views.bitmap.ContactPhotoLoader;
import in.lantalor.weltelio.views.core.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDetailFragment extends Fragment {

    /**
     * Makes sure the requested transaction is looked up only once; later loads never rebind, even
     * if they contain it.
     */
    private boolean requestHandled = false;

    private View rootView;
    private Context context;
    /**
     * Collects the results of every loadTransactions call: an afterId load goes to the front, and
     * any other load goes to the end.
     */
    private List<Transaction> transactions;

    private ProgressWheel progressWheel;
    TextView userMessage, timestamp, transactionId, invoiceId;
    TextView bankResponse, amount, remarks, location;
    NetworkImageView transactionPic;
    View itemView;
    private ContactPhotoLoader bitmapLoader;
    ImageView statusIcon;
    private ImageView profilePic;
    private ScrollView scrollView;
    private LogItemFormatter formatter;

    RelativeLayout detailsLayout;

    public TransactionDetailFragment () {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the progress wheel and the list are set up here. The detail views are found in
        // onViewCreated, which runs before onActivityCreated starts the first load.
        rootView = inflater.inflate(R.layout.fragment_transaction_logs, container, false);

        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        transactions = new ArrayList<>();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        detailsLayout = (RelativeLayout) view.findViewById(R.id.log_details_layout);
        userMessage = (TextView) view.findViewById(R.id.user_friendly_message);
        timestamp = (TextView) view.findViewById(R.id.details_timestamp);
        bankResponse = (TextView) view.findViewById(R.id.bank_response);
        amount = (TextView) view.findViewById(R.id.amount);
        remarks = (TextView) view.findViewById(R.id.remarks);
        statusIcon = (ImageView) view.findViewById(R.id.status);
        transactionPic = (NetworkImageView) view.findViewById(R.id.transaction_pic);
        location = (TextView) view.findViewById(R.id.location_text);
        invoiceId = (TextView) view.findViewById(R.id.merchant_invoice_id);
        itemView = view.findViewById(R.id.image_wrap);
        profilePic = (ImageView) view.findViewById(R.id.profile_pic);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        transactionId = (TextView) view.findViewById(R.id.transaction_id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In org.json, putting a null value removes the key, so the first request carries neither
        // before_id nor after_id.
        loadTransactions(null, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    /**
     * A non-empty beforeId wins and afterId is then left out of the request; otherwise afterId is
     * sent. The callback places results by afterId alone: empty means append, non-empty means
     * prepend.
     */
    public void loadTransactions(final String beforeId, final String afterId) {
        JSONObject params = new JSONObject();
        JSONObject filterParams = new JSONObject();
        try {
            if (!TextUtils.isEmpty(beforeId)) {
                filterParams.put("before_id", beforeId);
            } else {
                filterParams.put("after_id", afterId);
            }
            putFilterDefaults(filterParams);
            params.put("filter_params", filterParams);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        // AsyncTask delivers these callbacks on the main thread, so they can update views
        // directly.
        TransactionLoader loader = new TransactionLoader(getActivity(), new TransactionLoader.LoadCallback() {
            @Override
            public void onLoaded(List<Transaction> newTransactions) {
                if (!newTransactions.isEmpty()) {
                    if (TextUtils.isEmpty(afterId)) {
                        // Older transactions are added at the end
                        transactions.addAll(newTransactions);
                    } else {
                        // Newer transactions are added on top
                        transactions.addAll(0, newTransactions);
                    }
                }
                // This runs even when no rows arrive, so the first successful load always settles
                // requestHandled.
                showRequestedTransaction();
                progressWheel.setVisibility(View.GONE);
            }

            @Override
            public void onError(ApiException error) {
                // The error path leaves requestHandled untouched, so a later successful load can
                // still show the requested transaction.
                Log.e("WELTELIO", "Error!", error);
                progressWheel.setVisibility(View.GONE);
                if (context != null) {
                    CoreUtils.showErrorDialog(context, error.getErrorMessage());
                }
            }
        });

        loader.setFilterParams(params);
        loader.execute();
    }

    /**
     * Adds fixed filters next to the paging id, giving filter_params like {"after_id":…,
     * "type":"received", "status":["success","failure","pending"], "date_range":{"start_date":"",
     * "end_date":""}}.
     */
    private void putFilterDefaults(JSONObject obj) throws JSONException {
        JSONArray statuses = new JSONArray();
        statuses.put("success");
        statuses.put("failure");
        statuses.put("pending");
        JSONObject dateRange = new JSONObject();
        dateRange.put("start_date", "");
        dateRange.put("end_date", "");

        obj.put("type", "received");
        obj.put("status", statuses);
        obj.put("date_range", dateRange);
    }


    private void showRequestedTransaction() {
        // Shows the transaction named by the "request_id" argument once, after the first load
        Bundle arguments = getArguments();
        // The flag is set whether or not a match is found, and even when request_id is empty. Only
        // missing arguments leave it false.
        if (!requestHandled && arguments != null) {
            String requestId = arguments.getString("request_id");
            if (!TextUtils.isEmpty(requestId)) {
                for (Transaction transaction : transactions) {
                    if (requestId.equals(transaction.getRequestId())) {
                        // If the activity is gone, a match is skipped and the loop keeps going,
                        // because the break sits inside this check.
                        if (getActivity() != null) {
                            bindTransaction(transaction);
                            break;
                        }
                    }
                }
            }
            requestHandled = true;
        }
    }


    /**
     * A new formatter and photo loader are built on each bind, so this needs an attached activity.
     */
    private void bindTransaction(final Transaction transaction) {
        detailsLayout.setVisibility(View.VISIBLE);
        formatter = new LogItemFormatter(getActivity());
        bitmapLoader = new ContactPhotoLoader(getActivity());
        formatter.setLogIcon(profilePic, transaction, bitmapLoader);

        // Both an empty value and the literal text "null" count as having no bill image, and the
        // same test is used for location, message, remarks and invoice id.
        if (!TextUtils.isEmpty(transaction.getBillImageThumb()) &&
                !"null".equals(transaction.getBillImageThumb())) {
            transactionPic.setImageUrl(transaction.getBillImageThumb(),
                    ((TransactionLogActivity) getActivity()).imageLoader);
            itemView.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((TransactionLogActivity) getActivity()).showTransactionDetails(transaction.getBillImage());
                }
            });
        } else {
            itemView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(transaction.getLocation()) && !"null".equals(transaction.getLocation())) {
            location.setText(transaction.getLocation());
            location.setVisibility(View.VISIBLE);
        } else {
            location.setVisibility(View.GONE);
        }
        userMessage.setText(formatter.getTitle(transaction, true));
        timestamp.setText(transaction.getCreatedAt());
        if (!TextUtils.isEmpty(transaction.getMessage()) && !transaction.getMessage().equals("null")) {
            bankResponse.setText(transaction.getMessage());
        } else {
            bankResponse.setVisibility(View.GONE);
        }

        // The amount is hidden for "change_mpin" and otherwise shown after a rupee sign, for
        // example "₹ 250".
        if (transaction.getType().equals("change_mpin"))
            amount.setVisibility(View.GONE);
        else
            amount.setText("\u20B9 " + transaction.getAmount());
        if (!TextUtils.isEmpty(transaction.getRemarks()) && !transaction.getRemarks().equals("null"))
            remarks.setText(transaction.getRemarks());

        // The transaction id is preferred. Otherwise the request id is used, cut to its first 12
        // characters and upper-cased when it is longer; "abcd1234efgh5678" becomes "Ref #:
        // ABCD1234EFGH". A request id of 12 characters or fewer keeps its case. With neither id,
        // the text stays empty.
        String transactionIdText = "";
        if (!TextUtils.isEmpty(transaction.getTransactionId())) {
            transactionIdText = "Ref #: " + transaction.getTransactionId();
        } else if (!TextUtils.isEmpty(transaction.getRequestId())) {
            if (transaction.getRequestId().length() > 12)
                transactionIdText = "Ref #: " + transaction.getRequestId().toUpperCase().substring(0, 12);
            else
                transactionIdText = "Ref #: " + transaction.getRequestId();
        }
        // With no invoice id, the view is hidden only when a request id exists; otherwise its
        // visibility is left as it was.
        if (!TextUtils.isEmpty(transaction.getMerchantInvoiceId()) &&
                !"null".equals(transaction.getMerchantInvoiceId())) {
            invoiceId.setText(getString(R.string.invoice_id_) + transaction.getMerchantInvoiceId());
            invoiceId.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(transaction.getRequestId())) {
            invoiceId.setVisibility(View.GONE);
        }

        // For "utility" transactions the remarks field shows the receiver, overriding any remarks
        // set above.
        if ("utility".equals(transaction.getType())) {
            remarks.setText(transaction.getReceiver());
        }


        transactionId.setVisibility(View.VISIBLE);
        transactionId.setText(transactionIdText);
        // A long press copies the text as shown, including the "Ref #: " prefix.
        transactionId.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CoreUtils.copyToClipboard(getActivity(), transactionId.getText().toString());
                Toast.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.transaction_id_copy_message),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Status 1, 2 and 3 select the pending, success and failed icons. Any other value clears
        // and hides the icon.
        switch (transaction.getStatus()) {
            case 1:
                statusIcon.setImageResource(R.drawable.ic_transaction_pending);
                statusIcon.setVisibility(View.VISIBLE);
                break;
            case 2:
                statusIcon.setImageResource(R.drawable.ic_transaction_success);
                statusIcon.setVisibility(View.VISIBLE);
                break;
            case 3:
                statusIcon.setImageResource(R.drawable.ic_transaction_failed);
                statusIcon.setVisibility(View.VISIBLE);
                break;
            default:
                statusIcon.setImageDrawable(null);
                statusIcon.setVisibility(View.GONE);
                break;
        }

    }

}
