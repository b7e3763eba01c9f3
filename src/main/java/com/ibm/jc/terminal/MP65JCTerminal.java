/*
 * Adapts an MP65Terminal to the JCTerminal interface, passing init, open, close, state, ATR and
 * APDU calls straight to it. Debug printing stays off until an APDU with CLA 0xFF switches it on
 * in send.
 */
package com.ibm.jc.terminal;

import com.ibm.jc.JCException;
import com.ibm.jc.JCTerminal;
import com.nxp.id.javacard.wrapper.mp65.MP65Terminal;
import com.nxp.id.javacard.wrapper.mp65.MP65TerminalException;

public class MP65JCTerminal extends JCTerminal {
	public MP65Terminal mp65reader;
	public static final String READER_NAME_MP65 = "Micropross MP65";
	
	private int minVersion = 2;
	private boolean debugEnabled = false;
	
	public MP65JCTerminal () {
		logDebug("constructor MP65JCTerminal()");
		try {
			mp65reader = new MP65Terminal();
		} catch ( MP65TerminalException e) {
			throw new RuntimeException(e.getMessage());
		}
	}



	public JCTerminal init(Object config) {
		logDebug(String.format("init parameter=%s",config));    
    	// config must be a String or the cast throws ClassCastException.
    	mp65reader.init((String) config);
		return this;
	}
	
	
	@Override
	public void close() {
		logDebug("close()");
		mp65reader.close();

	}
	


	public int getState() {
		logDebug("getState()");
		// The state code is whatever MP65Terminal reports.
		return mp65reader.getCardState();
		
	}

	@Override
	public void open() {
		logDebug("open()");
		mp65reader.open();
	}

	public byte[] send(int sel, byte[] apdu, int off, int len) {
		logDebug(String.format("send() arg0=0x%X, arg1.length=%d arg2=0x%X, arg3=0x%X",
				sel, apdu.length, off, len));
                
                // an APDU with CLA 0xFF switches the debug output on or off
		if(apdu.length >= 4 && (apdu[0]&0xFF) == 0xff){
			// The test reads apdu[0], not apdu[off]; after the update the APDU is still forwarded
			// to the reader.
			updateDebugFlag(apdu);
		}
		
		byte[] data_resp;
		byte[] data_in = new byte[len];
		// Only the range off to off+len is sent; sel is ignored.
		System.arraycopy(apdu, off, data_in, 0, len);
		
		TraceJCTerminal trace = new TraceJCTerminal();
		trace.setLastResponse("".getBytes(), true);
		data_resp = mp65reader.sendApdu(data_in);
		return data_resp;
	}


	private void updateDebugFlag(byte[] apdu) {
		// Example: FF 01 02 turns debug on since 2 reaches minVersion, FF 01 01 turns it off, and
		// any other second byte leaves it unchanged.
		switch(apdu[1]){
			case 0x01:
				if((apdu[2]&0xFF) >= minVersion){
					debugEnabled  = true;
				} else{
					debugEnabled  = false;
				}
				break;

			default:
				//Do nothing. 
		}
	}
	
	@Override
	public byte[] waitForCard(int time) {
		return waitForCard (time, false,false);
	}
	
	
	private void logDebug(String message){   		
		if(debugEnabled ){
			System.out.println(message);
		}		
	}
	
	
	@Override
	public byte[] waitForCard(int time, boolean isPwrOnRst){
		return waitForCard (time, isPwrOnRst, false);
	}
		
	
	@Override
	public byte[] waitForCard(int time, boolean isPwrOnRst, boolean isWarmAtr) {
		if (isPwrOnRst || isWarmAtr){
			throw new JCException(-8, null, "Power-On-Reset &/or warm ATR not supported");
		}
		logDebug(String.format("waitForCard %d", time));
		
		TraceJCTerminal trace = new TraceJCTerminal();
		trace.setLastResponse("".getBytes(), true);
		
        byte[] atr;
        // time is only logged; the ATR is taken from the reader at once, with no wait in this
        // code.
        atr = mp65reader.getAtr();
		return atr;
	}


	@Override
	public byte[] sendWithoutLog(int sel, byte[] buf, int off, int len)		{
		// Always returns null; nothing is sent.
		return null;
	}



	
	@Override
	public String getReaderName() {		
		return READER_NAME_MP65;
	}
	
	@Override
	public byte[] send(int sel, byte[] buf, int off, int len, byte responseExpected) {
		throw new JCException(-8, null, "Supported only for SCR readers!!!");
	}
}
