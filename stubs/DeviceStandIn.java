/*
 * Stand-in for the coin, bill and card device, which can't be had here. It serves the other end
 * of a pseudo-terminal pair made by socat: it reads the request frames that ACDI_EX_Series_Serial
 * writes (0x80, length, 0, 0, code, data..., checksum) and answers in the same form from what it
 * holds: the credit in cents, the money group (255 while nothing is held) and a card number.
 * Standard input, one a line: insert <cents> <group> [<four card-number bytes>].
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

public class DeviceStandIn implements Runnable {

    private static final int ACK = 0x4f;
    private static final int REFUSED = 0x4e;
    private static final int NOTHING_HELD = 255;

    private final InputStream in;
    private final OutputStream out;
    private final PrintStream log;
    private int credit;
    private int group = NOTHING_HELD;
    private int[] cardNumber = {0, 0, 0, 0};

    public DeviceStandIn(String port, PrintStream log) throws IOException {
        this.in = new FileInputStream(port);
        this.out = new FileOutputStream(port);
        this.log = log;
    }

    /** Usage: DeviceStandIn <pseudo-terminal>, then insert commands on standard input. */
    public static void main(String[] args) throws IOException {
        DeviceStandIn device = new DeviceStandIn(args[0], System.out);
        new Thread(device).start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("insert") && (words.length == 3 || words.length == 7)) {
                int[] card = new int[4];
                for (int i = 0; i < card.length && words.length == 7; i++) {
                    card[i] = Integer.parseInt(words[3 + i]);
                }
                device.insert(Integer.parseInt(words[1]), Integer.parseInt(words[2]), card);
            } else {
                System.out.println("usage: insert <cents> <group> [<four card-number bytes>]");
            }
        }
        System.exit(0);
    }

    public synchronized void insert(int cents, int group, int[] cardNumber) {
        credit += cents;
        this.group = group;
        this.cardNumber = cardNumber;
        log.println("holds " + credit + " cents, group " + group);
    }

    /** Answers request frames until the port closes. */
    @Override
    public void run() {
        try {
            while (true) {
                int header = in.read();
                if (header < 0) {
                    return;
                }
                if (header != 0x80) {
                    continue;
                }
                int length = in.read();
                in.read();
                in.read();
                int[] request = new int[length]; // code, data...
                for (int i = 0; i < length; i++) {
                    request[i] = in.read();
                }
                in.read(); // checksum
                int[] answer = answer(request);
                log.println("request " + hex(request) + ", answer " + hex(answer));
                send(answer);
            }
        } catch (IOException e) {
            log.println("port closed: " + e.getMessage());
        }
    }

    private synchronized int[] answer(int[] request) {
        switch (request[0]) {
            case 0x53: // status: the credit held, high byte first
                return new int[] {0x43, credit >> 8, credit & 0xFF};
            case 0x47: // money group
                return new int[] {0x47, group};
            case 0x75: // card number
                return new int[] {0x75, cardNumber[0], cardNumber[1], cardNumber[2], cardNumber[3]};
            case 0x4d: { // funds: 0, 0, 0, 0, '+' or '-', high byte, low byte
                int value = (request[6] << 8) + request[7];
                if (request[5] == '+') {
                    credit += value;
                } else if (value <= credit) {
                    credit -= value;
                } else {
                    return new int[] {REFUSED};
                }
                break;
            }
            case 0x52: // return escrow
                log.println("hands back " + credit + " cents");
                credit = 0;
                break;
            default: // 0x50 ping, 0x64 disable flags
                break;
        }
        if (credit == 0) {
            group = NOTHING_HELD;
        }
        return new int[] {ACK};
    }

    private void send(int[] answer) throws IOException {
        int length = answer.length;
        int checksum = 0x80 + length;
        out.write(new byte[] {(byte) 0x80, (byte) length, 0, 0});
        for (int b : answer) {
            out.write(b);
            checksum += b;
        }
        out.write(checksum & 0xFF);
        out.flush();
    }

    private static String hex(int[] bytes) {
        StringBuilder text = new StringBuilder();
        for (int b : bytes) {
            text.append(String.format("%02x ", b));
        }
        return text.toString().trim();
    }
}
