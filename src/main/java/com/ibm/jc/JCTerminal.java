package com.ibm.jc;

import com.ibm.jc.terminal.LPCSCJCTerminal;
import com.ibm.jc.terminal.MP65JCTerminal;
import com.ibm.jc.terminal.MPReaderJCTerminal;
import com.ibm.jc.terminal.NativeJCTerminal;
import com.ibm.jc.terminal.SCCommJCTerminal;
import com.ibm.jc.terminal.SCRJCTerminal;
import com.ibm.jc.tools.JCShell;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

/** Base class for terminals.
 *  <p>
 *  Terminal setups (aliases) are read from $jetz.home/etc/terminals
 *  and $user.home/.jcTerminals.
 *
 *  int state: terminal state bits
 *     @see JCTerminal#NOT_CONNECTED
 *     @see JCTerminal#SLOT_EMPTY
 *     @see JCTerminal#CARD_PRESENT
 *     @see JCTerminal#ERROR
 */

public abstract class JCTerminal
{
    /**
     * Filled once by the static block below; getInstance resolves every terminal name against it.
     */
    static Properties setup = new Properties();


    /** Terminal state flag. Not connected. */
    public static final int NOT_CONNECTED  = 0x0001;
    /** Terminal state flag. Slot is empty. */
    public static final int SLOT_EMPTY     = 0x0002;
    /** Terminal state flag. Card present. */
    public static final int CARD_PRESENT   = 0x0004;
    /** Terminal state flag. Error. */
    public static final int ERROR          = 0x0008;

    public static final int PROTOCOL_T0 = 0;
    public static final int PROTOCOL_T1 = 1;
    public static final int PROTOCOL_TCL = 5;

	// IOCTL codes for additional card information (such as UID)
    public static final int IOCTL_REQ_UID = 0xA55A;
    /**
     * This code and the next are queried by JCard.reset when the terminal is not an MP reader; a
     * null or exception leaves the value unset.
     */
    public static final int IOCTL_REQ_ANSWERTOREQUEST = 0xA55B;
    public static final int IOCTL_REQ_SELECTACKNOWLEDGE = 0xA55C;

    public static final int PROTOCOL_UNKNOWN = -1;
	

    
    static
    {
		// A missing or unreadable file is ignored. If opening failed, ins stays null and the
		// exception from close is swallowed too.
		FileInputStream ins = null;
		try
		{
			ins = new FileInputStream(System.getProperty("jetz.home", "/JetZ") + "/etc/terminals");
			setup.load(ins);
		}
		catch (Exception e)
		{}
		finally
		{
			try { ins.close(); } catch (Exception e) {}
			ins = null;
		}

		// Loaded second, so entries in the user file override those from the jetz.home file with
		// the same key.
		try
		{
			ins = new FileInputStream(System.getProperty("user.home", "/JetZ") + "/.jcTerminals");
			setup.load(ins);
		}
		catch (Exception e)
		{}
		finally
		{
			try { ins.close(); } catch (Exception e) {}
			ins = null;
		}
    }

    /** Get terminal setups.  */
    public static Properties getSetup()
    {
	return setup;
    }

