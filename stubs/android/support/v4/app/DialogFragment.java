// Stands in for the Android support library's android.support.v4.app.DialogFragment (not served on
// Maven Central): a fragment that shows its Dialog (onCreateDialog, holding the view from
// onCreateView) while started, and is removed again by dismiss().
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    Dialog mDialog;
    private boolean mCancelable = true, mDismissed, mViewDestroyed, mShowsDialog;

    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        manager.beginTransaction().add(this, tag).commit();
    }

    public int show(FragmentTransaction transaction, String tag) {
        mDismissed = false;
        return transaction.add(this, tag).commit();
    }

    public void dismiss() { dismissInternal(); }
    public void dismissAllowingStateLoss() { dismissInternal(); }

    private void dismissInternal() {
        if (mDismissed) return;
        mDismissed = true;
        if (mDialog != null) mDialog.dismiss();
        if (getFragmentManager() != null) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        if (mDialog != null) mDialog.setCancelable(cancelable);
    }
    public boolean isCancelable() { return mCancelable; }

    public Dialog onCreateDialog(Bundle savedInstanceState) { return new Dialog(getActivity()); }

    @Override public void onCancel(DialogInterface dialog) {}
    @Override public void onDismiss(DialogInterface dialog) { if (!mViewDestroyed) dismissInternal(); }

    /** Called by FragmentManager before onCreateView: a fragment added without a container is a dialog. */
    void performCreateDialog() {
        mShowsDialog = mContainerId == 0;
        mViewDestroyed = false;
        if (mShowsDialog) mDialog = onCreateDialog(null);
    }

    /** Called by FragmentManager after onActivityCreated: the dialog takes the fragment's view. */
    void performSetUpDialog() {
        if (mDialog == null) return;
        if (mView != null) mDialog.setContentView(mView);
        mDialog.setOwnerActivity(getActivity());
        mDialog.setCancelable(mCancelable);
        mDialog.setOnCancelListener(this);
        mDialog.setOnDismissListener(this);
    }

    void performDestroyDialog() {
        mViewDestroyed = true;
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
