/*
 * Callbacks through which LoanController drives the loan screen and reads the shared LoanSession;
 * LoanActivity implements it.
 */
package in.lantalor.weltelio.views.loan;

import android.os.Bundle;

import in.lantalor.weltelio.views.loan.models.LoanSession;

import java.io.Serializable;

import org.json.JSONObject;

public interface LoanView extends Serializable{
    public void setAmountText(String amount);
    public void showProgress(String message);
    public void hideProgress();
    public void showKycStepOne();
    public void showNextStep();
    /**
     * isPayback chooses repaying over applying through the same steps.
     */
    public void submitLoan(boolean isPayback);
    public void showKycStepTwo();
    public void showMpin(boolean isPayback);
    /**
     * pin is empty when no PIN step ran.
     */
    public void submitRequest(String pin, String cardToken, boolean isPayback);
    public void showLoanResult(Bundle details);
    public void confirmExit();
    public LoanSession getSession();
    public void sendEvent(String eventName, JSONObject userParams);

}
