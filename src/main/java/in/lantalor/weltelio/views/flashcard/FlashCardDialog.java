/*
 * Shows a themed alert dialog with an optional title, a linkified message, an optional image and
 * up to two buttons. Callers either push values in through the chained setters or hand over a
 * notification model and action through setContent. When both of those are non-null, bindViews
 * copies the message, title, done label, picture URL and done listener from them over any setter
 * values. All configuration sits in plain fields that are read once, while onCreateDialog builds
 * the view, so it has to be set before show.
 */
package in.lantalor.weltelio.views.flashcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import in.weltelio.R;
import in.lantalor.weltelio.db.NotificationModel;
import in.lantalor.weltelio.notifications.NotificationActions;
import in.lantalor.weltelio.views.ImageLoaderHolder;

public class FlashCardDialog extends DialogFragment {

    private String message;
    private String imageUrl;
    private String doneText;
    private String closeText;
    private String title;

    private View.OnClickListener doneListener;
    private View.OnClickListener closeListener;

    private View view;
    private Context context;
    private Drawable image;

    private NotificationModel content;
    private NotificationActions.BaseAction notification;

    /**
     * Both buttons are shown unless a setter turns them off, and a hidden button gets no click
     * handler.
     */
    private boolean showDone = true;
    private boolean showClose = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so its root layout params are dropped; the
        // AlertDialog supplies the container through setView.
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_flash_card, null);
        context = getActivity();

        // This must run after view and context are assigned, because bindViews finds its widgets
        // in view and loadContent reads resources through context.
        bindViews();
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.popup_theme)).create();
        // The zero spacing removes the builder's default padding around the custom view.
        alertDialog.setView(view, 0, 0, 0, 0);
        // Tapping outside cancels the dialog without running either button listener.
        alertDialog.setCanceledOnTouchOutside(true);

        return alertDialog;
    }
    private void bindViews() {

        // This runs first so that values from setContent replace setter values before any widget
        // is filled.
        loadContent();

        TextView messageView = (TextView) view.findViewById(R.id.flash_message);
        ImageView imageView = (ImageView) view.findViewById(R.id.flash_image);
        TextView doneButton = (TextView) view.findViewById(R.id.button_done);
        TextView closeButton = (TextView) view.findViewById(R.id.button_close);
        TextView contentTitle = (TextView) view.findViewById(R.id.flash_title);

        //Setting Title
        if (!TextUtils.isEmpty(title)) {
            contentTitle.setText(title);
        } else {
            contentTitle.setVisibility(View.GONE);
        }

        if (showDone) {
            doneButton.setVisibility(View.VISIBLE);
            // An empty or null label leaves the text from the layout in place.
            if (!TextUtils.isEmpty(doneText)) {
                doneButton.setText(doneText);
            }
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The done button dismisses before calling its listener, while the close
                    // button below calls its listener first. dismissAllowingStateLoss avoids the
                    // exception a plain dismiss throws when the click arrives after the activity
                    // has saved its state.
                    dismissAllowingStateLoss();
                    if (doneListener != null) {
                        doneListener.onClick(v);

                    }
                }
            });

        } else {
            doneButton.setVisibility(View.GONE);
        }

        if (showClose) {
            closeButton.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(closeText)) {
                closeButton.setText(closeText);
            }

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (closeListener != null) {
                        closeListener.onClick(v);
                    }
                    dismissAllowingStateLoss();
                }
            });
        } else {
            closeButton.setVisibility(View.GONE);
        }
        // A null message, as after the fragment is recreated, is shown as empty text.
        SpannableString s = new SpannableString(message != null ? message : "");
        // Linkify.ALL marks every kind of link Linkify detects, and the movement method set below
        // is what makes those spans respond to taps.
        Linkify.addLinks(s, Linkify.ALL);
        messageView.setText(s);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        loadImage(imageView);



    }


    @Override
    public void show(FragmentManager manager, String tag) {

        // FragmentManager throws IllegalStateException when the show transaction is committed
        // after the activity saved its state; here the trace is printed and the dialog simply does
        // not appear.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }



    }


    private void loadImage(final ImageView imageView) {
        // A drawable passed to setImage takes precedence over any URL, and with neither of them
        // the image view is hidden.
        if (image != null) {
            imageView.setImageDrawable(image);
        } else if (!TextUtils.isEmpty(imageUrl)) {
            // The emptiness check is on imageUrl, but the load uses
            // notification.actionData.picture, so this branch relies on notification being set.
            ImageLoaderHolder.getInstance().getImageLoader().get(notification.actionData.picture, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {

                    // Volley's ImageLoader can call onResponse first with a null bitmap while the
                    // request is still in flight, and again once the image arrives; the bundled
                    // doodle fills the view in the meantime.
                    Bitmap bmp = imageContainer.getBitmap() != null ? imageContainer.getBitmap() :
                            BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_doodle);

                    imageView.setImageBitmap(bmp);
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A failed download hides the image rather than keeping the placeholder.
                    imageView.setVisibility(View.GONE);
                }
            });
        } else {
            imageView.setVisibility(View.GONE);
        }

    }


    /**
     * This only stores the pair, which loadContent reads when the dialog view is built, so it must
     * be called before show.
     */
    public void setContent(NotificationModel content, NotificationActions.BaseAction notification) {
        this.content = content;
        this.notification = notification;

    }

    private void loadContent() {

        // If either one is missing, nothing is copied and the setter values stay in effect.
        if (content == null || notification == null) return;

        message = content.getMessage(context.getResources());
        // The action itself serves as the done button's click handler.
        doneListener = notification;
        title = content.getTitle(context.getResources());
        doneText = notification.actionData.actionName;
        imageUrl = notification.actionData.picture;


    }

    public FlashCardDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public FlashCardDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public FlashCardDialog setDoneListener(View.OnClickListener doneListener) {
        this.doneListener = doneListener;
        return this;
    }

    public FlashCardDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public FlashCardDialog setImage(Drawable image) {
        this.image = image;
        return this;
    }

    public FlashCardDialog setDoneText(String doneText) {
        this.doneText = doneText;
        return this;
    }

    public FlashCardDialog setCloseText(String closeText) {
        this.closeText = closeText;
        return this;
    }

    public FlashCardDialog setShowDone(boolean showDone) {
        this.showDone = showDone;
        return this;
    }

    public FlashCardDialog setShowClose(boolean showClose) {
        this.showClose = showClose;
        return this;
    }


}
