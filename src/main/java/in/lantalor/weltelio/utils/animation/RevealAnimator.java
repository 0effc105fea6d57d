/*
 * Builds a circular-reveal animator for a view whose parent implements RevealViewGroup. When the
 * parent's ViewRevealManager is not disabled and the device runs Lollipop or later, the platform
 * circular reveal is returned. Otherwise the manager builds an ObjectAnimator from a RevealInfo
 * describing the view, centre and radii.
 */
package in.lantalor.weltelio.utils.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

public class RevealAnimator {

    /**
     * Evaluated once when the class loads; Lollipop is the first API level with
     * ViewAnimationUtils.createCircularReveal.
     */
    private static final boolean sdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Requests a software layer for the fallback path.
     */
    public static Animator createRevealAnimator(View view, int x, int y, float startRadius, float endRadius) {
        return createRevealAnimatorForLayer(view, x, y, startRadius, endRadius, View.LAYER_TYPE_SOFTWARE);
    }

    public static Animator createRevealAnimatorForLayer(View view, int x, int y, float startRadius, float endRadius, int layerType) {
        // Both paths need the manager held by the parent, so any other parent, including none, is
        // rejected.
        if (!(view.getParent() instanceof RevealViewGroup)) {
            throw new IllegalArgumentException("Parent must be instance of RevealViewGroup");
        }

        ViewRevealManager manager = ((RevealViewGroup) view.getParent()).getViewRevealManager();
        if (!manager.isDisabled() && sdkSupported) {
            return ViewAnimationUtils.createCircularReveal(view, x, y, startRadius, endRadius);
        }

        ViewRevealManager.RevealInfo info = new ViewRevealManager.RevealInfo(view, x, y, startRadius, endRadius);
        ObjectAnimator animator = manager.createAnimator(info);

        // A RevealLayerListener carrying the requested layer type is attached only when that type
        // differs from the view's current one.
        if (layerType != view.getLayerType()) {
            animator.addListener(new ViewRevealManager.RevealLayerListener(info, layerType));
        }

        return animator;
    }
}