    /** Get terminal instance.
     *  @param term  Terminal instance specification.
     *  @param args  Arguments are passed to init() routine.
     *
     *  null and "" are treated as "DEFAULT.TERMINAL". Specifications are looked up
     *  in the setup; a value starting with '@' refers to another setup entry.
     *  If no "DEFAULT.TERMINAL" entry exists, an LPCSC terminal is tried.
     *  A setup value may carry init arguments after ' | '.
     *
     *  Valid terminal instance specifications are:
     *  <ol>
     *  <li>'SCComm:arg', 'SCR:arg', 'MP65:arg', 'MP300:arg', 'MP500:arg'.
     *  <li>'&lt;NAME&gt;:n', where n is a number.
     *          NativeJCTerminal(NAME,n) is instantiated
     *  <li>Short names without '.' are mapped into
     *      'com.ibm.jc.terminal.&lt;NAME&gt;JCTerminal' ("pcsc" to LPCSC, "remote" to Remote)
     *  <li>Any class with default constructor and which has init method accepting Object as arg.
     *  </ol>
     */
    public static JCTerminal getInstance(String term, String args)
    {
        if (term == null || term.length() == 0)
        {
            term = "DEFAULT.TERMINAL";
        }

	// resolve aliases: values starting with '@' refer to another entry
	String prop;
	{
	    String s = term;
	    // Follows '@' chains. prop ends as the first value without '@', or null if a key in the
	    // chain is missing.
	    while ((prop = setup.getProperty(s)) != null && prop.startsWith("@"))
	    {
		s = prop.substring(1);
	    }
	}

	// The LPCSC fallback applies only to the default name; any other unknown name is used as a
	// terminal spec itself.
	if (prop == null && term.equals("DEFAULT.TERMINAL"))
	{
	    try
	    {
		LPCSCJCTerminal card = new LPCSCJCTerminal();
		card.init(null);
		return card;
	    }
	    catch (Exception e)
	    {}
	    // Also reached when LPCSC init throws, because that exception is discarded.
	    throw new JCException(-8, null, "No default terminal specified and no card+terminal detected");
	}
	else if (prop != null)
	{
	    int cnt;

	    // if there are extra init args after ' | ', use them
	    // unless args were given explicitly
	    cnt = prop.indexOf(" | ");
	    // Example: "SCComm:1 | foo" gives term "SCComm:1" and args "foo", but only when no args
	    // were passed in.
	    if (cnt >= 0)
	    {
		if (args == null || args.length() == 0)
		{
		    args = prop.substring(cnt + 3);
		}
		prop = prop.substring(0, cnt);
	    }

	    term = prop;
	}

	JCTerminal t;
	int pos = term.indexOf(':');

	// pos > 0, so a leading ':' is not a reader spec and the whole string is treated as a class
	// name.
	if (pos > 0)
	{
	    int i;
	    String nam;

	    nam = term.substring(0, pos);
	    if (nam.equals("SCComm"))
	    {
		t = new SCCommJCTerminal();
		// For the named readers the text after ':' replaces args, even args given by the caller or
		// the setup.
		args = term.substring(pos + 1);
	    }
	    else if (nam.equals("SCR"))
	    {
		t = new SCRJCTerminal();
		args = term.substring(pos + 1);
	    }
	    else if (nam.equals("MP65"))
	    {
		t = new MP65JCTerminal();
		args = term.substring(pos + 1);
	    }
	    else if (nam.equals("MP300"))
	    {
		t = new MPReaderJCTerminal("MP300");
		args = term.substring(pos + 1);
	    }
	    else if (nam.equals("MP500"))
	    {
		t = new MPReaderJCTerminal("MP500");
		args = term.substring(pos + 1);
	    }
	    else
	    {
		// Any other prefix needs a numeric suffix. "X:2" gives NativeJCTerminal("X", 2), and "X:a"
		// throws JCException -8.
		try
		{
		    i = Integer.parseInt(term.substring(pos + 1));
		}
		catch (Exception e)
		{
		    throw new JCException(-8, null, "Bad terminal spec: " + term);
		}
		t = new NativeJCTerminal(nam, i);
	    }
	}
	else
	{
	    boolean pcsc = false;

	    // A name containing '.' is used as a fully qualified class name unchanged.
	    if (term.indexOf('.') < 0)
	    {
		if (term.equalsIgnoreCase("pcsc")) // backward compatibility
		{
		    term = "LPCSC";
		    pcsc = true;
		}
		if (term.equalsIgnoreCase("remote"))
		{
		    term = "Remote";
		}

	        // Example: "pcsc" becomes com.ibm.jc.terminal.LPCSCJCTerminal.
	        term = "com.ibm.jc.terminal." + term + "JCTerminal";
	    }
	    try
	    {
		// The class needs a public no-arg constructor and must extend JCTerminal, or JCException
		// -8 is thrown.
		t = (JCTerminal) Class.forName(term).newInstance();
	    }
	    catch (Exception e)
	    {
		throw new JCException(-8, null, e.toString());
	    }

	    if (pcsc)
	    {
		JCShell.println("Note: /term PCSC is deprecated. PCSC is supported only for backward compatibility.");
		JCShell.println("      Instead use supported '/term SCComm:1'.");
		JCShell.println("");
		JCShell.println("      Logical channels not supported for PCSC.");
	    }
	}

	// Every path ends here, so init runs exactly once on the new instance.
	t.init(args);

	return t;
    }

    /** Initialize (open) terminal (if applicable). Default: no-op.
     */
    public JCTerminal init(Object args)
    {
	return this;
    }

    public String toString()
    {
	String t = getClass().getName();

	// Drops the 20-character package prefix and the 10-character "JCTerminal" suffix; the state
	// bits are printed in hex.
	if (t.startsWith("com.ibm.jc.terminal.") && t.endsWith("JCTerminal"))
	{
	    t = t.substring(20, t.length() - 10);
	}
	return t + " (" + Integer.toString(getState(), 16) + ")";
    }

    /** Get error message associated with last operation, if any. */
    public String getErrorMessage()
    {
        return null;
    }

    /** Return the filter for this terminal, or null if not a filter.
     */
    public JCTerminal filterFor()
    {
	return null;
    }

    /** Construct filter for the given terminal.
     *  Default: throws, since this terminal is not a filter.
     */
    public JCTerminal filterFor(JCTerminal t)
    {
	throw new JCException(-6, null,
		getClass().getName() + ": Not a terminal filter");
    }

    /** Open terminal.
     */
    public abstract void open();

    /** Close terminal.
     */
    public abstract void close();

    /** Wait certain time for card, then return ATR or null.
     */
    public abstract byte[] waitForCard(int timeout);

    /** Wait certain time for card, then return card ATR or null.
     */
    public abstract byte[] waitForCard(int timeout, boolean forceReset);
    
	/**
	 * JCard.reset calls this form only when a warm reset is requested.
	 */
	public abstract byte[] waitForCard(int timeout, boolean forceReset, boolean warmAtr);

