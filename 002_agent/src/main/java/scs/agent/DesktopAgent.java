/*
 * Provides the desktop window, lock screens and alerts for a station whose connection and session
 * logic run in AgentEngine, which calls back through the Display methods below. main holds a
 * per-account file lock so only one agent runs, then show builds a setup form whose button turns
 * the fields into an AgentConfig and hands it to the engine. The engine then drives the UI through
 * connected, status, timing, gate, warning, clearWarning and shutdown. Those callbacks may come
 * from any thread, so each one hands its Swing work to the event thread. Gate windows, the warning
 * dialog and remainingSeconds are touched only there.
 */
package scs.agent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/** Swing presentation over the headless station engine. */
public final class DesktopAgent implements AgentEngine.Display {
    private static final Color INK = new Color(21, 35, 57);
    private static final Color MUTED = new Color(75, 95, 125);
    private static final Color PAPER = new Color(246, 249, 255);
    private static final Color LINE = new Color(209, 222, 242);
    private static final Color GATE = new Color(12, 32, 76);
    private static final Color RAIL = new Color(19, 65, 150);
    private static final Color ACCENT = new Color(175, 214, 255);
    private static final Color SECONDARY = new Color(210, 225, 250);
    private static final Color ACTION_BLUE = new Color(17, 76, 191);
    private static final Color ALERT_RED = new Color(160, 31, 39);
    private static final Color ALERT_SURFACE = new Color(255, 237, 238);
    /**
     * Labels of size 24 or more use DISPLAY_FACE and smaller ones BODY_FACE; both are resolved
     * once, at class load, against the fonts installed on the machine.
     */
    private static final String DISPLAY_FACE = availableFont("Bahnschrift", "Segoe UI");
    private static final String BODY_FACE = availableFont("Segoe UI", Font.SANS_SERIF);
    private static final DateTimeFormatter DEVICE_CLOCK_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Kept in a static field so the lock stays reachable for the life of the process, which keeps
     * a second launch on the same account locked out.
     */
    private static FileLock instanceLock;

    private final JFrame window = new JFrame("ACMECAFE Station Agent");
    private final JLabel status = label("Not connected", 14, Font.PLAIN, SECONDARY);
    private final JLabel timing = label("—", 42, Font.BOLD, Color.WHITE);
    private final JLabel deviceClock = label("", 42, Font.BOLD, INK);
    private final JLabel station = label("Station not configured", 13, Font.PLAIN, SECONDARY);
    private String gateTitle = "Station locked";
    /**
     * One borderless gate window per screen, keyed by that screen's bounds, so refreshGates can
     * tell which screens are new, gone or unchanged.
     */
    private final Map<Rectangle, JFrame> gates = new LinkedHashMap<>();
    /**
     * While a gate is showing, this re-scans the screens every second, so screens attached or
     * resized mid-lock are covered and titles stay current.
     */
    private final Timer gateMaintenance = new Timer(1000, event -> refreshGates());
    private final Timer deviceClockTimer = new Timer(250, event -> updateDeviceClock());
    private final CardLayout views = new CardLayout();
    private final JPanel stationViews = new JPanel(views);
    /**
     * Decides whether the shutdown checkbox is enabled and whether shutdown() will even try the
     * system command.
     */
    private final boolean windows = System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows");
    private boolean shutdownRequested;
    private boolean showingGate;
    /**
     * -1 means no session time is known yet; 0 means the session has ended, which selects the
     * gate's ended title.
     */
    private long remainingSeconds = -1;
    private JDialog warningDialog;
    private AgentEngine agent;

