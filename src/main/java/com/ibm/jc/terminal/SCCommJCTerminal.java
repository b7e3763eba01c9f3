package com.ibm.jc.terminal;

import com.ibm.jc.JCException;
import com.ibm.jc.JCTerminal;
import com.nxp.id.javacard.wrapper.sccomm.SCCommTerminal;
import com.nxp.id.javacard.wrapper.sccomm.SCCommTerminalException;

// JC-Terminal class that implements access to readers via SCComm.

public class SCCommJCTerminal extends JCTerminal
{

	// Reader options
	public static final int SCCommJCTerminal_PCSC_TRANSPARENT = 1;
	public static final int SCCommJCTerminal_TCL_TRANSPARENT = 2;
	public static final int SCCommJCTerminal_OEM_TRANSPARENT = 3;
	public static final int SCCommJCTerminal_KEIL_SIM_TRANSPARENT = 4;
	public static final int SCCommJCTerminal_I2C = 5;
	public static final int SCCommJCTerminal_SPI = 6;
	public static final int SCCommJCTerminal_P40_SIM_TRANSPARENT = 9;
	
	public static final int SCCommJCTerminal_KEIL_SIM_SubTypeMin = 0;
	public static final int SCCommJCTerminal_KEIL_SIM_SubTypeMax = 8;
	public static final int SCCommJCTerminal_KEIL_SIM_SubTypeTCL = 0;
	public static final int SCCommJCTerminal_KEIL_SIM_SubTypeCONTACT_TRANS = 1;
	public static final int SCCommJCTerminal_KEIL_SIM_SubTypeCONTACT_T1 = 2;
	public static final int SCCommJCTerminal_KEIL_SIM_SubTypeCONTACTLESS_TRANS = 3;
	public static final int SCCommJCTerminal_KEIL_SIM_SubTypeCONTACTLESS_L3 = 4;
	public static final int SCCommJCTerminal_KEIL_SIM_SubTypeCONTACTLESS_TCL = 5;
	public static final int SCCommJCTerminal_KEIL_SIM_SubTypeI2C = 6;
	public static final int SCCommJCTerminal_KEIL_SIM_SubTypeSPI = 7;
	public static final int SCCommJCTerminal_KEIL_SIM_SubTypeREMOTE = 8;

	public static final int SCCommJCTerminal_P40_SIM_SubTypeMin = 0;
	public static final int SCCommJCTerminal_P40_SIM_SubTypeMax = 1;
	public static final int SCCommJCTerminal_P40_SIM_SubTypeCONTACTLESS_TCL = 0;
	public static final int SCCommJCTerminal_P40_SIM_SubTypeCONTACT = 1;
	
	// SCCommJCTerminal options
	
	public static final int SCCommJCTerminal_I2cSubTypeMin    = 0;
	public static final int SCCommJCTerminal_I2cSubTypeMax    = 2;
	public static final int SCCommJCTerminal_I2cBirdExtPower  = 0;
	public static final int SCCommJCTerminal_I2cBirdUsbPower  = 1;
	public static final int SCCommJCTerminal_I2cIntelSMB      = 2;
	public static final int SCCommJCTerminal_I2cBitRateMin    = 1;
	public static final int SCCommJCTerminal_I2cBitRateMax    = 255;
	public static final int SCCommJCTerminal_I2cBitRateDef    = 50;
	public static final int SCCommJCTerminal_I2cSlaveAddrDef  = 144;
	public static final int SCCommJCTerminal_SPIBitRateMin    = 0;
	public static final int SCCommJCTerminal_SPIBitRateMax    = 6;
	public static final int SCCommJCTerminal_SPIBitRateDef    = 0;
	
	// PCSC options
	private static byte defaultOptions = 0;

	// variables used  for terminal configuration 

	private static final int noValue = -1;
	private static final int pcscMode = 4; 
											// reader access type: PCSC
	private static final int i2cMode = 8;
	private static final int spiMode = 9;
	private static final int tclMode = 1; 
											// reader access type: TCL transparent
	private static final int oemMode = 2; 
											// reader access type: OEM transparent
	private static final int keilTclSimMode = 17;																					
											// reader access type: TCL interface simulation

	private static final int defaultSubType = 0;
														// used as default sub-type for reader
	private static final int usbBirdPowerSubType = 1;
														// sub-type for reader: USB Bird (power off /on )
	private static final int intelSmbSubType = 2;
														// sub-type for reader: Intel SMB
	private static final int spiSubType = 3;
														// sub-type for reader: SPI

	private static final int unsetPort = -1;

	public static final int IOCTL_REQ_UID = 42330;
	public static final int IOCTL_REQ_ANSWERTOREQUEST = 42331;
	public static final int IOCTL_REQ_SELECTACKNOWLEDGE = 42332;
	public static final int IOCTL_REQ_PROCESSINGTIME = 32769;

	// variables used to implement terminal

	private int readerType = -1;     		// type of reader
	private String readerName = null;		// reader name
	private SCCommTerminal terminal = null;      		// interface class to access frequently used terminal methods
	private int lastOptions = -1;			// optimization: we do not set options if unnecessary
	private String errorMessage;            // contains a message if an exception is thrown 
	
	// implementation of methods defined in JCTerminal

