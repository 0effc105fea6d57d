package in.lantalor.weltelio.views.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.core.SessionManager;

/**
 * First pay screen (flow 102): amount and note for the payee in "contact_object", paid from the
 * record's account or the primary one. The amount goes in the record id and the note in
 * fromAccount, as PaymentRequestBuilder reads them; TransactionActivity.routeRecord goes on.
 */
public class PaymentDetailEntryFragment extends Fragment {

    private EditText payeeField;
    private EditText amountField;
    private EditText messageField;
    private TransactionRecord record;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_detail_entry, container, false);
        record = (TransactionRecord) getArguments().getSerializable("contact_object");
        if (record == null) record = new TransactionRecord();
        payeeField = (EditText) view.findViewById(R.id.payee_field);
        payeeField.setVisibility(record.getBeneficiary() == null ? View.VISIBLE : View.GONE);
        amountField = (EditText) view.findViewById(R.id.amount_field);
        messageField = (EditText) view.findViewById(R.id.message_field);
        // A record from a request (its notification) comes with the asked amount and remarks.
        if (record.getRecordId() > 0) amountField.setText(String.valueOf(record.getRecordId()));
        messageField.setText(record.getFromAccount());
        if (record.getBeneficiary() != null) {
            ((TransactionActivity) getActivity()).getActionNameView().setText(record.getBeneficiary().getName());
            ((TransactionActivity) getActivity()).getActionSubNameView().setText(record.getBeneficiary().getPhoneNumber());
        }
        view.findViewById(R.id.proceed_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        });
        return view;
    }

    private void proceed() {
        if (record.getBeneficiary() == null) {
            // Opened from home: the payee is typed, a mobile number or a UPI ID (VPA).
            String payee = payeeField.getText().toString().trim();
            ContactModel contact = new ContactModel(0, 0, payee, payee, null, payee);
            if (payee.contains("@")) {
                contact.setPhoneNumber(null);
                contact.setOwnAccountUuid(payee);
            } else if (!payee.replaceAll("[^0-9]", "").matches("(91)?\\d{10}")) {
                payeeField.setError(getString(R.string.enter_mobile_or_upi_id));
                return;
            }
            record.setBeneficiary(contact);
        }
        String amount = amountField.getText().toString().trim();
        if (TextUtils.isEmpty(amount) || !amount.matches("\\d{1,9}") || Long.parseLong(amount) == 0) {
            amountField.setError(getString(R.string.enter_valid_amount));
            return;
        }
        BankAccount account = record.getAccount() != null ? record.getAccount()
                : SessionManager.getInstance(getActivity()).getPrimaryAccount();
        if (account == null) {
            amountField.setError(getString(R.string.add_bank_account_first));
            return;
        }
        if (record.getBeneficiary().isDirectVpa() && !account.isVpaAvailable()) {
            // A UPI ID is paid through UPI; the bank route carries only numbers and accounts.
            payeeField.setVisibility(View.VISIBLE);
            payeeField.setError(getString(R.string.upi_id_needs_upi_account));
            record.setBeneficiary(null);
            return;
        }
        String limit = account.getUserDefinedDailyLimit();
        if (!TextUtils.isEmpty(limit) && limit.matches("\\d+") && Long.parseLong(amount) > Long.parseLong(limit)) {
            amountField.setError(getString(R.string.amount_above_limit, limit));
            return;
        }
        EventLogger.getInstance(getActivity()).logEvent("pay_enter_amount");
        record.setRecordId(Long.parseLong(amount));
        record.setFromAccount(messageField.getText().toString().trim());
        record.setAccount(account);
        ((TransactionActivity) getActivity()).getAmountView().setText("\u20B9" + amount);
        ((TransactionActivity) getActivity()).routeRecord(record);
    }
}
