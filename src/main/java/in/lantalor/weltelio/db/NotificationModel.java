/*
 * Holds one notification row (id, type, JSON data string, status) and turns it into display text.
 * getTitle and getMessage switch on type and fill string resources or built-in text with values
 * from getExtra. getExtra parses data into a key-to-string map on first use and caches it.
 * NotificationStore persists only type, data and status, so category, subtitle, sound and the read
 * and visible flags exist only on the object.
 */
package in.lantalor.weltelio.db;

import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import in.weltelio.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationModel implements Serializable {

    private boolean read = false;

    private boolean visible = true;

    private long id;

    private String type;

    private String data;

    /**
     * NotificationStore counts 0 as unread and sets 1 when it marks all read.
     */
    private int status;

    private String category;
    private String subtitle;

    private String sound;

    /**
     * Built by parseExtras on the first getExtra call and then kept, so a later setData does not
     * change what getExtra returns.
     */
    private HashMap<String, String> extras;

    /**
     * Expects the column order _id, type, data, status, as in NotificationStore's columns array.
     * All other fields keep their defaults: read is false and visible is true.
     */
    public static NotificationModel fromCursor(Cursor cursor) {
        NotificationModel n = new NotificationModel();
        n.setId(cursor.getLong(0));
        n.setType(cursor.getString(1));
        n.setData(cursor.getString(2));
        n.setStatus(cursor.getInt(3));
        return n;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
    /**
     * Unknown types keep the default title set on the next line. A null type throws
     * NullPointerException, as any switch on a null String does.
     */
    public String getTitle(Resources resources) {
        String title = "ExamplePay";
        switch (type) {
            case "request":
            case "upi_collect":
                title = resources.getString(R.string.request_notification_title);
                break;
            case "reminder":
                title = "You have got a reminder";
                break;
            case "info":
                // A missing or empty title extra falls back to "Info".
                title = getExtra("title");
                if (TextUtils.isEmpty(title)) {
                    title = "Info";
                }
                break;
            case "new_contact":
                title = "New contact";
                break;
            case "split":
                title = resources.getString(R.string.split_notification_title);
                break;
            case "pay":
                title = resources.getString(R.string.payment_recieving_title);
                break;
            case "transaction_completed":
                title = "Transaction completed";
                break;
            case "pay_status":
                // getExtra returns "" for a missing key, so this equals call cannot hit null. Any
                // status other than "success", including none at all, gives the failure title.
                if (getExtra("trxn_status").equals("success")) {
                    title = "Payment successful!";
                } else {
                    title = "Payment failed";
                }
                break;
            case "recharge":
                if (getExtra("status").equals("success") || !getExtra("status").equals("failure")) {
                }
                // Recharge notifications fall through to the merchant payment title
            case "chillrpay":
                title = resources.getString(R.string.chillrpay_notification_title);
                break;
            case "MOENGAGE":
                // There is no fallback here: a missing gcm_title yields an empty title.
                title = getExtra("gcm_title");
                break;
        }
        return title;
    }

    /**
     * Uses the same dispatch as getTitle, but over its own set of types. For example, say_thanks
     * gets a message here while its title stays the default.
     */
    public String getMessage(Resources resources) {
        String message = "ExamplePay";
        switch (type) {
            case "request":
            case "upi_collect":
                // A non-empty remarks extra selects the three-argument format (name, amount,
                // remarks); otherwise the two-argument form is used. The reminder and split cases
                // follow the same pattern.
                if (!TextUtils.isEmpty(getExtra("remarks"))) {
                    message = String.format(resources.getString(R.string.request_notification_text), getExtra("contact_name"), getExtra("amount"), getExtra("remarks"));
                } else {
                    message = String.format(resources.getString(R.string.request_notification_no_remarks), getExtra("contact_name"), getExtra("amount"));
                }
                break;
            case "reminder":
                if (!TextUtils.isEmpty(getExtra("remarks"))) {
                    message = String.format(resources.getString(R.string.remind_notification_text), getExtra("contact_name"), getExtra("amount"), getExtra("remarks"));
                } else {
                    message = String.format(resources.getString(R.string.remind_notification_text_no_remarks), getExtra("contact_name"), getExtra("amount"));
                }
                break;
            case "split":
                if (!TextUtils.isEmpty(getExtra("remarks"))) {
                    message = String.format(resources.getString(R.string.split_notification_text), getExtra("contact_name"), getExtra("amount"), getExtra("remarks"));
                } else {
                    message = String.format(resources.getString(R.string.split_notification_text_no_remarks), getExtra("contact_name"), getExtra("amount"));
                }
                break;
            case "pay":
                message = String.format(resources.getString(R.string.payment_recieving_notification), getExtra("contact_name"), getExtra("amount"));
                break;
            case "say_thanks":
                message = String.format(resources.getString(R.string.say_thanks_notification_text), getExtra("contact_name"), getExtra("amount"));
                break;
            case "chillrpay":
                message = String.format(resources.getString(R.string.chillrpay_pay_message), getExtra("merchant_name"), getExtra("amount"));
                break;
            case "recharge":
                // Example: status "success" with amount "150" gives "Your recharge for amount ₹150
                // was successful.". Any status other than success or failure falls back to the
                // merchant payment text.
                if (getExtra("status").equals("success")){
                    message=String.format("Your recharge for amount ₹"+getExtra("amount")+" was successful.");
                }else if (getExtra("status").equals("failure")){
                    message = String.format("Your recharge for amount ₹"+getExtra("amount")+" couldn't be processed.");
                } else {
                    message = String.format(resources.getString(R.string.chillrpay_pay_message), getExtra("merchant_name"), getExtra("amount"));
                }
                break;
            case "pay_status":
                if (getExtra("trxn_status").equals("success")) {
                    message = String.format("Your payment to " + getExtra("contact_name") + " for amount ₹" + getExtra("amount") + " was successful.");

                } else {
                    message = String.format("Your payment to " + getExtra("contact_name") + " for amount ₹" + getExtra("amount") + " couldn't be processed. Please try again.");
                }
                break;
            case "transaction_completed":
                message = String.format(resources.getString(R.string.transaction_completed_notification), getExtra("uuid"));
                break;
            case "info":
                // A missing message extra gives an empty string, not the default.
                message = getExtra("message");
                break;
            case "new_contact":
                message = String.format(resources.getString(R.string.new_contact_info_message), getExtra("contact_name"));
                break;
            case "MOENGAGE":
                message = getExtra("gcm_alert");
                break;
        }
        return message;
    }

    /**
     * Returns "" for any key absent from data, and for every key when data failed to parse.
     */
    public String getExtra(String key) {
        if (extras == null) parseExtras();

        if (extras.containsKey(key)){
            return extras.get(key);
        }

        return "";
    }

    private void parseExtras() {
        extras = new HashMap<>();

        try {
            // Reads only top-level keys, each value through getString. On a JSONException the map
            // keeps the pairs added before the failure, which is none when data itself is not
            // valid JSON.
            JSONObject payload = new JSONObject(data);
            Iterator<String> keysIt = payload.keys();
            while (keysIt.hasNext()) {
                String key = keysIt.next();
                String value = payload.getString(key);

                this.extras.put(key, value);
            }
        } catch (JSONException e) {
            Log.e("EXAMPLEPAY", "JSON parse failed in notification data.", e);
        }
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getSound() {
        return sound;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
