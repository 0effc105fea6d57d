package in.lantalor.weltelio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class for formatting date/time objects in relative
 * mode.
 */
public class RelativeDateUtils {

	/**
	 * Formats the timestamp into relative mode.
	 */
	public static String formatRelativeTime(Date date, Date referenceDate) {
		String relativeDate = "";
		// Counts whole seconds. A date in the future gives a negative value and so reads "just
		// now".
		long dateDifference = (referenceDate.getTime() - date.getTime()) / 1000;
		int diffMinutes = (int) (dateDifference / 60);
		// Each unit truncates, so 119 minutes gives 1 hour and "1h ago".
		int diffHours = (int) (diffMinutes / 60);
		int diffDays = (int) (diffHours / 24);

		if (dateDifference < 10) {
			relativeDate = "just now";
		} else if (dateDifference < 60) {
			relativeDate = "seconds ago";
		} else if (diffMinutes == 1) {
			relativeDate = "1m ago";
		} else if (diffMinutes < 60) {
			relativeDate = diffMinutes + "m ago";
		} else if (diffHours == 1) {
			relativeDate = "1h ago";
		} else if (diffHours < 24) {
			relativeDate = diffHours + "h ago";
		} else if (diffDays == 1) {
			relativeDate = "1d ago";
		} else if(diffDays < 7) {
			// From 2 to 6 days the US weekday name is shown. From 7 days on, the "dd MMM, yyyy"
			// form is shown.
			SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.US);
			relativeDate = format.format(date);
		} else {
			SimpleDateFormat format = new SimpleDateFormat("dd MMM, yyyy", Locale.US);
			relativeDate = format.format(date);
		}
		return relativeDate;
	}

	// Formats the timestamp into relative mode.
	public static String formatTimestampRelative(String inputTs) {
		String relativeDate;
		// Parsed in the default time zone with the pattern getCurrentTimestamp writes. Unparseable
		// input is returned as given.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			Date tsDate = format.parse(inputTs);
			Date curDate = new Date();
			relativeDate = RelativeDateUtils.formatRelativeTime(tsDate, curDate);
		} catch(ParseException e) {
			relativeDate = inputTs;
		}
		return relativeDate;
	}

	/**
	 * Reformats the date string from given input date timestamp format to the output date
	 * timestamp format patterns.
	 *
	 * Useful when date string is returned from API service in scalar format and need to be
	 * displayed in presentation format.
	 *
	 * @param inputTimestamp The value of the date timestamp as string.
	 * @param inPattern The input format used for timestamp.
	 * @param outPattern The output format to be used for timestamp.
	 * @return The reformatted date timestamp string value.
     */
	public static String reformatDate(String inputTimestamp, String inPattern, String outPattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(inPattern, Locale.US);
		SimpleDateFormat sdfOutPtn = new SimpleDateFormat(outPattern, Locale.US);
		// A parse failure returns the input unchanged, indistinguishable from success. An invalid
		// pattern throws IllegalArgumentException, which is not caught.
		String outputDate = inputTimestamp;
		try {
			Date inputDate = sdf.parse(inputTimestamp);
			outputDate = sdfOutPtn.format(inputDate);
		} catch(ParseException e) {}
		return outputDate;
	}
}
