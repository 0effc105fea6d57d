package in.lantalor.weltelio.views.registration;

import in.lantalor.weltelio.db.BankModel;

import java.io.Serializable;

/**
 * What the registration steps have collected so far; RegistrationActivity keeps one and saves it
 * with its instance state.
 */
public class AccountRecord implements Serializable {
    public BankModel selectedBank = new BankModel();
    public boolean businessAccount, upiLinked, pinStatus, authVpaTxn, accountLinked, businessDone,
            eligibleForReferral, registrationComplete, upiRegistration, verifiedFlag;
    public String mobileNumber, otp, referralCode, registrationToken, name, email, referredBy,
            transactionId, transactionStatus, transactionRef, accountNumber, accountName,
            accountHolderName, ifscCode, validationCode, validationData = "", bankSymbol,
            virtualAddress, accountId, extraAccounts, customerId, storeName, location, city, pan,
            lastSelectedBank, transactionIdPrefix, vpaAccountId;

    public AccountRecord() {
    }
}
