/*
 * Enforces the station's session lease. A network thread connects, checks the license, then polls
 * heartbeat and commands every five seconds. A separate clock thread ticks once a second against a
 * System.nanoTime deadline. Both threads share the session, deadline and flag fields under the
 * engine's monitor, and each session change is persisted through LocalState so the constructor can
 * restore it. The screen gate is only driven by expiry after a first successful connect.
 */
package scs.agent;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Owns network polling and the independent monotonic timer that enforces the current server lease. */
final class AgentEngine implements AutoCloseable {
    /** Observable state and native actions requested by the otherwise thread-agnostic engine. */
    interface Display {
        void status(String status);

        default void connected() {
        }

        /**
         * Receives whole seconds remaining, rounded up, or -1 when no session is known.
         */
        void timing(long seconds);

        void gate(boolean locked);

        void warning(long sessionId);

        default void clearWarning() {
        }

        StationApi.Result shutdown();
    }
    private final LocalState store;
    private final Display display;
    /**
     * Network calls and the one-second clock run on separate single threads, so a blocked request
     * never stalls the countdown.
     */
    private final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private StationApi.Session session;
    private Instant localDeadline;
    /**
     * Deadline on the System.nanoTime scale: remaining time is deadlineNanos minus nanoTime, and
     * zero or less means expired.
     */
    private long deadlineNanos;
    /**
     * Set once the deadline has passed and the gate was applied; while set, heartbeats no longer
     * move the deadline.
     */
    private boolean enforced;
    private boolean warned;
    private boolean manualUnlock;
    private boolean shutdownAllowed;
    private boolean connecting;
    private boolean hasConnected;
    private StationApi activeApi;

    /**
     * Creates the engine after restoring the persisted last-known server lease.
     *
     * @param store durable local binding and session state
     * @param display user-interface callbacks
     */
    AgentEngine(LocalState store, Display display) {
        this.store = store;
        this.display = display;
        // Restore runs before the clock is scheduled, so the first tick already sees the persisted
        // deadline.
        restore();
        clock.scheduleAtFixedRate(this::tick, 0, 1, TimeUnit.SECONDS);
    }

    private synchronized void restore() {
        session = store.session();
        localDeadline = store.deadline();
        // The stored deadline is wall-clock time, so it is converted against the current wall
        // time; a past deadline yields a nanoTime already behind, and the next tick expires it.
        deadlineNanos = localDeadline == null ? 0 : deadlineAfter(Instant.now(), localDeadline);
        enforced = store.enforced();
        warned = store.warned();
        if (enforced && hasConnected) display.gate(true);
    }

