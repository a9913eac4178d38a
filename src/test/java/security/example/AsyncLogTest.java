/*
 * Checks that with security.disruptor.enable on, the invoke record of a call still reaches the
 * server's records, even though it is written on another thread.
 */
package security.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import security.stubs.AuthorizationServerStub;

/**
 * The property turns on the handler thread for this context only, so the other test classes keep
 * synchronous logging.
 */
@SpringBootTest(properties = "security.disruptor.enable=true")
@AutoConfigureMockMvc
class AsyncLogTest {

	@Autowired
	MockMvc mvc;
	@Autowired
	AuthorizationServerStub server;

	@Test
	void invokeRecordReachesTheLogWithAsyncLogging() throws Exception {
		mvc.perform(get("/public/hello")).andExpect(status().isOk());
		// Because the record arrives asynchronously, the test polls up to 50 times at 100 ms,
		// about five seconds in all, and stops as soon as a record appears.
		for (int wait = 0; wait < 50 && server.getRecords().isEmpty(); wait++) {
			Thread.sleep(100);
		}
		// Exactly one record is expected, marked Y for the allowed anonymous call.
		assertThat(server.getRecords()).singleElement().satisfies(record -> {
			assertThat(record.getUri()).isEqualTo("/public/hello");
			assertThat(record.getStatus()).isEqualTo("Y");
		});
	}
}
