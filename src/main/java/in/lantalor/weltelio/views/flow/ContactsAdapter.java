/*
 * Shows a list of ContactModel entries in a RecyclerView, one list_item_search row each, and
 * reports row taps through an ItemClickListener. RecyclerView calls onCreateViewHolder and
 * onBindViewHolder, which pass the work to inflateItemView and bindItem. bindItem builds a
 * bank-style row for favourite contacts and a photo-and-phone row for the rest. setItems swaps the
 * backing list and redraws every row. The click listener sits in a static field, so every adapter
 * instance shares it.
 */
package in.lantalor.weltelio.views.flow;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.bitmap.ContactPhotoLoader;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.widgets.ProfileImageView;

import java.util.ArrayList;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {
    Context context;
    ArrayList<ContactModel> items;
    /**
     * One photo loader per adapter, shared by every row that loads a contact picture.
     */
    ContactPhotoLoader imageLoader;
    /**
     * Static, so the listener most recently set through any ContactsAdapter is the one that the
     * rows of every instance call.
     */
    private static ItemClickListener itemClickListener;

    public ContactsAdapter(Context context, ArrayList<ContactModel> items) {
        this.context = context;
        this.items = items;
        this.imageLoader = new ContactPhotoLoader(context);
    }

    /**
     * Keeps the given list reference and refreshes all rows. The list must not be null, because
     * getItemCount reads its size.
     */
    public void setItems(ArrayList<ContactModel> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateItemView(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder viewHolder, int i) {
        bindItem(viewHolder, i);
    }

    /**
     * Inflates without attaching to the parent (false) so RecyclerView can add the row itself. The
     * view type i is ignored, so every row uses the same layout.
     */
    public ContactViewHolder inflateItemView(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.list_item_search, viewGroup, false);
        ContactViewHolder viewHolder = new ContactViewHolder(v);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Both branches set the visibility of both image views, because a recycled holder may still
     * show the image of the other row kind.
     */
    public void bindItem(ContactViewHolder viewHolder, int position) {
        ContactModel contact = items.get(position);
        viewHolder.nameText.setText(GeneralUtils.toTitleCase(contact.getName()));
        if (contact.isFavourite()) {
            viewHolder.contactImage.setVisibility(View.GONE);
            viewHolder.otherImage.setVisibility(View.VISIBLE);
            viewHolder.otherImage.setImageResource(R.drawable.ic_bank_icon);
            // The second text line falls back in order: own bank name, then own account uuid, then
            // mmid.
            if(!TextUtils.isEmpty(items.get(position).getOwnBankName())){
                viewHolder.phoneText.setText(contact.getOwnBankName());
                // The first four IFSC characters pick the bank icon, e.g. ABCD0123456 gives ABCD.
                // If no symbol matches, the generic bank drawable set above stays. An IFSC of four
                // characters or fewer skips the lookup entirely.
                if(contact.getOwnBankIfsc() != null && contact.getOwnBankIfsc().length() > 4){
                    String bankIfscPrefix = contact.getOwnBankIfsc().substring(0,4);
                    String bankSymbol = BankUtils.getSymbolFromUpiCode(context, bankIfscPrefix);
                    if(!TextUtils.isEmpty(bankSymbol)) {
                        viewHolder.otherImage.setImageDrawable(BankUtils.getInstance(context).getBankSquareIcon(bankSymbol));
                    }
                }
            }else if(!TextUtils.isEmpty(items.get(position).getOwnAccountUuid())){
                viewHolder.phoneText.setText(contact.getOwnAccountUuid());
            }else{
                viewHolder.phoneText.setText(contact.getMmid());
            }
        } else {
            viewHolder.contactImage.setVisibility(View.VISIBLE);
            viewHolder.otherImage.setVisibility(View.GONE);
            // Non-favourites load their picture by sanitized number but display the raw phone
            // number as text.
            CoreUtils.loadProfileImage(context, contact.getSanitizedPhoneNumber(), contact.getName(),
                    imageLoader, viewHolder.contactImage);
            viewHolder.phoneText.setText(contact.getPhoneNumber());
        }
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        TextView phoneText;
        ProfileImageView contactImage;
        ProfileImageView otherImage;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.text_profile_name);
            phoneText = (TextView) itemView.findViewById(R.id.text_profile_phone);
            contactImage = (ProfileImageView) itemView.findViewById(R.id.image_profile_pic_contact);
            otherImage = (ProfileImageView) itemView.findViewById(R.id.image_profile_pic_other);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION while a layout is pending, so such taps are
            // ignored; a listener must be set before any row is tapped.
            int position = this.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            itemClickListener.onItemClick(v, items.get(position));
        }
    }

    public interface ItemClickListener {
        public void onItemClick(View v, ContactModel contact);
    }

    public void setItemClickListener(ItemClickListener clickListener) {
        ContactsAdapter.itemClickListener = clickListener;
    }
}
