package in.lantalor.weltelio.views.registration.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.weltelio.R;

/** One walkthrough page. */
public class CarouselFragment extends Fragment {
    private static final int[] TITLES = {R.string.walkthrough_one, R.string.walkthrough_two, R.string.walkthrough_three};
    private TextView title;

    public static CarouselFragment newInstance(int position) {
        CarouselFragment fragment = new CarouselFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_carousel, container, false);
        title = (TextView) root.findViewById(R.id.message);
        onPageShown(getArguments().getInt("position"));
        return root;
    }

    public void onPageShown(int position) {
        if (title != null) title.setText(TITLES[position % TITLES.length]);
    }
}
