/*
 * Handles the second-SIM choice in the activity's simChoiceDialog. When sim2Enabled is set, it
 * sends the SMS through the second subscription. It then records SIMSTATE "D2S2" and STATE "S1" in
 * the SIMSTATE preferences and resubmits if the network is up; otherwise it shows the no-network
 * dialog. Because STATE is "S1", the next DeviceCheckTask run uses the saved device and SIM IDs
 * and waits ten seconds. In every case the chooser is dismissed; without a second SIM, a toast is
 * shown instead.
 */
package com.pritafen.indussdk.activity;

import android.content.SharedPreferences;
import android.telephony.SubscriptionInfo;
import android.view.View;
import android.widget.Toast;

import com.pritafen.indussdk.utils.AppUtils;

import java.util.List;

class SimTwoConfirmListener implements android.view.View.OnClickListener {
   final List subscriptions;
   final String pspRef;
   final String smsContent;
   final String smsEncKey;
   final CheckDevicePSP psp;
   SimTwoConfirmListener(CheckDevicePSP psp, String pspRef, String smsContent, String smsEncKey, List subscriptions) {
      this.psp = psp;
      this.pspRef = pspRef;
      this.smsContent = smsContent;
      this.smsEncKey = smsEncKey;
      this.subscriptions = subscriptions;
   }

   public void onClick(View v) {
      if(psp.sim2Enabled) {
         // Index 1 is taken as the second subscription, so the list must hold at least two entries
         // or get throws.
         SubscriptionInfo subscription = (SubscriptionInfo)this.subscriptions.get(1);
         int subId = subscription.getSubscriptionId();
         int slotIndex = 1;
         this.psp.sendSmsViaSubscriptionFallback(this.pspRef, this.smsContent, this.smsEncKey, subId, slotIndex);
         SharedPreferences.Editor simSlots = this.psp.getSharedPreferences("SIMSTATE", 0).edit();
         // The two puts and commits go through one editor, and both keys end up stored in the
         // SIMSTATE file.
         simSlots.putString("SIMSTATE", "D2S2").commit();
         simSlots.putString("STATE", "S1").commit();
         if(AppUtils.isNetworkAvailable(this.psp)) {
            this.psp.submitRequest();
         } else {
            String notConnected = "Network is not connected. Please try again";
            String mobileNo = "";
            AppUtils.showNoNetworkDialog(this.psp, notConnected, mobileNo);
         }

         this.psp.simChoiceDialog.dismiss();
      } else {
         this.psp.simChoiceDialog.dismiss();
         Toast.makeText(this.psp.getApplicationContext(), "No sim2 found", Toast.LENGTH_SHORT).show();
      }

   }
}
