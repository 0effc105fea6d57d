/*
 * Displays an array of note strings, one per row, using a layout given by id that must contain a
 * note_text view. Recycled rows keep their text view in a ViewHolder tag.
 */
package in.lantalor.weltelio.views.loan.a;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import in.weltelio.R;
import in.lantalor.weltelio.views.widgets.WeltelioTextView;

public class NoteAdapter extends ArrayAdapter<String> {

  Context context;
  int layoutId;
  String[] notes;

  public NoteAdapter(Context context, int layoutId, String[] notes) {
    super(context, layoutId, notes);

    this.context = context;
    this.layoutId = layoutId;
    this.notes = notes;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder;

    if (convertView == null) {
      // The inflater comes from the Activity, so the context passed to the constructor must be an
      // Activity or this cast fails.
      convertView =  ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
      holder = new ViewHolder();
      holder.noteText = (WeltelioTextView) convertView.findViewById(R.id.note_text);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // Reads from the array held by this adapter, by position.
    String note = notes[position];

    holder.noteText.setText(note);

    return convertView;
  }

  class ViewHolder {
    WeltelioTextView noteText;
  }
}
