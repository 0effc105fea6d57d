// Stands in for the Android support library's android.support.v4.widget.SwipeRefreshLayout (not served
// on Maven Central): holds one scrolling child; pulling down past a distance while the child is at
// its top starts a refresh and calls the listener.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private float mDownY;
    private final float mTriggerDistance;

    public SwipeRefreshLayout(Context context) { this(context, null); }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTriggerDistance = 64 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) { mListener = listener; }
    public boolean isRefreshing() { return mRefreshing; }
    public void setRefreshing(boolean refreshing) { mRefreshing = refreshing; }

    private boolean canChildScrollUp() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child != null && child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) mDownY = ev.getY();
        if (!isEnabled() || mRefreshing || canChildScrollUp()) return false;
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - mDownY > 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) mDownY = ev.getY();
        if (!isEnabled() || mRefreshing) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getY() - mDownY > mTriggerDistance) {
            mRefreshing = true;
            if (mListener != null) mListener.onRefresh();
        }
        return true;
    }
}
