/*
 * Turns the JSON action description carried by a notification into a BaseAction that can run
 * directly or act as a view or dialog button listener. parseActionData fills an ActionData from
 * the JSON and supplies defaults for absent keys. createFromData then picks a concrete subclass
 * from the type string. Three subclasses start an activity and then log a
 * "performed_notification_action" event with the raw JSON, DialAction opens the dialer without
 * logging, and ReferralUpdatedAction only shows a toast. Unknown types, and createEmpty, give
 * actions whose execute does nothing.
 */
package in.lantalor.weltelio.notifications;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActions {

    /**
     * Builds the placeholder used when a notification carries no action data: an "Ok" button, no
     * secondary button, an empty payload and a no-op execute. url, picture and webViewUrl stay
     * null, noDialog stays false and ui keeps its empty default, so the dispatcher shows this in
     * its alert dialog.
     */
    public static BaseAction createEmpty(Context context) {

        ActionData actionData = new ActionData();
        actionData.type = "none";
        actionData.actionName = "Ok";
        actionData.id = "0";

        // An empty secondary name makes the dispatcher leave the secondary button unconfigured.
        actionData.secondaryActionName = "";

        JSONObject object = new JSONObject();
        actionData.payload = object;

        BaseAction action = new BaseAction(context, actionData) {

            @Override
            public void execute() {

            }
        };

        return action;
    }

    /**
     * Parses with parseActionData, so a string that is not a JSON object throws JSONException.
     * Each "action.page.*" type except referral becomes an ActivityAction that opens CoreActivity
     * with the listed intent action string. Any unknown type, including the "default" substituted
     * for a missing type key, falls to a no-op action.
     */
    public static BaseAction createFromData(Context context, String data) throws JSONException {

        ActionData actionData = parseActionData(data);
        BaseAction action;

        // type cannot be null here, because parseActionData always supplies a fallback.
        switch (actionData.type) {

            case "action.store.update":
                action = new StoreUpdateAction(context, actionData);
                break;

            case "action.web.internal":
                action = new ActivityAction(context, actionData, "intent_action_show_webview");
                break;

            case "action.page.invite":
                action = new ActivityAction(context, actionData, "intent_action_show_invite");
                break;

            case "action.web.external":
                action = new ViewUrlAction(context, actionData);
                break;

            case "action.page.pay":
                action = new ActivityAction(context, actionData, "intent_action_show_payflow");
                break;

            case "action.page.request":
                action = new ActivityAction(context, actionData, "intent_action_show_reqflow");
                break;

            case "action.page.utilities":
                action = new ActivityAction(context, actionData, "intent_action_show_utility");
                break;

            case "action.phone.dialer":
                action = new DialAction(context, actionData);
                break;

            case "action.page.other":
                action = new ActivityAction(context, actionData, "intent_action_other_account");
                break;

            case "action.page.prepaid":
                action = new ActivityAction(context, actionData, "intent_action_utilities_prepaid");
                break;

            case "action.page.datacard":
                action = new ActivityAction(context, actionData, "intent_action_utilities_datacard");
                break;

            case "action.page.dth":
                action = new ActivityAction(context, actionData, "intent_action_utilities_dth");
                break;

            case "action.page.nearme.home":
                action = new ActivityAction(context, actionData, "intent_action_nearme_home");
                break;

            case "action.page.nearme.pay":
                action = new ActivityAction(context, actionData, "intent_action_nearme_pay");
                break;


            case "action.page.tagname":
                action = new ActivityAction(context, actionData, "intent_action_show_tagname");
                break;

            case "action.page.manage_accounts":
                action = new ActivityAction(context, actionData, "intent_action_show_manage_accounts");
                break;

            case "action.page.add_accounts":
                action = new ActivityAction(context, actionData, "intent_action_show_add_accounts");
                break;

            case "action.page.upi.update_account":
                action = new ActivityAction(context, actionData, "intent_action_update_account");
                break;

            case "action.page.upi.set_mpin":
                action = new ActivityAction(context, actionData, "intent_action_upi_set_mpin");
                break;

            case "action.page.upi.forgot_mpin":
                action = new ActivityAction(context, actionData, "intent_action_upi_forgot_mpin");
                break;

            case "action.page.upi.registration":
                action = new ActivityAction(context, actionData, "intent_action_upi_registration");
                break;

            case "action.page.loan":
                action = new ActivityAction(context, actionData, "intent_action_show_loans");
                break;

            case "action.page.upi_inbox":
                action = new ActivityAction(context, actionData, "intent_action_upi_inbox");
                break;

            // The session flag "ref.updated" is read when the action is created, not when it runs.
            // Once the flag is true, the action only shows a toast instead of opening the referral
            // page.
            case "action.page.referral":
                SessionManager manager = SessionManager.getInstance(context);
                if (manager.getBoolean("ref.updated")) {
                    action = new ReferralUpdatedAction(context, actionData);
                } else {
                    action = new ActivityAction(context, actionData, "intent_action_show_referral");
                }
                break;

            // Unrecognised types still yield a usable action, so callers can show the dialog, but
            // its button does nothing.
            default:
                action = new BaseAction(context, actionData) {

                    @Override
                    public void execute() {

                    }
                };
                break;
        }

        return action;
    }

    /**
     * Every key is read with an opt method, so a missing key gets its default instead of throwing.
     * Example: {"type":"action.page.loan"} yields actionName "Ok", url "", id "none", ui "dialog",
     * noDialog false and an empty secondaryActionName.
     */
    public static ActionData parseActionData(String data) throws JSONException {

        ActionData actionData = new ActionData();
        JSONObject json = new JSONObject(data);
        actionData.type = json.optString("type", "default");
        actionData.actionName = json.optString("action_name", "Ok");
        actionData.url = json.optString("url", "");
        actionData.id = json.optString("id", "none");
        actionData.noDialog = json.optBoolean("no_dialog", false);
        // The whole parsed object is kept so the actions can pass it unchanged to the event log.
        actionData.payload = json;
        actionData.ui = json.optString("ui", "dialog");
        actionData.picture = json.optString("picture", "");
        actionData.webViewUrl = json.optString("web_view_url", "");
        actionData.secondaryActionName = json.optString("secondary_action_name", "");

        return actionData;
    }

    /**
     * Holds the Context and data for one action, and lets the same object act as a click listener
     * for views and for dialog buttons. Both onClick overloads just call execute and ignore which
     * view or button fired.
     */
    public static abstract class BaseAction implements DialogInterface.OnClickListener,
            View.OnClickListener {

        Context context;
        public ActionData actionData;

        public BaseAction(Context ctx, ActionData data) {
            context = ctx;
            actionData = data;
        }

        public abstract void execute();

        @Override
        public void onClick(View v) {
            execute();

        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            execute();
        }
    }

    public static class ActionData {

        public String type;
        public String actionName;
        public String picture;

        String url;
        String id;
        /**
         * Starts as an empty string so createEmpty's data, which never sets it, still switches
         * cleanly in the dispatcher and falls to the dialog branch.
         */
        String ui = "";
        /**
         * When true, the dispatcher runs the action at once instead of presenting it.
         */
        boolean noDialog;
        JSONObject payload;
        String webViewUrl;
        public String secondaryActionName;

    }

    static class StoreUpdateAction extends BaseAction {

        public StoreUpdateAction(Context ctx, ActionData data) {
            super(ctx, data);
        }

        @Override
        public void execute() {

            // The app's own package name is the store id, so this opens this app's listing. If no
            // app handles the market: scheme, the ActivityNotFoundException leads to the Google
            // Play web page with the same id.
            String urlStr = context.getPackageName();
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + urlStr)));
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + urlStr)));
            }

            // Logged after either store path.
            EventLogger.getInstance(context).logEventWithJson("performed_notification_action",
                    actionData.payload);

        }

    }

    /**
     * Opens CoreActivity with the intent action fixed by createFromData, and passes the JSON url
     * as the "url" extra (empty when the key is absent).
     */
    static class ActivityAction extends BaseAction {

        String intentAction;

        public ActivityAction(Context context, ActionData data, String action) {

            super(context, data);
            intentAction = action;
        }

        @Override
        public void execute() {

            Intent intent = new Intent(context, CoreActivity.class);
            intent.setAction(intentAction);
            intent.putExtra("url", actionData.url);
            // SINGLE_TOP reuses a CoreActivity that is already on top instead of stacking another
            // one. NEW_TASK allows the start from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            EventLogger.getInstance(context).logEventWithJson("performed_notification_action",
                    actionData.payload);

        }
    }

    static class ViewUrlAction extends BaseAction {

        public ViewUrlAction(Context context, ActionData data) {

            super(context, data);
        }

        @Override
        public void execute() {

            // The url is used as given from the JSON. Whichever app handles ACTION_VIEW for it
            // opens it, and no FLAG_ACTIVITY_NEW_TASK is set, so the context is expected to be an
            // Activity.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(actionData.url));
            context.startActivity(intent);
            EventLogger.getInstance(context).logEventWithJson("performed_notification_action",
                    actionData.payload);

        }
    }

    static class DialAction extends BaseAction {

        public DialAction(Context context, ActionData data) {

            super(context, data);
        }

        @Override
        public void execute() {

            // ACTION_DIAL only prefills the dialer and places no call, so no call permission is
            // involved. The url is expected as a tel: URI.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(actionData.url));
            context.startActivity(intent);

        }
    }

    static class ReferralUpdatedAction extends BaseAction {

        public ReferralUpdatedAction(Context context, ActionData data) {

            super(context, data);
        }

        @Override
        public void execute() {

            // Shown instead of the referral page when the session flag was already set. No event
            // is logged on this path.
            Toast.makeText(context, "You have already updated your referral.", Toast.LENGTH_SHORT).show();

        }
    }


}
