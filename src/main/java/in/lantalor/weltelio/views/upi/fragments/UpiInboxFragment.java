/*
 * Fetches pending collect requests through an inbox activity and lets the user approve or reject
 * each one. onViewCreated starts the inbox with request code 1; its result is parsed from a JSON
 * array into IndusTransfer items shown by NotificationAdapter, whose pay and delete callbacks
 * return to this fragment. Approve calls sendNotificationPayment and, only on its result, starts
 * the CollectApprove activity with code 2. Reject starts it at once with code 3. Results for codes
 * 2 and 3 pass the shared pendingTxn and the result bundle to the host's showReceipt, so the host
 * must be a UpiNotificationActivity.
 */
package in.lantalor.weltelio.views.upi.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import in.weltelio.R;
import in.weltelio.upi.hdfc.activity.CollectApprove;
import in.weltelio.upi.hdfc.activity.InboxList;
import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.upi.DeviceIdentity;
import in.lantalor.weltelio.views.upi.UpiLauncher;
import in.lantalor.weltelio.views.upi.UpiNotificationActivity;
import in.lantalor.weltelio.views.upi.UpiResponseMessages;
import in.lantalor.weltelio.views.upi.UpiTransactionManager;
import in.lantalor.weltelio.views.upi.adapters.NotificationAdapter;

