package in.lantalor.weltelio.api;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import in.lantalor.weltelio.core.security.EncryptionRouter;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.RechargeDataDb;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.flow.FlowMessageHandler;
import in.lantalor.weltelio.views.flow.TransactionSubmitter;

/**
 * Builds JSON bodies for payment, request, utility, store and MPIN-reset calls. Every send posts
 * its result, success or error, to the listener as message 100.
 */
public class PaymentRequestBuilder {

    private Context context;
    private String userId;
    private FlowMessageHandler listener;

    public PaymentRequestBuilder(Context context) {
        this.context = context;
        this.userId = SessionManager.getInstance(this.context).getSessionToken();
    }

    public void setListener(FlowMessageHandler listener) {
        this.listener = listener;
    }

    public JsonObject buildPayRequest(TransactionRecord record) {

        JsonObject payRequestTransaction = new JsonObject();

        JsonObject transactionDetails = new JsonObject();

        // Record fields are reused under other names. The title carries the MPIN, the record id
        // the amount, and the status message the route flag.
        transactionDetails.addProperty("mpin", record.getTitle());
        transactionDetails.addProperty("amount", record.getRecordId());
        transactionDetails.addProperty("account_id", record.getAccount().getAccountId());
        transactionDetails.addProperty("hdfc_route", record.getStatusMessage());

        if (!TextUtils.isEmpty(record.getFromAccount())) {
            transactionDetails.addProperty("remarks", record.getFromAccount());
        }

        // The three account-type checks are tested in this order, so a beneficiary matching
        // several gets the first source value.
        if (record.getBeneficiary().isSameBankAccount()) {
            transactionDetails.addProperty("receiver_bank", record.getBeneficiary().getBankName().toUpperCase());
            transactionDetails.addProperty("source", "own");
        } else if (record.getBeneficiary().isOtherBankAccount()) {
            transactionDetails.addProperty("source", "other");
        } else if (record.getBeneficiary().isStaticQr()) {
            transactionDetails.addProperty("source", "static_qr");
        }

        // Location information
        if (!TextUtils.isEmpty(record.getHolderCode())) {
            transactionDetails.addProperty("location", record.getHolderCode());
        }

        if (!TextUtils.isEmpty(record.getHolderName())) {
            transactionDetails.addProperty("category", record.getHolderName());
        }

        // Branch order matters. A tag-name transaction skips the account and near-me fields even
        // when the beneficiary is an account type.
        if (TextUtils.equals("tagname", record.getTransactionId())) {
            // Its from tag name
            transactionDetails.addProperty("tag_name", record.getCategory());

            if (!TextUtils.isEmpty(record.getPurpose())) {
                transactionDetails.addProperty("invoice_msisdn", record.getPurpose());
            }
        } else if (record.getBeneficiary().isOtherBankAccount() || record.getBeneficiary().isSameBankAccount() || record.getBeneficiary().isStaticQr()) {

            // An MMID, when present, takes precedence over IFSC and account number.
            if (!TextUtils.isEmpty(record.getBeneficiary().getMmid())) {
                transactionDetails.addProperty("msisdn", record.getBeneficiary().getMsisdn());
                transactionDetails.addProperty("mmid", record.getBeneficiary().getMmid());
            } else {
                transactionDetails.addProperty("ifsc_code", record.getBeneficiary().getIfscCode());
                transactionDetails.addProperty("account_number", record.getBeneficiary().getAccountNumber());
                transactionDetails.addProperty("msisdn", record.getBeneficiary().getMsisdn());
            }

        } else if (TextUtils.isEmpty(record.getBeneficiary().getMsisdn()) || "near_me".equals(record.getTransactionId())) {
            // Its from 'Near Me'
            transactionDetails.addProperty("source", "near_me");
            transactionDetails.addProperty("uuid", record.getBeneficiary().getUuid());
        } else {
            transactionDetails.addProperty("msisdn", record.getBeneficiary().getMsisdn());
        }

        // Account-type payees go under payment_details, matching the pay-direct URL chosen in
        // sendPayment. Everyone else goes under transaction_details.
        if (record.getBeneficiary().isOtherBankAccount() || record.getBeneficiary().isSameBankAccount() || record.getBeneficiary().isStaticQr()) {
            payRequestTransaction.add("payment_details", transactionDetails);
        } else {
            payRequestTransaction.add("transaction_details", transactionDetails);
        }

        return payRequestTransaction;
    }

