/*
 * Decides whether an HTTP request may continue down the filter chain and otherwise writes a 401
 * response whose body is a serialized APIResult. Requests pass straight through when authorization
 * or this filter is switched off, when the URI is on the ignore list, for anonymous-granted URIs
 * carrying the anonymous header, for requests carrying the inner header, and for super users. Any
 * other request that has an account or client id in ContextUtil is checked by hasGrant, either
 * over HTTP or through the local grant service. Each exit path records the outcome through
 * logApiInvoke with "Y" or "N". The filter reads client id, account, super flag and access token
 * from ContextUtil, so these are expected to be populated before it runs.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient;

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
 * 权限验证.
 * 
 */
public class PermissionValidatorFilter extends AbstractFilter implements Ordered {
	
	@Override
	public int getOrder() {
		// In Spring's Ordered contract, a lower value runs earlier, so this filter sorts after
		// anything ordered below 30.
		return 30;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.debug("permissionValidatorFilter initial.");
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
		HttpServletResponse httpResponse = (HttpServletResponse)servletResponse;
		// Setting the request encoding only affects parameters read after this point. The response
		// encoding governs the UTF-8 JSON body written by response().
		httpRequest.setCharacterEncoding("UTF-8");
		httpResponse.setCharacterEncoding("UTF-8");
		/**
		 * 从请求中获取uri. 
		 */
		String uri = httpRequest.getRequestURI();
		String clientIp = RequestUtil.getIpAddr(httpRequest);
		// Any one of the three conditions skips every later check. The call is logged with
		// "ignore" in both the client and account slots, because no identity has been looked at
		// yet.
		if(!authorizationConfig.isEnable() || !authorizationConfig.isPermissionFilterEnable() || authorizationConfig.isIgnorePermissionUrl(uri)){
			/**
			 * 放行阶段.
			 */
			logger.trace("requestURI {} is ignore.", uri);
			logApiInvoke(uri, "ignore", "ignore", clientIp, "Y", "Ignore request");
			chain.doFilter(servletRequest, servletResponse);
			return;
		}
		logger.debug("oauth client validate permission filter, request id: {}.", ContextUtil.getId());
		logger.debug("oauth client validate permission filter, thread id: {}.", Thread.currentThread().getId());
		logger.debug("oauth client validate permission filter, request path: {}.", uri);
		/**
		 * 记录请求头；如果为匿名请求，则放行。
		 */
		Enumeration<String> headers = httpRequest.getHeaderNames();
		while(headers.hasMoreElements()){
			String headerName = headers.nextElement();
			logger.trace("All header include {} = {}.", headerName, httpRequest.getHeader(headerName));
		}
		
		String anonymousHeader = httpRequest.getHeader("X-Authorization-anonymous");
		// Both conditions are required. A request with the anonymous header on a URI that is not
		// granted for anonymous access falls through to the normal checks.
		if(StringUtil.isNotBlank(anonymousHeader) && isAnonymousGrant(uri)){
			logger.trace("requestURI {} is anonymous.", uri);
			logApiInvoke(uri, "anonymous", "anonymous", clientIp, "Y", "Anonymous request");
			chain.doFilter(servletRequest, servletResponse);
			return;
		}
		
		String clientId = ContextUtil.getCurrentClientId();
		logger.debug("authorization clientId is {}.", clientId);
		String account = ContextUtil.getCurrentUserAccount();
		logger.debug("authorization account is {}.", account);
		String fromInner = httpRequest.getHeader("X-Authorization-inner");
		logger.debug("oauth client validate permission filter, from inner is {}.", fromInner);
		// Any non-blank value skips the grant check. This is the header that
		// TokenVerify.getTokenHeader adds, with the value "Y", to service-to-service calls.
		if(StringUtil.isNotBlank(fromInner)){
			logger.debug("execute next filter.");
			logApiInvoke(uri, clientId, account, clientIp, "Y", "Inner request");
			chain.doFilter(servletRequest, servletResponse);
			return;
		}
		
		/**
		 * 如果为超级用户，则放行。
		 */
		if(ContextUtil.isSuper()){
			logger.debug("Super user ignore authorization.");
			logApiInvoke(uri, clientId, account, clientIp, "Y", "Super request");
			chain.doFilter(servletRequest, servletResponse);
			return;
		}
		
		// The account takes precedence over the client id. Both branches call hasGrant with the
		// same arguments, so a client-only token reaches hasGrant with a blank account.
		if(StringUtil.isNotBlank(account)){
			hasGrant(servletRequest, servletResponse, chain, httpResponse, uri, clientId, account, clientIp);
			return;
		}
		
		if(StringUtil.isNotBlank(clientId)){
			hasGrant(servletRequest, servletResponse, chain, httpResponse, uri, clientId, account, clientIp);
			return;
		}
		
		// The request reaches this point only when neither an account nor a client id is in the
		// context. It gets the default ILLEGAL_PERMISSION 401.
		logApiInvoke(uri, clientId, account, clientIp, "N", "No permission");
		response(httpResponse);
	}

