/*
 * Action-bar widget built from an inflated layout: it reads the title, subtitle, button text,
 * button visibility and badge from XML attributes, then pushes them into child views through the
 * same setters that callers use later. The buttonVisible state decides whether setButtonTitle
 * writes text or hides the button and divider. Visibility must therefore be set before the title
 * text for that text to reach the view.
 */
package in.lantalor.weltelio.views.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.weltelio.R;

/**
 * Extends RelativeLayout, and loads in the layout from custom_actionbar.xml
 */
public class WeltelioActionBarView extends RelativeLayout {

    private String title;
    private String subtitle;
    private String buttonTitle;
    private Drawable badge;
    private boolean buttonVisible;

    private TextView titleView;
    private TextView subtitleView;
    private TextView buttonView;
    private View dividerView;
    private ImageView badgeView;

    public WeltelioActionBarView(Context context) {
        this(context, null);
    }

    /**
     * Reads the styled attributes by index, so the order here must match the order in
     * R.styleable.WeltelioActionBar.
     */
    public WeltelioActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflate layout xml
        inflate(context, R.layout.custom_actionbar, this);

        // Get layout attrs
        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WeltelioActionBar, 0, 0);
        title = arr.getString(0);
        subtitle = arr.getString(1);
        buttonTitle = arr.getString(2);
        // The button starts hidden unless the attribute sets it to true.
        buttonVisible = arr.getBoolean(3, false);
        badge = arr.getDrawable(4);
        arr.recycle();

        // Get layout elements
        titleView = (TextView) findViewById(R.id.action_title);
        subtitleView = (TextView) findViewById(R.id.action_subtitle);
        buttonView = (TextView) findViewById(R.id.action_button_view);
        dividerView = findViewById(R.id.divider_vertical);
        badgeView = (ImageView) findViewById(R.id.action_badge);
        // Without a badge attribute, the layout's own image is left as it is.
        if (badge != null) {
            badgeView.setImageDrawable(badge);
        }

        // Set values
        setTitle(title);
        setSubtitle(subtitle);
        setButtonTitle(buttonTitle);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubtitle(String subtitle) {
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleView.setText(subtitle);
            // The title is 22sp in both branches, so only the subtitle's visibility changes; GONE
            // also removes the subtitle from the layout space.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            subtitleView.setVisibility(View.GONE);
        }
        invalidate();
    }

    public void setButtonTitle(String title) {
        // The text is stored even while the button is hidden, but setButtonVisible(true) only
        // changes visibility and does not apply the stored text.
        this.buttonTitle = title;
        if (buttonVisible) {
            buttonView.setText(title);
        } else {
            buttonView.setVisibility(View.INVISIBLE);
            dividerView.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

    /**
     * Shows or hides the vertical divider together with the button.
     */
    public void setButtonVisible(boolean buttonVisible) {
        this.buttonVisible = buttonVisible;
        if (buttonVisible) {
            buttonView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        } else {
            buttonView.setVisibility(View.INVISIBLE);
            dividerView.setVisibility(View.INVISIBLE);
        }
    }

    public void setBadge(Bitmap b) {
        badgeView.setImageBitmap(b);
        invalidate();
    }

}
