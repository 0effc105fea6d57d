/*
 * Draws tab titles as a horizontal LinearLayout, with a coloured selection indicator and a bottom
 * border. The owning layout reports scroll progress through onPageScrolled, which stores the
 * current position and fraction and triggers a redraw. onDraw then recolours the title TextViews
 * and slides the indicator between the current and next tab, blending their colours. Indicator
 * colours come from a custom colorizer when one is set, else from the built-in DefaultColorizer,
 * which cycles through a colour list.
 */
package in.lantalor.weltelio.views.flow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * View that represents the sliding tabs.
 */
class SlidingTabStrip extends LinearLayout {

    /**
     * 0x26 is 38 of 255, so the border uses the theme foreground colour at about 15% opacity.
     */
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    /**
     * Zero dips scale to zero pixels, so the underline drawn at the end of onDraw covers no
     * height.
     */
    private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 0;
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final int dividerColor;
    private final DefaultColorizer defaultColorizer;
    private final int selectedTextColor;
    private final int unselectedTextColor;
    private SlidingTabLayout.TabColorizer customColorizer;

    private int selectedPosition;
    private float selectionOffset;
    private boolean indicatorAtTop = false;

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout draws nothing of its own by default. Clearing this flag lets onDraw run.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int themeForegroundColor = outValue.data;

        dividerColor = applyAlpha(themeForegroundColor,
                DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

        // Styleable index 1 gives the selected text colour and index 0 the unselected one. A
        // missing attribute yields 0, which is fully transparent.
        TypedArray buttonStyleArray = context.obtainStyledAttributes(attrs, in.weltelio.R.styleable.SlidingTabLayout, 0, 0);

        selectedTextColor = buttonStyleArray.getColor(1, 0);
        unselectedTextColor = buttonStyleArray.getColor(0, 0);
        buttonStyleArray.recycle();

        defaultColorizer = new DefaultColorizer();
        // A single default colour, kept until setSelectedIndicatorColors or a custom colorizer
        // replaces it.
        defaultColorizer.setColors(Color.parseColor("#33b5e5"));

        bottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(dividerColor);

        // 3 dips scaled to pixels, e.g. 6 px at density 2.
        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();
    }

    void setIndicatorAtTop(boolean isAtTop) {
        this.indicatorAtTop = isAtTop;
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        customColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * At least one colour is needed, because DefaultColorizer takes the position modulo the array
     * length.
     */
    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customColorizer = null;
        defaultColorizer.setColors(colors);
        invalidate();
    }

    /**
     * position must be a valid child index, because onDraw fetches that child and reads its
     * bounds. positionOffset is the fraction, 0 to 1, scrolled toward the next tab.
     */
    void onPageScrolled(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null ? customColorizer : defaultColorizer;

        //Setting text colors for all the tabs
        for (int i = 0; i < childCount; i++) {
            // Every title is reset to the unselected colour first, so after the next step only the
            // selected one keeps the highlight.
            View child = getChildAt(i);
            if (TextView.class.isInstance(child)) {
                ((TextView) child).setTextColor(unselectedTextColor);
            }
        }

        // Thick colored indicator at the current selection
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            if (TextView.class.isInstance(selectedTitle)) {
                TextView selectTextView = (TextView) selectedTitle;
                selectTextView.setTextColor(selectedTextColor);
            }
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolates only while partway toward a next tab that exists. At the last tab, or
            // with zero offset, the indicator sits exactly under the current title.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // blendColors weights its first argument by the ratio, so an offset of 0.25
                    // gives 25% of the next colour and 75% of the current one. For example, a next
                    // red of 200 and a current red of 0 give 50.
                    color = blendColors(nextColor, color, selectionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Both edges move linearly. With the current tab at 0..100, the next at 100..220
                // and offset 0.25, left is 25 and right is 0.25*220 + 0.75*100 = 130.
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            // The indicator is a bar selectedIndicatorThickness pixels tall, along either the top
            // or the bottom edge.
            if (indicatorAtTop) {
                canvas.drawRect(left, 0, right,
                        selectedIndicatorThickness, selectedIndicatorPaint);
            } else {
                canvas.drawRect(left, height - selectedIndicatorThickness, right,
                        height, selectedIndicatorPaint);
            }
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int applyAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        // Each channel is truncated, not rounded, by the int cast.
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class DefaultColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Cycles through the colour list, e.g. with three colours tab 4 uses colors[1].
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }

}
