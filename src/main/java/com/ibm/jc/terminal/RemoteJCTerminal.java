package com.ibm.jc.terminal;

import com.ibm.jc.JCException;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCUtil;
import com.ibm.jc.tools.JCShell;
import com.ibm.jc.tools.LinuxUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.StringTokenizer;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/** Extends {@link JCTerminal} to
 * provide support for SWP card and Smart card reader communication over TCP/IP
 *
 */
public class RemoteJCTerminal extends JCTerminal {

// -------------------------- STATIC FIELDS --------------------------

	static final int BUFFER_32k = 32767;
	static final int BUFFER_64k = 65535;
	static final int BUFFER_128k = 131071;
	static final int TCPIP_BUFFER_SIZE = 6;
	/**
	 * Room for the largest 16-bit payload length (65535) plus a small header; this is the size of
	 * the shared receive buffer, so any reply longer than it is rejected in receiveResponse.
	 */
	static final int APDU_EXTBUF_SIZE = BUFFER_64k + TCPIP_BUFFER_SIZE;

// Message types

	private static final byte MSG_ATR = 0x00;
	private static final byte MSG_APDU = 0x01;
	private static final byte MSG_STATE = 0x02;
	private static final byte MSG_ERROR = 0x03;
	private static final byte MSG_DESCRIBE = 0x04;
	private static final byte MSG_OPEN = 0x05;
	private static final byte MSG_RESET = 0x06;
	private static final byte MSG_DEBUG = 0x07;
	private static final byte MSG_CHANGE_PROTOCOL = 0x08;

	private static final byte MSG_WARM_ATR = 0x30;


	public static final Byte GATE_WIRED_MODE = SCRJCTerminal.SCR01_SWP_GATE_WIRED_MODE;
	public static final Byte GATE_CARD_EMULATION = SCRJCTerminal.SCR01_SWP_GATE_CARD_EMULATION_TYPEA;

	// for remote terminal
	public static final String PROTOCOL_T0 = "T0";
	public static final String PROTOCOL_T0TPDU = "T0_TPDU";
	public static final String PROTOCOL_T1 = "T1";
	public static final String PROTOCOL_SWPDWP = "SWPDWP";

	private static final String PROTOCOL_WRAPPED_T0_T1 = "WRAPPED_T0_T1";
	private static final String PROTOCOL_WRAPPED_T1 = "WRAPPED_T1";
	private static final String PROTOCOL_WRAPPED_T0 = "WRAPPED_T0";
	private static final String PROTOCOL_WRAPPED_T0_T1_ALT = "WRAPPED_T0_T1";

	private static final String REMOTE_READER_PREFIX = "Remote";
	private static final String PCSC_READER_PREFIX = "PCSC";
	private static final String PCSC_KEYWORD_LOWER = "pcsc";

	private static final String FLAG_ON = "1";
	private static final String FLAG_OFF = "0";

	private static final String OPTION_PORT = "-port";
	private static final String OPTION_READER = "-reader";
	private static final String OPTION_LOG = "-log";
	private static final String OPTION_HELP = "-help";
	private static final String OPTION_LIST_READERS = "-list-readers";

	private static final int DEFAULT_PORT = 8050;
	private static final String DEFAULT_PORT_TEXT = Integer.toString(DEFAULT_PORT);
	private static final int PCSC_PORT = 8060;
	private static final String PCSC_PORT_TEXT = Integer.toString(PCSC_PORT);

	private static final String DEFAULT_HOST = "localhost";
	private static final String DEFAULT_PROTOCOL = PROTOCOL_T1;
	private static final String REMOTE_TERMINAL_NAME = "Remote";

	// Relative directory also searched for the TCPServer executables
	private static final String RESOURCE_DIR = "src/main/resources/";

	// Name of the directory to store all the tcpserver executables
	private static final String TCPSERVER_DIR = "tcpserver/";
	
	// Name of the tcpserver executable for win32
	private static final String TCPSERVER_WIN32_EXE = TCPSERVER_DIR + "tcpserver_win32.exe";
	// Name of the tcpserver executable for mac
	private static final String TCPSERVER_MAC_EXE = TCPSERVER_DIR + "tcpserver_mac";
	// Name of the tcpserver executable for linux
	private static final String TCPSERVER_LINUX_EXE = TCPSERVER_DIR + "tcpserver_linux";

	// Keywords from the OS name to identify the Operating System
	private static final String OS_WINDOWS = "win";
	private static final String OS_MAC = "mac";
	private static final String OS_NIX = "nix";
	private static final String OS_NUX = "nux";
	private static final String OS_AIX = "aix";
	
	private static String OS_NAME_LOWER = null;

// ----------------------------- FIELDS -----------------------------

