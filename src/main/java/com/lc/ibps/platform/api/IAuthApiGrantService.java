package com.lc.ibps.platform.api;

import com.lc.ibps.cloud.entity.APIResult;

/**
 * The authorization server's API grant lookups. A call limit that stops the call is given as the
 * variable limit.
 */
public interface IAuthApiGrantService {

	/**
	 * Whether the URI is open to all.
	 */
	APIResult<Boolean> hasAnonymousApiGrant(String uri);

	/**
	 * Whether the URI is open to this user, or to this client.
	 */
	APIResult<Boolean> hasApiGrant(String uri, String clientId, String account);
}
