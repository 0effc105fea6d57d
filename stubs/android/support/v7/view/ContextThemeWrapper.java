/**
 * Stands in for the Android support library's android.support.v7.view.ContextThemeWrapper:
 * a context that inflates and styles with the given theme.
 */
package android.support.v7.view;

import android.content.Context;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {

    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
