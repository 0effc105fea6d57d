/*
 * Turns a NotificationModel's type and extras into the dialog's title and sentence, then builds a
 * TransactionRecord and a matching contact from the same extras for the buttons to use. For
 * near-me notifications the contact comes straight from the extras; otherwise it is looked up in
 * the local contact store by phone. Pay opens a transaction screen for partner accounts. Reject
 * either logs the rejection or, for a new contact, opens the host activity's transaction flow.
 * Both buttons then report the choice to the server in the background when a transaction id is
 * present.
 */
package in.lantalor.weltelio.views.flow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.ContactStore;
import in.lantalor.weltelio.db.NotificationModel;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.bitmap.ContactPhotoLoader;
import in.lantalor.weltelio.views.contacts.ContactNameResolver;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.widgets.ProfileImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that shows one payment notification (request, split, reminder or new contact) and wires
 * its pay, reject and later buttons. setNotification must be called before the dialog is created;
 * it keeps the notification in the arguments, so a recreated dialog reads it again.
 */
public class RequestNotificationDialog extends DialogFragment {

    /**
     * Set from the activity in onCreateDialog and used afterwards by the click listeners and the
     * background task.
     */
    private Context context;

    //Views
    private View contentView;
    private TextView remarksView;
    private TextView titleView;
    private TextView payAmountView;
    private TextView rejectButton;
    private Button laterButton;
    private ProfileImageView profileImage;

