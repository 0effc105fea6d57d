/*
 * Mutable holder for two groups of String values. One group is an outgoing transfer request
 * (merchant, terminal, payer and payee IDs, amount, currency, remark, callback URL and signature).
 * The other, in the private block near the end, is a pending collect request. Each setter stores
 * its argument as given and each getter returns it, or null if unset; nothing is validated or
 * converted. Unlike Account2, this class is not Serializable.
 */
package com.pritafen.indussdk.utils;

public class IndusTransfer {

    /**
     * The transfer fields are package-private, so same-package code can set them without the
     * setters. The collect-request fields further down are private and can only be reached through
     * their accessors.
     */
    String merchantCode;
    String txnRef;
    String terminalId;
    String payeeId;
    String remark;
    String signature;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    String customerId;


    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    String requestId;


    public String getPayeeId() {
        return payeeId;
    }

    public void setPayeeId(String payeeId) {
        this.payeeId = payeeId;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getTxnRef() {
        return txnRef;
    }

    /**
     * The parameter is named terminalCode, but the value is written to terminalId.
     */
    public void setTerminalId(String terminalCode) {
        this.terminalId = terminalCode;
    }


    public String getPayerId() {
        return payerId;
    }

    /**
     * The parameter is named txnId, but the value goes to txnRef. getTxnId reads a separate
     * collect-request field that this setter never touches.
     */
    public void setTxnRef(String txnId) {
        this.txnRef = txnId;
    }


    String payerId;

    /**
     * amountText is kept as entered, and currencyCode is stored separately. Nothing here checks
     * that the amount parses or that the two belong together.
     */
    public String getAmountText() {
        return amountText;
    }

    public void setPayerId(String payerId) {
        this.payerId = payerId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    String amountText;
    String currencyCode;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    String callbackUrl;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    // A pending collect request as the inbox lists it.
    private String upiTrnRefNo, reqDate, txnId, txnType, txnNote, expDays, expDate, txnAmount, payeeVa, payeeName;

    /**
     * upiTrnRefNo, txnId and the transfer field txnRef are three distinct values. Filling one for
     * a collect request leaves the others null.
     */
    public String getUpiTrnRefNo() { return upiTrnRefNo; }
    public void setUpiTrnRefNo(String upiTrnRefNo) { this.upiTrnRefNo = upiTrnRefNo; }
    public String getReqDate() { return reqDate; }
    public void setReqDate(String reqDate) { this.reqDate = reqDate; }
    public String getTxnId() { return txnId; }
    public void setTxnId(String txnId) { this.txnId = txnId; }
    public String getTxnType() { return txnType; }
    public void setTxnType(String txnType) { this.txnType = txnType; }
    public String getTxnNote() { return txnNote; }
    public void setTxnNote(String txnNote) { this.txnNote = txnNote; }
    /**
     * expDays and expDate are stored independently; setting expDays does not compute expDate.
     */
    public String getExpDays() { return expDays; }
    public void setExpDays(String expDays) { this.expDays = expDays; }
    public String getExpDate() { return expDate; }
    public String getTxnAmount() { return txnAmount; }
    public void setTxnAmount(String txnAmount) { this.txnAmount = txnAmount; }
    public String getPayeeVa() { return payeeVa; }
    public void setPayeeVa(String payeeVa) { this.payeeVa = payeeVa; }
    public String getPayeeName() { return payeeName; }
    public void setPayeeName(String payeeName) { this.payeeName = payeeName; }
}
