package com.lc.ibps.base.core.util;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class BeanUtils {

	/**
	 * True for null, blank text, and an empty collection, map or array.
	 */
	public static boolean isEmpty(Object value) {
		if (value instanceof CharSequence) {
			return StringUtils.isBlank((CharSequence) value);
		}
		return ObjectUtils.isEmpty(value);
	}
}