import com.pritafen.indussdk.utils.IndusTransfer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpiInboxFragment extends Fragment implements NotificationAdapter.NotificationActionListener {

    private Context context;
    /**
     * Reference for the current approve or reject, set in onPayNow's callback or in onDelete
     * before launchCollectApprove reads it, and later sent to saveNotificationPayment. The
     * pspRefNo read in handleInboxResult is a local and leaves this field alone.
     */
    private String pspRefNo;
    /**
     * Filled by loadCollectRequests; the adapter's positions index straight into this list.
     */
    private ArrayList<IndusTransfer> transactions = new ArrayList<>();
    private NotificationAdapter adapter;
    /**
     * One record shared by every action; each action overwrites its fields, while fields set by
     * only one path (account in onPayNow; beneficiaries and toAccount in onDelete) keep the last
     * value they were given.
     */
    private TransactionRecord pendingTxn = new TransactionRecord();
    private ListView inboxList;
    private BankAccount account;
    private ScrollView emptyView;
    private ContactModel payee = new ContactModel();

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed so the home item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_upi_inbox, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

        // Must run after bindViews, because launchInbox reads the account loaded there.
        launchInbox();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button closes the host activity
        if (id == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindViews(View view) {
        inboxList = view.findViewById(R.id.inbox_list);
        emptyView = view.findViewById(R.id.inbox_empty_view);
        // The default account is dereferenced for its virtual address by launchInbox and
        // launchCollectApprove, so both need it to be non-null.
        account = BankUtils.getDefaultAccount(context);
    }

    /**
     * Launches the SDK inbox activity to fetch
     * the pending collect requests.
     */
    private void launchInbox() {

        // The same bundle is given to UpiLauncher.provider and attached as the intent's extras.
        Bundle requestBundle = new Bundle();

        DeviceIdentity deviceIdentity = new DeviceIdentity().load(context);
        String deviceId = deviceIdentity.getDeviceId();
        String simId = deviceIdentity.getIccId();

        requestBundle.putString("pspId", context.getString(R.string.hdfc_psp_id));
        // Each inbox fetch gets a freshly generated reference; unlike the approve path it is not
        // kept in a field.
        requestBundle.putString("pspRefNo", UpiLauncher.generateRequestRef());
        requestBundle.putString("enckey", context.getString(R.string.hdfc_enc_key));
        // "91" is put in front of the number SessionManager returns for this key.
        requestBundle.putString("mobileNo", "91" + SessionManager.getInstance(context).getString("pQbybbQ7ss"));
        requestBundle.putString("virtualAddress", account.getVirtualAddress());
        requestBundle.putString("deviceId", deviceId);
        requestBundle.putString("simId", simId);

        // add1 to add8 go out empty and add9 and add10 as "NA", the same set launchCollectApprove
        // sends.
        requestBundle.putString("add1", "");
        requestBundle.putString("add2", "");
        requestBundle.putString("add3", "");
        requestBundle.putString("add4", "");
        requestBundle.putString("add5", "");
        requestBundle.putString("add6", "");
        requestBundle.putString("add7", "");
        requestBundle.putString("add8", "");
        requestBundle.putString("add9", "NA");
        requestBundle.putString("add10", "NA");

        // UpiLauncher.provider picks, with the bundle, which of the two InboxList classes to
        // start.
        Intent intent = new Intent(context, UpiLauncher.provider(context, requestBundle, InboxList.class, com.pritafen.indussdk.activity.InboxList.class));
        intent.putExtras(requestBundle);
        // Request code 1 routes the result to handleInboxResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch needs RESULT_OK and non-null data; a cancelled or empty result is dropped
        // with no change to the screen.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {

            handleInboxResult(data);

        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {

            submitTransactionStatus(data);

        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null) {

            handleNotificationResult(data);
        }
    }

    private void handleNotificationResult(Intent data) {
        // A rejection result goes straight to the receipt with no server call; the cast fails
        // unless the host is a UpiNotificationActivity.
        final Bundle bundle = data.getExtras();
        ((UpiNotificationActivity)context).showReceipt(pendingTxn, bundle);
    }

    private void submitTransactionStatus(Intent data) {

        final Bundle bundle = data.getExtras();
        // The approve result and the stored pspRefNo go to saveNotificationPayment; the receipt is
        // shown from both onResult and onResultCode, so it appears on either callback.
        UpiTransactionManager.getInstance(context).saveNotificationPayment(bundle, pspRefNo, new ResultCallback<String>() {

            @Override
            public void onResult(String response) {
                ((UpiNotificationActivity)context).showReceipt(pendingTxn, bundle);
            }

            @Override
            public void onResultCode(String response, int code) {
                // The base behaviour runs before the receipt is shown.
                super.onResultCode(response, code);
                ((UpiNotificationActivity)context).showReceipt(pendingTxn, bundle);
            }
        });

    }

    private void handleInboxResult(Intent data) {
        final Bundle bundle = data.getExtras();

        String pspRefNo = bundle.getString("pspRefNo");
        String indusTxnId = bundle.getString("indusTxnId");
        String collectReqList = bundle.getString("collectReqList");
        String status = bundle.getString("status");
        String responseMsg = bundle.getString("statusDesc");
        String virtualAddress = bundle.getString("virtualAddress");
        String add1 = bundle.getString("add1");
        String add2 = bundle.getString("add2");
        String add3 = bundle.getString("add3");
        String add4 = bundle.getString("add4");
        String add5 = bundle.getString("add5");
        String add6 = bundle.getString("add6");
        String add7 = bundle.getString("add7");
        String add8 = bundle.getString("add8");
        String add9 = bundle.getString("add9");
        String add10 = bundle.getString("add10");

        Log.d("ResponseBundle", bundle.toString());

        // Only status "S", in any case, with a list other than "NA" loads requests; for example
        // status "S" with "NA" falls to the else branch and shows the mapped message.
        if ("S".equalsIgnoreCase(status) && !"NA".equalsIgnoreCase(collectReqList)) {
            // pending requests were returned
            loadCollectRequests(collectReqList);

        } else {
            // nothing to show or the request failed
            // take the status code and show custom message
            inboxList.setEmptyView(emptyView);
            // statusDesc is turned into the text shown by UpiResponseMessages.
            showSnackbar(responseMsg);
        }
    }

    /**
     * Adds one IndusTransfer per JSON element to transactions without clearing earlier items, then
     * rebinds the list.
     */
    private void loadCollectRequests(final String collectResponse) {
        JSONArray collectRequestList;
        try {
            collectRequestList = new JSONArray(collectResponse);
            for (int i = 0; i < collectRequestList.length(); i++) {
                IndusTransfer transferDetail = new IndusTransfer();
                JSONObject request = collectRequestList.getJSONObject(i);
                // An empty or missing npciTrnRefNo falls back to upiTrnRefNo; otherwise
                // npciTrnRefNo is used.
                String ptaRefNo = request.optString("npciTrnRefNo","");
                if (TextUtils.equals(ptaRefNo,"")){
                    ptaRefNo = request.optString("upiTrnRefNo","");
                }else{
                    ptaRefNo = request.optString("npciTrnRefNo","");
                }
                transferDetail.setUpiTrnRefNo(ptaRefNo);

                // getString makes reqDate, txnId, txnNote, txnAmount, payeeVa and payeeName
                // required: a missing one throws and ends the loop, while items added earlier
                // stay. txnType and expDays default to "".
                transferDetail.setReqDate(request.getString("reqDate"));
                transferDetail.setTxnId(request.getString("txnId"));
                transferDetail.setTxnType(request.optString("txnType",""));
                transferDetail.setTxnNote(request.getString("txnNote"));
                transferDetail.setExpDays(request.optString("expDays"));
                transferDetail.setTxnAmount(request.getString("txnAmount"));
                transferDetail.setPayeeVa(request.getString("payeeVa"));
                transferDetail.setPayeeName(request.getString("payeeName"));
                transactions.add(transferDetail);
            }
        } catch (JSONException e) {
            // After a parse failure the adapter is still built from the items added so far.
            e.printStackTrace();
        }

        // A new adapter is made on each load, and the listener is set so its pay and delete
        // buttons call onPayNow and onDelete here.
        adapter = new NotificationAdapter(context, transactions);
        inboxList.setAdapter(adapter);
        inboxList.setEmptyView(emptyView);
        adapter.setActionListener(this);
    }

    private void showSnackbar(final String errorCode) {
        // The snackbar attaches to the activity's content view, so the fragment must still be
        // attached.
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), UpiResponseMessages.getResponseMessage(errorCode), Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        // snackbar_text is the snackbar's own message view; its text is made white.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onPayNow(int position) {

        // The position indexes transactions, and launchCollectApprove reads the same index again.
        IndusTransfer indusTransfer = transactions.get(position);

        // The payee's virtual address fills both the account-uuid and phone fields.
        payee.setOwnAccountUuid(indusTransfer.getPayeeVa());
        payee.setPhoneNumber(indusTransfer.getPayeeVa());
        payee.setName(indusTransfer.getPayeeName());
        // The fields of TransactionRecord are reused to carry request data. The note goes in
        // fromAccount and the amount, paise and all, in amount.
        pendingTxn.setFromAccount(indusTransfer.getTxnNote());

        // The amount is the request's own string, passed on unchanged.
        pendingTxn.setAmount(indusTransfer.getTxnAmount());
        // Approve sets priority 102; onDelete sets 103.
        pendingTxn.setPriority(102);

        pendingTxn.setBeneficiary(payee);
        pendingTxn.setHolderName(getString(R.string.miscellaneous));
        pendingTxn.setAccount(account);

        // Only onResult is overridden, so the approve activity starts only on that callback.
        UpiTransactionManager.getInstance(context).sendNotificationPayment(pendingTxn, transactions.get(position), new ResultCallback<String>() {

            @Override
            public void onResult(String result) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    // transaction_uuid from the response becomes the reference; if the key is
                    // missing a freshly generated one is used.
                    pspRefNo = resultJson.optString("transaction_uuid", UpiLauncher.generateRequestRef());

                    // txnMode carries the same reference that launchCollectApprove sends as
                    // pspRefNo.
                    pendingTxn.setTxnMode(pspRefNo);
                    // Type "A" with code 2 sends the result to submitTransactionStatus.
                    launchCollectApprove(position, "A", 2);
                } catch (Exception e) {
                    // A result that is not a JSON object is only printed, and the approve activity
                    // is not started.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDelete(int position) {

        IndusTransfer indusTransfer = transactions.get(position);
        payee.setOwnAccountUuid(indusTransfer.getPayeeVa());
        payee.setPhoneNumber(indusTransfer.getPayeeVa());
        payee.setName(indusTransfer.getPayeeName());
        pendingTxn.setFromAccount(indusTransfer.getTxnNote());

        pendingTxn.setAmount(indusTransfer.getTxnAmount());
        pendingTxn.setPriority(103);
        ArrayList<ContactModel> transactionPayees = new ArrayList<>();
        transactionPayees.add(payee);
        pendingTxn.setBeneficiaries(transactionPayees);
        // Only this path sets toAccount to "request-cancelled".
        pendingTxn.setToAccount("request-cancelled");

        pendingTxn.setBeneficiary(payee);
        pendingTxn.setHolderName(getString(R.string.miscellaneous));

        // Reject makes a fresh reference locally with no server call before the activity opens.
        pspRefNo = UpiLauncher.generateRequestRef();
        pendingTxn.setTxnMode(pspRefNo);
        // Type "R" with code 3 sends the result to handleNotificationResult.
        launchCollectApprove(position, "R", 3);
    }

    /**
     * Builds the approve or reject request from the pspRefNo field, the item at the position and
     * the default account, and starts it with the given request code.
     */
    private void launchCollectApprove(int position, String requestType, int requestCode) {
        Bundle requestBundle = new Bundle();

        DeviceIdentity deviceIdentity = new DeviceIdentity().load(context);
        String deviceId = deviceIdentity.getDeviceId();
        String simId = deviceIdentity.getIccId();

        IndusTransfer indusTransfer = transactions.get(position);

        requestBundle.putString("pspId", context.getString(R.string.hdfc_psp_id));
        requestBundle.putString("pspRefNo", pspRefNo);
        requestBundle.putString("payeeVA", indusTransfer.getPayeeVa());
        requestBundle.putString("payerVA", account.getVirtualAddress());
        requestBundle.putString("mobileNo", "91" + SessionManager.getInstance(context).getString("pQbybbQ7ss"));
        requestBundle.putString("accId", account.getVpaAccountId());
        // The single stored reference fills both upiTrnRefNo and npciTrnRefNo.
        requestBundle.putString("upiTrnRefNo", indusTransfer.getUpiTrnRefNo());
        requestBundle.putString("npciTrnRefNo", indusTransfer.getUpiTrnRefNo()); // IndusInd's CollectApprove reads it under this key
        requestBundle.putString("upiTxnId", indusTransfer.getTxnId());
        requestBundle.putString("collectType", requestType); // A = approve, R = reject
        requestBundle.putString("enckey", context.getString(R.string.hdfc_enc_key));
        requestBundle.putString("deviceId", deviceId);
        requestBundle.putString("simId", simId);
        // refreshFlag is whatever SessionManager returns for this key.
        requestBundle.putString("refreshFlag", SessionManager.getInstance(context).getString("26#%GHJ^&83^&4"));

        requestBundle.putString("add1", "");
        requestBundle.putString("add2", "");
        requestBundle.putString("add3", "");
        requestBundle.putString("add4", "");
        requestBundle.putString("add5", "");
        requestBundle.putString("add6", "");
        requestBundle.putString("add7", "");
        requestBundle.putString("add8", "");
        requestBundle.putString("add9", "NA");
        requestBundle.putString("add10", "NA");

        Intent intent = new Intent(context, UpiLauncher.provider(context, requestBundle, CollectApprove.class, com.pritafen.indussdk.activity.CollectApprove.class));
        intent.putExtras(requestBundle);
        // The request code picks which branch of onActivityResult handles the result.
        startActivityForResult(intent, requestCode);
    }
}
