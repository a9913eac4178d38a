package com.lc.ibps.common.api;

import com.lc.ibps.auth.persistence.entity.AuthApiInvokePo;

/**
 * The authorization server's API invoke log.
 */
public interface IAuthApiGrantService {

	void logApiInvoke(AuthApiInvokePo authApiInvokePo);
}
