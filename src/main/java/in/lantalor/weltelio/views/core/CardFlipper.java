package in.lantalor.weltelio.views.core;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ViewFlipper;

/**
 * Turns a card shown in a ViewFlipper over to its other face: the face in view folds to its edge
 * and the next one unfolds from it, along the axis the side names.
 */
public class CardFlipper {

    public enum FlipSide {
        LEFT_RIGHT, RIGHT_LEFT, TOP_BOTTOM, BOTTOM_TOP
    }

    public static void flip(ViewFlipper flipper, FlipSide side, long durationMs) {
        boolean vertical = side == FlipSide.TOP_BOTTOM || side == FlipSide.BOTTOM_TOP;
        Animation out = fold(vertical, 1f, 0f, durationMs / 2, 0);
        Animation in = fold(vertical, 0f, 1f, durationMs / 2, durationMs / 2);
        flipper.setOutAnimation(out);
        flipper.setInAnimation(in);
        flipper.showNext();
    }

    private static Animation fold(boolean vertical, float from, float to, long duration, long offset) {
        ScaleAnimation animation = vertical
                ? new ScaleAnimation(1f, 1f, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                : new ScaleAnimation(from, to, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        animation.setStartOffset(offset);
        return animation;
    }
}
