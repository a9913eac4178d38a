package com.lc.ibps.base.core.util.string;

import java.util.regex.Pattern;

public class StringFormater {

	private static final Pattern MOBILE = Pattern.compile("1\\d{10}");

	/**
	 * Masks the middle four digits of an 11-digit mobile number; any other value, and null,
	 * comes back unchanged.
	 */
	public static String desensitizMobile(String value) {
		if (value == null || !MOBILE.matcher(value).matches()) {
			return value;
		}
		return value.substring(0, 3) + "****" + value.substring(7);
	}
}
