/*
 * Caches the utility-service catalogue and the per-operator mandatory field definitions as raw
 * JSON in app files, and fetches from the server when a file is absent. loadUtilities and
 * loadMandatoryFields check for a file, parse it at once and pass the list to the Callback;
 * otherwise they start an AsyncTask whose background step calls UserApi and whose UI-thread step
 * writes the response to the cache and parses it. All instances share a static Context that the
 * latest constructor sets, and every instance method relies on it. Errors surface as dialogs, and
 * clearCache deletes the cached files so the next load goes to the network. nextRequestId hands
 * out a wrapping id that no cache method uses.
 */
package in.lantalor.weltelio.views.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.SecureApiClient;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility to operate on the Utility APIs.
 *
 */
public class UtilityCache {

    /**
     * Name of the app file holding the raw utility-structure response exactly as the server
     * returned it; parseUtilities re-reads it on each cached load.
     */
    private static final String UTIL_CACHE_FILE = "main_util_file_5";

    /**
     * Static, so all instances share it and each constructor call replaces it; the async tasks and
     * dialogs below use whichever context was stored last.
     */
    private static Context appContext;

    /**
     * Each mandatory-field file name is this prefix, then the operator symbol, an underscore and
     * the utility code; clearCache matches files on this prefix without its trailing underscore.
     */
    private static final String MANDATORY_FIELD_FILE_PREFIX = "mand_util_extended_file_5_";

    /**
     * Backs nextRequestId; it starts at 1 and stays within 1..0x00FFFFFF.
     */
    private static final AtomicInteger requestCounter;

    static {
        requestCounter = new AtomicInteger(1);
    }

    /**
     * Writes the static context, so building a second cache with another context redirects every
     * existing instance too.
     */
    public UtilityCache(Context context) {
        this.appContext = context;
    }

    /**
     * Checks only that the file exists, not that it parses; an unparsable file makes loadUtilities
     * deliver an empty list instead of fetching again.
     */
    public boolean hasMainCache() {
        return GeneralUtils.appFileExists(UtilityCache.appContext, UTIL_CACHE_FILE);
    }

    public boolean hasMandatoryCache(Operator operator, String utilityCode) {
        // Example: symbol "AT" and code "EL" give "mand_util_extended_file_5_AT_EL".
        String filename = MANDATORY_FIELD_FILE_PREFIX + operator.getSymbol() + "_" + utilityCode;
        return GeneralUtils.appFileExists(UtilityCache.appContext, filename);
    }

    /**
     * On a cache hit the callback runs synchronously on the calling thread and the account is not
     * used; on a miss fetchUtilities runs and the callback fires later on the UI thread, or
     * through the error dialog's OK button.
     */
    public void loadUtilities(String account, Callback<ArrayList<UtilityService>> callback) {
        if (hasMainCache()) {
            ArrayList<UtilityService> utilities = readCachedUtilities();
            if (callback != null) {
                callback.onResult(utilities);
            }
        } else {
            fetchUtilities(account, callback);
        }
    }

    private ArrayList<UtilityService> readCachedUtilities() {
        String jsonCache = GeneralUtils.readAppFile(appContext, UTIL_CACHE_FILE);
        return parseUtilities(jsonCache);
    }

