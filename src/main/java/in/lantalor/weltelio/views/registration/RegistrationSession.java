package in.lantalor.weltelio.views.registration;

import android.os.Bundle;

import in.lantalor.weltelio.db.BankModel;

import java.io.Serializable;

public interface RegistrationSession extends Serializable {
    AccountRecord getUser();

    void setStep(int step);

    public void restoreState(Bundle savedInstanceState);

    void setBankModel(BankModel bankModel);

    void setUser(AccountRecord user);

    void setMobileNumber(String number);

    void setPair(String field, String value);

    void setProfileField(String item, String field, String value);

    void setProfileFieldFlag(String item, String field, String value, boolean enabled);

    void setMessageFlag(String msg, boolean progress);

    void setLoading(boolean loading);

    RegistrationFlow getStore();

    void setPageIndex(int index);

    void saveProfile(AccountRecord update);

    void setStatus(String msg);

    void setPreference(String name, String value);

    void setNamedFlag(String name, boolean enabled);

    void setEnabled(boolean enabled);

    void resetState();

    void saveUser(AccountRecord user);

    void showMessage(String msg);

    public void setFlagPreference(String name, boolean enabled);

    void setFlag(boolean flag);

    void onBack();

    void setName(String fullname);

    void logout();

    void setOtp(String otp);

    void clearSession();

    void setEmail(String email);

    void hideLoading();

    void showError(String msg);

    void onVerified();

    void onRetry();

    void startFlow();

    void resumeFlow();

    void pauseFlow();

    public void stopFlow();

    void destroyFlow();

    void completeFlow();
}
