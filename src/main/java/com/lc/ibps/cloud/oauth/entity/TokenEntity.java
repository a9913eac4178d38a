package com.lc.ibps.cloud.oauth.entity;

/**
 * A token as the authorization server issues it.
 */
public class TokenEntity {

	private String access_token;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}
}
