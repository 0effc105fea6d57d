/*
 * Drives phone-number verification by one-time code during registration. requestOtp provisions the
 * number on a worker thread after registering an SMS listener, and incoming messages reach
 * onSmsReceived, which passes the first digit run to the session through setOtp. The code is then
 * confirmed by verifyEnteredOtp against the mobile number, or re-checked by verifyOtp with the
 * stored session token; both first remove the SMS listener. Each network call runs in an AsyncTask
 * whose result is handled on the main thread. One shared instance holds the number, listener,
 * handler and context for all of these calls.
 */
package in.lantalor.weltelio.views.registration;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.registration.fragments.OtpFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton, so mobileNumber set by requestOtp is still present when a later verify
 * call runs on the same instance.
 */
public class OtpVerifier {
    private Context context;
    private RegistrationSession listener;
    private RegistrationHandler handler;
    private String mobileNumber;
    private String enteredOtp;
    private SmsReceiver smsReceiver;
    private boolean verifying = false;
    /**
     * Created lazily on the first getInstance call and kept in a static field for the life of the
     * process.
     */
    private static OtpVerifier instance = null;

    private OtpVerifier() {
    }

    /**
     * Creates the instance only on the first call, but rebinds listener, handler and context on
     * every call. The tasks read these fields when they run, so callbacks from a task started
     * earlier go to the most recent caller.
     */
    public static OtpVerifier getInstance(RegistrationSession listener, RegistrationHandler handler, Context context) {
        if (OtpVerifier.instance == null) {
            OtpVerifier.instance = new OtpVerifier();
        }
        OtpVerifier.instance.listener = listener;
        OtpVerifier.instance.handler = handler;
        OtpVerifier.instance.context = context;
        return OtpVerifier.instance;
    }

    /**
     * Stores the number for the verify methods, then provisions it in the background. Only a
     * failure is handled when the task ends; on success the flow continues when an SMS arrives or
     * the user types the code.
     */
    public void requestOtp(String mobileNumber, final String fcmToken) {
        this.mobileNumber = mobileNumber;
        new AsyncTask<Void, Void, String>() {
            ApiException error;

            @Override
            protected void onPreExecute() {
                verifying = true;
            }

            @Override
            protected String doInBackground(Void... params) {
                String apisKey = "";

                // The receiver is registered before the request is sent, so a message sent in
                // response to it can already be caught. This call runs on the worker thread.
                registerSmsReceiver();
                try {
                    apisKey = UserApi.provisionUser(context, OtpVerifier.this.mobileNumber, fcmToken);
                } catch (ApiException e) {
                    error = e;
                }
                return apisKey;
            }

            @Override
            protected void onPostExecute(String apisKey) {
                handleResult(apisKey);
            }

            protected void handleResult(String apisKey) {

                // On failure the dialog shows the API's message and the receiver is removed, so a
                // later SMS is no longer routed to setOtp.
                if (error != null) {
                    CoreUtils.showErrorDialog(context, error.getErrorMessage());
                    unregisterSmsReceiver();
                }
            }

        }.execute();
    }

