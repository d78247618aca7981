import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ACDI_EX_Series_Pay_Release in the example host, the device stand-in as its device. */
public class PayReleaseTest extends TestSupport {

    static final String PLUGIN = "ACDI_EX_Series_Pay_Release";

    @Test
    public void startupPingsDisablesAndPolls() throws Exception {
        startDevice();
        assertTrue(start(PLUGIN));
        // Startup sends request 64 with 0f, the command DisableFlags also uses, and gets the ACK
        // 4f.
        assertTrue(printed().contains("request 64 0f, answer 4f"));
        host.command("login");
        // Polling runs after login and reports 0.0 with nothing inserted.
        awaitPrinted("available credit 0.0");
    }

    @Test
    public void startupEnablesTheDeviceForACopierControllerAndFillsBlankSettings() throws Exception {
        startDevice();
        // Settings follow the plug-in name as name-value pairs; header and default-instructions
        // are given blank.
        start(PLUGIN, "copier-controller-enabled", "Y", "header", "", "default-instructions", "");
        // With the copier controller enabled, startup sends 64 with 00 instead of 0f.
        assertTrue(printed().contains("request 64 00, answer 4f"));
        host.command("login anonymous");
        // The blank settings are filled, giving the payment-source greeting shown to the anonymous
        // login.
        assertTrue(printed().contains("display Information: <center>ACDI EX Series Payment Source</center>"
                + "<center>Insert Coin : Insert Bill : Insert Card</center>\n"));
    }

    @Test
    public void startupThrowsOnAnUnknownPortOrASilentDevice() throws Exception {
        // A port name with no device makes start return false with the port error.
        assertFalse(start(PLUGIN, "comm-port", PORT + "-unknown"));
        assertTrue(printed().contains("plug-in threw: ACDI CreditSource: Serial Port Not Found or In Use"));
        startPair();
        assertFalse(start(PLUGIN));
        assertTrue(printed().contains("plug-in threw: ACDI CreditSource: No ACDI Money Source Connected to Port at StartUp"));
    }

    @Test
    public void beginSessionShowsTheMessageOfTheMoneyGroupHeld() throws Exception {
        startDevice();
        start(PLUGIN, "can-give-change", "Y");
        // Each money group code is paired with the message the plug-in should show when the device
        // holds money of that group.
        String[][] groups = {{"204", "Insert more coins or bills"}, {"192", "Credit card read"},
                {"77", "Stored-value card read"}, {"255", "Bypass key or pin code"}};
        for (String[] group : groups) {
            // 100 cents of the group, with four zero card bytes, are put on the device before each
            // login.
            device.insert(100, Integer.parseInt(group[0]), new int[4]);
            host.command("login");
            assertTrue(printed().contains("<center>ACDI EX Series</center><center>" + group[1]));
        }
        assertTrue(printed().contains("</center><center>Available account balance</center>"));
        // With can-give-change set, the balance line appears and a 64 request with 10 is sent.
        assertTrue(printed().contains("request 64 10, answer 4f"));
    }

    @Test
    public void aSessionStartThatThrowsLeavesPollingRunning() throws Exception {
        startDevice();
        // The host fails only the first message written, which makes the first login's session
        // start throw.
        start(new ExampleHost(PLUGIN, out) {
            boolean refused;

            @Override
            public void displayUserMessage(String message, MessageType type) {
                if (!refused) {
                    refused = true;
                    throw new IllegalStateException("the screen can't be written");
                }
                super.displayUserMessage(message, type);
            }
        });
        host.command("login");
        assertTrue(printed().contains("plug-in threw: the screen can't be written"));
        // A second login still works, and polling picks up money inserted afterwards.
        host.command("login");
        device.insert(100, 204, new int[4]);
        awaitPrinted("available credit 1.0");
    }

    @Test
    public void pollingFollowsTheDevicesCreditAndShowsAFailedRead() throws Exception {
        startDevice();
        start(PLUGIN);
        host.command("login");
        device.insert(250, 204, new int[4]);
        awaitPrinted("available credit 2.5");
        // Stopping the pair silences the device; the plug-in shows the error and polling drops the
        // credit to 0.0.
        stopPair();
        awaitPrinted("display Error: Payments not available: the payment device does not answer");
        awaitPrinted("in poll loop\navailable credit 0.0\n");
    }

    @Test
    public void debitDeductsOnTheDeviceAndWarnsWhenUnconfirmed() throws Exception {
        startDevice();
        // Money is placed before start, so it is available at the first login.
        device.insert(500, 192, new int[4]);
        start(PLUGIN);
        host.command("login");
        host.command("print 1.2");
        // 1.2 becomes 120 cents, 0x78, sent after the sign byte 2d with the upper bytes zero.
        assertTrue(printed().contains("request 4d 00 00 00 00 2d 00 78, answer 4f"));
        assertTrue(printed().contains("debit: DebitResponse(true, 1.2, Added by ACDI EX Series(CreditCard))"));
        // 10 exceeds the 3.8 left on the device, which gives no confirmation; the plug-in logs a
        // warning yet still reports the debit as made.
        host.command("print 10");
        assertTrue(printed().contains("log Warning: Debit of Funds Confirmation Response Missing (CreditCard)"));
        assertTrue(printed().contains("debit: DebitResponse(true, 10.0, Added by ACDI EX Series(CreditCard))"));
    }

    @Test
    public void endSessionReturnsTheEscrowAndShutdownClosesThePort() throws Exception {
        startDevice();
        start(PLUGIN);
        host.command("login");
        device.insert(300, 204, new int[4]);
        host.command("done");
        // done disables the device, reads the 300 cents held (answer 01 2c is 0x012c = 300), has
        // them handed back, and gets the ACK.
        assertTrue(printed().endsWith("request 64 0f, answer 4f\nrequest 53, answer 43 01 2c\n"
                + "hands back 300 cents\nrequest 52, answer 4f\n"));
        assertFalse(host.plugin.canGiveChange());
        host.command("quit");
        // quit sends 64 with 00 and closes the port, so a new driver object reports no connection.
        assertTrue(printed().endsWith("request 64 00, answer 4f\n"));
        assertFalse(new ACDI_EX_Series_Serial().IsConnected());
        host = null;
    }
}
