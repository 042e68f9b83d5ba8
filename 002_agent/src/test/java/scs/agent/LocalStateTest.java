/*
 * Checks that LocalState reads back what it stored when it is reloaded from the same folder. It
 * also checks that binding to another station drops session data and results, and that an engine
 * started on an already expired session enforces it. Each test gets a fresh JUnit temporary
 * folder, so no state carries over between them.
 */
package scs.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalStateTest {
	private static final Instant START = Instant.parse("2026-12-16T10:00:00Z");
	private static final StationApi.Session SESSION = new StationApi.Session(7, START, START.plusSeconds(3600), "lock");

	private static AgentConfig config(long computerId) {
		return AgentConfig.read("http://localhost:8000", Long.toString(computerId), Harness.TOKEN, "cafe-agent",
				Harness.API_KEY, Harness.LICENSE, false);
	}

	@Test
	void aRestartSeesWhatWasStored(@TempDir Path folder) throws Exception {
		LocalState first = new LocalState(folder);
		first.bind(config(1));
		// A deadline at 3500 seconds, not the session's 3600, shows that the local deadline is
		// stored apart from expiresAt.
		first.storeSession(SESSION, START.plusSeconds(3500), true, true);
		first.storeResult("c1", new StationApi.Result(false, "Shutdown is disabled in the station agent."));
		LocalState second = new LocalState(folder);
		// The installation ID made by the first instance is read back rather than generated again.
		assertEquals(first.installation(), second.installation());
		assertEquals(SESSION, second.session());
		assertEquals(START.plusSeconds(3500), second.deadline());
		assertTrue(second.enforced());
		assertTrue(second.warned());
		assertEquals(new StationApi.Result(false, "Shutdown is disabled in the station agent."), second.result("c1"));
		// An ID that was never stored gives null rather than a default result.
		assertNull(second.result("c2"));
		// A null session removes every session key, and enforced then reads false because
		// Boolean.parseBoolean(null) is false.
		second.storeSession(null, null, false, false);
		assertNull(new LocalState(folder).session());
		assertFalse(new LocalState(folder).enforced());
	}

	@Test
	void bindingToAnotherStationDropsItsState(@TempDir Path folder) throws Exception {
		LocalState state = new LocalState(folder);
		state.bind(config(1));
		state.storeSession(SESSION, START.plusSeconds(3600), false, false);
		state.storeResult("c1", new StationApi.Result(true, "Station screen released."));
		// Binding again to the same server and computer keeps what is stored.
		state.bind(config(1));
		assertNotNull(state.session());
		// Computer 2 differs, so bind removes every session and result key.
		state.bind(config(2));
		assertNull(state.session());
		assertNull(state.deadline());
		assertNull(state.result("c1"));
	}

	@Test
	void aStoredSessionPastItsDeadlineIsEnforcedOnTheFirstTick(@TempDir Path folder) throws Exception {
		LocalState state = new LocalState(folder);
		Instant now = Instant.now();
		// The deadline is a second in the past, and the folder is never bound, so the engine
		// starts straight from this state.
		state.storeSession(new StationApi.Session(7, now.minusSeconds(60), now.minusSeconds(1), "lock"),
				now.minusSeconds(1), false, false);
		try (AgentEngine engine = new AgentEngine(state, new DesktopAgent())) {
			// Polls for up to five seconds, in 100 tries of 50 ms each.
			for (int tries = 0; tries < 100 && !state.enforced(); tries++) {
				Thread.sleep(50);
			}
			// The tick stores under the engine's monitor, so this waits until that write has ended.
			synchronized (engine) {
				assertTrue(state.enforced());
			}
		}
	}
}
