// Stands in for the Android support library's android.support.v4.app.FragmentManager (not served on
// Maven Central): keeps a FragmentActivity's (or a parent fragment's) fragments, runs their
// transactions and back stack, and moves them through the lifecycle with their host.
package android.support.v4.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    public static final int POP_BACK_STACK_INCLUSIVE = 1;

    final FragmentActivity mActivity;
    final Fragment mParent;
    int mState = Fragment.INITIALIZING;
    final ArrayList<Fragment> mAdded = new ArrayList<>();
    final ArrayList<Fragment> mActive = new ArrayList<>();
    final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
    private final ArrayList<Runnable> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mExecuting;
    private final Runnable mExec = new Runnable() {
        @Override public void run() { executePendingTransactions(); }
    };

    FragmentManager(FragmentActivity activity, Fragment parent) {
        mActivity = activity;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() { return new FragmentTransaction(this); }

    void enqueue(Runnable action) {
        mPending.add(action);
        mHandler.removeCallbacks(mExec);
        mHandler.post(mExec);
    }

    public boolean executePendingTransactions() {
        if (mExecuting) return false;
        boolean did = false;
        mExecuting = true;
        try {
            while (!mPending.isEmpty()) {
                mPending.remove(0).run();
                did = true;
            }
        } finally {
            mExecuting = false;
        }
        for (Fragment f : new ArrayList<>(mActive)) {
            if (f.mChildFragmentManager != null) did |= f.mChildFragmentManager.executePendingTransactions();
        }
        return did;
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) return null;
        for (int i = mAdded.size() - 1; i >= 0; i--) if (tag.equals(mAdded.get(i).mTag)) return mAdded.get(i);
        for (int i = mActive.size() - 1; i >= 0; i--) if (tag.equals(mActive.get(i).mTag)) return mActive.get(i);
        return null;
    }

    public int getBackStackEntryCount() { return mBackStack.size(); }

    public void popBackStack() {
        enqueue(new Runnable() { @Override public void run() { pop(null, 0, true); } });
    }

    public void popBackStack(final String name, final int flags) {
        enqueue(new Runnable() { @Override public void run() { pop(name, flags, false); } });
    }

    public boolean popBackStackImmediate() {
        executePendingTransactions();
        return pop(null, 0, true);
    }

    public boolean popBackStackImmediate(String name, int flags) {
        executePendingTransactions();
        return pop(name, flags, false);
    }

    /** Pops the top entry (top), or down to the last entry named name (inclusive with the flag). */
    private boolean pop(String name, int flags, boolean top) {
        int last = mBackStack.size() - 1;
        int keep;
        if (top) {
            keep = last;
        } else if (name == null) {
            keep = (flags & POP_BACK_STACK_INCLUSIVE) != 0 ? 0 : last;
        } else {
            keep = last;
            while (keep >= 0 && !name.equals(mBackStack.get(keep).mName)) keep--;
            if (keep < 0) return false;
            if ((flags & POP_BACK_STACK_INCLUSIVE) == 0) keep++;
        }
        if (last < 0 || keep > last) return false;
        for (int i = last; i >= keep; i--) mBackStack.remove(i).popFromBackStack();
        return true;
    }

    void addFragment(Fragment f) {
        if (!mActive.contains(f)) mActive.add(f);
        if (!mAdded.contains(f)) mAdded.add(f);
        f.mAdded = true;
        f.mFragmentManager = this;
        moveFragment(f, mState);
    }

    /** keep: the removal is on the back stack, so the fragment stays created to come back on pop. */
    void removeFragment(Fragment f, boolean keep) {
        mAdded.remove(f);
        f.mAdded = false;
        moveFragment(f, keep ? Math.min(mState, Fragment.CREATED) : Fragment.INITIALIZING);
        if (!keep) mActive.remove(f);
    }

    void setHidden(Fragment f, boolean hidden) {
        if (f.mHidden == hidden) return;
        f.mHidden = hidden;
        if (f.mView != null) f.mView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        f.onHiddenChanged(hidden);
    }

    void moveTo(int state) {
        mState = state;
        for (Fragment f : new ArrayList<>(mAdded)) moveFragment(f, state);
    }

    private void moveChildren(Fragment f, int state) {
        if (f.mChildFragmentManager != null) f.mChildFragmentManager.moveTo(state);
    }

    void moveFragment(Fragment f, int target) {
        DialogFragment d = f instanceof DialogFragment ? (DialogFragment) f : null;
        if (f.mState < Fragment.CREATED && target >= Fragment.CREATED) {
            f.mActivity = mActivity;
            f.mFragmentManager = this;
            f.onAttach((Context) mActivity);
            if (mParent != null) mParent.onAttachFragment(f);
            else mActivity.onAttachFragment(f);
            f.onCreate(null);
            f.mState = Fragment.CREATED;
            moveChildren(f, Fragment.CREATED);
        }
        if (f.mState < Fragment.ACTIVITY_CREATED && target >= Fragment.ACTIVITY_CREATED) {
            ViewGroup container = null;
            if (f.mContainerId != 0) {
                View root = mParent != null ? mParent.mView : mActivity.getWindow().getDecorView();
                container = root == null ? null : (ViewGroup) root.findViewById(f.mContainerId);
                if (container == null) throw new IllegalArgumentException("No view found for id 0x"
                        + Integer.toHexString(f.mContainerId) + " for fragment " + f);
            }
            f.mContainer = container;
            if (d != null) d.performCreateDialog();
            f.mView = f.onCreateView(f.getLayoutInflater(), container, null);
            if (f.mView != null) {
                if (container != null) container.addView(f.mView);
                if (f.mHidden) f.mView.setVisibility(View.GONE);
                f.onViewCreated(f.mView, null);
            }
            f.onActivityCreated(null);
            if (d != null) d.performSetUpDialog();
            f.onViewStateRestored(null);
            f.mState = Fragment.ACTIVITY_CREATED;
            moveChildren(f, Fragment.ACTIVITY_CREATED);
        }
        if (f.mState < Fragment.STARTED && target >= Fragment.STARTED) {
            f.onStart();
            if (d != null && d.mDialog != null) d.mDialog.show();
            f.mState = Fragment.STARTED;
            moveChildren(f, Fragment.STARTED);
        }
        if (f.mState < Fragment.RESUMED && target >= Fragment.RESUMED) {
            f.onResume();
            f.mState = Fragment.RESUMED;
            moveChildren(f, Fragment.RESUMED);
        }
        if (f.mState > Fragment.STARTED && target <= Fragment.STARTED) {
            moveChildren(f, Fragment.STARTED);
            f.onPause();
            f.mState = Fragment.STARTED;
        }
        if (f.mState > Fragment.ACTIVITY_CREATED && target <= Fragment.ACTIVITY_CREATED) {
            moveChildren(f, Fragment.ACTIVITY_CREATED);
            f.onStop();
            if (d != null && d.mDialog != null) d.mDialog.hide();
            f.mState = Fragment.ACTIVITY_CREATED;
        }
        if (f.mState > Fragment.CREATED && target <= Fragment.CREATED) {
            moveChildren(f, Fragment.CREATED);
            f.onDestroyView();
            if (d != null) d.performDestroyDialog();
            if (f.mView != null && f.mContainer != null) f.mContainer.removeView(f.mView);
            f.mView = null;
            f.mContainer = null;
            f.mState = Fragment.CREATED;
        }
        if (f.mState > Fragment.INITIALIZING && target <= Fragment.INITIALIZING) {
            moveChildren(f, Fragment.INITIALIZING);
            f.onDestroy();
            f.onDetach();
            f.mChildFragmentManager = null;
            f.mActivity = null;
            f.mState = Fragment.INITIALIZING;
        }
    }

    boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mHidden) continue;
            if (f.mHasMenu) { f.onCreateOptionsMenu(menu, inflater); show = true; }
            if (f.mChildFragmentManager != null) show |= f.mChildFragmentManager.dispatchCreateOptionsMenu(menu, inflater);
        }
        return show;
    }

    void dispatchPrepareOptionsMenu(Menu menu) {
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mHidden) continue;
            if (f.mHasMenu) f.onPrepareOptionsMenu(menu);
            if (f.mChildFragmentManager != null) f.mChildFragmentManager.dispatchPrepareOptionsMenu(menu);
        }
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mHidden) continue;
            if (f.mHasMenu && f.onOptionsItemSelected(item)) return true;
            if (f.mChildFragmentManager != null && f.mChildFragmentManager.dispatchOptionsItemSelected(item)) return true;
        }
        return false;
    }
}
