/*
 * Describes a token request that Jackson writes field by field, because visibility is set to any.
 * refreshToken, authorizeCode and redirectUri go out in the JSON even though they have no getters.
 * The tests use the eight-argument constructor, passing the grant type, client, secret, user and
 * password, with nulls for the last three.
 */
package com.lc.ibps.cloud.oauth.entity;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * A token request; it goes to the authorization server as JSON.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class AccessTokenVo {

	private String grantType;
	private String clientId;
	private String clientSecret;
	private String username;
	private String password;
	private String refreshToken;
	private String authorizeCode;
	private String redirectUri;

	/**
	 * The no-argument constructor lets Jackson create the object when it reads JSON.
	 */
	public AccessTokenVo() {
	}

	/**
	 * Arguments follow field order. The tests pair client_credentials with a null user and
	 * password, and password_credentials with both given.
	 */
	public AccessTokenVo(String grantType, String clientId, String clientSecret, String username, String password, String refreshToken, String authorizeCode, String redirectUri) {
		this.grantType = grantType;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.username = username;
		this.password = password;
		this.refreshToken = refreshToken;
		this.authorizeCode = authorizeCode;
		this.redirectUri = redirectUri;
	}

	public String getGrantType() {
		return grantType;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
