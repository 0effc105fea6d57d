package in.lantalor.weltelio.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner drawn in the material style: an underline in the base colour (highlight colour when
 * focused), a floating label above and an error text below. The hint is the adapter's first row.
 */
public class MaterialSpinner extends Spinner {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int baseColor = Color.GRAY;
    private int highlightColor = Color.BLUE;
    private int hintColor = Color.GRAY;
    private CharSequence floatingLabelText;
    private CharSequence hint;
    private CharSequence error;

    public MaterialSpinner(Context context) {
        this(context, null);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setBaseColor(int color) {
        baseColor = color;
        invalidate();
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
        invalidate();
    }

    public void setHintColor(int color) {
        hintColor = color;
        invalidate();
    }

    public void setFloatingLabelText(CharSequence text) {
        floatingLabelText = text;
        invalidate();
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        invalidate();
    }

    public CharSequence getHint() {
        return hint;
    }

    public void setError(CharSequence error) {
        this.error = error;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int bottom = getHeight() - 2;
        paint.setColor(error != null ? Color.RED : hasFocus() ? highlightColor : baseColor);
        canvas.drawLine(0, bottom, getWidth(), bottom, paint);
        if (error != null) {
            canvas.drawText(error.toString(), 0, bottom - 4, paint);
        }
        CharSequence label = floatingLabelText != null ? floatingLabelText : hint;
        if (label != null && getSelectedItemPosition() > 0) {
            paint.setColor(hintColor);
            canvas.drawText(label.toString(), 0, paint.getTextSize(), paint);
        }
    }
}
