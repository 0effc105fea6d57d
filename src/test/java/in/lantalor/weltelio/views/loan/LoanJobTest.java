package in.lantalor.weltelio.views.loan;

import static in.lantalor.weltelio.Ui.await;
import static in.lantalor.weltelio.Ui.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.loan.fragments.KycProofFragment;
import in.lantalor.weltelio.views.loan.fragments.LoanKycFragment;
import in.lantalor.weltelio.views.loan.fragments.LoanSubmitFragment;
import in.lantalor.weltelio.views.loan.fragments.PinEntryFragment;
import in.lantalor.weltelio.views.settings.SettingsJobTest;
import in.weltelio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** J16: an instant loan: offer, KYC, proofs, agreement, MPIN, apply, result, then repay. */
@RunWith(RobolectricTestRunner.class)
public class LoanJobTest {

    LoanActivity activity;

    @Before
    public void setUp() throws Exception {
        RegisteredUser.setUp();
    }

    @After
    public void tearDown() throws Exception {
        RegisteredUser.tearDown();
    }

    LoanActivity open() throws Exception {
        activity = Robolectric.buildActivity(LoanActivity.class).setup().get();
        await(() -> activity.findViewById(R.id.top_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    Fragment current() {
        return activity.getCurrentFragment();
    }

    /** Picks the camera for a proof slot; the camera leaves a photo, or a file of the given size. */
    void takePhoto(int slot, long oversize) throws Exception {
        activity.findViewById(slot).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_camera).performClick();
        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        if (oversize > 0) {
            try (RandomAccessFile file = new RandomAccessFile(photo, "rw")) {
                file.setLength(oversize);
            }
        } else {
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        await(() -> activity.findViewById(R.id.overlay_progress_frame).getVisibility() == View.GONE);
    }

    void enterMpin() throws Exception {
        await(() -> current() instanceof PinEntryFragment);
        View pad = activity.findViewById(R.id.pin_pad);
        for (char digit : RegisteredUser.MPIN.toCharArray()) press(pad, String.valueOf(digit));
        activity.findViewById(R.id.button_done).performClick();
        await(() -> current() instanceof LoanSubmitFragment);
    }

    /** Opens loans, applies and fills the KYC form; the PAN as given. */
    void fillKyc(String pan) throws Exception {
        open().findViewById(R.id.loan_apply).performClick();
        await(() -> current() instanceof LoanKycFragment);
        ((EditText) activity.findViewById(R.id.loan_full_name)).setText("Test User");
        ((EditText) activity.findViewById(R.id.loan_email)).setText("test@example.com");
        ((EditText) activity.findViewById(R.id.loan_dob)).setText("01/01/1990");
        ((EditText) activity.findViewById(R.id.loan_pan)).setText(pan);
        activity.findViewById(R.id.loan_kyc_next).performClick();
    }

    String shown(int id) {
        return ((TextView) current().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void appliesForTheOfferAndRepaysIt() throws Exception {
        fillKyc("ABCDE1234F");
        await(() -> current() instanceof KycProofFragment);
        takePhoto(R.id.loan_proof_placeholder_primary, 0);
        takePhoto(R.id.loan_proof_placeholder_secondary, 0);
        activity.findViewById(R.id.loan_agreement_read_more).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.loan_kyc_confirm).performClick();
        enterMpin();
        assertEquals("Loan credited", shown(R.id.loan_submit_title));
        assertEquals("\u20B9 1000", shown(R.id.loan_submit_amount));

        String loanId = shown(R.id.loan_submit_loan_id);

        // At once, Settings (the drawer's "More") has Loans, which opens the loan screen with the
        // loans kept; the active loan is shown with its total and paid back.
        CoreActivity core = SettingsJobTest.openSettings();
        SettingsJobTest.clickRow(core, 119);
        Intent loans = shadowOf(core).getNextStartedActivity();
        assertEquals(LoanActivity.class.getName(), loans.getComponent().getClassName());
        activity = Robolectric.buildActivity(LoanActivity.class, loans).setup().get();
        assertEquals(loanId, activity.getSession().getItems().get(0).getReference());
        await(() -> activity.findViewById(R.id.top_layout).getVisibility() == View.VISIBLE);
        assertEquals("\u20B9 1030", shown(R.id.loan_available_credit_text));
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.toolbar);
        int titles = 0; // the bar names the screen once
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i).isShown() && bar.getChildAt(i) instanceof TextView && activity.getString(R.string.category_loan).contentEquals(((TextView) bar.getChildAt(i)).getText())) titles++;
        assertEquals(1, titles);
        activity.findViewById(R.id.pay_back).performClick();
        enterMpin();
        assertEquals("Loan repaid", shown(R.id.loan_submit_title));
        assertEquals("\u20B9 1030", shown(R.id.loan_submit_amount));
        assertTrue(BackendServer.user(RegisteredUser.msisdn).contains("\"loan_status\":\"repaid\""));
    }

    @Test
    public void refusesAMissingPanAndAnOversizeProof() throws Exception {
        fillKyc("");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof LoanKycFragment);
        assertEquals(activity.getString(R.string.please_enter_your_pan), String.valueOf(((EditText) activity.findViewById(R.id.loan_pan)).getError()));

        ((EditText) activity.findViewById(R.id.loan_pan)).setText("ABCDE1234F");
        activity.findViewById(R.id.loan_kyc_next).performClick();
        await(() -> current() instanceof KycProofFragment);
        takePhoto(R.id.loan_proof_placeholder_primary, 10L * 1024 * 1024);
        assertEquals("File size should be less than 10 MB", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.loan_kyc_confirm).performClick();
        assertEquals(activity.getString(R.string.upload_id_proof), ShadowToast.getTextOfLatestToast());

        List<Runnable> loading = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loading::add); // the offer's request waits
        LoanActivity left = Robolectric.buildActivity(LoanActivity.class).setup().get();
        left.recreate(); // turned: the screen that asked is let go
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable request : loading) request.run();
        shadowOf(Looper.getMainLooper()).idle(); // its reply comes to nothing
    }
}
