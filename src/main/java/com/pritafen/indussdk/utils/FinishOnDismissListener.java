/*
 * Dialog button handler that always dismisses the dialog. It also finishes the given activity, but
 * only when built with finishOnDismiss true; with false the user stays on the current screen.
 */
package com.pritafen.indussdk.utils;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishOnDismissListener implements DialogInterface.OnClickListener {
    final boolean finishOnDismiss;
    final Activity activity;

    FinishOnDismissListener(final boolean finishOnDismiss, final Activity activity) {
        this.finishOnDismiss = finishOnDismiss;
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        dialogInterface.dismiss();
        if (finishOnDismiss) {
            activity.finish();
        }
    }
}
