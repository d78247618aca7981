import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** ACDI_EX_Series_PayStationMode in the example host, the device stand-in as its device. */
public class PayStationModeTest extends TestSupport {

    static final String PLUGIN = "ACDI_EX_Series_PayStationMode";

    @Test
    public void startupOpensThePortPingsAndPolls() throws Exception {
        startDevice();
        assertTrue(start(PLUGIN));
        // Startup pings with request 50 and gets the ACK.
        assertTrue(printed().contains("request 50, answer 4f"));
        host.command("login");
        // Once a user logs in, polling shows the insert prompt.
        awaitPrinted("display Information: Insert coins or bills, or a card");
    }

    @Test
    public void startupThrowsOnAnUnknownPort() throws Exception {
        assertFalse(start(PLUGIN, "comm-port", PORT + "-unknown"));
        assertTrue(printed().contains("plug-in threw: ACDI CreditSource: Serial Port Not Found or In Use"));
    }

    @Test
    public void aSilentDeviceIsLoggedAndNotPolled() throws Exception {
        // Only the pair is started, so the port opens but nothing answers.
        startPair();
        // Unlike an unknown port, a silent device still lets start succeed, with the problem
        // logged and displayed.
        assertTrue(start(PLUGIN));
        assertTrue(printed().contains("log Error: ACDI CreditSourcse: No ACDI Money Source Connected to Port"));
        assertTrue(printed().contains("display Warning: ACDI CreditSourcse: No ACDI Money Source Connected to Port"));
        host.command("login");
        assertTrue(printed().contains("display Warning: Payments not available: the payment device does not answer"));
        // The wait gives polling time to show its prompt; none appears.
        Thread.sleep(1200);
        assertFalse(printed().contains("Insert coins"));
    }

    @Test
    public void beginSessionGreetsSignedInUsersOnly() throws Exception {
        startDevice();
        start(PLUGIN);
        // An anonymous login gets no display at all within the wait.
        host.command("login anonymous");
        Thread.sleep(1200);
        assertFalse(printed().contains("display"));
        host.command("login");
        assertTrue(printed().contains("display Information: Starting User Session"));
    }

    @Test
    public void cashIsCreditedAsCoinOrBillThenDeducted() throws Exception {
        startDevice();
        start(PLUGIN);
        host.command("login");
        // 75 cents of group 204 count as a Coin, and the deduct request carries 75 as 00 4b after
        // the sign byte.
        device.insert(75, 204, new int[4]);
        awaitPrinted("credit 0.75 Coin: Added by ACDI EX Series(Cash)");
        awaitPrinted("request 4d 00 00 00 00 2d 00 4b, answer 4f");
        // 500 cents count as a Bill, and the two credits total 5.75.
        device.insert(500, 204, new int[4]);
        awaitPrinted("credit 5.0 Bill: Added by ACDI EX Series(Cash)");
        awaitPrinted("account total 5.75");
    }

    @Test
    public void aCardsFullBalanceIsCreditedOnYes() throws Exception {
        startDevice();
        start(PLUGIN);
        host.command("login");
        // A group 192 card holding 750 cents opens the confirm dialog.
        device.insert(750, 192, new int[4]);
        click("Add Full Balance?", "Yes");
        awaitPrinted("credit 7.5 Other: Added by ACDI EX Series(CreditCard)");
        // 7.5 is deducted as 750 = 0x02ee, then the 0 cents left on the device are handed back.
        awaitPrinted("request 4d 00 00 00 00 2d 02 ee, answer 4f");
        awaitPrinted("hands back 0 cents");
    }

    @Test
    public void aCardsChosenPartIsCreditedOnNoAndTheRestReturned() throws Exception {
        startDevice();
        start(PLUGIN);
        host.command("login");
        device.insert(2300, 77, new int[4]);
        click("Add Full Balance?", "No");
        // From 2300 cents the last choice is 8, and 2300 - 800 = 1500 cents go back.
        chooseLast("Amount to Add from Card");
        awaitPrinted("credit 8.0 Other: Added by ACDI EX Series(Card Group:77)");
        awaitPrinted("hands back 1500 cents");
        // the poll pass ends with a second return after a 5 s pause
        await(() -> count("hands back") == 2, "the poll pass to end");
        // 12.50 offers 12,00 € at the top where money is written with a decimal comma
        Locale format = Locale.getDefault(Locale.Category.FORMAT);
        Locale.setDefault(Locale.Category.FORMAT, Locale.GERMANY);
        try {
            device.insert(1250, 77, new int[4]);
            click("Add Full Balance?", "No");
            // OK takes the top choice, 12 of the 12.50 held, and the remaining 50 cents go back.
            click("Amount to Add from Card", "OK");
            awaitPrinted("credit 12.0 Other: Added by ACDI EX Series(Card Group:77)");
            awaitPrinted("hands back 50 cents");
        } finally {
            Locale.setDefault(Locale.Category.FORMAT, format);
        }
        // Each card pass returns twice, so two passes make four.
        await(() -> count("hands back") == 4, "the poll pass to end");
    }

    @Test
    public void aCardsFundsStayOnTheDeviceWhenTheCreditFails() throws Exception {
        startDevice();
        // The host's credit always throws, so the amount must stay on the device.
        start(new ExampleHost(PLUGIN, out) {
            @Override
            public void credit(List<Payment> payments, String comment) {
                PayStationModeTest.this.out.println("credit refused");
                throw new IllegalStateException("the account can't be credited");
            }
        });
        host.command("login");
        device.insert(750, 192, new int[4]);
        click("Add Full Balance?", "No");
        click("Amount to Add from Card", "OK");
        awaitPrinted("credit refused");
        host.command("done");
        Thread.sleep(600);
        // Even after done and a pause, no deduct request has been sent.
        assertFalse(printed().contains("request 4d"));
    }

    @Test
    public void bypassMoneyIsNotCredited() throws Exception {
        startDevice();
        start(PLUGIN);
        host.command("login");
        device.insert(300, 255, new int[4]);
        // The group query answers ff, which is 255, for bypass money.
        awaitPrinted("request 47, answer 47 ff");
        Thread.sleep(600);
        assertFalse(printed().contains("credit "));
        assertFalse(printed().contains("request 4d"));
    }

    @Test
    public void endSessionStopsCreditingAndShutdownClosesThePort() throws Exception {
        startDevice();
        start(PLUGIN);
        host.command("login");
        host.command("done");
        // Money inserted after done is not credited within the wait.
        device.insert(100, 204, new int[4]);
        Thread.sleep(1200);
        assertFalse(printed().contains("credit "));
        host.command("quit");
        host = null;
        assertFalse(new ACDI_EX_Series_Serial().IsConnected());
    }
}
