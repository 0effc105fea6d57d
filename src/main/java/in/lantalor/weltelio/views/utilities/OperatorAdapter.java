package in.lantalor.weltelio.views.utilities;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.ArrayList;

/**
 * Spinner rows of a service's operators by name. Position 0 is the hint "Operator", so the
 * operators sit at positions 1 and up.
 */
public class OperatorAdapter extends UtilityItemAdapter {

    public OperatorAdapter(ArrayList<Operator> operators, LayoutInflater inflater, Context context) {
        super(operators, "Operator", inflater, context);
    }

    @Override
    String name(Object item) {
        return ((Operator) item).getName();
    }
}