    /**
     * Listens for the system SMS-received broadcast, and priority 999 puts it ahead of
     * lower-priority receivers for ordered delivery. Each call creates a new receiver and keeps
     * only the newest one in smsReceiver, which is the one unregisterSmsReceiver removes.
     */
    public void registerSmsReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(999);
        smsReceiver = new SmsReceiver(this);
        context.registerReceiver(smsReceiver, filter);
    }

    /**
     * Android throws IllegalArgumentException when the receiver is not registered. Here that
     * exception is only logged, so repeated calls from the verify methods and the requestOtp
     * failure path do not fail.
     */
    public void unregisterSmsReceiver() {
        try {
            context.unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException exp) {
            Log.w("WELTELIO", "SMS receiver was already unregistered.");
        }
    }

    /**
     * Returns the first run of consecutive digits, or an empty string when there is none. For
     * example, "Your code 4821 for Weltelio" gives "4821", and "A1B22" gives "1".
     */
    public String extractOtp(String input) {
        String otp;
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(input);

        if (!matcher.find()) {
            return "";
        }
        otp = matcher.group();
        return otp;
    }

    /**
     * Called by SmsReceiver with a matching message body. The session receives the extracted
     * digits, which may be an empty string.
     */
    public void onSmsReceived(String message) {
        listener.setOtp(extractOtp(message));
    }

    /**
     * Base64-decodes the text without line wrapping and parses it as a JSON object. It returns
     * null when the decoded text is not valid JSON. Input that is not valid Base64 makes
     * Base64.decode throw IllegalArgumentException, which is not caught here.
     */
    private JSONObject decodeData(String encodedData) {
        byte[] data = Base64.decode(encodedData.getBytes(), Base64.NO_WRAP);
        String text = new String(data);
        JSONObject obj = null;
        try {
            obj = new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Sends the code with the stored session token rather than the mobile number. On a "success"
     * status it sets the preference flag and opens the core screen, but only while the
     * registration activity still shows the OTP fragment. Any other status shows the server's
     * message or a default text.
     */
    public void verifyOtp(final String otp) {
        // Falls back to the account record's number when requestOtp has not set one in this
        // instance. This request does not send the number, but later calls read the field.
        if (TextUtils.isEmpty(mobileNumber)) {
            Log.e("WELTELIO", "OTP message came without mobile no being setup. Leaked?");
            mobileNumber = listener.getAccountRecord().mobileNumber;
        }
        // The receiver is removed before the request, so further SMS messages no longer overwrite
        // the code through setOtp.
        unregisterSmsReceiver();
        new AsyncTask<String, Void, String>() {
            ApiException error;
            String uuid = "";


            @Override
            protected void onPreExecute() {
                listener.showProgress(context.getString(R.string.verfiying_otp));
            }

            @Override
            protected String doInBackground(String... params) {
                String deviceToken = SessionManager.getInstance(context).getSessionToken();
                String response = "";
                try {
                    response = UserApi.reVerify(context, deviceToken, params[0]);
                } catch (ApiException e) {
                    error = e;
                }
                return response;
            }

            protected void onPostExecute(String response) {
                listener.hideProgress();
                handleResult(response);
            }

            protected void handleResult(String response) {
                if (error == null) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if ("success".equals(object.optString("status", ""))) {

                            // If the context is not the registration activity, or the OTP fragment
                            // is no longer current, a success has no visible effect.
                            if (context != null && context instanceof RegistrationActivity &&
                                    ((RegistrationActivity) context).getCurrentFragment() instanceof OtpFragment) {
                                // This is the same boolean preference key that verifyEnteredOtp
                                // writes on success.
                                SessionManager.getInstance(context).putBoolean("Oo^@@51nvHHa!", true);

                                ((RegistrationActivity) context).openCoreActivity();
                            }

                        } else {
                            CoreUtils.showErrorDialog(context, object.optString("message", "Verification Failed"));
                        }
                    } catch (JSONException e) {
                        Log.e("WELTELIO", "Exception raised", e);
                        CoreUtils.showErrorDialog(context, ErrorMessages.jsonFormatErrorMessage);
                    }
                } else {
                    Log.e("WELTELIO", "Exception raised", error);
                    CoreUtils.showErrorDialog(context, error.getErrorMessage());
                }
            }

        }.execute(otp);
    }

    /**
     * Confirms a code against the mobile number. When verifyOtp is true, otp is treated as raw
     * text and cut to its first digit run, so "OTP: 5512." becomes "5512"; otherwise it is sent as
     * given. vpaSkippedCase is sent to the server and also picks the success path: true only sets
     * the flag and opens the core screen, while false loads the returned profile and stores the
     * registration data.
     */
    public void verifyEnteredOtp(String otp, final boolean verifyOtp, final boolean vpaSkippedCase) {
        if (TextUtils.isEmpty(mobileNumber)) {
            Log.e("WELTELIO", "OTP message came without mobile no being setup. Leaked?");
            mobileNumber = listener.getAccountRecord().mobileNumber;
        }
        unregisterSmsReceiver();
        // Kept in a field because the success handler logs this value after the task finishes.
        this.enteredOtp = otp;
        if(verifyOtp) {
            enteredOtp = extractOtp(otp);
        }

        new AsyncTask<String, Void, String>() {
            ApiException error;
            String uuid = "";


            @Override
            protected void onPreExecute() {
                listener.showProgress("Verifying OTP...");
            }

            @Override
            protected String doInBackground(String... params) {
                String response = "";
                try {
                    // Runs off the main thread, and mobileNumber is read at this moment rather
                    // than when verifyEnteredOtp was called.
                    response = UserApi.confirmOtp(context, mobileNumber, vpaSkippedCase, params[0]);
                } catch (ApiException e) {
                    error = e;
                }
                return response;
            }

            protected void onPostExecute(String response) {
                listener.hideProgress();
                handleResult(response);
            }

            protected void handleResult(String response) {
                if (error == null) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if ("success".equals(object.optString("status", ""))) {
                            if (vpaSkippedCase) {
                                if (context != null && context instanceof RegistrationActivity &&
                                        ((RegistrationActivity) context).getCurrentFragment() instanceof OtpFragment) {
                                    SessionManager.getInstance(context).putBoolean("Oo^@@51nvHHa!", true);

                                    ((RegistrationActivity) context).openCoreActivity();
                                }
                            } else {
                                // Both keys are required. getString throws JSONException when one
                                // is missing, and that falls through to the JSON-format error
                                // dialog below.
                                uuid = object.getString("uuid");
                                JSONObject data = decodeData(object.getString("data"));

                                listener.getAccountRecord().name = data.optString("name", "");
                                listener.getAccountRecord().email = data.optString("email", "");
                                listener.getAccountRecord().referredBy = data.optString("referred_by", "");
                                listener.getAccountRecord().storeName = data.optString("store_name", "");
                                listener.getAccountRecord().city = data.optString("city", "");
                                listener.getAccountRecord().pan = data.optString("pan", "");
                                listener.getAccountRecord().accountNumber = data.optString("account_number", "");
                                listener.getAccountRecord().ifscCode = data.optString("ifsc_code", "");
                                listener.getAccountRecord().eligibleForReferral = data.optBoolean("eligible_for_referral", false);
                                listener.getAccountRecord().lastSelectedBank = data.optString("last_selected_bank", "");
                                // registrationComplete is reset to false before the store saves
                                // the record two lines below.
                                listener.getAccountRecord().registrationComplete = false;

                                listener.getStore().verifyWithPin(context);
                                listener.getStore().saveRegistrationData(context, listener.getAccountRecord());

                                // To Check is vpa skip or not
                                SessionManager.getInstance(context).putBoolean("*&fksjgb40325!@#$", data.optBoolean("vpa_skip_status", false));

                                // 111: OTP verified, the message carries the uuid
                                Message message = handler.obtainMessage(111);
                                // RegistrationHandler queues this message and passes the uuid on
                                // to the session's setRegistrationToken.
                                message.obj = uuid;
                                handler.sendMessage(message);

                                SessionManager.getInstance(context).putBoolean("Oo^@@51nvHHa!", true);
                                SessionManager.getInstance(context).putString("lsuqnkqnRG", uuid);

                                // The device hash from UserApi is passed through
                                // GeneralUtils.hashSha256Base64 before being stored under
                                // device_registration_token.
                                String deviceHash = UserApi.deviceHash(context);
                                deviceHash = GeneralUtils.hashSha256Base64(deviceHash);
                                SessionManager.getInstance(context).putString("device_registration_token", deviceHash);

                                try {
                                    JSONObject eventData = new JSONObject();
                                    eventData.put("success", true);
                                    eventData.put("number", mobileNumber);
                                    eventData.put("entered_OTP", enteredOtp);
                                    EventLogger.getInstance(context).logEventWithJson("mobile_otp_verify", eventData);

                                    JSONObject newUserEvent = new JSONObject();
                                    newUserEvent.put("number", mobileNumber);
                                    // A non-empty returned name marks an existing user, and an
                                    // empty or absent name marks a new one. For example, name ""
                                    // logs new_user as true.
                                    if (!TextUtils.isEmpty(data.optString("name", ""))) {
                                        newUserEvent.put("new_user", false);
                                    } else {
                                        newUserEvent.put("new_user", true);
                                    }
                                    EventLogger.getInstance(context).logEventWithJson("new_user_check", newUserEvent);
                                } catch(JSONException exp) {
                                    AnalyticsTracker.getInstance(context).sendException(exp);
                                    Log.e("WELTELIO", "Exception raised", exp);
                                }
                            }
                        } else {
                            CoreUtils.showErrorDialog(context, object.optString("message", "Verification Failed"));
                        }
                    } catch (JSONException e) {
                        Log.e("WELTELIO", "Exception raised", e);
                        CoreUtils.showErrorDialog(context, ErrorMessages.jsonFormatErrorMessage);
                    }
                } else {
                    Log.e("WELTELIO", "Exception raised", error);
                    CoreUtils.showErrorDialog(context, error.getErrorMessage());
                }
            }

        }.execute(enteredOtp);
    }
}
