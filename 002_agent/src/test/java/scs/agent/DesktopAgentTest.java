/*
 * Checks DesktopAgent's setup window, its refusal to activate when the build has no deployment API
 * key, and its shutdown results by platform. find is a depth-first search over Swing containers
 * that the engine test also uses to reach labels and buttons by their text.
 */
package scs.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class DesktopAgentTest {
	/** The first component under root whose text is text. */
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component child : root.getComponents()) {
			// Only a JLabel's or a button's text can match; any other component gives null, which
			// text.equals rejects.
			if (type.isInstance(child) && text.equals(child instanceof JLabel label ? label.getText()
					: child instanceof AbstractButton button ? button.getText() : null)) {
				return type.cast(child);
			}
			// The child's own subtree is searched before the next sibling, so the first match in
			// pre-order wins.
			T found = child instanceof Container container ? find(container, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	void startOpensTheSetupForm() throws Exception {
		try (Harness harness = new Harness()) {
			assertTrue(Harness.onEdt(() -> {
				JFrame window = Harness.get(harness.desktop, "window");
				JPanel views = Harness.get(harness.desktop, "stationViews");
				// The setup form is expected to be the first card of stationViews, with the status
				// label still reading "Not connected".
				return window.isShowing() && views.getComponent(0).isVisible()
						&& find((Container) views.getComponent(0), AbstractButton.class, "Activate and continue") != null
						&& ((JLabel) Harness.get(harness.desktop, "status")).getText().equals("Not connected");
			}));
		}
	}

	@Test
	void activateRefusesTheBuildAsShipped() throws Exception {
		try (Harness harness = new Harness()) {
			AbstractButton activate = Harness.onEdt(() -> {
				AbstractButton button = find(((JFrame) Harness.get(harness.desktop, "window")).getContentPane(),
						AbstractButton.class, "Activate and continue");
				button.doClick();
				return button;
			});
			// The status is read straight after the click, so the click's handler is expected to
			// have set the refusal synchronously.
			assertEquals("The deployment API key must be configured before building the agent.", harness.status());
			// The button is expected to be enabled again after the refusal.
			assertTrue(Harness.onEdt(activate::isEnabled));
		}
	}

	@Test
	void shutdownRunsWindowsShutdownOnlyOnWindows() throws Exception {
		String system = System.getProperty("os.name");
		DesktopAgent windows;
		try {
			// os.name is changed only around the constructor and restored in finally. The agent is
			// therefore expected to fix its platform when it is built, and later tests see the
			// real value.
			System.setProperty("os.name", "Windows 11");
			windows = new DesktopAgent();
		} finally {
			System.setProperty("os.name", system);
		}
		assertEquals(new StationApi.Result(true, "Windows shutdown accepted."), windows.shutdown());
		// A second call reports the shutdown as already scheduled instead of accepting it again.
		assertEquals(new StationApi.Result(true, "Windows shutdown already scheduled."), windows.shutdown());
		assertEquals(new StationApi.Result(false, "Windows shutdown is unavailable."), new DesktopAgent().shutdown());
	}
}
