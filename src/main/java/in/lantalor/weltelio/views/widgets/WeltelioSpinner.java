/*
 * Spinner that, on every setSelection(int) call, also reports the position to a listener held
 * apart from the standard one, even when the position has not changed.
 */
package in.lantalor.weltelio.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class WeltelioSpinner extends Spinner {

    AdapterView.OnItemSelectedListener itemSelectedListener;

    public WeltelioSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (itemSelectedListener != null) {
            // The parent and view are passed as null and the id as 0, so the listener can rely
            // only on the position.
            itemSelectedListener.onItemSelected(null, null, position, 0l);
        }
    }

    public void setItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }
}