    public JsonObject buildContactsRequest(TransactionRecord record) {

        JsonObject requestTransaction = new JsonObject();

        JsonObject contactsRequest = new JsonObject();

        JsonArray contactDetails = new JsonArray();
        boolean isSource = false;

        // getBeneficiaryIds holds the amounts, and it is indexed in step with getBeneficiaries. It
        // must be at least as long, or get(index) throws.
        for (int index = 0; index < record.getBeneficiaries().size(); index++) {
            ContactModel beneficiary = record.getBeneficiaries().get(index);
            JsonObject contact = new JsonObject();

            if (TextUtils.isEmpty(beneficiary.getPhoneNumber()) || "near_me".equals(record.getTransactionId())) {
                contact.addProperty("uuid", beneficiary.getUuid());
                isSource = true;
            } else {
                contact.addProperty("msisdn", beneficiary.getMsisdn());
            }

            contact.addProperty("amount", String.valueOf(record.getBeneficiaryIds().get(index)));

            contactDetails.add(contact);

        }

        contactsRequest.add("contact_details", contactDetails);

        // One near-me contact is enough to mark the whole request as near_me.
        if (isSource) contactsRequest.addProperty("source", "near_me");

        if (!TextUtils.isEmpty(record.getFromAccount())) {
            contactsRequest.addProperty("remarks", record.getFromAccount());
        }

        if (!TextUtils.isEmpty(record.getHolderCode())) {
            contactsRequest.addProperty("location", record.getHolderCode());
        }

        if (!TextUtils.isEmpty(record.getHolderName())) {
            contactsRequest.addProperty("category", record.getHolderName());
        }

        requestTransaction.add("payment_details", contactsRequest);

        return requestTransaction;
    }

    public JsonObject buildRefcodeRequest(TransactionRecord record) {

        JsonObject refcodeRequest = new JsonObject();

        refcodeRequest.addProperty("refcode", record.getPaymentDetails().getRefcode());

        if (!TextUtils.isEmpty(record.getPaymentDetails().getCreditAccount())) {
            refcodeRequest.addProperty("credit_account", record.getPaymentDetails().getCreditAccount());
        }

        refcodeRequest.addProperty("mpin", record.getTitle());
        refcodeRequest.addProperty("account_id", record.getAccount().getAccountId());
        refcodeRequest.addProperty("hdfc_route", record.getStatusMessage());

        return refcodeRequest;

    }

    public JsonObject buildStatusRequest(TransactionRecord record) {

        JsonObject basicDetails = new JsonObject();

        // For store payments, the date field carries the transaction id and the transaction id
        // carries the source.
        basicDetails.addProperty("id", record.getDate());
        basicDetails.addProperty("source", record.getTransactionId());
        basicDetails.addProperty("mpin", record.getTitle());
        basicDetails.addProperty("account_id", record.getAccount().getAccountId());
        basicDetails.addProperty("hdfc_route", record.getStatusMessage());

        JsonObject transactionWrapperDetails = new JsonObject();

        transactionWrapperDetails.add("transaction", basicDetails);

        return transactionWrapperDetails;
    }

    public void sendPayment(TransactionRecord record) {

        // The title is replaced by its encrypted form before building the payload, so the MPIN
        // field is sent encrypted. Calling this twice on one record would encrypt it again.
        String encryptedData = EncryptionRouter.getInstance().encrypt(record.getTitle(), record.getAccount().getEncryptionKey());

        record.setTitle(encryptedData);

        String url;

        if (record.getBeneficiary().isOtherBankAccount() || record.getBeneficiary().isSameBankAccount() || record.getBeneficiary().isStaticQr()) {
            url = UserApi.buildPayDirectUrl(this.userId);
            record.setTransactionType(TransactionRecord.TransactionType.P2A);
        } else {
            url = UserApi.buildTransactionUrl(this.userId);
            record.setTransactionType(TransactionRecord.TransactionType.P2P);
        }

        // Each send method sets its own priority value: 102 for pay, 103 for request, 106 for
        // utility, 109 for store.
        record.setPriority(102);

        JsonObject payLoad = buildPayRequest(record);

        TransactionSubmitter submitter = new TransactionSubmitter(this.context);

        submitter.submitTransaction(url, payLoad, record, new TransactionSubmitter.TransactionCallback() {

            @Override
            public void onError(TransactionRecord record) {
                postResult(record);
            }

            @Override
            public void onSuccess(TransactionRecord record) {
                postResult(record);
            }
        });
    }

