/*
 * Drives a PC/SC card reader through javax.smartcardio. init picks the reader and parses the
 * sharing and debug flags, waitForCard connects to the card and keeps its basic channel, send
 * transmits APDUs on that channel, and close disconnects. The card and channel fields are set only
 * by waitForCard, so send needs a prior successful waitForCard.
 */
package com.ibm.jc.terminal;

import com.ibm.jc.JCException;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.tools.CardHelper;
import com.ibm.jc.tools.LinuxUtil;

import java.util.List;
import java.util.StringTokenizer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;

/** Terminal for PC/SC connections.
    The init argument has the form <tt>"[readername] | [flags]"</tt>;
    flag <tt>E</tt> selects exclusive mode, flag <tt>D</tt> enables debug output.
*/
public class LPCSCJCTerminal extends JCTerminal {
	/**
	 * EXCLUSIVE makes waitForCard call beginExclusive after connecting and makes close call
	 * endExclusive before disconnecting.
	 */
	private enum SharingMode {
		EXCLUSIVE, SHARED
	}

	
	// ###########################################################################
	// # private data
	// ###########################################################################
	private CardTerminal cardTerminal;
	private SharingMode sharingMode;
	private String readerName;
	private boolean debug;
	private Card card;
	private CardChannel channel;
	

	
	public JCTerminal init(Object args) {
		
		
		String readerNameArg = "";
		String flags = "";

		// split specified arg into reader name (before '|') and flags (after '|');
		// if no '|' is provided, the whole arg is seen as reader name
		if (args != null) {
			String str = (String) args;
			// A leading double quote drops the first and last characters, so a quoted argument
			// loses its quotes before it is split.
			if (str.charAt(0) == '\"') {
				str = str.substring(1, str.length() - 1);
			}
			// StringTokenizer skips empty tokens, so with nothing before the bar, as in "|E", the
			// flags are read as the reader name.
			StringTokenizer st = new StringTokenizer(str, "|");
			if (st.hasMoreTokens()) {
				readerNameArg = st.nextToken();
			}
			if (st.hasMoreTokens()) {
				flags = st.nextToken().toUpperCase();
			}

		}
		
		String[] readerNames;
		List<CardTerminal> terminals;
		try {
			readerNames = LinuxUtil.getConnectedPCSCReaderNames();
			terminals = LinuxUtil.getPCSCTerminals();
		} catch (CardException e) {
			throw new RuntimeException("Could not get PCSC reader list");
		}

		// check for number of readers:
		// if none, fail;
		// if none specified, take first one (card present or not)
		// if some specified, make sure it exists
		if (readerNames.length == 0) {
			throw new RuntimeException("no PCSC reader available");
		}
		
		int i;
		// Starts from the first listed name, then each terminal with a card present overwrites it,
		// so the last such terminal wins; a CardException from any terminal aborts init.
		if ((readerNameArg.length() == 0) || readerNameArg.toUpperCase().equals ("ANY")) {
			// empty name, any means: take the first (with card preferably)
			readerName = readerNames[0];
			for (CardTerminal cardTerm : terminals) {
				try {
					if (cardTerm.isCardPresent()) {
						readerName = cardTerm.getName();	
					}
				} catch (CardException e) {
					throw new RuntimeException("Could not determine status in Reader : " + cardTerm.getName());
				}
				cardTerminal = cardTerm;
			}
		} else {
			// reader name specified: verify if it exists
			for (i = 0; i < readerNames.length; i++) {
				// The match is exact and case-sensitive; when the loop runs to the end, i equals
				// the array length, which is the not-found test below.
				if (readerNames[i].equals(readerNameArg)) {
					readerName = readerNameArg;
					break;
				}
			}
			if (i == readerNames.length) {
				throw new RuntimeException("no such reader " + readerNameArg);
			}
		}

		flags = flags.toUpperCase();
		
		// Flag letters may appear anywhere and in any case, e.g. "ed" turns on both exclusive mode
		// and debug output.
		if (flags.indexOf('E') >= 0) {
			sharingMode = SharingMode.EXCLUSIVE;
		} else {
			sharingMode = SharingMode.SHARED;
		}

		debug = flags.indexOf('D') >= 0;

		if (debug) {
			StringBuffer sb = new StringBuffer();
			for (i = 0; i < readerNames.length; i++) {
				sb.append('"').append(readerNames[i]).append('"').append(", ");
			}
			System.out.println("PCSC.init(): readers " + sb.toString());
			System.out.println("PCSC.init(): reader " + readerName + ", mode "
					+ ((sharingMode == SharingMode.EXCLUSIVE) ? "exclusive"
							: "shared"));
		}

		

		// The terminal is chosen by a case-insensitive name match; if several match, the last one
		// is kept.
		for (CardTerminal cardTerm : terminals) {
			if (readerName.equalsIgnoreCase(cardTerm.getName())) {
				cardTerminal = cardTerm;
			}
		}

		return this;
	}

	
	public void finalize() {
		close();
	}
	
	
	// ###########################################################################
	// # channel management
	// ###########################################################################
	public void open() {
		// No connection is made here; waitForCard connects.
		if (debug) {
			System.out.println("PCSC.open()");
		}
	}

