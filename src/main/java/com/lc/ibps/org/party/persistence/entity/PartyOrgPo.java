package com.lc.ibps.org.party.persistence.entity;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lc.ibps.base.core.util.JacksonUtil;

/**
 * A user's org, as the authorization server's context call gives it.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class PartyOrgPo {

	private String id;
	private String name;

	public static PartyOrgPo fromJsonString(String json) {
		return JacksonUtil.getDTO(json, PartyOrgPo.class);
	}
}
