package com.ibm.jc.terminal;

import com.ibm.jc.JCException;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.tools.JCShell;
import com.ibm.jc.tools.CardHelper;
import com.nxp.id.javacard.wrapper.scr01.SCRTerminal;
import com.nxp.id.javacard.wrapper.scr01.SCRTerminalException;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implementation of a terminal for a SCR01 CLF Reader
 */
public class SCRJCTerminal extends JCTerminal {

	/**
	 * Stays null until init builds it. Every method that touches the hardware checks it first and
	 * fails with a "call 'init'" or "must be opened" error.
	 */
	private SCRTerminal reader = null;
	
	public static final String SCR_READER_SWP_SUPPORT = "SWP";
	public static final String SCR_READER_DWP_SUPPORT = "DWP";
	public static final String SCR_READER_ISO7816_SUPPORT = "ISO7816";
	public static final String SCR_READER_SPI_SUPPORT = "SPI";
	public static final String SCR_READER_SWP_AND_SPI_SUPPORT = "SWP_SPI";
	public static final String SCR_READER_DWP_AND_SPI_SUPPORT = "DWP_SPI";
	public static final String SCR_READER_I2C_SUPPORT = "I2C";
	public static final String SCR_READER_SCI2C_SUPPORT = "SCI2C";

/**************************************************************************************
*********************************** CONSTANTS *****************************************
***************************************************************************************/	
	
	// ISO7816 reader protocols
	public static final int ISO7816_PROTOCOL_T0 = 0;
	public static final int ISO7816_PROTOCOL_T1 = 1;
	public static final int ISO7816_PROTOCOL_AUTO = 2;
	
	// SWP card emulation parameters
	public static final int SCR01_SWP_ACTIVATION_MODE_BUS = 0x0;
	public static final int SCR01_SWP_ACTIVATION_MODE_ACT = 0x1;
	public static final int SCR01_SWP_ACTIVATION_MODE_HCI = 0x2;

	public static final Byte SCR01_SWP_GATE_CARD_EMULATION_TYPEA = (byte) 0x0;
	public static final Byte SCR01_SWP_GATE_WIRED_MODE = (byte) 0x1;
	public static final Byte SCR01_SWP_GATE_CARD_EMULATION_TYPEB = (byte) 0x2;
	public static final Byte SCR01_SWP_GATE_CARD_EMULATION_TYPEF = (byte) 0x3;
	public static final Byte SCR01_SWP_APDU_CARD_ETSI_GATE = (byte) 0x4;

	public static final int SCR01_SWP_POWER_CYCLE_DISABLED = 0;
	public static final int SCR01_SWP_POWER_CYCLE_ENABLED = 1;

	// Default frequency and voltage
	public static final double SCR01_DEFAULT_FREQUENCY = 5.0;
	public static final double SCR01_SWP_DEFAULT_VOLTAGE = 3.0;
	
	// Frequency value for SWP
	public static final double SCR01_DEFAULT_SWP_FREQUENCY = 1.0;

	// Waiting times
	public static final int SWP_DEFAULT_WAITING_TIME = 1000;
	public static final int ISO7816_DEFAULT_WAITING_TIME = 20000000; 

	// SPI/I2C
	public static final double SCR01_SPI_DEFAULT_BITRATE = 1000.0;
	public static final double SCR01_I2C_DEFAULT_BITRATE = 1000.0;
	
	// Dual Interface
	public static final byte DUALIF_NONE 				= 0;
	public static final byte DUALIF_SWP_SPI5 			= 1;
	public static final byte DUALIF_DWP_TP1TP2_SPI5 	= 2;
	public static final byte DUALIF_DWP_IO3IO4_SPI5		= 3;
	
	public static final byte DUALIF_SWP_UART			= 4;
	public static final byte DUALIF_DWP_TP1TP2_UART		= 5;
	public static final byte DUALIF_DWP_IO3IO4_UART		= 6;
	
	// SPI dual communication mode
	public static final byte SPI_ONLY_ENABLED 	= 0;
	public static final byte SPI_AND_DWP_ENABLED 	= 1;
	public static final byte SPI_AND_SWP_ENABLED	= 2;
	
	// IO1 configuration
	public static final byte CLK_MODE_ISO7816   = 0;
	public static final byte CLK_MODE_HIGH      = 1;
	public static final byte CLK_MODE_LOW       = 2;
	public  static final byte CLK_MODE_NONE      = 3;

	// RST1 configuration
	public static final byte RST_MODE_ISO7816 = 0;
	public static final byte RST_MODE_HIGH    = 1;
	public static final byte RST_MODE_LOW     = 2;

	// Second interface configuration
	public static final byte SECIF_NONE               = 0;
	public static final byte SECIF_DWP_IO3IO4         = 1;
	public static final byte SECIF_SPI_CLKIO1IO2IO3   = 2;
	public static final byte SECIF_I2C_IO2IO3         = 3;
	public static final byte SECIF_S2C_IO2IO3         = 4; // Smart class I2C
	public static final byte SECIF_I2C_CLKIO1         = 5;
	public static final byte SECIF_SPI_CLKIO1IO2IO3IO4 = 6;
	public static final byte SECIF_DWP_TP1TP2          = 7;
	public static final byte SECIF_RAWI2C_IO3IO4       = 8;
	public static final byte SECIF_RAWI2C_CLKIO1       = 9;


	
// Variables to switch on interface
public static final byte DUAL_COMM_SPI 	= 0;
public static final byte DUAL_COMM_SWP 	= 1;
public static final byte ISO7816 			= 2;
public static final byte SCI2C 			= 3;

// SCR01 configuration parameters
// Reader Protocol
private int readerProtocol = ISO7816_PROTOCOL_AUTO;
// Activation Mode
private byte activationMode = SCR01_SWP_ACTIVATION_MODE_HCI;

// Power Cycle
private byte powerCycle = SCR01_SWP_POWER_CYCLE_ENABLED;
// SWP Gate
private byte swpGate = SCR01_SWP_GATE_WIRED_MODE;

// Waiting time
private int waitingTime = SWP_DEFAULT_WAITING_TIME;

// Target comm interface
private int targetCommInterface = DUAL_COMM_SWP;

private boolean iso7816Mode = false;
// Default ISO7816 interface
private boolean defaultIso = true;
/**
 * This is static, so every instance shares it and the last init call wins. init sets 0 for SWP,
 * DWP and the dual modes, 1 for ISO7816 and for the no-parameter defaults, 99 for SPI, 98 for raw
 * I2C and 97 for SCI2C.
 */
public static int presentTerm = 99;

// SWP enabled
private boolean swpEnabled = false;
// SPI enabled
private boolean spiEnabled = false;
// DWP enabled
private boolean dwpEnabled = false;

// SPI/DWP dual communication
private boolean spiOnly = false;
private boolean spiAndDwp = false;
// SPI/SWP
private boolean spiAndSwp = false;

private boolean dualComm = false;

// Raw I2C terminal
private boolean rawI2c = false;
private boolean sci2c = false;

private double voltage = SCR01_SWP_DEFAULT_VOLTAGE;
private boolean voltageSet = false;
private static final byte defaultControlByte = (byte)0x50;
private byte controlByte = defaultControlByte;
private boolean controlByteSet = false;
private double frequency = SCR01_DEFAULT_FREQUENCY;
private boolean frequencySet = false;

private double bitRate = SCR01_SPI_DEFAULT_BITRATE;
private boolean bitRateSet = false;

// Reader name
private String readerName = null;

/** Default SWP frequency */
private double swpFrequency = SCR01_DEFAULT_SWP_FREQUENCY; 
private boolean swpFrequencySet = false;

// delayed Start parameter
private int startDelayFirst = 0;
private int startDelaySecond = 0;

// Logging 
private boolean logEnabled = false;
/**
 * The date and time are taken once, when the object is built. Every log started by this instance
 * therefore reuses one file name.
 */
private String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
private String time = new SimpleDateFormat("HH-mm-ss").format(new Date());
/**
 * The name comes out as "scrLog<yyyy-MM-dd>_<HH-mm-ss> .txt", with a space before the extension.
 */
private String logFileName = "scrLog" + date + "_" + time + " " + ".txt";

// Timer variables
private boolean timerRunning = false; 
private int elapsedTime = 0;
//Default interface
private int timerInterface = DUAL_COMM_SPI;

public static final int ACTIVATION_TIME_AFTER_VCC = 10000;
/** Second interface I/O configuration */
private byte ioMode = SECIF_NONE;
/** Clock configuration */
private byte clkMode = CLK_MODE_LOW;
/** Second interface RST1 configuration */
private byte resetMode = RST_MODE_HIGH;

private boolean ioModeSet = false;
private boolean clkModeSet = false;
private boolean resetModeSet = false;

