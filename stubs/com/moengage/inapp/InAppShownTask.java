/* Stands in for MoEngage's in-app "shown" report task: the message the task queue holds. */
package com.moengage.inapp;

import android.content.Context;

public class InAppShownTask {
    public final InAppMessage message;

    public InAppShownTask(Context context, InAppMessage message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "IN_APP_SHOWN " + message.rules.campaignId;
    }
}
