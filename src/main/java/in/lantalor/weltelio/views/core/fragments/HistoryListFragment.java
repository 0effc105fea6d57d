/*
 * Shows one category of the user's transaction history as a list that pages backwards and lets
 * cards expand in place. loadTransactions runs an AsyncTask that builds filter_params from
 * FilterState and this fragment's category, fetches through UserApi off the main thread, and
 * appends the parsed transactions to the list handed to the adapter; on failure it fills the empty
 * view with an error instead. The scroll listener asks for the page before the last loaded id,
 * while swipe-to-refresh and refresh() restart from the first page. requestGeneration lets
 * refresh() drop responses to requests it has superseded. Item clicks measure the hidden detail
 * layout and resize the card with a ResizeAnimation, toggling its flagged state when the animation
 * ends.
 */
package in.lantalor.weltelio.views.core.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.logs.picker.DateRanges;
import in.lantalor.weltelio.views.logs.FilterState;
import in.lantalor.weltelio.views.logs.LogTextHolder;
import in.lantalor.weltelio.views.logs.ResizeAnimation;
import in.lantalor.weltelio.views.logs.Transaction;
import in.lantalor.weltelio.views.logs.TransactionLogAdapter;
import in.lantalor.weltelio.views.widgets.ScrollDetectListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryListFragment extends Fragment {
    /**
     * Set from a load's onPreExecute until its current-generation response is handled; only the
     * two swipe listeners consult it before starting a load.
     */
    private boolean loading;
    private ArrayList<Transaction> transactions = new ArrayList<>();
    private ScrollDetectListView logsList;
    private TransactionLogAdapter logsAdapter;
    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout emptyRefreshLayout;
    private boolean autoExpandEnabled = true;
    /**
     * Set once a page returns fewer than 10 transactions or the list is still empty after a load;
     * it stops scroll paging until a refresh clears it.
     */
    private boolean endReached = false;
    private Context context;
    private TextView emptyHeader;
    private TextView emptyMessage;
    private ImageView emptyImage;
    /**
     * The lastItem count that last triggered a paging attempt, so repeated onScroll calls at the
     * same bottom position start at most one request.
     */
    private int lastRequestedItem;
    /**
     * Captured by each load task and incremented by refresh(); a task whose captured value no
     * longer matches ignores its response entirely.
     */
    private int requestGeneration;
    private String category;
    /**
     * Display density, used to turn the fixed collapsed-card size into pixels.
     */
    float density;

    public HistoryListFragment() {
    }

    /**
     * The category goes into the arguments so it survives fragment recreation; it is read back
     * with getString and later sent as the filter's type.
     */
    public static HistoryListFragment newInstance(String category) {
        HistoryListFragment fragment = new HistoryListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("category", category);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_log, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        category = getArguments().getString("category");
        density = getActivity().getResources().getDisplayMetrics().density;
        logsList = (ScrollDetectListView) view.findViewById(R.id.logs_list);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        emptyRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.empty_history_view);
        emptyImage = (ImageView) view.findViewById(R.id.logs_empty_image);
        emptyHeader = (TextView) view.findViewById(R.id.logs_empty_header);
        emptyMessage = (TextView) view.findViewById(R.id.logs_empty_message);
        logsAdapter = new TransactionLogAdapter(getActivity(), R.layout.list_item_txn_log, transactions);

        // The empty view is itself a SwipeRefreshLayout, so the user can pull to retry even when
        // the list shows nothing.
        logsList.setEmptyView(emptyRefreshLayout);
        logsList.setAdapter(logsAdapter);

        logsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                HistoryListFragment.this.onItemExpanded(view, position);
            }
        });
        logsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // The bottom row is visible when first plus visible equals the total; e.g. first
                // 4, visible 6, total 10 gives 10, so the page before the tenth row's id is
                // requested once and lastRequestedItem becomes 10.
                int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    if (!endReached && lastRequestedItem != lastItem) {
                        // With nothing loaded there is no id to page from, but lastRequestedItem
                        // is still recorded, so an empty list does not retry here until the count
                        // changes.
                        if (transactions.size() > 0) {
                            String id = transactions.get(transactions.size() - 1).getId();
                            loadTransactions(id, null);
                        }
                        lastRequestedItem = lastItem;
                    }
                }
            }
        });
        // context is set in onAttach, which runs before this, so the check sees the host activity.
        if (context instanceof CoreActivity) {
            logsList.setOnDetectScrollListener(((CoreActivity) context).getHistoryController());
        }
        emptyRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!loading) {
                    loadTransactions(null, null);
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!loading) {
                    // Both branches restart from the first page with paging re-enabled; only a
                    // non-empty list needs its items cleared first.
                    if (transactions != null && transactions.size() > 0) {
                        logsAdapter.clearItems();
                        endReached = false;
                        loadTransactions(null, null);
                    } else {
                        endReached = false;
                        loadTransactions(null, null);
                    }
                }
            }
        });
        // transactions outlives the view, so a recreated view on the same instance reuses the
        // loaded rows instead of refetching.
        if (transactions.size() == 0) {
            loadTransactions(null, null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        category = getArguments().getString("category");
    }

    /**
     * beforeId selects the page older than that transaction id; with no beforeId, afterId is used
     * instead, and every caller here passes null for it.
     */
    private void loadTransactions(final String beforeId, final String afterId) {
        new AsyncTask() {
            // Snapshot of requestGeneration at task creation, compared in handleResponse.
            final int generation = requestGeneration;
            JSONObject requestParams;
            ApiException apiException;

            @Override
            protected void onPreExecute() {
                loading = true;
                // Both spinners are started because either the list or the empty view may be the
                // one on screen.
                if (!refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(true);
                }
                if (!emptyRefreshLayout.isRefreshing()) {
                    emptyRefreshLayout.setRefreshing(true);
                }
                requestParams = new JSONObject();
                JSONObject filterParams = new JSONObject();
                try {
                    if (!TextUtils.isEmpty(beforeId)) {
                        filterParams.put("before_id", beforeId);
                    } else {
                        // org.json's put removes the key for a null value, so a first-page request
                        // carries neither before_id nor after_id.
                        filterParams.put("after_id", afterId);
                    }
                    addFilterParams(filterParams);
                    requestParams.put("filter_params", filterParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchTransactions();
            }

            // Runs on the background thread; an ApiException is kept for handleResponse and the
            // response then stays null.
            protected String fetchTransactions(Void... params) {
                String response = null;
                try {
                    response = UserApi.fetchTransactionLogs(context, SessionManager.getInstance(getActivity()).getSessionToken(), requestParams);
                } catch (ApiException e) {
                    apiException = e;
                }
                return response;
            }

            @Override
            protected void onPostExecute(Object response) {
                handleResponse((String) response);
            }

            protected void handleResponse(String response) {
                // A response from a request started before the last refresh() is stale and dropped.
                if (generation != requestGeneration) {
                    return;
                }
                // The generation check comes first, so a superseded task leaves loading and the
                // spinners to the newer task.
                loading = false;
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                if (emptyRefreshLayout.isRefreshing()) {
                    emptyRefreshLayout.setRefreshing(false);
                }
                // Spinners are stopped even after detaching, but no views are filled once the
                // fragment is no longer attached.
                if (!isAdded() || context == null) {
                    return;
                }
                if (apiException != null) {
                    // A network failure is recognised by comparing the exception's message with
                    // the localized string and gets the no-internet placeholder; any other error
                    // shows its own message.
                    if (apiException.getErrorMessage().equals(getString(R.string.your_network_connection_not_working))) {
                        emptyImage.setImageResource(R.drawable.no_internet_placeholder);
                        emptyHeader.setText(R.string.no_internet_connection);
                        emptyMessage.setText(R.string.please_check_internet_and_again);
                    } else {
                        emptyHeader.setText(R.string.something_went_wrong);
                        emptyMessage.setText(apiException.getErrorMessage());
                    }
                } else {
                    try {
                        JSONObject transactionDetails = new JSONObject(response).getJSONObject("transaction_details");
                        JSONArray transactionArray = transactionDetails.getJSONArray("transactions");
                        List<Transaction> fromJsonList = new ArrayList<>();

                        if (getActivity() != null) {
                            float txnListDividerHeight = 3.0f;
                            float SQUARE_SIZE_IN_DP = 210.0f;

                            // With density 2.0, scale is 3 / 2 = 1.5 and 210 / 1.5 = 140, so each
                            // card starts with priority and sequence 140, i.e. 70 × density
                            // rounded; onItemExpanded uses priority as the collapsed height.
                            float scale = txnListDividerHeight / density;
                            for (int i = 0; i < transactionArray.length(); i++) {
                                Transaction transaction = Transaction.fromJson(transactionArray.getJSONObject(i));
                                transaction.setPriority(Math.round(SQUARE_SIZE_IN_DP / scale));
                                transaction.setSequence(Math.round(SQUARE_SIZE_IN_DP / scale));
                                // New cards start collapsed; flagged marks a card whose expand
                                // animation has finished.
                                transaction.setFlagged(false);
                                fromJsonList.add(transaction);
                            }

                            // Rows are appended, so a reload from the first page depends on the
                            // list being cleared before it starts.
                            transactions.addAll(fromJsonList);
                            logsAdapter.notifyDataSetChanged();
                            // A page shorter than 10 is taken as the last one; e.g. 7 rows stop
                            // paging, while exactly 10 allow one more, possibly empty, request.
                            if (fromJsonList.size() < 10) {
                                endReached = true;
                            }
                            // Still empty after a successful load: paging stops and the empty view
                            // explains that pulling down refreshes.
                            if (transactions.size() == 0) {
                                endReached = true;
                                emptyImage.setImageResource(R.drawable.timeline_empty_state);
                                emptyHeader.setText(getString(R.string.history_empty_text));
                                emptyMessage.setText(getString(R.string.pull_down_to_refresh_text));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // When the body lacks transaction_details, a status of failure with an
                        // api_message is shown in the empty view instead.
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            if (status.equals("failure")) {
                                emptyHeader.setText(R.string.oops_something_wrong);
                                String apiMessage = jsonObject.getString("api_message");
                                emptyMessage.setText(apiMessage);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

            }
        }.execute();

    }

    /**
     * Fills the given object with type, status, date_range and account_ids from the shared
     * FilterState and this tab's category; JSON errors propagate to onPreExecute's catch.
     */
    private void addFilterParams(JSONObject filterParams) throws JSONException {
        FilterState filterState = FilterState.getInstance();

        // Populating status params
        JSONArray statusJsonArray = new JSONArray();
        // No status ticked means no status restriction, so all three values are sent rather than
        // an empty array.
        if (filterState.isSuccess() || filterState.isFailed() || filterState.isPending()) {
            if (filterState.isSuccess()) {
                statusJsonArray.put("success");
            }
            if (filterState.isFailed()) {
                statusJsonArray.put("failure");
            }
            if (filterState.isPending()) {
                statusJsonArray.put("pending");
            }

        } else {
            statusJsonArray.put("success");
            statusJsonArray.put("failure");
            statusJsonArray.put("pending");
        }


        // populating date_range
        JSONObject dateRange = new JSONObject();
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so in March month is 2: this month passes 3, and last
        // month passes 2, which is February when counted from 1.
        int month = calendar.get(Calendar.MONTH);
        if (filterState.isThisMonth()) {
            dateRange.put("start_date", DateRanges.startDate(month + 1, year));
            dateRange.put("end_date", DateRanges.endDate());
        } else if (filterState.isLastMonth()) {
            dateRange.put("start_date", DateRanges.startDate(month, year));
            dateRange.put("end_date", DateRanges.endDate(month, year));
        } else if (filterState.isMonthSelected()) {
            // The selected month gets the same + 1 as the current month.
            dateRange.put("start_date", DateRanges.startDate(filterState.getSelectedMonth() + 1, filterState.getSelectedYear()));
            dateRange.put("end_date", DateRanges.endDate(filterState.getSelectedMonth() + 1, filterState.getSelectedYear()));
        } else {
            dateRange.put("start_date", "");
            dateRange.put("end_date", "");
        }

        // populating account_ids
        JSONArray accountIds = new JSONArray();
        // A null bank list sends an empty account_ids array.
        if (filterState.getBankIds() != null) {
            for (int i = 0; i < filterState.getBankIds().size(); i++) {
                accountIds.put(filterState.getBankIds().get(i));
            }
        }
        filterParams.put("type", category);
        filterParams.put("status", statusJsonArray);
        filterParams.put("date_range", dateRange);
        filterParams.put("account_ids", accountIds);

    }

    /**
     * Public entry for restarting from the first page; it does nothing before the view exists,
     * since refreshLayout is only set in onViewCreated. Incrementing requestGeneration first makes
     * any in-flight load discard its result, so old rows are not appended after clearItems.
     */
    public void refresh() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
            if (transactions != null) {
                requestGeneration++;
                logsAdapter.clearItems();
                endReached = false;
                loadTransactions(null, null);
            }
        }
    }

    /**
     * position is an adapter position; subtracting the first visible position gives the child
     * index, and a row off screen yields null and changes neither the view nor the model. The
     * first action entry's label is updated as well, so the model matches the disabled button.
     */
    public void markThanked(int position) {
        if (refreshLayout != null) {
            View view = logsList.getChildAt(position - logsList.getFirstVisiblePosition());
            if (view != null) {
                TextView thanked = (TextView) view.findViewById(R.id.action_right_button_text);
                thanked.setText(R.string.thanked);
                thanked.setEnabled(false);
                if (transactions.get(position).getActionData() != null) {
                    ((LogTextHolder) transactions.get(position).getActionData().get(0)).setLabel(getString(R.string.thanked));
                }

            }
        }
    }

    /**
     * Measures the detail layout at its parent's exact width with unbounded height, then sizes the
     * open card as the collapsed height plus that measured height; e.g. with density 2 and a 260
     * px detail, target is 140 + 260 = 400.
     */
    private void onItemExpanded(View view, int position) {
        final Transaction transaction = transactions.get(position);
        // The clicked row's view is stored on the mandate type because animateItem starts its
        // animation on getMainLayout.
        transaction.getMandateType().setMainLayout((RelativeLayout) view);

        final View mandateView = transaction.getMandateType().getExpandLayout();
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(((View) mandateView.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mandateView.measure(widthMeasureSpec, heightMeasureSpec);
        int i = mandateView.getMeasuredHeight();
        float square_size_in_dp = 210.0f;
        float txnListDividerHeight = 3.0f;
        float scale = txnListDividerHeight / density;
        final int target = Math.round(square_size_in_dp / scale) + i;

        int startHeight;
        int endHeight;
        // flagged means the card is open, so this click closes it from target back to priority;
        // the card event is logged on this closing path.
        if (transaction.isFlagged()) {
            // triggered from item click - > retract
            startHeight = target;
            endHeight = transaction.getPriority();
            trackCardExpanded(transaction);
        } else {
            // triggered from item click - > expand
            startHeight = transaction.getPriority();
            endHeight = target;
            // Before opening, expandAll animates every other open card back to its priority
            // height.
            if (autoExpandEnabled) {
                expandAll();
            }
        }
        animateItem(transaction, position, startHeight, endHeight, true);

    }

    /**
     * Maps the numeric status to a label: 1 pending, 2, 4 and 5 success, 3 failure, and any other
     * value an empty label; that label and the card type are logged together.
     */
    private void trackCardExpanded(Transaction transaction) {
        JSONObject jsonObject = new JSONObject();
        try {
            String paymentStatus = "";
            switch (transaction.getStatus()) {
                case 1:
                    paymentStatus = getString(R.string.pending_status);
                    break;
                case 2:
                case 4:
                case 5:
                    paymentStatus = getString(R.string.sccess_status);
                    break;
                case 3:
                    paymentStatus = getString(R.string.failure_status);
                    break;
            }
            jsonObject.put("payment_status", paymentStatus);
            jsonObject.put("card_type", transaction.getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventLogger.getInstance(context).logEventWithJson("history_expanded_card", jsonObject);
    }

    /**
     * Animates each flagged card from its getRetryCount value to its priority height without
     * scrolling, and the shared end handler then clears its flag; position tracks list indexes for
     * animateItem.
     */
    private void expandAll() {
        int position = 0;
        for (Transaction transaction : transactions) {
            if (transaction.isFlagged()) {
                animateItem(transaction, position, transaction.getRetryCount(), transaction.getPriority(), false);
            }
            position++;
        }
    }

    /**
     * Starts a ResizeAnimation on the card's stored main layout, which must have been set by an
     * earlier click. Only when it ends are flagged toggled and sequence set to the end height, so
     * a card counts as open or closed after its animation completes; scroll then brings the
     * clicked row into view.
     */
    private void animateItem(final Transaction transaction, final int position, final int startHeight, final int endHeight, final boolean scroll) {
        ResizeAnimation resizeAnimation = new ResizeAnimation(logsAdapter, transaction, 0.0f, startHeight, 0.0f, endHeight);
        resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                transaction.setFlagged(!transaction.isFlagged());
                transaction.setSequence(endHeight);
                logsAdapter.notifyDataSetChanged();
                if (scroll) {
                    scrollToItem(position);
                }
            }
        });
        transaction.getMandateType().getMainLayout().startAnimation(resizeAnimation);
    }

    private void scrollToItem(final int position) {
        // Posted so scrolling runs after the layout pass queued by notifyDataSetChanged; if
        // smoothScrollToPosition throws, setSelection jumps there instead.
        logsList.post(new Runnable() {
            public void run() {
                try {
                    logsList.smoothScrollToPosition(position);
                } catch (Exception e) {
                    logsList.setSelection(position);
                }
            }
        });
    }
}
