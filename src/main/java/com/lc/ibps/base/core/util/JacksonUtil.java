/*
 * Converts between JSON text and objects through one shared mapper, and turns Jackson's checked
 * processing errors into IllegalArgumentException so callers need no try blocks.
 */
package com.lc.ibps.base.core.util;

import org.apache.commons.lang3.StringUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON both ways.
 */
public class JacksonUtil {

	/**
	 * Unknown properties are ignored, so a reply with more fields than the target class still
	 * reads; without this setting, any extra field would fail the read.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Reads the JSON into the given type; a blank string gives null.
	 */
	public static <T> T getDTO(String json, Class<T> clazz) {
		if (StringUtils.isBlank(json)) {
			return null;
		}
		try {
			return MAPPER.readValue(json, clazz);
		} catch (JsonProcessingException e) {
			// The message names the target type, as in "Not a JSON PartyUserPo: ..." for
			// unreadable user text.
			throw new IllegalArgumentException("Not a JSON " + clazz.getSimpleName() + ": " + e.getOriginalMessage(), e);
		}
	}

	public static String toJsonString(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getOriginalMessage(), e);
		}
	}
}
