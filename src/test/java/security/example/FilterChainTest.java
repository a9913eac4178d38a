/*
 * Drives requests through MockMvc into the example host's filter chain and checks three things:
 * the context the endpoint echoes, the state codes of refused calls and the invoke records that
 * the server bean collects. Tokens come straight from that bean. Records accumulate across the
 * methods of this class, because the Spring context and its server bean are shared, so checks read
 * the last record or compare against a count taken earlier.
 */
package security.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.auth.persistence.entity.AuthApiInvokePo;
import com.lc.ibps.cloud.oauth.entity.AccessTokenVo;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import security.stubs.AuthorizationServerStub;

/**
 * The filter chain of the example host, authorization on, in-process server calls, sync log.
 */
@SpringBootTest
@AutoConfigureMockMvc
class FilterChainTest {

	@Autowired
	MockMvc mvc;
	@Autowired
	AuthorizationServerStub server;

	static String token(AuthorizationServerStub server, String grantType, String client, String secret, String user, String password) {
		// Reads getData without checking the state, so it presumes the server accepts the
		// credentials.
		return server.accessToken(new AccessTokenVo(grantType, client, secret, user, password, null, null, null)).getData().getAccess_token();
	}

	String userToken(String user, String password) {
		return token(server, "password_credentials", "web", "web-secret", user, password);
	}

	ResultActions call(String uri, String token) throws Exception {
		// A null token sends no header at all, which exercises the anonymous path.
		return mvc.perform(token == null ? get(uri) : get(uri).header("X-Authorization-access_token", token));
	}

	AuthApiInvokePo lastRecord() {
		// Only the newest record belongs to the call just made, since earlier methods leave
		// records behind.
		return server.getRecords().get(server.getRecords().size() - 1);
	}

	@Test
	void anonymousGrantPassesWithoutTokenButTheHeaderAloneDoesNot() throws Exception {
		call("/public/hello", null).andExpect(status().isOk()).andExpect(jsonPath("$.uri").value("/public/hello"));
		// A client-sent X-Authorization-anonymous header does not make the call anonymous: without
		// a token the call is refused with ILLEGAL_TOKEN, 6002, and status 401.
		mvc.perform(get("/api/orders/1").header("X-Authorization-anonymous", "/api/orders/1"))
				.andExpect(status().isUnauthorized()).andExpect(jsonPath("$.state").value(StateEnum.ILLEGAL_TOKEN.getCode()));
		// A valid token together with that header still meets the permission check, which gives
		// 6003.
		mvc.perform(get("/api/reports/1").header("X-Authorization-access_token", userToken("alice", "alice-pass"))
				.header("X-Authorization-anonymous", "/api/reports/1")).andExpect(jsonPath("$.state").value(StateEnum.ILLEGAL_PERMISSION.getCode()));
	}

	@Test
	void anonymousCallPastItsLimitIsRefused() throws Exception {
		call("/promo/a", null).andExpect(jsonPath("$.uri").value("/promo/a"));
		// The second call is refused: the body carries variables.limit of 2 and no uri because the
		// endpoint was not reached, and its record is N.
		call("/promo/a", null).andExpect(jsonPath("$.variables.limit").value(2)).andExpect(jsonPath("$.uri").doesNotExist());
		assertThat(lastRecord().getStatus()).isEqualTo("N");
	}

	@Test
	void tokenPutsUserOrClientIntoTheContext() throws Exception {
		call("/api/orders/1", userToken("alice", "alice-pass"))
				.andExpect(jsonPath("$.account").value("alice")).andExpect(jsonPath("$.clientId").value("web"));
		// A client-credentials token fills only the client id, leaving the account empty.
		call("/api/reports/1", token(server, "client_credentials", "reporter", "reporter-secret", null, null))
				.andExpect(jsonPath("$.account").isEmpty()).andExpect(jsonPath("$.clientId").value("reporter"));
		call("/api/orders/1", null).andExpect(status().isUnauthorized()).andExpect(jsonPath("$.state").value(StateEnum.ILLEGAL_TOKEN.getCode()));
		// An unknown token comes back with a cause text and no context.
		call("/api/orders/1", "wrong").andExpect(jsonPath("$.cause").value("Unknown access token"));
	}

	@Test
	void contextOfOneRequestDoesNotReachTheNextOnTheSameThread() throws Exception {
		call("/api/orders/1", userToken("alice", "alice-pass")).andExpect(jsonPath("$.account").value("alice"));
		// The next tokenless request sees no account, because the context lives in request
		// attributes and not on the thread.
		call("/public/hello", null).andExpect(jsonPath("$.account").isEmpty());
	}

	@Test
	void permissionIsAskedUnlessSuperOrInner() throws Exception {
		String alice = userToken("alice", "alice-pass");
		call("/api/orders/1", alice).andExpect(status().isOk());
		// This user has no grant for the reports URI, so the call is refused with 6003.
		call("/api/reports/1", alice).andExpect(status().isUnauthorized()).andExpect(jsonPath("$.state").value(StateEnum.ILLEGAL_PERMISSION.getCode()));
		call("/api/quota", alice).andExpect(status().isOk());
		// The second quota call goes past its limit and is refused with 6004.
		call("/api/quota", alice).andExpect(status().isUnauthorized()).andExpect(jsonPath("$.state").value(StateEnum.ILLEGAL_PERMISSION_LIMIT.getCode()));
		// A super user passes without the grant the first user lacked.
		call("/api/reports/1", userToken("admin", "admin-pass")).andExpect(status().isOk());
		// The X-Authorization-inner header set to Y also bypasses the permission check for that
		// same user.
		mvc.perform(get("/api/reports/1").header("X-Authorization-access_token", alice).header("X-Authorization-inner", "Y"))
				.andExpect(status().isOk());
	}

	@Test
	void invokeRecordReachesTheLogMaskedExceptForLogAndHealthUris() throws Exception {
		// An 11-digit account starting with 1 is masked in the record, keeping the first three and
		// last four digits: 13812345678 becomes 138****5678.
		call("/api/orders/7", userToken("13812345678", "mobile-pass")).andExpect(status().isOk());
		assertThat(lastRecord().getUri()).isEqualTo("/api/orders/7");
		assertThat(lastRecord().getAccount()).isEqualTo("138****5678");
		assertThat(lastRecord().getStatus()).isEqualTo("Y");
		// The count taken here lets the test show that the next two calls add no record.
		int records = server.getRecords().size();
		String alice = userToken("alice", "alice-pass");
		call("/api/orders/log/apiInvoke", alice).andExpect(status().isOk());
		call("/health", alice).andExpect(status().isOk());
		// Calls to the log URI and the health URI go through but leave no invoke record.
		assertThat(server.getRecords()).hasSize(records);
	}
}