    /**
     * Returns an empty list for empty input or for any status other than "success"; if a
     * JSONException occurs midway, the services already added are still returned but the version
     * is not stored.
     */
    private ArrayList<UtilityService> parseUtilities(String jsonStr) {
        ArrayList<UtilityService> typeList = new ArrayList<>();

        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                //get the "status" in response message
                String statusResponse = jsonObject.optString("status", "");
                if ("success".equals(statusResponse)) {
                    // data.utility_types is required; a missing key, or any entry lacking
                    // field_set or operators, throws and ends the loop.
                    JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("utility_types");
                    // Parses the whole string again to read data.locations; the one resulting list
                    // object is set on every service, so changing it for one service changes it
                    // for all.
                    ArrayList<OperatorCircle> operatorLocations = parseLocations(jsonStr);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        UtilityService utilityServices = new UtilityService();
                        // JSON keys map to differently named setters: id to type, type to
                        // subtitle, action_title to code, extra_field_set to enabled and
                        // has_browse_plans to required; absent strings become "" and absent
                        // booleans false.
                        utilityServices.setType(jsonArray.getJSONObject(i).optString("id"));
                        utilityServices.setName(jsonArray.getJSONObject(i).optString("name"));
                        utilityServices.setSubtitle(jsonArray.getJSONObject(i).optString("type"));
                        utilityServices.setCode(jsonArray.getJSONObject(i).optString("action_title"));
                        utilityServices.setEnabled(jsonArray.getJSONObject(i).optBoolean("extra_field_set"));
                        utilityServices.setRequired(jsonArray.getJSONObject(i).optBoolean("has_browse_plans",false));
                        utilityServices.setFields(parseFieldSets(jsonArray.getJSONObject(i).getJSONArray("field_set")));
                        utilityServices.setOperators(parseOperators(jsonArray.getJSONObject(i).getJSONArray("operators")));
                        utilityServices.setCircles(operatorLocations);
                        typeList.add(utilityServices);
                    }
                    // Stored in the session only after every entry has parsed, so a partial parse
                    // leaves the previous value in place.
                    String value = jsonObject.getJSONObject("data").optString("utility_version", "");
                    SessionManager.getInstance(appContext).putString("tuinseoyrvi_til", value);
                }
            } catch (JSONException je) {
                Log.e("WELTELIO", "Exception while parsing cached JSON.", je);
            }
        }
        return typeList;
    }

    /**
     * Each operator entry is a two-element array [name, symbol]; a shorter array or an element
     * that is not an array throws a JSONException up to parseUtilities.
     */
    private ArrayList<Operator> parseOperators(JSONArray operatorsJSONArray) throws JSONException {
        ArrayList<Operator> operatorsArrayList = new ArrayList<>();
        for (int i = 0; i < operatorsJSONArray.length(); i++) {
            JSONArray jsonArray1 = operatorsJSONArray.getJSONArray(i);
            Operator operator = new Operator();
            operator.setName(jsonArray1.getString(0));
            operator.setSymbol(jsonArray1.getString(1));
            operatorsArrayList.add(operator);
        }
        return operatorsArrayList;
    }

    /**
     * Every key is optional and falls back to ""; name goes to the label, key to the pattern, type
     * to the hint and format to the default value.
     */
    private ArrayList<UtilityField> parseFieldSets(JSONArray fieldSetJSONArray) throws JSONException {
        ArrayList<UtilityField> fieldSetArrayList = new ArrayList<>();
        for (int i = 0; i < fieldSetJSONArray.length(); i++) {
            UtilityField utilityField = new UtilityField();
            utilityField.setFieldLabel(fieldSetJSONArray.getJSONObject(i).optString("name",""));
            utilityField.setPattern(fieldSetJSONArray.getJSONObject(i).optString("key",""));
            utilityField.setHint(fieldSetJSONArray.getJSONObject(i).optString("type",""));
            utilityField.setDefaultValue(fieldSetJSONArray.getJSONObject(i).optString("format",""));
            utilityField.setErrorMessage(fieldSetJSONArray.getJSONObject(i).optString("message",""));
            fieldSetArrayList.add(utilityField);
        }
        return fieldSetArrayList;
    }

    /**
     * Public, and parses from the raw string; it returns an empty list for a non-success status,
     * while a missing data.locations under "success" throws. Each entry is [name, id].
     */
    public ArrayList<OperatorCircle> parseLocations(String jsonStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonStr);
        //get the "status" in response message
        String statusResponse = jsonObject.optString("status", "");
        ArrayList<OperatorCircle> operatorCircleArrayList = new ArrayList<>();
        if ("success".equals(statusResponse)) {
            JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("locations");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray jsonArray1 = jsonArray.getJSONArray(i);
                OperatorCircle operatorCircle = new OperatorCircle();
                operatorCircle.setName(jsonArray1.getString(0));
                operatorCircle.setId(jsonArray1.getString(1));
                operatorCircleArrayList.add(operatorCircle);
            }
        }
        return operatorCircleArrayList;
    }

    /**
     * Same cache-or-fetch flow as loadUtilities, keyed by operator symbol and utility code; a
     * cache hit answers synchronously on the calling thread.
     */
    public void loadMandatoryFields(Operator operator, String utilityCode, Callback<ArrayList<UtilityField>> callback) {
        ArrayList<UtilityField> utilities = new ArrayList<>();
        // As in loadUtilities, a null callback is simply not notified.
        if (hasMandatoryCache(operator, utilityCode)) {
            utilities = readCachedMandatoryFields(operator, utilityCode);
            if (callback != null) {
                callback.onResult(utilities);
            }
        } else {
            fetchMandatoryFields(operator, utilityCode, callback);
        }
    }

    /**
     * Any parse failure is swallowed here and yields an empty list without deleting the file, so
     * the same empty result repeats until clearCache runs.
     */
    private ArrayList<UtilityField> readCachedMandatoryFields(Operator operator, String utilityCode) {
        String filename = MANDATORY_FIELD_FILE_PREFIX + operator.getSymbol() + "_" + utilityCode;
        String jsonCache = GeneralUtils.readAppFile(appContext, filename);
        ArrayList<UtilityField> fields = new ArrayList<>();
        try {
            fields = parseMandatoryFields(jsonCache);
        } catch (JSONException ignore) {
        }
        return fields;
    }

    /**
     * Every field needs "key", since getString throws without it; the other keys default to format
     * ".*", message "", name equal to the key and type "text". Example: {"key":"acct"} becomes
     * label "acct", hint "text" and default ".*".
     */
    private ArrayList<UtilityField> parseMandatoryFields(String jsonStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonStr);
        JSONArray fieldsJsonArray = jsonObject.getJSONArray("mandatory_fields");
        ArrayList<UtilityField> fieldList = new ArrayList<UtilityField>();
        for (int i = 0; i < fieldsJsonArray.length(); i++) {
            UtilityField field = new UtilityField();
            JSONObject fieldDetail = fieldsJsonArray.getJSONObject(i);
            String key = fieldDetail.getString("key");
            field.setPattern(key);
            field.setDefaultValue(fieldDetail.optString("format", ".*"));
            field.setErrorMessage(fieldDetail.optString("message", ""));
            field.setFieldLabel(fieldDetail.optString("name", key));
            field.setHint(fieldDetail.optString("type", "text"));
            // Options are set only when dropdown_list exists, so fields without it keep whatever
            // UtilityField starts with; each element is stored through toString, so a number 5
            // becomes "5".
            if (fieldDetail.has("dropdown_list")) {
                JSONArray list = fieldDetail.getJSONArray("dropdown_list");
                ArrayList<String> options = new ArrayList<>();
                if (null != list) {
                    int len = list.length();
                    for (int j = 0; j < len; j++) {
                        options.add(list.get(j).toString());
                    }
                }
                field.setOptions(options);
            }
            fieldList.add(field);
        }
        return fieldList;
    }

    private void fetchMandatoryFields(final Operator operator, final String utilityCode, final Callback<ArrayList<UtilityField>> callback) {
        new AsyncTask<Void, Void, String>() {
            // Set in the background step and read in onPostExecute on the UI thread; AsyncTask
            // orders the two steps, so no further synchronization is used.
            private ApiException apiException;

            @Override
            protected void onPreExecute() {
                // When offline, the caller gets onFailure and an error dialog before the
                // background step starts.
                if (!SecureApiClient.isNetworkAvailable(appContext)) {
                    callback.onFailure();
                    CoreUtils.showErrorDialog(UtilityCache.appContext, UtilityCache.appContext.getResources().getString(R.string.no_internet_message));
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String response = null;
                try {
                    // Runs on the worker thread with the current session token; an ApiException is
                    // kept for onPostExecute instead of being thrown.
                    response = UserApi.fetchUtilityExtraFields(appContext, SessionManager.getInstance(appContext).getSessionToken(), operator.getSymbol(), utilityCode);
                } catch (ApiException ex) {
                    apiException = ex;
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (null == this.apiException) {
                    // A null response with no exception produces neither a callback nor a dialog.
                    if (response != null) {
                        String filename = MANDATORY_FIELD_FILE_PREFIX + operator.getSymbol() + "_" + utilityCode;
                        // The raw response is written only once it parses, so a bad body is not
                        // cached and is fetched again next time.
                        ArrayList<UtilityField> fields = new ArrayList<>();
                        try {
                            fields = parseMandatoryFields(response);
                            GeneralUtils.writeAppFile(appContext, filename, response);
                        } catch (JSONException e) {
                            Log.d("json_parse_error", e.getMessage());
                        }
                        if (callback != null) {
                            callback.onResult(fields);
                        }
                    }
                } else {
                    // Like the success path, this one checks callback for null.
                    if (callback != null) {
                        callback.onFailure();
                    }
                    // Code 1 shows the no-internet text, code 2 the shared timeout message, and
                    // any other code the server's own message.
                    switch (apiException.getErrorCode()) {
                        case 1:
                            CoreUtils.showErrorDialog(UtilityCache.appContext, UtilityCache.appContext.getResources().getString(R.string.no_internet_message));
                            break;
                        case 2:
                            CoreUtils.showErrorDialog(UtilityCache.appContext, ErrorMessages.serverTimedOutMessage);
                            break;
                        default:
                            CoreUtils.showErrorDialog(UtilityCache.appContext, apiException.getErrorMessage());
                    }
                }
            }
        }.execute();
    }

    /**
     * Public, so callers can refresh past the cache; accountNumber is sent as {"account_id": ...}
     * in the request body.
     */
    public void fetchUtilities(final String accountNumber, final Callback<ArrayList<UtilityService>> callback) {

        new AsyncTask<Void, Void, String>() {
            private ApiException apiException;

            @Override
            protected void onPreExecute() {
                // When offline the caller learns of the failure only when the dialog's OK button
                // is pressed.
                if (!SecureApiClient.isNetworkAvailable(appContext)) {
                    if (callback != null) {
                        showComingSoonDialog(appContext, appContext.getResources().getString(R.string.no_internet_message),callback);
                    }
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String response = null;
                try {
                    JSONObject requestParameter = new JSONObject();
                    requestParameter.put("account_id", accountNumber);
                    response = UserApi.fetchUtilityStructure(appContext, SessionManager.getInstance(appContext).getSessionToken(), requestParameter);
                } catch (ApiException ex) {
                    apiException = ex;
                } catch (JSONException e) {
                    // A JSONException while building the body leaves response null, so
                    // onPostExecute does nothing.
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (null == this.apiException) {
                    if (response != null) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            // Only an explicit "failure" status counts as an error; its message
                            // goes to the dialog, or "" if absent.
                            if("failure".equals(obj.optString("status",""))) {
                                String message = obj.optString("message","");
                                if (callback != null) {
                                    showComingSoonDialog(appContext,message,callback);
                                }
                            } else {
                                // Any other body is cached before parsing, whether or not its
                                // status is "success"; a non-success body stored here parses to an
                                // empty list on every later cached load.
                                GeneralUtils.writeAppFile(appContext, UTIL_CACHE_FILE, response);
                                if (callback != null) {
                                    // Parsing runs only when a callback will receive the result;
                                    // the file is written either way.
                                    ArrayList<UtilityService> utilities = parseUtilities(response);
                                    callback.onResult(utilities);
                                }
                            }
                        } catch (JSONException e) {
                            // A response that is not JSON is neither cached nor reported to the
                            // callback.
                            e.printStackTrace();
                        }
                    }
                } else {
                    // onFailure fires once, when the dialog's OK button is pressed; a null
                    // callback gets no dialog.
                    if (callback == null) return;
                    switch (apiException.getErrorCode()) {
                        case 1:
                            showComingSoonDialog(appContext, appContext.getResources().getString(R.string.no_internet_message),callback);
                            break;
                        case 2:
                            showComingSoonDialog(appContext, ErrorMessages.serverTimedOutMessage,callback);
                            break;
                        default:
                            showComingSoonDialog(appContext, apiException.getErrorMessage(),callback);
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns null and shows nothing when the context is null or a finishing Activity, and in that
     * case onFailure is never called. The OK handler calls callback without a null check, so
     * callers pass a non-null one, as both callers here do. The title is always the coming_soon
     * string, whatever the message.
     */
    public static AlertDialog showComingSoonDialog(final Context context, String message, final Callback<ArrayList<UtilityService>> callback) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return null;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme));
            builder.setTitle(R.string.coming_soon)
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // onFailure runs before the dialog is cancelled, and only for the
                            // positive button; closing the dialog any other way calls nothing.
                            callback.onFailure();
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return alertDialog;
        }
    }

    /**
     * Deletes the main file, then lists the top-level entries of /data/data/<package> and deletes
     * those whose names begin with the mandatory prefix, so both load methods fetch again next
     * time.
     */
    public void clearCache() {
        GeneralUtils.deleteAppFile(appContext, UTIL_CACHE_FILE);

        //clear all mandatory fields if any
        File lastVersionFile = new File("/data/data/" + appContext.getPackageName());
        if (lastVersionFile.exists()) {
            File[] files = lastVersionFile.listFiles();
            if (files != null) {
                // The try encloses the whole loop, so an IOException from getCanonicalFile stops
                // the remaining deletions; the boolean from delete is not checked.
                try {
                    for (File file : files) {
                        if (file.getName().startsWith("mand_util_extended_file_5")) {
                            file.getCanonicalFile().delete();
                        }
                    }
                } catch (IOException ioe) {
                    Log.w("WELTELIO", "Could not delete cache file.", ioe);
                }
            }
        }
    }

    /**
     * Receives results from both load methods; onResult may get an empty list when parsing fails,
     * and onFailure signals network, server or status errors.
     */
    public interface Callback<T> {
        void onResult(T entity);

        void onFailure();
    }

    /**
     * Returns the current value and advances it atomically; if another thread changes the counter
     * between get and compareAndSet, the loop retries, so no two calls get the same id within one
     * cycle. Example: a counter at 16777215 returns 16777215 and resets to 1, so the next call
     * returns 1.
     */
    public static int nextRequestId() {
        for (; ; ) {
            int result = requestCounter.get();
            // wraps back to 1 after 0x00FFFFFF
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (requestCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

}
