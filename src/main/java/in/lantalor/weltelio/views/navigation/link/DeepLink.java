package in.lantalor.weltelio.views.navigation.link;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's weltelio:// links: each host names the home-screen action that opens its page.
 */
public class DeepLink {

    private static final Map<String, String> ACTIONS = new HashMap<>();

    static {
        ACTIONS.put("invite_friends", "intent_action_show_invite");
        ACTIONS.put("referral", "intent_action_show_referral");
        ACTIONS.put("pay", "intent_action_show_payflow");
        ACTIONS.put("request", "intent_action_show_reqflow");
        ACTIONS.put("utilities", "intent_action_show_utility");
        ACTIONS.put("prepaid", "intent_action_utilities_prepaid");
        ACTIONS.put("datacard", "intent_action_utilities_datacard");
        ACTIONS.put("dth", "intent_action_utilities_dth");
        ACTIONS.put("manage_accounts", "intent_action_show_manage_accounts");
        ACTIONS.put("add_accounts", "intent_action_show_add_accounts");
        ACTIONS.put("history", "intent_action_show_transaction_history");
        ACTIONS.put("change_mpin", "intent_action_change_mpin");
        ACTIONS.put("loans", "intent_action_show_loans");
        ACTIONS.put("upi_inbox", "intent_action_upi_inbox");
        ACTIONS.put("upi_registration", "intent_action_upi_registration");
        ACTIONS.put("webview", "intent_action_show_webview");
    }

    public static boolean isSupported(String url) {
        return getAction(url) != null;
    }

    /** The home-screen action of a weltelio:// link, or null when the link is not one of ours. */
    public static String getAction(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (!"weltelio".equals(uri.getScheme()) || uri.getHost() == null) {
            return null;
        }
        return ACTIONS.get(uri.getHost());
    }
}
