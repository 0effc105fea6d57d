/**
 * Stands in for the Android support library's android.support.v7.widget.Toolbar: the platform
 * Toolbar (title, subtitle, navigation button, background) under the support library's name.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
