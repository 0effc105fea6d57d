package in.lantalor.weltelio.views.logs.picker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The date bounds the history filter sends, as yyyy-MM-dd. Months are one-based; month 0 is the
 * December before the given year (the "last month" of a January).
 */
public class DateRanges {

    private static final int MONTHS_BACK = 24;

    private static String format(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    private static Calendar firstOfMonth(int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar;
    }

    public static String startDate(int month, int year) {
        return format(firstOfMonth(month, year));
    }

    /** Today. */
    public static String endDate() {
        return format(Calendar.getInstance());
    }

    public static String endDate(int month, int year) {
        Calendar calendar = firstOfMonth(month, year);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return format(calendar);
    }

    /** The first day of the earliest month the picker offers, in milliseconds. */
    public static long minDate() {
        Calendar calendar = Calendar.getInstance();
        Calendar first = firstOfMonth(calendar.get(Calendar.MONTH) + 1 - MONTHS_BACK, calendar.get(Calendar.YEAR));
        return first.getTimeInMillis();
    }

    /** Now: no month after the current one can be picked. */
    public static long maxDate() {
        return System.currentTimeMillis();
    }
}
