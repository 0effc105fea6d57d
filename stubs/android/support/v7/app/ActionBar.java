/**
 * Stands in for the Android support library's android.support.v7.app.ActionBar, as the action bar
 * a Toolbar gives through AppCompatActivity.setSupportActionBar: title, subtitle, the up button
 * (its tap reaches the activity as the android.R.id.home menu item) and showing act on the Toolbar.
 */
package android.support.v7.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.support.v7.widget.Toolbar;

public class ActionBar {
    private final Activity activity;
    private final Toolbar toolbar;
    private CharSequence title, subtitle;
    private boolean showTitle = true;

    ActionBar(final Activity activity, Toolbar toolbar) {
        this.activity = activity;
        this.toolbar = toolbar;
        title = toolbar.getTitle() != null ? toolbar.getTitle() : activity.getTitle();
        subtitle = toolbar.getSubtitle();
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItem home = new PopupMenu(activity, v).getMenu().add(Menu.NONE, android.R.id.home, 0, "");
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home);
            }
        });
    }

    public void setTitle(int resId) {
        setTitle(activity.getText(resId));
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        toolbar.setTitle(showTitle ? title : null);
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        toolbar.setSubtitle(showTitle ? subtitle : null);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        this.showTitle = showTitle;
        toolbar.setTitle(showTitle ? title : null);
        toolbar.setSubtitle(showTitle ? subtitle : null);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        Drawable up = null;
        if (showHomeAsUp) {
            int size = (int) (24 * activity.getResources().getDisplayMetrics().density);
            ShapeDrawable arrow = new ShapeDrawable(new RectShape());
            arrow.setIntrinsicWidth(size);
            arrow.setIntrinsicHeight(size / 8);
            arrow.getPaint().setColor(0xFFFFFFFF);
            up = arrow;
        }
        toolbar.setNavigationIcon(up);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        int icon = activity.getApplicationInfo().icon;
        toolbar.setLogo(showHome && icon != 0 ? activity.getResources().getDrawable(icon) : null);
    }

    public void show() {
        toolbar.setVisibility(View.VISIBLE);
    }
}
