package com.lc.ibps.cloud.oauth.server.service;

import com.lc.ibps.cloud.entity.APIResult;

import java.util.Map;

/**
 * The authorization server's user service.
 */
public interface IUserService {

	/**
	 * The user's context: the data keys user, position, org, tenantId and tenantIds.
	 */
	APIResult<Map<String, Object>> context(String accessToken, String username);
}
