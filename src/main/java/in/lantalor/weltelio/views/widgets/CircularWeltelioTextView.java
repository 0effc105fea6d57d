/*
 * Text view that paints a filled disc behind its text, sized to its larger side, with an inner
 * disc inset by a configurable stroke width; both discs use the same white_90 colour.
 */
package in.lantalor.weltelio.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import in.weltelio.R;

public class CircularWeltelioTextView extends TextView {

    /**
     * Stroke width in pixels; it stays 0 until setStrokeWidth is called, so by default both
     * circles coincide.
     */
    private float strokeWidth;

    public CircularWeltelioTextView(Context context) {
        super(context);
    }

    public CircularWeltelioTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public CircularWeltelioTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {

        Paint circlePaint = new Paint();
        circlePaint.setColor(getColor2(R.color.white_90));
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint circleStrokePaint = new Paint();
        circleStrokePaint.setColor(getColor2(R.color.white_90));
        circleStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        int h = this.getHeight();
        int w = this.getWidth();
        // Example: width 80 and height 60 give diameter 80 and radius 40, centred at (40, 40); an
        // odd diameter of 81 rounds both centre and radius down to 40.
        int diameter = ((h > w) ? h : w);
        int radius = diameter/2;
        // Forces the view to be square each time it draws.
        this.setHeight(diameter);
        this.setWidth(diameter);
        canvas.drawCircle(diameter/2, diameter/2, radius, circleStrokePaint);
        canvas.drawCircle(diameter/2, diameter/2, radius-strokeWidth, circlePaint);

        super.draw(canvas);
    }

    private int getColor2(int resId) {
        // From API 23 the theme-aware getColor overload is used with no theme; older releases use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return this.getContext().getResources().getColor(resId, null);
        } else {
            return this.getContext().getResources().getColor(resId);
        }
    }

    public void setStrokeWidth(int width) {
        // Converts dp to pixels; for example 2 dp at density 3.0 gives 6 px, which makes the inner
        // radius 34 in the 80 px example.
        this.strokeWidth = width * this.getContext().getResources().getDisplayMetrics().density;
    }
}
