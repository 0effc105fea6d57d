/*
 * Shows the outcome of a loan submission or payback. It reads amount, status, title, message,
 * account id, loan id and a payback flag from the fragment arguments, fills in a result screen,
 * and colours it for success, failure or pending. onAttach stores the context that the session
 * write and state colouring use, and onDetach clears it. onCreateView binds views first, then
 * listeners, then the payback flag, then the contents, because populateDetails reads isPayback.
 * The home button finishes the activity after a delay, and retry asks the loan activity to confirm
 * exit.
 */
package in.lantalor.weltelio.views.loan.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import in.weltelio.R;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.loan.LoanActivity;
import in.lantalor.weltelio.views.widgets.WeltelioTextView;

public class LoanSubmitFragment extends BaseLoanFragment {

  WeltelioTextView titleText;
  WeltelioTextView messageText;
  WeltelioTextView amountTitle;
  WeltelioTextView accountTitle;
  WeltelioTextView amountText;
  WeltelioTextView bankNameText;
  WeltelioTextView accountNumberText;
  WeltelioTextView loanIdText;
  WeltelioTextView homeButton;
  WeltelioTextView retryButton;
  private ImageView bankSymbol;
  private LinearLayout loanIdLayout;
  private View divider;
  /**
   * Stays false when there are no arguments or no "is_payback" entry.
   */
  private boolean isPayback;
  private Context context;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_loan_complete, container, false);
    bindViews(view);
    setupClickListeners();
    storePaybackFlag();
    setupViews();
    return view;
  }

  private void storePaybackFlag() {

    if (getArguments() != null) {
      isPayback = getArguments().getBoolean("is_payback", false);
    }
    // Writes the inverse of isPayback to a fixed session key: false for a payback, true otherwise.
    if (isPayback) {
      SessionManager.getInstance(context).putBoolean("UccX))2455#@))>Hsk", false);
    } else {
      SessionManager.getInstance(context).putBoolean("UccX))2455#@))>Hsk", true);
    }
  }

  private void setupViews() {

    populateDetails();
  }

  private void showLoanId() {

    // Assumes arguments exist; it is only reached from populateDetails after that check.
    String loanId = getArguments().getString("loan_id");
    // A null or empty loan id hides the id text, its layout and the divider together. Otherwise
    // all three are shown.
    if (TextUtils.isEmpty(loanId)) {
      loanIdText.setVisibility(View.GONE);
      loanIdLayout.setVisibility(View.GONE);
      divider.setVisibility(View.GONE);
    } else {
      loanIdLayout.setVisibility(View.VISIBLE);
      loanIdText.setVisibility(View.VISIBLE);
      divider.setVisibility(View.VISIBLE);
      loanIdText.setText(loanId);
    }
  }

  private void showBankAccount() {

    // Falls back to the session's bank account when no stored account matches the id. One of the
    // two must produce an account, because the code below dereferences it.
    BankAccount bankAccount =
        BankUtils.getAccountById(context, getArguments().getString("account_id"));

    if (bankAccount == null) {
      bankAccount = loanActivity.getSession().getDetails().getBankAccount();
    }
    String bankName = bankAccount.getBankName();
    bankNameText.setText(bankName);
    String bankSymbolName = bankAccount.getBankSymbol();
    // The "BKID" bank symbol shows the MMID; every other bank shows the masked account number.
    if ("BKID".equals(bankSymbolName)){
      String mmid = bankAccount.getMmid();
      accountNumberText.setText(mmid);
    } else {
      String accountNumber = bankAccount.getAccountNumber();
      accountNumberText.setText(BankUtils.maskAccountNumber(accountNumber));
    }
    BankUtils bankUtils = new BankUtils(context);
    bankSymbol.setImageDrawable(bankUtils.getBankSquareIcon(bankSymbolName));
  }

  private void populateDetails() {

    // With no arguments nothing is filled in, and the layout keeps its defaults.
    if (getArguments() != null) {
      amountText.setText("₹ " + getArguments().getString("amount"));
      String status = getArguments().getString("status");

      // Status is matched without regard to case. Only success and failure send an event, and any
      // other value, including null, applies no state styling.
      if ("success".equalsIgnoreCase(status)) {
        showSuccessState();
        loanActivity.sendEvent("loans_application_submission_successful",null);
      } else if ("failure".equalsIgnoreCase(status)) {
        showFailureState();
        loanActivity.sendEvent("loans_application_submission_failed",null);
      } else if ("pending".equalsIgnoreCase(status)) {
        showPendingState();
      }
      // Title and message fall back to empty text when the arguments do not contain them.
      titleText.setText(getArguments().getString("title", ""));
      messageText.setText(getArguments().getString("message", ""));
      showBankAccount();
      showLoanId();
      // The payback flag only changes the two headings; the amount and account are shown the same
      // way.
      if (isPayback) {
        amountTitle.setText(R.string.paid_back_amount);
        accountTitle.setText(R.string.paid_from);
      } else {
        amountTitle.setText(R.string.loan_amount);
        accountTitle.setText(R.string.will_be_credited_to);
      }
    }
  }

  /**
   * Casts the host to LoanActivity, so this fragment works only inside that activity. Pending
   * leaves the home button's text colour unchanged.
   */
  private void showPendingState() {
    ((LoanActivity) getActivity()).setStatusBarColor(getResources().getColor(R.color.weltelio_yellow));
    retryButton.setVisibility(View.VISIBLE);
    titleText.setTextColor(context.getResources().getColor(R.color.weltelio_yellow));
    homeButton.setBackgroundResource(R.drawable.ic_grey_unfilled);
    retryButton.setBackgroundResource(R.drawable.ic_grey_filled);
  }

  private void showFailureState() {
    ((LoanActivity) getActivity()).setStatusBarColor(getResources().getColor(R.color.weltelio_red));
    retryButton.setVisibility(View.VISIBLE);
    titleText.setTextColor(context.getResources().getColor(R.color.weltelio_red));
    homeButton.setBackgroundResource(R.drawable.red_ountine_selector);
    homeButton.setTextColor(getResources().getColor(R.color.weltelio_red));
    retryButton.setBackgroundResource(R.drawable.ic_grey_filled);
  }

  private void showSuccessState() {
    ((LoanActivity) getActivity()).setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
    retryButton.setVisibility(View.GONE);
    titleText.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
    homeButton.setBackgroundResource(R.drawable.transaction_complete_selector);
    homeButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
  }

  private void setupClickListeners() {
    homeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (getActivity() != null) {
          // Finish the activity after a one-second delay.
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            public void run() {
              // getActivity() may be null by the time this runs, so it is checked again here.
              if (getActivity() != null) {
                getActivity().finish();
              }
            }
          }, 1000);
        }
      }
    });

    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Retry hands control to the hosting loan activity through the reference kept by the base
        // class.
        loanActivity.confirmExit();
      }
    });
  }

  private void bindViews(View view) {

    messageText    = (WeltelioTextView) view.findViewById(R.id.loan_submit_message);
    titleText      = (WeltelioTextView) view.findViewById(R.id.loan_submit_title);
    amountTitle      = (WeltelioTextView) view.findViewById(R.id.loan_transaction_amount_title);
    accountTitle      = (WeltelioTextView) view.findViewById(R.id.loan_transaction_account_title);
    amountText     = (WeltelioTextView) view.findViewById(R.id.loan_submit_amount);
    bankNameText   = (WeltelioTextView) view.findViewById(R.id.loan_submit_bank_name);
    accountNumberText   = (WeltelioTextView) view.findViewById(R.id.loan_submit_account_number);
    loanIdText   = (WeltelioTextView) view.findViewById(R.id.loan_submit_loan_id);
    homeButton     = (WeltelioTextView) view.findViewById(R.id.loan_action_home);
    retryButton     = (WeltelioTextView) view.findViewById(R.id.loan_action_retry);
    bankSymbol = (ImageView) view.findViewById(R.id.img_loan_submit_bank_symbol);
    loanIdLayout = (LinearLayout) view.findViewById(R.id.loan_id_layout);
    // The divider is read as a plain View because only its visibility is changed.
    divider = view.findViewById(R.id.divider2);
  }

  @Override
  public void onAttach(Context context) {
    // The base class stores the LoanView before the context is kept here.
    super.onAttach(context);
    this.context = context;
  }

  @Override public void onDetach() {
    // The delayed finish in the home button's handler uses getActivity, not this field, so
    // clearing it here does not affect that callback.
    context = null;
    super.onDetach();
  }

  @Override public void onResume() {

    super.onResume();
  }
}
