package com.lc.ibps.base.core.util.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {
	/** The default pattern, the one the model writes createTime with. */
	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static Date parse(String value) throws ParseException {
		return parse(value, DEFAULT_PATTERN);
	}

	public static Date parse(String value, String pattern) throws ParseException {
		// A new SimpleDateFormat on each call, since instances are not thread-safe. Parsing is
		// lenient, so month 13 rolls into the next year.
		return new SimpleDateFormat(pattern).parse(value);
	}
}
