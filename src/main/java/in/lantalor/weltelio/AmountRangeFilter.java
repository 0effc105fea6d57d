package in.lantalor.weltelio;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects an edit when the text it would produce does not parse as an int or falls outside the
 * inclusive range. The bounds may be given in either order.
 */
public class AmountRangeFilter implements InputFilter{
    private int min;
    private int max;

    public AmountRangeFilter(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The insertion is spliced into the existing text in place of dstart to dend.
            // Example: with a range of 1 to 500 and "50" present, typing "0" at the end tests 500
            // and is accepted.
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString());
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
            return "";
        }
        // Returning an empty string drops the typed characters. Returning null keeps them.
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
