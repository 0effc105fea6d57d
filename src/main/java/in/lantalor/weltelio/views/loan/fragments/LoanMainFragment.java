/*
 * Shows the user's loan offer, the status of any active loan and the loan history, and starts the
 * apply and pay-back flows. onCreateView binds the views and attaches the click handlers, then
 * starts a background fetch of loan details. The reply is parsed into the host activity's shared
 * LoanSession and its LoanDetails, and populateLoanInfo then fills the screen from that session.
 * The apply and pay-back buttons branch on flags that the fetch wrote into the session, so they
 * act on default values until that fetch has finished. The agreement HTML is fetched on the first
 * need and cached. The static expand and collapse methods animate a view's height for the pricing
 * panel.
 */
package in.lantalor.weltelio.views.loan.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.SecureApiClient;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.b.HelpshiftSupport;
import in.lantalor.weltelio.utils.RelativeDateUtils;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.loan.LoanView;
import in.lantalor.weltelio.views.loan.a.LoanHistoryAdapter;
import in.lantalor.weltelio.views.loan.a.NoteAdapter;
import in.lantalor.weltelio.views.loan.models.LoanDetails;
import in.lantalor.weltelio.views.loan.models.LoanSession;
import in.lantalor.weltelio.views.loan.models.LoanText;
import in.lantalor.weltelio.views.widgets.WeltelioTextView;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * loanActivity is used throughout but not declared here, so it is inherited through
 * BaseLoanFragment. Every session read and write goes through it.
 */
public class LoanMainFragment extends BaseLoanFragment {
    /**
     * Set in onAttach and cleared in onDetach. Both async result handlers test it for null to drop
     * replies that arrive after the fragment has been detached.
     */
    private Context hostContext;
    WeltelioTextView titleOne, availableCreditText, titleTwo, paybackDaysText, loanId,
            loanFeeText, approvalWithinText, loanHelp, loanApply, payBack, gracePeriod,
            loanStatusTitle, loanStatusMessage, processingFee, interest, tax, latePaymentNote;
    ImageView expandIcon, statusIcon;
    ListView contentMoreList;
    RelativeLayout topLayout, calculationDetailsLayout, approvalTimeLayout, statusLayout,
            loanIdLayout, repayLayout, helpLayout, paybackLayout;
    LinearLayout loanHistoryLayout, expandLayout, moreInfoLayout, poweredByLayout;
    /**
     * Static, so all instances share it. It is assigned only in populateLoanInfo, and expand and
     * collapse read it when they start.
     */
    private static Interpolator interpolator;
    /**
     * True while the pricing panel is open. The expand icon's click handler flips it before
     * starting the matching animation.
     */
    boolean expanded = false;
    /**
     * Starts true and becomes false only when eligible_loan_info is an empty object. Nothing in
     * this class sets it back to true.
     */
    boolean loanInfoAvailable = true;
    private String[] texts;
    /**
     * Cached agreement HTML. While it is empty, an apply tap fetches it again instead of opening
     * the dialog.
     */
    String agreementContent;
    RecyclerView loanHistoryList;

    /**
     * Measures the view at the parent's exact width with unbounded height to learn its natural
     * height, then grows it from 1 px to that height. The parent must already be laid out, or the
     * width spec is 0. Example: target 300 px, interpolated time 0.5 gives a height of 150.
     */
    public static Animation expand(final View view) {
        int matchParentMeasureSpec = View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
        int wrapContentMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(matchParentMeasureSpec, wrapContentMeasureSpec);
        final int targetHeight = view.getMeasuredHeight();

        // Resets any height left behind by an earlier collapse and makes the view visible at
        // almost no height before the first frame.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the height becomes WRAP_CONTENT rather than the measured
                // pixel count, so later content changes still resize the view.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setInterpolator(interpolator);
        a.setDuration(animationDuration(view));
        view.startAnimation(a);
        return a;
    }

    /**
     * Shrinks from the current measured height to nothing. Example: initial 300 px, interpolated
     * time 0.25 gives 300 - 75 = 225.
     */
    public static Animation collapse(final View view) {
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame hides the view instead of setting height 0. The layout height is
                // left at the previous frame's value until expand overwrites it.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setInterpolator(interpolator);
        a.setDuration(animationDuration(view));
        view.startAnimation(a);
        return a;
    }

