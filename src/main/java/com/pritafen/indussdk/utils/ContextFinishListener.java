/*
 * Dialog button handler that dismisses the dialog and then finishes the context it was built with.
 * That context must be an Activity; otherwise the cast throws ClassCastException when the button
 * is clicked.
 */
package com.pritafen.indussdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

final class ContextFinishListener implements DialogInterface.OnClickListener {
    final Context context;

    ContextFinishListener(final Context context) {
        this.context = context;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        dialogInterface.dismiss();
        ((Activity) context).finish();
    }
}