	private String hostName;
	// PCSC reader available.
	private String pcscReaderName;
	// First token of the reader specification.
	private String readerName;
	private int port;
	private int cardPort;
	private Socket socket;
	// socket for wired mode
	private Socket wiredSocket;
	// socket for card emulation mode
	private Socket emulationSocket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private String errorMessage;
	private String initArgument;
	private boolean protocolSpecified = false;
	private String protocol = null;
	// Process running the TCPServer
	private Process serverProcess = null;
	// Error stream of the server process
	private InputStream serverErrorStream = null;
	// Output stream of the server process
	private InputStream serverOutputStream = null;
	//RemoteMode enabled by default, false implies PCSC mode
	private boolean remoteMode = true;
	//Enable/disable logging, disable by default
	private boolean tcpLogging = false;

	private byte[] buffer = new byte[APDU_EXTBUF_SIZE];

// -------------------------- OTHER METHODS --------------------------

	/**
	 * Initialize the terminal. Depending on the parameter the following
	 * variants are possible
	 * null - local on port 8050
	 * String - hostName:port/opaque
	 * Socket - suitable socket
	 * @param terminalArg null, a String or a Socket
	 * @return this
	 */
	public JCTerminal init(Object terminalArg) {
		if (terminalArg == null) {
			hostName = DEFAULT_HOST;
			port = DEFAULT_PORT;
			initArgument = null;
			cardPort=-1;
			socket = null;
			wiredSocket = null;
			emulationSocket = null;
		}
		else if (terminalArg instanceof String) {
			String defaultPort = DEFAULT_PORT_TEXT;
			String cardPortLocal = "";
			String protocolLocal = "";
			hostName = DEFAULT_HOST;
			String terminalSpec = (String) terminalArg;
			int idx = terminalSpec.indexOf("/");
			if (idx >= 0) {
				initArgument = terminalSpec.substring(idx + 1);
				terminalSpec = terminalSpec.substring(0, idx);
			}
			else
				initArgument = null;
			// Accepted forms are [protocol:]host[:port[:cardPort]] in remote mode and
			// [protocol:]PCSC...[:port[:logFlag]] in PCSC mode; anything after "/" is sent to the
			// server at open.
			String[] args = terminalSpec.split(":");
			int len = args.length;
			int i = 0;
			protocolSpecified = false;
			if (PROTOCOL_T0.equals(args[i])
					|| PROTOCOL_T1.equals(args[i])
					|| PROTOCOL_T0TPDU.equals(args[i])
					|| PROTOCOL_SWPDWP.equals(args[i])
					|| PROTOCOL_WRAPPED_T0_T1.equals(args[i])
					|| PROTOCOL_WRAPPED_T0.equals(args[i])
					|| PROTOCOL_WRAPPED_T1.equals(args[i])) {
				protocolLocal = args[i];
				i++;
				// The protocol token is not counted, so len is the number of host/port fields that
				// follow.
				len--;
				protocolSpecified = true;
			}
			// A reader token beginning with "PCSC" switches to PCSC mode, which uses port 8060
			// unless a port is given.
			if (i < args.length && args[i].startsWith(PCSC_READER_PREFIX)) {
				remoteMode = false;
				defaultPort = PCSC_PORT_TEXT;
			} else {
				remoteMode = true;
			}
			parseArgs: {
				switch (len) {
				case 1:
					break;
				case 2:
					defaultPort = args[i + 1];
					break;
				case 3:
					if (remoteMode) {
						cardPortLocal = args[(i + 2)];
						defaultPort = args[(i + 1)];
					} else {
						// In PCSC mode the third field is a log flag; only "1" turns logging on.
						if (FLAG_ON.equals(args[i + 2])) {
							tcpLogging = true;
							defaultPort = args[(i + 1)];
						} else {
							tcpLogging = false;
							defaultPort = args[(i + 1)];
						}
					}
					break;
				// Any other field count keeps the default host; port is still parsed afterwards
				// from defaultPort.
				default:
					// unexpected argument count: keep the default host
					hostName = DEFAULT_HOST;
					port = DEFAULT_PORT;
					tcpLogging = false;
					break parseArgs;
				}
				if (remoteMode) {
					hostName = args[i];
				} else {
					pcscReaderName = selectPcscReader(args[i]);
				}
			}
			// A port or card port that is not a number throws NumberFormatException from here.
			port = Integer.parseInt(defaultPort);
			if (!cardPortLocal.isEmpty()) {
				cardPort = Integer.parseInt(cardPortLocal);
			} else {
				// -1 marks that there is no separate card emulation connection.
				cardPort = -1;
			}
			socket = null;
			wiredSocket = null;
			emulationSocket = null;

			if (!protocolLocal.isEmpty()) {
				protocol = protocolLocal;
			}
		}
		else if (terminalArg instanceof Socket) {
			socket = (Socket) terminalArg;
			port = 0;
			hostName = null;
		}
		else
			throw new JCException(-3, null, errorMessage = "Illegal parameter type: " + terminalArg.getClass().getName());
		return this;
	}

