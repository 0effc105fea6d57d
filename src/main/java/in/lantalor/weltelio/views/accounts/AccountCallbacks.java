/*
 * Declares the callbacks that account screens use to ask their host to add, select, rename, remove
 * or change the primary bank account, link a VPA with or without an MPIN, set UPI and MPIN status,
 * request a balance, show or hide progress and messages, and send analytics events.
 */
package in.lantalor.weltelio.views.accounts;

import in.lantalor.weltelio.db.BankModel;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Extending Serializable means any field an implementation holds must also be serializable for
 * Java serialization of it to succeed.
 */
public interface AccountCallbacks extends Serializable{

    public void addBank(BankModel model);

    public void showAddAccount();

    public void closeAccounts();

    public void selectBank(String bankName, String bankSymbol);

    public void changePrimaryAccount(BankAccount account, String oldPrimaryBank);

    public void removeBank(String bankId);

    public void showProgress(String message);

    public void renameAccount(String bankId, String newName);

    /**
     * Counterpart of showProgress.
     */
    public void hideProgress();

    public void showMessage(String message, String status);

    public void requestBalance(BankAccount defaultAccount);

    public void reportBankError(BankModel bankModel, String symbol);

    public void openAccount(BankAccount selectedAccount);

    public void updateMpinStatus(String vpaId, boolean upiMpinStatus);


    public void linkVpa(String vpaName, String number, BankAccount bankAccount);

    /**
     * Same inputs as linkVpa plus the MPIN.
     */
    public void linkVpaWithMpin(String vpaName, String number, BankAccount bankAccount,String mpin);

    public void setUpiEnabled(String bankId, boolean isEnabled);

    public void sendEvent(JSONObject weProps,String eventName);
}
