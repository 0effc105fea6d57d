/*
 * Shows a progress view with one message. setMessage before the view exists stores text that
 * onCreateView applies. setProgressText changes the visible text afterwards, ignoring null or
 * empty strings and calls made before inflation.
 */
package in.lantalor.weltelio.views;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.weltelio.R;

public class ProgressTextFragment extends android.support.v4.app.Fragment {

    private TextView progressText;
    private String message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the fragment_progress_new layout, separate from ProgressFragment's.
        View rootView = inflater.inflate(R.layout.fragment_progress_new, container, false);

        progressText = (TextView) rootView.findViewById(R.id.progress_text);
        setProgressText(message);
        return rootView;
    }

    public void setProgressText(String text) {
        if ((progressText != null) && (!TextUtils.isEmpty(text))) {
            progressText.setText(text);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
