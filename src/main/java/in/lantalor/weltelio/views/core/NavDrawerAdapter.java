/*
 * Turns a list of drawer entries into rows, inflating one of two layouts depending on whether an
 * entry is a divider. A non-divider row shows the entry's icon when it has one, and its label with
 * a counter suffix when the counter is positive. The entry with id 102 also gets an unread badge
 * read from the secure session store. The caller's list is stored, not copied, so changes to it
 * appear on the next getView.
 */
package in.lantalor.weltelio.views.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.weltelio.R;

import java.util.ArrayList;

public class NavDrawerAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavDrawerItem> items;
    private final LayoutInflater inflater;

    public NavDrawerAdapter(Context context, ArrayList<NavDrawerItem> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount() {
        return 2; // regular item and divider
    }

    @Override
    public int getItemViewType(int position) {
        // This must return 0 or 1, below getViewTypeCount, so the list recycles divider views only
        // into divider rows and item views only into item rows.
        return items.get(position).isDivider() ? 1 : 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the item; dividers built with the boolean constructor all report 0.
        return items.get(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only a newly inflated view gets a holder; a recycled convertView already carries one
        // from an earlier call with the same view type.
        if (view == null) {
            if (items.get(position).isDivider()) {
                view = inflater.inflate(R.layout.list_item_drawer_divider, parent, false);
            } else {
                view = inflater.inflate(R.layout.list_item_drawer, parent, false);
            }
            ViewHolder viewHolder = new ViewHolder();
            view.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();

        // Divider rows are returned as inflated, with nothing bound.
        if (!items.get(position).isDivider()) {
            // The child views are looked up on every bind, not only on inflation, so the holder
            // just keeps the latest lookup.
            holder.icon = (ImageView) view.findViewById(R.id.nav_drawer_list_icon);
            holder.title = (TextView) view.findViewById(R.id.nav_drawer_list_text);
            holder.counter = (TextView) view.findViewById(R.id.nav_drawer_counter);

            // -1 marks an item without an icon; GONE then removes the icon from the row layout.
            if (items.get(position).getIconRes() != -1) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(items.get(position).getIconRes());
            } else {
                holder.icon.setVisibility(View.GONE);
            }
            // For example, the label Offers with counter 3 shows as "Offers (3)"; the counter
            // starts at -1, so there is no suffix by default.
            if (items.get(position).getCounter() > 0) {
                holder.title.setText(items.get(position).getLabel() + " (" + items.get(position).getCounter() + ")");
            } else {
                holder.title.setText(items.get(position).getLabel());
            }
            if (items.get(position).getItemId() == 102) {   // Help Shift Item
                // getSecureInt gives 0 for an absent key, which hides the badge.
                int count = SessionManager.getInstance(context).getSecureInt("helpshift_unread_count");
                if (count > 0) {
                    holder.counter.setVisibility(View.VISIBLE);
                    holder.counter.setText(String.valueOf(count));
                } else {
                    holder.counter.setVisibility(View.GONE);
                }
            } else {
                // Other rows hide the badge explicitly, because a recycled view may still show it
                // from the 102 row.
                holder.counter.setVisibility(View.GONE);
            }
        }

        return view;
    }

    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView counter;
    }
}
