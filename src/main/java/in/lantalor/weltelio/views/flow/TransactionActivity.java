/*
 * Runs a payment or request from its entry screen to the receipt, with every screen placed in the
 * one container view. handleFlowType picks the first screen from the "flow_type" extra.
 * routeRecord then sends a record either down the UPI path or to PIN entry. The UPI path is
 * startUpiPayment, then handleUpiResponse, then UpiPaymentHelper. PIN entry leads to
 * startBankPayment, whose callback shows TransactionCompleteFragment. Results from other
 * activities come back through onActivityResult and end in submitBankTransaction and showReceipt.
 * State shared across calls: flowState (0 entry, 1 PIN, 2 sent or receipt) steers onBackPressed;
 * flowRecord and upiData must be filled by handleUpiResponse first; originalRecord comes from
 * startBankPayment and feeds the MPIN paths.
 */
package in.lantalor.weltelio.views.flow;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.PaymentRequestBuilder;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.ContactStore;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.FullscreenImageFragment;
import in.lantalor.weltelio.views.ProgressFragment;
import in.lantalor.weltelio.views.WebViewFragment;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.navigation.link.DeepLinkRouter;
import in.lantalor.weltelio.views.core.BaseActivity;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.core.fragments.MpinChangeFragment;
import in.lantalor.weltelio.views.core.fragments.MpinMigrationFragment;
import in.lantalor.weltelio.views.core.fragments.MpinMigrationFragment.MpinMigrationListener;
import in.lantalor.weltelio.views.flow.MigrationFragment.MigrationListener;
import in.lantalor.weltelio.views.upi.UpiPaymentData;
import in.lantalor.weltelio.views.upi.UpiPaymentHelper;
import in.lantalor.weltelio.views.upi.UpiLauncher;
import in.lantalor.weltelio.views.upi.UpiResponseMessages;
import in.lantalor.weltelio.views.upi.UpiTransactionManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Governs the transaction flow from PIN entry to the receipt.
 * Stores the response and shows the receipt.
 * All actions from cards on the complete receipt are handled here.
 */
public class TransactionActivity extends BaseActivity implements MpinMigrationListener, MigrationListener {

    private Toolbar toolbar;
    private FrameLayout overlayProgressFrame;

    private ImageView profileImage;
    private TextView actionDescription;
    private TextView actionName;
    private TextView actionSubName;

    private TextView amountText;
    private ImageView attachmentIcon;

    /**
     * Last fragment passed to showFragment, or the marker set in onBackPressed; onBackPressed
     * chooses its branch by this fragment's type. routeRecord's PIN screen and the receipts do not
     * update it.
     */
    private Fragment currentFragment;
    /**
     * While true, onBackPressed returns at once. It is set by showProgress, and also by
     * showPaymentDetails and startMpinMigration without any overlay being shown.
     */
    private boolean progressShowing = false;
    /**
     * 0 on an entry screen, 1 once routeRecord shows PIN entry, 2 once startBankPayment or
     * showReceipt runs; at 2, back finishes the activity with result code 2.
     */
    private int flowState = 0;
    /**
     * When true, routeRecord's PIN screen replaces the container without a back stack entry, so
     * back does not return to the screen it replaced.
     */
    private boolean skipBackStack = false;

    /**
     * The session's primary account, read once in onCreate. It sets the account on scanned store
     * records, gates static QR payment, and picks the forgot-MPIN page.
     */
    private BankAccount account;

