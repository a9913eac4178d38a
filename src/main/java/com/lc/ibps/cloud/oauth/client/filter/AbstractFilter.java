/*
 * Shared base for the servlet filters in this package: it holds the injected configuration, token
 * verifier and grant services, builds the headers for internal calls, checks whether a URI has an
 * anonymous grant, and records API invocation logs. Every lookup and log write goes either over
 * HTTP through ApacheHttpClient or straight to an injected service, chosen by
 * authorizationConfig.isHttpclientEnable(). logApiInvoke builds an AuthApiInvokePo and either
 * publishes it with an ExecutionInput to the disruptor engine or calls invoke at once; both paths
 * end in invoke. init and destroy are empty defaults.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import com.lc.ibps.auth.persistence.entity.AuthApiInvokePo;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.disruptor.engine.DisruptorEngine;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.oauth.client.service.TokenVerify;
import com.lc.ibps.common.api.IAuthApiGrantService;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Resource;
import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public abstract class AbstractFilter implements Filter {

	/**
	 * Built from getClass(), so log lines carry the concrete subclass name rather than this base
	 * class.
	 */
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	protected AuthorizationConfig authorizationConfig;
	@Autowired
	protected TokenVerify tokenVerify;

	/**
	 * Optional bean; invoke calls it to store invocation logs when httpclient mode is off.
	 */
	@Autowired(required = false)
	protected IAuthApiGrantService authApiGrantService;

	/**
	 * Optional bean. The grant lookups use it when httpclient mode is off.
	 */
	@Autowired(required = false)
	protected com.lc.ibps.platform.api.IAuthApiGrantService platformAuthApiGrantService;

	@Resource
	@Lazy
	protected DisruptorEngine disruptorEngine;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void destroy() {

	}

	/**
	 * header头
	 * @param accessToken
	 * @return
	 */
	protected Map<String, Object> getTokenHeaderMap(String accessToken) {
		// Same two headers as getTokenHeader, in map form for callers that take a header map.
		Map<String, Object> map = new HashMap<>();
		map.put("X-Authorization-access_token", accessToken);
		map.put("X-Authorization-inner", "Y");
		return map;
	}

	/**
	 * header头
	 * @param accessToken
	 * @return
	 */
	protected Header[] getTokenHeader(String accessToken) {
		// Forwards the caller's token with the inner flag set to "Y", so the receiving service
		// sees an internal call on that caller's behalf.
		return new Header[] { new BasicHeader("X-Authorization-access_token", accessToken), new BasicHeader("X-Authorization-inner", "Y") };
	}

	/**
	 * Returns true only when the lookup succeeds and the data is exactly Boolean.TRUE. A null or
	 * failed result gives false. The assignment is unchecked because the JSON path yields a raw
	 * APIResult.
	 */
	@SuppressWarnings("unchecked")
	protected boolean isAnonymousGrant(String uri) throws IOException, ServletException {
		APIResult<Boolean> anonResult = null;
		if (authorizationConfig.isHttpclientEnable()) {
			Map<String, String> paramMap = new HashMap<>();
			paramMap.put("uri", uri);
			// The current request's access token is forwarded, so the grant service is called with
			// the caller's identity.
			String responseData = ApacheHttpClient.doGet(authorizationConfig.getHttpHasAnonymousApiGrantUrl(), paramMap, getTokenHeader(ContextUtil.getCurrentAccessToken()));
			// Parsed into a raw APIResult; its data is compared against Boolean.TRUE below rather
			// than cast.
			anonResult = JacksonUtil.getDTO(responseData, APIResult.class);
		} else {
			anonResult = platformAuthApiGrantService.hasAnonymousApiGrant(uri);
		}
		return null != anonResult && anonResult.isSuccess() && Boolean.TRUE.equals(anonResult.getData());
	}
	

	/**
	 * 调用权限验证服务记录日志
	 * 
	 * @param uri
	 * @param clientId
	 * @param account
	 * @param clientIp
	 * @param status
	 * @param cause
	 */
	protected void logApiInvoke(String uri, String clientId, String account, String clientIp, String status, String cause) {
		// 日志上传接口和健康检查接口不被记录
		if (!(uri.endsWith("log/apiInvoke") || uri.endsWith("/health"))) {
			// The account is masked before it is stored, so the log entry never holds the plain
			// value.
			account = StringFormater.desensitizMobile(account);
			final AuthApiInvokePo po = new AuthApiInvokePo();
			po.setUri(uri);
			po.setClientKey(clientId);
			po.setAccount(account);

			// Timestamped when the entry is built on the request thread, before any asynchronous
			// hand-off.
			po.setCreateTime(new Date());
			po.setIp(clientIp);
			po.setStatus(status);
			// A blank cause leaves the field unset rather than storing an empty string.
			if (StringUtil.isNotBlank(cause)) {
				po.setCause(cause);
			}
			// 异步执行
			if(DisruptorEngine.isDisruptorInvoke()){
				DisruptorModel<ExecutionInput> model = new DisruptorModel<ExecutionInput>();
				// 判断为空的情况
				if(disruptorEngine == null) {
					logger.warn("DisruptorEngine is null.");
					return;
				}
				// 业务执行逻辑代码
				Function<ExecutionInput, Void> execution=input ->{
					// An empty input yields no write; the function returns null because
					// Function<ExecutionInput, Void> needs a return value.
					if(BeanUtils.isEmpty(input)) {
						return null;
					}
					// 执行业务代码内容
					String token=input.getAccessToken();
					AuthApiInvokePo data=input.getAuthApiInvokePo();
					invoke(token,data);
					return null;};
				// The MDC is captured here on the request thread so the asynchronous execution
				// logs with the same context, such as the uid.
				model.setContext(LogUtil.getMDC());
				model.setExecution(execution);
				// The token is read now, while the request context is available, and carried in
				// the input for the later invoke.
				ExecutionInput input=new ExecutionInput(po,ContextUtil.getCurrentAccessToken());
				model.setExecutionInput(input);
				disruptorEngine.publishEvent(model);
			}else{
				// Synchronous path: the write happens on the request thread before logApiInvoke
				// returns.
				invoke(ContextUtil.getCurrentAccessToken(),po);
			}
		}
	}

	
	/**
	 * Both branches send the same AuthApiInvokePo: over HTTP it is posted with the token headers,
	 * otherwise it is passed to the injected service.
	 */
	private void invoke(String token,AuthApiInvokePo data) {
		if (authorizationConfig.isHttpclientEnable()) {
			logger.debug("HttpLogApiInvokeUrl ==> {}.", authorizationConfig.getHttpLogApiInvokeUrl());
			// 调用API
			ApacheHttpClient.doPost(authorizationConfig.getHttpLogApiInvokeUrl(), data, getTokenHeader(token));
		} else {
			authApiGrantService.logApiInvoke(data);
		}
	}
	

	/**
	 * Payload published with each disruptor event; logApiInvoke fills it through the two-argument
	 * constructor and the execution reads only the token and the log entry.
	 */
	public static class ExecutionInput {

		/**
		 * 接口权限授权
		 */
		private AuthApiInvokePo authApiInvokePo;
		/**
		 * 授权配置
		 */
		private AuthorizationConfig authorizationConfig;

		private String accessToken;

		private IAuthApiGrantService authApiGrantService;

		public ExecutionInput() {
		}

		public ExecutionInput(AuthApiInvokePo authApiInvokePo, String accessToken) {
			super();
			this.authApiInvokePo = authApiInvokePo;
			this.accessToken = accessToken;
		}
		public ExecutionInput(AuthApiInvokePo authApiInvokePo, AuthorizationConfig authorizationConfig, String accessToken, IAuthApiGrantService authApiGrantService) {
			super();
			this.authApiInvokePo = authApiInvokePo;
			this.authorizationConfig = authorizationConfig;
			this.accessToken = accessToken;
			this.authApiGrantService = authApiGrantService;

		}

		public IAuthApiGrantService getAuthApiGrantService() {
			return authApiGrantService;
		}

		public void setAuthApiGrantService(IAuthApiGrantService authApiGrantService) {
			this.authApiGrantService = authApiGrantService;
		}

		public AuthApiInvokePo getAuthApiInvokePo() {
			return authApiInvokePo;
		}

		public void setAuthApiInvokePo(AuthApiInvokePo authApiInvokePo) {
			this.authApiInvokePo = authApiInvokePo;
		}

		public AuthorizationConfig getAuthorizationConfig() {
			return authorizationConfig;
		}

		public void setAuthorizationConfig(AuthorizationConfig authorizationConfig) {
			this.authorizationConfig = authorizationConfig;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}
		
		

	}

}