	/**
	 * 调用权限验证接口，返回给前端的错误代码是401 Unauthorized
	 */
	private void hasGrant(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain chain,
			HttpServletResponse httpResponse, 
			String uri, String clientId, String account, String clientIp) throws IOException, ServletException {
		APIResult<Boolean> apiResult = null;
		// The configuration switch chooses between a remote POST to the grant URL and a direct
		// call to the in-process platformAuthApiGrantService.
		if(authorizationConfig.isHttpclientEnable()){
			logger.debug("HttpHasApiGrantUrl ==> {}.", authorizationConfig.getHttpHasApiGrantUrl());
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("uri", uri);
			paramMap.put("clientId", clientId);
			paramMap.put("account", account);
			// The current access token and the inner flag are sent as headers, so an endpoint
			// guarded by this same filter takes the inner branch.
			String responseData = ApacheHttpClient.doPost(authorizationConfig.getHttpHasApiGrantUrl(), paramMap, getTokenHeader(ContextUtil.getCurrentAccessToken()));
			apiResult = JacksonUtil.getDTO(responseData, APIResult.class);
		}
		else{
			apiResult = platformAuthApiGrantService.hasApiGrant(uri, clientId, account);
		}
		
		if(null != apiResult){
			// The request continues only when the call succeeded and the data is TRUE. A
			// successful call that returns FALSE is a denial.
			if(apiResult.isSuccess() && apiResult.getData()){
				logApiInvoke(uri, clientId, account, clientIp, "Y", "Success");
				chain.doFilter(servletRequest, servletResponse);
			}
			else{
				logApiInvoke(uri, clientId, account, clientIp, "N", apiResult.getCause());
				// If the result carries a non-empty "limit" variable, the 401 body uses the
				// ILLEGAL_PERMISSION_LIMIT code instead of the generic ILLEGAL_PERMISSION code.
				if(BeanUtils.isEmpty(apiResult.getVariable("limit"))){
					response(httpResponse);
				}
				else{
					response(httpResponse, StateEnum.ILLEGAL_PERMISSION_LIMIT.getCode(), StateEnum.ILLEGAL_PERMISSION_LIMIT.getText());
				}
			}
		}
		else {
			// The body carries the BAD_REQUEST code, but the HTTP status is still 401, because
			// every response() path sets SC_UNAUTHORIZED.
			response(httpResponse, StateEnum.BAD_REQUEST.getCode(), "apiResult is null!");
		}
	}

	/**
	 * 返回401
	 * 
	 * @param httpResponse
	 * @throws IOException
	 */
	private void response(HttpServletResponse httpResponse) throws IOException {
		response(httpResponse, StateEnum.ILLEGAL_PERMISSION.getCode(), StateEnum.ILLEGAL_PERMISSION.getText());
	}

	/**
	 * The HTTP status is always 401. The state and cause arguments only change the JSON body.
	 */
	private void response(HttpServletResponse httpResponse, int state, String cause) throws IOException {
		APIResult<Void> result = new APIResult<Void>();
		result.setState(state);
		result.setCause(cause);
		logger.warn("response {}, state {}, cause {}.", HttpServletResponse.SC_UNAUTHORIZED, state, cause);
		httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		httpResponse.getWriter().print(result.toString());
	}
}