	/**
     * Initiates a JCTerminal.<br>
     *
     * This method must be called in order to get a instance of JCTerminal from the
     * JCTerminalFactory.initTerminal()-method.
	 *
 	 * @param   parameter string of sub-arguments separated by ':'.
	 *			The first sub-argument is the reader type, the following ones
	 *			depend on the reader type.
	 *
     * @return This Object in order to be able to chain different methods calls.
     * @throws RuntimeException
	*/
	@Override
	public JCTerminal init(Object parameter)
	{
		errorMessage = null;
		String parString = null;
		String readerSubArg[];
		
		int newType = noValue;
		int newSubType = noValue;
		
		// Accepts only String parameters. A null parameter throws a NullPointerException here,
		// before the message is set, because getClass() is called first.
		if (!(parameter.getClass().isInstance(""))
			|| (parString = (String)parameter) == null)
		{
			errorMessage = "Missing or invalid parameter for method 'init' of class 'SCCommJCTerminal'";
			readerType = noValue;
			throw new RuntimeException (errorMessage);
		}

		// split the parameters to reader type and reader sub-arguments
		readerSubArg = parString.split(":");		
		// split(":") never returns null and never returns an empty array for a non-empty input. An
		// empty input gives one empty element, which then fails the number conversion below.
		if ((readerSubArg == null) || (readerSubArg.length < 1))
		{
			errorMessage = "Missing or invalid parameter for method 'init' of class 'SCCommJCTerminal'";
			readerType = noValue;
			throw new RuntimeException (errorMessage);
		}
		
		// convert reader type string to number 
		try
		{
			// The first sub-argument picks the reader type, for example "5:1:100:0x90" selects
			// I2C. This failure path leaves readerType unchanged, unlike the other error paths.
			newType = Integer.valueOf(readerSubArg[0]);
		}
			catch (NumberFormatException e)
		{
			errorMessage = "Invalid parameter 'reader type' for method 'init' of class 'SCCommJCTerminal'";
			throw new RuntimeException (errorMessage);
		}
		// initialise default values for all class members
		lastOptions = noValue;		//do not use SetOptions at this stage
		readerName = null;
		
		try
		{
			// A new SCCommTerminal is made on every init, so options set by an earlier init are
			// not kept.
			terminal = new SCCommTerminal(defaultOptions);		// create terminal with defined default options		
			
			switch  (newType)
			{
				case SCCommJCTerminal_PCSC_TRANSPARENT:		// PCSC Command Transparent for PCSC
					{
						readerType = pcscMode;
		
						// force handling of ATR
						terminal.setOptionsPCSC(terminal.getOptionsPCSC() | 0x40);
						joinReaderArgs(readerSubArg);
						break;
					}
				case SCCommJCTerminal_TCL_TRANSPARENT:		// TCL Command Transparent for PCSC
					{
						readerType = tclMode;
		
						// force handling of ATR 
						terminal.setOptionsPCSC(terminal.getOptionsPCSC() | 0x40);
						joinReaderArgs(readerSubArg);
						break;
					}
				case SCCommJCTerminal_OEM_TRANSPARENT:		// OEM Command Transparent Slot
					{
						readerType = oemMode;
						
						// The OEM slot takes its COM port from the second sub-argument. A missing
						// sub-argument throws an ArrayIndexOutOfBoundsException, which the generic
						// catch below turns into "Unknown error".
						setComPort(readerSubArg);
						// force handling of ATR
						terminal.setOptionsPCSC(terminal.getOptionsPCSC() | 0x40);
						break;
					}
				case SCCommJCTerminal_KEIL_SIM_TRANSPARENT:		// Keil Simulation
					{
						// force handling of ATR
						terminal.setOptionsPCSC(terminal.getOptionsPCSC() | 0x40);
					
						String readerArg[] = new String[2];
						readerArg[0] = ""; 	
						readerArg[1] = null;
						
						if (readerSubArg.length > 1)
						{
							// A non-numeric sub-type throws a NumberFormatException here. It is
							// caught by the generic handler, not by the range check.
							newSubType = Integer.valueOf(readerSubArg[1]);
							if ((newSubType >= SCCommJCTerminal_KEIL_SIM_SubTypeMin) && (newSubType <= SCCommJCTerminal_KEIL_SIM_SubTypeMax))
							{
								switch (newSubType)
								{
									case SCCommJCTerminal_KEIL_SIM_SubTypeTCL:
										{
											// TCL simulation is the only Keil sub-type that does
											// not call buildTcpAddress. readerArg[1] stays null,
											// so readerName becomes the string "null".
											readerType = keilTclSimMode;									
										}
									break;		
									case SCCommJCTerminal_KEIL_SIM_SubTypeCONTACT_TRANS:
										{								
											// buildTcpAddress sets readerType as a side-effect	
											readerArg[1] = buildTcpAddress("P60", readerSubArg, 26); 
										}
									break;		
									case SCCommJCTerminal_KEIL_SIM_SubTypeCONTACT_T1:
										{								
											// buildTcpAddress sets readerType as a side-effect	
											readerArg[1] = buildTcpAddress("P60", readerSubArg, 42); 
										}
									break;		
									case SCCommJCTerminal_KEIL_SIM_SubTypeCONTACTLESS_TRANS:
										{								
											// buildTcpAddress sets readerType as a side-effect	
											readerArg[1] = buildTcpAddress("P60", readerSubArg, 74); 
										}
									break;		
									case SCCommJCTerminal_KEIL_SIM_SubTypeCONTACTLESS_L3:		
										{								
											// buildTcpAddress sets readerType as a side-effect	
											readerArg[1] = buildTcpAddress("P60", readerSubArg, 90); 
										}
									break;		
									case SCCommJCTerminal_KEIL_SIM_SubTypeCONTACTLESS_TCL:
										{								
											// buildTcpAddress sets readerType as a side-effect	
											readerArg[1] = buildTcpAddress("P60", readerSubArg, 106); 
										}
									break;		
									case SCCommJCTerminal_KEIL_SIM_SubTypeI2C:
										{								
											// buildTcpAddress sets readerType as a side-effect	
											readerArg[1] = buildTcpAddress("I2C", readerSubArg, 40); 
										}
										break;		
									case SCCommJCTerminal_KEIL_SIM_SubTypeSPI:
										{								
											// buildTcpAddress processes arguments and sets terminal protocol implicitly
											// readerType is set to the remote access type as a side-effect
											readerArg[1] = buildTcpAddress("SPI", readerSubArg, 41); 
										}
										break;
									case SCCommJCTerminal_KEIL_SIM_SubTypeREMOTE:
										{
											// buildTcpAddress sets readerType as a side-effect
											readerArg[1] = buildTcpAddress("RSSCI", readerSubArg, 234);
										}
										break;
									default:	// should never occur
										break;		
								} 	// end switch s/w protocol media type 	
								
								// build reader name from the address string (if any)
								joinReaderArgs(readerArg);
							}
							else
							{
								System.out.println("Illegal value for Keil-Simulation type used, 'TCL_SIM' assumed");
								readerType = keilTclSimMode;		// use default value
							}
						}
							else
						{
				 			System.out.println("No value for Keil-Simulation type used, 'TCL_SIM' assumed");
				 			readerType = keilTclSimMode;			// use default value 	
						}
						break;										
					}
				case SCCommJCTerminal_I2C:  // I2C to OCS
					{
						readerType = SCCommJCTerminal.i2cMode;

						// set I2C bird parameters if necessary
						if ((readerSubArg.length > 1) &&
							(!readerSubArg[1].isEmpty()))
						{
							// The numeric sub-type goes through Integer.valueOf and only accepts
							// decimal. The bit rate and slave address below also accept a 0x
							// prefix through parseNumber.
							newSubType = Integer.valueOf(readerSubArg[1]);
							
							if ((newSubType >= SCCommJCTerminal_I2cSubTypeMin) 
								&& (newSubType <= SCCommJCTerminal_I2cSubTypeMax))
							{
								switch (newSubType)
							{
									case SCCommJCTerminal_I2cBirdExtPower:	// USB Bird powered by external power supply
										{
											System.out.println("reader sub-type set to 'USB Bird with external power supply'");
											setPowerOption((int)SCCommJCTerminal_I2cBirdExtPower);
											setI2CBirdUsed(true);
											break;
										}
									case SCCommJCTerminal_I2cBirdUsbPower:	// USB Bird powered by USB power
										{									
											System.out.println("reader sub-type set to 'USB Bird powering the target'");
											setPowerOption((int)SCCommJCTerminal_I2cBirdUsbPower);
											setI2CBirdUsed(true);
											break;
										}
									case SCCommJCTerminal_I2cIntelSMB:	// Intel SMB
										{
											System.out.println("reader sub-type set to 'Intel SMB'");
											setI2CBirdUsed(false);
											break;
										}
								}
							}
								else
							{
					 			System.out.println("illegal value for reader sub-type used, 'powered by USB-Bird' assumed");
					 			setI2CBirdUsed(true);
								setPowerOption(SCCommJCTerminal_I2cBirdUsbPower);			// use default value 	
							}
						}
							else
						{
							// no reader sub-type defined, we use USB-Bird Power as default
							setI2CBirdUsed(true);
							setPowerOption((int)SCCommJCTerminal_I2cBirdUsbPower);			// use default value
						}
						
						// if bit rate defined - use it
						// check bits rate limits
						if ((readerSubArg.length > 2) &&
							(!readerSubArg[2].isEmpty()))
						{
							int msgBitRate = parseNumber(readerSubArg, 2);
							if ((msgBitRate >= SCCommJCTerminal_I2cBitRateMin) &&
								(msgBitRate <= SCCommJCTerminal_I2cBitRateMax))
							{
								setBitRate((int)msgBitRate);											
							}
								else
							{
					 			System.out.println("illegal value for bit-rate used, 50kBit/sec assumed");							
						    	// set to default value
				 				setBitRate((int)50);
							}
						}
							else
						{
						    // set to default value
							setBitRate((int)50);
						}

						// if slave address is present - use it
						// check slave address value (bit 0 must be zero)
						if ((readerSubArg.length > 3) &&
							(!readerSubArg[3].isEmpty()))
						{
							int newSlaveAddr = parseNumber(readerSubArg, 3); 
								
							// I2C addresses are given in 8-bit form with the R/W bit clear, so odd
							// values are rejected. For example, 0x91 falls back to 0x90 (144, the
							// I2cSlaveAddrDef).
							if ((newSlaveAddr & 0x01) == 0)
						{
								setSlaveAddress((int)newSlaveAddr);	
							}
								else
							{
						 		System.out.println("Illegal value for slave address used, bit 0 must be zero");
						 		setSlaveAddress((int)0x90);	// set to default value				
							}
						}
							else
						{
							setSlaveAddress((int)0x90);		// set to default value
						}
						break;
					}
				case SCCommJCTerminal_SPI:
					{
						readerType = SCCommJCTerminal.spiMode;
						
						// if bit rate is present - use it, else use the default value
						if (readerSubArg.length > 1) 
						{
							// The SPI rate is an index from 0 to 6, not a frequency. Index 0, the
							// default, is reported as 500kBit/sec.
							int bitRate = Integer.valueOf(readerSubArg[1]);
							if ((bitRate >= SCCommJCTerminal_SPIBitRateMin) && 
								 (bitRate <= SCCommJCTerminal_SPIBitRateMax))
							{
								setSpiBitRate((int)bitRate);
							}
								else
							{
								System.out.println("Illegal value for bit-rate used, 500kBit/sec assumed");
								setSpiBitRate((int)SCCommJCTerminal_SPIBitRateDef);
							}
						}
							else
						{
							setSpiBitRate((int)SCCommJCTerminal_SPIBitRateDef);
						}
					}
					break;
					case SCCommJCTerminal_P40_SIM_TRANSPARENT:		// P40 Simulation
					{
						terminal.setOptionsPCSC(terminal.getOptionsPCSC() | 0x40);						
						// Unlike the Keil branch, a missing sub-type here throws an
						// ArrayIndexOutOfBoundsException, which is reported as "Unknown error". An
						// out-of-range sub-type only prints a message and leaves readerType at its
						// earlier value.
						newSubType = Integer.valueOf(readerSubArg[1]);
						if ((newSubType < SCCommJCTerminal_P40_SIM_SubTypeMin) || (newSubType > SCCommJCTerminal_P40_SIM_SubTypeMax))
						{
							System.out.println("Illegal value for P40-Simulation type used");
						}
						else
						{
							String readerArg[] = new String[2];
							readerArg[0] = ""; 	
							readerArg[1] = null;
							switch (newSubType)
							{
								case SCCommJCTerminal_P40_SIM_SubTypeCONTACTLESS_TCL:		// P40 Simulation Contactless TCL
								{								
									// buildTcpAddress sets readerType as a side-effect	
									readerArg[1] = buildTcpAddress("P40", readerSubArg, 122); 
								}
								break;
								case SCCommJCTerminal_P40_SIM_SubTypeCONTACT:				// P40 Simulation Contact
								{								
									readerArg[1] = buildTcpAddress("P40", readerSubArg, 154); 
								}
								break;
							}
							
							// build reader name from the address string (if any)
							joinReaderArgs(readerArg);
						}						
					}
					break;		
				
				default:	// should never occur
					{
						errorMessage = "Invalid Reader Type";
						readerType = noValue;					
						throw new RuntimeException (errorMessage);
				    }
				} // end switch

		}
			catch (SCCommTerminalException e)
		{
			// Catch SCComm (error) exceptions and build an errormessage
			errorMessage = e.getMessage();
			throw new RuntimeException(errorMessage);
		}    
			catch (Exception e)
		{
			// Catch other exceptions and build an errormessage
			errorMessage = "Unknown error: " + e.getMessage();
			// readerType is reset on generic failures but not on SCComm failures, so after an
			// SCCommTerminalException it may still hold a partially set type.
			readerType = noValue;
			throw new RuntimeException(errorMessage);
		}

		// terminal initialize .. 
		// but do not open!!
		
		return this;	
	}
	
