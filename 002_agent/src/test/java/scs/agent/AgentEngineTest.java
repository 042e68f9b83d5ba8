/*
 * Drives AgentEngine against the in-process stub server, mostly by calling its private methods
 * through Harness reflection rather than waiting for its own schedule. The stub refuses every
 * licence, so the tests that need a connected engine first call behindLicence. They then feed
 * heartbeats, ticks and commands in by hand. The outcome is read from the desktop's gates map, its
 * labels, the status tooltip and the LocalState on disk.
 */
package scs.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class AgentEngineTest {
	/**
	 * A session member for Harness.station; the stub sets expiresAt that many seconds after its
	 * own start time, so this session runs about an hour from when the harness opens.
	 */
	private static final String HOUR_SESSION = ", \"session\": {\"id\": 7, \"lengthSeconds\": 3600}";

	/**
	 * The desktop's private gates map; these tests treat an empty map as the screens being open
	 * and a non-empty one as locked.
	 */
	private static Map<?, JFrame> gates(Harness harness) throws Exception {
		return Harness.get(harness.desktop, "gates");
	}

	@Test
	void connectStopsAtTheLicenceCheck() throws Exception {
		try (Harness harness = new Harness(Harness.station(1, ""))) {
			// The state is bound to computer 2 with a stored session, so a connect to computer 1
			// would drop that session if it reached bind.
			harness.state.bind(harness.config(2, Harness.TOKEN));
			Instant now = Instant.now();
			harness.state.storeSession(new StationApi.Session(3, now, now.plusSeconds(60), "lock"), now, false, false);
			CountDownLatch retry = new CountDownLatch(1);
			// The stub answers the licence call with 403, so connect is expected to give up and
			// run the retry callback within ten seconds.
			harness.engine.connect(harness.config(1, Harness.TOKEN), retry::countDown);
			assertTrue(retry.await(10, TimeUnit.SECONDS));
			Harness.await(() -> "The software license is not valid for this station.".equals(harness.status()));
			// A session still present shows that connect stopped at the licence and never reached
			// bind, which would have dropped station 2's session.
			assertNotNull(harness.state.session(), "bind() drops the other station's session");
			CountDownLatch refused = new CountDownLatch(1);
			// A 64-character token that matches no station fails the stub's credential check with
			// 401, before any licence answer, and that message is expected in the status.
			harness.engine.connect(harness.config(1, "x".repeat(64)), refused::countDown);
			assertTrue(refused.await(10, TimeUnit.SECONDS));
			Harness.await(() -> "The server does not know this station or its credentials.".equals(harness.status()));
		}
	}

	@Test
	void heartbeatsReleaseCountDownAndLockTheScreens() throws Exception {
		// Three stations: one with an hour's session, one with none, and one with a six-second
		// session for the expiry path.
		try (Harness harness = new Harness(Harness.station(1, HOUR_SESSION), Harness.station(2, ""),
				Harness.station(3, ", \"session\": {\"id\": 8, \"lengthSeconds\": 6}"))) {
			// behindLicence sets the engine's fields as a successful connect would, since the stub
			// never grants the licence.
			StationApi api = harness.behindLicence(1);
			Harness.call(harness.engine, "updateSession", api.heartbeat());
			Harness.call(harness.engine, "tick");
			// The timer should read just under or exactly one hour, for example 00:59:58 if two
			// seconds have passed since the stub started.
			Harness.await(() -> ((JLabel) Harness.get(harness.desktop, "timing")).getText().matches("00:59:\\d\\d|01:00:00"));
			assertTrue(gates(harness).isEmpty());
			// A heartbeat from station 2, which has no session, is expected to lock the screens.
			Harness.call(harness.engine, "updateSession", new StationApi(harness.config(2, Harness.TOKEN)).heartbeat());
			Harness.await(() -> !gates(harness).isEmpty());
			StationApi.Heartbeat shortSession = new StationApi(harness.config(3, Harness.TOKEN)).heartbeat();
			Harness.call(harness.engine, "updateSession", shortSession);
			// A heartbeat with a running session is expected to release them again.
			Harness.await(() -> gates(harness).isEmpty());
			// Sleeps until the six-second session's expiresAt. Math.max keeps the wait at zero if
			// that time has already passed, because Thread.sleep rejects a negative value.
			Thread.sleep(Math.max(0, Duration.between(Instant.now(), shortSession.session().expiresAt()).toMillis()));
			Harness.call(harness.engine, "tick");
			// After the tick past expiry, at least one gate is expected to carry the "Your session
			// has ended" title, read from its root pane's expiry-title property.
			Harness.await(() -> gates(harness).values().stream().anyMatch(gate -> "Your session has ended"
					.equals(((JLabel) gate.getRootPane().getClientProperty("expiry-title")).getText())));
			// The enforced flag must also be written to LocalState, not only shown on screen.
			assertTrue(harness.state.enforced());
		}
	}

	@Test
	void commandsAreAppliedAcknowledgedAndRemembered() throws Exception {
		// Six pending commands, one for each outcome expected in the list below, in the same
		// order.
		try (Harness harness = new Harness(Harness.station(1, HOUR_SESSION + """
				, "commands": [{"id": "u", "type": "unlock"}, {"id": "l", "type": "lock"}, {"id": "s", "type": "shutdown"},
				{"id": "st", "sessionId": 7, "type": "session_start"}, {"id": "x", "type": "reboot"},
				{"id": "old", "sessionId": 7, "type": "lock"}]"""))) {
			StationApi api = harness.behindLicence(1);
			Harness.call(harness.engine, "updateSession", api.heartbeat());
			Map<String, StationApi.Result> results = new LinkedHashMap<>();
			// Each command is applied through the private apply, acknowledged to the stub and kept
			// by ID in arrival order.
			for (StationApi.Command command : api.commands()) {
				StationApi.Result result = Harness.call(harness.engine, "apply", command);
				api.acknowledge(command, result);
				results.put(command.id(), result);
			}
			// Expected outcomes: unlock and lock act on the screen, and shutdown is refused
			// because behindLicence left shutdownAllowed false. session_start for session 7 is met
			// by the heartbeat's session, reboot is unsupported, and the lock tied to session 7
			// counts as superseded.
			assertEquals(List.of(
					new StationApi.Result(true, "Station screen released."),
					new StationApi.Result(true, "Station screen displayed."),
					new StationApi.Result(false, "Shutdown is disabled in the station agent."),
					new StationApi.Result(true, "Session synchronized from heartbeat."),
					new StationApi.Result(false, "Unsupported station command."),
					new StationApi.Result(true, "Superseded by the current session.")), List.copyOf(results.values()));
			// Every acknowledgement removed its command on the stub, so nothing is left pending.
			assertEquals(List.of(), api.commands());
			// With shutdown now allowed, re-applying command "s" is still expected to give the
			// earlier refusal. So an ID that was already answered returns its stored result
			// instead of acting again.
			Harness.set(harness.engine, "shutdownAllowed", true);
			assertEquals(results.get("s"),
					Harness.call(harness.engine, "apply", new StationApi.Command("s", null, "shutdown")));
		}
	}

	@Test
	void warningIsDueInTheLastFifteenPercent() {
		Instant start = Instant.parse("2026-12-16T10:00:00Z");
		StationApi.Session hour = new StationApi.Session(7, start, start.plusSeconds(3600), "lock");
		// For an hour's session 15% is 540 seconds, which is nine minutes. Nine minutes left,
		// given in nanoseconds, is due, and one nanosecond more is not.
		assertTrue(AgentEngine.warningDue(hour, Duration.ofMinutes(9).toNanos()));
		assertFalse(AgentEngine.warningDue(hour, Duration.ofMinutes(9).toNanos() + 1));
		// Without a start time no warning is expected, even with one nanosecond left.
		assertFalse(AgentEngine.warningDue(new StationApi.Session(7, null, start.plusSeconds(3600), "lock"), 1));
	}

	@Test
	void warningOpensOnceAndResubscribeReachesTheServer() throws Exception {
		try (Harness harness = new Harness(Harness.station(1, HOUR_SESSION))) {
			harness.state.bind(harness.config(1, Harness.TOKEN));
			Instant now = Instant.now();
			// Ten minutes used and one left make an 11-minute session whose last 15% is 99
			// seconds, so 60 seconds left puts the warning due at once.
			harness.state.storeSession(new StationApi.Session(7, now.minusSeconds(600), now.plusSeconds(60), "lock"),
					now.plusSeconds(60), false, false);
			harness.behindLicence(1);
			// restore loads the stored session, and the two ticks check that a second tick does
			// not open a second warning.
			Harness.call(harness.engine, "restore");
			Harness.call(harness.engine, "tick");
			Harness.call(harness.engine, "tick");
			JDialog dialog = Harness.onEdt(() -> Harness.get(harness.desktop, "warningDialog"));
			assertNotNull(dialog);
			// Counts the showing dialogs with the warning title across all windows, so a duplicate
			// would show up as 2.
			assertEquals(1, Harness.onEdt(() -> Arrays.stream(Window.getWindows())
					.filter(window -> window.isShowing() && window instanceof JDialog warning
							&& warning.getTitle().equals("Session time warning")).count()));
			assertTrue(harness.state.warned());
			Harness.onEdt(() -> {
				// Resubscribe asks the stub to extend session 7, which it accepts because that is
				// the station's running session.
				DesktopAgentTest.find(dialog.getContentPane(), AbstractButton.class, "Resubscribe").doClick();
				return null;
			});
			Harness.await(() -> DesktopAgentTest.find(dialog.getContentPane(), JLabel.class, "<html><body style='width:280px'>"
					+ "Request sent. Ask the café administrator to confirm your payment.</body></html>") != null);
			StationApi.Result[] changed = new StationApi.Result[1];
			// Session 8 is not the stored session 7, so a refusal is expected. The check right
			// after the call expects the callback to have run before requestExtension returned.
			harness.engine.requestExtension(8, result -> changed[0] = result);
			assertEquals(new StationApi.Result(false, "The session is no longer connected. Ask the café administrator."),
					changed[0]);
		}
	}

	@Test
	void pollEndsOnALicenceThatExpiresBetweenReads() throws Exception {
		try (Harness harness = new Harness(Harness.station(1, HOUR_SESSION))) {
			StationApi api = harness.behindLicence(1);
			CountDownLatch retry = new CountDownLatch(1);
			Instant now = Instant.now();
			// The licence runs out one second from now, so the private poll is expected to see it
			// expired on a later read and end, calling retry within 15 seconds.
			Harness.call(harness.engine, "poll", api, new StationApi.License(now, now.plusSeconds(1)), now,
					(Runnable) retry::countDown);
			assertTrue(retry.await(15, TimeUnit.SECONDS));
			Harness.await(() -> "The software license has expired.".equals(harness.status()));
		}
	}
}
