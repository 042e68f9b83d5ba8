/*
 * Runs a station's session lifecycle: it connects to the server, polls every five seconds for
 * heartbeats and commands, and counts the session down locally so the screen still locks when the
 * network drops. Two single-thread executors split the work: network runs connect, poll and
 * extension requests, while clock calls tick once a second. Shared state is guarded by the
 * engine's monitor and mirrored to LocalState, so restore can resume the same deadline, warning
 * and lock. A 401 or 403 ends the connection and calls onNewConfig.
 */
package scs.agent;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import scs.agent.StationApi.Heartbeat;
import scs.agent.StationApi.License;
import scs.agent.StationApi.Session;

final class AgentEngine implements AutoCloseable {
	interface Display {
		void status(String text);

		default void connected() {
		}

		void timing(long remainingSeconds);

		void gate(boolean locked);

		void warning(long sessionId);

		default void clearWarning() {
		}

		StationApi.Result shutdown();
	}

	private final LocalState store;
	private final Display display;
	private final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Ticks independently of network delays, so the countdown keeps running while a request hangs.
	 */
	private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
	private Session session;
	private Instant localDeadline;
	/**
	 * Deadline on the System.nanoTime scale and used for all remaining-time math; localDeadline is
	 * the wall-clock copy that gets persisted.
	 */
	private long deadlineNanos;
	private boolean enforced;
	private boolean warned;
	/**
	 * Set by an unlock command; keeps the screen open while no session exists.
	 */
	private boolean manualUnlock;
	private boolean shutdownAllowed;
	/**
	 * Blocks overlapping connect attempts; only disconnect clears it.
	 */
	private boolean connecting;
	private boolean hasConnected;
	/**
	 * Non-null only after a successful connect; requestExtension sends through it.
	 */
	private StationApi activeApi;

	AgentEngine(LocalState store, Display display) {
		this.store = store;
		this.display = display;
		restore();
		clock.scheduleAtFixedRate(this::tick, 0, 1, TimeUnit.SECONDS);
	}

	private synchronized void restore() {
		session = store.session();
		localDeadline = store.deadline();
		// Converts the stored wall-clock deadline back to the nanoTime scale.
		deadlineNanos = localDeadline == null ? 0 : deadlineAfter(Instant.now(), localDeadline);
		enforced = store.enforced();
		warned = store.warned();
		// During construction hasConnected is still false, so a stored lock is shown only when
		// connect calls restore again.
		if (enforced && hasConnected) {
			display.gate(true);
		}
	}

	synchronized void connect(AgentConfig config, Runnable onNewConfig) {
		if (connecting) {
			return;
		}
		connecting = true;
		network.execute(() -> {
			try {
				StationApi api = new StationApi(config);
				Heartbeat heartbeat = api.heartbeat();
				// poll measures license age from this instant, taken just before the license is
				// fetched.
				Instant localStart = Instant.now();
				License license = api.license(store.installation(), true);
				checkLicense(license);
				// Binding, restoring and applying the first heartbeat happen under the monitor, so
				// tick never sees a half-applied session.
				synchronized (AgentEngine.this) {
					store.bind(config);
					hasConnected = true;
					restore();
					shutdownAllowed = config.allowShutdown();
					updateSession(heartbeat);
					activeApi = api;
				}
				display.status("Connected");
				display.connected();
				// Starts the self-rescheduling loop; connecting stays true until disconnect.
				poll(api, license, localStart, onNewConfig);
			} catch (IOException | RuntimeException exception) {
				// Any failure before the loop starts, including an expired license, ends the
				// attempt and asks for new settings.
				disconnect(exception, onNewConfig);
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			}
		});
	}

	synchronized void requestExtension(long sessionId, Consumer<StationApi.Result> completion) {
		// Refused when offline, when the session changed since the warning, or after the deadline;
		// the callback then runs on the caller's thread.
		if (activeApi == null || session == null || session.id() != sessionId
				|| deadlineNanos - System.nanoTime() <= 0) {
			completion.accept(new StationApi.Result(false,
					"The session is no longer connected. Ask the café administrator."));
			return;
		}
		StationApi api = activeApi;
		network.execute(() -> {
			try {
				api.requestExtension(sessionId);
				completion.accept(new StationApi.Result(true,
						"Request sent. Ask the café administrator to confirm your payment."));
			} catch (IOException | RuntimeException exception) {
				completion.accept(new StationApi.Result(false,
						"Could not send the request. Try again or ask the café administrator."));
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			}
		});
	}

