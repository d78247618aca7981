/*
 * Drives the demo plug-ins through the example host. Tests click their Swing buttons and dialogs,
 * send host commands such as login, print and done, and then wait for or check the lines the host
 * prints. Every test first calls start with a plug-in name. The helpers insert and offered build
 * button labels and read the card amount from the confirm dialog using the default currency
 * format, so the tests follow the locale in force rather than fixed text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.junit.Test;

/** The demo plug-ins in the example host, their windows clicked as a person would. */
public class DemoPluginsTest extends TestSupport {

    /**
     * Window title shared by both card demos; CONFIRM is the title of the dialog that offers the
     * card's full balance.
     */
    static final String CARD_WINDOW = "ACDI EX Series ACD3000 Demo Plugin";
    static final String CONFIRM = "Add Full Balance?";

    static String insert(double amount, String kind) {
        // Builds a button label with the default FORMAT locale's currency format, so in a US
        // locale insert(.10, "Coin") gives "Insert $0.10 Coin"; it has to match the label the
        // plug-in draws for click to find the button.
        return "Insert " + NumberFormat.getCurrencyInstance().format(amount) + " " + kind;
    }

    /** The card amount that the confirm dialog offers. */
    static int offered() throws Exception {
        // Waits for the dialog before reading it, since it appears only after the Insert Card
        // click has been handled.
        await(() -> find(CONFIRM, JOptionPane.class, null) != null, "the confirm dialog");
        // The pattern takes the first whole amount followed by .00 or ,00, so "$12.00" and "12,00
        // €" both yield 12; a message with no such amount fails the assert below.
        Matcher amount = Pattern.compile("(\\d+)[.,]00").matcher((String) find(CONFIRM, JOptionPane.class, null).getMessage());
        assertTrue(amount.find());
        return Integer.parseInt(amount.group(1));
    }

    @Test
    public void payStationDemoCreditsBillsAndCoinsInASession() throws Exception {
        String window = "ACDI EX Series PayStation Demo Plugin";
        start("ACDI_EX_Series_PayStationMode_Demo");
        // Before login the Insert buttons are disabled.
        assertFalse(enabled(window, insert(1, "Bill")));
        host.command("login");
        click(window, insert(5, "Bill"));
        awaitPrinted("credit 5.0 Bill: ");
        click(window, insert(.10, "Coin"));
        awaitPrinted("credit 0.1 Coin: ");
        // 5 + 0.10 gives the total 5.1 once both credits are in.
        awaitPrinted("account total 5.1");
        host.command("done");
        // After done the buttons are disabled again.
        assertFalse(enabled(window, insert(.25, "Coin")));
    }

    @Test
    public void payReleaseDemoKeepsABalanceThatDebitsAndChangeReturnSpend() throws Exception {
        String window = "ACDI EX Series Demo Plugin";
        start("ACDI_EX_Series_Pay_Release_Demo");
        host.command("login");
        click(window, insert(1, "Bill"));
        click(window, insert(.25, "Coin"));
        // 1 + 0.25 makes a balance of 1.25.
        awaitPrinted("available credit 1.25");
        assertTrue(host.plugin.canGiveChange());
        host.command("print 0.23");
        // A print of 0.23 is recorded as a debit of 0.25, leaving 1.25 - 0.25 = 1.0.
        awaitPrinted("debit: DebitResponse(true, 0.25, Added by ACDI_EX_Series_Pay_Release_Demo)");
        awaitPrinted("available credit 1.0");
        host.command("print 1.5");
        // 1.5 exceeds the 1.0 left, so the debit is refused and the balance stays.
        awaitPrinted("debit: DebitResponse(false, 1.5, Added by ACDI_EX_Series_Pay_Release_Demo)");
        // Change Return empties the balance, after which no change can be given.
        click(window, "Change Return");
        awaitPrinted("available credit 0.0");
        assertFalse(host.plugin.canGiveChange());
        click(window, insert(5, "Bill"));
        awaitPrinted("available credit 5.0");
        host.command("done");
        // Even with 5.0 inserted after the return, ending the session leaves no change to give.
        assertFalse(host.plugin.canGiveChange());
    }

