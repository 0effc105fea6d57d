/*
 * Represents a payment counterparty in one of several roles: a phone-book contact, one of the
 * user's own accounts, a saved payee, a payee entered by VPA, or a static-QR merchant. The is...
 * predicates decide the role from which fields are set, chiefly ownAccountUuid, accountNumber,
 * mmid and upiAddress. Identity for equals and hashCode rests on the sanitized phone number, while
 * natural ordering is by name ignoring case. Several getters are second names for the same field,
 * so writing through one setter changes what its alias returns.
 */
package in.lantalor.weltelio.db;

import java.io.Serializable;

public class ContactModel implements Serializable, Comparable{

    private long id;
    private long androidId;
    private String name;
    private String phoneNumber;
    private String mmid;
    /**
     * The key for equals and hashCode; ContactStore also matches on this column when it looks up
     * or deletes by phone.
     */
    private String sanitizedPhoneNumber;

    /**
     * Filled only by the seven-argument constructor, setBankRegisteredName or
     * setUserDefinedMonthlyLimit.
     */
    private String bankRegisteredName;

    // Extra fields
    private String upiAddress;

    /**
     * Holds either an account uuid or a VPA. Any value containing "@" makes the contact a direct
     * VPA rather than an own account.
     */
    private String ownAccountUuid;
    private String accountNumber;
    private String ownBankIfsc;
    private String ownAccountNickname;
    private String ownBankName;

    /**
     * ContactStore persists only androidId, name, bankRegisteredName, phoneNumber,
     * sanitizedPhoneNumber and mmid, so flags such as favourite and verified are not saved by it.
     */
    private boolean favourite;
    private boolean verified;

    private String ownPhoneNumber;
    private String virtualAddress;

    /**
     * The Comparable is raw, so an argument that is not a ContactModel throws ClassCastException
     * at the cast. Sorting takes compareByName's result, ignoring case and treating a missing name
     * as equal to anything.
     */
    @Override
    public int compareTo(Object another) {
        return compareByName((ContactModel) another);
    }

    public ContactModel() {}

    public ContactModel(long id, long androidId, String name, String bankRegisteredName, String phoneNumber, String mmid, String sanitizedPhoneNumber) {
        this.id = id;
        this.androidId = androidId;
        this.phoneNumber = phoneNumber;
        this.mmid = mmid;
        this.name = name;
        this.bankRegisteredName = bankRegisteredName;
        this.sanitizedPhoneNumber = sanitizedPhoneNumber;
    }

    /**
     * Leaves bankRegisteredName null; ContactStore.insertContact builds its return value with this
     * form.
     */
    public ContactModel(long id, long androidId, String name, String phoneNumber, String mmid, String sanitizedPhoneNumber) {
        this.id = id;
        this.androidId = androidId;
        this.phoneNumber = phoneNumber;
        this.mmid = mmid;
        this.name = name;
        this.sanitizedPhoneNumber = sanitizedPhoneNumber;
    }

    /**
     * The account number is stored in name, not accountNumber. The result therefore has a null
     * accountNumber, and isSavedPayee returns false for it unless an mmid is set later.
     */
    public static ContactModel of(String nickname, String accountNumber) {
        ContactModel model = new ContactModel();
        model.setOwnAccountNickname(nickname);
        model.setName(accountNumber);
        return model;
    }

    /** A contact known only by its Weltelio uuid and name, as a near-me requester arrives. */
    public static ContactModel createContact(String uuid, String name) {
        ContactModel model = new ContactModel();
        model.setOwnAccountUuid(uuid);
        model.setName(name);
        return model;
    }

    /**
     * Two contacts are equal only when both have the same sanitized phone number. A contact with a
     * null number equals nothing but itself. The cast throws for objects of any other type.
     * hashCode follows the sanitized phone number.
     */
    public boolean equals(Object object){
        if(object == this) return true;
        ContactModel model = (ContactModel)object;
        if(sanitizedPhoneNumber == null) return false;
         return sanitizedPhoneNumber.equals(model.sanitizedPhoneNumber);
    }

    @Override
    public int hashCode() {
        return sanitizedPhoneNumber == null ? 0 : sanitizedPhoneNumber.hashCode();
    }

