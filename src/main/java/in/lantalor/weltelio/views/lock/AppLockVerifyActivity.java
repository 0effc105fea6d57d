/*
 * Guards the app behind the stored lock. It first copies values from the "app.lock.*" keys into
 * the current keys, then reads the lock type and shows a pattern grid, a password field, or, when
 * a reset reference id is stored, the forgot-password panel. A correct pattern or password sets
 * result 202 and finishes; back sets 204. The forgot-password link asks the server for a reset
 * with a random 16-character nonce and stores the returned reference id. The unlock button sends
 * that id, and on success removes it, calls AppLockUtils.clearLockSettings and finishes with 202.
 * The three panels share the ids in verifyLayoutIds and are switched by showLayout.
 */
package in.lantalor.weltelio.views.lock;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.rengwuxian.materialedittext.MaterialEditText;

import in.weltelio.R;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.core.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLockVerifyActivity extends AppCompatActivity {

    /**
     * Shown only once a reset request succeeds; tapping it runs attemptUnlock.
     */
    private TextView unlockButton;
    private TextView forgotPasswordView;
    /**
     * Cancel leaves the forgot panel and discards the stored reset id.
     */
    private TextView cancelButton;
    private TextView infoText;
    private ProgressWheel progressWheel;

    // Alternative layouts; only one is visible at a time.
    private int[] verifyLayoutIds = {
            R.id.layout_forgetPassword,
            R.id.layout_pattern,
            R.id.layout_password,
    };

    /**
     * Read once in onCreate, after the key copy; "password" selects the password input, and any
     * other value selects the pattern grid.
     */
    private String lockType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_verify);
        // Must run before lockType and the reset id are read, or values still held under the
        // "app.lock.*" keys would be missed on this start.
        migrateLockSettings();
        lockType = SessionManager.getInstance(this)
                .getString("mcbw4glxcgkj*0(^");
        infoText = (TextView) findViewById(R.id.forgot_password_info);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        forgotPasswordView = (TextView) findViewById(R.id.forgot_password);
        unlockButton = (TextView) findViewById(R.id.button_unlock);
        cancelButton = (TextView) findViewById(R.id.button_cancel);
        // A non-empty stored reset id means a reset request already succeeded, so the forgot panel
        // opens instead of the lock input.
        String resetId = SessionManager.getInstance(this).getString("ia28$)iqegl1!");
        if (TextUtils.isEmpty(resetId)) {
            showLockInput(lockType);
        } else {
            showForgotPasswordLayout();
        }
        // After cancel, the reset id is removed, so the next start shows the lock input again.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLockInput(lockType);
                SessionManager.getInstance(AppLockVerifyActivity.this).remove("ia28$)iqegl1!");
            }
        });
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptUnlock();
            }
        });
    }

    /**
     * For each of the three "app.lock.*" keys, a non-empty value is copied to its counterpart key
     * and then removed. Removal means a value is copied at most once, and an empty or missing
     * value leaves the counterpart key untouched.
     */
    private void migrateLockSettings() {
        if (!TextUtils.isEmpty(SessionManager.getInstance(this).getString("app.lock.type"))) {
            SessionManager.getInstance(this)
                    .putString("mcbw4glxcgkj*0(^", SessionManager.getInstance(this).getString("app.lock.type"));
            SessionManager.getInstance(this).remove("app.lock.type");
        }

        if (!TextUtils.isEmpty(SessionManager.getInstance(this).getString("app.lock.value"))) {
            SessionManager.getInstance(this)
                    .putString("iwhgj$kjr@wi0vj", SessionManager.getInstance(this).getString("app.lock.value"));
            SessionManager.getInstance(this).remove("app.lock.value");
        }
        if (!TextUtils.isEmpty(SessionManager.getInstance(this).getString("app.lock.reset.ref_id"))) {
            SessionManager.getInstance(this)
                    .putString("ia28$)iqegl1!", SessionManager.getInstance(this).getString("app.lock.reset.ref_id"));
            SessionManager.getInstance(this).remove("app.lock.reset.ref_id");
        }
    }

    private void showForgotPasswordLayout() {
        showLayout(R.id.layout_forgetPassword);
        infoText.setText(R.string.password_reset_request);
    }

    private void showLockInput(String lockType) {
        // String.matches needs the whole string to match the regex; "password" has no
        // metacharacters, so this acts as an exact comparison.
        if (lockType.matches("password")) {
            showLayout(R.id.layout_password);
            setupPasswordUnlock();
        } else {
            showLayout(R.id.layout_pattern);
            setupPatternLock();
            // The link text is set here only in the pattern branch.
            forgotPasswordView.setText(R.string.forgot_password);
        }
        // Attached again on each call; the new listener replaces the previous one.
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPasswordReset();
            }
        });
    }

    /**
     * @param visibleLayoutId The layout ID to show
     */
    private void showLayout(int visibleLayoutId) {
        // Makes exactly one panel visible when the id is in verifyLayoutIds; an id not in the
        // array would hide all three.
        for (int layoutId : verifyLayoutIds) {
            if (layoutId == visibleLayoutId) {
                findViewById(layoutId).setVisibility(View.VISIBLE);
            } else {
                findViewById(layoutId).setVisibility(View.GONE);
            }
        }
        // The forgot link is hidden while its own panel is showing, so it cannot be tapped again
        // during a request.
        if (visibleLayoutId == R.id.layout_forgetPassword) {
            forgotPasswordView.setVisibility(View.GONE);
        } else {
            forgotPasswordView.setVisibility(View.VISIBLE);
        }
    }

    private void setupPatternLock() {
        PatternLockView pattern = (PatternLockView) findViewById(R.id.pattern_lock_view);
        // Passing true makes the view hash the drawn digit string with the same SHA-256/Base64
        // helper used by savePattern before comparing it to the stored value.
        pattern.setPattern(SessionManager.getInstance(this).getString("iwhgj$kjr@wi0vj"), true);
        pattern.setPatternListener(new PatternLockView.PatternListener() {
            @Override
            public void onPatternStart() {

            }

            @Override
            public void onPatternComplete(String pattern) {
                // Result 202 is also what password success and a completed server unlock return.
                setResult(202);
                finish();
            }

            @Override
            public void onPatternError(int reason) {

            }
        });
    }

    private void setupPasswordUnlock() {
        ((TextView) findViewById(R.id.button_done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or wrong password shows an error on the field and keeps the activity
                // open.
                if (isPasswordValid()) {
                    setResult(202);
                    finish();
                }
            }
        });
    }

    /**
     * An empty field fails without hashing. Otherwise the SHA-256/Base64 hash of the text is
     * compared with TextUtils.equals, which treats two nulls as equal and one null as unequal.
     */
    private boolean isPasswordValid() {
        MaterialEditText passwordField = (MaterialEditText) findViewById(R.id.password_field);
        boolean valid = true;
        if (TextUtils.isEmpty(passwordField.getText().toString())) {
            passwordField.setError(getString(R.string.please_enter_your_password));
            valid = false;
        } else {
            String hashedValue = GeneralUtils.hashSha256Base64(passwordField.getText().toString());
            valid = TextUtils.equals(hashedValue, SessionManager.getInstance(this).getString("iwhgj$kjr@wi0vj"));
            if (!valid) {
                passwordField.setError(getString(R.string.incorrect_password));
            }
        }
        return valid;
    }

    @Override
    public void onBackPressed() {
        // Set before super, so the caller receives 204 when back closes the activity.
        setResult(204);
        super.onBackPressed();
    }

    /**
     * Switches to the forgot panel, shows the wheel and hides both buttons until the response
     * decides which buttons return.
     */
    private void requestPasswordReset() {
        showLayout(R.id.layout_forgetPassword);
        progressWheel.setVisibility(View.VISIBLE);
        unlockButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        new AsyncTask<Void, Void, String>() {
            String nonce;
            ApiException apiException;

            @Override
            protected String doInBackground(Void... params) {
                String session = SessionManager.getInstance(AppLockVerifyActivity.this).getSessionToken();
                String response = null;
                // A fresh 16-character printable nonce is made on the background thread for each
                // request.
                nonce = GeneralUtils.randomPrintableString(16);
                try {
                    response = UserApi.requestAppLockReset(AppLockVerifyActivity.this, session, nonce);
                } catch (ApiException e) {
                    apiException = e;
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                handleResetResponse(response);
            }

            protected void handleResetResponse(String response) {
                // A request error or a response that GeneralUtils.isSuccessResponse rejects ends
                // in showResetFailed, which brings back only the cancel button.
                if (apiException != null || !GeneralUtils.isSuccessResponse(response)) {
                    showResetFailed();
                } else {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        String referenceId = jsonResponse.optString("reference_id", "");
                        // A success response without a reference_id is still treated as a failure.
                        if (TextUtils.isEmpty(referenceId)) {
                            showResetFailed();
                        } else {
                            // The stored id survives restarts, so the next onCreate opens the
                            // forgot panel directly.
                            SessionManager.getInstance(AppLockVerifyActivity.this)
                                    .putString("ia28$)iqegl1!", referenceId);
                            showResetSent();
                        }
                    } catch (JSONException e) {
                        showResetFailed();
                    }
                }
            }
        }.execute();
    }

    /**
     * Only cancel returns; unlock stays hidden because there is no reference id to send.
     */
    private void showResetFailed() {
        infoText.setText(R.string.connection_request_failed);
        progressWheel.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Both buttons return: unlock sends the stored id, and cancel drops it.
     */
    private void showResetSent() {
        infoText.setText(R.string.request_succesfully_sent);
        progressWheel.setVisibility(View.GONE);
        unlockButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);

    }

    /**
     * Sends the stored reset id to the server. The wheel shows during the request, and the buttons
     * keep their current visibility.
     */
    private void attemptUnlock() {
        infoText.setText(R.string.unlocking_app);
        progressWheel.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, String>() {
            ApiException apiException;

            @Override
            protected String doInBackground(Void... params) {
                String string = null;
                String session = SessionManager.getInstance(AppLockVerifyActivity.this).getSessionToken();
                String resetId = SessionManager.getInstance(AppLockVerifyActivity.this)
                        .getString("ia28$)iqegl1!");
                try {
                    string = UserApi.resetAppLock(AppLockVerifyActivity.this, session, resetId);
                } catch (ApiException e) {
                    apiException = e;
                }
                return string;
            }

            @Override
            protected void onPostExecute(String response) {
                handleUnlockResponse(response);
            }

            protected void handleUnlockResponse(String response) {
                // Here any response text containing "success" counts as success; this is a looser
                // test than isSuccessResponse in the reset request.
                if (apiException != null || TextUtils.isEmpty(response) || !response.contains("success")) {
                    infoText.setText(R.string.unlock_failed);
                    progressWheel.setVisibility(View.GONE);
                } else {
                    // The reset id is removed before the lock settings are cleared and the
                    // activity finishes with 202.
                    SessionManager.getInstance(AppLockVerifyActivity.this)
                            .remove("ia28$)iqegl1!");
                    AppLockUtils.clearLockSettings(AppLockVerifyActivity.this);
                    setResult(202);
                    finish();
                }
            }
        }.execute();

    }

}
