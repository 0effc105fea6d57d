/*
 * Shows a modal progress dialog while a PIN or SMS verification is pending. Four PIN dots are
 * animated by a self-reposting Runnable every 500 ms. When built with autoVerify, a one-minute
 * CountDownTimer also updates a mm:ss label each second and reports code 1 to the callback when it
 * runs out. The cancel button reports code 0. dismiss also cancels the timer, and setTitle takes
 * effect only if called before the dialog is created.
 */
package in.lantalor.weltelio.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import in.weltelio.R;

import java.util.concurrent.TimeUnit;

public class PinVerificationDialog extends DialogFragment {

    private static final int[] PIN_DISPLAY_IDS = { R.id.pin_display_1, R.id.pin_display_2, R.id.pin_display_3, R.id.pin_display_4 };

    /**
     * Each run marks the dot at pinIndex as active and the other three as filled, then advances
     * pinIndex cyclically. For example, pinIndex 3 lights the fourth dot, becomes 4 and wraps to
     * 0. It reposts itself after 500 ms while stopped is false.
     */
    class PinAnimator implements Runnable {
        private View rootView;

        public PinAnimator(View rootView) {
            this.rootView = rootView;
        }

        @Override
        public void run() {
            if (rootView != null) {
                for (int i = 0; i < 4; i++) {
                    ImageView iv = (ImageView) rootView.findViewById(PIN_DISPLAY_IDS[i]);
                    if (i == pinIndex) {
                        iv.setImageResource(R.drawable.pin_entry_active);
                    } else {
                        iv.setImageResource(R.drawable.pin_entry_filled);
                    }
                }
                pinIndex++;
                if (pinIndex >= 4) {
                    pinIndex = 0;
                }
                if (!stopped && rootView != null) {
                    rootView.postDelayed(this, 500);
                }
            }
        }
    }

    public interface PinCallback {
        public void onResult(int actionCode);
    }
    private PinCallback callback;
    private int pinIndex;
    private View dialogView;

    /**
     * 60000 ms in total, ticking every 1000 ms.
     */
    private final long TIMEOUT_MS = (1000 * 60 * 1);
    private final long TICK_MS = (1000 * 1);
    ExpiryTimer expiryTimer;
    private boolean stopped = false;
    boolean autoVerify;

    TextView timerText;
    TextView smsWaitText;
    TextView autoVerifyText;

    public class ExpiryTimer extends CountDownTimer {

        public ExpiryTimer(long totalMs, long tickMs) {
            super(totalMs, tickMs);
        }

        @Override
        public void onFinish() {
            if (callback != null) {
                callback.onResult(1);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining time into whole minutes and leftover seconds: 59500 ms gives 0
            // minutes and 59 seconds, shown as "00:59".
            timerText.setText("" + String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))
            );
        }
    }

    /**
     * Used when the system recreates the dialog; autoVerify is then false.
     */
    public PinVerificationDialog() {

    }

    public PinVerificationDialog(boolean autoVerify) {
        this.autoVerify = autoVerify;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);
        timerText = (TextView) dialogView.findViewById(R.id.timer);
        smsWaitText = (TextView) dialogView.findViewById(R.id.sms_wait);
        autoVerifyText = (TextView) dialogView.findViewById(R.id.autoverify_info);

        if (autoVerify) {
            expiryTimer = new ExpiryTimer(TIMEOUT_MS, TICK_MS);
            // Appends 60 (TIMEOUT_MS / 1000) to the label's layout text until onTick replaces it.
            timerText.setText(timerText.getText() + String.valueOf(TIMEOUT_MS / 1000));
            expiryTimer.start();
        }
        else {
            timerText.setVisibility(View.GONE);
            smsWaitText.setVisibility(View.GONE);
            autoVerifyText.setVisibility(View.GONE);
        }

        // The animation starts from the first dot each time the dialog is created.
        pinIndex = 0;

        Button cancel = (Button) dialogView.findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        // The button is hidden unless the dialog is cancelable and callback is non-null.
        if (isCancelable() && callback != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onResult(0);
                }
            });
        }
        else {
            cancel.setVisibility(View.GONE);
        }

        // title is read only here, so setTitle after creation does not change the dialog already
        // built.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) dialogView.findViewById(R.id.title)).setText(title);
        }

        // post queues the first animation step on the view; later steps repost themselves.
        dialogView.post(new PinAnimator(dialogView));

        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.popup_theme))
                .create();

        // Zero spacing lets the custom view fill the dialog.
        dialog.setView(dialogView, 0, 0, 0, 0);
        return dialog;
    }

    @Override
    public void dismiss() {
        // Allowing state loss lets dismiss run after the host has saved its state. The timer is
        // cancelled so onFinish can't report a timeout after dismissal.
        super.dismissAllowingStateLoss();
        if(expiryTimer != null ) {
            expiryTimer.cancel();
        }
    }

    private String title;
    public void setTitle(String title) {
        this.title = title;
    }

}