    /**
     * Returns 0 when either name is missing, so unnamed contacts stay wherever the sort puts them.
     */
    public int compareByName(ContactModel contactModel) {
        if(this.name != null && contactModel != null && contactModel.name != null)
            return this.name.compareToIgnoreCase(contactModel.name);
        else
            return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAndroidId() {
        return androidId;
    }

    public void setAndroidId(long androidId) {
        this.androidId = androidId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMmid() {
        return mmid;
    }

    public void setMmid(String mmid) {
        this.mmid = mmid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSanitizedPhoneNumber() {
        return sanitizedPhoneNumber;
    }

    public void setSanitizedPhoneNumber(String sanitizedPhoneNumber) {
        this.sanitizedPhoneNumber = sanitizedPhoneNumber;
    }

    public String getOwnBankName() {
        return ownBankName;
    }

    public void setOwnBankName(String ownBankName) {
        this.ownBankName = ownBankName;
    }

    public String getOwnBankIfsc() {
        return ownBankIfsc;
    }

    public void setOwnBankIfsc(String ownBankIfsc) {
        this.ownBankIfsc = ownBankIfsc;
    }

    public String getOwnAccountNickname() {
        return ownAccountNickname;
    }

    public void setOwnAccountNickname(String ownAccountNickname) {
        this.ownAccountNickname = ownAccountNickname;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public String getVirtualAddress() {
        return virtualAddress;
    }

    public void setVirtualAddress(String virtualAddress) {
        this.virtualAddress = virtualAddress;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getBankRegisteredName() {
        return bankRegisteredName;
    }

    public void setBankRegisteredName(String bankRegisteredName) {
        this.bankRegisteredName = bankRegisteredName;
    }

    public String getUpiAddress() {
        return upiAddress;
    }

    public void setUpiAddress(String upiAddress) {
        this.upiAddress = upiAddress;
    }

    /**
     * Alias of getPhoneNumber; there is no separate MSISDN field.
     */
    public String getMsisdn() {
        return phoneNumber;
    }

    /**
     * Alias of getOwnAccountUuid, so for a direct VPA this returns the VPA itself.
     */
    public String getUuid() {
        return ownAccountUuid;
    }

    /**
     * Alias of getOwnBankIfsc; getBankName below likewise returns the ownBankName field.
     */
    public String getIfscCode() {
        return ownBankIfsc;
    }

    public String getBankName() {
        return ownBankName;
    }

    /** One of the user's own accounts: it carries the account's uuid. */
    public boolean isOwnAccount() {
        // Example: an ownAccountUuid of "name@handle" makes isDirectVpa true and this false, while
        // a value without "@" makes this true. So isOwnAccount and isDirectVpa are never both
        // true.
        return ownAccountUuid != null && !isDirectVpa();
    }

    /**
     * Gives the same result as isOwnAccount; isOtherBankAccount likewise mirrors isSavedPayee.
     */
    public boolean isSameBankAccount() {
        return isOwnAccount();
    }

    /** A saved payee: an account number (or MMID) that is not one of the user's own. */
    public boolean isSavedPayee() {
        // Requires ownAccountUuid to be null, so own accounts and direct VPAs never count. An
        // empty mmid does not qualify: a null accountNumber with mmid "" gives false. Any non-null
        // accountNumber, even an empty one, gives true.
        return ownAccountUuid == null && (accountNumber != null || (mmid != null && !mmid.isEmpty()));
    }

    public boolean isOtherBankAccount() {
        return isSavedPayee();
    }

    /** A payee entered by VPA: the VPA is kept in ownAccountUuid, as the VPA pickers store it. */
    public boolean isDirectVpa() {
        return ownAccountUuid != null && ownAccountUuid.contains("@");
    }

    /** A merchant read from a static QR code carries its UPI address. */
    public boolean isStaticQr() {
        // Looks only at upiAddress, so a contact can be a static-QR merchant and also satisfy
        // isSavedPayee or isOwnAccount.
        return upiAddress != null;
    }

    /** The bank's (masked) name for the payee. */
    public void setUserDefinedMonthlyLimit(String maskName) {
        // Writes the same field as setBankRegisteredName, so whichever of the two is called later
        // wins.
        setBankRegisteredName(maskName);
    }

    public String getOwnAccountUuid() {
        return ownAccountUuid;
    }

    public void setOwnAccountUuid(String ownAccountUuid) {
        this.ownAccountUuid = ownAccountUuid;
    }

    /**
     * Like favourite, this has no column in the contacts table.
     */
    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getOwnPhoneNumber() {
        return ownPhoneNumber;
    }

    public void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