	private String selectPcscReader(String readerSpec) {
		String chosenReaderName = null;
		String readerNameArg = "";
		String protocolArg = "";

		// parse reader arguments
		// strip surrounding quotes
		if (readerSpec != null) {
			String str = readerSpec;
			// Only a leading quote is checked; the last character is dropped as the closing quote.
			if(str.charAt(0) == '"'){
				str = str.substring(1,str.length()-1);
			}
			// The spec is split as name|reader|protocol; a missing reader or "ANY" picks a reader
			// with a card.
			StringTokenizer st = new StringTokenizer(str, "|");
			if (st.hasMoreTokens()) {
				readerName = st.nextToken();
			}
			if (st.hasMoreTokens()) {
				readerNameArg = st.nextToken();
			}
			if (st.hasMoreTokens()) {
				protocolArg = st.nextToken().toUpperCase();
			}
		}
		String[] pcscReaders = null;
		List<CardTerminal> pcscTerminals = null;
		try {
			pcscReaders = LinuxUtil.getConnectedPCSCReaderNames();
			pcscTerminals = LinuxUtil.getPCSCTerminals();
		} catch (CardException ex) {
			throw new RuntimeException("Could not get PCSC reader list");
		}

		if (pcscReaders.length == 0)
			throw new RuntimeException("no PCSC reader available");

		if (readerNameArg.length() == 0 || readerNameArg.toUpperCase().equals("ANY")) {
			// look for a reader with a card present
			chosenReaderName = pcscReaders[0];
			for (CardTerminal pcscTerminal : pcscTerminals) {
				try {
					if (pcscTerminal.isCardPresent()) {
						chosenReaderName = pcscTerminal.getName();
					}
				} catch (CardException ex) {
					throw new RuntimeException("Could not determine status in Reader : " + pcscTerminal.getName());
				}
			}
		} else {
			int i;
			for (i = 0; i < pcscReaders.length; i++)
				if (pcscReaders[i].equals(readerNameArg)) {
					chosenReaderName = readerNameArg;
					break;
				}
			// The loop runs to the end only when no reader name matches exactly.
			if (i == pcscReaders.length) {
				throw new RuntimeException("no such reader " + readerNameArg);
			}
		}
		return chosenReaderName;
	}

	private String readMessageText(int msgLength) {
		String err;
		try {
			// Message text starts right after the 4-byte header: offset 6-2 = 4, length
			// msgLength-4 is the payload size.
			err = new String(buffer, TCPIP_BUFFER_SIZE-2, msgLength-TCPIP_BUFFER_SIZE+2, "8859_1");
		} catch (Exception e) {
			err = new String(buffer, TCPIP_BUFFER_SIZE-2, msgLength-TCPIP_BUFFER_SIZE+2);
		}
		return err;
	}

	/**
	 * Sets the protocol
	 * @param protocolSet type
	 */
	public void setProtocol(String protocolSet) {
		protocol = protocolSet;
	}

	/**
	 *
	 *
	 * @return protocol
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 *
	 * Inits the protocol and sends the changeProtocol command the
	 * given protocol type
	 *
	 */
	public void initProtocol() {

		if (protocol == null) {
			protocol = DEFAULT_PROTOCOL;
		}
		// Each protocol becomes one parameter byte (p2 in the high nibble, p1 in the low one): T0
		// and T0_TPDU send 0x00, T1 and SWPDWP send 0x01.
		if (PROTOCOL_T0.equals(protocol)) {
			int p2 = 0x00;
			int p1 = 0x00;
			int length = 1;
			byte[] byteArr = new byte[length];
			byteArr[0] = (byte) ((p2 << 4) | p1);
			byte[] resp = this.changeProtocol(byteArr);
			this.parseChangeProtocolResp(resp);
		} else if (PROTOCOL_T1.equals(protocol)) {
			int p2 = 0x00;
			int p1 = 0x01;
			int length = 1;
			byte[] byteArr = new byte[length];
			byteArr[0] = (byte) ((p2 << 4) | p1);
			byte[] resp = this.changeProtocol(byteArr);
			this.parseChangeProtocolResp(resp);
		} else if (PROTOCOL_T0TPDU.equals(protocol)) {
			int p2 = 0x00;
			int p1 = 0x00;
			int length = 1;
			byte[] byteArr = new byte[length];
			byteArr[0] = (byte) ((p2 << 4) | p1);
			byte[] resp = this.changeProtocol(byteArr);
			this.parseChangeProtocolResp(resp);
		} else if (PROTOCOL_SWPDWP.equals(protocol)) {
			int p2 = 0x00;
			int p1 = 0x01;
			int length = 1;
			byte[] byteArr = new byte[length];
			byteArr[0] = (byte) ((p2 << 4) | p1);
			byte[] resp = this.changeProtocol(byteArr);
			this.parseChangeProtocolResp(resp);
		} else {
			// The WRAPPED variants are accepted by init but have no parameter byte here, so
			// choosing them with a protocol fails at open.
			throw new JCException(-3, null, "Invalid Protocol type for Remote terminal");
		}
	}