    /**
     * Duration in milliseconds equals the view's measured height in density-independent pixels,
     * truncated to an int, so motion runs at about 1 dp per ms. Example: 300 px at density 2.0
     * gives 150 dp, which is 150 ms. A zero-height view gets a zero duration.
     */
    private static int animationDuration(View view) {
        int animationDistancePerSecond = (int) (view.getMeasuredHeight() / view.getContext().getResources().getDisplayMetrics().density);
        final int duration = animationDistancePerSecond;
        return duration;
    }

    /**
     * Order matters. The listeners reference fields that bindViews sets, and the fetch starts
     * last, so its result handler finds every view already bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loan_main, container, false);
        bindViews(view);
        setupClickListeners();
        loadLoanDetails();
        return view;
    }

    /**
     * Each cast must match the widget type declared for that id in the inflated layout, or a
     * ClassCastException is thrown here.
     */
    private void bindViews(View view) {
        titleOne = (WeltelioTextView) view.findViewById(R.id.title_one);
        availableCreditText = (WeltelioTextView) view.findViewById(R.id.loan_available_credit_text);
        titleTwo = (WeltelioTextView) view.findViewById(R.id.title_two);
        paybackDaysText = (WeltelioTextView) view.findViewById(R.id.loan_payback_days_text);
        loanId = (WeltelioTextView) view.findViewById(R.id.loan_id);
        loanFeeText = (WeltelioTextView) view.findViewById(R.id._loan_fee_text);
        approvalWithinText = (WeltelioTextView) view.findViewById(R.id.approval_within_text);
        loanHelp = (WeltelioTextView) view.findViewById(R.id.loan_help);
        loanApply = (WeltelioTextView) view.findViewById(R.id.loan_apply);
        payBack = (WeltelioTextView) view.findViewById(R.id.pay_back);
        gracePeriod = (WeltelioTextView) view.findViewById(R.id.grace_period);
        loanStatusTitle = (WeltelioTextView) view.findViewById(R.id.loan_status_title);
        loanStatusMessage = (WeltelioTextView) view.findViewById(R.id.loan_status_message);
        processingFee = (WeltelioTextView) view.findViewById(R.id.processing_fee);
        interest = (WeltelioTextView) view.findViewById(R.id.interest);
        tax = (WeltelioTextView) view.findViewById(R.id.tax);
        latePaymentNote = (WeltelioTextView) view.findViewById(R.id.late_payment_note);

        expandIcon = (ImageView) view.findViewById(R.id.img_loan_process_expand);
        statusIcon = (ImageView) view.findViewById(R.id.img_loan_status);

        contentMoreList = (ListView) view.findViewById(R.id.content_more_list);
        loanHistoryList = (RecyclerView) view.findViewById(R.id.loan_history_list);

        topLayout = (RelativeLayout) view.findViewById(R.id.top_layout);
        calculationDetailsLayout = (RelativeLayout) view.findViewById(R.id.loan_calculation_details_layout);
        approvalTimeLayout = (RelativeLayout) view.findViewById(R.id.approval_time_layout);
        statusLayout = (RelativeLayout) view.findViewById(R.id.loan_status_layout);
        loanIdLayout = (RelativeLayout) view.findViewById(R.id.loan_id_layout);
        repayLayout = (RelativeLayout) view.findViewById(R.id.repay_layout);
        helpLayout = (RelativeLayout) view.findViewById(R.id.help_layout);
        paybackLayout = (RelativeLayout) view.findViewById(R.id.payback_layout);

        loanHistoryLayout = (LinearLayout) view.findViewById(R.id.loan_history_layout);
        expandLayout = (LinearLayout) view.findViewById(R.id.expand_layout);
        moreInfoLayout = (LinearLayout) view.findViewById(R.id.more_info_layout);
        poweredByLayout = (LinearLayout) view.findViewById(R.id.powered_by_layout);
    }

