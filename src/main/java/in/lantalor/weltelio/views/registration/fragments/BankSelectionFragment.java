/*
 * Shows a grid of banks fetched from the server so the user can pick one during registration.
 * onCreateView starts a background fetch; its response is parsed into a popular list and a full
 * list, the full list's JSON is cached in SessionManager, and both are flattened into BankItem
 * rows with section headers for BankAdapter. Tapping a bank row passes its BankModel to
 * host.setBankModel and logs an event, while FlowCallback search calls filter the adapter in
 * place. The Context kept from onAttach to onDetach drives most screen setup, which only applies
 * when that context is a RegistrationActivity.
 */
package in.lantalor.weltelio.views.registration.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.db.BankModel;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.flow.FlowCallback;
import in.lantalor.weltelio.views.registration.RegistrationActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to ask bank info
 */
public class BankSelectionFragment extends BaseRegistrationFragment implements FlowCallback {
    /**
     * Local ids for banks that have a dedicated logo in the partner branch of getView. The first
     * switch there maps a bank symbol to one of these, and the second maps the id to a drawable.
     * The values only need to be distinct and different from -1, which means no dedicated logo.
     */
    private static final int BANK_HDFC = 0;
    private static final int BANK_BOB = 1;
    private static final int BANK_INDUSIND = 2;
    private static final int BANK_BOI = 3;
    private static final int BANK_CSB = 4;
    private static final int BANK_ANDHRA = 5;
    private static final int BANK_MAHARASHTRA = 6;
    private static final int BANK_FEDERAL = 7;
    private static final int BANK_PMC = 8;
    private static final int BANK_BHARAT = 9;
    private static final int BANK_GREATER = 10;
    private static final int BANK_SARASWAT = 11;
    private static final int BANK_VIRTUAL = 12;
    private static final int BANK_YES = 13;

    /**
     * Assigned in onCreateView, before the loader's onPostExecute can run on the UI thread, so
     * populateBankList can safely set its adapter.
     */
    private GridView bankGrid;
    /**
     * Set in onAttach and cleared in onDetach. It is null outside that window, so the helpers that
     * read it either null-check it or rely on instanceof being false for null.
     */
    private Context context;

    /**
     * Stays null until the bank list has loaded. applySearch and clearSearch check for null and do
     * nothing before then.
     */
    BankAdapter bankAdapter;

    /**
     * The flattened rows in display order: an optional Popular Banks header and its banks, then
     * the All Banks header and every bank. The adapter keeps this same list object as its live
     * data, so filtering also changes this field's contents.
     */
    private ArrayList<BankItem> bankItems;

    /**
     * Inflates the layout and starts the asynchronous bank fetch. The grid is bound after the
     * fetch, because the adapter is only attached in populateBankList once data arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_bank, container, false);

        loadBankList();

        bankGrid = (GridView) view.findViewById(R.id.partner_banks);
        // Grid-level selection handler. Header rows never reach it because isEnabled returns false
        // for them. Bank rows also get their own click listener on layoutView in getView, which
        // additionally logs an event.
        bankGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BankModel bank = ((BankItem)bankAdapter.getItem(position)).bank;
                Log.d("BANK", bank.getName());
                // getItem returns a BankItem. Only non-header items carry a BankModel, and the
                // isEnabled check above keeps this from seeing a header.
                host.setBankModel(bank);
            }
        });

        ((RegistrationActivity) getActivity()).hideSearch();
        // Both calls rely on context, which onAttach set before onCreateView runs.
        configureRegistrationHost();
        trackBankScreen();

        // Makes the framework call onCreateOptionsMenu, which is where the toolbar title, subtitle
        // and colours are applied.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Writes a fixed value to SessionManager only for a UPI-flagged registration inside
     * RegistrationActivity; in every other case it writes nothing.
     */
    private void trackBankScreen() {
        if(context == null) {
            return;
        }

        // The instanceof check runs first, so host.getAccountRecord() is only consulted when the
        // context is a RegistrationActivity.
        if(context instanceof RegistrationActivity && host.getAccountRecord().upiRegistration) {
            SessionManager.getInstance(context).putString("SxMD4jS9kI", String.valueOf(503));
        }
    }