	/**
	 * Get string form. Contacts server for information.
	 * @return string
	 */
	public String toString() {
		int msgLength = send(MSG_DESCRIBE, 33, null, 0, 0);
		if (msgLength == 0) {
			return errorMessage;
		}

		return "Remote(" + socket.toString() + "/" + readMessageText(msgLength) + ")";
	}

	/**
	 * If an operation has entered an error state, this method return a textual information about it.
	 * @return the description of the last error
	 */
	public String getErrorMessage() {
		return readMessageText(send(MSG_ERROR, 33, null, 0, 0));
	}

	/**
	 * Opens the SWP terminal, sends the init argument command with the argument provided
	 *
	 * @throws IllegalStateException in case of any error
	 */
	public void open() {
		if (socket != null) {
			return;
		} else  if (System.getProperty("ACT.AS.SERVER") == null) {
			// close() clears the socket but keeps hostName; hostName is null only after init with
			// a Socket, which cannot be reopened.
			if (hostName == null) {
				errorMessage = "Unable to reopen socket";
				throw new JCException(-6, null, "Unable to reopen socket");

			}
			// Instantiate TCPServer based on pcscReaderName,port and logging
			// Only done in PCSC mode; logging is disabled by default
			if (!remoteMode) {
				if (startTCPServer(pcscReaderName, port, tcpLogging) != 0) {
					throw new JCException(-6, null,
							errorMessage = "Unable to open connection with PCSC reader :: " + pcscReaderName);
				}
			}
			String cause = null;
			// Three attempts at most; each failure closes partial sockets so the next attempt
			// starts clean.
			for (int retry = 0; retry < 3; retry++) {
				try {
					wiredSocket = new Socket();
					wiredSocket.setReuseAddress(true);
					// Linger 0 resets the connection on close, so the local port does not linger
					// and reuse is possible.
					wiredSocket.setSoLinger(true,0);
					wiredSocket.bind(null);
					wiredSocket.connect(new InetSocketAddress(hostName, port));
					// The card emulation socket is opened only when a card port was given; the
					// wired socket stays the active one.
					if (cardPort != -1) {
						emulationSocket = new Socket();
						emulationSocket.setReuseAddress(true);
						emulationSocket.setSoLinger(true,0);
						emulationSocket.bind(null);
						emulationSocket.connect(new InetSocketAddress(hostName,cardPort));
					}
					socket = wiredSocket;
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
					break;
				} catch (Exception ioe) {
					try {
						close();
						if (!remoteMode && retry < 2) {
							startTCPServer(pcscReaderName, port, tcpLogging);
						}
					} catch (Exception ioe1) {
					}
					socket = null;
					cause = ioe.getMessage();
					try {
						Thread.sleep((2 - retry)*500); // wait 1, 0.5, 0 seconds after each failed attempt
					} catch (Exception e) {
					}
				}
			}
			if (socket == null)
				throw new JCException(-6, null, errorMessage = "Failed to open ["
							+ hostName+":"+port+"]: " + cause);
		} else {
			try {
				ServerSocket serve = new ServerSocket(Integer.parseInt(System.getProperty("ACT.AS.SERVER")),1) ;
				try {
					socket = serve.accept();
				} finally {
					serve.close();
				}
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
			} catch (Exception ioe) {
				System.out.println("Couldn't open socket at localhost " +  Integer.parseInt(System.getProperty("ACT.AS.SERVER")));
				ioe.printStackTrace();
			}
		}

		if (initArgument != null) {
			byte[] initData;
			try {
				initData = initArgument.getBytes("8859_1");
			} catch (Exception ex) {
				initData = initArgument.getBytes();
			}
			int msgLength = send(MSG_OPEN, 33, initData, 0,initData.length);
			// Any payload in the MSG_OPEN reply is error text; an empty reply (the 4-byte header
			// alone) means success.
			if (msgLength > 4) {
				throw new JCException(-6, null, "Init failed: " + (errorMessage = readMessageText(msgLength)));
			}
		}

		if( socket != null) {
			try {
				// Small request/reply messages would otherwise be delayed by Nagle's algorithm.
				socket.setTcpNoDelay(true);
			} catch (SocketException se) {
				se.printStackTrace();
			}
		}

		// The protocol is negotiated only when the init string named one.
		if (protocolSpecified) {
			initProtocol();
		}
	}

