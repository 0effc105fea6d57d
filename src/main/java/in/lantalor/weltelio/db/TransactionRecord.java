/*
 * Holds the data of one transaction as a serializable bean. This covers payer and payee accounts
 * and names, the amount with fee, tax and discount, status and reference strings, timestamps, and
 * scheduling values such as mode, priority and repeat count. It also links objects such as the
 * beneficiary, payment details and bank account. Most members are plain getters and setters over
 * private fields. The copy constructor duplicates a record field by field. getTypeCode turns the
 * TransactionType enum into the short codes p2p, p2a, p2m, recharge and request.
 */
package in.lantalor.weltelio.db;

import in.lantalor.weltelio.views.accounts.BankAccount;

import java.io.Serializable;
import java.util.List;

/**
 * Serializing a record also serializes every non-null object it refers to, such as beneficiary,
 * paymentDetails, account and the lists. Each of those types must itself be serializable, or
 * writing the record fails.
 */
public class TransactionRecord implements Serializable {

    private ContactModel beneficiary;
    /**
     * Starts at 0 until setRecordId assigns a value. Other numeric fields without an initializer,
     * such as createdAt, updatedAt, mode and repeatCount, also start at 0.
     */
    private long recordId = 0;
    private String fromAccount;
    private String toAccount;
    private int priority;
    private boolean recurring;
    private String amount;
    private String mobileNumber;
    private String recipientId;
    private String recipientName;
    private String purpose;
    private String category;
    private PaymentDetails paymentDetails;
    private String fee;
    private String tax;
    private String discount;
    private String holderName;
    private String holderCode;
    private String holderPhone;
    private String title;
    /**
     * beneficiaries and beneficiaryIds are independent lists. Nothing in this class keeps their
     * sizes or contents in step.
     */
    private List<ContactModel> beneficiaries;
    private List<Long> beneficiaryIds;
    private String date;
    private String transactionId;
    private String payeeDisplayName;
    private String payerAccount;
    private String payerName;
    private String payeeCode;
    private String payeeVpa;
    private String circleName;
    private String operatorCode;
    private String txnMode;
    /**
     * active starts false. enabled and recurring, having no initializer, start false as well.
     */
    private boolean active = false;
    private String payeeAccount;
    private long createdAt;
    private long updatedAt;
    /**
     * Defaults to the empty string rather than null. A record copied from one whose comment is
     * null still gets null.
     */
    private String comment = "";
    private int mode;
    private int repeatCount;
    private boolean enabled;
    private String subcategory;
    private String remarks;
    private BankAccount account;
    /**
     * Stays null until setType or setTransactionType runs. getTypeCode then returns an empty
     * string.
     */
    private TransactionType type;
    private String reference;
    private String sourceName;
    private String targetName;
    private String statusCode;
    private String statusMessage;
    private String notes;
    private String attachment;
    private String receiptUrl;
    private String payeeMessage;
    private String memo;

    /** Default constructor (empty) */
    public TransactionRecord() {
    }

