/*
 * Shows the stored notifications in a list backed by a database cursor, with a darker background
 * for status 0, an icon chosen from the notification type and its action data, and a relative
 * timestamp. A tap reads the tapped row into a NotificationModel and hands it to
 * NotificationDispatcher. A long press asks for confirmation and then deletes that row. Deleting a
 * row and the options-menu action both open a NotificationStore, write, query every notification
 * again and swap the new cursor into the same adapter so the list redraws. The context captured in
 * onAttach feeds every store, dialog and toast, so these paths assume the fragment is attached.
 */
package in.lantalor.weltelio.views.upi.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.db.NotificationModel;
import in.lantalor.weltelio.db.NotificationStore;
import in.lantalor.weltelio.notifications.NotificationActions;
import in.lantalor.weltelio.notifications.NotificationDispatcher;
import in.lantalor.weltelio.utils.RelativeDateUtils;
import in.lantalor.weltelio.views.core.CoreUtils;

import org.json.JSONException;

public class NotificationHubFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; the store, dialog and toast code reads it, so that
     * code must only run while the fragment is attached.
     */
    private Context context;
    private Menu menu;
    /**
     * One adapter serves the whole view; later refreshes replace its cursor through changeCursor
     * instead of building a new adapter.
     */
    private NotificationCursorAdapter adapter;
    private ListView notificationsList;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_notification_hub, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindList(view);
    }

    public void bindList(View root){

        notificationsList = (ListView) root.findViewById(R.id.notifications_list);

        NotificationStore store = new NotificationStore(context);
        store.open();
        Cursor notifications = store.getAllNotifications();
        // With autoRequery false the cursor does not refresh itself when the table changes, so the
        // list only updates when the code below swaps in a freshly queried cursor.
        adapter = new NotificationCursorAdapter(context, notifications, false);
        notificationsList.setAdapter(adapter);

        ScrollView emptyView = (ScrollView) root.findViewById(R.id.notification_empty_view);
        // When the adapter has zero rows the ListView hides itself and shows this scroll view
        // instead.
        notificationsList.setEmptyView(emptyView);
        notificationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // On a CursorAdapter, getItem returns the shared cursor moved to the given
                // position, so fromCursor reads the tapped row.
                NotificationModel notif = NotificationModel.fromCursor((Cursor) adapter.getItem(i));
                // The cast needs the host activity to be an AppCompatActivity.
                NotificationDispatcher dispatcher = new NotificationDispatcher((AppCompatActivity) getActivity());
                dispatcher.routeNotification(notif);
            }
        });

        notificationsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // show a dialog box to delete this
                AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme));
                adb.setTitle(R.string.delete_notification);
                adb.setMessage(R.string.are_you_sure_you_want_to_delete_this_notification);
                // Back and outside taps do not close the dialog; only Yes or No end it.
                adb.setCancelable(false);
                adb.setPositiveButton(R.string.yes_caps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The row is read again when Yes is pressed, from the cursor the adapter
                        // holds at that moment, so the position captured on the long press must
                        // still point at the same row.
                        NotificationModel notif = NotificationModel.fromCursor((Cursor) adapter.getItem(position));
                        NotificationStore store = new NotificationStore(context);
                        store.open();
                        store.deleteNotification(notif);
                        Cursor notifications = store.getAllNotifications();
                        // changeCursor closes the old cursor and binds the new query, which no
                        // longer holds the deleted row; notifyDataSetChanged then redraws the
                        // list.
                        adapter.changeCursor(notifications);
                        adapter.notifyDataSetChanged();
                        store.close();
                    }
                });
                adb.setNegativeButton(R.string.no_caps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                adb.create().show();

                return true; // the long click is consumed
            }
        });
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This menu supplies the action_mark_all_unread item handled below.
        inflater.inflate(R.menu.menu_notif_hub, menu);
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // Home finishes the whole host activity, not only this fragment.
                getActivity().finish();
                break;
            case R.id.action_mark_all_unread:
                NotificationStore store = new NotificationStore(context);
                store.open();
                // markAllRead changes every stored row; re-querying and swapping the cursor lets
                // bindView repaint them with the non-zero-status background.
                store.markAllRead();
                Cursor notifications = store.getAllNotifications();
                adapter.changeCursor(notifications);
                adapter.notifyDataSetChanged();
                store.close();
                // The toast is shown only if at least one notification exists; with zero rows the
                // action runs silently.
                if (notifications.getCount() > 0){
                    Toast.makeText(context, R.string.marked_all_notifications_as_read, Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        // True marks the two handled ids as consumed; any other id goes to the superclass.
        return true;
    }

    /**
     * Picks the icon in priority order: type "info" by its action data first, then the second
     * named type, then initials from contact_name, and finally a "#" placeholder.
     */
    private void loadIcon(NotificationModel notif, ImageView imageView) {
        String contactName = notif.getExtra("contact_name");
        if ("info".equals(notif.getType())){

            String json = notif.getExtra("action_data");
            // An "info" notification with no action data gets the plain info icon.
            if (TextUtils.isEmpty(json)){
                imageView.setImageResource(R.drawable.ic_notif_info);
            } else{
                // parse json and get action
                try {
                    // The parsed action type picks the web or update icon and anything else gets
                    // the info icon; a JSONException also falls back to info, so the image is
                    // always set.
                    switch (NotificationActions.parseActionData(json).type){
                        case "action.web.external":
                            imageView.setImageResource(R.drawable.ic_notif_web);
                            break;
                        case "action.store.update":
                            imageView.setImageResource(R.drawable.ic_notif_update);
                            break;
                        default:
                            imageView.setImageResource(R.drawable.ic_notif_info);
                    }
                } catch (JSONException e){
                    imageView.setImageResource(R.drawable.ic_notif_info);
                }
            }

        } else if ("MOENGAGE".equals(notif.getType())){
            // This type always gets the info icon, even when a contact name is present.
            imageView.setImageResource(R.drawable.ic_notif_info);

        } else if (!TextUtils.isEmpty(contactName)){
            // Other types with a non-empty contact_name get a bitmap drawn from that name by
            // createInitialsBitmap.
            Bitmap profilePic = CoreUtils.createInitialsBitmap(contactName);
            imageView.setImageBitmap(profilePic);
        } else {
            // With no contact name, "#" is passed in its place so the row still gets a generated
            // bitmap.
            Bitmap profilePic = CoreUtils.createInitialsBitmap("#");
            imageView.setImageBitmap(profilePic);
        }
    }

    /**
     * Non-static inner class, so bindView can use the fragment's getResources and loadIcon.
     * Recycled rows skip newView and go straight to bindView, so every view property bindView
     * touches is set on both branches.
     */
    class NotificationCursorAdapter extends CursorAdapter {

        /**
         * mContext is set by the CursorAdapter constructor, which runs before this field
         * initializer.
         */
        LayoutInflater inflater = LayoutInflater.from(mContext);

        public NotificationCursorAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.list_item_notification, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            NotificationModel notif = NotificationModel.fromCursor(cursor);

            TextView userFriendlyMessage = (TextView) view.findViewById(R.id.user_friendly_message);
            TextView timestampText = (TextView) view.findViewById(R.id.details_timestamp);
            ImageView profilePic = (ImageView) view.findViewById(R.id.profile_pic);

            // Status 0 gets the darker background and any other value gets white; both branches
            // set it because a recycled row keeps its previous colour.
            if (notif.getStatus() == 0){
                view.setBackgroundColor(getResources().getColor(R.color.bgColorDarkerWhite));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.white));
            }

            userFriendlyMessage.setText(notif.getMessage(getResources()));
            loadIcon(notif,profilePic);

            String notifTime = notif.getExtra("time");
            // With no "time" extra the timestamp is hidden; the else branch makes it visible again
            // because a recycled row may have been hidden earlier.
            if (TextUtils.isEmpty(notifTime)){
                timestampText.setVisibility(View.GONE);
            } else{
                timestampText.setText(RelativeDateUtils.formatTimestampRelative(notifTime));
                timestampText.setVisibility(View.VISIBLE);
            }

        }
    }
}
