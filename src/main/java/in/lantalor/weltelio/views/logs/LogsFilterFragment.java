/*
 * Screen for editing the transaction-log filter. onCreateView binds the views, loads a working
 * copy cloned from the FilterState singleton into the checkboxes, radio buttons, month label and
 * bank list, and then attaches listeners. Each listener writes straight into the working copy and
 * calls refreshUi. Apply works out the filter mode, publishes the working copy as the singleton,
 * reloads a fresh clone, logs the choices as an analytics event and asks the host CoreActivity to
 * refresh its history tab. Reset swaps in a blank working copy but publishes nothing until Apply.
 */
package in.lantalor.weltelio.views.logs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.logs.picker.DateRanges;
import in.lantalor.weltelio.views.logs.picker.MonthPickerDialog;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogsFilterFragment extends Fragment implements View.OnClickListener, MonthPickerDialog.OnMonthYearSetListener{

    /**
     * defaultFilter is the published singleton as last read by loadFilter. filter is the working
     * copy that every listener and the bank adapter write into.
     */
    FilterState defaultFilter,filter;
    TextView applyButton;
    RelativeLayout closeButtonLayout;
    TextView resetText;
    CheckBox successCheckBox,pendingCheckBox,failedCheckBox;
    RadioButton allTimeRadio,thisMonthRadio,lastMonthRadio;
    RelativeLayout bankFilterContainer,selectMonthContainer;
    TextView selectMonthText;
    ListView bankList;
    private BankAdapter bankAdapter;
    /**
     * The active accounts from BankUtils. Every loadFilter call reloads them; the value may be
     * null, which hides the bank section.
     */
    private ArrayList<BankAccount> accounts = new ArrayList<>();
    private BankUtils accountManager;
    View rootView;
    /**
     * Holds the host from onAttach to onDetach. Click handling casts it to CoreActivity, so the
     * host activity must be one.
     */
    private Context context;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters. Views must be bound before loadFilter sets them, and listeners are
        // attached only afterwards, so the initial setChecked calls neither write back into the
        // filter nor call refreshUi.
        rootView = inflater.inflate(R.layout.fragment_logs_filter, container, false);
        bindViews(rootView);
        loadFilter(false);
        bindListeners();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        this.context = null;
        super.onDetach();
    }

    /**
     * One listener serves the four clickable views; clicks from any other id are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Closing leaves the working copy unpublished, so edits made since the last Apply are
            // dropped.
            case R.id.close_button_layout:
                ((CoreActivity) context).onBackPressed();
                break;
            case R.id.log_reset_text:
                resetFilter();
                break;
            case R.id.select_month_container:
                showMonthPicker();
                break;
            case R.id.logs_button_action:
                applyFilter();
                break;
            default:
                break;
        }
    }

    /**
     * Called by the month picker with a zero-based month. Picking a month replaces any preset date
     * radio.
     */
    @Override
    public void onMonthYearChanged(int year, int month) {
        // The radios are cleared before monthSelected is set to true. Unchecking a checked radio
        // runs its listener, which clears monthSelected, so doing it the other way round would
        // undo the pick.
        if(!filter.isMonthSelected()){
            allTimeRadio.setChecked(false);
            thisMonthRadio.setChecked(false);
            lastMonthRadio.setChecked(false);
            filter.setMonthSelected(true);
        }
        filter.setSelectedMonth(month);
        filter.setSelectedYear(year);
        // getMonths() is indexed from zero, so month 2 gives "March", followed by a space and the
        // year.
        String monthAsString = new DateFormatSymbols().getMonths()[month];
        selectMonthText.setText(monthAsString+" "+year);
        refreshUi();
    }


    /**
     * Builds a blank working copy (all time, no status or bank limits) and reloads the screen from
     * it. The singleton stays as it was until Apply.
     */
    private void resetFilter(){
        filter = new FilterState();
        filter.setSuccess(false);
        filter.setFailed(false);
        filter.setPending(false);
        filter.setAllTime(true);
        filter.setThisMonth(false);
        filter.setLastMonth(false);
        filter.setMonthSelected(false);
        // A null bank list means every bank; loadBankList then refills it with all active
        // accounts.
        filter.setBankIds(null);
        filter.setFilterMode(0);
        loadFilter(true);
    }

    private void bindViews(View view){
        applyButton = (TextView)view.findViewById(R.id.logs_button_action);
        closeButtonLayout = (RelativeLayout)view.findViewById(R.id.close_button_layout);
        resetText = (TextView)view.findViewById(R.id.log_reset_text);
        successCheckBox = (CheckBox)view.findViewById(R.id.checkSuccess);
        pendingCheckBox = (CheckBox)view.findViewById(R.id.checkPending);
        failedCheckBox = (CheckBox)view.findViewById(R.id.checkFailed);
        allTimeRadio = (RadioButton)view.findViewById(R.id.radio_alltime);
        thisMonthRadio = (RadioButton)view.findViewById(R.id.radio_thismonth);
        lastMonthRadio = (RadioButton)view.findViewById(R.id.radio_lastmonth);
        bankFilterContainer = (RelativeLayout)view.findViewById(R.id.bank_filter_container);
        bankList = (ListView)view.findViewById(R.id.bank_list);
        selectMonthContainer = (RelativeLayout)view.findViewById(R.id.select_month_container);
        selectMonthText = (TextView)view.findViewById(R.id.select_month_text);
    }

    /**
     * reset is false when the working copy should be cloned from the singleton, and true when
     * resetFilter has already built one. Only the reset path refreshes Apply's visibility here;
     * applyFilter calls refreshUi itself after its reload.
     */
    private void loadFilter(boolean reset){
        defaultFilter = FilterState.getInstance();
        // A published filter with no date option set is treated as all time. This writes into the
        // singleton itself, before it is cloned.
        if(!defaultFilter.isAllTime() && !defaultFilter.isThisMonth() &&
                !defaultFilter.isLastMonth() && !defaultFilter.isMonthSelected()){
            defaultFilter.setAllTime(true);
        }
        if(!reset) {
                try {
                    // The clone shares the singleton's bankIds and bankNames list objects, so
                    // ticking banks edits those lists directly.
                    filter = (FilterState)defaultFilter.clone();
                } catch (CloneNotSupportedException ex) {

                }
        }
        successCheckBox.setChecked(filter.isSuccess());
        failedCheckBox.setChecked(filter.isFailed());
        pendingCheckBox.setChecked(filter.isPending());
        allTimeRadio.setChecked(filter.isAllTime());
        thisMonthRadio.setChecked(filter.isThisMonth());
        lastMonthRadio.setChecked(filter.isLastMonth());
        // A picked month overrides the date radios, so all three are unchecked after being set
        // from the filter. On the reset path the listeners are already attached, so each
        // setChecked that changes a radio also runs its listener against the new working copy.
        if(filter.isMonthSelected()){
            int month =filter.getSelectedMonth();
            int year =filter.getSelectedYear();
            String monthAsString = new DateFormatSymbols().getMonths()[month];
            selectMonthText.setText(monthAsString+" "+year);
            allTimeRadio.setChecked(false);
            thisMonthRadio.setChecked(false);
            lastMonthRadio.setChecked(false);
        } else{
            selectMonthText.setText(R.string.select_by_month);
        }
        // accounts is re-read on every load, so the bank list reflects the accounts active at that
        // moment.
        accountManager = new BankUtils(context);
        accounts = BankUtils.getActiveAccounts(context);
        loadBankList(reset);
        if(reset)  refreshUi();
    }

    private void loadBankList(boolean reset){
        if(accounts != null) {
            // The bank filter is shown only with two or more accounts. With fewer, the section is
            // hidden and bankIds is left as it is.
            if (accounts.size() < 2) {
                bankFilterContainer.setVisibility(View.GONE);
            } else {
                bankFilterContainer.setVisibility(View.VISIBLE);
                // On the non-reset path this clones again and replaces the copy loadFilter just
                // made. On reset, the blank copy from resetFilter is kept.
                if (!reset) {
                    try {
                        filter = (FilterState) defaultFilter.clone();
                    } catch (CloneNotSupportedException ex) {

                    }
                }
                // A null list is expanded to every active account: three accounts and no saved
                // choice give three ids and three ticked rows. Names are filled the same way from
                // the bank symbols, in the same order.
                if(filter.getBankIds() == null){
                    filter.setBankIds(new ArrayList<String>());
                    for (int i =0; i < accounts.size(); i++){
                        filter.getBankIds().add(accounts.get(i).getBankId());
                    }
                }
                if(filter.getBankNames() == null){
                    filter.setBankNames(new ArrayList<String>());
                    for (int i =0; i < accounts.size(); i++){
                        filter.getBankNames().add(accounts.get(i).getBankSymbol());
                    }
                }
                // The adapter keeps a reference to the current working copy. After a reset, a new
                // adapter is built bound to the new copy.
                bankAdapter = new BankAdapter(getContext(), R.layout.filter_acount_list_item, accounts, filter);
                bankList.setAdapter(bankAdapter);
            }
        }else{
            bankFilterContainer.setVisibility(View.GONE);
        }
    }

    private void bindListeners(){
        applyButton.setOnClickListener(this);
        closeButtonLayout.setOnClickListener(this);
        resetText.setOnClickListener(this);
        selectMonthContainer.setOnClickListener(this);

        // Each status box writes into the working copy at once. Leaving all three unchecked means
        // no status limit, and trackAppliedFilters then reports every status.
        successCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filter.setSuccess(isChecked);
                refreshUi();
            }
        });
        pendingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filter.setPending(isChecked);
                refreshUi();
            }
        });
        failedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filter.setFailed(isChecked);
                refreshUi();
            }
        });

        // Any change to a radio, whether checked or unchecked, drops a picked month, so choosing a
        // preset range after a month switches back to that preset.
        allTimeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filter.setAllTime(isChecked);
                if(filter.isMonthSelected()) filter.setMonthSelected(false);
                refreshUi();
            }
        });

        thisMonthRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filter.setThisMonth(isChecked);
                if(filter.isMonthSelected()) filter.setMonthSelected(false);
                refreshUi();
            }
        });

        lastMonthRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filter.setLastMonth(isChecked);
                if(filter.isMonthSelected()) filter.setMonthSelected(false);
                refreshUi();
            }
        });
    }

    private void applyFilter(){
        // Mode 1 marks any narrowing: a date other than all time, any status box, or a strict
        // subset of banks. With three accounts and two ticked, 0 < 2 < 3 sets mode 1. With all
        // three ticked or none, the bank test leaves the mode alone.
        filter.setFilterMode(0);
        if(lastMonthRadio.isChecked()||thisMonthRadio.isChecked()||
                filter.isMonthSelected() || successCheckBox.isChecked() ||
                failedCheckBox.isChecked() || pendingCheckBox.isChecked()){
            filter.setFilterMode(1);
        }
        if(accounts != null && accounts.size() > 1 && filter.getBankIds().size() > 0 && filter.getBankIds().size() < accounts.size()){
            filter.setFilterMode(1);
        }
        FilterState.getInstance();
        // From here on the working copy becomes the published filter. A fresh working copy is then
        // cloned from it, so refreshUi hides Apply until the next edit.
        FilterState.setInstance(filter);
        loadFilter(false);
        refreshUi();
        try {
            // An analytics failure is only printed. The filter is already published, and the
            // history refresh below still runs.
            trackAppliedFilters();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // context is null after onDetach, so the history refresh is skipped once the fragment has
        // been detached.
        if(context != null ) ((CoreActivity)context).refreshHistoryTab();
    }

    /**
     * Reads the published singleton, so it has to run after setInstance in applyFilter. It reports
     * statuses, a date range and bank names under the event history_applied_filters.
     */
    private void trackAppliedFilters() throws JSONException {
        FilterState currentFilter = FilterState.getInstance();
        JSONObject properties = new JSONObject();
        JSONArray trxStatus = new JSONArray();
        // With no status box ticked there is no status limit, so all three status names are
        // reported.
        if(currentFilter.isSuccess() || currentFilter.isFailed() || currentFilter.isPending()) {
            if(currentFilter.isSuccess()) trxStatus.put("success");
            if(currentFilter.isFailed())trxStatus.put("failure");
            if(currentFilter.isPending()) trxStatus.put("pending");
        }else{
            trxStatus.put("success");
            trxStatus.put("failure");
            trxStatus.put("pending");
        }
        JSONObject dateRange = new JSONObject();
        // Calendar.MONTH is zero-based. This month passes currentMonth+1, last month passes
        // currentMonth unshifted, and a picked month passes selectedMonth+1. For example, with
        // MONTH 2, this month passes 3 and last month passes 2, both with the current year.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH);
        if(currentFilter.isThisMonth()){
            int month = currentMonth+1;
            dateRange.put("start_date", DateRanges.startDate(month,currentYear));
            dateRange.put("end_date", DateRanges.endDate());
        }else if(currentFilter.isLastMonth()){
            dateRange.put("start_date",DateRanges.startDate(currentMonth,currentYear));
            dateRange.put("end_date",DateRanges.endDate(currentMonth, currentYear));
        }else if(currentFilter.isMonthSelected()){
            dateRange.put("start_date",DateRanges.startDate(currentFilter.getSelectedMonth()+1,currentFilter.getSelectedYear()));
            dateRange.put("end_date",DateRanges.endDate(currentFilter.getSelectedMonth()+1,currentFilter.getSelectedYear()));
        }else{
            // All time reports empty start and end dates.
            dateRange.put("start_date","");
            dateRange.put("end_date","");
        }
        JSONArray banks = new JSONArray();
        // Bank names are taken from the filter rather than the ids. A null list, when the bank
        // section was never filled, gives an empty array.
        if(currentFilter.getBankNames() != null) {
            for (int i = 0; i < currentFilter.getBankNames().size(); i++) {
                banks.put(currentFilter.getBankNames().get(i));
            }
        }
        properties.put("transaction_satus",trxStatus);
        properties.put("date_range",dateRange);
        properties.put("banks",banks);
        EventLogger.getInstance(context).logEventWithJson("history_applied_filters", properties);
    }

    /**
     * Runs after every edit. The month label falls back to the placeholder string whenever no
     * month is picked, for example after a radio has cleared monthSelected.
     */
    public void refreshUi(){
        if(FilterState.getInstance().equals(filter)){
            applyButton.setVisibility(View.GONE);
        }else {
            applyButton.setVisibility(View.VISIBLE);
        }
        if(!filter.isMonthSelected()){
            selectMonthText.setText(R.string.select_by_month);
        }
    }

    private void showMonthPicker(){
        // The picker always opens on the current month and year, not on a month picked earlier.
        // Its allowed range comes from DateRanges.minDate and maxDate.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int selectedMonth = calendar.get(Calendar.MONTH);
        int selectedYear = calendar.get(Calendar.YEAR);
        MonthPickerDialog dialog = MonthPickerDialog.newInstance(selectedYear, selectedMonth, DateRanges.minDate(), DateRanges.maxDate());
        dialog.setOnMonthYearSetListener(this);
        dialog.show(getChildFragmentManager(), null);
    }



    /**
     * Lists the active accounts with one checkbox each. A row is ticked when the working copy's
     * bankIds contains its id, and ticking edits bankIds and bankNames in that copy directly.
     */
    public class BankAdapter extends BaseAdapter {
        private ArrayList<BankAccount> accounts;
        private int itemLayoutId;
        private Context context;
        /**
         * Position of the row clicked most recently; -1 until the first click.
         */
        public int selectedPosition = -1;
        private FilterState filter;

        /**
         * Row views cached in the row's tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            CheckBox primaryCheckBox;
            TextView accountNumber;
            TextView bankName;
        }

        @Override
        public Object getItem(int i) {
            return getAccount(i);
        }

        public BankAdapter (Context context, int itemLayoutId, ArrayList<BankAccount> kits, FilterState filter) {
            this.context = context;
            this.itemLayoutId = itemLayoutId;
            this.accounts = kits;
            this.filter = filter;
        }

        @Override
        public int getCount () {
            return accounts.size();
        }

        public BankAccount getAccount (int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId (int position) {
            return 0;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            BankAccount account = accounts.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(itemLayoutId, parent, false);
                holder = new ViewHolder();
                holder.primaryCheckBox = (CheckBox) convertView.findViewById(R.id.select_primary_radio);
                holder.accountNumber = (TextView)convertView.findViewById(R.id.account_number);
                holder.bankName = (TextView)convertView.findViewById(R.id.bank_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // With no bank list, every row shows as ticked, matching null meaning all banks.
            boolean isChecked = true;
            if(filter.getBankIds() != null){
                isChecked = filter.getBankIds().contains(account.getBankId());
            }
            holder.primaryCheckBox.setChecked(isChecked);
            // The position is stored on the checkbox because a recycled row gets a new position
            // and a new listener each time it is bound.
            holder.primaryCheckBox.setTag(position);
            holder.primaryCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // CompoundButton toggles itself before calling the click listener, so
                    // isChecked already holds the new state. The id and symbol are added or
                    // removed together to keep the two lists in step. A click whose state already
                    // matches the lists changes nothing.
                    selectedPosition = (int) view.getTag();
                    if(filter.getBankIds().contains(accounts.get(selectedPosition).getBankId())){
                        if(!holder.primaryCheckBox.isChecked()){
                            filter.getBankIds().remove(accounts.get(selectedPosition).getBankId());
                            filter.getBankNames().remove(accounts.get(selectedPosition).getBankSymbol());
                        }
                    }else{
                        if(holder.primaryCheckBox.isChecked()){
                            filter.getBankIds().add(accounts.get(selectedPosition).getBankId());
                            filter.getBankNames().add(accounts.get(selectedPosition).getBankSymbol());
                        }
                    }
                    if(filter.getBankIds() == null){
                        filter.setBankIds(new ArrayList<String>());
                        for (int i =0; i < accounts.size(); i++){
                            filter.getBankIds().add(accounts.get(i).getBankId());
                            filter.getBankNames().add(accounts.get(i).getBankSymbol());
                        }
                    }
                    // Redraws the rows and rechecks Apply's visibility after the change.
                    notifyDataSetChanged();
                    refreshUi();
                }
            });

            holder.bankName.setText(account.getBankName());
            holder.accountNumber.setText(BankUtils.maskAccountNumber(account.getAccountNumber()));
            return convertView;
        }
    }
}
