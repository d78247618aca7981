/*
 * Simulates a payment device that holds a per-session balance in a Swing window of bill, coin and
 * change-return buttons. Device adds to or deducts from the balance and notifies this class after
 * every adjustment. This class then reports the current balance to the host on a daemon thread.
 * debit rounds the requested amount up to the next 5 cents and deducts it only if the balance
 * covers it. endSession disables the insert buttons and returns any balance left over.
 */
import biz.papercut.pcng.release.paystation.creditsource.CreditSource;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class ACDI_EX_Series_Pay_Release_Demo implements CreditSource, ActionListener{
	private Callbacks _callbacks;
	private Device _device;
	
	@Override
	public String getVendorId()
	{
		return "acdi-ex";
	}
	
	@Override
	public String getVendorKey()
	{
		return "YOUR_VENDOR_KEY";
	}
	
	@Override
	public Map<String, String> startup(Callbacks callbacks, Map<String, String> config)
	{
		_callbacks = callbacks;
		
		_device = new Device(this);
		_device.setVisible(true);
		_device.setTitle("ACDI EX Series Demo Plugin");
		_device.setAlwaysOnTop(true);
		_device.setResizable(false);
		
		return null;
	}

	@Override
	public void shutdown()
	{
		_device.dispose();
		_device = null;
	}
	
	@Override
	public void beginSession(Map<String, String> info)
	{
		_device.enableDevice();
		_callbacks.displayUserMessage("ACDI EX Series Payment Device<br />" +
		"Insert Coins or Bills / Swipe Credit Card / Insert Stored Value Card",
		CreditSource.Callbacks.MessageType.Information);
		
		// Reports the balance at session start, which is 0 after a previous endSession has
		// returned the change.
		updateAvailableCredit();
	}

	@Override
	public DebitResponse debit(double amount)
	{
		// For example, 1.23 becomes 123 cents; 123 % 5 is 3, so 2 cents are added, giving 1.25. A
		// value already on a 5-cent step is unchanged.
		amount = roundUpToNearest5(amount);
		// success is false when the balance is below the rounded amount. The response still
		// carries that amount.
		boolean success = _device.debit(amount);
		return new DebitResponse(success, amount, "Added by ACDI_EX_Series_Pay_Release_Demo");
	}

	@Override
	public boolean canGiveChange()
	{
		// Change is offered only while some balance remains.
		if (_device.getSessionBalance() > 0)
			return true;
		else
			return false;
	}

	@Override
	public boolean endSession()
	{
		_device.disableDevice();
		if (_device.getSessionBalance() > 0)
		{
			_device.changeReturn();
		}
		return true;
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Runs for every "balance-update" Device sends, including rejected adjustments, so the
		// host always gets the current balance.
		updateAvailableCredit();
	}
	
	private void updateAvailableCredit()
	{
		// Report the balance to PaperCut on a separate thread
		final double amount = _device.getSessionBalance();
		// amount is read on the calling thread, so the thread reports the balance as it was when
		// the event fired.
		Thread thread = new Thread(new Runnable(){
		
			@Override
			public void run(){
				_callbacks.updateAvailableCredit(amount);
				}});
		thread.setDaemon(true);
		thread.start();
	}
	
	private double roundUpToNearest5(double n) {
		  
		// Rounding before the cast keeps floating-point error from losing a cent; for example,
		// 1.15 * 100 evaluates to 114.99999999999999.
		int cents = (int) Math.round(n * 100);//Convert from double representation to one number
		 int fix = cents % 5 == 0 ? cents : cents + (5 - (cents % 5));
		 return (double) fix / 100;
		}
	
	
	static class Device extends JFrame implements ActionListener{
		private final ActionListener _listener;
		private final JLabel _sessionBalanceLabel;
	
		private final List<JButton> _buttons;
		/**
		 * Read and written only inside synchronized methods, so all access goes through the Device
		 * monitor.
		 */
		private double _sessionBalance;
		
		public Device(ActionListener listener)
		{
			_listener = listener;
			
			setAlwaysOnTop(true);
			
			_buttons = new ArrayList<JButton>();
			
			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			
			_sessionBalanceLabel = new JLabel("Balance: " + NumberFormat.getCurrencyInstance().format(_sessionBalance));
			gbc.gridwidth = 2;
			add(_sessionBalanceLabel, gbc);
			gbc.gridwidth = 1;

			gbc.gridx = 0;
			for (double amount : new double[] {1, 5})
			{
				JButton b = new JButton("Insert " + NumberFormat.getCurrencyInstance().format(amount) + " Bill");
				// String.valueOf(0.05) gives "0.05", which actionPerformed parses back with
				// Double.valueOf.
				b.setActionCommand(String.valueOf(amount));
				b.setEnabled(false);
				b.addActionListener(this);
				add(b, gbc);
				_buttons.add(b);
			}
			
			gbc.gridx = 1;
			for (double amount : new double[] {.05, .10, .25})
			{
				JButton b = new JButton("Insert " + NumberFormat.getCurrencyInstance().format(amount) + " Coin");
				b.setActionCommand(String.valueOf(amount));
				b.setEnabled(false);
				b.addActionListener(this);
				add(b, gbc);
				_buttons.add(b);
			}
			
			// This button is not added to _buttons, so it stays enabled whether the device is
			// enabled or disabled.
			JButton b = new JButton("Change Return");
			b.setActionCommand("return");
			b.addActionListener(this);
			gbc.gridx = 0;
			gbc.gridwidth = 2;
			add(b, gbc);
			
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
		
		public synchronized double getSessionBalance()
		{
			return _sessionBalance;
		}
		
		public synchronized boolean debit(double amount)
		{
			return adjustSessionBalance(-amount);
		}
		
		public synchronized void changeReturn()
		{
			// Deducting the whole balance always passes the non-negative check, leaving the
			// balance at 0.
			adjustSessionBalance(-getSessionBalance());
		}
		
		@Override
		public synchronized void actionPerformed(ActionEvent e)
		{
			if ("return".equals(e.getActionCommand()))
			{
				changeReturn();
			}
			else
			{
				adjustSessionBalance( Double.valueOf(e.getActionCommand()));
			}
		}
		
		private synchronized boolean adjustSessionBalance(double delta)
		{
			boolean success = false;
			// A delta that would make the balance negative is rejected, leaving both the balance
			// and the label unchanged.
			if (_sessionBalance + delta >= 0)
			{
				success = true;
				_sessionBalance += delta;
				_sessionBalanceLabel.setText("Balance: " + NumberFormat.getCurrencyInstance().format(_sessionBalance));
			}
			
			// The listener is notified even when the adjustment fails.
			_listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "balance-update"));
			
			return success;
		}
	}

}