    @Test
    public void cardPayStationDemoCreditsTheWholeCardOnYes() throws Exception {
        start("ACDI_EX_Series_Card_PayStationMode_Demo");
        host.command("login");
        click(CARD_WINDOW, "Insert Card");
        int amount = offered();
        // The offer is only checked to lie within 1 to 40, so the test holds for any amount the
        // demo picks.
        assertTrue(amount >= 1 && amount <= 40);
        click(CONFIRM, "Yes");
        // Yes credits exactly the offered amount, printed with one decimal.
        awaitPrinted("credit " + amount + ".0: Added by ACDI_EX_Series_Card_PayStationMode_Demo");
    }

    @Test
    public void cardPayStationDemoCreditsTheChosenPartOnNo() throws Exception {
        start("ACDI_EX_Series_Card_PayStationMode_Demo");
        // The FORMAT locale is restored in finally so later tests see the original currency
        // format.
        Locale format = Locale.getDefault(Locale.Category.FORMAT);
        try {
            // and again where money is written with a decimal comma
            for (Locale shown : new Locale[] {format, Locale.GERMANY}) {
                Locale.setDefault(Locale.Category.FORMAT, shown);
                // Clearing the output keeps the second pass from matching lines printed by the
                // first.
                printed.reset();
                host.command("login");
                click(CARD_WINDOW, "Insert Card");
                int amount = offered();
                click(CONFIRM, "No");
                if (amount > 1) {
                    chooseLast("Amount to Add from Card");
                    // Expected credit for the chooser's last entry: an offer of 5 or less gives 1,
                    // and above 5 gives amount % 5 + 5, so 23 gives 3 + 5 = 8 and 10 gives 0 + 5 =
                    // 5.
                    awaitPrinted("credit " + (amount <= 5 ? 1 : amount % 5 + 5) + ".0: ");
                } else {
                    // An offer of 1 gets no chooser and no credit; the pause gives any late credit
                    // time to be printed before the check.
                    Thread.sleep(500);
                    assertFalse(printed().contains("credit "));
                }
                // Ends the session so the next pass can log in again.
                host.command("done");
            }
        } finally {
            Locale.setDefault(Locale.Category.FORMAT, format);
        }
    }

    @Test
    public void cardPayStationDemoEjectEndsTheSession() throws Exception {
        start("ACDI_EX_Series_Card_PayStationMode_Demo");
        host.command("login");
        click(CARD_WINDOW, "Insert Card");
        click(CONFIRM, "Yes");
        // Ejecting after a Yes ends the session, and both card buttons are then disabled.
        click(CARD_WINDOW, "Eject Card");
        awaitPrinted("the plug-in ends the session");
        assertFalse(enabled(CARD_WINDOW, "Eject Card"));
        assertFalse(enabled(CARD_WINDOW, "Insert Card"));
    }

    @Test
    public void cardPayReleaseDemoDebitsTheFakeCard() throws Exception {
        start("ACDI_EX_Series_Card_Pay_Release_Demo");
        host.command("login");
        click(CARD_WINDOW, "Insert Card");
        // The fake card holds 5.75, made available as soon as it is inserted.
        awaitPrinted("available credit 5.75");
        host.command("print 1.5");
        assertTrue(printed().contains("debit: DebitResponse(true, 1.5, "));
        // 5.75 - 1.5 leaves 4.25.
        assertTrue(printed().contains("available credit 4.25"));
        host.command("print 5");
        // 5 exceeds the 4.25 left; a refused debit carries 0.0 and no comment.
        assertTrue(printed().contains("debit: DebitResponse(false, 0.0, null)"));
        // The reset restores the full 5.75, which can then be debited in one go.
        click(CARD_WINDOW, "Reset Fake Card Balance");
        host.command("print 5.75");
        assertTrue(printed().contains("debit: DebitResponse(true, 5.75, "));
        host.command("done");
        host.command("login");
        // The device greeting appears once for each of the two logins, and no eject prompt
        // appears.
        assertEquals(2, count("display Information: ACDI EX Series Payment Device"));
        assertFalse(printed().contains("Please eject your card"));
    }

    @Test
    public void cardPayReleaseDemoEjectEndsTheSession() throws Exception {
        start("ACDI_EX_Series_Card_Pay_Release_Demo");
        host.command("login");
        click(CARD_WINDOW, "Insert Card");
        click(CARD_WINDOW, "Eject Card");
        awaitPrinted("the plug-in ends the session");
        assertFalse(enabled(CARD_WINDOW, "Eject Card"));
    }
}
