/*
 * Shows the three-page welcome carousel before registration, with a page indicator, a scrolling
 * cloud background and a button that leaves the walkthrough. Each page change updates currentPage
 * and tells that page's CarouselFragment it is now visible. The button logs whether the last page
 * was reached, or which page the user skipped from. It then starts RegistrationActivity with the
 * same LANGUAGE extra and finishes this activity. startCoinAnimation and cancelAnimation share
 * animatorSet.
 */
package in.lantalor.weltelio.views.registration;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.views.core.BaseActivity;
import in.lantalor.weltelio.views.core.widgets.CirclePageIndicator;
import in.lantalor.weltelio.views.registration.fragments.CarouselFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkthroughActivity extends BaseActivity {
    private String language;
    TextView welcomeButton;
    WalkthroughViewPager viewPager;
    WalkthroughPagerAdapter pagerAdapter;
    AnimatorSet animatorSet;
    private RelativeLayout coinLayout;
    private CirclePageIndicator pageIndicator;
    /**
     * Index of the last selected page. It stays 0 until the user changes page, because
     * onPageSelected is not fired for the initial page.
     */
    public int currentPage = 0;
    /**
     * A plain flag exposed through isShown and setShown; this class only stores it.
     */
    private boolean shown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);
        viewPager = (WalkthroughViewPager) findViewById(R.id.viewPager);
        welcomeButton = (TextView) findViewById(R.id.button_welcome);
        coinLayout = (RelativeLayout) findViewById(R.id.layout_image_coin);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pagerAdapter = new WalkthroughPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // May stay null when the intent has no extras; it is forwarded unchanged to
            // RegistrationActivity.
            language = (String) extras.get("LANGUAGE");
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // The adapter maps only fragments that are currently instantiated, and getItem
                // creates only CarouselFragment pages, which the cast relies on.
                currentPage = position;
                ((CarouselFragment)pagerAdapter.getFragment(position)).onPageShown(position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {

            }
        });

        welcomeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWalkthrough();
            }

        });

        // Runs after setContentView because it looks up the animated view and changes its layout
        // parameters.
        startCloudAnimation();
        configureIndicator();
        EventLogger.getInstance(this).logEvent("registration_welcome");

    }

    private void configureIndicator() {
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setFillColor(getResources().getColor(R.color.get_started_blue));
        pageIndicator.setStrokeColor(getResources().getColor(R.color.pager_indicator_color));
        pageIndicator.setRadius(8);
        pageIndicator.setStrokeWidth(1);
    }

    public void cancelAnimation() {
        // end() moves the animators to their final values before cancel, so the coin is left in
        // its end state rather than partway through.
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.end();
            animatorSet.cancel();
        }
    }
    /**
     * All four animators start together, and their delays set the order. The coin rises 150 px
     * over 0–400 ms while fading out at 200–400 ms. At 400 ms it snaps back to rest, and from 500
     * ms it fades in over the default duration.
     */
    public void startCoinAnimation() {
    /*
  Disappear.
 */
        ObjectAnimator disappear = ObjectAnimator.ofFloat(coinLayout, "alpha", 0);
        disappear.setStartDelay(200);
        disappear.setDuration(200);
        ObjectAnimator moveUp = ObjectAnimator
                .ofFloat(coinLayout, "translationY", 0F, -150F);
        moveUp.setDuration(400);
    /*
      Appear.
     */
        ObjectAnimator appear = ObjectAnimator.ofFloat(coinLayout, "alpha", 1);
        appear.setStartDelay(500);
        ObjectAnimator moveDown = ObjectAnimator
                .ofFloat(coinLayout, "translationY", 0F, 0F);
        moveDown.setStartDelay(400);
        moveDown.setDuration(400);
    /*
      Play animation.
     */
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(moveUp, disappear, moveDown, appear);
        animatorSet.start();
    }

    public void startCloudAnimation() {

        Point p = getScreenSize(this);
        int displayWidth = p.x;

        Drawable image = getResources().getDrawable(R.drawable.clouds);
        int imageWidth = image.getIntrinsicWidth();
        int n = 0;
        // n becomes the smallest multiple of the image width that is at least the screen width; a
        // width of 1080 with a 400 px image gives n = 1200. The drawable must report a positive
        // intrinsic width for this loop to finish.
        while (n < displayWidth) {
            n = n + imageWidth;
        }

        View animatedWidget = findViewById(R.id.animated_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animatedWidget.getLayoutParams();
        // One more image width is added, giving 1600 in that example. After the view shifts left
        // by one image width it still spans 1200 px, which covers the 1080 px screen.
        params.width = n + imageWidth;
        animatedWidget.setLayoutParams(params);


        // Shifts left by exactly one image width and repeats forever, with each 70000 ms cycle
        // restarting from the original position.
        Animation mAnimation = new TranslateAnimation(0f, -imageWidth, 0f, 0f);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        mAnimation.setDuration(70000);
        animatedWidget.startAnimation(mAnimation);

    }

    /**
     * Returns the width and height in pixels from the resources' display metrics.
     */
    public static Point getScreenSize(final Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        return new Point(width, height);
    }

    private void finishWalkthrough() {
        // Index 2 is the last of the adapter's three pages, so only that page counts as completed.
        // Any other index is logged as slide_no.
        if (currentPage == 2) {
            EventLogger.getInstance(this).logEvent("welcome_walkthrough_completed");
        } else {
            try {
                JSONObject eventData = new JSONObject();
                eventData.put("slide_no", currentPage);
                EventLogger.getInstance(this).logEventWithJson("welcome_walkthrough_skipped", eventData);
            } catch (JSONException exp) {
                AnalyticsTracker.getInstance(this).sendException(exp);
                Log.e("WELTELIO", "Exception raised", exp);
            }
        }

        Intent intent = new Intent(this, RegistrationActivity.class);
        intent.putExtra("LANGUAGE", language);
        startActivity(intent);
        finish();
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

}
