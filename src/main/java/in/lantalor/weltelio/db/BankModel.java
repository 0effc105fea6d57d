/*
 * Carries one bank's reference data (symbol, MMID and IFSC prefixes, PIN length, UPI flag, logo,
 * UPI code) plus an optional account number and IFSC code. The annotations map snake_case JSON
 * keys onto fields for Gson, which works through the no-argument constructor. The six-argument
 * constructor builds the same object in code and leaves every other field at null, false or zero.
 * Being Serializable, whole instances can be written out as Java objects.
 */
package in.lantalor.weltelio.db;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BankModel implements Serializable {

    @SerializedName("bank_symbol")
    private String bankSymbol;
    @SerializedName("mmid_prefix")
    private String mmidPrefix;
    @SerializedName("ifsc_prefix")
    private String ifscPrefix;
    /**
     * Stays 0 when the JSON has no mpin_digits key, because Gson leaves a missing primitive at its
     * default.
     */
    @SerializedName("mpin_digits")
    private int mpinDigits;

    private String name;
    @SerializedName("address")
    private String address;
    @SerializedName("id")
    private String id;
    /**
     * A bank-wide IFSC, kept apart from ifscPrefix and from the account-level ifscCode that
     * getIFSCCode returns.
     */
    @SerializedName("default_ifsc")
    private String default_ifsc;
    @SerializedName("upi_enabled")
    private boolean upiEnabled;
    @SerializedName("logo")
    private String logo;
    @SerializedName("upi_code")
    private String upiBankCode;

    private String accountNumber;
    @SerializedName("ifsc_code")
    private String ifscCode;

    /**
     * Set by the six-argument constructor, by setPartner, or by a "partner" key in the JSON.
     */
    private boolean partner;

    /**
     * Parameter order puts ifscPrefix before mmidPrefix, the reverse of the field order above.
     * Swapping the two strings at a call site still compiles, but stores each prefix in the other
     * field.
     */
    public BankModel(String bankSymbol,String ifscPrefix, String mmidPrefix,
                     int mpinDigits, String name,boolean partner){
        this.name = name;
        this.partner = partner;
        this.bankSymbol = bankSymbol;
        this.mmidPrefix = mmidPrefix;
        this.ifscPrefix = ifscPrefix;
        this.mpinDigits = mpinDigits;
    }
    public BankModel(){}

    public String getBankSymbol() {
        return bankSymbol;
    }

    public void setBankSymbol(String bankSymbol) {
        this.bankSymbol = bankSymbol;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPartner() {
        return partner;
    }

    public void setPartner(boolean partner) {
        this.partner = partner;
    }

    public int getMpinDigits() {
        return mpinDigits;
    }

    public void setMpinDigits(int mpinDigits) {
        this.mpinDigits = mpinDigits;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    /**
     * Returns the ifsc_code value, not default_ifsc or ifscPrefix; all three are kept
     * independently, and nothing here derives one from another.
     */
    public String getIFSCCode() {
        return ifscCode;
    }

    public void setIFSCCode(String ifscCode) {
        this.ifscCode = ifscCode;
    }

    public String getMmidPrefix() {
        return mmidPrefix;
    }

    public void setMmidPrefix(String mmidPrefix) {
        this.mmidPrefix = mmidPrefix;
    }

    public String getIfscPrefix() {
        return ifscPrefix;
    }

    public void setIfscPrefix(String ifscPrefix) {
        this.ifscPrefix = ifscPrefix;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDefault_ifsc() {
        return default_ifsc;
    }

    public void setDefault_ifsc(String default_ifsc) {
        this.default_ifsc = default_ifsc;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public boolean isUpiEnabled() {
        return upiEnabled;
    }

    public void setUpiEnabled(boolean upiEnabled) {
        this.upiEnabled = upiEnabled;
    }

    public String getUpiBankCode() {
        return upiBankCode;
    }

    public void setUpiBankCode(String upiBankCode) {
        this.upiBankCode = upiBankCode;
    }
}
