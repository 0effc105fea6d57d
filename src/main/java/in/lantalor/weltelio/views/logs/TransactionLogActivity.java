/*
 * Hosts the transaction log screen. onCreate logs an open event, builds a Volley queue with an
 * image loader backed by a small in-memory bitmap cache, and places a TransactionDetailFragment in
 * the main frame with any intent extras as its arguments. showTransactionDetails adds a
 * FullscreenImageFragment on the details frame and the back stack. Two flags then decide whether
 * back hides the details with an animation, pops them, or finishes the activity.
 */
package in.lantalor.weltelio.views.logs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.views.FullscreenImageFragment;
import in.lantalor.weltelio.views.core.BaseActivity;

public class TransactionLogActivity extends BaseActivity {

    /**
     * showTransactionDetails sets both flags true and popDetailsFromBackStack sets both false.
     * onBackPressed picks its branch from the pair.
     */
    private boolean detailsVisible = false;
    private boolean detailsOnBackStack = false;

    /**
     * Public; showTransactionDetails passes this same loader to every detail fragment it creates.
     */
    public ImageLoader imageLoader;

    private Toolbar toolbar;
    private View detailsFrame;
    private Fragment listFragment;

    private RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_transactions);

        EventLogger.getInstance(this).logEvent("open_transaction_log");

        requestQueue = Volley.newRequestQueue(this);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache with its default sizeOf counts entries, so at most five bitmaps are kept,
            // and the sixth put evicts the least recently used.
            private final LruCache<String, Bitmap>
                    cache = new LruCache<String, Bitmap>(5);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });

        setupViews();

    }


    private void setupViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        detailsFrame = findViewById(R.id.details_frame);

        // listFragment holds this same instance, the one placed in main_frame.
        TransactionDetailFragment fragment = new TransactionDetailFragment();

        listFragment = fragment;

        if(getIntent().getExtras() != null) {
            fragment.setArguments(getIntent().getExtras());
            // The extras go to the fragment and are then replaced with an empty bundle, so later
            // reads of getIntent().getExtras() find no values.
            getIntent().replaceExtras(new Bundle());
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_frame, fragment);
        transaction.commit();


        setSupportActionBar(toolbar);
        // The toolbar's up arrow calls onBackPressed, so it follows the same three-way back
        // handling.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * detailsVisible turns false only when the slide-down ends, so a back press during the
     * animation still finds it true and starts the animation again.
     */
    private void hideDetailsAnimated() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_down);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE hides the frame but keeps its layout space.
                detailsFrame.setVisibility(View.INVISIBLE);
                detailsVisible = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        detailsFrame.startAnimation(anim);

    }

    private void popDetailsFromBackStack() {
        // Pops the top back-stack entry synchronously before both flags are cleared.
        getSupportFragmentManager().popBackStackImmediate();
        detailsOnBackStack = false;
        detailsVisible = false;

    }


    @Override
    public void onBackPressed() {
        // Details visible and not on the back stack: slide them away. Visible and on the back
        // stack: pop them. Otherwise, close the screen.
        if (detailsVisible && !detailsOnBackStack) {
            hideDetailsAnimated();
        } else if (detailsVisible && detailsOnBackStack) {
            popDetailsFromBackStack();
        } else {
            finish();
        }
    }


    public void showTransactionDetails(String transactionId) {

        // Each call adds a new fragment and back-stack entry on top of any earlier ones. A single
        // back press then pops only the top entry and sets both flags false.
        FullscreenImageFragment detailFragment = new FullscreenImageFragment(null, transactionId);
        detailFragment.setImageLoader(imageLoader);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(FullscreenImageFragment.class.getSimpleName());
        transaction.add(R.id.details_frame, detailFragment);
        transaction.commit();

        detailsOnBackStack = true;
        detailsVisible = true;

    }





}
