/*
 * Runs the whole sign-up journey in one activity by stacking fragments in a single container, one
 * per step, while an AccountRecord model collects what each step reports. On create it reads the
 * saved step number from SessionManager and rebuilds the matching stack in goToStep, so an
 * interrupted registration resumes where it stopped. Fragments and the RegistrationFlow,
 * RegistrationHandler and OtpVerifier helpers call back through the RegistrationSession methods,
 * which update the model, persist flags and step numbers to the session, and push the next screen.
 * Progress is shown both as a persisted step bar and as an overlay that blocks input and back
 * presses until hidden.
 */
package in.lantalor.weltelio.views.registration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.core.security.EncryptionRouter;
import in.lantalor.weltelio.db.BankModel;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.ProgressFragment;
import in.lantalor.weltelio.views.ProgressTextFragment;
import in.lantalor.weltelio.views.WebViewFragment;
import in.lantalor.weltelio.views.accounts.AccountManager2;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.flow.FlowCallback;
import in.lantalor.weltelio.views.referral.ReferralInstallTracker;
import in.lantalor.weltelio.views.registration.fragments.AccountNumberFragment;
import in.lantalor.weltelio.views.registration.fragments.AuthCallFragment;
import in.lantalor.weltelio.views.registration.fragments.BankSelectionFragment;
import in.lantalor.weltelio.views.registration.fragments.BusinessAccountDetailsFragment;
import in.lantalor.weltelio.views.registration.fragments.BusinessAccountValidatorFragment;
import in.lantalor.weltelio.views.registration.fragments.BusinessStoreDetailsFragment;
import in.lantalor.weltelio.views.registration.fragments.GeneratePinFragment;
import in.lantalor.weltelio.views.registration.fragments.MmidFragment;
import in.lantalor.weltelio.views.registration.fragments.OtpFragment;
import in.lantalor.weltelio.views.registration.fragments.PhoneNumberFragment;
import in.lantalor.weltelio.views.registration.fragments.PrivacyPolicyDialog;
import in.lantalor.weltelio.views.registration.fragments.SimDetailsFragment;
import in.lantalor.weltelio.views.registration.fragments.SimReverifyFragment;
import in.lantalor.weltelio.views.registration.fragments.SimVerifyFailFragment;
import in.lantalor.weltelio.views.registration.fragments.UserDetailsFragment;
import in.lantalor.weltelio.views.settings.TransactionLimit;
import in.lantalor.weltelio.views.upi.DeviceInfo;
import in.lantalor.weltelio.views.upi.HdfcRegistrationActivity;
import in.lantalor.weltelio.views.upi.IndusRegistrationActivity;
import in.lantalor.weltelio.views.upi.UpiLauncher;
import in.lantalor.weltelio.views.upi.fragments.LinkedAccountsFragment;
import in.lantalor.weltelio.views.widgets.WeltelioTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself to RegistrationFlow.getInstance, OtpVerifier.getInstance and
 * RegistrationHandler.setListener, so those helpers report results through the overridden
 * RegistrationSession methods below; each of those methods expects model to be populated up to the
 * step that triggers it.
 */
public class RegistrationActivity extends AppCompatActivity implements RegistrationSession{
    /**
     * Obtained once in onCreate before clearSession runs, because clearSession and almost every
     * callback delegate the network side of a step to it.
     */
    private RegistrationFlow flowController;
    private RegistrationHandler dataHelper;
    /**
     * Created lazily in setPair and replaced with a fresh OtpVerifier.getInstance result every
     * time reloadBankState requests a new OTP.
     */
    private OtpVerifier bankHelper;
    /**
     * Public and mutated by nearly every callback; it is written to the saved-instance bundle and
     * replaced wholesale on restore, so any field added to AccountRecord must serialize for a
     * restored activity to keep it.
     */
    public AccountRecord model;
    private FrameLayout overlayFrame;
    /**
     * Set only when showFragment actually commits, so it can differ from getCurrentFragment, which
     * looks the top fragment up by its back-stack tag; some code reads this field and some reads
     * getCurrentFragment, and they disagree after a skipped commit or a removal.
     */
    private Fragment currentFragment;
    /**
     * While true, onBackPressed does nothing at all; it is raised by showProgress, by
     * fetchAccountsAndProceed and by setProgressShowing, and lowered by hideProgress or
     * setProgressShowing(false).
     */
    private boolean progressShowing = false;
    /**
     * Set in goToStep when a special user is sent to the SIM reverify screen; onBackPressed then
     * keeps the OTP screen instead of popping it.
     */
    private boolean reverified = false;
    /**
     * Counts pending-validation rounds; when it reaches 2, setPageIndex and the countdown stop
     * re-validating and ask the flow controller to refresh account status instead.
     */
    private int pendingRetryCount = 0;
    /**
     * Only incremented in this class, so after the first "press back once more" toast any later
     * back press on an exit screen finishes the activity, even on a different exit screen.
     */
    private int backPressCount = 0;
    /**
     * True while a web walkthrough fragment tagged WALKTHROUGH is shown; back presses and the
     * retry menu item are routed to closeWalkthrough or the retry logic instead of the fragment
     * stack.
     */
    public boolean walkthroughShown = false;
    /**
     * Distinguishes the PIN-generation walkthrough from the MMID one so onBackPressed knows
     * whether to hide the toolbar after closing it.
     */
    public boolean pinFlow = false;
    private String statusCode="0";
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private EditText searchView;
    private ImageView searchClear;
    private View searchContainer;
    /**
     * Comes from the LANGUAGE intent extra and stays null when the activity was started without
     * extras; reloadBankState passes it along with each OTP request.
     */
    private String language;
    /**
     * Null until onCreateOptionsMenu runs; every menu helper checks it, so calls made earlier only
     * touch the search container.
     */
    public Menu menu;


    /**
     * Order matters here: views are bound before the toolbar becomes the action bar, model and
     * dataHelper exist before RegistrationFlow.getInstance receives dataHelper, and clearSession
     * runs last because it rebuilds the fragment stack and reads flowController and model.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user);
        searchContainer = findViewById(R.id.search_container);
        searchView = (EditText) findViewById(R.id.search_view);
        searchClear = (ImageView) findViewById(R.id.search_clear);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.registration_progress);
        setSupportActionBar(toolbar);
        // All false hides the up arrow, home icon and title, and clears the subtitle, giving the
        // first screen a bare toolbar.
        configureActionBar(false, false, false, false);
        // With the menu not yet created this only hides the search container; true hides the
        // search action when a menu exists.
        setSearchVisible(true);

        overlayFrame = (FrameLayout) findViewById(R.id.overlay_progress_frame);
        setupViews();
        model = new AccountRecord();
        dataHelper = new RegistrationHandler();
        dataHelper.setListener(this);
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            language = (String) extras.get("LANGUAGE");
        }
        flowController = RegistrationFlow.getInstance(this, dataHelper, this);
        // Special users get no step bar; everyone else sees it, and goToStep fills its max and
        // position.
        final boolean special = GeneralUtils.isSpecialUser(this);
        if (special){
            progressBar.setVisibility(View.GONE);
        }else{
            progressBar.setVisibility(View.VISIBLE);
        }
        // Despite its name, clearSession reads the saved step and calls goToStep, so this line is
        // what puts the first or resumed screen on the stack.
        clearSession();
        EventLogger.getInstance(this).logEventWithValue("opened_app", "registration");
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is forwarded to the top fragment; an empty string after clearing
                // makes filterFragment call clearSearch instead of applySearch.
                filterFragment(s.toString());
            }
        });
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hideSearch empties the field, which already fires afterTextChanged with an empty
                // string, so the top fragment gets clearSearch twice.
                hideSearch();
                filterFragment(null);
            }
        });


    }

    /**
     * Reads the persisted step, moves it one up or down, then writes both the bar and the session.
     * Example: stored 3 and forward false gives 2. The stored value is not clamped, so repeated
     * backward moves can store values below zero even though the bar itself stays within its
     * range.
     */
    public void adjustProgress(boolean forward){
        if (progressBar != null){
            int current = SessionManager.getInstance(this).getInt("OmcECBDqQb&8W");
            if(forward){
                current = current + 1;
            }else{
                current = current - 1;
            }
            progressBar.setProgress(current);
            SessionManager.getInstance(this).putInt("OmcECBDqQb&8W", current);
        }
    }

    /**
     * Both branches end with the bar's max equal to maxValue; the session is written only when the
     * value changes. Example: stored 5 and maxValue 7 stores 7; a second call with 7 just
     * reapplies 7.
     */
    public void setProgressMax(int maxValue){
        if (progressBar != null){
            if (maxValue != SessionManager.getInstance(this).getInt("bqqz82bKKNP!")){
                progressBar.setMax(maxValue);
                SessionManager.getInstance(this).putInt("bqqz82bKKNP!", maxValue);
            }else {
                progressBar.setMax(SessionManager.getInstance(this).getInt("bqqz82bKKNP!"));
            }
        }
    }

    /**
     * Persists the business flag, then picks the bar length: 7 steps for business accounts,
     * otherwise 4 for a partner bank and 5 for any other bank. The non-business branch
     * dereferences model.selectedBank, so it expects a bank already chosen whenever model exists.
     */
    public void setFlowProgress(boolean add){
        SessionManager.getInstance(this).putBoolean("pkcwcnonve", add);
        if(add){
            setProgressMax(7);
        }else{
            if (model != null){
                if (model.selectedBank.isPartner()){
                    setProgressMax(4);
                }else{
                    setProgressMax(5);
                }
            }
        }
    }

    public void setTitleText(String title){
        if (toolbar != null){
            toolbar.setTitle(title);
        }
    }

    public void setSubtitleText(String text){
        if (toolbar != null){
            toolbar.setSubtitle(text);
        }
    }

    /**
     * Takes a color resource id, not a color value; it is resolved through
     * getResources().getColor.
     */
    public void setSubtitleColor(int res){
        if (toolbar != null){
            toolbar.setSubtitleTextColor(getResources().getColor(res));
        }
    }

    /**
     * Like setSubtitleColor, expects a color resource id.
     */
    public void setToolbarColor(int color){
        if (toolbar != null){
            toolbar.setBackgroundColor(getResources().getColor(color));
        }
    }