    public void sendRequest(TransactionRecord record) {

        record.setPriority(103);
        record.setTransactionType(TransactionRecord.TransactionType.REQUEST);

        JsonObject payLoad = buildContactsRequest(record);

        TransactionSubmitter submitter = new TransactionSubmitter(this.context);

        String url = UserApi.buildRequestPaymentUrl(this.userId);

        submitter.submitTransaction(url, payLoad, record, new TransactionSubmitter.TransactionCallback() {

            @Override
            public void onError(TransactionRecord record) {
                postResult(record);
            }

            @Override
            public void onSuccess(TransactionRecord record) {
                postResult(record);
            }
        });
    }


    public void sendUtilityPayment(TransactionRecord record) {

        String encryptedData = EncryptionRouter.getInstance().encrypt(record.getTitle(), record.getAccount().getEncryptionKey());

        record.setTitle(encryptedData);

        String utilityType = record.getPaymentDetails().getUtilityType();

        String holderName = "Recharge";

        // Any utility type outside these three cases keeps the "Recharge" category. A null type
        // throws in this string switch.
        switch (utilityType) {
            case "Electricity Bill":
            case "Landline Bill":
            case "Gas Bill":
                holderName = "Bill Payment";
        }

        record.setHolderName(holderName);

        record.setPriority(106);
        record.setTransactionType(TransactionRecord.TransactionType.UTILITIES);

        JsonObject payLoad = buildRefcodeRequest(record);

        TransactionSubmitter submitter = new TransactionSubmitter(this.context);

        String url = UserApi.buildUtilityPaymentUrl(this.userId);

        submitter.submitTransaction(url, payLoad, record, new TransactionSubmitter.TransactionCallback() {

            @Override
            public void onError(TransactionRecord record) {
                postResult(record);
            }

            @Override
            public void onSuccess(TransactionRecord record) {
                // The recharge is stored locally only after the server reports success.
                RechargeDataDb rechargeDataDb = new RechargeDataDb(context);
                rechargeDataDb.open();
                rechargeDataDb.saveRecharge(record.getPaymentDetails());
                rechargeDataDb.close();

                postResult(record);
            }
        });
    }

    public void sendStorePayment(TransactionRecord record) {

        String encryptedData = EncryptionRouter.getInstance().encrypt(record.getTitle(), record.getAccount().getEncryptionKey());

        record.setTitle(encryptedData);
        record.setPriority(109);
        record.setTransactionType(TransactionRecord.TransactionType.P2M);

        // Category name

        record.setHolderName("Stores");

        JsonObject payLoad = buildStatusRequest(record);

        TransactionSubmitter submitter = new TransactionSubmitter(this.context);

        String url = UserApi.buildCompleteF2fUrl(this.userId);

        submitter.submitTransaction(url, payLoad, record, new TransactionSubmitter.TransactionCallback() {

            @Override
            public void onError(TransactionRecord record) {
                postResult(record);
            }

            @Override
            public void onSuccess(TransactionRecord record) {
                postResult(record);
            }
        });
    }

    public void sendCardMpinReset(final TransactionRecord record, String last4Digits, String expMonth, String expYear) {

        JsonObject resetRequest = new JsonObject();

        resetRequest.addProperty("type_of_transaction", record.getTypeCode());
        // The new MPIN is taken from the status code, where MpinChangeFragment has already put it
        // encrypted for the bank.
        resetRequest.addProperty("new_mpin", record.getStatusCode());
        resetRequest.addProperty("debit_card_no", last4Digits);
        // Month and year are joined with no separator, so "07" and "25" become "0725".
        resetRequest.addProperty("debit_card_expiry", expMonth + expYear);

        TransactionSubmitter submitter = new TransactionSubmitter(this.context);

        String url = UserApi.buildSetPinUrl(this.userId, record.getAccount().getAccountId());

        submitter.submitTransaction(url, resetRequest, record, new TransactionSubmitter.TransactionCallback() {

            @Override
            public void onError(TransactionRecord record) {
                postResult(record);
            }

            @Override
            public void onSuccess(TransactionRecord record) {
                postResult(record);
            }
        });
    }

    private void postResult(TransactionRecord result) {
        // Throws if setListener was never called.
        Message message = this.listener.obtainMessage(100);
        message.obj = result;
        this.listener.sendMessage(message);
    }
}
