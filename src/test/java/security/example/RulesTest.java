/*
 * These are plain unit tests without a Spring context. They check the helpers the filters depend
 * on: ignore-URL matching, masking of mobile numbers, resolving the client address and reading an
 * APIResult back from its JSON.
 */
package security.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The rules that the filters rest on.
 */
class RulesTest {

	@Test
	void ignorePatternsAndPermissionIgnorePatterns() {
		AuthorizationConfig config = new AuthorizationConfig();
		config.setIgnoreUrls(List.of("/oauth/**"));
		config.setIgnorePermissionUrls(List.of("/health"));
		assertThat(config.isIgnoreUrl("/oauth/verify")).isTrue();
		assertThat(config.isIgnoreUrl("/health")).isFalse();
		assertThat(config.isIgnorePermissionUrl("/health")).isTrue();
		// A URL on the ignore list also counts as ignored for permissions. The pattern is matched
		// from the start of the path, so /api/oauth/verify does not match.
		assertThat(config.isIgnorePermissionUrl("/oauth/verify")).isTrue();
		assertThat(config.isIgnorePermissionUrl("/api/oauth/verify")).isFalse();
	}

	@Test
	void onlyMobileNumbersAreMasked() {
		// For 11 characters, the first 3 and last 4 are kept and the 4 in between become stars. A
		// 10-digit string, a non-number and null all come back unchanged.
		assertThat(StringFormater.desensitizMobile("13812345678")).isEqualTo("138****5678");
		assertThat(StringFormater.desensitizMobile("1381234567")).isEqualTo("1381234567");
		assertThat(StringFormater.desensitizMobile("alice")).isEqualTo("alice");
		assertThat(StringFormater.desensitizMobile(null)).isNull();
	}

	@Test
	void clientAddressPrefersForwardedThenRealIpThenRemote() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr("remote");
		assertThat(RequestUtil.getIpAddr(request)).isEqualTo("remote");
		// Each header added here outranks the source before it, so the result changes at every
		// step.
		request.addHeader("X-Real-IP", "real");
		assertThat(RequestUtil.getIpAddr(request)).isEqualTo("real");
		// When the header lists several addresses, the first one is used, which is the client
		// before any proxies.
		request.addHeader("X-Forwarded-For", "client, proxy");
		assertThat(RequestUtil.getIpAddr(request)).isEqualTo("client");
	}

	@Test
	void resultReadsBackFromItsOwnJson() {
		APIResult<Boolean> result = new APIResult<>();
		result.setState(StateEnum.ILLEGAL_PERMISSION_LIMIT.getCode());
		result.setCause("limited");
		result.setData(false);
		result.addVariable("limit", 3);
		// The round trip relies on toString writing the result as JSON.
		APIResult<?> read = JacksonUtil.getDTO(result.toString(), APIResult.class);
		assertThat(read.isSuccess()).isFalse();
		assertThat(read.getCause()).isEqualTo("limited");
		assertThat(read.getData()).isEqualTo(false);
		// Jackson reads the small number 3 back as an Integer, so it equals the value that was
		// added.
		assertThat(read.getVariable("limit")).isEqualTo(3);
		// A new APIResult counts as success, so its default state is the success code.
		assertThat(JacksonUtil.getDTO(new APIResult<Void>().toString(), APIResult.class).isSuccess()).isTrue();
	}
}
