/*
 * Runs the app-lock setup screens: on a fresh start it adds a progress overlay fragment and puts a
 * selection fragment into the main frame, and on every start it checks whether the user's email
 * counts as verified. Setup fragments call back into savePattern or savePassword. These store a
 * SHA-256/Base64 hash of the input, the lock type string and a boolean flag in SessionManager,
 * then close the activity. The email check accepts either of two stored values without a network
 * call, or else fetches the profile on an AsyncTask. While the overlay is up, the progressVisible
 * flag blocks back navigation. If the result is unverified, a dialog that cannot be cancelled ends
 * the activity when OK is pressed.
 */
package in.lantalor.weltelio.views.lock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import in.weltelio.R;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.ProgressFragment;
import in.lantalor.weltelio.views.core.BaseActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.settings.dialogs.EmailDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLockSettingsActivity extends BaseActivity {

    /**
     * Set true by either stored shortcut in checkEmailVerified or by the profile response;
     * onPostExecute reads it to decide whether to show the unverified dialog.
     */
    private boolean emailVerified = false;
    private FrameLayout progressFrame;
    /**
     * Mirrors the overlay's visibility; onBackPressed ignores back presses while it is true.
     */
    private boolean progressVisible;
    /**
     * Assigned only on a fresh start; after recreation the fragment manager restores the
     * previously added fragment itself, and this field stays null.
     */
    private ProgressFragment progressFragment;
    private Menu optionsMenu;
    /**
     * Set in onDestroy so the profile task's callback can skip building a dialog for an activity
     * that is already gone.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_lock));

        progressFrame = (FrameLayout) findViewById(R.id.overlay_progress_frame);
        // Only on first creation; on recreation the restored fragment is already in the frame, and
        // adding another would stack a second copy.
        if (savedInstanceState == null) {
            progressFragment = new ProgressFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.overlay_progress_frame, progressFragment)
                    .commit();
        }
        // Runs on every creation, including recreation, so the profile request can repeat after a
        // configuration change unless a stored shortcut applies.
        checkEmailVerified();

        // Not added to the back stack, so pressing back from the selection screen leaves the
        // activity.
        if (savedInstanceState == null) {
            switchFragment(new AppLockSelectionFragment(), false);
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Pushed on the back stack so that back returns to the selection fragment rather than closing
     * the activity.
     */
    public void openPatternSetup() {
        switchFragment(new AppLockPasswordFragment(), true);
    }
    public void openPasswordSetup() {
        switchFragment(new AppLockPatternFragment(), true);
    }

    /**
     * Replaces whatever fragment is in main_frame; when addToBack is true, the back-stack entry is
     * named after the fragment's class.
     */
    private void switchFragment(Fragment fragment, boolean addToBack) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        if (addToBack) {
            trans.addToBackStack(fragment.getClass().getName());
        }
        trans.replace(R.id.main_frame,
                fragment);
        trans.commit();
    }

    /**
     * If the hash comes back empty, nothing is stored, yet the activity still finishes, so the
     * caller cannot tell whether a lock was saved.
     */
    public void savePattern(String pattern) {
        // Save a hashed version of the pattern
        String hashedPattern = GeneralUtils.hashSha256Base64(pattern);
        if (!TextUtils.isEmpty(hashedPattern)) {
            // AppLockVerifyActivity reads this key to pick its input layout; only "password"
            // selects the password field, and any other value shows the pattern grid.
            SessionManager.getInstance(this).putString("mcbw4glxcgkj*0(^", "pattern");
            SessionManager.getInstance(this).putString("iwhgj$kjr@wi0vj", hashedPattern);
            // checkEmailVerified tests this same boolean first, so once a lock is saved, later
            // visits skip the profile request.
            SessionManager.getInstance(this).putBoolean("zml!0jq@7bkq%1", true);
        }
        finish();
    }

    /**
     * Same three writes as savePattern but with the type string "password"; AppLockVerifyActivity
     * later hashes the typed text the same way and compares it to the stored value.
     */
    public void savePassword(String password) {
        // Save hashed password
        String hashedPassword = GeneralUtils.hashSha256Base64(password);
        if (!TextUtils.isEmpty(hashedPassword)) {
            SessionManager.getInstance(this).putString("mcbw4glxcgkj*0(^", "password");
            SessionManager.getInstance(this).putString("iwhgj$kjr@wi0vj", hashedPassword);
            SessionManager.getInstance(this).putBoolean("zml!0jq@7bkq%1", true);
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_simple, menu);
        this.optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, so it is blocked while the overlay is
            // visible, just like the hardware back key.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed while the overlay is visible, which keeps the user on this
        // screen until the email check finishes.
        if (!progressVisible) {
            super.onBackPressed();
        }
    }

    /**
     * Shows the overlay frame and sets the flag that onBackPressed checks.
     */
    public void showProgress(String message) {
        progressFrame.setVisibility(View.VISIBLE);
        progressVisible = true;
    }

    public void hideProgress() {
        progressFrame.setVisibility(View.GONE);
        progressVisible = false;
    }

    /**
     * Decides verification in order: the stored lock flag, then a stored email status of 2, then a
     * profile fetch. The first two paths set emailVerified and hide the overlay at once, with no
     * dialog.
     */
    private void checkEmailVerified() {
        if (SessionManager.getInstance(this).getBoolean("zml!0jq@7bkq%1")) {
            emailVerified = true;
            hideProgress();
        } else if (SessionManager.getInstance(this).getEmailStatus() == 2) {
            emailVerified = true;
            hideProgress();
        } else {
            // onPreExecute and onPostExecute run on the UI thread, around doInBackground, which
            // runs the network call.
            new AsyncTask<Void, Void, String>() {
                // Written on the background thread and read in onPostExecute; AsyncTask makes
                // values set in doInBackground visible to onPostExecute.
                ApiException apiException;
                private boolean emailPresent = false;

                @Override
                protected void onPreExecute() {
                    showProgress(getString(R.string.varifying_your_data));
                }

                @Override
                protected String doInBackground(Void... voids) {
                    String session = SessionManager.getInstance(AppLockSettingsActivity.this).getSessionToken();
                    String response = null;
                    try {
                        response = UserApi.fetchProfile(AppLockSettingsActivity.this, session);
                    } catch (ApiException e) {
                        apiException = e;
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(String response) {
                    // On an exception or an empty response, emailVerified stays false and
                    // emailPresent stays false, so the dialog appears with the "not entered"
                    // message.
                    if (apiException == null && !TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String status = json.optString("status", "");
                            // Any status other than "success" leaves both flags at their defaults.
                            if ("success".equals(status)) {
                                JSONObject jsonData = json.optJSONObject("data");
                                if (jsonData != null) {
                                    // A missing or non-boolean field reads as false.
                                    emailVerified = jsonData.optBoolean("email_confirmation_status", false);
                                    String email = jsonData.optString("email", "");
                                    emailPresent = !TextUtils.isEmpty(email);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("AppLock", "Error while checking email verified", e);
                            // A parse failure forces the unverified path.
                            emailVerified = false;
                        }

                    }
                    hideProgress();
                    // Skipped if the activity was destroyed while the request ran.
                    if (!emailVerified && !destroyed) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(AppLockSettingsActivity.this, R.style.popup_theme));
                        String message = null;

                        // The message depends on whether the profile had a non-empty email.
                        if (emailPresent) {
                            message = getString(R.string.seems_like_you_have_not_varified_your_email);
                        } else {
                            message = getString(R.string.seems_like_you_have_not_entered_your_email);
                        }
                        builder.setTitle(getString(R.string.unverified_email))
                                .setMessage(message)
                                .setIcon(R.drawable.ic_action_action_info_outline)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Because the dialog cannot be cancelled, back and outside
                                        // taps do nothing; OK is the button that closes the
                                        // activity.
                                        dialog.cancel();
                                        finish();
                                    }
                                })
                                .setCancelable(false);
                        // The Add email button appears only when the profile had no email.
                        // Pressing it dismisses the alert and shows EmailDialog while the activity
                        // stays open.
                        if (!emailPresent) {
                            builder.setNeutralButton(getString(R.string.add_email), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new EmailDialog().show(getSupportFragmentManager(),
                                            getString(R.string.email_verification_dialog));
                                }
                            });
                        }
                        AlertDialog alert = builder.create();
                        alert.show();
                        // Buttons exist only after show(), so this lookup must follow it; the null
                        // check covers a dialog without a positive button.
                        final Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (button != null) {
                            button.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        }
                    }
                }
            }.execute();
        }
    }
}
