/*
 * Adapts a javax.smartcardio PC/SC reader to the JCTerminal interface. init must run first: it
 * looks up the named reader and keeps it in cardTerminal. open or waitForCard then connect to the
 * card and keep the card and its basic channel in fields. send and sendWithoutLog transmit through
 * that channel. Failures from the reader are mostly printed and turned into null or empty results
 * rather than thrown.
 */
package com.ibm.jc.terminal;

import com.ibm.jc.JCException;
import com.ibm.jc.JCTerminal;

import java.security.NoSuchAlgorithmException;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class PcscJCTerminal extends JCTerminal {

    private CardTerminals cardTerminals = null;
    private CardTerminal cardTerminal = null;
    private Card card = null;
    private CardChannel channel = null;
    private String statusText = "";


    @Override
    public JCTerminal init(Object terminalName) {

        JCTerminal result;
        try { 
            // With no "PC/SC" provider, getInstance throws NoSuchAlgorithmException and init
            // returns null. For an unknown reader name, getTerminal returns null and cardTerminal
            // stays null, which getState later reports as state 1.
            cardTerminals = TerminalFactory.getInstance("PC/SC", null).terminals();
            cardTerminal = cardTerminals.getTerminal((String) terminalName);
    		result  = this;
        } catch (NoSuchAlgorithmException e) {
        	result = null;
        } catch (NullPointerException e) {
        	result = null;
        }

        return result;
    }

    @Override
    public void open() {

        try {

            // The "*" argument lets the reader choose the protocol. A CardException is only
            // printed, so the caller finds out about it at the next send.
            card = cardTerminal.connect("*");

            if (card!=null)
            channel = card.getBasicChannel();

        }

        catch (CardException e) {

            e.printStackTrace();
        }

    }
    
    @Override
    public byte[] waitForCard(int timeoutms) {
    	return waitForCard(timeoutms, false);
    }
    
    @Override
    public byte[] waitForCard(int timeoutms, boolean cold) { 
    	return waitForCard(timeoutms, cold, false);
    }

    @Override
    public byte[] waitForCard(int timeoutms, boolean cold, boolean warn) {

        // Only a plain connect is possible through smartcardio, so any request for a cold or warm
        // reset is refused with code -8.
        if (cold || warn)
            throw new JCException (-8, null, 
                    "Power-On-Reset &/or warm ATR not supported");

        try {

            byte[] result;
            if (this.cardTerminal.isCardPresent()) {
            	// The tracer keeps last-response data in shell variables rather than in its own
            	// fields, so a throwaway instance is enough to clear them before the new ATR
            	// arrives.
            	new TraceJCTerminal().setLastResponse ("".getBytes(), true);
                ATR atr;
                // connect returns the already connected card while it is still valid, otherwise a
                // new connection to the card now present.
                {
                	this.card = cardTerminal.connect("*");
                	if(this.card==null)
                		return null;
                	atr = this.card.getATR();
                	this.channel = this.card.getBasicChannel();
                }
                result = atr.getBytes();
            } else if (this.cardTerminal.waitForCardPresent(timeoutms))
                result = waitForCard( timeoutms);
            else
                result = null;

        	return result;
        
        } catch (CardException e) {

            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void close() {

        if(this.card!=null) {
        try {

            // Passing false disconnects without resetting the card. The card field is cleared only
            // if the disconnect succeeds, so a later close retries it.
            card.disconnect(false);
            card=null;
        } catch (CardException e) {

             e.printStackTrace();
        }
    }
      
   
	}
    @Override
    public int getState() {
    	// Values are 1 when no reader was found, 4 when a card is present, 8 when the presence
    	// check throws, and 0 for a reader with no card.
    	int state = 0;
        try {
        	if(cardTerminal==null)
        		state = 1;
        	else if (cardTerminal.isCardPresent())
            	state = state | 4;
        } catch (CardException e) {
        	state = 8;
        }
    	return state;
    }

    @Override
    public byte[] send(int nad, byte[] msg, int off, int len) {
    	
    	// Only NAD 0 is transmitted. Any other NAD, or a CardException, returns an empty array
    	// rather than null.
    	if(nad==0) {
    	try {
    		TraceJCTerminal tr = new TraceJCTerminal(); 
    		tr.setLastResponse ("".getBytes(), true);
	        ResponseAPDU response = channel.transmit(new CommandAPDU(msg, off, len));
	        return response.getBytes();
	    } catch (CardException e) {
	        e.printStackTrace();
	    }
    	}
		return new byte[0];
    };
    
    @Override
    public byte[] sendWithoutLog(int nad, byte[] msg, int off, int len) {
    	if (nad == 0) {
    	try {
    		TraceJCTerminal tr = new TraceJCTerminal(); 
    		tr.setLastResponse ("".getBytes(), true);
	        ResponseAPDU response = channel.transmit(new CommandAPDU(msg, off, len));
	        return response.getBytes();
	    } catch (CardException e) {
	        e.printStackTrace();
	    }
    	}
    	return new byte[0];    	 
    }
  
    @Override
    		
    	public byte[] send(int nad, byte[] msg, int off, int len, byte t) {
    		// Sending with an explicit T parameter is always refused here, with code -8.
    		throw new JCException(-8, null, "Supported only for SCR readers!!!");    	        

    	}
}