    /**
     * Hides search and shows help and retry on the host activity, and passes false for all four
     * action bar flags. configureActionBar later overrides these flags when the options menu is
     * created.
     */
    private void configureRegistrationHost() {
        if(context instanceof RegistrationActivity) {
            ((RegistrationActivity)context).setSearchVisible(false);
            ((RegistrationActivity)context).setHelpVisible(true);
            ((RegistrationActivity)context).setRetryVisible(true);
            ((RegistrationActivity)context).configureActionBar(false, false, false, false);
        }
    }

    /**
     * Keeps the context first so that setHeaderVisible, and later onCreateView, can use it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        // Uses getActivity() rather than the context field. It returns early if there is no
        // activity yet.
        applyStatusBarColor();
        setHeaderVisible();
    }

    /**
     * Runs after setHasOptionsMenu(true). Applying the toolbar setup here means it is redone
     * whenever the menu is rebuilt.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        configureActionBar(context);
    }

    /**
     * Calls adjustProgress(true) on the activity. It does nothing when the context is not a
     * RegistrationActivity.
     */
    private void setHeaderVisible() {
        if (context instanceof RegistrationActivity) {
            ((RegistrationActivity) context).adjustProgress(true);
        }
    }

    /**
     * Clears the context before the super call, so code running after detach sees null and takes
     * its early-return paths.
     */
    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }

    /**
     * Colours the status bar with the screen's colour. Nothing happens below API 21, where
     * Window.setStatusBarColor does not exist.
     */
    private void applyStatusBarColor() {
        if (getActivity() == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getActivity().getWindow();
            // The window only paints the status bar colour when it draws system bar backgrounds
            // and the translucent status flag is cleared. That is why the flags are changed before
            // the colour is set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.reg_screen_statusbar_three));
        }
    }

    /**
     * Sets the title, a subtitle built from the activity model's mobile number, colours, and then
     * shows the toolbar. The two configureActionBar calls differ only in the first flag, which
     * follows upiRegistration.
     */
    private void configureActionBar(Context context) {
        if (context instanceof RegistrationActivity) {
            if(host.getAccountRecord().upiRegistration) {
                ((RegistrationActivity) context).configureActionBar(true, false,
                        true, true);
            } else {
                ((RegistrationActivity) context).configureActionBar(false, false,
                        true, true);
            }
            ((RegistrationActivity) context).setTitleText(getString(R.string.select_your_bank));
            ((RegistrationActivity) context)
                    .setSubtitleText(getString(R.string.acc_linked_with, ((RegistrationActivity) context).model.mobileNumber));
            ((RegistrationActivity) context).setSubtitleColor(R.color.white);
            ((RegistrationActivity) context).setToolbarColor(R.color.reg_screen_three_bg);
            ((RegistrationActivity) context).showToolbar();
        }
    }

    /**
     * Fetches the bank list off the UI thread with a raw AsyncTask. Progress, errors and
     * population all happen in the UI-thread callbacks. It reads host immediately, so host must
     * already be available when onCreateView calls this method.
     */
    public void loadBankList() {
        final String mobileNumber = host.getAccountRecord().mobileNumber;

        AsyncTask bankLoader = new AsyncTask() {
            // Set in doInBackground when the API call throws, and read in parseBanks after the
            // background work has finished. If it is non-null, the response is treated as failed.
            ApiException error;

            // Casts context to RegistrationActivity without checking, so this requires the
            // fragment to be attached to that activity. The progress message comes from a string
            // resource.
            @Override
            protected void onPreExecute() {
                ((RegistrationActivity) context).getCurrentFragment();
                host.showProgress(getString(R.string.fetching_bank_list));
            }

            @Override
            protected String doInBackground(Object[] params) {
                // Starts empty so that a thrown ApiException still returns "", which parseBanks
                // treats as a failure.
                String response = "";
                try {
                    response = UserApi.fetchBankList(getActivity(), mobileNumber);
                } catch (ApiException e) {
                    error = e;
                }

                return response;
            }

            // Runs on the UI thread. The result is always the String returned by doInBackground.
            protected void onPostExecute(Object object) {
                String response = (String) object;

                parseBanks(response);
            }

            // Hides progress first so the indicator is dismissed on every outcome: error, parse
            // failure or success.
            protected void parseBanks(String response) {
                host.hideProgress();

                // A failed call shows its own ApiException. A call that returned an empty body
                // gets a generic server error built with the same code as the parse-failure path.
                if (error != null || TextUtils.isEmpty(response)) {
                    showError(error != null ? error : new ApiException(ErrorMessages.serverErrorMessage, 3));
                    return;
                }

                try {
                    JSONObject json = new JSONObject(response);
                    Type type = new TypeToken<List<BankModel>>() {}.getType();

                    // A missing "banks" key throws JSONException, which lands in the catch below
                    // as a server error. The array is re-serialised to a string so Gson can
                    // deserialise it with the List<BankModel> type token.
                    String banks = json.getJSONArray("banks").toString();
                    ArrayList<BankModel> bankList = (ArrayList<BankModel>) new Gson().fromJson(banks, type);

                    ArrayList<BankModel> popularBanks = new ArrayList<BankModel>();
                    // "popular_banks" is optional. Without it popularBanks stays empty, and
                    // populateBankList then omits the Popular Banks section.
                    if(json.has("popular_banks")) {
                        popularBanks = (ArrayList<BankModel>) new Gson().fromJson(json.getJSONArray("popular_banks").toString(), type);
                    }

                    // Caches the raw JSON of the full bank array, not the popular list, under a
                    // fixed SessionManager key before the grid is built.
                    SessionManager.getInstance(context).putString("jbgjw25&%$sdjdgal",
                            banks);
                    populateBankList(bankList, popularBanks);
                } catch (JSONException e) {
                    Log.e("WELTELIO", "Exception while parsing bank list.", e);
                    showError(new ApiException(ErrorMessages.serverErrorMessage, 3));
                }
            }

            // Does nothing if the fragment no longer has an activity, because both the analytics
            // tracker and the error dialog need one. Otherwise it reports the exception and shows
            // its message.
            private void showError(ApiException e) {
                if (getActivity() == null) {
                    return;
                }

                AnalyticsTracker.getInstance(getActivity()).sendException(e);
                CoreUtils.showErrorDialog(getActivity(), e.getErrorMessage());
            }
        };

        bankLoader.execute();
    }

    /**
     * Builds the flattened row list and binds a new adapter. For example, 2 popular banks and 5
     * banks in total give 9 rows: header, 2 banks, header, 5 banks. With no popular banks it gives
     * 6 rows.
     */
    private void populateBankList(final ArrayList<BankModel> banks,
                                  ArrayList<BankModel> popularBanks) {
        ArrayList<BankItem> bankList = new ArrayList<BankItem>();
        ArrayList<BankItem> popularBankList = new ArrayList<BankItem>();

        for (BankModel bank: banks) {
            BankItem item = new BankItem();
            item.bank = bank;
            item.isHeader = false;
            bankList.add(item);
        }

        // Replaced on every call rather than appended to, so a repeated load does not duplicate
        // rows.
        bankItems = new ArrayList<BankItem>();

        // The Popular Banks header is only added when there is at least one popular bank. The All
        // Banks header is always added, even when the full list is empty.
        if(popularBanks.size() > 0) {
            for (BankModel bank: popularBanks) {
                BankItem item = new BankItem();
                item.bank = bank;
                item.isHeader = false;
                popularBankList.add(item);
            }

            addSectionHeader("Popular Banks");
            bankItems.addAll(popularBankList);
        }

        addSectionHeader("All Banks");
        bankItems.addAll(bankList);

        // The adapter is handed this same bankItems object and copies it into its own allBanks
        // snapshot for filtering.
        bankAdapter = new BankAdapter(getActivity(), bankItems);
        bankGrid.setAdapter(bankAdapter);
    }

    /**
     * Header rows carry only a heading; their bank stays null. filterBanks relies on that null to
     * drop headers from search results.
     */
    private void addSectionHeader(String heading) {
        BankItem item = new BankItem();
        item.isHeader = true;
        item.heading = heading;

        bankItems.add(item);
    }

    /**
     * Logs the screen event and the analytics screen view on every resume, not just the first.
     */
    @Override
    public void onResume() {
        super.onResume();
        host.logEvent("registration_select_bank");
        AnalyticsTracker.getInstance(getActivity()).sendScreenView("REGISTRATION_BANK_PICKER");
    }

    /**
     * Filters by case-insensitive substring match on the bank name. Before the list has loaded
     * there is no adapter, and the call is ignored.
     */
    @Override
    public void applySearch(String bankName) {
        if (bankAdapter != null) {
            bankAdapter.filterBanks(bankName);
            bankGrid.invalidate();
        }
    }

    /**
     * Restores the full list, headers included, by filtering with the empty string.
     */
    @Override
    public void clearSearch() {
        if (bankAdapter != null) {
            bankAdapter.filterBanks("");
            bankGrid.invalidate();
        }
    }

    /**
     * Grid adapter over mixed header and bank rows. The banks list is what is displayed, and
     * allBanks is the unfiltered snapshot that every filter rebuilds from.
     */
    public class BankAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<BankItem> banks;
        /**
         * Copied once in the constructor, so later filters always start from the complete set of
         * rows, including headers.
         */
        private ArrayList<BankItem> allBanks;

        /**
         * Stores the caller's list itself as banks, so filterBanks clears and refills the caller's
         * list.
         */
        public BankAdapter(Context context, ArrayList<BankItem> banks) {
            this.context = context;
            this.banks = banks;
            allBanks = new ArrayList<BankItem>();
            allBanks.addAll(banks);
        }

        @Override
        public int getCount() {
            return banks.size();
        }

        /**
         * Headers are type 0 and banks type 1. This lets the GridView recycle a convertView only
         * into a row of the same kind, which getView depends on because it inflates a layout per
         * kind only when convertView is null.
         */
        @Override
        public int getItemViewType(int position) {
            return banks.get(position).isHeader ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Disabling header rows keeps them from being clicked, which would otherwise give the item
         * click handler a null bank.
         */
        @Override
        public boolean isEnabled(int position) {
            return !banks.get(position).isHeader;
        }

        @Override
        public Object getItem(int position) {
            return banks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a layout only for a new view. On every call it re-finds the child views and
         * refreshes them, including logo visibility and the click listener, because recycled views
         * keep their previous state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                if (banks.get(position).isHeader) {
                    convertView = inflater.inflate(R.layout.section_header_bank, null);
                } else {
                    convertView = inflater.inflate(R.layout.bank_list_row_new, null);
                }

                // The ViewHolder is attached once per inflated view, and its fields are reassigned
                // below on each bind.
                convertView.setTag(new ViewHolder());
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();
            final BankModel bank = banks.get(position).bank;

            // Header rows only need their heading text. They return before any bank fields are
            // read, because their bank is null.
            if (banks.get(position).isHeader) {
                holder.headingView = (TextView) convertView.findViewById(R.id.heading);
                holder.headingView.setText(banks.get(position).heading);
                return convertView;
            }

            holder.layoutView = (RelativeLayout) convertView.findViewById(R.id.layout_view);
            holder.logoView = (ImageView) convertView.findViewById(R.id.bank_logo);
            holder.nameView = (TextView) convertView.findViewById(R.id.bank_name);
            holder.npciLogoView = (ImageView) convertView.findViewById(R.id.npci_logo);
            // Stays -1 when the symbol matches no case in the switch below. The id switch then
            // falls through to the generic bank icon.
            int bankId = -1;

            // Three display cases: a partner bank gets a dedicated logo by symbol plus a badge
            // chosen by isUpiEnabled; a non-partner UPI-enabled bank gets a logo from a longer
            // symbol table plus the UPI badge; any other bank gets the generic icon and no badge.
            if(bank.isPartner())
            {
                holder.logoView.setVisibility(View.VISIBLE);
                holder.npciLogoView.setVisibility(View.VISIBLE);
                if(bank.isUpiEnabled()) {
                    holder.npciLogoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_upi_logo));
                } else {
                    holder.npciLogoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_imps_logo));
                }

                // Maps a server symbol to a local id. For example, "YESB" gives BANK_YES, which is
                // 13, and the next switch turns that into its square logo. An unknown symbol
                // leaves -1.
                switch(bank.getBankSymbol()) {
                    case "HDFC":
                        bankId = BANK_HDFC;
                        break;
                    case "BARB":
                        bankId = BANK_BOB;
                        break;
                    case "INDUSIND":
                        bankId = BANK_INDUSIND;
                        break;
                    case "BKID":
                        bankId = BANK_BOI;
                        break;
                    case "CSB":
                        bankId = BANK_CSB;
                        break;
                    case "ANDHRA":
                        bankId = BANK_ANDHRA;
                        break;
                    case "BOMAHR":
                        bankId = BANK_MAHARASHTRA;
                        break;
                    case "FEDBANK":
                        bankId = BANK_FEDERAL;
                        break;
                    case "PMCB":
                        bankId = BANK_PMC;
                        break;
                    case "BHARAT":
                        bankId = BANK_BHARAT;
                        break;
                    case "GBCB":
                        bankId = BANK_GREATER;
                        break;
                    case "SRCB":
                        bankId = BANK_SARASWAT;
                        break;
                    case "VBANK":
                        bankId = BANK_VIRTUAL;
                        break;
                    case "YESB":
                        bankId = BANK_YES;
                        break;
                }

                // The default case covers -1, so a partner bank with an unlisted symbol still
                // shows the generic icon instead of a stale recycled image.
                switch (bankId) {
                    case BANK_HDFC:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_hdfc_square));
                        break;
                    case BANK_BOB:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_bank_of_baroda_square));
                        break;
                    case BANK_INDUSIND:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indusind_square));
                        break;
                    case BANK_BOI:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_boi_square));
                        break;
                    case BANK_CSB:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_csb_square));
                        break;
                    case BANK_ANDHRA:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_andhra_square));
                        break;
                    case BANK_MAHARASHTRA:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_bomh_square));
                        break;
                    case BANK_FEDERAL:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_federal_square));
                        break;
                    case BANK_PMC:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pmc_square));
                        break;
                    case BANK_BHARAT:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_bharat_square));
                        break;
                    case BANK_GREATER:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_greater_square));
                        break;
                    case BANK_SARASWAT:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_saraswat_square));
                        break;
                    case BANK_VIRTUAL:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.virtual_bank_logo));
                        break;
                    case BANK_YES:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_yes_bank_square));
                        break;
                    default:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_bank_icon));
                        break;
                }
            } else if(bank.isUpiEnabled()) {
                holder.logoView.setVisibility(View.VISIBLE);
                holder.npciLogoView.setVisibility(View.VISIBLE);
                holder.npciLogoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_upi_logo));

                // Non-partner banks are looked up directly by symbol. Some symbols share a
                // drawable with another symbol, and unmatched symbols get the generic icon.
                switch (bank.getBankSymbol()) {
                    case "INDUSIND":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indusind_square));
                        break;
                    case "BOMAHR":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_bomh_square));
                        break;
                    case "FEDBANK":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_federal_square));
                        break;
                    case "BARB":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_bank_of_baroda_square));
                        break;
                    case "IDFB":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_idfc_square));
                        break;
                    case "RATN":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_rbl_square));
                        break;
                    case "SCBL":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_stanchart_square));
                        break;
                    case "HSBC":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_hsbc_square));
                        break;
                    case "KARNTKB":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_karnataka_square));
                        break;
                    case "VIJB":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_vijaya_square));
                        break;
                    case "ALLA":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_allahabad_bank_square));
                        break;
                    case "ORBC":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_obc_square));
                        break;
                    case "CENTRAL":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_cbi_square));
                        break;
                    case "KKBK":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_kotak_square));
                        break;
                    case "SBI":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_sbi_square));
                        break;
                    case "HDFCPAY":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_hdfc_square));
                        break;
                    case "INDB":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indusind_square));
                        break;
                    case "DCBL":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_dcb_square));
                        break;
                    case "UTBI":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_ubi_square));
                        break;
                    case "TJSB":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tjsb_square));
                        break;
                    case "YESB":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_yes_bank_square));
                        break;
                    case "IBKL":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_idbi_square));
                        break;
                    case "SIB":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_sib_square));
                        break;
                    case "PNB":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pnb_square));
                        break;
                    case "UNION":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_union_square));
                        break;
                    case "UCBA":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_uco_square));
                        break;
                    case "ICICI":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_icici_square));
                        break;
                    case "CNRB":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_canara_square));
                        break;
                    case "UTIB":
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_axis_bank_square));
                        break;
                    default:
                        holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_bank_icon));
                        break;
                }
            } else {
                // This branch hides the badge but does not change logoView's visibility, so a row
                // keeps whatever logo visibility it already had.
                holder.npciLogoView.setVisibility(View.GONE);
                holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_bank_icon));
            }

            holder.nameView.setText(banks.get(position).bank.getName());

            // Set on each bind so that a recycled row selects the bank it currently shows. This
            // row click both selects the bank on the host and logs a selection event.
            holder.layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("BANK", bank.getName());
                    host.setBankModel(bank);

                    // JSONObject.put can throw JSONException. In that case the failure is reported
                    // to analytics and logged, while the bank selection made just above still
                    // stands.
                    try {
                        JSONObject object = new JSONObject();
                        object.put("bank_name", bank.getName());
                        object.put("partner_bank", bank.isPartner());
                        object.put("upi_enabled", bank.isUpiEnabled());

                        EventLogger.getInstance(getActivity()).logEventWithJson("user_selected_bank", object);
                    } catch (JSONException e) {
                        AnalyticsTracker.getInstance(getActivity()).sendException(e);
                        Log.e("WELTELIO","Exception raised",e);
                    }
                }
            });

            return convertView;
        }

        /**
         * Filters the list to banks whose name contains the given text.
         *
         * @param bankName text to match, case-insensitive; empty shows all banks
         */
        public void filterBanks(String bankName) {
            // A null argument would throw here, so callers pass "" to clear the filter.
            // Lower-casing with the default locale matches how names are lower-cased below.
            bankName = bankName.toLowerCase(Locale.getDefault());
            banks.clear();
            // An empty query restores every row, headers included. For example, "ban" keeps only
            // banks whose lower-cased name contains "ban", and no headers.
            if (bankName.length() == 0) {
                banks.addAll(allBanks);
            } else {
                for (BankItem item: allBanks) {
                    // Header rows have no bank and are skipped, so filtered results contain no
                    // section headers.
                    if (null == item.bank) {
                        continue;
                    }

                    if (bankName.length() != 0
                            && item.bank.getName().toLowerCase(Locale.getDefault())
                                    .contains(bankName)) {
                        banks.add(item);
                    }
                }
            }
            // Tells the GridView that the contents changed so it rebinds the visible rows.
            notifyDataSetChanged();
        }

        /**
         * Holds one row's child views. Header rows only use headingView, and bank rows use the
         * other four fields.
         */
        class ViewHolder {
            ImageView logoView;
            TextView nameView;
            ImageView npciLogoView;
            RelativeLayout layoutView;
            TextView headingView;
        }
    }

    /**
     * One grid row: when isHeader is true only heading is set, otherwise only bank is set.
     */
    private static class BankItem {
        boolean isHeader;
        String heading;
        BankModel bank;
    }
}
