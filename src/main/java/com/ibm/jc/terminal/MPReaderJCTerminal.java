/*
 * Wraps an MPReaderTerminal obtained from MPReaderFactory by reader name, forwarding init, open,
 * close, state, ATR and APDU calls to it. ioctl returns UID, ATQ and SAK as 4-byte little-endian
 * arrays when a card is present, and the timer methods measure with the reader's tick count on
 * MP300 or its PICC response time on MP500.
 */
package com.ibm.jc.terminal;

import com.ibm.jc.JCException;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.tools.JCShell;
import com.nxp.id.javacard.wrapper.mp300.MP300Terminal;
import com.nxp.id.javacard.wrapper.mp500.MP500Terminal;
import com.nxp.id.javacard.wrapper.mpreader.MPReaderFactory;
import com.nxp.id.javacard.wrapper.mpreader.MPReaderTerminal;
import com.nxp.id.javacard.wrapper.mpreader.MPReaderTerminalException;

public class MPReaderJCTerminal extends JCTerminal {
	/**
	 * A message prints only when logLevel is at least its level; log uses verboseLogLevel.
	 */
	private short logLevel =0;
	private final int basicLogLevel = 1;
    private final int verboseLogLevel = 2;
    
	private static final String MP300_READER_NAME = "MP300";
	private static final String MP500_READER_NAME = "MP500";
	private static final int STATE_UNDEFINED = -1;
	private static final int STATE_UNKNOWN   =  0;
	private static final int STATE_ABSENT    =  1;
	private static final int STATE_IDLE      =  2;
	private static final int STATE_PRESENT   =  4;
	
	/**
	 * Set by startTimer and read by stopTimer; it is never reset, so repeated stopTimer calls
	 * measure from the same start.
	 */
	private long tickStart = 0;
	private String lastError;
    public MPReaderTerminal mpreader;

    private final static boolean verbose = false;
				
    public MPReaderJCTerminal ( String readerName) {
    	log("constructor MPReaderJCTerminal()");
		try {
			// A factory failure is rethrown as JCException -8 carrying the factory's message.
			mpreader = MPReaderFactory.getInstance(readerName);
		} catch ( MPReaderTerminalException e) {	
			throw new JCException(-8, null, e.getMessage());
		}
	}
    
    public void open() {
    	log("open()");
    	mpreader.open();
	}
    
    public void close() {
    	log("close()");
    	mpreader.close();
    }

    public JCTerminal init( Object config) {
    	log(String.format("init parameter=%s",config));        	
    	mpreader.init((String) config);
		return this;
    }    
    
    
    // ###########################################################################
    // # card management
    // ###########################################################################
    public byte[] waitForCard(int time) {
    	return waitForCard (time, false, false);
    }
    
    
  
    public byte[] waitForCard(int time, boolean isPwrOnRst) {
    	return waitForCard (time, isPwrOnRst, false);
    }
	
    @Override
	public byte[] waitForCard (int time, boolean isPwrOnRst, boolean isWarmAtr) {
		if (isPwrOnRst || isWarmAtr){
			throw new JCException(-8, null, "Power-On-Reset &/or warm ATR not supported");
		}
		log(String.format("waitForCard %d", time));
		TraceJCTerminal trace = new TraceJCTerminal();
		trace.setLastResponse("".getBytes(), true);
        byte[] atr;
        // time is only logged; the ATR is read from the reader directly.
        atr = mpreader.getAtr();
        return atr;
	}
	
  
    
    public int getState() {  
    	return mpreader.getState();
    }
    
    
  
    // ###########################################################################
    // # i/o
    // ###########################################################################
    @Override
    public byte[] send(int sel, byte[] apdu, int off, int len) {
    	log(String.format("send() arg0=0x%X, arg1.length=%d arg2=0x%X, arg3=0x%X",
				sel, apdu.length, off, len));

		// sel is not used; only apdu from off to off+len goes to the reader, copied into a new
		// array.
		byte[] data_resp = null;
		try {
			TraceJCTerminal trace = new TraceJCTerminal();
			trace.setLastResponse("".getBytes(), true);
			// A failure is reported and thrown as a JCException.
			data_resp = mpreader.sendApdu(java.util.Arrays.copyOfRange(apdu, off, off + len));
		} catch (Exception e) {
			JCShell.error("Exception occured :" + e.getMessage());
			throw new JCException(-8, null, e.getMessage());
		}
		return data_resp;
	}
    
    @Override
	public byte[] send(int sel, byte[] buf, int off, int len, byte responseExpected) {
		throw new JCException(-8, null, "Supported only for SCR readers!!!");
	}
    
    
    
    @Override
	public byte[] sendWithoutLog(int sel, byte[] buf, int off, int len)		{
		return send(sel, buf, off, len);
	}	
	
	/**
	 * mpreader is a public field, so it can be set to null from outside, and then an empty name is
	 * returned.
	 */
	public String getReaderName() {
		if (mpreader == null)
			return "";
		else
			return mpreader.getReaderName();
	}
	
	
	
	
	
