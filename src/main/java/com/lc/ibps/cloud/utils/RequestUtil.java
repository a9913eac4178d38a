package com.lc.ibps.cloud.utils;

import org.apache.commons.lang3.StringUtils;

import javax.servlet.http.HttpServletRequest;

public class RequestUtil {

	/**
	 * The client's address: the first X-Forwarded-For entry, else X-Real-IP, else the remote
	 * address.
	 */
	public static String getIpAddr(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (StringUtils.isNotBlank(forwarded)) {
			return forwarded.split(",")[0].trim();
		}
		String realIp = request.getHeader("X-Real-IP");
		return StringUtils.isNotBlank(realIp) ? realIp.trim() : request.getRemoteAddr();
	}
}
