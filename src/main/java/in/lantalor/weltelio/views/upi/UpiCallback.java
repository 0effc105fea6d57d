/*
 * Callbacks that the hosting screen implements so UpiActivityLauncher can return server replies;
 * that launcher casts its context to this type and calls handleResultIntent and handleResponse.
 */
package in.lantalor.weltelio.views.upi;

import android.content.Intent;

import java.io.Serializable;

public interface UpiCallback extends Serializable {
    public UpiAccount getRegistrationInfo();
    /**
     * Receives the device-status Intent, whose extras are an empty bundle when the reply could not
     * be split into twenty fields.
     */
    public void handleResultIntent(Intent result);
    public void handleResponse(String result);
    public void showMessage(String title, String message);
    public void showAlert(String title, String message, String type);
    public void showConfirmDialog(String title, String message, String type, boolean fromResultIntent);
    public void setLoading(boolean loading);
    public void setProgressVisible(boolean visible, String text);
    public void notifyUser(String title, String message);
    public void notifyUserWithCode(String title, String message, String code);
    public void setButtonEnabled(boolean enabled, String bankName);
    public void clearForm();
    public void reset();
}
