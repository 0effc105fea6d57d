// Stands in for the Android support library's android.support.v4.app.FragmentTransaction (not served
// on Maven Central): records add/replace/remove/show/hide, runs them on commit and undoes them when
// popped from the back stack.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private static final int ADD = 1, REPLACE = 2, REMOVE = 3, SHOW = 4, HIDE = 5, ATTACH = 6, DETACH = 7;

    private static class Op {
        final int cmd;
        final Fragment fragment;
        final ArrayList<Fragment> replaced = new ArrayList<>();
        Op(int cmd, Fragment fragment) { this.cmd = cmd; this.fragment = fragment; }
    }

    private final FragmentManager mManager;
    private final ArrayList<Op> mOps = new ArrayList<>();
    private boolean mAddToBackStack, mCommitted;
    String mName;

    FragmentTransaction(FragmentManager manager) { mManager = manager; }

    private FragmentTransaction op(int cmd, int containerId, Fragment fragment, String tag) {
        if (cmd == ADD || cmd == REPLACE) {
            if (tag != null) fragment.mTag = tag;
            if (containerId != 0) fragment.mContainerId = containerId;
        }
        mOps.add(new Op(cmd, fragment));
        return this;
    }

    public FragmentTransaction add(Fragment fragment, String tag) { return op(ADD, 0, fragment, tag); }
    public FragmentTransaction add(int containerViewId, Fragment fragment) { return op(ADD, containerViewId, fragment, null); }
    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) { return op(ADD, containerViewId, fragment, tag); }
    public FragmentTransaction replace(int containerViewId, Fragment fragment) { return op(REPLACE, containerViewId, fragment, null); }
    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) { return op(REPLACE, containerViewId, fragment, tag); }
    public FragmentTransaction remove(Fragment fragment) { return op(REMOVE, 0, fragment, null); }
    public FragmentTransaction show(Fragment fragment) { return op(SHOW, 0, fragment, null); }
    public FragmentTransaction hide(Fragment fragment) { return op(HIDE, 0, fragment, null); }
    /** detach drops the fragment's view but keeps it in the manager; attach brings it back. */
    FragmentTransaction attach(Fragment fragment) { return op(ATTACH, 0, fragment, null); }
    FragmentTransaction detach(Fragment fragment) { return op(DETACH, 0, fragment, null); }

    /** Animations are not played on the JVM; the transaction runs the same without them. */
    public FragmentTransaction setCustomAnimations(int enter, int exit) { return this; }
    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) { return this; }

    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        mName = name;
        return this;
    }

    public int commit() {
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
        mManager.enqueue(new Runnable() { @Override public void run() { execute(); } });
        return mAddToBackStack ? mManager.mBackStack.size() : -1;
    }

    public int commitAllowingStateLoss() { return commit(); }

    void execute() {
        for (Op op : mOps) {
            switch (op.cmd) {
                case ADD: mManager.addFragment(op.fragment); break;
                case REPLACE:
                    for (Fragment old : new ArrayList<>(mManager.mAdded)) {
                        if (old != op.fragment && old.mContainerId == op.fragment.mContainerId) {
                            op.replaced.add(old);
                            mManager.removeFragment(old, mAddToBackStack);
                        }
                    }
                    mManager.addFragment(op.fragment);
                    break;
                case REMOVE: mManager.removeFragment(op.fragment, mAddToBackStack); break;
                case SHOW: mManager.setHidden(op.fragment, false); break;
                case HIDE: mManager.setHidden(op.fragment, true); break;
                case ATTACH: mManager.addFragment(op.fragment); break;
                case DETACH: mManager.removeFragment(op.fragment, true); break;
            }
        }
        if (mAddToBackStack) mManager.mBackStack.add(this);
    }

    void popFromBackStack() {
        for (int i = mOps.size() - 1; i >= 0; i--) {
            Op op = mOps.get(i);
            switch (op.cmd) {
                case ADD: mManager.removeFragment(op.fragment, false); break;
                case REPLACE:
                    mManager.removeFragment(op.fragment, false);
                    for (Fragment old : op.replaced) mManager.addFragment(old);
                    break;
                case REMOVE: mManager.addFragment(op.fragment); break;
                case SHOW: mManager.setHidden(op.fragment, true); break;
                case HIDE: mManager.setHidden(op.fragment, false); break;
                case ATTACH: mManager.removeFragment(op.fragment, true); break;
                case DETACH: mManager.addFragment(op.fragment); break;
            }
        }
    }
}
