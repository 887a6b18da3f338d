package com.lc.ibps.base.core.util;

import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;

/**
 * Application settings, read from the JVM system properties and then the environment variables.
 */
public class AppUtil {
	/**
	 * A standalone StandardEnvironment: only JVM system properties and environment variables,
	 * never application property files.
	 */
	private static final Environment environment = new StandardEnvironment();

	/**
	 * The setting key converted to type, or defaultValue when it is unset.
	 */
	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		return environment.getProperty(key, type, defaultValue);
	}
}
