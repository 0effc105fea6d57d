package in.lantalor.weltelio.views.navigation.link;

import android.content.Context;
import android.content.Intent;

import in.lantalor.weltelio.views.upi.HdfcRegistrationActivity;

/**
 * Opens screens that a link or a flash card asks for.
 */
public class DeepLinkRouter {

    public static void openHdfcMpinSetup(Context context, String bankId) {
        Intent intent = new Intent(context, HdfcRegistrationActivity.class);
        intent.putExtra("action", "set_mpin");
        intent.putExtra("bank_id", bankId);
        context.startActivity(intent);
    }
}
