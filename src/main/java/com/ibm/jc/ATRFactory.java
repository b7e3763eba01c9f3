/*
 * Picks the ATR subclass for a received ATR and fills it in. getAtrInstance calls instantiateAtr,
 * which chooses a class from the first ATR byte (and, for 0xB8, from the terminal's reader type),
 * creates it by reflection and stores it in the static currentAtr. getAtrInstance then parses the
 * bytes with setBytes and, for contactless results only, passes UID, ATQ and SAK. currentAtr is
 * shared by all callers and replaced on each call.
 */
package com.ibm.jc;

import com.ibm.jc.terminal.SCCommJCTerminal;
import com.ibm.jc.terminal.TraceJCTerminal;

/**
 * Creates the ATR subclass (ATRTContact, ATRTcl, ATRI2c, ATRSPI or ATRSCR)
 * that matches an ATR byte array.
 */
public class ATRFactory {

	/**
	 * Written by instantiateAtr and read back by getAtrInstance, so each call replaces the
	 * instance from the previous call.
	 */
	private static ATR currentAtr = null;
	
	//  class names
    private static final String TCONTACT_CLASS_NAME = "com.ibm.jc.ATRTContact";
    private static final String TCL_CLASS_NAME = "com.ibm.jc.ATRTcl";
    private static final String I2C_CLASS_NAME = "com.ibm.jc.ATRI2c";
	private static final String SPI_CLASS_NAME = "com.ibm.jc.ATRSPI";
	private static final String SCR_CLASS_NAME = "com.ibm.jc.ATRSCR";
    
    public static ATR getAtrInstance(byte[] atr, byte[] uid, byte[] atq, byte[]sak)
    {
    	// Without a terminal, an ATR starting with 0xB8 always becomes an ATRI2c.
    	return getAtrInstance(null, atr, uid, atq, sak);
    }
	/** 
	 *  Creates the ATR subclass instance matching the ATR (and terminal),
	 *  parses the ATR into it and, for contactless cards, sets UID, ATQ and SAK.
	 */
    public static ATR getAtrInstance(JCTerminal jcTer, byte[] atr, byte[] uid, byte[] atq, byte[]sak)
	{
		if (currentAtr != null) {
			currentAtr = null;
		}
    	currentAtr = instantiateAtr(jcTer, atr);
    	currentAtr.setBytes(atr);
		
    	// Only PROT_T_CL instances receive UID, ATQ and SAK; the I2C, MP65 and SCR subclasses
    	// ignore these setters anyway.
    	if (currentAtr.getProtocolType() == ATR.PROT_T_CL) {  
    		currentAtr.setUID(uid);
    		currentAtr.setATQ(atq);
    		currentAtr.setSAK(sak);
    	}
		
		return currentAtr;
	}
    
    
    /* ============================================================================= *
     *                             private methods                                   *
     * ============================================================================= */
    private static ATR instantiateAtr(JCTerminal jcTer, byte[] atr) {
		// If the first byte is not 0xB8, the ATR counts as contactless when that byte equals the
		// array length or the length minus 2 (e.g. 12 bytes starting 0x0C or 0x0A); otherwise it
		// counts as contact.
		Class atrClass = null;
    	try {
    		// The cast matters: byte is signed, so the int 0xB8 (184) would never equal atr[0]. An
    		// empty array throws ArrayIndexOutOfBoundsException here, which the catch below does
    		// not handle.
    		if( atr[0] == (byte)0xB8)
    		{
            	// The wrapper is replaced by what filterFor() returns, so the reader-type test
            	// runs on that terminal instead.
            	if(jcTer != null && jcTer instanceof TraceJCTerminal) {
            		jcTer = ((TraceJCTerminal) jcTer).filterFor();
            	}
            	
            	// the reader type of the terminal selects the ATR class
            	if (jcTer != null && jcTer instanceof SCCommJCTerminal)
            	{
            		SCCommJCTerminal sccJcTerminal = (SCCommJCTerminal)jcTer;

            		// -1 selects ATRSCR, 9 selects ATRSPI, 8 selects ATRI2c, and 10 is decided by
            		// the reader name; other values leave atrClass null.
            		switch (sccJcTerminal.getReaderType()){
            		case -1:
           				atrClass = Class.forName(SCR_CLASS_NAME);
            			break;
            		case 9:
     				atrClass = Class.forName(SPI_CLASS_NAME);
      				break;
            		case 8:
           				atrClass = Class.forName(I2C_CLASS_NAME);
            			break;
            		case 10:
            			if (sccJcTerminal.getReaderName().contains("I2C")) {
            				atrClass = Class.forName(I2C_CLASS_NAME);
            			}    
            			else{
            				atrClass = Class.forName(SPI_CLASS_NAME);
            			}
             			break;
              		}
            	}
            	else atrClass = Class.forName(I2C_CLASS_NAME);
    		} 
    		else if (atr[0] == atr.length || atr[0] == (atr.length-2)) {
    			// contactless card
    			atrClass = Class.forName(TCL_CLASS_NAME);
    		}
    		else {
    			// contact card
   				atrClass = Class.forName(TCONTACT_CLASS_NAME);
			}
    		try {
    			// Needs a public no-argument constructor; reflective failures are rethrown
    			// unchecked with the class name.
    			currentAtr = (ATR) atrClass.newInstance();
    		} catch(Exception e) {
    			throw new RuntimeException(ATRFactory.class.getName()+" / getNewAtrInstance: can't instanziate class "+atrClass.getName(),e);
    		}

    	} catch(ClassNotFoundException e) {
    		throw new RuntimeException(ATRFactory.class.getName()+" / getNewAtrInstance: can't find base ATR class!",e);
    	}
    	
    	return currentAtr;
    }
}
