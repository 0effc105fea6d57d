/*
 * Runs the loan flow as a stack of fragments in one container: the amount screen, two KYC steps,
 * PIN entry and a result screen, each pushed through showFragment onto the back stack. The
 * activity implements LoanView, so the shared LoanController calls back into it to show or hide
 * the progress overlay, move to the next step and show results. A LoanSession built in onCreate
 * holds the loan details and kept items, and both sides read it. Back navigation is gated by the
 * static progress flag and by the exit confirmation on the result screen.
 */
package in.lantalor.weltelio.views.loan;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.views.ProgressFragment;
import in.lantalor.weltelio.views.core.BaseActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.loan.fragments.KycProofFragment;
import in.lantalor.weltelio.views.loan.fragments.LoanKycFragment;
import in.lantalor.weltelio.views.loan.fragments.LoanMainFragment;
import in.lantalor.weltelio.views.loan.fragments.LoanSubmitFragment;
import in.lantalor.weltelio.views.loan.fragments.PinEntryFragment;
import in.lantalor.weltelio.views.loan.models.LoanDetails;
import in.lantalor.weltelio.views.loan.models.LoanSession;
import in.lantalor.weltelio.views.widgets.WeltelioTextView;

import org.json.JSONObject;

public class LoanActivity extends BaseActivity implements LoanView {

