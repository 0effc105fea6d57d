/*
 * Runs the UPI onboarding screens in one activity: the "action" extra picks registration, adding a
 * bank, setting an MPIN, updating the profile or deregistering, and most steps are started through
 * UpiLauncher. Results come back through onActivityResult, which maps each request code to a
 * handler. The handler reads the extras, updates the shared UpiAccount in registrationData, then
 * starts the next step, pushes a fragment or shows a dialog. Flags such as accountLinked,
 * smsRequested and backBlocked, plus request refs generated before a call and checked or reused
 * after it, carry state between these separate callbacks. Most exits call setResult with status
 * "S" plus account details, "F" after an error, or "C" on skip.
 */
package in.lantalor.weltelio.views.upi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.db.BankModel;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.ProgressFragment;
import in.lantalor.weltelio.views.accounts.AccountManager2;
import in.lantalor.weltelio.views.accounts.AccountTracker;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.upi.fragments.UpiMpinFragment;
import in.lantalor.weltelio.views.upi.fragments.UpiSimSelectionFragment;
import in.lantalor.weltelio.views.upi.fragments.UpiSmsFragment;
import in.lantalor.weltelio.views.upi.fragments.UpiStatusFragment;
import in.lantalor.weltelio.views.upi.fragments.UpiVpaTestFragment;
import in.lantalor.weltelio.views.upi.fragments.UpiVpaFragment;
import in.lantalor.weltelio.views.upi.fragments.VpaTestFragment;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UpiCallback overrides below are driven by the screens this activity pushes; read their
 * bodies rather than their names, since for example clearForm starts an SMS poll and
 * setButtonEnabled returns the final result.
 */
public class HdfcRegistrationActivity extends AppCompatActivity implements UpiCallback {

