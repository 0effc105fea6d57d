/*
 * Feeds a Spinner with rows that pair a text label with an icon, taking both from parallel arrays
 * by position. The closed spinner and its drop-down list both inflate spinner_drop_down and fill
 * it the same way, so the selected item looks like a list entry. The item count comes from labels
 * through ArrayAdapter, so icons must be at least as long as labels.
 */
package in.lantalor.weltelio.views.flow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.weltelio.R;

public class ImageSpinnerAdapter extends ArrayAdapter<String> {

    private String[] labels;

    private int[] icons;

    private Context context;

    public ImageSpinnerAdapter(Context ctx, int textViewResourceId, String[] labels, int[] icons) {
        // The layout id passed here is not used for drawing, because both view methods inflate
        // spinner_drop_down themselves.
        super(ctx, textViewResourceId, R.id.spinnerTextView, labels);
        this.context = ctx;
        this.labels = labels;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomDropDownView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is and only its label and icon are overwritten. A new row is
        // inflated without a parent.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinner_drop_down, null);
        }
        TextView label = (TextView) convertView.findViewById(R.id.spinnerTextView);
        label.setText(labels[position]);
        ImageView icon = (ImageView) convertView.findViewById(R.id.spinnerImages);
        icon.setImageResource(icons[position]);
        return convertView;
    }

    /**
     * Same binding as getCustomView, so drop-down entries match the closed spinner.
     */
    private View getCustomDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinner_drop_down, null);
        }
        TextView label = (TextView) convertView.findViewById(R.id.spinnerTextView);
        label.setText(labels[position]);
        ImageView icon = (ImageView) convertView.findViewById(R.id.spinnerImages);
        icon.setImageResource(icons[position]);
        return convertView;
    }
}
