package com.ibm.jc.tools;

import com.ibm.jc.JCException;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

/**
 * RMI client for contacting a card via the JC shell command com.ibm.jc.tools.JCShell.
 * simple usage example
 * <pre><code>
 *  	JCRMIClient rmiClient = new JCRMIClient(System.out, "Remote|localhost:8050");
 *  	rmiClient.startSession();
 * 	    // select preferred applet
 * 	    rmiClient.selectApplet(appletName);
 * 	    // prepare all methods:
 *	    String[] o = {"sampleMethod \"short(short)\""};
 * 	    rmiClient.setRmiMethods(rmiClient.prepareMethod(o));
 * 	    // execute some method
 * 	    rmiClient.executeMethod("sampleMethod","01 00");
 *      rmiClient.close();
 * </code></pre>
 */
public class JCRMIClient {
	/** default remote terminal of JCShell */
	public static final String TERM_REMOTE = "Remote|localhost:8050";
	/** enable echo in JCShell command: /echo */ 
	public static final String CMD_ECHO = "/echo ";
	/** select cardterminal on JCShell command: /term Remote|localhost:8050 */
	public static final String CMD_TERM = "/term ";
	
	/** get card on JCShell command: /card -a a000000003000000 -c com.ibm.jc.CardManager */ 
	public static final String CMD_CARD = "/card -a a000000003000000 -c com.ibm.jc.CardManager";			// setting the applet for authentication
	/** close card via JCShell command: /close */ 
	public static final String CMD_CLOSE = "/close";
	/** select applet on JCShell command: /sel  */ 
	public static final String CMD_SEL = "/sel ";
	
	/** authenticate via JCShell command: auth */
	public static final String CMD_AUTH = "auth";
	/** send static command to card via JCShell command /send */
	public static final String CMD_INFO = "/send 80F24000024F0000";
	/** prepare JCShell method command with method name, e.g.=> method -m VAR_METH_sampleMethod Ae01 sampleMethod "short(short)" */
	public static final String CMD_METH = "method -m ";
	/** invoke JCShell method command, e.g.=> invoke ${VAR_METH_sampleMethod} 01 00 */
	public static final String CMD_INVOKE = "invoke ";
	
	public static final String SPACE= " ";
	
	public static final String METH_NAME_SAMPLE= "sampleMethod";		// method to be prepared
	public static final String VAR_METH_PREF= "VAR_METH_";				// var prefix (e.g.: VAR_METH_sampleMethod)
	public static final String MTH_SAMPLE= "sampleMethod \"short(short)\"";		// complete method definition, e.g.: sampleMethod "short(short)" 
	
		private boolean withResponse=false;			// with response back from JCShell
		private boolean withEcho=false;				// with echo in JCShell enabled via /echo
		private String terminal=null;				// JCShell terminal, e.g. Remote|localhost:8050
		
		private String selectedApplet=null;			// part of the select response, used in method commands
		private HashMap rmiMethods=null;			// map containing all method names to be used by JCShell, available after you called all methods on {@link #prepareMethod(String[])}

		
		private PrintStream out=null;

		
		public JCRMIClient(PrintStream out,String terminal) {
			super();
			this.terminal = terminal;
			this.out=out;
		}
		
		public JCRMIClient(String terminal) {
			this(System.out, terminal);
		}
		public JCRMIClient() {
			this(TERM_REMOTE);
		}

		/** execute the method, e.g.: executeMethod("sampleMethod","01 00") using JCShell method Implementation through {@link #runCommand(String)} 
		 * @param methodname the method names to be used, e.g. myMethod
		 * @param parameterhex the parameters
		 * @return result from card
		 * @throws JCException
		 */
		public String executeMethod(String methodname, String parameterhex) throws JCException  {
			// Needs setRmiMethods called with the result of prepareMethod first. ${...} makes
			// JCShell substitute the variable defined by the method command.
			String methodVar= (String) this.getRmiMethods().get(methodname);
			runCommand(CMD_INVOKE+"${"+methodVar+"}"+SPACE+parameterhex);
			return JCShell.getLastResponse();
		}
		
		/** prepare name to feed JCShell, method command: method -m VAR_METH_sampleMethod Ae01 sampleMethod "short(short)"
		 * @param methods with following syntax: methodname + space + "signature", e.g.: sampleMethod "short(short)"
		 * @return map containing all method names to be used by JCShell
		 * @throws JCException
		 */
		public HashMap prepareMethod(String[] methods) throws JCException  {
			// The map is returned, not stored; callers pass it to setRmiMethods. selectApplet must
			// have run, since selectedApplet goes into every command.
			HashMap rmiMethods=new HashMap();

			for (int i=0;i<methods.length;i++) {
				// The name is the text before the first '"', trimmed: 'sampleMethod
				// "short(short)"' gives "sampleMethod" and variable VAR_METH_sampleMethod. An
				// entry without a quote throws StringIndexOutOfBoundsException.
				String MTH_NAME=methods[i].substring(0, methods[i].indexOf("\""));
				MTH_NAME=MTH_NAME.trim();
				runCommand(CMD_METH+VAR_METH_PREF+MTH_NAME+SPACE+selectedApplet+SPACE+methods[i]);
				rmiMethods.put(MTH_NAME, VAR_METH_PREF+MTH_NAME);
			}
			return rmiMethods;
		}

