/*
 * Stores per-request values as request-scope attributes through Spring's RequestContextHolder.
 * Setters record what a resolved token yields, and getters read it back later in the same request.
 * Every call needs request attributes bound to the current thread, because
 * currentRequestAttributes throws IllegalStateException when none are bound.
 */
package com.lc.ibps.base.web.context;

import com.lc.ibps.org.party.persistence.entity.PartyOrgPo;
import com.lc.ibps.org.party.persistence.entity.PartyPositionPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import java.util.UUID;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * The context of the current request. Its values live in the request's attributes, so nothing
 * set during one request is seen by a later one on the same thread.
 */
public class ContextUtil {

	/**
	 * With this prefix, the key "accessToken" is stored as
	 * com.lc.ibps.base.web.context.ContextUtil.accessToken, which keeps it apart from other
	 * request attributes.
	 */
	private static final String PREFIX = ContextUtil.class.getName() + ".";

	private static Object get(String name) {
		return RequestContextHolder.currentRequestAttributes().getAttribute(PREFIX + name, RequestAttributes.SCOPE_REQUEST);
	}

	private static void set(String name, Object value) {
		RequestContextHolder.currentRequestAttributes().setAttribute(PREFIX + name, value, RequestAttributes.SCOPE_REQUEST);
	}

	/**
	 * An id for the current request, made on first use.
	 */
	public static String getId() {
		String id = (String) get("id");
		// The id is made once and stored, so every later call in the same request returns the same
		// value.
		if (id == null) {
			id = UUID.randomUUID().toString();
			set("id", id);
		}
		return id;
	}

	public static String getCurrentAccessToken() {
		return (String) get("accessToken");
	}

	public static void setCurrentAccessToken(String accessToken) {
		set("accessToken", accessToken);
	}

	public static String getCurrentClientId() {
		return (String) get("clientId");
	}

	public static void setCurrentClientId(String clientId) {
		set("clientId", clientId);
	}

	public static void setCurrentUser(PartyUserPo user) {
		set("user", user);
	}

	public static String getCurrentUserAccount() {
		PartyUserPo user = (PartyUserPo) get("user");
		// When no user was set, for example for a client-credentials token, the account is null
		// and isSuper is false.
		return user == null ? null : user.getAccount();
	}

	public static boolean isSuper() {
		PartyUserPo user = (PartyUserPo) get("user");
		return user != null && user.isSuperUser();
	}

	public static void setCurrentPosition(PartyPositionPo position) {
		set("position", position);
	}

	public static void setCurrentOrg(PartyOrgPo org) {
		set("org", org);
	}

	public static String getCurrentTenantId() {
		return (String) get("tenantId");
	}

	public static void setCurrentTenantId(String tenantId) {
		set("tenantId", tenantId);
	}

	public static void setCurrentTenantIds(String tenantIds) {
		set("tenantIds", tenantIds);
	}

	public static void setCurrentUserIp(String ip) {
		set("ip", ip);
	}
}
