/*
 * Formats the current time and parses or shifts date strings with SimpleDateFormat, making a new
 * formatter on every call. Parsing is strict and reports failure as null, and getOffsetDay turns
 * that null into an IllegalArgumentException.
 */
package jes.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class DateUtil {

	private static final Logger logger = Logger.getLogger(DateUtil.class);

	public static String getNow(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	public static String getNowTime() {
		return getNow("yyyy-MM-dd HH:mm:ss");
	}

	public static String getTodayYYYYMMDD() {
		return getNow("yyyyMMdd");
	}

	/** text parsed with pattern; null when unparsable */
	public static Date formatJavaDateTime(String text, String pattern) {
		if (text == null) {
			return null;
		}
		try {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			// Non-lenient parsing rejects dates such as 2024-02-30 instead of rolling them over
			// into March.
			f.setLenient(false);
			return f.parse(text.trim());
		} catch (ParseException e) {
			logger.warn("日期格式错误: " + text);
			return null;
		}
	}

	/** the date n days before date (both yyyy-MM-dd) */
	public static String getOffsetDay(int n, String date) {
		Date d = formatJavaDateTime(date, "yyyy-MM-dd");
		if (d == null) {
			throw new IllegalArgumentException("日期格式错误: " + date);
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// A negative n moves forward, so n = -1 on 2024-01-31 gives 2024-02-01.
		c.add(Calendar.DAY_OF_MONTH, -n);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}
}
