package in.lantalor.weltelio.views.settings;

import java.io.Serializable;

/**
 * The user's daily and monthly transaction limits, in rupees, as text.
 */
public class TransactionLimit implements Serializable {

    private String dailyTransactionLimit;
    private String monthlyTransactionLimit;

    public TransactionLimit(String dailyTransactionLimit, String monthlyTransactionLimit) {
        this.dailyTransactionLimit = dailyTransactionLimit;
        this.monthlyTransactionLimit = monthlyTransactionLimit;
    }

    public String getDailyTransactionLimit() {
        return dailyTransactionLimit;
    }

    public String getMonthlyTransactionLimit() {
        return monthlyTransactionLimit;
    }
}
