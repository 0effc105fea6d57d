/*
 * Runs a step-by-step UPI onboarding for one bank account and returns the outcome to the caller in
 * a result Intent. The steps are a device and SIM status check, SMS verification, security
 * questions, address entry, account selection and MPIN. Each step is started through
 * UpiActivityLauncher. onActivityResult routes replies by request code to a handler that reads the
 * returned Bundle, updates the shared UpiAccount, and then starts another step, adds a fragment or
 * shows a dialog. The "action" extra given at launch picks the entry point and some later
 * branches. The flags and ids held in fields carry context between callbacks that do not otherwise
 * see each other.
 */
package in.lantalor.weltelio.views.upi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.db.BankModel;
import in.lantalor.weltelio.views.ProgressFragment;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.upi.fragments.UpiMpinFragment;
import in.lantalor.weltelio.views.upi.fragments.UpiSmsFragment;
import in.lantalor.weltelio.views.upi.fragments.UpiVpaFragment;
import in.lantalor.weltelio.views.upi.fragments.UpiVpaTestFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndusRegistrationActivity extends AppCompatActivity implements UpiCallback {
    /**
     * Static, so it is shared by every instance of this activity. showProgress sets it and
     * hideProgress clears it, and onBackPressed ignores back presses while it is true.
     */
    public static boolean progressShowing;
    /**
     * The one UpiAccount that all handlers fill in step by step and that finishWithResult reads.
     * getRegistrationInfo hands out this same instance.
     */
    private UpiAccount state = new UpiAccount();
    /**
     * Counts the delayed status polls started by clearForm. parseDeviceStatus polls again while it
     * is below 4 and resets it to 0 once it reaches 4.
     */
    private int smsRetryCount = 0;
    /**
     * smsWaitDone is set after the first delayed poll and is never cleared, so the SMS retry
     * branch in parseDeviceStatus applies only from then on. accountLinked decides in
     * handleAccountsResponse whether the MPIN of the chosen account is checked (true) or the first
     * returned account is taken (false).
     */
    private boolean smsWaitDone, accountLinked;
    /**
     * verifyMode is "D" or "M", set through setVerifyMode, and is passed to UpiVpaTestFragment and
     * launchUpdateProfile. regReqId comes from the account-list or add-bank reply and is handed to
     * the later submit call. action is the launch extra.
     */
    private String verifyMode, regReqId, action;

    /**
     * Hosts ProgressFragment. It is set clickable while shown so that touches do not reach the
     * views beneath it.
     */
    private FrameLayout overlayFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_upi);
        overlayFrame = (FrameLayout) findViewById(R.id.overlay_progress_frame);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            action = (String) bundle.getSerializable("action");
            // A switch on a null String would throw, so a missing action maps to "" and hits
            // default, which starts no step and shows no fragment.
            switch (action != null ? action : "") {
                case "registration":
                case "add_bank":
                    // Both registration and add_bank load the bank and start the device check at
                    // once. set_mpin instead restores a saved account and opens the MPIN screen
                    // directly.
                    loadBankFromBundle(bundle);
                    break;
                case "set_mpin":
                    restoreBankModel(bundle);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the overlay is up, back does nothing. With exactly one back-stack entry, popping
        // it would leave the container empty, so the activity finishes instead. With zero entries,
        // the default handling also finishes.
        if (!progressShowing) {
            if (getBackStackDepth() != 1) {
                super.onBackPressed();
            } else {
                finish();
            }
        }
    }

    @Override
    public UpiAccount getRegistrationInfo() {
        return state;
    }

    /**
     * Called from loadBankFromBundle once the bank fields are in state, so the first launcher step
     * already sees the bank code.
     */
    public void startFlow() {
        UpiActivityLauncher.getInstance(this).launchDeviceCheck();
    }

    @Override
    public void handleResultIntent(Intent intent) {
        // parseDeviceStatus returns "" in every branch except the DR/SNM one. Only that branch,
        // when the bundle's address is non-empty and not "NA", hides progress and sends the status
        // request.
        String virtualAddress = parseDeviceStatus(intent);
        if (!TextUtils.isEmpty(virtualAddress) && !"NA".equals(virtualAddress)) {
            hideProgress();
            UpiActivityLauncher.getInstance(this).sendStatusRequest();
        }
    }

    @Override
    public void showConfirmDialog(String title, String message, String something, boolean negate) {

    }

    @Override
    public void setLoading(boolean loading) {
        // Despite its name, this forwards the whole state and the flag to launchSendSms.
        UpiActivityLauncher.getInstance(this).launchSendSms(state, loading);
    }

    @Override
    public void clearForm() {
        // Also reached for request code 121, and from parseDeviceStatus for retries. It ignores
        // any Intent data and shows the overlay before the 3000 ms delay starts.
        showProgress(getString(R.string.verifying_sms_sent));
        // poll the device status again once the SMS had time to arrive
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UpiActivityLauncher.getInstance(IndusRegistrationActivity.this).requestDeviceStatus();
                // Both fields change in the same runnable, on the main thread that later delivers
                // the reply. So parseDeviceStatus already sees the new count and the set flag.
                smsWaitDone = true;
                smsRetryCount++;
            }
        }, 3000);
    }

    @Override
    public void setProgressVisible(boolean visible, String message) {
    }

    @Override
    public void setButtonEnabled(boolean success, String message) {
    }

    public void retryRegistration() {
        // Used when the SMS status is "SS" and when the account list fails. It restarts the
        // security-question step with linked false.
        hideProgress();
        UpiActivityLauncher.getInstance(this).launchSecurityQuestion(false);
    }

    public void handleSecurityQuestions(Intent data, boolean linked) {
        // Security-question reply for request codes 105 (linked false) and 119 (linked true). Only
        // seqQuesList is used.
        Bundle bundle = data.getExtras();

        String pspRefNo = bundle.getString("refNo");
        String status = bundle.getString("status");
        String statusDesc = bundle.getString("statusDesc");
        String seqQuesList = bundle.getString("seqQuesList");

        Log.d("@ResponseBundle", bundle.toString());

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(seqQuesList);
            // Names and ids go into two lists at the same index. For example,
            // [{"quesName":"A","quesId":"1"}] adds "A" to questions and "1" to questionIds.
            // Repeated replies append again without clearing the lists.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject quesObj = jsonArray.getJSONObject(i);
                state.questions.add(quesObj.getString("quesName"));
                state.questionIds.add(quesObj.getString("quesId"));
            }
        } catch (JSONException e) {
            // A parse error is only printed. The flow still moves on to the next fragment with
            // whatever questions were added before the error.
            e.printStackTrace();
        }

        // The unlinked case shows UpiVpaFragment with just the mobile number. The linked case
        // shows UpiVpaTestFragment with the verifyMode chosen earlier and the fixed bank tag.
        if (!linked) {
            switchFragment(UpiVpaFragment.newInstance(state.mobileNo), true, null);
        } else {
            switchFragment(UpiVpaTestFragment.newInstance(state.mobileNo, verifyMode, "indusind"), true, null);
        }
    }

    @Override
    public void showAlert(String virtualAddress, String securityQuestion, String securityAnswer) {
        // No dialog is shown here. The chosen address and the security question and answer are
        // stored, then the registration account list is launched for state.bankCode.
        state.securityAnswer = securityAnswer;
        state.securityQuestion = securityQuestion;
        state.virtualAddress = virtualAddress;
        UpiActivityLauncher.getInstance(this).launchRegistrationAccountList(virtualAddress, state.bankCode);
    }

    @Override
    public void handleResponse(String resp) {
        try {
            // resp is pipe-delimited: token 1 is the status and token 3 is a JSON array of banks.
            // "a|SUCCESS|b|[{...}]" gives status SUCCESS. Fewer than four tokens, or bad JSON,
            // falls into the catch, which shows a dialog that ends with status F.
            String[] tokens = resp.split("\\|");
            String status = tokens[1];
            String accountsString = tokens[3];

            if (status.equalsIgnoreCase("SUCCESS")) {
                JSONArray accountArray = new JSONArray(accountsString);
                for (int i = 0; i < accountArray.length(); i++) {
                    JSONObject object = accountArray.getJSONObject(i);
                    // bankNames and bankCodes are filled in parallel. applyAccountAndExtras later
                    // looks up a code by the index of its name.
                    state.bankNames.add(object.getString("bankName"));
                    state.bankCodes.add(object.getString("bankCode"));
                }
            }

            // This runs even when the status is not SUCCESS, so the flow continues with empty bank
            // lists. registration marks the account unlinked and asks for the account list. Other
            // actions fetch accounts by bank code.
            if ("registration".equals(action)) {
                accountLinked = false;
                proceedToNext();
            } else {
                fetchAccounts();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessageDialog(getString(R.string.please_try_after_sometime), true);
        }
    }

    public void showProgress(String title) {
        // Skipped while finishing so views of a closing activity are not touched. Each call
        // replaces the previous ProgressFragment. commitAllowingStateLoss lets this run even after
        // the instance state was saved, where commit() would throw.
        if (!isFinishing()) {
            progressShowing = true;
            overlayFrame.setVisibility(View.VISIBLE);
            overlayFrame.setClickable(true);
            FragmentManager fm = getSupportFragmentManager();
            ProgressFragment progressFragment = new ProgressFragment();
            progressFragment.setTitle(title);
            fm.beginTransaction().replace(R.id.overlay_progress_frame, progressFragment).commitAllowingStateLoss();
        }
    }

    public void hideProgress() {
        if (!isFinishing()) {
            progressShowing = false;
            // Only the frame is hidden. The ProgressFragment stays attached until the next
            // showProgress replaces it.
            overlayFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Reply for request code 103. regReqId is kept for selectAccount's submit call.
     */
    public void handleAccountListResponse(Intent data) {
        Bundle bundle = data.getExtras();
        regReqId = bundle.getString("regReqId");
        String pspRefId = bundle.getString("pspRefNo");
        String accountList = bundle.getString("accList");
        String status = bundle.getString("status");
        String statusDesc = bundle.getString("statusDesc");

        Log.d("@ResponseBundle", bundle.toString());
        // "S" opens the picker. Unparsable JSON shows a dialog that does not finish. Any other
        // status shows statusDesc and finishes with status F.
        if ("S".equalsIgnoreCase(status)) {
            try {
                JSONArray jsonArray = new JSONArray(accountList);
                showAccountPicker(jsonArray);
            } catch (JSONException e) {
                showMessageDialog(getString(R.string.please_try_after_sometime), false);
                e.printStackTrace();
            }
        } else {
            showMessageDialog(statusDesc, true);
        }
    }

    public void selectAccount(JSONObject account) {
        // Missing keys become "". The number is stored after BankUtils.maskAccountSuffix, and
        // checkMpinForAccount later compares masked forms.
        state.accountNumber = BankUtils.maskAccountSuffix(account.optString("accNo", ""));
        state.ifscCode = account.optString("ifscCode", "");
        state.accountId = account.optString("accId", "");
        // The account id is also saved in SessionManager under a fixed key before the submit call
        // starts.
        SessionManager.getInstance(this).putString("qw72)14*&qjlqlwj", state.accountId);

        UpiActivityLauncher.getInstance(this).launchSubmitRegisterAccount(state, regReqId);
    }

    /**
     * Reply for request code 108. It overwrites state.virtualAddress with the returned value even
     * when the status fails.
     */
    public void handleVirtualAddressResponse(Intent data) {
        Bundle bundle = data.getExtras();
        String pspRefNo = bundle.getString("pspRefNo");
        String virtualAddress = bundle.getString("virtualAddr");
        String statusString = bundle.getString("status");
        String statusDescString = bundle.getString("statusDesc");
        String regRefId = bundle.getString("regRefId");
        String regDate = bundle.getString("regDate");
        String mobileNo = bundle.getString("mobileNo");
        Log.d("@ResponseBundle", bundle.toString());
        state.virtualAddress = virtualAddress;
        // Set before the status check, so a failed reply still leaves accountLinked true.
        accountLinked = true;
        if ("S".equalsIgnoreCase(statusString)) {
            proceedToNext();
            // The bank tag is stored in the session only on "S", after the account list has been
            // requested.
            SessionManager.getInstance(this).putString("546378whfhw!", "indusind");
        } else {
            showMessageDialog(statusDescString, true);
        }
    }

    @Override
    public void showMessage(String message, String cancel) {
        // Despite its name, this starts the set-MPIN step with the given texts and the chosen
        // account id.
        UpiActivityLauncher.getInstance(this).launchSetMpin(message, cancel, state.accountId);
    }

    @Override
    public void reset() {
        // Ends with status "S" and pin_status false.
        finishWithResult(false);
    }

    /**
     * Reply for request code 115. Only status and statusDesc affect the outcome. Here "S" is
     * matched case-sensitively.
     */
    public void handleRegistrationResult(Intent data) {
        Bundle bundle = data.getExtras();
        String pspRefNo = bundle.getString("pspRefNo");
        String requestedRegId = bundle.getString("reqRegId");
        String indusTxnId = bundle.getString("indsTxnId");
        String status = bundle.getString("status");
        String status_desc = bundle.getString("statusDesc");

        String add1 = bundle.getString("add1");
        String add2 = bundle.getString("add2");
        String add3 = bundle.getString("add3");
        String add4 = bundle.getString("add4");
        String add5 = bundle.getString("add5");
        String add6 = bundle.getString("add6");
        String add7 = bundle.getString("add7");
        String add8 = bundle.getString("add8");
        String add9 = bundle.getString("add9");
        String add10 = bundle.getString("add10");

        Log.d("@ResponseBundle", bundle.toString());

        if ("S".equals(status)) {
            showSuccessDialog(bundle.getString("statusDesc"));
        } else {
            showMessageDialog(bundle.getString("statusDesc"), false);
        }
    }

    public void showSuccessDialog(String message) {
        // Not cancelable, so OK is the only way out, and OK always finishes with pin_status true.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AppBaseDialogTheme));
        builder.setMessage(message)
                .setTitle("")
                .setCancelable(false)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finishWithResult(true);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * With finish true, OK returns RESULT_OK carrying only status "F". Callers must read the
     * status extra to tell failure from success. With finish false, OK just closes the dialog and
     * the current screen stays.
     */
    public void showMessageDialog(String message, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AppBaseDialogTheme));
        builder.setMessage(message)
                .setTitle("")
                .setCancelable(false)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (finish) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("status", "F");
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void proceedToNext() {
        // Shared by handleResponse, handleVirtualAddressResponse and handleVpaStatus.
        UpiActivityLauncher.getInstance(this).launchGetListAccount();
    }

    /**
     * Reply for request code 116. Only accList, status and statusDesc are used.
     */
    public void handleAccountsResponse(Intent data) {
        Bundle bundle = data.getExtras();
        String pspRefNo = bundle.getString("pspRefNo");
        String accountList = bundle.getString("accList");
        String status = bundle.getString("status");
        String statusDesc = bundle.getString("statusDesc");
        String customerName = bundle.getString("customerName");
        String mobileNo = bundle.getString("mobileNo");
        String virtualAddress = bundle.getString("virtualAddress");

        String add1 = bundle.getString("add1");
        String add2 = bundle.getString("add2");
        String add3 = bundle.getString("add3");
        String add4 = bundle.getString("add4");
        String add5 = bundle.getString("add5");
        String add6 = bundle.getString("add6");
        String add7 = bundle.getString("add7");
        String add8 = bundle.getString("add8");
        String add9 = bundle.getString("add9");
        String add10 = bundle.getString("add10");

        Log.d("@ResponseBundle", bundle.toString());
        if ("S".equalsIgnoreCase(status)) {
            try {
                JSONArray jsonArray = new JSONArray(accountList);
                // When linked, both action values take the same call. When not linked, the first
                // account is taken without asking the user.
                if (accountLinked) {
                    if ("registration".equals(action)) {
                        checkMpinForAccount(jsonArray);
                    } else {
                        checkMpinForAccount(jsonArray);
                    }
                } else {
                    chooseAccount(jsonArray);
                }
            } catch (JSONException e) {
                showMessageDialog(getString(R.string.please_try_after_sometime), true);
                e.printStackTrace();
            }
        } else {
            // On failure it shows the message and goes back to the security-question step, not to
            // a finish.
            showSnackbar(statusDesc);
            retryRegistration();
        }
    }

    public void fetchAccounts() {
        // Uses the bank code taken from the launch bundle.
        UpiActivityLauncher.getInstance(this).launchGetAccountList(state.bankCode);
    }

    /**
     * Reply for request code 117. regReqId is kept for applyAccountDetails.
     */
    public void handleAddBankResponse(Intent data) {
        Bundle bundle = data.getExtras();
        try {
            String reqTransId = bundle.getString("indusTxnId");
            regReqId = bundle.getString("regReqId");
            String payerVirtualAddress = bundle.getString("payerVA");
            String status = bundle.getString("status");
            String status_desc = bundle.getString("statusDesc");
            String accountList = bundle.getString("accList");

            String payee_name = bundle.getString("payeename");
            String mobileNo = bundle.getString("mobileNo");

            String add1 = bundle.getString("add1");
            String add2 = bundle.getString("add2");
            String add3 = bundle.getString("add3");
            String add4 = bundle.getString("add4");
            String add5 = bundle.getString("add5");
            String add6 = bundle.getString("add6");
            String add7 = bundle.getString("add7");
            String add8 = bundle.getString("add8");
            String add9 = bundle.getString("add9");
            String add10 = bundle.getString("add10");

            Log.d("@ResponseBundle", bundle.toString());

            // "F" and every other status that is not "S" both finish with status F. Only "S" shows
            // the filtered picker. The outer catch turns any other failure into the same finishing
            // dialog.
            if ("F".equalsIgnoreCase(status)) {
                showMessageDialog(status_desc, true);
            } else if ("S".equalsIgnoreCase(status)) {
                try {
                    JSONArray jsonArray = new JSONArray(accountList);
                    showUnlinkedAccountPicker(jsonArray);
                } catch (JSONException e) {
                    showMessageDialog(getString(R.string.please_try_after_sometime), true);
                }
            } else {
                showMessageDialog(status_desc, true);
            }
        } catch (Exception e) {
            showMessageDialog(getString(R.string.please_try_after_sometime), true);
        }
    }

    /**
     * Same field mapping as selectAccount, but it calls launchSubmitAccount and writes nothing to
     * SessionManager.
     */
    public void applyAccountDetails(JSONObject account) {
        state.accountNumber = BankUtils.maskAccountSuffix(account.optString("accNo", ""));
        state.ifscCode = account.optString("ifscCode", "");
        state.accountId = account.optString("accId", "");
        UpiActivityLauncher.getInstance(this).launchSubmitAccount(state, regReqId);
    }

    /**
     * Reply for request code 118. On "S" the account list is requested and accountLinked is set.
     * On any other status a dialog finishes with F.
     */
    public void handleVpaStatus(Intent data) {
        Bundle bundle = data.getExtras();
        String pspRefNo = bundle.getString("regRefId");
        String status = bundle.getString("status");
        String statusDesc = bundle.getString("statusDesc");
        String virtualAddress = bundle.getString("virtualAddr");
        String add1 = bundle.getString("add1");
        String add2 = bundle.getString("add2");
        String add3 = bundle.getString("add3");
        String add4 = bundle.getString("add4");
        String add5 = bundle.getString("add5");
        String add6 = bundle.getString("add6");
        String add7 = bundle.getString("add7");
        String add8 = bundle.getString("add8");
        String add9 = bundle.getString("add9");
        String add10 = bundle.getString("add10");
        Log.d("@ResponseBundle", bundle.toString());
        if ("S".equalsIgnoreCase(status)) {
            proceedToNext();
            accountLinked = true;
        } else {
            showMessageDialog(statusDesc, true);
        }
    }

    @Override
    public void notifyUser(String mobileNo, String cancel) {
        // Both arguments are ignored. It only starts deregistration.
        UpiActivityLauncher.getInstance(this).launchDeregister();
    }

    @Override
    public void notifyUserWithCode(String title, String problems, String actionType) {
        // Passes the verifyMode last set by setVerifyMode along with the current state.mobileNo.
        UpiActivityLauncher.getInstance(this).launchUpdateProfile(verifyMode, problems, actionType, state.mobileNo);
    }

    public void setVerifyMode(String option) {
        // verifyMode is read later by handleSecurityQuestions and notifyUserWithCode.
        // parseDeviceStatus calls this with "D" or "M".
        UpiActivityLauncher.getInstance(this).launchSecurityQuestion(true);
        verifyMode = option;
    }

    /**
     * Reply for request code 120.
     */
    public void handleMobileUpdate(Intent data) {
        Bundle bundle = data.getExtras();

        String pspRefNo = bundle.getString("pspRefNo");
        String status = bundle.getString("status");
        String statusDesc = bundle.getString("statusDesc");
        String deviceId = bundle.getString("deviceId");
        String mobileNo = bundle.getString("mobileNo");

        String add1 = bundle.getString("add1");
        String add2 = bundle.getString("add2");
        String add3 = bundle.getString("add3");
        String add4 = bundle.getString("add4");
        String add5 = bundle.getString("add5");
        String add6 = bundle.getString("add6");
        String add7 = bundle.getString("add7");
        String add8 = bundle.getString("add8");
        String add9 = bundle.getString("add9");
        String add10 = bundle.getString("add10");

        Log.d("@ResponseBundle", bundle.toString());

        // "NA" keeps the earlier number. A missing mobileNo is null, which passes this test and
        // clears state.mobileNo.
        if (!"NA".equalsIgnoreCase(mobileNo)) {
            state.mobileNo = mobileNo;
        }
        if ("S".equalsIgnoreCase(status)) {
            // Success asks for the status again. Failure only shows a snackbar and leaves the
            // current screen.
            UpiActivityLauncher.getInstance(this).sendStatusRequest();
        } else {
            showSnackbar(statusDesc);
        }
    }

    /**
     * Reply for request code 123. It finishes without setResult, so the caller gets
     * RESULT_CANCELED with no data.
     */
    public void handleFailure(Intent data) {
        Bundle bundle = data.getExtras();
        String refId = bundle.getString("pspRefNo");
        String status = bundle.getString("status");
        String statusDesc = bundle.getString("statusDesc");

        Log.d("@ResponseBundle", bundle.toString());
        showSnackbar(statusDesc);
        finish();
    }

    /**
     * Finds the chosen account in a fresh list by masked account number and IFSC, both compared
     * ignoring case, and copies its accId and mpinFlag. If nothing matches, mpinFlag stays "N" and
     * the MPIN fragment is shown. A missing accNo or ifscCode throws, which is only printed, and
     * no screen changes.
     */
    private void checkMpinForAccount(JSONArray accountList) {
        String mpinFlag = "N";
        try {
            for (int i = 0; i < accountList.length(); i++) {
                String accNo = accountList.getJSONObject(i).getString("accNo");
                String ifscCode = accountList.getJSONObject(i).getString("ifscCode");
                if (BankUtils.maskAccountSuffix(accNo).equalsIgnoreCase(BankUtils.maskAccountSuffix(state.accountNumber)) && ifscCode.equalsIgnoreCase(state.ifscCode)) {
                    state.accountId = accountList.getJSONObject(i).optString("accId", "");
                    mpinFlag = accountList.getJSONObject(i).optString("mpinFlag", "N");
                    break;
                }
            }
            // "Y" means the MPIN is already set, so the activity finishes with pin_status true.
            // Any other value opens UpiMpinFragment with true.
            if ("Y".equals(mpinFlag)) {
                finishWithResult(true);
            } else {
                switchFragment(UpiMpinFragment.newInstance(true), true, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the success result from state. mpinSet becomes pin_status. extra_accounts holds the
     * JSON string from applyAccountAndExtras, or "" from the load paths.
     */
    private void finishWithResult(boolean mpinSet) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("status", "S");
        bundle.putString("virtualAddress", state.virtualAddress);
        bundle.putString("mobileNo", state.mobileNo);
        bundle.putString("accountNumber", state.accountNumber);
        bundle.putString("accountId", state.accountId);
        bundle.putString("ifsc", state.ifscCode);

        bundle.putString("bank_name", state.bankName);
        bundle.putString("bank_code", state.bankCode);
        bundle.putString("bank_symbol", state.bankSymbol);
        bundle.putBoolean("pin_status", mpinSet);
        bundle.putString("extra_accounts", state.extraAccounts);

        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and null data are dropped. The current screen and any visible progress
        // overlay stay as they are.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                // Each request code maps to one handler. 105 and 119 share a handler and differ
                // only in the linked flag. 121 ignores the data. Unknown codes are ignored.
                case 103:
                    handleAccountListResponse(data);
                    break;
                case 105:
                    handleSecurityQuestions(data, false);
                    break;
                case 107:
                    handleResultIntent(data);
                    break;
                case 108:
                    handleVirtualAddressResponse(data);
                    break;
                case 115:
                    handleRegistrationResult(data);
                    break;
                case 116:
                    handleAccountsResponse(data);
                    break;
                case 117:
                    handleAddBankResponse(data);
                    break;
                case 118:
                    handleVpaStatus(data);
                    break;
                case 119:
                    handleSecurityQuestions(data, true);
                    break;
                case 120:
                    handleMobileUpdate(data);
                    break;
                case 121:
                    clearForm();
                    break;
                case 123:
                    handleFailure(data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A single account is chosen at once without a dialog. Otherwise each entry is listed as
     * "accNo/ifscCode" in JSON order, so the tapped position equals the JSON index. An empty array
     * takes the list branch and shows a dialog with no items.
     */
    private void showAccountPicker(final JSONArray jsonArray) throws JSONException {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AppBaseDialogTheme));
        builderSingle.setTitle(R.string.please_choose_ac_you_want_to_link_to_weltelio)
                .setCancelable(false);
        final ArrayAdapter<String> bankArray = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);
        if (jsonArray.length() != 1) {
            for (int i = 0; i < jsonArray.length(); i++) {
                bankArray.add(jsonArray.getJSONObject(i).getString("accNo") + "/" + jsonArray.getJSONObject(i).getString("ifscCode"));
            }
            builderSingle.setAdapter(bankArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        selectAccount(jsonArray.getJSONObject(which));
                    } catch (JSONException e) {
                    }
                }
            });
            builderSingle.show();
        } else {
            selectAccount(jsonArray.getJSONObject(0));
        }
    }

    /**
     * Lists only accounts whose masked number is not already among the session's saved accounts.
     * If none remain, a dialog finishes with F. A single returned account skips the filter and is
     * applied at once.
     */
    private void showUnlinkedAccountPicker(final JSONArray jsonArray) throws JSONException {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AppBaseDialogTheme));
        builderSingle.setTitle(R.string.please_choose_ac_you_want_to_link_to_weltelio)
                .setCancelable(false);
        final ArrayAdapter<String> bankArray = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);
        ArrayList<BankAccount> accountList = SessionManager.getInstance(this).getAccounts();
        if (jsonArray.length() != 1) {
            for (int i = 0; i < jsonArray.length(); i++) {
                String accountNo = jsonArray.getJSONObject(i).getString("accNo");
                String ifscCode = jsonArray.getJSONObject(i).getString("ifscCode");
                boolean showItem = true;
                for (BankAccount account : accountList) {
                    if (account.getAccountNumber().equalsIgnoreCase(BankUtils.maskAccountSuffix(accountNo))) {
                        showItem = false;
                    }
                }
                if (showItem) {
                    bankArray.add(accountNo + "/" + ifscCode);
                }
            }
            if (bankArray.getCount() == 0) {
                showMessageDialog(getString(R.string.please_try_after_sometime), true);
                return;
            }
            // Filtering shifts positions, so the tap is mapped back by account number. For JSON
            // [A, B, C] with B already saved, the list is [A, C]. Tapping position 1 gives "C",
            // which is found at JSON index 2. If no number matches, index 0 is used.
            builderSingle.setAdapter(bankArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        int selected = 0;
                        // find the account behind the picked list entry
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Takes the part before "/", the unmasked accNo added to the list
                            // above, so it can equal the raw JSON value.
                            String accNo = bankArray.getItem(which).split("/")[0];
                            String accountNo = jsonArray.getJSONObject(i).getString("accNo");
                            if (accNo.equals(accountNo)) {
                                selected = i;
                                break;
                            }
                        }
                        applyAccountDetails(jsonArray.getJSONObject(selected));
                    } catch (Exception e) {
                    }
                }
            });
            builderSingle.show();
        } else {
            applyAccountDetails(jsonArray.getJSONObject(0));
        }
    }

    /**
     * Both branches make entry 0 the primary account. With more than one entry the whole array is
     * passed, and index 0 is skipped there. An empty array throws on getJSONObject(0), and
     * handleAccountsResponse catches that and finishes with F.
     */
    private void chooseAccount(JSONArray jsonArray) throws JSONException {
        if (jsonArray.length() != 1) {
            applyAccountAndExtras(jsonArray.getJSONObject(0), jsonArray);
        } else {
            applyAccountAndExtras(jsonArray.getJSONObject(0), null);
        }
    }

    private void applyAccountAndExtras(JSONObject account, JSONArray extraAccounts) {
        state.accountNumber = BankUtils.maskAccountSuffix(account.optString("accNo", ""));
        state.ifscCode = account.optString("ifscCode", "");
        state.accountId = account.optString("accId", "");
        // Defaults to "", so a missing flag leads to pin_status false.
        String mpinFlag = account.optString("mpinFlag", "");
        try {
            JSONArray savedExtraAccounts = new JSONArray();
            if (extraAccounts != null) {
                // Starts at 1 because entry 0 is the primary account already stored in state.
                for (int i = 1; i < extraAccounts.length(); i++) {
                    JSONObject obj = new JSONObject();
                    String accountNo = BankUtils.maskAccountSuffix(extraAccounts.getJSONObject(i).getString("accNo"));
                    String ifscCode = extraAccounts.getJSONObject(i).getString("ifscCode");
                    String id = extraAccounts.getJSONObject(i).optString("accId", "");
                    String mpin = extraAccounts.getJSONObject(i).optString("mpinFlag");
                    String extraBankName = extraAccounts.getJSONObject(i).optString("bankName");
                    // Every extra account is tied to the current state.virtualAddress and marked
                    // vpa_available true.
                    obj.put("virtual_address", state.virtualAddress);
                    obj.put("account_number", accountNo);
                    obj.put("ifsc_code", ifscCode);
                    // Uses the bank code at the same index as the bank name from handleResponse.
                    // An unknown name gives indexOf -1, and the code is then left empty.
                    int codeIndex = state.bankNames.indexOf(extraBankName);
                    obj.put("upi_code", codeIndex >= 0 ? state.bankCodes.get(codeIndex) : "");
                    obj.put("vpa_account_id", id);
                    obj.put("vpa_available", true);
                    obj.put("upi_mpin_status", mpin);
                    savedExtraAccounts.put(obj);
                }
                // Only replaced when extras were passed. With null, extraAccounts keeps its
                // earlier value, such as the "" set by the load paths.
                state.extraAccounts = savedExtraAccounts.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same as finishWithResult("Y".equals(mpinFlag)). Any flag other than "Y" reports no MPIN.
        if ("Y".equals(mpinFlag)) {
            finishWithResult(true);
        } else {
            finishWithResult(false);
        }
    }

    private void showSnackbar(String msg) {
        // Anchored to the content view, so the activity need not hold any particular layout. The
        // text colour is forced to white.
        final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                msg,
                Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * set_mpin path: copies the saved account into state, clears the extras and opens
     * UpiMpinFragment with false. bankCode is not set here. Without a bankModel, nothing is shown.
     */
    private void restoreBankModel(Bundle bundle) {
        BankAccount bank = (BankAccount) bundle.getSerializable("bankModel");
        if (bank != null) {
            state.bankName = bank.getBankName();
            state.ifscCode = bank.getIfscCode();
            state.bankSymbol = bank.getBankSymbol();
            state.accountNumber = bank.getAccountNumber();
            state.virtualAddress = bank.getVirtualAddress();
            state.accountId = bank.getVpaAccountId();
            state.extraAccounts = "";
            switchFragment(UpiMpinFragment.newInstance(false), true, null);
        }
    }

    /**
     * Fills only the bank fields. startFlow runs even when bankModel is absent, so state.bankCode
     * can stay unset.
     */
    private void loadBankFromBundle(Bundle bundle) {
        BankModel bank = (BankModel) bundle.getSerializable("bankModel");
        if (bank != null) {
            state.bankName = bank.getName();
            state.bankCode = bank.getUpiBankCode();
            state.bankSymbol = bank.getBankSymbol();
            state.extraAccounts = "";
        }
        startFlow();
    }

    /**
     * Stores the SMS fields in state for the later launchSendSms call, then picks the next step
     * from deviceStatus, simStatus and smsStatus. Only the DR/SNM branch returns the bundle's
     * address. Every other branch returns "", so handleResultIntent stops there.
     */
    private String parseDeviceStatus(Intent data) {
        Bundle bundle = data.getExtras();
        String deviceStatusCode = bundle.getString("deviceStatus");
        String simStatus = bundle.getString("simStatus");
        String smsStatus = bundle.getString("smsStatus");
        String deviceId = bundle.getString("deviceId");
        String statusDescription = bundle.getString("statusDesc");
        String mobileNo = bundle.getString("mobileNo");
        String virtualAddress = bundle.getString("virtualAddress");
        String refId = bundle.getString("pspRefNo");
        String smsGateWayNumber = bundle.getString("smsGateWayNo");
        String smsContent = bundle.getString("smsContent");
        String smsEncKey = bundle.getString("smsEncKey");
        // keep the SMS encryption key out of the log
        Bundle loggableBundle = new Bundle(bundle);
        loggableBundle.remove("smsEncKey");
        Log.d("@ResponseBundle", loggableBundle.toString());
        // Overwritten on every reply, including with null when the key is missing.
        state.mobileNo = mobileNo;
        state.smsContent = smsContent;
        state.smsGatewayNo = smsGateWayNumber;
        state.smsEncKey = smsEncKey;

        // show registration alert just for regular case of registration
        if (simStatus != null && deviceStatusCode != null && deviceStatusCode.equalsIgnoreCase("DR") && simStatus.equalsIgnoreCase("SNM")) {
            if ("registration".equals(action)) {
                showSnackbar(statusDescription);
            }
            state.virtualAddress = virtualAddress;
        } else if (simStatus != null && deviceStatusCode != null && deviceStatusCode.equalsIgnoreCase("DN") && simStatus.equalsIgnoreCase("SNM")) {
            state.virtualAddress = virtualAddress;
            hideProgress();
            setVerifyMode("D");
            virtualAddress = "";
        } else if (simStatus != null && deviceStatusCode != null && deviceStatusCode.equalsIgnoreCase("DR") && simStatus.equalsIgnoreCase("SNN")) {
            state.virtualAddress = virtualAddress;
            hideProgress();
            setVerifyMode("M");
            virtualAddress = "";
        } else if ("SS".equalsIgnoreCase(smsStatus)) {
            retryRegistration();
            virtualAddress = "";
        } else {
            // SMS not yet verified: poll again up to four times before asking to send it again
            if (("SN".equalsIgnoreCase(smsStatus) || "NA".equalsIgnoreCase(smsStatus)) && smsWaitDone) {
                hideProgress();
                // After the polls counted 1, 2 and 3, another poll is scheduled and "" is returned
                // before the SMS fragment is added. After the fourth, the count goes back to 0, a
                // snackbar shows, and the flow falls through to the SMS screen.
                if (smsRetryCount < 4) {
                    clearForm();
                    return "";
                } else if (smsRetryCount == 4) {
                    smsRetryCount = 0;
                    showSnackbar(getString(R.string.could_not_verify_sms));
                }
            }
            // Also reached before the first poll (smsWaitDone false), and for any other smsStatus,
            // showing the SMS screen with the gateway number, content and key.
            switchFragment(UpiSmsFragment.newInstance(smsGateWayNumber, smsContent, smsEncKey), true, null);
            virtualAddress = "";
        }
        return virtualAddress;
    }

    /**
     * Adds rather than replaces, so earlier fragments stay in the container beneath the new one.
     * The tag is the back-stack depth before this commit. When toBeRemoved is given, no back-stack
     * entry is recorded even if addBackStack is true. commit() throws if the instance state was
     * already saved.
     */
    public void switchFragment(Fragment fragment, boolean addBackStack, Fragment toBeRemoved) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (toBeRemoved != null) {
            transaction.remove(toBeRemoved);
        } else if (addBackStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.add(R.id.container, fragment, Integer.toString(getBackStackDepth())).commit();
    }

    protected int getBackStackDepth() {
        // Read by onBackPressed to decide between popping and finishing, and by switchFragment for
        // the fragment tag.
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.getBackStackEntryCount();
    }
}
