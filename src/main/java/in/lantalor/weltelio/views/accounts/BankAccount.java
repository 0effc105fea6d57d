/*
 * Holds one bank account as mapped by Gson from the JSON keys named in its SerializedName
 * annotations, with accessors read by the account adapters and AccountTracker. Because it
 * implements Serializable, the TransactionLimit field must also be serializable for Java
 * serialization of an account to succeed.
 */
package in.lantalor.weltelio.views.accounts;

import com.google.gson.annotations.SerializedName;

import in.lantalor.weltelio.views.settings.TransactionLimit;

import java.io.Serializable;

public class BankAccount implements Serializable {

    @SerializedName("bank_name")
    private String bankName;

    @SerializedName("bank_symbol")
    private String bankSymbol;

    /**
     * The JSON key id lands here, and both getBankId and getAccountId return it.
     */
    @SerializedName("id")
    private String bankId;

    @SerializedName("bank_reg_name")
    private String bankRegName;

    @SerializedName("status")
    private String status;

    /**
     * May be null or empty. hasAccountNumber checks both cases, and the adapters fall back to the
     * MMID when it is empty.
     */
    @SerializedName("account_number")
    private String accountNumber;

    @SerializedName("ifsc_code")
    private String ifscCode;

    @SerializedName("mmid")
    private String mmid;

    /**
     * The boolean fields default to false when their key is absent from the JSON.
     */
    @SerializedName("primary")
    private boolean primary;

    @SerializedName(value = "mpin_digits")
    private String mpinDigits;

    @SerializedName(value = "partner")
    private boolean partner;

    /**
     * Both user-defined limits are kept as strings, as received, not parsed to numbers.
     */
    @SerializedName(value = "user_defined_daily_limit")
    private String userDefinedDailyLimit;

    @SerializedName(value = "user_defined_monthly_limit")
    private String userDefinedMonthlyLimit;

    @SerializedName(value = "limits")
    private TransactionLimit limits;

    /**
     * AccountTracker reports this flag as upi_enabled and primary_bank_type_upi.
     */
    @SerializedName(value = "vpa_available")
    private boolean vpaAvailable;

    @SerializedName(value = "virtual_address")
    private String virtualAddress;

    @SerializedName(value = "vpa_account_id")
    private String vpaAccountId;

    @SerializedName(value = "bank_user_id")
    private String bankUserId;

    /**
     * bankRegName, bankUserId and upiMpinStatus have getters but no setters in this class.
     */
    @SerializedName(value = "upi_mpin_status")
    private boolean upiMpinStatus;

    @SerializedName(value = "cb_account")
    private boolean cbAccount;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getIfscCode() {
        return ifscCode;
    }

    public void setIfscCode(String ifscCode) {
        this.ifscCode = ifscCode;
    }

    public String getMmid() {
        return mmid;
    }

    public void setMmid(String mmid) {
        this.mmid = mmid;
    }

    /**
     * True only for a non-null, non-empty number; a string of spaces still counts as present.
     */
    public boolean hasAccountNumber() {
        return accountNumber != null && accountNumber.length() > 0;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankSymbol() {
        return bankSymbol;
    }

    public void setBankSymbol(String bankSymbol) {
        this.bankSymbol = bankSymbol;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    /**
     * Returns the same value as getBankId, since no separate account id field exists.
     */
    public String getAccountId() {
        return bankId;
    }

    /** EncryptionRouter keys an account's MPIN by its bank symbol. */
    public String getEncryptionKey() {
        return bankSymbol;
    }

    public String getBankRegName() {
        return bankRegName;
    }

    public String getMpinDigits() {
        return mpinDigits;
    }

    public void setMpinDigits(String mpinDigits) {
        this.mpinDigits = mpinDigits;
    }

    public boolean isPartner() {
        return partner;
    }

    public void setPartner(boolean partner) {
        this.partner = partner;
    }

    public String getUserDefinedDailyLimit() {
        return userDefinedDailyLimit;
    }

    public void setUserDefinedDailyLimit(String userDefinedDailyLimit) {
        this.userDefinedDailyLimit = userDefinedDailyLimit;
    }

    public String getUserDefinedMonthlyLimit() {
        return userDefinedMonthlyLimit;
    }

    public void setUserDefinedMonthlyLimit(String userDefinedMonthlyLimit) {
        this.userDefinedMonthlyLimit = userDefinedMonthlyLimit;
    }

    public TransactionLimit getLimits() {
        return limits;
    }

    public void setLimits(TransactionLimit limits) {
        this.limits = limits;
    }

    public boolean isVpaAvailable() {
        return vpaAvailable;
    }

    public void setVpaAvailable(boolean vpaAvailable) {
        this.vpaAvailable = vpaAvailable;
    }

    public String getVirtualAddress() {
        return virtualAddress;
    }

    public void setVirtualAddress(String virtualAddress) {
        this.virtualAddress = virtualAddress;
    }

    public String getVpaAccountId() {
        return vpaAccountId;
    }

    public void setVpaAccountId(String vpaAccountId) {
        this.vpaAccountId = vpaAccountId;
    }

    public String getBankUserId() {
        return bankUserId;
    }

    public boolean isUpiMpinStatus() {
        return upiMpinStatus;
    }

    public boolean isCbAccount() {
        return cbAccount;
    }

    public void setCbAccount(boolean cbAccount) {
        this.cbAccount = cbAccount;
    }
}
