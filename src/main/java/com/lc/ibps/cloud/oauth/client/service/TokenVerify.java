/*
 * Client-side token helper that obtains OAuth tokens, verifies them, and loads the caller's
 * identity into ContextUtil for the current request. Each remote operation checks
 * authorizationConfig.isHttpclientEnable(). When it is on, the operation POSTs to a configured URL
 * with the inner-call headers from getTokenHeader and parses the reply into an APIResult.
 * Otherwise it calls the injected ITokenService or IUserService, which are optional beans and so
 * must be present in that mode. setContextOne is the entry point for filling the context: it
 * stores the IP, token and client id, then fetches user, position, org and tenant data.
 */
package com.lc.ibps.cloud.oauth.client.service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AccessTokenVo;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.cloud.oauth.server.service.ITokenService;
import com.lc.ibps.cloud.oauth.server.service.IUserService;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.components.httpclient.http.ApacheHttpClient;
import com.lc.ibps.org.party.persistence.entity.PartyOrgPo;
import com.lc.ibps.org.party.persistence.entity.PartyPositionPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * token验证服务.
 * 
 */
@Component
public class TokenVerify {
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	protected AuthorizationConfig authorizationConfig;
    /**
     * Token服务接口
     */
    @Autowired(required = false)
    private ITokenService tokenService;
    /**
     * 用户服务服务接口
     */
    @Autowired(required = false)
    private IUserService userService;

    /**
     * 获取内部访问时使用的token请求头
     * @param accessToken
     * @return
     */
	public static Map<String, Object> getTokenHeaderMap(String accessToken){
		// Produces the same two headers as getTokenHeader, but as a Map for callers that take
		// headers in map form.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("X-Authorization-access_token", accessToken);
		map.put("X-Authorization-inner", "Y");
		return map;
	}
	
    /**
     * 获取内部访问时使用的token请求头
     * @param accessToken
     * @return
     */
	public static Header[] getTokenHeader(String accessToken){
		// The inner flag "Y" lets the receiving service's PermissionValidatorFilter skip its grant
		// check for these calls.
		return new Header[]{
				new BasicHeader("X-Authorization-access_token", accessToken)
				,new BasicHeader("X-Authorization-inner", "Y")
		};
	}

    /**
     * grantType是oauth2不同验证方式。<br>
     * 
     * grant_type=password时，表示是password验证方式，此时应传入参数：client_id、client_secret、username、password。<br>
     * 
     * grant_type=client_credentials时，表示是client_credentials验证方式，此时应传入参数：client_id、client_secret。<br>
     * 
     * grant_type=refresh_token时，表示是使用刷新令牌验证，此时应传入参数：client_id、client_secret、refresh_token。<br>
     * 
     * grant_type=authorization_code时，表示是使用令牌验证，此时应传入参数：client_id、client_secret、authorize_code、redirect_uri<br>
     * 
     * @param grantType 验证类型。
     * @param clientId 客户端id。
     * @param clientSecret 客户端秘钥。
     * @param username 用户名。
     * @param password 密码。
     * @param refreshToken 刷新令牌，当grantType=refresh_token时有用。
     * @param authorizeCode 授权码，当grantType=authorization_code时有用。
     * @param redirectUri 重定向uri，当grantType=authorization_code时有用。
     * @return token实体。
     */
    public APIResult<TokenEntity> accessToken(String grantType, String clientId, String clientSecret, String username, String password, String refreshToken, String authorizeCode, String redirectUri) {
        // All eight values are bundled regardless of grant type. Values unused by a given type are
        // simply carried along, as the method comment lists.
        AccessTokenVo vo = new AccessTokenVo(grantType, clientId, clientSecret, username, password, refreshToken, authorizeCode, redirectUri);
        if(authorizationConfig.isHttpclientEnable()){
        	logger.debug("accessTokenUrl =====> {}", authorizationConfig.getHttpAccessTokenUrl());
			// No token exists yet at this point, so the literal "Y" is sent as the access token
			// header value next to the inner flag.
			String responseData = ApacheHttpClient.doPost(authorizationConfig.getHttpAccessTokenUrl(), vo, getTokenHeader("Y"));
			return JacksonUtil.getDTO(responseData, APIResult.class);
		}
        // This path is taken only with httpclient disabled. It needs tokenService to be injected,
        // because the autowiring is not required.
        return tokenService.accessToken(vo);
    }

