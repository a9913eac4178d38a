/*
 * Answers token, user-context, grant and invoke-log calls from the clients, users, anonymous
 * patterns and grants read once from authserver.json on the classpath, both in process and over
 * HTTP at the mapped paths. Issued tokens live only in an in-memory map keyed by a random UUID, so
 * they do not survive a restart. Each time a matching grant with a limit answers a lookup, a
 * counter for that grant node goes up. Past the limit, the result carries a cause and the variable
 * limit: hasApiGrant then answers false, while hasAnonymousApiGrant still answers true. Every
 * record passed to logApiInvoke is kept in memory for getRecords.
 */
package security.stubs;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.auth.persistence.entity.AuthApiInvokePo;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.AccessTokenVo;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.cloud.oauth.server.service.ITokenService;
import com.lc.ibps.cloud.oauth.server.service.IUserService;
import com.lc.ibps.platform.api.IAuthApiGrantService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Stand-in for the authorization server, which is outside code: a plain in-memory server for the
 * example host and the tests, not the real one. Its clients, users, anonymous URIs and grants come
 * from authserver.json beside it. It serves the four server interfaces in process and, at the
 * paths that the example's httpclient settings name, over HTTP. A limit counts the lookups that
 * a grant answers; past it the answer carries the variable limit.
 */
@RestController
public class AuthorizationServerStub implements ITokenService, IUserService, IAuthApiGrantService,
		com.lc.ibps.common.api.IAuthApiGrantService {

	private static final Logger LOGGER = LoggerFactory.getLogger(AuthorizationServerStub.class);
	private static final AntPathMatcher MATCHER = new AntPathMatcher();

	private record Grant(String type, String clientId, String account) {
	}

	private final JsonNode data;
	private final Map<String, Grant> tokens = new ConcurrentHashMap<>();
	private final Map<JsonNode, AtomicInteger> lookups = new ConcurrentHashMap<>();
	private final List<AuthApiInvokePo> records = new CopyOnWriteArrayList<>();

	public AuthorizationServerStub() throws IOException {
		data = JacksonUtil.getDTO(StreamUtils.copyToString(new ClassPathResource("authserver.json").getInputStream(), StandardCharsets.UTF_8), JsonNode.class);
	}

	@Override
	@PostMapping("/oauth/accessToken")
	public APIResult<TokenEntity> accessToken(@RequestBody AccessTokenVo vo) {
		JsonNode client = find("clients", node -> is(node, "clientId", vo.getClientId()));
		JsonNode user = find("users", node -> is(node, "account", vo.getUsername()));
		boolean userGrant = "password_credentials".equals(vo.getGrantType());
		boolean granted = userGrant ? user != null && is(user, "password", vo.getPassword()) : "client_credentials".equals(vo.getGrantType());
		if (client == null || !is(client, "secret", vo.getClientSecret()) || !granted) {
			return failure(StateEnum.ILLEGAL_REQUEST, "Bad credentials for grant type " + vo.getGrantType());
		}
		TokenEntity token = new TokenEntity();
		token.setAccess_token(UUID.randomUUID().toString());
		tokens.put(token.getAccess_token(), new Grant(vo.getGrantType(), vo.getClientId(), userGrant ? vo.getUsername() : null));
		return success(token);
	}

	@Override
	@PostMapping("/oauth/verify")
	public APIResult<String> verify(@RequestParam("access_token") String accessToken) {
		Grant grant = tokens.get(accessToken);
		if (grant == null) {
			return failure(StateEnum.ILLEGAL_TOKEN, "Unknown access token");
		}
		APIResult<String> result = success(grant.account() != null ? grant.account() : grant.clientId());
		result.addVariable("grant.type", grant.type());
		result.addVariable("clientId", grant.clientId());
		return result;
	}

	@Override
	@PostMapping("/oauth/context")
	public APIResult<Map<String, Object>> context(@RequestHeader(value = "X-Authorization-access_token", required = false) String accessToken,
			@RequestParam String username) {
		JsonNode user = find("users", node -> is(node, "account", username));
		if (user == null) {
			return failure(StateEnum.ILLEGAL_REQUEST, "Unknown user " + username);
		}
		Map<String, Object> context = new HashMap<>();
		context.put("user", Map.of("account", username, "superUser", user.path("superUser").asBoolean()));
		context.put("position", user.get("position"));
		context.put("org", user.get("org"));
		context.put("tenantId", user.path("tenantId").asText());
		context.put("tenantIds", user.path("tenantId").asText());
		return success(context);
	}

	@Override
	@GetMapping("/grant/hasAnonymousApiGrant")
	public APIResult<Boolean> hasAnonymousApiGrant(@RequestParam String uri) {
		JsonNode grant = find("anonymous", node -> MATCHER.match(node.get("pattern").asText(), uri));
		APIResult<Boolean> result = success(grant != null);
		if (grant != null && limited(grant)) {
			result.setCause("Anonymous call limit reached");
			result.addVariable("limit", grant.get("limit").asInt());
		}
		return result;
	}

	@Override
	@PostMapping("/grant/hasApiGrant")
	public APIResult<Boolean> hasApiGrant(@RequestParam String uri, @RequestParam(required = false) String clientId,
			@RequestParam(required = false) String account) {
		JsonNode grant = find("grants", node -> MATCHER.match(node.get("pattern").asText(), uri)
				&& (is(node, "account", account) || is(node, "clientId", clientId)));
		if (grant == null) {
			APIResult<Boolean> result = success(false);
			result.setCause("No grant for " + uri);
			return result;
		}
		if (limited(grant)) {
			APIResult<Boolean> result = success(false);
			result.setCause("Call limit reached");
			result.addVariable("limit", grant.get("limit").asInt());
			return result;
		}
		return success(true);
	}

	@Override
	@PostMapping("/grant/log/apiInvoke")
	public void logApiInvoke(@RequestBody AuthApiInvokePo authApiInvokePo) {
		records.add(authApiInvokePo);
		LOGGER.info("API invoke {}", JacksonUtil.toJsonString(authApiInvokePo));
	}

	/**
	 * The records that logApiInvoke kept, oldest first.
	 */
	public List<AuthApiInvokePo> getRecords() {
		return records;
	}

	private JsonNode find(String list, Predicate<JsonNode> test) {
		for (JsonNode node : data.get(list)) {
			if (test.test(node)) {
				return node;
			}
		}
		return null;
	}

	private static boolean is(JsonNode node, String field, String value) {
		return node.hasNonNull(field) && node.get(field).asText().equals(value);
	}

	private boolean limited(JsonNode grant) {
		return grant.has("limit") && lookups.computeIfAbsent(grant, key -> new AtomicInteger()).incrementAndGet() > grant.get("limit").asInt();
	}

	private static <T> APIResult<T> success(T value) {
		APIResult<T> result = new APIResult<>();
		result.setData(value);
		return result;
	}

	private static <T> APIResult<T> failure(StateEnum state, String cause) {
		APIResult<T> result = new APIResult<>();
		result.setState(state.getCode());
		result.setCause(cause);
		return result;
	}
}