	/**
	 * These codes differ from the ones init uses for presentTerm: 1 is SWP, 2 DWP, 3 ISO7816, 4
	 * SPI, 97 SCI2C and 98 raw I2C. Flags are only ever switched on here, never off, and unknown
	 * codes are ignored.
	 */
	public void setTerminalInterface(int terminalInterface) {
		switch (terminalInterface) { 
			case 1:
				swpEnabled = true;
				break;
			case 2:
				dwpEnabled = true;
				break;
			case 3:
				iso7816Mode = true;
				break;
			case 4:
				spiEnabled = true;
				break;
			case 97:
				sci2c = true;
				break;
			case 98:
				rawI2c = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Initializes the terminal
	 * 
	 * @param parameters an optional string containing the parameters needed to initialize the reader separated by colons (:). 
	 * 		  The first parameter selects the interface:
	 * 			 SWP - SWP is used as the Wired Communication between the Reader and the SE.
	 * 			 DWP - DWP is used as the Wired Communication between the Reader and the SE.
	 * 			 SPI - SPI is used as the Wired Communication between the Reader and the SE.
	 * 			 SWP_SPI - SWP and SPI are used as the Wired Communication between the Reader and the SE.
	 * 			 DWP_SPI - DWP and SPI are used as the Wired Communication between the Reader and the SE.
	 *			 ISO7816 - Configures the reader for ISO7816 protocol
	 *			 I2C - Configures the reader for Raw I2C
	 *			 SCI2C - Configures the reader for Smart Class I2C
	 * 		  For SWP and DWP the following parameters are:
	 * 		  1. reader protocol (0 = T0, 1 = T1, 2 = auto (default))
	 * 		  2. frequency. For SWP the default is 5.0.
	 * 		  3. activation mode used while activating SWP.
	 * 		       0. Bus
	 * 		       1. Activation with status wire
	 * 			   2. Activation with HCI commands (default)
	 * 		  4. power cycle mode.
	 * 		       0. Disabled
	 * 			   1. Enabled (default)
	 * 		  5. SWP Gate.
	 * 			 0. Card Emulation (default)
	 * 			 1. Terminal wired mode
	 * 			 2. Card Emulation Type B
	 * 			 3. Card Emulation Type F
	 * 			 4. APDU card ETSI gate
	 * 		  6. Waiting Time (expressed in milliseconds, default 1000).
	 * 			 Specifies the value of the time span the SCR01 waits for the response from a device. 
	 * 		  7. Power supply voltage (in Volts, default 3.0).
	 * 		  8. SWP frequency. For SWP the default is 1.0.
	 * 		  9. Enable/disable logging. To enable logging mention 1, any other value disables logging. 
	 * 		  SWP_SPI and DWP_SPI take the SPI bit rate as parameter 9 and logging as parameter 10.
	 */
	@Override
	public JCTerminal init(Object parameters)  {
		// The parameter string is split on ':' and each field is read by its position. An empty
		// field, or one past the end, leaves that field to its parser's default. For example,
		// "SWP:1::2" gives T1, the default frequency 5.0 and activation mode HCI.
		String params = null;
		String configParameters[] = null;
		
		if(parameters != null) { 
			params = (String)parameters;
			configParameters = params.split(":");
			
			// The first field is trimmed and compared without regard to case, so " swp" selects
			// SWP. The other fields are not trimmed, so a field with spaces around a number fails
			// to parse and falls back to its default.
			if(configParameters[0].trim().equalsIgnoreCase(SCR_READER_DWP_SUPPORT)) {
				// The interface flags must be set before the parsers run, because parseFrequency
				// and parseSwpFrequency only fill in their defaults when swpEnabled is already
				// true. For DWP, an empty frequency field therefore leaves frequencySet false.
				dwpEnabled = true;
				presentTerm = 0;
				// Parse reader protocol if set
				parseReaderProtocol(configParameters, 1); 
				// Parse frequency if set
				parseFrequency(configParameters, 2);
				// Parse activation mode if set
				parseActivationMode(configParameters, 3);
				// Parse power cycle if set
				parsePowerCycle(configParameters, 4);
				// Parse the SWP Gate 
				parseSwpGate(configParameters, 5);
				// Parse waiting time
				parseWaitingTime(configParameters, 6);
				// Parse voltage
				parseVoltage(configParameters, 7);
				// Parse SWP frequency
				parseSwpFrequency(configParameters, 8);
				// Parse logging 
				parseLogging(configParameters, 9);
			} else if(configParameters[0].trim().equalsIgnoreCase(SCR_READER_ISO7816_SUPPORT)) {
				// In this branch the timeout at position 2 is read by parseTimeout, whose default
				// is ISO7816_DEFAULT_WAITING_TIME rather than the SWP default of 1000.
				defaultIso = true;
				iso7816Mode = true;
				presentTerm = 1;
				// Parse reader protocol if set
				parseReaderProtocol(configParameters, 1);
				// Parse Timeout
				parseTimeout(configParameters, 2);
				// Parse the voltage
				parseVoltage(configParameters, 3);
				// Parse the frequency
				parseFrequency(configParameters, 4);
				// Parse logging
				parseLogging(configParameters, 5);
			} else if(configParameters[0].trim().equalsIgnoreCase(SCR_READER_SWP_SUPPORT)) {
				swpEnabled = true;
				presentTerm = 0;
				// Parse reader protocol if set
				parseReaderProtocol(configParameters, 1); 
				// Parse frequency if set
				parseFrequency(configParameters, 2);
				// Parse activation mode if set
				parseActivationMode(configParameters, 3);
				// Parse power cycle if set
				parsePowerCycle(configParameters, 4);
				// Parse the SWP Gate 
				parseSwpGate(configParameters, 5);
				// Parse waiting time
				parseWaitingTime(configParameters, 6);
				// Parse the voltage
				parseVoltage(configParameters, 7);
				// Parse the SWP frequency
				parseSwpFrequency(configParameters, 8);
				// Parse logging
				parseLogging(configParameters, 9);
			} else if(configParameters[0].trim().equalsIgnoreCase(SCR_READER_SPI_SUPPORT)) {
				// presentTerm is set to 99, the same value as its static initializer. Position 1
				// holds the companion interface: 0 for SPI only, 1 for SPI plus DWP, 2 for SPI
				// plus SWP.
				spiEnabled = true;
				presentTerm = 99;
				// Parse enabled interfaces
				parseEnabledProtocols(configParameters, 1);
				// Parse the SPI bit rate
				parseBitRate(configParameters, 2);
				// Parse the voltage
				parseVoltage(configParameters, 3);
				// Parse the SWP frequency
				parseSwpFrequency(configParameters, 4);
				// Parse logging
				parseLogging(configParameters, 5);
			} else if(configParameters[0].trim().equalsIgnoreCase(SCR_READER_SWP_AND_SPI_SUPPORT)){
				// Both interface flags are set together with dualComm. waitForCard and send then
				// take the dual-communication path before any single-interface path.
				swpEnabled = true;
				spiEnabled = true;
				presentTerm = 0;
				dualComm = true;
				// Parse reader protocol if set
				parseReaderProtocol(configParameters, 1);
				// Parse frequency
				parseFrequency(configParameters, 2);
				// Parse activation mode if set
				parseActivationMode(configParameters, 3);
				// Parse power cycle if set
				parsePowerCycle(configParameters, 4);
				// Parse the SWP Gate 
				parseSwpGate(configParameters, 5);
				// Parse waiting time
				parseWaitingTime(configParameters, 6);
				// Parse the voltage
				parseVoltage(configParameters, 7);
				// Parse the SWP frequency
				parseSwpFrequency(configParameters, 8);
				// Parse the SPI bit rate
				parseBitRate(configParameters, 9);
				// Logging
				parseLogging(configParameters, 10);
			} else if(configParameters[0].trim().equalsIgnoreCase(SCR_READER_DWP_AND_SPI_SUPPORT)) {
				dwpEnabled = true;
				spiEnabled = true;
				presentTerm = 0;
				dualComm = true;
				// Parse reader protocol if set
				parseReaderProtocol(configParameters, 1);
				// Parse frequency
				parseFrequency(configParameters, 2);
				// Parse activation mode if set
				parseActivationMode(configParameters, 3);
				// Parse power cycle if set
				parsePowerCycle(configParameters, 4);
				// Parse the SWP Gate 
				parseSwpGate(configParameters, 5);
				// Parse waiting time
				parseWaitingTime(configParameters, 6);
				// Parse the voltage
				parseVoltage(configParameters, 7);
				// Parse the SWP frequency
				parseSwpFrequency(configParameters, 8);
				// Parse the SPI bit rate
				parseBitRate(configParameters, 9);
				// Logging
				parseLogging(configParameters, 10);
			} else if(configParameters[0].trim().equalsIgnoreCase(SCR_READER_I2C_SUPPORT)) {
				presentTerm = 98;
				rawI2c = true;
				// Parse reader protocol if set
				parseReaderProtocol(configParameters, 1);
				// Bit rate parsing
				parseBitRate(configParameters, 2);
				// Voltage parsing
				parseVoltage(configParameters, 3);
				// Frequency
				parseFrequency(configParameters, 4);
				// Control Byte
				parseControlByte(configParameters, 5);
				// Parse waiting time
				parseWaitingTime(configParameters, 6);
				// Logging
				parseLogging(configParameters, 7);
				// The IO, RST and CLK fields are only read when exactly 11 fields are given. With
				// 9 or 10 fields they are ignored, and activation falls back to the fixed
				// defaults.
				if (configParameters.length > 8 && configParameters.length == 11)
				{
					// IO parameter parsing
					parseIoMode(configParameters, 8);
					// RST parameter parsing
					parseResetMode(configParameters, 9);
					// CLK parameter parsing
					parseClkMode(configParameters, 10);
				}
			} else if (configParameters[0].trim().equalsIgnoreCase(SCR_READER_SCI2C_SUPPORT))
			{
				presentTerm = 97;
				sci2c = true;
				parseReaderProtocol(configParameters, 1);
				// Bit rate parsing
				parseBitRate(configParameters, 2);
				// Voltage
				parseVoltage(configParameters, 3);
				// Frequency
				parseFrequency(configParameters, 4);
				// Power cycle
				parsePowerCycle(configParameters, 5);
				// Parse waiting time
				parseWaitingTime(configParameters, 6);
				// Logging
				parseLogging(configParameters, 7);
				if (configParameters.length > 8 && configParameters.length == 11)
				{
					// IO parameter parsing
					parseIoMode(configParameters, 8);
					// RST parameter parsing
					parseResetMode(configParameters, 9);
					// CLK parameter parsing
					parseClkMode(configParameters, 10);
				}
			}
			else {
				// Any first field that is not one of the listed interfaces ends init here, before
				// a reader is built.
				throw new RuntimeException("The provided protocol is not supported by SCR01 reader.");
			}
			
			
		}
		else { // initialization with defaults
			// With no parameters the terminal uses its defaults. Because defaultIso is true, the
			// reader is built below from the default voltage (3.0) and frequency (5.0).
			readerProtocol = ISO7816_PROTOCOL_AUTO;
			voltageSet = false;
			frequencySet = false;
			controlByteSet = false;
			defaultIso = true;
			swpEnabled = false;
			spiEnabled = false; 
			dwpEnabled = false;
			spiOnly = false;
			spiAndDwp = false;
			spiAndSwp = false;
			dualComm = false;
			// Wrapper terminal
			presentTerm = 1;
			rawI2c = false;
			sci2c = false;
		}
		
		// Reader initialization
		try {
			// Which constructor runs depends on the interface and on which values the parsers
			// marked as set. Raw I2C also passes the control byte.
			if(swpEnabled || dwpEnabled) {
				if(frequencySet)
					reader = new SCRTerminal(voltage, frequency);
				else
					reader = new SCRTerminal(voltage);
			} else if(rawI2c) {
				reader = new SCRTerminal(voltage, frequency, controlByte);
			} else {
				// For default clf communication interface
				if(!defaultIso && !spiEnabled && !sci2c) {
					if(frequencySet && voltageSet)
						reader = new SCRTerminal(voltage, frequency);
					else if(voltageSet)
						reader = new SCRTerminal(voltage);
					else
						reader = new SCRTerminal();
				}
				else 
					reader = new SCRTerminal(voltage, frequency);
			}
			} catch (SCRTerminalException e) {
				// A constructor failure reaches the caller as an unchecked exception carrying only
				// the message. reader then keeps its earlier value, or stays null on the first
				// call.
				throw new RuntimeException(e.getMessage());
		}
		// Logging can only start once the reader has been built, because startLog needs a reader.
		if(logEnabled) {
			startLog(logFileName);
		}
		
		return this;
	}
	
	/**
	 * Method to parse the timeout value from the string command
	 * 
	 * @param configParameters represents the parameters passed from the scr command 
	 * @param index	represents the position in the configParameters from where to get the timeout
	 */
	private void parseTimeout(String configParameters[], int index) {
		// Negative or unparsable values fall back to 20000000. The message treats this as
		// microseconds, which is 20 s, while the SWP default of 1000 is in milliseconds.
		int timeout = 0;
		if(configParameters.length > index && !configParameters[index].isEmpty()) {
			try {
				timeout = Integer.valueOf(configParameters[index]);
				if (timeout < 0) {
					JCShell.println("Timeout value cannot be less than zero '" + configParameters[index] + "'. Default timeout value " + ISO7816_DEFAULT_WAITING_TIME + " usec assumed.");
					waitingTime = ISO7816_DEFAULT_WAITING_TIME;
				} else {
					waitingTime = timeout;
				}
			} catch (Exception e) {
				JCShell.println("Incomplete terminal String. Timeout value missing. Default timeout value " + ISO7816_DEFAULT_WAITING_TIME + " usec assumed.");
				waitingTime = ISO7816_DEFAULT_WAITING_TIME;
			}
		} else
		{
			waitingTime = ISO7816_DEFAULT_WAITING_TIME;
		}
	}
	
	/**
	 * Method to parse and get the control byte to be used for raw I2C transmission
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start .
	 */
	private void parseControlByte(String configParameters[], int index) {
		// After a "0x" prefix, the rest is read as a hexadecimal number in the range 0..FF.
		// Without the prefix, the value is parsed by Byte.valueOf, so it must be a decimal number
		// in the range -128..127. Anything else brings back the default control byte and clears
		// controlByteSet.
		String hexBuffer = null;
		Byte byteValue = null;
		if(configParameters.length > index && !configParameters[index].isEmpty()) {
			try {
				// Control byte may contain 0x before the value 
				if (configParameters[index].startsWith("0x")) {
					hexBuffer = configParameters[index].substring(2, configParameters[index].length());
					int hexValue = Integer.parseInt(hexBuffer, 16);
					if (hexValue < 0 || hexValue > 0xFF)
						throw new NumberFormatException(hexBuffer);
					hexBuffer = String.valueOf((byte) hexValue);
				} 
				else { 
					hexBuffer = configParameters[index];
				}

				byteValue = Byte.valueOf(hexBuffer);				
				controlByte =byteValue.byteValue();
				
				controlByteSet = true;
				
			} catch (Exception e) {
				JCShell.println("Illegal value for control byte. Default value assumed : 0x" + CardHelper.byteToHex(defaultControlByte));
				controlByte = defaultControlByte;
				controlByteSet = false;
			}
			
		} else {
			// Control byte not mentioned, default is used
			controlByteSet = false;
			controlByte = defaultControlByte;
		}
	}
	
	/**
	 * Method to parse the Reader protocol from the reader configuration parameters
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start .
	 */
	private void parseReaderProtocol(String[] configParameters, int index) {
		// Only 0, 1 and 2 are accepted. Out-of-range, unparsable, empty and missing values all
		// become AUTO.
		int protocolType = 0;
		if(configParameters.length > index && !configParameters[index].isEmpty()) {
			try {
				protocolType = Integer.valueOf(configParameters[index]);
				if(protocolType < ISO7816_PROTOCOL_T0 || protocolType > ISO7816_PROTOCOL_AUTO) {
					JCShell.println("Illegal value for reader protocol used, 'Auto' assumed");
					readerProtocol = ISO7816_PROTOCOL_AUTO;
				} else {
					switch(protocolType) {
					case ISO7816_PROTOCOL_T0:
						readerProtocol = ISO7816_PROTOCOL_T0;
						break;
					case ISO7816_PROTOCOL_T1:
						readerProtocol = ISO7816_PROTOCOL_T1;
						break;
					case ISO7816_PROTOCOL_AUTO:
						readerProtocol = ISO7816_PROTOCOL_AUTO;
						break;
					}
				}
			} catch (Exception e) {
				JCShell.println("Illegal value for reader protocol used, 'Auto' assumed");
				readerProtocol = ISO7816_PROTOCOL_AUTO;
			}
		} else {
			readerProtocol = ISO7816_PROTOCOL_AUTO;
		}
	}
	
	/**
	 * Method to parse the Frequency value
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start .
	 */
	private void parseFrequency(String[] configParameters, int index) {
		// An unparsable value clears frequencySet but leaves frequency as it was. The reader is
		// then built without a frequency argument where the branch allows it.
		double freq = 0.0;
	
		if(configParameters.length > index && !configParameters[index].isEmpty()) {
			try {
				freq = Double.valueOf(configParameters[index]);
				frequency = freq;
				frequencySet = true;
			} catch (Exception e) {
				JCShell.println("Illegal value for reader frequency. Default value assumed.");
				frequencySet = false;
			}
		} else { 
			if(swpEnabled) { // SWP Frequency is selected
				frequency = SCR01_DEFAULT_FREQUENCY;
				frequencySet = true;
			}
			else 
				frequencySet = false;
		}
	}

	/**
	 * Method to parse the voltage or power supply voltage to set
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start .
	 */
	private void parseVoltage(String configParameters[], int index) {
		// A missing or empty field still counts as set, with 3.0 V. Only an unparsable value
		// clears voltageSet, and the earlier voltage is kept.
		double volt = 0.0;
		
		if(configParameters.length > index && !configParameters[index].isEmpty()) {
			try {
				volt = Double.valueOf(configParameters[index]);			
				voltage = volt;
				voltageSet = true;
			} catch (Exception e) {
				JCShell.println("Illegal value for reader voltage, 'voltage' skipped");
				voltageSet = false;
			}
		} else {
			voltage = SCR01_SWP_DEFAULT_VOLTAGE;
			voltageSet = true;
		}
	}
	
	/**
	 * Method to parse the SWP frequency
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start .
	 */
	private void parseSwpFrequency(String[] configParameters, int index) {
		double freq = 0.0;
	
		if(configParameters.length > index && !configParameters[index].isEmpty()) {
			try {
				freq = Double.valueOf(configParameters[index]);
				
				swpFrequency = freq;
				swpFrequencySet = true;
			} catch (Exception e) {
				JCShell.println("Illegal value for reader frequency. Default value assumed.");
				swpFrequencySet = false;
			}
		} else { 
			if(swpEnabled) {
				swpFrequency = SCR01_DEFAULT_SWP_FREQUENCY;
				swpFrequencySet = true;
			}
			else 
				swpFrequencySet = false;
		}
	}
	
	/**
	 * Method to parse the Card activation mode
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start .
	 */
	private void parseActivationMode(String[] configParameters, int index) {
		// The range 0..2 covers BUS, ACT and HCI. Every invalid, empty or missing value becomes
		// HCI.
		int activation = 0;
		if(configParameters.length > index && !configParameters[index].isEmpty()) {
			try {
				activation = Integer.valueOf(configParameters[index]);
				if(activation < SCR01_SWP_ACTIVATION_MODE_BUS || activation > SCR01_SWP_ACTIVATION_MODE_HCI) {
					JCShell.println("Illegal value for reader activation mode used, 'mode HCI' assumed");
					activationMode = SCR01_SWP_ACTIVATION_MODE_HCI;
				} else {
					switch(activation) {
					case SCR01_SWP_ACTIVATION_MODE_BUS:
						activationMode = SCR01_SWP_ACTIVATION_MODE_BUS;
						break;
					case SCR01_SWP_ACTIVATION_MODE_ACT:
						activationMode = SCR01_SWP_ACTIVATION_MODE_ACT;
						break;
					case SCR01_SWP_ACTIVATION_MODE_HCI:
						activationMode = SCR01_SWP_ACTIVATION_MODE_HCI;
						break;
					}
				}
			} catch (Exception e) {
				JCShell.println("Illegal value for reader activation mode used, 'mode HCI' assumed");
				activationMode = SCR01_SWP_ACTIVATION_MODE_HCI;
			}
		} else {
			activationMode = SCR01_SWP_ACTIVATION_MODE_HCI;
		}
	}

	/** 
	 * Method to parse power cycle
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start .
	 */
	private void parsePowerCycle(String[] configParameters, int index) {
		// Only 0 disables power cycling. Any other number, text or a missing field leaves it
		// enabled.
		int value = 0;
		if(configParameters.length > index && !configParameters[index].isEmpty()) {
			try {
				value = Integer.valueOf(configParameters[index]);
				if(value==0)
					powerCycle = SCR01_SWP_POWER_CYCLE_DISABLED;
				else if(value==1)
					powerCycle = SCR01_SWP_POWER_CYCLE_ENABLED;
				else {
					JCShell.println("Illegal value for reader power cycle used, 'Power off/on' assumed");
					powerCycle = SCR01_SWP_POWER_CYCLE_ENABLED;
				}
			} catch (Exception e) {
				JCShell.println("Illegal value for reader power cycle used, 'Power off/on' assumed");
				powerCycle = SCR01_SWP_POWER_CYCLE_ENABLED;
			}
		} else {
			powerCycle = SCR01_SWP_POWER_CYCLE_ENABLED;
		}
	}
	
	/** 
	 * Method to parse the SWP Gate type
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start .
	 */
	private void parseSwpGate(String[] configParameters, int index) {
		// The accepted range is 0..4, from Type A card emulation up to the APDU card ETSI gate,
		// compared after the Byte constants are unboxed. Out-of-range, empty and missing values
		// become Type A card emulation.
		int value = 0;
		if (configParameters.length > index && !configParameters[index].isEmpty()) {
			try {
				value = Integer.valueOf(configParameters[index]);
				if (value >= SCR01_SWP_GATE_CARD_EMULATION_TYPEA && value <= SCR01_SWP_APDU_CARD_ETSI_GATE)
					swpGate = (byte) value;
				else {
					JCShell.println("Illegal value for reader target gate used, 'Card Emulation' assumed");
					swpGate = SCR01_SWP_GATE_CARD_EMULATION_TYPEA;
				}
			} catch (Exception e) {
				JCShell.println("Illegal value for reader target gate used, 'Card Emulation' assumed");
				swpGate = SCR01_SWP_GATE_CARD_EMULATION_TYPEA;
			}
		} else {
			swpGate = SCR01_SWP_GATE_CARD_EMULATION_TYPEA;
		}
	}
	
	/**
	 * Parses the value for the SWP/DWP waiting time
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start .
	 */
	private void parseWaitingTime(String[] configParameters, int index) {
		
		// The value is in milliseconds. 0 is accepted, and negative or unparsable values become
		// 1000 (1 s).
		int time = 0;
		if(configParameters.length > index && !configParameters[index].isEmpty()) {
			try {
				time = Integer.valueOf(configParameters[index]);
				if(time < 0) {
					JCShell.println("Illegal value for SWP/DWP waiting time. Default value of 1 sec assumed.");
					waitingTime = SWP_DEFAULT_WAITING_TIME;
				} else {
					waitingTime = time;
				}
				} catch (Exception e) {
					JCShell.println("Illegal value for SWP/DWP waiting time. Default value of 1 sec assumed.");
					waitingTime = SWP_DEFAULT_WAITING_TIME;
			}
		} else {
		   waitingTime = SWP_DEFAULT_WAITING_TIME;
		}
		
	}
	
	/**
	 * Parses the value for bit rate of the SPI for the communication speed
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start .
	 */
	private void parseBitRate(String[] configParameters, int index) {
		// A missing field means the default of 1000.0 counts as set. An unparsable value clears
		// bitRateSet and keeps the earlier rate.
		double spiBitRate = 0.0;
		if(configParameters.length > index && !configParameters[index].isEmpty()) {
			try {
				spiBitRate = Double.valueOf(configParameters[index]);
				bitRate = spiBitRate;
				bitRateSet = true;
			} catch (Exception e) {
				JCShell.println("Illegal value for bit rate. Default value assumed.");
				bitRateSet = false;
			}
		} else {
			bitRate = SCR01_SPI_DEFAULT_BITRATE;
			bitRateSet = true;
		}
	}
	
	/**
	 * Parses the enabled protocols in case of SPI
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start .
	 */
	private void parseEnabledProtocols(String[] configParameters, int index) {
		// There is no length check here. A missing field raises an index exception, which the
		// catch turns into "SPI only". Earlier spiAndDwp or spiAndSwp flags are not cleared here;
		// close clears them.
		int dualCommType = -1;
		try {
			dualCommType = Integer.valueOf(configParameters[index]);
			if(dualCommType == SPI_ONLY_ENABLED)
				spiOnly = true;
			else if(dualCommType == SPI_AND_DWP_ENABLED) {
				spiOnly = false;
				spiAndDwp = true;
			}
			else if(dualCommType == SPI_AND_SWP_ENABLED) {
				spiOnly = false;
				spiAndSwp = true;
			}
			else {
				JCShell.println("Invalid value to define enabled communication protocols. Assuming that SPI only is enabled.");
				spiOnly = true;
			}
		} catch (Exception e) {
			JCShell.println("Invalid value to define enabled communication protocols. Assuming that SPI only is enabled.");
			spiOnly = true;
		}
		
	}
	
	/**
	 * To parse the value for logging for scr01. 
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start .
	 */
	private void parseLogging(String[] configParameters, int index) {
		// Besides the instance flag, this sets the static SCRTerminal.START_LOG, which affects
		// every SCRTerminal. An unparsable value leaves both flags unchanged.
		int logParam = 0;
		if(configParameters.length > index && !configParameters[index].isEmpty()) {
			try {
				logParam = Integer.valueOf(configParameters[index]);
				if(logParam == 1) {
					logEnabled = true;
					SCRTerminal.START_LOG = true;
				}
				else {
					logEnabled = false;
					SCRTerminal.START_LOG = false;
				}
			} catch (Exception e) {
				JCShell.println("Illegal value for logging option.");
			}
		} else {
			logEnabled = false;
			SCRTerminal.START_LOG = false;
		}
	}
	
	/**
	 * Used to parse the IO mode configuration option
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start
	 */
	private void parseIoMode(String[] configParameters, int index)
	{
		// A number outside the listed SECIF values keeps the previous ioMode but still sets
		// ioModeSet. A non-number leaves both the mode and the flag unchanged.
		if(configParameters.length > index && !configParameters[index].isEmpty()) {
			try
			{
				byte ioExtra = Byte.valueOf(configParameters[index]);
				switch(ioExtra)
				{
					case SECIF_NONE:
						ioMode = SECIF_NONE;
						break;
					case SECIF_DWP_IO3IO4:
						ioMode = SECIF_DWP_IO3IO4;
						break;
					case SECIF_SPI_CLKIO1IO2IO3:
						ioMode = SECIF_SPI_CLKIO1IO2IO3;
						break;
					case SECIF_I2C_IO2IO3:
						ioMode = SECIF_I2C_IO2IO3;
						break;
					case SECIF_S2C_IO2IO3:
						ioMode = SECIF_S2C_IO2IO3;
						break;
					case SECIF_I2C_CLKIO1:
						ioMode = SECIF_I2C_CLKIO1;
						break;
					case SECIF_SPI_CLKIO1IO2IO3IO4:
						ioMode = SECIF_SPI_CLKIO1IO2IO3IO4;
						break;
					case SECIF_DWP_TP1TP2:
						ioMode = SECIF_DWP_TP1TP2;
						break;
					case SECIF_RAWI2C_IO3IO4:
						ioMode = SECIF_RAWI2C_IO3IO4;
						break;
					case SECIF_RAWI2C_CLKIO1:
						ioMode = SECIF_RAWI2C_CLKIO1;
						break;
				}
				ioModeSet = true;
			} 
			catch (Exception e)
			{
				JCShell.println("Illegal value for io mode configuration option.");
			}
		}
	}
	
	/**
	 * Used to parse the CLK mode option
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start
	 */
	private void parseClkMode(String[] configParameters, int index)
	{
		// A number outside 0..3 keeps the previous clkMode but still sets clkModeSet.
		if(configParameters.length > index && !configParameters[index].isEmpty()) {
			try
			{
				byte clkExtra = Byte.valueOf(configParameters[index]);
				switch(clkExtra)
				{
					case CLK_MODE_ISO7816:
						clkMode = CLK_MODE_ISO7816;
						break;
					case CLK_MODE_HIGH:
						clkMode = CLK_MODE_HIGH;
						break;
					case CLK_MODE_LOW:
						clkMode = CLK_MODE_LOW;
						break;
					case CLK_MODE_NONE:
						clkMode = CLK_MODE_NONE;
						break;
				}
				clkModeSet = true;
			} catch(Exception e)
			{
				JCShell.println("Illegal value for clk mode option.");
			}
		}
	}
	
	/**
	 * Used to parse the reset mode from the component
	 * 
	 * @param configParameters contains the parameters passed to the reader
	 * @param index contains the index from where to start.
	 */
	private void parseResetMode(String[] configParameters, int index)
	{
		// A number outside 0..2 keeps the previous resetMode but still sets resetModeSet.
		if(configParameters.length > index && !configParameters[index].isEmpty()) {
			try
			{
				byte value = Byte.valueOf(configParameters[index]);
				switch(value)
				{
					case RST_MODE_ISO7816:
						resetMode = RST_MODE_ISO7816;
						break;
					case RST_MODE_HIGH:
						resetMode = RST_MODE_HIGH;
						break;
					case RST_MODE_LOW:
						resetMode = RST_MODE_LOW;
						break;
				}
				
				resetModeSet = true;
			} 
			catch(Exception e)
			{
				JCShell.println("Illegal value for reset mode option.");
			}
		}
	}
	
	@Override
	public void open() {
		if(reader==null) 
			throw new RuntimeException("No terminal chosen, call 'init' method before");
			
		try {
			// The reader is closed first so that initialize always starts from a closed reader,
			// even when open is called twice.
			reader.close();
			int result; // To get return code from reader.initialize
			if(frequencySet && voltageSet) {
				result = reader.initialize(voltage, frequency); 
				
				try {
					// The SWP activation and ACT sync times are set to ACTIVATION_TIME_AFTER_VCC
					// on every path. A failure here is only reported and does not stop open.
					reader.setSWPActivationTime(ACTIVATION_TIME_AFTER_VCC);
					reader.setSWPACTSyncTime(ACTIVATION_TIME_AFTER_VCC);
				} catch (SCRTerminalException e) {
					JCShell.error(e.getMessage());
				}
			} else if(voltageSet){
				result = reader.initialize(voltage);
				
				try {
					reader.setSWPActivationTime(ACTIVATION_TIME_AFTER_VCC);
					reader.setSWPACTSyncTime(ACTIVATION_TIME_AFTER_VCC);
				} catch (SCRTerminalException e) {
					JCShell.error(e.getMessage());
				}
				
			} else {
				result = reader.initialize();
				
				try {
					reader.setSWPActivationTime(ACTIVATION_TIME_AFTER_VCC);
					reader.setSWPACTSyncTime(ACTIVATION_TIME_AFTER_VCC);
				} catch (SCRTerminalException e) {
					JCShell.error(e.getMessage());
				}
			}
			// A non-zero result closes the reader and prints an error, but open still returns
			// normally. Callers see the failure only through later calls.
			if(result != 0) { // No reader found
				reader.close();
				JCShell.println("ERROR: No SCR01 reader found! \n");
				}
		} catch (SCRTerminalException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	@Override
	public void close() {
		if(reader!=null) {
			try {
				// Both branches restore the default SWP waiting time. That only takes effect in
				// terminal state 3; see setSWPWatingTime.
				if(swpEnabled || dwpEnabled)
					setSWPWatingTime(SWP_DEFAULT_WAITING_TIME);
				else {
					setSWPWatingTime(SWP_DEFAULT_WAITING_TIME);
				}
				reader.close();
			} catch (SCRTerminalException e) {
				throw new RuntimeException(e.getMessage());
			} finally {
				// These resets run in the finally block, so the configuration is cleared even when
				// closing the reader fails. logEnabled, the waiting time and the raw I2C modes are
				// not reset. After close, open needs a new init before the interface flags hold
				// again.
				readerProtocol = ISO7816_PROTOCOL_AUTO;
				voltageSet = false;
				frequencySet = false;
				controlByteSet = false;
				// Wrapper interface
				rawI2c = false;
				sci2c = false;
				// Default interface
				defaultIso = true;
				// Indicates that ISO7816 is used PC/CF - Reader Wired
				iso7816Mode = false;
				swpEnabled = false;
				spiEnabled = false; 
				dwpEnabled = false;
				spiOnly = false;
				spiAndDwp = false;
				spiAndSwp = false;
				dualComm = false;
				ioModeSet = false;
				clkModeSet = false;
				resetModeSet = false;
			}
		}
		if(logEnabled)
			stopLog();
	}
	
	@Override
	public byte[] waitForCard(int timeout) {
		// The plain form means neither cold nor warm.
		return waitForCard(timeout, false);
	}

	@Override
	public byte[] waitForCard(int timeout, boolean cold) {
		return waitForCard(timeout, cold, false);
	}
	@Override
	public byte[] waitForCard(int timeout, boolean cold, boolean warm) {
		byte[] atr = null;
		try {
			if(this.reader == null)
				throw new JCException(-6, null, "No terminal chosen, call 'init' method before");
			
			// The state is read before any reinitialisation. 0, 2 and 3 skip initializeReader
			// below; any other state triggers it.
			int readerState = this.reader.getTerminalState();
			
			// For terminal state listener
			TraceJCTerminal responseTerminal = new TraceJCTerminal();
			//Initialize the last response
			// Change state for Multiple commands
			boolean mul = true;
			
			// Indicates that ISO7816 is used PC/CF - Reader Wired
			if(iso7816Mode) {
				// Initialize the last response
				responseTerminal.setLastResponse("".getBytes(), mul);
				// Warm takes precedence over cold. If neither is asked for, ISO7816 mode falls
				// through to the activation paths below.
				if(warm) {
					atr = reader.iso7816ActivateWarm(readerProtocol);
					return atr;
				}
				else if(cold) {
					atr = reader.iso7816ActivateCold(readerProtocol);
					return atr;
				}
			}
			
			// Initialize the reader only if it is already not initialized
			if(readerState != 2 && readerState != 3 && readerState != 0) {
				int result = initializeReader();
					// A failed reinitialisation is only printed. Activation below still runs and
					// reports its own error.
					if(result != 0) { // No reader found
					reader.close();
					JCShell.println("ERROR: No SCR01 reader found! \n");
					}
			}
			
			// Proceed for activation depending upon the types enabled 
			if(dualComm) {
				int targetInterface; // SWP or DWP together with SPI
				if(swpEnabled)
					targetInterface = DUALIF_SWP_SPI5;
				else
					targetInterface = DUALIF_DWP_TP1TP2_SPI5;
				
				// Initialize the last response
				responseTerminal.setLastResponse("".getBytes(), mul);
				// In dual mode, SWP takes priority over DWP, and the choice maps to
				// DUALIF_SWP_SPI5 or DUALIF_DWP_TP1TP2_SPI5.
				atr = reader.dualCommActivate((byte)targetInterface, voltage,swpFrequency, bitRate, warm); 
				return atr;
			} else if(swpEnabled || dwpEnabled) {
				// Reinitialize the reader before the activation
				reader.close();
				int result;
				if(frequencySet && voltageSet)
					result = reader.initialize(voltage, frequency);
				else if(voltageSet)
					result = reader.initialize(voltage);
				else
					result = reader.initialize();
				if(result != 0) {
					reader.close();
					JCShell.println("ERROR: Failure to initialize SCR01 reader! \n");
				}
				
				int targetInterface;
				// Interface code 7 selects DWP on TP1/TP2 and 0 selects SWP, as the inline
				// comments state. DWP takes priority if both flags are set.
				if(dwpEnabled)
					// DWP on TP1/TP2
					targetInterface = 7;
				else
					// SWP
					targetInterface = 0;
				
				// Initialize the last response
				responseTerminal.setLastResponse("".getBytes(), mul);
				atr = reader.swpActivate((byte)targetInterface, voltage,swpFrequency, activationMode, powerCycle);
				return atr;
			} else {
				// Proceed with SPI activation
				if(spiEnabled) {
					// For SPI with a companion interface, SWP or DWP is activated first with HCI
					// mode and power cycling disabled, whatever was parsed. Only the ATR from
					// spiActivate is returned.
					reader.spiPreActivation(voltage, warm);
					if(!spiOnly) {
						int selectedInterface;
						if(spiAndDwp)
							// DWP activation
							selectedInterface = 7;
						else
							// SWP activation
							selectedInterface = 0;
						reader.swpActivate((byte)selectedInterface, voltage,
								swpFrequency, (byte) SCR01_SWP_ACTIVATION_MODE_HCI, (byte) SCR01_SWP_POWER_CYCLE_DISABLED);
					}
					// Initialize the last response
					responseTerminal.setLastResponse("".getBytes(), mul);
					return reader.spiActivate(bitRate);
				} else if(sci2c) {
					// Initialize the last response
					responseTerminal.setLastResponse("".getBytes(), mul);
					// The parsed IO, RST and CLK modes are used only when all three were set.
					// Otherwise fixed defaults apply: the IO2/IO3 pins for SCI2C and IO3/IO4 for
					// raw I2C.
					if (ioModeSet && clkModeSet && resetModeSet)
						atr = reader.scr01ScI2cActivation(bitRate, voltage, ioMode, resetMode, clkMode, powerCycle);
					else 
						atr = reader.scr01ScI2cActivation(bitRate, voltage, SECIF_I2C_IO2IO3, RST_MODE_HIGH, CLK_MODE_NONE, powerCycle);
					return atr;
				} else if(rawI2c) {
					// Initialize the last response
					responseTerminal.setLastResponse("".getBytes(), mul);
					if (ioModeSet && clkModeSet && resetModeSet)
						atr = reader.scr01RawI2cPreActivation(bitRate, voltage, ioMode, resetMode, clkMode);
					else 
						atr = reader.scr01RawI2cPreActivation(bitRate, voltage, SECIF_RAWI2C_IO3IO4, RST_MODE_HIGH, CLK_MODE_NONE);
					return atr;
				} else {
					// Initialize the last response
					responseTerminal.setLastResponse("".getBytes(), mul);
					atr = reader.activate(readerProtocol);
					return atr;
				}
			}
		} catch (SCRTerminalException e) {
			// Every failure, including the JCExceptions thrown inside the try, is rethrown as a
			// new JCException with code -6 and the message only.
			throw new JCException(-6, null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null, e.getMessage());
		}
	}
	
	@Override
	public int getState() {
		// The reader's states map as 0 to 8, 1 to 1, 2 to 2 and 3 to 4. Any other state, and a
		// missing reader, give 8.
		if(reader==null)
			return 8;
		int readerState = this.reader.getTerminalState();
		switch(readerState) {
			case 0: 
				return 8;
			case 1: 
				return 1;
			case 2: 
				return 2;
			case 3: 
				return 4;
		}

		return 8;
	}

	/**
	 * Exchange of APDUs on both interfaces: sends the command APDUs to the first 
	 * and second interfaces using the configured start delays and SWP gate.
	 * 
	 * @param commandApdu1 - command APDU to send on the first interface.
	 * @param cmd1Offset - offset in commandApdu1.
	 * @param cmd1Length - length of commandApdu1 
	 * @param commandApdu2 - command APDU to send on the second interface.
	 * @param cmd2Offset - offset commandApdu2.
	 * @param cmd2Length - length of commandApdu2.
	 * @return responses to both the commands 
	 */
	@Override
	public ArrayList sendDual(byte []commandApdu1, int cmd1Offset, int cmd1Length, 
			byte []commandApdu2, int cmd2Offset, int cmd2Length) {
		ArrayList responses = null;
		try {
			if(reader==null)
				throw new JCException(-6, null, "No terminal chosen, call 'init' method before");
			// Each APDU must be non-empty and must hold offset + length bytes. For example, 10
			// bytes with offset 4 and length 6 passes, while length 7 fails.
			if( commandApdu1==null || commandApdu1.length<1 || 
				commandApdu1.length<cmd1Offset + cmd1Length || 
				commandApdu2 == null || commandApdu2.length < 1 ||
				commandApdu2.length < cmd2Offset + cmd2Length )
				throw new JCException(-6, null, "APDU to send invalid (length not valid or no data to send available)!");

			// The configured waiting time is applied only if the reader is in state 3. Unlike
			// send, sendDual does not restore the default afterwards.
			setSWPWatingTime(waitingTime);

			// Initialize the last response
			TraceJCTerminal responseTerminal = new TraceJCTerminal();
			responseTerminal.setLastResponse("".getBytes(), true);
			// The start delays come from setStartDelay: the first value goes with the first APDU,
			// the second with the second.
			responses = reader.sendAPDU_SPI_SWP(commandApdu1, startDelayFirst, 
					commandApdu2, startDelaySecond, swpGate);
			if(responses == null)
				throw new JCException(-6, null, "Response does not contain any data!");
			return responses;
		} catch (SCRTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null, e.getMessage());
		}
	}
	
	/**
	 * Sends the APDU to the SCR chip based on the configured interface type.
	 * 
	 * @param interfaceId 	Interface identifier
	 * @param apdu APDU to send.
	 * @param offset Offset in commandApdu.
	 * @param length Length of commandApdu.
	 */
	@Override
	public byte[] send(int interfaceId, byte []apdu, int offset, int length) {
		try {
			if(reader==null)
				throw new JCException(-6, null, "No terminal chosen, call 'init' method before");
			if( apdu==null || apdu.length<1 || apdu.length<offset + length )
				throw new JCException(-6, null, "APDU to send invalid (length not valid or no data to send available)!");
			byte []response = null;
			// Initialize the last response
			TraceJCTerminal responseTerminal = new TraceJCTerminal();
			responseTerminal.setLastResponse("".getBytes(), true);
			// In dual mode, targetCommInterface 0 (DUAL_COMM_SPI) sends over SPI and any other
			// value sends over SWP.
			if(dualComm) {
				if(targetCommInterface == DUAL_COMM_SPI) {
					response = reader.sendApduSpi(apdu, offset, length);
				} else {
					// Set the waiting time
					setSWPWatingTime(waitingTime);
					// The configured waiting time applies only to this exchange. The default of
					// 1000 is restored right after a normal return.
					response = reader.sendApduSWP(apdu, offset, length, swpGate);
					
					// Reset the waiting time to default value
					setSWPWatingTime(SWP_DEFAULT_WAITING_TIME);
				}
			} else {
				if(swpEnabled || dwpEnabled) { 
					// Set the waiting time
					setSWPWatingTime(waitingTime);
					response = reader.sendApduSWP(apdu, offset, length, swpGate);
					
					// Reset the waiting time to default value
					setSWPWatingTime(SWP_DEFAULT_WAITING_TIME);
				} else { 
					if(spiEnabled) {
						response = reader.sendApduSpi(apdu, offset, length);
					}
					else if (sci2c) {
						response = reader.scr01SendApduI2c(apdu, offset, length);
					} else if (rawI2c) {
						// Raw I2C has no send path here, so response stays null and the check
						// below throws "Response does not contain any data!".
						JCShell.println("  From JCShell : For raw I2C, make use of /send -r -l <expected_response_length> <APDU_DATA>");
						JCShell.println(" From nxp card reader : For raw I2C, call scr01RawI2CExchangeFrame(byte[] commandApdu, int commandApduLen, int responseLength, int waitTime) ");
					} else {
						response = reader.sendraw(apdu, offset, length, waitingTime);
					}
				}
			}
			
			if(response == null)
				throw new JCException(-6, null, "Response does not contain any data!");
			 // Timer information
			if(timerRunning)
			 	elapsedTime += getExecutionTime(timerInterface);
			return response;
		} catch (SCRTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null, e.getMessage());
		}
	}

	/**
	 * Sends the APDU over SWP to the given gate.
	 * 
	 * @param interfaceId 	Interface identifier
	 * @param apdu APDU to send.
	 * @param offset Offset in commandApdu.
	 * @param length Length of commandApdu.
	 * @param gate represents the SWP Gate
	 */
	@Override
	public byte[] send(int interfaceId, byte []apdu, int offset, int length, byte gate) {
		try {
			if(reader==null)
				throw new JCException(-6, null, "No terminal chosen, call 'init' method before");
			if( apdu==null || apdu.length<1 || apdu.length<offset + length )
				throw new JCException(-6, null, "APDU to send invalid (length not valid or no data to send available)!");
			byte apduResp[] = null;
			// Set the waiting time
			setSWPWatingTime(waitingTime);

			// Initialize the last response
			TraceJCTerminal responseTerminal = new TraceJCTerminal();
			responseTerminal.setLastResponse("".getBytes(), true);
			apduResp = reader.sendApduSWP(apdu, offset, length, gate);
			
			// Reset the waiting time to default value
			setSWPWatingTime(SWP_DEFAULT_WAITING_TIME);

			if(apduResp == null)
				throw new JCException(-6, null, "Response does not contain any data!");
			
			// Timer information
			if(timerRunning)
				elapsedTime += getExecutionTime(timerInterface);
			
			return apduResp;
		} catch (SCRTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null, e.getMessage());
		}
	}
	
	/** Sends raw APDU or any other data to the card and receives the resulting response
	 * 
	 * @param data data to be sent
	 * @param offset Offset in commandApdu.
	 * @param length Length of commandApdu.
	 * @param timeout timeout to wait for response data.
	 */
	@Override
	public byte[] sendraw(byte data[], int offset, int length, int timeout) {
		byte tmpBuf[] = null;
		try {
			if(reader==null)
				throw new JCException(-6, null, "No terminal chosen, call 'init' method before");
			if( data==null || data.length<1 || data.length<offset + length )
				throw new JCException(-6, null, "APDU to send invalid (length not valid or no data to send available)!");
	
			// Initialize the last response
			TraceJCTerminal responseTerminal = new TraceJCTerminal();
			responseTerminal.setLastResponse("".getBytes(), true);
			if(swpEnabled || dwpEnabled) {
				// For SWP or DWP this uses the stored gate and the caller's timeout. The SPI
				// branch below ignores the timeout.
				tmpBuf = reader.scr01_swp_apdu_exchange_poweroff(data, offset, length, swpGate, timeout);
			} else {
				// Any of the SPI-related flags selects raw SPI, even if spiEnabled is false.
				if(spiEnabled || spiAndDwp || spiOnly || spiAndSwp) {
					tmpBuf = reader.sendRawApduSpi(data, offset, length);
				}
				else if (rawI2c)
				{	
					// Raw I2C and SCI2C leave tmpBuf null, so this method then throws the "no
					// data" error.
					JCShell.println("Call scr01SendRawI2C(byte[] commandApdu, int commandApduLen, "
							+ "int responseLength, int waitTime); method to exchange data on raw I2C ");
				}
				// Not supported
				else if (sci2c) {
					JCShell.println(" Exchange of raw data on SCI2C mode is not supported.");
				} else {
					tmpBuf = reader.sendraw(data, offset, length, timeout);
				}
			}
			
			if(tmpBuf == null)
				throw new JCException(-6, null, "Response does not contain any data!");
			return tmpBuf;
		} catch (SCRTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null, e.getMessage());
		}
	}
	
