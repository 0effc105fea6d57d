package in.lantalor.weltelio.views.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner rows of a field's options, as the server lists them. CircleAdapter and OperatorAdapter
 * put a hint at position 0, so their items sit at positions 1 and up.
 */
public class UtilityItemAdapter extends BaseAdapter {

    private final ArrayList<?> items;
    private final String hint;
    private final LayoutInflater inflater;

    public UtilityItemAdapter(ArrayList<String> options, LayoutInflater inflater, Context context) {
        this(options, null, inflater, context);
    }

    UtilityItemAdapter(ArrayList<?> items, String hint, LayoutInflater inflater, Context context) {
        this.items = items == null ? new ArrayList<Object>() : items;
        this.hint = hint;
        this.inflater = inflater != null ? inflater : LayoutInflater.from(context);
    }

    /** The row's text for an item. */
    String name(Object item) {
        return (String) item;
    }

    @Override
    public int getCount() {
        return hint == null ? items.size() : items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return hint == null ? items.get(position) : position == 0 ? hint : items.get(position - 1);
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
        ((TextView) convertView).setText(hint != null && position == 0 ? hint : name(getItem(position)));
        return convertView;
    }
}