	/**
	 * Joins all elements after the first with single spaces, then trims. The result is null when
	 * nothing is left, so a plain type such as "1" opens with no reader name.
	 */
	private void joinReaderArgs(String readerSubArg[])
	{
		errorMessage = null;
		if ((readerSubArg != null) && (readerSubArg.length > 0))
		{
			readerName="";
			for (int intArg=1; intArg<readerSubArg.length; intArg++)
			{
				readerName+=readerSubArg[intArg]+" ";
			}
			readerName = readerName.trim();
			if (readerName.length() < 1)
			{
				readerName=null;
			}
		}
	}

	/**
	* This method builds a TCP/IP address string from RSSCI and SCR tcp/ip proxy parameters.<br>
	* The sub-arguments used are as follows:<ul>
	* <li>2 = IP-address</li>
	* <li>3 = IP-port</li>
	* <li>4 = indicator if communication log shall be switched on</li>
	* </ul>
	* As a side-effect the TCP/IP options are set at the terminal and the reader type is set to remote access.
	* @param targetName the name of the target used as prefix of the address string
	* @param readerSubArg the sub-arguments describing the reader
	* @param ProtocolType the protocol flags passed to the terminal
	* @return the address string
	*/
	private String buildTcpAddress(String targetName,
								   String readerSubArg[],
								   int ProtocolType)
	{
		String readerArg = "";
		int options = ProtocolType;

		// RSSCI addresses are "RSSCI host:port)" with no "/TcpIp (" prefix. The closing bracket is
		// still appended below, so only the other targets get a balanced pair.
		if (targetName.equalsIgnoreCase("RSSCI"))
		{
			readerArg = targetName + " ";
		}
		else
		{
			readerArg = targetName + "/TcpIp (";
		}

		// An empty sub-argument counts as missing, so "4:1::" still falls back to localhost and
		// the default port.
		if ( (readerSubArg.length > 2) && (!readerSubArg[2].isEmpty()) )
		{
			readerArg += readerSubArg[2];		// IP address or name to be connected to
		}
		else
		{
			readerArg += "localhost";
		}
	
		// same procedure for TCP/IP port
		if ( (readerSubArg.length > 3) && (! readerSubArg[3].isEmpty() ) )
		{
			readerArg += ":" + readerSubArg[3];	// port number or name of application
		}
		else if (targetName.equalsIgnoreCase("i2c"))
		{
			readerArg += ":8050";			// default I2C port number
		}
		else if (targetName.equalsIgnoreCase("spi"))
		{
			readerArg += ":8051";			// default SPI port number
		}
		else if (targetName.equalsIgnoreCase("p40"))
		{
			// P40 gets a blank instead of a port, so its address ends up as "P40/TcpIp (host )".
			readerArg += " ";			// no port number for P40
		}
		else
		{
			readerArg += ":8080";			// default SCR port number
		}
		readerArg += ")";
	
		// add logging flag
		if (readerSubArg.length > 4) 
		{
			if ( readerSubArg[4].equalsIgnoreCase("on") )
			{
				// Logging is switched on only when the fifth sub-argument is "on", in any case.
				// Any other value there leaves it off, while a missing fifth sub-argument turns it
				// on.
				options |= 0x10000;		// switch logging on
			}
		}
		else
		{
			options |= 0x10000;		// switch logging on by default
		}
	
		terminal.setTcpIp(options);
		// This overwrites whatever readerType the Keil or P40 branch had before, so every
		// simulated target that reaches here opens as the generic remote type 10.
		readerType = 10;		// set generic remote reader access type
		return readerArg;
	}
	
