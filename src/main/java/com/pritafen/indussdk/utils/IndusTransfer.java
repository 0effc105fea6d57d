package com.pritafen.indussdk.utils;

public class IndusTransfer {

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

    public void setTerminalId(String terminalCode) {
        this.terminalId = terminalCode;
    }


    public String getPayerId() {
        return payerId;
    }

    public void setTxnRef(String txnId) {
        this.txnRef = txnId;
    }


    String payerId;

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


}
