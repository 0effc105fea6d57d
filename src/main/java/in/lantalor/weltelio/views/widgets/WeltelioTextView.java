/*
 * TextView subclass that stores its runtime class name when constructed and otherwise behaves as a
 * plain TextView.
 */
package in.lantalor.weltelio.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class WeltelioTextView extends TextView {

    String className;

    public WeltelioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        className = this.getClass().getName();

        if (!this.isInEditMode()) {
        }

    }

}