	private int parseNumber (String readerSubArg[], int argNumber)
	{
		String msgBitRateStr;
		int msgBitRate = 0;
		
		// A leading "0x" or "0X" switches to hex, so "0x90" and "144" give the same value. A
		// malformed number throws a NumberFormatException to the caller.
		if (	readerSubArg[argNumber].startsWith("0x")
			||	readerSubArg[argNumber].startsWith("0X"))
		{
			msgBitRateStr = readerSubArg[argNumber].substring(2);	
			msgBitRate = Integer.valueOf(msgBitRateStr,16);		
		}
		else
		{
			msgBitRate = Integer.valueOf(readerSubArg[argNumber],10);		
		}
		
		return msgBitRate;
	}

	/**
	* This method sets the com port number for a reader connection by 
	* transferring the argument to the SCCommTerminal object
	* @param readerSubArg the sub-arguments; the second one holds the com port number
	* @return an integer with a com port number
	*/
	private int setComPort (String readerSubArg[])
	throws RuntimeException
	{
		errorMessage = null;
		if (terminal == null)
		{
			errorMessage = "No terminal chosen, call 'init' method before";
			throw new RuntimeException(errorMessage);
		}
		
		try
		{
			terminal.setComPort(Integer.valueOf(readerSubArg[1]));
			return (terminal.getComPort());
		}
			catch (NumberFormatException e)
		{
			// a conversion to Integer was not possible - throw exception
			errorMessage = "Invalid parameter 'COM port' for method 'init' of class 'SCCommJCTerminal'";
			throw new RuntimeException (errorMessage);
		}
			catch (SCCommTerminalException e)
		{
			// Catch SCComm (error) exceptions and build an error message
			errorMessage = e.getMessage();
			throw new RuntimeException(errorMessage);
		}
	}

