/*
 * Finishes the CheckDevicePSP activity it holds whenever the view it is set on is clicked.
 */
package com.pritafen.indussdk.activity;

import android.view.View;

class FinishClickListener implements View.OnClickListener{
    final CheckDevicePSP activity;


    FinishClickListener(CheckDevicePSP activity) {

        this.activity = activity;

    }
    @Override
    public void onClick(View v) {
        activity.finish();

    }
}
