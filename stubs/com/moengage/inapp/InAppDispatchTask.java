/* Stands in for MoEngage's in-app "dispatched" report task: the message the task queue holds. */
package com.moengage.inapp;

import android.content.Context;

public class InAppDispatchTask {
    public final InAppMessage message;

    public InAppDispatchTask(Context context, InAppMessage message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "IN_APP_DISPATCH " + message.rules.campaignId;
    }
}