    public void setBackEnabled(boolean enabled){
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void setHeaderHidden(boolean hidden){
        if (toolbar != null){
            toolbar.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    public void setIndicatorHidden(boolean hidden){
        if (progressBar != null){
            progressBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Paints the window's decor view, so the color shows behind every fragment rather than only
     * the current one.
     */
    public void applyBackground(){
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.reg_screen_one_bg));
    }

    /**
     * The subtitle is only cleared when subtitle is false; passing true leaves whatever subtitle
     * was set before.
     */
    public void configureActionBar(boolean upEnable, boolean home, boolean showTitle, boolean subtitle){
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(upEnable);
            getSupportActionBar().setDisplayShowHomeEnabled(home);
            getSupportActionBar().setDisplayShowTitleEnabled(showTitle);
            if (!subtitle){
                getSupportActionBar().setSubtitle("");
            }
        }
    }

    /**
     * Only fragments implementing FlowCallback take part in search; for any other top fragment the
     * query is dropped. Null or empty clears the filter.
     */
    private void filterFragment(String query){
        if(getCurrentFragment() instanceof FlowCallback){
            FlowCallback callback = (FlowCallback) getCurrentFragment();
            if(!TextUtils.isEmpty(query)){
                callback.applySearch(query);
            }else{
                callback.clearSearch();
            }

        }
    }

    /**
     * All three custom items start hidden and the search container is collapsed; only the bank
     * selection screen gets its search action shown, through setSearchVisible(false).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_registration, menu);
        // Kept so later helpers can toggle items; until this runs those helpers skip menu work.
        this.menu = menu;
        MenuItem searchItem = this.menu.findItem(R.id.action_search);
        searchItem.setVisible(false);
        MenuItem helpItem = this.menu.findItem(R.id.action_help);
        helpItem.setVisible(false);
        MenuItem retryItem = this.menu.findItem(R.id.action_retry);
        retryItem.setVisible(false);
        searchContainer.setVisibility(View.GONE);
        if(getCurrentFragment() instanceof BankSelectionFragment){
            setSearchVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume;
        // The toolbar up arrow goes through onBackPressed so it follows the same per-screen rules
        // as the hardware back key.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                consume = true;
                break;
            case R.id.live_chat:
                com.helpshift.support.x.a(RegistrationActivity.this, buildHelpshiftMetadata());
                EventLogger.getInstance(RegistrationActivity.this).logEventWithValue("clicked_live_help", "registration");
                consume = true;
                break;
            // The faq item and action_help below make the same call and log the same event, so
            // both open the same screen.
            case R.id.faq:
                com.helpshift.support.x.b(RegistrationActivity.this, buildHelpshiftMetadata());
                EventLogger.getInstance(RegistrationActivity.this).logEventWithValue("clicked_faq", "registration");
                consume = true;
                break;
            case R.id.action_search:
                showSearch();
                consume = true;
                break;
            case R.id.action_help:
                com.helpshift.support.x.b(RegistrationActivity.this, buildHelpshiftMetadata());
                EventLogger.getInstance(RegistrationActivity.this).logEventWithValue("clicked_faq", "registration");
                consume = true;
                break;
            // Only acts while a walkthrough is shown; the item's current title decides between
            // going home and retrying.
            case R.id.action_retry:
                onRetryClicked();
                consume = true;
                break;
            default:
                consume =  super.onOptionsItemSelected(item);
                break;
        }
        return consume;
    }

    /**
     * Builds a config map for the support calls: user name, phone and email come from the session
     * (email falls back to ""), and a screen label is added only for bank selection, MMID and
     * account confirmation, read from the currentFragment field. The user map is nested under the
     * hs-custom-metadata key of the returned config.
     */
    private HashMap buildHelpshiftMetadata(){
        String name = SessionManager.getInstance(RegistrationActivity.this).getString("UqlhZ6zMFv");
        String mobileNumber = SessionManager.getInstance(this).getString("pQbybbQ7ss");
        String email = "";
        if (!TextUtils.isEmpty(SessionManager.getInstance(RegistrationActivity.this).getString("aaaa011lk"))){
            email = SessionManager.getInstance(RegistrationActivity.this).getString("aaaa011lk");
        }
        com.helpshift.a_2.a(name, email);

        HashMap helpshiftMetadata = new HashMap();
        helpshiftMetadata.put("name", name);
        helpshiftMetadata.put("email", email);
        helpshiftMetadata.put("msisdn", mobileNumber);

        if(currentFragment instanceof BankSelectionFragment){
            helpshiftMetadata.put("screen", "Bank Selection");
        }else if(currentFragment instanceof MmidFragment){
            helpshiftMetadata.put("screen", "Non-partner MMID");
        }else if(currentFragment instanceof AccountNumberFragment){
            helpshiftMetadata.put("screen", "Account Confirmation");
        }

        HashMap config = new HashMap();

        config.put("gotoConversationAfterContactUs", true);
        config.put("requireEmail", false);
        config.put("hideNameAndEmail", true);
        config.put("showConversationResolutionQuestion", true);
        config.put("showSearchOnNewConversation", true);
        config.put("hs-custom-metadata", helpshiftMetadata);

        return config;
    }

    /**
     * The flag works in reverse of its name: true hides the search action and false shows it. In
     * both cases the search container is collapsed, so a call also closes an open search field
     * without clearing its text.
     */
    public void setSearchVisible(boolean search){
        if (search){
            if (menu != null) {
                MenuItem searchItem = menu.findItem(R.id.action_search);
                searchItem.setVisible(false);
            }
        }else{
            if (menu != null) {
                MenuItem searchItem = menu.findItem(R.id.action_search);
                searchItem.setVisible(true);
            }
        }
        if (searchContainer != null){
            searchContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Same reversed convention as setSearchVisible: true hides the help action, false shows it,
     * and showing only happens on API 16 and above.
     */
    public void setHelpVisible(boolean help){
        if (help){
            if (menu != null) {
                MenuItem helpItem = menu.findItem(R.id.action_help);
                helpItem.setVisible(false);
            }
        }else{
            if (menu != null && Build.VERSION.SDK_INT>=16) {
                MenuItem helpItem = menu.findItem(R.id.action_help);
                helpItem.setVisible(true);
            }
        }
    }

    /**
     * Same reversed convention: true hides the retry action, false shows it.
     */
    public void setRetryVisible(boolean retry){
        if (retry){
            if (menu != null) {
                MenuItem retryItem = menu.findItem(R.id.action_retry);
                retryItem.setVisible(false);
            }
        }else{
            if (menu != null) {
                MenuItem retryItem = menu.findItem(R.id.action_retry);
                retryItem.setVisible(true);
            }
        }
    }

    /**
     * Works on the stored menu field and shows the help action with the green icon, again only on
     * API 16 and above.
     */
    public void configureHelpMenu(Menu menu){
        if (this.menu != null  && Build.VERSION.SDK_INT>=16) {
            MenuItem helpItem = this.menu.findItem(R.id.action_help);
            helpItem.setVisible(true);
            helpItem.setIcon(R.drawable.help_button_green);
        }
    }

    /**
     * Compares the retry item's title with the labels setRetryLabel sets; TextUtils.equals
     * compares characters, so the spanned title still matches the plain strings.
     */
    public void onRetryClicked(){
        if (walkthroughShown){

            if (menu != null) {
                // "Close" is set on the PIN walkthrough for two bank symbols and leaves
                // registration for the home screen.
                if (TextUtils.equals(menu.findItem(R.id.action_retry).getTitle(), "Close")) {
                    openCoreActivity();
                } else if (TextUtils.equals(menu.findItem(R.id.action_retry).getTitle(), "Retry")) {
                    // "Retry" closes the walkthrough and asks the flow controller to fetch the
                    // bank details again.
                    closeWalkthrough();
                    flowController.updateBankDetails();
                    EventLogger.getInstance(RegistrationActivity.this).logEventWithValue("registration_partner_mmid_fetch_retry", "registration");
                }
            }
        }
    }

    /**
     * Shows the search field and gives it focus, hiding the action icon while the field is open;
     * hideSearch reverses both.
     */
    public void showSearch(){
        if (menu != null) {
            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchItem.setVisible(false);
        }
        searchContainer.setVisibility(View.VISIBLE);
        searchView.requestFocus();
        // Simulate a tap so the keyboard opens on the search field
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A down event followed by an up event at (0,0), dispatched 100 ms after the
                // container is made visible, is what counts as the tap.
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis();
                float x = 0;
                float y = 0;
                int metaState = 0;
                MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime,
                        MotionEvent.ACTION_DOWN, x, y, metaState);
                searchView.dispatchTouchEvent(motionEvent);
                downTime = SystemClock.uptimeMillis();
                eventTime = SystemClock.uptimeMillis();
                motionEvent = MotionEvent.obtain(downTime, eventTime,
                        MotionEvent.ACTION_UP, x, y, metaState);
                searchView.dispatchTouchEvent(motionEvent);
            }
        }, 100);
    }

    /**
     * Clearing the text triggers the TextWatcher, so the top fragment's filter is reset before the
     * keyboard is hidden.
     */
    public void hideSearch(){
        if (menu != null) {
            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchItem.setVisible(true);
        }
        searchContainer.setVisibility(View.GONE);
        searchView.setText("");
        CoreUtils.hideKeyboard(this, new EditText[]{searchView});
    }

    private void setupViews(){
    }

