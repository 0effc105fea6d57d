/*
 * Builds the text, colours, icons and button states for each row of a transaction log, reading
 * fields from a Transaction and writing them into a TransactionLogAdapter view holder or returning
 * strings for the caller to show. Most methods switch on the transaction's type string, and often
 * its mode or status code, then fill names through a fixed chain: stored name, then a beneficiary
 * or contact lookup, then a placeholder such as the raw VPA or "user". The literal text "null" in
 * a field is treated as missing data throughout. Names come from ContactNameResolver or from
 * beneficiary accounts reloaded from BeneficiaryAccountDb on each lookup, and bank names come from
 * BankUtils. The instance keeps only a Context, so the binding and title calls are independent and
 * can be made in any order.
 */
package in.lantalor.weltelio.views.logs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import in.weltelio.R;
import in.lantalor.weltelio.WeltelioContext;
import in.lantalor.weltelio.db.BeneficiaryAccountDb;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.bitmap.ContactPhotoLoader;
import in.lantalor.weltelio.views.contacts.ContactNameResolver;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.upi.UpiResponseMessages;

public class LogItemFormatter {
    /**
     * Supplies every localized string and the database Context for findContact; bindAccountRow is
     * the one method that reads strings from a Context argument instead.
     */
    private final Context context;
    private static Context appContext = WeltelioContext.getAppContext();

    public LogItemFormatter(final Context context) {
        this.context = context;
    }

    /**
     * Only a failed transaction (status 3) gets text here: its stored message code is mapped
     * through UpiResponseMessages. A message that is literally "null", and every other status,
     * gives an empty string, so callers can show the result without a further status check.
     */
    public String getUpiDisplay(final in.lantalor.weltelio.views.logs.Transaction transaction) {
        if (transaction.getStatus() == 3) {
            if (transaction.getMessage().equals("null")){
                return "";
            } else {
                return UpiResponseMessages.getResponseMessage(transaction.getMessage());
            }
        }

        return "";
    }

