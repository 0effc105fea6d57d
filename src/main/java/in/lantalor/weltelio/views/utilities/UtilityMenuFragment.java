/*
 * Builds the utilities menu for an account and can jump straight into one utility. newInstance
 * stores accountId in the arguments bundle, and onCreateView reads that bundle, creates a
 * UtilityCache and starts loadUtilities. loadUtilities checks the network, shows progress and asks
 * the cache for the account's services. On success, showUtilities adds a clickable row per
 * service, then openPendingFlow opens the service named by flow_type_name in the same arguments
 * once, with its prefilled values. On failure the menu is hidden and the fragment backs out. Row
 * clicks and the pending flow both call into the host UtilityActivity.
 */
package in.lantalor.weltelio.views.utilities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.api.SecureApiClient;
import in.lantalor.weltelio.b.AnalyticsTracker;

import java.util.ArrayList;

public class UtilityMenuFragment extends Fragment {

    /**
     * Kept until the first successful load, then cleared by openPendingFlow so the pending flow
     * cannot run again on a later load.
     */
    private Bundle pendingArguments;
    private String accountId;
    private LinearLayout utilityItemLayout;
    private TextView tryAgainView;
    private LinearLayout noInternetLayout;
    private UtilityCache utilitiesLoader;
    private RelativeLayout menuCard;
    private TextView placeholderView;

    /**
     * A null bundle is replaced by a new one; otherwise accountId is added to the caller's bundle,
     * which becomes the fragment's arguments and can carry flow_type_name, msisdn, amount,
     * operator_symbol, landline_std and dob for openPendingFlow.
     */
    public static UtilityMenuFragment newInstance(String accountId, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable("accountId", accountId);
        UtilityMenuFragment fragment = new UtilityMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_utilities_menu, container, false);
        // Must run before loadUtilities, which reads accountId and later pendingArguments.
        readArguments();
        utilitiesLoader = new UtilityCache(getActivity());

        utilityItemLayout = (LinearLayout) rootView.findViewById(R.id.utility_item_layout);
        noInternetLayout = (LinearLayout) rootView.findViewById(R.id.no_internet_connection_layout);
        menuCard = (RelativeLayout) rootView.findViewById(R.id.menu_card);
        placeholderView = (TextView) rootView.findViewById(R.id.utility_menu_placeholder);

