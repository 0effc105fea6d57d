/*
 * Builds the home menu: it picks one of two layouts from a session flag, attaches one shared click
 * listener to every menu tile the chosen layout contains, and on each resume reports a screen
 * view, refreshes the user's city attribute and shows or hides the powered-by strip. onCreateView
 * sets rootView, which bindMenuItems and onResume then read, so they depend on it running first.
 * MenuClickListener tells the tiles apart by view id. Each branch either casts the host activity
 * to LinkRouter and calls it, or starts an activity directly, and then logs an analytics event. A
 * host that is not a LinkRouter makes the casting branches throw ClassCastException.
 */
package in.lantalor.weltelio.views.core.fragments;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.moe.pushlibrary.MoEHelper;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.utils.LocationUtils;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;
import in.lantalor.weltelio.views.navigation.LinkRouter;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.referral.ReferralActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class HomeMenuFragment extends Fragment {

    /**
     * Holds the inflated layout so that onResume can find the powered-by strip. It is null until
     * onCreateView runs.
     */
    private View rootView;
    public HomeMenuFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SessionManager session  =SessionManager.getInstance(getActivity());
        // When the "pkcwcnonve" session boolean is false, the standard menu is used; otherwise the
        // business menu is. bindMenuItems checks the same flag to decide which extra tiles to
        // wire.
        if(!session.getBoolean("pkcwcnonve")){
            rootView = inflater.inflate(R.layout.fragment_new_menu, container, false);
        }else{
            rootView = inflater.inflate(R.layout.fragment_new_business_menu, container, false);
        }
        // Must follow inflation, because bindMenuItems looks up every tile through rootView.
        bindMenuItems();
        return rootView;
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(getActivity());
        analyticsTracker.sendScreenView("MENU_FRAGMENT");
        // The city is refreshed only while location is enabled; otherwise the stored attribute is
        // left as it was.
        if(LocationUtils.isLocationEnabled(getActivity())){
            updateCityName();
        }

        BankAccount account = BankUtils.getDefaultAccount(getActivity());

        // The strip may be absent from a layout, hence the null check. It is visible only when a
        // default account exists and reports a VPA.
        LinearLayout poweredBy = (LinearLayout) rootView.findViewById(R.id.powered_by);
        if(poweredBy != null) {
            poweredBy.setVisibility(account != null && account.isVpaAvailable() ? View.VISIBLE : View.GONE);
        }

    }
    private void updateCityName(){
        // With no last known location, nothing is geocoded and nothing is sent.
        Location currentBestLocation = LocationUtils.getBestLastLocation(getActivity());
        if (currentBestLocation != null) {
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(getActivity(), Locale.getDefault());

            try {
                // Asks for at most one address. This is a blocking Geocoder call made from
                // onResume.
                addresses = geocoder.getFromLocation(currentBestLocation.getLatitude(), currentBestLocation.getLongitude(), 1);
                // An empty result means no match, so neither the push-library CITY attribute nor
                // the logged event is sent.
                if(addresses.size() > 0 ) {
                    MoEHelper.getInstance(getActivity()).setUserAttribute("CITY", addresses.get(0).getLocality());
                    in.lantalor.weltelio.EventLogger.getInstance(getActivity()).logEventWithValue("moengange_city_event_update", "stores");
                }
            } catch (IOException e) {
                // An IOException, such as a geocoder with no backend or network, is only printed,
                // and the CITY attribute stays unchanged.
                e.printStackTrace();
            }
        }
    }
    private void bindMenuItems() {
        View itemSend = rootView.findViewById(R.id.send_item_container);
        View itemRecharge = rootView.findViewById(R.id.recharge_item_container);
        View itemCollect = rootView.findViewById(R.id.collect_item_container);
        View itemScan = rootView.findViewById(R.id.scan_item_container);
        View itemInvite = rootView.findViewById(R.id.invite_item_container);


        // A single instance serves every tile, because onClick dispatches on the clicked view's
        // id.
        MenuClickListener menuClickListener = new MenuClickListener();

        // Each lookup may return null because the two layouts need not contain every tile. A
        // missing tile simply gets no listener.
        if (itemSend != null) {
            itemSend.setOnClickListener(menuClickListener);
        }

        if (itemRecharge != null) {
            itemRecharge.setOnClickListener(menuClickListener);
        }

        if (itemCollect != null) {
            itemCollect.setOnClickListener(menuClickListener);
        }

        SessionManager session  =SessionManager.getInstance(getActivity());
        // Beneficiaries and manage-account tiles are wired only for the standard layout. Under the
        // business flag they get no listener even if they exist.
        if(!session.getBoolean("pkcwcnonve")){

            View itemBeneficiaries = rootView.findViewById(R.id.beneficiaries_item_container);
            if (itemBeneficiaries != null) {
                itemBeneficiaries.setOnClickListener(menuClickListener);
            }
            View itemManageAccount = rootView.findViewById(R.id.manage_account_item_container);
            if (itemManageAccount != null) {
                itemManageAccount.setOnClickListener(menuClickListener);
            }
        }
        if (itemScan != null) {
            itemScan.setOnClickListener(menuClickListener);
        }
        if (itemInvite != null) {
            itemInvite.setOnClickListener(menuClickListener);
        }

    }

    /**
     * A non-static inner class, so it can call the fragment's getActivity() and startActivity().
     */
    class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Each case runs its action first and then logs an event. Ids with no case fall to
            // default and do nothing.
            switch (v.getId()) {
                case R.id.send_item_container:
                    ((LinkRouter)getActivity()).routeUrl(String.valueOf(102), false);
                    EventLogger.getInstance(getActivity()).logEvent("home_send_clicked");
                    break;
                case R.id.collect_item_container:
                    ((LinkRouter)getActivity()).setProgressVisible(false);
                    EventLogger.getInstance(getActivity()).logEvent("home_collect_clicked");
                    break;
                case R.id.beneficiaries_item_container:
                    ((LinkRouter)getActivity()).routeUrl(String.valueOf(107), false);
                    EventLogger.getInstance(getActivity()).logEvent("home_beneficiaries_clicked");
                    break;
                case R.id.manage_account_item_container:
                    // Opens the account screen with action "manage_account" and a "source" extra
                    // of "home".
                    Intent intent = new Intent(getActivity(),MultipleAccountActivity.class);
                    intent.setAction("manage_account");
                    intent.putExtra("source","home");
                    startActivity(intent);
                    EventLogger.getInstance(getActivity()).logEvent("home_manage_account_clicked ");
                    break;
                case R.id.recharge_item_container:
                    ((LinkRouter)getActivity()).showMessage(false, "");
                    EventLogger.getInstance(getActivity()).logEvent("home_utilities_clicked");
                    break;
                // Scan goes through routeExternalUrl rather than routeUrl, passing the code as the
                // string "801".
                case R.id.scan_item_container:
                    ((LinkRouter)getActivity()).routeExternalUrl(String.valueOf(801), false);
                    EventLogger.getInstance(getActivity()).logEvent("home_scan_and_pay_clicked");
                    break;
                case R.id.invite_item_container:
                    Intent referral = new Intent(getActivity(), ReferralActivity.class);
                    startActivity(referral);
                    EventLogger.getInstance(getActivity()).logEvent("home_invite_clicked ");
                    break;
                default:
                    break;
            }
        }
    }
}
