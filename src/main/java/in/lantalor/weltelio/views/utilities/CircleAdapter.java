package in.lantalor.weltelio.views.utilities;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.ArrayList;

/**
 * Spinner rows of the telecom circles by name. Position 0 is the hint "Location", so the circles
 * sit at positions 1 and up.
 */
public class CircleAdapter extends UtilityItemAdapter {

    public CircleAdapter(ArrayList<OperatorCircle> circles, LayoutInflater inflater, Context context) {
        super(circles, "Location", inflater, context);
    }

    @Override
    String name(Object item) {
        return ((OperatorCircle) item).getName();
    }
}
