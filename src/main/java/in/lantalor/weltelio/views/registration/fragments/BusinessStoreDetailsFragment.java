/*
 * Collects a store name, a city and a PAN, passes them to the host through setTransactionDetails
 * and logs them as an analytics event. When the view is created, a city list is read from a raw
 * JSON resource into an autocomplete adapter, the fields are prefilled from the session's
 * AccountRecord and a screen marker is recorded. Three text watchers keep filled flags that drive
 * the Continue button background. validateInputs adds trimmed emptiness checks and a PAN format
 * check before a click submits. The keyboard's done action on the PAN field is a second submit
 * path through validate, and it sends no analytics event.
 */
package in.lantalor.weltelio.views.registration.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import in.weltelio.R;
import in.lantalor.weltelio.views.registration.AccountRecord;
import in.lantalor.weltelio.views.registration.RegistrationActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessStoreDetailsFragment extends BaseRegistrationFragment {
    private MaterialEditText storeNameField, panField;
    private MaterialAutoCompleteTextView locationField;
    private TextView continueButton;
    private ProgressWheel progressWheel;
    /**
     * Each flag is set by its field's watcher on any non-empty text. validateInputs can clear the
     * store name and PAN flags, while the location flag is changed only by its watcher.
     */
    private boolean storeNameFilled, locationFilled, panFilled;
    private Context context;
    /**
     * Filled by loadCities from the "india" array each time the view is created. It stays empty if
     * the resource cannot be read or parsed.
     */
    private ArrayList<String> cities;
    /**
     * Five letters, four digits, then one letter, such as "ABCDE1234F". validateInputs compiles it
     * case-insensitively, so "abcde1234f" matches too.
     */
    private String PAN_PATTERN = "[A-Z]{5}[0-9]{4}[A-Z]{1}";

    public BusinessStoreDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_business_store_details, container, false);
        configureActivityHeader();
        storeNameField = (MaterialEditText) view.findViewById(R.id.business_store_name);
        locationField = (MaterialAutoCompleteTextView) view.findViewById(R.id.business_store_location);
        panField = (MaterialEditText) view.findViewById(R.id.pan);
        continueButton = (TextView) view.findViewById(R.id.button_continue);
        progressWheel = (ProgressWheel) view.findViewById(R.id.store_details_progress);

        cities = new ArrayList<>();
        // Must run before the adapter is built, because the adapter is given this same list. It
        // reads resources through the context set in onAttach.
        loadCities();
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, cities);
        // With a threshold of 1, suggestions appear after the first typed character.
        locationField.setThreshold(1);
        locationField.setAdapter(arrayAdapter);
        storeNameField.requestFocus();
        showKeyboard(storeNameField);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInputs()) {
                    String storeName = storeNameField.getText().toString();
                    String city = locationField.getText().toString();
                    // Values are sent as typed, without trimming, both to the host and in the
                    // event below.
                    String pan = panField.getText().toString();
                    host.setTransactionDetails(storeName, city, pan);
                    hideKeyboard(new EditText[]{storeNameField, locationField, panField});
                    //log entered store details
                    JSONObject jsonObject = new JSONObject();
                    // The event is logged only after the host has been given the details. A JSON
                    // failure is reported to the analytics tracker and logged without undoing that
                    // hand-off.
                    try {
                        jsonObject.put("store_name", storeName);
                        jsonObject.put("city", city);
                        jsonObject.put("pan", pan);
                        in.lantalor.weltelio.EventLogger mixpanelAPI = in.lantalor.weltelio.EventLogger.getInstance(context);
                        mixpanelAPI.logEventWithJson("entered_store_details", jsonObject);
                    } catch (JSONException e) {
                        in.lantalor.weltelio.b.AnalyticsTracker.getInstance(context).sendException(e);
                        Log.e("WELTELIO","Exception raised", e);
                    }
                }
            }
        });
        storeNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character counts, so whitespace-only text enables the button until
                // validateInputs rejects it.
                if (TextUtils.isEmpty(s)) {
                    storeNameFilled = false;
                } else {
                    storeNameFilled = true;
                }
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        locationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    locationFilled = false;
                } else {
                    locationFilled = true;
                }
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        panField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    panFilled = false;
                } else {
                    panFilled = true;
                }
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        panField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // the done action is consumed even when validation fails
                boolean result = true;
                // Only the done action is handled; returning false for other actions leaves them
                // to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // This path calls validate rather than validateInputs and, unlike the button
                    // path, logs no store details event.
                    if (validate()) {
                        String storeName = storeNameField.getText().toString();
                        String city = locationField.getText().toString();
                        String pan = panField.getText().toString();
                        host.setTransactionDetails(storeName, city, pan);
                        hideKeyboard(new EditText[]{storeNameField, locationField, panField});
                    }
                } else {
                    result = false;
                }
                return result;
            }
        });
        // Prefill runs after the watchers are attached, so restored values set the filled flags
        // and the button state.
        prefillFields();
        trackScreen();
        return view;
    }

    public void showProgress(boolean doShow) {
        // Returns without effect until the views are bound. While spinning, the label is hidden by
        // making its colour transparent.
        if (progressWheel != null && continueButton != null) {
            if (doShow) {
                progressWheel.setVisibility(View.VISIBLE);
                progressWheel.spin();
                continueButton.setTextColor(context.getResources().getColor(R.color.transparent));
            } else {
                progressWheel.setVisibility(View.GONE);
                progressWheel.stopSpinning();
                continueButton.setTextColor(context.getResources().getColor(R.color.reg_screen_four_bg));
            }
        }
    }

    private void trackScreen() {
        in.lantalor.weltelio.views.core.SessionManager sessionManager = in.lantalor.weltelio.views.core.SessionManager.getInstance(context);
        // Shares the session key with the other registration screens and stores this screen's
        // value 506.
        sessionManager.putString("SxMD4jS9kI", String.valueOf(506));
    }

    private void configureActivityHeader() {
        if (context instanceof RegistrationActivity) {
            ((RegistrationActivity) context).setHelpVisible(false);
            ((RegistrationActivity) context).setRetryVisible(true);
        }
    }

    /**
     * Only non-empty saved values are copied; an empty saved value leaves its field untouched.
     */
    private void prefillFields() {
        AccountRecord user = getSession().getAccountRecord();
        if (!TextUtils.isEmpty(user.storeName)) {
            storeNameField.setText(user.storeName);
        }
        if (!TextUtils.isEmpty(user.city)) {
            locationField.setText(user.city);
        }
        if (!TextUtils.isEmpty(user.pan)) {
            panField.setText(user.pan);
        }
    }

    private void loadCities() {
        String json = "";
        int size;
        try {
            // The whole resource is read with a single read into a buffer sized by available(),
            // and the bytes are then decoded as UTF-8.
            InputStream inputStream = context.getResources().openRawResource(R.raw.city_list);
            size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("WELTELIO", "Exception, while fetching city value from file", e);
        }
        // If reading failed, json is still "", so the JSONObject constructor throws and this catch
        // runs as well. An unreadable resource is therefore logged twice and cities stays empty.
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Expects an object whose "india" key holds an array of strings. Elements are appended
            // in file order, so a duplicate in the file appears twice among the suggestions.
            JSONArray cityArray = jsonObject.getJSONArray("india");
            for (int i = 0; i < cityArray.length(); i++) {
                cities.add(cityArray.getString(i));
            }
        } catch (JSONException e) {
            in.lantalor.weltelio.b.AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("WELTELIO", "Json Exception, while parsing city data", e);
        }
    }

    private void updateActivityState(Context appContext) {
        if (appContext instanceof RegistrationActivity) {
            ((RegistrationActivity) appContext).configureActionBar(true, false, false, false);
            ((RegistrationActivity) appContext).setToolbarColor(R.color.reg_screen_four_bg);
            ((RegistrationActivity) appContext).showToolbar();
            ((RegistrationActivity) appContext).setTitleText("");
        }
    }

    private void applyStatusBarStyle() {
        // setStatusBarColor exists only from Lollipop on and needs system bar backgrounds drawn
        // and translucent status cleared, hence the two flag calls first.
        if (getActivity() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getActivity().getResources().getColor(R.color.reg_screen_statusbar_four));
    }

    private void updateButtonState() {
        if (storeNameFilled && locationFilled && panFilled) {
            setButtonBackground(R.drawable.enabled_white_button);
        } else {
            setButtonBackground(R.drawable.disabled_white_button);
        }
    }

    private boolean validateInputs() {
        boolean result = false;
        // The matcher runs on the untrimmed text and matches() needs the whole string to fit. So
        // "ABCDE1234F " with a trailing space passes the emptiness check but gets the invalid PAN
        // error.
        Pattern pattern = Pattern.compile(PAN_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(panField.getText().toString());
        if (TextUtils.isEmpty(storeNameField.getText().toString().trim())) {
            storeNameField.setError(getString(R.string.please_enter_store_name));
            storeNameFilled = false;
        }
        // The emptiness error takes precedence over the format error, so an empty field shows only
        // the first message.
        if (TextUtils.isEmpty(panField.getText().toString().trim())) {
            panField.setError(getString(R.string.please_enter_your_pan));
            panFilled = false;
        } else if (!matcher.matches()) {
            panField.setError(getString(R.string.please_enter_valid_pan));
            panFilled = false;
        }

        // The location gets no error message here, but its watcher flag must still be true for the
        // result to be true.
        if (storeNameFilled && locationFilled && panFilled) {
            result = true;
        }
        return result;
    }

    private void setButtonBackground(int rsId) {
        // setBackground was added in API 16; older versions need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            continueButton.setBackground(getResources().getDrawable(rsId));
        } else {
            continueButton.setBackgroundDrawable(getResources().getDrawable(rsId));
        }
    }

    @Override

    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored first because loadCities, the event logger, showProgress and
        // configureActivityHeader all read this field; onDetach clears it again.
        this.context = context;
        applyStatusBarStyle();
        updateActivityState(this.context);
        setActivityStepActive();
    }

    private void setActivityStepActive() {
        if (context instanceof RegistrationActivity) {
            ((RegistrationActivity) context).adjustProgress(true);
        }
    }

    @Override
    public void onDetach() {
        this.context = null;
        super.onDetach();
    }
}
