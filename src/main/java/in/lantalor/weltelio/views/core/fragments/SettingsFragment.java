/*
 * Builds and drives a settings screen. buildItems fills a list of SettingsItem rows from
 * SessionManager values and feature flags, setupList binds them to a ListView through
 * SettingsAdapter, and one click listener dispatches on each row's numeric code to dialogs,
 * activities or CoreActivity methods. The context field is set in onAttach and cleared in
 * onDetach, and most paths cast it to CoreActivity. onResume rebuilds the whole list through
 * refresh, and first starts a background email check when the stored status is 1; if that check
 * succeeds it marks the email verified and refreshes again. Language changes are stored locally,
 * sent to the server in the background, and followed by recreating the activity, while
 * deregistration comes back through onActivityResult with a reset prompt.
 */
package in.lantalor.weltelio.views.core.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.ContactSyncManager;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.views.PinVerificationDialog;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.loan.LoanActivity;
import in.lantalor.weltelio.views.lock.AppLockSettingsActivity;
import in.lantalor.weltelio.views.referral.ReferralActivity;
import in.lantalor.weltelio.views.settings.WeltelioAddress;
import in.lantalor.weltelio.views.settings.SettingsAdapter;
import in.lantalor.weltelio.views.settings.SettingsItem;
import in.lantalor.weltelio.views.upi.HdfcRegistrationActivity;
import in.lantalor.weltelio.views.upi.UpiDetailsActivity;
import in.lantalor.weltelio.views.upi.UpiDisputesActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * Rows in display order; buildItems replaces it with a fresh list on each call, so refresh
     * never appends to old rows.
     */
    ArrayList<SettingsItem> items;
    /**
     * Looked up in onCreateView; its versionName forms the text of the last row.
     */
    PackageInfo packageInfo;
    private ListView listView;
    private SettingsAdapter adapter;
    View rootView;
    /**
     * Set in onAttach and nulled in onDetach; onResume and refresh check it before touching
     * SessionManager.
     */
    private Context context;
    /**
     * Written by saveLanguage on the main thread just before its background request reads it.
     */
    private String sessionToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        //Get version info
        try {
            // Flag 0 asks for no extra package data; only versionName is read later.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("APP", "Exception raised", e);
        }

        //Initialize ListView
        listView = (ListView) rootView.findViewById(R.id.list_view);
        // No dividers; section breaks come from the empty rows whose third argument is 2.
        listView.setDivider(null);

        //Build Items
        buildItems(rootView);

        //Setup the list
        setupList();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Status 1 is the value buildItems shows as unverified, so only then is the server asked
        // whether the address has since been confirmed; the check runs in the background and may
        // cause a second refresh.
        if (context != null && SessionManager.getInstance(context).getEmailStatus() == 1) {
            checkEmailStatus();
        }
        // Rebuilds every row so values changed in other screens, such as address or date of birth,
        // show on return.
        refresh();
    }

    /**
     * Each SettingsItem takes a title, a subtitle, a row kind (0 for section titles without icon,
     * 1 for icon rows, 2 for empty spacers, 3 for the version line), an icon, the code the click
     * listener switches on, and a boolean plus string that only the email row sets.
     */
    private void buildItems(View view) {
        items = new ArrayList<>();

        //Account Section
        if (SessionManager.getInstance(context).isEnabled("ahj@&^wohg$#*@!")) {
            // Look for an active account that already has its details filled in
            Iterator<BankAccount> iterator = SessionManager.getInstance(context).getAccounts().iterator();
            // Becomes true at the first account that is active, has a VPA and has an account
            // number; the loop stops there.
            boolean hasLinkedAccount = false;
            while (iterator.hasNext()) {
                BankAccount account = iterator.next();
                if ("active".equals(account.getStatus()) && account.isVpaAvailable() && account.hasAccountNumber()) {
                    hasLinkedAccount = true;
                    break;
                }
            }
            // Both labels carry code 121, which opens UpiDetailsActivity; only the wording
            // differs.
            if (!hasLinkedAccount) {
                items.add(new SettingsItem(getString(R.string.enter_ac_no), "",
                        1, R.drawable.ic_settings_applicationlock, 121, false, ""));
            } else {
                items.add(new SettingsItem(getString(R.string.your_ac_details), "",
                        1, R.drawable.ic_settings_applicationlock, 121, false, ""));
            }
        }

        if (SessionManager.getInstance(context).isEnabled("*&fksjgb40325!@#$")) {
            // Code 124 opens MultipleAccountActivity with the add_account action.
            items.add(new SettingsItem("Create UPI ID", "",
                    1, R.drawable.ic_settings_applicationlock, 124, false, ""));
        }

        // The same flag also hides the services section and the contact sync row below, so all
        // three toggle together.
        if (!SessionManager.getInstance(context).isEnabled("pkcwcnonve")) {
            items.add(new SettingsItem(getString(R.string.manage_account), "",
                    1, R.drawable.ic_settings_applicationlock, 117, false, ""));
        }

        items.add(new SettingsItem(getString(R.string.application_lock), "",
                1, R.drawable.ic_settings_applicationlock, 105, false, ""));
        // Empty spacer row closing the account section; code 110 is shared by every spacer and the
        // version row.
        items.add(new SettingsItem("", "", 2, 0, 110, false, ""));

        //Services Section
        if (SessionManager.getInstance(context).isEnabled("PPdc^bk&B@11983_dDa&$")
                && !SessionManager.getInstance(getActivity()).isEnabled("pkcwcnonve")) {
            // Loans need the services flag on and the manage-account flag off; this second check
            // reads SessionManager through getActivity rather than context.
            items.add(new SettingsItem(getString(R.string.services), "",
                    0, 0, 112, false, ""));
            items.add(new SettingsItem(getString(R.string.loans), "",
                    1, R.drawable.ic_settings_applicationlock, 119, false, ""));
            items.add(new SettingsItem("", "", 2, 0, 110, false, ""));
        }

        //Personal Section
        items.add(new SettingsItem(getString(R.string.personal_info), "",
                0, 0, 112, false, ""));

        // Stored display name; tapping its row (code 118) calls CoreActivity.resetAccount.
        String personalName = SessionManager.getInstance(context).getString("UqlhZ6zMFv");
        items.add(new SettingsItem(personalName, getString(R.string.name_),
                1, R.drawable.ic_settings_address, 118, false, ""));

        //Address
        WeltelioAddress address = SessionManager.getInstance(context).getAddress();

        // With a stored address the title shows the masked form and the subtitle the label;
        // without one the label itself becomes the title, as with date of birth and email below.
        if (address != null) {

            String addressText = formatAddress(address, true);

            items.add(new SettingsItem(addressText, getString(R.string.address),
                    1, R.drawable.ic_settings_address, 101, false, ""));
        } else {
            items.add(new SettingsItem(getString(R.string.address), "",
                    1, R.drawable.ic_settings_address, 101, false, ""));
        }

        //DoB
        String dob = SessionManager.getInstance(context).getDob();

        if (!TextUtils.isEmpty(dob)) {


            String text = maskDob(dob, true);

            items.add(new SettingsItem(text, getString(R.string.date_of_birth),
                    1, R.drawable.ic_settings_dob, 102, false, ""));
        } else {
            items.add(new SettingsItem(getString(R.string.date_of_birth), "",
                    1, R.drawable.ic_settings_dob, 102, false, ""));
        }

        //Email
        String email = SessionManager.getInstance(context).getString("aaaa011lk");

        if (!TextUtils.isEmpty(email)) {
            String text = maskEmail(email, true);

            int status = SessionManager.getInstance(context).getEmailStatus();

            // Status 1 tags the row unverified; any other value, 2 included, tags it verified.
            if (status == 1) {
                items.add(new SettingsItem(text, getString(R.string.email),
                        1, R.drawable.ic_settings_email, 103, true, "unverified"));
            } else {
                items.add(new SettingsItem(text, getString(R.string.email),
                        1, R.drawable.ic_settings_email, 103, true, "verified"));
            }
        } else {
            // With no email stored the row asks for verification; code 103 opens the same
            // verification dialog in both cases.
            items.add(new SettingsItem(getString(R.string.verify_email), "",
                    1, R.drawable.ic_settings_email, 103, false, ""));
        }

        String vpa = SessionManager.getInstance(context).getString("al%^s4uHsG7csKar!");
        // The UPI section needs a stored VPA that is neither empty nor NA in any letter case.
        if (!TextUtils.isEmpty(vpa) && !"NA".equalsIgnoreCase(vpa)) {
            items.add(new SettingsItem("", "", 2, 0, 110, false, ""));
            items.add(new SettingsItem(getString(R.string.upi_settings), "",
                    0, 0, 112, false, ""));
            items.add(new SettingsItem(vpa, getString(R.string.upi_id),
                    1, R.drawable.ic_settings_address, 122, false, ""));
            String defaultVpa = getString(R.string.no);
            // The default-UPI row shows Yes or No from this flag; tapping it (code 125) calls
            // updateDefaultUpi.
            if (SessionManager.getInstance(context).isEnabled("403*&fks5!@#$jgb25$")) {
                defaultVpa = getString(R.string.yes);
            }
            items.add(new SettingsItem(getString(R.string.default_upi_id), defaultVpa,
                    1, R.drawable.ic_settings_address, 125, false, ""));
            items.add(new SettingsItem(getString(R.string.upi_raise_dispute), "",
                    1, R.drawable.ic_settings_address, 120, false, ""));
            // Code 126 starts the registration activity for result with the deregister action.
            items.add(new SettingsItem(getString(R.string.de_register_upi_id), "",
                    1, R.drawable.ic_settings_address, 126, false, ""));
        }


        //Others Section
        items.add(new SettingsItem("", "", 2, 0, 110, false, ""));
        items.add(new SettingsItem(getString(R.string.others), "",
                0, 0, 112, false, ""));
        items.add(new SettingsItem(getString(R.string.invite_your_friends), "",
                1, R.drawable.ic_settings_email, 123, false, ""));
        // Contact sync is hidden by the same flag as manage account.
        if (!SessionManager.getInstance(context).isEnabled("pkcwcnonve")) {
            items.add(new SettingsItem(getString(R.string.sync_contacts), "",
                    1, R.drawable.ic_sync_contacts_settings, 111, false, ""));
        }

        String setLanguage = SessionManager.getInstance(context).getString("change_language");

        if(setLanguage.equals("en")) {

        }

        // The subtitle is a literal rather than a resource, so it reads the same in either locale.
        items.add(new SettingsItem(getString(R.string.change_language), "भाषा बदले",
                1, R.drawable.ic_settings_terms_and_conditions, 127, false, ""));


        // Code 113 asks for confirmation before anything is reset.
        items.add(new SettingsItem(getString(R.string.nav_reset_account), "",
                1, R.drawable.ic_reset_empty_img, 113, false, ""));

        //Info Section
        items.add(new SettingsItem("", "", 2, 0, 110, false, ""));
        items.add(new SettingsItem(getString(R.string.legal), "",
                0, 0, 112, false, ""));
        items.add(new SettingsItem(getString(R.string.terms_and_conditions), "",
                1, R.drawable.ic_settings_terms_and_conditions, 108, false, ""));
        items.add(new SettingsItem(getString(R.string.privacy_policy), "",
                1, R.drawable.ic_settings_privacy_policy, 109, false, ""));
        items.add(new SettingsItem(getString(R.string.opensource_lib), "",
                1, R.drawable.ic_settings_terms_and_conditions, 115, false, ""));

        //Version
        items.add(new SettingsItem("", "", 2, 0, 110, false, ""));
        // Kind 3 marks the version row; it shares code 110 with the spacers, so a tap on any of
        // them reaches openAboutSettings.
        items.add(new SettingsItem(getString(R.string.version) + packageInfo.versionName, "",
                3, R.drawable.ic_settings_privacy_policy, 110, false, ""));
    }

    //Tell list view about the items
    private void setupList() {
        // A new adapter over the current items is made on each call, so refresh replaces the
        // binding instead of mutating the old one.
        adapter = new SettingsAdapter(context, items);

        listView.setAdapter(adapter);

        //Capture item select event
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The long row id is narrowed to int; these cases use the same numbers buildItems
                // gave its rows.
                int userId = (int) id;

                switch (userId) {
                    // Name row: logs more_click_email_id and calls resetAccount.
                    case 118:

                        EventLogger.getInstance(context).logEvent("more_click_email_id");
                        ((CoreActivity) context).resetAccount();

                        break;

                    case 101:

                        EventLogger.getInstance(context).logEvent("more_click_set_address");

                        ((CoreActivity) context).showAddressDialog();

                        break;

                    case 102:

                        EventLogger.getInstance(context).logEvent("more_click_dob");

                        ((CoreActivity) context).showDobPicker();

                        break;

                    case 103:

                        EventLogger.getInstance(context).logEvent("more_click_email_id");

                        ((CoreActivity) context).showEmailVerificationDialog();

                        break;

                    case 105:

                        EventLogger.getInstance(context).logEvent("more_click_application_lock");

                        Intent appLockIntent = new Intent(context, AppLockSettingsActivity.class);
                        startActivity(appLockIntent);

                        break;

                    // Reached from spacer rows and the version row, which all carry 110.
                    case 110:

                        EventLogger.getInstance(context).logEvent("more_click_about");

                        ((CoreActivity) context).openAboutSettings();

                        break;

                    case 114:

                        EventLogger.getInstance(context).logEvent("change_mpin");

                        ((CoreActivity) context).openAccountSettings();

                        break;

                    case 116:

                        EventLogger.getInstance(context).logEvent("change_mpin");

                        ((CoreActivity) context).openAccountSettings();

                        break;

                    // Only opens the confirmation dialog; resetApp runs only if the user accepts.
                    case 113:
                        EventLogger.getInstance(context).logEvent("perform_reset");

                        showResetAccountDialog();

                        break;

                    case 106:

                        openTransactionLimit();

                        break;

                    // Legal pages open through CoreActivity.openWebPage with fixed addresses.
                    case 108:

                        EventLogger.getInstance(context).logEvent("more_click_terms_and_conditions");

                        ((CoreActivity) context).openWebPage("https://www.app.example/terms.html");

                        break;

                    case 109:

                        EventLogger.getInstance(context).logEvent("more_click_privacy_policy");

                        ((CoreActivity) context).openWebPage("https://app.example/privacy.html");

                        break;

                    case 115:
                        EventLogger.getInstance(context).logEvent("more_click_open_source_licences");

                        ((CoreActivity) context).openWebPage("https://www.app.example/licenses");

                        break;
                    // Invite row; this 123 is a row code, separate from the request code 123 used
                    // by startDeregister.
                    case 123:

                        Intent intentShareReferal = new Intent(getActivity(), ReferralActivity.class);
                        startActivity(intentShareReferal);
                        EventLogger.getInstance(getActivity()).logEvent("more_invite_clicked ");

                        break;
                    case 120:

                        EventLogger.getInstance(context).logEvent("upi_raise_disputes");

                        Intent intentDisputes = new Intent(context, UpiDisputesActivity.class);
                        startActivity(intentDisputes);

                        break;
                    case 121:

                        EventLogger.getInstance(context).logEvent("upi_account_details");

                        Intent intent = new Intent(context, UpiDetailsActivity.class);
                        startActivity(intent);

                        break;
                    // Opens the deregistration flow; the event is logged after the launch call.
                    case 126:
                        startDeregister();
                        EventLogger.getInstance(getActivity()).logEvent("more_deregister");
                        break;
                    case 125:
                        ((CoreActivity) context).updateDefaultUpi();
                        EventLogger.getInstance(getActivity()).logEvent("more_select_default_vpa");

                        break;
                    case 111:
                        EventLogger.getInstance(context).logEvent("perform_contact_sync");
                        syncContacts();
                        break;
                    case 119:
                        EventLogger.getInstance(context).logEvent("more_tab_click_loans");
                        Intent intentLoan = new Intent(context, LoanActivity.class);
                        startActivity(intentLoan);
                        break;
                    case 124:
                        // Add-account and manage-account both open MultipleAccountActivity, told
                        // apart only by the intent action, and both carry source settings.
                        Intent addAccountIntent = new Intent(context, MultipleAccountActivity.class);
                        addAccountIntent.setAction("add_account");
                        addAccountIntent.putExtra("source", "settings");

                        startActivity(addAccountIntent);
                        break;
                    case 117:
                        Intent manageAccIntent = new Intent(context, MultipleAccountActivity.class);
                        manageAccIntent.setAction("manage_account");
                        manageAccIntent.putExtra("source", "settings");

                        startActivity(manageAccIntent);
                        break;
                    case 127:
                        // Language picker: option index 0 is English and 1 is Hindi, matching the
                        // switch in onClick.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setTitle(Html.fromHtml("<font color='#48b337'><b>Change Language</b></font>"));

                        String[] options = {"English", "Hindi"};

                        builder.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Dismissed before switching because a switch recreates the
                                // activity.
                                dialog.dismiss();

                                switch (which) {
                                    case 0:
                                        switchToEnglish();
                                        break;

                                    case 1:
                                        switchToHindi();
                                        break;
                                }
                            }
                        });

                        builder.show();

                        break;

                    default:
                        break;
                }
            }
        });
    }


    /**
     * Shows only a toast when Hindi is already stored. Otherwise it logs, starts the server
     * update, stores hi locally, applies the locale and recreates the activity so views reload
     * their strings. saveLanguage must come before recreate because it reads getActivity while the
     * fragment is still attached.
     */
    private void switchToHindi() {

        if (in.lantalor.weltelio.views.core.SessionManager.getInstance(context).getString("change_language").equals("hi")) {
            Toast.makeText(context, "Already set as Hindi", Toast.LENGTH_SHORT).show();
        } else {
            logLanguageChange("hi");
            saveLanguage("hi");
            in.lantalor.weltelio.views.core.SessionManager.getInstance(context).putString("change_language", "hi");

            Locale locale = new Locale("hi");

            // Sets the JVM default locale so Locale-aware formatting follows the new language as
            // well.
            Locale.setDefault(locale);

            Configuration config = new Configuration();

            config.locale = locale;

            // Updates the application's resources, not just the activity's, so contexts created
            // later see the new locale.
            context
                    .getApplicationContext()
                    .getResources()
                    .updateConfiguration(config, context
                            .getApplicationContext()
                            .getResources().getDisplayMetrics());

            // Recreation rebuilds the activity and this fragment, and the new onCreateView
            // inflates strings in the chosen language.
            getActivity().recreate();

        }

    }

    /**
     * Same steps as switchToHindi, with en as the language code.
     */
    private void switchToEnglish() {

        if (in.lantalor.weltelio.views.core.SessionManager.getInstance(context).getString("change_language").equals("en")) {
            Toast.makeText(context, "Already set as English", Toast.LENGTH_SHORT).show();
        } else {
            logLanguageChange("en");
            saveLanguage("en");
            in.lantalor.weltelio.views.core.SessionManager.getInstance(context).putString("change_language", "en");

            Locale locale = new Locale("en");

            Locale.setDefault(locale);

            Configuration config = new Configuration();

            config.locale = locale;

            context
                    .getApplicationContext()
                    .getResources()
                    .updateConfiguration(config, context
                            .getApplicationContext()
                            .getResources().getDisplayMetrics());

            getActivity().recreate();

        }

    }

    private void logLanguageChange(String language) {
        // One property, language_changed, holding the new code such as hi, sent with the event of
        // the same name.
        JSONObject hashMap = new JSONObject();
        try {
            hashMap.put("language_changed", language);
            EventLogger.getInstance(context).logEventWithJson("language_changed", hashMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the choice to the server without blocking the UI; the response string only passes
     * through to showError, which reacts to errors alone.
     */
    public void saveLanguage(final String language) {

        // Token is read on the main thread before the task starts, while getActivity is still
        // non-null.
        sessionToken = in.lantalor.weltelio.views.core.SessionManager.getInstance(getActivity()).getSessionToken();
        // The activity is recreated for the new language while this runs, so the request keeps the app's context.
        final Context appContext = getActivity().getApplicationContext();

        new AsyncTask<Void, Void, String>() {

            // Written on the background thread and read in onPostExecute; AsyncTask orders these
            // steps so no locking is needed.
            ApiException error;

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(Void... params) {

                return setLanguageRemote(params);

            }

            @Override
            protected void onPostExecute(String s) {
                showError(s);
            }

            protected String setLanguageRemote(Void... params) {
                String response = "";
                try {
                    response = UserApi.setLanguage(appContext, language, sessionToken);
                } catch (ApiException e) {
                    error = e;
                }

                return response;

            }

            // Prefers a dialog on the current activity; when the fragment is no longer attached,
            // as after recreate, it falls back to a toast on the application context.
            protected void showError(String response) {
                if (error != null) {
                    if (getActivity() != null) {
                        CoreUtils.showInfoDialog(getActivity(), error.getErrorMessage());
                    } else {
                        Toast.makeText(appContext, error.getErrorMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

        }.execute();
    }

    private void startDeregister() {
        // The action string is stored through putSerializable, so the started activity receives it
        // as an extra named action.
        Bundle extraBundle = new Bundle();
        extraBundle.putSerializable("action", "deregister");

        Intent intent = new Intent(getActivity(), HdfcRegistrationActivity.class);
        intent.putExtras(extraBundle);
        // Request code 123 routes the result to onRegistrationResult.
        startActivityForResult(intent, 123);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and results without data are ignored.
        if(resultCode == Activity.RESULT_OK && data != null){
            switch(requestCode){
                case 123:
                    onRegistrationResult(data.getExtras());
                    break;
            }
        }
    }

    private void onRegistrationResult(Bundle extras) {
        String pspRefNo = extras.getString("pspRefNo");
        String status = extras.getString("status");
        String statusDesc = extras.getString("statusDesc");

        // Only status S, in any letter case, leads to the reset prompt.
        if("S".equalsIgnoreCase(status)){
            showResetAccountDialog();
        }
    }

    private void syncContacts(){
        // Created on the main thread and shared by both halves of the task.
        final ContactSyncManager contactManager = new ContactSyncManager(context);

        new AsyncTask<Void, Void, ArrayList<ContactModel>>() {
            PinVerificationDialog progressDialog;
            ApiException apiError;

            @Override
            protected void onPreExecute() {
                // Non-cancelable progress dialog shown through the fragment manager with a fixed
                // tag, kept up until onPostExecute.
                progressDialog = new PinVerificationDialog(false);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(getString(R.string.syncing_contacts));
                progressDialog.show(getFragmentManager(), "PROGRESS_FRAG_3");
            }

            @Override
            protected ArrayList<ContactModel> doInBackground(Void... params) {
                ArrayList<ContactModel> phoneContacts = new ArrayList<>();

                try {
                    // ApiException is kept for onPostExecute; any other exception is printed and
                    // leaves the list empty.
                    phoneContacts = contactManager.loadPhoneContacts(true);
                } catch (ApiException e) {
                    apiError = e;
                } catch(Exception e){
                    e.printStackTrace();
                }

                return phoneContacts;
            }

            @Override
            protected void onPostExecute(ArrayList<ContactModel> contacts) {

                // Saves on the main thread only when no ApiException occurred; after any other
                // exception the empty list is passed on.
                if(apiError == null) {
                    contactManager.saveContacts(contacts);
                }

                // dismissAllowingStateLoss avoids an exception if the fragment's state was already
                // saved when the task finished.
                progressDialog.dismissAllowingStateLoss();
            }


        }.execute();
    }

    /**
     * Masked form keeps only the pin code, so 560001 gives ****, ****, 560001; the unmasked form
     * joins address, locality and pin with commas.
     */
    private String formatAddress(WeltelioAddress address, boolean isMaskRequired) {
        if (isMaskRequired) {
            return "****, ****, " + address.getPinCode();
        } else {
            return address.getAddress() + ", " + address.getLocality() + ", " + address.getPinCode();
        }
    }

    // Hides the year of a dd/mm/yyyy date
    private String maskDob(String dob, boolean isMaskRequired) {
        if (isMaskRequired) {
            String[] dobText = dob.split("\\/");
            dob = dobText[0] + "/" + dobText[1] + "/" + "****";
        }

        return dob;
    }

    // Keeps only the first two characters of the local part
    private String maskEmail(String email, boolean isMaskRequired) {
        if (isMaskRequired) {
            // Index 0 is the local part and index 1 the domain.
            String[] emailText = email.split("@");
            String emailId = emailText[0];
            String emailDomain = emailText[1];

            if (emailId.length() > 2) {
                emailId = emailId.substring(0, 2);
                emailId = emailId + "*****";
            }

            email = emailId + "@" + emailDomain;
        }

        return email;
    }

    private void openTransactionLimit() {
        // Transaction limits need an app lock; with this flag off, the user is offered lock setup
        // instead.
        if (SessionManager.getInstance(context).isEnabled("zml!0jq@7bkq%1")) {
            EventLogger.getInstance(context).logEvent("more_click_transaction_limit");

            ((CoreActivity) context).showTransactionLimitDialog();
        } else {
            showAppLockDialog(context, getString(R.string.you_must_set_an_application_lock));
        }
    }

    private void showAppLockDialog(final Context activity, String message) {
        // Wrapped in ContextThemeWrapper so the dialog uses popup_theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.popup_theme));
        builder.setMessage(message)
                .setIcon(R.drawable.ic_action_action_info_outline)
                .setPositiveButton(activity.getString(R.string.set_app_lock), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EventLogger.getInstance(activity).logEvent("more_click_application_lock");

                        Intent appLockIntent = new Intent(activity, AppLockSettingsActivity.class);
                        // startActivity is the fragment's, so the fragment must still be attached
                        // when the button is pressed.
                        startActivity(appLockIntent);

                        dialog.cancel();
                    }
                }).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    public void refresh() {
        // Runs only while attached to a CoreActivity, since the click handlers cast context to it;
        // it rebuilds the items, binds a new adapter and notifies it.
        if (context != null && context instanceof CoreActivity) {
            buildItems(rootView);
            setupList();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept until onDetach and used for SessionManager, EventLogger and dialogs.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later calls to onResume and refresh find null and skip their work.
        this.context = null;
    }

    public void showResetAccountDialog() {
        // Yes calls CoreActivity.resetApp; No has an empty handler, so the dialog simply closes.
        new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme))
                .setTitle(R.string.reset_account)
                .setMessage(R.string.this_action_will_reset_the_app)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((CoreActivity) context).resetApp();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_delete).show();
    }

    private void checkEmailStatus() {
        // Application context is captured so the background call does not depend on the fragment
        // staying attached.
        final Context appContext = context.getApplicationContext();
        new AsyncTask<Void, Void, String>() {
            ApiException error;

            @Override
            protected String doInBackground(Void... params) {
                return checkStatusRemote(params);
            }

            @Override
            protected void onPostExecute(String response) {
                handleStatus(response);
            }

            protected String checkStatusRemote(Void... params) {
                // Stays null when the call throws; handleStatus then skips parsing because error
                // is set.
                String response = null;

                try {
                    response = UserApi.checkEmailStatus(appContext, SessionManager.getInstance(appContext).getSessionToken());
                } catch (ApiException e) {
                    error = e;
                }

                return response;
            }

            protected void handleStatus(String response) {
                if (error == null) {
                    handleEmailStatus(response);
                }
            }

        }.execute();
    }

    /**
     * Marks the email verified only when status is success, the returned email equals the stored
     * one and email_confirmation_status is true. Then status 2 is saved and refresh retags the row
     * as verified, and since onResume checks only for 1, no further checks run. A missing status
     * defaults to failure, and JSON errors end in the empty catch.
     */
    private void handleEmailStatus(String response) {
        try {
            JSONObject result = new JSONObject(response);

            String status = result.optString("status", "failure");

            if ("success".equals(status)) {
                // getJSONObject throws when data is absent, which also ends in the empty catch.
                JSONObject dataObj = result.getJSONObject("data");
                String email = dataObj.optString("email", "");
                boolean emailVerified = dataObj.optBoolean("email_confirmation_status", false);

                if (SessionManager.getInstance(context).getString("aaaa011lk").equals(email) && emailVerified) {
                    SessionManager.getInstance(context).setEmailStatus(2);
                    refresh();
                    EventLogger.getInstance(context).logEvent("email_verification_status_verified");
                }
            }
        } catch (JSONException e) {

        }
    }

}
