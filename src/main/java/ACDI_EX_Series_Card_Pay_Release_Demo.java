import biz.papercut.pcng.release.paystation.creditsource.CreditSource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Pay-and-release demo: a fake card with a stored balance pays print jobs through debit, and the
 * Device window stands in for the reader.
 */
public class ACDI_EX_Series_Card_Pay_Release_Demo implements CreditSource, ActionListener {

	private CreditSource.Callbacks _callbacks;
    private Device _device;

    @Override
    public String getVendorId() {
        return "acdi-ex";
    }

    @Override
    public String getVendorKey() {
        return "YOUR_VENDOR_KEY";
    }

    @Override
    public Map<String, String> startup(Callbacks callbacks, Map<String, String> options) {
        _callbacks = callbacks;
        _device = new Device(this);
        _device.display("Please log into station");
		_device.setTitle("ACDI EX Series ACD3000 Demo Plugin");
		// For our example we will make sure the window is always on top
		_device.setAlwaysOnTop(true);
		_device.setResizable(false);
		_device.setVisible(true);
		// Insert stays off until beginSession, while reset is available from startup.
		_device._insertButton.setEnabled(false);
		_device._resetButton.setEnabled(true);
        return null;
    }

    @Override
    public void shutdown() {
        _device.dispose();
        _device = null;
    }

    @Override
    public void beginSession(Map<String, String> options) {
        // The user is now logged in so let's update their available 
        // credit and begin watching for events
        if (_device.isCardPresent()) {
        	// The user already swiped their card so we can update the available balance
        	Double balance = _device.getBalance();
        	if(balance != null) {
        		_callbacks.updateAvailableCredit(balance);
        	} 
            _callbacks.displayUserMessage("Please eject your card or press Done to log out", MessageType.Information);
        } else {
            _callbacks.displayUserMessage("ACDI EX Series Payment Device<br />"+
            		"Insert Coins or Bills / Swipe Credit Card / Insert Stored Value Card",
            		MessageType.Information);
        }
        _device._insertButton.setEnabled(true);
    }

    @Override
    public DebitResponse debit(double amount) {
        // The user has initiated a print job so we should deduct their credit card balance
        // and approve/deny the request depending on the result.
        Double balanceAfterTransaction = _device.performTransaction(amount);
        if (balanceAfterTransaction == null) {
            // The card processing did not succeed
            return new DebitResponse(false, 0, null);
        }
        // Everything went to plan so we need to update the users balance
        _callbacks.updateAvailableCredit(balanceAfterTransaction);
        // And let the print job continue...
        return new DebitResponse(true, amount, "Added by StoredValueCardPayAndReleaseModeTestCreditSource");
    }

    @Override
    public boolean canGiveChange() {
        return true;
    }

    @Override
    public boolean endSession() {
        // The user has finished their session, so remove the card if it is still present
        if (_device.isCardPresent()) {
            // Marks the card removed, so the next beginSession shows the insert prompt instead of
            // the card balance.
            _device._cardPresent = false;
            _device._insertButton.setEnabled(true);
            _device._ejectButton.setEnabled(false);
            _device.display("Please log into station");
            _device._insertButton.setEnabled(false);
            return true;
        } else {
            // The user already ejected their card on their own
            _device._insertButton.setEnabled(false);
            return true;
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Device also listens to this button, so an insert click sets its card-present flag and
        // button states too.
        if(evt.getActionCommand().equals("insert")) {
        	// The user swiped their card so we can update the available balance
        	Double balance = _device.getBalance();
        	if(balance != null) {
        		_callbacks.updateAvailableCredit(balance);
        	}
        	_callbacks.displayUserMessage("Press Done to log out and eject your Card",MessageType.Information);
        } else if(evt.getActionCommand().equals("eject")) {
        	// The user ejected their card so we should log them out.
        	_callbacks.endSession();
        }
    }
    
    // -----------------------------------------------------------------------
    // Below are a few private variables and a Device object 
    // which are used to display the fake credit card reader UI.
    // -----------------------------------------------------------------------

    private static class Device extends JFrame implements ActionListener {

        private final JLabel _display;
		private final JButton _insertButton;
		private final JButton _ejectButton;
		private final JButton _resetButton;
        /**
         * Starting fake balance, which the reset button restores.
         */
        private double _balance = 5.75;
		private boolean _cardPresent;

        public Device(ActionListener listener) {
			setAlwaysOnTop(true);
			setLayout(new BorderLayout());
			_display = new JLabel();
			_display.setPreferredSize(new Dimension(400, 50));
			_insertButton = new JButton("Insert Card");
			_insertButton.addActionListener(listener);
			// Both the plugin and the device listen to each button: the device tracks card state
			// and the plugin talks to the callbacks. The "reset" command is handled only by the
			// device.
			_insertButton.addActionListener(this);
			_insertButton.setActionCommand("insert");
			_ejectButton = new JButton("Eject Card");
			_ejectButton.setEnabled(false);
			_ejectButton.addActionListener(listener);
			_ejectButton.addActionListener(this);
			_ejectButton.setActionCommand("eject");
			_resetButton = new JButton("Reset Fake Card Balance");
			_resetButton.setEnabled(false);
			_resetButton.addActionListener(listener);
			_resetButton.addActionListener(this);
			_resetButton.setActionCommand("reset");
			add(_display, BorderLayout.NORTH);
			add(_insertButton, BorderLayout.CENTER);
			add(_resetButton, BorderLayout.SOUTH);
			add(_ejectButton, BorderLayout.EAST);
			pack();
		}

        public boolean isCardPresent() {
            return _cardPresent;
        }

        public Double getBalance() {
            return _balance;
        }

		public Double performTransaction(double amount) {
            // For example, a balance of 5.75 and a 1.20 job leaves 4.55. A 6.00 job returns null
            // and leaves 5.75 untouched.
            if (_balance < amount) {
                // The customer doesn't have enough money on their credit card
                return null;
            }
            // Otherwise, the transaction was approved. Update the card balance
            _balance -= amount;
            try { Thread.sleep(1000); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return _balance;
        }

		public void display(String msg) {
			_display.setText(msg);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
	        if(evt.getActionCommand().equals("insert")) {
	        	// The user swiped their card so we can update the available balance
	            _cardPresent = true;
	            // One card at a time: insert stays off until the next beginSession enables it.
	            _insertButton.setEnabled(false);
	            _ejectButton.setEnabled(true);
	            _resetButton.setEnabled(true);
				display("Press Done to log out and eject your Card");
	        } else if(evt.getActionCommand().equals("reset")) {
	        	// Restore the fake card balance
	            _balance = 5.75;
	        }
		}
    }
}
