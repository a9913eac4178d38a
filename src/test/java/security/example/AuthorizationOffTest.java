/*
 * With authorization off, a tokenless request is served with the token of the default client and
 * user, and the test expects account alice and client web. A request that brings its own
 * client-credentials token keeps it, so it shows no account and the client reporter.
 */
package security.example;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import security.stubs.AuthorizationServerStub;

@SpringBootTest(properties = "security.authorization.enable=false")
@AutoConfigureMockMvc
class AuthorizationOffTest {

	@Autowired
	MockMvc mvc;
	@Autowired
	AuthorizationServerStub server;

	@Test
	void callWithoutTokenGetsOneForTheDefaultClientAndUserAndATokenIsKept() throws Exception {
		mvc.perform(get("/api/reports/1"))
				.andExpect(jsonPath("$.account").value("alice")).andExpect(jsonPath("$.clientId").value("web"));
		// Takes the token straight from the server bean, reusing the helper of FilterChainTest.
		String client = FilterChainTest.token(server, "client_credentials", "reporter", "reporter-secret", null, null);
		// Sends the token as the access_token query parameter instead of a header, and expects it
		// to be used.
		mvc.perform(get("/api/orders/1").param("access_token", client))
				.andExpect(jsonPath("$.account").isEmpty()).andExpect(jsonPath("$.clientId").value("reporter"));
	}
}