    private NotificationModel notification;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //Initializing view
        contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_notification_request, null);
        context = getActivity();
        notification = (NotificationModel) getArguments().getSerializable("notification");
        bindViews();

        //Creating dialog object
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.popup_theme)).create();
        // Zero spacing lets the custom layout fill the dialog up to its edges.
        dialog.setView(contentView, 0, 0, 0, 0);
        return dialog;
    }

    private void bindViews() {
        remarksView = (TextView) contentView.findViewById(R.id.request_remarks);
        titleView = (TextView) contentView.findViewById(R.id.title);
        payAmountView = (TextView) contentView.findViewById(R.id.pay_amount);
        rejectButton = (TextView) contentView.findViewById(R.id.reject_request);
        laterButton = (Button) contentView.findViewById(R.id.later);
        profileImage = (ProfileImageView) contentView.findViewById(R.id.image_profile_pic);

        // Only reminder and new_contact change the title; other types keep the layout's title. A
        // new contact also relabels pay as send and reject as request.
        if(notification.getType().equals("reminder")) {
            titleView.setText(R.string.you_have_got_a_reminder);
        } else if(notification.getType().equals("new_contact")) {
            String newContact = notification.getExtra("contact_name");
            titleView.setText(newContact + getString(R.string.joined_weltelio));
            payAmountView.setText(R.string.send_one);
            rejectButton.setText(R.string.request_one);
        }

        String remarks = buildMessage(notification);
        remarksView.setText(remarks);

        setupActions();
    }

    private String buildMessage(NotificationModel model) {
        String text;
        String remark = model.getExtra("remarks");
        String name = model.getExtra("contact_name");
        // Puts a fixed currency sign in front of the raw amount extra, with no number formatting.
        String amount = "\u20b9"+model.getExtra("amount");

        if(model.getType().equals("reminder")) {
            // A remark that is empty or the literal text "null" is left out, so only a real remark
            // adds the quoted for-clause.
            if(!TextUtils.isEmpty(remark) && !"null".equals(remark))
                text = name + getString(R.string.has_reminded_you_about_pending_request) + amount + getString(R.string.for_) + "\"" + remark + "\"";
            else
                text = name + getString(R.string.has_reminded_you_about_pending_request) + amount;
        } else if(model.getType().equals("new_contact")) {
            text =  getString(R.string.you_can_now_send_money_and_split_bills_with) + name;
        } else {
            // Every type other than reminder and new_contact, such as request or split, uses the
            // requested sentence; with amount "250" and remark "dinner" it ends in the amount
            // followed by for "dinner".
            if(!TextUtils.isEmpty(remark) && !"null".equals(remark))
                text = name + getString(R.string.requested) + amount + " for \"" + remark + "\"";
            else
                text = name + getString(R.string.requested) + amount;
        }
        return text;
    }

    /**
     * Replaces any earlier arguments with a fresh bundle holding only the notification.
     */
    public void setNotification(NotificationModel notification){
        Bundle args = new Bundle();
        args.putSerializable("notification", notification);
        setArguments(args);
    }

    /**
     * Only the four listed types get button handlers; for any other type, pay, reject and later
     * keep no listeners.
     */
    public void setupActions() {
        //Confirm for type reminder, split, request and new contact
        if(notification.getType().equals("split") || notification.getType().equals("reminder")
            || notification.getType().equals("request") || notification.getType().equals("new_contact")) {
            final TransactionRecord record = new TransactionRecord();
            try {
                if (notification.getType().equals("new_contact")) {
                    List<Long> bids = new ArrayList<>();
                    bids.add(1L);       //dummy id
                    record.setBeneficiaryIds(bids);
                    record.setRecordId(1L); //dummy amount
                    record.setHolderName(getString(R.string.miscellaneous));
                } else {
                    // The amount is parsed as a float and truncated toward zero, so "250.75"
                    // becomes 250; text that is not a number lands in the catch and becomes 0.
                    record.setRecordId((long)Float.valueOf(notification.getExtra("amount")).floatValue());
                }
            } catch (NumberFormatException ex) {
                record.setRecordId(0L);
            }
            record.setFromAccount(notification.getExtra("remarks"));
            ContactModel tempContact;
            // Near-me notifications carry their own uuid and name, so no contact store lookup is
            // done for them.
            if(notification.getExtra("source").equals("near_me")) {
                tempContact = ContactModel.createContact(notification.getExtra("requester_uuid"), notification.getExtra("contact_name"));
            } else {
                // New-contact notifications carry the number in msisdn, the other types in
                // requester.
                String phone = notification.getType().equals("new_contact") ? notification.getExtra("msisdn") : notification.getExtra("requester");
                ContactStore contactStore = new ContactStore(context);
                // The store is opened just for this lookup and closed right after it.
                contactStore.open();
                tempContact = contactStore.getContactByPhone(phone);
                // A stored contact gets its display name resolved again from the phone number; a
                // miss leaves tempContact null.
                if(tempContact != null)
                    tempContact.setName(ContactNameResolver.getInstance(context).resolveName(phone, phone));
                contactStore.close();
            }
            // A new contact is also set as the only beneficiary, matching the single placeholder
            // beneficiary id set above.
            if (notification.getType().equals("new_contact")) {
                List<ContactModel> beneficiaries = new ArrayList<>();
                beneficiaries.add(tempContact);
                record.setBeneficiaries(beneficiaries);
            }
            record.setBeneficiary(tempContact);

            //Get transaction ID for updating status
            final String transId = !TextUtils.isEmpty(notification.getExtra("transaction_id")) ? notification.getExtra("transaction_id") : null;

            // With no contact found, only new_contact notifications get handlers, and those just
            // report that the person is not in contacts; the later button then has no handler
            // either.
            if(tempContact == null) {
                if (notification.getType().equals("new_contact")) {
                    payAmountView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showNotInContactsMessage();
                        }
                    });
                    rejectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showNotInContactsMessage();
                        }
                    });
                }
            }
            else {
                loadProfilePic(notification, profileImage);
                //Setting click listeners
                payAmountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only partner accounts open the payment screen, with the record and flow
                        // type 102; other accounts see the partner-only message. Either way the
                        // dialog closes and the request is marked accepted.
                        if(GeneralUtils.isPartnerAccount(context)) {
                            Intent intent = new Intent(context, TransactionActivity.class);
                            intent.putExtra("contact_object", record);
                            intent.putExtra("flow_type", 102);
                            context.startActivity(intent);
                        } else {
                            GeneralUtils.showPartnerOnlyMessage(context);
                            EventLogger.getInstance(context).logEvent("request_accepted");
                        }
                        dismiss();
                        markRequestRead(transId, "accepted");
                    }
                });

                rejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For a new contact this button means request, so it opens flow 103
                        // through whichever of the two supported activities hosts the dialog; for
                        // other types it is a plain rejection. Both paths mark the request
                        // rejected.
                        if (notification.getType().equals("new_contact")) {
                            if (getActivity() instanceof CoreActivity) {
                                ((CoreActivity) getActivity()).openTransactionFlow(record, 103);
                            } else if (getActivity() instanceof NotificationHubActivity) {
                                ((NotificationHubActivity) getActivity()).openTransactionFlow(record, 103);
                            }
                        } else {
                            EventLogger.getInstance(context).logEvent("request_reject");
                        }
                        dismiss();
                        markRequestRead(transId, "rejected");
                    }
                });

                laterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }

        }
    }

    /**
     * Uses the hub activity's own message display when hosted there, and a short toast anywhere
     * else.
     */
    private void showNotInContactsMessage() {
        if (getActivity() instanceof NotificationHubActivity) {
            ((NotificationHubActivity) getActivity()).showMessage(getString(R.string.this_person_not_in_contacts));
        } else {
            Toast.makeText(context, R.string.this_person_not_in_contacts, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadProfilePic(NotificationModel notification, final ProfileImageView imageView) {
        String name = notification.getExtra("contact_name");
        // The picture is looked up by the requester extra, with the contact name passed alongside
        // it.
        String phone = notification.getExtra("requester");
        CoreUtils.loadProfileImage(context, phone, name, new ContactPhotoLoader(context), imageView);
    }

    /**
     * Skips the call when there is no transaction id. Otherwise the server update runs on a
     * background thread with the current session token; an ApiException is only logged, so the
     * already dismissed dialog shows no error.
     */
    private void markRequestRead(final String transId, final String status) {
        if(!TextUtils.isEmpty(transId)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    final String partnerSession = SessionManager.getInstance(context).getSessionToken();
                    try {
                        UserApi.markRequestRead(context, partnerSession, transId, status);
                    } catch (ApiException ex) {
                        Log.e("WELTELIO", "Exception while marking request as read.", ex);
                    }
                    return null;
                }
            }.execute();
        }
    }
}
