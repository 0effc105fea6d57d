package in.lantalor.weltelio.views.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner rows of the telecom circles by name. Position 0 is the hint "Location", so the circles
 * sit at positions 1 and up.
 */
public class CircleAdapter extends BaseAdapter {

    private final ArrayList<OperatorCircle> circles;
    private final LayoutInflater inflater;

    public CircleAdapter(ArrayList<OperatorCircle> circles, LayoutInflater inflater, Context context) {
        this.circles = circles == null ? new ArrayList<OperatorCircle>() : circles;
        this.inflater = inflater != null ? inflater : LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return circles.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? "Location" : circles.get(position - 1);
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
        ((TextView) convertView).setText(position == 0 ? "Location" : circles.get(position - 1).getName());
        return convertView;
    }
}
