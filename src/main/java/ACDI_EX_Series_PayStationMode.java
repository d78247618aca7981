import biz.papercut.pcng.release.paystation.creditsource.CreditSource;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Credit source for the ACDI EX Series ACD3000 device.
 * A background thread polls the device for inserted money. Cash is credited directly; for other
 * money types a confirmation box lets the end user transfer the full stored balance to their
 * account or choose an exact amount.
 */
public class ACDI_EX_Series_PayStationMode implements CreditSource {

    private CreditSource.Callbacks _callbacks;
    private ACDI_EX_Series_Serial ACDI_EX_Device = new ACDI_EX_Series_Serial();
    private boolean ACDIErrorState = false;
    /**
     * Volatile because it is written by the session callbacks and read by the polling thread.
     */
    private volatile boolean ActiveSession;
    private boolean ACDIReturnChange = false;
    /**
     * CurrentMoneyType reports 255 as bypass/virtual cash, and the polling switch credits nothing
     * for it.
     */
    private int ACDIMoneyType = 255;
	private double amount;
	private String ACDI_CopierController = "Y";
	private String ACDI_Default_Instructions = "";
	private String ACDI_Hardware_ErrorMessage = "";
	private String ACDI_PaymentStepValue = "1";
	/**
	 * Held for each full poll pass, including its dialogs and the 500 ms pause.
	 */
	Lock lock = new ReentrantLock();
    
    @Override
    public String getVendorId() {
        return "acdi-ex";
    }

    @Override
    public String getVendorKey() {
        return "YOUR_VENDOR_KEY";
    }

    @Override
    public Map<String, String> startup(CreditSource.Callbacks callbacks, Map<String, String> map) {
        _callbacks = callbacks;
        ACDI_CopierController = map.get("copier-controller-enabled");
        ACDI_Default_Instructions = map.get("default-instructions");
        ACDI_Hardware_ErrorMessage = map.get("hardware-error-message");
        ACDI_PaymentStepValue = map.get("partial-payment-step");
        ACDI_EX_Device.connect(map.get("comm-port"));
        // Check the comm port, then start the background task that monitors for credit.
        if(!ACDI_EX_Device.IsConnected()) {
        	ACDIErrorState = true;
        	// Startup fails outright when the port can't be opened. A port that opens but doesn't
        	// answer the ping only sets the error state and logs, and no polling starts, so
        	// sessions then show the hardware error message.
        	throw new RuntimeException("ACDI CreditSource: Serial Port Not Found or In Use");
        } else {
        	if(!ACDI_EX_Device.Ping()) {
        		ACDIErrorState = true;
        		// ACD3000 device was not able to be communicated with
        		_callbacks.logMessage("ACDI CreditSourcse: No ACDI Money Source Connected to Port", 
        				CreditSource.Callbacks.MessageType.Error);
        		_callbacks.displayUserMessage("ACDI CreditSourcse: No ACDI Money Source Connected to Port", 
        				CreditSource.Callbacks.MessageType.Warning);
        	} else {
        		ACDIErrorState = false; ActiveSession = false;
        		if(ACDI_CopierController.equals("N")) {}
        		PollforCredit();
        	}
        }
        return null;
    }

    @Override
    public void shutdown() {
    	// Disconnects whenever the port opened, even if the device didn't answer the ping.
    	if(!ACDI_EX_Device.IsConnected()) {
    		
    	} else {
    		// Otherwise we should disconnect and dispose of the ACDI device
            ACDI_EX_Device.disconnect();
    	}
    }

    /**
     * beginSession is executed once the user has authenticated.
     * 
     * Anonymous sessions are ignored. Otherwise a message is displayed to the user and the class
     * member that enables the background process to watch for interaction is set to true.
     * 
     * @param map - session options, "anonymous" is checked
     */
    @Override
    public void beginSession(Map<String, String> map) {
    	// Anonymous sessions leave ActiveSession as it was.
    	if("true".equals(map.get("anonymous"))) {
    		// This Anonymous User Session do nothing just return
    		return;
    	} else {
			if(!ACDIErrorState) {
				_callbacks.displayUserMessage("Starting User Session", CreditSource.Callbacks.MessageType.Information);
			} else {
				_callbacks.displayUserMessage(ACDI_Hardware_ErrorMessage, CreditSource.Callbacks.MessageType.Warning);
			}
			// Set even in the error state, but the poller runs only when startup's ping succeeded.
			ActiveSession = true;
    	}
    }