		/** select the applet via: /sel
		 * @param appletId bin coded applet id
		 * @throws JCException
		 */
		public void selectApplet(String appletId) throws JCException  {
			if (appletId != null) {
				runCommand(CMD_SEL + appletId);  // selecting preferred applet
				// Characters 20 to 23 of the select response are kept for the method commands; a
				// response shorter than 24 characters throws StringIndexOutOfBoundsException.
				selectedApplet = JCShell.getLastResponse().substring(20, 24);
			} else {
				throw new JCException(-3, null,
						"missing applet name");
			}
		}
	
		/** open the terminal, get the card, authenticate and send: /send 80F24000024F0000
		 * @throws JCException
		 */
		public void startSession() throws JCException  {
			// runCommand throws at the first failing step, so the later commands are not sent.
			runCommand(CMD_TERM+terminal);								// selecting terminal
			runCommand(CMD_CARD);										// setting the applet for authentication
			runCommand(CMD_AUTH);										// opening card
			runCommand(CMD_INFO);										// getting info
		}

		/** convenience method to initialize the shell
		 * @param args arguments passed to JCShell.initialize
		 * @throws IOException
		 */
		public void initShell(String[] args) throws IOException {
			JCShell.initialize(out, args);
		}

		/** closes the card in the shell
		 * @return true on success, false if closing failed
		 */
		public boolean close() {
			try {				
				// Response printing is switched off for the close command and the previous setting
				// is put back after it succeeds.
				boolean oldEcho=this.isWithResponse();
				this.setWithResponse(false);
				runCommand(CMD_CLOSE);								// closing terminal
				this.setWithResponse(oldEcho);
				return true;
			} catch (Exception e) {
				out.println(e.toString());
				return false;
			}
		}
		
		/** convenience method to extract first (random) applet to select, before executing {@link #selectApplet(String)}
		 * @param selectableApplets
		 * @return appletId
		 */
		public String getFirstSelectableApplet(String selectableApplets) {			
			HashMap applets=parseSelectableApplets(selectableApplets);
			if (applets.size()>0) {
				// HashMap order is unspecified, so which applet comes first is not fixed.
				String appletName = (String) applets.keySet().iterator().next();
				return appletName;
			}
			return null;
		}
		
		/** the execution of commands */
		private void runCommand(String command) throws JCException {
			if (withEcho) {
				// The echo goes out as a separate command ahead of the real one.
				JCShell.lineInput(CMD_ECHO + command); // enable ECHO in JCShell
			}
			
			// Success needs both a true return and no error flagged by the shell for this command
			// (the shell keeps its last error until reset); anything else becomes code -8 with the
			// shell's error text.
			JCShell.resetError();
			if (JCShell.lineInput(command) && !JCShell.hasLastError()) {
				printResponse(withResponse);
			} else {
				throw new JCException(-8, null,
						JCShell.getLastError());
			}
		}
		
		private void printResponse(boolean withResponse) {
			if (withResponse) 
				out.println("last response: " + JCShell.getLastResponse());
		}

		
		/** parses length-prefixed applet ids from a hex response
		 * @param result hex string, e.g. a0000000620101 
		 * @return map of all applets, keyed by their hex form
		 */
		private HashMap parseSelectableApplets(String result) {
			HashMap applets = new HashMap();
			HashMap cplc = null;
			byte[] parsed = CardHelper.parseHexOrNull(result);

			// Each entry is a length byte, the AID, then two more bytes that are skipped, so the
			// step is length + 3. Example: 03 11 22 33 AA BB yields AID 112233 and the next entry
			// starts 6 bytes on.
			for (int i = 0; i < parsed.length - 2; i = i + parsed[i] + 3) {
				byte[] result_aid = new byte[parsed[i]];
				System.arraycopy(parsed, i + 1, result_aid, 0, parsed[i]);

				// Keyed by hex form, so repeated AIDs collapse into one entry.
				applets.put(CardHelper.bytesToHex(result_aid), result_aid);
				out.println("Application: "+"" + " SELECTABLE ------->> "
						+ new String(result_aid));
			}
			return applets;
		}

		/** map containing all method names to be used by JCShell, available after you called all methods on {@link #prepareMethod(String[])} */
		public HashMap getRmiMethods() {
			return rmiMethods;
		}
		/** set variable names in JCShell to be used e.g.: VAR_METH_sampleMethod, feeded by: {@link #prepareMethod(String[])}  */
		public void setRmiMethods(HashMap rmiMethods) {
			this.rmiMethods = rmiMethods;
		}
		public boolean isWithResponse() {
			return withResponse;
		}
		public void setWithResponse(boolean withResponse) {
			this.withResponse = withResponse;
		}

		public boolean isWithEcho() {
			return withEcho;
		}

		/** enable echo in JCShell through /echo */
		public void setWithEcho(boolean withEcho) {
			this.withEcho = withEcho;
		}
}