    /**
     * Runs entirely on the event thread; any exception, including failure to create the state
     * folder or lock file, ends in the error dialog and no window.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                Path home = Path.of(System.getProperty("user.home"), ".scs-cafe-agent");
                Files.createDirectories(home);
                FileChannel channel = FileChannel.open(home.resolve("agent.lock"), StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE);
                // tryLock returns null when another process holds the lock, so a second agent on
                // this account closes its channel and stops here.
                instanceLock = channel.tryLock();
                if (instanceLock == null) {
                    channel.close();
                    JOptionPane.showMessageDialog(null, "The station agent is already running on this account.");
                    return;
                }
                new DesktopAgent().show(new LocalState(home));
            } catch (Exception ignored) {
                JOptionPane.showMessageDialog(null, "The station agent could not open its local state.",
                        "ACMECAFE Station Agent", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Builds the setup and clock cards in one CardLayout; the setup card shows first, and
     * connected() later switches to the clock card.
     */
    private void show(LocalState state) {
        agent = new AgentEngine(state, this);
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(PAPER);
        root.add(buildStatusPanel(), BorderLayout.WEST);

        JPanel form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.setBackground(PAPER);
        form.setBorder(BorderFactory.createEmptyBorder(20, 22, 20, 22));
        addSectionLabel(form, "Connect this station", "Enter the details provided by your café administrator.");

        // Fields are prefilled from environment variables when set, so a deployment can supply
        // credentials without typing them.
        JTextField computer = new JTextField(environment("SCS_COMPUTER_ID", ""), 35);
        JTextField software = new JTextField("cafe-agent", 35);
        software.setEditable(false);
        JPasswordField token = new JPasswordField(environment("SCS_DEVICE_TOKEN", ""), 35);
        JPasswordField license = new JPasswordField(environment("SCS_LICENSE_KEY", ""), 35);
        form.add(fieldGroup("Station connection",
                field("Computer ID", computer),
                field("Station token", token)));
        form.add(Box.createVerticalStrut(12));
        form.add(fieldGroup("Software license",
                field("Software ID", software),
                field("License key", license)));
        form.add(Box.createVerticalStrut(10));
        JCheckBox shutdown = new JCheckBox("Allow timed Windows shutdown");
        shutdown.setOpaque(false);
        shutdown.setForeground(MUTED);
        shutdown.setEnabled(windows);
        form.add(shutdown);
        form.add(Box.createVerticalStrut(8));
        JButton connect = primaryButton("Activate and continue");
        form.add(connect);
        form.add(Box.createVerticalGlue());
        connect.addActionListener(event -> {
            try {
                // forDeployment rejects bad input with IllegalArgumentException before the button
                // is disabled, so on a validation error the message shows in the status rail and
                // the button stays usable.
                AgentConfig config = AgentConfig.forDeployment(computer.getText(), secret(token), secret(license), shutdown.isSelected());
                connect.setEnabled(false);
                station.setText("Station " + config.computerId());
                status("Activating license and connecting…");
                // The engine may run this callback on its own thread, so it is posted to the event
                // thread, where it re-enables the button, stops the clock timer and returns to the
                // setup card.
                agent.connect(config, () -> SwingUtilities.invokeLater(() -> {
                    connect.setEnabled(true);
                    deviceClockTimer.stop();
                    views.show(stationViews, "setup");
                    sizeSetupWindow();
                }));
            } catch (IllegalArgumentException error) { status(error.getMessage()); }
        });
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The engine is closed first; EXIT_ON_CLOSE then ends the JVM after the closing event is
        // handled.
        window.addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent e) { agent.close(); } });
        stationViews.add(form, "setup");
        stationViews.add(buildClockPanel(), "clock");
        root.add(stationViews, BorderLayout.CENTER);
        window.setContentPane(root);
        // Makes Enter in any field press Activate.
        window.getRootPane().setDefaultButton(connect);
        window.setResizable(false);
        sizeSetupWindow();
        window.setLocationRelativeTo(null);
        window.setVisible(true);
    }

    /**
     * Grows the packed window toward 760×560 without going past the usable screen area or
     * shrinking below its packed size. Example: packed 700×500 on a 1920×1040 area gives 760×560;
     * on a 640×480 area it gives max(700, 640) by max(500, 480), or 700×500.
     */
    private void sizeSetupWindow() {
        Rectangle available = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        window.pack();
        Dimension packed = window.getSize();
        window.setSize(Math.max(packed.width, Math.min(760, available.width)),
                Math.max(packed.height, Math.min(560, available.height)));
    }

    /**
     * Shows the clock card at 570×300, or smaller if the usable screen area is smaller, and starts
     * the quarter-second clock refresh.
     */
    @Override public void connected() {
        SwingUtilities.invokeLater(() -> {
            views.show(stationViews, "clock");
            Rectangle available = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            window.setSize(Math.min(570, available.width), Math.min(300, available.height));
            updateDeviceClock();
            deviceClockTimer.start();
        });
    }
    @Override public void status(String message) {
        SwingUtilities.invokeLater(() -> {
            // The HTML body width makes long messages wrap inside the narrow rail; the tooltip
            // carries the same text so it can be read even when clipped.
            status.setText("<html><body style='width:145px'>" + message + "</body></html>");
            status.setToolTipText(message);
        });
    }
    /**
     * Stores the value so gate() can choose its title. The label shows hours:minutes:seconds with
     * hours uncapped, e.g. 3725 → 01:02:05 and 90061 → 25:01:01. Negative values show a dash in
     * the muted colour.
     */
    @Override public void timing(long seconds) {
        SwingUtilities.invokeLater(() -> {
            remainingSeconds = seconds;
            timing.setText(seconds < 0 ? "—"
                    : String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
            timing.setForeground(seconds >= 0 ? INK : MUTED);
            // Only gateTitle is updated here; gates already on screen pick up the new title on the
            // next one-second refreshGates tick.
            if (seconds > 0) gateTitle = "Station locked";
            if (seconds == 0) gateTitle = "Your session has ended";
        });
    }
    /**
     * Locking while already locked does nothing, so repeated lock calls never stack windows.
     * Unlocking stops the refresh timer before disposing and forgetting every gate.
     */
    @Override public void gate(boolean locked) {
        SwingUtilities.invokeLater(() -> {
            if (locked) {
                if (showingGate) return;
                // Re-derived from the last timing value in case no 0 or positive timing arrived
                // since the previous gate.
                gateTitle = remainingSeconds == 0 ? "Your session has ended" : "Station locked";
                showingGate = true;
                refreshGates();
                gateMaintenance.start();
                return;
            }
            showingGate = false;
            gateMaintenance.stop();
            gates.values().forEach(Window::dispose);
            gates.clear();
        });
    }

    /**
     * Reconciles gate windows with the current screens. Each screen's default configuration is
     * keyed by its bounds, and gates whose bounds no longer match any screen are disposed. New
     * bounds get a new full-screen gate, and surviving gates get their title refreshed. A
     * resolution or layout change alters the bounds, so the old gate is replaced rather than
     * resized.
     */
    private void refreshGates() {
        if (!showingGate) return;
        Map<Rectangle, GraphicsConfiguration> current = new LinkedHashMap<>();
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            GraphicsConfiguration configuration = device.getDefaultConfiguration();
            current.put(configuration.getBounds(), configuration);
        }
        gates.entrySet().removeIf(entry -> {
            if (current.containsKey(entry.getKey())) return false;
            entry.getValue().dispose();
            return true;
        });
        current.forEach((bounds, configuration) -> {
            JFrame gate = gates.get(bounds);
            if (gate == null) {
                // Built on that screen's configuration and sized to its full bounds, so each
                // monitor is covered by its own window.
                gate = new JFrame("Station locked", configuration);
                gate.setUndecorated(true);
                gate.setType(Window.Type.UTILITY);
                // Undecorated, ignores close requests and stays on top, so the station cannot be
                // used behind it until gate(false) disposes it.
                gate.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                gate.setAlwaysOnTop(true);
                gate.setBounds(bounds);
                JPanel panel = expiryPanel();
                gate.setContentPane(panel);
                // The title label is copied from the content panel onto the root pane so the else
                // branch can find and retitle it on later ticks.
                gate.getRootPane().putClientProperty("expiry-title", panel.getClientProperty("expiry-title"));
                gate.setVisible(true);
                gate.toFront();
                gate.requestFocus();
                gates.put(bounds, gate);
            } else {
                ((JLabel) gate.getRootPane().getClientProperty("expiry-title")).setText(gateTitle);
            }
        });
    }

    /**
     * The station line is copied from the rail label when the gate is built, so a gate shows the
     * station name as it was at that moment.
     */
    private JPanel expiryPanel() {
        JPanel outer = new JPanel(new GridBagLayout());
        outer.setBackground(GATE);

        JPanel card = darkPanel();
        card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(53, 89, 150)),
                BorderFactory.createEmptyBorder(44, 52, 44, 52)));
        card.add(label("ACMECAFE", 14, Font.BOLD, ACCENT));
        card.add(Box.createVerticalStrut(24));
        JLabel title = label(gateTitle, 44, Font.BOLD, Color.WHITE);
        card.add(title);
        card.add(Box.createVerticalStrut(12));
        card.add(label(station.getText(), 16, Font.BOLD, ACCENT));
        card.add(Box.createVerticalStrut(28));
        card.add(label("Ask the café administrator to add time.", 17, Font.PLAIN, SECONDARY));
        outer.add(card);
        // Lets refreshGates reach this title label later without walking the component tree.
        outer.putClientProperty("expiry-title", title);
        return outer;
    }

    /**
     * Shows at most one non-modal, always-on-top warning at a time and none while a gate is
     * showing. The headline text is fixed; sessionId is only passed on to requestExtension.
     */
    @Override public void warning(long sessionId) {
        SwingUtilities.invokeLater(() -> {
            if (showingGate || warningDialog != null) return;
            playWarningChime();
            JDialog dialog = new JDialog((Frame) null, "Session time warning", false);
            dialog.setAlwaysOnTop(true);
            dialog.setResizable(false);
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBackground(ALERT_SURFACE);
            panel.setBorder(BorderFactory.createEmptyBorder(22, 24, 22, 24));
            panel.add(label("85% of your session used", 25, Font.BOLD, ALERT_RED));
            panel.add(Box.createVerticalStrut(9));
            panel.add(label("Request more time or dismiss this warning.", 14, Font.PLAIN, INK));
            JLabel message = label("Your session continues while you decide.", 13, Font.PLAIN, ALERT_RED);
            panel.add(Box.createVerticalStrut(8));
            panel.add(message);
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            actions.setAlignmentX(Component.LEFT_ALIGNMENT);
            actions.setOpaque(false);
            JButton resubscribe = new JButton("Resubscribe");
            resubscribe.setForeground(ALERT_RED);
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(event -> dialog.dispose());
            resubscribe.addActionListener(event -> {
                resubscribe.setEnabled(false);
                message.setText("Sending request…");
                // The reply is dropped if this dialog has since been closed or replaced.
                // Resubscribe stays disabled only when the engine reports the request completed,
                // so a failed request can be retried.
                agent.requestExtension(sessionId, result -> SwingUtilities.invokeLater(() -> {
                    if (warningDialog != dialog) return;
                    message.setText("<html><body style='width:280px'>" + result.message() + "</body></html>");
                    resubscribe.setEnabled(!result.completed());
                    dialog.pack();
                }));
            });
            actions.add(resubscribe);
            actions.add(cancel);
            panel.add(Box.createVerticalStrut(16));
            panel.add(actions);
            dialog.setContentPane(panel);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                // Clears the field only if it still points at this dialog, so closing an old
                // dialog never forgets a newer one.
                @Override public void windowClosed(WindowEvent e) { if (warningDialog == dialog) warningDialog = null; }
            });
            warningDialog = dialog;
            dialog.pack();
            dialog.setLocationRelativeTo(window);
            dialog.setVisible(true);
            dialog.toFront();
        });
    }

    /**
     * Disposing fires windowClosed, which would clear the field anyway; clearing it here too
     * leaves it null right away.
     */
    @Override public void clearWarning() {
        SwingUtilities.invokeLater(() -> {
            if (warningDialog != null) warningDialog.dispose();
            warningDialog = null;
        });
    }

    /**
     * Plays three tones on a daemon thread so the event thread never waits on audio and the chime
     * cannot keep the JVM alive. Each tone is 3,200 signed 16-bit little-endian samples at 16 kHz,
     * 0.2 s, written low byte first. Each is followed by 1,600 zero bytes, 800 samples or 50 ms of
     * silence.
     */
    private static void playWarningChime() {
        Thread chime = new Thread(() -> {
            AudioFormat format = new AudioFormat(16_000, 16, 1, true, false);
            try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
                line.open(format);
                line.start();
                for (int frequency : new int[] { 720, 960, 720 }) {
                    byte[] sound = new byte[3_200 * 2];
                    for (int index = 0; index < 3_200; index++) {
                        // A linear ramp over the first and last 180 samples (about 11 ms) softens
                        // each tone's start and end to avoid clicks; in between the level stays at
                        // 1.
                        double envelope = Math.min(1.0, Math.min(index, 3_200 - index) / 180.0);
                        // Peak amplitude 10,000 stays well inside the short range of ±32,767.
                        short sample = (short) (Math.sin(2 * Math.PI * frequency * index / 16_000) * envelope * 10_000);
                        sound[index * 2] = (byte) sample;
                        sound[index * 2 + 1] = (byte) (sample >> 8);
                    }
                    line.write(sound, 0, sound.length);
                    line.write(new byte[1_600], 0, 1_600);
                }
                // Blocks until the audio has played out, so closing the line does not cut off the
                // last tone.
                line.drain();
            } catch (LineUnavailableException | IllegalArgumentException error) {
                // Falls back to the toolkit beep when no output line can be opened for this
                // format.
                Toolkit.getDefaultToolkit().beep();
            }
        }, "station-warning-chime");
        chime.setDaemon(true);
        chime.start();
    }

    /**
     * Synchronized and guarded by shutdownRequested, so once the system accepts a shutdown, later
     * calls only report it already scheduled. It needs the Windows flag and SystemRoot to find
     * shutdown.exe. It waits up to 5 seconds and counts only exit code 0 as success.
     */
    @Override public synchronized StationApi.Result shutdown() {
        if (shutdownRequested) return new StationApi.Result(true, "Windows shutdown already scheduled.");
        String root = System.getenv("SystemRoot");
        if (!windows || root == null) return new StationApi.Result(false, "Windows shutdown is unavailable.");
        try {
            Process process = new ProcessBuilder(Path.of(root, "System32", "shutdown.exe").toString(), "/s", "/t", "0")
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            if (process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0) {
                shutdownRequested = true;
                return new StationApi.Result(true, "Windows shutdown accepted.");
            }
        } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        catch (IOException error) { return new StationApi.Result(false, "Windows could not start the shutdown command."); }
        return new StationApi.Result(false, "Windows did not confirm shutdown.");
    }

    /**
     * Adds the shared station and status labels, so later setText calls from connect and status()
     * show up in this rail.
     */
    private JPanel buildStatusPanel() {
        JPanel panel = darkPanel();
        panel.setBackground(RAIL);
        panel.setPreferredSize(new Dimension(202, 240));
        panel.setBorder(BorderFactory.createEmptyBorder(24, 17, 18, 17));
        panel.add(label("ACMECAFE", 13, Font.BOLD, ACCENT));
        panel.add(Box.createVerticalStrut(11));
        panel.add(label("Station Agent", 24, Font.BOLD, Color.WHITE));
        panel.add(Box.createVerticalStrut(23));
        panel.add(station);
        panel.add(Box.createVerticalStrut(7));
        panel.add(status);
        return panel;
    }

    /**
     * Holds the shared deviceClock and timing labels that updateDeviceClock and timing() write to.
     */
    private JPanel buildClockPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(PAPER);
        panel.setBorder(BorderFactory.createEmptyBorder(20, 22, 20, 22));
        panel.add(label("DEVICE CLOCK", 12, Font.BOLD, MUTED));
        panel.add(deviceClock);
        panel.add(Box.createVerticalStrut(16));
        panel.add(label("SESSION TIME REMAINING", 12, Font.BOLD, MUTED));
        panel.add(timing);
        return panel;
    }
    /**
     * Driven every 250 ms, so the seconds shown lag the system clock by at most about a quarter
     * second.
     */
    private void updateDeviceClock() { deviceClock.setText(LocalTime.now().format(DEVICE_CLOCK_FORMAT)); }

    private static JPanel darkPanel() {
        JPanel panel = new JPanel(); panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); panel.setBackground(GATE); return panel;
    }
    private static void addSectionLabel(JPanel panel, String title, String description) {
        panel.add(label(title, 25, Font.BOLD, INK));
        panel.add(Box.createVerticalStrut(5));
        panel.add(label(description, 14, Font.PLAIN, MUTED));
        panel.add(Box.createVerticalStrut(12));
    }
    /**
     * Stacks a title and any number of label/input rows, with 5 pixels before each row, inside a
     * white bordered box.
     */
    private static JPanel fieldGroup(String title, JPanel... fields) {
        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setBackground(Color.WHITE);
        card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LINE),
                BorderFactory.createEmptyBorder(9, 11, 10, 11)));
        card.add(label(title, 16, Font.BOLD, INK));
        for (JPanel field : fields) { card.add(Box.createVerticalStrut(5)); card.add(field); }
        return card;
    }
    /**
     * The label is fixed at 98 pixels wide so inputs line up across groups. The row's maximum
     * height of 30 stops BoxLayout from stretching it to fill spare height.
     */
    private static JPanel field(String text, JTextField input) {
        JPanel row = new JPanel(new BorderLayout(12, 0)); row.setAlignmentX(Component.LEFT_ALIGNMENT); row.setOpaque(false);
        JLabel label = label(text, 13, Font.BOLD, INK); label.setHorizontalAlignment(SwingConstants.LEADING); label.setLabelFor(input);
        label.setPreferredSize(new Dimension(98, 28)); input.setBackground(PAPER); input.setForeground(INK);
        input.setFont(new Font(BODY_FACE, Font.PLAIN, 14));
        input.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LINE),
                BorderFactory.createEmptyBorder(4, 7, 4, 7)));
        row.add(label, BorderLayout.WEST); row.add(input, BorderLayout.CENTER);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30)); return row;
    }
    private static JButton primaryButton(String text) {
        JButton button = new JButton(text);
        button.setOpaque(false); button.setContentAreaFilled(false); button.setForeground(ACTION_BLUE);
        button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(160, 191, 248)),
                BorderFactory.createEmptyBorder(11, 17, 11, 17)));
        button.setFont(new Font(BODY_FACE, Font.BOLD, 15)); button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }
    private static JLabel label(String text, int size, int style, Color color) {
        JLabel label = new JLabel(text);
        // The 24-point threshold picks the display face for headings and the body face for
        // everything else.
        label.setFont(new Font(size >= 24 ? DISPLAY_FACE : BODY_FACE, style, size)); label.setForeground(color); return label;
    }
    /**
     * Case-insensitive match against installed family names; the fallback is returned unchecked.
     */
    private static String availableFont(String preferred, String fallback) {
        return Arrays.stream(GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames()).anyMatch(preferred::equalsIgnoreCase) ? preferred : fallback;
    }
    /**
     * Copies the password into a String and then zeroes the char array from getPassword, so that
     * array does not keep the secret.
     */
    private static String secret(JPasswordField field) { char[] chars = field.getPassword(); try { return new String(chars); } finally { Arrays.fill(chars, '\0'); } }
    /**
     * Returns the fallback when the variable is unset.
     */
    private static String environment(String name, String fallback) { return System.getenv().getOrDefault(name, fallback); }
}
