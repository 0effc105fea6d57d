package in.lantalor.weltelio.views.core.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.weltelio.R;
import in.lantalor.weltelio.c.ConfigRefresher;
import in.lantalor.weltelio.core.model.Banner;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.core.widgets.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's banner carousel: the cached banners at once, then the server's current ones.
 */
public class BannerFragment extends Fragment {

    private List<Banner> banners = new ArrayList<>();
    private View bannerLayout;
    private ViewPager pager;
    private CirclePageIndicator indicator;
    private boolean fromCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bannerLayout = inflater.inflate(R.layout.fragment_banner, container, false);
        pager = (ViewPager) bannerLayout.findViewById(R.id.banner_pager);
        indicator = (CirclePageIndicator) bannerLayout.findViewById(R.id.banner_indicator);
        indicator.setFillColor(getResources().getColor(R.color.get_started_blue));
        indicator.setStrokeColor(getResources().getColor(R.color.pager_indicator_color));
        return bannerLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fromCache = true;
        showBanners(SessionManager.getInstance(getActivity()).getCarousel());
        loadBanners();
    }

    public List<Banner> getBanners() {
        return banners;
    }

    public View getBannerLayout() {
        return bannerLayout;
    }

    public void loadBanners() {
        new ConfigRefresher().refreshIfNeeded(getActivity(), true, new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    fromCache = false;
                    showBanners(SessionManager.getInstance(getActivity()).getCarousel());
                }
            }
        });
    }

    private void showBanners(List<Banner> loaded) {
        banners = loaded;
        bannerLayout.setVisibility(banners.isEmpty() ? View.GONE : View.VISIBLE);
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return CarouselImageFragment.newInstance(banners.get(position), position, fromCache);
            }

            @Override
            public int getCount() {
                return banners.size();
            }
        });
        indicator.setViewPager(pager);
    }
}
