/*
 * Supplies the three walkthrough pages as CarouselFragments and keeps a position-to-fragment map,
 * so the activity can reach the live fragment for a page. The map is filled both when getItem
 * creates a fragment and when instantiateItem returns one, which also covers fragments the
 * FragmentManager restores. Entries are removed when a page is destroyed.
 */
package in.lantalor.weltelio.views.registration;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import in.lantalor.weltelio.views.registration.fragments.CarouselFragment;

public class WalkthroughPagerAdapter extends FragmentStatePagerAdapter {
    private SparseArray<Fragment> fragmentsByPosition = new SparseArray<>();

    public WalkthroughPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        CarouselFragment carouselFragment = CarouselFragment.newInstance(position);
        fragmentsByPosition.put(position, carouselFragment);
        return carouselFragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    /**
     * Returns null for a position whose fragment is not currently instantiated.
     */
    public Fragment getFragment(final int position) {
        return fragmentsByPosition.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Fragment f = (Fragment) super.instantiateItem(container, position);
        fragmentsByPosition.put(position, f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragmentsByPosition.remove(position);
    }
}
