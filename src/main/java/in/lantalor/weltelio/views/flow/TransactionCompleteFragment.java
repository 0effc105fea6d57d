/*
 * Shows the result screen for a finished flow, built from a TransactionRecord, an integer flow
 * type and an optional bundle passed as fragment arguments. onCreateView adjusts the host
 * activity's chrome, binds the views, wires the two buttons and then calls populateViews, which
 * fills the header, picks a colour scheme from the record's getMobileNumber status string and logs
 * an analytics event. Under SdkTransactionActivity the screen arms a 5-second timer that finishes
 * the activity, and the buttons cancel it through the shared handler and finishRunnable fields.
 * The context field lives only between onAttach and onDetach, and the delayed runnables check it
 * before touching the activity.
 */
package in.lantalor.weltelio.views.flow;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.sdk.SdkTransactionActivity;
import in.lantalor.weltelio.views.upi.UpiNotificationActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * shows screen for action complete
 */
public class TransactionCompleteFragment extends Fragment {

    /**
     * These view references are looked up once in onCreateView; the three style methods recolour
     * paymentStatusView and userNameView together, and actionButtonTwo stays hidden unless the
     * record is active.
     */
    private TextView paymentStatusView;
    private TextView paymentResponseView;
    private TextView amountView;
    private TextView userNameView;
    private TextView userMsisdnView;
    private TextView bankResponseView;
    private TextView transactionIdView;
    private TextView categoryView;
    private TextView actionButtonOne;
    private TextView actionButtonTwo;
    private LinearLayout actionsLayout;

    /**
     * Read from the "flow_model" argument; populateViews dereferences it unconditionally, so the
     * argument must be present, and its getMobileNumber value acts as the status string ("failed",
     * "pending", anything else styled as success).
     */
    private TransactionRecord flowModel;
    /**
     * Read from "flow_type" as a boxed Integer and unboxed, so the argument must exist; it chooses
     * the header text in bindHeader and the event key in trackAnalyticsEvent.
     */
    private int flowType;
    /**
     * Set in onAttach and cleared in onDetach, so the delayed runnables can tell whether the
     * fragment is still attached when they fire.
     */
    private Context context;
    /**
     * Assigned only by bindHeader, which populateViews calls before any style method, because
     * setStatusText prefixes this label to the status word.
     */
    private String flowLabel;
    /**
     * Optional; when present its extras go back with the activity result and its "amount" string
     * replaces the record's id as the displayed amount.
     */
    Bundle sdkBundle = null;


    /**
     * Created either in scheduleFinish or in the failure branch of populateViews; both assign this
     * same field and finishRunnable.
     */
    private Handler handler;
    /**
     * Holds whichever runnable was posted last, which is the one cancelFinish removes.
     */
    Runnable finishRunnable;


    public TransactionCompleteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View parent = inflater.inflate(R.layout.fragment_transaction_complete, container, false);

        // Arguments are read before any view work because populateViews needs flowModel and
        // flowType.
        if (getArguments() != null) {
            flowModel = (TransactionRecord) getArguments().getSerializable("flow_model");
            flowType = (Integer) getArguments().getSerializable("flow_type");
            sdkBundle = getArguments().getBundle("sdkBundle");

        }

        // Each host type gets its own chrome changes; only the SDK host arms the automatic finish.
        if (getActivity() instanceof TransactionActivity) {
            ((TransactionActivity) getActivity()).hideToolbar();
            ((TransactionActivity) getActivity()).hideProgress();

        } else if (getActivity() instanceof SdkTransactionActivity) {
            ((SdkTransactionActivity) getActivity()).hideProgress();
            scheduleFinish();
        } else if (getActivity() instanceof RequestActivity) {
            ((RequestActivity) getActivity()).hideProgress();
            ((RequestActivity) getActivity()).hideToolbar();
        } else if (getActivity() instanceof UpiNotificationActivity) {
            ((UpiNotificationActivity) getActivity()).hideToolbarAndTabs();
        }



