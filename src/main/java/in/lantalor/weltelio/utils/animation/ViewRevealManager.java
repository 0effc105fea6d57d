package in.lantalor.weltelio.utils.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.Property;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The fallback circular reveal: while a reveal runs on a child, the parent clips that child to a
 * circle whose radius the animator grows.
 */
public class ViewRevealManager {

    private static final Property<RevealInfo, Float> RADIUS = new Property<RevealInfo, Float>(Float.class, "radius") {
        @Override
        public Float get(RevealInfo info) {
            return info.radius;
        }

        @Override
        public void set(RevealInfo info, Float value) {
            info.radius = value;
            info.view.invalidate();
        }
    };

    private final Map<View, RevealInfo> running = new HashMap<>();
    private final Path path = new Path();

    /** The fallback is always available, so the platform reveal is used where the SDK has it. */
    public boolean isDisabled() {
        return false;
    }

    public ObjectAnimator createAnimator(final RevealInfo info) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(info, RADIUS, info.startRadius, info.endRadius);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                running.put(info.view, info);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                running.remove(info.view);
                info.view.invalidate();
            }
        });
        return animator;
    }

    /** Clips the canvas for a child under a running reveal; returns whether it did. */
    public boolean applyReveal(Canvas canvas, View child) {
        RevealInfo info = running.get(child);
        if (info == null) {
            return false;
        }
        path.reset();
        path.addCircle(child.getX() + info.centerX, child.getY() + info.centerY, info.radius, Path.Direction.CW);
        canvas.clipPath(path);
        return true;
    }

    public static class RevealInfo {
        final View view;
        final int centerX;
        final int centerY;
        final float startRadius;
        final float endRadius;
        float radius;

        public RevealInfo(View view, int centerX, int centerY, float startRadius, float endRadius) {
            this.view = view;
            this.centerX = centerX;
            this.centerY = centerY;
            this.startRadius = startRadius;
            this.endRadius = endRadius;
            this.radius = startRadius;
        }
    }

    /** Puts the view on the asked layer type for the reveal and back on its own afterwards. */
    public static class RevealLayerListener extends AnimatorListenerAdapter {
        private final RevealInfo info;
        private final int layerType;
        private final int originalLayerType;

        public RevealLayerListener(RevealInfo info, int layerType) {
            this.info = info;
            this.layerType = layerType;
            this.originalLayerType = info.view.getLayerType();
        }

        @Override
        public void onAnimationStart(Animator animation) {
            info.view.setLayerType(layerType, null);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            info.view.setLayerType(originalLayerType, null);
        }
    }
}