	/** Closes the terminal.
	 * All resources allocated by open() are freed.
	 * The method can be called even if open() had failed.
	 * Method catches and ignores all exceptions.
	 */
	public void close() {
		try {
			closeInputStream(inputStream);
			closeOutputStream(outputStream);
			if (wiredSocket != null)
				wiredSocket.close();
			if (emulationSocket != null)
				emulationSocket.close();
		} catch(Exception ex) {
			// ignore exceptions
		} finally {
			// mark terminal as closed
			wiredSocket = null;
			emulationSocket = null;
			socket = null;
			inputStream = null;
			outputStream = null;
			// Unless init named a protocol, clearing it means the next initProtocol falls back to T1
			// unless one is set again.
			if (!protocolSpecified) {
				protocol = null;
			}
			// stop the TCPServer and reset its initialization parameters
			closeTCPServer();
			serverProcess = null;
			serverErrorStream = null;
			serverOutputStream = null;
		}
		//delay between diff close and open
        try {
                // A short pause before a following open.
                Thread.sleep(10);
        } catch (InterruptedException e) {
                // intentionally ignored
        }

	}


	/**
	 * Waits until a card is present and it is powered.
	 * If timeout milliseconds pass before a card is powered, a
	 * null ATR is returned.
	 *
	 * @param timeout the time in milliseconds to wait for the card
	 * @return card ATR bytes, or null if no ATR available
	 * @throws IllegalStateException in case of any error
	 */
	public byte[] waitForCard(int timeout) {
		return waitForCard(timeout, false);
	}

	public byte[] waitForCard(int timeout, boolean isCardAlreadyPOR) {
		return waitForCard(timeout, isCardAlreadyPOR, false);
	}
	
	public byte[] waitForCard(int timeout, boolean isCardAlreadyPOR, boolean isWarmAtr) {
		// Power-on-reset and warm ATR requests are accepted only in PCSC mode.
		if ((isCardAlreadyPOR || isWarmAtr) && remoteMode) {
			throw new JCException(-8, null, "Power-On-Reset &/or warm ATR not supported"); 
		}
		// The timeout travels as a 4-byte big-endian payload after the header; the reply payload
		// (the ATR) lands at the same offset 4.
		JCUtil.putMSBF(timeout, buffer, 4, 4);
		int len = 0;
		if (isWarmAtr) {
			len = send(MSG_WARM_ATR, 33, buffer, 4, 4);
		} else {
			len = send(MSG_ATR, 33, buffer, 4, 4);
		}
		// Converts the total reply length to the ATR length; a zero-length payload means no card
		// was powered within the timeout.
		len -= 4;
		if (len == 0) {
			return (null);
		}
		byte[] result = new byte[len];
		System.arraycopy(buffer, 4, result, 0, len);
		// An ATR made only of zero bytes is treated as a lost connection rather than a card.
		if (0 != validateAtr(result)) {
			throw new JCException(-6, null, "Failed to get ATR, connection terminated.");
		}
		return (result);
	}

	/**
	 * Returns 0 as soon as one non-zero byte is found, -1 for an all-zero or empty array.
	 */
	private int validateAtr(byte[] result) {
		for (int i = 0; i < result.length; i++) {
			if (result[i] != 0)
				return 0;

		}
		return -1;
	}
	/**
	 * Sets electrical parameters of SWP gate
	 */
	public void setSWPGate(Byte mode) {
		// If a card emulation device is connected, switch off wired mode and conversely
		if ((mode == GATE_CARD_EMULATION) && (cardPort != -1)) {
			socket = emulationSocket;
		} else if(mode == GATE_WIRED_MODE) {
			socket = wiredSocket;
		}
		try{
			inputStream = socket.getInputStream();
		    outputStream = socket.getOutputStream();
		} catch (Exception ioe) {
			close();
			throw new RuntimeException(ioe.getMessage());
		}
	}

	/**
	 * This method returns the card reader state. It requests the state from the server.
	 *
	 *
	 * @return card reader state
	 * @throws IllegalStateException in case of any error
	 */
	public int getState() {
		send(MSG_STATE, 33, null, 0, 0);
		// The state is the first 4 payload bytes of the reply, read big-endian.
		return JCUtil.getMSBF(buffer, 4, 4);
	}

