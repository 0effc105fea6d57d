package in.lantalor.weltelio.views.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's per-transaction, daily and monthly transaction limits, in rupees, as text.
 */
public class TransactionLimit implements Serializable {

    @SerializedName("daily_transaction_limit")
    private String dailyTransactionLimit;
    @SerializedName("monthly_transaction_limit")
    private String monthlyTransactionLimit;
    @SerializedName("per_transaction_limit")
    private String perTransactionLimit;

    public TransactionLimit(String dailyTransactionLimit, String monthlyTransactionLimit) {
        this.dailyTransactionLimit = dailyTransactionLimit;
        this.monthlyTransactionLimit = monthlyTransactionLimit;
    }

    public TransactionLimit(String dailyTransactionLimit, String monthlyTransactionLimit, String perTransactionLimit) {
        this(dailyTransactionLimit, monthlyTransactionLimit);
        this.perTransactionLimit = perTransactionLimit;
    }

    public String getDailyTransactionLimit() {
        return dailyTransactionLimit;
    }

    public String getMonthlyTransactionLimit() {
        return monthlyTransactionLimit;
    }

    public String getPerTransactionLimit() {
        return perTransactionLimit;
    }
}
