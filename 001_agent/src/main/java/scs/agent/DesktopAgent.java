/*
 * Swing front end for the station agent. It collects the station and license details, passes them
 * to AgentEngine, and then serves as the engine's Display. The engine calls back to update the
 * status rail and the countdown, to raise a warning dialog, to lock every screen and to request a
 * Windows shutdown. Each Display callback except shutdown() moves its work onto the event thread
 * with invokeLater, so the mutable UI fields are only touched on that thread. shutdown() is
 * synchronized and guards its own flag. main must first win the lock file before show() builds the
 * engine and window.
 */
package scs.agent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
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
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Several outcomes are encoded in shared fields: remainingSeconds feeds gateTitle, showingGate
 * drives refreshGates, and warningDialog ensures only one warning prompt exists.
 */
public final class DesktopAgent implements AgentEngine.Display {
    private static final Color INK = new Color(21, 35, 57), MUTED = new Color(75, 95, 125), PAPER = new Color(246, 249, 255), LINE = new Color(209, 222, 242),
            GATE = new Color(12, 32, 76), RAIL = new Color(19, 65, 150), ACCENT = new Color(175, 214, 255), SECONDARY = new Color(210, 225, 250),
            ACTION_BLUE = new Color(17, 76, 191), ALERT_RED = new Color(160, 31, 39), ALERT_SURFACE = new Color(255, 237, 238);
    /**
     * Resolved once at class load; label() uses DISPLAY_FACE for sizes of 24 and up and BODY_FACE
     * below that.
     */
    private static final String DISPLAY_FACE = availableFont("Bahnschrift", "Segoe UI"), BODY_FACE = availableFont("Segoe UI", Font.SANS_SERIF);
    private static final java.time.format.DateTimeFormatter DEVICE_CLOCK_FORMAT = java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Kept in a static field so the lock stays referenced for the whole process; nothing in this
     * class ever releases it.
     */
    private static java.nio.channels.FileLock instanceLock;
    private final JFrame window = new JFrame("SCSINTERNATIONAL Station Agent");
    private final JLabel status = label("Not connected", 14, Font.PLAIN, SECONDARY), timing = label("—", 42, Font.BOLD, Color.WHITE), deviceClock = label("", 42, Font.BOLD, INK),
            station = label("Station not configured", 13, Font.PLAIN, SECONDARY);
    private String gateTitle = "Station locked";
    /**
     * Keyed by screen bounds. A screen that moves or changes resolution counts as one removed
     * screen plus one new screen, so its lock window is replaced.
     */
    private final Map<Rectangle, JFrame> gates = new LinkedHashMap<>();
    /**
     * While a lock is shown, gateMaintenance re-runs refreshGates every second to follow screen
     * changes and title changes. The clock ticks every 250 ms, so the shown second is at most
     * about a quarter second late.
     */
    private final Timer gateMaintenance = new Timer(1000, event -> refreshGates()), deviceClockTimer = new Timer(250, event -> updateDeviceClock());
    private final CardLayout views = new CardLayout();
    private final JPanel stationViews = new JPanel(views);
    /**
     * Prefix test on os.name; it disables the shutdown checkbox and makes shutdown() refuse on
     * other systems.
     */
    private final boolean windows = System.getProperty("os.name").toLowerCase(java.util.Locale.ROOT).startsWith("windows");
    private boolean shutdownRequested, showingGate;
    /**
     * -1 means no session time is known yet; timing() renders any negative value as a dash.
     */
    private long remainingSeconds = -1;
    private javax.swing.JDialog warningDialog;
    private AgentEngine agent;