	/** Sends an APDU and receives a response.
	 *
	 * @param logFlag passed to the server as the message subtype
	 * @param apduBuffer APDU command to send
	 * @param offset offset in the buffer
	 * @param len length of the APDU
	 *
	 * @return array containing only response data
	 * @throws IllegalStateException in case of any error
	 */
	public byte[] send(int logFlag, byte[] apduBuffer, int offset, int len) {
		// Loops while a T0 procedure status asks for a follow-up command; the data parts of each
		// reply are appended, and the trailing status word is kept only from the last reply.
		int msgLength = 0;
		byte[] ret = null;
		int swOffset;
		do {
			msgLength = send(MSG_APDU, logFlag, apduBuffer, offset, len);
			if (msgLength <= 0)
				JCShell.error("No response after sending APDU; " + getErrorMessage());
			byte[] resp = new byte[msgLength - 4];
			System.arraycopy(buffer, 4, resp, 0, resp.length);
			byte[] newResp = new byte[resp.length];

			int sw = 0;

			swOffset = 0;
			if (PROTOCOL_T0TPDU.equals(getProtocol()) && resp.length > 1) {
				swOffset = 0;
			}
			if (PROTOCOL_T0.equals(getProtocol()) && resp.length > 1) {
				swOffset = 0;
				// The status word's first byte sits two bytes from the end of the reply payload.
				sw = (resp[resp.length - 2 + swOffset] & 0x000000ff);
				// A bare 6Cxx reply means the length was wrong: the command is resent with P3 set
				// to the length the card gives in xx.
				if (resp.length == 2 && sw == 0x6c) {
					// The command's header goes again in a new 5 byte APDU
					// with P3 = (APDU length); the caller's buffer stays as it is
					byte[] apduPntr = new byte[5];
					System.arraycopy(apduBuffer, offset, apduPntr, 0, Math.min(4, len));
					apduBuffer = apduPntr;
					offset = 0;
					len = apduBuffer.length;
					//Set P3 field to actual APDU length
					apduBuffer[4] = resp[resp.length - 2 + swOffset + 1];

					// Setting swOffset to 2 drops this reply's status word from the result and
					// makes the loop run again.
					swOffset = 2;
				} else if (sw == 0x61) {
					byte[] procedureByte = new byte[5];
					procedureByte[0] = (byte) (0x7f & apduBuffer[offset]);
					procedureByte[1] = (byte) 0xC0;
					procedureByte[2] = 0x0;
					procedureByte[3] = 0x0;
					procedureByte[4] = resp[resp.length - 1 + swOffset];
					apduBuffer = procedureByte;
					offset = 0;
					len = apduBuffer.length;
					swOffset = 2;
				} 
			}
			// Only the payload without the status words to drop is appended; for example, a
			// 10-byte reply with swOffset 2 adds 8 bytes.
			if (resp.length - swOffset > 0) {
				if (ret == null) {
					ret = new byte[resp.length - swOffset];
					System.arraycopy(resp, 0, ret, 0, ret.length);
				} else {
					newResp = new byte[ret.length + resp.length - swOffset];
					System.arraycopy(ret, 0, newResp, 0, ret.length);
					System.arraycopy(resp, 0, newResp, ret.length, resp.length - swOffset);
					ret = newResp;
				}
			}
		} while (swOffset != 0);
		return ret;
	}

	/** Sends debug command and receives a response.
	 *
	 *
	 * @param apduBuffer APDU command to send
	 * @param offset offset in the buffer
	 * @param len length of the APDU
	 *
	 * @return array containing only response data
	 * @throws IllegalStateException in case of any error
	 */
	public byte[] debug(byte[] apduBuffer, int offset, int len) {
		int msgLength = send(MSG_DEBUG, 0, apduBuffer, offset, len);
		byte[] ret = new byte[msgLength - 4];
		System.arraycopy(buffer, 4, ret, 0, ret.length);
		return ret;
	}

	/** Sends Protocol change command and receives a response.
	 *
	 *
	 * @param protocolByte protocol to be changed
	 *
	 * @return array containing byte array indicating the parameters acknowledged by
	 *  the server
	 * @throws IllegalStateException in case of any error
	 */
	public byte[] changeProtocol(byte[] protocolByte) {
		send(MSG_CHANGE_PROTOCOL, 0, protocolByte, 0, 1);
		// Returns a copy of the whole receive buffer, header included, because
		// parseChangeProtocolResp reads the length at index 3 and the result at index 4.
		byte[] ret = new byte[buffer.length];
		System.arraycopy(buffer, 0, ret, 0, ret.length);
		return ret;
	}

