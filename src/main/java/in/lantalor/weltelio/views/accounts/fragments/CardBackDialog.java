/*
 * Shows an account's transaction limits in a themed pop-up dialog with a close button.
 * onCreateDialog inflates the layout, reads the account from the arguments set by newInstance,
 * binds the views and then fills them. That order matters because filling uses both the bound
 * fields and the account. The daily and monthly figures prefer the user's own limits over the
 * bank's, while the per-transaction figure always comes from the bank's limits.
 */
package in.lantalor.weltelio.views.accounts.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.views.accounts.BankAccount;

public class CardBackDialog extends DialogFragment{
    private TextView singleLimitText;
    private TextView dailyLimitText;
    private TextView monthlyLimitText;
    private Context context;
    private BankAccount bankAccount;
    private ImageView closeButton;

    public static CardBackDialog newInstance(BankAccount account) {
        Bundle args = new Bundle();
        args.putSerializable("account", account);
        CardBackDialog fragment = new CardBackDialog();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.layout_credit_card_view_back, null);
        // The theme wrapper makes the dialog builder use the popup_theme style instead of the
        // activity's theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.popup_theme);
        AlertDialog dialog = new AlertDialog.Builder(ctw).create();
        dialog.setView(layout);
        bankAccount = (BankAccount)getArguments().getSerializable("account");
        bindViews(layout);
        populateLimits();
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        this.context = null;
        super.onDetach();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void bindViews(View rootView) {
        singleLimitText = (TextView) rootView.findViewById(R.id.single_transaction_limit);
        dailyLimitText = (TextView) rootView.findViewById(R.id.daily_transaction_limit);
        monthlyLimitText = (TextView) rootView.findViewById(R.id.monthly_transaction_limit);
        closeButton = (ImageView) rootView.findViewById(R.id.limit_close_button);
    }

    private void populateLimits() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // When the account has no bank limits, the three text views keep whatever the layout
        // shows, and user-defined limits are not shown either.
        if (bankAccount.getLimits() != null) {
            String dailyLimit, monthlyLimit;
            // For example, a user-defined daily limit of "5000" is shown even if the bank allows
            // "100000"; with no user value, the bank's daily limit is shown.
            if (bankAccount.getUserDefinedDailyLimit() != null) {
                dailyLimit = bankAccount.getUserDefinedDailyLimit();
            } else {
                dailyLimit = bankAccount.getLimits().getDailyTransactionLimit();
            }
            if (bankAccount.getUserDefinedMonthlyLimit() != null) {
                monthlyLimit = bankAccount.getUserDefinedMonthlyLimit();
            } else {
                monthlyLimit = bankAccount.getLimits().getMonthlyTransactionLimit();
            }
            // Each value is inserted as text into its own format string resource.
            singleLimitText.setText(String.format(getString(R.string.single_transaction_limit), bankAccount.getLimits().getPerTransactionLimit()));
            dailyLimitText.setText(String.format(getString(R.string.upto_in_a_day), dailyLimit));
            monthlyLimitText.setText(String.format(getString(R.string.monthly_transaction_limits), monthlyLimit));
        }
    }
}