	private void log(String message){
		logAtLevel(message ,verboseLogLevel); 	
	}
	
	private void logAtLevel(String message, int MessageLevel){
		if(logLevel >= MessageLevel){
			String levelPad = "        ";
			// The indent is two spaces per level, cut from an eight-space pad, so levels 0 to 4
			// fit; level 2 gives four spaces.
			System.out.println(String.format("%s%s",levelPad.substring(0,MessageLevel*2), message));
		}	
	}
	
	@Override
	public byte[] ioctl(int code, byte[] buf, int inLen, int outMaxLen) {
		lastError = null;		
				
		// Codes 42330, 42331 and 42332 return UID, ATQ and SAK, each only when getState reports
		// STATE_PRESENT; buf, inLen and outMaxLen are not read, and any other code sets lastError
		// and throws JCException -6.
		if(code == 42330) {
			if(mpreader.getState() == STATE_PRESENT ) {
				return toLittleEndianBytes(mpreader.getUID());
			} else {				
				lastError = "Get 'UID' not supported by this terminal or terminal/card not opened!";
				throw new JCException(-6, null, lastError);
			}
		} else if(code == 42331) {
			if(mpreader.getState() == STATE_PRESENT ) {
				return toLittleEndianBytes(mpreader.getATQ());
			} else {				
				lastError = "Get 'UID' not supported by this terminal or terminal/card not opened!";
				throw new JCException(-6, null, lastError);
			}
		} else if(code == 42332) {
			if(mpreader.getState() == STATE_PRESENT ) {
				return toLittleEndianBytes(mpreader.getSAK());
			} else {				
				lastError = "Get 'UID' not supported by this terminal or terminal/card not opened!";
				throw new JCException(-6, null, lastError);
			}
		} 
		else {			
			lastError = "Unsupported 'IOCTL' request!";
			throw new JCException(-6, null, lastError);
		}
	}

	public byte[] getATQ() {
		return toLittleEndianBytes(mpreader.getATQ());
	}

	public byte[] getSAK() {
		return toLittleEndianBytes(mpreader.getSAK());
	}

	public byte[] getUID() {
		return toLittleEndianBytes(mpreader.getUID());
	}
	
	/**
	 * The class checks are exact, so a subclass of MP300Terminal or MP500Terminal matches neither
	 * branch and the old tickStart is returned unchanged.
	 */
	public long startTimer() throws MPReaderTerminalException {
		if (mpreader == null) {
			throw new RuntimeException(" Error: Open/Init the MP300 reader terminal. ");
		} else if (mpreader.getClass().equals(MP300Terminal.class)) {
			tickStart = mpreader.getTickCount();		
		} else if (mpreader.getClass().equals(MP500Terminal.class)) {
			tickStart = mpreader.getPiccResponseTime2(false);
		}		
		
		return tickStart;
	}
	
	public long stopTimer() throws MPReaderTerminalException {
		long tickEnd = 0;
		
		if (mpreader == null) {
			throw new RuntimeException(" Error: Open/Init the MP300 reader terminal. ");
		}  else if (mpreader.getClass().equals(MP300Terminal.class)){
			// A zero tickStart means startTimer was not called or returned zero, so the MP300
			// branch refuses to stop.
			if (tickStart == 0) {
				throw new RuntimeException(" Please start the timer by executing /start-mp300-timer before executing /stop-mp300-timer command . ");
			}
			tickEnd = mpreader.getTickCount() - tickStart;
		} else if (mpreader.getClass().equals(MP500Terminal.class)){
			// MP500 uses integer division by 1000, e.g. 2500 becomes 2; a reader of any other
			// class yields 0.
			tickEnd = mpreader.getPiccResponseTime2(true)/1000;
		} 
		
		return tickEnd;
	}
	
	public long startMP500Timer() throws MPReaderTerminalException {
		// This local shadows the field, so the MP300 check in stopTimer is not affected; unlike
		// stopMP500Timer, there is no null check here.
		long tickStart = mpreader.getPiccResponseTime2(false);
		return tickStart;
	}
	
	public long stopMP500Timer() throws MPReaderTerminalException {
		long tickEnd = 0; 
		
		if (mpreader == null) {
			throw new RuntimeException(" Error: Open/Init the MP500 reader terminal. ");
		} 		
		// Unlike stopTimer, the value is returned without dividing by 1000.
		tickEnd = mpreader.getPiccResponseTime2(true);
		return tickEnd;
	}
	
	private static byte[] toLittleEndianBytes(int arg) {
		byte[] conv = new byte[4];

		// Lowest byte first: 0x11223344 gives 44 33 22 11; four shifts cover all 32 bits, so the
		// sign of arg does not matter.
		for ( int i=0; i<conv.length; i++)
		{
		   conv[i] = (byte)(arg & 0xFF);
		   arg >>= 8;
		}

		return conv;
	}
		
}