    /**
     * 验证token.
     * @param accessToken token字符串。
     * @return token验证结果。
     */
    public APIResult<String> verify(String accessToken) {
    	if(authorizationConfig.isHttpclientEnable()){
    		logger.debug("accessTokenVerifyUrl =====> {}", authorizationConfig.getHttpAccessTokenVerifyUrl());
    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    		nameValuePairs.add(new BasicNameValuePair("access_token", accessToken));
    		// The token is sent twice: as the access_token form field being verified, and as the
    		// header that authenticates the call itself.
    		String responseData = ApacheHttpClient.doPost(authorizationConfig.getHttpAccessTokenVerifyUrl(), nameValuePairs, getTokenHeader(accessToken));
    		return JacksonUtil.getDTO(responseData, APIResult.class);
    	}
        return tokenService.verify(accessToken);
    }

    /**
     * 设置当前上下文accessToken、用户等信息。
     * @param accessToken token字符串。
     * @param username 用户名。
     */
    public void setContextOne(HttpServletRequest request, String accessToken, String clientId, String username) {
        logger.debug("set current context: clientId = {}, username = {}.", clientId, username);
        // The IP, token and client id are written before the remote context lookup. If
        // setContextAll throws, these three values are already in the context.
        setContextIp(request);
        setContextAccessToken(accessToken);
        setContextClientId(clientId);
        setContextAll(accessToken, username);
    }

    /**
     * 获取用户权限相关信息并写入到上下文。
     * 
     * @param accessToken token字符串。
     * @param username 用户名。
     */
    private void setContextAll(String accessToken, String username) {
        logger.debug("set current context all.");
        APIResult<Map<String, Object>> result = null;
        if(authorizationConfig.isHttpclientEnable()){
        	logger.debug("contextUrl =====> {}", authorizationConfig.getHttpContextUrl());
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("username", username));
			String responseData = ApacheHttpClient.doPost(authorizationConfig.getHttpContextUrl(), nameValuePairs, getTokenHeader(accessToken));
			result = JacksonUtil.getDTO(responseData, APIResult.class);
        }
        else{
			result = userService.context(accessToken, username);
        }
        
        // A missing response and a failed or empty one both surface as RuntimeException, so a
        // caller of setContextOne sees a failed lookup only as an exception.
        if (null == result)
            throw new RuntimeException("response is empty.");

        Map<String, Object> data = result.getData();
        // The state must equal the SUCCESS code exactly, and data must be non-empty. For example,
        // a success state with an empty map still throws, using the result's cause as the message.
        if (StateEnum.SUCCESS.getCode() != result.getState() || BeanUtils.isEmpty(data)) {
            throw new RuntimeException(result.getCause());
        }
        logger.debug("set current data {}", data);
        
        // Each entry arrives as a generic map when parsed from JSON. Serializing it back to a JSON
        // string and reading it through fromJsonString turns it into the typed entity.
        PartyUserPo user = PartyUserPo.fromJsonString(JacksonUtil.toJsonString(data.get("user")));
        ContextUtil.setCurrentUser(user);

        PartyPositionPo position = PartyPositionPo.fromJsonString(JacksonUtil.toJsonString(data.get("position")));
        ContextUtil.setCurrentPosition(position);

        PartyOrgPo org = PartyOrgPo.fromJsonString(JacksonUtil.toJsonString(data.get("org")));
        ContextUtil.setCurrentOrg(org);
        
        // Tenant fields are set only when tenant mode is on.
        if(AppUtil.isTenant()){
	        Object tenantId = data.get("tenantId");
	        Object tenantIds = data.get("tenantIds");
	        // Empty values are stored as null. Otherwise toString() is used, so a non-string
	        // tenantIds value is stored in its toString() form.
	        ContextUtil.setCurrentTenantId(BeanUtils.isEmpty(tenantId) ? null : tenantId.toString());
	        ContextUtil.setCurrentTenantIds(BeanUtils.isEmpty(tenantIds) ? null : tenantIds.toString());
        }
    }
    
    /**
     * 设置当前上下文的Ip。
     * 
     * @param request
     */
    private void setContextIp(HttpServletRequest request){
        String ip = RequestUtil.getIpAddr(request);
        logger.debug("set current ip {}", ip);
        ContextUtil.setCurrentUserIp(ip);
    }

    /**
     * 将accessToken写入到上下文。
     * @param accessToken token字符串。
     */
    public void setContextAccessToken(String accessToken) {
        logger.debug("set current access token.");
        ContextUtil.setCurrentAccessToken(accessToken);
    }

    /**
     * 将clientId写入到上下文。
     * @param clientId 客户端id。
     */
    public void setContextClientId(String clientId) {
    	logger.debug("set current client id {}", clientId);
    	ContextUtil.setCurrentClientId(clientId);
    }
}