    /**
     * Both buttons are hidden first so that nothing shown by an earlier bind of the same holder
     * survives; the branches below then reveal only the buttons this transaction needs.
     */
    public void bindActionButtons(final TransactionLogAdapter.TransactionViewHolder holder,
                                  final in.lantalor.weltelio.views.logs.Transaction transaction) {
        holder.rightButtonText.setVisibility(View.GONE);
        holder.leftButtonText.setVisibility(View.GONE);

        // A null or empty action list hides the whole container. Only lists of exactly one or two
        // entries set any button, so a longer list shows the container with both buttons still
        // hidden.
        if (transaction.getActionData() != null && transaction.getActionData().size() > 0) {
            holder.actionButtonContainer.setVisibility(View.VISIBLE);
            if (transaction.getActionData().size() == 1) {
                // With one action the label decides the side. Five labels (share receipt, need
                // help, invite more friends, raise dispute, dispute status) go to the left button
                // with an icon; any other label, for example "REMIND", goes to the right button
                // with the text from getActionLabel.
                String role = transaction.getActionData().get(0).getLabel();
                String actionString = getActionLabel(role);
                switch (role) {
                    case "SHARE RECEIPT":
                    case "NEED HELP?":
                    case "INVITE MORE FRIENDS":
                    case "RAISE DISPUTE":
                    case "DISPUTE STATUS":
                        actionString = getActionLabel(role);
                        holder.leftButtonText.setText(actionString);
                        // The icon is drawn at the start edge of the left button: share receipt
                        // and invite both use ic_share_receipt, while need help and both dispute
                        // labels use ic_logs_need_help.
                        switch (role) {
                            case "SHARE RECEIPT":
                                holder.leftButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_receipt, 0, 0, 0);
                                break;
                            case "NEED HELP?":
                                holder.leftButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logs_need_help, 0, 0, 0);
                                break;
                            case "INVITE MORE FRIENDS":
                                holder.leftButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_receipt, 0, 0, 0);
                                break;
                            case "RAISE DISPUTE":
                            case "DISPUTE STATUS":
                                holder.leftButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logs_need_help, 0, 0, 0);
                                break;
                         }
                        holder.leftButtonText.setVisibility(View.VISIBLE);
                        break;
                    default:
                        holder.rightButtonText.setText(actionString);
                        holder.rightButtonText.setVisibility(View.VISIBLE);
                        break;
                }
                // "THANKED" is not one of the left-side labels, so it lands on the right button,
                // which is then disabled; every other label re-enables that button in case an
                // earlier bind left it disabled.
                if (role.equals("THANKED")){
                    holder.rightButtonText.setEnabled(false);
                } else {
                    holder.rightButtonText.setEnabled(true);
                }

            } else if (transaction.getActionData().size() == 2) {
                // With two actions the first label always goes to the left button and the second
                // to the right, whatever they are. The left icon follows the same five-label
                // mapping; a first label outside those five leaves the left button's existing
                // drawable as it was.
                String leftString = transaction.getActionData().get(0).getLabel();
                String rightString = transaction.getActionData().get(1).getLabel();
                String actionString = getActionLabel(leftString);
                holder.leftButtonText.setText(actionString);
                switch (leftString) {
                    case "SHARE RECEIPT":
                        holder.leftButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_receipt, 0, 0, 0);
                        break;
                    case "NEED HELP?":
                        holder.leftButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logs_need_help, 0, 0, 0);
                        break;
                    case "INVITE MORE FRIENDS":
                        holder.leftButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_receipt, 0, 0, 0);
                        break;
                    case "RAISE DISPUTE":
                    case "DISPUTE STATUS":
                        holder.leftButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logs_need_help, 0, 0, 0);
                        break;
                     }
                holder.leftButtonText.setVisibility(View.VISIBLE);

                actionString = getActionLabel(rightString);
                holder.rightButtonText.setText(actionString);
                holder.rightButtonText.setVisibility(View.VISIBLE);

                // Here the right button's enabled state follows the first (left) label: it is
                // disabled only when that label is "THANKED".
                if (leftString.equals("THANKED")){
                    holder.rightButtonText.setEnabled(false);
                } else {
                    holder.rightButtonText.setEnabled(true);
                }
            }
        } else {
            holder.actionButtonContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Maps an action label from the transaction to its localized button text by exact,
     * case-sensitive match; for example "RETRY" gives R.string.retry_caps. Any label not listed
     * returns an empty string, so the button shows no text.
     */
    private String getActionLabel(final String roleAppName) {
        String actionLabel = "";
        switch (roleAppName) {
            case "REMIND":
                actionLabel = context.getResources().getString(R.string.remind);
                break;
            case "SHARE RECEIPT":
                actionLabel = context.getResources().getString(R.string.share_receipt);
                break;
            case "INVITE MORE FRIENDS":
                actionLabel = context.getResources().getString(R.string.invite_more_friends);
                break;
            case "SEND MONEY":
                actionLabel = context.getResources().getString(R.string.send_money_caps);
                break;
            case "RETRY":
                actionLabel = context.getResources().getString(R.string.retry_caps);
                break;
            case "NEED HELP?":
                actionLabel = context.getResources().getString(R.string.need_help);
                break;
            case "REPEAT":
                actionLabel = context.getResources().getString(R.string.repeat);
                break;
            case "RAISE DISPUTE":
                actionLabel = context.getResources().getString(R.string.raise_dispute);
                break;
            case "DISPUTE STATUS":
                actionLabel = context.getResources().getString(R.string.dispute_status);
                break;
            case "FORGOT MPIN?":
                actionLabel = context.getResources().getString(R.string.forgot_mpin);
                break;
            case "SET MPIN?":
                actionLabel = context.getResources().getString(R.string.set_mpin_caps);
                break;
            case "CHANGE MPIN":
                actionLabel = context.getResources().getString(R.string.change_mpin);
                break;
            case "CHECK STATUS":
                actionLabel = context.getResources().getString(R.string.check_status);
                break;
            case "SAY THANKS":
                actionLabel = context.getResources().getString(R.string.say_thanks);
                break;
            case "THANKED":
                actionLabel = context.getResources().getString(R.string.thanked);
                break;

        }
        return actionLabel;
    }

    /**
     * Picks the plain bank row for non-UPI modes and the VPA bank row for UPI, then fills the
     * chosen row from the type. Received money (incoming, merchant incoming, refund, cashback)
     * shows the receiver's bank and account; every other type shows the initiator's. Returns false
     * only when both rows end up hidden.
     */
    public boolean bindAccountRow(final Context context, final in.lantalor.weltelio.views.logs.Transaction transaction, final TransactionLogAdapter.TransactionViewHolder holder) {
        boolean isVisible = true;
        if (!transaction.getMode().equals("upi")) {
            holder.vpaBankContainer.setVisibility(View.GONE);
            holder.bankContainer.setVisibility(View.VISIBLE);
        } else {
            holder.bankContainer.setVisibility(View.GONE);
            holder.vpaBankContainer.setVisibility(View.VISIBLE);
        }
        String bankName;
        // Request and split types hide both rows whatever the mode, overriding the choice made
        // above, and tell the caller the row is not visible.
        switch (transaction.getType()) {
            case "incoming_request":
            case "outgoing_request":
            case "outgoing_master_split":
                holder.vpaBankContainer.setVisibility(View.GONE);
                holder.bankContainer.setVisibility(View.GONE);
                isVisible = false;
                break;
            case "incoming_payment":
            case "merchant_incoming_payment":
            case "refund":
            case "cashback":
                // The refund label applies only to the non-UPI text below; the UPI branch always
                // uses the plain transaction_id_ prefix, even for refunds.
                String transactionId = context.getString(R.string.transaction_id_);
                if (transaction.getType().equals("refund")) {
                    transactionId = context.getString(R.string.refund_transaction_id);
                }
                if (!transaction.getMode().equals("upi")) {
                    bankName = BankUtils.getBankNameFromSymbol(context, transaction.getReceiverBank());
                    // In the non-UPI branch a bank name that is literally "null" becomes empty,
                    // and the account number is added after " - " only when present; for example
                    // bank name "B" and account "1234" show "B - 1234", and no account shows just
                    // "B".
                    if (bankName.equals("null")){
                        bankName = "";
                    }

                    if (!TextUtils.isEmpty(transaction.getReceiverAccountNumber())) {
                        holder.bankNameText.setText(bankName + " - " + transaction.getReceiverAccountNumber());
                    } else {
                        holder.bankNameText.setText(bankName);
                    }
                    holder.transactionText.setText(transactionId + transaction.getTransactionId());
                } else {
                    // The UPI branch skips the "null" clean-up and always adds " - " and the
                    // account number, even when that number is empty.
                    bankName = BankUtils.getBankNameFromSymbol(context, transaction.getReceiverBank());
                    holder.vpaBankNameText.setText(bankName + " - " + transaction.getReceiverAccountNumber());

                    // The customer reference number goes on a second line only when it is present
                    // and not "null" in any letter case; for example id "T1" with reference "R9"
                    // shows the prefix, "T1", a line break, then "CRN - R9".
                    if (!TextUtils.isEmpty(transaction.getCustRefId())
                            && !"null".equalsIgnoreCase(transaction.getCustRefId())) {
                        holder.vpaTransactionText.setText(context.getString(R.string.transaction_id_)
                                + transaction.getTransactionId() + "\nCRN - " + transaction.getCustRefId());
                    } else {
                        holder.vpaTransactionText.setText(context.getString(R.string.transaction_id_) + transaction.getTransactionId());
                    }
                }
                break;
            // Every other type, outgoing_payment for example, describes the sender's side, using
            // the same formatting rules as the branch above with initiator fields in place of
            // receiver fields.
            default:
                if (!transaction.getMode().equals("upi")) {
                    bankName = BankUtils.getBankNameFromSymbol(context, transaction.getInitiatorBank());
                    if (bankName.equals("null")){
                        bankName = "";
                    }

                    if (!TextUtils.isEmpty(transaction.getInitiatorAccountNumber())) {
                        holder.bankNameText.setText(bankName + " - " + transaction.getInitiatorAccountNumber());
                    } else {
                        holder.bankNameText.setText(bankName);
                    }
                    holder.transactionText.setText(context.getString(R.string.transaction_id_) + transaction.getTransactionId());
                } else {
                    bankName = BankUtils.getBankNameFromSymbol(context, transaction.getInitiatorBank());
                    holder.vpaBankNameText.setText(bankName + " - " + transaction.getInitiatorAccountNumber());

                    if (!TextUtils.isEmpty(transaction.getCustRefId())
                            && !"null".equalsIgnoreCase(transaction.getCustRefId())) {
                        holder.vpaTransactionText.setText(context.getString(R.string.transaction_id_)
                                + transaction.getTransactionId() + "\nCRN - " + transaction.getCustRefId());
                    } else {
                        holder.vpaTransactionText.setText(context.getString(R.string.transaction_id_) + transaction.getTransactionId());
                    }
                }
                break;
        }
        return isVisible;
    }

    /**
     * Unlike the other type switches, this one lowercases the type first. Utility rows show the
     * recharge line, change_mpin, refund and cashback hide both lines and return false, and all
     * other types show the category line with its icon.
     */
    public boolean bindCategoryRow(final TransactionLogAdapter.TransactionViewHolder holder, final in.lantalor.weltelio.views.logs.Transaction transaction) {
        boolean isVisible = true;
        switch (transaction.getType().toLowerCase()) {
            case "utility": {
                holder.rechargeContainer.setVisibility(View.VISIBLE);
                holder.categoryContainer.setVisibility(View.GONE);
                final String utilityLabel;
                // A customer id of "null" is treated as empty. Mobile-style utilities and unknown
                // utility types then fall back to the receiver; for example a prepaid row with id
                // "null" and receiver "R" shows the mobile_no string followed directly by "R".
                String customerInfo = transaction.getCustomerId();
                if (transaction.getCustomerId().equals("null")){
                    customerInfo = "";
                }
                switch (transaction.getUtilityType().toLowerCase()) {
                    case "prepaid":
                    case "postpaid":
                    case "wallet_topup_ola":
                    case "wallet_topup_bms":
                        if (TextUtils.isEmpty(customerInfo)) {
                            customerInfo = transaction.getReceiver();
                        }
                        utilityLabel = context.getString(R.string.mobile_no) + customerInfo;
                        break;
                    // DTH, gas, electricity and broadband all show the customer_id prefix, and
                    // landline and insurance use their own prefixes. The prefix is joined to the
                    // value with no separator added here, and these types keep an empty value
                    // rather than falling back to the receiver.
                    case "dth":
                        utilityLabel = context.getString(R.string.customer_id) + customerInfo;
                        break;
                    case "gas":
                    case "electricity":
                        utilityLabel = context.getString(R.string.customer_id) + customerInfo;
                        break;
                    case "broadband":
                        utilityLabel = context.getString(R.string.customer_id) + customerInfo;
                        break;
                    case "landline":
                        utilityLabel = context.getString(R.string.landline_number) + customerInfo;
                        break;
                    case "insurance":
                        utilityLabel = context.getString(R.string.policy_number) + customerInfo;
                        break;
                    default:
                        if (TextUtils.isEmpty(customerInfo)) {
                            customerInfo = transaction.getReceiver();
                        }
                        utilityLabel = context.getString(R.string.mobile_no) + customerInfo;
                        break;
                }
                holder.rechargeText.setText(utilityLabel);
                break;
            }
            case "change_mpin":
            case "refund":
            case "cashback":
                holder.rechargeContainer.setVisibility(View.GONE);
                holder.categoryContainer.setVisibility(View.GONE);
                isVisible = false;
                break;
            default:
                holder.rechargeContainer.setVisibility(View.GONE);
                holder.categoryContainer.setVisibility(View.VISIBLE);
                // A category of "null", "Others" or empty text shows the miscellaneous string. The
                // icon is chosen separately from the raw category, so those values reach the
                // default case of setCategoryIcon and get the miscellaneous icon.
                if (transaction.getCategory().equals("null")
                        || transaction.getCategory().equals("Others")
                        || TextUtils.isEmpty(transaction.getCategory())) {
                    holder.categoryText.setText(R.string.miscellaneous);
                } else {
                    holder.categoryText.setText(transaction.getCategory());
                }
                setCategoryIcon(holder.categoryIcon, transaction);
                break;
        }
        return  isVisible;
    }

    /**
     * Status codes group as 1 pending, 3 failure, and 2, 4 and 5 success; any other code,
     * including 9, returns an empty string.
     */
    public String getStatusText(final Transaction transaction) {
        String statusText = "";
        switch (transaction.getStatus()) {
            case 1:
                statusText = context.getString(R.string.pending_status);
                break;
            case 3:
                statusText = context.getString(R.string.failure_status);
                break;
            case 2:
            case 4:
            case 5:
                statusText = context.getString(R.string.sccess_status);
                break;
        }
        return statusText;
    }

    /**
     * Only status 3 and status 1 get their own colours; every other code, including the success
     * codes 2, 4 and 5 and split code 9, gets the default colour. The hex strings are parsed again
     * on each call.
     */
    public int getStatusColor(final Transaction transaction) {
        int statusColor;
        switch (transaction.getStatus()) {
            case 3:
                statusColor = Color.parseColor("#f24e4e");
                break;
            case 1:
                statusColor = Color.parseColor("#f2a938");
                break;
            default:
                statusColor = Color.parseColor("#00BB6E");
                break;
        }
        return statusColor;
    }

    /**
     * Dispatches on the same status groups as getStatusText, plus code 9, which always gives the
     * split-request title. showInDetail only affects success titles, and any unlisted status
     * returns an empty title.
     */
    public String getTitle(final Transaction transaction, final boolean showInDetail) {
        String title = "";
        switch (transaction.getStatus()) {
            case 2:
            case 4:
            case 5:
                title = getSuccessTitle(transaction, showInDetail);
                break;
            case 3:
                title = getFailureTitle(transaction);
                break;
            case 1:
                title = getPendingTitle(transaction);
                break;
            case 9:
                title = context.getString(R.string.log_outgoing_split_request);
                break;
        }

        return title;
    }

    /**
     * Builds the title for an in-progress transaction from its type; any type without a case, such
     * as a merchant payment or refund, returns an empty string.
     */
    @SuppressLint("StringFormatMatches")
    private String getPendingTitle(final Transaction transaction) {
        String title = "";
        switch (transaction.getType()) {
            case "outgoing_payment":
                // The receiver name chain: the stored receiver name unless it is the text "null",
                // otherwise the beneficiary name matched to the receiver VPA (or the VPA itself),
                // otherwise "user". The result is only the fallback that resolveContactName uses
                // when the receiver id resolves to nothing better.
                final String receiverName;
                if (!TextUtils.equals(transaction.getReceiverName(), "null")) {
                    receiverName = transaction.getReceiverName();
                } else if (!TextUtils.isEmpty(transaction.getReceiverVpa())
                        && !"null".equalsIgnoreCase(transaction.getReceiverVpa())) {
                    receiverName = lookupContactName(transaction.getReceiverVpa());
                } else {
                    receiverName = "user";
                }

                title = context.getString(R.string.log_outgoing_pay_pending,
                        resolveContactName(transaction.getReceiver(), receiverName, transaction));
                break;

            // The payer is resolved from the initiator id, with the MMID field as the fallback
            // text.
            case "incoming_payment":
                title = context.getString(R.string.log_incoming_pay_pending,
                        resolveContactName(transaction.getInitiator(), transaction.getMmid(), transaction));
                break;

            case "outgoing_request":
                // When a receiver VPA is present, the title names the beneficiary whose MMID or
                // account uuid equals that VPA, or the VPA text itself; otherwise it resolves the
                // receiver id with the stored receiver name as fallback.
                if (!TextUtils.isEmpty(transaction.getReceiverVpa()) && !"null".equalsIgnoreCase(transaction.getReceiverVpa())) {
                    String resolvedName = lookupContactName(transaction.getReceiverVpa());
                    if (TextUtils.isEmpty(resolvedName)) {
                        resolvedName = transaction.getReceiverVpa();
                    }
                    title = context.getString(R.string.log_outgoing_request_single_pending,
                            resolvedName);
                } else {
                    title = context.getString(R.string.log_outgoing_request_single_pending,
                            resolveContactName(transaction.getReceiver(), transaction.getReceiverName(), transaction));
                }
                break;

            case "incoming_request":
                // For UPI the requester's VPA is the fallback text; for other modes the MMID is.
                if (transaction.getMode().equals("upi")) {
                    title = context.getString(R.string.log_incoming_request_pending,
                            resolveContactName(transaction.getInitiator(), transaction.getInitiatorVpa(), transaction));
                } else {
                    title = context.getString(R.string.log_incoming_request_pending,
                            resolveContactName(transaction.getInitiator(), transaction.getMmid(),transaction));
                }
                break;

            case "change_mpin":
                title = context.getString(R.string.log_mpin_pending);
                break;

            // "pending" is not "success", so getUtilityTitle returns the plain, non-success
            // variant of each utility string.
            case "utility":
                title = context.getString(R.string.log_utility_pending, getUtilityTitle(transaction, "pending"));
                break;

            // Checked in order: a static_qr source uses getOtherAccountLabel, which has no pending
            // wording; then an account number matched against beneficiary bank nicknames; then the
            // receiver VPA's name or the VPA itself; and only when all are missing, the user's own
            // account built from receiver bank and masked number.
            case "pay_direct":
                if (TextUtils.equals(transaction.getSource(), "static_qr")) {
                    title = getOtherAccountLabel(transaction);
                } else if (!TextUtils.isEmpty(transaction.getAccountNumber())
                        && !"null".equalsIgnoreCase(transaction.getAccountNumber())) {
                    title = context.getString(R.string.log_other_account_pending,
                            resolveDisplayName(transaction.getAccountNumber()));
                } else if (!TextUtils.isEmpty(transaction.getReceiverVpa())
                        && !"null".equalsIgnoreCase(transaction.getReceiverVpa())) {
                    title = context.getString(R.string.log_other_account_pending,
                            !TextUtils.isEmpty(lookupContactName(transaction.getReceiverVpa()))
                                    ? lookupContactName(transaction.getReceiverVpa())
                                    : transaction.getReceiverVpa());
                } else {
                    title = context.getString(R.string.log_own_account_pending,
                            accountLabel(transaction.getReceiverBank(), transaction.getMaskedAccountNumber()));
                }
                break;
        }

        return title;
    }

    /**
     * Builds the completed-transaction title. With showInDetail the log_detail_* strings take one
     * more argument, the bank name from resolveAccountName: the initiator's bank for money sent
     * and the receiver's bank for money received.
     */
    @SuppressLint({"StringFormatInvalid", "StringFormatMatches"})
    public String getSuccessTitle(final Transaction transaction, final boolean showInDetail) {
        String title = "";
        switch (transaction.getType()) {
            case "outgoing_payment":
                // An empty tag name means a payment to one person, named through the receiver
                // chain; any other tag name uses the tag strings with the tag name and tagged user
                // instead of a contact name.
                if (transaction.getTagName().equals("")) {
                    final String receiverName;
                    if (!TextUtils.equals(transaction.getReceiverName(), "null")) {
                        receiverName = transaction.getReceiverName();
                    } else if (!TextUtils.isEmpty(transaction.getReceiverVpa())
                            && !"null".equalsIgnoreCase(transaction.getReceiverVpa())) {
                        receiverName = lookupContactName(transaction.getReceiverVpa());
                    } else {
                        receiverName = "user";
                    }

                    if(!showInDetail) {
                        title = context.getString(R.string.log_outgoing_pay,
                                resolveContactName(transaction.getReceiver(), receiverName, transaction));
                    }
                    else {
                        title = context.getString(R.string.log_detail_outgoing_pay,
                                resolveContactName(transaction.getReceiver(), receiverName, transaction),
                                resolveAccountName(transaction.getInitiatorBank()));
                    }
                } else {
                    if(!showInDetail) {
                        title = context.getString(R.string.log_outgoing_tag_pay,
                                transaction.getTagName(), transaction.getTaggedUser());
                    }
                    else {
                        title = context.getString(R.string.log_detail_outgoing_tag_pay,
                                transaction.getTagName(), transaction.getTaggedUser(),
                                resolveAccountName(transaction.getInitiatorBank()));
                    }
                }
                break;

            case "incoming_payment":
                // UPI incoming payments show the MMID field as it is, without contact resolution
                // and without a detail variant, whatever showInDetail says.
                if (transaction.getMode().equals("upi")) {
                    title = context.getString(R.string.log_incoming_pay, transaction.getMmid());
                } else {
                    if(!showInDetail) {
                        title = context.getString(R.string.log_incoming_pay,
                                resolveContactName(transaction.getInitiator(), transaction.getMmid(), transaction));
                    }
                    else {
                        title = context.getString(R.string.log_detail_incoming_pay,
                                resolveContactName(transaction.getInitiator(), transaction.getMmid(), transaction),
                                resolveAccountName(transaction.getReceiverBank()));
                    }
                }
                break;

            case "outgoing_request":
                if (!TextUtils.isEmpty(transaction.getReceiverVpa()) && !"null".equalsIgnoreCase(transaction.getReceiverVpa())) {
                    String resolvedName = lookupContactName(transaction.getReceiverVpa());
                    if (TextUtils.isEmpty(resolvedName)) {
                        resolvedName = transaction.getReceiverVpa();
                    }
                    title = context.getString(R.string.log_outgoing_request_single,
                            resolvedName);
                } else {
                    title = context.getString(R.string.log_outgoing_request_single,
                            resolveContactName(transaction.getReceiver(), transaction.getReceiverName(), transaction));
                }
                break;

            case "incoming_request":
                if (transaction.getMode().equals("upi")) {
                    title = context.getString(R.string.log_incoming_request,
                            resolveContactName(transaction.getInitiator(), transaction.getInitiatorVpa(), transaction));
                } else {
                    title = context.getString(R.string.log_incoming_request,
                            resolveContactName(transaction.getInitiator(), transaction.getMmid(), transaction));
                }
                break;

            case "change_mpin":
                title = context.getString(R.string.log_mpin_success);
                break;

            case "utility":
                // getUtilityTitle returns log_default_utility for unknown utility types; that
                // exact result switches to a format that also takes the receiver. For example type
                // "water" gives the default text, then log_default_utility_success with that text
                // and the receiver.
                if (getUtilityTitle(transaction, "success").equals(context.getString(R.string.log_default_utility))) {
                    title = context.getString(R.string.log_default_utility_success, getUtilityTitle(transaction, "success"),
                            transaction.getReceiver());
                } else {
                    title = context.getString(R.string.log_utility_success, getUtilityTitle(transaction, "success"));
                }
                break;

            // Merchant payments reuse the person-to-person strings but fill in the merchant name
            // directly, with no contact lookup.
            case "merchant_outgoing_payment":
                if(!showInDetail) {
                    title = context.getString(R.string.log_outgoing_pay,
                            transaction.getMerchantName());
                }
                else {
                    title = context.getString(R.string.log_detail_outgoing_pay,
                            transaction.getMerchantName(), resolveAccountName(transaction.getInitiatorBank()));
                }
                break;

            // Merchant receipts name the payer with the MMID field, as UPI incoming payments do.
            case "merchant_incoming_payment":
                if(!showInDetail) {
                    title = context.getString(R.string.log_incoming_pay, transaction.getMmid());
                }
                else {
                    title = context.getString(R.string.log_detail_incoming_pay, transaction.getMmid(),
                            resolveAccountName(transaction.getReceiverBank()));
                }
                break;

            case "refund":
                title = context.getString(R.string.log_refund_success);
                break;

            case "cashback":
                title = context.getString(R.string.log_cashback_success);
                break;

            // Same order of checks as the pending title. Detail variants exist only for the
            // account-number and own-account branches, so static_qr and VPA titles ignore
            // showInDetail.
            case "pay_direct":
                if (TextUtils.equals(transaction.getSource(), "static_qr")) {
                    title = getOtherAccountLabel(transaction);
                } else if (!TextUtils.isEmpty(transaction.getAccountNumber())
                        && !"null".equalsIgnoreCase(transaction.getAccountNumber())) {
                    if(!showInDetail) {
                        title = context.getString(R.string.log_other_account,
                                resolveDisplayName(transaction.getAccountNumber()));
                    }
                    else {
                        title = context.getString(R.string.log_detail_other_account,
                                resolveDisplayName(transaction.getAccountNumber()),
                                resolveAccountName(transaction.getInitiatorBank()));
                    }
                } else if (!TextUtils.isEmpty(transaction.getReceiverVpa())
                        && !"null".equalsIgnoreCase(transaction.getReceiverVpa())) {
                    title = context.getString(R.string.log_other_account,
                            !TextUtils.isEmpty(lookupContactName(transaction.getReceiverVpa()))
                                    ? lookupContactName(transaction.getReceiverVpa())
                                    : transaction.getReceiverVpa());
                } else {
                    if(!showInDetail) {
                        title = context.getString(R.string.log_own_account,
                                accountLabel(transaction.getReceiverBank(), transaction.getMaskedAccountNumber()));
                    }
                    else {
                        title = context.getString(R.string.log_detail_own_account,
                                accountLabel(transaction.getReceiverBank(), transaction.getMaskedAccountNumber()),
                                resolveAccountName(transaction.getInitiatorBank()));
                    }
                }
                break;

            case "outgoing_master_split":
                title = context.getString(R.string.log_outgoing_split_request);
                break;
        }
        return title;
    }

    /**
     * Builds the failed-transaction title. Incoming payments, incoming requests, refunds and
     * cashback have no case and return an empty string, and a tagged payment shows only the tag
     * name in the failure string.
     */
    @SuppressLint("StringFormatMatches")
    public String getFailureTitle(final Transaction transaction) {
        String title = "";
        switch (transaction.getType()) {
            case "outgoing_payment":
                if (transaction.getTagName().equals("")) {
                    final String receiverName;
                    if (!TextUtils.equals(transaction.getReceiverName(), "null")) {
                        receiverName = transaction.getReceiverName();
                    } else if (!TextUtils.isEmpty(transaction.getReceiverVpa())
                            && !"null".equalsIgnoreCase(transaction.getReceiverVpa())) {
                        receiverName = lookupContactName(transaction.getReceiverVpa());
                    } else {
                        receiverName = "user";
                    }
                    title = context.getString(R.string.log_outgoing_pay_fail,
                            resolveContactName(transaction.getReceiver(), receiverName,transaction));
                } else {
                    title = context.getString(R.string.log_outgoing_pay_fail, transaction.getTagName());
                }
                break;

            case "outgoing_request":
                if (!TextUtils.isEmpty(transaction.getReceiverVpa()) && !"null".equalsIgnoreCase(transaction.getReceiverVpa())) {
                    String resolvedName = lookupContactName(transaction.getReceiverVpa());
                    if (TextUtils.isEmpty(resolvedName)) {
                        resolvedName = transaction.getReceiverVpa();
                    }
                    title = context.getString(R.string.log_outgoing_request_fail,
                            resolvedName);
                } else {
                    title = context.getString(R.string.log_outgoing_request_fail,
                            resolveContactName(transaction.getReceiver(), transaction.getReceiverName(),transaction));
                }
                break;

            case "change_mpin":
                title = context.getString(R.string.log_mpin_fail);
                break;

            case "utility":
                title = context.getString(R.string.log_utility_fail, getUtilityTitle(transaction, "failure"));
                break;

            case "merchant_outgoing_payment":
                title = context.getString(R.string.log_outgoing_pay_fail, transaction.getMerchantName());
                break;

            // A failed merchant receipt shows the raw initiator value, whereas the success title
            // uses the MMID field.
            case "merchant_incoming_payment":
                title = context.getString(R.string.log_incoming_pay_fail, transaction.getInitiator());
                break;

            case "outgoing_master_split":
                title = context.getString(R.string.log_outgoing_split_request);
                break;

            // A static_qr failure still goes through getOtherAccountLabel, so it shows the plain
            // log_other_account wording rather than a failure string; the other branches use the
            // _fail strings in the same order as success.
            case "pay_direct":
                if (TextUtils.equals(transaction.getSource(), "static_qr")) {
                    title = getOtherAccountLabel(transaction);
                } else if (!TextUtils.isEmpty(transaction.getAccountNumber())
                        && !"null".equalsIgnoreCase(transaction.getAccountNumber())) {
                    title = context.getString(R.string.log_other_account_fail,
                            resolveDisplayName(transaction.getAccountNumber()));
                } else if (!TextUtils.isEmpty(transaction.getReceiverVpa())
                        && !"null".equalsIgnoreCase(transaction.getReceiverVpa())) {
                    title = context.getString(R.string.log_other_account_fail,
                            !TextUtils.isEmpty(lookupContactName(transaction.getReceiverVpa()))
                                    ? lookupContactName(transaction.getReceiverVpa())
                                    : transaction.getReceiverVpa());
                } else {
                    title = context.getString(R.string.log_own_account_fail,
                            accountLabel(transaction.getReceiverBank(), transaction.getMaskedAccountNumber()));
                }
                break;
        }

        return title;
    }

    /**
     * Uses the receiver name unless it is empty or "null", otherwise the account number, inside
     * log_other_account; the same wording is returned for every status.
     */
    private String getOtherAccountLabel(final Transaction transaction) {
        String label = (!TextUtils.isEmpty(transaction.getReceiverName())
                && !transaction.getReceiverName().equals("null"))
                ? transaction.getReceiverName()
                : transaction.getAccountNumber();
        return context.getString(R.string.log_other_account, label);
    }

    /**
     * Only the exact value "success" picks the success strings; any other state, such as "pending"
     * or "failure", picks the plain variant. The utility type is lowercased, so "Prepaid" and
     * "prepaid" match the same case.
     */
    @SuppressLint("StringFormatInvalid")
    public String getUtilityTitle(final Transaction transaction, final String state) {
        final String title;
        switch (transaction.getUtilityType().toLowerCase()){
            case "prepaid":
                if (state.equals("success")) {
                    title = context.getString(R.string.log_utility_prepaid_success, transaction.getOperator());
                } else {
                    title = context.getString(R.string.log_utility_prepaid, transaction.getOperator());
                }
                break;

            case "postpaid":
                if (state.equals("success")) {
                    title = context.getString(R.string.log_utility_postpaid_success, transaction.getOperator());
                } else {
                    title = context.getString(R.string.log_utility_postpaid, transaction.getOperator());
                }
                break;

            case "dth":
                if (state.equals("success")) {
                    title = context.getString(R.string.log_utility_dth_success, transaction.getOperator());
                } else {
                    title = context.getString(R.string.log_utility_dth, transaction.getOperator());
                }
                break;

            case "datacard":
                if (state.equals("success")) {
                    title = context.getString(R.string.log_utility_datacard_success, transaction.getOperator());
                } else {
                    title = context.getString(R.string.log_utility_datacard, transaction.getOperator());
                }
                break;

            case "wallet_topup_bms" :
                if (state.equals("success")) {
                    title = context.getString(R.string.log_utility_bms_success, transaction.getOperator());
                } else {
                    title = context.getString(R.string.log_utility_bms, transaction.getOperator());
                }
                break;

            case "wallet_topup_ola" :
                if (state.equals("success")) {
                    title = context.getString(R.string.log_utility_ola_success, transaction.getOperator());
                } else {
                    title = context.getString(R.string.log_utility_ola, transaction.getOperator());
                }
                break;
            // Insurance and broadband ignore the state. Broadband always uses the plain postpaid
            // string with the operator and type joined by a space.
            case "insurance" :
                title = context.getString(R.string.log_utility_insurance, transaction.getOperator());
                break;
            // Gas and electricity pass the lowercased type name in place of an operator, so a type
            // of "Gas" fills the postpaid string with "gas".
            case "electricity" :
            case "gas" :
                if (state.equals("success")) {
                    title = context.getString(R.string.log_utility_postpaid_success, transaction.getUtilityType().toLowerCase());
                } else {
                    title = context.getString(R.string.log_utility_postpaid, transaction.getUtilityType().toLowerCase());
                }
                break;

            // Landline joins operator and type with a space; for example operator "OpX" gives "OpX
            // landline" inside the postpaid string.
            case "landline" :
                if (state.equals("success")) {
                    title = context.getString(R.string.log_utility_postpaid_success,
                            transaction.getOperator() + " " +  transaction.getUtilityType().toLowerCase());
                } else {
                    title = context.getString(R.string.log_utility_postpaid,
                            transaction.getOperator() + " " + transaction.getUtilityType().toLowerCase());
                }
                break;

            case "broadband" :
                title = context.getString(R.string.log_utility_postpaid,
                        transaction.getOperator() + " " + transaction.getUtilityType().toLowerCase());
                break;

            // getSuccessTitle compares its result with this exact string to choose a different
            // format, so this fallback and that comparison must keep using the same resource.
            default:
                title = context.getString(R.string.log_default_utility);
                break;
        }
        return title;
    }

    /**
     * Types with a fixed picture (utility, tagged payments and requests, merchant, pay_direct,
     * change_mpin, refund, cashback) set a drawable and return at once. Person-to-person types
     * compute a display name and a contact id, draw an initials bitmap as the default, and ask the
     * photo loader for the contact's picture.
     */
    public void setLogIcon(final ImageView logIcon,
                           final Transaction transaction, final ContactPhotoLoader photoLoader) {
        final String name;
        final String contactId;
        switch (transaction.getType()) {
            case "utility":
                // The final locals must be definitely assigned on every path, even though each
                // inner case below returns. The utility type match here is case-sensitive, unlike
                // getUtilityTitle, so "Gas" falls to the default prepaid icon.
                name = "";
                contactId = "";
                switch (transaction.getUtilityType()) {
                    case "prepaid" :
                        logIcon.setImageResource(R.drawable.log_ic_prepaid);
                        return;
                    case "postpaid" :
                        logIcon.setImageResource(R.drawable.log_ic_postpaid);
                        return;
                    case "dth":
                        logIcon.setImageResource(R.drawable.log_ic_dth);
                        return;
                    case "datacard":
                        logIcon.setImageResource(R.drawable.log_ic_datacard);
                        return;
                    case "wallet_topup_bms" :
                    case "wallet_topup_ola" :
                        logIcon.setImageResource(R.drawable.log_ic_wallet);
                        return;
                    case "electricity":
                        logIcon.setImageResource(R.drawable.log_ic_electricity);
                     return;
                    case "gas" :
                        logIcon.setImageResource(R.drawable.log_ic_gas);
                        return;
                    case "insurance":
                        logIcon.setImageResource(R.drawable.ic_insurance_log_180);
                        return;
                    case "broadband":
                        logIcon.setImageResource(R.drawable.ic_broadband_log);
                        return;
                    default:
                        logIcon.setImageResource(R.drawable.log_ic_prepaid);
                        return;
                }
            case "incoming_payment":
            // Incoming payments and split requests take both the initials and the photo from the
            // initiator.
            case "outgoing_master_split":
                name = resolveContactName(transaction.getInitiator(), transaction.getMmid(), transaction);
                contactId = transaction.getInitiator();
                break;


            case "incoming_request":
                // UPI requests pass an empty contact id to the loader, so only the initials
                // default is supplied for them.
                if (transaction.getMode().equals("upi")) {
                    name = resolveContactName(transaction.getInitiator(), transaction.getInitiatorVpa(), transaction);
                    contactId = "";
                } else {
                    name = resolveContactName(transaction.getInitiator(), transaction.getMmid(), transaction);
                    contactId = transaction.getInitiator();
                }
                break;

            // Payments and requests share the receiver name chain used by the titles; a tagged
            // transaction shows the tag icon and loads no photo.
            case "outgoing_payment":
            case "outgoing_request":
                if (transaction.getTagName().equals("")) {
                    final String receiverName;
                    if (!TextUtils.equals(transaction.getReceiverName(), "null")) {
                        receiverName = transaction.getReceiverName();
                    } else if (!TextUtils.isEmpty(transaction.getReceiverVpa())
                            && !"null".equalsIgnoreCase(transaction.getReceiverVpa())) {
                        receiverName = lookupContactName(transaction.getReceiverVpa());
                    } else {
                        receiverName = "user";
                    }

                    name = resolveContactName(transaction.getReceiver(), receiverName, transaction);
                    contactId = transaction.getReceiver();
                } else {
                    logIcon.setImageResource(R.drawable.log_ic_tags);
                    return;
                }
                break;

            case "merchant_incoming_payment":
            case "merchant_outgoing_payment":
                logIcon.setImageResource(R.drawable.log_ic_stores);
                return;

            case "pay_direct":
                logIcon.setImageResource(R.drawable.log_ic_other_account);
                return;

            case "change_mpin":
                logIcon.setImageResource(R.drawable.ic_mpin_log);
                return;

            case "refund":
            case "cashback":
                logIcon.setImageResource(R.drawable.ic_weltelio_profile_pic);
                return;

            // Unknown types get "?" as the name, so the initials bitmap is drawn from "?" with no
            // contact id.
            default:
                name = "?";
                contactId = "";
        }
        // An empty name skips the load and leaves the ImageView's current image. The default
        // bitmap is state on the shared loader object rather than an argument of loadBitmap, so it
        // is set immediately before each load.
        if (!TextUtils.isEmpty(name)) {
            final Bitmap avatar = CoreUtils.createInitialsBitmap(name);
            photoLoader.setDefaultBitmap(avatar);
            photoLoader.loadBitmap(contactId, logIcon);
        }
    }

    /**
     * Matches the category by exact, case-sensitive text; synonyms such as "Movies" and
     * "Entertainment" share one icon, and every unlisted value, including "Others" and "null",
     * gets the miscellaneous icon.
     */
    public void setCategoryIcon(final ImageView imageView, final Transaction transaction) {
        switch (transaction.getCategory()) {
            case "Food & Beverages":
                imageView.setImageResource(R.drawable.food_nd_beverages_enabled);
                break;

            case "Movies":
            case "Entertainment":
                imageView.setImageResource(R.drawable.entertainment_enabled);
                break;

            case "Travel":
                imageView.setImageResource(R.drawable.travel_enabled);
                break;

            case "Shopping":
                imageView.setImageResource(R.drawable.shopping_enabled);
                break;

            case "Personal":
                imageView.setImageResource(R.drawable.personal_enabled);
                break;

            case "Professional Services":
            case "Services":
                imageView.setImageResource(R.drawable.serviecs_enabled);
                break;

            case "Loan":
            case "Loan / Pay back":
                imageView.setImageResource(R.drawable.loan_settle_enabled);
                break;

            case "Spirits":
                imageView.setImageResource(R.drawable.spirits_enabled);
                break;

            case "Home expenses":
            case "Home":
                imageView.setImageResource(R.drawable.rent_enabled);
                break;

            case "Gift":
                imageView.setImageResource(R.drawable.gift_enabled);
                break;

            case "Miscellaneous":
            default:
                imageView.setImageResource(R.drawable.miscellaneous_enabled);
                break;
        }
    }

    /**
     * Sets the direction badge from the type. Refund, cashback, change_mpin and any unlisted type
     * set nothing, so the ImageView keeps whatever image it already had.
     */
    public void setMiniIcon(ImageView miniIcon, Transaction transaction, ContactPhotoLoader photoLoader) {
        switch (transaction.getType()) {
            case "outgoing_payment":
            case "merchant_outgoing_payment":
            case "pay_direct":
                miniIcon.setImageResource(R.drawable.sent_mini_icon);
                break;
            case "incoming_payment":
            case "merchant_incoming_payment":
                miniIcon.setImageResource(R.drawable.received_mini_icon);
                break;
            case "outgoing_request":
                miniIcon.setImageResource(R.drawable.collect2_mini_icon);
                break;
            case "incoming_request":
                miniIcon.setImageResource(R.drawable.collect_mini_icon);
                break;
            case "utility":
                miniIcon.setImageResource(R.drawable.recharge_mini_icon);
                break;
            case "refund":
            case "cashback":
            case "change_mpin":
            break;
        }
    }

    /**
     * Delegates to the shared ContactNameResolver for this Context, which resolves the identifier
     * and uses the fallback text when it finds no name.
     */
    public String resolveContactName(final String identifier, final String fallback, Transaction transaction) {
        return ContactNameResolver.getInstance(context).resolveName(identifier, fallback);
    }

    /**
     * Treats the account value as a beneficiary bank nickname; when no beneficiary's ownBankName
     * equals it, the account text itself is returned.
     */
    public String resolveDisplayName(final String account) {
        final String beneficiary = lookupName(account, true);
        if (!TextUtils.isEmpty(beneficiary)) {
            return beneficiary;
        }
        return account;
    }

    /**
     * Matches the VPA against each beneficiary's MMID or own account uuid; with no match the VPA
     * itself comes back, so the result is empty only when the input is empty.
     */
    public String lookupContactName(final String vpa) {
        final String resolved = lookupName(vpa, false);
        return !TextUtils.isEmpty(resolved) ? resolved : vpa;
    }

    /**
     * Reloads all beneficiary accounts from the database on every call and returns the first match
     * in list order, or null when the identifier is null or empty, in which case the database is
     * not opened. With isNickname true the identifier is compared with ownBankName; otherwise it
     * is compared with the MMID or the own account uuid. Titles that call lookupContactName twice
     * therefore load the list twice.
     */
    public ContactModel findContact(String identifier, boolean isNickname) {
        if (!TextUtils.isEmpty(identifier)) {
            final BeneficiaryAccountDb beneficiaryAccountDb = new BeneficiaryAccountDb(context);
            final List<ContactModel> models = beneficiaryAccountDb.loadAccounts(true);
            for (ContactModel model : models) {
                if (isNickname) {
                    if (TextUtils.equals(model.getOwnBankName(), identifier)) {
                        return model;
                    }
                } else {
                    if (TextUtils.equals(model.getMmid(), identifier) || TextUtils.equals(model.getOwnAccountUuid(), identifier)) {
                        return model;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns an empty string rather than null when no beneficiary matches, which lets the callers
     * use TextUtils.isEmpty as their only check.
     */
    private String lookupName(final String identifier, final boolean isNickname) {
        ContactModel contact = findContact(identifier, isNickname);
        return (contact != null) ? contact.getName() : "";
    }

    public void setAmount(Transaction transaction, TextView itemAmount) {
        if (!TextUtils.isEmpty(transaction.getAmount()) && !"null".equals(transaction.getAmount())) {
            itemAmount.setVisibility(View.VISIBLE);
            itemAmount.setText(String.format("\u20B9 %s", transaction.getAmount()));
        } else {
            itemAmount.setVisibility(View.GONE);
        }
    }

    /**
     * A symbol lookup that returns its own input counts as not found, so the full-name lookup is
     * tried next; if that returns the text "Connect Your Bank", the raw value is used. For example
     * an input that neither lookup knows comes back unchanged.
     */
    private String resolveAccountName(final String bankRaw) {
        String accountName = BankUtils.getBankNameFromSymbol(context, bankRaw);
        if (TextUtils.equals(accountName, bankRaw)) {
            accountName = BankUtils.getBankFullName(bankRaw);
            if (TextUtils.equals("Connect Your Bank", accountName)) {
                accountName = bankRaw;
            }
        }

        return accountName;
    }

    /**
     * A bank of "null" gives "account (" plus the masked number passed through maskWithLastThree
     * and ")". Any other bank gives its resolved name followed by " account ", trailing space
     * included; if neither BankUtils lookup knows the bank, the raw value is used with the same
     * suffix.
     */
    private String accountLabel(String bankRaw, String maskedNumber){
        final String label;

        if (TextUtils.equals(bankRaw, "null")) {
            label = "account (" + BankUtils.maskWithLastThree(maskedNumber) + ")";
        } else {
            String accountName = BankUtils.getBankNameFromSymbol(context, bankRaw);
            if (TextUtils.equals(accountName, bankRaw)) {
                accountName = BankUtils.getBankFullName(bankRaw);
                if (TextUtils.equals("Connect Your Bank", accountName)) {
                    return bankRaw + " account ";
                }
            }
            label = accountName + " account ";
        }

        return label;
    }

}
