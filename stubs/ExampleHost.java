/*
 * Stand-in for the pay station host program that loads a credit source plug-in; the real one
 * can't be had here. It does the host's part and no more: it creates the plug-in named on its
 * command line, starts it with the settings of the properties file named next, and turns typed
 * commands into the plug-in's session calls. Its callbacks print one line a call.
 */
import biz.papercut.pcng.release.paystation.creditsource.CreditSource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ExampleHost implements CreditSource.Callbacks {

    final CreditSource plugin;
    private final PrintStream out;
    private double total;

    public ExampleHost(String pluginClass, PrintStream out) throws ReflectiveOperationException {
        this.plugin = (CreditSource) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        this.out = out;
    }

    /** Usage: ExampleHost <plug-in class> [<settings file>], then commands on standard input. */
    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost(args[0], System.out);
        if (host.startup(settings(args.length > 1 ? args[1] : null))) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                host.command(line.trim());
            }
            host.command("quit");
        }
        System.exit(0);
    }

    public static Map<String, String> settings(String file) throws IOException {
        Map<String, String> settings = new HashMap<>();
        if (file != null) {
            Properties properties = new Properties();
            try (Reader reader = new FileReader(file)) {
                properties.load(reader);
            }
            for (String key : properties.stringPropertyNames()) {
                settings.put(key, properties.getProperty(key));
            }
        }
        return settings;
    }

    /** Prints the vendor id and key as the plug-in gives them, then starts it; false when it throws. */
    public boolean startup(Map<String, String> settings) {
        out.println("vendor id: " + plugin.getVendorId() + ", vendor key: " + plugin.getVendorKey());
        return run(() -> plugin.startup(this, settings));
    }

    public void command(String line) {
        if (line.equals("login")) {
            run(() -> plugin.beginSession(Map.of("anonymous", "false")));
        } else if (line.equals("login anonymous")) {
            run(() -> plugin.beginSession(Map.of("anonymous", "true")));
        } else if (line.startsWith("print ")) {
            run(() -> out.println("debit: " + plugin.debit(Double.parseDouble(line.substring(6).trim()))));
        } else if (line.equals("done")) {
            run(plugin::endSession);
        } else if (line.equals("quit")) {
            run(plugin::shutdown);
        } else {
            out.println("commands: login, login anonymous, print <amount>, done, quit");
        }
    }

    private boolean run(Runnable call) {
        try {
            call.run();
            return true;
        } catch (RuntimeException e) {
            out.println("plug-in threw: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void logMessage(String message, MessageType type) {
        out.println("log " + type + ": " + message);
    }

    @Override
    public void displayUserMessage(String message, MessageType type) {
        out.println("display " + type + ": " + message);
    }

    @Override
    public void resetActivityTimeout() {
        out.println("activity timeout reset");
    }

    @Override
    public synchronized void credit(List<Payment> payments, String comment) {
        for (Payment payment : payments) {
            total += payment.getAmount();
            out.println("credit " + payment.getAmount() + " " + payment.getDenominationType() + ": " + comment);
        }
        out.println("account total " + total);
    }

    @Override
    public synchronized void credit(double amount, String comment) {
        total += amount;
        out.println("credit " + amount + ": " + comment);
        out.println("account total " + total);
    }

    @Override
    public void updateAvailableCredit(double amount) {
        out.println("available credit " + amount);
    }

    @Override
    public void endSession() {
        out.println("the plug-in ends the session");
        command("done");
    }
}