    public View supportToolbarLayout;
    /**
     * Record of the UPI payment under way, set in handleUpiResponse. The bank result handlers, the
     * failure and error bundles, savePaymentDetails and showReceipt all read it.
     */
    private TransactionRecord flowRecord;
    /**
     * Copy taken by startBankPayment. showPaymentDetails, onAlreadyMpin, onContinueToPay and
     * startMpinSetup all start from it, so each needs startBankPayment to have run first.
     */
    private TransactionRecord originalRecord;
    /**
     * Payee and reference details filled by handleUpiResponse and sent with the UPI payment and
     * with the saved result bundles.
     */
    private UpiPaymentData upiData = new UpiPaymentData();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transaction);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        supportToolbarLayout = findViewById(R.id.support_toolbar_layout);
        overlayProgressFrame = (FrameLayout) findViewById(R.id.overlay_progress_frame);

        profileImage = (ImageView) findViewById(R.id.profile_image);
        actionDescription = (TextView) findViewById(R.id.text_action_description);
        actionName = (TextView) findViewById(R.id.text_action_name);
        actionSubName = (TextView) findViewById(R.id.text_action_sub_name);

        amountText = (TextView) findViewById(R.id.text_amount);
        attachmentIcon = (ImageView) findViewById(R.id.attachment_icon);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Read before handleFlowType, which can use it straight away on the scan and static QR
        // paths.
        account = SessionManager.getInstance(this).getPrimaryAccount();

        // Runs last, after the views and action bar are bound, because the flow paths set the
        // title and write to the header views.
        handleFlowType();
    }

    /**
     * Passing true hides the support toolbar layout and false shows it; startMpinMigration passes
     * true alongside hideToolbar.
     */
    public void setSupportToolbarVisible(boolean visible){
        if(visible){
            supportToolbarLayout.setVisibility(View.GONE);
        }else{
            supportToolbarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the first screen from the "flow_type" extra, which defaults to 0. 102 is pay, 103 and
     * 104 are request, 106 routes the record straight to payment, 107 lists the beneficiaries to
     * pay and 801 scans a shop's QR code. Any other value shows no fragment.
     */
    private void handleFlowType() {
        // With no extra the value is 0, no case matches, and the container stays empty.
        int flowType = getIntent().getIntExtra("flow_type", 0);

        switch (flowType) {
            case 102:
                flowState = 0;
                getSupportActionBar().setTitle(R.string.pay_title);
                // A record whose transaction id is "QR-CODE" already carries payee and amount, so
                // the entry screen is skipped and the record is routed at once.
                TransactionRecord accountRecord = (TransactionRecord) getIntent().getExtras().getSerializable("contact_object");
                if (accountRecord != null && TextUtils.equals("QR-CODE", accountRecord.getTransactionId())) {
                    skipBackStack = true;
                    // Empty status message, unlike the "fss" and "hdfc" values the MPIN paths set
                    // before routing.
                    accountRecord.setStatusMessage("");
                    routeRecord(accountRecord);
                }else{
                    Bundle bundle = getIntent().getExtras();
                    showFragment(new PaymentDetailEntryFragment(), bundle, false);
                    EventLogger.getInstance(this).logEvent("pay_enter_details");
                }
                break;
            case 103:
            case 104:
                // The request screens need RequestActivity as their host.
                if (!(this instanceof RequestActivity)) {
                    // The copied intent keeps every extra, so RequestActivity sees the same flow
                    // type and runs this switch again as the host.
                    startActivity(new Intent(getIntent()).setClass(this, RequestActivity.class));
                    finish();
                    // The break stops this instance, which is finishing, from showing a fragment.
                    break;
                }
                flowState = 0;
                getSupportActionBar().setTitle(R.string.request_title);
                showFragment(new RequestEntryFragment(), getIntent().getExtras(), false);
                EventLogger.getInstance(this).logEvent("request_enter_details");
                break;
            case 106:
                getSupportActionBar().setTitle(R.string.pay_title);
                // Unlike 102, the record is routed without a QR-CODE check and with the back stack
                // skipped.
                accountRecord = (TransactionRecord) getIntent().getExtras().getSerializable("contact_object");
                skipBackStack = true;
                if(accountRecord != null)
                    accountRecord.setStatusMessage("");
                routeRecord(accountRecord);
                break;
            case 107:
                // Beneficiaries: the synced contacts; the one chosen is paid from the pay entry.
                getSupportActionBar().setTitle(R.string.pay_title);
                // The list is added as a plain view in the container rather than as a fragment; a
                // click hides it so the pay entry fragment added to the same container is visible.
                final RecyclerView contactList = new RecyclerView(this);
                contactList.setLayoutManager(new LinearLayoutManager(this));
                ContactStore contactStore = new ContactStore(this);
                // Contacts are read once while the store is open, so contacts added later are not
                // listed until the flow restarts.
                contactStore.open();
                ContactsAdapter contactsAdapter = new ContactsAdapter(this, contactStore.getAllContacts());
                contactStore.close();
                contactsAdapter.setItemClickListener(new ContactsAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View v, ContactModel contact) {
                        TransactionRecord record = new TransactionRecord();
                        record.setBeneficiary(contact);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("contact_object", record);
                        contactList.setVisibility(View.GONE);
                        showFragment(new PaymentDetailEntryFragment(), bundle, false);
                    }
                });
                contactList.setAdapter(contactsAdapter);
                ((FrameLayout) findViewById(R.id.container)).addView(contactList);
                break;
            case 801:
                // Scan and pay: the scanner hands the shop's QR text back to onActivityResult.
                getSupportActionBar().setTitle(R.string.pay_title);
                // The scan result comes back to onActivityResult under
                // IntentIntegrator.REQUEST_CODE.
                new IntentIntegrator(this).initiateScan();
                break;
        }
    }

    /**
     * Looks up the store payment a scanned QR names (a UPI QR's by its tr) and routes it as a QR-CODE record.
     * A UPI QR that names none (no tr, or one the server doesn't know) is a shop's static QR: payStaticQr.
     */
    private void lookupStorePayment(String scanned) {
        final Uri upi = scanned.startsWith("upi://") ? Uri.parse(scanned) : null;
        final String qrText = upi != null ? upi.getQueryParameter("tr") : scanned;
        if (upi != null && qrText == null) {
            payStaticQr(upi);
            return;
        }
        // The overlay blocks touches and back presses until onPostExecute hides it.
        showProgress(null);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // On ApiException the reply is null, which makes the JSON parse in
                    // onPostExecute throw; the catch there treats that as a lookup miss.
                    return UserApi.getF2fTransactionInfo(TransactionActivity.this, SessionManager.getInstance(TransactionActivity.this).getSessionToken(), qrText, null);
                } catch (ApiException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String reply) {
                hideProgress();
                try {
                    // The reply must hold a "transaction" object with id, transaction_id, amount,
                    // initiator_name and initiator; a missing required key throws into the catch.
                    JSONObject payment = new JSONObject(reply).getJSONObject("transaction");
                    TransactionRecord record = new TransactionRecord();
                    record.setTransactionId("QR-CODE");
                    // The record's date and txn mode both take the server id, and the record id
                    // takes the amount cut to whole rupees: 149.99 becomes 149.
                    record.setDate(payment.getString("id"));
                    // The UPI path (UpiTransactionManager's qr_pay) names the store payment by these two.
                    record.setRecipientName(payment.optString("transaction_id"));
                    record.setTxnMode(payment.getString("id"));
                    record.setRecordId((long) payment.getDouble("amount"));
                    record.setBeneficiary(new ContactModel(0, 0, payment.getString("initiator_name"), payment.getString("initiator"), null, payment.getString("initiator")));
                    record.setAccount(account);
                    actionName.setText(payment.getString("initiator_name"));
                    // Shows the rupee sign and the whole-rupee amount, for example "₹149".
                    amountText.setText("\u20B9" + record.getRecordId());
                    // Routed without a back stack entry, like the QR-CODE case in handleFlowType.
                    skipBackStack = true;
                    routeRecord(record);
                } catch (Exception e) {
                    // Any failure (no reply, missing keys) falls back to static QR payment for a
                    // UPI QR; other scanned text shows the invalid-QR dialog.
                    if (upi != null) payStaticQr(upi);
                    else CoreUtils.showErrorDialog(TransactionActivity.this, getString(R.string.qr_not_valid));
                }
            }
        }.execute();
    }

    /** The pay entry for a static QR's shop: its pa as the UPI address, its pn as the name, the amount its am or typed; paid through UPI only. */
    private void payStaticQr(Uri qr) {
        // Each value is null when the QR lacks that query parameter.
        String pa = qr.getQueryParameter("pa"), pn = qr.getQueryParameter("pn"), am = qr.getQueryParameter("am");
        // A pa counts as a UPI address only if it contains "@".
        boolean vpa = pa != null && pa.contains("@");
        // A valid address with no UPI-enabled account shows the needs-UPI-account message; a
        // missing or malformed pa shows the invalid-QR message.
        if (!vpa || account == null || !account.isVpaAvailable()) {
            CoreUtils.showErrorDialog(this, getString(vpa ? R.string.upi_id_needs_upi_account : R.string.qr_not_valid));
            return;
        }
        // The payee is shown by pn, or by the address when pn is empty or missing.
        ContactModel shop = new ContactModel(0, 0, TextUtils.isEmpty(pn) ? pa : pn, null, null, null);
        shop.setUpiAddress(pa);
        TransactionRecord record = new TransactionRecord();
        record.setBeneficiary(shop);
        // Only a whole amount of up to nine digits, optionally followed by a dot and zeros, is
        // taken: "250" and "250.00" give 250, while "250.50" is ignored and left for the user to
        // type.
        if (am != null && am.matches("\\d{1,9}(\\.0*)?")) record.setRecordId((long) Double.parseDouble(am));
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact_object", record);
        // The entry screen is not put on the back stack.
        showFragment(new PaymentDetailEntryFragment(), bundle, false);
    }

    @Override
    public void showFragment(final Fragment fragment, final Bundle bundle, final boolean addToBackstack) {

        // update arguments
        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The entry name and tag are the simple class name, the same naming the receipts use for
        // popBackStackImmediate.
        if (addToBackstack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        // add, not replace: earlier fragments stay in the container underneath the new one.
        transaction.add(R.id.container, fragment, fragment.getClass().getSimpleName());
        transaction.commit();

        // update reference to current fragment
        currentFragment = fragment;
    }

    /**
     * Takes the UPI path when the record's own account (not the activity's field) has a virtual
     * address: its address becomes the source name. A utility record is titled "Bill Payment" for
     * landline, gas or electricity bills and "Recharge" otherwise. It gets priority 106, and its
     * stored response JSON is handled as if it were a UPI reply. Any other UPI record starts a UPI
     * payment. Without a UPI account the PIN entry screen is shown instead.
     */
    public void routeRecord(final TransactionRecord record) {
        BankAccount account = record.getAccount();

        if (account != null && account.isVpaAvailable()) {
            record.setAccount(account);
            record.setSourceName(account.getVirtualAddress());

            if ("utility".equals(record.getToAccount())) {
                String title = "Recharge";
                switch (record.getPaymentDetails().getBillName()) {
                    case "Landline Bill":
                    case "Gas Bill":
                    case "Electricity Bill":
                        title = "Bill Payment";
                        break;
                }
                record.setHolderName(title);
                // Priority 106 reaches the receipt as its flow type, and handleRecordAction's
                // retry then finishes with result 101.
                record.setPriority(106);
                handleUpiResponse(record, record.getResponseJson());
            } else {
                startUpiPayment(record);
            }
        } else {
            PinEntryFragment fragment = new PinEntryFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("contact_object", record);

            // The MPIN length comes from the record's account or else from the session's stored
            // account details, parsed as an int, so "6" gives 6.
            if (record.getAccount() != null) {
                bundle.putInt("LX8Ge0qIqD",
                        Integer.parseInt(record.getAccount().getMpinDigits()));
            } else {
                bundle.putInt("LX8Ge0qIqD",
                        Integer.parseInt(SessionManager.getInstance(this).loadAccountDetails().getMpinDigits()));
            }
            fragment.setArguments(bundle);

            // Marks the PIN stage; back still pops normally until a payment is sent.
            flowState = 1;

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (!skipBackStack) {
                transaction.addToBackStack(fragment.getClass().getName());
            }
            // replace removes the fragments added to the container earlier, so the PIN screen
            // stands alone.
            transaction.replace(R.id.container, fragment)
                    .commit();
        }
    }

    /**
     * Sends the payment with one of three listeners. Utility payments go through
     * FlowResultCallback with flow type 106. QR-CODE records are sent as store payments. All
     * others are sent as plain payments with an event logged. flowState is set to 2 first, so from
     * here back finishes the activity with result 2.
     */
    public void startBankPayment(TransactionRecord accountRecord) {
        flowState = 2;

        PaymentRequestBuilder paymentRequestBuilder = new PaymentRequestBuilder(this);

        if ("utility".equals(accountRecord.getToAccount())) {
            showProgress(getString(R.string.please_wait_while_bank_is_processing_payment));
            paymentRequestBuilder.setListener(new FlowResultCallback(new WeakReference<>(this), 106));
            paymentRequestBuilder.sendUtilityPayment(accountRecord);
        }else if(TextUtils.equals("QR-CODE", accountRecord.getTransactionId())) {
            showProgress(getString(R.string.please_wait_while_bank_is_processing_payment));
            paymentRequestBuilder.setListener(new PaymentResultCallback(new WeakReference<>(this)));
            paymentRequestBuilder.sendStorePayment(accountRecord);
        } else {
            EventLogger.getInstance(this).logEvent("pay_contact_bank");
            showProgress(getString(R.string.please_wait_while_bank_is_processing_payment));
            paymentRequestBuilder.setListener(new PaymentResultCallback(new WeakReference<>(this)));
            paymentRequestBuilder.sendPayment(accountRecord);
        }

        // Copied after the send call; the MPIN migration paths later rebuild the record from this
        // copy.
        originalRecord = new TransactionRecord(accountRecord);
    }

    /**
     * The clickable overlay keeps touches from reaching the screens below it. An empty or null
     * message leaves the fragment's default title. Any exception is swallowed after
     * progressShowing is already true.
     */
    public void showProgress(final String message) {
        try {
            progressShowing = true;
            overlayProgressFrame.setVisibility(View.VISIBLE);
            overlayProgressFrame.setClickable(true);
            ProgressFragment progressFragment = new ProgressFragment();
            if (!TextUtils.isEmpty(message)) {
                progressFragment.setTitle(message);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.overlay_progress_frame, progressFragment)
                    .commit();
        } catch (final Exception e) {
            // Eat it;
        }
    }

    /**
     * Only hides the overlay frame; the ProgressFragment stays and the next showProgress replaces
     * it.
     */
    public void hideProgress() {
        progressShowing = false;
        overlayProgressFrame.setVisibility(View.GONE);
        overlayProgressFrame.setClickable(false);
    }

    /**
     * On a background thread, uploads the file at the path held in the record's holder-phone
     * field, together with the record's amount; an empty path skips the upload, and an
     * ApiException is logged and dropped.
     */
    private void uploadBill(final TransactionRecord record) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                if (!TextUtils.isEmpty(record.getHolderPhone()) && !TextUtils.isEmpty(record.getHolderPhone())) {
                    try {
                        SessionManager session = SessionManager.getInstance(TransactionActivity.this);
                        UserApi.uploadBillImage(TransactionActivity.this, session.getSessionToken(), record.getAmount(), new File(record.getHolderPhone()));
                    } catch (ApiException e) {
                        Log.w("PAYFLOW", "Exception while uploading bill.", e);
                    }
                }
                return null;
            }
        }.execute();

    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    /**
     * The up arrow runs onBackPressed, so it follows the same flowState and fragment rules as the
     * back key.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {

        // Back is ignored while an operation shows progress or a flow has set progressShowing.
        if (progressShowing) return;

        // Checked first: after popping the change screen, a fresh MpinMigrationFragment is stored
        // only as a marker, so the next back press takes the finish branch for
        // MpinMigrationFragment.
        if (currentFragment instanceof MpinChangeFragment) {
            super.onBackPressed();
            currentFragment = new MpinMigrationFragment();
        } else if (flowState == 2) {
            setResult(2);
            finish();
        } else if (currentFragment instanceof MpinMigrationFragment) {
            finish();
        } else if(currentFragment instanceof MigrationFragment){
            finish();
        } else if (currentFragment instanceof FullscreenImageFragment) {
            // The full-screen image hides the toolbar, so the toolbar is restored before the pop.
            toolbar.setVisibility(View.VISIBLE);
            getSupportFragmentManager().popBackStackImmediate();
            currentFragment = null;
        } else if (currentFragment instanceof WebViewFragment) {
            // Shows the support toolbar layout again and resets the title before popping the web
            // page's back stack entry.
            setSupportToolbarVisible(false);
            toolbar.setTitle(R.string.send);
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
            currentFragment = null;
            super.onBackPressed();
        } else {
            // The default back clears the amount header and shows the attachment icon before the
            // normal pop or finish.
            getAmountView().setText("");
            getAttachmentIconView().setVisibility(View.VISIBLE);
            super.onBackPressed();
        }
    }

    /**
     * Put on the back stack, so back returns to the screen that opened it.
     */
    public void openWebPage(final String url, final boolean shouldOverride) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("shouldOverride", shouldOverride);
        showFragment(fragment, bundle, true);
    }

    public ImageView getProfileImageView() {
        return profileImage;
    }

    public TextView getActionDescriptionView() {
        return actionDescription;
    }

    public TextView getActionNameView() {
        return actionName;
    }

    public TextView getAmountView() {
        return amountText;
    }

    public ImageView getAttachmentIconView() {
        return attachmentIcon;
    }

    public TextView getActionSubNameView() {
        return actionSubName;
    }

    /**
     * Shows the MPIN change screen on the back stack under a set-MPIN title.
     */
    @Override
    public void onMpinSubmit(final String oldMpin, final String newMpin, final String confirmMpin, final BankAccount account) {
        MpinChangeFragment fragment = MpinChangeFragment.newInstance(oldMpin, newMpin, confirmMpin, account);

        getSupportActionBar().setTitle(R.string.set_mpin);
        actionDescription.setText(R.string.set_mpin);

        showFragment(fragment, null, true);
    }

    /**
     * Restores the header views and routes originalRecord again, so it needs a prior
     * startBankPayment. progressShowing stays true, ignoring back, until hideProgress or
     * onContinueToPay clears it.
     */
    public void showPaymentDetails() {
        progressShowing = true;
        toolbar.setVisibility(View.VISIBLE);
        supportToolbarLayout.setVisibility(View.VISIBLE);
        profileImage.setVisibility(View.VISIBLE);
        actionName.setVisibility(View.VISIBLE);
        actionSubName.setVisibility(View.VISIBLE);
        amountText.setVisibility(View.VISIBLE);
        routeRecord(originalRecord);
    }

    /**
     * The progress is hidden first; otherwise onBackPressed would return without doing anything.
     */
    public void dismissProgressAndBack() {
        hideProgress();
        onBackPressed();
    }

    /**
     * Acts on a receipt card by the record's payee code; a null record or an unknown code does
     * nothing. The change-MPIN, transaction-history and reset codes close this flow and open
     * CoreActivity with the matching action.
     */
    public void handleRecordAction(final TransactionRecord record) {

        if (record != null) {
            Intent intent;
            switch (record.getPayeeCode()) {
                case "action.page.change_mpin":
                    finish();
                    intent = new Intent(this, CoreActivity.class);
                    intent.setAction("intent_action_change_mpin");
                    startActivity(intent);
                    break;
                case "action.page.forgot_mpin":
                    // HDFC accounts go to the bank's MPIN setup deep link; other banks open a
                    // walkthrough web page for the bank symbol in lower case.
                    if(record.getAccount().getBankSymbol().equals("HDFC")){
                        DeepLinkRouter.openHdfcMpinSetup(this,account.getBankId());
                    } else {
                        openWebPage("https://help.example/walkthroughs/" + account.getBankSymbol().toLowerCase() + "/forgotmpin", true);
                    }
                    break;
                case "action.page.transaction_history":
                    finish();
                    intent = new Intent(this, CoreActivity.class);
                    intent.setAction("intent_action_show_transaction_history");
                    startActivity(intent);
                    break;
                case "action.reset":
                    finish();
                    intent = new Intent(this, CoreActivity.class);
                    intent.setAction("intent_action_reset");
                    startActivity(intent);
                    break;
                case "action.merchant.rescan":
                    // Only records with priority 109 finish with result 101; other priorities
                    // ignore the rescan.
                    if(record.getPriority() == 109) {
                        setResult(101);
                        finish();
                    }
                    break;
                case "action.retry":
                    // Records with priority 106 finish with result 101. Other records pop back to
                    // and including the receipt's entry, returning to the screen before it.
                    if(record.getPriority() == 106) {
                        setResult(101);
                        finish();
                    }else {
                        toolbar.setVisibility(View.VISIBLE);
                        String fragmentName = TransactionCompleteFragment.class.getSimpleName();
                        getSupportFragmentManager().popBackStackImmediate(fragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    break;
                // Renders the receipt bitmap, writes it as a full-quality JPEG into a new
                // MediaStore image row, and shares that row's URI through a chooser with read
                // access granted. A write failure is printed and the chooser still opens.
                case "action.page.share":
                    EventLogger.getInstance(this).logEvent("share_receipt_generated");
                    ReceiptRenderer renderer = new ReceiptRenderer(this,record);
                    Bitmap bitmap = renderer.renderReceipt();
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "title");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    try {
                        OutputStream outstream;
                        outstream = getContentResolver().openOutputStream(uri);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                        outstream.close();
                    } catch (Exception e) {
                        System.err.println(e.toString());
                    }
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, "Share Image"));
                    break;
                case "action.page.migrate_mpin":
                    // Runs the same migration screen as the listener callback.
                    onContinueToPay();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A reply goes to handleUpiResponse on the same record; a result code shows its message in an
     * error dialog and the flow goes no further.
     */
    private void startUpiPayment(final TransactionRecord record) {
        UpiTransactionManager.getInstance(this).sendPayment(record, new ResultCallback<String>() {
            @Override
            public void onResult(final String result) {
                handleUpiResponse(record, result);
            }

            @Override
            public void onResultCode(final String message, final int code) {
                super.onResultCode(message, code);
                CoreUtils.showErrorDialog(TransactionActivity.this, message);
            }
        });
    }

    /**
     * A missing status counts as failure, and a failed reply shows the server's message or the
     * generic server error. The transaction id falls back to a generated request ref. The type is
     * the record's target name, or the reply's "type" when that name is empty. Own or saved payees
     * supply their own account details; other payees are read from the reply's account_details.
     * Any exception here shows the timed-out message.
     */
    private void handleUpiResponse(final TransactionRecord record, final String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if ("success".equalsIgnoreCase(jsonObject.optString("status", "failure"))) {
                upiData.transactionUuid = jsonObject.optString("transaction_uuid", UpiLauncher.generateRequestRef());
                upiData.transactionType = TextUtils.isEmpty(record.getTargetName()) ?
                        jsonObject.optString("type", "") : record.getTargetName();

                if (record.getBeneficiary().isOwnAccount() || record.getBeneficiary().isSavedPayee()) {
                    upiData.virtualAddress = record.getBeneficiary().getVirtualAddress();
                    upiData.accountNumber = record.getBeneficiary().getAccountNumber();
                    upiData.ifscCode = record.getBeneficiary().getIfscCode();
                    upiData.mmid = record.getBeneficiary().getMmid();
                } else {
                    JSONObject accountDetails = jsonObject.optJSONObject("account_details");
                    upiData.accountNumber = accountDetails.optString("account_number");
                    upiData.ifscCode = accountDetails.optString("ifsc_code");
                    upiData.virtualAddress = accountDetails.optString("virtual_address", "");
                    upiData.mmid = accountDetails.optString("mmid");
                }
                // Set before submitting, because the bank result handlers and showReceipt read
                // flowRecord later.
                flowRecord = record;
                submitUpiTransaction();
            } else {
                String errorMessage = jsonObject.optString("message", ErrorMessages.serverErrorMessage);
                CoreUtils.showErrorDialog(TransactionActivity.this, errorMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CoreUtils.showErrorDialog(TransactionActivity.this, ErrorMessages.serverTimedOutMessage);
        }
    }

    /**
     * Reuses upiData and flowRecord as they stand, so handleBankResult's "VE" case resends the
     * same payment.
     */
    private void submitUpiTransaction() {
        UpiPaymentHelper.getInstance(this).startPayment(upiData, flowRecord);
    }

    /**
     * Code 109 with OK saves the returned extras as the result. Code 101 with OK goes to
     * handleBankResult. Code 109 cancelled saves an error result. The scanner's code looks up the
     * scanned text. The order matters: a cancelled 109 only matches after the OK case fails.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 109 && resultCode == RESULT_OK && intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                submitBankTransaction(extras);
            }
        }else if (requestCode == 101 && resultCode == RESULT_OK && intent != null) {
            handleBankResult(intent);
        } else if (resultCode == RESULT_CANCELED && requestCode == 109) {
            sendErrorResult();
            hideKeyboard();
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // No contents means the scan was cancelled, which ends the activity.
            if (scan.getContents() == null) finish();
            else lookupStorePayment(scan.getContents());
        }
    }

    /**
     * The "maskName" extra is stored on the beneficiary's monthly-limit field. A "VE" status, in
     * any case, resends the UPI payment; any other status, or none, saves a failure with the
     * returned description.
     */
    private void handleBankResult(final Intent intent) {
        Bundle extras = intent.getExtras();
        String status = extras.getString("status");
        String statusDesc = extras.getString("statusDesc");
        String merchantDisc = extras.getString("maskName");
        flowRecord.getBeneficiary().setUserDefinedMonthlyLimit(merchantDisc);

        if (status != null && status.equalsIgnoreCase("VE")) {
            submitUpiTransaction();
        } else {
            sendFailureResult(statusDesc);
        }
    }

    /**
     * Builds a result shaped like the bank's extras: status "F", "NA" for fields with no value,
     * the transaction id as PSP ref, and the record id as the amount text, so 250 becomes "250".
     */
    private void sendFailureResult(final String statusDesc) {
        Bundle bundle = new Bundle();
        bundle.putString("indusTxnId", "NA");
        bundle.putString("pspRefNo", upiData.transactionUuid);
        bundle.putString("amount", String.valueOf(flowRecord.getRecordId()));
        bundle.putString("status", "F");
        bundle.putString("statusDesc", statusDesc);
        bundle.putString("responseCode", "NA");
        bundle.putString("transAuthDate", "NA");
        bundle.putString("virtualAdd", upiData.virtualAddress);

        submitBankTransaction(bundle);
    }

    /**
     * Like the failure bundle but with a localized processing-error description and more "NA"
     * fields; it has no virtual address.
     */
    private void sendErrorResult() {
        Bundle bundle = new Bundle();
        bundle.putString("indusTxnId", "NA");
        bundle.putString("pspRefNo", upiData.transactionUuid);
        bundle.putString("amount", String.valueOf(flowRecord.getRecordId()));
        bundle.putString("transAuthDate", "NA");
        bundle.putString("status", "F");
        bundle.putString("statusDesc", getString(R.string.error_processing_payment));
        bundle.putString("responseCode", "NA");
        bundle.putString("approvalNo", "NA");

        bundle.putString("payerVA", "NA");
        bundle.putString("npciTxnID", "NA");

        bundle.putString("custRefId", "NA");
        bundle.putString("tempRefId", "NA");

        submitBankTransaction(bundle);
    }

    /**
     * Uses actionName's window token, so the header view must be attached.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        actionName.clearFocus();
        inputManager.hideSoftInputFromWindow(actionName.getWindowToken(), 0);
    }

    /**
     * The receipt is shown only after the details are saved; a result code shows an error dialog
     * and no receipt.
     */
    private void submitBankTransaction(final Bundle bundle) {

        UpiTransactionManager.getInstance(TransactionActivity.this).savePaymentDetails(bundle,
                upiData.transactionUuid, upiData.transactionType, flowRecord, new ResultCallback<String>() {
                    @Override
                    public void onResult(String message) {
                        showReceipt(bundle);
                    }

                    @Override
                    public void onResultCode(final String message, final int code) {
                        super.onResultCode(message, code);
                        CoreUtils.showErrorDialog(TransactionActivity.this, message);
                    }
                });
    }

    /**
     * The message text comes from the bank's status description. Status "S" marks the record a
     * success and offers the share-receipt card. Any other status marks it failed, and a
     * description of "00" is replaced by the message looked up for "REV". The flow type passed on
     * is the record's priority.
     */
    private void showReceipt(final Bundle sdkBundle) {
        // From here, back finishes with result 2 instead of popping the receipt.
        flowState = 2;

        TransactionCompleteFragment fragment = new TransactionCompleteFragment();

        Bundle args = new Bundle();

        flowRecord.setCircleName(UpiResponseMessages.getResponseMessage(sdkBundle.getString("statusDesc")));
        if ("S".equals(sdkBundle.getString("status"))) {
            flowRecord.setMobileNumber("success");
            flowRecord.setActive(true);
            flowRecord.setPayeeVpa(getString(R.string.share_receipt));
            flowRecord.setPayeeCode("action.page.share");
        } else {
            flowRecord.setMobileNumber("failed");
            if("00".equalsIgnoreCase(sdkBundle.getString("statusDesc"))) {
                flowRecord.setCircleName(UpiResponseMessages.getResponseMessage("REV"));
            }
        }
        flowRecord.setTxnMode(upiData.transactionUuid);

        args.putSerializable("flow_model", flowRecord);
        args.putSerializable("flow_type", flowRecord.getPriority());
        args.putBundle("sdkBundle", sdkBundle);
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, fragment, fragment.getClass().getSimpleName());
        // Named by simple class name so the retry action in handleRecordAction can pop back to it;
        // commitAllowingStateLoss avoids the exception a plain commit throws once state is saved.
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commitAllowingStateLoss();

        EventLogger.getInstance(this).logEvent("pay_show_receipt");
    }

    /**
     * Routes a copy of originalRecord with status message "fss" and no back stack entry.
     */
    @Override
    public void onAlreadyMpin() {
        skipBackStack = true;
        TransactionRecord accountRecord = new TransactionRecord(originalRecord);
        accountRecord.setStatusMessage("fss");
        routeRecord(accountRecord);
    }

    /**
     * Clears progressShowing so back works again, hides the payee and amount header, and shows the
     * MPIN migration screen on the back stack for originalRecord's account.
     */
    @Override
    public void onContinueToPay() {
        BankAccount account = originalRecord.getAccount();
        progressShowing = false;
        MpinMigrationFragment migrationFragment = MpinMigrationFragment.newInstance(account);

        getSupportActionBar().setTitle(R.string.set_mpin);
        actionDescription.setText(R.string.set_mpin);

        profileImage.setVisibility(View.GONE);
        actionName.setVisibility(View.GONE);
        actionSubName.setVisibility(View.GONE);
        amountText.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);

        showFragment(migrationFragment, null, true);
    }

    /**
     * Hides the overlay but sets progressShowing, so back stays ignored on the migration screen,
     * then hides the support layout and the toolbar.
     */
    public static void startMpinMigration(final TransactionActivity activity, final TransactionRecord accountRecord){

        activity.hideProgress();
        activity.progressShowing = true;

        EventLogger.getInstance(activity).logEvent("hdfc_setpin_payment_migration_started");
        Fragment migrationFragment = MigrationFragment.newInstance();
        activity.showFragment(migrationFragment, null, true);
        activity.setSupportToolbarVisible(true);
        activity.hideToolbar();
    }

    @Override
    public void onAccountMigrate(BankAccount account) {

    }

    @Override
    public void onSkipMigration() {
        // Nothing to do.
    }

    /**
     * Stores credentials for originalRecord's bank id, then sends a card MPIN reset on a copy
     * carrying the MPIN as status code and title and "hdfc" as status message.
     * MpinMigrationCallback shows the outcome.
     */
    public void startMpinSetup(String mpin, String cardNumber, String expiryDate, String otp) {

        PaymentRequestBuilder paymentRequestBuilder = new PaymentRequestBuilder(this);

        TransactionRecord accountRecord = new TransactionRecord(originalRecord);

        SessionManager session = SessionManager.getInstance(this);
        session.storeCredentials("^8wgp80$192gtrw!", originalRecord.getAccount().getBankId());
        accountRecord.setStatusCode(mpin);
        accountRecord.setTitle(mpin);
        accountRecord.setStatusMessage("hdfc");

        showProgress(getString(R.string.please_wait_loading));
        paymentRequestBuilder.setListener(new MpinMigrationCallback(new WeakReference<>(this)));
        paymentRequestBuilder.sendCardMpinReset(accountRecord, cardNumber, expiryDate, otp);
    }

    /**
     * Shows a non-cancellable status dialog, success when the returned record's mobile number
     * field is "success" and failure otherwise; both use the same tag.
     */
    static class MpinMigrationCallback extends FlowMessageHandler {

        /**
         * Held weakly so the pending request does not keep the activity reachable.
         */
        WeakReference<TransactionActivity>  activityRef;

        public MpinMigrationCallback(final WeakReference<TransactionActivity>  activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        protected void handleModel(TransactionRecord message) {
            TransactionActivity activity = activityRef.get();
            if(message.getMobileNumber().equals("success")){
                EventLogger.getInstance(activity).logEvent("hdfc_setmpin_success");
                MpinMigrateStatusDialog fragment = MpinMigrateStatusDialog.newInstanceWithStatus(true);
                fragment.setCancelable(false);
                fragment.show(activity.getSupportFragmentManager(), "MpinMigrationSuccessDialogFragment");
            }else{
                EventLogger.getInstance(activity).logEvent("hdfc_setmpin_failure");
                MpinMigrateStatusDialog fragment = MpinMigrateStatusDialog.newInstanceWithStatus(false);
                fragment.setCancelable(false);
                fragment.show(activity.getSupportFragmentManager(), "MpinMigrationSuccessDialogFragment");
            }
        }
    }

    /**
     * A "migrate_mpin" payee code starts MPIN migration. Anything else hides the toolbar and
     * replaces the container with the receipt under the flow type given at construction (106 from
     * startBankPayment), with no back stack entry.
     */
    static class FlowResultCallback extends FlowMessageHandler {

        WeakReference<TransactionActivity>  activityRef;
        int flowType;

        public FlowResultCallback(final WeakReference<TransactionActivity>  activityRef, final int flowType) {
            this.activityRef = activityRef;
            this.flowType = flowType;
        }

        @Override
        protected void handleModel(TransactionRecord accountModel) {
            TransactionActivity activity = activityRef.get();
            if(accountModel != null && accountModel.getPayeeCode() != null &&
                    "action.page.migrate_mpin".equalsIgnoreCase(accountModel.getPayeeCode())){

               startMpinMigration(activity,accountModel);

            }else {
                activity.toolbar.setVisibility(View.GONE);
                TransactionCompleteFragment completeFragment = new TransactionCompleteFragment();
                Bundle args = new Bundle();
                args.putSerializable("flow_model", accountModel);
                args.putSerializable("flow_type",flowType);
                completeFragment.setArguments(args);

                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, completeFragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Like FlowResultCallback, but the receipt is added on the back stack with flow type 102,
     * logged, and followed by the bill upload.
     */
    static class PaymentResultCallback extends FlowMessageHandler {

        WeakReference<TransactionActivity> activityRef;

        public PaymentResultCallback(final WeakReference<TransactionActivity> activityRef) {
            this.activityRef = activityRef;
        }


        @Override
        protected void handleModel(TransactionRecord accountModel) {
            TransactionActivity activity = activityRef.get();
            if(accountModel != null && accountModel.getPayeeCode() != null &&
                    "action.page.migrate_mpin".equalsIgnoreCase(accountModel.getPayeeCode())){

                startMpinMigration(activity,accountModel);

            }else {
                activity.toolbar.setVisibility(View.GONE);
                TransactionCompleteFragment completeFragment = new TransactionCompleteFragment();
                Bundle args = new Bundle();
                args.putSerializable("flow_model", accountModel);
                args.putSerializable("flow_type", 102);
                completeFragment.setArguments(args);

                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.container, completeFragment, completeFragment.getClass().getSimpleName());
                transaction.addToBackStack(completeFragment.getClass().getSimpleName());
                transaction.commitAllowingStateLoss();

                EventLogger.getInstance(activity).logEvent("pay_show_receipt");

                // Runs after the receipt transaction is committed, so the upload does not delay
                // the receipt.
                activity.uploadBill(accountModel);
            }
        }
    }
}
