package in.lantalor.weltelio.views.registration;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;

import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.ContactSyncManager;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.BankModel;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration's talks with the backend: each step's request, and the RegistrationSession
 * callback that moves the screens on. A singleton, like OtpVerifier.
 */
public class RegistrationFlow {
    private static RegistrationFlow instance;
    private RegistrationSession session;
    private RegistrationHandler handler;
    private Context context;

    private RegistrationFlow() {
    }

    public static RegistrationFlow getInstance(RegistrationSession session, RegistrationHandler handler, Context context) {
        if (instance == null) {
            instance = new RegistrationFlow();
        }
        instance.session = session;
        instance.handler = handler;
        instance.context = context;
        return instance;
    }

    /** One backend call off the main thread; a failure status or an ApiException is shown. */
    private abstract class Call extends AsyncTask<Void, Void, String> {
        private final String progress;
        private ApiException error;

        Call(String progress) {
            this.progress = progress;
        }

        abstract String request() throws ApiException, JSONException;

        abstract void onSuccess(JSONObject response) throws JSONException;

        void onFailure() {
        }

        @Override
        protected void onPreExecute() {
            if (progress != null) session.showProgress(progress);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                return request();
            } catch (ApiException e) {
                error = e;
            } catch (JSONException e) {
                error = new ApiException(ErrorMessages.jsonFormatErrorMessage, 3);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progress != null) session.hideProgress();
            try {
                if (error != null) throw error;
                JSONObject response = new JSONObject(result);
                if ("failure".equals(response.optString("status"))) {
                    throw new ApiException(response.optString("message", ErrorMessages.serverErrorMessage), 3);
                }
                onSuccess(response);
            } catch (ApiException e) {
                CoreUtils.showErrorDialog(context, e.getErrorMessage());
                onFailure();
            } catch (JSONException e) {
                CoreUtils.showErrorDialog(context, ErrorMessages.jsonFormatErrorMessage);
                onFailure();
            }
        }