	private void poll(StationApi api, License initialLicense, Instant initialLocalTime, Runnable onNewConfig) {
		if (network.isShutdown()) {
			return;
		}
		// Each run schedules the next one 5 s later and passes along the license and the local
		// fetch time.
		network.schedule(() -> {
			License license = initialLicense;
			Instant localTime = initialLocalTime;
			try {
				// The license is refetched at most once a minute; in between, expiry is judged
				// offline. Example: a license fetched with 30 s left expires locally after 30 s.
				if (Duration.between(localTime, Instant.now()).toSeconds() >= 60) {
					license = api.license(store.installation(), false);
					checkLicense(license);
					localTime = Instant.now();
				} else if (license.expiresAt() != null && Duration.between(localTime, Instant.now())
						.compareTo(Duration.between(license.serverTime(), license.expiresAt())) >= 0) {
					throw new StationApi.Failure(403, "The software license has expired.");
				}
				updateSession(api.heartbeat());
				// apply stores each result before it is acknowledged, so a redelivered command
				// gets the same answer.
				for (StationApi.Command command : api.commands()) {
					api.acknowledge(command, apply(command));
				}
				display.status("Connected");
			} catch (StationApi.Failure exception) {
				// Authentication or license rejection stops the loop; other server errors only
				// show their message.
				if (exception.status() == 401 || exception.status() == 403) {
					disconnect(exception, onNewConfig);
					return;
				}
				display.status(exception.getMessage());
			} catch (IOException | RuntimeException exception) {
				display.status("Connection interrupted. Retrying; the session timer is still running.");
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
				return;
			}
			// Reached after every non-fatal outcome, so polling continues until a 401/403, an
			// interruption or shutdown.
			poll(api, license, localTime, onNewConfig);
		}, 5, TimeUnit.SECONDS);
	}

	private static void checkLicense(License license) throws StationApi.Failure {
		// A null expiresAt is never treated as expired here.
		if (license.expiresAt() != null && !license.expiresAt().isAfter(license.serverTime())) {
			throw new StationApi.Failure(403, "The software license has expired.");
		}
	}

	/**
	 * Releases the screen only when no session is running; an active session keeps counting
	 * locally.
	 */
	private synchronized void disconnect(Exception exception, Runnable onNewConfig) {
		connecting = false;
		activeApi = null;
		if (session == null) {
			display.gate(false);
		}
		String message = exception instanceof StationApi.Failure failure ? failure.getMessage()
				: "Could not connect. Check the server URL and connection.";
		display.status(message);
		onNewConfig.run();
	}

	/**
	 * No session clears state and gates the screen, the same session resyncs its deadline, and a
	 * different one starts fresh.
	 */
	private synchronized void updateSession(Heartbeat heartbeat) throws IOException {
		Session current = heartbeat.session();
		if (current == null) {
			if (session != null) {
				expire();
				store.storeSession(null, null, false, false);
				display.clearWarning();
			}
			session = null;
			display.gate(!manualUnlock);
			return;
		}
		if (current.equals(session)) {
			// Once enforced the deadline is frozen, so a late heartbeat cannot reopen an expired
			// session.
			if (!enforced) {
				deadlineNanos = deadlineAfter(heartbeat.serverTime(), current.expiresAt());
			}
			return;
		}
		// The deadline comes from the server's time remaining, so local clock skew does not
		// matter. Example: server 10:00, expiry 11:00, local 09:58 gives 10:58.
		Instant localDeadline = Instant.now().plus(
				Duration.between(heartbeat.serverTime(), current.expiresAt()));
		store.storeSession(current, localDeadline, false, false);
		display.clearWarning();
		session = current;
		this.localDeadline = localDeadline;
		deadlineNanos = deadlineAfter(heartbeat.serverTime(), current.expiresAt());
		manualUnlock = false;
		warned = false;
		enforced = false;
		// A live new session releases the screen; one already past its deadline expires at once.
		if (deadlineNanos - System.nanoTime() > 0) {
			display.gate(false);
		} else {
			expire();
		}
	}

