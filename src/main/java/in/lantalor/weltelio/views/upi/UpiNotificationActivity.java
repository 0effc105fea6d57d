package in.lantalor.weltelio.views.upi;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import in.weltelio.R;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.ProgressFragment;
import in.lantalor.weltelio.views.flow.TransactionCompleteFragment;
import in.lantalor.weltelio.views.upi.adapters.UpiPagerAdapter;

/**
 * The UPI inbox: pending collect requests in the first tab, notifications in the second; an
 * approved or declined request ends on the receipt.
 */
public class UpiNotificationActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TabLayout tabs;
    private View overlayFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upi_notification);
        toolbar = (Toolbar) findViewById(R.id.toolbar_upi_notification);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        overlayFrame = findViewById(R.id.overlay_progress_frame);
        ViewPager pager = (ViewPager) findViewById(R.id.upi_pager);
        pager.setAdapter(new UpiPagerAdapter(this, getSupportFragmentManager()));
        tabs = (TabLayout) findViewById(R.id.upi_tabs);
        tabs.setupWithViewPager(pager);
    }

    public void showMessage(String message) {
        if (isFinishing())
            return;
        overlayFrame.setVisibility(View.VISIBLE);
        overlayFrame.setClickable(true);
        ProgressFragment progressFragment = new ProgressFragment();
        progressFragment.setTitle(message);
        getSupportFragmentManager().beginTransaction().replace(R.id.overlay_progress_frame, progressFragment).commitAllowingStateLoss();
    }

    public void hideMessage() {
        overlayFrame.setVisibility(View.GONE);
    }

    public void hideToolbarAndTabs() {
        toolbar.setVisibility(View.GONE);
        tabs.setVisibility(View.GONE);
    }

    /** Status "S" is a settled request; priority 102/103 on the record tells approval from decline. */
    public void showReceipt(TransactionRecord record, Bundle sdkBundle) {
        record.setCircleName(UpiResponseMessages.getResponseMessage(sdkBundle.getString("statusDesc")));
        record.setMobileNumber("S".equals(sdkBundle.getString("status")) ? "success" : "failed");
        TransactionCompleteFragment fragment = new TransactionCompleteFragment();
        Bundle args = new Bundle();
        args.putSerializable("flow_model", record);
        args.putSerializable("flow_type", record.getPriority());
        args.putBundle("sdkBundle", sdkBundle);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName()).commitAllowingStateLoss();
    }
}
