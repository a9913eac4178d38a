package com.lc.ibps.cloud.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

/**
 * Authorization settings, bound from security.authorization.*.
 */
@Component
@ConfigurationProperties(prefix = "security.authorization")
public class AuthorizationConfig {

	/**
	 * One matcher serves both pattern lists and every instance.
	 */
	private static final AntPathMatcher MATCHER = new AntPathMatcher();

	/** Authorization on; when off, a call without a token gets one for the default client and user. */
	private boolean enable = true;
	/**
	 * Each filter has its own switch, all on by default. Through relaxed binding, a key such as
	 * security.authorization.generator-filter-enable sets this field.
	 */
	private boolean generatorFilterEnable = true;
	private boolean validatorFilterEnable = true;
	private boolean permissionFilterEnable = true;
	/** Reach the authorization server over HTTP instead of the in-process services. */
	private boolean httpclientEnable;
	/** Ant patterns of URIs that no filter checks. */
	private List<String> ignoreUrls = new ArrayList<>();
	/** Ant patterns of URIs that only the permission filter skips. */
	private List<String> ignorePermissionUrls = new ArrayList<>();
	/**
	 * Default credentials have no built-in value and stay null unless configured.
	 */
	private String defaultClient;
	private String defaultSecret;
	private String defaultUsername;
	private String defaultPassword;
	/**
	 * The HTTP endpoint URLs likewise stay null unless configured.
	 */
	private String httpAccessTokenUrl;
	private String httpAccessTokenVerifyUrl;
	private String httpContextUrl;
	private String httpHasAnonymousApiGrantUrl;
	private String httpHasApiGrantUrl;
	private String httpLogApiInvokeUrl;

	/**
	 * Returns false while the list is empty. A pattern without wildcards, such as /health, matches
	 * only that exact URI.
	 */
	public boolean isIgnoreUrl(String uri) {
		return matches(ignoreUrls, uri);
	}

	/**
	 * The URIs that the token filters skip carry no token, so the permission filter skips them
	 * too, beside its own patterns.
	 */
	public boolean isIgnorePermissionUrl(String uri) {
		return isIgnoreUrl(uri) || matches(ignorePermissionUrls, uri);
	}

	/**
	 * anyMatch stops at the first matching pattern, and an empty list matches nothing. A null list
	 * passed to a setter would make stream() throw NullPointerException here.
	 */
	private static boolean matches(List<String> patterns, String uri) {
		return patterns.stream().anyMatch(pattern -> MATCHER.match(pattern, uri));
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isGeneratorFilterEnable() {
		return generatorFilterEnable;
	}

	public void setGeneratorFilterEnable(boolean generatorFilterEnable) {
		this.generatorFilterEnable = generatorFilterEnable;
	}

	public boolean isValidatorFilterEnable() {
		return validatorFilterEnable;
	}

	public void setValidatorFilterEnable(boolean validatorFilterEnable) {
		this.validatorFilterEnable = validatorFilterEnable;
	}

	public boolean isPermissionFilterEnable() {
		return permissionFilterEnable;
	}

	public void setPermissionFilterEnable(boolean permissionFilterEnable) {
		this.permissionFilterEnable = permissionFilterEnable;
	}

	public boolean isHttpclientEnable() {
		return httpclientEnable;
	}

	public void setHttpclientEnable(boolean httpclientEnable) {
		this.httpclientEnable = httpclientEnable;
	}

	/**
	 * Returns the live list, so a caller's changes to it alter later matching.
	 */
	public List<String> getIgnoreUrls() {
		return ignoreUrls;
	}

	/**
	 * Replaces the whole list rather than adding to it.
	 */
	public void setIgnoreUrls(List<String> ignoreUrls) {
		this.ignoreUrls = ignoreUrls;
	}

	public void setIgnorePermissionUrls(List<String> ignorePermissionUrls) {
		this.ignorePermissionUrls = ignorePermissionUrls;
	}

	public String getDefaultClient() {
		return defaultClient;
	}

	public void setDefaultClient(String defaultClient) {
		this.defaultClient = defaultClient;
	}

	public String getDefaultSecret() {
		return defaultSecret;
	}

	public void setDefaultSecret(String defaultSecret) {
		this.defaultSecret = defaultSecret;
	}

	public String getDefaultUsername() {
		return defaultUsername;
	}

	public void setDefaultUsername(String defaultUsername) {
		this.defaultUsername = defaultUsername;
	}

	public String getDefaultPassword() {
		return defaultPassword;
	}

	public void setDefaultPassword(String defaultPassword) {
		this.defaultPassword = defaultPassword;
	}

	public String getHttpAccessTokenUrl() {
		return httpAccessTokenUrl;
	}

	public void setHttpAccessTokenUrl(String httpAccessTokenUrl) {
		this.httpAccessTokenUrl = httpAccessTokenUrl;
	}

	public String getHttpAccessTokenVerifyUrl() {
		return httpAccessTokenVerifyUrl;
	}

	public void setHttpAccessTokenVerifyUrl(String httpAccessTokenVerifyUrl) {
		this.httpAccessTokenVerifyUrl = httpAccessTokenVerifyUrl;
	}

	public String getHttpContextUrl() {
		return httpContextUrl;
	}

	public void setHttpContextUrl(String httpContextUrl) {
		this.httpContextUrl = httpContextUrl;
	}

	public String getHttpHasAnonymousApiGrantUrl() {
		return httpHasAnonymousApiGrantUrl;
	}

	public void setHttpHasAnonymousApiGrantUrl(String httpHasAnonymousApiGrantUrl) {
		this.httpHasAnonymousApiGrantUrl = httpHasAnonymousApiGrantUrl;
	}

	public String getHttpHasApiGrantUrl() {
		return httpHasApiGrantUrl;
	}

	public void setHttpHasApiGrantUrl(String httpHasApiGrantUrl) {
		this.httpHasApiGrantUrl = httpHasApiGrantUrl;
	}

	public String getHttpLogApiInvokeUrl() {
		return httpLogApiInvokeUrl;
	}

	public void setHttpLogApiInvokeUrl(String httpLogApiInvokeUrl) {
		this.httpLogApiInvokeUrl = httpLogApiInvokeUrl;
	}
}
