/*
 * Static wrappers that turn user actions into HTTPS POSTs against per-msisdn endpoint paths and
 * return the raw response string. Most methods build a small JSONObject body and pass it to
 * SecureApiClient.postWithAccount, or call postWithDefaults with the URL alone. The onboarding
 * calls provisionUser, confirmOtp, generateAuthTxnId and confirmJunoAuth use postPlain instead.
 * They parse the reply themselves and turn a "failure" status, a JSON error or an IOException into
 * ApiException with code 3. Device identity is read from TelephonyManager and DeviceUuid and
 * hashed by deviceHash for the verification calls. The class holds no state, and the aliases at
 * the end only forward to earlier methods.
 */
package in.lantalor.weltelio.api;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.PaymentDetails;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.loan.models.LoanDetails;
import in.lantalor.weltelio.views.loan.models.LoanText;
import in.lantalor.weltelio.views.utilities.Operator;
import in.lantalor.weltelio.views.utilities.OperatorCircle;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and only static members, so each call takes the Context it needs for system
 * services, analytics and SecureApiClient.
 */
public class UserApi {

    // SHA-256 over IMEI, SIM serial and the stored device UUID, encoded as URL-safe Base64
    public static String deviceHash(Context context) {
        // The device id and SIM serial are read from TelephonyManager on every call, never cached,
        // so the hash follows the SIM currently in the device.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Joins device id, SIM serial and device UUID, in that order, with fixed separator
        // strings. String concatenation turns a null identifier into the text "null", so unlike
        // getHashedPhoneIdentifier a missing SIM does not stop this path. Changing any separator
        // or the order changes every hash the server receives.
        String input = telephonyManager.getDeviceId() + "/:/;SALT_PLACEHOLDER_1/:/;" + telephonyManager.getSimSerialNumber() + "SALT_PLACEHOLDER_2/:/;" + DeviceUuid.getDeviceUuid(context);
        byte[] hash = null;
        String encodedHash;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // UTF-8 is named explicitly so the input bytes, and so the digest, do not depend on
            // the device's default charset.
            md.update(input.getBytes("UTF-8"));
            hash = md.digest();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            AnalyticsTracker.getInstance(context).sendException(ex);
            Log.e("PAYAPP", "Exception raised", ex);
        }
        // Flag 8 is Base64.URL_SAFE alone: '-' and '_' replace '+' and '/', padding is kept, and
        // because NO_WRAP is not set a line break is appended. A 32-byte SHA-256 digest gives 44
        // characters: 30 bytes make 40, and the last 2 bytes make 4 ending in one '='.
        encodedHash = Base64.encodeToString(hash, 8);
        return encodedHash;
    }

    /**
     * Returns the identifier unhashed. Source 0 gives the device id, 1 the SIM serial, and any
     * other value the empty string. When the platform has no value it can give null, and that null
     * is returned as is.
     */
    public static String getPhoneIdentifier(Context context, int source) {
        String identifier = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (source == 0) {
            identifier = telephonyManager.getDeviceId();
        } else if (source == 1) {
            identifier = telephonyManager.getSimSerialNumber();
        }
        return identifier;
    }

    /**
     * Hashes a single identifier the same way as deviceHash, with no separators and no device
     * UUID. For a source other than 0 or 1 the literal "{}" is hashed, so the result is the same
     * constant digest on every device.
     */
    public static String getHashedPhoneIdentifier(Context context, int source) {
        byte[] hash = null;
        String encodedHash;
        String input = "{}";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (source == 0) {
            input = telephonyManager.getDeviceId();
        } else if (source == 1) {
            input = telephonyManager.getSimSerialNumber();
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A null identifier makes input.getBytes throw NullPointerException. That exception is
            // what sends a device with no SIM or device id into the dialog branch below.
            md.update(input.getBytes("UTF-8"));
            hash = md.digest();
        } catch (java.lang.NullPointerException ne) {
            // no identifier available (e.g. no SIM): tell the user and quit
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme));
            // The dialog cannot be cancelled, and its only button ends the process with
            // System.exit(1). The method does not wait for the user: it returns the empty string
            // at once, so callers have to treat "" as meaning no identifier.
            builder.setTitle(context.getString(R.string.no_sim_found_title))
                    .setMessage(context.getString(R.string.no_sim_found_message))
                    .setIcon(R.drawable.ic_action_alert_warning)
                    .setCancelable(false)
                    .setPositiveButton(R.string.close_box,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    System.exit(1);
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
            return "";
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            AnalyticsTracker.getInstance(context).sendException(ex);
            Log.e("PAYAPP", "Exception raised", ex);
        }
        // Same URL_SAFE encoding as deviceHash: 44 characters and a trailing line break for a
        // SHA-256 digest.
        encodedHash = Base64.encodeToString(hash, 8);
        return encodedHash;
    }


    /**
     * Uses postPlain with a null second argument rather than the account-bound client. The body
     * carries a fresh ref, the app version tag and the chosen language.
     */
    public static String provisionUser(Context context, final String msisdn, final String language) throws ApiException {
        final String provisionUrl = "https://api.payapp.example/api/v10/users/" + msisdn + "/provision";
        final JSONObject requestJson = new JSONObject();
        try {
            // A new random UUID is made on each call, so a retried provision goes out with a
            // different ref.
            requestJson.put("ref", UUID.randomUUID().toString());
            requestJson.put("version", SecureApiClient.getVersionTag(context));
            requestJson.put("language", language);
            final String response = SecureApiClient.postPlain(context, provisionUrl, null, requestJson.toString());
            final JSONObject responseJson = new JSONObject(response);
            // getString throws JSONException when status is absent, and that ends in the
            // jsonFormatErrorMessage branch. A status of exactly "failure" becomes an ApiException
            // carrying the server's message. Any other status returns the whole raw response, and
            // the caller parses it again.
            if (responseJson.getString("status").equals("failure")) {
                // Thrown inside the try, but neither catch below matches ApiException, so it
                // propagates unchanged to the caller.
                throw new ApiException(responseJson.getString("message"), 3);
            } else {
                return response;
            }
        } catch (final JSONException e) {
            Log.e("PAYAPP", "JSONException", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.jsonFormatErrorMessage, 3);
        } catch (final IOException e) {
            Log.e("PAYAPP", "IOException", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.noInternetErrorMessage, 3);
        }
    }

    /**
     * Unlike provisionUser, this goes through postWithAccount and declares no IOException catch.
     */
    public static String setLanguage(Context context, final String language, final String msisdn) throws ApiException {
        final JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("language", language);
            // An ApiException raised inside postWithAccount passes straight through. Only a reply
            // whose status is "failure", or that lacks a status or is not JSON, is converted here.
            final String response = SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/set-language", requestJson);
            final JSONObject responseJson = new JSONObject(response);
            if (responseJson.getString("status").equals("failure")) {
                throw new ApiException(responseJson.getString("message"), 3);
            } else {
                return response;
            }
        } catch (final JSONException e) {
            Log.e("PAYAPP", "JSONException", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.jsonFormatErrorMessage, 3);
        }
    }

    /**
     * Confirms the OTP for msisdn and sends the device hash with it. The response comes back raw
     * unless its status is "failure".
     */
    public static String confirmOtp(Context context, String msisdn, boolean reVerification, String otp) throws ApiException {
        if (!reVerification) {
            // Runs before the deviceHash call below, which folds DeviceUuid.getDeviceUuid into its
            // input, so on a first verification the UUID step always comes before hashing.
            // Re-verification skips it and hashes whatever getDeviceUuid returns.
            DeviceUuid.ensureDeviceUuid(context);
        }
        final String otpConfirmationUrl = "https://api.payapp.example/api/v10/users/" + msisdn + "/confirm";
        final JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("otp", otp);
            requestJson.put("version", SecureApiClient.getVersionTag(context));
            // Recomputed on each call from fresh telephony reads, so a SIM swap between
            // provisioning and confirmation changes the hash that is sent.
            requestJson.put("secure_hash", deviceHash(context));
            final String response = SecureApiClient.postPlain(context, otpConfirmationUrl, null, requestJson.toString());
            final JSONObject responseJson = new JSONObject(response);
            if (responseJson.getString("status").equals("failure")) {
                throw new ApiException(responseJson.getString("message"), 3);
            } else {
                return response;
            }
        } catch (final JSONException e) {
            Log.e("PAYAPP", "Exception raised", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.jsonFormatErrorMessage, 3);
        } catch (final IOException e) {
            Log.e("PAYAPP", "IOException", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.noInternetErrorMessage, 3);
        }
    }

    /**
     * Returns null instead of throwing when jsonString is malformed. The string builders in this
     * class wrap each value with JSONObject.quote, so the text they pass here parses.
     */
    public static JSONObject parseJsonObject(String jsonString) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static String updateAccountDob(Context context, String msisdn, String dob) throws ApiException {
        // JSONObject.quote adds the surrounding quotes and escapes quotes and backslashes. A dob
        // of 1990-01-01 gives {"account_details":{"dob":"1990-01-01"}}, and odd characters in dob
        // cannot break the structure.
        String data = "{ \"account_details\":{ \"dob\":" + JSONObject.quote(dob) + "}}";
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/update-account", parseJsonObject(data));
    }

    /**
     * Sends the caller's body unchanged to update-account; updateVpaDetails forwards here too.
     */
    public static String updateAccount(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/update-account", requestJson);
    }

    /**
     * Same pattern on the devices/provision path: the caller builds the whole body.
     */
    public static String provisionDevice(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/devices/provision", requestJson);
    }

    /**
     * The body holds transaction_id and action. If building it fails, the method returns null
     * without sending a request, so callers must handle null as well as a response string.
     */
    public static String markRequestRead(Context context, String msisdn, String transactionId, String action) throws ApiException {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("transaction_id", transactionId);
            requestJson.put("action", action);
        } catch (JSONException e) {
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("PAYAPP", "Exception raised", e);
            return null;
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/read-request", requestJson);
    }

    /**
     * contactList maps each phone number to its local Android contact id. Only the keys are
     * uploaded; the ids are then reattached to the server entries that match.
     */
    public static ArrayList<ContactModel> syncContacts(Context context, String msisdn, HashMap<String, Long> contactList, boolean isUserInitiated) throws ApiException {
        // Built from the HashMap's key set, so the array follows hash iteration order, not the
        // order the numbers were added.
        JSONArray jsonArray = new JSONArray(contactList.keySet());
        JSONObject requestJson = new JSONObject();
        try {
            // accumulate on a key that is not yet present stores the array as is, just like put.
            requestJson.accumulate("contact_list", jsonArray);
            requestJson.put("is_user_initiated", isUserInitiated);
        } catch (JSONException e) {
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("PAYAPP", "Exception raised", e);
            return null;
        }
        // The sync request is sent before any parsing, so the server has the upload even when a
        // later step returns null.
        String response = SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/contacts", requestJson);
        // Created once and reused for every display-name lookup in the loop.
        ContactSyncManager contactSyncManager = new ContactSyncManager(context);
        ArrayList<ContactModel> userContacts = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(response);
            JSONArray jsonArrayResponse = json.getJSONArray("user_contacts");
            for (int i = 0; i < jsonArrayResponse.length(); i++) {
                JSONObject contactInfo = jsonArrayResponse.getJSONObject(i);
                // Server entries whose msisdn was not in the uploaded map are skipped. Example:
                // uploading {A:11, B:12, C:13} and receiving A and D keeps only A, with Android id
                // 11.
                if (contactList.containsKey(contactInfo.getString("msisdn"))) {
                    String displayName = contactSyncManager.lookupDisplayName(contactInfo.getString("msisdn"));
                    // The local contact name wins; the msisdn itself is the fallback when the
                    // lookup gives null or an empty string.
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = contactInfo.getString("msisdn");
                    }
                    ContactModel contact = new ContactModel();
                    // Every returned model gets id -1; only the Android id comes from the uploaded
                    // map.
                    contact.setId(-1);
                    contact.setAndroidId(contactList.get(contactInfo.getString("msisdn")));
                    contact.setName(displayName);
                    String bankRegisteredName = contactInfo.optString("bank_registered_name");
                    // optString gives "" for an absent key and the text "null" for a JSON null, so
                    // both cases leave the bank-registered name unset.
                    if(!TextUtils.isEmpty(bankRegisteredName)&&!"null".equals(bankRegisteredName))
                        contact.setBankRegisteredName((contactInfo.optString("bank_registered_name")));
                    contact.setPhoneNumber(contactInfo.getString("msisdn"));
                    // getString throws for a missing sanitized_msisdn, which ends the whole loop
                    // in the catch below. Contacts added before that entry are still returned.
                    contact.setSanitizedPhoneNumber(contactInfo.getString("sanitized_msisdn"));
                    userContacts.add(contact);
                }
            }
        } catch (JSONException e) {
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("PAYAPP", "Exception raised", e);
        }
        JSONObject eventPropertiesJSON = new JSONObject();
        try {
            // The counts come from the filtered list and the full local map: 1 and 3 in the
            // example above.
            eventPropertiesJSON.put("weltelio_friends_count", userContacts.size());
            com.a.a.a_2.a().a(eventPropertiesJSON);
            eventPropertiesJSON.put("total_contacts_count", contactList.size());
            EventLogger.getInstance(context).logEventWithJson("contact_sync_completed", eventPropertiesJSON);
        } catch (JSONException e) {
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("PAYAPP", "Exception raised", e);
            // If building the event properties fails, the method returns null and drops the parsed
            // contacts.
            return null;
        }
        return userContacts;
    }

    public static void inviteContact(Context context, String msisdn, String msisdnToBeInvited) throws ApiException {
        // Builds a one-element msisdn_list. The space before ] is ordinary JSON whitespace. The
        // server reply is discarded, so here only an ApiException reports failure.
        String data = "{\"msisdn_list\":[" + JSONObject.quote(msisdnToBeInvited) + " ]}";
        SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/invite", parseJsonObject(data));
    }

    /**
     * Sends the caller's body to transaction-logs; fetchTransactionLogs forwards here with the
     * same arguments.
     */
    public static String updateTransactionLogs(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/transaction-logs", requestJson);
    }

    /**
     * postWithDefaults takes only the URL, so no body is built here or in the other
     * postWithDefaults calls below.
     */
    public static String fetchBankList(Context context, String msisdn) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/banks/list");
    }

    public static String resetAccount(Context context, String msisdn) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/reset");
    }

    /**
     * Both PINs go under old_mpin and new_mpin, with the account id in the path. A failed put is
     * only printed, and the request is still sent with whatever keys were added.
     */
    public static String changePin(Context context, String msisdn, String accountId, String oldPin, String newPin) throws ApiException {
        JSONObject changePinJson = new JSONObject();
        try {
            changePinJson.put("old_mpin", oldPin);
            changePinJson.put("new_mpin", newPin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/accounts/" + accountId + "/change-pin", changePinJson);
    }

    /**
     * Flattens the PaymentDetails params into one flat object. Strings and booleans go in as they
     * are, an Operator as its symbol and an OperatorCircle as its id. Values of any other type are
     * left out.
     */
    public static String validateUtility(Context context, String msisdn, PaymentDetails details, BankAccount defaultAccount) throws ApiException {
        JSONObject requestJson = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : details.getParams().entrySet()) {
                if (entry.getValue() instanceof String) {
                    requestJson.put(entry.getKey(), entry.getValue());
                }
                if (entry.getValue() instanceof Boolean) {
                    requestJson.put(entry.getKey(), entry.getValue());
                }
                if (entry.getValue() instanceof Operator) {
                    requestJson.put(entry.getKey(), ((Operator) entry.getValue()).getSymbol());
                }
                if (entry.getValue() instanceof OperatorCircle) {
                    requestJson.put(entry.getKey(), ((OperatorCircle) entry.getValue()).getId());
                }
            }
            // These are put after the loop, so they override any param with the same key.
            requestJson.put("utility_id", details.getReferenceId());
            requestJson.put("type", details.getRechargeType());
            // mode is set to "upi" only when there is a default account with a VPA. With no
            // account, neither mode nor account_id is sent.
            if (defaultAccount != null && defaultAccount.isVpaAvailable()) {
                requestJson.put("mode", "upi");
            }
            if (defaultAccount != null) {
                requestJson.put("account_id", defaultAccount.getBankId());
            }
        } catch (Exception e) {
        }
        // Any exception while the body is built, including one from details or the account
        // getters, is swallowed. The request then goes out with the keys added up to that point.
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/utility-validate", requestJson);
    }


    public static String uploadProfilePic(Context context, String msisdn, File file) throws ApiException {
        final String url = "https://api.payapp.example/api/v10/users/" + msisdn + "/upload_profile_pic";
        // The extra data sent beside the file is an empty JSON object.
        return SecureApiClient.uploadImage(context, url, "{}", file);
    }

    /**
     * Builds a URL locally with no network call. It is the base string read from SessionManager,
     * then a small or original folder, then a token GeneralUtils.buildSignedToken makes from the
     * msisdn without its first three characters. A 13-character msisdn signs its last 10; a msisdn
     * of three characters or fewer signs the empty string.
     */
    public static String getPictureUrl(Context context, String msisdn, boolean smallPic) {
        if (smallPic)
            return SessionManager.getInstance(context).getString("kjh&sf!g19@wdri") + "pictures/small/"
                    + GeneralUtils.buildSignedToken(context, msisdn.length() > 3
                    ? msisdn.substring(3) : "");
        else
            return SessionManager.getInstance(context).getString("kjh&sf!g19@wdri") + "pictures/original/"
                    + GeneralUtils.buildSignedToken(context, msisdn.length() > 3
                    ? msisdn.substring(3) : "");
    }

    public static String uploadBillImage(Context context, String msisdn, String requestId, File file) throws ApiException {
        final String url = "https://api.payapp.example/api/v10/users/" + msisdn + "/upload_bill_image_for_request_and_payment";
        JsonObject extraJsonObject = new JsonObject();
        extraJsonObject.addProperty("request_id", requestId);
        // The request id travels in extra JSON built with Gson, such as {"request_id":"r1"},
        // beside the image.
        return SecureApiClient.uploadImage(context, url, extraJsonObject.toString(), file);
    }

    /**
     * Nests the code as {"referral_info":{"referral_code":...}}; updateReferral forwards here
     * unchanged.
     */
    public static String updateReferralInfo(Context context, String msisdn, String referralCode) throws ApiException {
        JSONObject requestJson = new JSONObject();
        JSONObject referralInfo = new JSONObject();
        try {
            referralInfo.put("referral_code", referralCode);
            requestJson.put("referral_info", referralInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/update-referral-info", requestJson);
    }

    public static String getReferralCode(Context context, String msisdn) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/referral-code-api");
    }

    public static String getProfileInfo(Context context, String msisdn) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/profile_info");
    }

    public static String resetPassword(Context context, String msisdn, String newPass) throws ApiException {
        JSONObject requestJson = new JSONObject();
        try {
            // newPass is sent under reference_id, not under a password key. checkPasswordReset
            // below uses the same key for its own argument.
            requestJson.put("reference_id", newPass);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/reset-password", requestJson);
    }

    public static String checkPasswordReset(Context context, String msisdn, String referenceId) throws ApiException {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("reference_id", referenceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/check-for-password-reset", requestJson);
    }

    /**
     * Looks up an f2f transaction either by id or by withdrawal code. A non-null code takes
     * precedence, and the id is then not sent at all.
     */
    public static String getF2fTransactionInfo(Context context, String msisdn, String id, String withdrawalCode) throws ApiException {
        JSONObject transactionJson = new JSONObject();
        JSONObject requestJson = new JSONObject();
        try {
            if (withdrawalCode == null) transactionJson.put("id", id);
            else transactionJson.put("code", withdrawalCode);
            requestJson.put("transaction", transactionJson);
        } catch (JSONException e) {
        }
        // A failure while building the body is swallowed silently, and the request is sent even if
        // transaction was never added.
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/get-f2f-transaction-info", requestJson);
    }

    public static String fetchUtilityStructure(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/utility-structure", requestJson);
    }

    public static String fetchUtilityExtraFields(Context context, String msisdn, String operatorLabel, String utilityType) throws ApiException {
        // Both values go through JSONObject.quote, so the text parses and json is not null. For
        // example, operator X and type prepaid give {"operator":"X","type":"prepaid"}.
        String data = "{\"operator\":" + JSONObject.quote(operatorLabel) + ",";
        data += "\"type\":" + JSONObject.quote(utilityType) + "}";
        JSONObject json = parseJsonObject(data);
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/utility-extra-fields", json);
    }

    public static String getReferralHistory(Context context, String msisdn) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/referral-history");
    }

    public static String getReferralBanner(Context context, String msisdn) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/referral-banner");

    }

    /**
     * The caller's msisdn is in the path and the number being looked up is in the body.
     */
    public static String getUserDisplayName(Context context, String msisdn, String targetMsisdn) throws ApiException {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("msisdn", targetMsisdn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/user-display-name", requestJson);
    }

    /**
     * The only postWithDefaults call without a msisdn in its path.
     */
    public static String checkLatestVersion(Context context) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/check-if-latest-version");
    }

    public static String browsePlans(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/browse-plans", requestJson);
    }

    /**
     * Same split as getUserDisplayName: the queried number and utility type go in the body, the
     * caller's msisdn in the path.
     */
    public static String fetchOperator(Context context, String msisdn, String msisdnToBeQueried, String utilityType) throws ApiException {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("msisdn", msisdnToBeQueried);
            requestJson.put("type", utilityType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/operator-fetch", requestJson);
    }


    /**
     * pin_code and address are nested under address_details, not sent at the top level.
     */
    public static String updateAddress(Context context, String msisdn, String address, String pinCode) throws ApiException {
        JSONObject addressDetails = new JSONObject();
        JSONObject requestJson = new JSONObject();
        try {
            addressDetails.put("pin_code", pinCode);
            addressDetails.put("address", address);
            requestJson.put("address_details", addressDetails);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/update-address", requestJson);
    }


    public static String checkEmailStatus(Context context, String msisdn) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/check-email-status");
    }

    public static String getMaxTransactionLimit(Context context, String msisdn) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/max-transaction-limit");
    }

    /**
     * Both limits are sent as the caller's strings, not as JSON numbers.
     */
    public static String setTransactionLimit(Context context, String msisdn, String setDailyLimit, String setMonthlyLimit) throws ApiException {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("user_defined_daily_transaction_limit", setDailyLimit);
            requestJson.put("user_defined_monthly_transaction_limit", setMonthlyLimit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/set-transaction-limit", requestJson);
    }


    /**
     * These builders only return endpoint URLs; the caller posts to them with its own body and
     * client.
     */
    public static String buildRequestPaymentUrl(String msisdn) {
        return "https://api.payapp.example/api/v10/users/" + msisdn + "/request-payment";
    }

    public static String buildTransactionUrl(String msisdn) {
        return "https://api.payapp.example/api/v10/users/" + msisdn + "/transaction";
    }

    public static String buildPayDirectUrl(String msisdn) {
        return "https://api.payapp.example/api/v10/users/" + msisdn + "/pay-direct";
    }

    public static String buildUtilityPaymentUrl(String msisdn) {
        return "https://api.payapp.example/api/v10/users/" + msisdn + "/utility-payment";
    }

    public static String buildCompleteF2fUrl(String msisdn) {
        return "https://api.payapp.example/api/v10/users/" + msisdn + "/complete-f2f-transaction";
    }

    /**
     * Same as the builders above, with the account id as an extra path segment.
     */
    public static String buildSetPinUrl(String msisdn, String accountId) {
        return "https://api.payapp.example/api/v10/users/" + msisdn + "/accounts/" + accountId + "/set-pin";
    }

    public static String getOtherAccounts(Context context, String msisdn) throws ApiException {

        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/other-accounts");
    }

    public static String updateOtherAccounts(Context context, String msisdn, JSONObject object) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/update-other-accounts", object);
    }

    public static String deleteOtherAccounts(Context context, String msisdn, JSONObject object) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/delete-other-accounts", object);
    }

    public static String updateStaticInformation(Context context, String msisdn, JSONObject object) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/static-informations", object);
    }

    public static String updateMetaInfo(Context context, String msisdn, JSONObject object) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/update-meta-info", object);

    }

    public static String getHomeBannerDetails(Context context, String msisdn) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/home-banner-details");
    }


    /**
     * The body is nested under transaction, and mode is fixed to "code". A failed put is only
     * printed, and the request is still sent.
     */
    public static String initiateF2fTransaction(Context context, String msisdn, TransactionRecord transactionRecord) throws ApiException {
        JSONObject transObject =new JSONObject();
        JSONObject requestJson = new JSONObject();
        try {
            transObject.put("amount", (int) transactionRecord.getRecordId());
            transObject.put("description", transactionRecord.getRecipientId());
            transObject.put("mode", "code");
            transObject.put("category", transactionRecord.getHolderName());
            requestJson.put("transaction", transObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/initiate-f2f-transaction", requestJson);
    }

    /**
     * Asks for status by id, nested as {"transaction":{"id":...}}, the same shape
     * getF2fTransactionInfo uses when no code is given.
     */
    public static String checkF2fTransactionStatus(Context context, String msisdn, String id) throws ApiException {
        JSONObject requestJson = new JSONObject();
        JSONObject transactionObject = new JSONObject();
        try {
            transactionObject.put("id", id);
            requestJson.put("transaction", transactionObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/check-f2f-transaction-status", requestJson);
    }

    public static String getAccountList(Context context, String msisdn) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/accounts/list");
    }

    /**
     * The bank id is only in the path; no body is sent.
     */
    public static String setAccountAsPrimary(Context context, String msisdn, String bankId) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/accounts/" + bankId + "/set-as-primary");
    }

    public static String deleteAccount(Context context, String msisdn, String bankId) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/accounts/" + bankId + "/delete");
    }


    public static String getAccountDetails(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/accounts/account-details", requestJson);
    }

    public static String updateAccountDetails(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/accounts/update-account", requestJson);
    }

    public static String setAccountTransactionLimit(Context context, String msisdn, String bankId, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/accounts/" + bankId + "/set-transaction-limit", requestJson);
    }

    public static String getReferralCodeDetails(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/referral-code-details", requestJson);
    }

    public static String updateMerchantDetails(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/update-merchant-details", requestJson);
    }

    public static String updateBankAccountDetails(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/update-bank-account-details", requestJson);
    }

    /**
     * sendVerificationCode forwards here with the caller's body.
     */
    public static String initiateVerificationTransaction(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/initiate-verification-transaction", requestJson);
    }

    /**
     * validateTransaction forwards here with the caller's body.
     */
    public static String bankAccountVerification(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/bank-account-verification", requestJson);
    }

    /**
     * screen is always "home" and the account id sits in the path. A failed build returns null
     * without a request.
     */
    public static String fetchAccountBalance(Context context, String msisdn, String defaultBankAccId, boolean isUserInitiated) throws ApiException {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("screen", "home");
            requestJson.put("is_user_initiated", isUserInitiated);
        } catch (JSONException e) {
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("PAYAPP", "Exception raised", e);
            return null;
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/accounts/" + defaultBankAccId + "/balance", requestJson);
    }

    /**
     * primaryAccountMsisdn goes in the body and the caller's msisdn in the path.
     */
    public static String fetchPrimaryAccountDetails(Context context, String msisdn, String primaryAccountMsisdn) throws ApiException {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("msisdn", primaryAccountMsisdn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/primary-account-details", requestJson);
    }

    public static String createTransactionLog(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/create-transaction-log", requestJson);
    }

    public static String updateTransactionLog(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/update-transaction-log", requestJson);
    }

    public static String updateAccountById(Context context, String msisdn, String bankId, JSONObject requestJson) throws ApiException {

        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/accounts/" + bankId + "/update", requestJson);
    }

    /**
     * Needs no msisdn: it sends only the version tag through postPlain and returns the raw reply
     * unless its status is "failure". Errors map the same way as in provisionUser.
     */
    public static String generateAuthTxnId(Context context) throws ApiException {
        final JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("version", SecureApiClient.getVersionTag(context));
            final String response = SecureApiClient.postPlain(context, "https://api.payapp.example/api/v10/users/generate-auth-txn-id", null, requestJson.toString());
            final JSONObject responseJson = new JSONObject(response);
            if (responseJson.getString("status").equals("failure")) {
                throw new ApiException(responseJson.getString("message"), 3);
            } else {
                return response;
            }
        } catch (final JSONException e) {
            Log.e("PAYAPP", "JSONException", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.jsonFormatErrorMessage, 3);
        } catch (final IOException e) {
            Log.e("PAYAPP", "IOException", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.noInternetErrorMessage, 3);
        }
    }

    /**
     * Unlike confirmOtp, the msisdn travels in the body because the path has none, and
     * re_verification is sent explicitly.
     */
    public static String confirmJunoAuth(Context context, String msisdn, String authTxnID, boolean reVerification) throws ApiException {
        if (!reVerification) {
            // Same ordering as confirmOtp: the UUID step comes before the deviceHash call below.
            DeviceUuid.ensureDeviceUuid(context);
        }
        final JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("version", SecureApiClient.getVersionTag(context));
            requestJson.put("msisdn", msisdn);
            requestJson.put("txn_id", authTxnID);
            requestJson.put("re_verification", reVerification);
            // secure_hash goes only with a first verification; a re-verification request carries
            // no device hash.
            if (!reVerification) {
                requestJson.put("secure_hash", deviceHash(context));
            }
            final String response = SecureApiClient.postPlain(context, "https://api.payapp.example/api/v10/users/confirm-juno-auth", null, requestJson.toString());
            final JSONObject responseJson = new JSONObject(response);
            if (responseJson.getString("status").equals("failure")) {
                throw new ApiException(responseJson.getString("message"), 3);
            } else {
                return response;
            }
        } catch (final JSONException e) {
            Log.e("PAYAPP", "Exception raised", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.jsonFormatErrorMessage, 3);
        } catch (final IOException e) {
            Log.e("PAYAPP", "IOException", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.noInternetErrorMessage, 3);
        }
    }


    /**
     * Re-verification through the account-bound client. The hash is always sent, but
     * ensureDeviceUuid is not called, so it uses whatever getDeviceUuid returns at this point.
     * Only JSON errors are mapped here; an ApiException from postWithAccount passes through.
     */
    public static String reVerify(Context context, String msisdn, String otp) throws ApiException {
        final JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("otp", otp);
            requestJson.put("version", SecureApiClient.getVersionTag(context));
            requestJson.put("secure_hash", deviceHash(context));
            final String response = SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/re-verification", requestJson);
            final JSONObject responseJson = new JSONObject(response);
            if (responseJson.getString("status").equals("failure")) {
                throw new ApiException(responseJson.getString("message"), 3);
            } else {
                return response;
            }
        } catch (final JSONException e) {
            Log.e("PAYAPP", "Exception raised", e);
            AnalyticsTracker.getInstance(context).sendException(e);
            throw new ApiException(ErrorMessages.jsonFormatErrorMessage, 3);
        }
    }

    public static String getLoanDetails(Context context, String msisdn) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/loan-details");
    }

    /**
     * Fills kyc_params from the LoanText getters as shown and puts account_id beside it. Only
     * JSONException is caught, so a null text or bank account ends in NullPointerException before
     * any request is sent.
     */
    public static String updateLoanKyc(Context context, String msisdn, LoanDetails loanDetails) throws ApiException {
        final JSONObject kycParams = new JSONObject();
        final JSONObject requestJson = new JSONObject();
        final LoanText loanText = loanDetails.getText();
        try {
            kycParams.put("name", loanText.getTitle());
            kycParams.put("mobile_phone", loanText.getSubtitle());
            kycParams.put("email", loanText.getHint());
            kycParams.put("dob", loanText.getFooter());
            kycParams.put("pan", loanText.getCode());
            requestJson.put("account_id", loanDetails.getBankAccount().getBankId());
            requestJson.put("kyc_params", kycParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/loan-kyc-update", requestJson);
    }

    public static String uploadLoanKycProof(Context context, String msisdn, File file, String docType) throws ApiException {
        final String url = "https://api.payapp.example/api/v10/users/" + msisdn + "/loan-kyc-proof-update";
        // Like uploadProfilePic, but docType is passed on to the upload client with the file.
        return SecureApiClient.uploadImageWithDocType(context, url, "{}", file, docType);
    }

    public static String fetchLoanAgreement(Context context, String msisdn) throws ApiException {
        return SecureApiClient.postWithDefaults(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/fetch-loan-agreement");
    }

    public static String sayThanks(Context context, String msisdn, String transactionId) throws ApiException {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("transaction_id", transactionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/say-thanks", requestJson);
    }

    public static String remindRequest(Context context, String msisdn, String transactionId, String requestId) throws ApiException {
        JSONObject requestJson = new JSONObject();
        try {
            // A JSONObject put with a null value removes the key, so a null id here is left out of
            // the body rather than sent as null.
            requestJson.put("transaction_id", transactionId);
            requestJson.put("request_id", requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/remind-request", requestJson);
    }

    public static String loanUserValidation(Context context, String msisdn, String encryptedMpin) throws ApiException {
        JSONObject requestJson = new JSONObject();
        try {
            // The mpin arrives already encrypted from the caller and is sent as given.
            requestJson.put("encrypted_mpin", encryptedMpin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/loan-user-validation", requestJson);
    }

    public static String repayLoan(Context context, String msisdn, String encryptedMpin, String loanId) throws ApiException {
        JSONObject requestJson = new JSONObject();
        try {
            // Same mpin handling as loanUserValidation, plus the loan id.
            requestJson.put("encrypted_mpin", encryptedMpin);
            requestJson.put("loan_id", loanId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/repay-loan", requestJson);
    }

    /**
     * The three dispute and status calls each send the caller's body unchanged to their own path.
     */
    public static String upiDisputeStatus(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/upi-dispute-status", requestJson);
    }

    public static String upiCheckStatus(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/upi-check-status", requestJson);
    }

    public static String upiRaiseDispute(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/upi-raise-dispute", requestJson);
    }

    public static String getAccounts(Context context, String msisdn) throws ApiException {
        // The aliases from here down add no logic; each returns exactly what its target returns
        // and throws what it throws.
        return getAccountList(context, msisdn);
    }

    public static String setPrimaryAccount(Context context, String msisdn, String bankId) throws ApiException {
        return setAccountAsPrimary(context, msisdn, bankId);
    }

    /** Its callers drop the account afterwards (AccountManager2.fetchAccount, then BankUtils.removeAccount). */
    public static String getAccount(Context context, String msisdn, String bankAccountId) throws ApiException {
        return deleteAccount(context, msisdn, bankAccountId);
    }

    public static String updateTransactionLimits(Context context, String msisdn, String bankId, JSONObject requestJson) throws ApiException {
        return setAccountTransactionLimit(context, msisdn, bankId, requestJson);
    }

    public static String addBank(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return SecureApiClient.postWithAccount(context, "https://api.payapp.example/api/v10/users/" + msisdn + "/accounts/add-bank", requestJson);
    }

    public static String sendVerificationCode(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return initiateVerificationTransaction(context, msisdn, requestJson);
    }

    public static String validateTransaction(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        return bankAccountVerification(context, msisdn, requestJson);
    }

    public static String updateVpaDetails(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        // Sends to the update-account path, the same as updateAccount.
        return updateAccount(context, msisdn, requestJson);
    }

    public static String updateReferral(Context context, String msisdn, String referralCode) throws ApiException {
        return updateReferralInfo(context, msisdn, referralCode);
    }

    public static String fetchProfile(Context context, String msisdn) throws ApiException {
        return getProfileInfo(context, msisdn);
    }

    public static String fetchTransactionLogs(Context context, String msisdn, JSONObject requestJson) throws ApiException {
        // Forwards to updateTransactionLogs, so it posts the same body to the transaction-logs
        // path.
        return updateTransactionLogs(context, msisdn, requestJson);
    }

    /**
     * The nonce goes as the reference; the server answers with the reference_id to check later.
     */
    public static String requestAppLockReset(Context context, String msisdn, String nonce) throws ApiException {
        return resetPassword(context, msisdn, nonce);
    }

    public static String resetAppLock(Context context, String msisdn, String resetId) throws ApiException {
        // Sends resetId as the reference_id that checkPasswordReset posts.
        return checkPasswordReset(context, msisdn, resetId);
    }
}
