import biz.papercut.pcng.release.paystation.creditsource.CreditSource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * This is an example credit source plugin.
 * 
 * This example will display a fake card reader UI which will allow you to insert a fake 
 * card which will allow you to add a random credit amount to your user's accounts
 */
public class ACDI_EX_Series_Card_PayStationMode_Demo implements CreditSource, ActionListener {

	/**
	 * Set in startup and used by the worker thread started on insert to credit the account.
	 */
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
	public Map<String, String> startup(CreditSource.Callbacks callbacks, Map<String, String> properties) {
		_callbacks = callbacks;
		// This is going to be a simple UI with a status line, a button to insert
		// a fake card and a button to eject it.
		_device = new Device(this);
		_device.display.setText("Please log into station");
		_device.setTitle("ACDI EX Series ACD3000 Demo Plugin");
		// For our example we will make sure the window is always on top
		_device.setAlwaysOnTop(true);
		_device.setResizable(false);
		_device.setVisible(true);
		return null;
	}

	@Override
	public void shutdown() {
		// Close our custom UI
		_device.dispose();
		// Cleared after dispose, so any later session call on this instance throws
		// NullPointerException until startup runs again.
		_device = null;
	}

	@Override
	public void beginSession(Map<String, String> options) {
		// Insert is clickable only during a session, because Device creates it disabled.
		_device.insertButton.setEnabled(true);
		_device.display.setText("Insert card");
		_callbacks.displayUserMessage("Please insert your card", CreditSource.Callbacks.MessageType.Information);
	}

	// Debiting is not supported by this credit source
	@Override
	public DebitResponse debit(double amount) {
		return null;
	}

	@Override
	public boolean canGiveChange() {
		return false;
	}

	@Override
	public boolean endSession() {
		// When a session has ended we should make sure to eject the credit card (if present)
		// and we'll reset the device back to its default state
		_device.insertButton.setEnabled(false);
		_device.ejectButton.setEnabled(false);
		_device.display.setText("Please log into station");
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getActionCommand().equals("insert")) {
			// Disabled before the worker starts, so a second click can't begin another transaction
			// while the dialogs are open.
			_device.insertButton.setEnabled(false);
			_device.ejectButton.setEnabled(true);
			// The transaction asks the user through dialogs, so we are using a separate thread
			// so that the thread rendering the UI will not be blocked.
			new Thread(new Runnable() {
				public void run() {
					_device.display.setText("Press Done to Logout and Eject Card");
					_callbacks.displayUserMessage("Press Done to Logout and Eject Card",CreditSource.Callbacks.MessageType.Information);
					performTransaction();
				}
			}
			).start();
		} else if(evt.getActionCommand().equals("eject")) {
			_device.ejectButton.setEnabled(false);
			_device.display.setText("Please log into station");
			// Eject only hands control back through the callbacks. The button and label reset
			// happens in endSession.
			_callbacks.endSession();
		}
	}
	
	/**
	 * Keeps only digits and the currency format's decimal separator, written as '.', so a
	 * formatted value such as "$18.00" or "18,00 €" becomes "18.00". Null,
	 * which the choice dialog returns when cancelled, becomes "0".
	 */
	private static String getOnlyNumerics(String str) {
		char decimalSeparator = DecimalFormatSymbols.getInstance().getMonetaryDecimalSeparator();
	    if (str == null) {
	        return "0";
	    }
	    StringBuilder strBuff = new StringBuilder();
	    char c;
	    for (int i = 0; i < str.length() ; i++) {
	        c = str.charAt(i);
	        if (Character.isDigit(c) || c == decimalSeparator) {
	            strBuff.append(c == decimalSeparator ? '.' : c);
	        }
	    }
	    return strBuff.toString();
	}
	
	private void performTransaction() {
		// Whole amount from 1 to 40 inclusive: Math.random() is below 1, so the cast gives 0 to
		// 39.
		double amount = 1+(int)(Math.random()*40);
		String value = "";
		JDialog.setDefaultLookAndFeelDecorated(true);  
	    NumberFormat nf = NumberFormat.getCurrencyInstance();
	    int response = JOptionPane.showConfirmDialog(null,
	            "Add Full Available Balance: " + nf.format(amount) + " to account.",  
	            "Add Full Balance?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);  
	    // No: the user declined the full amount and picks part of it. Yes credits everything.
	    // Closing the dialog matches neither branch, so nothing is credited.
	    if (response == JOptionPane.NO_OPTION) {
	    	String selection = "";
	    	// Choices count down from the total in steps of 5. For example, a total of 23 gives
	    	// 23, 18, 13 and 8. A total of 5 or less counts down by 1.
	    	int step = 5;
	        int total = (int)Math.round(amount);
	        if(total <= step) { step = 1; }
	        // A total of 1 offers no choice and credits nothing on this path.
	        if(total > 1) { 
	        	String[] vals = new String[((total / step))];
	        	for(int i = 0; i < (total / step); i++) {
	        		vals[i] = nf.format(total-(i*step));
	        	}
	        	// Let's ask how much do they want to add
	        	selection = (String) JOptionPane.showInputDialog(null, "Choose Amount to Add", 
	            		"Amount to Add from Card", 
	                    JOptionPane.QUESTION_MESSAGE, null, vals, "Titan");
	        	selection = getOnlyNumerics(selection);
	        } else {
	        	selection = "0";
	        }
	        double selected = Double.valueOf(selection);
	        // Keeps a partial credit from exceeding the card amount.
	        if(selected > amount) {
	        	// More than the card holds, nothing is added
	        } else if(selected > 0) {
	        	// Deduct what's necessary
	    		try {
	    			_callbacks.credit(selected, "Added by ACDI_EX_Series_Card_PayStationMode_Demo");
				} catch (Exception ex) {
					// A failed credit is shown to the user, and the thread still goes on to the
					// pause below.
					JOptionPane.showMessageDialog(_device,  ex.getMessage());
					ex.printStackTrace();
				}
	        }
	    } else if(response == JOptionPane.YES_OPTION) {
	    	// Add all the money to account
	        if(amount > 0) {
	        	try {
	        		_callbacks.credit(amount, "Added by ACDI_EX_Series_Card_PayStationMode_Demo");
	        	} catch (Exception ex) {
	        		JOptionPane.showMessageDialog(_device,  ex.getMessage());
	        		ex.printStackTrace();
	        	}
	        }
	    }
	    // Keep things from happening too fast
	    try { Thread.sleep(2000); } catch(InterruptedException e) {}
	}
	
	static class Device extends JFrame {

		public final JLabel display;
		public final JButton insertButton;
		public final JButton ejectButton;

		public Device(ActionListener listener) {
			setAlwaysOnTop(true);
			setLayout(new BorderLayout());
			display = new JLabel();
			display.setPreferredSize(new Dimension(360, 25));
			insertButton = new JButton("Insert Card");
			insertButton.setEnabled(false);
			insertButton.addActionListener(listener);
			insertButton.setActionCommand("insert");
			ejectButton = new JButton("Eject Card");
			ejectButton.setEnabled(false);
			ejectButton.addActionListener(listener);
			ejectButton.setActionCommand("eject");
			add(display, BorderLayout.NORTH);
			add(insertButton, BorderLayout.CENTER);
			add(ejectButton, BorderLayout.SOUTH);
			pack();
		}

		public void performTransaction(double amount) {
			try { Thread.sleep(2000); } catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

	}

}