	private synchronized StationApi.Result apply(StationApi.Command command) throws IOException {
		StationApi.Result existing = store.result(command.id());
		if (existing != null) {
			// A retry may arrive after the machine has moved to a newer session. The
			// original immutable result is still the correct acknowledgement.
			return existing;
		}
		// A session counts as current only while its nanoTime deadline is still ahead.
		boolean current = session != null && deadlineNanos - System.nanoTime() > 0;
		// While a session runs, a session-tagged lock or shutdown, or a command for another
		// session, is acknowledged without acting.
		boolean superseded = command.sessionId() != null && current
				&& (command.sessionId() != session.id() || command.type().equals("lock")
						|| command.type().equals("shutdown"));
		StationApi.Result result;
		if (superseded) {
			result = new StationApi.Result(true, "Superseded by the current session.");
		} else {
			result = switch (command.type()) {
			// The session itself comes from the heartbeat; these commands only need acknowledging.
			case "session_start", "session_update" -> new StationApi.Result(true,
					"Session synchronized from heartbeat.");
			case "unlock" -> {
				manualUnlock = true;
				display.gate(false);
				yield new StationApi.Result(true, "Station screen released.");
			}
			case "lock" -> {
				manualUnlock = false;
				display.gate(true);
				yield new StationApi.Result(true, "Station screen displayed.");
			}
			case "shutdown" -> shutdownAllowed ? display.shutdown()
					: new StationApi.Result(false, "Shutdown is disabled in the station agent.");
			default -> new StationApi.Result(false, "Unsupported station command.");
			};
		}
		store.storeResult(command.id(), result);
		return result;
	}

	/**
	 * Runs on the clock thread; -1 tells the display that no session exists.
	 */
	private synchronized void tick() {
		if (session == null) {
			display.timing(-1);
			return;
		}
		long nanosRemaining = deadlineNanos - System.nanoTime();
		// Rounds up, so 1.2 s left shows 2 and 0 appears only at the deadline.
		long remaining = nanosRemaining <= 0 ? 0
				: TimeUnit.NANOSECONDS.toSeconds(nanosRemaining - 1) + 1;
		display.timing(remaining);
		// The warning fires at most once per session, only after a connect, and is persisted so a
		// restart does not repeat it.
		if (hasConnected && !warned && nanosRemaining > 0
				&& warningDue(session, nanosRemaining)) {
			warned = true;
			try {
				store.storeSession(session, localDeadline, enforced, true);
			} catch (IOException exception) {
				display.status("The warning preference could not be saved for this session.");
			}
			display.warning(session.id());
		}
		if (remaining == 0) {
			try {
				expire();
			} catch (IOException exception) {
				display.status("The local session state could not be saved.");
			}
		}
	}

	/**
	 * Acts at most once per session, and only after its deadline has passed; both callers hold the
	 * monitor.
	 */
	private void expire() throws IOException {
		if (enforced || session == null || deadlineNanos - System.nanoTime() > 0) {
			return;
		}
		manualUnlock = false;
		display.clearWarning();
		// Before any connect the lock is recorded but not shown.
		if (hasConnected) {
			display.gate(true);
		}
		enforced = true;
		store.storeSession(session, localDeadline, true, warned);
		// Shutdown happens only when both the config and the session's expiry action ask for it.
		if (shutdownAllowed && "shutdown".equals(session.expiryAction())) {
			display.shutdown();
		}
	}

	/**
	 * Deadlines on the nanoTime scale are unaffected when the wall clock is changed.
	 */
	private static long deadlineAfter(Instant from, Instant to) {
		return System.nanoTime() + Duration.between(from, to).toNanos();
	}

	/**
	 * Due in the last 15% of the session's full length; a 60-minute session warns at 9 minutes
	 * left.
	 */
	static boolean warningDue(Session current, long nanosRemaining) {
		if (current.startedAt() == null || nanosRemaining <= 0) {
			return false;
		}
		var duration = Duration.between(current.startedAt(), current.expiresAt());
		return !duration.isNegative() && !duration.isZero() && nanosRemaining <= duration.toNanos() * 0.15;
	}

	@Override
	public void close() {
		// poll checks network.isShutdown, so the loop stops rescheduling.
		clock.shutdownNow();
		network.shutdownNow();
	}
}
