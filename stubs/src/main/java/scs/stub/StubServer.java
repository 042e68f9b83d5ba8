/*
 * Stand-in for the café server, which can't be had here. It serves the paths that the agent's
 * StationApi calls, in the same wire format, for the stations in a JSON data file (see
 * stubs/stations.json). Each request is checked against the station's credentials. The licence is
 * always refused: this is the licence check, and it stays in force.
 *
 * Run: StubServer [port, default 8000] [data file, default stubs/stations.json]; it listens on
 * 127.0.0.1 only.
 */
package scs.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {
	private static final ObjectMapper JSON = new ObjectMapper();

	/** A station from the data file; commands holds those not yet acknowledged. */
	private record Station(JsonNode entry, Map<String, Object> session, List<Map<String, Object>> commands) {
	}

	/** An answer to send: its HTTP status and JSON body. */
	private record Answer(int status, Object body) {
	}

	private interface Handler {
		Answer handle(Station station, JsonNode body);
	}

	private final Instant started = Instant.now();
	private final Map<String, Station> stations = new LinkedHashMap<>();
	private final HttpServer http;

	private StubServer(int port, Path data) throws IOException {
		for (JsonNode entry : JSON.readTree(data.toFile()).path("stations")) {
			JsonNode session = entry.path("session");
			Map<String, Object> current = null;
			if (session.isObject()) {
				current = new LinkedHashMap<>();
				current.put("id", session.path("id").asLong());
				current.put("startedAt", started.toString());
				current.put("expiresAt", started.plusSeconds(session.path("lengthSeconds").asLong()).toString());
				current.put("expiryAction", session.path("expiryAction").asText("lock"));
			}
			List<Map<String, Object>> commands = new ArrayList<>();
			for (JsonNode command : entry.path("commands")) {
				Map<String, Object> pending = new LinkedHashMap<>();
				pending.put("id", command.path("id").asText());
				pending.put("sessionId", command.path("sessionId").isNumber() ? command.get("sessionId").asLong() : null);
				pending.put("type", command.path("type").asText());
				commands.add(pending);
			}
			stations.put(entry.path("computerId").asText(), new Station(entry, current, commands));
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		route("/agent/heartbeat", (station, body) -> {
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("serverTime", Instant.now().toString());
			answer.put("session", station.session());
			return new Answer(200, answer);
		});
		route("/agent/license", (station, body) -> new Answer(403,
				Map.of("message", "The software license is not valid for this station.")));
		route("/agent/commands", (station, body) -> new Answer(200, station.commands()));
		route("/agent/acknowledge", (station, body) -> {
			String id = body.path("id").asText();
			if (!station.commands().removeIf(command -> command.get("id").equals(id))) {
				return new Answer(404, Map.of("message", "No pending command " + id + "."));
			}
			System.out.println("Station " + station.entry().path("computerId").asText() + " acknowledged " + id
					+ ": completed=" + body.path("completed").asBoolean() + ", " + body.path("message").asText());
			return new Answer(200, Map.of());
		});
		route("/agent/extension", (station, body) -> {
			if (station.session() == null || !body.path("sessionId").isNumber()
					|| body.get("sessionId").asLong() != (long) station.session().get("id")) {
				return new Answer(409, Map.of("message", "That session is not running on this station."));
			}
			System.out.println("Station " + station.entry().path("computerId").asText()
					+ " asks to extend session " + body.get("sessionId").asLong());
			return new Answer(200, Map.of());
		});
	}

	public static StubServer start(int port, Path data) throws IOException {
		StubServer server = new StubServer(port, data);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000,
				Path.of(args.length > 1 ? args[1] : "stubs/stations.json"));
		System.out.println("Stub café server on http://127.0.0.1:" + server.port() + "/");
	}

	/**
	 * Checks the station's credentials, then answers with the handler; every answer is JSON.
	 */
	private void route(String path, Handler handler) {
		http.createContext(path, exchange -> {
			try (exchange) {
				Answer answer;
				try (InputStream input = exchange.getRequestBody()) {
					byte[] bytes = input.readAllBytes();
					Station station = stations.get(header(exchange, "X-Computer-Id"));
					if (station == null || !header(exchange, "X-Station-Token").equals(station.entry().path("token").asText())
							|| !header(exchange, "X-Software-Id").equals(station.entry().path("softwareId").asText())
							|| !header(exchange, "X-Api-Key").equals(station.entry().path("apiKey").asText())) {
						answer = new Answer(401, Map.of("message", "The server does not know this station or its credentials."));
					} else {
						answer = handler.handle(station, bytes.length == 0 ? JSON.missingNode() : JSON.readTree(bytes));
					}
				}
				byte[] body = JSON.writeValueAsBytes(answer.body());
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(answer.status(), body.length);
				exchange.getResponseBody().write(body);
			}
		});
	}

	private static String header(HttpExchange exchange, String name) {
		String value = exchange.getRequestHeaders().getFirst(name);
		return value == null ? "" : value;
	}
}
