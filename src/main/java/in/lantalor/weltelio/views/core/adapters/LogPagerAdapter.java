package in.lantalor.weltelio.views.core.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import in.weltelio.R;

/**
 * The history tabs: one page per fragment given, kept as given, titled from R.array.history_list.
 */
public class LogPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;
    private final Context context;
    private final String[] titles;

    public LogPagerAdapter(FragmentManager manager, List<Fragment> fragments, Context context) {
        super(manager);
        this.fragments = fragments;
        this.context = context;
        this.titles = context.getResources().getStringArray(R.array.history_list);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    public View createTabView(int position) {
        TextView tab = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_history, null);
        tab.setText(titles[position]);
        return tab;
    }
}
