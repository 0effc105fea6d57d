package in.lantalor.weltelio.views.flow;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import in.weltelio.R;
import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.ContactSyncManager;
import in.lantalor.weltelio.api.PaymentRequestBuilder;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.upi.UpiTransactionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Host of the request flow (103 one person, 104 a split): amount entry, the request's QR code,
 * picking contacts, sending, and the receipt. The chrome and receipt handling are
 * TransactionActivity's.
 */
public class RequestActivity extends TransactionActivity {

    public interface QueryListener {
        void onStart();

        void onSuccess(String json);

        void onFailure(String message);
    }

    public interface CompletionListener {
        void onComplete();
    }

    public View toolbar;
    private ImageView billImage;
    private ArrayList<CategoryItem> categories;
    private Fragment shownFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar = findViewById(R.id.toolbar);
        billImage = (ImageView) findViewById(R.id.bill_image);
    }

    public ImageView getBillImageView() {
        return billImage;
    }

    public View getAttachmentIcon() {
        return getAttachmentIconView();
    }

    public ArrayList<CategoryItem> getCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
            String[] names = getResources().getStringArray(R.array.request_categories);
            int[] icons = {R.drawable.food_nd_beverages_enabled, R.drawable.entertainment_enabled, R.drawable.travel_enabled,
                    R.drawable.shopping_enabled, R.drawable.personal_enabled, R.drawable.serviecs_enabled,
                    R.drawable.loan_settle_enabled, R.drawable.spirits_enabled, R.drawable.rent_enabled,
                    R.drawable.gift_enabled, R.drawable.miscellaneous_enabled};
            for (int i = 0; i < names.length; i++) {
                categories.add(new CategoryItem(names[i], icons[i]));
            }
            // Miscellaneous is the category a request starts with.
            categories.get(names.length - 1).setSelected(true);
        }
        return categories;
    }

    /** Shows the next request screen, replacing the current one when replace is set. */
    public void addFragment(Fragment fragment, Bundle bundle, boolean addToBackstack, String tag, boolean replace) {
        if (shownFragment instanceof RequestQrFragment) {
            ((RequestQrFragment) shownFragment).cancelTimer();
        }
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        String name = tag != null ? tag : fragment.getClass().getSimpleName();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (replace) {
            transaction.replace(R.id.container, fragment, name);
        } else {
            transaction.add(R.id.container, fragment, name);
        }
        if (addToBackstack) {
            transaction.addToBackStack(name);
        }
        transaction.commit();
        shownFragment = fragment;
    }

    public void showContactDetails(TransactionRecord request) {
        RequestPickContactFragment fragment = new RequestPickContactFragment();
        fragment.setRequestData(request);
        addFragment(fragment, null, true, null, true);
    }

    /** Asks the server for the request's QR code: amount, code, QR text and expiry. */
    public void lookupVirtualAddress(final TransactionRecord request, final QueryListener listener) {
        new AsyncTask<Void, Void, String>() {
            String error;

            @Override
            protected void onPreExecute() {
                listener.onStart();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return UserApi.initiateF2fTransaction(RequestActivity.this, SessionManager.getInstance(RequestActivity.this).getSessionToken(), request);
                } catch (ApiException e) {
                    error = e.getErrorMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                JSONObject json = result == null ? null : UserApi.parseJsonObject(result);
                if (json != null && "success".equals(json.optString("status"))) {
                    listener.onSuccess(result);
                } else {
                    listener.onFailure(json != null ? json.optString("message") : error);
                }
            }
        }.execute();
    }

    /**
     * Asks whether the request's QR was paid. A paid request shows its receipt; otherwise only a
     * check the user asked for (showDialog) says it is not paid yet.
     */
    public void checkTransactionStatus(final TransactionRecord request, final boolean showDialog) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                if (showDialog) showProgress(getString(R.string.checking_request_status));
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return UserApi.checkF2fTransactionStatus(RequestActivity.this, SessionManager.getInstance(RequestActivity.this).getSessionToken(), request.getDate());
                } catch (ApiException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (showDialog) hideProgress();
                if (isFinishing()) return;
                JSONObject json = result == null ? null : UserApi.parseJsonObject(result);
                JSONObject transaction = json == null ? null : json.optJSONObject("transaction");
                if (transaction != null && transaction.optInt("status") == 2) {
                    if (shownFragment instanceof RequestQrFragment) {
                        ((RequestQrFragment) shownFragment).cancelTimer();
                    }
                    request.setMobileNumber("success");
                    request.setTxnMode(transaction.optString("transaction_id"));
                    request.setAmount(transaction.optString("amount"));
                    request.setRemarks(getString(R.string.request_paid));
                    ArrayList<ContactModel> payer = new ArrayList<>();
                    payer.add(ContactModel.createContact(transaction.optString("payer"), transaction.optString("payer_name")));
                    payer.get(0).setPhoneNumber(transaction.optString("payer"));
                    request.setBeneficiaries(payer);
                    showRequestReceipt(request, 103);
                } else if (showDialog) {
                    CoreUtils.showErrorDialog(RequestActivity.this, json == null || "success".equals(json.optString("status"))
                            ? getString(R.string.request_not_paid_yet) : json.optString("message"));
                }
            }
        }.execute();
    }

    /** Sends the request to the chosen people (103 one, 104 a split) and shows its receipt. */
    public void sendRequest(final TransactionRecord record, final int flowType) {
        if (record.getAccount() != null && record.getAccount().isVpaAvailable()) {
            UpiTransactionManager.getInstance(this).sendRequest(record, new ResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    JSONObject json = result == null ? null : UserApi.parseJsonObject(result);
                    record.setMobileNumber(json != null && "success".equals(json.optString("status")) ? "success" : "failed");
                    record.setTxnMode(json == null ? null : json.optString("transaction_id"));
                    showRequestReceipt(record, flowType);
                }

                @Override
                public void onResultCode(String message, int code) {
                    CoreUtils.showErrorDialog(RequestActivity.this, message);
                }
            });
        } else {
            showProgress(getString(R.string.please_wait_whie_we_process_your_request));
            PaymentRequestBuilder builder = new PaymentRequestBuilder(this);
            builder.setListener(new FlowResultCallback(new WeakReference<TransactionActivity>(this), flowType));
            builder.sendRequest(record);
        }
    }

    private void showRequestReceipt(TransactionRecord record, int flowType) {
        toolbar.setVisibility(View.GONE);
        TransactionCompleteFragment fragment = new TransactionCompleteFragment();
        Bundle args = new Bundle();
        args.putSerializable("flow_model", record);
        args.putSerializable("flow_type", flowType);
        addFragment(fragment, args, false, null, true);
    }

    /** Reads the phone's contacts again, has the server match them, and stores the result. */
    public void loadContacts(final CompletionListener listener, final boolean userInitiated) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContactSyncManager syncManager = new ContactSyncManager(RequestActivity.this);
                try {
                    syncManager.saveContacts(syncManager.loadPhoneContacts(userInitiated));
                } catch (ApiException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                listener.onComplete();
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        if (shownFragment instanceof RequestQrFragment) {
            ((RequestQrFragment) shownFragment).cancelTimer();
        }
        super.onDestroy();
    }
}
