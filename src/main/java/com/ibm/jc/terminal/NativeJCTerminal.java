package com.ibm.jc.terminal;

import com.ibm.jc.JCException;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.tools.JCShell;

/** Terminal for native libraries; interfaces with the C library <tt>libjct.so</tt>.
*/
public class NativeJCTerminal
	extends JCTerminal {
	static {
		// A library that fails to load is only reported; the native methods then throw when they
		// are first called.
		try {
			Runtime.getRuntime().loadLibrary("jct");
		}
		catch (Throwable T) {
			if (System.getProperty("PRINT.STACKTRACE") != null)
				T.printStackTrace();
			System.err.println(T);
		}
	}
	public static final int	XAC_API = 0;
	public static final int	CT11_SWAPSMART_API = 1;
	public static final int	CT11_CHERRY_API = 2;
	public static final int	CT11_IBM_API = 3;
	public static final int	PCSC_API = 4;
	public static final int	CT11_TOWITOKO_API = 5;
	public static final int	CT11_KAAN_API = 6;
	public static final int	CP8_API = 7;
	public static final int	IBM4758_API = 8;
	public static final int CT_UTIMACO_API = 9;
	public static final int TCL_API = 10;
	public static final int IKEY_API = 11;
	// ###########################################################################
	// # private data
	// ###########################################################################
	private long handle;
	/**
	 * Frees the native resources once and clears handle so destroy does not run twice.
	 */
	public void finalize() {
		if (handle != 0) {
			destroy();
			handle = 0;
		}
	}
	private native void setup(String dev, int api);
	private native void destroy();
	public NativeJCTerminal() {}
	public NativeJCTerminal(String dev, int api) {
		setup(dev, api);
	}
	/**
	 * Splits the NUL-separated name list returned by ioctl 3. Returns an empty array when there
	 * are no names or an error occurs.
	 */
	public String[] listReaders() {
		int cnt=0, start=0, pos=0;
		String[] ret = new String[0];
		byte[] buf = null;
		try {
			buf = ioctl(3, null, 0, 0);
			
			if (buf==null || buf.length<=0)
				return ret;
			// There is always at least one name, plus one more after each NUL that is followed by
			// a non-NUL byte.
			cnt++;
			for(int i=0; i<buf.length; i++) {
				if (buf[i]==0 && i<=buf.length-2 && buf[i+1]!=0) {
					cnt++;
				}
			}
			ret = new String[cnt];
			JCShell.println("cnt = " + cnt);
			cnt=0;
			while (pos<(buf.length-1)) {
				// Stops one byte before the end, so the last name leaves out a final byte that is
				// not NUL.
				while (buf[pos]!=0 && pos<buf.length-2) {
					pos++;
				}
				ret[cnt++]=new String(buf, start, pos-start);
				pos++;
				start=pos;
				// the scan for the next name resumes after its first byte
				pos++;
			}						
			return ret;
		}
		catch (Exception ex) {
		    JCShell.println("Exception: " + ex);
			ex.printStackTrace();
		}
		return ret;
	}

	// ###########################################################################
	// # setup
	// ###########################################################################
	/** Native implementation of init.
	    See {@link com.ibm.jc.JCTerminal#init(Object) JCTerminal.init(Object)}.
	*/
	public native JCTerminal init(Object context);
	
	/** Return a descriptive name/id of the terminal. */
	public native String toString();
	/** Return a descriptive error message. */
	public native String getErrorMessage();
  
	/** Native implementation of open.
	    See {@link com.ibm.jc.JCTerminal#open() JCTerminal.open()}.
	*/
	public native void open();
	/** Native implementation of close.
	    See {@link com.ibm.jc.JCTerminal#close() JCTerminal.close()}. */
	public native void close();
	
	// ###########################################################################
	// # card management
	// ###########################################################################
	/** Native implementation of waitForCard.
	    See {@link com.ibm.jc.JCTerminal#waitForCard(int) JCTerminal.waitForCard(int)}. */
	public native byte[] waitForCard(int state); 
	
	@Override
	public native byte[] waitForCard(int time, boolean isPwRst);
	
	@Override
	public native byte[] waitForCard(int time, boolean isPwRst, boolean isWarmAtr);
	
	/** Native implementation of getState.
	    See {@link com.ibm.jc.JCTerminal#getState() JCTerminal.getState()}. */
	public native int getState();
		
	// ###########################################################################
	// # i/o
	// ###########################################################################
	/** Native implementation of send.
	    See {@link com.ibm.jc.JCTerminal#send(int, byte[], int, int) JCTerminal.send(int, byte[], int, int)}. */
	@Override
	public native byte[] send(int sel, byte buf[], int off, int len);
	/** Native implementation of sendraw.
	    See {@link com.ibm.jc.JCTerminal#sendraw(byte[], int, int, int) JCTerminal.sendraw(byte[], int, int, int)}. */
	public native byte[] sendraw(byte buf[], int off, int len, int mode);
	// ###########################################################################
	// # card service
	// ###########################################################################
	/** Native implementation of pps.
	    See {@link com.ibm.jc.JCTerminal#pps(int, int) JCTerminal.pps(int, int)}. */
	public native void pps(int proto, int param);
	/** Native implementation of generateParityError.
	    See {@link com.ibm.jc.JCTerminal#generateParityError(int) JCTerminal.generateParityError(int)}. */
	public native void generateParityError(int n);
	/** Native implementation of ioctl.
	    See {@link com.ibm.jc.JCTerminal#ioctl(int, byte[], int, int) JCTerminal.ioctl(int, byte[], int, int)}. */
	public native byte[] ioctl(int request, byte[] args, int inlen, int maxlen);

	@Override
	public byte[] sendWithoutLog(int sel, byte[] buf, int off, int len)		{
		return send(sel, buf, off, len);
	}
	
	@Override
	public byte[] send(int sel, byte[] buf, int off, int len, byte responseExpected) {
		// The form with a response flag is rejected on this terminal.
		throw new JCException(-8, null, "Supported only for SCR readers!!!");
	}
	
}
