/*
 * Passes the list view's refresh and load-more scroll events on to a history tabs fragment, and
 * ignores them while no fragment is set.
 */
package in.lantalor.weltelio.views.core;

import in.lantalor.weltelio.views.core.fragments.HistoryTabsFragment;
import in.lantalor.weltelio.views.widgets.ScrollDetectListView;

public class ScrollDelegate implements ScrollDetectListView.ScrollEventListener {

    private HistoryTabsFragment listener;

    public ScrollDelegate(HistoryTabsFragment listener) {
        this.listener = listener;
    }

    @Override
    public void onRefresh() {
        if(listener != null) {
            listener.refreshIfIdle();
        }
    }

    @Override
    public void onLoadMore() {
        if(listener != null) {
            listener.loadMoreIfIdle();
        }
    }

    public void setListener(HistoryTabsFragment listener) {
        // Passing null detaches the fragment so later events are ignored; a new one can be
        // attached at any time.
        this.listener = listener;
    }
}
