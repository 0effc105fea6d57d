/*
 * Button subclass usable from XML layouts; it adds no behaviour of its own beyond the superclass
 * constructor.
 */
package in.lantalor.weltelio.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class WeltelioButton extends Button {

    public WeltelioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!this.isInEditMode()) {
        }

    }

}
