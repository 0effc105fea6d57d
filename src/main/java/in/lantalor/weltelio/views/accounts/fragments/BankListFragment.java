/*
 * Shows a grid of banks the user can pick from when adding an account; the list is fetched from
 * the server on a background task each time the view is created. onCreateView inflates the grid
 * and starts loadBanks. The task's result is parsed into bank models, the raw list is cached in
 * the session store, and showBanks builds a flat row list with a header row before each section.
 * BankAdapter draws header and bank rows as two view types and filters them by name when
 * applySearch or clearSearch is called. Picking a bank hands it to the host through
 * AccountCallbacks.addBank, and the context field, set on attach and cleared on detach, gates
 * every call to the host.
 */
package in.lantalor.weltelio.views.accounts.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.BankModel;
import in.lantalor.weltelio.views.accounts.AccountCallbacks;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.flow.FlowCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class corresponds to a fragment where user is shown all the list of banks within our system.
 * User is shown a section with a list of popular banks and other all the banks.
 */

public class BankListFragment extends Fragment implements FlowCallback {

    /**
     * Created anew by each showBanks call and null until the first fetch succeeds, which is why
     * applySearch and clearSearch check it before filtering.
     */
    BankAdapter adapter;
    /**
     * Assigned in onCreateView; showBanks sets its adapter, so it must be assigned before the
     * fetch result arrives.
     */
    private GridView bankGrid;
    /**
     * The host, set in onAttach and cleared in onDetach; a null here tells the background task's
     * callbacks and the click handlers that the fragment is no longer attached.
     */
    private Context context;
    /**
     * Flat rows in display order: an optional popular header and its rows, then the all-banks
     * header and its rows. The adapter uses this same list object as its filtered list, so
     * filtering rewrites its contents in place.
     */
    private ArrayList<BankItem> items;

