package com.lc.ibps.cloud.oauth.server.service;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AccessTokenVo;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;

/**
 * The authorization server's token service.
 */
public interface ITokenService {

	/**
	 * Issues a token for a client and its secret, or a client plus a user and password.
	 */
	APIResult<TokenEntity> accessToken(AccessTokenVo accessTokenVo);

	/**
	 * Verifies a token: the data is the user's account or the client id, with the variables
	 * grant.type and clientId.
	 */
	APIResult<String> verify(String accessToken);
}