    /**
     * Last fragment committed by showFragment; back handling does not use it and looks up the top
     * fragment by tag instead.
     */
    private Fragment currentFragment;
    private FrameLayout overlayFrame;
    private LoanController controller;
    private int retryCount = 0;
    /**
     * Set by confirmExit just before a programmatic back press so the result screen may be left;
     * reset once it is used.
     */
    private boolean exitConfirmed = false;
    /**
     * Static, so every instance of the activity shares it; true between showProgress and
     * hideProgress, and while true onBackPressed does nothing.
     */
    public static boolean progressVisible = false;
    LoanSession session;
    private Toolbar toolbar;
    private WeltelioTextView titleView;
    private WeltelioTextView amountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan);
        overlayFrame = (FrameLayout) findViewById(R.id.overlay_progress_frame);
        amountView = (WeltelioTextView)findViewById(R.id.loan_toolbar_amount);
        // Fresh details for each activity start, while the kept items come from SessionManager
        // under the same key string the controller writes back after a successful request.
        session = new LoanSession();
        LoanDetails loanDetails = new LoanDetails();

        session.setDetails(loanDetails);
        session.setItems(SessionManager.getInstance(this).getItems("PPdc^bk&B@11983_dDa&$"));

        // Rebinds the singleton controller to this activity, both as its view and as its context.
        controller = LoanController.getInstance(this, this);
        setupToolbar();
        // Pushes the amount screen as the first back stack entry, under tag "0".
        showLoanAmount();
    }

    @Override
    public LoanSession getSession() {
        return session;
    }

    public void showLoanAmount() {
        showFragment(new LoanMainFragment(), null, true, true, null);
    }

    @Override
    public void setAmountText(String amountText) {
        // Setting text also makes the view visible again after hideAmount.
        if (amountView != null) {
            amountView.setText(amountText);
            amountView.setVisibility(View.VISIBLE);
        }
    }

    public void hideAmount() {
        if (amountView != null) {
            amountView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showProgress(String message) {
        // Skipped while finishing, so the flag and the overlay keep their state.
        if (!this.isFinishing()) {
            progressVisible = true;
            overlayFrame.setVisibility(View.VISIBLE);
            // A clickable overlay takes the touches meant for the fragment beneath while the work
            // runs.
            overlayFrame.setClickable(true);
            FragmentManager fm = getSupportFragmentManager();
            ProgressFragment progressFragment = new ProgressFragment();
            progressFragment.setTitle(message);
            // commitAllowingStateLoss lets the overlay appear even after the state is saved, at
            // the cost of losing it on restore.
            fm.beginTransaction().replace(R.id.overlay_progress_frame, progressFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void hideProgress() {
        if (!this.isFinishing()) {
            progressVisible = false;
            // Only the frame is hidden; the ProgressFragment stays attached until the next
            // showProgress replaces it.
            overlayFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void showKycStepOne() {
        showFragment(new LoanKycFragment(), null, true, true, null);
    }

    @Override
    public void showNextStep() {
        // No navigation here: the controller calls showKycStepTwo only when the save reports
        // success.
        controller.saveKycDetails(getSession().getDetails());
    }

    /**
     * After the proofs and the agreement: the MPIN step when the offer asks for it, else the
     * request itself, as the apply button does.
     */
    @Override
    public void submitLoan(boolean isPayback) {
        // With the empty PIN, submitLoanRequest shows the processing message instead of the
        // validating one.
        if (getSession().getDetails().isValid()) {
            showMpin(isPayback);
        } else {
            submitRequest("", "", isPayback);
        }
    }

    @Override
    public void showKycStepTwo() {
        sendEvent("loans_kyc_step2", null);
        showFragment(new KycProofFragment(), null, true, true, null);
    }

    @Override
    public void showMpin(boolean isPayback) {
        Bundle arguments = new Bundle();
        // The flag travels with the PIN screen, so both flows share it.
        arguments.putBoolean("is_payback", isPayback);

        if (isPayback) {
            sendEvent("loans_MPIN_loan_repayment", null);
        } else {
            sendEvent("loans_MPIN_loan_application", null);
        }
        showFragment(new PinEntryFragment(), arguments, true, true, null);
    }

    @Override
    public void submitRequest(String mpin, String cardToken, boolean isPayback) {
        // Repayment sends the reference held in the session details, which the controller sets
        // from each reply's loan_id.
        if (isPayback) {
            controller.payLoanBack(mpin, getSession().getDetails().getReference());
        } else {
            controller.submitLoanRequest(mpin);
        }
    }


    @Override
    public void showLoanResult(Bundle details) {
        // The toolbar comes back only when onBackPressed leaves the result screen after
        // confirmExit.
        hideToolbar();
        showFragment(new LoanSubmitFragment(), details, true, true, null);
    }

    @Override
    public void confirmExit() {
        // Without this flag onBackPressed ignores back presses on the result screen.
        exitConfirmed = true;
        onBackPressed();
    }

    @Override
    public void sendEvent(String eventName, JSONObject userParams) {
        // A null or empty JSON object logs a plain event with no params.
        if(userParams != null && userParams.length() >0) {
            EventLogger.getInstance(this).logEventWithJson(eventName, userParams);
        } else {
            EventLogger.getInstance(this).logEvent(eventName);
        }
    }

    public void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    public void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (WeltelioTextView) findViewById(R.id.loan_toolbar_title);
        setSupportActionBar(toolbar);

        // The title is set both on the action bar and on the custom title view.
        toolbar.setBackgroundResource(R.color.colorPrimary);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.category_loan);
        titleView.setText(R.string.category_loan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow acts like the back key, with the same gating.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Adds newFragment on top of the container without replacing the one below, so earlier screens
     * stay attached underneath. The tag is the back stack count before this transaction, which
     * getCurrentFragment relies on: with two entries the new fragment gets tag "2", the count
     * becomes 3 once committed, and a lookup of index 2 finds it. A non-null currentFragment
     * argument is removed and the top entry popped first. Any exception is printed and swallowed,
     * leaving the screen as it was.
     */
    public void showFragment(Fragment newFragment, Bundle args, boolean addToStack, boolean animate, Fragment currentFragment) {
        try {
            if (args != null) {
                newFragment.setArguments(args);
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (animate)
                ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_right_out);
            if (currentFragment != null) {
                ft.remove(currentFragment);
                // Pops at once, before this transaction is committed.
                fm.popBackStackImmediate();
            }
            if (addToStack) {
                ft.addToBackStack(newFragment.getClass().getSimpleName());
            }

            ft.add(R.id.fragment_container, newFragment, Integer.toString(getBackStackCount()));
            // When finishing, the transaction is built but never committed and the field keeps its
            // old value.
            if (!isFinishing()) {
                    ft.commitAllowingStateLoss();
                    this.currentFragment = newFragment;

            }

            // Runs the commit now, so the back stack count and tags are current for the next call.
            fm.executePendingTransactions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStatusBarColor3(int color) {
        // setStatusBarColor exists only from Lollipop on; older versions keep their color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(color);
        }
    }


    @Override
    public void onBackPressed() {
        // While the progress overlay is shown, back does nothing at all.
        if (!progressVisible) {
            if (getCurrentFragment() instanceof LoanSubmitFragment) {
                // The result screen can be left only after confirmExit.
                if (!exitConfirmed) {
                    return;
                } else {
                    exitConfirmed = false;
                    // Restores the status bar color and the toolbar before the result screen is
                    // popped.
                    setStatusBarColor3(getResources().getColor(R.color.colorPrimaryDark));
                    showToolbar();
                    super.onBackPressed();
                }
            }
            // The amount screen is the bottom entry, so back from it closes the activity instead
            // of leaving an empty container.
            if (getCurrentFragment() instanceof LoanMainFragment) {
                finish();
            } else {
                // Leaving PIN entry also hides the amount in the toolbar.
                if (getCurrentFragment() instanceof PinEntryFragment) {
                    hideAmount();
                }
                super.onBackPressed();
            }
        }
    }

    /**
     * Returns the number of fragments in the back stack
     *
     * @return number of fragments in the back stack
     */
    protected int getBackStackCount() {
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    /**
     * Finds a fragment that was identified by the given index on its entry to the back stack.
     *
     * @param index the index identifying the fragment (0-based).
     * @return the fragment if found otherwise null.
     */
    private Fragment findFragmentByIndex(int index) {
        //-- check if back stack has entries
        return getBackStackCount() > 0 ? getSupportFragmentManager().findFragmentByTag(Integer.toString(index)) : null;

    }

    /**
     * Returns the currently displayed fragment.
     *
     * @return the currently active fragment
     */
    public Fragment getCurrentFragment(){
        // The top entry's tag is the count minus one, as set by showFragment; with an empty back
        // stack the lookup returns null.
        return findFragmentByIndex(getBackStackCount() - 1);
    }
}
