import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.junit.After;
import org.junit.Test;

/** ACDI_EX_Series_Serial against the device stand-in on a socat pair. */
public class SerialDriverTest extends TestSupport {

    /**
     * JUnit builds a new test instance for each method, so every test gets its own driver.
     */
    final ACDI_EX_Series_Serial serial = new ACDI_EX_Series_Serial();

    void connect() throws Exception {
        startDevice();
        serial.connect(PORT);
        assertTrue(serial.IsConnected());
    }

    @After
    public void disconnect() {
        // Only a connected driver is closed, since some tests disconnect it themselves or never
        // connect.
        if (serial.IsConnected()) {
            serial.disconnect();
        }
    }

    @Test
    public void connectOpensOnlyAKnownPort() throws Exception {
        // A name with no device behind it leaves the driver unconnected rather than throwing.
        serial.connect(PORT + "-unknown");
        assertFalse(serial.IsConnected());
        connect();
        serial.disconnect();
        assertFalse(serial.IsConnected());
    }

    @Test
    public void pingIsTrueOnAck() throws Exception {
        connect();
        assertTrue(serial.Ping());
    }

    @Test
    public void aSilentDeviceGivesFalseAndMinusOne() throws Exception {
        startPair();
        serial.connect(PORT);
        assertTrue(serial.IsConnected());
        // With no answers, Ping, DeductFunds and ReturnEscrow give false, and Status and Group
        // give -1.
        assertFalse(serial.Ping());
        assertEquals(-1, serial.Status());
        assertEquals(-1, serial.Group());
        assertFalse(serial.DeductFunds(100));
        assertFalse(serial.ReturnEscrow());
    }

    /** Reads the next request, six bytes with no data, on the device's end and answers it with frame. */
    static void answerNext(InputStream requests, OutputStream replies, int... frame) {
        // The reply is written on its own thread because the test's call waits for it on the main
        // thread.
        new Thread(() -> {
            try {
                // Exactly six bytes are consumed, so a request carrying data would leave bytes
                // unread for the next answer.
                for (int i = 0; i < 6; i++) {
                    requests.read();
                }
                for (int b : frame) {
                    replies.write(b);
                }
            } catch (IOException e) {
                // An IO failure ends only this helper thread, and the driver then sees no answer.
                throw new UncheckedIOException(e);
            }
        }).start();
    }

    @Test
    public void repliesWithAWrongChecksumAreRefused() throws Exception {
        startPair();
        serial.connect(PORT);
        // The test plays the device itself, reading requests and writing replies on the device's
        // end of the pair.
        try (InputStream requests = new FileInputStream(PORT + "-device");
                OutputStream replies = new FileOutputStream(PORT + "-device")) {
            // This frame is accepted, so it serves as the reference for the two altered ones
            // below.
            answerNext(requests, replies, 0x80, 1, 0, 0, 0x4f, 0xd0);
            assertTrue(serial.Ping());
            // the same ACK, and a group reply of 204, each with its checksum one too high
            answerNext(requests, replies, 0x80, 1, 0, 0, 0x4f, 0xd1);
            assertFalse(serial.Ping());
            answerNext(requests, replies, 0x80, 2, 0, 0, 0x47, 0xcc, 0x96);
            // A bad frame is refused with -1, the same as no answer.
            assertEquals(-1, serial.Group());
        }
    }

    @Test
    public void statusAndGroupReadTheCreditAndMoneyGroup() throws Exception {
        connect();
        assertEquals(0, serial.Status());
        assertEquals(255, serial.Group());
        device.insert(258, 204, new int[4]);
        assertEquals(258, serial.Status());
        assertEquals(204, serial.Group());
    }

    @Test
    public void creditCardNumbJoinsTheFourBytesInDecimal() throws Exception {
        connect();
        device.insert(500, 192, new int[] {12, 0, 255, 7});
        // Bytes 12, 0, 255 and 7 are written in decimal without padding or separators.
        assertEquals("1202557", serial.CreditCardNumb());
    }

    @Test
    public void fundsGoOutSignedHighByteFirst() throws Exception {
        connect();
        device.insert(258, 204, new int[4]);
        // Deducting 300 from 258 is refused.
        assertFalse(serial.DeductFunds(300));
        assertTrue(serial.AddFunds(300));
        // Adding uses sign byte 2b, and 300 goes out as 01 2c.
        assertTrue(printed().contains("request 4d 00 00 00 00 2b 01 2c, answer 4f"));
        assertTrue(serial.DeductFunds(500));
        // 258 + 300 - 500 leaves 58.
        assertEquals(58, serial.Status());
    }

    @Test
    public void returnEscrowHandsBackWhatIsHeld() throws Exception {
        connect();
        device.insert(125, 204, new int[4]);
        assertTrue(serial.ReturnEscrow());
        assertTrue(printed().contains("hands back 125 cents"));
        // The handback empties the credit.
        assertEquals(0, serial.Status());
    }

    @Test
    public void disableFlagsSendsTheBitsAsOneByte() throws Exception {
        connect();
        assertTrue(serial.DisableFlags(ACDI_EX_Series_Serial.REJECT_COINS | ACDI_EX_Series_Serial.REJECT_CREDIT_CARDS));
        // The two flags combine into the single byte 09.
        assertTrue(printed().contains("request 64 09, answer 4f"));
    }
}
