/**
 * Stands in for the Android support library's android.support.v7.app.AppCompatActivity: a
 * FragmentActivity whose support action bar is a Toolbar the activity hands it.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        if (toolbar != null && getActionBar() != null) getActionBar().hide();
        supportActionBar = toolbar == null ? null : new ActionBar(this, toolbar);
    }

    public ActionBar getSupportActionBar() {
        return supportActionBar;
    }
}
