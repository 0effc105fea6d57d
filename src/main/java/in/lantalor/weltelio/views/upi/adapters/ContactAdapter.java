/*
 * Feeds a list of ContactModel rows into a list widget, showing each contact's title-cased name,
 * its own account id and an avatar. getView reuses a recycled row through the ContactHolder kept
 * in its tag and fills in the text. It then calls bindItem, which asks the optional
 * ContactSelectionListener whether the contact's own account id is selected and sets the avatar
 * and row background to match.
 */
package in.lantalor.weltelio.views.upi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.bitmap.ContactPhotoLoader;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.widgets.ProfileImageView;

import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ContactModel> contacts;
    private ContactSelectionListener selectionListener;
    /**
     * Created once per adapter and handed to CoreUtils.loadProfileImage for every row that is not
     * selected.
     */
    private ContactPhotoLoader avatarLoader;


    public ContactAdapter(Context context, ArrayList<ContactModel> contacts) {
        this.context = context;
        this.contacts = contacts;
        this.avatarLoader = new ContactPhotoLoader(context);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return contacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ContactHolder holder;

        // A null view means no recycled row is available, so the layout is inflated and its child
        // views are looked up once and cached in a holder stored in the tag. A reused row gets its
        // holder back from the tag instead.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_contact,
                    viewGroup, false);
            holder = new ContactHolder();
            holder.nameView = (TextView) view.findViewById(R.id.text_profile_name);

            holder.phoneView = (TextView) view.findViewById(R.id.text_profile_phone);
            holder.avatarView = (ProfileImageView) view.findViewById(R.id.image_profile_pic);
            view.setTag(holder);
        } else {
            holder = (ContactHolder) view.getTag();
        }
        ContactModel contact = contacts.get(i);
        holder.nameView.setText(GeneralUtils.toTitleCase(contact.getName()));
        holder.phoneView.setText(contact.getOwnAccountUuid());
        holder.phoneView.setVisibility(View.VISIBLE);

        // The initials bitmap is set first, then bindItem sets the avatar again, either to the
        // selected icon or through loadProfileImage, so a recycled row never keeps the image of
        // the contact it showed before.
        holder.avatarView.setImageBitmap(CoreUtils.createInitialsBitmap(contact.getName()));
        bindItem(view, context, holder, contact);

        return view;
    }


    private void bindItem(View view, Context context, ContactHolder holder, ContactModel contact) {

        // Both branches set the background because rows are recycled, so a reused row would
        // otherwise keep the pressed look of a selected contact shown earlier. With no listener
        // set, every row takes the unselected branch.
        if (selectionListener != null && selectionListener.isSelected(contact.getOwnAccountUuid())) {
            holder.avatarView.setVisibility(View.VISIBLE);
            holder.avatarView
                    .setImageResource(R.drawable.ic_contact_selected);
            view.setBackgroundResource(R.drawable.material_pressed);
        } else {

            CoreUtils.loadProfileImage(context, "",
                    contact.getName(), avatarLoader, holder.avatarView);

            view.setBackgroundResource(R.drawable.material_normal);
        }
    }

    public void setSelectionListener(ContactSelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Queried on each bind with the contact's own account id, so a change in selection shows once
     * the list redraws.
     */
    public interface ContactSelectionListener {
        /**
         * Receives the contact's own account id.
         */
        boolean isSelected(String accountId);
    }

    /**
     * Caches the three child views of one row so that recycled rows skip findViewById.
     */
    public class ContactHolder {
        TextView nameView;
        TextView phoneView;
        ProfileImageView avatarView;
    }

}
