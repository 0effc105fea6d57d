/*
 * Hosts the home screen: a menu child fragment, a banner carousel child fragment, and header and
 * profile-picture views that belong to the host CoreActivity. When the view is created, it adds
 * both children once, loads the session's stored account, fills the header and starts loading the
 * profile picture. The header is refreshed again on every resume. The public methods reach the
 * children by their MENU and CAROUSEL tags, so they depend on addFragments having run.
 */
package in.lantalor.weltelio.views.core.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.LegacyBankModel;
import in.lantalor.weltelio.views.ImageLoaderHolder;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.navigation.LinkRouter;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;

import java.io.File;

public class HomeFragment extends Fragment {

    /**
     * The session's stored account, loaded in onViewCreated before the first updateHeader call,
     * which reads its bank symbol.
     */
    private LegacyBankModel database;
    /**
     * Non-null only between onAttach and onDetach; the image error callback checks it before
     * touching resources.
     */
    private Context context;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The MENU tag check stops the children from being added twice when the view is recreated
        // while the child fragment manager still holds them.
        if(isAdded() && getChildFragmentManager().findFragmentByTag("MENU") == null) {
            addFragments();
        }
        database = SessionManager.getInstance(getActivity()).loadDbAccount();

        updateHeader();
        loadProfilePicture();
        EventLogger.getInstance(getActivity()).logEvent("view_homepage");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader();
    }

    private void loadProfilePicture() {
        String profilePicturePath = SessionManager.getInstance(getActivity()).getString("profile_uri");
        // A stored local file path takes priority and is decoded with
        // CoreUtils.decodeSampledBitmap at 600 by 600. Otherwise, the picture URL is built from a
        // stored session value prefixed with "+91" and fetched through the shared Volley
        // ImageLoader.
        if(!TextUtils.isEmpty(profilePicturePath)) {
            Bitmap profilePic = CoreUtils.decodeSampledBitmap(new File(profilePicturePath), 600, 600);
            ((CoreActivity)getActivity()).getProfileImageView().setImageBitmap(profilePic);
        } else {
            final RoundedImageView profileImageView = ((CoreActivity)getActivity()).getProfileImageView();
            String imageUrl = UserApi.getPictureUrl(getActivity(), "+91" + SessionManager.getInstance(getActivity()).getString("pQbybbQ7ss"), true);
            ImageLoaderHolder.getInstance()
                    .getImageLoader()
                    .get(imageUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean b) {
                            // Volley calls this once right away with a null bitmap when the image
                            // is not cached, so the add-photo icon shows until a later call
                            // delivers the bitmap.
                            if (response.getBitmap() != null) {
                                profileImageView.setImageBitmap(response.getBitmap());
                            } else {
                                profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_photo));
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The error path updates the view only while the fragment is attached,
                            // since getResources needs a host.
                            if((context != null) & isAdded())
                                profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_photo));
                        }
                    });
        }
    }

    private void addFragments(){
        BannerFragment mBannerFragment = new BannerFragment();

        // Both children are added in one transaction. commitAllowingStateLoss lets it run even
        // after the state has been saved, but the change is then lost if that state is restored.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.menu_fragment, new HomeMenuFragment(), "MENU");
        ft.add(R.id.carousel_fragment, mBannerFragment, "CAROUSEL");
        ft.commitAllowingStateLoss();
    }

    public void updateCarouselVisibility() {
        BannerFragment mBannerFragment = (BannerFragment) getChildFragmentManager().findFragmentByTag("CAROUSEL");
        // The carousel fades out when it has no banners or the drawer is not open, and fades in
        // only when there are banners and the drawer is open.
        if(mBannerFragment.getBanners().size() == 0 || !((CoreActivity)getActivity()).isDrawerOpen()) {
            mBannerFragment.getBannerLayout().setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
            mBannerFragment.getBannerLayout().setVisibility(View.GONE);
        } else {
            mBannerFragment.getBannerLayout().setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            mBannerFragment.getBannerLayout().setVisibility(View.VISIBLE);
        }
    }

    public void refreshCarousel(){
        BannerFragment mBannerFragment = (BannerFragment) getChildFragmentManager().findFragmentByTag("CAROUSEL");
        mBannerFragment.loadBanners();
    }

    public void refreshMenu(){
        HomeMenuFragment mHomeMenuFragment = (HomeMenuFragment) getChildFragmentManager().findFragmentByTag("MENU");
        // Calls the menu child's onResume directly so it runs its resume logic again.
        mHomeMenuFragment.onResume();
    }

    private void updateHeader() {
        String bankAccount = SessionManager.getInstance(getActivity()).getString("qNk7bqkpXX");
        // For bank symbol "BKID", the header shows the stored account's display number; for any
        // other bank, it shows a masked form of an account number kept in the session.
        if ("BKID".equals(database.getBankSymbol())) {
            String bundleKey = database.getDisplayAccountNumber();
            ((CoreActivity) getActivity()).getAccountNoText().setText(bundleKey);
        } else {
            ((CoreActivity) getActivity()).getAccountNoText().setText(BankUtils.maskAccountNumber(bankAccount));
        }

        BankUtils.getInstance(getActivity());
        BankAccount defAccount = BankUtils.getDefaultAccount(getActivity());
        // When a default account exists, a stored session flag decides between calling onCancel on
        // the activity as a LinkRouter and showing the account's bank name in the header.
        if(defAccount != null) {
            if (SessionManager.getInstance(getActivity()).getBoolean("jnnVvxsu_nskvtyb")) {
                ((LinkRouter) getActivity()).onCancel();
            } else {
                ((CoreActivity) getActivity()).getBankNameText().setText(defAccount.getBankName());
            }
        }
    }

}
