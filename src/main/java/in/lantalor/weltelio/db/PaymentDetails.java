/*
 * Holds the details of one recharge or bill payment: recharge type, account number, operator,
 * circle, amount, a free-form params map and several identifier and status strings. getPayeeLabel
 * and getAmount look in the params map first and fall back to fixed values or fields. Many getters
 * are aliases that return an existing field under another name. For example, getBillName and
 * getCategory return transactionId and subscriberId.
 */
package in.lantalor.weltelio.db;

import android.text.TextUtils;

import in.lantalor.weltelio.views.utilities.Operator;
import in.lantalor.weltelio.views.utilities.OperatorCircle;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializing an instance also serializes the operator, the circle and every value in params, so
 * each of those objects must itself be serializable.
 */
public class PaymentDetails implements Serializable{
    private String rechargeType;
    private String accountNumber;
    private Operator operator;
    private String amount;
    private OperatorCircle circle;
    private HashMap<String, Object> params;
    private String transactionId;
    private String billerId;
    private String subscriberId;
    private String status;
    private String referenceId;
    private String description;

    /**
     * msisdn is checked before customer_id, so with both keys present the msisdn value wins. For
     * example, params {msisdn: 9876500000, customer_id: C1} yields 9876500000. A key present with
     * a null value returns null. A null or empty map, or neither key, gives Utility Payment. A
     * non-String value under either key throws ClassCastException.
     */
    public String getPayeeLabel(){
        if(params != null && !params.isEmpty()){
            if(params.containsKey("msisdn")){
                return (String) params.get("msisdn");
            } else if(params.containsKey("customer_id")){
                return (String) params.get("customer_id");
            }
        }
        return "Utility Payment";
    }

    public String getAmount(){
        // An "amount" in a non-empty params map takes precedence over the amount field.
        if(params != null && !params.isEmpty()){
            if(params.containsKey("amount")){
                return (String) params.get("amount");
            }
        }
        if(!TextUtils.isEmpty(amount)){
            return  amount;
        }
        return  "";
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getRechargeType() {
        return rechargeType;
    }

    public void setRechargeType(String rechargeType) {
        this.rechargeType = rechargeType;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public OperatorCircle getCircle() {
        return circle;
    }

    public void setCircle(OperatorCircle circle) {
        this.circle = circle;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }

    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getBillerId() {
        return billerId;
    }

    public void setBillerId(String billerId) {
        this.billerId = billerId;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /** The utility's name ("Electricity Bill", ...) is kept in transactionId. */
    public String getUtilityType() {
        return transactionId;
    }

    /**
     * getBillName and getBillType return the same transactionId value as getUtilityType.
     */
    public String getBillName() {
        return transactionId;
    }

    public String getBillType() {
        return transactionId;
    }

    /**
     * getType returns rechargeType, the same value as getRechargeType.
     */
    public String getType() {
        return rechargeType;
    }

    /**
     * Returns subscriberId. getSelectedFromPlans below likewise returns billerId, with no field of
     * its own.
     */
    public String getCategory() {
        return subscriberId;
    }

    public String getSelectedFromPlans() {
        return billerId;
    }

    /**
     * getRefcode and getRefCode both return referenceId.
     */
    public String getRefcode() {
        return referenceId;
    }

    public String getRefCode() {
        return referenceId;
    }

    public String getOperatorName() {
        // Yields an empty string rather than null when no operator is set.
        return operator == null ? "" : operator.getName();
    }

    /**
     * Returns accountNumber, not subscriberId.
     */
    public String getSubscriberNumber() {
        return accountNumber;
    }

    /**
     * Returns the description field.
     */
    public String getCreditAccount() {
        return description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
