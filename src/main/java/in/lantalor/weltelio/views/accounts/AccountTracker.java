/*
 * Turns account, balance, MMID and UPI actions into analytics calls. Each track method builds a
 * JSONObject and logs it through EventLogger under a fixed event name. The methods that deal with
 * bank counts or the primary bank also set a MoEHelper user attribute and pass a second property
 * object to com.a.a.a_2.a().a. Callers share one instance from getInstance, which swaps in the
 * given context on every call, so bank counts and the default account are read through the most
 * recently passed context. Each method catches some exceptions, but which ones varies from method
 * to method.
 */
package in.lantalor.weltelio.views.accounts;

import android.content.Context;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;

import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.upi.UpiResponseMessages;
import in.lantalor.weltelio.views.upi.UpiAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountTracker {

    /**
     * Created lazily on the first getInstance call and then reused.
     */
    private static AccountTracker getInstance;
    private Context context;

    private AccountTracker() {
    }

    public static AccountTracker getInstance(Context context) {
        if (null == getInstance) {
            getInstance = new AccountTracker();
        }
        // Set on every call, not only at creation, so later track calls use the newest context.
        getInstance.context = context;
        return getInstance;
    }

    public void trackAccountDeleted(String bankName) {
        // Read once and reused for the event, the TOTAL_BANKS_REGISTERED attribute and the second
        // property object, so all three report the same number.
        int count = BankUtils.getActiveCount(context);
        JSONObject properties = new JSONObject();
        try {
            properties.put("bank_name", bankName);
            properties.put("accounts_added", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventLogger.getInstance(context).logEventWithJson("account_deleted", properties);
        MoEHelper.getInstance(context).setUserAttribute("TOTAL_BANKS_REGISTERED", count);

        JSONObject weProps = new JSONObject();
        try {
            weProps.put("total banks registered", count);
            // With no active accounts the primary bank is cleared: a count of 0 gives {"total
            // banks registered":0,"primary bank":""}.
            if (0 == count) {
                weProps.put("primary bank", "");
            }
        } catch (JSONException e) {
        }
        com.a.a.a_2.a().a(weProps);
    }

    /**
     * The outer catch swallows any exception, including one from a null newDefaultAccount. A null
     * previousDefaultAccount leaves the from key out, because JSONObject.put with a null value
     * removes the key.
     */
    public void trackPrimaryBankChanged(BankAccount newDefaultAccount, String previousDefaultAccount) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("from", previousDefaultAccount);
            properties.put("to", newDefaultAccount.getBankName());
            EventLogger.getInstance(context).logEventWithJson("changed_primary_bank", properties);
            MoEHelper.getInstance(context).setUserAttribute("PRIMARY_BANK", newDefaultAccount.getBankName());
            JSONObject weProps = new JSONObject();
            try {
                weProps.put("primary bank", newDefaultAccount.getBankName());
                // Records whether the new primary account has a VPA.
                weProps.put("primary_bank_type_upi", newDefaultAccount.isVpaAvailable());
            } catch (JSONException e) {
            }
            com.a.a.a_2.a().a(weProps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackAccountAdded(BankAccount account) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("bank_name", account.getBankName());
            // The count is whatever BankUtils reports at call time, and it is reused for the
            // attribute and the second property object.
            int count = BankUtils.getActiveCount(context);
            properties.put("accounts_added", count);
            properties.put("upi_enabled", account.isVpaAvailable());

            EventLogger.getInstance(context).logEventWithJson("account_added", properties);
            MoEHelper.getInstance(context).setUserAttribute("TOTAL_BANKS_REGISTERED", count);


            JSONObject weProps = new JSONObject();
            try {
                weProps.put("total banks registered", count);
            } catch (Exception e) {
            }
            com.a.a.a_2.a().a(weProps);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the same changed_primary_bank event and PRIMARY_BANK attribute as
     * trackPrimaryBankChanged, but the second property object carries only the bank name, without
     * primary_bank_type_upi.
     */
    public void trackBalanceRequestedPrimary(BankAccount bankAccount, String oldPrimary) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("from", oldPrimary);
            properties.put("to", bankAccount.getBankName());
            EventLogger.getInstance(context).logEventWithJson("changed_primary_bank", properties);
            MoEHelper.getInstance(context).setUserAttribute("PRIMARY_BANK", bankAccount.getBankName());
            JSONObject weProps = new JSONObject();
            try {
                weProps.put("primary bank", bankAccount.getBankName());
            } catch (JSONException e) {
            }
            com.a.a.a_2.a().a(weProps);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackHomeScreenOpened() {
        try {
            int bankCount = BankUtils.getActiveCount(context);
            // May be null when no default account exists; the primary bank then stays an empty
            // string in the event.
            BankAccount account = BankUtils.getDefaultAccount(context);
            String primaryBank = "";
            if (null != account) {
                primaryBank = account.getBankName();
            }

            JSONObject properties = new JSONObject();
            properties.put("banks_selected", bankCount);
            properties.put("primary_bank", primaryBank);
            EventLogger.getInstance(context).logEventWithJson("home_screen_opened", properties);
            MoEHelper.getInstance(context).setUserAttribute("TOTAL_BANKS_REGISTERED", bankCount);

            JSONObject weProps = new JSONObject();
            weProps.put("total banks registered", bankCount);
            // As in trackAccountDeleted, zero accounts also clears the primary bank property.
            if (0 == bankCount) {
                weProps.put("primary bank", "");
            }
            com.a.a.a_2.a().a(weProps);

        } catch (Exception e) {
            // Failures here go to AnalyticsTracker and the log under the WELTELIO tag, instead of
            // only being printed.
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("WELTELIO", "Exception raised", e);
        }
    }

    public void trackMmidRetrieval(boolean mmidAvailable, int mmidCount, String bankAccount) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("bank_name", bankAccount);
            // The phone number is read from SessionManager under a fixed key.
            eventData.put("number", SessionManager.getInstance(context).getString("pQbybbQ7ss"));
            eventData.put("has_mmid", mmidAvailable);
            eventData.put("mmid_count", mmidCount);
            EventLogger.getInstance(context).logEventWithJson("retrieving_mmid", eventData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * previousAccount must be non-null: a NullPointerException is not a JSONException and would
     * propagate. Only its bank name is logged.
     */
    public void trackVpaEdited(UpiAccount previousAccount) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("bank_name", previousAccount.bankName);
            EventLogger.getInstance(context).logEventWithJson("vpa_edited", eventData);
        } catch (JSONException e) {
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("WELTELIO", "Exception raised", e);
        }
    }

    public void trackVpaConfirmed(UpiAccount upiAccount) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("bank_name", upiAccount.bankName);
            eventData.put("vpa", upiAccount.virtualAddress);
            eventData.put("authorised", upiAccount.authVpaTxn);
            EventLogger.getInstance(context).logEventWithJson("vpa_confirmed", eventData);
        } catch (Exception e) {
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("WELTELIO", "Exception raised", e);
        }
    }

    public void trackSetMpinClicked(UpiAccount upiAccount) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("bank_name", upiAccount.bankName);
            eventData.put("vpa", upiAccount.virtualAddress);
            eventData.put("type", "UPI");
            EventLogger.getInstance(context).logEventWithJson("clicked_set_mpin", eventData);
        } catch (Exception e) {
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("WELTELIO", "Exception raised", e);
        }
    }

    /**
     * The type is always UPI. If getVirtualAddress returns null, the vpa key is left out of the
     * event.
     */
    public void trackBalanceRequested(BankAccount bankAccount) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("bank_name", bankAccount.getBankName());
            eventData.put("vpa", bankAccount.getVirtualAddress());
            eventData.put("type", "UPI");
            EventLogger.getInstance(context).logEventWithJson("balance_requested", eventData);

        } catch (Exception e) {
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("WELTELIO", "Exception raised", e);
        }
    }

    public void trackUpiError(UpiAccount upiAccount, String responseCode) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("bank_name", upiAccount.bankName);
            eventData.put("error_code", responseCode);
            // Looks up the readable message for the code, so the event carries both the code and
            // its text.
            eventData.put("error_message", UpiResponseMessages.getResponseMessage(responseCode));
            eventData.put("vpa", upiAccount.virtualAddress);
            eventData.put("mobile_no", upiAccount.mobileNo);
            eventData.put("bank_symbol", upiAccount.bankSymbol);
            eventData.put("type", "UPI");
            EventLogger.getInstance(context).logEventWithJson("upi_error_exception", eventData);
        } catch (Exception e) {
            AnalyticsTracker.getInstance(context).sendException(e);
            Log.e("WELTELIO", "Exception raised", e);
        }
    }
}