	/**
	* This method sets the power option for Intel SMB or USB bird connection 
	* by transferring the argument to the SCCommTerminal object
	* @param powerOption the power option to set
	* @return an integer representing the used power mode
	*/
	private int setPowerOption (int powerOption)
		throws RuntimeException
	{
		errorMessage = null;
		if (terminal == null)
		{
			errorMessage = "No terminal chosen, call 'init' method before";
			throw new RuntimeException(errorMessage);
		}
		
		try
		{
			terminal.setI2CPowerOption(powerOption);
			return terminal.getI2CPowerOption();
		}
			catch (NumberFormatException e)
		{
			// a conversion to Integer was not possible - throw exception
			errorMessage = "Invalid parameter 'power option' for method 'init' of class 'SCCommJCTerminal'";
			throw new RuntimeException (errorMessage);
		}
	}
	
	/**
	* This method sets whether the USB Bird (or else Intel SMB) is used for the I2C connection
	* by transferring the argument to the SCCommTerminal object. 
	* @return a boolean representing if Bird is/shall be used
	*/
	private boolean setI2CBirdUsed (boolean birdIsUsed)
		throws RuntimeException
	{
		errorMessage = null;
		if (terminal == null)
		{
			errorMessage = "No terminal chosen, call 'init' method before";
			throw new RuntimeException(errorMessage);
		}
		
		try
		{
			terminal.setI2CBirdIsUsed(birdIsUsed);
			return terminal.getI2CBirdIsUsed();
		}
			catch (NumberFormatException e)
		{
			// a conversion to Integer was not possible - throw exception
			errorMessage = "Invalid parameter 'reader sub-type' for method 'init' of class 'SCCommJCTerminal'";
			throw new RuntimeException (errorMessage);
		}
	}
	
	/**
	* This method sets the I2C bit rate by transferring the argument to the SCCommTerminal object 
	* @param bitRate the I2C bit rate to set
	* @return an integer representing the set bit rate value
	*/
	private int setBitRate (int bitRate)
		throws RuntimeException
	{
		errorMessage = null;
		if (terminal == null)
		{
			errorMessage = "No terminal chosen, call 'init' method before";
			throw new RuntimeException(errorMessage);
		}
		
		try
		{
			terminal.setI2CBitRateOption(bitRate);
			return terminal.getI2CBitRateOption();
		}
			catch (NumberFormatException e)
		{
			// a conversion to Integer was not possible - throw exception
			errorMessage = "Invalid parameter 'bitrate' for method 'init' of class 'SCCommJCTerminal'";
			throw new RuntimeException (errorMessage);
		}
	}
	