    /**
     * Authenticates and binds this installation to a server after checking its license, then
     * begins polling.
     */
    synchronized void connect(AgentConfig configuration, Runnable retry) {
        // After a successful connect the flag stays set, so further calls are ignored until
        // disconnect resets it.
        if (connecting) return;
        connecting = true;
        network.execute(() -> {
            try {
                StationApi api = new StationApi(configuration);
                // Heartbeat and license are both fetched before anything is bound, so a rejected
                // server or expired license leaves the store untouched.
                StationApi.Heartbeat beat = api.heartbeat();
                Instant checkedAt = Instant.now();
                StationApi.License license = api.license(store.installation(), true);
                checkLicense(license);
                synchronized (this) {
                    store.bind(configuration);
                    hasConnected = true;
                    restore();
                    shutdownAllowed = configuration.allowShutdown();
                    updateSession(beat);
                    activeApi = api;
                }
                display.status("Connected");
                display.connected();
                poll(api, license, checkedAt, retry);
            } catch (IOException | RuntimeException error) {
                disconnect(error, retry);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** Sends one extension request for the locally observed active session. */
    synchronized void requestExtension(long sessionId, Consumer<StationApi.Result> completion) {
        // Refuses without a network call when not connected, when the ID is not the current
        // session, or when the deadline has passed.
        if (activeApi == null || session == null || session.id() != sessionId || deadlineNanos - System.nanoTime() <= 0) {
            completion.accept(new StationApi.Result(false, "The session is no longer connected. Ask the caf\u00e9 administrator."));
            return;
        }
        StationApi api = activeApi;
        network.execute(() -> {
            try {
                api.requestExtension(sessionId);
                completion.accept(new StationApi.Result(true, "Request sent. Ask the caf\u00e9 administrator to confirm your payment."));
            } catch (IOException | RuntimeException error) {
                completion.accept(new StationApi.Result(false, "Could not send the request. Try again or ask the caf\u00e9 administrator."));
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Repeats license checks, heartbeat state, and commands every five seconds until credentials
     * or the license are rejected, or the executor is shut down.
     */
    private void poll(StationApi api, StationApi.License license, Instant licenseCheckedAt, Runnable retry) {
        if (network.isShutdown()) return;
        network.schedule(() -> {
            StationApi.License current = license;
            Instant checkedAt = licenseCheckedAt;
            try {
                // The license is re-fetched at most once per minute; between fetches its expiry is
                // enforced locally.
                if (Duration.between(checkedAt, Instant.now()).toSeconds() >= 60) {
                    current = api.license(store.installation(), false);
                    checkLicense(current);
                    checkedAt = Instant.now();
                } else if (license.expiresAt() != null && Duration.between(checkedAt, Instant.now()).compareTo(Duration.between(license.serverTime(), license.expiresAt())) >= 0)
                    throw new StationApi.Failure(403, "The software license has expired.");
                updateSession(api.heartbeat());
                // apply replays a stored result for a command ID already handled, so redelivered
                // commands are acknowledged consistently.
                for (StationApi.Command command : api.commands()) api.acknowledge(command, apply(command));
                display.status("Connected");
            } catch (StationApi.Failure error) {
                // Rejected credentials or license end polling and go to disconnect; other server
                // errors only update the status, and polling continues.
                if (error.status() == 401 || error.status() == 403) {
                    disconnect(error, retry);
                    return;
                }
                display.status(error.getMessage());
            } catch (IOException | RuntimeException error) {
                display.status("Connection interrupted. Retrying; the session timer is still running.");
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            }
            // Rescheduling only after this round finishes keeps rounds from overlapping, and
            // carries the latest license forward.
            poll(api, current, checkedAt, retry);
        }, 5, TimeUnit.SECONDS);
    }

    /** Rejects an already-expired server license before the agent opens a station session. */
    private static void checkLicense(StationApi.License license) throws StationApi.Failure {
        if (license.expiresAt() != null && !license.expiresAt().isAfter(license.serverTime()))
            throw new StationApi.Failure(403, "The software license has expired.");
    }

    private synchronized void disconnect(Exception error, Runnable retry) {
        connecting = false;
        activeApi = null;
        // Without a known session there is nothing to enforce, so the screen is released.
        if (session == null) display.gate(false);
        display.status(error instanceof StationApi.Failure ? error.getMessage() : "Could not connect. Check the server URL and connection.");
        retry.run();
    }

    /** Applies heartbeat state; a changed or missing backend session clears the local enforcement state. */
    private synchronized void updateSession(StationApi.Heartbeat beat) throws IOException {
        StationApi.Session incoming = beat.session();
        // With no backend session, any known session is expired and cleared, then the screen locks
        // unless an unlock command released it.
        if (incoming == null) {
            if (session != null) {
                expire();
                store.storeSession(null, null, false, false);
                display.clearWarning();
            }
            session = null;
            display.gate(!manualUnlock);
            return;
        }
        if (incoming.equals(session)) {
            // The deadline is re-derived from the server clock on each heartbeat; once enforced,
            // it is frozen so an expired session cannot reopen.
            if (!enforced) deadlineNanos = deadlineAfter(beat.serverTime(), incoming.expiresAt());
            return;
        }
        // The lease is the local wall time plus the server-reported time left, e.g. server 10:00
        // and expiry 11:00 give now plus one hour, whatever the client clock offset.
        Instant lease = Instant.now().plus(Duration.between(beat.serverTime(), incoming.expiresAt()));
        // Persist the replacement before the in-memory enforcement state is updated.
        store.storeSession(incoming, lease, false, false);
        display.clearWarning();
        session = incoming;
        localDeadline = lease;
        deadlineNanos = deadlineAfter(beat.serverTime(), incoming.expiresAt());
        manualUnlock = false;
        warned = false;
        enforced = false;
        // A new session already past its deadline is enforced at once instead of being released.
        if (deadlineNanos - System.nanoTime() > 0) display.gate(false); else expire();
    }

    private synchronized StationApi.Result apply(StationApi.Command command) throws IOException {
        // Results are stored by command ID, so a redelivered command returns its first result
        // without running again.
        StationApi.Result remembered = store.result(command.id());
        if (remembered != null) return remembered;
        boolean deadlinePassed = deadlineNanos - System.nanoTime() <= 0;
        // While the current session still has time, a command tied to a session is skipped if it
        // names another session or is a lock or shutdown; e.g. a lock for session 7 arriving while
        // session 7 is running is acknowledged as superseded.
        boolean obsolete = command.sessionId() != null && session != null && !deadlinePassed &&
                (command.sessionId().longValue() != session.id() || command.type().equals("lock") || command.type().equals("shutdown"));
        StationApi.Result result;
        if (obsolete) result = new StationApi.Result(true, "Superseded by the current session.");
        else switch (command.type()) {
            case "session_start", "session_update" -> result = new StationApi.Result(true, "Session synchronized from heartbeat.");
            case "unlock" -> { manualUnlock = true; display.gate(false); result = new StationApi.Result(true, "Station screen released."); }
            case "lock" -> { manualUnlock = false; display.gate(true); result = new StationApi.Result(true, "Station screen displayed."); }
            case "shutdown" -> result = shutdownAllowed ? display.shutdown() : new StationApi.Result(false, "Shutdown is disabled in the station agent.");
            default -> result = new StationApi.Result(false, "Unsupported station command.");
        }
        store.storeResult(command.id(), result);
        return result;
    }

    /** Runs on the monotonic clock, so client wall-clock changes cannot extend a session. */
    private synchronized void tick() {
        if (session == null) { display.timing(-1); return; }
        long remaining = deadlineNanos - System.nanoTime();
        // Rounds up to whole seconds: 1 ns left shows 1, 2.5 s shows 3, exactly 3 s shows 3; only
        // a passed deadline shows 0.
        long seconds = remaining <= 0 ? 0 : TimeUnit.NANOSECONDS.toSeconds(remaining - 1) + 1;
        display.timing(seconds);
        // The warning flag is persisted before it is shown, so a restart within the same session
        // does not warn again.
        if (hasConnected && !warned && remaining > 0 && warningDue(session, remaining)) {
            warned = true;
            try { store.storeSession(session, localDeadline, enforced, true); } catch (IOException error) { display.status("The warning preference could not be saved for this session."); }
            display.warning(session.id());
        }
        if (seconds == 0) try { expire(); } catch (IOException error) { display.status("The local session state could not be saved."); }
    }

    private void expire() throws IOException {
        // Returns early when already enforced, so repeated ticks after the deadline neither
        // re-lock nor re-persist.
        if (enforced || session == null || deadlineNanos - System.nanoTime() > 0) return;
        manualUnlock = false;
        display.clearWarning();
        if (hasConnected) display.gate(true);
        enforced = true;
        store.storeSession(session, localDeadline, true, warned);
        if (shutdownAllowed && "shutdown".equals(session.expiryAction())) display.shutdown();
    }

    private static long deadlineAfter(Instant referenceUtc, Instant deadlineUtc) {
        // Maps a server-relative deadline onto nanoTime, e.g. reference 10:00:00 and deadline
        // 10:30:00 give nanoTime now plus 1.8e12 ns.
        return System.nanoTime() + Duration.between(referenceUtc, deadlineUtc).toNanos();
    }

    /** Warns in the final 15% of a server-supplied lease; never when the start time is absent. */
    static boolean warningDue(StationApi.Session active, long remaining) {
        if (active.startedAt() == null || remaining <= 0) return false;
        // The full length comes from the server start and expiry, e.g. a 60-minute session warns
        // at 9 minutes or less remaining.
        Duration duration = Duration.between(active.startedAt(), active.expiresAt());
        if (duration.isNegative() || duration.isZero()) return false;
        return remaining <= duration.toNanos() * 0.15;
    }

    @Override
    public void close() {
        // shutdownNow interrupts running tasks; the interrupt handlers in connect and poll then
        // return without rescheduling.
        clock.shutdownNow();
        network.shutdownNow();
    }
}
