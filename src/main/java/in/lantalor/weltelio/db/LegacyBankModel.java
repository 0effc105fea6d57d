/*
 * Holds bank and per-account fields as a plain Java-serializable bean. It declares no constructor,
 * so values arrive only through setters. getDisplayAccountNumber and getField2 return
 * accountDetail and accountExtra under different names, so each getter pairs with setAccountDetail
 * or setAccountExtra rather than a like-named setter.
 */
package in.lantalor.weltelio.db;

import java.io.Serializable;

/*
 * Legacy bank model. Do not use it in new code.
 * */
@Deprecated
public class LegacyBankModel implements Serializable {
    private String id;

    private String name;

    private String bankSymbol;

    private String mmidPrefix;

    private String ifscPrefix;

    private String defaultIfsc;

    /**
     * Zero until setMpinDigits is called; partner, enabled and vpaAvailable likewise start false.
     */
    private int mpinDigits;


    private String logo;

    private boolean partner;

    private boolean enabled;

    private String storedString;

    private String mmid;

    /**
     * Backs getDisplayAccountNumber.
     */
    private String accountDetail;

    /**
     * Backs getField2.
     */
    private String accountExtra;

    private String gcmRegId;

    private String bankName;

    private boolean vpaAvailable;


    public void setId(String id) {
        this.id = id;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBankSymbol() {
        return bankSymbol;
    }

    public void setBankSymbol(String bankSymbol) {
        this.bankSymbol = bankSymbol;
    }

    public String getMmidPrefix() {
        return mmidPrefix;
    }

    public void setMmidPrefix(String mmidPrefix) {
        this.mmidPrefix = mmidPrefix;
    }

    public void setIfscPrefix(String ifscPrefix) {
        this.ifscPrefix = ifscPrefix;
    }

    public void setDefaultIfsc(String defaultIfsc) {
        this.defaultIfsc = defaultIfsc;
    }

    public void setMpinDigits(int mpinDigits) {
        this.mpinDigits = mpinDigits;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setPartner(boolean partner) {
        this.partner = partner;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setStoredString(String storedString) {
        this.storedString = storedString;
    }

    public void setMmid(String mmid) {
        this.mmid = mmid;
    }

    public void setAccountDetail(String accountDetail) {
        this.accountDetail = accountDetail;
    }

    /** The account holder detail shown instead of the account number for banks that want it. */
    public String getDisplayAccountNumber() {
        // Null if setAccountDetail was never called.
        return accountDetail;
    }

    /** The account extra: the registered mobile number. */
    public String getField2() {
        // Null if setAccountExtra was never called.
        return accountExtra;
    }

    public void setAccountExtra(String accountExtra) {
        this.accountExtra = accountExtra;
    }

    public void setGcmRegId(String gcmRegId) {
        this.gcmRegId = gcmRegId;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setVpaAvailable(boolean vpaAvailable) {
        this.vpaAvailable = vpaAvailable;
    }
}
