/*
 * Plain data holder for one loan step: text, status fields, counters, flags and the bank account
 * chosen for it. Each field is read and written only through its getter and setter, with no
 * checks, so ints start at 0, booleans at false and objects at null until set. PinEntryFragment
 * reads the account through getBankAccount, writes it through setAccount, and adds count, retries,
 * limit and timeout together to build the payback amount.
 */
package in.lantalor.weltelio.views.loan.models;

import in.lantalor.weltelio.views.accounts.BankAccount;

public class LoanDetails {
    private String caption;
    private String message;
    private String reference;
    private String bankType;
    private String city;
    private String status;
    private String token;
    /**
     * Limit, count, retries and timeout are summed by PinEntryFragment, and the sum is shown after
     * a rupee sign.
     */
    private int limit;
    private int step;
    private int count;
    private int retries;
    private int rank;
    private int timeout;
    private float ratio;
    private boolean visible;
    private boolean valid;
    private boolean locked;
    private boolean pending;
    private boolean blocked;
    private int errorCode;
    private int attempts;
    /**
     * Package-private, unlike the other fields; null means no account is chosen yet, which makes
     * PinEntryFragment fall back to the spinner or the default account.
     */
    BankAccount account;
    private LoanText text;

    public LoanText getText() {
        return text;
    }

    public void setText(LoanText text) {
        this.text = text;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getBankType() {
        return bankType;
    }

    public void setBankType(String bankType) {
        this.bankType = bankType;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The getter and setter names differ (getBankAccount and setAccount), but both act on the
     * account field.
     */
    public BankAccount getBankAccount() {
        return account;
    }

    /**
     * Stores the reference as given; PinEntryFragment calls this just before submitting, so later
     * readers see the account that was used.
     */
    public void setAccount(BankAccount account) {
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }
}
