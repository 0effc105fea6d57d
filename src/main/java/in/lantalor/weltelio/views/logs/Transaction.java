/*
 * Holds one transaction-log entry, built from JSON by fromJson and read back through getters.
 * fromJson copies top-level keys into fields, mostly defaulting to an empty string. It turns
 * action_data entries into LogTextHolder label and detail pairs, and pulls tag and reference ids
 * out of an optional meta_data object. Only priority, sequence, retryCount, flagged and
 * mandateType have setters.
 */
package in.lantalor.weltelio.views.logs;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction implements Serializable {
    private String id;
    private String initiator;
    private String receiver;
    private String receiverName;
    private String type;
    private String amount;
    private String createdAt;
    private String category;
    private String location;
    private String billImage;
    private String billImageThumb;
    /**
     * fromJson takes this from the status key and uses 6 when the key is missing or cannot be read
     * as a number.
     */
    private int status;
    private String remarks;
    private String message;
    private String requestId;
    private String utilityType;
    private String initiatorName;
    private String transactionType;
    private String accountNumber;
    private String customerId;
    private String mode;
    private String mmid,initiatorAccountNumber, receiverAccountNumber;
    private String virtualAddress;
    private String source;
    private String merchantInvoiceId;
    private String merchantName,initiatorVpa, receiverVpa;
    /**
     * Nothing in this class assigns note, extra, label, footer, disputed or score, so objects
     * built by fromJson hold null, false and 0 for them.
     */
    private String note;
    private String extra;
    private String label;
    private String footer;
    private boolean disputed;
    private String tagName;
    private String taggedUser;
    private String initiatorBank, receiverBank;
    private String custRefId,indusTxnId,npciTxnId;
    private String operator;
    /**
     * fromJson reads this from the top level of the record, and only while meta_data carries
     * tag_name. It is "" when meta_data lacks tag_name and stays null when meta_data is missing.
     */
    private String msisdn;
    /**
     * Raw text of split_requests; stays null when the key is missing or JSON null.
     */
    private String splitRequests;
    private int priority;
    private int sequence;
    private int retryCount;
    private boolean flagged;
    private float score;
    private TransactionLogAdapter.TransactionViewHolder mandateType;
    /**
     * One LogTextHolder per action_data entry. It is null rather than empty when action_data is
     * missing.
     */
    private ArrayList<LogTextHolder> actionData;
    private String transactionId;

    public Transaction(){}

    /**
     * Parses a JSON string; malformed text throws JSONException. Almost every string field falls
     * back to "" when its key is missing, so callers get empty strings rather than null for those.
     * initiator_name falls back to " a user", leading space included. Fields not read here keep
     * their Java defaults.
     */
    public static Transaction fromJson(String data) throws JSONException {
        Transaction transaction = new Transaction();
        JSONObject jsonObject = new JSONObject(data);
        transaction.id = jsonObject.optString("id", "");
        transaction.amount = jsonObject.optString("amount", "");
        transaction.category = jsonObject.optString("category", "");
        transaction.initiator = jsonObject.optString("initiator", "");
        transaction.initiatorName = jsonObject.optString("initiator_name",  " a user");
        transaction.receiver = jsonObject.optString("receiver", "");
        transaction.location = jsonObject.optString("location", "");
        transaction.message = jsonObject.optString("message", "");
        transaction.billImage = jsonObject.optString("bill_image", "");
        transaction.receiverName = jsonObject.optString("receiver_name", "");
        transaction.remarks = jsonObject.optString("remarks", "");
        transaction.requestId = jsonObject.optString("request_id", "");
        transaction.status = jsonObject.optInt("status", 6);
        transaction.createdAt = jsonObject.optString("created_at", "");
        transaction.type = jsonObject.optString("type", "");
        transaction.utilityType = jsonObject.optString("utility_type", "");
        transaction.transactionType = jsonObject.optString("transaction_type", "");
        transaction.accountNumber = jsonObject.optString("account_number", "");
        transaction.mmid = jsonObject.optString("mmid", "");
        transaction.virtualAddress = jsonObject.optString("virtual_address", "");
        transaction.receiverVpa = jsonObject.optString("receiver_vpa","");
        transaction.initiatorVpa = jsonObject.optString("initiator_vpa","");
        transaction.billImageThumb = jsonObject.optString("bill_image_thumb","");
        transaction.customerId = jsonObject.optString("customer_id","");
        transaction.mode = jsonObject.optString("mode","");
        transaction.initiatorBank = jsonObject.optString("initiator_bank","");
        transaction.receiverBank = jsonObject.optString("receiver_bank","");
        transaction.operator = jsonObject.optString("operator","");
        transaction.source = jsonObject.optString("source","");
        transaction.merchantName = jsonObject.optString("merchant_name","");
        transaction.merchantInvoiceId = jsonObject.optString("merchant_invoice_id","");
        transaction.initiatorAccountNumber = jsonObject.optString("merchant_invoice_id","");
        transaction.transactionId = jsonObject.optString("transaction_id","");
        transaction.receiverAccountNumber = jsonObject.optString("receiver_account_number","");
        transaction.initiatorAccountNumber = jsonObject.optString("initiator_account_number","");
        // isNull is true both for a missing key and for JSON null, so getJSONArray runs only when
        // a value is present. A value that is not an array throws JSONException out of fromJson.
        if(!jsonObject.isNull("action_data")) {
            JSONArray actionDataJsonArray = jsonObject.getJSONArray("action_data");
            transaction.actionData = new ArrayList<>();
            for (int i = 0; i < actionDataJsonArray.length(); i++) {
                // Each element is re-parsed from its text into a separate object. Its title
                // becomes the label and its type the detail, each "" when missing.
                JSONObject actionDataObject = new JSONObject(actionDataJsonArray.getJSONObject(i).toString());
                LogTextHolder logTextHolder = new LogTextHolder();
                logTextHolder.setLabel(actionDataObject.optString("title", ""));
                logTextHolder.setDetail(actionDataObject.optString("type", ""));
                transaction.actionData.add(logTextHolder);
            }
        }
        if(!jsonObject.isNull("split_requests")) {
            // optString returns a value's text form, so an array or object here is stored as its
            // JSON string.
            transaction.splitRequests = jsonObject.optString("split_requests", "");
        }

        if(!jsonObject.isNull("meta_data")){
            // tag_name decides the tag group. With it, tagName and taggedUser come from meta_data
            // and msisdn comes from the top level; without it, all three are "".
            if(jsonObject.optJSONObject("meta_data")!=null && jsonObject.optJSONObject("meta_data").has("tag_name")){
                transaction.tagName = jsonObject.getJSONObject("meta_data").optString("tag_name", "");
                transaction.taggedUser = jsonObject.getJSONObject("meta_data").optString("tagged_user","");
                transaction.msisdn = jsonObject.optString("msisdn","");
            }
            else{
                transaction.taggedUser = "";
                transaction.tagName = "";
                transaction.msisdn="";
            }
            // A meta_data value that is not a JSON object makes optJSONObject return null. The
            // right side of each test is then skipped, because && short-circuits.
            if(jsonObject.optJSONObject("meta_data")!=null && jsonObject.optJSONObject("meta_data").has("custRefId")){
                transaction.custRefId = jsonObject.getJSONObject("meta_data").optString("custRefId", "");
            }
            else{
                transaction.custRefId = "";
            }
            // indusTxnId prefers meta_data.indusTxnId and falls back to upiTxnId. For example,
            // {"upiTxnId":"A"} gives "A", both keys together give the indusTxnId value, and
            // neither gives "".
            if(jsonObject.optJSONObject("meta_data")!=null && jsonObject.optJSONObject("meta_data").has("indusTxnId")){
                transaction.indusTxnId = jsonObject.getJSONObject("meta_data").optString("indusTxnId", "");
            }
            else if(jsonObject.optJSONObject("meta_data")!=null && jsonObject.optJSONObject("meta_data").has("upiTxnId")){
                transaction.indusTxnId = jsonObject.getJSONObject("meta_data").optString("upiTxnId", "");
            }
            else{
                transaction.indusTxnId = "";
            }
            // Key lookup is case-sensitive, so only the key npciTxnID, with a capital D, is read.
            if(jsonObject.optJSONObject("meta_data")!=null && jsonObject.optJSONObject("meta_data").has("npciTxnID")){
                transaction.npciTxnId = jsonObject.getJSONObject("meta_data").optString("npciTxnID", "");
            }
            else{
                transaction.npciTxnId = "";
            }
        }
        else{
            // Without meta_data the tag and reference fields become "", while msisdn is not
            // assigned and stays null.
            transaction.taggedUser = "";
            transaction.tagName = "";
            transaction.custRefId = "";
            transaction.indusTxnId = "";
            transaction.npciTxnId = "";
        }

        return transaction;
    }

    /**
     * Round-trips the object through its text so both overloads share one parser; the object
     * passed in is only read.
     */
    public static Transaction fromJson(JSONObject jsonObject) throws JSONException {
        return fromJson(jsonObject.toString());
    }

    public String getId() {
        return id;
    }

    public String getInitiator() {
        return initiator;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getCategory() {
        return category;
    }

    public String getLocation() {
        return location;
    }

    public String getBillImage() {
        return billImage;
    }

    public int getStatus() {
        return status;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getMessage() {
        return message;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUtilityType() {
        return utilityType;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    /**
     * Masks receiverAccountNumber, not accountNumber, through BankUtils.maskAccountNumber.
     */
    public String getMaskedAccountNumber() {
        return in.lantalor.weltelio.views.accounts.BankUtils.maskAccountNumber(receiverAccountNumber);
    }

    public String getMmid() {
        return mmid;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getBillImageThumb() {
        return billImageThumb;
    }

    public String getSource() {
        return source;
    }

    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getNote() {
        return note;
    }

    public String getExtra() {
        return extra;
    }

    public String getLabel() {
        return label;
    }

    public String getFooter() {
        return footer;
    }

    public boolean isDisputed() {
        return disputed;
    }

    public String getTagName() {
        return tagName;
    }

    public String getTaggedUser() {
        return taggedUser;
    }

    public String getInitiatorBank() {
        return initiatorBank;
    }

    public String getReceiverBank() {
        return receiverBank;
    }

    public String getInitiatorVpa() {
        return initiatorVpa;
    }

    public String getReceiverVpa() {
        return receiverVpa;
    }

    public String getCustRefId() {
        return custRefId;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * fromJson never fills priority, sequence, retryCount or flagged. They start at 0 or false and
     * change only through these setters.
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public TransactionLogAdapter.TransactionViewHolder getMandateType() {
        return mandateType;
    }

    public void setMandateType(TransactionLogAdapter.TransactionViewHolder mandateType) {
        this.mandateType = mandateType;
    }

    public float getScore() {
        return score;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getMode() {
        return mode;
    }

    public String getInitiatorAccountNumber() {
        return initiatorAccountNumber;
    }

    public String getReceiverAccountNumber() {
        return receiverAccountNumber;
    }

    public String getSplitRequests() {
        return splitRequests;
    }

    public ArrayList<LogTextHolder> getActionData() {
        return actionData;
    }
}
