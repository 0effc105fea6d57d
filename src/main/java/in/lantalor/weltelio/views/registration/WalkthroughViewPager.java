/*
 * A ViewPager whose swipe paging can be switched off. While pagingEnabled is false it neither
 * intercepts nor handles touches, so child views still receive them and pages change only through
 * code.
 */
package in.lantalor.weltelio.views.registration;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class WalkthroughViewPager extends ViewPager {
    public boolean pagingEnabled = true;

    public WalkthroughViewPager(final Context context) {
        super(context);
    }

    public WalkthroughViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }
        // Returning false reports the touch as unhandled, so the pager does not scroll.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setPagingEnabled(final boolean b) {
        this.pagingEnabled = b;
    }
}
