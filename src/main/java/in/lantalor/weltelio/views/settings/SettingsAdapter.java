package in.lantalor.weltelio.views.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.weltelio.R;

import java.util.ArrayList;

/**
 * Backs the settings list. Headers, rows, spacers and the version line share one row layout and
 * differ in which of its parts are shown; the item id is the row's code.
 */
public class SettingsAdapter extends BaseAdapter {

    private ArrayList<SettingsItem> items;
    private final LayoutInflater inflater;

    public SettingsAdapter(Context context, ArrayList<SettingsItem> items) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        return items.get(position).getCode();
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).getType() == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_settings, parent, false);
        }
        SettingsItem item = items.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.settings_icon);
        TextView title = (TextView) convertView.findViewById(R.id.settings_title);
        TextView subtitle = (TextView) convertView.findViewById(R.id.settings_subtitle);
        TextView status = (TextView) convertView.findViewById(R.id.settings_status);

        title.setText(item.getTitle());
        title.setVisibility(item.getType() == 2 ? View.GONE : View.VISIBLE);
        title.setAllCaps(item.getType() == 0);
        subtitle.setText(item.getSubtitle());
        subtitle.setVisibility(TextUtils.isEmpty(item.getSubtitle()) ? View.GONE : View.VISIBLE);
        if (item.getIconRes() != 0) {
            icon.setImageResource(item.getIconRes());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        status.setText(item.getStatusText());
        status.setVisibility(item.isShowStatus() ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
