/*
 * Hosts the history screen as a pager of HistoryListFragment tabs, one per category, and relays
 * calls from the activity to those tabs. setupPager, called from onViewCreated, always creates the
 * all tab and, unless the session flag pkcwcnonve is set, four more with a tab strip whose custom
 * views come from LogPagerAdapter; with the flag set the strip is hidden. Page changes update
 * currentPage and log the matching title from the history_list array. refreshAllTabs and
 * onTransactionThanked act only while attached to a CoreActivity, using the context captured in
 * onAttach.
 */
package in.lantalor.weltelio.views.core.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.core.adapters.LogPagerAdapter;
import in.lantalor.weltelio.views.core.widgets.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryTabsFragment extends Fragment {
    public String[] tabTitles;
    CustomViewPager viewPager;
    LogPagerAdapter pagerAdapter;
    Context context;
    /**
     * Index of the selected page, updated on page change and used to route thanks to the visible
     * list.
     */
    int currentPage;
    private TabLayout tabLayout;
    private boolean refreshPending = false;
    private boolean loadPending = false;
    private boolean allLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction_log_parent, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        tabLayout = (TabLayout) view.findViewById(R.id.logs_tab);
        viewPager = (CustomViewPager) view.findViewById(R.id.logs_viewpager);
        // tabTitles is indexed by page position when logging, so the array needs an entry for each
        // page created.
        tabTitles = getResources().getStringArray(R.array.history_list);
        setupPager();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


    public void refreshIfIdle() {
        if (!refreshPending && !allLoaded) {
        }
    }

    public void loadMoreIfIdle() {
        if (refreshPending || loadPending) {

        } else {
        }
    }

    private void setupPager() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(HistoryListFragment.newInstance("all"));
        // With the flag set only the all list exists, so the strip is hidden and no tabs are bound
        // below.
        if (SessionManager.getInstance(context).getBoolean("pkcwcnonve")) {
            tabLayout.setVisibility(View.GONE);
        } else {
            fragments.add(HistoryListFragment.newInstance("paid"));
            fragments.add(HistoryListFragment.newInstance("received"));
            fragments.add(HistoryListFragment.newInstance("utilities"));
            fragments.add(HistoryListFragment.newInstance("requests"));
        }
        pagerAdapter = new LogPagerAdapter(getChildFragmentManager(), fragments, getActivity());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setSwipe(false);
        if (!SessionManager.getInstance(context).getBoolean("pkcwcnonve")) {
            tabLayout.setupWithViewPager(viewPager);
            // setupWithViewPager has created one tab per adapter page, and each then gets the
            // adapter's custom view.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
            }
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                currentPage = position;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("quick_filter_type", tabTitles[position]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EventLogger.getInstance(context).logEventWithJson("history_selected_quick_filter", jsonObject);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }


    /**
     * Calls refresh on every page; a page whose view has not been created yet ignores it, because
     * refresh checks its refreshLayout.
     */
    public void refreshAllTabs() {
        if (context != null && context instanceof CoreActivity) {
            LogPagerAdapter logPagerAdapter = (LogPagerAdapter) viewPager.getAdapter();
            for (int i = 0; i < logPagerAdapter.getCount(); i++) {
                HistoryListFragment fragment = (HistoryListFragment) logPagerAdapter.getItem(i);
                fragment.refresh();
            }
        }
    }

    /**
     * position refers to a row in the selected tab's list, since only that fragment is told.
     */
    public void onTransactionThanked(int position) {
        if (context != null && context instanceof CoreActivity) {
            HistoryListFragment fragment = (HistoryListFragment) pagerAdapter.getItem(currentPage);
            fragment.markThanked(position);
        }
    }
}
