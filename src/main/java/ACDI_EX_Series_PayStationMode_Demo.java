/*
 * Simulates a cash acceptor as a small always-on-top Swing window of bill and coin buttons. Each
 * press is credited straight to the host as a typed payment. startup stores the callbacks and
 * builds the window, so it must run before any other method. beginSession enables the buttons and
 * shows the insert instructions, endSession disables them, and shutdown disposes the window.
 * actionPerformed splits the pressed button's action command into an amount and a denomination
 * type, then passes them to credit on a new thread.
 */
import biz.papercut.pcng.release.paystation.creditsource.CreditSource;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;

public class ACDI_EX_Series_PayStationMode_Demo implements CreditSource, ActionListener
{
	private Callbacks _callbacks;
	private Device _device;
	
	public String getVendorId()
	{
		return "acdi-ex";
	}
	
	public String getVendorKey()
	{
		return "YOUR_VENDOR_KEY";
	}
	
	public Map<String, String> startup(Callbacks callbacks, Map<String, String> config)
	{
		_callbacks = callbacks;
		// Device registers this object as the listener of every button, so each press reaches
		// actionPerformed below.
		_device = new Device(this);
		_device.setTitle("ACDI EX Series PayStation Demo Plugin");
		_device.setAlwaysOnTop(true);
		_device.setResizable(false);
		_device.setVisible(true);
		
		return null;
	}

	public void shutdown()
	{
		_device.dispose();
		_device = null;
	}
	
	public void beginSession(Map<String, String> info)
	{
		_device.enableDevice();
		
		_callbacks.displayUserMessage("ACDI EX Series Payment Device<br />" +
				"Insert Coins or Bills / Swipe Credit Card / Insert Stored Value Card",
				CreditSource.Callbacks.MessageType.Information);
	}

	public CreditSource.DebitResponse debit(double amount)
	{
		return null;
	}

	public boolean canGiveChange()
	{
		return false;
	}

	public boolean endSession()
	{
		_device.disableDevice();
		return true;
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Action command format: "<amount>-<denomination type>"
		String[] parts = event.getActionCommand().split("-");
		// For a command such as "0.25-Coin", parts[0] parses to 0.25. parts[1] must match a
		// DenominationType constant name exactly, or valueOf throws.
		final double amount = Double.valueOf(parts[0]);
		final Callbacks.Payment.DenominationType type = Callbacks.Payment.DenominationType.valueOf(parts[1]);

		// The credit call runs on its own thread, so the button handler returns without waiting
		// for it.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				_callbacks.credit(
						Arrays.asList(new Callbacks.Payment(
						amount,
						type
						)),
						"Added by CashAcceptorPayStationModeTestCreditSource");
			}
		})
		.start();
	}
	
	static class Device extends JFrame
	{
		private final List<JButton> _buttons;
		
		public Device(ActionListener listener)
		{
			setAlwaysOnTop(true);
			
			_buttons = new ArrayList<JButton>();
			
			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			
			// Bills go in column 0 and coins in column 1, each stacking below the previous button
			// in its column.
			for (double amount : new double[] {1, 5})
			{
				JButton b = new JButton("Insert " + NumberFormat.getCurrencyInstance().format(amount) + " Bill");
				// Concatenating a double gives text like "1.0-Bill", which actionPerformed splits
				// on the dash.
				b.setActionCommand(amount + "-" + Callbacks.Payment.DenominationType.Bill.name());
				// Buttons stay disabled until beginSession enables them.
				b.setEnabled(false);
				b.addActionListener(listener);
				gbc.gridx = 0;
				add(b, gbc);
				_buttons.add(b);
			}
			
			for (double amount : new double[] {.05, .10, .25})
			{
				JButton b = new JButton("Insert " + NumberFormat.getCurrencyInstance().format(amount) + " Coin");
				b.setActionCommand(amount + "-" + Callbacks.Payment.DenominationType.Coin.name());
				b.setEnabled(false);
				b.addActionListener(listener);
				gbc.gridx = 1;
				add(b, gbc);
				_buttons.add(b);
			}
			
			pack();
		}
		
		public void enableDevice()
		{
			for (JButton b : _buttons)
			{
				b.setEnabled(true);
			}
		}
		
		public void disableDevice()
		{
			for (JButton b : _buttons)
			{
				b.setEnabled(false);
			}
		}
	}

}
