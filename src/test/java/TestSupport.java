import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.After;

/**
 * What the tests share: the example host with its printed lines, the device stand-in on a socat
 * pair, and clicks on the plug-ins' windows and dialogs.
 */
public abstract class TestSupport {

    /** The plug-ins' end of the pair; surefire names it in gnu.io.rxtx.SerialPorts. */
    static final String PORT = System.getProperty("gnu.io.rxtx.SerialPorts");

    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final PrintStream out = new PrintStream(printed, true);
    ExampleHost host;
    DeviceStandIn device;
    private Process socat;

    boolean start(String plugin, String... settings) throws Exception {
        return start(new ExampleHost(plugin, out), settings);
    }

    /** Starts the host's plug-in with the shipped settings, comm-port set to PORT. */
    boolean start(ExampleHost host, String... settings) throws Exception {
        this.host = host;
        Map<String, String> config = ExampleHost.settings("src/main/resources/acdi-ex-series.properties");
        config.put("comm-port", PORT);
        for (int i = 0; i < settings.length; i += 2) {
            config.put(settings[i], settings[i + 1]);
        }
        return host.startup(config);
    }

    /** The socat pair alone: the port opens, and nothing answers on it. */
    void startPair() throws Exception {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + PORT + "-device")
                .inheritIO().start();
        await(() -> new File(PORT).exists() && new File(PORT + "-device").exists(), "the socat pair");
    }

    void startDevice() throws Exception {
        startPair();
        device = new DeviceStandIn(PORT + "-device", out);
        Thread thread = new Thread(device);
        thread.setDaemon(true);
        thread.start();
    }

    void stopPair() throws Exception {
        socat.destroy();
        socat.waitFor();
    }

    @After
    public void stopAll() throws Exception {
        if (host != null) {
            host.command("done");
            host.command("quit");
        }
        // Lets the plug-ins' poll threads see the closed port before the next test opens one.
        Thread.sleep(600);
        if (socat != null) {
            stopPair();
        }
        for (Window window : Window.getWindows()) {
            SwingUtilities.invokeAndWait(window::dispose);
        }
    }

    String printed() {
        return printed.toString();
    }

    int count(String text) {
        return printed().split(Pattern.quote(text), -1).length - 1;
    }

    void awaitPrinted(String text) throws Exception {
        await(() -> printed().contains(text), "'" + text + "' in:\n" + printed());
    }

    static void await(Supplier<Boolean> condition, String what) throws Exception {
        for (int i = 0; i < 200 && !condition.get(); i++) {
            Thread.sleep(50);
        }
        if (!condition.get()) {
            fail("waited 10 s for " + what);
        }
    }

    /** Clicks the enabled button of that text in the showing window of that title. */
    static void click(String window, String button) throws Exception {
        await(() -> find(window, AbstractButton.class, button) != null, button + " in " + window);
        AbstractButton found = find(window, AbstractButton.class, button);
        // A new option dialog clears its value when its shown event comes, undoing an earlier click.
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(found::doClick);
    }

    static boolean enabled(String window, String button) {
        return find(window, AbstractButton.class, button) != null;
    }

    /** Picks the last, smallest choice in the showing dialog of that title and presses OK. */
    static void chooseLast(String window) throws Exception {
        await(() -> find(window, JComboBox.class, null) != null, "a choice in " + window);
        JComboBox<?> choices = find(window, JComboBox.class, null);
        SwingUtilities.invokeAndWait(() -> choices.setSelectedIndex(choices.getItemCount() - 1));
        click(window, "OK");
    }

    static <T extends Component> T find(String title, Class<T> type, String text) {
        for (Window window : Window.getWindows()) {
            String shown = window instanceof Frame ? ((Frame) window).getTitle()
                    : window instanceof Dialog ? ((Dialog) window).getTitle() : null;
            if (window.isShowing() && title.equals(shown)) {
                T found = find(window, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && component.isEnabled()
                    && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