    private void setupClickListeners() {
        // Logs the support event, then opens the help centre against the hosting activity.
        loanHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loanActivity.sendEvent("loans_chat_support", null);
                HelpshiftSupport helpshiftSupport = new HelpshiftSupport();
                helpshiftSupport.openHelpCenter(getActivity());

            }
        });
        // A tap during an animation starts the opposite animation. A collapse then uses whatever
        // height the view has reached so far.
        expandIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!expanded) {
                    loanActivity.sendEvent("loans_expand_pricing", null);
                    expanded = true;
                    rotateIconUp();
                    expand(expandLayout);
                } else {
                    expanded = false;
                    rotateIconDown();
                    collapse(expandLayout);
                }
            }
        });
        // Only the first true flag acts. isVisible holds is_kyc_required and leads to KYC step
        // one. isLocked holds is_kyc_proof_required and leads to step two. isValid holds
        // is_mpin_required and leads to the agreement, then the MPIN prompt. With no flag set, a
        // plain request is submitted with false.
        loanApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loanActivity.getSession().getDetails().isVisible()) {
                    try {
                        LoanDetails loanDetails = loanActivity.getSession().getDetails();
                        JSONObject jsonObject = new JSONObject();
                        // The parsers store the amount in limit, the processing fee in count and
                        // the interest in retries. The event payload uses those same fields.
                        jsonObject.put("loan_amount", (String.valueOf(loanDetails.getLimit())));
                        jsonObject.put("processing_fee", loanDetails.getCount());
                        jsonObject.put("interest", loanDetails.getRetries());

                        // Re-apply is told apart only by the button text. updateStatusViews sets
                        // that text from R.string.re_apply for declined loans, so the comparison
                        // holds only while that resource reads "RE-APPLY" once trimmed.
                        if (TextUtils.equals("RE-APPLY", loanApply.getText().toString().trim())) {
                            loanActivity.sendEvent("loans_reapply", jsonObject);
                        } else {
                            loanActivity.sendEvent("loans_apply", jsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    loanActivity.showKycStepOne();
                } else if (loanActivity.getSession().getDetails().isLocked()) {
                    loanActivity.showKycStepTwo();
                } else if (loanActivity.getSession().getDetails().isValid()) {
                    // The first tap fetches the agreement, and that fetch opens the dialog itself
                    // on success. Later taps reuse the cached text.
                    if (TextUtils.isEmpty(agreementContent)) {
                        loadLoanAgreement();
                    } else {
                        showAgreementDialog();
                    }
                } else {
                    // The false flag marks this as an apply request. The pay-back handler passes
                    // true for the same call.
                    loanActivity.submitRequest("","",false);
                }
            }
        });
        // With isValid set, this opens the MPIN prompt. It counts as a pay-back only when the
        // button text equals "PAY BACK" ignoring case, and only then are two analytics events sent
        // with the same payload, which includes the late payment fee from timeout.
        payBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loanActivity.getSession().getDetails().isValid()) {
                    boolean isPayBack = false;
                    if (payBack.getText().toString().equalsIgnoreCase("PAY BACK")) {
                        isPayBack = true;
                        try {
                            LoanDetails loanDetails = loanActivity.getSession().getDetails();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("loan_amount", (String.valueOf(loanDetails.getLimit())));
                            jsonObject.put("processing_fee", loanDetails.getCount());
                            jsonObject.put("interest", loanDetails.getRetries());
                            jsonObject.put("late_payment_fee", loanDetails.getTimeout());
                            loanActivity.sendEvent("loans_pay_back", jsonObject);
                            loanActivity.sendEvent("loans_history_pay_back", jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    loanActivity.showMpin(isPayBack);
                } else {
                    // Without the MPIN flag, a request is submitted with true, the pay-back
                    // variant.
                    loanActivity.submitRequest("","",true);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostContext = context;
    }

    @Override
    public void onDetach() {
        // Clearing before super.onDetach makes any async reply that lands after this point skip
        // parsing.
        hostContext = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen logs it again and not only on
        // creation.
        loanActivity.sendEvent("loan_main", null);
        AnalyticsTracker.getInstance(getActivity()).sendScreenView("LOAN_MAIN");
    }

    /**
     * The session token is read on the main thread before the task starts. The empty parameter
     * array passed to execute is ignored by doInBackground.
     */
    private void loadLoanDetails() {
        final String token = SessionManager.getInstance(getActivity()).getSessionToken();
        AsyncTask<String, Void, String> fetchDetails = new AsyncTask<String, Void, String>() {
            // Written on the worker thread in doInBackground and read in onPostExecute on the main
            // thread. AsyncTask makes fields set in doInBackground visible to onPostExecute.
            ApiException apiException;

            @Override
            protected void onPreExecute() {
                // Without a network, an error dialog is shown, but the task still goes on to
                // doInBackground and its result handler.
                if (!SecureApiClient.isNetworkAvailable(hostContext)) {
                    CoreUtils.showErrorDialog(hostContext,
                            hostContext.getResources().getString(R.string.no_internet_message));
                } else if (hostContext != null && hostContext instanceof LoanView) {
                    ((LoanView) hostContext).showProgress(getString(R.string.fetching_loan_deails));
                }
            }

            @Override
            protected String doInBackground(String... params) {
                // On an ApiException, the empty default is returned and the exception is kept, so
                // parseResponse takes its error branch.
                String loanDetails = "";
                try {
                    loanDetails = UserApi.getLoanDetails(getActivity(), token);
                } catch (ApiException e) {
                    apiException = e;
                }
                return loanDetails;
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected void handleResult(String result) {
                if (hostContext != null && hostContext instanceof LoanView) {
                    ((LoanView) hostContext).hideProgress();
                }
                // A reply that comes after the screen was left is dropped.
                if (hostContext != null) parseResponse(result);
            }


            // On an API error or an empty body, the failure is only reported to analytics. The
            // views keep their inflated state and no dialog is shown.
            private void parseResponse(String resultString) {
                if (apiException != null || TextUtils.isEmpty(resultString)) {
                    reportError(apiException);
                    return;
                }

                try {
                    JSONObject response = new JSONObject(resultString);
                    String status = response.optString("status", "");
                    if (TextUtils.equals(status, "success")) {
                        // Order matters. Eligible info and active loans write the same LoanDetails
                        // fields, such as limit, count, retries and rank, so an active loan's
                        // amounts replace the offer's amounts before the screen is filled. A
                        // JSONException part-way through leaves the session partly updated and
                        // skips populateLoanInfo.
                        JSONObject data = response.getJSONObject("data");

                        // eligible loan info
                        parseEligibleLoanInfo(data);
                        // active loans
                        parseActiveLoans(data);

                        // loan history
                        parseLoanHistory(data);

                        // kyc prefill data
                        parseKycPrefill(data);

                        populateLoanInfo();
                    } else {
                        // Any status other than success shows the server message. The dialog's
                        // only button closes the whole activity.
                        if (hostContext != null && !getActivity().isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    new ContextThemeWrapper(hostContext, R.style.popup_theme));
                            builder.setTitle(R.string.oops_).setMessage(response.optString("message", ""))
                                    .setIcon(R.drawable.ic_action_alert_warning)
                                    .setPositiveButton(hostContext.getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    getActivity().finish();
                                                }
                                            });
                            builder.create().show();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("WELTELIO", "Exception while parsing bank list.", e);
                    // A malformed reply is reported as an ApiException with code 3, built from the
                    // shared JSON-format message.
                    reportError(new ApiException(ErrorMessages.jsonFormatErrorMessage, 3));
                }
            }

            // Builds a fresh LoanDetails for each history entry and maps the server fields onto
            // its setters. The repayment date goes to status, the credited date to message and the
            // due date to city. getJSONArray throws when the key is missing, which sends the parse
            // to the JSONException path.
            private void parseLoanHistory(JSONObject data) throws JSONException {
                ArrayList<LoanDetails> historyList = new ArrayList<>();
                JSONArray loanHistory = data.getJSONArray("loan_history");
                if (loanHistory != null && loanHistory.length() > 0) {
                    for (int i = 0; i < loanHistory.length(); i++) {
                        LoanDetails loanDetails = new LoanDetails();
                        JSONObject loanInfo = loanHistory.getJSONObject(i);
                        loanDetails.setAttempts(loanInfo.getInt("loan_history_type"));
                        loanDetails.setReference(loanInfo.getString("loan_id"));
                        loanDetails.setStatus(loanInfo.optString("repayment_date", ""));
                        loanDetails.setMessage(loanInfo.optString("credited_date", ""));
                        loanDetails.setCity(loanInfo.optString("due_date", ""));
                        loanDetails.setLimit(loanInfo.getInt("amount"));
                        loanDetails.setCount(loanInfo.getInt("processing_fee"));
                        // optString without a default returns an empty string when the key is
                        // absent.
                        loanDetails.setToken(loanInfo.optString("loan_agreement"));
                        loanDetails.setRetries(loanInfo.getInt("interest"));
                        loanDetails.setRank(loanInfo.getInt("tax"));
                        loanDetails.setAccount(BankUtils.getAccountById(hostContext, loanInfo.optString("account_id", "")));
                        historyList.add(loanDetails);
                    }
                    // Kept for the next start of this screen and for Settings' Loans row.
                    SessionManager.getInstance(hostContext).setItems("PPdc^bk&B@11983_dDa&$", historyList);
                }
                // Always replaces the session list, even with an empty one. An empty list later
                // makes showHistoryOrNotes fall back to the notes.
                loanActivity.getSession().setItems(historyList);
            }

            // Every entry writes into the single session LoanDetails, so with several active loans
            // the last entry's values remain. The done flag records whether any active loan
            // exists.
            private void parseActiveLoans(JSONObject data) throws JSONException {
                JSONArray activeLoans = data.getJSONArray("active_loans");
                if (activeLoans != null && activeLoans.length() > 0) {
                    loanActivity.getSession().setDone(true);
                    for (int i = 0; i < activeLoans.length(); i++) {
                        JSONObject activeLoan = activeLoans.getJSONObject(i);
                        loanActivity.getSession().getDetails().setReference(activeLoan.getString("loan_id"));
                        loanActivity.getSession().getDetails().setBankType(activeLoan.optString("loan_status_message", ""));
                        loanActivity.getSession().getDetails().setCaption(activeLoan.optString("loan_status", ""));
                        loanActivity.getSession().getDetails().setCity(activeLoan.getString("due_date"));
                        loanActivity.getSession().getDetails().setPending(activeLoan.getBoolean("grace_period_exceeded"));
                        loanActivity.getSession().getDetails().setBlocked(activeLoan.getBoolean("is_on_grace_period"));
                        loanActivity.getSession().getDetails().setErrorCode(activeLoan.getInt("grace_period"));
                        loanActivity.getSession().getDetails().setLimit(activeLoan.getInt("amount"));
                        loanActivity.getSession().getDetails().setCount(activeLoan.getInt("processing_fee"));
                        loanActivity.getSession().getDetails().setRetries(activeLoan.getInt("interest"));
                        loanActivity.getSession().getDetails().setRank(activeLoan.getInt("tax"));
                        // Late fee and late interest are read only for approved or credited loans.
                        // For other statuses, the values from eligible_loan_info stay in place.
                        if (TextUtils.equals("approved", loanActivity.getSession().getDetails().getCaption()) ||
                                TextUtils.equals("credited", loanActivity.getSession().getDetails().getCaption())){
                            loanActivity.getSession().getDetails().setTimeout(activeLoan.getInt("late_payment_fee"));
                            Double d = activeLoan.getDouble("late_payment_interest");
                            // BigDecimal.valueOf uses the double's canonical string form before
                            // narrowing to float, e.g. 0.5 stays 0.5.
                            loanActivity.getSession().getDetails().setRatio(BigDecimal.valueOf(d).floatValue());
                        }
                        loanActivity.getSession().getDetails().setAccount(BankUtils.getAccountById(hostContext, activeLoan.getString("account_id")));
                    }
                } else {
                    loanActivity.getSession().setDone(false);
                }
            }

            // A non-empty object sets the three flags that steer the apply button, plus the offer
            // amounts and tenure. The tenure is stored in step and shown as the payback days.
            private void parseEligibleLoanInfo(JSONObject data) throws JSONException {
                JSONObject eligibleLoanInfo = data.getJSONObject("eligible_loan_info");
                // An empty object only clears loanInfoAvailable. The flags keep their earlier
                // values, so the apply branch then follows whatever LoanDetails already held.
                if (eligibleLoanInfo.length() != 0) {
                    loanActivity.getSession().getDetails().setVisible(eligibleLoanInfo.getBoolean("is_kyc_required"));
                    loanActivity.getSession().getDetails().setLocked(eligibleLoanInfo.getBoolean("is_kyc_proof_required"));
                    loanActivity.getSession().getDetails().setValid(eligibleLoanInfo.getBoolean("is_mpin_required"));
                    loanActivity.getSession().getDetails().setLimit(eligibleLoanInfo.getInt("loan_amount"));
                    loanActivity.getSession().getDetails().setStep(eligibleLoanInfo.getInt("loan_tenure"));
                    loanActivity.getSession().getDetails().setCount(eligibleLoanInfo.getInt("processing_fee"));
                    loanActivity.getSession().getDetails().setRetries(eligibleLoanInfo.getInt("loan_interest_amount"));
                    loanActivity.getSession().getDetails().setRank(eligibleLoanInfo.getInt("tax"));
                    loanActivity.getSession().getDetails().setTimeout(eligibleLoanInfo.getInt("late_payment_fee"));
                    Double d = eligibleLoanInfo.getDouble("late_payment_interest");
                    loanActivity.getSession().getDetails().setRatio(BigDecimal.valueOf(d).floatValue());
                } else {
                    loanInfoAvailable = false;
                }
            }

            // The email, date of birth and PAN go into the hint, footer and code of a new LoanText
            // attached to the session details. Nothing is set when the object is empty.
            private void parseKycPrefill(JSONObject data) throws JSONException {
                JSONObject kycPrefillData = data.getJSONObject("loan_kyc_prefil_data");
                if (kycPrefillData.length() != 0) {
                    LoanText loanText = new LoanText();
                    loanText.setHint(kycPrefillData.getString("kyc_email"));
                    loanText.setFooter(kycPrefillData.getString("kyc_dob"));
                    loanText.setCode(kycPrefillData.getString("kyc_pan"));
                    loanActivity.getSession().getDetails().setText(loanText);
                }
            }

            private void reportError(ApiException ex) {
                // Reporting needs an activity for the tracker instance, so errors after detach
                // from the activity are not sent.
                if (getActivity() != null) {
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance(getActivity());
                    tracker.sendException(ex);
                }
            }
        };
        fetchDetails.execute(new String[0]);
    }

    private void populateLoanInfo() {
        // Four control points of a cubic Bezier curve give the ease-in-out curve that expand and
        // collapse later use for the pricing panel.
        interpolator = PathInterpolatorCompat.create(0.77f, 0, 0.175f, 1);
        LoanSession session = loanActivity.getSession();

        // The top section appears when there is an offer or an active loan. With neither, only the
        // history or notes below are shown.
        if (loanInfoAvailable || loanActivity.getSession().isDone()) {
            topLayout.setVisibility(View.VISIBLE);
            poweredByLayout.setVisibility(View.VISIBLE);
            titleOne.setText(R.string.loan_available);
            // With an active loan, the status decides the rest of the layout through
            // updateStatusViews. Without one, the offer layout shows the tenure in days.
            if (loanActivity.getSession().isDone()) {
                availableCreditText.setText("₹ " + String.valueOf(session.getDetails().getLimit()));
                String status = session.getDetails().getCaption();
                approvalTimeLayout.setVisibility(View.GONE);
                updateStatusViews(session, status);
            } else {
                availableCreditText.setText("₹ " + String.valueOf(session.getDetails().getLimit()));
                approvalTimeLayout.setVisibility(View.VISIBLE);
                helpLayout.setVisibility(View.VISIBLE);
                paybackLayout.setVisibility(View.VISIBLE);
                paybackDaysText.setText(String.valueOf(session.getDetails().getStep()) + " Days");
            }

            // The fee rows show whichever amounts the parse left last, so with an active loan they
            // show that loan's figures.
            processingFee.setText("₹ " + session.getDetails().getCount());
            tax.setText("₹ " + session.getDetails().getRank());
            interest.setText("₹ " + session.getDetails().getRetries());
            // The late interest is a float appended with its default string form. Example: a ratio
            // of 1.5 appears as "1.5" between the two string resources.
            latePaymentNote.setText(getString(R.string.post_due_date_recurring_daily) + session.getDetails().getRatio()
                    + getString(R.string.on_loan_amt_will_be_charged));
            // The headline fee is processing fee plus interest. Example: 50 and 30 show as "₹ 80".
            loanFeeText.setText("₹ " + String.valueOf(session.getDetails().getCount() + loanActivity.getSession().getDetails().getRetries()));
        }
        showHistoryOrNotes();
    }

    private void showHistoryOrNotes() {
        // Reads the list that parseLoanHistory always stores, so this choice reflects the latest
        // reply.
        ArrayList<LoanDetails> loanDetails = loanActivity.getSession().getItems();
        if (loanDetails != null && loanDetails.size() > 0) {
            showLoanHistory(loanDetails);
        } else {
            showNotes();
        }
    }

    private void showNotes() {
        // The notes come from a string array resource shown in a ListView. They appear only when
        // there is no loan history.
        texts = getResources().getStringArray(R.array.notes_array);
        moreInfoLayout.setVisibility(View.VISIBLE);
        contentMoreList.setAdapter(new NoteAdapter(hostContext, R.layout.item_loan_notes, texts));
    }

    private void showLoanHistory(ArrayList<LoanDetails> loanDetails) {
        loanHistoryLayout.setVisibility(View.VISIBLE);
        loanHistoryList.setLayoutManager(new LinearLayoutManager(hostContext));
        loanHistoryList.setHasFixedSize(true);
        // Builds the adapter from the session list rather than the parameter. Both refer to what
        // getItems returns.
        LoanHistoryAdapter adapter = new LoanHistoryAdapter(loanActivity.getSession().getItems(), hostContext);
        loanHistoryList.setAdapter(adapter);
    }

    /**
     * Each status sets the second title, the payback text, the visible sections and the status
     * badge.
     */
    private void updateStatusViews(LoanSession session, String status) {
        // The status comes from loan_status in the response. A null caption would throw
        // here, and unknown values leave the views as they are.
        switch (status) {
            case "pending":
                titleTwo.setText(R.string.loan_priod);
                paybackDaysText.setText(String.valueOf(session.getDetails().getStep()) + getString(R.string.days_small));
                loanIdLayout.setVisibility(View.GONE);
                repayLayout.setVisibility(View.GONE);
                helpLayout.setVisibility(View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.loan_pending_status);
                loanStatusTitle.setText(R.string.pending);
                loanStatusTitle.setTextColor(hostContext.getResources().getColor(R.color.weltelio_yellow));
                loanStatusMessage.setText(loanActivity.getSession().getDetails().getBankType());
                break;
            case "approved":
                // Converts the stored due date from "yyyy-MM-dd HH:mm:ss" to "dd MMM, yyyy". An
                // empty result falls back to showing the tenure in days.
                String dueDate = RelativeDateUtils.reformatDate(String.valueOf(session.getDetails().getCity()),
                        "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy");
                if (TextUtils.isEmpty(dueDate)) {
                    titleTwo.setText(R.string.loan_period);
                    paybackDaysText.setText(String.valueOf(session.getDetails().getStep()) + getString(R.string.days_small));
                } else {
                    titleTwo.setText(R.string.due_date);
                    paybackDaysText.setText(dueDate);
                }
                loanIdLayout.setVisibility(View.VISIBLE);
                repayLayout.setVisibility(View.GONE);
                loanId.setText(session.getDetails().getReference());
                // isPending holds grace_period_exceeded and isBlocked holds is_on_grace_period.
                // errorCode holds the grace days, so a value of 3 is shown as the last string,
                // then "3", then the days string.
                if (session.getDetails().isPending()) {
                    gracePeriod.setText(R.string.due_date_passed);
                    gracePeriod.setTextColor(hostContext.getResources().getColor(R.color.weltelio_red));
                } else if (session.getDetails().isBlocked()) {
                    gracePeriod.setText(getString(R.string.last) + session.getDetails().getErrorCode() + getString(R.string.days));
                    gracePeriod.setTextColor(hostContext.getResources().getColor(R.color.reg_screen_three_bg));
                } else {
                    // Once hidden here, the grace text is not made visible again anywhere in this
                    // class.
                    gracePeriod.setVisibility(View.GONE);
                }
                statusLayout.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.loan_approved_status);
                loanStatusTitle.setText(R.string.approved);
                loanStatusTitle.setTextColor(hostContext.getResources().getColor(R.color.colorPrimaryDark));
                loanStatusMessage.setText(loanActivity.getSession().getDetails().getBankType());
                break;
            case "declined":
                titleTwo.setText(R.string.loan_priod);
                paybackDaysText.setText(String.valueOf(session.getDetails().getStep()) + getString(R.string.days_small));
                loanIdLayout.setVisibility(View.GONE);
                repayLayout.setVisibility(View.GONE);
                helpLayout.setVisibility(View.VISIBLE);
                paybackLayout.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.loan_declined_status);
                loanStatusTitle.setText(R.string.declined);
                loanStatusTitle.setTextColor(hostContext.getResources().getColor(R.color.weltelio_red));
                loanStatusMessage.setText(loanActivity.getSession().getDetails().getBankType());
                // Changing the button text to the re-apply string is what the apply handler later
                // checks to send the re-apply event.
                loanApply.setText(R.string.re_apply);
                break;
            case "credited":
                titleOne.setText(R.string.total_payable_amount);
                // The total payable is amount + processing fee + interest + late fee. Example:
                // 1000 + 50 + 30 + 20 shows "₹ 1100".
                availableCreditText.setText("₹ " + String.valueOf(session.getDetails().getLimit()
                        + session.getDetails().getCount() + session.getDetails().getRetries()
                        + session.getDetails().getTimeout()));

                String dueDate1 = RelativeDateUtils.reformatDate(String.valueOf(session.getDetails().getCity()),
                        "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy");
                if (TextUtils.isEmpty(dueDate1)) {
                    titleTwo.setText(R.string.loan_priod);
                    paybackDaysText.setText(String.valueOf(session.getDetails().getStep()) + " Days");
                } else {
                    titleTwo.setText(R.string.due_date);
                    paybackDaysText.setText(dueDate1);
                }
                statusLayout.setVisibility(View.GONE);
                loanIdLayout.setVisibility(View.VISIBLE);
                // Only the credited state shows the repay section. Pending, approved and declined
                // all hide it.
                repayLayout.setVisibility(View.VISIBLE);
                paybackLayout.setVisibility(View.VISIBLE);
                loanId.setText(session.getDetails().getReference());
                if (session.getDetails().isPending()) {
                    gracePeriod.setText(R.string.due_date_pssed);
                    gracePeriod.setTextColor(hostContext.getResources().getColor(R.color.weltelio_red));
                } else if (session.getDetails().isBlocked()) {
                    gracePeriod.setText(getString(R.string.last) + session.getDetails().getErrorCode() + getString(R.string.days));
                    gracePeriod.setTextColor(hostContext.getResources().getColor(R.color.reg_screen_three_bg));
                } else {
                    gracePeriod.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Same task pattern as the details fetch. On success, the agreement is cached in the fragment,
     * copied into the session details' token and shown at once.
     */
    private void loadLoanAgreement() {
        final String token = SessionManager.getInstance(getActivity()).getSessionToken();
        AsyncTask<String, Void, String> fetchDetails = new AsyncTask<String, Void, String>() {
            ApiException apiException;

            @Override
            protected void onPreExecute() {
                if (!SecureApiClient.isNetworkAvailable(hostContext)) {
                    CoreUtils.showErrorDialog(hostContext,
                            hostContext.getResources().getString(R.string.no_internet_message));
                } else if (hostContext != null && hostContext instanceof LoanView) {
                    ((LoanView) hostContext).showProgress(getString(R.string.fetching_loan_agreement));
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String loanDetails = "";
                try {
                    // Returns the empty default on ApiException, so parseResponse reports the
                    // error and shows no dialog.
                    loanDetails = UserApi.fetchLoanAgreement(getActivity(), token);
                } catch (ApiException e) {
                    apiException = e;
                }
                return loanDetails;
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected void handleResult(String result) {
                if (hostContext != null && hostContext instanceof LoanView) {
                    ((LoanView) hostContext).hideProgress();
                }
                // A reply that comes after the screen was left is dropped.
                if (hostContext != null) parseResponse(result);
            }
            private void parseResponse(String resultString) {
                if (apiException != null || TextUtils.isEmpty(resultString)) {
                    reportError(apiException);
                    return;
                }
                try {
                    JSONObject response = new JSONObject(resultString);
                    String status = response.optString("status", "");
                    if (TextUtils.equals(status, "success")) {
                        // A reply without agreement_content caches an empty string, so the next
                        // apply tap fetches again and still opens the dialog this time.
                        agreementContent = response.optString("agreement_content", "");
                        loanActivity.getSession().getDetails().setToken(agreementContent);
                        showAgreementDialog();
                    } else {
                        // A non-success reply shows the server message in an error dialog and
                        // leaves the cache unchanged.
                        String message = response.optString("message", "");
                        CoreUtils.showErrorDialog(hostContext, message);
                    }
                } catch (JSONException e) {
                    Log.e("WELTELIO", "Exception while parsing bank list.", e);
                    reportError(new ApiException(ErrorMessages.jsonFormatErrorMessage, 3));
                }
            }

            private void reportError(ApiException ex) {
                if (getActivity() != null) {
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance(getActivity());
                    tracker.sendException(ex);
                }
            }
        };
        fetchDetails.execute(new String[0]);
    }

    /**
     * Renders the cached HTML in a WebView with no base URL. Accept opens the MPIN prompt as an
     * apply, not a pay-back. Decline only dismisses, and the cached text stays for the next tap.
     */
    private void showAgreementDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(hostContext);
        builder.setTitle(R.string.loan_agreement);
        WebView webView = new WebView(hostContext);
        // The HTML is given as UTF-8 data with the text/html type, and no history URL is passed.
        webView.loadDataWithBaseURL(null, agreementContent, "text/html", "UTF-8", null);
        builder.setView(webView);
        builder.setIcon(R.drawable.weltelio_notification);
        builder.setPositiveButton(R.string.i_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Passing false makes the MPIN step treat this as a loan application rather than a
                // repayment.
                loanActivity.showMpin(false);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void rotateIconUp() {
        // The rotate-up animation matches the expanded state.
        Animation animationUp = AnimationUtils.loadAnimation(hostContext, R.anim.rotate_up);
        // Only the icon animates here. The panel itself is animated separately by expand or
        // collapse.
        expandIcon.startAnimation(animationUp);
    }

    private void rotateIconDown() {
        // The rotate-down animation is used when collapsing.
        Animation animationDown = AnimationUtils.loadAnimation(hostContext, R.anim.rotate_down);
        // Started by the same click handler that calls collapse, so the icon and the panel change
        // together.
        expandIcon.startAnimation(animationDown);
    }
}
