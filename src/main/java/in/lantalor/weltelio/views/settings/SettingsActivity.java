package in.lantalor.weltelio.views.settings;

import android.os.Bundle;

import in.weltelio.R;
import in.lantalor.weltelio.views.WebViewFragment;
import in.lantalor.weltelio.views.core.BaseActivity;

/**
 * A settings screen that shows web pages (walkthroughs, legal pages) in its container.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    public void openWebView(String url, boolean override) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("shouldOverride", override);
        showFragment(new WebViewFragment(), args, true);
    }
}
