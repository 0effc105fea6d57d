/*
 * Holds the loan details in use plus a list of detail items and loading and done flags, with
 * setters storing references as given. PinEntryFragment reads and updates the account through
 * getDetails in onCreateView, so details must be set before that fragment's view is created.
 */
package in.lantalor.weltelio.views.loan.models;

import java.util.ArrayList;

public class LoanSession {
    private LoanDetails details;
    private boolean loading;
    private boolean done;
    private ArrayList<LoanDetails> items;

    public LoanDetails getDetails () {
        return details;
    }

    public void setDetails (LoanDetails details) {
        this.details = details;
    }

    public void setLoading (boolean l) {
        this.loading = l;
    }

    public boolean isDone () {
        return done;
    }

    public void setDone (boolean done) {
        this.done = done;
    }

    public ArrayList<LoanDetails> getItems () {
        return items;
    }

    public void setItems (ArrayList<LoanDetails> items) {
        this.items = items;
    }
}
