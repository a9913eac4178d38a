/*
 * Thin static wrappers over the commons-lang blank checks, where null, empty and whitespace-only
 * text all count as blank.
 */
package com.lc.ibps.base.core.util.string;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

	public static boolean isBlank(CharSequence value) {
		return StringUtils.isBlank(value);
	}

	public static boolean isNotBlank(CharSequence value) {
		return StringUtils.isNotBlank(value);
	}
}
