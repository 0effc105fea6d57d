/*
 * Shows a full-screen progress view with an optional message and background color. setTitle stores
 * text that onCreateView applies. setProgressText and setBackgroundColor act only once the view is
 * inflated, ignoring empty text and color 0.
 */
package in.lantalor.weltelio.views;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.weltelio.R;

public class ProgressFragment extends android.support.v4.app.Fragment {

    private TextView progressText;
    private String title;
    private RelativeLayout progressRoot;
    /**
     * 0 makes setBackgroundColor leave the layout's own background in place.
     */
    private int backgroundColor = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_progress, container, false);

        progressText = (TextView) rootView.findViewById(R.id.progress_text);
        progressRoot = (RelativeLayout) rootView.findViewById(R.id.proress_root_layout);

        setProgressText(title);
        setBackgroundColor(backgroundColor);

        return rootView;
    }

    public void setBackgroundColor(int backgroundColor) {
        // A color value of 0 (fully transparent black) can't be applied through this method.
        if (progressRoot != null && backgroundColor!= 0) {
            progressRoot.setBackgroundColor(backgroundColor);
        }
    }

    public void setProgressText(String text) {
        // Null or empty text keeps whatever the layout already shows.
        if ((progressText != null) && (!TextUtils.isEmpty(text))) {
            progressText.setText(text);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
