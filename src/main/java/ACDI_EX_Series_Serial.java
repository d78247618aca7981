import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public  class ACDI_EX_Series_Serial {

    /**
     * Port, streams and connection flag are static, so every instance shares one port. A later
     * connect() replaces it for all of them.
     */
    private static CommPortIdentifier portId;
    private static SerialPort serialPort;
    private static OutputStream outputStream;
    private static InputStream inputStream;
    private static boolean ConnectionStatus = false;
    /**
     * These are bit flags meant to be ORed. REJECT_COINS | REJECT_BILLS gives 3. DisableFlags
     * sends them as one byte.
     */
    public static final int REJECT_NONE = 0; //no reject
    public static final int REJECT_COINS = 1; //disables coin validation
    public static final int REJECT_BILLS = 2; //disables bill acceptor
    public static final int REJECT_STORED_VALUE_CARDS = 4; //disables stored-value card verification
    public static final int REJECT_CREDIT_CARDS = 8; //disables credit card reader
    public static final int REJECT_IGNORE_COIN_COUNT = 16; //disables counting coins for large amounts
    public static final int REJECT_EJECT = 32; //disables remote eject


    /**
     * Java bytes are signed, so without the mask the header 0x80 would read as -128 and never
     * match.
     */
    private static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    private static void flushreceivebuffer() //if anything is in the input buffer read it and trash it.
    {
        try
        {
            byte[] tempbuff = new byte[55];
            // A single read takes at most 55 bytes. Anything beyond that stays in the buffer.
            inputStream.read(tempbuff);
        }
        catch (IOException ex)
        {
            Logger.getLogger(ACDI_EX_Series_Serial.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The reply is read right after the request is written. An IOException while writing is only
     * logged, so the read still happens and usually times out to {0}.
     */
    private static int[] SendSerialCommand(int cmd, int[] data)  //send the command
    {
        int CheckSum = 0;
        // Bytes left over from an earlier exchange would otherwise be read as the reply to this
        // command.
        flushreceivebuffer();
        try
        {
            outputStream.write(0x80);  //header
            outputStream.write(data.length + 1);  //msg_leng
            outputStream.write(0);
            outputStream.write(0);  //always 0
            outputStream.write(cmd);
            for (int i = 0; i < data.length; i++) {
                outputStream.write(data[i]);
                CheckSum += data[i];
            }
            // The checksum is the low byte of the sum of header, length, command and data. The two
            // zero bytes add nothing to it. Ping (0x50, no data) sends 80 01 00 00 50 and then D1,
            // since 0x80 + 1 + 0x50 = 0xD1.
            CheckSum = CheckSum + 0x80 + (data.length + 1) + (cmd);
            outputStream.write(CheckSum % 256);
        }
        catch (IOException ex)
        {
          Logger.getLogger(ACDI_EX_Series_Serial.class.getName()).log(Level.SEVERE, null, ex);
        }

        return ReceiveSerialCommand(cmd);
    }

    private static int[] SendSerialCommand(int cmd)  //send the command
    {
        return SendSerialCommand(cmd, new int[0]);
    }

    private static int[] ReceiveSerialCommand(int cmd)
    {
        int MaxResponseDelay = 250; //Number of milliseconds we're willing to wait for the head to respond
        int InitialParserIdleTime = 50; //milliseconds to let the rest of the response arrive
        byte[] inputBuffer;
        inputBuffer = new byte[55];
        int ParserState = 0;
        int MessageLength = 0;
        int ResponseCode = 0;
        int checksum = 0;
        int[] msg;
        // The default reply is {0}. No caller accepts 0 as a response code, so a timeout, read
        // error or bad frame makes the public methods return false or -1.
        msg = new int[1];
        msg[0] = 0;
        int bytesread;

        long startTime = System.currentTimeMillis();

        // The wait ends as soon as more than five bytes are waiting, then gives the rest of the
        // frame 50 ms to arrive. After 250 ms with five or fewer bytes, the code still reads
        // whatever is there, and the length check below rejects it.
        while ((System.currentTimeMillis() - startTime) < MaxResponseDelay)
        {

            try {
                if (inputStream.available() > 5) //until we have more than 5 bytes back we aren't done
                {
                    Thread.sleep(InitialParserIdleTime);


                    break;
                }
            }
            catch (InterruptedException ex) {
                Logger.getLogger(ACDI_EX_Series_Serial.class.getName()).log(Level.SEVERE, null, ex);
                break;
            } catch (IOException ioe)
            {
                return msg;
            }
        }

        try
        {
            bytesread = inputStream.read(inputBuffer);
        }
        catch (IOException ioe)
        {
            return msg;
        }
        //Parse the string returned to us

        if (bytesread < 6) // to short for a valid message.
        {
            return msg;

        }

        // Parse the response frame byte by byte

        for (int j = 0; j < bytesread; j++) {
            switch (ParserState) {

                case 0:
                    if (unsignedByteToInt(inputBuffer[j]) == 0x80) //check for 0x80 *once you have one you have more*
                    {
                        ParserState = 1;
                        checksum = 0x80;
                    }
                    break;

                // State: 1 MessageLength The second byte is the length of the message
                case 1:
                    MessageLength = unsignedByteToInt(inputBuffer[j]);
                    if (MessageLength < 1) {
                        // A zero length ends the scan, and the default {0} is returned.
                        j = bytesread;
                        break;
                    }
                    checksum += unsignedByteToInt(inputBuffer[j]);
                    ParserState = 2;
                    // These two bytes are the reply's counterpart of the two zero bytes a request
                    // sends. They are left out of the checksum, and together with the loop's j++
                    // this moves the scan to the command byte.
                    j += 2;  //skip 2 bytes here
                    break;

                case 2:
                    ResponseCode = unsignedByteToInt(inputBuffer[j]);
                    checksum += unsignedByteToInt(inputBuffer[j]);
                    ParserState = 3;
                    break;

                case 3:
                    msg = new int[MessageLength];
                    msg[0] = ResponseCode;
                    if (MessageLength > 1) //did we get more then just a command echo
                    {
                        // If the frame claims more data than was read, the data slots stay zero,
                        // and the byte at index 6, if it was read, is checked as the checksum below.
                        if (msg.length < (bytesread-4)) //protects against reading past the end of the input buffer
                        {
                        //data is pushed into a array==msg[]
                            for (int k = 1; k <= (msg.length - 1); k++) {
                                msg[k] = unsignedByteToInt(inputBuffer[j]);
                                checksum += msg[k];
                                j++;
                            }
                            j--; // the scan's own j++ moves on to the checksum
                        }

                        ParserState = 4;
                        break;
                    }
                    else // no data just checksum lets roll.
                    {
                        ParserState = 4;

                        //then validate the checksum last
                        if (unsignedByteToInt(inputBuffer[j]) != (checksum % 256)) {
                            return new int[1]; // a wrong checksum gives the default {0}
                        }

                        j = inputBuffer.length; //end the loop we're done. yay.
                        break;
                    }

                case 4:

                    //checksum is the last/4th thing in a command chain
                    if (unsignedByteToInt(inputBuffer[j]) != (checksum % 256)) {
                        return new int[1]; // a wrong checksum gives the default {0}
                    }
                    j = bytesread;  //end linear scanning the array
                    ParserState = 5;
                    break;

            }
        }
        return msg;
    }


//  simple wrapper method that enables an application to check if we connected to the com port
    public boolean IsConnected() {
        return ConnectionStatus;
    }

//  Ping() The Ping command is used to confirm communication with the validator. It simply polls the validator and receives an ACK packet in response.
    public boolean Ping() {
        int[] result;
        result = SendSerialCommand(0x50);
        // 0x4f is the ACK code. Any other first byte, including the failure default 0, counts as
        // no answer.
        if (result[0] == 0x4f) {
            return true;
        } else {
            return false;
        }
    }

//  DisableFlags(int Flags) This command allows the host to disable various devices.
    public boolean DisableFlags(int Flags)
    {
        int[] result;
        int[] comm = new int[1];
        comm[0] = Flags;
        result = SendSerialCommand(0x64, comm);
        if (result[0] == 0x4f) {
            return true;
        } else {
            return false;
        }
    }

    public boolean DeductFunds(int value) //deducts credits in value from the EDCS.
    {
        int[] result;
        int[] comm = new int[7];
        comm[0] = 0;     // Not sure what these 4 are for, but they should be zero
        comm[1] = 0;
        comm[2] = 0;
        comm[3] = 0;
        comm[4] = 0x2d;  // '-' deduct
        // The value goes out as two bytes, high byte first. 300 becomes 1 and 44.
        // OutputStream.write keeps only the low eight bits of each.
        comm[5] = value >> 8;
        comm[6] = value % 256;
        result = SendSerialCommand(0x4d, comm);
        if (result[0] == 0x4f) {
            return true;
        } else {
            return false;
        }
    }

    public boolean AddFunds(int value) //adds credits in value to the EDCS.
    {
        int[] result;
        int[] comm = new int[7];
        comm[0] = 0;     // Not sure what these 4 are for, but they should be zero
        comm[1] = 0;
        comm[2] = 0;
        comm[3] = 0;
        comm[4] = 0x2b;  // '+' add
        
        comm[5] = value >> 8;
        System.out.println(comm[5]);
        comm[6] = value % 256;
        result = SendSerialCommand(0x4d, comm);

        if (result[0] == 0x4f)
        {
            return true;
        } else {
            return false;
        }
    }


    public int Status() //returns a two byte status code, or -1 on failure
    {
        int[] result;
        result = SendSerialCommand(0x53);
        if (result[0] == 0x43) {
            // Two bytes are combined high byte first. Bytes 0x01 and 0x02 give 258.
            return (result[1] * 256) + result[2];
        } else {
            return -1;
        }
    }

    // Group is the byte response 0 - 255 that identifies the group of the CSC
    public int Group() //returns a byte
    {
        int[] result;
        result = SendSerialCommand(0x47);
        // The reply echoes the command byte 0x47, and the group byte follows it.
        if (result[0] == 0x47) {
            return result[1];
        } else {
            return -1;
        }
    }

    //CreditCardNumb() This command is used to get the prepaid credit card number from the CSC.
    //The four returned values are concatenated into one string, or null when there's no valid reply
    public String CreditCardNumb()
    {
        int[] result;
        result = SendSerialCommand(0x75);
        if (result[0] == 0x75) {
            // Each byte is written in decimal with no padding, so 1, 2, 3, 4 gives "1234".
            return Integer.toString(result[1]) + Integer.toString(result[2]) + Integer.toString(result[3]) + Integer.toString(result[4]);
        }
        else
        {
            return null;
        }
    }

    public boolean ReturnEscrow() //sends the return escrow command
    {
        int[] result;
        result = SendSerialCommand(0x52);
        if (result[0] == 0x4f)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    //simple wrapper method that enables an application to kill us
   public void disconnect() {
        ConnectionStatus=false; // they have asked to disconnect
        serialPort.close(); // close the port
    }

    //this function is really the only thing that uses portName
    private boolean findport(String portName)   //returns true if .connect() should continue
    {
        try
        {
            portId = CommPortIdentifier.getPortIdentifier(portName);
            return true;  // port found... worked
        }
        catch (NoSuchPortException ex)
        {
            Logger.getLogger(ACDI_EX_Series_Serial.class.getName()).log(Level.SEVERE, null, ex);
            return false; // port never found
        }
    }

    //simple wrapper method that enables an application to connect to the com port
    public void connect(String portName) {

        // When the port name is unknown, nothing is opened and IsConnected() reports false.
        if (!findport(portName))
        {
            ConnectionStatus = false;
        }
        else
        {
            try {
               // "ACDI" is the owner name passed to RXTX, and 9000 is how many milliseconds to
               // wait for the port before PortInUseException.
               serialPort = (SerialPort)portId.open("ACDI",9000);
            }
            catch (PortInUseException e) {
                System.out.println("Port in use.");
                ConnectionStatus = false; //no second connection
                return;
            }
            try {
                outputStream = serialPort.getOutputStream();
                inputStream = serialPort.getInputStream();
            } catch (IOException e) {
                System.out.println("problem with streams");
                serialPort.close();
                ConnectionStatus = false; //the port has had a problem
                return;
            }
            try {
                //set up the serial connection
                serialPort.setSerialPortParams(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            } catch (UnsupportedCommOperationException e) {
                System.err.println(e.getMessage());
                serialPort.close();
                ConnectionStatus = false; //the port has had a problem
                return;
            }
            try {
                serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                // A read returns what is waiting after at most 20 ms instead of blocking.
                serialPort.enableReceiveTimeout(20);
            } catch (UnsupportedCommOperationException e) {
                serialPort.close();
                ConnectionStatus = false; //the port has had a problem
                System.err.println(e.getMessage());
                return;
            }

            try {
                serialPort.notifyOnOutputEmpty(true);
            } catch (Exception e) {
                ConnectionStatus = false; //the port has had a problem
            }
            ConnectionStatus = true;//connected successufuly
        }


    }
}