	/**
	 * Display the output of changeprotocol and reports appropriate error
	 * messages
	 * @param bufferByte the raw reply returned by changeProtocol
	 */
	public void parseChangeProtocolResp(byte[] bufferByte) {
		byte lenValue;
		if (bufferByte == null || bufferByte.length <= 4) {
			JCShell.error("Incorrect reply !!");
			return;
		}
		// The low length byte is read as signed, so a payload of 128 to 255 bytes counts as
		// missing.
		lenValue = bufferByte[3];
		if (lenValue <= 0) {
			JCShell.error("Missing payload from reply");
			return;
		}
		// The payload after the one result byte is text; its length is lenValue - 1.
		byte[] payload = new byte[lenValue - 1];
		String payloadStr;
		byte resultCode = bufferByte[4];

		// Result codes 0 and 1 are success; larger ones also print the payload text as an error.
		switch (resultCode) {
		case 0:
		case 1:
			break;
		default:
			JCShell.println("Return code " + resultCode + ": ERROR");
			break;
		}

		if (lenValue == 1) {
			JCShell.error("Return code " + resultCode + ": ERROR");
			return;
		}

		System.arraycopy(bufferByte, 5, payload, 0, lenValue - 1);
		try {
			payloadStr = new String(payload, "UTF-8");
			if (resultCode > 1) {
				JCShell.error(payloadStr.trim());
			}
		} catch (UnsupportedEncodingException e) {
			JCShell.error("Incorrect reply !!");
			return;
		}
	}
	/**
	 * Sends an APDU to the server; returns the length of the response
	 * @param msgType message type
	 * @param logFlag logging flag
	 * @param buf2 send buffer or NULL
	 * @param offset offset in the buffer
	 * @param len length of data
	 * @return length of the response
	 */
	public int send(int msgType,int logFlag,byte[] buf2,int offset,int len)  {
		if (outputStream == null) {
			throw new JCException(-6, null, "Terminal not opened");
        }
		// Clears the last recorded response before each exchange.
		new TraceJCTerminal().setLastResponse(new String().getBytes(), true);

		try {
			// Every outgoing message reuses the first 4 bytes of the shared buffer as its header;
			// the length field holds len / 256 and len mod 256, so len must stay below 65536.
			buffer[0] = (byte) msgType;
			buffer[1] = (byte) logFlag;
			buffer[2] = (byte)(len / 0x100);
			buffer[3] = (byte)len;
			outputStream.write(buffer, 0, 4);
			if (len > 0)
				outputStream.write(buf2, offset, len);
			outputStream.flush();
			// The reply overwrites the shared buffer, so callers must copy data out of it before
			// the next send.
			return receiveResponse(msgType);
		} catch (IOException e) {
			// The server's stderr may explain the I/O failure, so it is printed before throwing.
			if (serverProcess != null) {
				drainServerErrors();
			}
			throw new JCException(-6, null, e.toString());
		}
	}

	private int receiveResponse(int msgType) throws IOException {
		int ind = 0;
		int msgLength = -1;
		while (true) {
			// Reads accumulate until at least the 4 header bytes are present, then continue until
			// the full announced length has arrived.
			int len = inputStream.read(buffer, ind, buffer.length-ind);
			if (len < 0)
				throw new JCException(-6, null, null);
			ind += len;
			if (ind < 4)
				continue;
			if (msgLength < 0) {
				// The header is type, subtype, then a big-endian 16-bit payload length; 4 is added
				// for the header itself and the sum is masked to 16 bits, so a payload of 0xFFFD
				// or more wraps to a small total.
				msgLength = (((buffer[2] & 0xff) << 8) +
						(buffer[3] & 0xff) +
						4) & 0xffff;
				// The reply type must echo the request type, so every message sent expects exactly
				// one reply of the same type.
				if (buffer[0] != msgType)
					throw new JCException(-6, null, "Mismatch of message types");
				if (msgLength > buffer.length)
					throw new JCException(-6, null, "Message too big: " + msgLength);
			}
			// A reply must end exactly at the announced length; extra bytes from one read are
			// treated as an error, not kept for the next message.
			if (ind >= msgLength) {
				if (ind > msgLength)
					throw new JCException(-6, null, "Spurious data: " + ind + " vs " + msgLength);
				if (serverProcess != null) {
					drainServerErrors();
				}
        	 	return ind;
         	}
		}
	}

	public String getReaderName() {
		return REMOTE_TERMINAL_NAME + " Terminal";
	}


	private static void closeInputStream(InputStream in) {
		if (null != in) {
			try {
				in.close();
			} catch (IOException ioe) {
				// intentionally ignored
			}
		}
	}
	private static void closeOutputStream(OutputStream out) {
		if (null != out) {
			try {
				out.close();
			} catch (IOException ioe) {
				// intentionally ignored
			}
		}
	}

	@Override
	public byte[] sendWithoutLog(int msgType, byte[] apduBuffer, int offset,int len) {
		return send(msgType, apduBuffer, offset, len);
	}

	/**
	 * Not supported by this terminal; only SCR readers support sending
	 * with the hidden flag.
	 *
	 * @param logFlag message subtype
	 * @param apduBuffer APDU command to send
	 * @param offset offset in the buffer
	 * @param len length of the APDU
	 * @param hidden hidden flag
	 *
	 * @return never returns normally
	 */
	@Override
	public byte[] send(int logFlag, byte[] apduBuffer, int offset, int len, byte hidden) {
		throw new JCException(-8, null, "Supported only for SCR readers!!!");
	}

