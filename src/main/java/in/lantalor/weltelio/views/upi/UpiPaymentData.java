package in.lantalor.weltelio.views.upi;

import java.io.Serializable;

/**
 * The server's transaction (uuid, type) and the payee's UPI details for one payment.
 */
public class UpiPaymentData implements Serializable {
    public String transactionUuid, transactionType, virtualAddress, accountNumber, ifscCode, mmid;
}
