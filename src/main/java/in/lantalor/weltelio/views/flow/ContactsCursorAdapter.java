package in.lantalor.weltelio.views.flow;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.bitmap.ContactPhotoLoader;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.widgets.ProfileImageView;

/**
 * Phone contacts from ContactStore.searchContacts, one row each (name, number, photo); with
 * selection on, rows the SelectionChecker reports as chosen are highlighted.
 */
public class ContactsCursorAdapter extends CursorAdapter {

    public interface SelectionChecker {
        boolean isPhoneSelected(String sanitizedPhone);
    }

    private ContactPhotoLoader photoLoader;
    private boolean showSelection;
    private SelectionChecker selectionChecker;

    public ContactsCursorAdapter(Context context, Cursor cursor, boolean autoRequery, boolean showSelection) {
        super(context, cursor, autoRequery);
        this.showSelection = showSelection;
        this.photoLoader = new ContactPhotoLoader(context);
    }

    public void setSelectionChecker(SelectionChecker selectionChecker) {
        this.selectionChecker = selectionChecker;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_search, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        String phone = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
        String sanitized = cursor.getString(cursor.getColumnIndexOrThrow("sanitized_phone_number"));
        ((TextView) view.findViewById(R.id.text_profile_name)).setText(GeneralUtils.toTitleCase(name));
        ((TextView) view.findViewById(R.id.text_profile_phone)).setText(phone);
        view.findViewById(R.id.image_profile_pic_other).setVisibility(View.GONE);
        CoreUtils.loadProfileImage(context, sanitized, name, photoLoader,
                (ProfileImageView) view.findViewById(R.id.image_profile_pic_contact));
        boolean selected = showSelection && selectionChecker != null && selectionChecker.isPhoneSelected(sanitized);
        view.setActivated(selected);
        view.setBackgroundResource(selected ? R.color.selected_contact_bg : android.R.color.transparent);
    }
}