        paymentStatusView = (TextView) parent.findViewById(R.id.payment_status);
        paymentResponseView = (TextView) parent.findViewById(R.id.payment_response);
        amountView = (TextView) parent.findViewById(R.id.amount_view);
        userNameView = (TextView) parent.findViewById(R.id.user_name_view);
        userMsisdnView = (TextView) parent.findViewById(R.id.user_msisdn_view);
        bankResponseView = (TextView) parent.findViewById(R.id.bank_response_view);
        transactionIdView = (TextView) parent.findViewById(R.id.transaction_id_view);
        categoryView = (TextView) parent.findViewById(R.id.category_view);
        actionButtonOne = (TextView) parent.findViewById(R.id.action_button_one);
        actionButtonTwo = (TextView) parent.findViewById(R.id.action_button_two);
        actionsLayout = (LinearLayout) parent.findViewById(R.id.actions_layout);

        // The SDK host hides the button row and relies on the timed finish instead.
        if (getActivity() instanceof SdkTransactionActivity) {
            actionsLayout.setVisibility(View.GONE);
        } else {
            actionsLayout.setVisibility(View.VISIBLE);
        }

        actionButtonOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the pending finish so the timer cannot call finish again after this
                // click has already closed the screen.
                cancelFinish();

                if (sdkBundle != null) {
                    Intent intent = new Intent();

                    intent.putExtras(sdkBundle);
                    // Result code 2 is returned in both branches; the bundle's extras are attached
                    // only when an SDK bundle was supplied.
                    getActivity().setResult(2, intent);
                } else {
                    getActivity().setResult(2);
                }


                // The stored transaction counter goes up only when the status string is exactly
                // "completed".
                if ("completed".equals(flowModel.getMobileNumber())) {
                    incrementTransactionCount();
                }
                // Sets a session flag that history screens can read to reload their data.
                SessionManager.getInstance(context).putBoolean("history_refresh", true);