        void start() {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** A verification's status as setStep and setPageIndex take it: 0 verified, 1 pending, 2 failed. */
    private static int flag(JSONObject response) {
        String status = response.optString("status");
        return "success".equals(status) ? 0 : "pending".equals(status) ? 1 : 2;
    }

    private AccountRecord user() {
        return session.getAccountRecord();
    }

    private String msisdn() {
        return user().mobileNumber;
    }

    private SessionManager prefs() {
        return SessionManager.getInstance(context);
    }

    public void loadRegistrationData(AccountRecord record) {
        record.mobileNumber = prefs().getString("pQbybbQ7ss");
        record.registrationToken = prefs().getString("lsuqnkqnRG");
        record.name = prefs().getString("UqlhZ6zMFv");
        record.email = prefs().getString("aaaa011lk");
        String bank = prefs().getString("reg_selected_bank");
        if (!TextUtils.isEmpty(bank)) {
            record.selectedBank = new Gson().fromJson(bank, BankModel.class);
            record.bankSymbol = record.selectedBank.getBankSymbol();
        }
        record.transactionIdPrefix = prefs().getString("reg_txn_prefix");
        if (!TextUtils.isEmpty(record.transactionIdPrefix)) {
            // stopped at 508: the code typed there completes the test credit's id on the account sent it
            record.validationData = record.transactionIdPrefix;
            record.accountId = prefs().getString("@894wjhbfwbjh!");
        }
    }

    public void saveRegistrationData(Context context, AccountRecord record) {
        SessionManager prefs = SessionManager.getInstance(context);
        prefs.putString("pQbybbQ7ss", record.mobileNumber);
        prefs.putString("UqlhZ6zMFv", record.name);
        prefs.putString("aaaa011lk", record.email);
        if (record.selectedBank != null) {
            prefs.putString("reg_selected_bank", new Gson().toJson(record.selectedBank));
        }
    }

    /** The verified number is the session's key for later calls (re-verification uses it). */
    public void verifyWithPin(Context context) {
        SessionManager.getInstance(context).setSessionToken(user().mobileNumber);
    }

    /**
     * The app PIN: stored hashed where APINVerifyActivity checks it, with no failed attempts yet;
     * the encrypted values saved so far are sealed again under the PIN's key, which the PIN
     * screen sets on each unlock.
     */
    public static void saveAppPin(Context context, String pin) throws java.security.GeneralSecurityException {
        SessionManager prefs = SessionManager.getInstance(context);
        String token = prefs.getSessionToken();
        java.util.ArrayList<in.lantalor.weltelio.views.accounts.BankAccount> accounts = prefs.getAccounts();
        prefs.saveHashedToken(pin);
        in.lantalor.weltelio.views.core.APINVerifyActivity.storeAttemptState(context, 0);
        ((in.lantalor.weltelio.WeltelioContext) context.getApplicationContext())
                .setSecretKey(in.lantalor.weltelio.views.core.CryptoUtils.deriveKey(pin.toCharArray()));
        ((in.lantalor.weltelio.WeltelioContext) context.getApplicationContext()).markSessionStart();
        prefs.setSessionToken(token);
        prefs.saveAccounts(accounts);
    }

    /** Drops the one-time values of the account step. */
    public void clearAccountData() {
        user().otp = null;
        user().validationData = "";
    }

    /** Forgets the account typed for the chosen bank (the user went back to the bank list). */
    public void clearRegistrationData() {
        user().accountNumber = null;
        user().ifscCode = null;
        user().accountId = null;
        prefs().remove("reg_selected_bank");
        prefs().remove("reg_txn_prefix");
    }

    public void registerDevice() {
        new Call(context.getString(in.weltelio.R.string.registering_device)) {
            String request() throws ApiException, JSONException {
                JSONObject device = new JSONObject();
                device.put("device_hash", UserApi.deviceHash(context));
                device.put("os", "android");
                device.put("model", android.os.Build.MODEL);
                JSONObject details = new JSONObject();
                details.put("name", user().name);
                UserApi.updateAccount(context, msisdn(), new JSONObject().put("account_details", details));
                return UserApi.provisionDevice(context, msisdn(), new JSONObject().put("user_device", device));
            }

            void onSuccess(JSONObject response) {
                session.sendEmail();
            }
        }.start();
    }

    public void updateEmail() {
        new Call(null) {
            String request() throws ApiException, JSONException {
                JSONObject details = new JSONObject();
                details.put("name", user().name);
                details.put("email", user().email);
                return UserApi.updateAccount(context, msisdn(), new JSONObject().put("account_details", details));
            }

            void onSuccess(JSONObject response) {
                saveRegistrationData(context, user());
                session.proceedAfterProfile();
            }
        }.start();
    }

    public void updateBusinessDetails() {
        new Call(null) {
            String request() throws ApiException, JSONException {
                JSONObject details = new JSONObject();
                details.put("store_name", user().storeName);
                details.put("city", user().location);
                details.put("pan", user().pan);
                return UserApi.updateMerchantDetails(context, msisdn(), new JSONObject().put("merchant_details", details));
            }

            void onSuccess(JSONObject response) {
                prefs().putString("SxMD4jS9kI", String.valueOf(503));
                session.showBankSelection();
            }
        }.start();
    }

    /** Adds the chosen bank on the server (once) and stores the account's number, IFSC and VPA. */
    private abstract class SaveAccount extends Call {
        SaveAccount() {
            super(null);
        }

        String request() throws ApiException, JSONException {
            AccountRecord record = user();
            if (TextUtils.isEmpty(record.accountId) && record.upiLinked) {
                // a UPI screen that left its account unsaved (IndusInd's; HDFC's saves it): posted as the accounts screen posts one
                JSONObject upi = new JSONObject();
                upi.put("virtual_address", record.virtualAddress);
                upi.put("account_number", record.accountNumber);
                upi.put("ifsc_code", record.ifscCode);
                upi.put("bank_symbol", record.selectedBank.getBankSymbol());
                upi.put("vpa_account_id", record.vpaAccountId);
                upi.put("vpa_available", true);
                upi.put("upi_mpin_status", record.pinStatus);
                JSONObject saved = new JSONObject(UserApi.updateAccountDetails(context, msisdn(), new JSONObject().put("account_details", upi)));
                if ("failure".equals(saved.optString("status"))) return saved.toString();
                record.accountId = new JSONObject(new String(android.util.Base64.decode(
                        saved.getString("account_details"), android.util.Base64.NO_WRAP))).optString("id");
                prefs().putString("@894wjhbfwbjh!", record.accountId);
            } else if (TextUtils.isEmpty(record.accountId)) {
                JSONObject add = new JSONObject();
                add.put("bank_symbol", record.selectedBank.getBankSymbol());
                add.put("customer_id", record.customerId);
                JSONObject added = new JSONObject(UserApi.addBank(context, msisdn(), add));
                if ("failure".equals(added.optString("status"))) return added.toString();
                JSONObject account = new JSONArray(new String(android.util.Base64.decode(
                        added.getString("user_details"), android.util.Base64.NO_WRAP))).getJSONObject(0);
                record.accountId = account.optString("id");
                if (TextUtils.isEmpty(record.accountNumber)) record.accountNumber = account.optString("account_number");
                if (TextUtils.isEmpty(record.ifscCode)) record.ifscCode = account.optString("ifsc_code");
                prefs().putString("@894wjhbfwbjh!", record.accountId);
            }
            JSONObject details = new JSONObject();
            details.put("id", record.accountId);
            details.put("account_number", record.accountNumber);
            details.put("ifsc_code", record.ifscCode);
            details.put("account_holder_name", record.accountHolderName);
            if (record.upiLinked) details.put("virtual_address", record.virtualAddress).put("upi_mpin_status", record.pinStatus);
            return UserApi.updateBankAccountDetails(context, msisdn(), new JSONObject().put("account_details", details));
        }
    }

    /** A partner bank: the bank knows the number, so adding it links the account. */
    public void updateBankDetails() {
        new Call(context.getString(in.weltelio.R.string.fetching_account_details)) {
            String request() throws ApiException, JSONException {
                JSONObject add = new JSONObject();
                add.put("bank_symbol", user().selectedBank.getBankSymbol());
                add.put("customer_id", user().customerId);
                return UserApi.addBank(context, msisdn(), add);
            }

            void onSuccess(JSONObject response) throws JSONException {
                JSONObject account = new JSONArray(new String(android.util.Base64.decode(
                        response.getString("user_details"), android.util.Base64.NO_WRAP))).getJSONObject(0);
                user().accountId = account.optString("id");
                user().accountNumber = account.optString("account_number");
                user().ifscCode = account.optString("ifsc_code");
                prefs().putString("@894wjhbfwbjh!", user().accountId);
                session.onBankAccountSaved();
            }
        }.start();
    }

    /** Business account number and IFSC: saved, then the test credit is sent. */
    public void updateAccountDetails() {
        new SaveAccount() {
            void onSuccess(JSONObject response) {
                prefs().putString("SxMD4jS9kI", String.valueOf(user().businessAccount ? 507 : 504));
                if (user().businessAccount) {
                    initiateVerification();
                } else {
                    session.onBankAccountSaved();
                }
            }
        }.start();
    }

    /** An account the user confirmed (MMID, account number or UPI): saved and linked. */
    public void validateBusinessAccount() {
        new SaveAccount() {
            void onSuccess(JSONObject response) {
                session.onBankAccountSaved();
            }
        }.start();
    }

    /** Sends a small credit to the account; its transaction id proves the account is the user's. */
    public void initiateVerification() {
        new Call(null) {
            String request() throws ApiException, JSONException {
                return UserApi.initiateVerificationTransaction(context, msisdn(), new JSONObject().put("account_id", user().accountId));
            }

            void onSuccess(JSONObject response) {
                String id = response.optString("transaction_id");
                user().transactionId = id;
                user().validationCode = response.optString("message");
                // the user reads the last four characters off the bank statement
                user().transactionIdPrefix = id.substring(0, Math.max(0, id.length() - 4));
                // a personal account's credit is checked by its whole id, with nothing typed
                user().validationData = user().businessAccount ? user().transactionIdPrefix : id;
                prefs().putString("reg_txn_prefix", user().transactionIdPrefix);
                if (user().businessAccount && flag(response) != 2) {
                    prefs().putString("SxMD4jS9kI", String.valueOf(508));
                }
                session.setStep(flag(response));
            }
        }.start();
    }

    public void validateTransaction() {
        new Call(null) {
            String request() throws ApiException, JSONException {
                JSONObject json = new JSONObject();
                json.put("account_id", user().accountId);
                json.put("transaction_id", user().validationData);
                return UserApi.bankAccountVerification(context, msisdn(), json);
            }

            void onSuccess(JSONObject response) {
                session.setPageIndex(flag(response));
            }

            void onFailure() {
                if (user().businessAccount) user().validationData = user().transactionIdPrefix;
                if (user().businessAccount) session.setPageIndex(2);
            }
        }.start();
    }

    /** Asks the server whether the account got verified meanwhile. */
    public void refreshAccountStatus() {
        new Call(null) {
            String request() throws ApiException {
                return UserApi.getAccountList(context, msisdn());
            }

            void onSuccess(JSONObject response) throws JSONException {
                JSONArray accounts = new JSONArray(new String(android.util.Base64.decode(
                        response.getString("account_details"), android.util.Base64.NO_WRAP)));
                boolean verified = false;
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject account = accounts.getJSONObject(i);
                    if (account.optString("id").equals(user().accountId)) verified = account.optBoolean("verified");
                }
                // not verified: the user stays on the account step, to type it again
                if (verified) session.setStep(0);
            }
        }.start();
    }

