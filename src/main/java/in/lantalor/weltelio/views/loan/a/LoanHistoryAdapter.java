/*
 * Binds a list of loan records into RecyclerView rows showing amount, loan id, charges, status
 * title, a relative time and the bank account used. Tapping a row animates its details panel open
 * or closed through the static expand and collapse helpers. Both helpers read a shared static
 * interpolator that each constructor call replaces, and they time the animation from the view's
 * height. Tapping the agreement text logs an event and shows the loan's HTML in a WebView dialog.
 */
package in.lantalor.weltelio.views.loan.a;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.utils.RelativeDateUtils;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.loan.models.LoanDetails;
import in.lantalor.weltelio.views.widgets.WeltelioTextView;

import java.util.ArrayList;

public class LoanHistoryAdapter extends RecyclerView.Adapter {

  ArrayList<LoanDetails> loans;
  Context context;
  /**
   * Static and reassigned by every constructor call, so all adapters and the static
   * expand/collapse helpers share whichever curve was created last.
   */
  private static Interpolator interpolator;

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindLoan((LoanHistoryViewHolder) holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

  public LoanHistoryAdapter(ArrayList<LoanDetails> loans, Context context) {
    this.loans = loans;
    this.context = context;
    // These are the two control points of a cubic Bézier curve. Motion starts slowly, speeds up in
    // the middle and eases into the end.
    interpolator = PathInterpolatorCompat.create(
        0.77f, 0.0f,
        0.175f, 1.0f);
  }

  /**
   * Start expanding the given view, to a visible state.
   **/
  public static void expand(final View view) {
    //noinspection ConstantConditions
    view.measure(
        View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    // The measure call above gives the view its parent's exact width and no height limit, so this
    // is the full height of its content.
    final int measuredHeight = view.getMeasuredHeight();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      // Before Lollipop the height is set to 1 pixel before the view is shown. From Lollipop on,
      // the existing height stays until the first animation frame.
      view.getLayoutParams().height = 1;
    }
    view.setVisibility(View.VISIBLE);

    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The height grows in proportion to time: with a measured height of 200 px, a frame at 0.5
        // sets 100 px. The last frame switches to WRAP_CONTENT so the panel can resize later.
        view.getLayoutParams().height = interpolatedTime == 1
            ? ViewGroup.LayoutParams.WRAP_CONTENT
            : (int) (measuredHeight * interpolatedTime);
        view.requestLayout();
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };
    a.setInterpolator(interpolator);
    a.setDuration(durationFor(view));
    view.startAnimation(a);
  }

