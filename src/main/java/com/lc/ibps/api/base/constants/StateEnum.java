package com.lc.ibps.api.base.constants;

/**
 * Result states of the authorization calls: a distinct code and a short text each.
 */
public enum StateEnum {

	SUCCESS(200, "Success"),
	BAD_REQUEST(400, "Bad request"),
	ILLEGAL_REQUEST(6001, "Illegal request"),
	ILLEGAL_TOKEN(6002, "Illegal access token"),
	ILLEGAL_PERMISSION(6003, "No permission"),
	ILLEGAL_PERMISSION_LIMIT(6004, "Permission call limit reached");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