    /** Get terminal/card state bits.
     *  @return see NOT_CONNECTED, SLOT_EMPTY, CARD_PRESENT, ERROR
     */
    public abstract int getState();

    /** Return protocol type (T0 -> 0, T1 -> 1, TCL -> 5).
     *  Default: -1 (PROTOCOL_UNKNOWN).
     */
    public int getProtocolType()
    {
        // Same value as PROTOCOL_UNKNOWN.
        return -1;
    }
	

    /** Send apdu, return response apdu.
     */
    public abstract byte[] send(int timeout, byte[] data, int offset, int dlen);
    public abstract byte[] send(int timeout, byte[] data, int offset, int dlen, byte echoValue);

    /** Send apdu, return response apdu.
     *  Do not log apdu.
     */
    public abstract byte[] sendWithoutLog(int timeout, byte[] data, int offset, int dlen);
    
    /** Send raw bytes (without any reformatting, checking of response APDU et.al.), return response.
     */
    public byte[] sendraw(byte[] data, int offset, int dlen, int timeout)
    {
        // This and the optional operations below throw JCException -6 unless a subclass overrides
        // them.
        throw new JCException(-6, null, "Raw protocol not supported by this terminal!");
    }

    /** Protocol and parameter selection.
     * @param ptype  protocol type (PROTOCOL_TCL, PROTOCOL_T1, PROTOCOL_T0)
     * @param pfi_br   baudrate specification (according ISO 7816)
     */
    public void pps(int ptype, int pfi_br)
    {
        throw new JCException(-6, null, "Protocol and parameter selection not supported by this terminal!");
    }
    
    /**
     * Sets the target communication interface.
     * @param commInterface  communication interface id
     */ 
    public void setTargetCommInterface(int commInterface) 
    {
        throw new JCException(-6, null, "Setting communication interface is not supported by this terminal!");
    }

	/**
     * Set a start delay.
     * @param value
     * @param timestampIndex  index of timestamp array
     */ 
	public void setStartDelay(int value, int timestampIndex) 
	{
        throw new JCException(-6, null, "Setting start delay is not supported by this terminal!");
   }
    
     
     /** Send I/O CONTROL command.
     * @param code  IO CONTROL code (see IOCTL_REQ_*)
     * @param data  Parameters/Data send to driver
     * @param doff  offset for data buffer
     * @param dlen  datalength of data buffer
     * @return returned data or null
     */
    public byte[] ioctl(int code, byte[] data, int doff, int dlen)
    {
        throw new JCException(-6, null, "I/O control not supported by this terminal!");
    }

    /** Generate parity errors.
     *  @param errorCount  number of parity errors
     */
    public void generateParityError(int errorCount)
    {
        throw new JCException(-6, null, "Parity error generation not supported by this terminal!");
    }


    /** Send apdu and return answer.
     *  lc and le below 0 mean none.
     */
    public final byte[] send(int timeout, int cla, int ins, int p1, int p2, int lc, byte[] data, int offset, int le)
    {
	// Sized for header, Lc, data and Le. Lc is counted only when data is non-null; otherwise lc is
	// ignored.
	byte buf[] = new byte[6 + (data == null ? 0 : lc)]; // 4 header bytes, Lc, data and Le
	int i = 4;

	buf[0] = (byte)cla;
	buf[1] = (byte)ins;
	buf[2] = (byte)p1;
	buf[3] = (byte)p2;
	if (data != null && lc >= 0)
	{
	    buf[4] = (byte)lc;
	    System.arraycopy(data, offset, buf, 5, lc);
	    // Example: lc 3 and le 0 give i = 8 after the data, and 9 after Le; only i bytes are sent.
	    i += 1 + lc;
	}
	if (le >= 0)
	{
	    buf[i++] = (byte)le;
	}

	return send(timeout, buf, 0, i);
    }
    
    public String[] listReaders()
    {
        return new String[0];
    }
    
    public String getReaderName()
    {
        return "";
    }
    
    
	/**
	 * Set reader name. Default: no-op.
	 * 
     * @param readerName
     */
	public void setReaderName(String readerName) 
	{
    }
	
	 /**
     * Sets the gate value of the terminal on which the session will be established.
     * 
     * @param swpGate
     */
    public void setSWPGate(Byte swpGate)
    {
        throw new JCException(-6, null, "Gate selection not supported by this terminal!");
    }
    
    /**
	 * Set waiting time
     * @param waitingTime
     */
	public void setSWPWatingTime(int waitingTime) 
	{
        throw new JCException(-6, null, "Waiting time definition not supported by this terminal!");
    }

    /** Send two APDUs and return both answers
     */
    public ArrayList sendDual( byte[] cmdApdu1, int offset1, int length1, 
                               byte[] cmdApdu2, int offset2, int length2)
    {
                throw new JCException(-6, null, "Dual communication is not supported by this terminal!");
    }
    
    public int getExecutionTime(int timestampIndex) 
    {
        throw new JCException(-6, null, "Getting communication interface is not supported by this terminal!");
    }

	
}
