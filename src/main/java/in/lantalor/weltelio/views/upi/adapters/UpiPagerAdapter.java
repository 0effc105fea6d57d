/*
 * Supplies the two pages of a tabbed pager. Position 0 is a UpiInboxFragment titled with the
 * requests string, and position 1 is a NotificationHubFragment titled with the alerts string.
 * While a page is live, its fragment tag is kept in titles, keyed by position.
 */
package in.lantalor.weltelio.views.upi.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import in.weltelio.R;
import in.lantalor.weltelio.views.upi.fragments.NotificationHubFragment;
import in.lantalor.weltelio.views.upi.fragments.UpiInboxFragment;

public class UpiPagerAdapter extends FragmentPagerAdapter {


    Context context;
    private SparseArray<String> titles = new SparseArray<String>();
    private FragmentManager fragmentManager;


    public UpiPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
    }

    @Override
    public Fragment getItem(int i) {

        // Any position other than 0 or 1 returns null. getCount keeps the pager from asking for
        // those positions.
        Fragment fragment = null;
        switch (i) {
            case 0:
                fragment = new UpiInboxFragment();
                break;
            case 1:
                fragment = new NotificationHubFragment();
                break;

        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        String title = null;

        switch (position) {

            case 0:
                title = context.getString(R.string.requests);
                break;
            case 1:
                title = context.getString(R.string.alerts);
                break;

        }

        return title;

    }


    @Override
    public int getCount() {
        return 2;
    }

    /**
     * FragmentPagerAdapter reuses a fragment the fragment manager already holds and calls getItem
     * only when none exists. The tag stored here therefore belongs to whichever fragment is live
     * at that position.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        titles.put(position, fragment.getTag());
        return fragment;
    }

    /**
     * Drops the tag when the page is torn down, so titles only ever holds entries for live pages.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        titles.remove(position);
    }

}