	public void close() {
		if (debug) {
			System.out.println("PCSC.close()");
		}
		// Errors from endExclusive or disconnect are ignored and card is cleared anyway, so a
		// second close does nothing; disconnect(false) leaves the card unreset.
		if (card != null) {
			try {
				if (sharingMode == SharingMode.EXCLUSIVE) {
					card.endExclusive();
				}
				card.disconnect(false);
			} catch (Exception ex) {
			}
			card = null;
		}
	}

	// ###########################################################################
	// # card management
	// ###########################################################################
	@Override
	public byte[] waitForCard (int time) {
		return waitForCard ( time, false, false);
	}
	@Override
	public byte[] waitForCard (int time, boolean isPwrOnRst ){
		return waitForCard ( time, isPwrOnRst, false);
	}
		
	
	@Override
	public byte[] waitForCard (int time, boolean isPwrOnRst, boolean isWarmAtr) {
		if (debug) {
			System.out.println("PCSC.waitForCard(): time " + time);
		}
		if (isPwrOnRst || isWarmAtr){
			throw new JCException(-8, null, "Power-On-Reset &/or warm ATR not supported");
		}
		try {
			// In javax.smartcardio a timeout of 0 waits without limit; a timeout or a reader error
			// returns null rather than throwing.
			if (!cardTerminal.waitForCardPresent(time)) {
				return null;
			}
		} catch (CardException cex) {
			if (debug) {
				System.err.println("Exception: " + cex.getMessage());
			}
			return null;
		}
		
		// A card left from an earlier call is disconnected first, so only one connection is held
		// at a time.
		if (card != null) {
			try {
				card.disconnect(false);
			} catch (Exception ex) {
			}
			card = null;
		}

		try {
			// The "*" protocol lets the reader choose; any failure here, including beginExclusive,
			// becomes JCException -8.
			card = cardTerminal.connect("*");
			if (sharingMode == SharingMode.EXCLUSIVE) {
				card.beginExclusive();
			}
			if (debug) {
				System.err.println("card: " + card);
			}
		} catch (Exception ex) {
			if (debug) {
				System.err.println("Exception: " + ex.getMessage());
			}
			throw new JCException (-8, null, ex.getMessage());
		}
		
		TraceJCTerminal trace = new TraceJCTerminal();
		trace.setLastResponse("".getBytes(), true);
		
		// channel is what send transmits on; the returned ATR bytes come from the connected card.
		ATR atr = card.getATR();
		channel = card.getBasicChannel();
		if (debug) {
			System.err.println("return value: " + atr.toString());
		}
		return atr.getBytes();
	}

	
	public int getState() {
		if (debug) {
			System.out.println("PCSC.getState()");
		}

		try {
			// Returns 4 with a card and 2 for an empty slot, the values MPReaderJCTerminal names
			// STATE_PRESENT and STATE_IDLE.
			if (cardTerminal.isCardPresent()) {
				if (debug) {
					System.err.println("reader state: card present");
				}
				return 4;
			} else {
				if (debug) {
					System.err.println("reader state: slot empty");
				}
				return 2;
			}
		} catch (Exception ex) {
			if (debug) {
				System.err.println("Exception : " + ex.getMessage());
			}
			throw new JCException(-7, null, ex.getMessage());
		}
	}

	// ###########################################################################
	// # i/o
	// ###########################################################################
	@Override
	public byte[] send(int sel, byte[] buf, int off, int len) {
		if (debug) {
			String hex = CardHelper.bytesToHexRange(buf, off, len);
			System.err.println("PCSC.send(): apdu " + len + ": " + hex);
		}
		try {
			TraceJCTerminal trace = new TraceJCTerminal();
			trace.setLastResponse("".getBytes(), true);
			// sel is not used. Before any waitForCard, channel is null and the resulting exception
			// also surfaces as JCException -8; the response bytes include the status word.
			byte[] res = channel.transmit(new CommandAPDU(buf, off, len)).getBytes();
			if (debug) {
				String hex = CardHelper.bytesToHex(res);
				System.err.println("PCSC.send(): response " + len + ": " + hex);
			}
			return res;
		} catch (Exception ex) {
			if (debug) {
				System.err.println("Exception: " + ex.getMessage());
			}
			throw new JCException(-8, null, ex.getMessage());
		}
	}

	public String toString() {
		return "LPCSCJCTerminal";
	}

	public String getErrorMessage() {	
		return "ERROR";
	}

	@Override
	public byte[] sendWithoutLog(int sel, byte[] buf, int off, int len) {		
		// Same as send, including its debug output.
		return send(sel, buf, off, len);
	}
	
	@Override
	public void setReaderName(String readerName) {
		// Both branches end with the field holding the new name; the cardTerminal chosen in init
		// is not changed.
		if (this.readerName == null) {
			this.readerName = readerName;
		} else if (this.readerName != null) {
			if (!this.readerName.equals(readerName)) {
				this.readerName = readerName;
			}
		}
	}
	
	@Override
	public byte[] send(int sel, byte[] buf, int off, int len, byte responseExpected) {
		throw new JCException(-8, null, "Supported only for SCR readers!!!");
	}
}