    /**
     * Copy Constructor
     *
     * @param record The record to copy
     */
    public TransactionRecord(TransactionRecord record) {
        // The copy is shallow. Object fields such as beneficiary, paymentDetails, account and both
        // lists point to the same instances as in the source. For example, adding an id to the
        // copy's beneficiaryIds also shows in the source's list. A null record throws
        // NullPointerException here. Every field of the class is copied in this constructor.
        beneficiary = record.beneficiary;
        recordId = record.recordId;
        fromAccount = record.fromAccount;
        toAccount = record.toAccount;
        priority = record.priority;
        recurring = record.recurring;
        paymentDetails = record.paymentDetails;
        fee = record.fee;
        tax = record.tax;
        discount = record.discount;
        holderName = record.holderName;
        holderCode = record.holderCode;
        holderPhone = record.holderPhone;
        beneficiaries = record.beneficiaries;
        beneficiaryIds = record.beneficiaryIds;
        transactionId = record.transactionId;
        payeeDisplayName = record.payeeDisplayName;
        payerName = record.payerName;
        payerAccount = record.payerAccount;
        payeeAccount = record.payeeAccount;
        comment = record.comment;
        payeeMessage = record.payeeMessage;
        // Reads enabled through isEnabled while the other fields are read directly. The result is
        // the same, because isEnabled returns the field unchanged.
        enabled = record.isEnabled();
        mode = record.mode;
        repeatCount = record.repeatCount;
        category = record.category;
        subcategory = record.subcategory;
        purpose = record.purpose;
        account = record.account;
        type = record.type;
        amount = record.amount;
        mobileNumber = record.mobileNumber;
        recipientId = record.recipientId;
        recipientName = record.recipientName;
        title = record.title;
        date = record.date;
        payeeCode = record.payeeCode;
        payeeVpa = record.payeeVpa;
        circleName = record.circleName;
        operatorCode = record.operatorCode;
        txnMode = record.txnMode;
        active = record.active;
        createdAt = record.createdAt;
        updatedAt = record.updatedAt;
        remarks = record.remarks;
        reference = record.reference;
        sourceName = record.sourceName;
        targetName = record.targetName;
        statusCode = record.statusCode;
        statusMessage = record.statusMessage;
        notes = record.notes;
        attachment = record.attachment;
        receiptUrl = record.receiptUrl;
        memo = record.memo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getHolderCode() {
        return holderCode;
    }

    public void setHolderCode(String holderCode) {
        this.holderCode = holderCode;
    }

    public String getHolderPhone() {
        return holderPhone;
    }

    public void setHolderPhone(String holderPhone) {
        this.holderPhone = holderPhone;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ContactModel getBeneficiary() {
        return beneficiary;
    }

    public void setBeneficiary(ContactModel beneficiary) {
        this.beneficiary = beneficiary;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public String getToAccount() {
        return toAccount;
    }

    public void setToAccount(String toAccount) {
        this.toAccount = toAccount;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public PaymentDetails getPaymentDetails() {
        return paymentDetails;
    }

    public void setPaymentDetails(PaymentDetails paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    /**
     * Returns the stored list itself, not a copy. Changes the caller makes show in this record and
     * in any record copied from it.
     */
    public List<ContactModel> getBeneficiaries() {
        return beneficiaries;
    }

    /**
     * Keeps the caller's list reference. Later changes to that list by the caller are visible
     * through this record.
     */
    public void setBeneficiaries(List<ContactModel> beneficiaries) {
        this.beneficiaries = beneficiaries;
    }

    public List<Long> getBeneficiaryIds() {
        return beneficiaryIds;
    }

    public void setBeneficiaryIds(List<Long> beneficiaryIds) {
        this.beneficiaryIds = beneficiaryIds;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getPayeeDisplayName() {
        return payeeDisplayName;
    }

    public void setPayeeDisplayName(String payeeDisplayName) {
        this.payeeDisplayName = payeeDisplayName;
    }

    public String getPayerAccount() {
        return payerAccount;
    }

    public void setPayerAccount(String payerAccount) {
        this.payerAccount = payerAccount;
    }

    public String getPayerName() {
        return payerName;
    }

    public void setPayerName(String payerName) {
        this.payerName = payerName;
    }

    public void setPayeeAccount(String payeeAccount) {
        this.payeeAccount = payeeAccount;
    }

    public void setPayeeMessage(String payeeMessage) {
        this.payeeMessage = payeeMessage;
    }

    /**
     * Returns the value stored by setPayeeMessage. There is no separate response field.
     */
    public String getResponseJson() {
        return payeeMessage;
    }

    public String getCategory() {
        return category;
    }

    public String getPurpose() {
        return purpose;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getPayeeVpa() {
        return payeeVpa;
    }

    public void setPayeeVpa(String payeeVpa) {
        this.payeeVpa = payeeVpa;
    }

    public String getPayeeCode() {
        return payeeCode;
    }

    public void setPayeeCode(String payeeCode) {
        this.payeeCode = payeeCode;
    }

    public String getCircleName() {
        return circleName;
    }

    public void setCircleName(String circleName) {
        this.circleName = circleName;
    }

    public String getOperatorCode() {
        return operatorCode;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getTxnMode() {
        return txnMode;
    }

    public void setTxnMode(String txnMode) {
        this.txnMode = txnMode;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * The BankAccount instance is shared with any record built from this one by the copy
     * constructor.
     */
    public BankAccount getAccount() {
        return account;
    }

    public void setAccount(BankAccount account) {
        this.account = account;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getReference() {
        return reference;
    }

    /**
     * Delegates to setType, so both setters store into the same type field.
     */
    public void setTransactionType(TransactionType type) {
        setType(type);
    }

    public void setType(TransactionType type) {
        this.type = type;
    }

    /**
     * Example: UTILITIES maps to recharge rather than a name matching the constant. NONE and
     * OTHERS reach the default branch and, like a null type, give the empty string.
     */
    public String getTypeCode() {
        String code = "";
        if (type != null) {
            switch (type) {
                case P2P:
                    code = "p2p";
                    break;

                case P2A:
                    code = "p2a";
                    break;

                case P2M:
                    code = "p2m";
                    break;

                case UTILITIES:
                    code = "recharge";
                    break;

                case REQUEST:
                    code = "request";
                    break;

                default:
                    break;
            }
        }
        return (code);
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getReceiptUrl() {
        return receiptUrl;
    }

    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * Only P2P, P2A, P2M, UTILITIES and REQUEST have a case in getTypeCode. Any other constant,
     * including one added here, yields an empty code there unless a case is added for it.
     */
    public enum TransactionType {
        NONE, P2P, P2A, P2M, UTILITIES, REQUEST, OTHERS
    }
}
