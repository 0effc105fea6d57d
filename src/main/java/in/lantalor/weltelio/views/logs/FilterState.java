/*
 * Holds one set of choices for the transaction-log filter: a date option (all time, this month,
 * last month, or a picked month and year), three status flags, the chosen bank ids and names, and
 * a mode number. getInstance creates the shared instance lazily, and setInstance replaces it
 * wholesale. LogsFilterFragment edits a clone of that instance and publishes the clone when Apply
 * is pressed.
 */
package in.lantalor.weltelio.views.logs;

import java.util.List;

/*
This class is used for storing the state of the filter UI. Is a singleton class.
 */
public class FilterState implements Cloneable{
    /**
     * The published filter. It is null until the first getInstance call and afterwards holds
     * whatever setInstance last received; if that was null, the next getInstance builds a new
     * blank one.
     */
    private static FilterState instance;
    private boolean allTime;
    private boolean thisMonth;
    private boolean lastMonth;
    private boolean monthSelected;
    private boolean success,pending,failed;
    /**
     * selectedMonth is zero-based, because the fragment indexes DateFormatSymbols.getMonths() with
     * it. Both values matter only while monthSelected is true.
     */
    private int selectedMonth,selectedYear;
    /**
     * null means no bank restriction. Before showing the bank list, the fragment replaces null
     * with every active account's id.
     */
    private List<String> bankIds;
    private List<String> bankNames;
    /**
     * The logs filter screen sets 0 when nothing narrows the results and 1 when any date, status
     * or bank choice does.
     */
    private int filterMode;

    public static FilterState getInstance(){
        if(instance == null){
            instance = new FilterState();
        }
        return instance;
    }

    public static void setInstance(FilterState instance) {
        FilterState.instance = instance;
    }

    /**
     * Object.clone makes a shallow copy and cannot throw here, because the class implements
     * Cloneable. The copy shares the same bankIds and bankNames list objects, so editing those
     * lists through either copy changes both.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean isAllTime() {
        return allTime;
    }

    public void setAllTime(boolean allTime) {
        this.allTime = allTime;
    }

    public boolean isThisMonth() {
        return thisMonth;
    }

    public void setThisMonth(boolean thisMonth) {
        this.thisMonth = thisMonth;
    }

    public boolean isLastMonth() {
        return lastMonth;
    }

    public void setLastMonth(boolean lastMonth) {
        this.lastMonth = lastMonth;
    }

    public boolean isMonthSelected() {
        return monthSelected;
    }

    public void setMonthSelected(boolean monthSelected) {
        this.monthSelected = monthSelected;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public int getSelectedMonth() {
        return selectedMonth;
    }

    public void setSelectedMonth(int selectedMonth) {
        this.selectedMonth = selectedMonth;
    }

    public int getSelectedYear() {
        return selectedYear;
    }

    public void setSelectedYear(int selectedYear) {
        this.selectedYear = selectedYear;
    }

    public List<String> getBankIds() {
        return bankIds;
    }

    public void setBankIds(List<String> bankIds) {
        this.bankIds = bankIds;
    }

    public int getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    public List<String> getBankNames() {
        return bankNames;
    }

    public void setBankNames(List<String> bankNames) {
        this.bankNames = bankNames;
    }
}
