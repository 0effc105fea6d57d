/*
 * Feeds the plan tabs: one PlanListFragment page per PlanSelection, titled with its name in upper
 * case, and each page gets the shared callback. As a FragmentStatePagerAdapter, it creates pages
 * on demand through getItem.
 */
package in.lantalor.weltelio.views.utilities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class PlansPagerAdapter extends FragmentStatePagerAdapter {

    ArrayList<PlanSelection> selections;
    PlanListFragment.PlanCallback callback;

    public PlansPagerAdapter(FragmentManager fragmentManager, ArrayList<PlanSelection> selections,
                             PlanListFragment.PlanCallback callback) {
        super(fragmentManager);
        this.selections = selections;
        this.callback = callback;
    }

    @Override
    public Fragment getItem(int i) {
        PlanListFragment fragment = new PlanListFragment();
        // Each page gets the selection at its own index, so a page's plans and its tab title line
        // up.
        fragment = fragment.newInstance(selections.get(i), callback);
        return fragment;
    }

    @Override
    public int getCount() {
        return selections.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Names come from optString, so a missing name gives an empty title.
        return selections.get(position).getName().toUpperCase();
    }
}
