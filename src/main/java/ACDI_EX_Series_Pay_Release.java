import biz.papercut.pcng.release.paystation.creditsource.CreditSource;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ACDI_EX_Series_Pay_Release implements CreditSource
{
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

	private Callbacks _callbacks;
	private final ACDI_EX_Series_Serial ACDI_EX_Device = new ACDI_EX_Series_Serial();
	
	/*
	 * Variables used to hold run-time state information
	 */
	private volatile boolean ACDIErrorState = false;
	private volatile boolean ActiveSession = false; //Gates the poll thread between beginSession and endSession
	private volatile String GuestUser = "false";
	private volatile int ACDIMoneyType = NoMoney; 
	
	/*
	 * Default Values for optional configuration properties
	 */
	private String ACDI_CopierController="N";
	private String ACDI_Can_Give_Change="N";
	private String ACDI_Header="";
	private String ACDI_Default_Instructions="";
	private String ACDI_Cash_User_Instructions="";
	private String ACDI_CreditCard_User_Instructions="";
	private String ACDI_StoredValueCard_User_Instructions="";
	private String ACDI_Bypass_User_Instructions="";
	private String ACDI_Hardware_ErrorMessage="";
	private String ACDI_UseAccountBalance="";
    Lock lock = new ReentrantLock();
	
	
	/*
	 * Money group codes reported by the device
	 */
	private final static int MoneyInMechs =  0xCC;//Coins or Bills
	private final static int CreditCardInserted = 0xC0;//Credit Card
	private final static int NoMoney = 0xFF;//No group / Bypass
	
	
	/* This will be the first plugin function called on PaperCut startup
	 * config holds key-value pairs that were defined in the installation screen for the plugin 
	 */
	@Override
	public Map<String, String> startup(Callbacks callbacks, Map<String, String> config){
		_callbacks = callbacks;
		LoadConfiguration(config); //Use internal config function to get settings
		ACDI_EX_Device.connect(config.get("comm-port")); //Open Serial Port and Connect to Credit System
		
		if(ACDI_EX_Device.IsConnected()){
			ACDI_EX_Device.Ping();
			
			//The result of the first ping at startup is ignored; the second ping decides whether the device responds
			
			if (ACDI_EX_Device.Ping()){//Test Comms to Device
				ACDIErrorState = false;
				if (ACDI_CopierController.equals("N")) {
					ACDI_EX_Device.DisableFlags(15);
				} else {
					ACDI_EX_Device.DisableFlags(ACDI_EX_Series_Serial.REJECT_NONE);
				}
				pollAvailableCredit();//Now we are connected start polling
				
				return null;
			}else{//Throw error on startup
				ACDIErrorState = true;//Forces all ACDI controller commands to be bypassed
				ACDI_EX_Device.disconnect();//Release the port, which shutdown skips in the error state
				throw new RuntimeException("ACDI CreditSource: No ACDI Money Source Connected to Port at StartUp");//Stop plugin
			}  
		}
		else {
			ACDIErrorState = true;//Forces all ACDI controller commands to be bypassed
			throw new RuntimeException("ACDI CreditSource: Serial Port Not Found or In Use");//Serial Port in use or not found
		}  
	}
	
	private void LoadConfiguration(Map<String, String> config)//Load all the user set items
	{
		if(config.get("copier-controller-enabled") != null && config.get("copier-controller-enabled").equalsIgnoreCase("Y")){
			ACDI_CopierController = "Y";
		}else{
			ACDI_CopierController = "N";
		}
		
		if(config.get("can-give-change") != null && config.get("can-give-change").equalsIgnoreCase("Y")){
			ACDI_Can_Give_Change = "Y";
		}else{
			ACDI_Can_Give_Change = "N";
		}
		
		ACDI_Default_Instructions = config.get("default-instructions");//Default Instructions if no money in device
		if(ACDI_Default_Instructions == null || ACDI_Default_Instructions.equals("")){ //User does not have to set this value
			ACDI_Default_Instructions = "Insert Coin : Insert Bill : Insert Card";//Set to config default value
		}
		
		ACDI_Cash_User_Instructions = config.get("cash-user-instructions");//User instructions if cash inserted
		if(ACDI_Cash_User_Instructions == null || ACDI_Cash_User_Instructions.equals("")){ //User does not have to set this value
			ACDI_Cash_User_Instructions = "Insert Coin or Bill";//Set to config default value
		}
		
		ACDI_StoredValueCard_User_Instructions = config.get("storedvaluecard-user-instructions");//User Instructions if Stored Value Card is loaded
		if(ACDI_StoredValueCard_User_Instructions == null || ACDI_StoredValueCard_User_Instructions.equals("")){ //User does not have to set this value
			ACDI_StoredValueCard_User_Instructions = "Press Done When Finished to Eject Card";//Set to config default value
		}
		
		ACDI_CreditCard_User_Instructions = config.get("creditcard-user-instructions");//User instructions if Credit Card loaded on ACDI EX Series device
		if(ACDI_CreditCard_User_Instructions == null || ACDI_CreditCard_User_Instructions.equals("")){ //User does not have to set this value
			ACDI_CreditCard_User_Instructions = "Press Done When Finished to Eject Card";//Set to config default value
		}
		
		ACDI_Bypass_User_Instructions = config.get("bypass-user-instructions");//User instructions for bypass operation
		if(ACDI_Bypass_User_Instructions == null || ACDI_Bypass_User_Instructions.equals("")){ //User does not have to set this value
			ACDI_Bypass_User_Instructions = "Bypass Key or Pin Code Operation(Virtual $100 balance)";//Set to config default value
		}
		
		ACDI_Hardware_ErrorMessage = config.get("hardware-error-message");//User Error Message if ACDI Device cannot be reached
		if(ACDI_Hardware_ErrorMessage == null || ACDI_Hardware_ErrorMessage.equals("")){ //User does not have to set this value
			ACDI_Hardware_ErrorMessage = "Payments not available <br />(Failure Communicating with ACDI EX Series Credit Source Hardware)";//Set to config default value
		}
		
		ACDI_Header = config.get("header");//Header displayed at the top of each screen message
		if(ACDI_Header == null || ACDI_Header.equals("")){ //User does not have to set this value
			ACDI_Header = "<center>ACDI EX Series Payment Source</center>";//Set to config default value
		}
		
		ACDI_UseAccountBalance = config.get("account-balance-instructions");//Appended to display text for non-anonymous users
		if(ACDI_UseAccountBalance == null){ //User does not have to set this value - a blank entry is allowed
			ACDI_UseAccountBalance = "Available Account Balance";//Set to config default value
		}	
	}
	
	@Override
	public void shutdown(){
		if(!ACDIErrorState){ //do not send commands back to ACDI device if Comms to device has failed
			lock.lock();
			try{
			ACDI_EX_Device.DisableFlags(ACDI_EX_Series_Serial.REJECT_NONE);
			if(ACDI_EX_Device.IsConnected()){//only call disconnect if connected
				ACDI_EX_Device.disconnect();
				}
			}finally{
				lock.unlock();
			}
		}
	}
	
	/*
	 * beginSession is called when Pay Station prepares for a new user session.
	 * info holds whether the user is anonymous
	 */

	@Override
	public void beginSession(Map<String, String> info)
	{
		lock.lock();//Keep the poll thread out while the session is set up
		try{
		ActiveSession = false;
		
		if(!ACDIErrorState){//Do not send commands if backend comms flagged as failed
			GuestUser = info.get("anonymous");
			
			if(canGiveChange()){
				ACDI_EX_Device.DisableFlags(ACDI_EX_Series_Serial.REJECT_IGNORE_COIN_COUNT);
			}

			double credits = ACDI_EX_Device.Status() / 100.0;//Poll for Money in Machine
			ACDIMoneyType = ACDI_EX_Device.Group();//Set value of Money Insert Type
			SetScreenGroupMessage(credits);//Sets screen message depending on group back from ACDI board
		}else{
			//Push Error Message to Screen
			_callbacks.displayUserMessage(ACDI_Hardware_ErrorMessage, Callbacks.MessageType.Warning);
		}
		}finally{
			lock.unlock();//Poll Thread can now update
		}
		ActiveSession = true;//Enable polling for this session
	}

	@Override
	public DebitResponse debit(double amount)
	{ 
		lock.lock();
		double amountOut;
		try{
		if(ACDIMoneyType == MoneyInMechs){
			amountOut = amount;
		}else{
			amountOut = amount;
		}
			
		if(!ACDI_EX_Device.DeductFunds((int)Math.round(amountOut * 100.0))){ //Amount in cents
			_callbacks.logMessage("Debit of Funds Confirmation Response Missing (" + CurrentMoneyType() + ")", Callbacks.MessageType.Warning);//Log Warning
		}
		}finally{
			lock.unlock();
		}
		
		return new DebitResponse(true,amountOut,"Added by ACDI EX Series("+ CurrentMoneyType() +")");
	}
	
	@Override
	public boolean canGiveChange()
	{
		if(ACDI_Can_Give_Change.equals("Y")){
			return true;
		}else{
		 return false;
		}
	}

	@Override
	public boolean endSession()
	{
		lock.lock();
		try{
		ActiveSession = false;//Flag poll to stop
			if(!ACDIErrorState){//Do not send commands if backend failure flagged
				if (ACDI_CopierController.equals("N")) {
					ACDI_EX_Device.DisableFlags(15);
				} else {
					ACDI_EX_Device.DisableFlags(ACDI_EX_Series_Serial.REJECT_IGNORE_COIN_COUNT);
				}

			
			/*
			 * Return any credit remaining in escrow on the device
			 */
			if(ACDI_EX_Device.Status() >= 0){  
				ACDI_EX_Device.ReturnEscrow();
				}
			}
		}finally{
			lock.unlock();
		}
		return true;
	}
	
	
	/*
	 * Polls the device for available credit on a background thread, every 250ms or so
	 */
	private void pollAvailableCredit()
	{
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run(){
				double prevCredits = 1; //Start value differs from a fresh reading so the first poll counts as a change
				while (ACDI_EX_Device.IsConnected()){//Close Thread if we drop Serial Connection
					lock.lock();
					try {
						Thread.sleep(250);
					} catch (InterruptedException ex) {
						_callbacks.logMessage("ACDI CreditSource Thread Failed to Sleep", Callbacks.MessageType.Error);
					}
					
					try{
						if(ActiveSession){//Only poll while a session is active
							double credits = ACDI_EX_Device.Status() / 100.0;//Poll for Money in Machine, convert from cents
							
							if(credits != prevCredits ){
								_callbacks.resetActivityTimeout();
								if(prevCredits <= 0) {//Refresh the screen message when credit first appears
									ACDIMoneyType = ACDI_EX_Device.Group();//Set value of Money Insert Type
									SetScreenGroupMessage(credits);//Sets screen message depending on group back from ACDI board
								}	
							}
							if(credits >= 0){ //Negative value means communication failure
								_callbacks.updateAvailableCredit(credits);
							}else{
								_callbacks.displayUserMessage(ACDI_Hardware_ErrorMessage, Callbacks.MessageType.Error);
								_callbacks.logMessage("Error -1 Unable to Communicate with EX Series Credit Device in poll loop", Callbacks.MessageType.Warning);//Log Warning		
								_callbacks.updateAvailableCredit(0);//No Confirmation of amount so show nothing
							}	
							prevCredits = credits;
						}
					}finally {
						lock.unlock();
					}
					try {
						Thread.sleep(250);
					}catch(InterruptedException ex){
						_callbacks.logMessage("ACDI CreditSource Thread Failed to Sleep", Callbacks.MessageType.Error);
					}
				}
			}
		});
		thread.setDaemon(true);//Daemon so that it won't prevent the application from exiting
		thread.start();
	}
	
	/*
	 * Shows the configured screen message for the current money group
	 */
	private void SetScreenGroupMessage(double Credits){
		String ScreenMessage;
		switch(ACDIMoneyType){
		case CreditCardInserted:
			ScreenMessage = ACDI_Header + "<center>" + ACDI_CreditCard_User_Instructions + "</center>";
			break;
			
		case MoneyInMechs:
			ScreenMessage = ACDI_Header + "<center>" + ACDI_Cash_User_Instructions + "</center>";
			break;
			
		case NoMoney:
			if(Credits == 0){
				ScreenMessage = ACDI_Header + "<center>" + ACDI_Default_Instructions + "</center>";
			}else{//Credit without a money group means bypass
				ScreenMessage = ACDI_Header + "<center>" + ACDI_Bypass_User_Instructions + "</center>";
			}
			break;
		default://Any other group is a stored value card
			ScreenMessage = ACDI_Header + "<center>" + ACDI_StoredValueCard_User_Instructions + "</center>";
			break;	
		}
		
		if(!GuestUser.equals("true")){//Non-anonymous users also get the account balance text
			ScreenMessage = ScreenMessage + "<center>" + ACDI_UseAccountBalance + "</center>";
		}
		
		_callbacks.displayUserMessage(ScreenMessage, Callbacks.MessageType.Information);
	}
	
	private String CurrentMoneyType(){
		String Message;
		switch(ACDIMoneyType){
		
		case CreditCardInserted:
			Message = "CreditCard";
			break;
		case MoneyInMechs:
			Message = "Cash";
			break;
		case NoMoney:
		  Message = "Bypass/Virtual Cash";
		  break;
		 default:
			Message = "Card Group:" + ACDIMoneyType;
		}
			return Message;
	}
	
	private double roundUpToNearest5(double n) {
		  
		 int cents = (int) Math.round(n * 100);//Convert to cents
		 int fix = cents % 5 == 0 ? cents : cents + (5 - (cents % 5));//Round up to a multiple of 5 cents
		 return (double) fix / 100;
		}
	}