	/**
	 * Used to send an ISO7816 APDU exchange with warm reset
	 * 
	 * @param data contains the byte array data of length mentioned
	 * @param offset where the data needs to be sent
	 * @param length is the total length to be sent
	 * @param timeout the expected timeout for the response
	 */
	public byte[] scr01ISO7816ExchangeWarmReset(byte[] data, int offset, int length, int timeout) {
		byte tmpBuf[] = null;
		try {
			if (reader == null)
				throw new JCException(-6, null, "No terminal chosen, call 'init' method before");
			if (data == null || data.length < 1 || data.length < offset + length)
				throw new JCException(-6, null,
						"APDU to send invalid (length not valid or no data to send available)!");

			TraceJCTerminal responseTerminal = new TraceJCTerminal();
			responseTerminal.setLastResponse("".getBytes(), true);
			
			tmpBuf = reader.scr01_iso7816_exchange_warmreset(data, offset, length, timeout);
			
			if(tmpBuf == null)
				throw new JCException(-6, null, "Response does not contain any data!");
			return tmpBuf;
		} catch (SCRTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null, e.getMessage());
		}
	}
	
	@Override
	public String[] listReaders() {
		String[] readerList = null;
		if(reader==null)
			return null;
		
		try {
			readerList = this.reader.getAvailableReaderList();
		} catch (SCRTerminalException e) {
			JCShell.println(e.getMessage());
			return null;
		}
		return readerList;
	}

	@Override
	public String getReaderName() {
		String name = "SCR01";
		String list[] = this.listReaders();
		// When a list is returned, its first entry is used as the name. "SCR01" is used only when
		// there is no reader or listing fails.
		if(list != null)
			name = list[0];
		return name;
	}
	
	@Override
	public void setReaderName(String readerName) {
		// Only the stored name changes here. The reader, and the name that getReaderName returns,
		// are not affected.
		if(this.readerName == null) {
			this.readerName = readerName;
		} else {
			if((this.readerName).equals(readerName))
				return;
			this.readerName = readerName;
		}
	}
	
	@Override
	public void setSWPGate(Byte gate) {
		// The gate is stored without any range check, unlike parseSwpGate. A null gate fails
		// later, when it is unboxed.
		swpGate = gate;
	}
	
	/**
	 * Method to set the SWP waiting time
	 * 
	 *@param waitTime represents the time to wait
	 */
	@Override
	public void setSWPWatingTime(int waitTime) {
		if(this.reader == null)
			throw new JCException(-6, null, "Terminal must be opened before setting the waiting time.");
		// Waiting time is only changed in terminal state 3
		if(this.reader.getTerminalState() == 3) {
			try {
				reader.setSWPWaitingTime(waitTime);
			} catch (SCRTerminalException e) {
				throw new JCException(-6, null, e.getMessage());
			} catch (Exception e) {
				throw new JCException(-6, null, e.getMessage());
			}
		}
	}
	
	/**
	 * Sets the interface to target for APDU transfer in dual communication mode. 
	 * 
	 * @param targetCommInterface Interface type: 0 selects SPI, any other value selects SWP
	 */
	@Override
	public void setTargetCommInterface(int targetCommInterface) {
		this.targetCommInterface = targetCommInterface;
	}
	
	/**
	 * Used to set the start delay for the dual APDU exchange
	 * 
	 * @param delay represents the start delay
	 * @param commInterfaceIndex represents the interface to use (0 = first, 1 = second)
	 */
	@Override
	public void setStartDelay(int delay, int commInterfaceIndex) {
		// Only 0 (the first APDU) and 1 (the second APDU) are accepted. Any other index throws.
		if(commInterfaceIndex == 0)
			startDelayFirst = delay;
		else if(commInterfaceIndex == 1)
			startDelaySecond = delay;
		else
			throw new JCException(-6, null, "Interface ID is invalid.");
	}
	
	/**
	 * Used to get the execution time
	 * 
	 * @param commInterfaceIndex defines the interface used during the data transfer 
	 * (0 = SPI, 1 = SWP, 2 = ISO7816, 3 = SCI2C)
	 */
	@Override
	public int getExecutionTime(int commInterfaceIndex) {
		int execTime = 0;
		// The interface codes match DUAL_COMM_SPI, DUAL_COMM_SWP, ISO7816 and SCI2C (0..3). Any
		// other value throws, and a null reader ends up in the catch.
		if(commInterfaceIndex == 0) {
			try {
				execTime = reader.getExecutionTimeSPI();
			} catch (SCRTerminalException e) {
				throw new JCException(-6, null, e.getMessage());
			} catch (Exception e) {
				throw new JCException(-6, null, e.getMessage());
			}
		} else if(commInterfaceIndex == 1) {
			try {
				execTime = reader.getExecutionTimeSWP();
			} catch (SCRTerminalException e) {
				throw new JCException(-6, null, e.getMessage());
			} catch (Exception e) {
				throw new JCException(-6, null, e.getMessage());
			}
		} else if(commInterfaceIndex == 2) {
			try {
				execTime = reader.getExecutionTimeISO7816();
			} catch (SCRTerminalException e) {
				throw new JCException(-6, null, e.getMessage());
			} catch (Exception e) {
				throw new JCException(-6, null, e.getMessage());
			}
		}else if(commInterfaceIndex == 3) {
			try {
				execTime = reader.getExecutionTimeSCI2C();
			} catch (SCRTerminalException e) {
				throw new JCException(-6, null, e.getMessage());
			} catch (Exception e) {
				throw new JCException(-6, null, e.getMessage());
			}
		} else 
			throw new JCException(-6, null, "Interface ID is invalid.");
		return execTime;
	}
	
	/**
	 * Sends APDU data and returns the response; delegates to send.
	 * 
	 * @param interfaceId represents the communication interface
	 * @param commandAPDU represents the send data. 
	 * @param offset represents an offset from which to take data from send buffer.
	 * @param length represents the count of bytes to take from the send buffer.
	 */
	@Override
	public byte[] sendWithoutLog(int interfaceId, byte []commandAPDU, int offset, int length) {
		// No separate unlogged path exists here. The call behaves exactly like send, including the
		// timer.
		return send(interfaceId, commandAPDU, offset, length);
	}
	
	/**
	 * Starts a log manager for storing all communication messages to a specified file. 
	 * 
	 * @param logFileName represents the log filename where all communication messages need to be stored. 
	 */
	public void startLog(String logFileName) {
		
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start logging.");
		try {
			reader.startLog(logFileName);
		} catch (SCRTerminalException e) {
			throw new JCException(-6 , null , e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6 , null , e.getMessage());
		}
	}
	
	/**
	 * Stops the log manager for storing all communication messages to a specified file. 
	 */
	public void stopLog() {
		
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start logging.");
		try {
			reader.stopLog();
		} catch (SCRTerminalException e) {
			throw new JCException(-6 , null , e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6 , null , e.getMessage());
		}
	}
	
	/**
	 * Function to get the NS NR values of the HCI frame
	 * 
	 * @param pbByte represents the input buffer
	 * @param pbOutLength represents the length of the hci frame
	 * @return value represents the return code
	 */
	public int swpGetNsNrForHciFrame(ByteBuffer pbByte, ByteBuffer pbOutLength) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start exchanging data.");
		return reader.swpGetNsNrForHciFrame(pbByte, pbOutLength);
	}
	
	/**
	 * Function to set the NS NR values in HCI frame
	 * 
	 * @param ns NS expected value of the frame (in the Control byte).
	 * @param nr NR expected value of the frame  (in the Control byte)
	 * @return value represents the return code
	 */
	public int swpSetNsNrForHciFrame(byte ns, byte nr) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start exchanging data.");		
		return reader.swpSetNsNrForHciFrame(ns, nr);
	}
	
	/**
	 * Function to send HCI frame
	 * 
	 * @param pbByte represents the frame to send
	 * @param dwByteLength represents the length of the frame
	 * @return value represents the return code
	 */
	public int swpSendRawFrame(ByteBuffer pbByte, int dwByteLength) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start sending data.");
			return reader.swpSendRawFrame(pbByte, dwByteLength);
	}
	
	/**
	 * Function to read raw frame
	 * 
	 * @param pbout represents the buffer
	 * @param pdwOutLen represents the length
	 * @return value represents return code 
	 */
	public int swpReadRawFrame(ByteBuffer pbout, IntBuffer pdwOutLen) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		return reader.swpReadRawFrame(pbout, pdwOutLen);
	}
	
	/**
	 * Method to activate the SWP interface
	 * 
	 * @param scr01_swp_VCC_value represents the voltage 
	 * @param powerMode represents the Power ON/OFF Mode
	 * @param active represents the ACT Line Control
	 * @return value represents the return code 
	 */
	public int scr01SwpActivate(double scr01_swp_VCC_value, byte powerMode, byte active) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		return reader.scr01SwpActivate(scr01_swp_VCC_value, powerMode, active);
	}
	
	/**
	 * Used to start the timer
	 * @param interval represents the interface index used to get the execution time
	 */
	public void startTimer(int interval) {
		// Starting the timer resets the accumulated time. interval is an interface code as used by
		// getExecutionTime, not a time span.
		timerRunning = true;
		timerInterface = interval;
		elapsedTime = 0;
	}
	
	/**
	 * Stops the timer
	 * 
	 * @return the elapsed time since timer was started
	 */
	public int stopTimer() {
		timerRunning = false;
		// This returns the sum collected by send since startTimer. Calling it again returns the
		// same sum until the timer is started anew.
		return elapsedTime;
	}
	
	/**
	 * Method to get the Serial Number
	 * 
	 * @return SCRSerialNo represents the serial number
	 */
	public int getSCRSerialNumber() {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		return reader.scr01SerialNumber();
	}
	
	/**
	 * Method to get the CLF parameters for an RF gate type
	 *
	 * @param rfGateType represents the RFGate type
	 * @return the CLF parameters
	 */
	public byte[] getCLFParameters(String rfGateType) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		return reader.getRFGateType(rfGateType);
	}
	
	/**
	 * Function to get the HCI Events
	 * 
	 * @param termSoftVersion represents the input data
	 * @return the HCI events
	 */
	public byte[] getHCIEvents(byte[] termSoftVersion) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		return reader.getHCIEvents(termSoftVersion);
	}
	
	/**
	 * Function to get the SWP Activation Time
	 * 
	 * @return dwSWPActivationTime represents the activation time
	 */
	public int getSWPActivationTime() {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		return reader.getSWPActivationTime();
	}
	
	/**
	 * Sets the SWP Activation Time
	 * 
	 * @param dwSWPActivationTime represents the activation time
	 */
	public void setSWPActivationTime(int dwSWPActivationTime) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		 reader.setSWPActivationTime(dwSWPActivationTime);
	}
	
	/**
	 * Function to get the ACT Sync time 
	 * 
	 * @return dwSWPACTSyncTime represents the ACT Sync Time
	 */
	public int getSWPACTSyncTime() {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		return reader.getSWPACTSyncTime();
	}
	
	/**
	 * Sets the ACT Sync Time
	 * 
	 * @param dwSWPACTSyncTime represents the ACT Sync time
	 */
	public void setSWPACTSyncTime(int dwSWPACTSyncTime) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		 reader.setSWPACTSyncTime(dwSWPACTSyncTime);
	}
	
	/**
	 * Function to control the automatic ACK
	 * 
	 * @param dwactivationMode represents the value 
	 */
	public int swpControlAutoAck(byte dwactivationMode) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		return reader.swpControlAutoAck(dwactivationMode);
	}
	
	/**
	 * Function to select the Available SCR01 Reader by Passing serial Number
	 * 
	 * @param serialnumber represents the serialnumber of the SCR
	 */
	public static void selectSCR01BySerialNumber(int serialnumber) throws SCRTerminalException {
		// This is static and needs no reader. It acts on SCRTerminal directly.
		SCRTerminal.selectSCR01BySerialNumber(serialnumber);
	}
	
	/**
	 * Function to set the ICC Trigger
	 * 
	 * @param scr01ICCTrigger represents the trigger value 
	 * @return value represents the return code
	 */
	public int setSCR01ICCTrigger(double scr01ICCTrigger) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		return reader.setSCR01ICCTrigger(scr01ICCTrigger);
	}
	
	/**
	 * Function to set the VTPTrigger
	 * 
	 * @param scr01VTPTrigger represents the trigger value
	 * @return value represents the return code
	 */
	public int setSCR01VTPTrigger(double scr01VTPTrigger) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		return reader.setSCR01VTPTrigger(scr01VTPTrigger);
	}
	
	/**
	 * Function to set the SCR01Trigger1
	 * 
	 * @param scr01Trigger1 represents the trigger value
	 * @return value represents the return code
	 */
	public int setSCR01Trigger1(int scr01Trigger1) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		return reader.setSCR01Trigger1(scr01Trigger1);
	}
	
	/**
	 * Function to set the SCR01Trigger2
	 * 
	 * @param scr01Trigger2 represents the trigger value
	 * @return value represents the return code
	 */
	public int setSCR01Trigger2(int scr01Trigger2) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		return reader.setSCR01Trigger2(scr01Trigger2);
	}
	
	/**
	 * Function to set the VCC Value
	 * 
	 * @param scr01_set_vcc_value represents the voltage
	 * @return value represents the return code
	 */
	public int scr01_set_vcc(double scr01_set_vcc_value) throws SCRTerminalException {
		if(this.reader == null)
			throw new JCException(-6 , null , "Terminal must be opened before start reading data.");
		return reader.setVcc(scr01_set_vcc_value);
	}
	
	/**
	 * Used to initialize the SCR reader, used when the terminal is reinitializing the reader
	 */
	private int initializeReader() {
		// The same initialisation sequence as open, without closing first: the value sets choose
		// the initialize overload, then both SWP times are set. Failures while setting the times
		// are only reported.
		int result = 1;
			if(frequencySet && voltageSet) {
				result = reader.initialize(voltage, frequency); 
				try { 
					reader.setSWPActivationTime(ACTIVATION_TIME_AFTER_VCC);
					reader.setSWPACTSyncTime(ACTIVATION_TIME_AFTER_VCC);
				} catch (SCRTerminalException e) {
					JCShell.error(e.getMessage());
				}
				return result;
			} else if(voltageSet){
				result = reader.initialize(voltage);
				try {
					reader.setSWPActivationTime(ACTIVATION_TIME_AFTER_VCC);
					reader.setSWPACTSyncTime(ACTIVATION_TIME_AFTER_VCC);
				} catch (SCRTerminalException e) {
					JCShell.error(e.getMessage());
				}
				return result;
			} else {
				result = reader.initialize();
				try { 
					reader.setSWPActivationTime(ACTIVATION_TIME_AFTER_VCC);
					reader.setSWPACTSyncTime(ACTIVATION_TIME_AFTER_VCC);
				} catch (SCRTerminalException e) {
					JCShell.error(e.getMessage());
				}
				return result;
			}
	}
	
	/**
	 * Used to send ISO7816 APDU exchanges
	 * 
	 * @param command contains the byte array of length mentioned 
	 * @param offset where the command needs to be sent
	 * @param length is the total length to be sent
	 * @param timeout is the expected timeout
	 */
	public byte[] scr01ISO7816ExchangePowerOff(byte[] command, int offset, int length, int timeout) {
		byte[] response = null;
		try {
			if (reader == null)
				throw new JCException(-6, null, "No terminal chosen, call 'init' method before");
			if (command == null || command.length < 1 || command.length < offset + length)
				throw new JCException(-6, null,
						"APDU to send invalid (length not valid or no data to send available)!");

			// Initialize TraceJCTerminal to notify listener
			TraceJCTerminal responseTerminal = new TraceJCTerminal();
			responseTerminal.setLastResponse("".getBytes(), true);
			
			response = reader.scr01_iso7816_exchange_poweroff(command, offset, length, timeout);
			
			if(response == null)
				throw new JCException(-6, null, "Response does not contain any data!");
			return response;
		} catch (SCRTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null, e.getMessage());
		}
	}
	
	/**
	 * Method to send APDU and expect a response in the specified period of time for SWP
	 * 
	 * @param command represents the input 
	 * @param offset represents the start Offset
	 * @param length represents the total length
	 * @param gate represents the SWP gate to send the APDU
	 * @param timeout represents the time to wait for the response
	 * @return the response
	 */
	public byte[] scr01SWPExchangePowerOff(byte[] command, int offset, int length, byte gate, int timeout) throws SCRTerminalException {
		byte[] response = null;
		try {
			if (reader == null)
				throw new JCException(-6, null, "No terminal chosen, call 'init' method before");
			if (command == null || command.length < 1 || command.length < offset + length)
				throw new JCException(-6, null,
						"APDU to send invalid (length not valid or no data to send available)!");
			
			// Initialize TraceJCTerminal to notify listener
			TraceJCTerminal responseTerminal = new TraceJCTerminal();
			responseTerminal.setLastResponse("".getBytes(), true);
			
			response = reader.scr01_swp_apdu_exchange_poweroff(command, offset, length, gate, timeout);
			
			if(response == null)
				throw new JCException(-6, null, "Response does not contain any data!");
			
			return response;
		} catch (SCRTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null, e.getMessage());
		}
	}
	
	/**
	 * Method to set ISO7816 BaudRate
	 * 
	 * @param Fi_value represents the Fi value 
	 * @param DI_value represents the DI value
	 * @return value represents the return code
	 */
	public int scr01ISO7816SetBaudRate(byte Fi_value, byte DI_value) throws SCRTerminalException {
		int result = 0;
		try {
			if (reader == null)
				throw new JCException(-6, null,
						"Terminal must be opened with ISO7816 protocol before setting Baud Rate.");

			result = reader.scr01_raw_setbaudrate(Fi_value, DI_value);
		} catch (SCRTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null, e.getMessage());
		}
		return result;
	}
	
	/**
	 * Activates the card without reinitializing the reader
	 */
	public byte[] activateCard(int timeout, boolean cold, boolean warm) {
		byte[] atr = null;
		try {
			if(this.reader == null)
				throw new JCException(-6, null, "No terminal chosen, call 'init' method before");
			
			// Unlike waitForCard, this never reinitialises the reader. The raw I2C and SCI2C paths
			// always use the stored IO, RST and CLK modes, even if they were never parsed.
			int readerState = this.reader.getTerminalState();
			// For terminal state listener
			TraceJCTerminal responseTerminal = new TraceJCTerminal();
			//Initialize the last response
			// Change state for Multiple commands
			boolean mul = true;
			
			//Indicates that ISO7816 is used PC/CF - Reader Wired
			if(iso7816Mode) {
				//Initialize the last response
				responseTerminal.setLastResponse("".getBytes(), mul);
				// Warm takes precedence over cold. If neither is asked for, activation continues
				// below.
				if(warm){
					atr = reader.iso7816ActivateWarm(readerProtocol);
					return atr;
				}
				else if(cold) {
					atr = reader.iso7816ActivateCold(readerProtocol);
					return atr;
				}
			}
			
			//Initialize the last response
			responseTerminal.setLastResponse("".getBytes(), mul);
			if(dualComm) {
				int targetInterface; // SWP or DWP together with SPI
				if(swpEnabled)
					targetInterface = DUALIF_SWP_SPI5;
				else
					targetInterface = DUALIF_DWP_TP1TP2_SPI5;
				atr = reader.dualCommActivate((byte)targetInterface, voltage,swpFrequency, bitRate, warm); 
				return atr;
			} 
			else if(swpEnabled || dwpEnabled) {
				int targetInterface;
				if(dwpEnabled)
					// DWP on TP1/TP2
					targetInterface = 7;
				else
					// SWP
					targetInterface = 0;
				
				atr = reader.swpActivate((byte)targetInterface, voltage,swpFrequency, activationMode, powerCycle);
				return atr;
			} 
			else {
				// Proceed with SPI activation
				if(spiEnabled) {
					reader.spiPreActivation(voltage, warm);
					if(!spiOnly) {
						int selectedInterface;
						if(spiAndDwp)
							// DWP activation
							selectedInterface = 7;
						else
							// SWP activation
							selectedInterface = 0;
						reader.swpActivate((byte)selectedInterface, voltage,
								swpFrequency, (byte) SCR01_SWP_ACTIVATION_MODE_HCI, (byte) SCR01_SWP_POWER_CYCLE_DISABLED);
					}
					atr = reader.spiActivate(bitRate);
					return atr;
				} else if(rawI2c){
					atr = reader.scr01RawI2cPreActivation(bitRate, voltage, ioMode, resetMode, clkMode);
					return atr;
				} else if(sci2c){
					atr = reader.scr01ScI2cActivation(bitRate, voltage, ioMode, resetMode, clkMode, powerCycle);
					return atr;
				} else {
					atr = reader.activate(readerProtocol);
					return atr;
				}
			}
		} catch (SCRTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null, e.getMessage());
		}
	} 
	
	/**
	 * Method to set Raw I2C Bit rate
	 * 
	 * @param frequencyBitRate the bit rate to set.
	 */
	public void scr01RawI2CSetBitRate(double frequencyBitRate) throws SCRTerminalException {
		if (reader == null)
			throw new JCException(-6, null,
					"Terminal must be opened with ISO7816 protocol before setting Baud Rate.");

		reader.scr01RawI2CSetBitRate(frequencyBitRate);
	}

	/**
	 * Method to set Raw I2C control byte
	 * 
	 * @param controlbyte the control byte to set.
	 */
	public void scr01RawI2CSetControlByte(byte controlbyte) throws SCRTerminalException {
		if (reader == null)
			throw new JCException(-6, null,
					"Terminal must be opened before setting control byte on raw I2C.");

		// The field is updated before the reader call. It keeps the new value even if the reader
		// rejects it.
		controlByte = controlbyte;
		
		reader.scr01RawI2CSetControlByte(controlbyte);
	}
	
	public byte getScr01RawI2CControlByte() {
		return controlByte;
	}

	/**
	 * Function to send the given data on Raw I2C and get the response back with the length mentioned
	 * 
	 * @param commandApdu represents the byte array of APDU to send
	 * @param commandApduLen represent the length to be sent
	 * @param responseLength represent the length to be received
	 * @param waitTime represents the wait time; the configured waiting time is used if it is larger
	 */
	public byte[] scr01RawI2CExchangeFrame(byte[] commandApdu, int commandApduLen, int responseLength, int waitTime) throws SCRTerminalException {
		// The larger of the two wait times is used. For example, with a waiting time of 1000 and
		// waitTime 200, the call waits 1000.
		if (waitingTime > waitTime)
		{
			waitTime = waitingTime;
		}
		if (reader == null)
			throw new JCException(-6, null,
					"Terminal must be opened before attempting to send/to read the data on raw I2C.");
		
		TraceJCTerminal responseTerminal = new TraceJCTerminal();
		responseTerminal.setLastResponse("".getBytes(), true);
		
		// The frame is always sent from offset 0 of commandApdu.
		return reader.scr01RawI2CExchangeFrame(commandApdu, 0, commandApduLen, responseLength, waitTime);
	}
	


	/**
	 * Function to send data on raw I2C with given length
	 * 
	 * @param data - Data to be sent on Raw I2C
	 * @param length length to be sent
	 */
	public int scr01RawI2CSendData(byte[] data, int length) throws SCRTerminalException {
		if (reader == null)
			throw new JCException(-6, null, "Terminal must be opened before attempting to send data on raw I2C.");
		
		// The buffer holds exactly length bytes. If data is longer, put throws
		// BufferOverflowException; if it is shorter, the tail is left as zeros.
		ByteBuffer abTxData = ByteBuffer.allocate(length);
		abTxData.put(data);
		
		TraceJCTerminal responseTerminal = new TraceJCTerminal();
		responseTerminal.setLastResponse("".getBytes(), true);
		
		return reader.scr01RawI2CSendData(abTxData, length);
	}

	/**
	 * Function to read data on raw I2C with given length
	 * 
	 * @param length length to be read
	 * @return the data read
	 */
	public byte[] scr01RawI2CReadData(int length) throws SCRTerminalException {
		if (reader == null)
			throw new JCException(-6, null, "Terminal must be opened before attempting to read data on raw I2C.");
		
		TraceJCTerminal responseTerminal = new TraceJCTerminal();
		responseTerminal.setLastResponse("".getBytes(), true);
		
		// The returned array always has exactly length bytes, whatever the reader fills in.
		ByteBuffer arbRxData = ByteBuffer.allocate(length);
		reader.scr01RawI2CReadData(arbRxData, length);
		return arbRxData.array();
	}
	
	/**
	 * Function to check if the current terminal is a raw i2c type
	 * @return true if current terminal is a raw i2c terminal
	 */
	public boolean isRawI2CTerminal() {
		return rawI2c;
	}
	
	/**
	 * Method to configure the I/O to select the second interface
	 *
	 * @param io1 represents the first configuration value
	 * @param io2 represents the second configuration value
	 * @param io3 represents the third configuration value
	 */
	public int scr01SetIoConfiguration(byte io1, byte io2, byte io3) throws SCRTerminalException
	{
		if (reader == null)
			throw new JCException(-6, null, "Terminal must be opened before invoking the function to select second interface.");
		
		return reader.scr01SetIoConfiguration(io1, io2, io3);
	}
}