	/**
	* This method sets the I2C slave address by transferring the argument to the SCCommTerminal object 
	* @param slaveAddress the I2C slave address to set
	* @return an integer representing the set slave address value
	*/
	private int setSlaveAddress (int slaveAddress)
		throws RuntimeException
	{
		errorMessage = null;
		if (terminal == null)
		{
			errorMessage = "No terminal chosen, call 'init' method before";
			throw new RuntimeException(errorMessage);
		}
		
		try
		{
			terminal.setI2CSlaveAddrOption(slaveAddress);
			return terminal.getI2CSlaveAddrOption();
		}
			catch (NumberFormatException e)
		{
			// a conversion to Integer was not possible - throw exception
			errorMessage = "Invalid parameter 'slave address' for method 'init' of class 'SCCommJCTerminal'";
			throw new RuntimeException (errorMessage);
		}
	}

	/**
	* This method sets the SPI bit rate by transferring the argument to the SCCommTerminal object 
	* @param bitRate the SPI bit rate option to set
	* @return an integer representing the set bit rate value
	*/
	private int setSpiBitRate (int bitRate)
		throws RuntimeException
		{
			errorMessage = null;
			if (terminal == null)
			{
				errorMessage = "No terminal chosen, call 'init' method before";
				throw new RuntimeException(errorMessage);
			}
			
			try
			{
				terminal.setSPIBitRateOption(bitRate);
				return terminal.getSPIBitRateOption();
			}
				catch (NumberFormatException e)
			{
				// a conversion to Integer was not possible - throw exception
				errorMessage = "Invalid parameter 'bitrate' for method 'init' of class 'SCCommJCTerminal'";
				throw new RuntimeException (errorMessage);
			}
		}

	
	/**
	 * Returns the name of the object.<br>
	 *
	 * @return The String "SCCommJCTerminal"
	 */
	@Override
	public String toString()
	{
		return "SCCommJCTerminal";
	}	

	/**
	 * Returns the last error message.<br>
	 * @return last error message
	 */
    @Override
    public String getErrorMessage(){
    	return errorMessage;
    }
	
	/**
	* Opens the reader pointed by this JCTerminal Object.<br>
	* Its not dependent on the timeout.<br>
	*/
	@Override
	public void open ()
	{
		errorMessage = null;
		// Clearing lastOptions forces send() to push the PCSC options again after a reopen.
		lastOptions = noValue;	// reset in order to enforce new selection at first use.
		if (terminal == null)
		{
			errorMessage = "No terminal chosen, call 'init' method before";
			throw new RuntimeException(errorMessage);			
		}		
		try
		{
			// Closes first so that open() can be called again on an already open terminal. close()
			// never throws, it only records errors.
			close();
			terminal.openTerminal(readerType,readerName);
		}
			catch (SCCommTerminalException e)
		{
			errorMessage = e.getMessage();
			throw new RuntimeException(errorMessage);
		}
		catch (Exception e)
		{
			// Catch other exceptions and build an errormessage
			errorMessage = e.getMessage();
			throw new RuntimeException(errorMessage);
		} 
	}
	
	/**
	* Closes the reader pointed by this JCTerminal Object.<br>
	*/
	@Override
	public void close ()
	{
		errorMessage = null;
		try
		{
			if (terminal == null)
			{
				errorMessage = "No terminal chosen, call 'init' method before";
			}
			else	// no error - close terminal
			{
				terminal.close();
			}
			lastOptions = noValue;	// reset in order to enforce new selection at first use.
		}
	    catch (SCCommTerminalException e)
		{
	    	errorMessage = e.getMessage();		
	    }
	    catch (Exception e) {
	    	errorMessage = e.getMessage();		
	    }
	}
	
    /**
    * @see com.ibm.jc.JCTerminal#waitForCard(int)
    * @throws JCException
    */
	@Override
	public byte [] waitForCard(int timeout)
	{
		return waitForCard(timeout, false);
	}
	
    /**
    * @see com.ibm.jc.JCTerminal#waitForCard(int, boolean)
    * @throws JCException
    */
	@Override
	public byte [] waitForCard(int timeout, boolean isWarm)
	{
		return waitForCard(timeout, isWarm, false);
	}

	/**
	* Waits for a card to be inserted for the given time.<br>
	*
	* @param   timeout   The timeout for the card to be inserted
	* @param   isWarm    true for warm reset false otherwise
	* @param   resetOnly true for reset only false otherwise
	*
	* @return  ATR from Card if a card has been inserted and the procedure was successful.
	* @throws  JCException
	*/
	@Override
	public byte[] waitForCard(int timeout, boolean isWarm, boolean resetOnly) 
	{
		errorMessage = null;
		try
		{	
			lastOptions = noValue;	// reset in order to enforce new selection at first use.
			if (terminal == null)
			{
				errorMessage = "No terminal chosen, call 'init' method before";
				throw new JCException(-6, null, errorMessage);
			}
			
			int termState = terminal.getTerminalState();
			// States 2 (connected) and 3 (active) skip the open, so waitForCard can be used
			// straight after init without calling open().
			if ((termState != 2) &&
				(termState  != 3))		// only open the terminal if not already connected or active
			{
				terminal.openTerminal(readerType,readerName);			// open connection if not done already 
			}
			// Clears the last recorded response before the reset, so a stale response is not
			// reported for this call.
			new TraceJCTerminal().setLastResponse("".getBytes(), true);
			return terminal.reset(isWarm, timeout);
		} 
		catch (SCCommTerminalException e)
		{
			errorMessage = e.getMessage();
			throw new JCException(-6, null, errorMessage);
		}
		catch (Exception e)
		{
			errorMessage = e.getMessage();
			throw new JCException(-6, null, errorMessage);
		}	
	}
		
