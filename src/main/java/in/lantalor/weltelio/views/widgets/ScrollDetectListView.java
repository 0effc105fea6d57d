package in.lantalor.weltelio.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that reports a pull at its top (refresh) and reaching its last row (load more).
 * The screen's own OnScrollListener still gets every scroll event.
 */
public class ScrollDetectListView extends ListView {

    public interface ScrollEventListener {
        void onRefresh();

        void onLoadMore();
    }

    private ScrollEventListener scrollEventListener;
    private OnScrollListener userListener;

    public ScrollDetectListView(Context context) {
        this(context, null);
    }

    public ScrollDetectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (userListener != null) {
                    userListener.onScrollStateChanged(view, scrollState);
                }
                if (scrollState != SCROLL_STATE_IDLE || scrollEventListener == null || getCount() == 0) {
                    return;
                }
                if (getLastVisiblePosition() == getCount() - 1) {
                    scrollEventListener.onLoadMore();
                } else if (getFirstVisiblePosition() == 0 && getChildAt(0) != null && getChildAt(0).getTop() >= 0) {
                    scrollEventListener.onRefresh();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (userListener != null) {
                    userListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    public void setOnDetectScrollListener(ScrollEventListener listener) {
        scrollEventListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        userListener = listener;
    }
}