    /**
     * No local processing for the debit.
     * 
     * @param amount - indicates the amount that was requested
     * @return always null
     */
    @Override
    public DebitResponse debit(double amount) {
        return null;
    }

    /**
     * @return flag - indicates whether this credit source can provide change; always false.
     */
    @Override
    public boolean canGiveChange() {
        return false;
    }

    /**
     * Simple boolean setting off the background process listener. Nothing much going on here however
     * you can alert the user with a message here if you wish.
     * 
     * @return flag - indicates whether the endSession request was successful.
     */
    @Override
    public boolean endSession() {
    	// Stops the poller from reading the device, though it keeps looping every 500 ms while
    	// connected.
    	ActiveSession = false;
        return true;
    }
    
    /**
     * Operates as a background separate thread running every 500ms causing the thread to sleep for that given
     * amount of time, to allow for interaction with the plugin, as well as not monopolize the CPU. 
     */
	private void PollforCredit() {
		Thread PCPT_Credit_Listener = new Thread(new Runnable() {
			@Override
			public void run() {
				// The only stop condition is the device reporting itself disconnected.
				while(ACDI_EX_Device.IsConnected()) {
					try {
						lock.lock();
						// Cleared on each pass so a failed pass never reuses the previous amount.
						amount = 0; // Reset counter
						if(ActiveSession) { // Is there a session open?
							// That's right lets get started
							int MoneyIn = ACDI_EX_Device.Status();
							// Defaults to cash before Group is read, so CurrentMoneyType reports
							// Cash unless a group was read.
							ACDIMoneyType = 204;
							// Status is in hundredths: 250 gives 2.5.
							amount = Math.round(MoneyIn*100)/10000.0;
							if (MoneyIn == 0) { //active but nothing inserted
								_callbacks.displayUserMessage(ACDI_Default_Instructions, CreditSource.Callbacks.MessageType.Information); 
							}
							if(MoneyIn > 0) { // Money Inserted
								_callbacks.displayUserMessage(ACDI_Default_Instructions, CreditSource.Callbacks.MessageType.Information);
								_callbacks.resetActivityTimeout();
								ACDIMoneyType = ACDI_EX_Device.Group();
				            	switch(ACDIMoneyType) {
			        			case -1 :
		        				case 204 :
		        					try {
		        						// Under 100 hundredths (below 1.00) is credited as coin,
		        						// otherwise as a bill. Credit comes before DeductFunds, so
		        						// if credit throws, the exception is swallowed, the device
		        						// keeps the funds and the next poll sees them again.
		        						if(MoneyIn < 100){
		        							_callbacks.credit(Arrays.asList(new CreditSource.Callbacks.Payment(amount, CreditSource.Callbacks.Payment.DenominationType.Coin)), "Added by ACDI EX Series("+CurrentMoneyType()+")");
		        							ACDI_EX_Device.DeductFunds(MoneyIn);
		        						} else {
		        							_callbacks.credit(Arrays.asList(new CreditSource.Callbacks.Payment(amount, CreditSource.Callbacks.Payment.DenominationType.Bill)), "Added by ACDI EX Series("+CurrentMoneyType()+")");
		        							ACDI_EX_Device.DeductFunds(MoneyIn);
		        						}
									} catch (Exception e) {}
		        					break;
			        			// Money of this type is left on the device without credit.
			        			case 255 :
		        					break;
			        			case 192 : // Credit Card
			        			default :
									JDialog.setDefaultLookAndFeelDecorated(true);  
									NumberFormat nf = NumberFormat.getCurrencyInstance();
									_callbacks.resetActivityTimeout();
									// Dialogs run on the polling thread while it holds the lock,
									// so polling waits for the user's answer.
									int response = JOptionPane.showConfirmDialog(null,
								            "Add Full Balance: " + nf.format(amount) + " to account.", "Add Full Balance?",
								            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
									if (response == JOptionPane.NO_OPTION) {
										String selection = "";
										// partial-payment-step must parse as an integer. With a
										// step of 5, a total of 23 gives 23, 18, 13 and 8. A total
										// at or below the step counts down by 1.
										int step = Integer.valueOf(ACDI_PaymentStepValue);
							            int total = (int)Math.floor(amount);
							            if(total <= step) { step = 1; }
							            String[] vals = new String[((total / step))];
							            for(int i = 0; i < (total / step); i++) {
							            	vals[i] = nf.format(total-(i*step));
							            }
							            // Let's ask how much do they want to add
							            if(total > 1) { 
							            	selection = (String) JOptionPane.showInputDialog(null, "Choose Amount to Add", 
							                		"Amount to Add from Card", 
							                        JOptionPane.QUESTION_MESSAGE, null, vals, "Titan");
							            	selection = getOnlyNumerics(selection);
							            } else {
							            	selection = "0";
							            }
							            // Now we need to convert it back to a number
							            double selected = Double.valueOf(selection);
							            // Now let's re-validate the balance again here
							            MoneyIn = ACDI_EX_Device.Status();
										amount = Math.round(MoneyIn*100)/10000.0;
							            if(selected > amount) {
							            	// More than the device holds, nothing is added
							            } else if(selected > 0) {
							            	// Deduct what's necessary
							            	int cents = (int) Math.round((selected*100));
							            	// Credit comes before DeductFunds, as in the cash path, so a
							            	// credit that throws leaves the funds on the device.
							            	_callbacks.credit(Arrays.asList(new CreditSource.Callbacks.Payment(selected, CreditSource.Callbacks.Payment.DenominationType.Other)), "Added by ACDI EX Series("+CurrentMoneyType()+")");
							            	ACDI_EX_Device.DeductFunds(cents);
							            }
										// Remaining funds are returned after a partial transfer,
										// followed by a 5 s pause.
										ACDI_EX_Device.ReturnEscrow();
										try { Thread.sleep(5000); } catch (InterruptedException e) { _callbacks.logMessage("ACDI CreditSource Thread Failed to Sleep", 
																															CreditSource.Callbacks.MessageType.Error); }
									} else if (response == JOptionPane.YES_OPTION) {
										// Add all the money to account re-vaidate the amount
											MoneyIn = ACDI_EX_Device.Status();
											amount = Math.round(MoneyIn*100)/10000.0;
									        if(amount > 0) {
									        	_callbacks.credit(Arrays.asList(new CreditSource.Callbacks.Payment(amount, CreditSource.Callbacks.Payment.DenominationType.Other)), "Added by ACDI EX Series("+CurrentMoneyType()+")");
									        	ACDI_EX_Device.DeductFunds(MoneyIn);
									        }
									}
									// Also runs after a full transfer or a closed dialog.
									ACDI_EX_Device.ReturnEscrow();
			        				break;
				            	}
							} else if (MoneyIn < 0) {
								_callbacks.displayUserMessage("Please Wait Money Source Currently Not Available or in Ready State.", CreditSource.Callbacks.MessageType.Error);
								_callbacks.logMessage("Error -1 Unable to Communicate with EX Series Credit Device", CreditSource.Callbacks.MessageType.Error);
							}
						} // Session Active
					} catch (Exception ex) { amount = 0; // Reset 
					} finally {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							_callbacks.logMessage("ACDI CreditSource Thread Failed to Sleep", CreditSource.Callbacks.MessageType.Error);
						} finally {
							// Unlocked in the innermost finally, so the lock is released even when
							// the sleep is interrupted.
							lock.unlock();
						}
					}
				}
			}
		});
		// Daemon, so this thread doesn't keep the JVM running.
		PCPT_Credit_Listener.setDaemon(true);
		PCPT_Credit_Listener.start();
	}
	
	/**
	 * Keeps only the digits and the currency format's decimal separator, as a dot; null gives "0".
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
	
	private String CurrentMoneyType() {
		switch(ACDIMoneyType) {
  			case 204 :
  				return "Cash";
  			case 192 :
  				return "CreditCard";
  			case 255 :
  				return "Bypass/Virtual Cash";
  			// -1 is reported as Cash, matching the polling switch that credits it like 204.
  			case -1 :
  				return "Cash";
  			default :
  				return "Card Group:"+ACDIMoneyType;
      	}
	}

}
