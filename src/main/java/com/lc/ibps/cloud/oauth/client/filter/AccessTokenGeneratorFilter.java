/*
 * Filter at order 10 that, for each request not ignored by configuration, looks up whether the URI
 * has an anonymous grant and then either marks the request anonymous, passes it on, or obtains a
 * token with the configured default client and account and adds it as a header. Token generation
 * runs only when authorization enforcement (isEnable) is off and the request brings no token of
 * its own. Failures of the grant lookup or token request are written to the response as an
 * APIResult. Its order is lower than the validator's 20, so under Spring's Ordered convention it
 * takes precedence, and the headers it adds are the ones the validator reads.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.request.wrapper.HeaderRequestWrapper;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.Ordered;

/**
 *
 * access token 生成过滤器
 *
 */
public class AccessTokenGeneratorFilter extends AbstractFilter implements Ordered {

	@Override
	public int getOrder() {
		// Lower than AccessTokenValidatorFilter's 20, giving this filter precedence under Spring's
		// Ordered convention.
		return 10;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.debug("accessTokenGeneratorFilter initial.");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		httpRequest.setCharacterEncoding("UTF-8");
		httpResponse.setCharacterEncoding("UTF-8");

		String uri = httpRequest.getRequestURI();

		String clientIp = RequestUtil.getIpAddr(httpRequest);
		// Disabled or ignored URLs go straight on, with no grant lookup and no invocation log.
		if (!authorizationConfig.isGeneratorFilterEnable() || authorizationConfig.isIgnoreUrl(uri)) {
			logger.trace("requestURI {} is ignore.", uri);
			chain.doFilter(request, response);
			return;
		}

		APIResult<Boolean> anonResult = null;
		// The full APIResult is kept here because the "limit" variable and the cause are needed
		// below, not just the boolean that isAnonymousGrant returns.
		if (authorizationConfig.isHttpclientEnable()) {
			logger.debug("HttpHasAnonymousApiGrantUrl ==> {}.",  authorizationConfig.getHttpHasAnonymousApiGrantUrl());
			Map<String, String> paramMap = new HashMap<>();
			paramMap.put("uri", uri);
			// 调用API
			String responseData = ApacheHttpClient.doGet(authorizationConfig.getHttpHasAnonymousApiGrantUrl(), paramMap, getTokenHeader(ContextUtil.getCurrentAccessToken()));
			anonResult = JacksonUtil.getDTO(responseData, APIResult.class);
		} else {
			anonResult = platformAuthApiGrantService.hasAnonymousApiGrant(uri);
		}
		if (null != anonResult) {
			if (anonResult.isSuccess()) {
				if (anonResult.getData()) {

					// A non-empty "limit" variable rejects the anonymous call: it is logged with
					// status "N", the lookup result becomes the body, and the chain stops.
					if (!BeanUtils.isEmpty(anonResult.getVariable("limit"))) {
						logApiInvoke(uri, "anonymous", "anonymous", clientIp, "N", "Anonymous request limited");
						httpResponse.getWriter().print(anonResult.toString());
						return;
					}
					// 匿名授权
					HeaderRequestWrapper mutableRequest = new HeaderRequestWrapper(httpRequest);
					mutableRequest.addHeader("X-Authorization-anonymous", uri);
					chain.doFilter(mutableRequest, response);
					return;
				}

				// 未开启认证时才自动生成
				if (authorizationConfig.isEnable()) {
					chain.doFilter(request, response);
					return;
				}

				// Set just before each chain.doFilter call, so the catch block can tell its own
				// token failures from exceptions thrown further down the chain.
				boolean chained = false;
				try {
					// 请求头中的访问凭证
					String accessTokenHeader = httpRequest.getHeader("X-Authorization-access_token");

					// 请求参数
					String accessTokenParameter = httpRequest.getParameter("access_token");
					logger.debug("authorization header {} is present: {}.", "X-Authorization-access_token", StringUtil.isNotBlank(accessTokenHeader));
					logger.debug("authorization parameter {} is present: {}.", "access_token", StringUtil.isNotBlank(accessTokenParameter));

					// 获取访问凭证
					String requestAccessToken = StringUtil.isBlank(accessTokenHeader) ? (StringUtil.isBlank(accessTokenParameter) ? null : accessTokenParameter) : accessTokenHeader;
					logger.debug("authorization request accessToken is present: {}.", StringUtil.isNotBlank(requestAccessToken));

					if (!StringUtil.isBlank(requestAccessToken)) {
						// 已携带访问凭证，直接放行
						chained = true;
						chain.doFilter(request, response);
						return;
					}

					// 自动生成token
					logger.debug("oauth client auto generate accessToken filter, request id: {}.", ContextUtil.getId());
					logger.debug("oauth client auto generate accessToken filter, thread id: {}.", Thread.currentThread().getId());
					logger.debug("oauth client auto generate accessToken filter, request path: {}.", uri);
					logger.debug("authorization enable is {}.", authorizationConfig.isEnable());
					
					// 使用默认客户端和账号获取token
					APIResult<TokenEntity> tokenResult = tokenVerify.accessToken(
							"password_credentials",
							authorizationConfig.getDefaultClient(),
							authorizationConfig.getDefaultSecret(),
							authorizationConfig.getDefaultUsername(),
							authorizationConfig.getDefaultPassword(), null, null, null);

					if (StateEnum.SUCCESS.getCode() == tokenResult.getState()) {
						// Round-trips the data through JSON, so it becomes a TokenEntity whatever
						// runtime type the result holds, such as a map.
						TokenEntity token = JacksonUtil.getDTO(JacksonUtil.toJsonString(tokenResult.getData()), TokenEntity.class);
						String accessToken = token.getAccess_token();
						logger.debug("AccessToken generated.");
						HeaderRequestWrapper mutableRequest = new HeaderRequestWrapper(httpRequest);
						mutableRequest.addHeader("X-Authorization-access_token", accessToken);
						chained = true;
						chain.doFilter(mutableRequest, response);
					} else {
						logger.error(tokenResult.toJsonString());
						// A failed token request writes the result as the body without setting an
						// HTTP status, and the chain does not continue.
						response.getWriter().print(tokenResult.toString());
					}
				} catch (Exception e) {
					// Exceptions from later filters or the servlet go on unchanged.
					if (chained) {
						throw e;
					}
					// Only failures before chaining reach here; they answer 401 with
					// ILLEGAL_REQUEST and the exception message as cause.
					APIResult<Void> result = new APIResult<Void>();
					result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
					result.setCause(e.getMessage());
					logger.error(e.getMessage(), e);
					httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					httpResponse.getWriter().print(result.toString());
				}
			} else {
				// An unsuccessful lookup is logged under client and account "exception" with its
				// cause, and the lookup result is written as the body.
				logApiInvoke(uri, "exception", "exception", clientIp, "N", anonResult.getCause());
				httpResponse.getWriter().print(anonResult.toString());
				return;
			}
		} else {
			// A null lookup result stops the request with HTTP 400 and BAD_REQUEST.
			APIResult<Void> result = new APIResult<Void>();
			result.setState(StateEnum.BAD_REQUEST.getCode());
			result.setCause("anonResult is null!");
			httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			httpResponse.getWriter().print(result.toString());
			return;
		}
	}
}
