/*
 * Filter at order 20 that lets a request through only when it is anonymously granted or carries an
 * access token that tokenVerify accepts. The token comes from the X-Authorization-access_token
 * header, falling back to the access_token parameter. On success the grant type decides whether
 * the caller is a user or a client; that choice sets the logging MDC uid and the request context
 * through tokenVerify before the chain continues. A missing token is logged through logApiInvoke
 * and answered with 401; a rejected token has its result written out, and an exception before
 * chaining gives 401 with ILLEGAL_REQUEST.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;

import java.io.IOException;
import java.util.Enumeration;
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
 * 凭证授权过滤器
 * 1) 对应用授权验证凭证
 */
public class AccessTokenValidatorFilter extends AbstractFilter implements Ordered {

	@Override
	public int getOrder() {
		// Higher than AccessTokenGeneratorFilter's 10, so the generator takes precedence and any
		// header it adds is present here.
		return 20;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.debug("accessTokenValidatorFilter initial.");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		httpRequest.setCharacterEncoding("UTF-8");
		httpResponse.setCharacterEncoding("UTF-8");

		// 请求URI
		String uri = httpRequest.getRequestURI();

		// Disabled or ignored URLs pass with no token check and no invocation log.
		if (!authorizationConfig.isValidatorFilterEnable() || authorizationConfig.isIgnoreUrl(uri)) {
			logger.trace("requestURI {} is ignore.", uri);
			chain.doFilter(request, response);
			return;
		}

		logger.debug("oauth client validate accessToken filter, request id: {}.", ContextUtil.getId());
		logger.debug("oauth client validate accessToken filter, thread id: {}.", Thread.currentThread().getId());
		logger.debug("oauth client validate accessToken filter, request path: {}.", uri);
		logger.debug("authorization enable is {}.", authorizationConfig.isEnable());
		logger.debug("ignoreUrls has {}.", JacksonUtil.toJsonString(authorizationConfig.getIgnoreUrls()));


			// Logs every header name and value at trace level.
			Enumeration<String> headers = httpRequest.getHeaderNames();
			while(headers.hasMoreElements()){
				String headerName=headers.nextElement();
				logger.trace("All header include {} = {}.", headerName,httpRequest.getHeader(headerName));
			}



			// 检查是否匿名访问
			String anonymousHeader = httpRequest.getHeader("X-Authorization-anonymous");
			// Both must hold: a non-blank anonymous header and a confirmed anonymous grant for
			// this URI; a header without the grant falls through to the token check.
			if (StringUtil.isNotBlank(anonymousHeader) && isAnonymousGrant(uri)) {
				logger.trace("requestURI {} is anonymous.", uri);
				chain.doFilter(request, response);
				return;
			}


			// 请求头中的访问凭证
			String accessTokenHeader = httpRequest.getHeader("X-Authorization-access_token");

			// 请求参数
			String accessTokenParameter = httpRequest.getParameter("access_token");

			logger.debug("authorization header {} is present: {}.", "X-Authorization-access_token", StringUtil.isNotBlank(accessTokenHeader));
			logger.debug("authorization parameter {} is present: {}.", "access_token", StringUtil.isNotBlank(accessTokenParameter));

			// 获取访问凭证
			String accessToken = StringUtil.isBlank(accessTokenHeader) ? (StringUtil.isBlank(accessTokenParameter) ? null : accessTokenParameter) : accessTokenHeader;

			logger.debug("authorization accessToken is present: {}.", StringUtil.isNotBlank(accessToken));

			// 如果授权认证令牌不为空，正常处理。
			if (!StringUtil.isBlank(accessToken)) {
				boolean chained = false;
				try{
					// 检查令牌是否存在和授权
					APIResult<String> tokenResult = tokenVerify.verify(accessToken);
					if (StateEnum.SUCCESS.getCode() == tokenResult.getState()) {
						// clientId falls back to an empty string when the variable is absent, so
						// the masking and context calls below get a non-null value.
						String grantType=tokenResult.getVariable("grant.type").toString();
						String value=tokenResult.getData();
						String clientId= BeanUtils.isEmpty(tokenResult.getVariable("clientId"))?"":tokenResult.getVariable("clientId").toString();
						logger.debug("authorization grant type is {}.", grantType);
						logger.debug("authorization value is {}.", value);
						final String desensitizedMobile;
						Map<String, String> outContextMap;
						// 用户权限授权认证
						if ("authorization_code".equalsIgnoreCase(grantType)
								||"password_credentials".equalsIgnoreCase(grantType)) {
							// 设置日志的MDC内容
							outContextMap = new HashMap<>();
							// For user grants the verified data is masked and logged as
							// "user.<masked>", then setContextOne stores the token, client id and
							// that value on the request context.
							desensitizedMobile= StringFormater.desensitizMobile(value);
							outContextMap.put("uid", "user."+desensitizedMobile);
							LogUtil.setMDC(outContextMap);
							// 设置上下文信息
							tokenVerify.setContextOne(httpRequest, accessToken,clientId, value);

						}
						else if("client_credentials".equalsIgnoreCase(grantType)) {//对应用授权认证
							// 设置日志的MDC内容
							outContextMap = new HashMap<>();
							// For client grants the uid becomes "client.<masked client id>", and
							// only the client id and token are put into the context.
							desensitizedMobile= StringFormater.desensitizMobile(clientId);
							outContextMap.put("uid", "client."+desensitizedMobile);
							LogUtil.setMDC(outContextMap);
							// 设置上下文信息
							tokenVerify.setContextClientId(clientId);
							tokenVerify.setContextAccessToken(accessToken);

						}
						else {
							// Other grant types set no MDC and no context but are still passed
							// down the chain.
							logger.warn("This grant type {} has not user info.", grantType);
						}
						// Marked before chaining so exceptions from later filters or the servlet
						// are rethrown instead of being turned into a 401.
						chained = true;
						chain.doFilter(request, response);

					} else {
						logger.error(tokenResult.toJsonString());

						// A rejected token writes the verifier's result as the body without
						// setting a status, and the chain stops.
						response.getWriter().print(tokenResult.toString());
					}
				} catch (Exception e) {
					// Exceptions from later filters or the servlet go on unchanged.
					if (chained) {
						throw e;
					}
					APIResult<Void> result = new APIResult<Void>();
					result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
					result.setCause(e.getMessage());

					logger.error(e.getMessage(), e);
					httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					httpResponse.getWriter().print(result.toString());
				}
			} else {
				// No token and no anonymous grant: ILLEGAL_TOKEN is returned with 401, and the
				// attempt is logged under client and account "illegal" with the client IP.
				APIResult<Void> result = new APIResult<Void>();
				result.setState(StateEnum.ILLEGAL_TOKEN.getCode());result.setCause(StateEnum.ILLEGAL_TOKEN.getText());
				String clientIp  = RequestUtil.getIpAddr(httpRequest);
				logApiInvoke(uri, "illegal", "illegal", clientIp, "N", StateEnum.ILLEGAL_TOKEN.getText());

				logger.error(StateEnum.ILLEGAL_TOKEN.getText());
				httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				httpResponse.getWriter().print(result.toString());
			}

	}

}
