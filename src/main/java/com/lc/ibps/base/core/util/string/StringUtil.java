/*
 * Null-safe emptiness checks; isBlank also accepts text that trim() empties, so " " is blank but
 * not empty.
 */
package com.lc.ibps.base.core.util.string;

public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Null, empty or only white space.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}
}