                // CoreActivity hosts close through their back-press handling; any other host is
                // finished directly.
                if (getActivity() instanceof CoreActivity) {
                    getActivity().onBackPressed();
                } else {
                    getActivity().finish();
                }
            }
        });
        actionButtonTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the record to the host, whose handler acts on the action type that
                // TransactionSubmitter stored via setPayeeCode; only the SDK branch stops the
                // timer first.
                if (getActivity() instanceof TransactionActivity) {
                    ((TransactionActivity) getActivity()).handleRecordAction(flowModel);
                } else if (getActivity() instanceof SdkTransactionActivity) {
                    cancelFinish();
                    ((SdkTransactionActivity) getActivity()).handleAction(flowModel);
                }
            }
        });
        // Runs after the listeners are set, so the text and visibility it applies are final when
        // the view is returned.
        populateViews();

        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes flowModel and flowType from the arguments; sdkBundle is not re-read, and the
        // views already drawn are not rebound here.
        if (getArguments() != null) {
            flowModel = (TransactionRecord) getArguments().getSerializable("flow_model");
            flowType = (Integer) getArguments().getSerializable("flow_type");
        }
    }

    /**
     * The handler is created by scheduleFinish, which runs only under the SDK host, hence the same
     * host check here.
     */
    private void cancelFinish() {
        if (getActivity() instanceof SdkTransactionActivity) {
            handler.removeCallbacks(finishRunnable);
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, which is the main thread since
     * onCreateView calls this.
     */
    private void scheduleFinish() {
        handler = new Handler();
        finishRunnable = new Runnable() {
            @Override
            public void run() {
                // only finish while the fragment is still attached
                if (context != null && isAdded()) {
                    getActivity().finish();
                }
            }
        };
        // The activity finishes after 5000 ms unless cancelFinish removes the runnable first.
        handler.postDelayed(finishRunnable, 5000);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        this.context = null;
        super.onDetach();
    }

    /**
     * bindHeader must run first because the style methods read flowLabel. For example, flowType
     * 102 with status "pending" and no remarks gives the yellow scheme and the text "Payment
     * Pending".
     */
    private void populateViews() {
        bindHeader();

        if (null != flowModel.getCircleName()) {
            paymentResponseView.setText(flowModel.getCircleName());
        }
        // Switching on a null string throws, so the record must carry a status;
        // TransactionSubmitter always sets one.
        switch (flowModel.getMobileNumber()) {
            case "failed":
                applyFailureStyle();
                break;
            case "pending":
                applyPendingStyle();
                break;
            default:
                applySuccessStyle();
                break;
        }

        if (null != flowModel.getOperatorCode()) {
            bankResponseView.setText(flowModel.getOperatorCode());
        }
        // Label and visibility of the second button both depend on isActive, so an inactive record
        // keeps whatever the layout defines.
        if (flowModel.isActive()) actionButtonTwo.setText(flowModel.getPayeeVpa());
        if (flowModel.isActive()) actionButtonTwo.setVisibility(View.VISIBLE);
        // A dash stands in when no transaction id or category is stored.
        if (flowModel.getTxnMode() != null) {
            transactionIdView.setText(flowModel.getTxnMode());
        } else {
            transactionIdView.setText("-");
        }
        if (flowModel.getHolderName() != null) {
            categoryView.setText(flowModel.getHolderName());
        } else {
            categoryView.setText("-");
        }

        trackAnalyticsEvent();

        // TransactionSubmitter copies the set_pin_response "status" into the receipt URL field;
        // when that reads "failure" in any case, the PIN error dialog opens after 2000 ms, reusing
        // the handler and finishRunnable fields.
        if ("failure".equalsIgnoreCase(flowModel.getReceiptUrl())){
            handler = new Handler();
            finishRunnable = new Runnable() {
                @Override
                public void run() {
                    // only show the dialog while the fragment is still attached
                    if (context != null && isAdded()) {
                        showChangePinError();
                    }
                }
            };
            handler.postDelayed(finishRunnable, 2000);
        }
    }

    /**
     * The dialog is made non-cancelable and shown through the activity's support fragment manager
     * under the tag "ChangePinErrorFragment".
     */
    private void showChangePinError() {

        ChangePinErrorDialog fragment = ChangePinErrorDialog.newInstance();

        fragment.setCancelable(false);
        fragment.show(getActivity().getSupportFragmentManager(),"ChangePinErrorFragment");
    }

    /**
     * Example of the amount: an SDK bundle carrying "250" shows "₹250"; without one, a record id
     * of 42 shows "₹42". The recharge branch ignores this value and uses the payment details
     * amount.
     */
    private void bindHeader() {

        // Flow types: 102 is a payment, 103 or 104 a request, 106 a recharge; any other type
        // leaves the header views and flowLabel unset. A UPI screen's reply names the amount the bank moved.
        String amount = sdkBundle != null && sdkBundle.getString("amount") != null ? sdkBundle.getString("amount") : String.valueOf(flowModel.getRecordId());
        if (flowType == 102) {
            flowLabel = "Payment";

            userNameView.setText(GeneralUtils.toTitleCase(flowModel.getBeneficiary().getName()));
            userMsisdnView.setText(flowModel.getBeneficiary().getPhoneNumber());
            amountView.setText("\u20b9" + amount);
        } else if ((flowType == 103) | (flowType == 104)) {
            flowLabel = "Request";
            List<ContactModel> beneficiaries = flowModel.getBeneficiaries();
            amountView.setText("\u20b9" + amount);

            // With several beneficiaries the first name is shown with a count of the rest, so
            // three beneficiaries give "+2 more". get(0) in both branches needs the list to hold
            // at least one entry.
            if (beneficiaries.size() > 1) {
                userNameView.setText(GeneralUtils.toTitleCase(beneficiaries.get(0).getName()));
                userMsisdnView.setText("+" + (beneficiaries.size() - 1) + " more");
            } else {
                userNameView.setText(GeneralUtils.toTitleCase(beneficiaries.get(0).getName()));
                userMsisdnView.setText(beneficiaries.get(0).getPhoneNumber());
            }

        } else if (flowType == 106) {
            flowLabel = "Recharge";
            // The operator object's name is preferred, and the plain operator name string is used
            // when no operator object is set.
            if (flowModel.getPaymentDetails().getOperator() == null) {
                userNameView.setText(flowModel.getPaymentDetails().getOperatorName());
            } else {
                userNameView.setText(flowModel.getPaymentDetails().getOperator().getName());
            }
            userMsisdnView.setText(flowModel.getPaymentDetails().getSubscriberNumber());
            amountView.setText("\u20b9" + flowModel.getPaymentDetails().getAmount());

        }
    }

    /**
     * actionButtonTwo is restyled and made clickable only when the record is active, which matches
     * when populateViews shows it.
     */
    private void applyFailureStyle() {

        setStatusText(" Failure");
        paymentStatusView.setTextColor(getResources().getColor(R.color.weltelio_red));
        userNameView.setTextColor(getResources().getColor(R.color.weltelio_red));
        setStatusBarColor2(getResources().getColor(R.color.weltelio_red));
        actionButtonOne.setBackgroundResource(R.drawable.ic_grey_unfilled);
        if (flowModel.isActive()) {
            actionButtonTwo.setBackgroundResource(R.drawable.ic_grey_filled);
            actionButtonTwo.setClickable(true);
        }
    }

    private void applySuccessStyle() {
        playSentSound();


        // A cancelled request still uses the success colours and sound; only the status word
        // changes.
        if ("request-cancelled".equals(flowModel.getToAccount())) {
            setStatusText(" Cancelled");
        } else {
            setStatusText(" Success");
        }

        paymentStatusView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        userNameView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        setStatusBarColor2(getResources().getColor(R.color.colorPrimaryDark));
        actionButtonOne.setBackgroundResource(R.drawable.transaction_complete_selector);
        actionButtonOne.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        if (flowModel.isActive()) {
            actionButtonTwo.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            actionButtonTwo.setClickable(true);
        }
    }

    private void applyPendingStyle() {

        setStatusText(" Pending");
        paymentStatusView.setTextColor(getResources().getColor(R.color.weltelio_yellow));
        userNameView.setTextColor(getResources().getColor(R.color.weltelio_yellow));
        setStatusBarColor2(getResources().getColor(R.color.weltelio_yellow));
        actionButtonOne.setBackgroundResource(R.drawable.ic_grey_unfilled);
        if (flowModel.isActive()) {
            actionButtonTwo.setBackgroundResource(R.drawable.ic_grey_filled);
            actionButtonTwo.setClickable(true);
        }
    }

    /**
     * Remarks from the server replace the whole line; otherwise the leading space in the status
     * joins the label, for example "Request" + " Success" gives "Request Success".
     */
    private void setStatusText(String status) {
        if (flowModel.getRemarks() != null) {

            paymentStatusView.setText(flowModel.getRemarks());
        } else {
            paymentStatusView.setText(flowLabel + status);
        }
    }

    /**
     * Window.setStatusBarColor exists only from API 21, so older devices keep their status bar
     * colour.
     */
    public void setStatusBarColor2(int color) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getActivity().getWindow();

            window.setStatusBarColor(color);
        }
    }

    /**
     * Reads, increments and writes back the stored "transaction.count" value in separate calls.
     */
    private void incrementTransactionCount() {
        int value = SessionManager.getInstance(getActivity()).getInt("transaction.count");
        value++;
        SessionManager.getInstance(getActivity()).putInt("transaction.count", value);
    }

    private void playSentSound() {
        AudioManager am =
                (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // The sound plays only in normal ringer mode; silent and vibrate modes do nothing.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            case AudioManager.RINGER_MODE_NORMAL:

                MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.weltelio_sent_money);
                // The completion listener releases the player once playback ends, so each created
                // player is freed after it finishes.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        mp.release();
                    }
                });
                mp.start();
                break;
        }

    }


    /**
     * Flow types other than 102, 103 and 104, such as 106, leave the event key as an empty string.
     */
    private void trackAnalyticsEvent() {
        String transactionTypeKey = "";
        if (flowType == 102){
            transactionTypeKey = "payment_send_successfully";
        } else if ((flowType == 103) | (flowType == 104)){
            transactionTypeKey = "request_send_successfully";
        }

        try{
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("amount", flowModel.getAmount());
            jsonObject.put("category", flowModel.getHolderName());
            // The "image" flag is true when the holder phone field holds any text.
            if(TextUtils.isEmpty(flowModel.getHolderPhone())){
                jsonObject.put("image", false);
            } else{
                jsonObject.put("image", true);
            }

            if (flowType == 104){
                jsonObject.put("splitbill", true);
            } else{
                jsonObject.put("splitbill", false);
            }
            jsonObject.put("message", flowModel.getFromAccount());

            String status = flowModel.getMobileNumber();
            // The status is added only when non-empty; a null status would throw at length().
            if(status.length() > 0) jsonObject.put("status", status);

            // A JSONException from any put above skips the logging call.
            EventLogger.getInstance(getActivity()).logEventWithJson(transactionTypeKey, jsonObject);

        } catch(JSONException je){}
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restores the primary dark status bar colour so the red or yellow scheme does not persist
        // on the next screen.
        setStatusBarColor2(getResources().getColor(R.color.colorPrimaryDark));
    }
}
