/*
 * Guards entry to the app with a four-digit PIN, comparing a SHA-256 Base64 digest of the typed
 * digits with the stored hashed token. Keypad taps build up the entry, and a full entry triggers
 * the check. When the static change-PIN flag is set, a match returns RESULT_OK; otherwise a match
 * derives the session key and opens the core screen. Wrong entries raise a counter kept in the
 * session store across launches, which leads to timed lockouts and finally to logout. The
 * lockout's end time is stored too, so pausing and resuming the screen continues the same
 * countdown.
 */
package in.lantalor.weltelio.views.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.WeltelioContext;

import in.lantalor.weltelio.views.registration.RegistrationActivity;
import in.lantalor.weltelio.views.widgets.WeltelioActionBarView;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Asks for the app PIN and locks the pin pad for a while after repeated wrong entries.
 */
public class APINVerifyActivity extends FragmentActivity {

    /**
     * Dot views in entry order; dot i shows whether digit i has been typed.
     */
    private static final int[] pinDisplayIds = {
            R.id.pin_display_1, R.id.pin_display_2, R.id.pin_display_3, R.id.pin_display_4};
    /**
     * Static, so it is set from outside before this screen starts. In this mode a wrong PIN only
     * shows a message and leaves the attempt counter alone.
     */
    static boolean isChangingPin = false;
    String enteredPin;
    String storedPin;
    LockoutTimer lockoutTimer;
    TextView tryAgainText;
    /**
     * Last countdown value from the timer; onPause uses it to record when the lockout ends.
     */
    private long remainingMillis;
    private boolean locked;
    private int attempts = 0;

    public static void storeAttemptState(Context context, int attempts) {
        String[] attemptKey = generateAttemptKey(attempts);
        SessionManager.getInstance(context).putString("CNClau6whn", attemptKey[0]);
        SessionManager.getInstance(context).putString("IHxHhG42G0", attemptKey[1]);
    }

    /**
     * Stores the count as a random offset from 1 up to 101 together with the natural log of count
     * plus offset. For count 2 and offset 8, the pair is 8.0 and about 2.3026.
     */
    public static String[] generateAttemptKey(int attempts) {
        double offset = Math.random() * 100 + 1;
        double attemptKey = Math.log(attempts + offset);
        return new String[]{String.valueOf(offset), String.valueOf(attemptKey)};
    }

    /**
     * Reverses generateAttemptKey: e raised to the stored log, minus the offset, rounded. With 8.0
     * and 2.3026 this gives 10 minus 8, so 2. Throws if either string is not a number.
     */
    public static int deriveAttemptCount(String[] attemptData) {
        double offset = Double.parseDouble(attemptData[0]);
        double attemptKey = Double.parseDouble(attemptData[1]);
        return (int) Math.round((Math.pow(Math.E, attemptKey) - offset));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_pinpad);

        // Only the hash is held, so pinMatches compares digests rather than digits.
        storedPin = SessionManager.getInstance(this).getHashedToken();

        TextView pinInstruction = (TextView) findViewById(R.id.pin_instruction);
        TextView helpDialog = (TextView) findViewById(R.id.app_pin_help);
        tryAgainText = (TextView) findViewById(R.id.try_again);

        // Read before any key is pressed, so the first check already uses the stored count.
        attempts = loadAttempts();

        WeltelioActionBarView actionBar = (WeltelioActionBarView) findViewById(R.id.custom_action_bar);
        actionBar.setTitle(getString(R.string.weltelio_pin));

        if (isChangingPin) {
            pinInstruction.setText(getString(R.string.current_weltelio_pin));
        } else {
            pinInstruction.setText(getString(R.string.enter_weltelio_pin));
        }

        helpDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog helpDia = createHelpDialog();
                helpDia.show();
            }
        });


        enteredPin = "";
        View.OnClickListener pinListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While locked, every tap just clears the entry, so no digits build up and no
                // check runs.
                if (locked) {
                    enteredPin = "";
                } else {
                    if (v instanceof TextView) {
                        TextView textView = (TextView) v;
                        // The clear key empties the entry. Other text keys append their label
                        // until four characters are held.
                        if (textView.getText().equals("C")) {
                            enteredPin = "";
                        } else if (enteredPin.length() < 4) {
                            enteredPin = enteredPin + textView.getText();
                        }
                    }
                    //backspace key
                    if (v.getId() == R.id.key_bspace && enteredPin.length() > 0) {
                        // Drops the last character; an empty entry is left as is.
                        enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                    }

                    // checkPin runs before the dots are redrawn. A wrong PIN clears the entry, so
                    // the dots then all show empty.
                    if (enteredPin.length() == 4) {
                        checkPin();
                    }

                    for (int i = 0; i < 4; i++) {
                        ImageView pinDisplay = (ImageView) findViewById(pinDisplayIds[i]);
                        if (i < enteredPin.length()) {
                            pinDisplay.setImageResource(R.drawable.ic_password_active);
                        } else {
                            pinDisplay.setImageResource(R.drawable.ic_password_inactive);
                        }
                    }
                    if (enteredPin.length() < pinDisplayIds.length) {
                        ImageView pinDisplay = (ImageView) findViewById(pinDisplayIds[enteredPin.length()]);
                        pinDisplay.setImageResource(R.drawable.ic_password_inactive);
                    }
                }
            }
        };
        // Every leaf view in the pad gets the same listener, which tells keys apart by label or
        // id.
        setClickListenerRecursive(findViewById(R.id.pin_pad), pinListener);
    }

    private void checkPin() {
        if (isChangingPin) {
            if (pinMatches()) {
                setResult(RESULT_OK, new Intent());
                isChangingPin = false;
                finish();
            } else {
                enteredPin = "";
                tryAgainText.setText(getString(R.string.wrong_pin));
                tryAgainText.setVisibility(View.VISIBLE);
            }
        } else {
            // Verify Pin
            if (pinMatches()) {
                unlockApp();
            } else {
                // From seven wrong entries on, only the locked dialog is shown and counting stops.
                // loadAttempts returns 8 when no valid record exists, which also lands here.
                if (attempts >= 7) {
                    enteredPin = "";
                    AlertDialog lockedDialog = createLockedDialog();
                    lockedDialog.show();
                } else {

                    if (attempts < 3) {
                        tryAgainText.setText(getString(R.string.wrong_pin));
                        tryAgainText.setVisibility(View.VISIBLE);
                    } else {
                        // The length grows with each attempt past three, and ^ is bitwise XOR in
                        // Java. For attempts 4 this is 60000 ^ 2, or 60002 ms; for attempts 3 it
                        // is 0 ^ 2, or 2 ms.
                        startLockout((((attempts - 3) * 60 * 1000) ^ 2));
                    }

                    enteredPin = "";
                    attempts++;

                    // Stored at once, so closing the app does not reset the count.
                    storeAttemptState(this, attempts);
                }
            }
        }
    }

    /**
     * Resets the stored count to zero, then turns the correct PIN into the app's secret key. If
     * key derivation throws, the error is only printed and the core screen still opens.
     */
    private void unlockApp() {
        //reset attempts to 0
        storeAttemptState(this, 0);
        try {
            ((WeltelioContext) getApplicationContext()).setSecretKey(CryptoUtils.deriveKey(enteredPin.toCharArray()));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        openCoreActivity();
        ((WeltelioContext) getApplicationContext()).markSessionStart();
        finish();
    }

    private void openCoreActivity() {
        // Carries over the launching intent's action, data and extras, so a link or notification
        // that opened the PIN screen reaches the core screen.
        Intent intent = new Intent(APINVerifyActivity.this, CoreActivity.class);
        // and the link or notification the launcher handed on
        intent.setAction(getIntent().getAction()).setData(getIntent().getData()).putExtras(getIntent());
        // Pass on the payment details, if any
        Serializable paydetails = getIntent().getSerializableExtra("paydetails_object");
        if (paydetails != null) {
            intent.putExtra("paydetails_object", paydetails);
        }
        startActivity(intent);
    }

    private boolean pinMatches() {
        String finalKey = CryptoUtils.sha256Base64(enteredPin);
        return finalKey.equals(storedPin);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (locked) {
            // Saves the absolute end time, now plus the last tick's remaining time, and stops the
            // timer; onResume restarts from this value.
            SessionManager.getInstance(this).putString("COUNT_DOWN", String.valueOf(currentTime() + remainingMillis));
            lockoutTimer.cancel();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        restoreLockout();
    }

    /**
     * Reads the end time saved by startLockout or onPause. If it is still ahead, a new timer runs
     * for the rest, for example 45000 ms when the end is 45 seconds away. If it has passed or
     * nothing was saved, the pad unlocks.
     */
    private void restoreLockout() {

        String freezeTime = SessionManager.getInstance(this).getString("COUNT_DOWN");
        long unlockTime = 0;
        if (!TextUtils.isEmpty(freezeTime)) {
            unlockTime = Long.valueOf(freezeTime);
        }
        long currentTime = currentTime();

        if (currentTime < unlockTime) {
            startLockout(unlockTime - currentTime);
        } else {
            locked = false;
            tryAgainText.setText("");
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private long currentTime() {
        Date currentTime = new Date();
        return currentTime.getTime();
    }


    private int loadAttempts() {
        String[] attemptData = new String[2];
        attemptData[0] = SessionManager.getInstance(this).getString("CNClau6whn");
        attemptData[1] = SessionManager.getInstance(this).getString("IHxHhG42G0");
        // If either half is missing or the pair can't be read, the count is 8, above the
        // seven-attempt limit.
        if (!(attemptData[0].isEmpty() || attemptData[1].isEmpty())) {
            try {
                return deriveAttemptCount(attemptData);
            } catch (Exception e) {
                return 8;
            }
        }
        return 8;
    }

    /**
     * Only non-group views get the listener; containers are walked through but not made clickable.
     */
    private void setClickListenerRecursive(View view, View.OnClickListener listener) {
        if (view instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) view;
            for (int i = 0; i < root.getChildCount(); i++) {
                setClickListenerRecursive(root.getChildAt(i), listener);
            }
        } else {
            view.setOnClickListener(listener);
        }
    }

    public AlertDialog createHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.popup_theme));
        builder.setMessage(getString(R.string.weltelio_pin_help))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    public AlertDialog createLockedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.popup_theme));
        builder.setMessage(getString(R.string.locked_out))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Closing the locked dialog logs out and sends the user to registration.
                        goToRegistration();
                    }
                });
        return builder.create();
    }

    private void startLockout(long millis) {
        locked = true;
        lockoutTimer = new LockoutTimer(millis, 1000);
        // The end time is saved here, so leaving and coming back to the screen resumes the lockout
        // instead of freeing the pad.
        SessionManager.getInstance(this).putString("COUNT_DOWN", String.valueOf(currentTime() + millis));
        lockoutTimer.start();
    }

    public void goToRegistration() {
        new CoreActivity().logout();
        finish();
        Intent i = new Intent(APINVerifyActivity.this, RegistrationActivity.class);
        startActivity(i);
    }

    // Counts down the lockout and shows the remaining time
    public class LockoutTimer extends CountDownTimer {

        public LockoutTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // Unlocks the pad and clears the countdown text; the stored end time is now in the
            // past, so restoreLockout also treats it as unlocked.
            locked = false;
            tryAgainText.setText("");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Used for formatting digit to be in 2 digits only
            remainingMillis = millisUntilFinished;
            // Shows minutes within the hour and seconds within the minute, two digits each; 125000
            // ms shows as 02:05.
            tryAgainText.setText(getString(R.string.please_try_again_in) + String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))) + getString(R.string.minutes));
        }
    }

}
