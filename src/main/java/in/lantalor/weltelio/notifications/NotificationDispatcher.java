/*
 * Turns notification intents and NotificationModel objects arriving at an AppCompatActivity into
 * the matching screen, dialog or action. dispatch accepts only fresh "intent_action_notification"
 * intents, reads the serialized model from the "notification_payload" extra and hands it to
 * routeNotification, which switches on the model's type. Request, pay and info notifications, and
 * flash cards, call markHandled, which cancels the system notification and saves status 1 through
 * NotificationStore. Info notifications build a NotificationActions action, then either run it at
 * once or present it as a flash card or an alert dialog.
 */
package in.lantalor.weltelio.notifications;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.moe.pushlibrary.models.PromotionalMessage;
import com.moengage.core.k;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.db.NotificationModel;
import in.lantalor.weltelio.db.NotificationStore;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.flashcard.FlashCardDialog;
import in.lantalor.weltelio.views.flow.NotificationHubActivity;
import in.lantalor.weltelio.views.flow.RequestNotificationDialog;
import in.lantalor.weltelio.views.logs.TransactionLogActivity;
import in.lantalor.weltelio.views.nearme.NearMeActivity;
import in.lantalor.weltelio.views.upi.UpiNotificationActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDispatcher {

    /**
     * Serves as the Context for intents, system services and the store, and as the host whose
     * fragment manager shows the dialog fragments.
     */
    private AppCompatActivity activity;

    public NotificationDispatcher(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Clearing the action afterwards means that dispatching the same Intent object again, for
     * example when the activity re-reads its launch intent, no longer matches, so the notification
     * is not shown twice.
     */
    public void dispatch(Intent intent) {

        if (isNotificationIntent(intent)) {
            Log.d("WELTELIO", "Handling notification action: " + intent.getAction());
            routeNotification((NotificationModel) intent.getSerializableExtra("notification_payload"));
            intent.setAction("");
        }


    }

    // Intents relaunched from the recents list are not handled again
    private boolean isNotificationIntent(Intent intent) {
        return ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
                && "intent_action_notification".equals(intent.getAction());
    }

    /**
     * Types not listed here do nothing. A null type would make the string switch throw
     * NullPointerException.
     */
    public void routeNotification(NotificationModel notification) {

        switch (notification.getType()) {

            case "split":
            case "request":
            case "reminder":
            case "new_contact":
                showRequestDialog(notification);
                break;

            case "pay":
                openPayTransaction(notification);
                break;

            case "info":
            case "say_thanks":
                showInfoNotification(notification);
                break;

            case "merchant_payment_req":
                openMerchantPayment(notification);
                break;

            case "recharge":
                openRechargeLog(notification);
                break;

            case "chillrpay":
                openNearMe(notification);
                break;

            case "MOENGAGE":
                showPromotional(notification);
                break;
            case "upi_collect":
                openUpiNotification(notification);
                break;

        }
    }

    /**
     * With at least one VPA account reported by BankUtils, this opens the UPI notification screen;
     * with none, it opens the notification hub. The model is not passed on and the notification is
     * not marked handled.
     */
    private void openUpiNotification(NotificationModel notification) {
        Intent intent;
        if(BankUtils.getVpaAccountCount(activity)>0){
            intent = new Intent(activity, UpiNotificationActivity.class);
        }else{
            intent = new Intent(activity, NotificationHubActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * If the data is not valid JSON, the error is only printed and the message is still handed to
     * the call below with msg_details unset.
     */
    private void showPromotional(NotificationModel notification) {
        PromotionalMessage promo = new PromotionalMessage();
        try {
            promo.msg_details = new JSONObject(notification.getData());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        k.a(activity).a(activity,promo);
    }

    /**
     * request_id is forwarded only when it is non-empty, so the log screen receives no extra
     * rather than an empty one.
     */
    private void openRechargeLog(NotificationModel model) {
        Intent logIntent = new Intent(activity, TransactionLogActivity.class);

        String requestId = model.getExtra("request_id");
        if (!TextUtils.isEmpty(requestId)) {
            logIntent.putExtra("request_id", requestId);
        }

        logIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(logIntent);

    }

    private void openNearMe(NotificationModel model) {
        Intent intent = new Intent(activity, NearMeActivity.class);
        // Both extras are put even when getExtra returns null, so the near-me screen has to treat
        // null as absent.
        String type = model.getExtra("chillrpay_type");
        String code = model.getExtra("chillrpay_code");

        intent.putExtra("chillrpay_type", type);
        intent.putExtra("chillrpay_code", code);
        activity.startActivity(intent);
    }

    /**
     * Merchant payment requests reuse the near-me screen and pass only the "code" extra.
     */
    private void openMerchantPayment(NotificationModel model) {
        Intent intent = new Intent(activity, NearMeActivity.class);
        intent.putExtra("code", model.getExtra("code"));

        activity.startActivity(intent);
    }

    /**
     * Opens the same log screen as recharge, but this path also marks the notification handled.
     */
    private void openPayTransaction(NotificationModel model) {

        Intent logIntent = new Intent(activity, TransactionLogActivity.class);
        String requestId = model.getExtra("request_id");
        if (!TextUtils.isEmpty(requestId)) {
            logIntent.putExtra("request_id", requestId);
        }

        logIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(logIntent);

        markHandled(model);

    }

    /**
     * Missing or empty action_data gives the placeholder "Ok" action. Malformed JSON returns
     * early, so nothing is shown, logged or marked handled. Example: action_data
     * {"type":"action.page.loan","no_dialog":true} opens the loans page at once with no dialog,
     * then logs the event and marks the notification handled.
     */
    private void showInfoNotification(NotificationModel model) {

        String actionData = model.getExtra("action_data");
        NotificationActions.BaseAction action = null;

        try {
            if (TextUtils.isEmpty(actionData)) {
                action = NotificationActions.createEmpty(activity);
            } else {
                action = NotificationActions.createFromData(activity, actionData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // action is non-null here: each try branch assigns it, and the catch returns.
        if (action.actionData.noDialog) {
            action.execute();
        } else {
            showAction(model, action);
        }

        // Logged whether the action ran directly or was presented.
        EventLogger.getInstance(activity).logEvent("showed_notification");
        markHandled(model);

    }

    /**
     * ui comes from the JSON "ui" key ("dialog" when absent, empty for the placeholder). Only
     * "flashcard" is treated differently; every other value shows the alert dialog.
     */
    private void showAction(NotificationModel model, NotificationActions.BaseAction action) {

        switch (action.actionData.ui) {

            case "flashcard":
                showFlashCard(model, action);
                break;
            case "dialog":
            default:
                showDialog(model, action);
                break;
        }

    }

    /**
     * Also marks the notification handled here, so a flash card's model is saved twice: once here
     * and once by showInfoNotification.
     */
    private void showFlashCard(NotificationModel model, NotificationActions.BaseAction action) {
        FlashCardDialog flashCard = new FlashCardDialog();
        flashCard.setContent(model, action);
        flashCard.show(activity.getSupportFragmentManager(), "FCF");
        markHandled(model);
    }

    /**
     * The primary button dismisses the dialog before running the action, so a screen the action
     * starts leaves no dialog behind. The secondary button gets text and a dismiss-only listener
     * only when secondary_action_name is non-empty; otherwise it keeps its layout defaults.
     */
    private void showDialog(NotificationModel model, final NotificationActions.BaseAction action) {

        View dialogView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_notification_info, null);

        TextView notificationText = (TextView) dialogView.findViewById(R.id.notification_text);
        TextView title = (TextView) dialogView.findViewById(R.id.title_text);
        ImageView profilePic = (ImageView) dialogView.findViewById(R.id.profile_pic);
        Button primaryButton = (Button) dialogView.findViewById(R.id.primary_action);
        Button secondaryButton = (Button) dialogView.findViewById(R.id.secondary_action);

        primaryButton.setText(action.actionData.actionName);
        // Linkify turns web, email, phone and map addresses in the message into clickable spans.
        // The LinkMovementMethod set below is what lets those spans respond to taps.
        SpannableString s = new SpannableString(model.getMessage(activity.getResources()));

        Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS
                | Linkify.MAP_ADDRESSES);

        profilePic.setVisibility(View.GONE);

        notificationText.setText(s);
        notificationText.setMovementMethod(LinkMovementMethod.getInstance());

        // The themed wrapper gives the dialog popup_theme without changing the activity's own
        // theme.
        ContextThemeWrapper popupContext = new ContextThemeWrapper(activity, R.style.popup_theme);
        AlertDialog.Builder builder = new AlertDialog.Builder(popupContext);

        title.setText(model.getTitle(activity.getResources()));

        builder.setView(dialogView);

        final Dialog dialog = builder.create();
        // A touch outside does not close the dialog, but back still can, since cancelable keeps
        // its default.
        dialog.setCanceledOnTouchOutside(false);

        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                action.onClick(v);
            }
        });
        if (!TextUtils.isEmpty(action.actionData.secondaryActionName)) {
            secondaryButton.setText(action.actionData.secondaryActionName);
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }


    private void showRequestDialog(NotificationModel notification) {
        RequestNotificationDialog dialog = new RequestNotificationDialog();
        dialog.setNotification(notification);
        dialog.show(activity.getSupportFragmentManager(), "RequestDialogFragment");

        markHandled(notification);

    }

    /**
     * The system notification id comes from the "notification_id_tag" extra. A missing or
     * non-numeric value makes Integer.valueOf throw, and that exception is swallowed so the store
     * update still runs. Status 1 is then saved through a store that is opened and closed just for
     * this call.
     */
    private void markHandled(NotificationModel model) {

        NotificationManager manager = (NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            manager.cancel(Integer.valueOf(model.getExtra("notification_id_tag")));
        } catch (Exception e) {

        }
        model.setStatus(1);
        NotificationStore store = new NotificationStore(activity);
        store.open();
        store.updateNotification(model);
        store.close();

    }
}
