/*
 * A user read from JSON through its getters and setters, since the class has no visibility
 * annotation, so the properties are account and superUser. A missing superUser reads as false, and
 * fromJsonString returns null for blank text.
 */
package com.lc.ibps.org.party.persistence.entity;

import com.lc.ibps.base.core.util.JacksonUtil;

/**
 * A user, as the authorization server's context call gives it.
 */
public class PartyUserPo {

	private String account;
	private boolean superUser;

	public static PartyUserPo fromJsonString(String json) {
		return JacksonUtil.getDTO(json, PartyUserPo.class);
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public boolean isSuperUser() {
		return superUser;
	}

	public void setSuperUser(boolean superUser) {
		this.superUser = superUser;
	}
}
