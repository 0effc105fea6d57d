package in.lantalor.weltelio.views.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner rows of a field's options, as the server lists them.
 */
public class UtilityItemAdapter extends BaseAdapter {

    private final ArrayList<String> options;
    private final LayoutInflater inflater;

    public UtilityItemAdapter(ArrayList<String> options, LayoutInflater inflater, Context context) {
        this.options = options == null ? new ArrayList<String>() : options;
        this.inflater = inflater != null ? inflater : LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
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
        ((TextView) convertView).setText(options.get(position));
        return convertView;
    }
}