    public void syncContacts() {
        new Call(null) {
            String request() throws ApiException {
                ContactSyncManager contacts = new ContactSyncManager(context);
                contacts.saveContacts(contacts.loadPhoneContacts(false));
                return "{}";
            }

            void onSuccess(JSONObject response) {
                session.onRegistrationDone();
            }
        }.start();
    }

    public void skipVpa() {
        new Call(null) {
            String request() throws ApiException, JSONException {
                JSONObject details = new JSONObject().put("vpa_skip_status", true);
                return UserApi.updateAccount(context, msisdn(), new JSONObject().put("account_details", details));
            }

            void onSuccess(JSONObject response) {
                session.onFinish2();
            }
        }.start();
    }

    /** The UPI device check: the PSP's reply (request 107) goes to RegistrationActivity.handleDeviceStatus. */
    public void registerWithUpi() {
        in.lantalor.weltelio.views.upi.UpiLauncher.getInstance(context).startDeviceCheck();
    }

    public void loadUserBanks(JSONArray banks, boolean save) {
        if (save) prefs().putString("jbgjw25&%$sdjdgal", banks.toString());
    }

    /** Silent authentication answered: the server confirms the call's transaction. */
    public void handleAuthResponse(final String status, final String authTxnId, final boolean reverified) {
        new Call(null) {
            String request() throws ApiException {
                return UserApi.confirmJunoAuth(context, msisdn(), authTxnId, reverified);
            }

            void onSuccess(JSONObject response) {
                session.setMessageFlag("success", reverified);
            }

            void onFailure() {
                session.setMessageFlag("failure", reverified);
            }
        }.start();
    }
}
