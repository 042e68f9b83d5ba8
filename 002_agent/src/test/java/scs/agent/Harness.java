/*
 * Test helper: starts the stub café server in-process on a free port with the given stations and
 * opens the DesktopAgent on a fresh LocalState as main does, then reaches private members by
 * reflection. behindLicence leaves the engine as a successful connect does; the stub always
 * refuses the licence itself.
 */
package scs.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import scs.stub.StubServer;

final class Harness implements AutoCloseable {
	static final String TOKEN = "Token".repeat(12) + "0000";
	static final String API_KEY = "SAPI-" + "0a".repeat(32);
	static final String LICENSE = "LIC-" + "0b".repeat(24);

	final StubServer server;
	final LocalState state;
	final DesktopAgent desktop;
	final AgentEngine engine;

	/** stations: the entries of the stub's data file, each made by station(). */
	Harness(String... stations) throws Exception {
		Path folder = Files.createTempDirectory("agent-test");
		Path data = folder.resolve("stations.json");
		Files.writeString(data, "{\"stations\": [" + String.join(",", stations) + "]}");
		server = StubServer.start(0, data);
		state = new LocalState(folder);
		desktop = onEdt(() -> {
			DesktopAgent agent = new DesktopAgent();
			call(agent, "show", state);
			return agent;
		});
		engine = get(desktop, "agent");
	}

	/** A station with the harness credentials; rest adds its session and commands as JSON members. */
	static String station(long computerId, String rest) {
		return "{\"computerId\": " + computerId + ", \"token\": \"" + TOKEN
				+ "\", \"softwareId\": \"cafe-agent\", \"apiKey\": \"" + API_KEY + "\"" + rest + "}";
	}

	AgentConfig config(long computerId, String token) {
		return AgentConfig.read("http://127.0.0.1:" + server.port(), Long.toString(computerId), token, "cafe-agent",
				API_KEY, LICENSE, false);
	}

	/** Sets the fields as a successful connect leaves them, and returns the API it holds. */
	StationApi behindLicence(long computerId) throws Exception {
		StationApi api = new StationApi(config(computerId, TOKEN));
		set(engine, "hasConnected", true);
		set(engine, "shutdownAllowed", false);
		set(engine, "activeApi", api);
		return api;
	}

	/** The status rail's message. */
	String status() throws Exception {
		return onEdt(() -> ((JLabel) get(desktop, "status")).getToolTipText());
	}

	/** Waits up to ten seconds for the check, run on the event thread, to hold. */
	static void await(Callable<Boolean> check) throws Exception {
		for (int tries = 0; tries < 200; tries++) {
			if (onEdt(check)) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue(onEdt(check), "condition not reached");
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return task.call();
		}
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = task.call();
			} catch (Exception exception) {
				failure[0] = exception;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	@SuppressWarnings("unchecked")
	static <T> T call(Object target, String name, Object... arguments) throws Exception {
		Method method = Arrays.stream(target.getClass().getDeclaredMethods())
				.filter(candidate -> candidate.getName().equals(name)).findFirst().orElseThrow();
		method.setAccessible(true);
		try {
			return (T) method.invoke(target, arguments);
		} catch (InvocationTargetException exception) {
			throw exception.getCause() instanceof Exception cause ? cause : exception;
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Override
	public void close() throws Exception {
		engine.close();
		server.stop();
		desktop.gate(false);
		onEdt(() -> {
			Arrays.stream(Window.getWindows()).forEach(Window::dispose);
			return null;
		});
	}
}
