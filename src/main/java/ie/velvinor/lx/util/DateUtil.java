package ie.velvinor.lx.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the dates of the feeds ("yyyy-MM-dd HH:mm" or "yyyy-MM-dd") into text in the
 * application's language. Text that is not such a date is returned as it is, and null as "".
 */
public class DateUtil {

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm";
	private static final String DATE = "yyyy-MM-dd";

	/** a news date, e.g. "3 May 2012 10:00", or without the time when the feed gives none */
	public static String localizeDate(String date, Context context) {
		if (date == null) {
			return "";
		}
		Locale locale = locale(context);
		Date parsed = parse(DATE_TIME, date);
		if (parsed != null) {
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(parsed);
		}
		parsed = parse(DATE, date);
		return parsed != null ? DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(parsed) : date;
	}

	/** a trip planner date as day and short month, e.g. "3 May" */
	public static String localizeTripPlannerDate(String date, Context context) {
		if (date == null) {
			return "";
		}
		Locale locale = locale(context);
		Date parsed = parse(DATE, date);
		if (parsed == null) {
			return date;
		}
		String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "dMMM");
		return new SimpleDateFormat(pattern, locale).format(parsed);
	}

	private static Date parse(String pattern, String text) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setLenient(false);
		try {
			return format.parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	private static Locale locale(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return locale != null ? locale : Locale.getDefault();
	}
}
