/*
 * Lays headers over a wrapped request. Added values go into a case-insensitive map that getHeader
 * and getHeaders consult first, and the wrapped request answers otherwise. getHeaderNames merges
 * the names from both sources.
 */
package com.lc.ibps.base.web.request.wrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose added headers later filters and the servlet see, in place of any that the
 * request brought under the same name.
 */
public class HeaderRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * Case-insensitive ordering makes X-Foo and x-foo one entry, as HTTP header names are. Adding
	 * the same name again keeps only the last value.
	 */
	private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public HeaderRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	@Override
	public String getHeader(String name) {
		return headers.containsKey(name) ? headers.get(name) : super.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		// An added header yields exactly one value and hides every value the request brought under
		// that name.
		return headers.containsKey(name) ? Collections.enumeration(Collections.singleton(headers.get(name))) : super.getHeaders(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		// The request's names come first, in their order, followed by added names that are not
		// already present with the same spelling.
		Set<String> names = new LinkedHashSet<>(Collections.list(super.getHeaderNames()));
		names.addAll(headers.keySet());
		return Collections.enumeration(names);
	}
}
