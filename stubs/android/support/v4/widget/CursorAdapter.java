// Stands in for the Android support library's android.support.v4.widget.CursorAdapter (not served on
// Maven Central): the list adapter over a Cursor that the platform's android.widget.CursorAdapter is.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorAdapter extends android.widget.CursorAdapter {
    public CursorAdapter(Context context, Cursor c, boolean autoRequery) { super(context, c, autoRequery); }
}
