package com.zoho.conf;

/**
 * Stand-in for the host platform's configuration service, which is not available here. Every
 * setting is read from a Java system property (-Dkey=value) and falls back to the given default.
 */
public class Configuration {

	public static String getString(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static boolean getBoolean(String key, String defaultValue) {
		return Boolean.parseBoolean(System.getProperty(key, defaultValue));
	}
}