	public int startTCPServer(String pcscReaderName, int port, boolean tcpLogging) {
		// command to start the TCPServer process
		String[] cmd = new String[6];
		// assign the TCPServer executable based on OS
		cmd[0] = findTcpServerExecutable();
		// port number provided by the user
		cmd[1] = OPTION_PORT;
		cmd[2] = Integer.toString(port);
		// PCSC reader number present in the machine, require only the reader name, ignore the number
		cmd[3] = OPTION_READER;
		// Only the part after the first "|" is passed as the reader name; a name without "|" is
		// passed whole.
		cmd[4] = pcscReaderName.substring(pcscReaderName.indexOf("|") + 1);
		if (tcpLogging) {
			cmd[5] = OPTION_LOG;
		} else {
			// The sixth argument is always present, as an empty string when logging is off.
			cmd[5] = "";
		}
		try {
            // Make sure to close all streams and stop any running TCPServer process 
			// before starting a new TCPServer process
			closeTCPServer();
			serverProcess = Runtime.getRuntime().exec(cmd);
			serverErrorStream = serverProcess.getErrorStream();
			serverOutputStream = serverProcess.getInputStream();
			// read from the stderr, if any exception
			if (drainServerErrors() != 0) {
				return -1;
			}
			// read from the std output, if any output
			drainServerOutput();

		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	private String findTcpServerExecutable() {
		String filePath = null;
		try {

			// The OS name is looked up once and cached for all instances.
			if(null == OS_NAME_LOWER) {
				OS_NAME_LOWER = System.getProperty("os.name").toLowerCase();
			}

			if (null != OS_NAME_LOWER) {
				if (OS_NAME_LOWER.contains(OS_WINDOWS)) {
					filePath = TCPSERVER_WIN32_EXE;
				} else if (OS_NAME_LOWER.contains(OS_MAC)) {
					filePath = TCPSERVER_MAC_EXE;
				} else if (OS_NAME_LOWER.contains(OS_NIX) || OS_NAME_LOWER.contains(OS_NUX) || OS_NAME_LOWER.contains(OS_AIX)) {
					filePath = TCPSERVER_LINUX_EXE;
				} else {
					throw new JCException(-6, null, "OS is not supported.");
				}
				// The executable is searched in the working directory, then under the resource
				// directory, then under the JCSHELL_TCPINTERFACE property prefix, which is joined
				// with no separator.
				File file = new File(filePath);
				if (file.exists()) {
					return file.getAbsolutePath();
				}
				file = new File(RESOURCE_DIR + filePath);
				if (file.exists()) {
					return file.getAbsolutePath();
				}
				String tcpInterfacePath = System.getProperty("JCSHELL_TCPINTERFACE");
				if (null != tcpInterfacePath) {
					file = new File(tcpInterfacePath + filePath);
					if (file.exists()) {
						return file.getAbsolutePath();
					}
				}
				throw new JCException(-6, null, "TCP Interface executable not found.");
			} else {
				throw new JCException(-6, null, "Failed to get OS information.");
			}
		} catch (Exception ex) {
			throw new JCException(-6, null, ex.getMessage());
		}
	}

	private int drainServerOutput() {
		if (serverProcess != null) {
			try {
				if (serverOutputStream.available() != 0) {
					byte[] serverOutputArr = new byte[serverOutputStream.available()];
					serverOutputStream.read(serverOutputArr);
					JCShell.println(new String(serverOutputArr));
				}
			} catch (IOException e) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Returns -1 when error text was printed or reading failed, 0 when stderr was empty.
	 */
	private int drainServerErrors() {
		if (serverProcess != null) {
			try {
				if (serverErrorStream.available() != 0) {
					byte[] serverErrorArr = new byte[serverErrorStream.available()];
					serverErrorStream.read(serverErrorArr);
					JCShell.println(new String(serverErrorArr));
				} else {
					return 0;
				}
				return -1;
			} catch (IOException e) {
				return -1;
			}
		}
		return 0;
	}

	public int closeTCPServer() {
		int exitValue = 0;
		try {
			// Close the TCPServer
			if (null != serverProcess) {
				serverProcess.destroy();
				// exitValue right after destroy throws if the process has not ended yet; that case
				// is reported as -1 and the fields stay set.
				exitValue = serverProcess.exitValue();
				// Reset the variables to their default values
				serverProcess = null;
				serverErrorStream = null;
				serverOutputStream = null;
			}
		} catch (Exception ex) {
			// ignore exceptions
			return -1;
		}
		return exitValue;
	}
}
