/*
 * The station's HTTP client for the café server. Every request goes to a path under the config's
 * base URL and carries the station's credentials in the headers X-Computer-Id, X-Station-Token,
 * X-Software-Id and X-Api-Key. Bodies are JSON, times ISO-8601 instants:
 *   GET  agent/heartbeat   -> {"serverTime", "session": {"id", "startedAt", "expiresAt", "expiryAction"} or null}
 *   POST agent/license     {"licenseKey", "installation", "activate"} -> {"serverTime", "expiresAt"}
 *   GET  agent/commands    -> [{"id", "sessionId", "type"}]
 *   POST agent/acknowledge {"id", "completed", "message"}
 *   POST agent/extension   {"sessionId"}
 * Any answer other than 2xx becomes a Failure; the body's {"message"} is shown when it has one.
 */
package scs.agent;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

final class StationApi {
	record Session(long id, Instant startedAt, Instant expiresAt, String expiryAction) {
	}

	record Heartbeat(Instant serverTime, Session session) {
	}

	record License(Instant serverTime, Instant expiresAt) {
	}

	record Command(String id, Long sessionId, String type) {
	}

	record Result(boolean completed, String message) {
	}

	/**
	 * A refused request, with the HTTP status the server answered.
	 */
	static final class Failure extends IOException {
		private final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}

		int status() {
			return status;
		}
	}

	private static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule())
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private final AgentConfig config;

	StationApi(AgentConfig config) {
		this.config = config;
	}

	Heartbeat heartbeat() throws IOException, InterruptedException {
		return JSON.treeToValue(send("agent/heartbeat", null), Heartbeat.class);
	}

	License license(String installation, boolean activate) throws IOException, InterruptedException {
		return JSON.treeToValue(send("agent/license", Map.of("licenseKey", config.licenseKey(),
				"installation", installation, "activate", activate)), License.class);
	}

	List<Command> commands() throws IOException, InterruptedException {
		return List.of(JSON.treeToValue(send("agent/commands", null), Command[].class));
	}

	void acknowledge(Command command, Result result) throws IOException, InterruptedException {
		send("agent/acknowledge", Map.of("id", command.id(), "completed", result.completed(),
				"message", result.message()));
	}

	void requestExtension(long sessionId) throws IOException, InterruptedException {
		send("agent/extension", Map.of("sessionId", sessionId));
	}

	/**
	 * GETs the path when body is null, else POSTs the body as JSON; returns the answer's JSON.
	 */
	private JsonNode send(String path, Object body) throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(config.baseUrl().resolve(URI.create(path)))
				.timeout(Duration.ofSeconds(20))
				.header("Accept", "application/json")
				.header("X-Computer-Id", Long.toString(config.computerId()))
				.header("X-Station-Token", config.deviceToken())
				.header("X-Software-Id", config.software())
				.header("X-Api-Key", config.apiKey());
		if (body != null) {
			request.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(body)));
		}
		HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		JsonNode answer = readOrNull(response.body());
		int status = response.statusCode();
		if (status / 100 != 2) {
			String message = answer != null && answer.path("message").isTextual() ? answer.get("message").asText()
					: switch (status) {
					case 401 -> "The server did not accept the station credentials.";
					case 403 -> "The server refused this station.";
					case 404 -> "The server does not offer this request. Check the server URL.";
					default -> "The server answered with an error (HTTP " + status + ").";
					};
			throw new Failure(status, message);
		}
		if (answer == null) {
			throw new IOException("The server sent an unreadable answer.");
		}
		return answer;
	}

	/**
	 * An empty body reads as a missing node; one that isn't JSON, such as an error page, as null.
	 */
	private static JsonNode readOrNull(byte[] body) {
		try {
			return JSON.readTree(body);
		} catch (IOException exception) {
			return null;
		}
	}
}