  /**
   * Start collapsing the given view, to a hidden state.
   */
  public static void collapse(final View view) {
    // Uses the height from the last measure pass. A view that was never measured collapses from 0.
    final int measuredHeight = view.getMeasuredHeight();
    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The height shrinks from full toward zero: with 200 px, a frame at 0.25 sets 200 - 50 =
        // 150 px. The final frame hides the view rather than setting the height.
        if (interpolatedTime == 1) {
          view.setVisibility(View.GONE);
        } else {
          view.getLayoutParams().height = measuredHeight - (int) (measuredHeight * interpolatedTime);
          view.requestLayout();
        }
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };
    a.setInterpolator(interpolator);
    a.setDuration(durationFor(view));
    view.startAnimation(a);
  }

  private static int durationFor(View view) {
    // The duration in milliseconds equals the view's height in dp. For example, 300 px at density
    // 2 gives 150 ms, so taller panels animate for longer.
    int pxPerMs = (int) (view.getMeasuredHeight() / view.getContext().getResources().getDisplayMetrics().density);
    return pxPerMs;
  }

  /**
   * viewType is ignored, so every row uses the same item_loan_history layout.
   */
  public LoanHistoryViewHolder createHolder(ViewGroup parent, int viewType) {

    View view;
    LayoutInflater inflater;
    inflater = LayoutInflater.from(parent.getContext());
    view = inflater.inflate(R.layout.item_loan_history, parent, false);
    return new LoanHistoryViewHolder(view);
  }

  public void bindLoan(final LoanHistoryViewHolder holder, int position) {

    final LoanDetails loan = loans.get(position);
    // With zero attempts the amount is getLimit() alone. Otherwise it is the value of getCount() +
    // getRetries() + getLimit().
    if (loan.getAttempts() == 0){
      holder.amountView.setText("₹ " + String.valueOf(loan.getLimit()));
    } else {
      holder.amountView.setText("₹ " + String.valueOf(loan.getCount()+loan.getRetries()+loan.getLimit()));
    }
    // toUpperCase is called directly on getReference(), so every loan needs a non-null reference.
    holder.loanIdView.setText(context.getString(R.string.loan_id_) + loan.getReference().toUpperCase());
    // The charges line shows the value of getCount() + getRetries() + getRank().
    holder.miscChargesView.setText("₹ " + (loan.getCount()+loan.getRetries()+loan.getRank()));

    // One attempt is treated as paid back and timed from getStatus(). Any other count shows the
    // credited title, timed from getMessage().
    if (loan.getAttempts() == 1){
      holder.titleView.setText(R.string.paid_back_loan);
      holder.paybackTimeView.setText(RelativeDateUtils.formatTimestampRelative(loan.getStatus()));
    } else {
      holder.titleView.setText(R.string.loan_credited);
      holder.paybackTimeView.setText(RelativeDateUtils.formatTimestampRelative(loan.getMessage()));
    }

  BankAccount bankAccount = loan.getBankAccount();
  // With no bank account the bank views are cleared.
  if (bankAccount!=null){
    // Accounts with the "BKID" bank symbol show their MMID; all others show a masked account
    // number.
    if ("BKID".equals(bankAccount.getBankSymbol())){
      String mmid = bankAccount.getMmid();
      holder.bankAccountView.setText(mmid);
    } else {
      holder.bankAccountView.setText(BankUtils.maskAccountNumber(bankAccount.getAccountNumber()));
    }
    BankUtils bankUtils = new BankUtils(context);
    holder.bankSymbolView.setImageDrawable(bankUtils.getBankSquareIcon(bankAccount.getBankSymbol()));
    holder.bankNameView.setText(BankUtils.getBankFullName(bankAccount.getBankSymbol()), TextView.BufferType.SPANNABLE);
  } else {
    // Holders are recycled, so without this reset the bank details of a previously bound loan
    // would stay on screen.
    holder.bankAccountView.setText("");
    holder.bankSymbolView.setImageDrawable(null);
    holder.bankNameView.setText("");
  }

    // Listeners are reassigned on each bind, replacing those from the loan this holder showed
    // before, so the captured loan is always the current one.
    holder.agreementView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EventLogger.getInstance(context).logEvent("loans_history_read_agreement");
        showHtmlDialog(loan.getToken());
      }
    });

    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only the GONE and VISIBLE states are acted on. A panel that is INVISIBLE ignores the
        // tap, and only expanding is logged.
        if (holder.detailsLayout.getVisibility() == View.GONE) {
          EventLogger.getInstance(context).logEvent("loans_expand_pricing");
          expand(holder.detailsLayout);
        } else if (holder.detailsLayout.getVisibility() == View.VISIBLE){
            collapse(holder.detailsLayout);
          }
      }
    });
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemCount() {
    return loans.size();
  }

  /**
   * Builds a vertical layout holding a WebView with margins of 12, 10, 12 and 0 pixels, places it
   * in an AlertDialog and shows it with a close button.
   */
  private void showHtmlDialog(String html) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    LinearLayout linearLayout = new LinearLayout(context);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(12, 10, 12, 0);

    WebView webView = new WebView(context);
    // The HTML string itself is the page content, loaded with no base URL and no history URL.
    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    webView.getSettings().setJavaScriptEnabled(true);

    linearLayout.addView(webView, layoutParams);

    builder.setView(linearLayout);
    builder.setIcon(R.drawable.weltelio_notification);
    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    builder.show();
  }

  /**
   * Looks up all of the row's child views once, when the holder is created, so binding only sets
   * their contents.
   */
  class LoanHistoryViewHolder extends RecyclerView.ViewHolder {
    WeltelioTextView titleView;
    WeltelioTextView amountView;
    WeltelioTextView loanIdView;
    WeltelioTextView subtitleView;
    WeltelioTextView paybackTimeView;
    WeltelioTextView miscChargesView;
    WeltelioTextView agreementView;
    WeltelioTextView    bankNameView;
    WeltelioTextView    bankAccountView;
    ImageView           bankSymbolView;
    RelativeLayout expandLayout;
    LinearLayout detailsLayout;

    public LoanHistoryViewHolder(View itemView) {
      super(itemView);
      titleView = (WeltelioTextView) itemView.findViewById(R.id.title_loan_history);
      amountView = (WeltelioTextView) itemView.findViewById(R.id.amount_loan_history);
      loanIdView = (WeltelioTextView) itemView.findViewById(R.id.loan_id_history);
      subtitleView = (WeltelioTextView) itemView.findViewById(R.id.title_two_loan_history);
      paybackTimeView = (WeltelioTextView) itemView.findViewById(R.id.payback_timestamp_loan_history);
      miscChargesView = (WeltelioTextView) itemView.findViewById(R.id.misc_charges_loan_history);
      agreementView = (WeltelioTextView) itemView.findViewById(R.id.agreement_loan_history);
      bankNameView   = (WeltelioTextView) itemView.findViewById(R.id.bank_name_loan_history);
      bankAccountView   = (WeltelioTextView) itemView.findViewById(R.id.bank_account_no_loan_history);
      bankSymbolView = (ImageView) itemView.findViewById(R.id.bank_symbol_loan_history);
      expandLayout = (RelativeLayout) itemView.findViewById(R.id.expand_action_layout);
      detailsLayout = (LinearLayout) itemView.findViewById(R.id.loan_history_item_details);
    }
  }
}
