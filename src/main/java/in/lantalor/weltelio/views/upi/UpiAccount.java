package in.lantalor.weltelio.views.upi;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * State of one UPI registration, filled step by step by the registration screens and the
 * launchers.
 */
public class UpiAccount implements Serializable {
    public String bankName, bankCode, bankSymbol, accountNumber, ifscCode, accountId, virtualAddress, mobileNo;
    public String smsGatewayNo, smsContent, smsEncKey;
    public String securityQuestion, securityQuestionId, securityAnswer, extraAccounts;
    public boolean pinStatus, authVpaTxn;
    public ArrayList<String> bankNames = new ArrayList<>(), bankCodes = new ArrayList<>();
    public ArrayList<String> questions = new ArrayList<>(), questionIds = new ArrayList<>();
}
