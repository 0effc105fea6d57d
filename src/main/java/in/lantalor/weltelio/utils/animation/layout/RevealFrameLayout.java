/*
 * A FrameLayout that owns one ViewRevealManager and lets it adjust the canvas before each child is
 * drawn, so fallback animators from RevealAnimator affect its children. Each child draw is
 * bracketed by save and restore, so canvas changes made for one child do not carry over to the
 * next.
 */
package in.lantalor.weltelio.utils.animation.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import in.lantalor.weltelio.utils.animation.RevealViewGroup;
import in.lantalor.weltelio.utils.animation.ViewRevealManager;

public class RevealFrameLayout extends FrameLayout implements RevealViewGroup {

    private ViewRevealManager revealManager;

    public RevealFrameLayout(Context context) {
        this(context, null);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Set in the constructor the other two delegate to, so every instance has a manager before
        // its first draw.
        this.revealManager = new ViewRevealManager();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        try {
            // The restore in finally runs even if drawing throws, keeping save and restore
            // balanced.
            canvas.save();
            this.revealManager.applyReveal(canvas, child);
            return super.drawChild(canvas, child, drawingTime);

        } finally {
            canvas.restore();
        }
    }

    @Override
    public ViewRevealManager getViewRevealManager() {
        return revealManager;
    }
}
