/*
 * Callback surface that the registration screen exposes to its helpers. OtpVerifier uses it to
 * show and hide progress, read and update the account record, reach the store, and receive the
 * auto-read code through setOtp. RegistrationHandler delivers the verification uuid through
 * setRegistrationToken. Because it extends Serializable, an implementation can be stored wherever
 * serializable values are required.
 */
package in.lantalor.weltelio.views.registration;

import android.os.Bundle;

import in.lantalor.weltelio.db.BankModel;

import java.io.Serializable;

public interface RegistrationSession extends Serializable {
    AccountRecord getAccountRecord();

    void setStep(int step);

    public void handleDeviceStatus(Bundle savedInstanceState);

    void setBankModel(BankModel bankModel);

    void setStoreDetails(AccountRecord user);

    /**
     * RegistrationHandler calls this with the uuid from OTP verification.
     */
    void setRegistrationToken(String number);

    void setAccountDetails(String field, String value);

    void setTransactionDetails(String item, String field, String value);

    void setProfileFieldFlag(String item, String field, String value, boolean enabled);

    void setMessageFlag(String msg, boolean progress);

    void setProgressShowing(boolean loading);

    /**
     * OtpVerifier calls verifyWithPin and saveRegistrationData on the returned object.
     */
    RegistrationFlow getStore();

    void setPageIndex(int index);

    void setCustomerDetails(AccountRecord update);

    void logEvent(String msg);

    void setAccountHolder(String name, String value);

    void setPair(String name, boolean enabled);

    void setEnabled(boolean enabled);

    void showOtpScreen();

    void setPanDetails(AccountRecord user);

    void showProgress(String msg);

    public void setFlagPreference(String name, boolean enabled);

    void setFlag(boolean flag);

    void resetRegistration();

    void setName(String fullname);

    void hideToolbar();

    /**
     * Receives the digits extracted from an incoming SMS, which can be an empty string.
     */
    void setOtp(String otp);

    void clearSession();

    void appendValidationData(String email);

    void hideProgress();

    void showTermsDialog(String msg);

    void saveAndSyncContacts();

    void onFinish2();

    void sendEmail();

    void proceedAfterProfile();

    void showBankSelection();

    public void onBusinessDetailsUpdated();

    void onBankAccountSaved();

    void onRegistrationDone();

    void showPinGenerationWalkthrough();
}
