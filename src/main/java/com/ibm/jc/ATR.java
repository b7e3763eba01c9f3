package com.ibm.jc;

import com.ibm.jc.tools.JCShell;

import java.util.HashMap;

/**
 * Base class of the ATR objects for the different protocol types.
 * A subclass is initialized with an ATR byte stream and keeps the details
 * parsed from it as comm details.
 */
public abstract class ATR {

	// Error codes
	/** ATR valid/accepted */
	public static final int OK = 0;
	/** ATR too short / minimum bytes are missing */
	public static final int TOO_SHORT = 1;
	/** ATR too long / buffer size too small */
	public static final int TOO_LONG = 2;
	/** TCK not xored to 0 */
	public static final int BAD_TCK = 3;
	/** the ATR contains a data object that is not supported */
	public static final int UNKNOWN_DATA_OBJECT = 4;
	/** a detail key has been added twice */
	public static final int DUPLICATE_KEY = 5;
	
	/* protocol types */ 
   	public static final int PROT_UNKNOWN = 0;
   	public static final int PROT_T_CONTACT = 1;
   	public static final int PROT_T_CL = 3;
   	public static final int PROT_T_I2C = 4;
   	public static final int PROT_T_SPI = 5;
   	
   	public static final int COMMDETAIL_LEVEL_0 = 0;
   	public static final int COMMDETAIL_LEVEL_1 = 1;

   	public static final String HEX_DIGITS = "0123456789ABCDEF";
   	
	/** set this =true for debug-output to stdout */
    public static final boolean WANT_DEBUG_PRINT = false;

	/** The ATR- byte stream */ 
	protected byte[] atr;
	/** Human readable ATR- denotation */ 
	protected String aTRdenotation = "";
	protected String errorReport = "";
	/** The interpreted ATR- parameters */
	protected String aTRInfo = "";
	/** The ATR- error status, 'OK'=0 if the ATR has been accepted, otherwise a corresponding error code is set */
	protected int atrStatus;
	/** The protocol type, one of the PROT_ constants */
	protected int protocolType;
	/** The parsed ATR details, by key */
	protected HashMap commDetailList;
	
	/** The number of historical characters */
	protected int nHistChars;
	/** The historical characters */
	protected byte[] histChars;
	
	/** TD1 indicator */
	protected boolean TD1indicator = false;
	/** TC1 indicator */
	protected boolean TC1indicator = false;
	/** TB1 indicator */
	protected boolean TB1indicator = false;
	/** TA1 indicator */
	protected boolean TA1indicator = false;
	
	/** The TCK character of the ATR */
	protected Byte TCK = null;
	/** The T0 character of the ATR */
	protected Byte T0 = null;
	
	/** Default constructor */ 
	public ATR() {
		// The status starts as OK and is only changed by parsing or addDetail.
		this.atrStatus = OK;
		// Details are keyed by the id string; addDetail relies on put returning the previous value
		// to spot duplicate ids.
		this.commDetailList = new HashMap();
	}
	
	/**
	 * @return always false here
	 */
	public boolean onlyT_0() {
		return false;
	}
	/**
	 * Get the protocol type
	 * @return returns the value of the field protocolType
	 */
	public int getProtocolType() {
		return this.protocolType;
	}
	/**
	 * @return returns the value of the field atrStatus
	 */
	public int getStatus()  {
		return this.atrStatus;
	}
	/**
	 * Get the ATR as byte array
	 * @return returns the received ATR
	 */
	public byte[] getBytes() {
	    // Returns the stored array itself, so changes made by the caller change this object's ATR.
	    return this.atr;
	}
	/**
	 * Set the ATR as byte array
	 * @param atr
	 */
	public abstract void setBytes(byte[] atr);
	
	public abstract void setUID(byte[] uid);
	public abstract byte[] getUID();

	public abstract void setATQ(byte[] atq);
	public abstract byte[] getATQ();

	public abstract void setSAK(byte[] sak);
	public abstract byte[] getSAK();
	
	/**
	 *  @return returns a string-representation of the type of this object
	 */	
	public abstract String getType();
		
	/**
	 * getCommDetails
	 * Returns the details stored while parsing the ATR (i.e. setBytes()).
	 *
	 * @return the stored ATR details
	 */	
	public HashMap getCommDetails() {
		// Returns the live map, not a copy.
		return commDetailList;
	}
	
	/**
	 * addDetail
	 * stores a communication detail; a duplicate id sets the status DUPLICATE_KEY
	 *
	 * @param id  unique identifier of the stored detail item
	 * @param keyName name of the stored ATR commDetail key
	 * @param value	  resulting string value associated to the key (i.e. enum represented as string)
	 * @param level   detail level
	 * @param description description of the detail
	 */	
	public void addDetail(String id, String keyName, String value, int level, String description)
	{
		CommDetail s = new CommDetail(keyName, value, level);

		s.setDescription(description);
		
		// A duplicate id replaces the earlier detail but keeps being stored. The status stays
		// DUPLICATE_KEY until something else overwrites it. The map is never cleared, so calling
		// setBytes twice on one object reports every key as a duplicate.
		if (commDetailList.put(id, s) != null) {
			atrStatus = DUPLICATE_KEY;
			JCShell.println("Error" +
				keyName + "=" + value);
		}
	}
	
	/**
	 * toHex converts an integer value to a HEX- String
	 * @param   value int	Integer value to be converted
	 * @param   digits int	number of digits to be generated
	 * @return  String hexadecimal String representation
	 */
	public static String toHex(int value, int digits)
	{
		int shift;
		StringBuffer sb = new StringBuffer(digits);
		
		
		int i = digits;
		// Emits the lowest digits nibbles, most significant first. For example, toHex(0x1A3, 2)
		// gives "A3", and toHex(-1, 2) gives "FF" because >>> avoids sign digits. digits 0 gives
		// "". Above 8 digits the shift distance wraps modulo 32, so digits repeat instead of
		// padding with zeros.
		while(--i >= 0) {
			shift = i * 4;
			sb.append(HEX_DIGITS.charAt((value >>> shift) & 0xf));
		}
		return(sb.toString());
	}
	
	/**
	 * public byte[] getHistoricalChars()
	 * Return the historical character bytes (if present) 
	 * @return byte[] containing the characters or null
	 */
	public byte[] getHistoricalChars()
	{
		return histChars;
	}
	
	
	public Byte getT0() {
	  return T0;
	}
	
	
	public String getErrorReport() {
	  return errorReport;
	}
	
	
	/**
	 * public String getATRdenotation()
	 * return the ATRdenotation string (incl. atrInfo) 
	 * @return String containing the ATR denotation / interpreted ATR string 
	 */
	public String getATRdenotation() {
		
		String atrDenotationString = "";
		
		// The two parts are always joined by a newline, even when aTRInfo is empty.
		atrDenotationString = aTRdenotation + "\n" + aTRInfo;
		return atrDenotationString;
	}
	
	
	/**
	 * getTD1indicator()
	 * @return always false here
	 */
	public boolean getTD1indicator() {
		return false;
	}
	
	
	/**
	 * getTDArray()
	 * @return always null here
	 */
	public TD[] getTDArray() {
		return null;
	}
	
	
	/**
	 * getAtrStatus()
	 * return status of ATR
	 */
	public int getAtrStatus() {
		return this.atrStatus;
	}	
}