    /**
     * Mode string taken from the launching intent and compared in many handlers; when it is null
     * or unrecognised, handlers fall into their "other" branch, for example handleResultIntent
     * then calls requestAccountBinding.
     */
    private String action;
    /**
     * Chooses the branch in handleLinkedAccountsResult: true leads to checkMpinStatus for an
     * account just registered or linked, false leads to selectPrimaryAccount to pick from the
     * returned list.
     */
    private boolean accountLinked;
    /**
     * Becomes true inside the delayed runnable of clearForm; from then on processSmsIntent keeps
     * the SMS fields it already holds and treats "SN"/"NA" replies as poll results to retry.
     */
    private boolean smsRequested;
    /**
     * When true, onBackPressed ignores the back key; checkMpinStatus sets it while the MPIN screen
     * must be completed.
     */
    boolean backBlocked;
    private Menu menu;
    /**
     * Static, so the value is shared by every instance of this activity; showProgress and
     * hideProgress keep it in step with the overlay, and onBackPressed reads it.
     */
    public static boolean progressVisible;
    Toolbar toolbar;
    private FrameLayout overlayFrame;
    /**
     * Counts delayed device checks made by clearForm; processSmsIntent retries while it is below 6
     * and resets it to 0 when it reaches 6.
     */
    private int smsRetryCount = 0;
    /**
     * Single record filled in step by step by every handler and passed to each UpiLauncher call;
     * returnResult copies its fields into the result bundle.
     */
    private UpiAccount registrationData = new UpiAccount();
    private boolean bankSelectionPending;
    /**
     * Token from requestSecurityQuestions ("D" or "S" in processSmsIntent), later handed to
     * UpiVpaTestFragment and to startDeviceRegistration.
     */
    private String pendingToken;
    /**
     * Ref generated afresh by requestAccountBinding and reused by linkSelectedAccount, so a link
     * uses the ref of the latest account listing.
     */
    private String requestIdBank;
    private String pendingBankName;
    /**
     * Set by handlePrimaryAccount when the expected bank symbol is not found among the returned
     * accounts; when true, account binding restarts by bank instead of returning a result.
     */
    private boolean bankMismatch;
    /**
     * Ref made in notifyUserWithCode and matched against the reply's pspRefNo in
     * handleDeviceRegistration.
     */
    private String requestIdSms;
    /**
     * Ref made in handleVerificationResult before fetching accounts and reused by
     * saveSelectedAccount, so that method expects the verification step to have run first.
     */
    private String requestIdAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_upi);

        toolbar = (Toolbar) findViewById(R.id.toolbar_upi_reg);
        overlayFrame = (FrameLayout) findViewById(R.id.overlay_progress_frame);
        setSupportActionBar(toolbar);

        // The toolbar is shown with its title before any extras are read, so it appears even when
        // the intent has none.
        setProgressVisible(true, "Paywise");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The action travels as a Serializable extra and is cast to String.
            action = (String) extras.getSerializable("action");
            // A null action is mapped to "" because switching on a null String throws
            // NullPointerException; an unknown action matches no case and leaves the screen with
            // just the toolbar.
            switch (action != null ? action : "") {
                case "registration":
                case "add_bank":
                    // Both modes load the chosen bank into registrationData and then start the
                    // device check through clearSavedState.
                    loadBankModel(extras);
                    break;
                case "set_mpin":
                    backBlocked = false;
                    // Setting an MPIN skips the device check: the saved account is restored and
                    // the MPIN fragment is pushed directly.
                    restoreBankModel(extras);
                    break;
                case "update_profile":
                    backBlocked = false;
                    // Update-profile and deregister both start from the device check, the same as
                    // registration.
                    restartSession();
                    break;
                case "deregister":
                    backBlocked = false;
                    clearSavedState();
                    break;
            }

        }
    }

    @Override
    public void onBackPressed() {

        // Back is ignored entirely while the progress overlay is up or while backBlocked is set.
        if (!progressVisible && !backBlocked) {
            int backStackDepth = getBackStackDepth();
            // With exactly one back stack entry, popping would leave an empty container, so the
            // activity finishes instead; with depth 2 the top fragment is popped, and with depth 0
            // the default behaviour finishes the activity.
            if (backStackDepth != 1) {
                super.onBackPressed();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean confirm = true;

        switch (item.getItemId()) {
            // The up arrow finishes without setResult, so the caller gets the default
            // RESULT_CANCELED with no data.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_skip:
                // Skip returns status "C" with vpa_skip_status true.
                returnSkipResult();
                break;
            default:
                confirm = super.onOptionsItemSelected(item);
        }
        return confirm;
    }

    @Override
    public UpiAccount getRegistrationInfo() {
        return registrationData;
    }

    /**
     * Stores the default SIM details and then starts the device check; every action except
     * set_mpin passes through here on start.
     */
    public void clearSavedState() {
        DeviceInfo deviceInfo = DeviceInfo.getInstance(this);
        deviceInfo.storeDefaultSimDetails();
        UpiLauncher.getInstance(this).startDeviceCheck();
    }

    @Override
    public void handleResultIntent(Intent intent) {

        // processSmsIntent returns "" for every case it handles itself (mismatch dialog, security
        // questions, SMS screen, retry), so the steps below run only when it returns a real
        // virtual address.
        String virtualAddress = processSmsIntent(intent);
        // "NA" is excluded as well as empty, so that value never starts the next step.
        if (!TextUtils.isEmpty(virtualAddress) && !"NA".equals(virtualAddress)) {
            hideProgress();
            if ("registration".equals(action)) {
                accountLinked = false;
                submitRegistration();
            } else if ("deregister".equals(action)) {
                UpiLauncher.getInstance(this).startSecurityQuestion(false);
            }  else {
                requestAccountBinding();
            }
        }
    }

    @Override
    public void showConfirmDialog(String mobileNumber, String requestMessage, String registerId, boolean showHelpLink) {
        // Pushes the SIM selection screen carrying the SMS gateway number, content and key.
        Fragment regFragment = UpiSimSelectionFragment.newInstance(mobileNumber, requestMessage, registerId, showHelpLink);
        showFragment(regFragment, true, null);
    }

    /**
     * The SIM picker is used only when all SIMs report ready and the API level is above Lollipop
     * (22 or later); otherwise sendSms uses the default SmsManager directly.
     */
    @Override
    public void setLoading(boolean singleSim) {
        // Let the user pick a SIM when more than one is ready, otherwise send the SMS directly
        if(DeviceInfo.getInstance(this).isAllSimReady() && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            showConfirmDialog(registrationData.smsGatewayNo, registrationData.smsContent, registrationData.smsEncKey, singleSim);

        else
            sendSms(registrationData.smsGatewayNo, registrationData.smsContent, registrationData.smsEncKey);
    }

    /**
     * Starts one round of the SMS poll: after 3 seconds the device check runs again, smsRequested
     * is set and the retry count grows. processSmsIntent calls this again on each "SN"/"NA" reply,
     * so with no SMS seen the checks run with counts 1 to 6; the sixth reply finds the count at 6,
     * resets it to 0, shows the failure snackbar and falls back to the SMS screen.
     */
    @Override
    public void clearForm() {

        showProgress(getString(R.string.verifying_sms_sent));
        // Handler created on the main thread, so the runnable also runs on the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UpiLauncher.getInstance(HdfcRegistrationActivity.this).checkDeviceId();
                smsRequested = true;
                smsRetryCount++;
            }
        }, 3000);

    }

    /**
     * Hides the overlay and requests security questions with false, unlike
     * requestSecurityQuestions, which passes true and records a token.
     */
    public void cancelSmsWait() {
        hideProgress();
        UpiLauncher.getInstance(HdfcRegistrationActivity.this).startSecurityQuestion(false);
    }

    public void handleSecurityQuestions(Intent intent, boolean fromList) {

        // Expects a "seqQuesList" extra holding a JSON array of objects with "quesName" and
        // "quesId".
        Bundle extras = intent.getExtras();
        String pspRefNo = extras.getString("refNo");
        String status = extras.getString("status");
        String statusDesc = extras.getString("statusDesc");
        String seqquesList = extras.getString("seqQuesList");
        try {
            // Questions and their ids are appended to two parallel lists at the same index; a
            // second call appends again instead of replacing. A parse error is printed and no
            // screen is shown.
            JSONArray jsonArray = new JSONArray(seqquesList);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                registrationData.questions.add(jsonObject.getString("quesName"));
                registrationData.questionIds.add(jsonObject.getString("quesId"));
            }

            // Deregistration goes to the VPA test screen; a first-time flow offers VPA choice with
            // Skip visible; the list path shows the test screen with the saved token.
            if ("deregister".equalsIgnoreCase(action)) {
                Fragment vpaFragment = VpaTestFragment.newInstance("hdfc");
                showFragment(vpaFragment, true, null);
            } else if (!fromList) {
                showSkipVisible(true);
                Fragment regFragment = UpiVpaFragment.newInstance(registrationData.mobileNo);
                showFragment(regFragment, true, null);
            } else {
                Fragment upiTest = UpiVpaTestFragment.newInstance(registrationData.mobileNo, pendingToken, "hdfc");
                showFragment(upiTest, true, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the chosen VPA and the security question and answer before starting VPA registration
     * with mode "R".
     */
    @Override
    public void showAlert(String virtualAddress, String securityQuestion, String securityAnswer) {
        registrationData.securityAnswer = securityAnswer;
        registrationData.securityQuestion = securityQuestion;
        registrationData.virtualAddress = virtualAddress;
        UpiLauncher.getInstance(this).startRegisterVpa(virtualAddress, "R");
    }

    public void handleVerificationResult(Intent intent) {

        Bundle extras = intent.getExtras();
        String status = extras.getString("status");
        String statusDesc = extras.getString("statusDesc");
        // Only status "VE" continues; Skip is hidden from then on because accounts are being
        // fetched.
        if (status != null && "VE".equalsIgnoreCase(status)) {
            showSkipVisible(false);
            // A fresh ref is generated here and reused when an account is saved, tying both calls
            // to one request.
            requestIdAccount = UpiLauncher.generateRequestRef();
            UpiLauncher.getInstance(this).startFetchAccounts(registrationData, requestIdAccount);
        } else {
            // With gotoMain false the error dialog only closes, leaving the user on the current
            // screen.
            showErrorAndExit(statusDesc, false);
        }
    }

    @Override
    public void notifyUser(String title, String message) {
        // Passes the title and message straight through to start deregistration.
        UpiLauncher.getInstance(this).startDeregister(title, message);
    }

    @Override
    public void handleResponse(String jsonResponse) {
        try {
            // The reply is pipe-delimited, split with an escaped pipe since "|" is regex
            // alternation: field 1 holds a JSON bank list and field 2 the status, as in
            // "x|[...]|S". A reply with fewer than three fields throws and ends in the error
            // dialog.
            String[] vpaResponse = jsonResponse.split("\\|");
            String status = vpaResponse[2];
            String responseJson = vpaResponse[1];
            // Banks are read only on "S"; any other status skips the list but the flow still moves
            // on below.
            if (status.equalsIgnoreCase("S")) {
                JSONArray jsonArray = new JSONArray(responseJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    registrationData.bankNames.add(jsonObject.getString("bankName"));
                    registrationData.bankCodes.add(jsonObject.getString("bankCode"));
                }

            }

            // Registration fetches the linked accounts; every other action starts account listing
            // by bank.
            if ("registration".equals(action)) {
                accountLinked = false;
                submitRegistration();
            } else {
                requestAccountBinding();
            }

        } catch (Exception e) {
            e.printStackTrace();
            showErrorAndExit(getString(R.string.please_try_after_sometime), true);
        }
    }

    public void showProgress(String title)
    {
        // Skipped while finishing, since touching views and fragments then has no effect on the
        // user.
        if(!isFinishing())
        {
            progressVisible = true;
            overlayFrame.setVisibility(View.VISIBLE);
            // Making the overlay clickable makes it consume touches so the screen beneath cannot
            // be used during progress.
            overlayFrame.setClickable(true);
            FragmentManager fragmentManager = getSupportFragmentManager();
            ProgressFragment progressFragment = new ProgressFragment();
            progressFragment.setTitle(title);
            // commitAllowingStateLoss lets this run even after onSaveInstanceState without an
            // IllegalStateException.
            fragmentManager.beginTransaction().replace(R.id.overlay_progress_frame, progressFragment).commitAllowingStateLoss();

        }

    }

    public void hideProgress()
    {
        if(!isFinishing())
        {
            progressVisible = false;
            // Only the frame is hidden; the progress fragment stays attached and is replaced the
            // next time progress is shown.
            overlayFrame.setVisibility(View.GONE);

        }

    }

    public void handleAccountListResult(Intent bankResult) {

        Bundle extras = bankResult.getExtras();
        String pspRefNo = extras.getString("pspRefNo");
        String accList = extras.getString("accList");
        String status = extras.getString("status");
        String statusDesc = extras.getString("statusDesc");
        // Failure "AF" is reported with message code "AG"; other failures show statusDesc. Both go
        // through UpiResponseMessages in showErrorAndExit and return "F" to the caller.
        if ("F".equalsIgnoreCase(status)) {
            if ("AF".equalsIgnoreCase(statusDesc)) {
                showErrorAndExit("AG", true);

            } else {
                showErrorAndExit(statusDesc, true);
            }
        } else if ("S".equalsIgnoreCase(status)) {
            try {
                JSONArray jsonArray = new JSONArray(accList);
                showAccountPicker(jsonArray);
            } catch (JSONException e) {
                showErrorAndExit("Please Try after sometime", true);
                e.printStackTrace();
            }

        }
    }

    private void showAccountPicker(final JSONArray accList) throws JSONException {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppBaseDialogTheme));
        builder.setTitle(R.string.please_choose_ac_you_want_to_link_to_weltelio).setCancelable(false);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);
        // A single account is saved at once without a dialog; otherwise each row shows
        // "accNo/ifscCode" and the dialog cannot be cancelled.
        if (accList.length() != 1) {
            for (int i = 0; i < accList.length(); i++) {
                adapter.add(accList.getJSONObject(i).getString("accNo") + "/" + accList.getJSONObject(i).getString("ifscCode"));
            }
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The row index equals the JSON index because every account was added to
                        // the adapter.
                        saveSelectedAccount(accList.getJSONObject(which));
                    } catch (JSONException e) {
                    }
                }
            });
            builder.show();
        } else {
            saveSelectedAccount(accList.getJSONObject(0));
        }
    }


    public void saveSelectedAccount(JSONObject jsonObject) {

        // The account number is stored masked by BankUtils.maskAccountSuffix; missing fields
        // become "".
        registrationData.accountNumber = BankUtils.maskAccountSuffix(jsonObject.optString("accNo", ""));
        registrationData.ifscCode = jsonObject.optString("ifscCode", "");
        registrationData.accountId = jsonObject.optString("accId", "");
        SessionManager.getInstance(this).putString("qw72)14*&qjlqlwj", registrationData.accountId);
        // Submits using requestIdAccount, the ref made in handleVerificationResult.
        UpiLauncher.getInstance(this).startSubmitRegisterAccount(registrationData, requestIdAccount);
    }

    public void handleVpaRegistered(Intent intent) {

        Bundle extras = intent.getExtras();
        String pspRefNo = extras.getString("pspRefNo");
        String virtualAddr = extras.getString("virtualAddr");
        String status = extras.getString("status");
        String statusDesc = extras.getString("statusDesc");
        String regRefId = extras.getString("regRefId");
        String regDate = extras.getString("regDate");
        String mobileNo = extras.getString("mobileNo");
        // The virtual address and accountLinked change before the status is checked, so they are
        // updated even when registration failed.
        registrationData.virtualAddress = virtualAddr;
        accountLinked = true;
        if("S".equalsIgnoreCase(status))
        {
            // Fetches the linked accounts; since accountLinked is now true,
            // handleLinkedAccountsResult goes on to checkMpinStatus.
            submitRegistration();
            AccountTracker.getInstance(this).trackVpaConfirmed(registrationData);
            SessionManager.getInstance(this).putString("546378whfhw!", "hdfc");
            SessionManager.getInstance(this).putBoolean("*&fksjgb40325!@#$", false);
        }

        else
        {
            showErrorAndExit(statusDesc, true);
        }

    }

    @Override
    public void showMessage(String requestType, String requestData) {
        AccountTracker.getInstance(this).trackSetMpinClicked(registrationData);
        // Starts MPIN setting for the account id held in registrationData.
        UpiLauncher.getInstance(this).startSetMpin(requestType, requestData, registrationData.accountId);
    }

    @Override
    public void reset() {
        // Skipping the MPIN is logged and the status screen is pushed with false.
        EventLogger.getInstance(this).logEvent("skipped_request_mpin");
        showUpiFragment(false);
    }


    public void handleMpinSetResult(Intent intent) {

        Bundle extras = intent.getExtras();
        String pspRefNo = extras.getString("pspRefNo");
        String reqRegId = extras.getString("reqRegId");
        String indusTranId = extras.getString("indsTxnId");
        String status = extras.getString("status");
        String statusDesc = extras.getString("statusDesc");
        String addInfo1 = extras.getString("add1");
        String addInfo2 = extras.getString("add2");
        String addInfo3 = extras.getString("add3");
        String addInfo4 = extras.getString("add4");
        String addInfo5 = extras.getString("add5");
        String addInfo6 = extras.getString("add6");
        String addInfo7 = extras.getString("add7");
        String addInfo8 = extras.getString("add8");
        String addInfo9 = extras.getString("add9");
        String addInfo10 = extras.getString("add10");
        // Status is compared case-sensitively here, so "s" counts as failure, unlike the other
        // handlers.
        if ("S".equals(status)) {
            registrationData.pinStatus = true;
            showMessageDialog(statusDesc);
            EventLogger.getInstance(this).logEvent("mpin_set_success");
        }
        else {
            EventLogger.getInstance(this).logEvent("mpin_set_failure");
            // The error dialog uses gotoMain false, so the user stays on the MPIN screen to retry.
            showErrorAndExit(extras.getString("statusDesc"), false);
        }
    }

    public void showMessageDialog(String message) {

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.AppBaseDialogTheme);
        final android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(contextThemeWrapper);

        alertDialogBuilder.setMessage(UpiResponseMessages.getResponseMessage(message))

                .setTitle("").setCancelable(false)
                .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        // Registration pushes the status screen with true; add_bank returns the
                        // result at once; every other action calls onBackPressed, which does
                        // nothing while backBlocked or progressVisible is set.
                        if (action != null && "registration".equalsIgnoreCase(action)) {
                            showUpiFragment(true);
                        }
                        if (action != null && "add_bank".equalsIgnoreCase(action))
                            returnResult();
                        else
                            onBackPressed();
                    }
                });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();


    }

    public void showErrorAndExit(String message, final boolean gotoMain) {
        // Every error is tracked before the dialog is shown, whether or not the activity will
        // close.
        AccountTracker.getInstance(this).trackUpiError(registrationData,    message);
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.AppBaseDialogTheme);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(contextThemeWrapper);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(UpiResponseMessages.getResponseMessage(message)).setTitle("").setCancelable(false).setNegativeButton(
                R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        // Only with gotoMain does closing the dialog return status "F" (with
                        // RESULT_OK) and finish.
                        if (gotoMain) {
                            Intent resultIntent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("status", "F");
                            resultIntent.putExtras(bundle);
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        }

                    }
                });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();


    }

    /**
     * Starts the linked-account fetch for registrationData; the reply is expected in
     * handleLinkedAccountsResult, which reads accountLinked to decide what to do next.
     */
    public void submitRegistration() {

        UpiLauncher.getInstance(this).startGetListAccount(registrationData);
    }

    public void handleLinkedAccountsResult(Intent intent) {

        Bundle extras = intent.getExtras();
        String pspRefNo = extras.getString("pspRefNo");
        String accList = extras.getString("accList");
        String status = extras.getString("status");
        String statusDesc = extras.getString("statusDesc");
        String customerName = extras.getString("customerName");
        String mobileNo = extras.getString("mobileNo");
        String virtualAddress = extras.getString("virtualAddress");
        String addInfo1 = extras.getString("add1");
        String addInfo2 = extras.getString("add2");
        String addInfo3 = extras.getString("add3");
        String addInfo4 = extras.getString("add4");
        String addInfo5 = extras.getString("add5");
        String addInfo6 = extras.getString("add6");
        String addInfo7 = extras.getString("add7");
        String addInfo8 = extras.getString("add8");
        String addInfo9 = extras.getString("add9");
        String addInfo10 = extras.getString("add10");
        if ("F".equalsIgnoreCase(status)) {
            showErrorAndExit(statusDesc, true);
        } else if ("S".equalsIgnoreCase(status)) {
            try {
                JSONArray jsonArray = new JSONArray(accList);
                // After registering or linking, the returned list is checked for the account's
                // MPIN status; otherwise the first account is taken as primary.
                if (accountLinked) {
                    checkMpinStatus(jsonArray);
                } else {
                    selectPrimaryAccount(jsonArray);
                }
            } catch (JSONException e) {
                // A malformed list, or an empty one in selectPrimaryAccount, ends here with status
                // "F".
                showErrorAndExit(getString(R.string.please_try_after_sometime), true);
                e.printStackTrace();
            }
        }
    }

    public void handleBankDetailsResult(Intent intent) {

        Bundle extras = intent.getExtras();
        // The outer catch turns any failure, including a missing extras bundle, into the generic
        // error with status "F".
        try {
            String indusTranId = extras.getString("indsTxnId");
            String payeeVA = extras.getString("payerVA");
            String status = extras.getString("status");
            String statusDesc = extras.getString("statusDesc");
            String accList = extras.getString("accList");
            String payeeName = extras.getString("payeename");
            String mobileNo = extras.getString("mobileNo");
            String addInfo1 = extras.getString("add1");
            String addInfo2 = extras.getString("add2");
            String addInfo3 = extras.getString("add3");
            String addInfo4 = extras.getString("add4");
            String addInfo5 = extras.getString("add5");
            String addInfo6 = extras.getString("add6");
            String addInfo7 = extras.getString("add7");
            String addInfo8 = extras.getString("add8");
            String addInfo9 = extras.getString("add9");
            String addInfo10 = extras.getString("add10");
            // Mirrors handleAccountListResult, except that unknown statuses here also end in an
            // error.
            if ("F".equalsIgnoreCase(status)) {
                if ("AF".equalsIgnoreCase(statusDesc)) {
                    showErrorAndExit("AG", true);

                } else {
                    showErrorAndExit(statusDesc, true);
                }
            } else if ("S".equalsIgnoreCase(status)) {
                try {
                    JSONArray jsonArray = new JSONArray(accList);
                    showAccountPickerForLinking(jsonArray);
                } catch (JSONException e) {
                    showErrorAndExit(getString(R.string.please_try_after_sometime), true);
                }
            } else {
                showErrorAndExit(statusDesc, true);
            }

        } catch (Exception e) {
            showErrorAndExit(getString(R.string.please_try_after_sometime), true);
        }

    }

    private void showAccountPickerForLinking(final JSONArray accList) throws JSONException {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppBaseDialogTheme));
        builder.setTitle(R.string.please_choose_ac_you_want_to_link_to_weltelio).setCancelable(false);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);
        // Accounts already linked are read from the session to filter the offered list.
        ArrayList<BankAccount> savedAccounts = SessionManager.getInstance(this).getAccounts();
        if (accList.length() != 1) {
            for (int i = 0; i < accList.length(); i++) {
                String accNo = accList.getJSONObject(i).getString("accNo");
                String ifsc = accList.getJSONObject(i).getString("ifscCode");
                // Only offer accounts that are not linked yet
                boolean alreadyLinked = false;
                // Saved account numbers are masked, so each returned number is masked before the
                // case-insensitive compare; one match is enough to hide the row.
                for (BankAccount account : savedAccounts) {
                    alreadyLinked = account.getAccountNumber().equalsIgnoreCase(BankUtils.maskAccountSuffix(accNo)) ? true : alreadyLinked;
                }
                if (!alreadyLinked) {
                    adapter.add(accNo + "/" + ifsc);
                }
            }
            // When every returned account is already linked, nothing is left to pick and the flow
            // ends with "F".
            if (adapter.isEmpty()) {
                showErrorAndExit(getString(R.string.please_try_after_sometime), true);
                return;
            }
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // After filtering, the adapter can hold fewer rows than accList, so which
                        // indexes the adapter and is mapped back by matching the number before
                        // "/". Example: accounts A, B, C with A linked give rows B, C; which 1 is
                        // C, found at index 2. If nothing matches, index falls back to 0.
                        int index = 0;
                        while (true) {
                            if (index >= accList.length()) {
                                index = 0;
                                break;
                            }
                            if (adapter.getItem(which).split("/")[0].equals(accList.getJSONObject(index).getString("accNo"))) {
                                break;
                            }
                            index++;
                        }
                        linkSelectedAccount(accList.getJSONObject(index));
                        return;
                    } catch (Exception e) {
                    }
                }
            });
            builder.show();
        } else {
            // With exactly one account no filtering is done and it is linked directly, even if
            // already saved.
            linkSelectedAccount(accList.getJSONObject(0));
        }
    }

    public void showSuccessAndExit(String message, final boolean gotoMain, final Bundle result) {
        AccountTracker.getInstance(this).trackUpiError(registrationData, message);
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.AppBaseDialogTheme);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(contextThemeWrapper);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(UpiResponseMessages.getResponseMessage(message)).setTitle("").setCancelable(false).setNegativeButton(
                "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        // The supplied bundle becomes the result extras unchanged; without
                        // gotoMain the dialog only closes.
                        if (gotoMain) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtras(result);
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        }

                    }
                });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    public void linkSelectedAccount(JSONObject jsonObject) {

        // Same field mapping as saveSelectedAccount, but the account id is not written to the
        // session and the link reuses requestIdBank.
        registrationData.accountNumber = BankUtils.maskAccountSuffix(jsonObject.optString("accNo", ""));
        registrationData.ifscCode = jsonObject.optString("ifscCode", "");
        registrationData.accountId = jsonObject.optString("accId", "");
        UpiLauncher.getInstance(this).startLinkAccount(registrationData, requestIdBank);
    }

    public void handleVpaLinkResult(Intent intent) {

        Bundle extras = intent.getExtras();
        String regRefId = extras.getString("regRefId");
        String status = extras.getString("status");
        String statusDesc = extras.getString("statusDesc");
        String virtualAddr = extras.getString("virtualAddr");
        String addInfo1 = extras.getString("add1");
        String addInfo2 = extras.getString("add2");
        String addInfo3 = extras.getString("add3");
        String addInfo4 = extras.getString("add4");
        String addInfo5 = extras.getString("add5");
        String addInfo6 = extras.getString("add6");
        String addInfo7 = extras.getString("add7");
        String addInfo8 = extras.getString("add8");
        String addInfo9 = extras.getString("add9");
        String addInfo10 = extras.getString("add10");
        // On success the linked accounts are fetched again and accountLinked is set, so that reply
        // goes to checkMpinStatus.
        if ("S".equalsIgnoreCase(status)) {
            submitRegistration();
            accountLinked = true;
        } else {
            showErrorAndExit(statusDesc, true);
        }
    }

    @Override
    public void notifyUserWithCode(String label, String detail, String extra) {
        // A fresh ref is stored before the call so handleDeviceRegistration can check that the
        // reply belongs to this request.
        requestIdSms = UpiLauncher.generateRequestRef();
        UpiLauncher.getInstance(this).startDeviceRegistration(requestIdSms, pendingToken, detail, extra, registrationData);
    }

    public void requestSecurityQuestions(String token) {
        // The token is recorded for the later device registration and VPA test screens.
        UpiLauncher.getInstance(this).startSecurityQuestion(true);
        pendingToken = token;
    }

    public void handleDeviceRegistration(Intent intent) {

        Bundle extras = intent.getExtras();
        String pspRefNo = extras.getString("pspRefNo");
        String status = extras.getString("status");
        String statusDesc = extras.getString("statusDesc");
        String deviceId = extras.getString("deviceId");
        String mobileNo = extras.getString("mobileNo");
        String addInfo1 = extras.getString("add1");
        String addInfo2 = extras.getString("add2");
        String addInfo3 = extras.getString("add3");
        String addInfo4 = extras.getString("add4");
        String addInfo5 = extras.getString("add5");
        String addInfo6 = extras.getString("add6");
        String addInfo7 = extras.getString("add7");
        String addInfo8 = extras.getString("add8");
        String addInfo9 = extras.getString("add9");
        String addInfo10 = extras.getString("add10");
        // The reply counts only when its pspRefNo matches the request id made in notifyUserWithCode; a
        // mismatched id shows the generic error even if status is "S". If requestIdSms is not set
        // when a result with request code 120 arrives, the generic error is shown.
        boolean refMatches = requestIdSms != null && requestIdSms.equalsIgnoreCase(pspRefNo);
        if ("S".equalsIgnoreCase(status) && refMatches) {
            // Profile updates end with a dialog that finishes without setResult; every other
            // action continues registration.
            if (!"update_profile".equals(action)) {
                UpiLauncher.getInstance(this).continueRegistration();
            } else {
                showFinishDialog(statusDesc);
            }
        } else if (!refMatches) {
            showSnackbar(ErrorMessages.genericError);
        } else {
            showSnackbar(statusDesc);
        }
    }

    private void showFinishDialog(String message) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.AppBaseDialogTheme);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(contextThemeWrapper);
        dialogBuilder.setMessage(UpiResponseMessages.getResponseMessage(message)).setTitle("").setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // finish runs without setResult, so the caller sees RESULT_CANCELED.
                        finish();
                    }
                });
        dialogBuilder.create().show();
    }

    public void handleDeregisterResult(Intent intent) {

        Bundle extras = intent.getExtras();
        String pspRefNo = extras.getString("pspRefNo");
        String status = extras.getString("status");
        String statusDesc = extras.getString("statusDesc");
        // On success, all incoming extras are handed back to the caller as the result; failure
        // keeps the user on the screen.
        if ("S".equalsIgnoreCase(status)) {
            showSuccessAndExit(UpiResponseMessages.getResponseMessage(statusDesc), true, extras);
        } else {
            showErrorAndExit(UpiResponseMessages.getResponseMessage(statusDesc), false);
        }
    }

    @Override
    public void setProgressVisible(boolean visible, String title) {
        try {
            if (toolbar != null) {
                if (visible) {
                    toolbar.setVisibility(View.VISIBLE);
                    getSupportActionBar().setTitle(title);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    }
                } else {
                    getSupportActionBar().setTitle("");
                    toolbar.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }
    }

    public void showUpiFragment(boolean success) {
        // Pushed onto the back stack, so back returns to the previous screen.
        showFragment(UpiStatusFragment.newInstance(success), true, null);
    }

    @Override
    public void setButtonEnabled(boolean pinStatus, String accountNumber) {
        // An empty account number leaves the stored account and pin status as they were; either
        // way the success result is returned.
        if (!TextUtils.isEmpty(accountNumber)) {
            registrationData.accountNumber = accountNumber;
            registrationData.pinStatus = pinStatus;
        }
        returnResult();
    }

    private void checkMpinStatus(JSONArray accList) {
        try {
            // Stays "N" when no entry matches, so an account not found in the list is treated as
            // having no MPIN.
            String mpinStatus = "N";
            for (int i = 0; i < accList.length(); i++) {
                String accNo = accList.getJSONObject(i).getString("accNo");
                String ifsc = accList.getJSONObject(i).getString("ifscCode");
                // Both sides are masked, so a masked stored number and a raw returned number
                // compare equal when their masked forms agree; IFSC must match too.
                if (BankUtils.maskAccountSuffix(accNo)
                        .equalsIgnoreCase(BankUtils.maskAccountSuffix(registrationData.accountNumber))
                        && ifsc.equalsIgnoreCase(registrationData.ifscCode)) {
                    registrationData.accountId = accList.getJSONObject(i).optString("accId", "");
                    // The "mbeba" field holds the MPIN status; "Y" means it is set.
                    mpinStatus = accList.getJSONObject(i).optString("mbeba", "N");
                    break;
                }
            }
            // With the MPIN already set, the result is returned at once and nothing is saved to
            // the server.
            if ("Y".equals(mpinStatus)) {
                registrationData.pinStatus = true;
                returnResult();
                return;
            }
            registrationData.pinStatus = false;
            // Back is blocked so the MPIN screen cannot be left by back; the account is saved with
            // status "N" in parallel.
            backBlocked = true;
            showFragment(UpiMpinFragment.newInstance(true), true, null);
            saveAccountDetails(mpinStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveAccountDetails(String mpinStatus) {
        try {
            // Sends {"account_details": {...}} describing the account; the response is applied to
            // the session and then stored field by field.
            JSONObject accountDetails = new JSONObject();
            JSONObject request = new JSONObject();
            accountDetails.put("virtual_address", registrationData.virtualAddress);
            accountDetails.put("account_number", registrationData.accountNumber);
            accountDetails.put("ifsc_code", registrationData.ifscCode);
            accountDetails.put("bank_symbol", registrationData.bankSymbol);
            accountDetails.put("vpa_account_id", registrationData.accountId);
            accountDetails.put("vpa_available", true);
            accountDetails.put("upi_mpin_status", mpinStatus);
            request.put("account_details", accountDetails);
            AccountManager2.getInstance(this).fetchDetails(request, new ResultCallback<String>() {
                @Override
                public void onResult(String response) {
                    BankAccount account = SessionManager.getInstance(HdfcRegistrationActivity.this)
                            .applyAccountResponse(response);
                    AccountTracker.getInstance(HdfcRegistrationActivity.this).trackAccountAdded(account);
                    storeAccount(account);
                }
            });
        } catch (Exception e) {
        }
    }

    private void storeAccount(BankAccount account) {
        // Each account field goes to its own session key; the account number is kept only as its
        // last three digits.
        SessionManager.getInstance(this).putString("h4RlGkE623", account.getBankSymbol());
        SessionManager.getInstance(this).putString("btukm4A37j", account.getMmid());
        SessionManager.getInstance(this).putString("qNk7bqkpXX", BankUtils.getLastThreeDigits(account.getAccountNumber()));
        SessionManager.getInstance(this).putString("waDiX6bF9W", account.getIfscCode());
        SessionManager.getInstance(this).putBoolean("F8O46KwiTm", account.isPartner());
        SessionManager.getInstance(this).putBoolean("06Kw$8m0!", account.isPrimary());
        SessionManager.getInstance(this).putString("@894wjhbfwbjh!", account.getBankId());
        SessionManager.getInstance(this).putString("LX8Ge0qIqD", account.getMpinDigits());
        SessionManager.getInstance(this).putString("yqmunJ55RS", account.getBankName());
        SessionManager.getInstance(this).putBoolean("ahj@&^wohg$#*@!", account.isVpaAvailable());
        SessionManager.getInstance(this).putString("al%^s4uHsG7csKar!", account.getVirtualAddress());
    }

    private void returnResult() {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        // Success result: status "S" plus the account fields; vpa_skip_status is always false
        // here, and extra_accounts carries the JSON list built in handlePrimaryAccount or "".
        bundle.putString("status", "S");
        bundle.putString("virtualAddress", registrationData.virtualAddress);
        bundle.putString("mobileNo", registrationData.mobileNo);
        bundle.putString("accountNumber", registrationData.accountNumber);
        bundle.putString("accountId", registrationData.accountId);
        bundle.putString("ifsc", registrationData.ifscCode);
        bundle.putString("bank_name", registrationData.bankName);
        bundle.putString("bank_code", registrationData.bankCode);
        bundle.putString("bank_symbol", registrationData.bankSymbol);
        bundle.putBoolean("pin_status", registrationData.pinStatus);
        bundle.putBoolean("auth_vpa_txn", registrationData.authVpaTxn);
        bundle.putBoolean("vpa_skip_status", false);
        bundle.putString("extra_accounts", registrationData.extraAccounts);
        resultIntent.putExtras(bundle);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    public void showSkipVisible(boolean visible) {
        try {
            // menu is null until onCreateOptionsMenu has run, so earlier calls do nothing.
            if (menu != null) {
                if (visible) {
                    MenuItem item = menu.findItem(R.id.action_skip);
                    // The Skip title is drawn in white through a span over its whole length.
                    SpannableString title = new SpannableString("SKIP");
                    title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, title.length(),
                            0);
                    item.setTitle(title);
                    item.setVisible(true);
                } else {
                    menu.findItem(R.id.action_skip).setVisible(false);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_upi_reg, menu);
        // The menu is kept so showSkipVisible can toggle Skip later; it starts hidden.
        this.menu = menu;
        menu.findItem(R.id.action_skip).setVisible(false);
        return true;
    }

    private void returnSkipResult() {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        // Status "C" marks a skip; no account data is returned.
        bundle.putString("status", "C");
        bundle.putBoolean("vpa_skip_status", true);
        bundle.putBoolean("auth_vpa_txn", false);
        resultIntent.putExtras(bundle);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK, or that carry no data, are ignored, so a cancelled step
        // leaves the screen unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 101:
                    handleVerificationResult(data);
                    break;
                case 103:
                    handleAccountListResult(data);
                    break;
                case 105:
                    handleSecurityQuestions(data, false);
                    break;
                case 107:
                    handleResultIntent(data);
                    break;
                case 108:
                    handleVpaRegistered(data);
                    break;
                case 115:
                    handleMpinSetResult(data);
                    break;
                case 116:
                    handleLinkedAccountsResult(data);
                    break;
                case 117:
                    handleBankDetailsResult(data);
                    break;
                case 118:
                    handleVpaLinkResult(data);
                    break;
                case 119:
                    // Same handler as 105; only fromList differs, choosing the VPA test screen.
                    handleSecurityQuestions(data, true);
                    break;
                case 120:
                    handleDeviceRegistration(data);
                    break;
                case 121:
                    // Restarts the delayed device check, as when the SMS screen sends its message.
                    clearForm();
                    break;
                case 123:
                    handleDeregisterResult(data);
                    break;
                // Unknown request codes are ignored.
                default:
                    break;
            }
        }
    }

    private void selectPrimaryAccount(JSONArray accList) throws JSONException {
        // The first account is always taken as primary; with more than one, the full list is
        // passed so the rest become extra accounts, and with one, null skips that step. An empty
        // list makes getJSONObject(0) throw, handled by the caller.
        if (accList.length() != 1) {
            handlePrimaryAccount(accList.getJSONObject(0), accList);
        } else {
            handlePrimaryAccount(accList.getJSONObject(0), null);
        }
    }

    private void handlePrimaryAccount(JSONObject primary, JSONArray accList) {
        registrationData.accountNumber = BankUtils.maskAccountSuffix(primary.optString("accNo", ""));
        registrationData.ifscCode = primary.optString("ifscCode", "");
        registrationData.accountId = primary.optString("accId", "");
        String mpinStatus = primary.optString("mbeba", "N");
        // The primary's bank is compared with the bank chosen at start; a difference marks a
        // mismatch, which the loop below may clear.
        if (!registrationData.bankSymbol.equalsIgnoreCase(BankUtils.getSymbolFromUpiCode(this, primary.optString("bankCode", "")))) {
            bankMismatch = true;
        }
        try {
            JSONArray extraAccounts = new JSONArray();
            if (accList != null) {
                // Every account after the first one is sent back as an extra account
                for (int i = 1; i < accList.length(); i++) {
                    JSONObject extraAccount = new JSONObject();
                    String accNo = BankUtils.maskAccountSuffix(accList.getJSONObject(i).getString("accNo"));
                    String ifsc = accList.getJSONObject(i).getString("ifscCode");
                    String accId = accList.getJSONObject(i).optString("accId", "");
                    String accMpinStatus = accList.getJSONObject(i).optString("mbeba", "N");
                    String bankName = accList.getJSONObject(i).optString("bankName");
                    String bankCode = accList.getJSONObject(i).optString("bankCode");
                    extraAccount.put("virtual_address", registrationData.virtualAddress);
                    extraAccount.put("account_number", accNo);
                    extraAccount.put("ifsc_code", ifsc);
                    extraAccount.put("upi_code", bankCode);
                    extraAccount.put("vpa_account_id", accId);
                    extraAccount.put("vpa_available", true);
                    // The MPIN status is sent as a boolean, true only for "Y".
                    extraAccount.put("upi_mpin_status", TextUtils.equals("Y", accMpinStatus));
                    extraAccounts.put(extraAccount);
                }
                registrationData.extraAccounts = extraAccounts.toString();
                // Any returned account at the chosen bank clears the mismatch and stops the loop;
                // otherwise it stays true. Example: chosen bank X, accounts at banks Y then X:
                // index 0 sets true, index 1 matches and sets false.
                for (int i = 0; i < accList.length(); i++) {
                    if (registrationData.bankSymbol.equalsIgnoreCase(BankUtils.getSymbolFromUpiCode(this,
                            accList.getJSONObject(i).optString("bankCode")))) {
                        bankMismatch = false;
                        break;
                    }
                    bankMismatch = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On mismatch, account listing by bank starts so the user can link an account at the
        // chosen bank; otherwise the primary's bank replaces the chosen one and the result is
        // returned.
        if (bankMismatch) {
            bankSelectionPending = true;
            requestAccountBinding();
            pendingBankName = BankUtils.getSymbolFromUpiCode(this, primary.optString("bankCode", ""));
        } else {
            registrationData.bankCode = primary.optString("bankCode", "");
            registrationData.bankSymbol = BankUtils.getSymbolFromUpiCode(this, primary.optString("bankCode", ""));
            registrationData.pinStatus = "Y".equals(mpinStatus);
            returnResult();
        }
    }

    private void showSnackbar(String message) {
        // Duration 0 is Snackbar.LENGTH_LONG; text colour -1 is opaque white.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), UpiResponseMessages.getResponseMessage(message), 0);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(-1);
        snackbar.show();
    }

    private void restoreBankModel(Bundle bundle) {
        // Without a saved account nothing is pushed and only the toolbar remains.
        BankAccount bankAccount = (BankAccount) bundle.getSerializable("bankModel");
        if (bankAccount != null) {
            registrationData.bankName = bankAccount.getBankName();
            registrationData.ifscCode = bankAccount.getIfscCode();
            registrationData.bankSymbol = bankAccount.getBankSymbol();
            registrationData.accountNumber = bankAccount.getAccountNumber();
            registrationData.virtualAddress = bankAccount.getVirtualAddress();
            registrationData.accountId = bankAccount.getVpaAccountId();
            // Extra accounts are reset to "" so the result bundle carries none for this mode.
            registrationData.extraAccounts = "";
            showFragment(UpiMpinFragment.newInstance(false), true, null);
        }
    }

    private void loadBankModel(Bundle bundle) {
        BankModel bankModel = (BankModel) bundle.getSerializable("bankModel");
        // A missing bank model leaves the bank fields empty, but the device check still starts
        // below.
        if (bankModel != null) {
            registrationData.bankName = bankModel.getName();
            registrationData.bankCode = bankModel.getUpiBankCode();
            registrationData.bankSymbol = bankModel.getBankSymbol();
            registrationData.extraAccounts = "";
        }
        clearSavedState();
    }

    private void restartSession() {
        clearSavedState();
    }

    private String processSmsIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String deviceStatus = extras.getString("deviceStatus");
        String smsStatus = extras.getString("smsStatus");
        String simStatus = extras.getString("simStatus");
        String deviceId = extras.getString("deviceId");
        String statusDesc = extras.getString("statusDesc");
        String mobileNo = extras.getString("mobileNo");
        String virtualAddress = extras.getString("virtualAddress");
        String pspRefNo = extras.getString("pspRefNo");
        String smsGatewayNo = extras.getString("smsGateWayNo");
        String smsContent = extras.getString("smsContent");
        String smsEncKey = extras.getString("smsEncKey");
        String npciRefresh = extras.getString("npciRefresh");
        String simId = extras.getString("simId");
        // A device failure only shows a snackbar; the rest of the reply is still processed.
        if ("F".equalsIgnoreCase(extras.getString("deviceStatus"))) {
            showSnackbar(statusDesc);
        }
        SessionManager.getInstance(this).putString("26#%GHJ^&83^&4", npciRefresh);
        registrationData.mobileNo = mobileNo;
        // Once polling has started, the SMS fields stay as first received, so later replies cannot
        // change what the SMS screen and sendSms use.
        if (!smsRequested) {
            registrationData.smsContent = smsContent;
            registrationData.smsGatewayNo = smsGatewayNo;
            registrationData.smsEncKey = smsEncKey;
        }
        // Registered device with "SNN" SIM status: the number returned must equal "91" plus the
        // stored number, for example stored 9000000001 expects 919000000001; only then is the
        // address kept and the SIM and device ids saved.
        if (simStatus != null && deviceStatus != null && deviceStatus.equalsIgnoreCase("DR") && simStatus.equalsIgnoreCase("SNN")) {
            // The verified number must match the number the user registered with
            if (!("91" + SessionManager.getInstance(this).getString("pQbybbQ7ss")).equalsIgnoreCase(registrationData.mobileNo)) {
                showNumberMismatchDialog();
                EventLogger.getInstance(this).logEvent("number_mismatch_otp_manual");
                virtualAddress = "";
            } else {
                registrationData.virtualAddress = virtualAddress;
                SessionManager.getInstance(this).putString("fg#$%^lutrq9", simId);
                SessionManager.getInstance(this).putString("uwhil!@#$093", deviceId);
            }
        } else if (simStatus != null && deviceStatus != null && deviceStatus.equalsIgnoreCase("DN") && simStatus.equalsIgnoreCase("SNM")) {
            registrationData.virtualAddress = virtualAddress;
            hideProgress();
            requestSecurityQuestions("D");
            virtualAddress = "";
        } else if (simStatus != null && deviceStatus != null && deviceStatus.equalsIgnoreCase("DR") && simStatus.equalsIgnoreCase("SNM")) {
            registrationData.virtualAddress = virtualAddress;
            hideProgress();
            requestSecurityQuestions("S");
            virtualAddress = "";
        } else if ("SS".equalsIgnoreCase(smsStatus)) {
            hideProgress();
            if (!("91" + SessionManager.getInstance(this).getString("pQbybbQ7ss")).equalsIgnoreCase(registrationData.mobileNo) && !smsRequested) {
                showNumberMismatchDialog();
                EventLogger.getInstance(this).logEvent("number_mismatch_sms_wrong_sim");
                virtualAddress = "";
            } else {
                cancelSmsWait();
                virtualAddress = "";
            }
        } else {
            // Poll reply with no SMS yet: fewer than 6 checks means another round; at exactly 6
            // the count resets and a failure snackbar is shown before the SMS screen.
            if (("SN".equalsIgnoreCase(smsStatus) || "NA".equalsIgnoreCase(smsStatus)) && smsRequested) {
                hideProgress();
                if (smsRetryCount < 6) {
                    clearForm();
                    return "";
                }
                if (smsRetryCount == 6) {
                    smsRetryCount = 0;
                    EventLogger.getInstance(this).logEvent("sms_verification_failed");
                    showSnackbar(getString(R.string.could_not_verify_sms));
                }
            }
            // Every other combination, including the end of the retries, falls back to the SMS
            // screen with the latest parameters.
            showFragment(UpiSmsFragment.newInstance(smsGatewayNo, smsContent, smsEncKey), true, null);
            virtualAddress = "";
        }
        return virtualAddress;
    }

    private void showNumberMismatchDialog() {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.AppBaseDialogTheme);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(contextThemeWrapper);
        // The message names the stored number and the number the SMS came from; the SMS screen is
        // pushed underneath so the user can send again.
        dialogBuilder.setCancelable(false)
                .setMessage(getString(R.string.the_mobile_number_you_registered)
                        + SessionManager.getInstance(this).getString("pQbybbQ7ss") + getString(R.string.and_sms_is_sent_from) + registrationData.mobileNo
                        + getString(R.string.use_the_same_number_tosend_sms)).setTitle(R.string.no_mismatch)
                .setCancelable(false).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        dialogBuilder.create().show();
        showFragment(UpiSmsFragment.newInstance(registrationData.smsGatewayNo, registrationData.smsContent, registrationData.smsEncKey), true, null);
    }

    public void sendSms(String smsGatewayNo, String smsContent, String smsEncKey) {
        try {
            // The SMS body is smsContent, a space, then the SIM serial, subscriber id, device id,
            // app version and OS version joined by "|", encrypted by GeneralUtils.encryptAes with
            // the key bytes, Base64-encoded without line breaks and URL-encoded.
            SimInfo simInfo = new SimInfo().read(this);
            // SmsManager.getDefault sends from the default subscription.
            SmsManager.getDefault()
                    .sendTextMessage(smsGatewayNo, null,
                            smsContent + " " + URLEncoder.encode(Base64.encodeToString(GeneralUtils.encryptAes((simInfo.getSerialNumber() + "|"
                                    + simInfo.getSubscriberId() + "|" + GeneralUtils.getDeviceIdentifier(this) + "|" + GeneralUtils.getAppVersion(this) + "|"
                                    + GeneralUtils.getOsVersion(this)).getBytes(), smsEncKey.getBytes()), Base64.NO_WRAP), "utf-8"), null, null);
        } catch (Exception e) {
        }
    }

    public void showFragment(Fragment fragment, boolean addToStack, Fragment fragToRemove) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // A fragment to remove takes precedence: that transaction is never added to the back
            // stack, even when addToStack is true.
            if (fragToRemove != null) {
                fragmentTransaction.remove(fragToRemove);
            } else if (addToStack) {
                String backStackName = fragment.getClass().getName();
                fragmentTransaction.addToBackStack(backStackName);
            }
            // Fragments are added, not replaced, so earlier screens stay underneath; the tag is
            // the back stack depth before this commit. A commit after state is saved throws and is
            // ignored.
            fragmentTransaction.add(R.id.container, fragment, Integer.toString(getBackStackDepth())).commit();
        } catch (Exception e) {
        }

    }

    protected int getBackStackDepth() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Used both by onBackPressed and to tag fragments.
        return fragmentManager.getBackStackEntryCount();
    }

    public void requestAccountBinding() {

        // Each call replaces requestIdBank, so a later linkSelectedAccount uses the most recent
        // ref.
        requestIdBank = UpiLauncher.generateRequestRef();

        UpiLauncher.getInstance(this).startAccountListByBank(requestIdBank, registrationData);

    }

}