    /**
     * Keep a reference to the context we are attached to.
     *
     * @param activity the context the fragment is attached to
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Kept as a field so the task callbacks and click handlers can test it for null instead of
        // relying on getActivity.
        context = activity;
    }

    /**
     * Set the activity to null so that we don't try to access anything about it
     * anymore.
     */
    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }

    /**
     * Hide the search menu item on this page.
     *
     * @param menu param corresponds to the current menu being handled
     * @param inflater param to inflate the menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The cast assumes the host is MultipleAccountActivity; this method is called only because
        // onCreateView enables the options menu.
        super.onCreateOptionsMenu(menu, inflater);
        ((MultipleAccountActivity)context).setSearchMenuVisible(false);
    }

    /**
     * Inflate the bank grid and start loading the banks
     *
     * @param inflater to inflate the view
     * @param container to contain this view within
     * @param savedInstanceState the saved state
     * @return returns the view associated with this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with attachToRoot false leaves it to the fragment framework to add the view to
        // the container.
        View v = inflater.inflate(R.layout.fragment_account_add, container, false);
        // Starting the task before bankGrid is assigned works because onPostExecute is posted to
        // the main thread and cannot run until this method has returned, by which time bankGrid is
        // set.
        loadBanks();
        bankGrid = (GridView) v.findViewById(R.id.partner_banks);
        // Header rows never reach this listener because the adapter reports them as disabled, so
        // the row at the clicked position always has a bank.
        bankGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(
                    AdapterView<?> parent, View v, int position, long id) {
                BankModel selectedBank = ((BankItem) adapter.getItem(position)).bank;
                Log.d("BANK", selectedBank.getName());
                // The instanceof test also rejects a null context, so a tap after detach does
                // nothing.
                if(context != null && (context instanceof AccountCallbacks)) {
                    ((MultipleAccountActivity)getActivity()).hideSearch();
                    ((AccountCallbacks)context).addBank(selectedBank);
                }
            }
        });
        ((MultipleAccountActivity)getActivity()).hideSearch();
        // Required for onCreateOptionsMenu to be called, which is where the search menu item is
        // hidden.
        setHasOptionsMenu(true);
        return v;
    }

    /**
     * Fetch the bank list in the background and show it on the screen
     */
    public void loadBanks(){
        // The session token is read on the main thread before the task starts and captured for the
        // background request.
        final String userPassword = SessionManager.getInstance(getActivity()).getSessionToken();
        new AsyncTask() {
            // Set on the background thread when the request throws and read in onPostExecute;
            // AsyncTask makes writes done in doInBackground visible to onPostExecute.
            ApiException error;
            @Override
            protected Object doInBackground(Object[] params) {
                // Runs off the main thread and returns the raw response body, or an empty string
                // when the request failed.
                return loadBankList((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                // Runs on the main thread once the request has finished.
                handleResult((String) o);
            }

            @Override
            protected void onPreExecute() {
                // Shows a progress message before the request starts, only while attached to a
                // host that implements AccountCallbacks.
                if(context != null && (context instanceof AccountCallbacks)) {
                    ((AccountCallbacks) context).showProgress(getString(R.string.fetching_bank_list));
                }
            }

            protected String loadBankList(String... params) {
                String response = "";
                try {
                    // Failures are kept in error rather than thrown, so the main-thread callback
                    // can report them.
                    response = UserApi.fetchBankList(getActivity(),userPassword);
                } catch (ApiException e) {
                    error = e;
                }
                return response;
            }

            protected void handleResult(String response) {
                // Progress is hidden before the result is checked, so the indicator is cleared on
                // success and on failure alike.
                if(context != null && (context instanceof AccountCallbacks)) {
                    ((AccountCallbacks) context).hideProgress();
                }
                // Success needs both no exception and a non-empty body; either failure goes to
                // reportError in the else branch.
                if(error == null && !TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // Parsing needs a banks array; getJSONArray throws JSONException when that
                        // key is missing or not an array, which ends in the format-error dialog
                        // below.
                        ArrayList<BankModel> bankModelArrayList = new ArrayList();
                        // Step 1: Fetch the bank list
                        String bankListStr = json.getJSONArray("banks").toString();
                        Gson gson = new Gson();
                        // Gson reads the array text into BankModel objects through the TypeToken's
                        // generic list type.
                        bankModelArrayList = gson.fromJson(bankListStr,
                                new TypeToken<List<BankModel>>() {
                                }.getType());
                        // Step 2: Fetch popular banks, if they exist
                        ArrayList<BankModel> popularBankModelArrayList = new ArrayList();
                        // Without popular_banks the popular list stays empty, and showBanks then
                        // leaves out that section and its header.
                        if(json.has("popular_banks")) {
                            String bankPopListStr = json.getJSONArray("popular_banks").toString();
                            Gson popularBanksGson = new Gson();
                            // Parsed the same way as the full list. Only the raw full-list string
                            // is cached next, and showBanks runs only while context is set,
                            // because it calls getString, which needs the fragment attached.
                            popularBankModelArrayList = popularBanksGson.fromJson(bankPopListStr,
                                    new TypeToken<List<BankModel>>() {
                                    }.getType());
                        }
                        // Cache the raw bank list
                        SessionManager.getInstance(context).putString("jbgjw25&%$sdjdgal", bankListStr);
                        // Step 3: Show both banks and popular banks to the user, while the
                        // fragment is still attached
                        if (context != null) showBanks(bankModelArrayList, popularBankModelArrayList);
                    }catch (JSONException e) {
                        // Reached for any malformed reply, including a missing banks array, and
                        // reported with the same format error as an empty body.
                        Log.e("WELTELIO", "Exception while parsing bank list.", e);
                        reportError(new ApiException(ErrorMessages.jsonFormatErrorMessage, 3));
                    }
                }
                else {
                    // An empty body with no exception is reported as an unreadable reply.
                    reportError(error != null ? error : new ApiException(ErrorMessages.jsonFormatErrorMessage, 3));
                }
            }

            private void reportError(ApiException error) {
                // Skipped once the fragment is detached, so a failure after leaving the screen is
                // neither tracked nor shown.
                if(getActivity() != null) {
                    // The exception goes to analytics before the dialog shows its message.
                    AnalyticsTracker.getInstance(getActivity()).sendException(error);
                    CoreUtils.showErrorDialog(getActivity(), error.getErrorMessage());
                }

            }
        }.execute(new String[0]);
    }


    /**
     * Turns the parsed models into the rows the adapter shows and replaces any earlier adapter.
     * For example, 2 popular and 5 other banks give 9 rows: popular header, 2 banks, all-banks
     * header, 5 banks; with no popular banks the result is 6 rows.
     */
    private void showBanks(ArrayList<BankModel> bankModelArrayList, ArrayList<BankModel> popularBankModelArrayList) {
        // Build the grid rows: popular banks section (if any) followed by all banks
        List<BankItem> gridItems = new ArrayList<>();
        List<BankItem> gridPopularItems = new ArrayList<>();
        // Bank rows are built up front so they can be appended right after their section header.
        for(BankModel bankModel : bankModelArrayList) {
            BankItem row = new BankItem();
            row.bank = bankModel;
            row.isHeader = false;
            gridItems.add(row);
        }

        // A new list on each call, so a repeated load does not append to the old rows.
        items = new ArrayList<>();
        if(popularBankModelArrayList.size() > 0) {
            for (BankModel bankModel : popularBankModelArrayList) {
                BankItem row = new BankItem();
                row.bank = bankModel;
                row.isHeader = false;
                gridPopularItems.add(row);
            }
            // addSection writes straight into items, so the header has to be added before the
            // section's rows are appended.
            addSection(getString(R.string.popular_banks));
            items.addAll(gridPopularItems);
        }
        // The all-banks header is always added, even when the full list is empty.
        addSection(getString(R.string.all_banks));
        items.addAll(gridItems);

        // The adapter keeps this same list as its filtered list and copies it as the unfiltered
        // source.
        adapter = new BankAdapter(getActivity(), items);
        bankGrid.setAdapter(adapter);
    }

    /**
     * Appends a header row with only a title; its bank stays null, which is how filter recognises
     * headers and drops them.
     */
    private void addSection(String section) {
        BankItem row = new BankItem();
        row.isHeader = true;
        row.title = section;
        items.add(row);
    }

    @Override
    public void applySearch(String query) {
        // Null until banks have loaded, so a search applied earlier is ignored.
        if (adapter != null) {
            // filter already notifies the adapter; invalidate then asks the grid to redraw.
            adapter.filter(query);
            bankGrid.invalidate();
        }
    }

    @Override
    public void clearSearch() {
        if (adapter != null) {
            // An empty query makes filter restore every row, headers included.
            adapter.filter("");
            bankGrid.invalidate();
        }
    }

    /**
     * Adapter to convert the bank list to bank cards so that they can be presented
     * in the grid.
     */
    public class BankAdapter extends BaseAdapter {
        /**
         * Used only to get the layout inflater in getView.
         */
        private Context adapterContext;
        /**
         * The list the grid shows. It is the same object passed in, so clearing it also clears the
         * fragment's items.
         */
        private ArrayList<BankItem> filteredItems;
        /**
         * Copy taken at construction that filter always rebuilds from, so a narrow search never
         * loses rows for a later one.
         */
        private ArrayList<BankItem> allItems;

        public BankAdapter(Context context, ArrayList<BankItem> bankItems) {
            adapterContext = context;
            filteredItems = bankItems;
            allItems = new ArrayList();
            allItems.addAll(bankItems);
        }

        /**
         * Holds row views on the recycled view through its tag; its fields are refreshed by
         * findViewById on every bind.
         */
        class BankRowHolder {
            RelativeLayout container;
            ImageView logo;
            TextView heading;
            TextView bankName;
            ImageView npciLogo;
        }

        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Header rows are type 0 and bank rows type 1, so the grid recycles a view only into a
            // row of the same kind and the layout matches the row.
            return filteredItems.get(position).isHeader ? 0:1;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two values getItemViewType returns.
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling headers keeps them from being clicked or selected in the grid.
            return !filteredItems.get(position).isHeader;
        }

        public Object getItem(int position) {
            return filteredItems.get(position);
        }

        public long getItemId(int position) {
            // Positions shift after filtering, so an id is only meaningful for the current
            // filtered list.
            return position;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            BankRowHolder holder = null;
            LayoutInflater mInflater = (LayoutInflater)
                    adapterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates by row kind only when there is nothing to recycle; the view types ensure a
            // recycled view already has the right layout.
            if (view == null) {
                view = filteredItems.get(pos).isHeader ? mInflater.inflate(R.layout.section_header_bank, null) :
                        mInflater.inflate(R.layout.bank_list_row_new, null);
                holder = new BankRowHolder();
                view.setTag(holder);
            } else {
                holder = (BankRowHolder) view.getTag();
            }
            // Null for header rows and only read in the bank-row branch.
            final BankModel bankModel = filteredItems.get(pos).bank;

            if (filteredItems.get(pos).isHeader) {
                holder.heading = (TextView) view.findViewById(R.id.heading);
                holder.heading.setText(filteredItems.get(pos).title);
            } else {
                holder.container = (RelativeLayout) view.findViewById(R.id.layout_view);
                holder.logo = (ImageView) view.findViewById(R.id.bank_logo);
                holder.bankName = (TextView) view.findViewById(R.id.bank_name);
                holder.npciLogo = (ImageView) view.findViewById(R.id.npci_logo);
                //If UPI enabled change the logo to UPI
                if(bankModel.isPartner()) {
                    // Visibility is set here because a recycled row may have had its badge hidden
                    // by the non-UPI branch.
                    holder.logo.setVisibility(View.VISIBLE);
                    holder.npciLogo.setVisibility(View.VISIBLE);
                    if(bankModel.isUpiEnabled()){
                        holder.npciLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_upi_logo));
                    } else{
                        holder.npciLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_imps_logo));
                    }
                    // Load partner specific logos here.
                    /**
                     * 0 => HDFC BANK
                     * 1 => BANK OF BARODA
                     * 2 => INDUSIND BANK
                     * 3 => BANK OF INDIA
                     * 4 => CATHOLIC SYRIAN BANK
                     * 5 => ANDHRA BANK
                     * 6 => BANK OF MAHARASHTRA
                     * 7 => FEDERAL BANK
                     * 8 => PMC BANK
                     * 9 => BHARAT BANK
                     * 10 => GREATER BANK
                     * 11 => SARASWAT BANK
                     * 12 => VIRTUAL BANK
                     * 13 => YES BANK
                     */
                    int bankId = -1;
                    // Symbols not listed leave bankId at -1, which the next switch sends to the
                    // generic bank icon. For example, "CSB" gives 4 and then the matching square
                    // logo.
                    switch (bankModel.getBankSymbol()){
                        case "FEDBANK":
                            bankId = 7;
                            break;
                        case "CSB":
                            bankId = 4;
                            break;
                        case "BARB":
                            bankId = 1;
                            break;
                        case "BKID":
                            bankId = 3;
                            break;
                        case "GBCB":
                            bankId = 10;
                            break;
                        case "HDFC":
                            bankId = 0;
                            break;
                        case "PMCB":
                            bankId = 8;
                            break;
                        case "SRCB":
                            bankId = 11;
                            break;
                        case "YESB":
                            bankId = 13;
                            break;
                        case "VBANK":
                            bankId = 12;
                            break;
                        case "INDUSIND":
                            bankId = 2;
                            break;
                        case "ANDHRA":
                            bankId = 5;
                            break;
                        case "BHARAT":
                            bankId = 9;
                            break;
                        case "BOMAHR":
                            bankId = 6;
                            break;
                    }

                    // Maps the index to a drawable, using the same numbering as the list in the
                    // comment above.
                    switch (bankId){
                        case 0:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_hdfc_square));
                            break;
                        case 1:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_bank_of_baroda_square));
                            break;
                        case 2:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_indusind_square));
                            break;
                        case 3:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_boi_square));
                            break;
                        case 4:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_csb_square));
                            break;
                        case 5:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_andhra_square));
                            break;
                        case 6:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_bomh_square));
                            break;
                        case 7:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_federal_square));
                            break;
                        case 8:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_pmc_square));
                            break;
                        case 9:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_bharat_square));
                            break;
                        case 10:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_greater_square));
                            break;
                        case 11:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_saraswat_square));
                            break;
                        case 12:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.virtual_bank_logo));
                            break;
                        case 13:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_yes_bank_square));
                            break;
                        default:
                            holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_bank_icon));
                            break;
                    }
                } else{
                    // A non-partner bank gets a specific logo only when UPI-enabled, picked
                    // straight from its symbol. Some symbols, such as INDUSIND and INDB, share one
                    // drawable.
                    if(bankModel.isUpiEnabled()){
                        holder.logo.setVisibility(View.VISIBLE);
                        holder.npciLogo.setVisibility(View.VISIBLE);
                        holder.npciLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_upi_logo));
                        switch (bankModel.getBankSymbol()){
                            case "BARB":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_bank_of_baroda_square));
                                break;
                            case "BOMAHR":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_bomh_square));
                                break;
                            case "CENTRAL":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_cbi_square));
                                break;
                            case "CNRB":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_canara_square));
                                break;
                            case "DCBL":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_dcb_square));
                                break;
                            case "FEDBANK":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_federal_square));
                                break;
                            case "HDFCPAY":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_hdfc_square));
                                break;
                            case "HSBC":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_hsbc_square));
                                break;
                            case "ICICI":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_icici_square));
                                break;
                            case "IBKL":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_idbi_square));
                                break;
                            case "INDUSIND":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_indusind_square));
                                break;
                            case "INDB":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_indusind_square));
                                break;
                            case "KARNTKB":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_karnataka_square));
                                break;
                            case "KKBK":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_kotak_square));
                                break;
                            case "ALLA":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_allahabad_bank_square));
                                break;
                            case "ORBC":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_obc_square));
                                break;
                            case "PNB":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_pnb_square));
                                break;
                            case "RATN":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_rbl_square));
                                break;
                            case "SBI":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_sbi_square));
                                break;
                            case "SCBL":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_stanchart_square));
                                break;
                            case "SIB":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_sib_square));
                                break;
                            case "TJSB":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_tjsb_square));
                                break;
                            case "IDFB":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_idfc_square));
                                break;
                            case "UCBA":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_uco_square));
                                break;
                            case "UNION":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_union_square));
                                break;
                            case "UTIB":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_axis_bank_square));
                                break;
                            case "UTBI":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_ubi_square));
                                break;
                            case "VIJB":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_vijaya_square));
                                break;
                            case "YESB":
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_yes_bank_square));
                                break;
                            // Symbols not listed get the generic bank icon.
                            default:
                                holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_bank_icon));
                                break;
                        }
                    } else{
                        // A non-partner row without UPI hides the badge and shows the generic
                        // icon; the logo's visibility is left unchanged.
                        holder.npciLogo.setVisibility(View.GONE);
                        holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_bank_icon));
                    }
                }
                // The name is set for every bank row, whichever logo branch ran.
                holder.bankName.setText(filteredItems.get(pos).bank.getName());
                // A new listener on each bind replaces the one from the view's previous row, so a
                // tap uses the bankModel captured for this position.
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("BANK", bankModel.getName());
                        // Same hand-off to the host as the grid item listener; the event logging
                        // below runs whether or not this check passes.
                        if(context != null && (context instanceof AccountCallbacks)) {
                            ((MultipleAccountActivity)getActivity()).hideSearch();
                            ((AccountCallbacks)context).addBank(bankModel);
                        }
                        try {
                            // Records the chosen bank's name and its partner and UPI flags as the
                            // user_selected_bank event.
                            JSONObject value = new JSONObject();
                            value.put("bank_name", bankModel.getName());
                            value.put("partner_bank", bankModel.isPartner());
                            value.put("upi_enabled", bankModel.isUpiEnabled());
                            EventLogger.getInstance(getActivity())
                                    .logEventWithJson("user_selected_bank", value);
                        } catch (JSONException e) {
                            // A failure while building the event is sent to analytics and logged;
                            // the bank was already handed to the host above.
                            AnalyticsTracker.getInstance(getActivity()).sendException(e);
                            Log.e("WELTELIO", "Exception raised", e);
                        }
                    }
                });
            }
            return view;
        }

        // Show only banks whose name contains the text; section headers are left out while filtering
        public void filter(String charText) {
            // Lowercased with the default locale, as bank names are below, so matching ignores
            // case.
            charText = charText.toLowerCase(Locale.getDefault());
            // Clears the shared list in place rather than replacing it, so the fragment's items
            // follow the filter.
            filteredItems.clear();
            if (charText.length() == 0) {
                // An empty query brings back every row, headers included.
                filteredItems.addAll(allItems);
            } else {
                for (BankItem element : allItems) {
                    // Header rows have no bank and are dropped while a query is active.
                    if (element.bank == null) {
                        continue;
                    }
                    // Substring match: for example, query "TE" becomes "te" and keeps a bank named
                    // "Test Bank", whose lowercase "test bank" contains it.
                    if (charText.length() != 0 && element.bank.getName()
                            .toLowerCase(Locale.getDefault()).contains(charText)) {
                        filteredItems.add(element);
                    }
                }
            }
            // Makes the grid read getCount and the rows again.
            notifyDataSetChanged();
        }
    }

    /**
     * One grid row: either a header, with title set and bank null, or a bank row, with bank set
     * and title null; isHeader tells them apart.
     */
    private static class BankItem {
        BankModel bank;
        String title;
        boolean isHeader;
    }
}
