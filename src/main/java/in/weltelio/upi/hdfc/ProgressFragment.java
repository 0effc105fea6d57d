/*
 * Shows a progress view from the SDK layout. When the view is created, it can replace the text
 * with the public message field and the root background with a non-zero backgroundColor; neither
 * is applied again after that.
 */
package in.weltelio.upi.hdfc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class ProgressFragment extends Fragment {

	/**
	 * Must be assigned before the fragment's view is created. A null or empty value keeps the
	 * layout's own text.
	 */
	public String message;


	private TextView progressText;
	private RelativeLayout progressLayout;
	private int backgroundColor = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_progress_upi_sdk, container, false);
		progressText = (TextView) view.findViewById(R.id.progress_text_sdk);
		progressLayout = (RelativeLayout) view.findViewById(R.id.proress_root_layout_sdk);


		if (progressText !=null && !TextUtils.isEmpty(message)) {
			progressText.setText(message);
		}

		if (progressLayout !=null && backgroundColor != 0) {
			progressLayout.setBackgroundColor(backgroundColor);
		}
		return view;
	}
}