	/**
	* Returns the state of the terminal.<br>
	*
	* @return  the JCTerminal state of the terminal
	*/
	@Override
	public int getState() 
	{
		// Maps the SCComm state codes to JCTerminal codes: 0 becomes 8, 1 stays 1, 2 stays 2, and
		// 3 becomes 4. An unknown state returns 8 and sets an error message.
		int jcTermState = 8;		// disconnected

		errorMessage = null;
		
		if (terminal == null)
		{
			errorMessage = "No terminal opened!";
			return jcTermState;
		}
		
		switch (terminal.getTerminalState())
		{
		case 0:		// disconnected
			jcTermState = 8;
			break;
		case 1:		// available
			jcTermState = 1;
			break;
		case 2:		// connected
			jcTermState = 2;
			break;
		case 3:		// active
			jcTermState = 4;
			break;
		default:
			errorMessage = "Unknown terminal state!";
			break;
		}
			
		return jcTermState;	
	}
		
	/**
	* Sends an APDU.<br>
	*
	* @param   channelNumber  number of the channel on which the APDU should be send
	* @param   apdu  The APDU in a byte Array
	* @param   offset offset of the APDU in the array
	* @param   length length of the APDU
	*
	* @return  APDU-Response from Card.
	* @throws JCException
	*/
	@Override
	public byte[] send(int channelNumber, byte[] apdu, int offset, int length) 
	{
		errorMessage = null;
		try
		{
			if (terminal == null)
			{
				errorMessage = "No terminal chosen, call 'init' method before";
				throw new JCException(-6, null, errorMessage);
			}
			if ((apdu == null) ||
				(apdu.length < 1) || 
				(apdu.length < offset+length))
			{
				// apdu to send is either NULL or is empty - throw exception			
				errorMessage = "APDU to send invalid (length not valid or no data to send available)!";
				throw new JCException(-6, null, errorMessage);
			}						

			// Check options (only used for time optimization, so done only if necessary)
			if (readerType == SCCommJCTerminal.pcscMode)
			{
				// The options are only passed down for PCSC mode, and only when they differ from
				// the last value sent. Any reset of lastOptions to -1 forces a resend.
				if (terminal.getOptionsPCSC() != lastOptions)
				{
					// the PCSC options have been changed since the last call to the SCComm 
					// lower layer must be informed
					terminal.setOptionsPCSC(terminal.getOptionsPCSC());
					lastOptions = terminal.getOptionsPCSC();
				}
			}

			// Clears the last recorded response before sending.
			new TraceJCTerminal().setLastResponse("".getBytes(), true);
			byte [] response = terminal.sendApdu(apdu, offset, length);

			if (response == null)
			{
				// the response is NULL - throw exception			
				errorMessage = "Response does not contain any data!" ;
				throw new JCException(-6, null, errorMessage);
			}
			
			return response;
		}
		catch (SCCommTerminalException e)
		{
			errorMessage = e.getMessage();
			throw new JCException(-6, null, errorMessage);
		}
		catch (Exception e)
		{
			errorMessage = e.getMessage();
			throw new JCException(-6, null, errorMessage);
		}
	}
	
    /**
     * This Method sends raw data to the the Card for the given time.<br>
     *
     * @param   rawin    data to be sent raw to the card
     * @param   offset   offset of the data in the array
     * @param   length   length of the data
     * @param   timeout  The timeout to wait for the card
     * @return  RAW-Response from Card
     * @throws JCException
     */
    @Override
    public byte [] sendraw (byte[] rawin, int offset, int length, int timeout)
    {
		errorMessage = null;
		try
		{
			if (terminal == null)
			{
				errorMessage = "No terminal choosen, call 'init' method before";
				throw new JCException(-6, null, errorMessage);
			}
			if ((rawin == null) ||
				(rawin.length < 1) || 
				(rawin.length  < offset+length))
			{
				// apdu to send is either NULL or is empty - throw exception			
				errorMessage = "APDU (RAW) to send invalid (length not valid or no data to send available)!";
				throw new JCException(-6, null, errorMessage);
			}						

			// Copies the slice so that the lower layer always gets offset 0 and the exact length.
			byte  [] rawToSend = new byte[length];
			for (int counter = 0; counter < length; counter ++)
			{
				rawToSend[counter] = rawin[offset+counter];
			}

			// Check options (only used for time optimization, so done only if necessary)
			if (readerType == SCCommJCTerminal.pcscMode)
			{
				if (terminal.getOptionsPCSC() != lastOptions)
				{
					// the PCSC options have been changed since the last call to the SCComm 
					// lower layer must be informed
					terminal.setOptionsPCSC(terminal.getOptionsPCSC() | 0x40);
					lastOptions = terminal.getOptionsPCSC();
				}
			}
			new TraceJCTerminal().setLastResponse("".getBytes(), true);
			byte [] response = terminal.sendraw(rawToSend, 0, rawToSend.length, timeout);
			if (response == null)
			{
				// the response is NULL - throw exception			
				errorMessage = "Response does not contain any data!" ;
				throw new JCException(-6, null, errorMessage);
			}
			return response;
		}
		catch (SCCommTerminalException e)
		{
			errorMessage = e.getMessage();
			throw new JCException(-6, null, errorMessage);
		}
		catch (Exception e)
		{
			errorMessage = e.getMessage();
			throw new JCException(-6, null, errorMessage);
		}
    }
	/**
	* Lists all readers available at the underlying SCComm layer.<br>
	*		
	* @return an array of Strings containing the reader names detected 
	* by the underlying SCComm layer, or null if no terminal is initialised
	*/
	@Override
	public String[] listReaders()
	{	
		errorMessage = null;
		if (terminal == null)
		{
			return null;
		}
		
		return terminal.getAvailableReaderList();		
	}

