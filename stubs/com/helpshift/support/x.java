/*
 * Stands in for Helpshift's support screens (obfuscated name, as RegistrationActivity calls it):
 * a(...) opens a conversation, b(...) the FAQs. There is no support service here, so each shows a
 * plain dialog saying so.
 */
package com.helpshift.support;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.Map;

public class x {
    public static void a(Activity activity, Map config) {
        show(activity, "Live chat", "Live chat is not available here.");
    }

    public static void b(Activity activity, Map config) {
        show(activity, "Help", "Help articles are not available here.");
    }

    private static void show(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