    public static void main(String[] args) {
        // Look and feel, directory creation, locking and the first window all run on the event
        // thread.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                var directory = Path.of(System.getProperty("user.home"), ".scs-cafe-agent");
                java.nio.file.Files.createDirectories(directory);
                // Single-instance guard: the lock is held for the lifetime of the process.
                var channel = java.nio.channels.FileChannel.open(directory.resolve("agent.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                // tryLock returns null when another process already holds the file. The channel is
                // then closed and no agent window is built.
                instanceLock = channel.tryLock();
                if (instanceLock == null) {
                    channel.close();
                    javax.swing.JOptionPane.showMessageDialog(null, "The station agent is already running on this account.");
                    return;
                }
                // LocalState uses the same directory that holds the lock file.
                new DesktopAgent().show(new LocalState(directory));
            } catch (Exception failure) {
                javax.swing.JOptionPane.showMessageDialog(null, "The station agent could not open its local state.", "SCSINTERNATIONAL Station Agent", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    private void show(LocalState store) {
        // The engine exists before any listener is wired, so the button and close handlers can
        // call it.
        agent = new AgentEngine(store, this);
        var content = new JPanel(new BorderLayout());
        content.setBackground(PAPER);
        content.add(buildStatusPanel(), BorderLayout.WEST);
        var panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(PAPER);
        panel.setBorder(BorderFactory.createEmptyBorder(20, 22, 20, 22));
        addSectionLabel(panel, "Connect this station", "Enter the details provided by your caf\u00e9 administrator.");
        // Prefilled from environment variables, or left blank when a variable is unset.
        var computerId = new JTextField(environment("SCS_COMPUTER_ID", ""), 35);
        var softwareId = new JTextField("cafe-agent", 35);
        softwareId.setEditable(false);
        var deviceToken = new JPasswordField(environment("SCS_DEVICE_TOKEN", ""), 35);
        var licenseKey = new JPasswordField(environment("SCS_LICENSE_KEY", ""), 35);
        panel.add(fieldGroup("Station connection", field("Computer ID", computerId), field("Station token", deviceToken)));
        panel.add(Box.createVerticalStrut(12));
        panel.add(fieldGroup("Software license", field("Software ID", softwareId), field("License key", licenseKey)));
        panel.add(Box.createVerticalStrut(10));
        var shutdown = new JCheckBox("Allow timed Windows shutdown");
        shutdown.setOpaque(false);
        shutdown.setForeground(MUTED);
        // Off Windows the option cannot be ticked, so forDeployment always receives false there.
        shutdown.setEnabled(windows);
        panel.add(shutdown);
        panel.add(Box.createVerticalStrut(8));
        var connect = primaryButton("Activate and continue");
        panel.add(connect);
        panel.add(Box.createVerticalGlue());
        // forDeployment validates the input first. On an IllegalArgumentException its message goes
        // to the status rail, and the button stays enabled because it is disabled only after
        // validation passes. The callback given to connect undoes connected(): it re-enables the
        // button, stops the clock and returns to the setup card.
        connect.addActionListener(click -> {
            try {
                var config = AgentConfig.forDeployment(computerId.getText(), secret(deviceToken), secret(licenseKey), shutdown.isSelected());
                connect.setEnabled(false);
                // Set before connecting because expiryPanel later copies this label's text onto
                // each lock window.
                station.setText("Station " + config.computerId());
                status("Activating license and connecting\u2026");
                agent.connect(config, () -> SwingUtilities.invokeLater(() -> {
                    connect.setEnabled(true);
                    deviceClockTimer.stop();
                    views.show(stationViews, "setup");
                    sizeSetupWindow();
                }));
            } catch (IllegalArgumentException failure) {
                status(failure.getMessage());
            }
        });
        // Window listeners run before the default close operation, so agent.close() finishes
        // before EXIT_ON_CLOSE ends the JVM.
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { agent.close(); }
        });
        stationViews.add(panel, "setup");
        stationViews.add(buildClockPanel(), "clock");
        content.add(stationViews, BorderLayout.CENTER);
        window.setContentPane(content);
        window.getRootPane().setDefaultButton(connect);
        window.setResizable(false);
        // Sized before setLocationRelativeTo so the window is centred at its final size.
        sizeSetupWindow();
        window.setLocationRelativeTo(null);
        window.setVisible(true);
    }

    /**
     * Packs to the preferred size, then widens toward a 760x560 target capped by the usable screen
     * area, but never below the packed size. With a 1366x728 area and a 700x500 pack the result is
     * 760x560. With a 640x480 area it stays at 700x500.
     */
    private void sizeSetupWindow() {
        Rectangle available = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        window.pack();
        Dimension required = window.getSize();
        window.setSize(Math.max(required.width, Math.min(760, available.width)),
                Math.max(required.height, Math.min(560, available.height)));
    }

    /**
     * Switches to the clock card at 570x300, capped by the screen. The clock is set immediately so
     * it is not blank until the first timer tick.
     */
    @Override public void connected() { SwingUtilities.invokeLater(() -> {
        views.show(stationViews, "clock");
        Rectangle available = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        window.setSize(Math.min(570, available.width), Math.min(300, available.height));
        updateDeviceClock();
        deviceClockTimer.start();
    }); }
    /**
     * The HTML body width makes long messages wrap inside the 202-pixel rail. The tooltip keeps
     * the raw text for messages that are cut off.
     */
    @Override public void status(String text) { SwingUtilities.invokeLater(() -> { status.setText("<html><body style='width:145px'>" + text + "</body></html>"); status.setToolTipText(text); }); }
    /**
     * Seconds are split into hours, minutes and seconds; 3725 becomes 01:02:05. Hours are not
     * wrapped, so 360000 shows as 100:00:00. A positive value resets the lock title and zero sets
     * the ended title; a negative value leaves it unchanged. Open lock windows pick up the new
     * title on the next maintenance tick.
     */
    @Override public void timing(long seconds) { SwingUtilities.invokeLater(() -> {
        remainingSeconds = seconds;
        timing.setText(seconds < 0 ? "—" : String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        timing.setForeground(seconds >= 0 ? INK : MUTED);
        if (seconds > 0) gateTitle = "Station locked";
        if (seconds == 0) gateTitle = "Your session has ended";
    }); }
    /**
     * A repeated lock request while already locked does nothing. Unlocking stops the timer,
     * disposes every lock window and empties the map, so the next lock starts fresh.
     */
    @Override public void gate(boolean locked) { SwingUtilities.invokeLater(() -> {
        if (locked) {
            if (!showingGate) { gateTitle = remainingSeconds == 0 ? "Your session has ended" : "Station locked"; showingGate = true; refreshGates();
                gateMaintenance.start(); }
        } else { showingGate = false; gateMaintenance.stop(); gates.values().forEach(Window::dispose); gates.clear(); }
    }); }

    // Keeps one lock window per connected screen, following displays as they are added or removed.
    private void refreshGates() {
        // Returns early once unlocked, so a late tick cannot reopen lock windows.
        if (!showingGate) return;
        // Screens that report identical bounds, such as mirrored outputs, collapse into one entry
        // and get one lock window.
        Map<Rectangle, GraphicsConfiguration> displays = new LinkedHashMap<>();
        for (GraphicsDevice screen : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            GraphicsConfiguration configuration = screen.getDefaultConfiguration();
            displays.put(configuration.getBounds(), configuration);
        }
        // Lock windows for screens that have gone are disposed and removed before new ones are
        // added.
        gates.entrySet().removeIf(entry -> {
            if (displays.containsKey(entry.getKey())) return false;
            entry.getValue().dispose();
            return true;
        });
        displays.forEach((bounds, configuration) -> {
            JFrame gate = gates.get(bounds);
            if (gate == null) {
                JFrame lockWindow = new JFrame("Station locked", configuration);
                // Undecorated, always on top and covering the whole screen. DO_NOTHING_ON_CLOSE
                // makes the window ignore close requests.
                lockWindow.setUndecorated(true); lockWindow.setType(Window.Type.UTILITY);
                lockWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); lockWindow.setAlwaysOnTop(true);
                lockWindow.setBounds(bounds); var panel = expiryPanel(); lockWindow.setContentPane(panel);
                // The title label is copied from the panel to the root pane so later refreshes can
                // find it; the cast in the else branch relies on this property.
                lockWindow.getRootPane().putClientProperty("expiry-title", panel.getClientProperty("expiry-title"));
                lockWindow.setVisible(true); lockWindow.toFront(); lockWindow.requestFocus();
                gates.put(bounds, lockWindow);
            } else ((JLabel) gate.getRootPane().getClientProperty("expiry-title")).setText(gateTitle);
        });
    }

    /**
     * The station name is copied once when the panel is built. Only the title label is updated
     * afterwards.
     */
    private JPanel expiryPanel() {
        var outer = new JPanel(new GridBagLayout()); outer.setBackground(GATE);
        var card = darkPanel(); card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(53, 89, 150)), BorderFactory.createEmptyBorder(44, 52, 44, 52)));
        card.add(label("SCSINTERNATIONAL", 14, Font.BOLD, ACCENT)); card.add(Box.createVerticalStrut(24));
        JLabel title = label(gateTitle, 44, Font.BOLD, Color.WHITE); card.add(title); card.add(Box.createVerticalStrut(12));
        card.add(label(station.getText(), 16, Font.BOLD, ACCENT)); card.add(Box.createVerticalStrut(28));
        card.add(label("Ask the caf\u00e9 administrator to add time.", 17, Font.PLAIN, SECONDARY));
        outer.add(card); outer.putClientProperty("expiry-title", title); return outer;
    }

    /**
     * Ignored while the screens are locked or a prompt is already open, so repeated warnings do
     * not stack. The dialog is non-modal and has no owner, so the user can keep working.
     */
    @Override public void warning(long sessionId) { SwingUtilities.invokeLater(() -> {
        if (showingGate || warningDialog != null) return;
        playWarningChime();
        var prompt = new javax.swing.JDialog((Frame) null, "Session time warning", false);
        prompt.setAlwaysOnTop(true); prompt.setResizable(false);
        var panel = new JPanel(); panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(ALERT_SURFACE); panel.setBorder(BorderFactory.createEmptyBorder(22, 24, 22, 24));
        panel.add(label("85% of your session used", 25, Font.BOLD, ALERT_RED));
        panel.add(Box.createVerticalStrut(9));
        panel.add(label("Request more time or dismiss this warning.", 14, Font.PLAIN, INK));
        var feedback = label("Your session continues while you decide.", 13, Font.PLAIN, ALERT_RED);
        panel.add(Box.createVerticalStrut(8)); panel.add(feedback);
        var actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        actions.setAlignmentX(Component.LEFT_ALIGNMENT); actions.setOpaque(false);
        var resubscribe = new JButton("Resubscribe"); resubscribe.setForeground(ALERT_RED);
        var cancel = new JButton("Cancel"); cancel.addActionListener(action -> prompt.dispose());
        resubscribe.addActionListener(action -> {
            resubscribe.setEnabled(false); feedback.setText("Sending request\u2026");
            // The identity check drops results that arrive after this prompt was closed or
            // replaced. The button comes back only when the request did not complete, which allows
            // a retry, and pack() resizes the dialog to fit the message.
            agent.requestExtension(sessionId, result -> SwingUtilities.invokeLater(() -> {
                if (warningDialog != prompt) return;
                feedback.setText("<html><body style='width:280px'>" + result.message() + "</body></html>");
                resubscribe.setEnabled(!result.completed());
                prompt.pack();
            }));
        });
        actions.add(resubscribe); actions.add(cancel); panel.add(Box.createVerticalStrut(16)); panel.add(actions);
        prompt.setContentPane(panel);
        // Disposing on close fires windowClosed for Cancel, the close box and clearWarning alike.
        // The listener clears the field only if this prompt is still the current one.
        prompt.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        prompt.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) { if (warningDialog == prompt) warningDialog = null; }
        });
        // Assigned before the dialog is shown, so a second warning queued behind this one sees it
        // and returns.
        warningDialog = prompt; prompt.pack(); prompt.setLocationRelativeTo(window); prompt.setVisible(true); prompt.toFront();
    }); }

    /**
     * The later windowClosed event finds the field already null and leaves it alone.
     */
    @Override public void clearWarning() { SwingUtilities.invokeLater(() -> {
        if (warningDialog != null) warningDialog.dispose();
        warningDialog = null;
    }); }

    // Plays three short 16-bit mono tones with a fade in/out; falls back to the system beep.
    private static void playWarningChime() {
        // Runs on its own daemon thread so drain() never blocks the event thread and the thread
        // never keeps the JVM alive.
        Thread sound = new Thread(() -> {
            // 16 kHz, 16-bit, mono, signed, little-endian. Each tone is 3200 samples, or 0.2 s,
            // followed by 1600 zero bytes, which is 800 samples or 0.05 s of silence, so the three
            // tones last about 0.75 s.
            var format = new javax.sound.sampled.AudioFormat(16_000f, 16, 1, true, false);
            try (var audio = javax.sound.sampled.AudioSystem.getSourceDataLine(format)) {
                audio.open(format); audio.start();
                for (int frequency : new int[] {720, 960, 720}) {
                    var tone = new byte[3200 * 2];
                    for (int sample = 0; sample < 3200; sample++) {
                        // The fade ramps linearly over 180 samples, about 11 ms, at each end of a
                        // tone; sample 90 plays at half volume. This keeps the tones from starting
                        // and stopping abruptly.
                        double fade = Math.min(1, Math.min(sample, 3200 - sample) / 180.0);
                        // A peak of 10000 stays well inside the signed 16-bit range of ±32767.
                        short value = (short) (Math.sin(2 * Math.PI * frequency * sample / 16_000.0) * fade * 10_000);
                        // Low byte first, to match the little-endian format.
                        tone[sample * 2] = (byte) value; tone[sample * 2 + 1] = (byte) (value >> 8);
                    }
                    audio.write(tone, 0, tone.length); audio.write(new byte[3200 / 2], 0, 3200 / 2);
                }
                audio.drain();
            } catch (javax.sound.sampled.LineUnavailableException | IllegalArgumentException failure) {
                Toolkit.getDefaultToolkit().beep();
            }
        }, "station-warning-chime");
        sound.setDaemon(true); sound.start();
    }

    /**
     * The flag makes a second call report success without starting another command. It is set only
     * after a confirmed start, so failed attempts can be retried.
     */
    @Override public synchronized StationApi.Result shutdown() {
        if (shutdownRequested) return new StationApi.Result(true, "Windows shutdown already scheduled.");
        String root = System.getenv("SystemRoot");
        if (!windows || root == null) return new StationApi.Result(false, "Windows shutdown is unavailable.");
        try {
            // Builds an absolute path under SystemRoot instead of searching PATH for the
            // executable.
            String executable = Path.of(root, "System32", "shutdown.exe").toString();
            Process process = new ProcessBuilder(executable, "/s", "/t", "0").redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Success requires the command to exit with code 0 within five seconds. A timeout or a
            // non-zero exit falls through to the not-confirmed result.
            if (process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0) { shutdownRequested = true; return new StationApi.Result(true, "Windows shutdown accepted."); }
        } catch (InterruptedException failure) { Thread.currentThread().interrupt(); } catch (IOException failure) {
            return new StationApi.Result(false, "Windows could not start the shutdown command.");
        }
        return new StationApi.Result(false, "Windows did not confirm shutdown.");
    }

    private JPanel buildStatusPanel() {
        // The fixed preferred width of 202 is what the 145-pixel HTML wrap in status() is sized
        // against.
        var rail = darkPanel(); rail.setBackground(RAIL); rail.setPreferredSize(new Dimension(202, 240));
        rail.setBorder(BorderFactory.createEmptyBorder(24, 17, 18, 17));
        rail.add(label("SCSINTERNATIONAL", 13, Font.BOLD, ACCENT)); rail.add(Box.createVerticalStrut(11));
        rail.add(label("Station Agent", 24, Font.BOLD, Color.WHITE)); rail.add(Box.createVerticalStrut(23));
        rail.add(station); rail.add(Box.createVerticalStrut(7)); rail.add(status); return rail;
    }

    /**
     * Holds the shared deviceClock and timing labels that the timers and timing() update in place.
     */
    private JPanel buildClockPanel() {
        var panel = new JPanel(); panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(PAPER); panel.setBorder(BorderFactory.createEmptyBorder(20, 22, 20, 22));
        panel.add(label("DEVICE CLOCK", 12, Font.BOLD, MUTED)); panel.add(deviceClock);
        panel.add(Box.createVerticalStrut(16)); panel.add(label("SESSION TIME REMAINING", 12, Font.BOLD, MUTED));
        panel.add(timing); return panel;
    }

    /**
     * Uses the JVM's default time zone.
     */
    private void updateDeviceClock() { deviceClock.setText(java.time.LocalTime.now().format(DEVICE_CLOCK_FORMAT)); }

    private static JPanel darkPanel() {
        var panel = new JPanel(); panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); panel.setBackground(GATE);
        return panel;
    }
    private static void addSectionLabel(JPanel panel, String title, String description) {
        panel.add(label(title, 25, Font.BOLD, INK)); panel.add(Box.createVerticalStrut(5));
        panel.add(label(description, 14, Font.PLAIN, MUTED)); panel.add(Box.createVerticalStrut(12));
    }
    /**
     * Stacks the given field rows under a bold heading inside a white bordered card, with a
     * 5-pixel gap before each row.
     */
    private static JPanel fieldGroup(String title, JPanel... fields) {
        var card = new JPanel(); card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS)); card.setAlignmentX(Component.LEFT_ALIGNMENT); card.setBackground(Color.WHITE);
        card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LINE), BorderFactory.createEmptyBorder(9, 11, 10, 11)));
        card.add(label(title, 16, Font.BOLD, INK));
        for (JPanel field : fields) { card.add(Box.createVerticalStrut(5)); card.add(field); }
        return card;
    }
    private static JPanel field(String text, JTextField field) {
        var row = new JPanel(new BorderLayout(12, 0)); row.setAlignmentX(Component.LEFT_ALIGNMENT); row.setOpaque(false);
        // setLabelFor links the label to its field for accessibility and mnemonics; the fixed
        // 98-pixel width lines up the fields across groups.
        JLabel lbl = label(text, 13, Font.BOLD, INK); lbl.setHorizontalAlignment(SwingConstants.LEADING); lbl.setLabelFor(field); lbl.setPreferredSize(new Dimension(98, 28));
        field.setBackground(PAPER); field.setForeground(INK); field.setFont(new Font(BODY_FACE, Font.PLAIN, 14));
        field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LINE), BorderFactory.createEmptyBorder(4, 7, 4, 7)));
        // A maximum height of 30 stops BoxLayout from stretching the rows vertically when the
        // panel grows.
        row.add(lbl, BorderLayout.WEST); row.add(field, BorderLayout.CENTER); row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        return row;
    }
    private static JButton primaryButton(String title) {
        var button = new JButton(title); button.setOpaque(false); button.setContentAreaFilled(false); button.setForeground(ACTION_BLUE);
        button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(160, 191, 248)), BorderFactory.createEmptyBorder(11, 17, 11, 17)));
        button.setFont(new Font(BODY_FACE, Font.BOLD, 15)); button.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        return button;
    }
    private static JLabel label(String value, int size, int style, Color color) {
        var label = new JLabel(value); label.setFont(new Font(size >= 24 ? DISPLAY_FACE : BODY_FACE, style, size)); label.setForeground(color);
        return label;
    }
    private static String availableFont(String preferred, String fallback) {
        // Case-insensitive match against the installed font families; the fallback is returned
        // without being checked.
        return java.util.Arrays.stream(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()).anyMatch(preferred::equalsIgnoreCase) ? preferred : fallback;
    }
    // Copies the password into a String and wipes the field's char buffer.
    private static String secret(JPasswordField field) {
        char[] value = field.getPassword(); try { return new String(value); } finally { java.util.Arrays.fill(value, '\0'); }
    }
    /**
     * Reads the process environment; a variable that is set but empty yields an empty string, not
     * the fallback.
     */
    private static String environment(String name, String fallback) { return System.getenv().getOrDefault(name, fallback); }
}
