/*
 * Starts the whole application on port 18089 with security.authorization.httpclient-enable set to
 * true, so the same application serves both the protected endpoints and the
 * AuthorizationServerStub controller paths. One test takes a password token and then calls a
 * protected endpoint with it. The other test points the anonymous-grant lookup at a dead address.
 */
package security.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.cloud.config.AuthorizationConfig;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import security.stubs.AuthorizationServerStub;

/**
 * Every server call over HTTP to the stand-in, which this same host serves on its port.
 */
@SpringBootTest(webEnvironment = WebEnvironment.DEFINED_PORT, properties = { "server.port=18089",
		"security.authorization.httpclient-enable=true" })
class HttpclientModeTest {

	@Autowired
	TestRestTemplate rest;
	@Autowired
	AuthorizationServerStub server;
	@Autowired
	AuthorizationConfig config;

	@Test
	void userCallGoesThroughTheWholeChainOverHttp() {
		// The map is sent as a JSON body. It asks for a password_credentials token for user alice
		// through client web, and the reply nests the token under data.access_token.
		Map<?, ?> token = rest.postForObject("/oauth/accessToken", Map.of("grantType", "password_credentials", "clientId", "web",
				"clientSecret", "web-secret", "username", "alice", "password", "alice-pass"), Map.class);
		String accessToken = (String) ((Map<?, ?>) token.get("data")).get("access_token");
		assertThat(rest.getForObject("/api/orders/1?access_token=" + accessToken, Map.class)).containsEntry("account", "alice");
		// The stub bean is shared across the tests of this context, so anySatisfy only requires
		// one matching record among any others.
		assertThat(server.getRecords()).anySatisfy(record -> assertThat(record.getUri()).isEqualTo("/api/orders/1"));
	}

	@Test
	void unreachableServerGivesBadRequest() {
		String url = config.getHttpHasAnonymousApiGrantUrl();
		// The config bean is live and shared, so this change affects later requests. Nothing is
		// expected to listen on port 1.
		config.setHttpHasAnonymousApiGrantUrl("http://localhost:1/grant/hasAnonymousApiGrant");
		try {
			ResponseEntity<String> response = rest.getForEntity("/public/hello", String.class);
			// The lookup gets no answer, so the request is rejected with 400 and the message
			// "anonResult is null!".
			assertThat(response.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
			assertThat(response.getBody()).contains("anonResult is null!");
		} finally {
			// The original URL is restored even if an assertion fails, because the cached context
			// and its config are reused by other tests.
			config.setHttpHasAnonymousApiGrantUrl(url);
		}
	}
}
