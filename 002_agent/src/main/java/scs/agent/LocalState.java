/*
 * The agent's saved state, kept as a properties file in the folder main gives it, so a restarted
 * agent resumes the same lease, lock and warning and answers a redelivered command as before. It
 * holds the installation ID, the server and computer ID it is bound to, the last stored session
 * with its local deadline and flags, and the result given for each command. No token or key is
 * stored. Every store and bind is written to disk before it returns.
 */
package scs.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Properties;
import java.util.UUID;

final class LocalState {
	private final Path file;
	private final Properties values = new Properties();

	LocalState(Path directory) throws IOException {
		file = directory.resolve("state.properties");
		if (Files.exists(file)) {
			try (InputStream input = Files.newInputStream(file)) {
				values.load(input);
			}
		}
		if (values.getProperty("installation") == null) {
			values.setProperty("installation", UUID.randomUUID().toString());
			save();
		}
	}

	String installation() {
		return values.getProperty("installation");
	}

	/**
	 * Binds the state to the config's server and computer ID; what was stored for another station
	 * is dropped.
	 */
	void bind(AgentConfig config) throws IOException {
		String server = config.baseUrl().toString();
		String computer = Long.toString(config.computerId());
		if (!server.equals(values.getProperty("server")) || !computer.equals(values.getProperty("computer"))) {
			values.keySet().removeIf(key -> key.toString().startsWith("session.")
					|| key.toString().startsWith("result."));
			values.setProperty("server", server);
			values.setProperty("computer", computer);
		}
		save();
	}

	StationApi.Session session() {
		String id = values.getProperty("session.id");
		return id == null ? null
				: new StationApi.Session(Long.parseLong(id), instant("session.startedAt"),
						instant("session.expiresAt"), values.getProperty("session.expiryAction"));
	}

	Instant deadline() {
		return instant("session.deadline");
	}

	boolean enforced() {
		return Boolean.parseBoolean(values.getProperty("session.enforced"));
	}

	boolean warned() {
		return Boolean.parseBoolean(values.getProperty("session.warned"));
	}

	void storeSession(StationApi.Session session, Instant deadline, boolean enforced, boolean warned)
			throws IOException {
		values.keySet().removeIf(key -> key.toString().startsWith("session."));
		if (session != null) {
			values.setProperty("session.id", Long.toString(session.id()));
			put("session.startedAt", session.startedAt());
			put("session.expiresAt", session.expiresAt());
			if (session.expiryAction() != null) {
				values.setProperty("session.expiryAction", session.expiryAction());
			}
			put("session.deadline", deadline);
			values.setProperty("session.enforced", Boolean.toString(enforced));
			values.setProperty("session.warned", Boolean.toString(warned));
		}
		save();
	}

	StationApi.Result result(String commandId) {
		String completed = values.getProperty("result.completed." + commandId);
		return completed == null ? null
				: new StationApi.Result(Boolean.parseBoolean(completed),
						values.getProperty("result.message." + commandId));
	}

	void storeResult(String commandId, StationApi.Result result) throws IOException {
		values.setProperty("result.completed." + commandId, Boolean.toString(result.completed()));
		values.setProperty("result.message." + commandId, result.message());
		save();
	}

	private Instant instant(String key) {
		String value = values.getProperty(key);
		return value == null ? null : Instant.parse(value);
	}

	private void put(String key, Instant value) {
		if (value != null) {
			values.setProperty(key, value.toString());
		}
	}

	private void save() throws IOException {
		try (OutputStream output = Files.newOutputStream(file)) {
			values.store(output, "Station agent state");
		}
	}
}