	/**
     * returns the reader name of the terminal
     * @return the reader name, or an empty string if no terminal is initialised
     */
    @Override
    public String getReaderName() 
    {   
		if (terminal == null)
		{
			return "";
		}
		
		return (terminal.getReaderName());
    }
    
	/**
     * get the reader type actually used
     * @return terminalType (int value)
     */
    public int getReaderType() 
    {   
    	return readerType;
    }
    
    /**
     * sends an APDU without a log.
     *
     * @param channelNumber
     *            number of the channel on which the APDU should be send
     * @param apdu
     *            The APDU in a byte Array
     * @return APDU-Response from Card.
     * @throws JCException
     */
    @Override
    public byte[] sendWithoutLog(int channelNumber, byte[] apdu, int offset, int length) {
    	return send(channelNumber, apdu, offset, length);  
    }
    
    /**
     * Stores the reader name used when opening the terminal.<br>
     */
    @Override
    public void setReaderName(String storeReaderName)
    {
        // Both branches store storeReaderName, so the name is always replaced, including by null.
        if (this.readerName == null)
        {
            this.readerName = storeReaderName;        
        }
        else if (this.readerName != null && !this.readerName.equals(storeReaderName))
        {
            this.readerName = storeReaderName;
        }
    }
    
    /**
     * Dispatches the IOCTL_REQ_* codes. The data, offset and length arguments are not used.
     */
    @Override
    public byte[] ioctl (int request,
		                 byte[] data,
		                 int offset,
		                 int length) 
    {
    	errorMessage = null;
    	if (request == SCCommJCTerminal.IOCTL_REQ_UID)
    	{
    		// UID, ATQ and SAK are only available for TCL transparent or Keil TCL simulation with
    		// an active card (state 3). The other remote simulation types are refused.
    		if ( ((readerType == SCCommJCTerminal.tclMode) || (readerType == SCCommJCTerminal.keilTclSimMode))
    				&& (terminal.getTerminalState() == 3) )
			{
    			return terminal.getUniqueIdentifier();
			}
    		else
    		{
				errorMessage = "Get 'UID' not supported by this terminal or terminal/card not opened!";
				throw new JCException(-6, null, errorMessage);
    		}
    	}   
    	else if (request == SCCommJCTerminal.IOCTL_REQ_ANSWERTOREQUEST)
    	{
    		if ( ((readerType == SCCommJCTerminal.tclMode) || (readerType == SCCommJCTerminal.keilTclSimMode))
    				&& (terminal.getTerminalState() == 3) )
			{
    			return terminal.getAnswerToRequest() ;
			}
    		else
    		{
				errorMessage = "Get 'UID' not supported by this terminal or terminal/card not opened!";
				throw new JCException(-6, null, errorMessage);
    		}
    	}   
    	else if (request == SCCommJCTerminal.IOCTL_REQ_SELECTACKNOWLEDGE)
    	{
    		if ( ((readerType == SCCommJCTerminal.tclMode) || (readerType == SCCommJCTerminal.keilTclSimMode))
    				&& (terminal.getTerminalState() == 3) )
			{
    			// setup a byte-array with the SelectAcknowledge value
    			byte [] saByte = new byte[1];
    			saByte[0] = terminal.getSelectAcknowledge() ;
    			return saByte;
			}
    		else
    		{
				errorMessage = "Get 'UID' not supported by this terminal or terminal/card not opened!";
				throw new JCException(-6, null, errorMessage);
    		}
    	}   
    	else if (request == SCCommJCTerminal.IOCTL_REQ_PROCESSINGTIME)
    	{
    		// Processing time is available for any reader type, but only with an active card
    		// (state 3). Unlike the other requests, a null terminal throws a NullPointerException
    		// here, not a JCException.
    		if ( (terminal.getTerminalState() == 3) )
			{
    			// 64bit value, most significant byte first
    			byte [] returnVal = new byte[8];
    			long processingValue = terminal.getProcessingTime();
    			
    			for (int byteCount = 0; byteCount < returnVal.length; byteCount++)
    			{	
    				// Writes the 64-bit value most significant byte first: byteCount 0 takes the
    				// low byte and puts it in returnVal[7]. For example, 0x0102 gives bytes 00 00
    				// 00 00 00 00 01 02.
    				returnVal[(returnVal.length - byteCount) - 1]  = (byte)((processingValue >> (byteCount*8)) & 0xFF);
    			}
    			return returnVal;
			}
    		else
    		{
				errorMessage = "Get 'Processing Time' not possible if the terminal/card not opened!";
				throw new JCException(-6, null, errorMessage);
    		}
    	}   
    	else
    	{
			errorMessage = "Unsupported 'IOCTL' request!";
			throw new JCException(-6, null, errorMessage);
    	}
    	
    }

	@Override
	public byte[] send(int channel, byte[] apdu, int offsetSB, int sizeSB, byte extLEn) {
		// The extended-length variant always fails here with code -8, unlike the other failures,
		// which use -6.
		throw new JCException(-8, null, "Supported only for SCR readers!!!");
	}
}
