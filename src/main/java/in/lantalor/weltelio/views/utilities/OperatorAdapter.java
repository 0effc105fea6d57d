package in.lantalor.weltelio.views.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner rows of a service's operators by name. Position 0 is the hint "Operator", so the
 * operators sit at positions 1 and up.
 */
public class OperatorAdapter extends BaseAdapter {

    private final ArrayList<Operator> operators;
    private final LayoutInflater inflater;

    public OperatorAdapter(ArrayList<Operator> operators, LayoutInflater inflater, Context context) {
        this.operators = operators == null ? new ArrayList<Operator>() : operators;
        this.inflater = inflater != null ? inflater : LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return operators.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? "Operator" : operators.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        ((TextView) convertView).setText(position == 0 ? "Operator" : operators.get(position - 1).getName());
        return convertView;
    }
}
