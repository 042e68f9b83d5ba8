/*
 * Runs each StationApi call against the stub server. It checks the decoded records, the
 * pending-command list before and after an acknowledgement, and the status and message that a
 * Failure carries.
 */
package scs.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class StationApiTest {
	@Test
	void roundTripOfTheEngineCalls() throws Exception {
		try (Harness harness = new Harness(Harness.station(1, """
				, "session": {"id": 7, "lengthSeconds": 3600, "expiryAction": "shutdown"},
				"commands": [{"id": "c1", "sessionId": 7, "type": "lock"}, {"id": "c2", "type": "unlock"}]"""))) {
			StationApi api = new StationApi(harness.config(1, Harness.TOKEN));
			StationApi.Heartbeat heartbeat = api.heartbeat();
			StationApi.Session session = heartbeat.session();
			assertEquals(7, session.id());
			// The stub sets startedAt to its own start and adds lengthSeconds to get expiresAt, so
			// the gap is exactly 3600 seconds.
			assertEquals(Duration.ofHours(1), Duration.between(session.startedAt(), session.expiresAt()));
			assertEquals("shutdown", session.expiryAction());
			List<StationApi.Command> commands = api.commands();
			// A command without a sessionId decodes with a null Long.
			assertEquals(List.of(new StationApi.Command("c1", 7L, "lock"), new StationApi.Command("c2", null, "unlock")),
					commands);
			api.acknowledge(commands.get(0), new StationApi.Result(true, "done"));
			// Acknowledging c1 removes it on the stub, leaving only c2.
			assertEquals(List.of(commands.get(1)), api.commands());
			// Session 7 is the station's running session, so the stub answers 200 and no Failure
			// is thrown.
			api.requestExtension(7);
		}
	}

	@Test
	void refusedCallsCarryTheirStatusAndMessage() throws Exception {
		try (Harness harness = new Harness(Harness.station(1, ""))) {
			// The stub's 401 carries a JSON message, so that text is expected instead of
			// StationApi's own text for 401.
			StationApi.Failure wrongToken = assertThrows(StationApi.Failure.class,
					() -> new StationApi(harness.config(1, "x".repeat(64))).heartbeat());
			assertEquals(401, wrongToken.status());
			assertEquals("The server does not know this station or its credentials.", wrongToken.getMessage());
			// A station whose entry has no session gets a null session from the heartbeat.
			assertNull(new StationApi(harness.config(1, Harness.TOKEN)).heartbeat().session());
			// With the base path /elsewhere the request misses every stub route. The expected text
			// is StationApi's fallback for 404, which it uses when the answer has no textual
			// message.
			StationApi.Failure notServed = assertThrows(StationApi.Failure.class, () -> new StationApi(AgentConfig.read(
					"http://127.0.0.1:" + harness.server.port() + "/elsewhere", "1", Harness.TOKEN, "cafe-agent",
					Harness.API_KEY, Harness.LICENSE, false)).heartbeat());
			assertEquals(404, notServed.status());
			assertEquals("The server does not offer this request. Check the server URL.", notServed.getMessage());
		}
	}
}
