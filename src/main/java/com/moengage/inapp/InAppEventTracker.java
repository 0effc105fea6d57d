/*
 * Records in-app message events: showing a message sends an analytics event tagged with its
 * campaign id and, unless the message is SMART, also queues a background task; dispatching queues
 * a task under the same SMART rule; auto-dismissal only sends an event. One lazily created
 * instance keeps the Context it was first built with and shares it with every caller.
 */
package com.moengage.inapp;

import android.content.Context;

import com.moe.pushlibrary.MoEHelper;
import com.moengage.core.MoELogger;
import com.moengage.core.TaskQueue;

import org.json.JSONObject;

public final class InAppEventTracker
{
    private static InAppEventTracker instance;
    private Context context;

    private InAppEventTracker(Context paramContext)
    {
        context = paramContext;
    }

    /**
     * Later calls get the first instance back and ignore their Context argument.
     */
    public static InAppEventTracker getInstance(Context paramContext)
    {
        if(instance == null)
        {
            instance = new InAppEventTracker(paramContext);
        }
        return instance;
    }


    public void trackInAppShown(InAppMessage paramInAppMessage)
    {
        JSONObject localJSONObject = new JSONObject();
        try
        {
            localJSONObject.put("gcm_campaign_id", paramInAppMessage.rules.campaignId);
            MoEHelper.getInstance(context).trackEvent("IN_APP_SHOWN", localJSONObject);
            // Smart in-apps are not reported through the task queue
            if (paramInAppMessage.rules.type != InAppMessage.InAppType.SMART)
            {
                TaskQueue.getInstance(context).addTask(new InAppShownTask(context, paramInAppMessage));
            }

        }
        catch (Exception localException)
        {
            // If building the JSON or tracking the event throws, the shown task is never queued.
            MoELogger.error("MoEDispatcher:trackInAppShown", localException);
        }
    }

    /**
     * Queues the dispatch task without sending any analytics event.
     */
    void dispatchInAppMessage(InAppMessage paramInAppMessage)
    {
        if (paramInAppMessage.rules.type != InAppMessage.InAppType.SMART)
        {
            TaskQueue.getInstance(context).addTask(new InAppDispatchTask(context, paramInAppMessage));
        }
    }

    /**
     * Takes the campaign id itself rather than a message.
     */
    public void trackInAppAutoDismissed(String paramString)
    {
        JSONObject localJSONObject = new JSONObject();
        try
        {
            localJSONObject.put("gcm_campaign_id", paramString);
            MoEHelper.getInstance(context).trackEvent("IN_APP_AUTO_DISMISS", localJSONObject);
        }
        catch (Exception localException)
        {
            MoELogger.error("MoEDispatcher:trackInAppAutoDismissed", localException);
        }
    }
}