    /**
     * Only the model is saved; fragments are restored by the framework, and counters such as
     * backPressCount and walkthroughShown start over.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("model", model);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so onCreate's clearSession works on a fresh
        // AccountRecord and this line then replaces it with the saved one.
        model = (AccountRecord) savedInstanceState.getSerializable("model");
    }

    @Override
    protected void onResume() {
        com.facebook.a.a_2.a(this);
        super.onResume();
        com.a.a.a_2.b();
    }

    @Override
    protected void onPause() {
        com.facebook.a.a_2.b(this);
        super.onPause();
        com.a.a.a_2.c();
    }

    /**
     * Adds nextFragment on top of fragment_container rather than replacing, so earlier screens
     * stay beneath. When remove is given it is dropped in the same transaction and the current
     * back-stack entry is popped at once, so the new fragment takes its slot. Every caller in this
     * class passes true for addToBackstack, which keeps each fragment's tag equal to its
     * back-stack index.
     */
    public void showFragment(Fragment nextFragment, Bundle args, boolean addToBackstack, boolean animate, Fragment remove){
        try{
                if(args != null){
                    // Arguments must be set before the transaction attaches the fragment.
                    nextFragment.setArguments(args);
                }
                // Obtain Fragment Manager
                FragmentManager fm = getSupportFragmentManager();

                // Obtain a fragment transaction
                FragmentTransaction ft = fm.beginTransaction();

                if(animate) {
                    ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_right_out);
                }
                if(remove != null){
                    ft.remove(remove);
                    // The pop executes synchronously, so the back-stack count read for the tag
                    // below already reflects the removal.
                    fm.popBackStackImmediate();
                }

                if(addToBackstack) {
                    ft.addToBackStack(nextFragment.getClass().getSimpleName());
                }

                // Tagged with the back stack index so it can be found again by findFragmentByIndex
                ft.add(R.id.fragment_container, nextFragment, Integer.toString(getBackStackCount()));

                // When the activity is finishing the transaction is never committed and
                // currentFragment keeps its old value.
                if (!this.isFinishing()) {
                    ft.commitAllowingStateLoss();
                    currentFragment = nextFragment;
                }
                // Runs the commit now, so a following showFragment call sees the updated
                // back-stack count; goToStep relies on this when it pushes several screens in a
                // row.
                fm.executePendingTransactions();
        }catch (Exception e) {

        }
    }

    // Rebuilds the fragment stack for a saved registration step
    public void goToStep(int step){
        // Each numbered case rebuilds the stack from the base screens up to the saved step, then
        // sets the bar position and persists it. Cases 503, 506, 507 and 508 set businessAccount
        // first so setFlowProgress picks the 7-step bar. Any value without a case, including 0
        // from a missing or unreadable step and 509 written by later steps, falls to default.
        switch (step){

            case 501:
                setFlowProgress(false);
                showBaseFragments();
                // Only the base screens are needed here, ending on the user details screen.
                progressBar.setProgress(2);
                SessionManager.getInstance(this).putInt("OmcECBDqQb&8W", progressBar.getProgress());
                break;
            case 502:
                setFlowProgress(false);
                showBaseFragments();
                showFragment(new BankSelectionFragment(), null, true, false, null);
                progressBar.setProgress(3);
                SessionManager.getInstance(this).putInt("OmcECBDqQb&8W", progressBar.getProgress());

                break;
            case 503:
                // Business resume: the store details screen is rebuilt below bank selection, with
                // the bar at 4 of 7.
                model.businessAccount = true;
                setFlowProgress(model.businessAccount);

                showBaseFragments();

                showFragment(new BusinessStoreDetailsFragment(), null, true, false, null);
                showFragment(new BankSelectionFragment(), null, true, false, null);
                progressBar.setProgress(4);
                SessionManager.getInstance(this).putInt("OmcECBDqQb&8W", progressBar.getProgress());

                break;
            case 504:
                setFlowProgress(false);
                showBaseFragments();
                showFragment(new BankSelectionFragment(), null, true, false, null);
                progressBar.setProgress(4);
                SessionManager.getInstance(this).putInt("OmcECBDqQb&8W", progressBar.getProgress());
                break;
            case 505:
                setFlowProgress(false);

                showBaseFragments();

                showFragment(new BankSelectionFragment(), null, true, false, null);
                // PIN generation is pushed on top of bank selection, so back from it lands on the
                // bank list.
                showFragment(new GeneratePinFragment(), null, true, false, null);
                progressBar.setProgress(3);
                SessionManager.getInstance(this).putInt("OmcECBDqQb&8W", progressBar.getProgress());

                break;
            case 506:
                model.businessAccount = true;
                setFlowProgress(model.businessAccount);

                showBaseFragments();

                showFragment(new BusinessStoreDetailsFragment(), null, true, false, null);
                progressBar.setProgress(3);
                SessionManager.getInstance(this).putInt("OmcECBDqQb&8W", progressBar.getProgress());

                break;
            case 507:
                model.businessAccount = true;
                setFlowProgress(model.businessAccount);

                showBaseFragments();

                showFragment(new BusinessStoreDetailsFragment(), null, true, false, null);
                showFragment(new BankSelectionFragment(), null, true, false, null);
                showFragment(new BusinessAccountDetailsFragment(), null, true, false, null);
                progressBar.setProgress(5);
                SessionManager.getInstance(this).putInt("OmcECBDqQb&8W", progressBar.getProgress());
                break;
            case 508:
                model.businessAccount = true;
                setFlowProgress(model.businessAccount);

                showBaseFragments();
                showFragment(new BusinessStoreDetailsFragment(), null, true, false, null);
                showFragment(new BankSelectionFragment(), null, true, false, null);
                showFragment(new BusinessAccountDetailsFragment(), null, true, false, null);
                showFragment(new BusinessAccountValidatorFragment(), null, true, false, null);
                progressBar.setProgress(6);
                SessionManager.getInstance(this).putInt("OmcECBDqQb&8W", progressBar.getProgress());
                break;
            // Fresh start or unmatched step: non-special users begin at phone entry. A special
            // user whose verified flag is not set gets SIM reverify via OTP; one already verified
            // but without a hashed token goes to PIN generation; if both hold, no screen is
            // pushed.
            default:
                setFlowProgress(false);

                final Bundle args = new Bundle();
                boolean special = GeneralUtils.isSpecialUser(this);
                if(special){
                    if (!SessionManager.getInstance(this).getBoolean("Oo^@@51nvHHa!")){
                        args.putBoolean("is_reverified", true);
                        // Makes a later back press on the OTP screen keep that screen instead of
                        // popping it.
                        reverified = true;
                        args.putString("verify_method", "otp");
                        showFragment(new SimReverifyFragment(), args, true, false, null);
                    }else if (TextUtils.isEmpty(SessionManager.getInstance(this).getHashedToken())){
                        showGeneratePinFragment(model.bankSymbol);
                    }
                }else{
                    showFragment(new PhoneNumberFragment(), null, true, false, null);
                }
                break;
        }
    }

    private void showBaseFragments(){
        // Worked trace with an empty stack: Phone is tagged "0", Otp "1", then UserDetails is
        // added with the Otp fragment removed and its entry popped, so it is tagged "1". The stack
        // ends as Phone, UserDetails with two entries.
        showFragment(new PhoneNumberFragment(), null, true, false, null);
        showFragment(new OtpFragment(), null, true, false, null);
        showFragment(new UserDetailsFragment(), null, true, false, currentFragment);

    }

    /**
     * @return the number of entries on the back stack
     */
    protected int getBackStackCount() {
        // Used both for tagging new fragments and for finding the top one, so the two stay
        // consistent only while every push goes through showFragment.
        return getSupportFragmentManager().getBackStackEntryCount() ;
    }

    /**
     * @param hierarchy back stack index the fragment was tagged with
     * @return fragment from tag name
     */
    private Fragment findFragmentByIndex(int hierarchy) {
        // Returns null for an empty stack; otherwise the fragment whose tag matches the index,
        // which is null if the fragment at that index was added outside showFragment.
        return getBackStackCount() > 0 ? getSupportFragmentManager().findFragmentByTag(Integer.toString(hierarchy)) : null;
    }

    /**
     * The walkthrough web fragment and the overlay progress fragments are not tagged by index, so
     * this still returns the step screen beneath them.
     */
    public Fragment getCurrentFragment() {
        return findFragmentByIndex(getBackStackCount()-1);
    }

    @Override
    public AccountRecord getAccountRecord() {
        return model;
    }

    /**
     * Exposes the shared flow controller to fragments through the session interface.
     */
    @Override
    public RegistrationFlow getStore(){
        return flowController;
    }


    @Override
    public void clearSession(){
        int nextStep = 0;
        try{
            nextStep = Integer.parseInt(SessionManager.getInstance(this).getString("SxMD4jS9kI"));
        }catch (NumberFormatException e){
            //leave as 0
        }
        // Runs before goToStep, whose default branch reads model.bankSymbol.
        flowController.loadRegistrationData(model);
        // Also called from onBackPressed on the OTP screen; goToStep then pushes its screens on
        // top of whatever stack already exists.
        goToStep(nextStep);
        ReferralInstallTracker.track(this);

    }

    /**
     * Shows the call-based verification screen, passing whether this is a reverification.
     */
    @Override
    public void setFlag(boolean isReverified) {
        final Bundle args = new Bundle();
        args.putBoolean("is_reverified", isReverified);
        showFragment(new AuthCallFragment(), args, true, false, null);
    }

    /**
     * A registered device goes to SIM reverify with the "juno" method; otherwise the SIM details
     * screen is shown.
     */
    @Override
    public void setEnabled(boolean deviceRegistered) {
        if(deviceRegistered) {
            final Bundle args = new Bundle();
            args.putBoolean("is_reverified", true);
            args.putString("verify_method", "juno");
            showFragment(new SimReverifyFragment(), args, true, false, null);
        }else{
            showFragment(new SimDetailsFragment(), null, true, false, null);
        }
    }

    public void setReferralCode(String referralCode) {
        model.referralCode = referralCode;
    }


    /**
     * Stores the number in the model and session, requests an OTP through reloadBankState, then
     * slides in the OTP screen. An OTP that setOtp saved while the OTP screen was not current is
     * handed to the new screen as its "otp" argument.
     */
    @Override
    public void setFlagPreference(String mobileNumber, boolean isReverified) {

        model.mobileNumber = mobileNumber;
        reloadBankState();
        SessionManager.getInstance(this).putString("pQbybbQ7ss", mobileNumber);
        try{
            JSONObject data = new JSONObject();
            data.put("number", mobileNumber);
            EventLogger.getInstance(this).logEventWithJson("registration_provisioning", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final OtpFragment otpFragment = new OtpFragment();
        final Bundle args = new Bundle();
        if (!TextUtils.isEmpty(model.otp) | !TextUtils.equals(model.otp, "")){
            args.putString("otp", model.otp);
        }
        args.putBoolean("is_reverified", isReverified);

       showFragment(otpFragment, args, true, true, null);

    }

    @Override
    public void showOtpScreen() {
        reloadBankState();
        final OtpFragment otpFragment = new OtpFragment();
        final Bundle args = new Bundle();
        if (!TextUtils.isEmpty(model.otp) | !TextUtils.equals(model.otp, "")){
            args.putString("otp", model.otp);
        }
        args.putBoolean("is_reverified", true);

        showFragment(otpFragment, args, true, true, null);
    }

    @Override
    public void resetRegistration() {
        deleteDatabase("weltelio.db");
        GeneralUtils.deleteRecursive(new File("/data/data/" + getPackageName() + "/"));
        SessionManager.getInstance(RegistrationActivity.this).clearAll();
        clearPrimaryBank();
        com.helpshift.a_2.a();
        this.finish();
        this.startActivity(new Intent(this, RegistrationActivity.class));
    }

    /**
     * Shows the overlay and stores SIM details before starting UPI registration;
     * handleDeviceStatus, reached through onActivityResult for request code 107, takes the
     * outcome.
     */
    public void checkDevice(){
        showProgress(getString(R.string.checking_device));
        DeviceInfo.getInstance(this).storeDefaultSimDetails();
        flowController.registerWithUpi();

    }

    @Override
    public void handleDeviceStatus(Bundle details) {
        String upiAppState = details.getString("deviceStatus");
        String smsSendStatus = details.getString("smsStatus");
        String upiRegState = details.getString("simStatus");
        String upiRegUuid = details.getString("deviceId");
        String upiDevFingerPrintDescription = details.getString("statusDesc");
        String upiDevFingerPrint = details.getString("mobileNo");
        String upiVirtualAddress = details.getString("virtualAddress");
        String upiReff = details.getString("pspRefNo");
        String upiSmsAddress = details.getString("smsGateWayNo");
        String upiSmsContentCode = details.getString("smsContent");
        String upiSmsKey = details.getString("smsEncKey");
        String npci_token = details.getString("npciRefresh");
        String upiSmsHash = details.getString("simId");


        SessionManager.getInstance(this).putString("26#%GHJ^&83^&4", npci_token);

        // Example: an empty bundle from onActivityResult gives null for both statuses, so the else
        // branch runs.
        if (upiRegState != null && upiAppState != null && upiAppState.equalsIgnoreCase("DR") && upiRegState.equalsIgnoreCase("SNN")){
            SessionManager.getInstance(RegistrationActivity.this).putString("al%^s4uHsG7csKar!", upiVirtualAddress);
            SessionManager.getInstance(RegistrationActivity.this).putString("fg#$%^lutrq9", upiSmsHash);
            SessionManager.getInstance(RegistrationActivity.this).putString("uwhil!@#$093", upiRegUuid);

            // The returned JSON's banks array is stored as a string before the linked UPI accounts
            // are listed.
            AccountManager2.getInstance(this).loadAccounts(new ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject response = new JSONObject(result);
                        JSONArray banks = response.getJSONArray("banks");
                        String strBankJson = banks.toString();
                        SessionManager.getInstance(RegistrationActivity.this).putString("jbgjw25&%$sdjdgal", strBankJson);
                        showUpiAccounts();
                    } catch (Exception e) {
                        Log.e("REGISTRATION", "Exception while parsing bank list.", e);
                        CoreUtils.showErrorDialog(RegistrationActivity.this, ErrorMessages.serverErrorMessage);
                    }
                }

                @Override
                public void onResultCode(String result, int code) {
                    super.onResultCode(result, code);
                    CoreUtils.showErrorDialog(RegistrationActivity.this, ErrorMessages.serverErrorMessage);
                }
            });
        }else{
            showDeviceFailure();
        }
    }

    /**
     * The callback result is pipe-separated: index 1 holds the accounts JSON array and index 2 the
     * status. Example: a result of the form "x|[...]|S" saves the accounts; any status other than
     * "S", or a JSON error, takes showDeviceFailure.
     */
    private void showUpiAccounts(){
        UpiLauncher.getInstance(this).fetchAccountListWithCallback(new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                String[] resultFractions = result.split("\\|");
                String accountsJson = resultFractions[1];
                String status = resultFractions[2];

                if ("S".equalsIgnoreCase(status)){
                    try {
                        JSONArray accountsArray = new JSONArray(accountsJson);
                        saveVpaAccounts(accountsArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showDeviceFailure();
                    }
                }else{
                    showDeviceFailure();
                }
            }
        });
    }

    /**
     * Fallback when UPI device registration cannot finish: the stored virtual address is blanked
     * so isAddingBank returns false, the step is set to 509, a session flag is raised, and bank
     * selection is pushed.
     */
    private void showDeviceFailure(){
        hideProgress();
        SessionManager.getInstance(RegistrationActivity.this).putString("al%^s4uHsG7csKar!", "");
        SessionManager.getInstance(RegistrationActivity.this).putString("SxMD4jS9kI", String.valueOf(509));
        SessionManager.getInstance(RegistrationActivity.this).putBoolean("jnnVvxsu_nskvtyb", true);
        showFragment(new BankSelectionFragment(), null, true, true, null);
    }

    @Override
    public void onFinish2() {
        showProgress("Syncing contacts..");
        SessionManager.getInstance(this).putBoolean("jnnVvxsu_nskvtyb", false);
        flowController.syncContacts();
        EventLogger.getInstance(this).logEvent("registration_contact_sync");
    }

    @Override
    public void showTermsDialog(String hdfcTermsNCondition) {
        PrivacyPolicyDialog hdfcTermsNConditionDailogFragment = PrivacyPolicyDialog.newInstance(hdfcTermsNCondition);
        hdfcTermsNConditionDailogFragment.setCancelable(false);
        hdfcTermsNConditionDailogFragment.show(getSupportFragmentManager(), "HdfcTermsDialogFragment");
    }

    @Override
    public void saveAndSyncContacts() {
        flowController.verifyWithPin(this);
        flowController.clearAccountData();
        flowController.saveRegistrationData(this, model);

        SessionManager.getInstance(this).putBoolean("jnnVvxsu_nskvtyb", true);
        flowController.syncContacts();
        EventLogger.getInstance(this).logEvent("registration_contact_sync");
    }

    // The first account becomes the primary one; the rest are sent as extra VPA accounts
    private void saveVpaAccounts(JSONArray vpaAccounts) throws JSONException {

        // Element 0 becomes account_details with upi_mpin_status forced to true, and elements 1
        // onward become vpa_account_details, each taking its own mpinFlag string. All entries
        // share the single stored virtual address. An empty array skips the loop, and
        // getJSONObject(0) then throws JSONException, which showUpiAccounts catches and turns into
        // showDeviceFailure.
        JSONArray vpaAccountDetailsList = new JSONArray();
        for (int i = 1; i<vpaAccounts.length(); i++){
            JSONObject vpaAccount = new JSONObject();
            // getString throws when an extra account lacks accNo or ifscCode, while the primary
            // account's fields use optString and fall back to "".
            String accountNumber = BankUtils.maskAccountSuffix(vpaAccounts.getJSONObject(i).getString("accNo"));
            String ifscCode = vpaAccounts.getJSONObject(i).getString("ifscCode");
            String vpaId = vpaAccounts.getJSONObject(i).optString("accId", "");
            String mPinFlag = vpaAccounts.getJSONObject(i).optString("mpinFlag");
            String bankNameUpi = vpaAccounts.getJSONObject(i).optString("bankName");
            String bankCodeUpi = vpaAccounts.getJSONObject(i).optString("bankCode");

            vpaAccount.put("virtual_address", SessionManager.getInstance(this).getString("al%^s4uHsG7csKar!"));
            vpaAccount.put("account_number", accountNumber);
            vpaAccount.put("ifsc_code", ifscCode);
            vpaAccount.put("upi_code", bankCodeUpi);
            vpaAccount.put("vpa_account_id", vpaId);
            vpaAccount.put("vpa_available", true);
            vpaAccount.put("upi_mpin_status", mPinFlag);
            vpaAccountDetailsList.put(vpaAccount);
        }

        JSONObject accountDetails = new JSONObject();
        JSONObject accountInfo = new JSONObject();
        accountDetails.put("virtual_address", SessionManager.getInstance(this).getString("al%^s4uHsG7csKar!"));
        accountDetails.put("account_number", BankUtils.maskAccountSuffix(vpaAccounts.getJSONObject(0).optString("accNo")));
        accountDetails.put("ifsc_code", vpaAccounts.getJSONObject(0).optString("ifscCode"));
        // The primary account's UPI bank code is turned into the app's bank symbol; the extra
        // accounts keep the raw code under upi_code.
        accountDetails.put("bank_symbol", BankUtils.getSymbolFromUpiCode(this, vpaAccounts.getJSONObject(0).optString("bankCode")));
        accountDetails.put("vpa_account_id", vpaAccounts.getJSONObject(0).optString("accId"));
        accountDetails.put("vpa_available", true);
        accountDetails.put("upi_mpin_status", true);


        accountInfo.put("account_details", accountDetails);
        accountInfo.put("vpa_account_details", vpaAccountDetailsList);
        // Success moves on to fetching the saved accounts; a failing result code falls back to
        // showDeviceFailure.
        AccountManager2.getInstance(this).fetchDetails(accountInfo, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                fetchAccountsAndProceed();
            }

            @Override
            public void onResultCode(String result, int code) {
                super.onResultCode(result, code);
                showDeviceFailure();
            }
        });
    }

    /**
     * Saves the fetched accounts to the session, hides the overlay and marks the step as 509, then
     * reads the accounts back. Accounts marked primary have their details copied to the session;
     * if several are marked, the last one wins. A non-empty list shows the linked-accounts screen,
     * and an empty list falls back to bank selection.
     */
    private void fetchAccountsAndProceed(){
        AccountManager2.getInstance(this).fetchAccounts(new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                SessionManager.getInstance(RegistrationActivity.this).saveAccountDetailsFromJson(result);
                hideProgress();
                SessionManager.getInstance(RegistrationActivity.this).putString("SxMD4jS9kI", String.valueOf(509));
                SessionManager.getInstance(RegistrationActivity.this).putBoolean("pish%$#wjegjg09", true);
                ArrayList<BankAccount> accounts = SessionManager.getInstance(RegistrationActivity.this).getAccounts();
                try{
                    if (accounts.size() != 0){
                        for (BankAccount account : accounts){
                            if (account.isPrimary()){
                                saveAccountDetails(account);
                            }
                        }

                        SessionManager.getInstance(RegistrationActivity.this).putBoolean("jnnVvxsu_nskvtyb", false);
                        Fragment fragment = LinkedAccountsFragment.newInstance(accounts);
                        RegistrationActivity.this.showFragment(fragment, null, true, true, null);
                        // Raised without an overlay, so back presses are ignored while the
                        // linked-accounts screen is up until something calls
                        // setProgressShowing(false) or hideProgress.
                        progressShowing = true;
                    }else{
                        RegistrationActivity.this.showFragment(new BankSelectionFragment(), null, true, true, null);
                    }
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onResultCode(String result, int code) {
                super.onResultCode(result, code);
                showDeviceFailure();
            }
        });
    }

    /**
     * Copies the primary account into the session keys that home reads. Only the last three digits
     * of the account number are stored.
     */
    private void saveAccountDetails(BankAccount account){
        SessionManager.getInstance(this).putString("qNk7bqkpXX", BankUtils.getLastThreeDigits(account.getAccountNumber()));
        SessionManager.getInstance(this).putBoolean("06Kw$8m0!", account.isPrimary());
        SessionManager.getInstance(this).putString("@894wjhbfwbjh!", account.getBankId());
        SessionManager.getInstance(this).putString("h4RlGkE623", account.getBankSymbol());
        SessionManager.getInstance(this).putString("btukm4A37j", account.getMmid());
        SessionManager.getInstance(this).putString("waDiX6bF9W", account.getIfscCode());
        SessionManager.getInstance(this).putBoolean("F8O46KwiTm", true);
        SessionManager.getInstance(this).putString("LX8Ge0qIqD", account.getMpinDigits());
        SessionManager.getInstance(this).putString("yqmunJ55RS", account.getBankName());
        String dailyLimit;
        String monthlyLimit;
        // User-set limits win over the bank's limits; the per-transaction limit always comes from
        // the bank. Example: a user daily limit of "5000" and no user monthly limit gives 5000
        // daily and the bank's monthly limit.
        if (account.getUserDefinedDailyLimit() != null){
            dailyLimit = account.getUserDefinedDailyLimit();
        }else{
            dailyLimit = account.getLimits().getDailyTransactionLimit();
        }
        if (account.getUserDefinedMonthlyLimit() != null) {
            monthlyLimit = account.getUserDefinedMonthlyLimit();
        }else{
            monthlyLimit = account.getLimits().getMonthlyTransactionLimit();
        }
        TransactionLimit limits = new TransactionLimit(dailyLimit, monthlyLimit, account.getLimits().getPerTransactionLimit());
        SessionManager.getInstance(this).setTransactionLimit(limits);
        SessionManager.getInstance(this).putBoolean("ahj@&^wohg$#*@!", account.isVpaAvailable());
        SessionManager.getInstance(this).putString("al%^s4uHsG7csKar!", account.getVirtualAddress());

        // Records the primary bank's name as a user attribute with the push library.
        com.moe.pushlibrary.MoEHelper.getInstance((Context) this).setUserAttribute("PRIMARY_BANK", account.getBankName());
    }

    @Override
    public void setPair(String otp, boolean verifyNow) {
       // The verifier may already have been created by reloadBankState; it is only created here
       // when no OTP has been requested yet.
       if (bankHelper == null){
           bankHelper = OtpVerifier.getInstance(this, dataHelper, this);
       }

        // verifyNow true calls verifyOtp, otherwise verifyEnteredOtp with both flags false.
        if (verifyNow){
            bankHelper.verifyOtp(otp);
        }else{
            bankHelper.verifyEnteredOtp(otp, false, verifyNow);
        }
    }

    @Override
    public void setOtp(String result) {
        // Decides by the currentFragment field: if the OTP screen is shown, the code goes straight
        // to it; otherwise it waits in model.otp for the next OTP screen to pick up.
        if(currentFragment instanceof OtpFragment){
            ((OtpFragment)currentFragment).verifyOtp(result);
        }else{
            model.otp = result;
        }

    }

    @Override
    public void setName(String mobileNumber) {
        model.mobileNumber = mobileNumber;
        reloadBankState();
    }

    @Override
    public void setRegistrationToken(String token) {
        model.registrationToken = token;
        showRegisteringFragment();
        EventLogger.getInstance(this).logEvent("registration_registering_device");
    }

    @Override
    public void setMessageFlag(String isDeviceVerified, boolean isReverified) {
        try{
            hideProgress();
        }catch (RuntimeException e){
            com.c.a.a_2.a(e);
        }
        if("failure".equals(isDeviceVerified)){
            final Bundle args = new Bundle();
            args.putBoolean("is_reverified", isReverified);
            Fragment fragment = getCurrentFragment();
            if (fragment != null){
                if (fragment instanceof AuthCallFragment){
                    showFragment(new SimVerifyFailFragment(), args, true, false, null);
                }
            }
        }else{
            SessionManager.getInstance(this).putBoolean("Oo^@@51nvHHa!", true);
            boolean special = GeneralUtils.isSpecialUser(this);
            if (special) {
                openCoreActivity();
            }else{
                showRegisteringFragment();
                EventLogger.getInstance(this).logEvent("registration_registering_device");
            }
        }

    }

    @Override
    public void sendEmail() {
        sendEmailDetails(model.email);
    }

    @Override
    public void setProfileFieldFlag(String name, String email, String referral, boolean businessFlag) {
        model.name = name;
        model.email = email;
        model.referralCode = referral;
        model.businessAccount = businessFlag;
        setFlowProgress(businessFlag);
        trackUserDetails();
        flowController.registerDevice();
        try{
            JSONObject data = new JSONObject();
            data.put("name", name);
            data.put("email", email);
            data.put("referral_code", referral);
            data.put("business", businessFlag);
            EventLogger.getInstance(this).logEventWithJson("user_details_completed", data);
        } catch (JSONException e) {
            AnalyticsTracker.getInstance(this).sendException(e);
            Log.e("REGISTRATION", "Exception raised", e);
        }
    }

    public void showRegisteringFragment(){
        // Passes the top fragment as remove, so the user details screen replaces it and the stack
        // depth stays the same; see showFragment.
        showFragment(new UserDetailsFragment(), null, true, true, getCurrentFragment());
    }

    /**
     * Updates the email in the model and in the analytics profile before asking the flow
     * controller to send it.
     */
    public void sendEmailDetails(String email){
        model.email = email;

        com.a.a.a_2.a().d(model.mobileNumber);
        JSONObject props = new JSONObject();
        try{
            props.put("email", model.email);
            props.put("name", model.name);
        }catch (JSONException e){
            //ignore
        }
        com.a.a.a_2.a().a(props);


        flowController.updateEmail();
    }

    @Override
    public void proceedAfterProfile() {
        if( !TextUtils.isEmpty(model.referralCode) | !TextUtils.equals(model.referralCode, "")){
            fetchReferralAndProceed();
        }else{
            try{
                if (model.businessAccount){
                    showFragment(new BusinessStoreDetailsFragment(), null, true, true, null);
                }else{
                    checkDevice();
                }
            } catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
    }

    public void fetchReferralAndProceed(){
        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker
        // thread, so the overlay is shown before the network call and hidden after it.
        new AsyncTask(){
            // Stays null when updateReferral throws ApiException.
            String result;
            @Override
            protected void onPreExecute(){
                showProgress(getString(R.string.loading_));
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchReferral((Void[])params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onReferralFetched((String) result);
            }

            protected String fetchReferral(Void... voids) {
                try {

                    result = UserApi.updateReferral(RegistrationActivity.this, model.registrationToken, model.referralCode);

                } catch (ApiException e) {
                    e.printStackTrace();
                }
                return result;
            }
            protected void onReferralFetched(String result){
                // Runs whether the update succeeded or not: the referral is marked as updated, the
                // step becomes 509 and bank selection is pushed.
                hideProgress();
                SessionManager.getInstance(RegistrationActivity.this).putBoolean("ref.updated", true);
                SessionManager.getInstance(RegistrationActivity.this).putString("SxMD4jS9kI", String.valueOf(509));
                SessionManager.getInstance(RegistrationActivity.this).putBoolean("jnnVvxsu_nskvtyb", false);
                try {
                    showFragment(new BankSelectionFragment(), null, true, true, null);
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    @Override
    public void setTransactionDetails(String storeName, String city, String pan) {
        model.storeName = storeName;
        model.location = city;
        model.pan = pan;
        flowController.updateBusinessDetails();
    }

    @Override
    public void setAccountDetails(String accountNumber, String ifscCode) {
        model.accountNumber = accountNumber;
        model.ifscCode = ifscCode;
        flowController.updateAccountDetails();
    }

    @Override
    public void showBankSelection() {
        showFragment(new BankSelectionFragment(), null, true, true, null);
    }

    @Override
    public void onBusinessDetailsUpdated() {
        if (model.businessDone){
            progressBar.setProgress(progressBar.getMax());
            flowController.clearAccountData();
            SessionManager.getInstance(this).putString("SxMD4jS9kI", String.valueOf(509));
            SessionManager.getInstance(this).putBoolean("jnnVvxsu_nskvtyb", false);
            showGeneratePinFragment(model.bankSymbol);
            EventLogger.getInstance(this).logEvent("business_registration_done");
        }else{
            flowController.initiateVerification();
        }
    }

    @Override
    public void setStep(int flag) {
        if (model.businessAccount){
            flowController.verifyWithPin(this);
            flowController.saveRegistrationData(this, model);
            BusinessAccountValidatorFragment validatorFragment = new BusinessAccountValidatorFragment();
            switch (flag){
                case 0: //verified
                case 1: //pending

                    showFragment(validatorFragment, null, true, true, null);
                    // Set after showFragment, whose executePendingTransactions has already added
                    // the fragment.
                    validatorFragment.setPendingValidationTip(model.validationCode);
                    logRegistrationSummary();
                    break;

                case 2: //failed
                    Toast.makeText(this, R.string.sorry_validation_transaction_failed, Toast.LENGTH_SHORT).show();
                    flowController.refreshAccountStatus();
                    break;
            }
        }else if (!model.selectedBank.isPartner()){
            switch (flag){
                case 0: //verified
                    progressBar.setProgress(progressBar.getMax());
                    flowController.clearAccountData();
                    SessionManager.getInstance(this).putString("SxMD4jS9kI", String.valueOf(509));
                    SessionManager.getInstance(this).setRegistered(true);
                    SessionManager.getInstance(this).putBoolean("jnnVvxsu_nskvtyb", false);
                    showGeneratePinFragment(model.bankSymbol);
                    EventLogger.getInstance(this).logEvent("registration_done");
                    logRegistrationSummary();
                    break;

                case 1: //pending
                    showPendingValidationDialog();
                    break;

                case 2: //failed
                    Toast.makeText(this, R.string.sorry_invalid_transaction, Toast.LENGTH_SHORT).show();
                    flowController.refreshAccountStatus();
                    break;
            }
        }
    }

    /**
     * Reports one registered bank and the selected bank's name to the analytics profile; it needs
     * model.selectedBank set.
     */
    private void logRegistrationSummary(){
        try{
            JSONObject props = new JSONObject();
            props.put("total banks registered", 1);
            props.put("primary bank", getAccountRecord().selectedBank.getName());
            com.a.a.a_2.a().a(props);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of logRegistrationSummary used by resetRegistration: zero banks and an empty
     * name.
     */
    private void clearPrimaryBank(){
        try{
            JSONObject props = new JSONObject();
            props.put("total banks registered", 0);
            props.put("primary bank", "");
            com.a.a.a_2.a().a(props);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The button closes the dialog, sets pendingRetryCount to 1 and refreshes account status. The
     * countdown starts whether or not the button is used.
     */
    private void showPendingValidationDialog(){
        View view = getLayoutInflater().inflate(R.layout.account_validate_pending_dialog, null);

        final WeltelioTextView title = (WeltelioTextView) view.findViewById(R.id.title);
        final WeltelioTextView message = (WeltelioTextView) view.findViewById(R.id.message);
        final WeltelioTextView button = (WeltelioTextView) view.findViewById(R.id.button);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        title.setText(R.string.verfication_error);
        button.setText(R.string.skip_add_bank_later);
        final AlertDialog dialog = builder.create();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // Paired with the countdown: when the timer ends it increments this to 2, which
                // sends it down the refresh path instead of another validation.
                pendingRetryCount = 1;
                flowController.refreshAccountStatus();
            }
        });
        if (!dialog.isShowing()){
            dialog.show();
        }
        startPendingCountdown(message, dialog);
    }

    /**
     * Runs for 60 seconds with 1-second ticks and keeps running after the dialog is cancelled, so
     * onFinish still fires.
     */
    private void startPendingCountdown(final WeltelioTextView view, final AlertDialog dialog){
        new CountDownTimer(60000L, 1000){

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, modulo 60. Example: 45300 ms shows 45, while exactly 60000
                // ms would show 0.
                int valueOne = (int) (millisUntilFinished/1000)%60;
                view.setText(getString(R.string.verification_pending_dialog_message, String.valueOf(valueOne)));
            }

            @Override
            public void onFinish() {
                // Example: with no button tap the first expiry moves the count from 0 to 1 and
                // validates again; if setPageIndex then reports pending, a new dialog starts and
                // the next expiry moves it to 2 and refreshes account status.
                pendingRetryCount++;
                // Business and partner-bank flows ignore the expiry and leave the dialog open.
                if (!model.businessAccount && !model.selectedBank.isPartner()){
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    if (pendingRetryCount == 2){
                        flowController.refreshAccountStatus();
                    }else{
                        flowController.validateTransaction();
                    }
                }
            }
        }.start();
    }

    @Override
    public void appendValidationData(String data) {
        model.validationData = model.validationData + data;
        flowController.validateTransaction();
    }

    @Override
    public void setPageIndex(int flag) {
        switch (flag){
            case 0: //verified
                if (model.businessAccount){
                    progressBar.setProgress(progressBar.getMax());
                    flowController.clearAccountData();
                    SessionManager.getInstance(this).putString("SxMD4jS9kI", String.valueOf(509));
                    SessionManager.getInstance(this).putBoolean("jnnVvxsu_nskvtyb", false);
                    showGeneratePinFragment(model.bankSymbol);
                    JSONObject eventData = new JSONObject();
                    try {
                        eventData.put("status", true);
                        EventLogger.getInstance(this).logEventWithJson("business_acc_verfication", eventData);
                    }catch (JSONException e){
                        AnalyticsTracker.getInstance(this).sendException(e);
                        Log.e("REGISTRATION", "Exception raised", e);
                    }
                    EventLogger.getInstance(this).logEvent("business_registration_done");
                    logRegistrationSummary();
                }else{
                    flowController.syncContacts();
                }
                break;

            case 1: //pending
                if (!model.businessAccount && !model.selectedBank.isPartner()){
                    // Reached with 2 either after the button set 1 and the timer added 1, or after
                    // two timer expiries.
                    if (pendingRetryCount == 2){
                        SessionManager.getInstance(this).putBoolean("jnnVvxsu_nskvtyb", true);
                        flowController.refreshAccountStatus();
                    }else{
                        showPendingValidationDialog();
                    }
                }
                break;

            case 2: //failed
                if (model.businessAccount){
                    JSONObject eventData = new JSONObject();
                    try {
                        eventData.put("status", false);
                        EventLogger.getInstance(this).logEventWithJson("business_acc_verfication", eventData);
                    }catch (JSONException e){
                        AnalyticsTracker.getInstance(this).sendException(e);
                        Log.e("REGISTRATION", "Exception raised", e);
                    }
                    Toast.makeText(this, R.string.sorry_ac_validation_failed, Toast.LENGTH_SHORT).show();
                    // Registration data is cleared before the back press so the previous screen
                    // does not see stale business details.
                    flowController.clearRegistrationData();
                    onBackPressed();
                }else if(!model.selectedBank.isPartner()){
                    SessionManager.getInstance(this).putBoolean("jnnVvxsu_nskvtyb", true);
                    flowController.refreshAccountStatus();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void setBankModel(BankModel model) {
        this.model.selectedBank = model;
        this.model.bankSymbol = model.getBankSymbol();
        if (this.model.businessAccount){
            flowController.verifyWithPin(this);
            flowController.saveRegistrationData(this, this.model);
            // true hides the search action on the next screen.
            setSearchVisible(true);

            showFragment(new BusinessAccountDetailsFragment(), null, true, true, null);
            JSONObject eventData = new JSONObject();
            try{
                eventData.put("bank_name", model.getName());
                EventLogger.getInstance(this).logEventWithJson("entered_business_details", eventData);
            } catch (JSONException e) {
                AnalyticsTracker.getInstance(this).sendException(e);
                Log.e("REGISTRATION", "Exception raised", e);
            }

        }else{
            handleBankSelected();
        }
    }

    /**
     * Three routes: a partner bank without UPI fetches bank details, after first asking for a
     * customer id for one bank symbol; a UPI-enabled bank hands over to a separate registration
     * activity; any other bank goes to manual MMID entry with a 5-step bar.
     */
    public void handleBankSelected(){
        JSONObject props = new JSONObject();
        try{
            props.put("bank", model.selectedBank.getName());
        }catch (JSONException e){
            //ignore
        }
        com.a.a.a_2.a().a(props);

        if(model.selectedBank.isPartner() && !model.selectedBank.isUpiEnabled()){
            EventLogger.getInstance(this).logEvent("registration_partner_mmid_fetch");
            if("CSB".equals(model.selectedBank.getBankSymbol())){
                showCustomerIdDialog();
            }else{
                flowController.updateBankDetails();
            }
        }else if(model.selectedBank.isUpiEnabled()){
            showUpiRegistration(model.selectedBank);
        }else{
            setProgressMax(5);
            showFragment(new MmidFragment(), null, true, true, null);
        }
    }

    /**
     * The child activity is picked by comparing the bank's UPI code, ignoring case, and is told
     * whether this is a first registration or an added bank. Results come back to onActivityResult
     * with request code 102.
     */
    private void showUpiRegistration(BankModel bank){
        Bundle params = new Bundle();
        params.putSerializable("bankModel", bank);

        if(!isAddingBank()){
            params.putSerializable("action", "registration");
        }else {
            params.putSerializable("action", "add_bank");
        }

        Intent hdfcRegistrationTest = new Intent(this, "indusind".equalsIgnoreCase(bank.getUpiBankCode()) ? IndusRegistrationActivity.class : HdfcRegistrationActivity.class);
        hdfcRegistrationTest.putExtras(params);
        startActivityForResult(hdfcRegistrationTest, 102);
    }

    /**
     * True only for a stored virtual address that is neither empty nor "NA" in any case;
     * showDeviceFailure blanks it, so after a device failure this returns false.
     */
    private boolean isAddingBank() {
        String vpa = SessionManager.getInstance(this).getString("al%^s4uHsG7csKar!");
        if (!TextUtils.isEmpty(vpa) && !"NA".equalsIgnoreCase(vpa)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing result intent is turned into an empty bundle, which handleDeviceStatus treats
        // as a failure.
        if (requestCode == 107) handleDeviceStatus(data == null ? new Bundle() : data.getExtras());
        // Only a RESULT_OK for request code 102 is read; cancelled or other results leave the
        // model unchanged.
        if(requestCode == 102 && resultCode == RESULT_OK){
            if (data != null){
                Bundle bundle = data.getExtras();
                String mobileNo = bundle.getString("mobileNo");
                String virtualAddress = bundle.getString("virtualAddress");
                String status = bundle.getString("status");
                String accountNumber = bundle.getString("accountNumber");
                String accountId = bundle.getString("accountId");
                String ifsc = bundle.getString("ifsc");
                String bankName = bundle.getString("bank_name");
                String bankCode = bundle.getString("bank_code");
                String bankSymbol = bundle.getString("bank_symbol");
                boolean upiPin = bundle.getBoolean("pin_status");
                boolean vpaTxn = bundle.getBoolean("auth_vpa_txn");
                String extraAccounts = bundle.getString("extra_accounts");
                // Status "S" with a real address links the UPI account into the model and
                // continues with validateBusinessAccount; "C" skips the UPI step; any other status
                // does nothing.
                if ("S".equals(status)){
                    if (!"NA".equals(virtualAddress) && virtualAddress != null){
                        model.virtualAddress = virtualAddress;
                        model.upiLinked = true;
                        model.accountNumber = accountNumber;
                        model.ifscCode = ifsc;
                        // Drops the first two characters of the returned number. Example:
                        // "001234567890" becomes "1234567890"; a null number becomes "".
                        model.mobileNumber = (mobileNo != null) ? mobileNo.substring(2) : "";
                        // The account id is taken from the session, not from the result bundle.
                        model.accountId = SessionManager.getInstance(this).getString("@894wjhbfwbjh!");
                        model.vpaAccountId = accountId;
                        model.pinStatus = upiPin;
                        model.selectedBank.setBankSymbol(bankSymbol);
                        model.extraAccounts = extraAccounts;
                        model.authVpaTxn = vpaTxn;
                        flowController.validateBusinessAccount();
                        SessionManager.getInstance(this).putBoolean("pish%$#wjegjg09", true);
                        SessionManager.getInstance(this).putBoolean("403*&fks5!@#$jgb25$", vpaTxn);
                    }
                }else if ("C".equals(status)){
                    flowController.skipVpa();
                    SessionManager.getInstance(this).putBoolean("*&fksjgb40325!@#$", true);
                    SessionManager.getInstance(this).putBoolean("403*&fks5!@#$jgb25$", false);
                }
            }
        }
    }

    /**
     * Forces the soft keyboard open and hides the title. Done stores whatever was typed, possibly
     * an empty string, as the customer id and requests bank details; cancel closes the dialog
     * without requesting anything.
     */
    public void showCustomerIdDialog(){
        final Dialog customIdDialog = new Dialog(this);
        customIdDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        customIdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customIdDialog.setContentView(R.layout.dialog_add_customer_id);
        final EditText custIdInput = (EditText) customIdDialog.findViewById(R.id.user_email);
        TextView done = (TextView) customIdDialog.findViewById(R.id.done);
        TextView cancel = (TextView) customIdDialog.findViewById(R.id.cancel);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.customerId = custIdInput.getText().toString();
                flowController.updateBankDetails();
                customIdDialog.cancel();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customIdDialog.cancel();
            }
        });
        customIdDialog.show();
    }

    @Override
    public void setAccountHolder(String bankAccountName, String accountNumber) {
        model.accountHolderName = bankAccountName;
        model.accountNumber = accountNumber;
        flowController.validateBusinessAccount();
    }

    @Override
    public void setStoreDetails(AccountRecord record) {
        model.accountHolderName = record.accountHolderName;
        model.accountNumber = record.accountNumber;
        model.storeName = record.storeName;
        model.location = record.location;
        model.pan = record.pan;
        flowController.validateBusinessAccount();
    }

    @Override
    public void setCustomerDetails(AccountRecord record) {
        model.accountHolderName = record.accountHolderName;
        model.accountNumber = record.accountNumber;
        model.customerId = record.customerId;
        model.accountLinked = record.accountLinked;
        flowController.validateBusinessAccount();
    }

    public void goToHome() {
        openCoreActivity();
    }

    @Override
    public void setPanDetails(AccountRecord record) {
        model.accountHolderName = record.accountHolderName;
        model.accountNumber = record.accountNumber;
        model.verifiedFlag = record.verifiedFlag;
        model.pan = record.pan;
        flowController.validateBusinessAccount();
    }

    /**
     * Callers pass a bank symbol despite the parameter name. The accounts are fetched and saved
     * first so the primary's session details exist before the PIN screen, then the PIN screen is
     * pushed and the toolbar hidden. A failing result code shows its text in an error dialog and
     * no screen is pushed.
     */
    private void showGeneratePinFragment(final String bankName){
        // home reads the accounts and the primary's details from the session (as fetchAccountsAndProceed saves them);
        // no accounts screen's callbacks (one a user left earlier stays on the shared instance)
        AccountManager2.getInstance(null, this).fetchAccounts(new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                SessionManager.getInstance(RegistrationActivity.this).saveAccountDetailsFromJson(result);
                for (BankAccount account : SessionManager.getInstance(RegistrationActivity.this).getAccounts()){
                    if (account.isPrimary()){
                        saveAccountDetails(account);
                    }
                }
                showFragment(GeneratePinFragment.newInstance(bankName), null, true, true, null);
                hideToolbar();
            }

            @Override
            public void onResultCode(String result, int code) {
                CoreUtils.showErrorDialog(RegistrationActivity.this, result);
            }
        });
    }

    @Override
    public void onBankAccountSaved(){
        flowController.verifyWithPin(this);
        flowController.clearAccountData();
        flowController.saveRegistrationData(this, model);

        SessionManager.getInstance(this).putBoolean("jnnVvxsu_nskvtyb", false);
        if (!model.selectedBank.isPartner() && !model.upiLinked){
            flowController.initiateVerification();
        }else{
            flowController.syncContacts();
            EventLogger.getInstance(this).logEvent("registration_contact_sync");
        }

    }

    @Override
    public void onRegistrationDone() {
        flowController.clearAccountData();
        SessionManager.getInstance(this).putString("SxMD4jS9kI", String.valueOf(509));
        SessionManager.getInstance(this).setRegistered(true);
        EventLogger.getInstance(this).logEvent("registration_done");
        try{
            // the app PIN is set last, for every bank (GeneratePinFragment goes on home or to IndusInd's pages)
            showGeneratePinFragment(getAccountRecord().selectedBank.getBankSymbol());
            logRegistrationSummary();
        }catch (Exception e){
            openCoreActivity();
        }

    }

    /**
     * Step 509 is recorded before home starts, so a later launch of this activity goes through
     * goToStep's default branch.
     */
    public void openCoreActivity(){
        hideProgress();
        SessionManager.getInstance(RegistrationActivity.this).putString("SxMD4jS9kI", String.valueOf(509));
        startActivity(new Intent(RegistrationActivity.this, CoreActivity.class));
        RegistrationActivity.this.finish();
    }
    public void showToolbar(){
        if (toolbar != null){
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideToolbar() {
        if (toolbar != null){
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Only works when the overlay frame was found. Making it clickable keeps taps off the screen
     * below. The overlay style is chosen by the currentFragment field: bank selection and linked
     * accounts get a full progress fragment on a translucent background, and every other screen
     * gets a transparent overlay with a text message while its own controls are disabled.
     */
    @Override
    public void showProgress(String message){
        if (overlayFrame != null){
            progressShowing = true;
            // Named like the field but read through getCurrentFragment; it decides which screen's
            // controls are disabled.
            final Fragment currentFragment = getCurrentFragment();
            overlayFrame.setVisibility(View.VISIBLE);
            overlayFrame.setClickable(true);
            if (!this.isFinishing()){
                if (this.currentFragment instanceof BankSelectionFragment || this.currentFragment instanceof LinkedAccountsFragment){
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    ProgressFragment progressFragment = new ProgressFragment();
                    progressFragment.setTitle(message);
                    overlayFrame.setBackgroundColor(getResources().getColor(R.color.progress_transaprent_bg));
                    fragmentManager.beginTransaction().replace(R.id.overlay_progress_frame, progressFragment).commitAllowingStateLoss();
                }else{
                    overlayFrame.setBackgroundColor(getResources().getColor(R.color.transparent));
                    showProgressOverlay(true, message, currentFragment, false);
                }
            }
        }

    }

    @Override
    public void hideProgress(){
        progressShowing = false;
        final Fragment currentFragment = getCurrentFragment();
        if (!this.isFinishing()){
            showProgressOverlay(false, "", currentFragment, true);
            overlayFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches by screen type. Phone, user details, OTP and MMID screens take enableUI directly;
     * call verification and the three business screens take its opposite as a busy flag. Any other
     * screen type is left as is.
     */
    private void showProgressOverlay(boolean show, String message, Fragment currentFragment, boolean enableUI){
        if (show){
            FragmentManager fragmentManager = getSupportFragmentManager();
            ProgressTextFragment progressTextFragment = new ProgressTextFragment();
            progressTextFragment.setMessage(message);
            fragmentManager.beginTransaction().replace(R.id.overlay_progress_frame, progressTextFragment).commitAllowingStateLoss();
        }
        if(currentFragment instanceof PhoneNumberFragment){
            PhoneNumberFragment phoneNumberFragment = (PhoneNumberFragment) currentFragment;
            phoneNumberFragment.setUiEnabled(enableUI);
        }else if (currentFragment instanceof AuthCallFragment){
            AuthCallFragment authFragment = (AuthCallFragment) currentFragment;
            authFragment.setRippleAnimating(!enableUI);
        }else if (currentFragment instanceof UserDetailsFragment){
            UserDetailsFragment authFragment = (UserDetailsFragment) currentFragment;
            authFragment.setUiEnabled(enableUI);
        }else if (currentFragment instanceof OtpFragment){
            OtpFragment authFragment = (OtpFragment) currentFragment;
            authFragment.setUiEnabled(enableUI);
        }else if (currentFragment instanceof MmidFragment){
            MmidFragment mmidFragment = (MmidFragment) currentFragment;
            mmidFragment.setUiEnabled(enableUI);
        }else if (currentFragment instanceof BusinessStoreDetailsFragment){
            BusinessStoreDetailsFragment authFragment = (BusinessStoreDetailsFragment) currentFragment;
            authFragment.showProgress(!enableUI);
        }else if (currentFragment instanceof BusinessAccountDetailsFragment){
            BusinessAccountDetailsFragment authFragment = (BusinessAccountDetailsFragment) currentFragment;
            authFragment.showProgress(!enableUI);
        }else if (currentFragment instanceof BusinessAccountValidatorFragment){
            BusinessAccountValidatorFragment authFragment = (BusinessAccountValidatorFragment) currentFragment;
            authFragment.showProgress(!enableUI);
        }
    }

    /**
     * Each call replaces the verifier with a fresh OtpVerifier.getInstance result and sends an OTP
     * to the model's current number in the intent's language, which may be null.
     */
    public void reloadBankState(){
        bankHelper = OtpVerifier.getInstance(RegistrationActivity.this, dataHelper, RegistrationActivity.this);
        bankHelper.requestOtp(model.mobileNumber, language);
    }

    private void trackUserDetails(){
        com.a.a.a_2.a().d(model.mobileNumber);
        JSONObject props = new JSONObject();
        try{
            props.put("name", model.name);
            props.put("mobile", model.mobileNumber);
        }catch (JSONException e){
            //ignore
        }
        com.a.a.a_2.a().a(props);
    }

    @Override
    public void logEvent(String s) {
        EventLogger.getInstance(this).logEvent(s);
    }

    @Override
    public void setProgressShowing(boolean flag){
        progressShowing = flag;
    }

    @Override
    public void onBackPressed() {
            if (!progressShowing){
                if (walkthroughShown){
                    closeWalkthrough();
                    if (pinFlow){
                        // After closing the PIN walkthrough, these two bank symbols keep the
                        // toolbar hidden.
                        if ("INDUSIND".equals(getAccountRecord().selectedBank.getBankSymbol()) || "FEDBANK".equals(getAccountRecord().selectedBank.getBankSymbol())){
                            hideToolbar();
                        }
                    }
                }else{
                    if ((getCurrentFragment() instanceof SimDetailsFragment) || (getCurrentFragment() instanceof PhoneNumberFragment)){
                        if(backPressCount == 1){
                            finish();
                        }else{
                            backPressCount++;
                            Toast.makeText(this, R.string.press_back_once_more, Toast.LENGTH_SHORT).show();
                        }
                    }else if (getCurrentFragment() instanceof SimReverifyFragment){

                        if (backPressCount == 1){
                            finish();
                        }else{
                            backPressCount ++;
                            Toast.makeText(this, R.string.press_back_once_more, Toast.LENGTH_SHORT).show();
                        }
                    }else if (getCurrentFragment() instanceof SimVerifyFailFragment){
                        if (backPressCount == 1){
                            finish();
                        }else{
                            backPressCount ++;
                            Toast.makeText(this, R.string.press_back_once_more, Toast.LENGTH_SHORT).show();
                        }
                    } else if (getCurrentFragment() instanceof AuthCallFragment){
                        // The toolbar is hidden again before popping back from call verification.
                        hideToolbar();
                        super.onBackPressed();
                    } else  if (getCurrentFragment() instanceof UserDetailsFragment){
                        configureActionBar(false, false, false, false);
                        if (backPressCount == 1){
                            finish();
                        }else{
                            backPressCount ++;
                            Toast.makeText(this, R.string.press_back_once_more, Toast.LENGTH_SHORT).show();
                        }
                    } else  if (getCurrentFragment() instanceof BankSelectionFragment){
                        // Business users reach bank selection from store details, so they step
                        // back to it; personal users treat bank selection as an exit screen.
                        if (model.businessAccount){
                            setStatusBarColor(R.color.reg_screen_statusbar_four);
                            setToolbarColor(R.color.reg_screen_four_bg);
                            setTitleText("");
                            setSubtitleText("");
                            adjustProgress(false);
                            setSearchVisible(true);
                            super.onBackPressed();
                        }else{
                            if (backPressCount == 1){
                                finish();
                            }else{
                                backPressCount ++;
                                Toast.makeText(this, R.string.press_back_once_more, Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else  if (getCurrentFragment() instanceof MmidFragment){
                        setStatusBarColor(R.color.reg_screen_statusbar_three);
                        setToolbarColor(R.color.reg_screen_three_bg);
                        // Restores the bank selection look, since the MMID screen sits above it.
                        setTitleText("Select you Bank");
                        setSubtitleText("Account linked with " + model.mobileNumber);
                        adjustProgress(false);
                        setSearchVisible(false);
                        super.onBackPressed();
                    } else  if (getCurrentFragment() instanceof BusinessStoreDetailsFragment){
                        setStatusBarColor(R.color.reg_screen_statusbar_two);
                        setToolbarColor(R.color.reg_screen_two_bg);
                        setTitleText("");
                        setSubtitleText("");
                        adjustProgress(false);
                        setSearchVisible(true);
                        super.onBackPressed();
                    } else  if (getCurrentFragment() instanceof BusinessAccountDetailsFragment){
                        setStatusBarColor(R.color.reg_screen_statusbar_three);
                        setToolbarColor(R.color.reg_screen_three_bg);
                        setTitleText("Select you Bank");
                        setSubtitleText("Account linked with " + model.mobileNumber);
                        adjustProgress(false);
                        setSearchVisible(false);
                        setHelpVisible(true);
                        setRetryVisible(true);
                        // Clears the business registration data before returning to bank
                        // selection.
                        flowController.clearRegistrationData();
                        super.onBackPressed();
                    } else  if (getCurrentFragment() instanceof BusinessAccountValidatorFragment){
                        setStatusBarColor(R.color.reg_screen_statusbar_four);
                        setToolbarColor(R.color.reg_screen_four_bg);
                        setTitleText("");
                        setSubtitleText("");
                        adjustProgress(false);
                        setSearchVisible(true);
                        super.onBackPressed();
                    } else if (getCurrentFragment() instanceof OtpFragment){
                        // A reverified user stays on the OTP screen and only gets the toolbar and
                        // help icon back; in both cases clearSession then rebuilds screens from
                        // the saved step on top of the current stack.
                        if (!reverified){
                            configureActionBar(false, false, false, false);
                            setTitleText("");
                            setSubtitleText("");
                            super.onBackPressed();
                        }else {
                            showToolbar();
                            configureHelpMenu(null);
                        }
                        clearSession();
                    } else{
                        configureActionBar(false, false, false, false);
                        setTitleText("");
                        setSubtitleText("");
                        super.onBackPressed();
                    }
                }
            }

    }

    /**
     * Adds a web fragment tagged WALKTHROUGH on top of the container without a back-stack entry,
     * so getCurrentFragment still returns the screen beneath. The URL depends on the bank symbol,
     * and other banks get a per-bank page with the saved language. Once a page loads, the retry
     * item reads "Retry", which onRetryClicked uses to re-fetch bank details.
     */
    public void showMmidWalkthrough() {
        walkthroughShown = true;
        pinFlow = false;
        setSubtitleText("");
        String redirectLanguage = SessionManager.getInstance(this).getString("change_language");
        FragmentManager fragmentManager = RegistrationActivity.this.getSupportFragmentManager();
        WebViewFragment fragment = new WebViewFragment();
        Bundle extras = new Bundle();
        if("FEDBANK".equals(getAccountRecord().selectedBank.getBankSymbol())){
            extras.putString("url", "https://partner-bank.example/CommonIntegrationApis/webengine/index");
        }else{
            // Lower-cased so the symbol can be used both in the page path and in the logged event
            // name.
            String bankSymbol = getAccountRecord().selectedBank.getBankSymbol().toLowerCase();
            extras.putString("url", "https://walkthrough.example/walkthroughs/" + bankSymbol + "/"+"mmid.html?language=" + redirectLanguage);
            EventLogger.getInstance(this).logEventWithValue("number_not_in_" + bankSymbol, "registration");
        }

        extras.putBoolean("shouldOverride", true);
        fragment.setArguments(extras);

        fragment.setListener(new WebViewFragment.WebViewListener() {
            @Override
            public void onUrlLoaded(String url) {
                setRetryLabel("Retry");
                showToolbar();
                setToolbarColor(R.color.colorPrimaryDark);
            }

            @Override
            public void onExternalLink() {

            }

            @Override
            public void onGetRequested() {

            }
        });

        EventLogger.getInstance(this).logEventWithValue("showed_walkthrough", "registration");
        fragmentManager.beginTransaction().add(R.id.fragment_container, fragment, "WALKTHROUGH").commitAllowingStateLoss();
    }

    /**
     * Same overlay approach as showMmidWalkthrough with pinFlow set. One bank's page gets the
     * mobile number encrypted into its query and is the only branch that sets shouldOverride. When
     * a page loads, two bank symbols get a "Close" retry item, and for the first of them reaching
     * its confirmation page shows the success dialog. onGetRequested goes straight home.
     */
    public void showPinGenerationWalkthrough() {
        String redirectLanguage = SessionManager.getInstance(this).getString("change_language");
        walkthroughShown = true;
        pinFlow = true;
        setSubtitleText(getString(R.string.weltelio_pin_generation));
        FragmentManager fragmentManager = RegistrationActivity.this.getSupportFragmentManager();
        WebViewFragment fragment = new WebViewFragment();
        Bundle extras = new Bundle();
        if("INDUSIND".equals(getAccountRecord().selectedBank.getBankSymbol())){
           String encyptKey = EncryptionRouter.getInstance().encryptIndusInd(model.mobileNumber);
           extras.putString("url", "http://203.0.113.10:9088/PinWebServices/PinService?mobileNum=" + encyptKey);
           extras.putBoolean("shouldOverride", true);
        }else if("FEDBANK".equals(getAccountRecord().selectedBank.getBankSymbol())){
            extras.putString("url", "https://partner-bank.example/CommonIntegrationApis/webengine/index");
        }else {
            String bankSymbol = getAccountRecord().selectedBank.getBankSymbol().toLowerCase();
            extras.putString("url", "https://walkthrough.example/walkthroughs/" + bankSymbol + "/"+"mmid.html?language=" + redirectLanguage);
            EventLogger.getInstance(this).logEventWithValue("number_not_in_" + bankSymbol, "registration");
        }
        fragment.setArguments(extras);
        fragment.setListener(new WebViewFragment.WebViewListener() {
            @Override
            public void onUrlLoaded(String url) {

                if("INDUSIND".equals(getAccountRecord().selectedBank.getBankSymbol())){
                    setRetryLabel("Close");
                    if(url.equals("http://203.0.113.10:9088/PinWebServices/html/confirm.jsp")){
                        showPinGeneratedDialog();
                    }
                }else if("FEDBANK".equals(getAccountRecord().selectedBank.getBankSymbol())){
                    setRetryLabel("Close");
                }else{
                    setRetryLabel("Retry");
                }
                showToolbar();
                setToolbarColor(R.color.colorPrimaryDark);
            }

            @Override
            public void onExternalLink() {

            }

            @Override
            public void onGetRequested() {
                openCoreActivity();
            }
        });

        EventLogger.getInstance(this).logEventWithValue("showed_walkthrough", "registration");
        fragmentManager.beginTransaction().add(R.id.fragment_container, fragment, "WALKTHROUGH").commitAllowingStateLoss();

    }

    /**
     * The white span is only styling; onRetryClicked compares the plain characters of this title.
     */
    private void setRetryLabel(String text){
        if (menu != null) {
            MenuItem retryItem = menu.findItem(R.id.action_retry);
            SpannableString s = new SpannableString(text);
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, s.length(), 0);
            retryItem.setTitle(s);
            retryItem.setVisible(true);
        }
    }

    /**
     * The OK button closes the dialog and goes home, finishing registration.
     */
    private void showPinGeneratedDialog(){
        AlertDialog.Builder alertbox = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.popup_theme));
        alertbox.setTitle(R.string.successfully_generated_pin)
                .setMessage(R.string.your_weltelio_pin_has_been_generated)
                .setIcon(R.drawable.ic_action_action_info_outline)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                        openCoreActivity();
                    }
                });
        AlertDialog alertDialog = alertbox.create();
        alertDialog.show();
    }

    /**
     * Returns the toolbar to the bank selection look and hides the help and retry items while
     * showing search, per the reversed flags of those helpers. It uses commit rather than
     * commitAllowingStateLoss, so it expects to run while the activity state is not yet saved.
     */
    private void closeWalkthrough() {
        setToolbarColor(R.color.bgColorWhite);
        if (menu != null) {
            setHelpVisible(true);
            setRetryVisible(true);
            setSearchVisible(false);
        }
        this.setStatusBarColor(R.color.reg_screen_statusbar_three);
        this.setToolbarColor(R.color.reg_screen_three_bg);
        RegistrationActivity.this.configureActionBar(false, false, false, false);
        RegistrationActivity.this.setTitleText(RegistrationActivity.this.getString(R.string.select_your_bank));
        RegistrationActivity.this.setSubtitleText(RegistrationActivity.this.getString(R.string.acc_linked_with) + model.mobileNumber);
        Log.i("REGISTRATION", "Hiding walkthrough");
        FragmentManager fragmentManager = RegistrationActivity.this.getSupportFragmentManager();

        fragmentManager.beginTransaction().remove(fragmentManager.findFragmentByTag("WALKTHROUGH")).commit();
        overlayFrame.setVisibility(View.GONE);
        walkthroughShown = false;
    }

    /**
     * Below API 21 the call changes nothing. The argument is a color resource id, as in
     * setToolbarColor.
     */
    public void setStatusBarColor(int color){
        // check if device is running Android 5.0 (API 21) (Lollipop) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(color));
        }
    }

    /**
     * Parses the bank list and passes it to the flow controller with true; unparseable input is
     * only logged, and nothing is loaded.
     */
    public void onUserBanksReceived(String banksResult){
        JSONArray allBanks = null;
        try {
            allBanks = new JSONArray(banksResult);
            flowController.loadUserBanks(allBanks, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
