package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

/**
 * The slf4j MDC of the current thread.
 */
public class LogUtil {

	public static Map<String, String> getMDC() {
		return MDC.getCopyOfContextMap();
	}

	/**
	 * Puts each entry into the MDC, keeping the entries already there.
	 */
	public static void setMDC(Map<String, String> context) {
		if (context != null) {
			context.forEach(MDC::put);
		}
	}
}
