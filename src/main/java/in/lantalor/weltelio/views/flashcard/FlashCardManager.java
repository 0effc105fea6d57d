/*
 * Decides when to show the MPIN flash card and builds it with a fixed image, title and message
 * plus the button actions. checkAndShow asks AccountStatusChecker whether the MPIN was changed
 * and, if it was not, calls show, which still needs shouldShow to pass unless override is true.
 * Once the card is shown, a session flag is set so the gated path does not show it again. A single
 * shared instance holds the context from the latest getInstance call and an optional bank account
 * that decides where the close button leads.
 */
package in.lantalor.weltelio.views.flashcard;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.api.AccountStatusChecker;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;
import in.lantalor.weltelio.views.navigation.link.DeepLinkRouter;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.settings.SettingsActivity;

public class FlashCardManager {
    /**
     * There is one shared instance, and each getInstance call overwrites its context with the
     * caller's.
     */
    public static FlashCardManager instance;
    public Context context;
    /**
     * This is set by setAccount; while it is null, the close button falls back to the bank symbol
     * stored in the session.
     */
    private BankAccount account;

    public static FlashCardManager getInstance(Context context) {
        if (instance == null) {
            instance = new FlashCardManager();
        }
        instance.context = context;
        return instance;
    }

    public void checkAndShow(final FragmentActivity activity) {
        AccountStatusChecker checker = new AccountStatusChecker(activity);
        checker.checkMpinChanged(new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                // This passes override as false, so the card still appears only when shouldShow
                // agrees.
                if (!result)
                    show(activity, false, true, true);
            }
        });
    }


    public void setAccount(final BankAccount account) {
        this.account = account;

    }

    public void show(final FragmentActivity activity, boolean override, boolean showDone, boolean showClose) {

        // override skips the session checks entirely, so the card can appear again even after it
        // was flagged as seen.
        if (override || shouldShow(activity)) {
            FlashCardDialog dialog = new FlashCardDialog();

            dialog.setImage(activity.getResources().getDrawable(R.drawable.flashcard_mpin_doodle));

            dialog.setMessage(activity.getString(R.string.mpin_digit_code_provided_by_your_bank));
            dialog.setTitle(activity.getString(R.string.do_you_have_an_mpin));

            // The activity is passed twice: once as the activity, for the instanceof checks and
            // string lookups, and once as the context used to start activities and log events.
            configureButtons(activity, dialog, activity, showDone, showClose);

            dialog.setCancelable(true);
            dialog.show(activity.getSupportFragmentManager(), "FCF-0");
            // The flag is written right after show, so shouldShow returns false from then on, and
            // override calls set it too.
            SessionManager.getInstance(activity).putBoolean("change.mpin.notified", true);

        }
    }

    private void configureButtons(final FragmentActivity activity, FlashCardDialog dialog, final Context context,
                                  boolean showDone, boolean showClose) {

        dialog.setShowDone(showDone);
        dialog.setShowClose(showClose);

        // Labels and listeners are only configured for buttons that will be visible.
        if (showDone) {
            dialog.setDoneText(activity.getString(R.string.change_mpin_now));
            dialog.setDoneListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // FlashCardDialog's done handler has already dismissed the card by the time
                    // this starts CoreActivity with the custom action.
                    Intent intent = new Intent(context, CoreActivity.class);
                    intent.setAction("intent_action_change_mpin");
                    EventLogger.getInstance(context).logEvent("flashcard_change_mpin");
                    context.startActivity(intent);
                }
            });
        }

        if (showClose) {
            dialog.setCloseText(activity.getString(R.string.generate_mpin));
            dialog.setCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an account set, a bank symbol equal to the fixed value goes to the
                    // deep-link setup. Other banks open the walkthrough page for their lowercased
                    // symbol, through whichever opener the host activity type offers. A host of
                    // none of the three types opens nothing.
                    if (account != null) {
                        if (account.getBankSymbol().equals("HDFC")) {
                            DeepLinkRouter.openHdfcMpinSetup(context, account.getBankId());
                        } else if (activity instanceof SettingsActivity) {
                            ((SettingsActivity) activity).openWebView("https://www.app.example/walkthroughs/" + account.getBankSymbol().toLowerCase() + "/mpin", true);

                        } else if (activity instanceof MultipleAccountActivity) {
                            ((MultipleAccountActivity) activity).openWebPage("https://www.app.example/walkthroughs/" + account.getBankSymbol().toLowerCase() + "/mpin", true);

                        } else if (activity instanceof CoreActivity) {
                            ((CoreActivity) activity).openWebPage("https://www.app.example/walkthroughs/" + account.getBankSymbol().toLowerCase() + "/mpin");

                        }
                    } else {
                        // Without an account, the bank symbol is read from the session under this
                        // key. For the matching bank, only a CoreActivity host opens anything,
                        // which is the help page for the primary account's bank.
                        if (SessionManager.getInstance(context).getString("h4RlGkE623").equals("HDFC")) {
                            if (activity instanceof CoreActivity)
                                ((CoreActivity) activity).openAccountHelpPage(SessionManager.getInstance(context).getPrimaryAccount().getBankId());
                        } else if (activity instanceof SettingsActivity) {
                            ((SettingsActivity) activity).openWebView("https://www.app.example/walkthroughs/" + SessionManager.getInstance(context).getString("h4RlGkE623").toLowerCase() + "/mpin", true);

                        } else if (activity instanceof MultipleAccountActivity) {
                            ((MultipleAccountActivity) activity).openWebPage("https://www.app.example/walkthroughs/" + SessionManager.getInstance(context).getString("h4RlGkE623").toLowerCase() + "/mpin", true);

                        } else if (activity instanceof CoreActivity) {
                            ((CoreActivity) activity).openWebPage("https://www.app.example/walkthroughs/" + SessionManager.getInstance(context).getString("h4RlGkE623").toLowerCase() + "/mpin");

                        }
                    }
                    // The event is logged after the branch, whether or not any page was opened.
                    EventLogger.getInstance(context).logEvent("flashcard_generate_mpin");
                }
            });
        }
    }

    private boolean shouldShow(Context context) {

        // The card is due only when it has not been flagged, the primary account's bank symbol
        // equals the fixed value and the stored transaction count is exactly zero. For example,
        // with the flag false, the matching symbol and a count of 1, the result is false.
        int transactionCount = SessionManager.getInstance(context).getInt("transaction.count");
        boolean shown = SessionManager.getInstance(context).getBoolean("change.mpin.notified");
        String bankSym = SessionManager.getInstance(context).getPrimaryAccount().getBankSymbol();

        //check bank, regular txn
        return !shown && "HDFC".equals(bankSym) && transactionCount == 0;

    }

}
