package in.lantalor.weltelio.views.utilities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.PaymentDetails;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.core.BaseActivity;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.flow.TransactionActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recharge and bill payment: shows the menu of utility services, a service's form, its plans and
 * the contact picker. A filled form is checked with the server (utility-validate) and then paid
 * through TransactionActivity as flow type 106.
 *
 * Started by CoreActivity, whose action "intent_action_utilities_prepaid" (or _datacard, _dth)
 * opens that service straight away; extras msisdn, amount, operator_symbol, landline_std and dob
 * prefill its form.
 */
public class UtilityActivity extends BaseActivity {

    public interface ContactPickCallback {
        void onContactPicked(Uri contactUri);
    }

    private static final int REQUEST_PICK_CONTACT = 1;
    private static final int REQUEST_PAY = 106;
    private static final String ACTION_PREFIX = "intent_action_utilities_";

    private View progressFrame;
    private TextView progressText;
    private ContactPickCallback contactPickCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utility);
        progressFrame = findViewById(R.id.overlay_progress_frame);
        progressText = (TextView) findViewById(R.id.progress_text);

        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
            String action = getIntent().getAction();
            if (action != null && action.startsWith(ACTION_PREFIX)) {
                args.putString("flow_type_name", action.substring(ACTION_PREFIX.length()));
            }
            BankAccount account = SessionManager.getInstance(this).getPrimaryAccount();
            showFragment(UtilityMenuFragment.newInstance(account == null ? null : account.getAccountId(), args), null, false);
        }
    }

    /**
     * Adds rather than replaces, so the screen underneath keeps its views (and the form its entries
     * while the plans are shown) and back returns to it as it was.
     */
    @Override
    public void showFragment(Fragment fragment, Bundle args, boolean addToBackStack) {
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commit();
    }

    public void showProgress(String message) {
        progressText.setText(TextUtils.isEmpty(message) ? getString(R.string.loading) : message);
        progressFrame.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressFrame.setVisibility(View.GONE);
    }

    public void openUtilityWithDefaults(UtilityService utility) {
        openUtilityDetails(utility, null, 0, null, null, null);
    }

    public void openUtilityDetails(UtilityService utility, String msisdn, long amount, String operatorSymbol,
                                   String std, String dob) {
        Bundle args = new Bundle();
        args.putSerializable("utility_type", utility);
        args.putString("msisdn", msisdn);
        args.putLong("amount", amount);
        args.putString("operator_symbol", operatorSymbol);
        args.putString("landline_std", std);
        args.putString("dob", dob);
        showFragment(new UtilityFragment(), args, true);
    }

    public void showPlansAndOffers(PlanSelection selection, PlanListFragment.PlanCallback callback) {
        showFragment(PlansOffersFragment.newInstance(selection, callback), null, true);
    }

    public void pickContact(ContactPickCallback callback) {
        contactPickCallback = callback;
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                REQUEST_PICK_CONTACT);
    }

    /**
     * Sends the form to utility-validate; a success gives the bill's refcode, which the payment
     * then quotes. The record is then paid from the primary account in TransactionActivity.
     */
    public void validateAndContinue(final TransactionRecord record, final UtilityService utility) {
        EventLogger.getInstance(this).logEventWithValue("utility_pay_clicked", utility.getType());
        final PaymentDetails details = record.getPaymentDetails();
        final BankAccount account = SessionManager.getInstance(this).getPrimaryAccount();
        new AsyncTask<Void, Void, String>() {
            ApiException exception;

            @Override
            protected void onPreExecute() {
                showProgress(getString(R.string.loading));
            }

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    return UserApi.validateUtility(UtilityActivity.this,
                            SessionManager.getInstance(UtilityActivity.this).getSessionToken(), details, account);
                } catch (ApiException e) {
                    exception = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String response) {
                hideProgress();
                if (exception != null) {
                    CoreUtils.showErrorDialog(UtilityActivity.this, exception.getErrorMessage());
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    if (!"success".equals(json.optString("status"))) {
                        CoreUtils.showErrorDialog(UtilityActivity.this, json.optString("message"));
                        return;
                    }
                    details.setReferenceId(json.optString("refcode"));
                    details.setAccountNumber(details.getPayeeLabel());
                    record.setAccount(account);
                    record.setToAccount("utility");
                    record.setAmount(details.getAmount());
                    record.setBeneficiary(new ContactModel());
                    // A UPI payment reads the biller's account from this reply.
                    record.setPayeeMessage(response);
                    Intent intent = new Intent(UtilityActivity.this, TransactionActivity.class);
                    intent.putExtra("flow_type", 106);
                    intent.putExtra("contact_object", record);
                    startActivityForResult(intent, REQUEST_PAY);
                } catch (JSONException e) {
                    CoreUtils.showErrorDialog(UtilityActivity.this, ErrorMessages.jsonFormatErrorMessage);
                }
            }
        }.execute();
    }

    /**
     * A picked contact goes to the waiting form. A payment that reached the bank (result 2)
     * closes this screen; a retry (101) or a cancelled PIN entry comes back to the form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_CONTACT && resultCode == RESULT_OK && data != null
                && contactPickCallback != null) {
            contactPickCallback.onContactPicked(data.getData());
        } else if (requestCode == REQUEST_PAY && resultCode == 2) {
            finish();
        }
    }
}
