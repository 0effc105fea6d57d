/*
 * Handles a click for CheckDevicePSP's SIM choice dialog. When the activity's sim2Enabled flag is
 * set, it sends an SMS through the first subscription in simList, records the SIM state in
 * preferences and submits the request if the network is up. Otherwise it shows a no-SIM toast. The
 * dialog is dismissed in both cases.
 */
package com.pritafen.indussdk.activity;

import android.content.SharedPreferences;
import android.telephony.SubscriptionInfo;
import android.view.View;
import android.widget.Toast;

import com.pritafen.indussdk.utils.AppUtils;

import java.util.List;

class SimSelectClickListener implements View.OnClickListener {
    final CheckDevicePSP activity;
    final String firstValue;
    final String secondValue;
    final String thirdValue;
    final List simList;


    SimSelectClickListener(CheckDevicePSP activity, String firstValue, String secondValue, String thirdValue, List simList) {

        this.activity = activity;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.simList = simList;
    }

    @Override
    public void onClick(View v) {
        if (activity.sim2Enabled) {
            // simList must be non-empty and hold SubscriptionInfo objects. The three stored values
            // are sent with the first entry's subscription id and 0.
            activity.sendSmsViaSubscriptionFallback(firstValue, secondValue, thirdValue, ((SubscriptionInfo) simList.get(0)).getSubscriptionId(), 0);
            SharedPreferences.Editor editor = activity.getSharedPreferences("SIMSTATE", 0).edit();
            // Both keys are written to the SIMSTATE preferences file, and each is committed
            // synchronously before the request is submitted.
            editor.putString("SIMSTATE", "D1S1").commit();
            editor.putString("STATE", "S1").commit();
            if (AppUtils.isNetworkAvailable(activity)) {
                activity.submitRequest();
            } else {
                AppUtils.showNoNetworkDialog(activity, "Network is not connected. Please try again", "");
            }
            activity.simChoiceDialog.dismiss();

        }
        else {
            // Without the flag set, no SMS is sent and nothing is saved.
            activity.simChoiceDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(), "No sim" + "1" + " found", Toast.LENGTH_SHORT).show();

        }
    }
}