        tryAgainView = (TextView) rootView.findViewById(R.id.try_again_text);
        // Retrying reruns the whole load, including the network check.
        tryAgainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadUtilities();
            }
        });
        loadUtilities();
        return rootView;
    }

    /**
     * Each resume reports a screen view and hides the soft keyboard if some view still holds
     * focus.
     */
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance(getActivity()).sendScreenView("UTILITIES_MENU");
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void readArguments() {
        pendingArguments = getArguments();
        accountId = (String) getArguments().getSerializable("accountId");
    }

    private void loadUtilities() {
        // Without a network, no request is made and no progress is shown; the no-internet layout
        // is switched on and stays until a later successful load hides it.
        if (!SecureApiClient.isNetworkAvailable(getActivity())) {
            if (noInternetLayout.getVisibility() == View.GONE) {
                noInternetLayout.setVisibility(View.VISIBLE);
            }
            return;
        } else {
            // Progress is shown only when the host is a UtilityActivity, matching the checks in
            // both callbacks.
            if (getActivity() instanceof UtilityActivity) {
                ((UtilityActivity) getActivity()).showProgress("");
            }

            utilitiesLoader.loadUtilities(accountId, new UtilityCache.Callback<ArrayList<UtilityService>>() {
                @Override
                public void onResult(ArrayList<UtilityService> response) {
                    if (getActivity() instanceof UtilityActivity) {
                        ((UtilityActivity) getActivity()).hideProgress();
                    }
                    // Success reveals the menu card and clears any earlier no-internet message
                    // before the rows are added.
                    menuCard.setVisibility(View.VISIBLE);
                    noInternetLayout.setVisibility(View.GONE);
                    showUtilities(response);
                }

                @Override
                public void onFailure() {
                    // Failure handling runs only when the host is a UtilityActivity: it hides the
                    // menu, shows the no-internet layout if the network has dropped, shows the
                    // placeholder and then backs out of the screen.
                    if (getActivity() instanceof UtilityActivity) {
                        ((UtilityActivity) getActivity()).hideProgress();
                        menuCard.setVisibility(View.GONE);
                        if (!SecureApiClient.isNetworkAvailable(getActivity())
                                && noInternetLayout.getVisibility() == View.GONE) {
                            noInternetLayout.setVisibility(View.VISIBLE);
                        }
                        placeholderView.setVisibility(View.VISIBLE);
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    private void showUtilities(ArrayList<UtilityService> utilities) {
        // Rows and the pending flow are skipped when the fragment is detached.
        if (getActivity() != null) {
            // Rows are appended to utilityItemLayout, one per service, in the order the cache
            // returns them, and each is tagged with its service type.
            for (UtilityService utility : utilities) {
                TextView textView = new TextView(getActivity());
                textView.setTag(utility.getType());
                textView.setText(utility.getName());
                textView.setTextColor(getActivity().getResources().getColor(R.color.colorPrimaryDark));
                textView.setTextSize(14);
                applyIcon(utility, textView);
                textView.setBackgroundResource(R.drawable.bg_button_selection);
                textView.setClickable(true);
                textView.setGravity(Gravity.CENTER_VERTICAL);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins and padding are raw pixel values, so their physical size varies with
                // screen density.
                layoutParams.setMargins(10, 10, 10, 10);
                textView.setLayoutParams(layoutParams);
                textView.setPadding(16, 16, 16, 16);

                textView.setOnClickListener(new UtilityClickListener(utility));
                utilityItemLayout.addView(textView);
            }
        }
        // Runs even when the fragment is detached; openPendingFlow checks for the activity itself.
        openPendingFlow(utilities);
    }

    private void applyIcon(UtilityService utility, TextView textView) {
        // Types are matched exactly, with case counting; any type not listed falls to the default
        // bill icon, which POSTPAID also uses.
        switch (utility.getType()) {
            case "PREPAID":
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mobile, 0, 0, 0);
                break;
            case "DTH":
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dth, 0, 0, 0);
                break;
            case "DATACARD":
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_datacard, 0, 0, 0);
                break;
            case "POSTPAID":
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bill, 0, 0, 0);
                break;
            case "WALLET_TOPUP_BMS":
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wallet, 0, 0, 0);
                break;
            case "BILL_GAS":
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gas, 0, 0, 0);
                break;
            case "BILL_ELECTRICITY":
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_electricity, 0, 0, 0);
                break;
            case "BILL_LANDLINE":
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_landline, 0, 0, 0);
                break;
            case "WALLET_TOPUP_OLA":
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wallet, 0, 0, 0);
                break;
            case "BILL_INSURANCE":
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chillrx_insurance, 0, 0, 0);
                break;
            case "BROADBAND":
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_broadband, 0, 0, 0);
                break;
            default:
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bill, 0, 0, 0);
        }
    }

    private void openPendingFlow(ArrayList<UtilityService> utilities) {
        // For example, arguments with flow_type_name "dth" open the service of type DTH with the
        // stored msisdn and amount; the field is cleared and the name removed first, so a second
        // load does nothing.
        Bundle args = pendingArguments;
        if (args != null && getActivity() != null) {
            String type = args.getString("flow_type_name");
            // The pending flow is opened only once
            pendingArguments = null;
            args.remove("flow_type_name");
            // An empty or missing flow type uses up the arguments without opening anything.
            if (!TextUtils.isEmpty(type)) {
                // getLong yields 0 when no amount was stored.
                startPendingFlow(utilities, type, args.getString("msisdn"),
                        args.getLong("amount"), args.getString("operator_symbol"),
                        args.getString("landline_std"), args.getString("dob"));
            }
        }
    }

    private void startPendingFlow(ArrayList<UtilityService> utilities, String serviceType,
                                  String msisdn, long amount, String operatorSymbol, String std, String dob) {
        // Matching ignores case and stops at the first service found; if none matches, nothing is
        // opened.
        for (UtilityService utility : utilities) {
            if (utility.getType().toLowerCase().equals(serviceType.toLowerCase())) {
                ((UtilityActivity) getActivity()).openUtilityDetails(utility, msisdn, amount, operatorSymbol, std, dob);
                break;
            }
        }
    }

    /**
     * Each row gets its own listener bound to its service, which opens the service with the
     * activity's defaults instead of the pending values.
     */
    class UtilityClickListener implements View.OnClickListener {
        private UtilityService utility;

        UtilityClickListener(UtilityService utility) {
            this.utility = utility;
        }

        @Override
        public void onClick(View view) {
            ((UtilityActivity) getActivity()).openUtilityWithDefaults(utility);
        }
    }
}
