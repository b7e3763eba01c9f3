/*
 * Runs an interactive and scripted command shell for talking to smart cards through a terminal.
 * initialize parses the options, opens the terminal and runs rc scripts, then main either reads
 * lines at a prompt or runs a script file. splitIntoArgv splits each line into words, expanding
 * ${...} variables and $(...) command calls on the way. executeCommand resolves the first word to
 * a plugin command, a defun or a .jcsh script file. Scripts are turned by parseScript into an
 * array of plain lines and linked Stmt records, then run by process. All state is static:
 * variables, the scope stack, the script position and the error fields that error() sets and
 * callers test after each command.
 */
package com.ibm.jc.tools;

import com.ibm.jc.CL;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCException;
import com.ibm.jc.JCInfo;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCUtil;
import com.ibm.jc.JCard;
import com.ibm.jc.SSLCert;
import com.ibm.jc.SSLMSCAPIToken;
import com.ibm.jc.SSLName;
import com.ibm.jc.SSLPKCS11Token;
import com.ibm.jc.SSLPKCS12Token;
import com.ibm.jc.SSLRuntimeException;
import com.ibm.jc.SSLToken;
import com.ibm.jc.terminal.NativeJCTerminal;
import com.ibm.jc.terminal.RemoteJCTerminal;
import com.ibm.jc.terminal.TraceJCTerminal;
import com.ibm.util.EditLine;
import com.ibm.util.Hex;
import com.ibm.util.RegExp;
import com.ibm.util.Sorter;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.FileData;
import com.ibm.util.getopt.GUITrigger;
import com.ibm.util.getopt.GetOptDialog;
import com.ibm.util.getopt.GetOptSpec;
import com.ibm.util.getopt.GetOptWindow;
import com.ibm.util.getopt.HelpOption;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;

import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The main class of the IBM JavaCard shell.
 *
 * This class provides static methods to access functionality of the shell
 * from other Java programs.
 */
public class JCShell extends GetOptSpec {

    static final String CMD = "jcshell";	// Command name
    static final String DOC = "IBM JavaCard shell.";
		
    /**
     * executeCommand compares these messages by reference; as string literals they are interned,
     * so an Error built from the same literal elsewhere still matches.
     */
    static final String NOT_SUPPORTED = "not supported";
    static final String NOT_CONNECTED_MSG = "Not connected to a terminal";
    /**
     * Interned because catch blocks test e.getMessage() == SYNTAX_ERROR by identity: an Error
     * carrying this exact string means error() has already recorded the message and only unwinding
     * is left.
     */
    static final String SYNTAX_ERROR = "Syntax error".intern();

    /**
     * Names of shell variables the shell itself writes: initialize sets EXEC_DIR and
     * LAST_EXECUTIONTIME_UNIT, and setLastExecutionTime writes LAST_EXECUTIONTIME as a hex string
     * in the unit chosen by LAST_EXECUTIONTIME_UNIT.
     */
    public static final String TIMER_ID  = "timer.id"; 
    public static final String SCRIPT_DIR = "script.dir";
    public static final String SCRIPT_NAME = "script.name";
    public static final String EXEC_DIR = "exec.dir";
    public static final String EXEC_OUTPUT = "exec.output";
    public static final String EXEC_ERRORLOG = "exec.errorlog";
    public static final String LAST_EXECUTIONTIME = "last.executiontime";
    public static final String TIMER_EXECUTION_TIME = "timer.execution.time";
    public static final String LAST_EXECUTIONTIME_UNIT = "last.executiontime.unit";

    public static final String KEY_ROMKEYMATERIAL = "KEY_romkeymaterial";
    public static final String KEY_EEKEYMATERIAL = "KEY_eekeymaterial";
    public static final String KEY_ENCRYPTION_MASTER_KEY = "KEY_encryptionmasterkey";
    public static final String KEY_LOGKEY = "KEY_logkey";
    public static final String KEY_ADMINROOTKEY = "KEY_adminrootkey";
    public static final String KEY_ROMLOGKEYMATERIAL = "KEY_romlogkeymaterial";
    public static final String KEY_ADMINMACKEY = "KEY_adminmackey";
    public static final String FABKEY_ID = "FEBKEYID";
    public static final String PATCH_ID = "PATCHID";
    
    /**
     * evalVarToString serves ${last.error} and ${last.errorlog} from lastErrorMsg and lastErrorLog
     * rather than from the variable tables.
     */
    public static final String LAST_ERROR = "last.error";
    public static final String LAST_ERROR_LOG = "last.errorlog";
   
    public static final int WINDOWS = 1; 
    public static final int UNIX = 2;
    public static final int LINUX = 3;
    public static final int UNSUPPORTED_OS = -1; 
    
    /**
     * Tests substrings of the lower-cased os.name in a fixed order, so any name containing "win"
     * gives WINDOWS; "linux" holds "nux" but not "nix" and so reaches the LINUX test.
     */
    public static int getOS() {
    	String OS = System.getProperty("os.name").toLowerCase();
        if(OS.contains(new String("win")))
        	return WINDOWS;
        else if(OS.contains(new String("nix")))
        	return UNIX;
        else if(OS.contains(new String("nux")))
        	return LINUX;
        else
        	return UNSUPPORTED_OS;
    }	

    /**
     * Free trailing arguments, from none to any number; initialize copies them into the argv
     * vector that the script file receives.
     */
    static StringData arg = new StringData("arg", "Script file parameters", null);
    static ArgList args = new ArgList(null, null, arg, 0, Integer.MAX_VALUE, false);

    /**
     * Path given with --script; main opens it with a FileReader and ends with status 3 when it
     * cannot be read.
     */
    static FileData fileSpec = new FileData("file", null, null, false, 4);
    static Option scriptOpt = 
	new Option("--script", 'f', 
		   "The script file be executed",
		   fileSpec);

    static FileData rcfSpec = new FileData("file", null, null, false, 4);
    static Option rcfOpt = 
	new Option("--rc", 'R', 
		   "Read this script first before executing other commands",
		   rcfSpec);

    /**
     * Each --define takes one "var[=value]" word; initialize splits it at the first '=' and
     * defines a bare name as "1".
     */
    static StringData defSpec = new StringData("var[=value]", null, null);
    static ArgList defList = new ArgList(null, null, defSpec, 1, 1, true);
    static Option defOpt = 
	new Option("--define", 'D', 
		   "Predefine some variables",
		   defList);

    /**
     * Parses the --terminal value; initialize asks it for the terminal through getTerminal and
     * opens it behind the trace terminal.
     */
    static JCTermSpec termSpec = new JCTermSpec("term", null, null);
    static Option termOpt = 
	new Option("--terminal", 't', 
		   "Specify either the name of a terminal or a name plus\n" +
		   "some terminal parameter. The parameter must be separated by\n" +
		   "a `:' character\n" +
		   "If <term> is defined as 'SCComm', the following paramters\n" +
		   "may be given:\n" +
		   "1  for PCSC reader,\n" +
		   "2  for TCL reader,\n" +
		   "3  for OEM reader,\n" +
		   "4  for the (Keil) simulation\n" +
		   "   This reader may have the following sub-parameters\n" +
		   "   /term SCComm:4:<simu-type>:<ip-addr>:<portNo>:<Debug>\n" +
		   "   <simu-type>      =   0  TCL (old interface via MFGeneric.dll)\n" +
		   "                        1  P60-CONTACT_TRANS    \n" +
		   "                        2  P60-CONTACT_T1       \n" +
		   "                        3  P60-CONTACTLESS_TRANS\n" +
		   "                        4  P60-CONTACTLESS_L3   \n" +
		   "                        5  P60-CONTACTLESS_TCL  \n" +
		   "                        6  I2C\n"+
		   "                        7  SPI\n"+
       "                        8  Remote\n" +
		   "                        This parameter is required.\n" +
		   "   <ip-addr> =          string containing either 'localhost',\n" +
		   "                        an ip-address like '127.0.0.1' or the\n" +
		   "                        computer name.\n" +
		   "                        Default is 'localhost'\n" +
		   "   <portNo> =           Number of the port to be used\n" +
		   "                        Default is 8080\n" +
		   "   <Debug> =            On   Means that all timeouts are set\n" +
		   "                             to 'infinite' \n" +
		   "                             This will cause the system not to\n" +
		   "                             throw exceptions even if the \n" +
		   "                             server doesn't respond in time.\n" +
		   "                        Off  Use command timeouts\n" +
		   "                        Default is 'Off'\n" +
		   "   Example: \n" +
		   "      SCComm:4:6:localhost:8080:off\n"+
		   "5  for the I2C reader.\n" +
		   "   This reader may have the following sub-parameters\n" +
		   "   /term SCComm:5:<subType>:<I2C speed>:<I2C Addr (8bit)>\n" +
		   "   <subType>  with the following possible values:\n" +
		   "              0  USB Bird with external power supply\n" +
		   "              1  USB Bird powering the target\n" +
		   "              2  Intel SMB (requires additional DLL)\n" +
		   "              default is 1\n" +
		   "   <I2C speed> from 1 to 255, defining the communication\n" +
		   "              bit rate in kBit/sec\n" +
		   "              default is 50kBit/sec\n" +
		   "   <I2C Addr (8bit)> I2C slave address in hex/decimal-notation\n" +
		   "              default is 0x90\n" +
		   "   Example:\n" +
		   "     SCComm:5:0:60:0x84    to select the I2C reader with external\n" +
		   "     power, 60kBit/sec and I2C Slave address is 0x84\n" +
		   "6  for the SPI reader.\n" +
		   "   This reader may have the following sub-parameters\n" +
		   "   /term SCComm:6:<SPI speed>\n" +
		   "   <SPI speed> from 0 to 6, defining the communication\n" +
		   "              bit rate\n" +
		   "              0  500kBit/sec\n" +
		   "              1  1MBit/sec\n" +
		   "              2  2MBit/sec\n" +
		   "              3  5MBit/sec\n" +
		   "              4  8MBit/sec\n" +
		   "              5  10MBit/sec\n" +
		   "              6  12MBit/sec\n" +
		   "              default is 500kBit/sec\n" +
		   "   Example:\n" +
		   "     SCComm:6:1    to select the SPI reader with 1MBit/sec\n\n"+
		   
       "PLEASE NOTE : Only Remote terminal is supported on Linux Platform in this release",
		   termSpec);

    static Option guiOpt = 
	new GUITrigger();

    static Option norcOpt = 
	new Option("--norc", 'n', 
		   "Do not read rc files",
		   null);

    static Option verboseOpt = 
	new Option("--verbose", 'v', 
		   "Run in verbose mode",
		   null);

    static Option echoOpt = 
	new Option("--echo", 'x', 
		   "Echo all commands",
		   null);

    static Option debugOpt = 
        new Option("--debug", 'd', 
        "Debug mode",null);
    
    static Option commDetailsOpt = 
	new Option("--commDetails", 'c', 
		   "common details",
		   null);

    static Option editOpt = 
        new Option("--edit", 'e', 
        "Enable command line editing",
        null);

    static Option contOpt = 
	new Option("--go", 'g', 
		   "Keep going, do not exit on errors",
		   null);

    /**
     * All options plus the trailing script arguments; initialize must call spec.parse before any
     * isSet flag or spec value is read.
     */
    static GetOptSpec spec = 
	new GetOptSpec(CMD, DOC,
		       new ArgEater[] { 
			   new OptionSet(new Option[] { 
			       new HelpOption(),
			       guiOpt,
			       verboseOpt,
			       norcOpt,
			       echoOpt,
			       contOpt,
	               editOpt,
			       termOpt,
			       defOpt,
			       rcfOpt,
			       debugOpt,
			       commDetailsOpt,
			       scriptOpt,
			   }, null),
			   args,
		       }, 10, true, guiOpt, null);

    /**
     * fakeJCTerminal stands in while no reader is connected; code tests openTerminal ==
     * fakeJCTerminal by identity to pick the prompt and the ${terminal} value.
     */
    static NullJCTerminal fakeJCTerminal;
    /**
     * All card traffic passes through traceTerminal, which wraps the topmost terminal or filter
     * and keeps the last response for ${response} and getLastResponse.
     */
    static TraceJCTerminal traceTerminal;
    /**
     * Top of the terminal filter stack; pushTerminalFilter and popTerminalFilter move it,
     * closeTerminal resets it to fakeJCTerminal.
     */
    static JCTerminal openTerminal = null;

    /**
     * Card session state; closeTerminal clears it together with the applet plugins.
     */
    static CardManager cm;
    static JCard card;
    /**
     * Set after a card reset when the card's OS is of the later generation.
     */
    public static boolean isJCOP3 = false;
    /**
     * The key type found by the last openToken that returns the key as hex.
     */
    static boolean TOKENKEYRSA, TOKENKEYEC;
    /**
     * Modulus and public exponent of the RSA key that the last openToken read from a key file.
     */
    static BigInteger[] tokenPublicKey;
    /**
     * The entry found by the last openToken whose private key stays on its token, which signs with it.
     */
    static SSLCert tokenCert;

    /**
     * Plugin for the shell's own commands; findCommand searches it before appletPlugin, and the
     * applet plugin's nickname also feeds the prompt and the script search.
     */
    static JCShellPlugin shellPlugin;
    static JCShellPlugin appletPlugin; // main applet plugin
    static JCShellPlugin[] activePlugin;  // main applet plugin and sub applet plugins

    static Hashtable aidToPlugin = new Hashtable(); 
    /**
     * Maps a plugin name to its plugin for the "plugin:command" form in executeCommand and the
     * ${plugin:var} form in evalVarToString.
     */
    static Hashtable nameToPlugin = new Hashtable();

    /**
     * A defun is stored as an ordinary variable under this prefix plus its name, holding the
     * Object[] that parseScript builds, so executeCommand finds it with getVariable.
     */
    static final String DEFUN_NAME_PREFIX = "DEFUN\t";

    /**
     * At script level 0, global and local variables are the same table.
     * scopeStack[k].savedVars holds the variables of the calling levels.
     * If localVariables equals the saved table of the caller, the
     * script or function executed shares the caller's local variables.
     */
    static Hashtable globalVariables = new Hashtable();
    static Hashtable localVariables = globalVariables;
    /**
     * Set by a script `return`, by setReturnValue and by each $(...) call; read by ${last.return},
     * by getReturnValue and passed on to the input handler.
     */
    static Object returnValue;

    /**
     * errorMsg marks a failure of the current command and is cleared before each new line;
     * errorLog collects messages raised inside scripts until they are printed; the last* copies
     * survive until resetError.
     */
    static String errorMsg;
    static String lastErrorMsg;
    static String errorLog;
    static String lastErrorLog;
    
    /**
     * When set, interactiveInput takes lines from it instead of the console, and executeCommand
     * refuses every command while it reports an abort.
     */
    public static InputHandler inputHandler = null;
    
    /**
     * Two output slots: slot 0 is the stream given to initialize, slot 1 an optional second
     * stream; bit value 1 of enabledMask enables slot 0 and bit value 2 slot 1, while mode keeps
     * the mask that revertChannels restores.
     */
    static MultiOutputStream outMux = new MultiOutputStream(new OutputStream[2]);

    /**
     * Position of the running script: scriptLineNo is 0-based and scriptLevel counts the pushScope
     * nesting that indexes scopeStack.
     */
    static String scriptName;
    static int scriptLineNo;
    static int scriptLevel;

    static boolean trace = false;
    static boolean verbose = false;
    static boolean echo = false;
    static boolean debug = false;
    static boolean commDetails = false;

    static GetOptDialog guiDialog = new GetOptWindow();
    /**
     * exit returns the message instead of ending the program.
     */
    static GetOptSpec guiSpec = new GetOptSpec() {
	    public Object exit(String msg) { return msg; }
	};

    /**
     * One reusable frame per nesting level; pushScope refuses to go deeper than its 64 entries.
     */
    static ScopeFrame[] scopeStack = new ScopeFrame[64];

    /**
     * Character class masks for skipChars; setting the low bit inverts a class, so NON_WHITE_SPACE
     * (3) is WHITE_SPACE (2) plus the inversion bit.
     */
    final static int WHITE_SPACE = 0x0002;
    final static int NON_WHITE_SPACE = 0x0003;
    final static int ALPHA = 0x0004;
    final static int NON_ALPHA = 0x0005;
    final static int ALPHANUM = 0x0008;
    final static int NON_ALPHANUM = 0x0009;
    final static int DEC_DIGIT = 0x0010;
    final static int NON_DEC_DIGIT = 0x0011;
    final static int LOWER_ALPHA = 0x0020;
    final static int NON_LOWER_ALPHA = 0x0021;
    final static int UPPER_ALPHA = 0x0040;
    final static int NON_UPPER_ALPHA = 0x0041;

    /**
     * Bits that splitIntoArgv ORs into the kind it records for each word: quotes seen, and a '$'
     * expansion seen.
     */
    public final static int ARG_QUOTES = 1;
    public final static int ARG_VARS = 2;

    /**
     * Placeholder for empty, comment and continuation lines in a
     * parsed script, so that line numbers are preserved.
     */
    final static String EMPTY_LINE = "";

    /* Script statements */
    final static int NONE_STMT = 0x0000;
    /**
     * Each statement id is its own bit, so parser and interpreter test a group of kinds with one
     * mask, e.g. type & (WHILE_STMT | FOR_STMT).
     */
    final static int END_STMT = 0x0001;
    final static int IF_STMT = 0x0002;
    final static int WHILE_STMT = 0x0004;
    final static int FOR_STMT = 0x0008;
    final static int TRY_STMT = 0x0010;
    final static int LABEL_STMT = 0x0020;
    final static int BREAK_STMT = 0x0040;
    final static int CONTINUE_STMT = 0x0080;
    final static int ELSE_STMT = 0x0100;
    final static int ELSEIF_STMT = 0x0200;
    final static int GOTO_STMT = 0x0400;
    final static int CATCH_STMT = 0x0800;
    final static int RETURN_STMT = 0x1000;
    final static int DEFUN_STMT = 0x2000;
    final static int THROW_STMT = 0x4000;
    /**
     * stmtIds[k] is the id of keyword stmtKeywords[k]; the two arrays must stay in the same order,
     * and NONE_STMT and LABEL_STMT have no keyword.
     */
    final static int[] stmtIds = {
	END_STMT,
	IF_STMT,
	WHILE_STMT,
	FOR_STMT,
	TRY_STMT,
	BREAK_STMT,
	CONTINUE_STMT,
	ELSE_STMT,
	ELSEIF_STMT,
	GOTO_STMT,
	CATCH_STMT,
	RETURN_STMT,
	DEFUN_STMT,
	THROW_STMT,
    };
    final static String[] stmtKeywords = {
	"end", "if", "while", "for", "try",
	"break", "continue", "else", "elseif", "goto", "catch", "return",
	"defun", "throw",
    };

    /* Operator and expression types */
    final static int EXPR_BOOL = 0x0000;
    /**
     * Operator codes: bit 0x100 marks a unary operator, 0x200 a binary one, and the top nibble
     * (OP_PRECED) is the precedence, a lower value binding tighter; e.g. OP_MUL 0x207 has 0 and
     * OP_ADD 0x120a has 1, and OP_CBRACE carries 0xf so it never binds first.
     */
    final static int EXPR_STRING = 0x0001;  // result is returned as string
    final static int OP_UNARY = 0x0100;
    final static int OP_NEG = 0x101;    // -
    final static int OP_LNOT = 0x102;   // !
    final static int OP_BNOT = 0x103;   // ~
    final static int OP_OBRACE = 0x104; // (
    final static int OP_BINARY = 0x200;
    final static int OP_PRECED = 0xf000;
    final static int OP_MUL = 0x207;    // *
    final static int OP_DIV = 0x208;    // /
    final static int OP_REM = 0x209;    // %
    final static int OP_ADD = 0x120a;   // +
    final static int OP_SUB = 0x120b;   // -
    final static int OP_SHL = 0x220c;   // <<
    final static int OP_SHR = 0x220d;   // >>
    final static int OP_USHR = 0x220e;  // >>>
    final static int OP_LT = 0x320f;    // <
    final static int OP_LE = 0x3210;    // <=
    final static int OP_GT = 0x3211;    // >
    final static int OP_GE = 0x3212;    // >=
    final static int OP_EQ = 0x4213;    // ==
    final static int OP_NE = 0x4214;    // !=
    final static int OP_MATCH = 0x4215;   // =~
    final static int OP_NOMATCH = 0x4216; // !~
    final static int OP_AND = 0x5217;   // &
    final static int OP_XOR = 0x7218;   // ^
    final static int OP_OR = 0x8219;    // |
    final static int OP_LOGAND = 0x921b; // &&
    final static int OP_LOGOR = 0xa21a;  // ||
    final static int OP_CBRACE = 0xf01c; // )

    /* These two tables must be organized exactly in the same order */
    final static int[] opVal = {
	OP_NEG, OP_BNOT, OP_OBRACE, OP_MUL, OP_DIV, OP_REM, OP_ADD, OP_SUB,
	OP_USHR, OP_SHR, OP_GE, OP_GT, OP_SHL, OP_LE, OP_LT, OP_EQ,
	OP_MATCH, OP_NE, OP_NOMATCH, OP_LNOT, OP_LOGAND, OP_AND, OP_LOGOR, OP_OR,
	OP_XOR, OP_CBRACE
    };
    final static String[] opStr = {
	"-", "~", "(", "*", "/", "%", "+", "-",
	">>>", ">>", ">=", ">", "<<", "<=", "<", "==",
	"=~", "!=", "!~", "!", "&&", "&", "||", "|",
	"^", ")"
    };

    /* Script variable scopes */
    public final static int GLOBAL_SCOPE = 0;
    /**
     * Scopes for getVariable and setVariable: GLOBAL_SCOPE uses the global table, LOCAL_SCOPE the
     * current table, and DEF_SCOPE updates the nearest table that already holds the name.
     */
    public final static int DEF_SCOPE = 1;
    public final static int LOCAL_SCOPE = 2;

    static ClassLoader customLoader = null;
    static ShellListener shellListener = null;
    /**
     * Every print goes through this stream; evalCallCall swaps it for a byte buffer while
     * capturing the output of a $(<...) call.
     */
    private static PrintStream out = System.out;

    /**
     * The command found by findCommand or by the "plugin:command" lookup; executeCommand reads
     * them right after the lookup to dispatch.
     */
    static String cmd;
    static JCShellPlugin cmdPlugin;
    static int cmdNo;

    public static Vector initialize(String[] cmdArgs) throws IOException 
    {
	return initialize(System.out, cmdArgs);
    }
 
    /**
     * Sets up output, terminals, plugins and variables, parses the options, connects the terminal,
     * applies --define, runs the rc scripts and returns the script arguments; main calls it before
     * anything else.
     */
    public static Vector initialize(PrintStream output, String[] cmdArgs) 
	throws IOException {

	Vector argv;
	int numberOfArgs;

	// Only slot 0 is enabled at first; slot 1 stays empty until a second stream is installed.
	outMux.mode = outMux.enabledMask = 1;
	outMux.streams[0] = output;
	out = outMux;
	// The shell starts disconnected: the trace terminal wraps the null terminal until a --terminal
	// option replaces it.
	openTerminal = fakeJCTerminal = new NullJCTerminal();
	traceTerminal = new TraceJCTerminal();
	traceTerminal.init(fakeJCTerminal);
	shellPlugin = JCShellBasePluginFactory.getJCShellBasePlugin();
	activePlugin = new JCShellPlugin[4];

	// A fresh table, so variables from an earlier initialize in the same process are dropped and
	// level 0 shares one table for global and local.
	globalVariables = localVariables = new Hashtable();

	/*
	 * Parse shell command line arguments
	 */
	spec.parse(cmdArgs);
	verbose = verboseOpt.isSet();
	debug = debugOpt.isSet();
	echo = echoOpt.isSet();
	commDetails = commDetailsOpt.isSet();


	/*
	 * Set up the terminal given on the command line.
	 */
	if (termOpt.isSet()) {
	    
		try {
	    	// The trace terminal is put on top of the new terminal before it is opened; any
	    	// failure is rethrown unchecked, which main reports and ends with status 2.
	    	traceTerminal.init(openTerminal = termSpec.getTerminal());
	    	traceTerminal.open();
		} catch (Exception e) {
		    throw new RuntimeException("Failed to setup terminal: " + e);
		}
	}
	/*
	 * Execute any definitions from the command line with the
	 * --define <var>[=value] option.
	 */
	numberOfArgs = defList.numberOfArgs();
	for (int k = 0; k < numberOfArgs; k++) {
	    defList.getNthArg(k, defSpec);
	    String def = defSpec.getString();
	    // Splits at the first '=' only: "a=b=c" sets a to "b=c", and an empty value after '=' sets
	    // an empty string.
	    int eq = def.indexOf('=');
	    if (eq >= 0) {
		setVariable(def.substring(0, eq), 
			    def.substring(eq + 1));
	    } else {
		setVariable(def, "1");
	    }
	}

	/*
	 * Load rc (runcontrol) scripts and execute them. Files that
	 * do not exist are ignored.
	 */
	if (!norcOpt.isSet() || rcfOpt.isSet()) {
	    String[] rcFiles;
	    if (norcOpt.isSet()) {
		rcFiles = new String[] { rcfSpec.getString() };
	    } else {
		rcFiles = new String[] { 
		    ConfigSettings.get("JCOPDIR", File.separator + "JCOP") +
		    File.separator + "lib" + 
		    File.separator + "jcshell.rc",
		    ConfigSettings.get("user.home", File.separator) +
		    File.separator +
		    ".jcshell.rc",
		    rcfOpt.isSet() ? rcfSpec.getString() : "jcshell.rc"
		};
	    }

	    for (int k = 0; k < rcFiles.length; k++) {
		if (!new File(rcFiles[k]).exists()) continue;
		// rc scripts share the caller's variables, so their definitions stay visible to the
		// commands and script that follow.
		if (!executeScript(rcFiles[k],
				   new FileReader(rcFiles[k]),
				   new Vector(), true)) {
		    // A failing rc script is only fatal when a script file is to be run; interactively the
		    // shell carries on.
		    if (scriptOpt.isSet()) {
			exit(1, "Failed to execute '" + rcFiles[k] + "'.");
		    }
		}
	    }
	}

	/*
	 * Collect the script file parameters.
	 */
	argv = new Vector();
	numberOfArgs = args.numberOfArgs();
	for (int k = 0; k < numberOfArgs; k++) {
	    args.getNthArg(k, arg);
	    argv.addElement(arg.getString());
	}

	// Written into scope 0, the global table, so these values exist before any script runs.
	setVariable(0, EXEC_DIR, 
		    new File(".").getCanonicalPath());
	setVariable(0, LAST_EXECUTIONTIME_UNIT, "msec");
	return argv;
    }


    /**
     * The main method of the class.
     *
     * @param cmdArgs Optional vector of command line arguments
     */
    public static void main(String[] cmdArgs) 
    {
	int status = 1;
	Vector argv;
	boolean repeat;
	try {

		// initialize parses the options that editOpt and scriptOpt read below, so it must run
		// first.
		argv = JCShell.initialize(cmdArgs);
		
	    // The warning is printed only when editing was requested and useEdit reports that it could
	    // not be enabled.
	    if(!EditLine.useEdit(editOpt.isSet()))
	        if(editOpt.isSet())
	    	    System.err.println("jcshell: (Warning) DLL for command line editing not found.");
	
		/*
		 * If no script is given to execute, we handle interactive
		 * mode of the shell.
		 */
		if (!scriptOpt.isSet()) {
		    // Returns only when the console input ends.
		    interactiveInput();
		} else {

		    setVariable(EXEC_DIR, 
			    new File(".").getCanonicalPath());
		    setVariable(LAST_EXECUTIONTIME_UNIT, "msec");

		    /*
		    * Execute the script file, repeating it for every new card
		    * if --go is set and a terminal is connected
		    */
		    repeat = contOpt.isSet();
		    // With --go and a real terminal the script runs again for every newly inserted card;
		    // without a terminal repeat is cleared after one run.
		    do {
		        String script = fileSpec.getString();
		        FileReader reader = null;
		        try {
		        reader = new FileReader(script);
		        } catch (IOException e) {
		        exit(3, "Cannot read file <" + script + ">: " + e);
		        }
		        // Backslashes become '/' so the script path, ${script.dir} and the path modifiers
		        // see one separator.
		        if (!executeScript(script.replace('\\', '/'),
		                   reader, argv, true)) {
		            exit(1, "Execution of script aborted!");
		        }
		        if (repeat) {
		            if (openTerminal instanceof NullJCTerminal) {
		                repeat = false;
		       		} else {
			    		println("Script done - Remove card...");
			    		Toolkit.getDefaultToolkit().beep(); flush();
			    		while ((openTerminal.getState() & 4) != 0) ;
			    		println("Card removed...");
			    		flush();
			    		while ((openTerminal.getState() & 4) == 0) ;
			    		println("Card inserted: Repeating script...");
			    		flush();
			    	}
		    	}
		    } while (repeat);
		}
	} catch (Exception e) {
	    if (ConfigSettings.get("PRINT.STACKTRACE") != null) {
		e.printStackTrace();
	    }
	    exit(2, "Unexpected exception: " + e);
	}
	exit(status != 0 ? 0 : 4, null);
    }

    /*
     * Suppress constructor. It is never instantiated, only the static
     * methods are used.
     */
    private JCShell() {};

    /**
     * Save the state of the current script and enter a new script
     * or defun scope.
     *
     * @param isDefun true, if a defun is entered (script.dir and
     *        script.name are not set up then).
     * @param name the name of the script.
     * @param argv the arguments for the new scope.
     * @param shareVars true to share the caller's local variables.
     * @return true, if the scope could be entered, false otherwise.
     */
    private static boolean pushScope(boolean isDefun,
				     String name, 
				     Vector argv,
				     boolean shareVars) {
	ScopeFrame frame;

	if (scriptLevel >= scopeStack.length) {
	    error("Too many nested source files (max " +
		  (scriptLevel - 1) + ")");
	    return false;
	}
	// Frames are created lazily and reused on later calls at the same depth.
	if ((frame = scopeStack[scriptLevel]) == null) {
	    frame = scopeStack[scriptLevel] = new ScopeFrame();
	}
	// Saves everything that the callee overwrites; popScope restores it, so every successful
	// pushScope must be paired with exactly one popScope.
	frame.savedScript = scriptName;
	frame.savedDir = getVariable(SCRIPT_DIR);
	frame.savedArgv = getVariable(LOCAL_SCOPE, "argv");
	frame.savedLine = scriptLineNo;
	frame.savedVars = localVariables;
	scriptName = name;
	// With shareVars the callee writes straight into the caller's table, so its assignments
	// outlive the call.
	localVariables = shareVars ? localVariables : new Hashtable();
	scriptLevel++;

	if (!isDefun) {
	    int slash;
	    String dir;

	    // Derives script.dir from the last backslash, or else the last '/': "/x.jcsh" gives "/.",
	    // "C:\x.jcsh" gives "C:", "a/b/c.jcsh" gives "a/b", and a bare name gives ".".
	    if (scriptName != null &&
		((slash = scriptName.lastIndexOf('\\')) >= 0 ||
		 (slash = scriptName.lastIndexOf('/')) >= 0)) {
		if (slash == 0) {
		    dir = scriptName.substring(0, 1) + ".";
		} else if (slash == 2 && scriptName.charAt(1) == ':') {
		    dir = scriptName.substring(0, 2);
		} else {
		    dir = scriptName.substring(0, slash);
		}
	    } else {
		dir = ".";
	    }
	    localVariables.put(SCRIPT_DIR, dir);
	    localVariables.put(SCRIPT_NAME, scriptName);
	}
	// Replaces argv in the current table; for a shared table popScope puts the caller's argv back
	// from the frame.
	localVariables.put("argv", new Words(argv));
	return true;
    }
    private static void popScope() {
	ScopeFrame frame;

	frame = scopeStack[--scriptLevel];
	scriptName = frame.savedScript;
	scriptLineNo = frame.savedLine;
	// With a shared table the callee has overwritten script.dir, script.name and argv in the
	// caller's own table, so they are restored from the frame; otherwise switching back to the
	// saved table is enough.
	if (localVariables == frame.savedVars) {
	    setVariable(SCRIPT_DIR, frame.savedDir);
	    setVariable(SCRIPT_NAME, scriptName);
	    setVariable(2, "argv", frame.savedArgv);
	} else {
	    localVariables = frame.savedVars;
	}
    }

    /**
     * Execute script commands from a file.
     *
     * @param name The name of the script file.
     * @param reader Reader of the script file; it is closed afterwards.
     * @param argv Vector of arguments to pass to script.
     * @param shareVars true to share the caller's local variables.
     * @return true, if the script has been successfuly executed, false otherwise
     */
    public static boolean executeScript(String name,
					FileReader reader,
					Vector argv,
					boolean shareVars) {
	Object[] script;

	// The scope is entered before parsing so that defuns registered by parseScript land in the new
	// script's table and record its name.
	if (!pushScope(false, name, argv, shareVars)) return false;
	try {
	    try {
		script = parseScript(new LineNumberReader(reader));
	    } catch (IOException e) {
		error(e.toString());
		return false;
	    } finally {
		// The reader is closed whether parsing succeeds or fails.
		try { reader.close(); } catch (Exception e) { }
	    }
	    return process(script, 0, script.length);
	} catch (Error e) {
	    // syntaxError has recorded the message; the script fails like any other.
	    if (e.getMessage() != SYNTAX_ERROR) throw e;
	    return false;
	} finally {
	    popScope();
	}
    }
    public static boolean executeDefun(Object[] defun,
				       Vector argv, 
				       boolean shareVars) {
	// The defun array holds the script name, first body line, end line and the parsed script;
	// process runs just that slice, so line numbers still match the file.
	if (!pushScope(true, (String)defun[0], argv, shareVars)) return false;
	try {
	    return process((Object[])defun[3],
			   ((Integer)defun[1]).intValue(),
			   ((Integer)defun[2]).intValue());
	} finally {
	    popScope();
	}
    }
    public static void interactiveInput() {
	for (;;) {
	    Vector argv;
	    String line;

	    try {
		// error() only collects messages into errorLog while a script runs, so messages left by a
		// script command are printed here before the next prompt.
		if (errorLog != null) {
		    print(errorLog);
		}
		flush();
		if (inputHandler != null) {
		    line = inputHandler.readLine(returnValue, errorMsg, errorLog);
		    println(getPrompt() + line);
		    flush();
		} else {
		    if ((line = EditLine.readLine(getPrompt())) == null) break;
		    // A typed line is copied to slot 1 when that stream is present and enabled, so a log
		    // stream records the input next to the output.
		    if (outMux.streams[1] != null && (outMux.enabledMask & 2) != 0) {
		    	outMux.streams[1].write(line.getBytes());
		    	outMux.streams[1].write('\n');
		    }
		    EditLine.addToHistory(line);
		}
		// Both fields are cleared for each line; any value after splitting comes from a $(...)
		// call made while expanding this line.
		errorMsg = errorLog = null;
		try {
		    argv = splitIntoArgv(line, 0, true);
		} catch (Error e) {
		    continue;
		}
		if (errorMsg != null) {
		    continue;
		}
		if (argv.size() == 0) {
		    println("Try: `help [topic]', `? [topic]' or `gui command args'");
		    if (verbose) {
			println("Hint: First, set a terminal using `/terminal' command.\n" +
				"      then identify card using `/card' command.");
		    }
		    continue;
		}
		executeCommand(argv);
	    } catch (Throwable e) {
		if (debug) {
		    e.printStackTrace();
		} else if (ConfigSettings.get("PRINT.STACKTRACE") != null) {
		    e.printStackTrace();
		}
		println("Unexpected exception: " + e);
	    }
        }
    }

    public static String getPrompt() {
	// prompt.disc is used while disconnected and prompt.con while connected.
	String promptVar = getVariable
	    ((openTerminal == fakeJCTerminal) ? 
	     "prompt.disc" : 
	     "prompt.con");
	if (promptVar != null) {
	    // Wrapping the value in double quotes and splitting it expands ${...} and $(...) once per
	    // prompt while keeping its spaces, e.g. prompt.con = "${plugin}> ".
	    return concat(splitIntoArgv
			  (  '"' + promptVar + '"', 
			     0, false) );
	} else {
	    // Default prompt: a channel prefix when the channel is not 0, then the applet plugin
	    // nickname, then "- " if disconnected or "> " if connected; e.g. channel 1 with nickname
	    // "cm" gives "1|cm> ".
	    return ((card != null && card.getChannel() != 0) ?
		    "" + card.getChannel() + "|" : 
		    "") +
		(appletPlugin != null ? appletPlugin.getNickName() : "") +
		((openTerminal == fakeJCTerminal) ? "- " : "> ");
	}
    }

	public static boolean isRemoteConnected(){
		if ((openTerminal != null) && (openTerminal instanceof RemoteJCTerminal) && (traceTerminal.getState() > 1))
			return true;
		return false;
	}

    public static String getVersion(){
	    return new String("current version is "+"2.3.0.2 [1]"
					+"\n"+"build timestamp is "+"24-08-2012 12:55:26");
    }
    
    /**
     * Runs one line like an interactive step but reads nothing and returns whether the command
     * succeeded; output is flushed on every path.
     */
    public static boolean lineInput(String line) {
		Vector argv;
		errorMsg = errorLog = null;
		
		try {
		    try {
			argv = splitIntoArgv(line, 0, true);
		    } catch (Error e) {
			return false;
		    }
		    if (errorMsg != null) {
		    	return false;
		    }
		    if (argv.size() == 0) {
		    	println("Try: `help [topic]', `? [topic]' or `gui command args'");
		    	if (verbose) {
		    		println("Hint: First, set a terminal using `/terminal' command.\n" +
				"      then identify card using `/card' command.");
		    	}
		    	return false;
		    }
		    return executeCommand(argv);
		} catch (Throwable e) {
		    if (debug) {
		    	e.printStackTrace();
		    } else if (ConfigSettings.get("PRINT.STACKTRACE") != null) {
		    		e.printStackTrace();
		    }
		    println("Unexpected exception: " + e);
		    return false;
		} finally {
		    flush();
		}
	}

    /**
     * Resolves and runs one split command: prefixes and assignments are rewritten first, then
     * plugin commands, defuns and script files are tried in that order; every return first records
     * the elapsed time, and failures end up in error() rather than as exceptions.
     */
    static boolean executeCommand(Vector argv) {
	String name = argv.elementAt(0).toString();
	int guiMode = 0;
	boolean shareVars = false;
	long startTime = System.currentTimeMillis();

	// While the input handler reports an abort every command fails, except inside a script whose
	// name ends with test-harness.jcsh.
	if ((inputHandler != null) && inputHandler.isAbortRequested() && (scriptName == null || !scriptName.endsWith("test-harness.jcsh"))) {
		error("ABORT REQUESTED BY INPUT HANDLER");
		setLastExecutionTime(startTime);
		return false;
	}
	// A leading "gui" word is dropped and the plugin is told to run the next command in GUI mode.
	if ("gui".equalsIgnoreCase(name)) {
	    argv.removeElementAt(0);
	    if (argv.size() == 0) {
		error("gui prefix must be followed by some command.");
		setLastExecutionTime(startTime);
		return false;
	    }
	    name = argv.elementAt(0).toString();
	    guiMode = 1;
	}
	// A leading '@' makes a defun or script share the caller's variables.
	if (name.startsWith("@")) {
	    name = name.substring(1);
	    shareVars = true;
	}
	// From here on argv holds only the arguments.
	argv.removeElementAt(0);
	try {
	    /*
	     * A command `var=value' is turned into the command
	     * `/set-var -q var value'.
	     */
	    int eq;
	    // splitIntoArgv already cuts the first word after '=', so "a=5" arrives as name "a=" plus
	    // argument "5" and becomes "/set-var -q a 5"; a bare "a=" gets an empty value argument
	    // unless the name ends in ']' as in "a[2]=", and "=x" is no assignment since eq must be
	    // positive.
	    if ((eq = name.indexOf('=')) > 0) {
		if (eq + 1 < name.length()) {
		    argv.insertElementAt(name.substring(eq + 1), 0);
		}
		if (eq + 1 == name.length() && argv.size() == 0 && 
		    name.charAt(eq - 1) != ']') {
		    argv.insertElementAt("", 0);
		}
		argv.insertElementAt(name.substring(0, eq), 0);
		argv.insertElementAt("-q", 0);
		name = "/set-var";
	    }

	    boolean pluginHit = false;
	    /*
	     * Commands may have the format `plugin:command', where
	     * `plugin' is the name of the plugin implementing that
	     * command. 
	     */
	    JCShellPlugin plugin;
	    int colon;
	    // The "plugin:command" form only applies when the text before the colon names a known
	    // plugin; otherwise the whole word goes on to findCommand.
	    if ((colon = name.indexOf(':')) > 0 &&
		(plugin = (JCShellPlugin)nameToPlugin.get(name.substring(0, colon))) != null) {
			String sub = name.substring(colon + 1);
			String[] commands = plugin.getCommands();
			Vector candidates = new Vector(1);
			for (int k = 0; k < commands.length; k++) {
			    int matchKind;
			    // Abbreviations are collected; an exact match clears the others and stops the
			    // scan, e.g. "set" beats "set-var" when both exist.
			    if ((matchKind = matchStrings(sub, commands[k])) != NOMATCH) {
					cmdPlugin = plugin;
					cmdNo = k;
					cmd = commands[k];
					if (matchKind == EXACTMATCH) {
					    /*
					     * Exact matches always win
					     */
					    candidates.removeAllElements();
					    candidates.addElement(commands[k]);
					    break;
					}
					candidates.addElement(commands[k]);
			    }
			}
			// With no candidate the name falls through to findCommand below.
			if (candidates.size() == 1) pluginHit = true;
			else if (candidates.size() > 1) {
			    String[] names = new String[candidates.size()];
			    candidates.copyInto(names);
			    Sorter.stringSorter.sortDestructive(names);
			    error(name + " is ambigious - possible completions:\n" +
				  	formatStrings(names, 2, 79, " "));
			    setLastExecutionTime(startTime);
			    return false;
			}
    	}
		// Both lookups leave the chosen plugin and command in cmdPlugin, cmd and cmdNo.
		if (pluginHit || findCommand(name)) {
			String[] names = new String[argv.size()];
			argv.copyInto(names);
		    cmdPlugin.execute(guiMode, cmd, cmdNo, names);
		} else {
			/*
			 * Run a function defined with `defun'.
			 */
			Object[] defun = (Object[])getVariable(2, DEFUN_NAME_PREFIX + name);
			if (defun != null) {
			    boolean ok = executeDefun(defun, argv, shareVars);
			    setLastExecutionTime(startTime);
			    return ok;
			}

			FileReader reader = null;
			String script = null;
			// A name starting with "/", "./" or "../" is opened as given, with no .jcsh appended;
			// any other name is searched for along the path.
			if (!name.startsWith("/") && 
			    !name.startsWith("./") && 
			    !name.startsWith("../")) {
			    /* 
			     * Search the script in the path directories, first
			     * as `<plugin>-<name>.jcsh' for the current applet
			     * plugin, then as `<name>.jcsh'.
			     */
			    String path = null;
			    String[] pathHolder = new String[1];

			    // The listener's path comes first and the path variable is appended, both
			    // ';'-separated; e.g. listener "a" and path "b;c" give "a;b;c".
			    if (sendEvent(ShellListener.REQUEST_PATH, pathHolder) && pathHolder[0] != null) {
					path = pathHolder[0];
				}
					/*
					 *  The path from the shell listener comes
					 *  before the `path' variable.
					 */
					String pathPrefix = getVariable("path"); 
					if (pathPrefix != null) {
					    if (path == null) {
							path = pathPrefix;
					    } else {
						path = path + ";" + pathPrefix;
					    }
					}

					// Without any path a non-path name can never be found and ends in "No such
					// command".
					if (path != null) {
					   StringTokenizer tok = new StringTokenizer(path, ";");
					   while (tok.hasMoreTokens()) {
					       String dir = tok.nextToken();
					       if (dir.length() > 0) {
						   // For each directory the plugin-specific file is tried first: nickname
						   // "cm", name "foo" and dir "d" try d/cm-foo.jcsh, then d/foo.jcsh, and
						   // the first that opens stops the search.
						   if (appletPlugin != null) {
						       try {
							   script = dir + 
							       File.separator +
							       appletPlugin.getNickName() +
							       "-" + name + ".jcsh";
							   reader = new FileReader(script);
							   break;
						       } catch (Exception e) { }
						   }
						   try {
						       script = dir + File.separator + name + ".jcsh";
						       reader = new FileReader(script);
						       break;
						   } catch (Exception e) { }
					       }
					   }
					}
			} else {
			    try {
				script = name;
				reader = new FileReader(name);
			    } catch (Exception e) { /* ignore */ }
			}
			if (reader == null) {
			    error("No such command: " + name);
			    setLastExecutionTime(startTime);
			    return false;
			}
			// The collected error log is printed and cleared here, so interactiveInput does not
			// print it a second time.
			if (!executeScript(script, reader, argv, shareVars)) {
				if (errorLog != null) {
					println(errorLog);
					flush();
					errorLog = null;
				}
			    setLastExecutionTime(startTime);
			    return false;
			}
	    }
	    setLastExecutionTime(startTime);
	    return true;
	} catch (Error e) {
	    String message = e.getMessage();
	    if (message == NOT_SUPPORTED) {
		error(cmd + ": gui not supported.");
	    } else if (message == NOT_CONNECTED_MSG) {
		error(e.getMessage());
	    } else if (message != SYNTAX_ERROR) {
		if (debug) {
		    e.printStackTrace();
		} else if (ConfigSettings.get("PRINT.STACKTRACE") != null) {
		    e.printStackTrace();
		}
		error("Command <" + name + "> failed: " + e.toString());
	    }
	} catch (Exception e) {
	    if (debug) {
			e.printStackTrace();
	    } else if (ConfigSettings.get("PRINT.STACKTRACE") != null) {
		e.printStackTrace();
	    }
	    // A code in 0..0xffff is a card status word, printed in hex with its text from
	    // apdu.status, e.g. 0x6a82 gives "Error code: 6a82 (...)"; other codes except -1 are
	    // looked up in jcexception.errno.
	    if (e instanceof JCException) {
		JCException jce = (JCException)e;
		if (jce.errorCode != -1) {
		    error("Error code: "+
			       	Integer.toString(jce.errorCode, 0x10)+ " (" +
			       	((jce.errorCode >= 0 && jce.errorCode <= 0xffff) ?
				JCShellPlugin.info.toString("apdu.status", (short)jce.errorCode) :
				JCInfo.INFO.toString("jcexception.errno", jce.errorCode)) + ")");
		}
		// Code -6 is the code that pushTerminalFilter and popTerminalFilter use as well; it is
		// reported as a communication problem.
		if (jce.errorCode == -6) {
		    error("Communication problems: " + jce.getMessage());
		} else if (jce.apdu != null) {
		    error("Wrong response APDU: " + Hex.toString(jce.apdu));
		} else {
		    error("Command failed: " + jce.getMessage());
		}
	    } else if (e instanceof IllegalArgumentException) {
		error(e.getMessage());
	    } else {
		error("Unknown exception: " + e.toString());
		if (debug) {
		    e.printStackTrace();
		} else if (ConfigSettings.get("PRINT.STACKTRACE") != null) {
		    e.printStackTrace();
		}
	    }
	}
	// Every failing path still records its duration.
	setLastExecutionTime(startTime);
	return false;
    }

	/**
	 * Set the time taken for the last command
	 * @param startTime The long value representing the 
	 *                   system time when this command was started
	 */
    static void setLastExecutionTime(long startTime) {
	// The elapsed milliseconds are stored as hex in the chosen unit; 1500 ms gives "0x5dc" for
	// msec, "0x16e360" for usec and "0x1" for sec, and an unknown unit falls back to milliseconds.
	long elapsed = System.currentTimeMillis() - startTime;

	// Inside a script the value goes to the current local table, at top level to the global one; a
	// missing unit is first set to msec.
	if (scriptLevel != 0) {
	    String unit = (String)getVariable(2, LAST_EXECUTIONTIME_UNIT);
	    if (unit == null) {
	    	setVariable(2, LAST_EXECUTIONTIME_UNIT, "msec");
	    	unit = (String)getVariable(2, LAST_EXECUTIONTIME_UNIT);
	    }
	    
	    if (unit.equalsIgnoreCase("msec") || unit.equalsIgnoreCase("ms")) {
	    	setVariable(2, LAST_EXECUTIONTIME,
				    "0x" + Long.toHexString(elapsed));
	    } else if (unit.equalsIgnoreCase("usec")) {
	    	setVariable(2, LAST_EXECUTIONTIME,
		    	    "0x" + Long.toHexString(elapsed * 1000));
	    } else if (unit.equalsIgnoreCase("sec") || unit.equalsIgnoreCase("s")) {
	    	setVariable(2, LAST_EXECUTIONTIME,
		    	    "0x" + Long.toHexString(elapsed / 1000));
	    } else if (unit.equalsIgnoreCase("min") || unit.equalsIgnoreCase("m")) {
		    setVariable(2, LAST_EXECUTIONTIME,
			    "0x" + Long.toHexString( (elapsed / 1000) / 60));
	    } else {
	    	setVariable(2, LAST_EXECUTIONTIME,
		    	    "0x" + Long.toHexString(elapsed));
	    }
	} else {
	    String unit = (String)getVariable(0, LAST_EXECUTIONTIME_UNIT);
	    if (unit == null) {
	    	setVariable(0, LAST_EXECUTIONTIME_UNIT, "msec");
	    	unit = (String)getVariable(0, LAST_EXECUTIONTIME_UNIT);
	    }	
	    if (unit.equalsIgnoreCase("msec") || unit.equalsIgnoreCase("ms")) {
	    	setVariable(0, LAST_EXECUTIONTIME,
		    		"0x" + Long.toHexString(elapsed));
	    } else if (unit.equalsIgnoreCase("usec")) {
	    	setVariable(0, LAST_EXECUTIONTIME,
	    			"0x" + Long.toHexString(elapsed * 1000));
	    } else if (unit.equalsIgnoreCase("sec") || unit.equalsIgnoreCase("s")) {
	    	setVariable(0, LAST_EXECUTIONTIME,
	    			"0x" + Long.toHexString(elapsed / 1000));
	    } else if (unit.equalsIgnoreCase("min") || unit.equalsIgnoreCase("m")) {
		    setVariable(0, LAST_EXECUTIONTIME,
	    			"0x" + Long.toHexString( (elapsed / 1000) / 60));
	    } else {
	    	setVariable(0, LAST_EXECUTIONTIME,
	    			"0x" + Long.toHexString(elapsed));
	    }
	}
    }

    /**
     * For Plugin writers only!
     *
     * Pushes a command filter terminal on top of the current terminal.
     * All further communication with the card passes through the filter.
     * <b>Note that command filters are cascaded. Every filter is pushed
     * on a stack of filters, so the order in which filters are pushed
     * matters.
     *
     * @param filter The filter terminal to add to the stack of filters
     */
    public static void pushTerminalFilter(JCTerminal filter) {
	// Filters can only wrap a real terminal, so the null terminal is refused.
	if (openTerminal instanceof NullJCTerminal) {
	    throw new JCException(-6,
				  null,
				  "pushTerminalFilter: Not connected to a terminal!");
	}
	// Order matters: the filter must point at the old top before it becomes openTerminal, and the
	// trace terminal is moved on top of it so traffic is still traced.
	filter.filterFor(openTerminal);
	openTerminal = filter;
	traceTerminal.filterFor(filter);
	traceTerminal.filterFor();
    }

    /**
     * For Plugin writers only!
     *
     * Removes the topmost command filter from the stack of filters
     * and restores the terminal below it.
     *
     * @return  the last terminal filter pushed onto the filter stack
     */
    public static JCTerminal popTerminalFilter() {

	JCTerminal popped = openTerminal;
	JCTerminal inner;
	// filterFor() returns the terminal a filter wraps; null means openTerminal is already the base
	// terminal and nothing can be popped.
	if ((inner = openTerminal.filterFor()) == null) {
	    throw new JCException(-6,
				  null,
				  "popTerminalFilter: No filter terminal!");
	}
	// Unlinks the popped filter before the trace terminal is moved down onto the terminal it
	// wrapped.
	openTerminal.filterFor(null);
	openTerminal = inner;
	traceTerminal.filterFor(inner);
	return popped;
    }

    public static JCTerminal getOpenTerminal() { return openTerminal; }

    /**
     * Prints msg, with a line end when newLine is set, only in debug mode.
     */
    public static void printJCShellDebugMessage(boolean newLine, String msg) {
	if (debug) {
	    if (newLine) println(msg); else print(msg);
	}
    }

    public static void blockTermIO(){
    	traceTerminal.blockIO();
    }
    static void closeTerminal() {
	// Card and plugin state is dropped first, so nothing uses the card after the terminal goes
	// away.
	cm = null;
	appletPlugin = null;
	card = null;
	for (int k = 0; k < activePlugin.length; k++) {
	    activePlugin[k] = null;
	}
	try {
	    // When tracing, the trace log is detached during teardown and reattached to the output in
	    // the finally block, even if closing fails.
	    if (trace) {
		traceTerminal.setLog(null);
	    }
	    // Unwinds every pushed filter, so close is called on the base terminal.
	    while (openTerminal.filterFor() != null) {
		popTerminalFilter();
	    }
	    if (openTerminal != null) {
		try {
		    openTerminal.close();
		} catch (Exception e) {
		    if (ConfigSettings.get("PRINT.STACKTRACE") != null) {
			e.printStackTrace();
		    }
		}
		if (openTerminal instanceof NativeJCTerminal) {
		    ((NativeJCTerminal)openTerminal).finalize();
		}
	    }
	    // Leaves the shell disconnected: the trace terminal wraps the null terminal again, which
	    // getPrompt shows as "- ".
	    traceTerminal.init(openTerminal = fakeJCTerminal);
	    traceTerminal.open();
	} finally {
	    if (trace) {
		traceTerminal.setLog(new PrintWriter(outMux, true));
	    }
	}
    }

    /**
     * Records the message, then throws an Error with the interned SYNTAX_ERROR so every catch can
     * tell it is already reported and just unwind.
     */
    static void syntaxError(String msg) {
	error(msg);
	throw new Error(SYNTAX_ERROR);
    }

    /**
     * Returns the first index in [from, to) at which the character leaves the class in type, or to
     * if none does.
     */
    static int skipChars(String line, int from, int to, int type) {
	char c;
	int etype;

	for (; from < to; from++) {
	    etype = 0;
	    if (((c = line.charAt(from)) == ' ')|| 
		    c == '\t' || 
		    c == '\n' || 
		    c == '\r') {
			// Only a-z, A-Z, 0-9 and the four whitespace characters get class bits; a character
			// such as '_', '-' or ':' belongs to no class, so an ALPHANUM scan stops there.
			etype |= WHITE_SPACE;
	    } else if (c >= 'a' && c <= 'z') {
			etype |= ALPHA | ALPHANUM | LOWER_ALPHA;
	    } else if (c >= 'A' && c <= 'Z') {
			etype |= ALPHA | ALPHANUM | UPPER_ALPHA;
	    } else if (c >= '0' && c <= '9') {
			etype |= ALPHANUM | DEC_DIGIT;
	    }
	    // With the low bit clear the scan stops at a character with none of the type bits, with it
	    // set at one with any: skipChars("  ab", 0, 4, WHITE_SPACE) is 2, and NON_WHITE_SPACE from
	    // 2 gives 4.
	    if (((type & 1) != 0 ^ (type & etype) == 0))
		break;
	}
	return from;
    }

    /**
     * Evaluates the text inside ${...}, of the form name[range];mod;mod, and returns the words
     * separated by single spaces, unquoted.
     */
    static String evalVarToString(String var) {
	int l, mark;
	String mods;
	String[] v = new String[1];
	String[] vi = null;
		
	// Takes the index out first: "a[1..2];l" gives index "1..2" and leaves "a;l".
	if ((mark = var.indexOf('[')) >= 0) {
	    if ((l = var.indexOf(']', mark)) < 0) {
		syntaxError("Array indexing: Missing closing ]");
	    }
	    vi = new String[] { var.substring(mark + 1, l) };
	    var = var.substring(0, mark) + var.substring(l + 1);
	}
	mods = "";
	if ((mark = var.indexOf(';')) >= 0) {
	    mods = var.substring(mark + 1);
	    var = var.substring(0, mark);
	}

	// "*section" reads a setting through ConfigSettings, with the name system property as its
	// default.
	if (var.startsWith("*")) {
	    String name = "";
	    String section = var.substring(1);
	    try {
	    	name = System.getProperty("name", "");
	    } catch (Throwable t) { 
	    	// The name property may not be readable; use "" then.
	    }
	    v[0] = ConfigSettings.get(section, name);
	} else if ((l = var.indexOf(":")) >= 0) {
	    JCShellPlugin plugin;

	    if (l == 0)
		plugin = appletPlugin;
	    else
		plugin = (JCShellPlugin)nameToPlugin.get(var.substring(0, l));
	    if (plugin != null) {
		v[0] = plugin.getSpecialVariable(var.substring(l + 1));
	    }
	} else if ((l = getInt(var)) >= 0) {
	    if (l == 0) {
		v[0] = scriptName;
	    } else {
		Words words;

		if ((words = (Words)getVariable(2, "argv")) != null) {
		    v[0] = words.get(l - 1);
		}
	    }
	} else if (var.equals("script.line")) {
	    // Line numbers are stored 0-based, so one is added; outside a script this is "0".
	    v[0] = scriptName != null ? Integer.toString(scriptLineNo + 1) : "0";
	} else if (var.equals("plugin")) {
	    v[0] = appletPlugin == null ? "" : appletPlugin.getNickName();
	} else if (var.equals("channel")) {
	    v[0] = card == null ? "" : Integer.toString(card.getChannel());
	} else if (var.equals("terminal")) {
	    v[0] = openTerminal == fakeJCTerminal ? "" : openTerminal.toString();
	} else if (var.equals("response")) {
	    v[0] = Hex.toString(traceTerminal.getLastResponse());
	} else if (var.equals("uid")) {
	    byte[] uid = null;
	    try {
	    	// Asked through the trace terminal's ioctl; a failure or null result becomes a syntax
	    	// error.
	    	uid = traceTerminal.ioctl(42330, null, 0, 0);
	    } catch (Exception e) {
	    	//do nothing
	    }
	    if (uid != null) {
	    	v[0] = Hex.toString(uid);
	    } else {
	    	syntaxError("UID not available!");
	    }
	} else if (var.equals("time")) {
	    String format = "y-m-d H:M:S";

	    // Only a first modifier "fmt=..." sets the format, and it is taken out of mods so the loop
	    // below does not see it.
	    if (mods != null && mods.startsWith("fmt=")) {
		if ((l = mods.indexOf(';')) >= 0) {
		    format = mods.substring(4, l);
		    mods = mods.substring(l + 1);
		} else {
		    format = mods.substring(4);
		    mods = "";
		}
	    }
	    StringBuffer text = new StringBuffer();
	    Calendar tim = Calendar.getInstance();
	    for (int k = 0; k < format.length(); k++) {
		int v2;
		char c;

		// Every field prints two digits except the year, which prints four: month 1 becomes "01",
		// and ${time;fmt=H:M} gives e.g. "09:05"; other format characters are copied.
		l = 10;
		c = format.charAt(k);
		/*
		 * Every case sets up variable v2 with the value of
		 * the field, the value of l is the place value of
		 * the highest digit printed.
		 */
		switch (c) {
		case 'y':
		    v2 = tim.get(Calendar.YEAR);
		    l = 1000;
		    break;
		case 'm':
		    v2 = tim.get(Calendar.MONTH) + 1;
		    break;
		case 'd':
		    v2 = tim.get(Calendar.DATE);
		    break;
		case 'H':
		    v2 = tim.get(Calendar.HOUR_OF_DAY);
		    break;
		case 'M':
		    v2 = tim.get(Calendar.MINUTE);
		    break;
		case 'S':
		    v2 = tim.get(Calendar.SECOND);
		    break;
		default:
		    /*
		     * If it is none of the variable codes from above,
		     * just keep it.
		     */
		    text.append(c);
		    continue;
		}
		/*
		 * Output the value with a fixed field width,
		 * so January is formatted as "01".
		 */
		while (l > 0) {
		    text.append((char)('0' + (v2 / l) % 10));
		    l /= 10;
		}
	    }
	    v[0] = text.toString();
	} else if (var.equals(LAST_ERROR)) {
	    v[0] = lastErrorMsg;
	} else if (var.equals(LAST_ERROR_LOG)) {
	    v[0] = lastErrorLog;
	} else if (var.startsWith("random")) {
	    byte[] r;
	    int rand = 0;
	    int len = 16;

	    if (mods != null &&
		(mods.startsWith("max=") || mods.startsWith("len="))) {
		int n;

		if ((n = scanInt(mods, 4, null)) >= 0) {
		    if (mods.charAt(0) == 'm') {
			rand = n;
		    } else {
			len = n;
		    }
		}
		if ((l = mods.indexOf(';')) >= 0) {
		    mods = mods.substring(l + 1);
		} else {
		    mods = "";
		}
	    }
	    r = new byte[len];
	    CL.trng(r, 0, len);
	    if (rand != 0) {
		v[0] = Integer.toString((JCUtil.getMSBF(r, 0, 4) &
					 0x7fffffff) % rand);
	    } else {
		v[0] = JCInfo.toHex(r);
	    }
	} else {
	    Object v2;

	    if (var.equals("last.return")) {
		v2 = returnValue;
	    } else {
		v2 = getVariable(LOCAL_SCOPE, var);
	    }
	    // With an index the value is treated as a word list; a plain string is one word, so
	    // ${s[0]} gives the whole string, and scanRange clamps the range to the word count.
	    if (vi != null) {
		Words words;
		int[] range;

		if (v2 != null) {
		    if (v2 instanceof Words) {
			words = (Words)v2;
		    } else {
			words = new Words(v2.toString());
		    }
		    range = scanRange(vi[0], 0, words.size());
		    v = words.subArray(range[0], range[1]);
		} else {
		    range = scanRange(vi[0], 0, Integer.MAX_VALUE);
		    v = new String[0];
		}
		// A single index past the end yields one empty word rather than none: ${argv[5]} with two
		// arguments gives "".
		if (range[2] >= 0 && v.length == 0) {
		    v = new String[1];
		    v[0] = "";
		}
	    } else {
		v[0] = v2 == null ? "" : v2.toString();
	    }
	}
	if (v.length == 1 && v[0] == null) {
	    v[0] = "";
	}

	/*
	 * Handle variable modifiers
	 */
	while (mods.length() > 0) {
	    String mod;
	    if ((mark = mods.indexOf(';')) >= 0) {
		mod = mods.substring(0, mark);
		mods = mods.substring(mark + 1);
	    } else {
		mod = mods;
		mods = "";
	    }
	    if (mod.equals("dirname") ||
		mod.equals("filename") ||
		mod.equals("basename") ||
		mod.equals("extension")) {
		// Splits each word at its last '/' after turning '\' into '/': "/a/b.txt" gives dirname
		// "/a", filename "b.txt", basename "b" and extension ".txt"; a root entry keeps a trailing
		// ".", so "/x" has dirname "/.".
		for (l = 0; l < v.length; l++) {
		    String dir, file;
		    mark = (v[l] = v[l].replace('\\', '/')).lastIndexOf('/');
		    if (mark < 0) {
			dir = ".";
			file = v[l];
		    } else if (mark == 0 ||
			       (mark == 1 && v[l].charAt(0) == '/') ||
			       (mark == 2 && v[l].charAt(1) == ':')) {
			dir = v[l].substring(0, mark + 1) + ".";
			file = v[l].substring(mark + 1);
		    } else {
			dir = v[l].substring(0, mark);
			file = v[l].substring(mark + 1);
		    }
		    if (mod.equals("dirname")) {
		    	v[l] = dir;
		    } else if (mod.equals("filename")) {
		    	v[l] = file;
		    } else {
			mark = file.lastIndexOf('.');
			if (mod.equals("basename")) {
			    v[l] = mark < 0 ? file : file.substring(0, mark);
			} else {
			    v[l] = mark < 0 ? "" : file.substring(mark);
			}
		    }
		}
	    } else if (mod.equals("l")) {
		// "l" counts characters of the value, or words when it was indexed: ${a;l} of "abc" is 3.
		l = vi == null ? v[0].length() : v.length;
		vi = null;
		v = new String[1];
		v[0] = Integer.toString(l);
	    } else if (mod.startsWith("q")) {
		for (l = 0; l < v.length; l++) {
		    v[l] = Words.quote(v[l], mod.startsWith("qq") ? '\'' : '\"');
		}
	    } else if (mod.equals("lc") || mod.equals("uc")) {
		boolean lc = mod.equals("lc");
		for (l = 0; l < v.length; l++) {
		    v[l] = lc ? v[l].toLowerCase() : v[l].toUpperCase();
		}
	    } else if (mod.startsWith("h") && (mark = getInt(mod.substring(1))) >= 0) {
		for (l = 0; l < v.length; l++) {
		    int n;

		    if ((n = getInt(v[l])) >= 0) {
			v[l] = JCInfo.toHex(n, mark);
		    }
		}
	    } else if (mod.startsWith("s")) {
		// "sFROM" or "sFROM,COUNT" takes a substring clipped to the word: "abcdef" with s2,3 gives
		// "cde", with s4 gives "ef", and a start past the end gives "".
		for (l = 0; l < v.length; l++) {
		    int from, n;

		    if ((mark = mod.indexOf(',')) >= 0) {
			n = getInt(mod.substring(mark + 1));
			from = getInt(mod.substring(1, mark));
		    } else {
			from = getInt(mod.substring(1));
			n = v[l].length() - from;
		    }
		    int len = v[l].length();
		    if (from >= len) {
			v[l] = "";
		    } else {
			if (from + n > len) {
			    n = len - from;
			}
			v[l] = v[l].substring(from, from + n);
		    }
		}
	    } else {
		syntaxError("Unrecognized variable modifier: " + mod);
	    }
	}

	return Words.quoteAll(v, (char)0);
    }

    /**
     * Parses a whole signed decimal or 0x-hex string, e.g. "-0x10" is -16, and throws
     * NumberFormatException otherwise; the expression code catches that to fall back to comparing
     * strings.
     */
    static int getInt2(String a) {
	int[] b = new int[1];
	int r;
	r = a.startsWith("-") ? -1 : 1;
	if (scanInt(a, r < 0 ? 1 : 0, b) != a.length())
	    throw new NumberFormatException(a);
	return r * b[0];
    }

    /**
     * Unsigned parse of the whole string: -1 when any character is not part of the number, and 0
     * for an empty string.
     */
    static int getInt(String a) {
	return scanInt(a, 0, null);
    }

    /**
     * Reads digits from 'from'; a 'x' or 'X' right after a leading 0 switches to hex, so "0x1F" is
     * 31 while "12ab" stops at 'a'; no overflow check is made, so too many digits wrap around the
     * int range.
     */
    static int scanInt(String a, int from, int[] a2) {
	int radix = 10;
	char c;
	int x = 0;
	int l = a.length();
	int r = from;

	for (; r < l; r++) {
	    c = a.charAt(r);
	    if (r == from + 1 && x == 0 && (c == 'X' || c == 'x')) {
		radix = 16;
		continue;
	    }
	    if (c >= '0' && c <= '9') {
			x = x * radix + (c - '0');
	    } else if (radix == 16) {
	    	if (c >= 'a' && c <= 'f') {
	    		x = x * radix + 10 + (c - 'a');
	    	} else if (c >= 'A' && c <= 'F') {
	    		x = x * radix + 10 + (c - 'A');
	    	} else {
	    		break;
	    	}
		} else {
		    break;
		}
	}
	// Without a2 the result is the value, or -1 when parsing stopped early; with a2 the value goes
	// into a2[0] and the return is the index where parsing stopped.
	if (a2 == null) {
	    if (r != a.length()) return -1;
	    return x;
	}
	a2[0] = x;
	return r;
    }

    /**
     * Parses an index range into [from, to, single], clamped to [min, max]; single is the index
     * for a one-number range and -1 otherwise.
     */
    static int[] scanRange(String r, int min, int max) {
	int from, to, dots, plus = -1;
	int[] v = new int[3];

	v[2] = -1;
	// "*" takes the whole range and "#" the empty range at max; e.g. with max 5, "2" gives [2,3],
	// "..3" [0,4], "3.." [3,5], "1..2" [1,3] and "1+3" [1,4].
	if (r.equals("*")) {
	    v[0] = min;
	    v[1] = max;
	    return v;
	} else if (r.equals("#")) {
	    v[0] = v[1] = max;
	    return v;
	}
	bad:
	{
	    // A '+' in the first position does not count as a range marker, so "+3" is parsed as a
	    // single index and fails.
	    if ((dots = r.indexOf("..")) < 0 && (plus = r.indexOf("+")) <= 0) {
		/*
		 * Single index
		 */
		if (scanInt(r, 0, v) != r.length()) {
		    break bad;
		}
		from = v[0];
		to = from + 1;
		v[2] = from;
	    } else if (dots == 0) {
		/*
		 * `..to'
		 */
		if (r.length() != scanInt(r, 2, v)) {
		    break bad;
		}
		from = min;
		to = v[0] + 1;
	    } else if (dots == r.length() - 2) {
		/*
		 * `from..'
		 */
		if (dots != scanInt(r, 0, v)) {
		    break bad;
		}
		from = v[0];
		to = max;
	    } else {
		/*
		 * `from..to' or `from+count'
		 */
		int n = scanInt(r, 0, v);
		from = v[0];
		int end = scanInt(r, dots >= 0 ? dots + 2 : plus + 1, v);
		if (n != (dots >= 0 ? dots : plus) || end != r.length()) {
		    break bad;
		}
		to = dots >= 0 ? v[0] + 1 : from + v[0];
	    }
	    if (from < min) {
		from = min;
	    } else if (from > max) {
		from = max;
	    }
	    if (to > max) {
		to = max;
	    } else if (to < min) {
		to = min;
	    }
	    // A reversed range such as "4..1" collapses to an empty one at from.
	    if (from > to) {
		to = from;
	    }
	    v[0] = from;
	    v[1] = to;
	    return v;
	}
	syntaxError("Syntax error - bad range: " + r);
	return null;
    }

    /**
     * Evaluates ${...} starting at the '{' at index from: stack2[l] collects the name of the l-th
     * nested level, and each '}' evaluates the innermost name into the level below, so "${a${i}}"
     * with i=2 reads a2; the result goes into buffer and the index after the closing '}' is
     * returned.
     */
    static int evalVarCall(String line, int from, int end, StringBuffer buffer) {
	StringBuffer[] stack2 = new StringBuffer[32];
	char c;
	int l = 1;

	for (stack2[0] = buffer, stack2[1] = new StringBuffer(64);
	     ++from < end;) {
	    if ((c = line.charAt(from)) == '$' &&  
		from + 1 < end &&
		(line.charAt(from + 1) == '{' || 
		 line.charAt(from + 1) == '(')) {
		// A $(...) inside a name is run on the spot; quote (char)1 switches off quote skipping,
		// and an unclosed call leaves a literal '$'.
		if (line.charAt(from + 1) == '(') {
		    int r = evalCallCall(line, from + 1, end, stack2[l], (char)1);
		    if (r == from + 1) {
			stack2[l].append('$');
		    } else {
			from = r - 1;
		    }
		    continue;
		}
		/*
		 * Push variable braces stack
		 */
		if (++l >= stack2.length) {
		    syntaxError("Too many nested variables");
		}
		if (stack2[l] == null) {
		    stack2[l] = new StringBuffer(64);
		}
		from++;
	    } else if (c == '}') {
		/*
		 * Pop stack
		 */
		stack2[l - 1].append(evalVarToString(stack2[l].toString()));
		stack2[l].setLength(0);
		if (--l == 0) break;
	    } else {
		/*
		 * Output current character
		 */
		stack2[l].append(c);
	    }
	}
	if (l != 0) {
	    syntaxError("Unterminated variable calls");
	}
	return from + 1;
    }

    /**
     * Finds the ')' that closes the '(' at from, tracking nested ( and { pairs, and runs the text
     * in between as a command; it returns start unchanged when no closing brace exists or when the
     * enclosing quote character ends the scan first.
     */
    static int evalCallCall(String line, int from, int end, StringBuffer buffer, char quote) {
	char[] stack = new char[64];
	int stackTop = 0;
	int start = from;
	char c;

	stack[stackTop++] = '(';
	top:
	while (++from < end) {
	    if ((c = line.charAt(from)) == quote) {
		break;
	    } else if (quote == (char)0 && from + 1 < end &&
		(c == '\'' || c == '\"')) {
		// With no enclosing quote, quoted sections are skipped whole, so braces inside them do not
		// count.
		char q = c;
		for (;;) {
		    if ((c = line.charAt(++from)) == q) continue top;
		    if (c == '\\') from++;
		    if (from + 1 >= end) {
			syntaxError("Unterminated " + q + " quote");
		    }
		}
	    }
	    switch (c) {
	    case '(':
	    case '{':
		stack[stackTop++] = c;
		break;
	    case ')':
	    case '}':
		if (stack[--stackTop] != 
		    (c == ')' ? '(' : '{')) {
		    syntaxError("Unmachted " + c +
				" brace");
		}
		if (stackTop == 0) {
		    /*
		     * Execute the call
		     */
		    returnValue = null;
		    // "$(<cmd)" captures what the command prints instead of its return value; out is
		    // restored even if the command throws.
		    if (line.charAt(start + 1) == '<') {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			PrintStream savedOut = out;
			out = new PrintStream(bytes);
			try {
			    executeCommand(splitIntoArgv(line.substring(start + 2, from), 0, true));
			} finally {
			    out.close();
			    out = savedOut;
			}
			buffer.append(returnValue = bytes.toString());
		    } else {
			// A Words result is quoted when unquoted, because the caller splices the text back
			// into the line and rescans it, so each returned word stays one argument.
			executeCommand(splitIntoArgv(line.substring(start + 1, from), 0, true));
			buffer.append(returnValue == null ? "" :
				      (returnValue instanceof Words &&
				       quote == 0) ?
				      ((Words)returnValue).quote('"') :
				      returnValue.toString());
		    }
		    // A failing command aborts the whole expansion as a syntax error that is already
		    // reported.
		    if (errorMsg != null) {
			throw new Error(SYNTAX_ERROR);
		    }
		    return from + 1;
		}
		break;
	    }
	}
	return start;
    }

    /**
     * Splits a line from start into words, honouring quotes, and expands ${...} and $(...) as it
     * goes; a word that is exactly "#" ends the line.
     */
    public static Vector splitIntoArgv(String data, int start, boolean splitEq) {
	Vector argv = new Vector();
	Vector argc = new Vector();
	int dataLen = data.length();
	int stmtStart = start;

	StringBuffer sb = new StringBuffer();
	char linequote = 0;
	boolean comment = false;

	while (stmtStart < dataLen) {
	    char c;
	    boolean arg = false;
	    int kind = 0;

	    while (stmtStart < dataLen) {
		c = data.charAt(stmtStart++);
		// With splitEq the first word ends right after an unquoted '=', so "a=5" gives "a=" and
		// "5", as executeCommand expects.
		if (splitEq && arg && 
		    linequote == 0 && c == '=' && argv.size() == 0) {
		    sb.append('=');
		    break;
		}
		if (linequote == 0 && 
		    (c == ' ' || c == '\n' || c == '\r' || c == '\t')) {
		    break;
		}
		if (linequote != 0 && c == linequote) {
		    linequote = 0;
		    continue;
		}
		// Quote characters are dropped but mark the word as present, so "" yields an empty
		// argument.
		if (linequote == 0 && (c == '"' || c == '\'')) {
		    linequote = c;
		    arg = true;
		    kind |= ARG_QUOTES;
		    continue;
		}
		// '$' expands everywhere except in single quotes; a trailing '$' or one followed by
		// another character is kept literally.
		if (c == '$' && linequote != '\'' && stmtStart < dataLen) {
		    kind |= ARG_VARS;
		    if (data.charAt(stmtStart) == '{') {
			// Outside quotes the expanded text is put in front of the rest of the line and
			// rescanned from 0, so it is split into words: with a="x y", `echo ${a}` gives two
			// words and `echo "${a}"` one; text already in sb joins the first word.
			if (linequote == 0) {
			    StringBuffer sb2 = new StringBuffer();
			    sb2.append(
				data.substring(
				    evalVarCall(data,
						stmtStart, dataLen,
						sb2)));
			    data = sb2.toString();
			    stmtStart = 0;
			    dataLen = data.length();
			} else {
			    stmtStart = evalVarCall(data, stmtStart, dataLen, sb);
			}
			continue;
		    } else if (data.charAt(stmtStart) == '(') {
			if (linequote == 0) {
			    StringBuffer sb2 = new StringBuffer();
			    int r;
			    r = evalCallCall(data, stmtStart,
					     dataLen, sb2,
					     linequote);
			    // No closing ')' found: the '$' stays literal and scanning continues after it.
			    if (r == stmtStart) {
				sb.append('$');
				continue;
			    }
			    sb2.append(data.substring(r));
			    data = sb2.toString();
			    stmtStart = 0;
			    dataLen = data.length();
			} else {
			    stmtStart = evalCallCall(data, stmtStart,
						     dataLen, sb,
						     linequote);
			}
			continue;
		    }
		    sb.append(c);
		    continue;
		}
		arg = true;
		// Backslash is only allowed in quotes; it escapes the quote character, a backslash, or '$'
		// inside double quotes, and any other following character keeps the backslash, so 'a\nb'
		// holds both characters.
		if (c == '\\') {
		    if (linequote == 0) 
			syntaxError("Backslash only in quotes allowed");
		    if (stmtStart >= dataLen) 
			syntaxError("Orphan backslash");
		    if ((c = data.charAt(stmtStart)) == linequote || 
			c == '\\' ||
			(linequote != 0x27 && c == '$')) {
			stmtStart++;
		    } else {
			c = '\\';
		    }
		}
		sb.append(c);
		// Tracks whether the last character added was an unquoted '#'.
		comment = (linequote == 0 && c == '#');
	    }
	    if (linequote != 0) {
		syntaxError("Unterminated -" + linequote + "- quote >>>"+data+"<<<>>"+data.substring(stmtStart));
	    }
	    if (arg) {
		// Only a word that is exactly "#" starts a comment: "#x" and "a#" are ordinary words.
		if (!comment || sb.length() != 1) {
		    argv.addElement(sb.toString());
		    argc.addElement(new Integer(kind));
		    sb.setLength(0);
		} else {
		    break;
		}
	    }
	}
	return argv;
    }

    /**
     * Joins the elements with single spaces; an empty vector gives "".
     */
    static String concat(Vector v) {
	StringBuffer sb;
	int k;
	if ((k = v.size()) == 0) return "";
	sb = new StringBuffer();
	for (k = 0; k < v.size(); k++) {
	    if (k > 0) sb.append(' ');
	    sb.append(v.elementAt(k).toString());
	}
	return sb.toString();
    }

    /**
     * Builds an array indexed by 0-based line number holding EMPTY_LINE, a plain command String,
     * or a Stmt for keywords and labels; the block stack keeps pairs of (enclosing block, last
     * member of its if/elseif/else or try/catch chain) and each end links its chain together.
     */
    static Object[] parseScript(LineNumberReader reader) throws IOException {
	Stmt st;
	Stmt[] stack = new Stmt[64];
	int stackTop = 0;
	String line, lastStmt = null;
	String label;
	int k, labelEnd, linePtr, lineEnd;
	Vector data = new Vector();
	Stmt lastBlock = null;
	Stmt lastStmt2 = null;

	/*
	 * Read script line by line and make list of strings
	 * and statement info elements
	 */
	scriptLineNo = -1;
	st = new Stmt();
	while ((line = reader.readLine()) != null) {
	    scriptLineNo++;
	    // For a line ending in '\' the next line is appended and EMPTY_LINE is stored for the line
	    // just consumed, so the joined command sits at the index of its last physical line and
	    // every index equals a line number.
	    while (line.endsWith("\\")) {
		String line2 = reader.readLine();
		if (line2 == null) {
		    line2 = "";
		} else {
		    /*
		     * Preserve line number for `multiline' commands
		     */
		    data.addElement(EMPTY_LINE); 
		    scriptLineNo++;
		}
		line = line.substring(0, line.length() - 1) + line2;
	    }
	    lineEnd = line.length();
	    linePtr = skipChars(line, 0, lineEnd, WHITE_SPACE);
	    // Blank and comment lines become the shared EMPTY_LINE, which process skips by identity.
	    if (linePtr == lineEnd || line.charAt(linePtr) == '#') {
		/*
		 * Line is empty or comment
		 */
		data.addElement(EMPTY_LINE);
		continue;
	    }

	    /*
	     * Check for a label prefix, e.g. `LABEL: command'
	     */
	    k = skipChars(line, linePtr, lineEnd, ALPHANUM);
	    // A label is an alphanumeric word followed by ": ", e.g. "loop1: while x": label "loop1",
	    // linePtr moves to "while" and labelEnd to the end of that word.
	    if (k > linePtr && k + 2 <= lineEnd && 
		line.charAt(k) == ':' && line.charAt(k + 1) == ' ') {
		label = line.substring(linePtr, k);
		linePtr = skipChars(line, k + 1, lineEnd, WHITE_SPACE);
		labelEnd = skipChars(line, linePtr, lineEnd, NON_WHITE_SPACE);
	    } else {
		label = null;
		labelEnd = k;
	    }
	    st.type = label == null ? NONE_STMT : LABEL_STMT;
	    st.text = line;
	    st.lineNo = scriptLineNo;
	    // The statement's arguments start after its keyword, or after the label's first word.
	    st.start = labelEnd;
	    st.label = label;

	    /*
	     * Detect statement type
	     */
	    for (k = 0; k < stmtKeywords.length; k++) {
		// kl is the length of the first word; a keyword only matches that whole word,
		// case-insensitively.
		int kl = labelEnd - linePtr;
		// A word that goes on with '-' is a command name (end-RMAC), not a keyword.
		if (kl != stmtKeywords[k].length() || line.startsWith("-", labelEnd)) continue;
		if (stmtKeywords[k].regionMatches(true,
						  0,
						  line,
						  linePtr,
						  kl)) {
		    lastStmt = stmtKeywords[k];
		    st.type = stmtIds[k];
		    break;
		}
	    }
	    if (st.type == LABEL_STMT) {
		// A labelled plain command keeps its command word, since process runs it from st.start.
		st.start = linePtr;
	    } else if (st.type == END_STMT) {
		if (stackTop == 0) {
		    syntaxError("Orphan `end'");
		}
		st.linkLine = lastBlock.lineNo;
		if (lastStmt2.type != ELSE_STMT) {
		    lastBlock.elseLine = scriptLineNo;
		}
		lastStmt2.linkLine = scriptLineNo;
		st.linkLine = lastBlock.lineNo;
		// A defun is registered at parse time, before the script runs: the array holds the script
		// name, first body line, end line and the lines parsed so far, and "defun name GLOBAL"
		// stores it globally, otherwise in the script's local table.
		if (lastBlock.type == DEFUN_STMT) {
		    String defunName;

		    /*
		     * Prepare for faster execution of defun
		     */
		    Object[] defun = new Object[4];
		    Object[] object = new Object[data.size()];
		    data.copyInto(object);
		    defun[0] = scriptName;
		    defun[1] = new Integer(lastBlock.lineNo + 1);
		    defun[2] = new Integer(scriptLineNo);
		    defun[3] = object;
		    k = skipChars(lastBlock.text,
				  lastBlock.start,
				  lastBlock.text.length(),
				  WHITE_SPACE);
		    linePtr = skipChars(lastBlock.text, k,
					lastBlock.text.length(),
					NON_WHITE_SPACE);
		    defunName = lastBlock.text.substring(k, linePtr);
		    k = skipChars(lastBlock.text, linePtr,
				  lastBlock.text.length(),
				  WHITE_SPACE);
		    setVariable(lastBlock.text.substring(k).startsWith("GLOBAL") ?
				GLOBAL_SCOPE : LOCAL_SCOPE,
				DEFUN_NAME_PREFIX + defunName,
				defun);
		}
		/*
		 *  Pop stack. There must be something on the stack, otherwise
		 *  somethings wrong - this is the same test we did above.
		 */
		lastStmt2 = stack[--stackTop];
		lastBlock = stack[--stackTop];
	    } else if (st.type == ELSEIF_STMT || st.type == ELSE_STMT) {
		/*
		 * `elseif' and `else' must belong to an `if' block.
		 */
		if (lastBlock == null || lastBlock.type != IF_STMT) {
		    syntaxError(lastStmt + " without if");
		}
		if (st.type == ELSE_STMT) {
		    lastBlock.elseLine = scriptLineNo;
		}
	    } else if (st.type == BREAK_STMT || st.type == CONTINUE_STMT) {
		/*
		 *  Must be inside a `while' or `for' block
		 */
		if (lastBlock == null || 
		    (lastBlock.type != WHILE_STMT && lastBlock.type != FOR_STMT)) {
		    loop:
		    {
			for (k = stackTop - 1; k >= 0; k--) {
			    if (stack[k] != null &&
				(stack[k].type & (WHILE_STMT | FOR_STMT)) != 0) {
				break loop;
			    }
			}
			syntaxError(lastStmt + " without while/for/switch");
		    }
		}
	    } else if (st.type == CATCH_STMT) {
		if (lastBlock == null || lastBlock.type != TRY_STMT) {
		    syntaxError("catch without try");
		}
		lastStmt2.linkLine = scriptLineNo;
		lastStmt2 = st;
	    }
	    // Plain lines are stored as their text; every statement, including a labelled command, is
	    // stored as its Stmt.
	    data.addElement(st.type == NONE_STMT ? line : st);
	    if ((st.type & (IF_STMT | WHILE_STMT | FOR_STMT | TRY_STMT | DEFUN_STMT)) != 0) {
		/*
		 * Handle block statements like `if', `while' etc.
		 */
		if (stackTop == stack.length) {
		    syntaxError("Too many nested statements (max " +
				stack.length + ")");
		}
		if (st.type == DEFUN_STMT && stackTop > 0) {
		    syntaxError("defun only top level allowed");
		}
		// The new block becomes both the innermost block and the head of its own chain.
		stack[stackTop++] = lastBlock;
		stack[stackTop++] = lastStmt2;
		lastStmt2 = lastBlock = st;
	    } else if ((st.type & (ELSE_STMT | ELSEIF_STMT | CATCH_STMT)) != 0) {
		/*
		 * Link `else', `elseif' and `catch' into the chain of
		 * the enclosing block.
		 */
		lastStmt2.linkLine = scriptLineNo;
		lastStmt2 = st;
	    }
	    /*
	     * If the current statement marker has actually been used,
	     * create a new one.
	     */
	    if (st.type != NONE_STMT) {
		st = new Stmt();
	    }
	}
	Object[] object = new Object[data.size()];
	data.copyInto(object);
	return object;
    }

    /**
     * Runs lines [scriptStart, scriptEnd) of a parsed script; stack holds the open blocks and
     * argvs, in the same slots, the remaining values of a for loop; it returns false after an
     * error no catch handled and true otherwise, including after return.
     */
    static boolean process(Object[] o, int scriptStart, int scriptEnd) {
	String expr, text;
	int stackTop;
	int textStart;
	int type;
	Stmt st;
	Stmt stack[];
	Object[] argvs;
	Vector n;
	boolean errIgnore, errExpect;
	boolean isStmt;

	stack = new Stmt[32];
	stackTop = -1;
	argvs = new Object[32];
	errIgnore = false;
	errExpect = false;

	/*
	 * Main execution loop
	 */
	exec:
	for (scriptLineNo = scriptStart;
	     scriptLineNo < scriptEnd;) {
	    if (o[scriptLineNo] == EMPTY_LINE) {
		scriptLineNo++;
		continue;
	    }
	    isStmt = o[scriptLineNo] instanceof Stmt;
	    if (echo) {
			println(isStmt ? ((Stmt)o[scriptLineNo]).text : (String)o[scriptLineNo]);
			flush();
	    }

	    step:
	    try {
		// The "-" and "!" prefix flags apply only to the current line.
		errIgnore = errExpect = false;
		if (isStmt) {
		    st = (Stmt)o[scriptLineNo++];
		    type = st.type;
		    // Openers are pushed when reached from above; the jump back from a loop's end does not
		    // pass here, so a loop is pushed only once.
		    if ((type & (IF_STMT | WHILE_STMT | FOR_STMT | TRY_STMT)) != 0) {
				stackTop++;
				stack[stackTop] = st;
				if (type == FOR_STMT) {
				    // "for i a b" splits into [i, a, b]; each pass sets i to the next value and
				    // removes it.
				    argvs[stackTop] = splitIntoArgv(st.text, st.start, false);
				} else {
				    argvs[stackTop] = null;
				}
		    }
		    if (type == TRY_STMT) {
				continue;
			} else if (type == DEFUN_STMT) {
			    /*
			     * Jump directly behind the end of the defun. The
			     * defun has already been registered while parsing.
			     */
			    scriptLineNo = ((Stmt)o[st.linkLine]).lineNo + 1;
			    continue;
			} else if (type == END_STMT) {
			    // At the end of a loop control goes back to just after the opener with the loop's
			    // type, so the while or for handling below decides whether to run again; other
			    // blocks are just popped.
			    if (stackTop < 0) syntaxError("Orphan end");
			    if ((((Stmt)o[st.linkLine]).type & (WHILE_STMT | FOR_STMT)) != 0) {
					st = (Stmt)o[st.linkLine];
					scriptLineNo = st.lineNo + 1;
					type = st.type;
			    } else {
					stackTop--;
					continue;
				}
			}
			if (st.type == IF_STMT) {
			    /*
			     * Handle `if' (and `elseif'): Evaluate the
			     * expression for every `if'
			     */
			    scriptLineNo--;
			    for (;;) {
				Object r = evalExpr(EXPR_BOOL, st.text, st.start);
				if (r == Boolean.TRUE) {
				    scriptLineNo++;
				    continue exec;
				}
				scriptLineNo = st.linkLine;
				if ((st = (Stmt)o[scriptLineNo]).type != ELSEIF_STMT) break;
			    }
			    // Landing on else steps into its body; landing on end stays there so the end pops
			    // the if.
			    if (st.type != END_STMT) scriptLineNo++;
			    continue;
			} else if (type == ELSEIF_STMT || type == ELSE_STMT) {
			    /*
			     * Link: If coming from an `if' or `elseif' just jump
			     * over possible following `elseif' or `else' statements
			     */
			    while ((st = (Stmt)o[scriptLineNo = st.linkLine]).type != END_STMT) ;
			    scriptLineNo++;
			    stackTop--;
			    continue;
			} else if (type == BREAK_STMT || type == CONTINUE_STMT) {
			    String label;
			    n = splitIntoArgv(st.text, st.start, false);
	    		label = n.size() == 0 ? null : (String)n.elementAt(0);
			    for (int k = stackTop; k >= 0; k--) {
					Stmt stmt;
					if ((stmt = stack[k]).type == WHILE_STMT ||
						stmt.type == FOR_STMT) {
						if (label == null || label.equals(stmt.label)) {
						    // break drops the loop and every block inside it and jumps past its
						    // end.
						    if (type == BREAK_STMT) {
			    			    /*
								 * A `break' jumps directly behind the
			     				 * associated end statement.
			    				 */
								argvs[k] = null;
								stackTop = k - 1;
								scriptLineNo = (stmt.linkLine + 1);
								continue exec;
		    			    }
			    		    // continue keeps the loop on the stack and goes back after its opener;
			    		    // type becomes the loop's so the test below runs at once.
			    		    st = stmt;
			    		    stackTop = k;
			    		    scriptLineNo = (stmt.lineNo + 1);
			    		    type = st.type;
			    		    break;
						}
					}
				}
				if (type == BREAK_STMT || type == CONTINUE_STMT) {
			    	syntaxError("Orphan " + (type == BREAK_STMT ? "break" : "continue"));
				}
			}
		    if (st.type == WHILE_STMT) {
				// A false condition pops the loop and jumps past its end; a true one runs the
				// body.
				if (evalExpr(EXPR_BOOL, st.text, st.start) == Boolean.FALSE) {
			    	stackTop--;
		    	    scriptLineNo = st.linkLine + 1;
				}
				continue;
		    } else if (type == CATCH_STMT) {
				/*
				 * Explicit `catch' reached
				 */
				if ((stack[stackTop].type & (~(TRY_STMT | CATCH_STMT))) != 0) {
				    syntaxError("Misplaced catch statement");
				}
				while ((st = (Stmt)o[scriptLineNo = st.linkLine]).type != END_STMT) ;
				scriptLineNo++;
				stackTop--;
				continue;
			} else if (type == FOR_STMT) {
			    n = (Vector)argvs[stackTop];
			    if (n.size() < 2) {
				    stackTop--;
				    scriptLineNo = (st.linkLine + 1);
				    continue;
			    }
			    setVariable((String)n.elementAt(0), (String)n.elementAt(1));
			    n.removeElementAt(1);
			    continue;
			}else if (type == GOTO_STMT) {
			    // The label is searched over the whole parsed script and control jumps to that
			    // line; the block stack is left as it is.
			    n = splitIntoArgv(st.text, st.start, false);
	    		if (n.size() == 0) {
					syntaxError("Goto needs a label");
				}
				String label = (String)n.elementAt(0);
				labels:
				{
				    for (int k = 0; k < o.length; k++) {
					if (o[k] instanceof Stmt) {
					    Stmt stmt;
					    if ((stmt = (Stmt)o[k]).label != null &&
			    		        stmt.label.equals(label)) {
						scriptLineNo = stmt.lineNo;
						continue exec;
					    }
					}
				    }
				    syntaxError("No such label: " + label);
				}
			 }else if ((type == THROW_STMT) || (type == RETURN_STMT)) {
				n = splitIntoArgv(st.text, st.start, false);
				// throw records the joined words as the error, so a matching catch can handle it.
				if (type == THROW_STMT) {
				    error(new Words(n).toString());
				    break step;
				}
				/*
				 * A `return' only ends the current script
				 * or defun.
				 */
				setReturnValue(n);
				return true;
			}else if (type != LABEL_STMT) {
				syntaxError("Internal error");
			}
			// The labelled command runs like a plain line, whose number is advanced after it.
			scriptLineNo--;
			text = st.text;
			textStart = st.start;
		} else {
			text = (String)o[scriptLineNo];
			textStart = 0;
		}
		// Lines are split on each execution, so variables and $(...) calls see current values.
		n = splitIntoArgv(text, textStart, true);
		/*
		 * Empty or comment
		 */
		if (n.size() == 0) { scriptLineNo++; continue; }
		expr = n.elementAt(0).toString();
		// The prefix counts only when the whole word is not a command itself: "-foo" runs foo and
		// ignores its failure, "!foo" requires foo to fail.
		if (expr.startsWith("-") || expr.startsWith("!")) {
		/*
		 *  A `-' prefix ignores an error of the command,
		 *  a `!' prefix expects the command to fail.
		 */
			if (!findCommand(expr)) {
			    errIgnore = expr.startsWith("-");
			    errExpect = expr.startsWith("!");
			    n.setElementAt(expr.substring(1), 0);
			}
		}
		/*
		 *  execute Command
		*/
		executeCommand(n);
		scriptLineNo++;
	    } catch (Throwable temp) {
			if (errorMsg == null) {
			      error(temp.toString());
			}
	    }
		
	    /*
	     * Check occurance of errors
	     */
	    if (errorMsg != null) {
		if (errIgnore || errExpect) {
		    errorMsg = errorLog = null;
		}
	    } else if (errExpect) {
		error("Expected error didn't occur!");
	    }
	    if (errorMsg != null) {
		int l2 = scriptLineNo;
		/*
		 * Search the enclosing `try' blocks from the inside out for
		 * a `catch' whose expression matches.
		 */
		for (; stackTop >= 0; stackTop--) {
		    if ((st = stack[stackTop]).type == TRY_STMT &&
			argvs[stackTop] == null) {
			Stmt st2 = st;
			while ((st2 = (Stmt)o[st2.linkLine]).type != END_STMT) {
			    // Each catch condition is evaluated with scriptLineNo on the catch line, so errors
			    // in it point there; an empty condition evaluates to false.
			    scriptLineNo = st2.lineNo;
			    if (evalExpr(EXPR_BOOL, st2.text, st2.start) == Boolean.TRUE) {
				/*
				 * Just jump like a `continue' to that catch block
				 */
				scriptLineNo = st2.lineNo + 1;
				// The try slot is replaced by the chosen catch, so the end of the block pops it as
				// usual.
				stack[stackTop] = st2;
				errorMsg = errorLog = null;
				continue exec;
			    }
			}
		    }
		}

		/*
		 * Oops, there's no matching `catch' - abort execution and
		 * restore last scriptLineNo
		 */
		scriptLineNo = l2 - 1;
		return false;
	    }
	}
	return true;
    }

    /**
     * Exact string match against opStr; 0 means the word is not an operator.
     */
    static int parseOperator(String op) {
	int i;
	for (i = 0; i < opStr.length; i++) {
	    if (opStr[i].equals(op)) {
		return opVal[i];
	    }
	}
	return 0;
    }

    /**
     * Operators and operands are separate words, so expressions need spaces, as in "1 + 2"; "! x"
     * gives "1" for numeric 0 or an empty non-number and "0" otherwise, and "(" parses up to the
     * matching ")".
     */
    static String unaryExpr(Vector argv, int[] exprPtr) {
	String a;
	int op;

	if (exprPtr[0] >= argv.size()) {
	    syntaxError("Missing operand");
	}
	a = (String)argv.elementAt(exprPtr[0]);
	if (((op = parseOperator(a)) & OP_UNARY) != 0) {
	    exprPtr[0]++;
	    switch (op) {
	    case OP_NEG:
		return Integer.toString(-getInt2(unaryExpr(argv, exprPtr)));
	    case OP_LNOT:
		a = unaryExpr(argv, exprPtr);
		try {
		    return getInt2(a) == 0 ? "1" : "0";
		} catch (NumberFormatException e) {
		    return a.length() == 0 ? "1" : "0";
		}
	    case OP_BNOT:
		return Integer.toString(~getInt2(unaryExpr(argv, exprPtr)));
	    case OP_OBRACE:
		return binaryExpr(true, null, 0, argv, exprPtr);
	    default:
		syntaxError("Internal error");
	    }
	}
	exprPtr[0]++;
	return a;
    }

    /**
     * Evaluates left to right; when the next operator binds tighter than op, the right operand is
     * evaluated first by a recursive call: "1 + 2 * 3" gives "7". All values are strings.
     */
    static String binaryExpr(boolean braced, String rep, int op,
			     Vector argv, int[] exprPtr) {
	String a;
	int op2 = 0;

	a = rep;
	if (rep == null) {
	    a = unaryExpr(argv, exprPtr);
	    if (exprPtr[0] == argv.size()) {
		if (braced) {
		    syntaxError("Missing closing brace");
		}
		return a;
	    }
	    if ((op = parseOperator((String)argv.elementAt(exprPtr[0]))) ==
		0) {
		syntaxError("Bad expression: " + argv.elementAt(exprPtr[0]));
	    }
	    exprPtr[0]++;
	}

	// Both operands are computed before the operator is applied, so && and || evaluate their right
	// side too.
	while (op != OP_CBRACE && exprPtr[0] < argv.size()) {
	    String b;

	    b = unaryExpr(argv, exprPtr);
	    if (exprPtr[0] < argv.size()) {
		if ((op2 = parseOperator((String)argv.elementAt(exprPtr[0]))) != 0) {
		    exprPtr[0]++;
		    if ((op & OP_PRECED) > (op2 & OP_PRECED)) {
			b = binaryExpr(false, b, op2, argv, exprPtr);
		    }
		}
	    }
	    switch (op) {
	    case OP_NEG:
	    case OP_SUB:
		a = Integer.toString(getInt2(a) - getInt2(b));
		break;
	    case OP_MUL:
		a = Integer.toString(getInt2(a) * getInt2(b));
		break;
	    case OP_DIV:
		// A zero divisor throws ArithmeticException, which evalExpr turns into an "Illegal
		// expression" syntax error.
		a = Integer.toString(getInt2(a) / getInt2(b));
		break;
	    case OP_REM:
		a = Integer.toString(getInt2(a) % getInt2(b));
		break;
	    case OP_ADD:
		a = Integer.toString(getInt2(a) + getInt2(b));
		break;
	    case OP_SHL:
		a = Integer.toString(getInt2(a) << getInt2(b));
		break;
	    case OP_SHR:
		a = Integer.toString(getInt2(a) >> getInt2(b));
		break;
	    case OP_USHR:
		a = Integer.toString(getInt2(a) >>> getInt2(b));
		break;
	    // Comparisons are numeric when both sides parse as numbers and lexicographic otherwise:
	    // "10 > 9" is "1", "b > a" is "1".
	    case OP_LT:
	    case OP_GE:
		try {
		    a = (op != OP_LT ^ getInt2(a) < getInt2(b)) ? "1" : "0";
		} catch (NumberFormatException e) {
		    a = (op != OP_LT ^ a.compareTo(b) < 0) ? "1" : "0";
		}
		break;
	    case OP_LE:
	    case OP_GT:
		try {
		    a = (op != OP_LE ^ getInt2(a) <= getInt2(b)) ? "1" : "0";
		} catch (NumberFormatException e) {
		    a = (op != OP_LE ^ a.compareTo(b) <= 0) ? "1" : "0";
		}
		break;
	    case OP_EQ:
	    case OP_NE:
		try {
		    a = (op != OP_EQ ^ getInt2(a) == getInt2(b)) ? "1" : "0";
		} catch (NumberFormatException e) {
		    a = (op != OP_EQ ^ a.equals(b)) ? "1" : "0";
		}
		break;
	    // =~ and !~ match the left string against the right one as a regular expression.
	    case OP_MATCH:
		a = new RegExp(b).match(a) ? "1" : "0";
		break;
	    case OP_NOMATCH:
		a = new RegExp(b).match(a) ? "0" : "1";
		break;
	    case OP_AND:
		a = Integer.toString(getInt2(a) & getInt2(b));
		break;
	    case OP_XOR:
		a = Integer.toString(getInt2(a) ^ getInt2(b));
		break;
	    case OP_OR:
		a = Integer.toString(getInt2(a) | getInt2(b));
		break;
	    // && and || return an operand rather than 0 or 1: "a && b" gives b when a is true, else a;
	    // an operand is false when it is numeric zero or an empty non-number.
	    case OP_LOGAND:
		try {
		    if (getInt2(a) == 0) break;
		} catch (NumberFormatException e) {
		    if (a.length() == 0) break;
		}
		a = b;
		break;
	    case OP_LOGOR:
		try {
		    if (getInt2(a) != 0) break;
		} catch (NumberFormatException e) {
		    if (a.length() != 0) break;
		}
		a = b;
		break;
	    }
	    op = op2;
	}
	// A braced call must end on ")", and the outermost call must use every word.
	if ((braced && op != OP_CBRACE) || (!braced && exprPtr[0] < argv.size())) {
	    syntaxError("Unbalanced parenthesis");
	}
	return a;
    }

    /**
     * rep is a line to split from start, or an already split vector read from index start; a
     * single word is returned unevaluated.
     */
    static Object evalExpr(int type, Object rep, int start) {
	int[] exprPtr = new int[] { 0 };
	String a;
	Vector argv;
	if (rep instanceof String) {
	    argv = splitIntoArgv((String)rep, start, false);
	    exprPtr[0] = 0;
	} else {
	    argv = (Vector)rep;
	    exprPtr[0] = start;
	}
	if (argv.size() > 0) {
	    if (argv.size() == 1) {
		a = (String)argv.elementAt(0);
	    } else {
		try {
		    a = binaryExpr(false, null, 0, argv, exprPtr);
		} catch (RuntimeException err) {
		    syntaxError("Illegal expression: " +
				err.toString() + " at: " +
				(exprPtr[0]<argv.size() ? argv.elementAt(exprPtr[0]) : argv.elementAt(argv.size()-1)) +
				"...");
		    return null;
		}
	    }
	} else {
	    a = "";
	}
	// As a boolean only an empty value or one that parses to 0 is false: "0x0" is false, while
	// "abc" and "-1" are true, since getInt gives -1 for them.
	if (type == EXPR_BOOL) {
	    return a == null || a.length() == 0 ||
		getInt(a) == 0 ? Boolean.
		    FALSE : Boolean.TRUE;
	} else {
	    return a;
	}
    }

    /**
     * At level 0 or for GLOBAL_SCOPE only the global table is read; otherwise the current table,
     * then the callers' saved tables from the innermost out, and the first non-null value wins.
     */
    public static Object getVariable(int scope, String name) {
	Object v2 = null;

	if (scope == GLOBAL_SCOPE || scriptLevel == 0) {
	    v2 = globalVariables.get(name);
	} else {
	    v2 = localVariables.get(name);
	    if (v2 == null) {
		int k = scriptLevel;

		while (--k >= 0 && 
		       (v2 = scopeStack[k].savedVars.get(name)) == null) ;
	    }
	}
	return v2;
    }
    /**
     * LOCAL_SCOPE writes the current table; DEF_SCOPE updates the nearest table already holding
     * the name, e.g. a caller's variable from inside a defun, or the current table if none does; a
     * null value removes the entry.
     */
    public static void setVariable(int scope, String name, Object value) {
	Hashtable hashtable;

	if (scope == GLOBAL_SCOPE || scriptLevel == 0) {
	    hashtable = globalVariables;
	} else if (scope == LOCAL_SCOPE) {
	    hashtable = localVariables;
	} else if ((hashtable = localVariables).get(name) == null) {
	    int k = scriptLevel;

	    while (--k >= 0 && (hashtable = scopeStack[k].savedVars).get(name) == null) ;
	    if (k < 0) hashtable = localVariables;
	}
	if (value == null) {
	    hashtable.remove(name);
	} else {
	    hashtable.put(name, value);
	}
    }
    public static void setVariable(String name, Object value) {
	setVariable(LOCAL_SCOPE, name, value);
    }

	public static String getVariable(String name) {
		Object val = getVariable(LOCAL_SCOPE, name);
        return val == null ? null : val.toString();
    }

    /**
     * Clears only the current table, which is the global one at top level.
     */
    public static void clearVariables() { localVariables.clear(); }

    /**
     * Get the current main applet plugin.
     *
     * @return Current applet plugin, or null.
     */
    public static JCShellPlugin getAppletPlugin() { return appletPlugin; }

    /**
     * Set the custom class loader.
     */
    public static void setClassLoader(ClassLoader customLoader) { 
	JCShell.customLoader = customLoader; 
    }

    /**
     * Set the shell listener.
     */
    public static void setShellListener(ShellListener shellListener) { 
	JCShell.shellListener = shellListener; 
    }
    /**
     * Returns whether a listener exists, not what it did; callers read the reply from the data
     * object.
     */
    static boolean sendEvent(int event, Object data) {
	if (shellListener != null) {
	    shellListener.handleEvent(event, data);
	    return true;
	}
	return false;
    }

    /**
     * Closes the terminal, destroys every process recorded by the base plugin as [name, Process],
     * prints any pending error log and the message, then ends the JVM.
     */
    public static void exit(int status, String msg) {
	closeTerminal();
	for (Enumeration k = JCShellBasePlugin.processMap.elements();
	     k.hasMoreElements();) {
	    Object[] p = (Object[])k.nextElement();
	    try {
		((Process)p[1]).destroy();
	    } catch (Exception e) {
		println("Failed to kill process <" +p[0] +
				   ">: " + e);
	    }
	}	
	if (errorLog != null) {
	    out.print(errorLog);
	}
        if (msg != null) {
	    System.err.println("jcshell: " + msg); 
	}
	System.exit(status);
    }

    public static void deprecated(String msg) { 
	System.out.println("jcshell - DEPRECATED: " + msg); 
    }
    /**
     * Inside a script the message goes into errorLog with "name[line]: " (1-based) and is printed
     * later; interactively it is printed at once, e.g. "jcshell: a.jcsh[12]: No such command:
     * foo".
     */
    public static void error(String msg) {
        String msg2 = "jcshell: " + ((scriptName != null) ? scriptName + "[" + (scriptLineNo + 1) + "]: " : "" ) + msg;
	lastErrorMsg = msg;
        errorMsg = msg;
	if (scriptName != null) {
	    lastErrorLog = errorLog = (errorLog == null ? "" : errorLog) + msg2 + "\n";

	} else {
	    println(msg2);
	    flush();
	}
    }
    /**
     * Arrays and vectors become Words, Words stay as they are, and anything else is kept as its
     * string.
     */
    public static void setReturnValue(Object object) {
	if (object instanceof String[]) {
	    object = new Words((String[])object);
	}
	if (object instanceof Vector) {
	    object = new Words((Vector)object);
	}
	if (object instanceof Words) {
	    ;
	} else {
	    object = object.toString();
	}
	returnValue = object;
    }
    public static String[] getReturnValue() {
	if (returnValue != null) {
	    if (returnValue instanceof Words) {
		return ((Words)returnValue).toArray();
	    } else if (returnValue instanceof String[]) {
		return (String[])returnValue;
	    } else if (returnValue instanceof String) {
		return new String[] { (String)returnValue };
	    } else {
		return new String[] { returnValue.toString() };
	    }
	} else {
	    // With no return value the last card response is returned as one hex string.
	    return new String[] { getLastResponse() };
	}
    }
    public static String getLastResponse() {
        if (traceTerminal != null && traceTerminal.getLastResponse() != null ) {
        	return Hex.toString(traceTerminal.getLastResponse());
        } else {
        	return "";
        }
    }
    public static String getLastError() { 
	return lastErrorMsg != null ? lastErrorMsg : 
	    lastErrorLog != null ? lastErrorLog :
	    "";
    }
    public static boolean hasLastError() { 
	return lastErrorMsg != null || lastErrorLog != null; 
    }
    public static void resetError() {
	lastErrorMsg = lastErrorLog = null;
    }
    /**
     * Sets both the current mask and the saved mode; bit value 2 is dropped while slot 1 is empty,
     * so setChannels(3) without a second stream gives 1.
     */
    public static void setChannels(int authorized) {
	outMux.flush();
	if (outMux.streams[1] == null) {
	    authorized &= ~2;
	}
	outMux.mode = outMux.enabledMask = authorized;
    }
    /**
     * A first argument of "-0" to "-3" stores its digit in outMux.enabledMask for this command, and "--" is
     * consumed without a change. Returns the number of arguments consumed. revertChannels restores
     * the value copied into outMux.mode here.
     */
    public static int checkChannel(String[] argv) {
	int consumed = 0;
	// Saves the current mask before any change, so revertChannels restores it after the command.
	outMux.mode = outMux.enabledMask;
	if (argv.length > 0) {
	    String a = argv[0];
	    if (a.equals("-0") ||
		a.equals("-1") ||
		a.equals("-2") ||
		a.equals("-3") ||
		a.equals("--")) {
		consumed = 1;
		if (a.charAt(1) != '-') {
		    // Flushing before the mask changes sends buffered output to the streams that were
		    // enabled when it was written.
		    outMux.flush();
		    outMux.enabledMask = a.charAt(1) - '0';
		    // Bit 2 is cleared whenever streams[1] is null.
		    if (outMux.streams[1] == null) {
			outMux.enabledMask &= ~2;
		    }
		}
	    }
	}
	return consumed;
    }
    public static void revertChannels() {
	outMux.flush();
	outMux.enabledMask = outMux.mode;
    }
    public static PrintStream getOutputStream() {
	return out;
    }
    /**
     * A message over 1024 characters is written in flushed parts followed by a line end, e.g. 2500
     * characters as 1024, 1024 and 452.
     */
    public static void println(String msg) {
	/*
	 * Long messages are written in parts of at most 1024 characters.
	 */
	if (msg.length() > 1024) {
	    for (int k = 0, l; k < msg.length(); k += l) {
		l = msg.length() - k > 1024 ? 1024 : msg.length() - k;
		print(msg.substring(k, k + l));
		flush();
	    }
	    println("");
	} else {
	    out.println(msg);
	}
    }
    public static void print(String msg) { out.print(msg); }
    public static void flush() { out.flush(); }

    /**
     * A positive l pads on the right to width l and a negative l on the left to width -l:
     * pad("ab", 4) is "ab  ", pad("ab", -4) is "  ab"; a longer string is cut only when trunc is
     * set, keeping the right end for negative l, so pad("abcdef", -3, true) is "def"; l of 0
     * returns a.
     */
    public static String pad(String a, int l, boolean trunc) {
	int a2 = a.length();
	StringBuffer sb;

	if (l == 0 || 
	    (l > 0 && a2 > l) ||
	    (l < 0 && a2 > -l)) {
	    if (trunc) return l < 0 ? a.substring(a2 + l, a2) : a.substring(0, l == 0 ? a2 : l);
	    return a;
	}
	sb = new StringBuffer(l < 0 ? -l : l);
	if (l >= 0) {
	    sb.append(a);
	}
	while (a2++ < (l < 0 ? -l : l)) {
	    sb.append(' ');
	}
	if (l < 0) {
	    sb.append(a);
	}
	return sb.toString();
    }

    /**
     * High byte and low byte of the low 16 bits joined by a dot: 0x0203 gives "2.3".
     */
    public static String releaseToString(int release) {
	int upper = (release >> 8) & 0xff;
	int lower = release & 0xff;
	return upper + "." + lower;
    }

    public static String dateToString(int date) {
	return Integer.toString(date, 0x10);
    }

    /**
     * Searches the shell plugin, then the applet plugin; abbreviations are collected from both,
     * while an exact match ends the search; more than one candidate is reported as ambiguous with
     * the sorted names in columns.
     */
    static boolean findCommand(String command) {
	Vector stack = new Vector(1);
	String[] commands;

	search:
	for (int k = 0; k < 2; k++) {
	    JCShellPlugin plugin = k == 0 ? shellPlugin : appletPlugin;
	    if (plugin == null) continue;
	    commands = plugin.getCommands();
	    for (int j = 0; j < commands.length; j++) {
		int matchKind;
		if ((matchKind = matchStrings(command, commands[j])) != NOMATCH) {
		    cmdPlugin = plugin;
		    cmdNo = j;
		    cmd = commands[j];
		    if (matchKind == EXACTMATCH) {
			/*
			 * Exact matches always win
			 */
			stack.removeAllElements();
			stack.addElement(commands[j]);
			break search;
		    }
		    stack.addElement(commands[j]);
		}
	    }
	}
	if (stack.size() > 1) {
	    String[] names = new String[stack.size()];
	    stack.copyInto(names);
	    Sorter.stringSorter.sortDestructive(names);
	    error(command + " is ambigious - possible completions:\n" +
		  formatStrings(names, 2, 79, " "));
	    return false;
	}
	return stack.size() != 0;
    }
    public static int NOMATCH = 0;
    public static int ABBREVMATCH = 1;
    public static int EXACTMATCH = 2;
    /**
     * Returns EXACTMATCH when a equals b, ABBREVMATCH for a prefix, and lets a '-' in a skip the
     * rest of the current '-' segment of b: "/s-v" abbreviates "/set-var"; an empty or longer a
     * never matches.
     */
    public static int matchStrings(String a, String b) {
	int l = a.length();
	int l2 = b.length();
	int result;
	if (l == 0 || l > l2) {
	    return NOMATCH;
	}
	result = l < l2 ? ABBREVMATCH : EXACTMATCH;
	for (int k = 0, k2 = 0; k < l && k2 < l2; k++, k2++) {
	    char c;
	    if ((c = a.charAt(k)) == b.charAt(k2)) continue;
	    if (c == '-') {
		for (k2++; k2 < l2 && b.charAt(k2) != '-'; k2++) ;
		if (k2 < l2) {
		    result = ABBREVMATCH;
		    continue;
		}
	    }
	    return NOMATCH;
	}
	return result;
    }
    /**
     * Lays items out column-major with rows = ceil(n / columns), stores each column's widest entry
     * in w and returns the sum of those widths.
     */
    private static int totalWidth(String[] cc, int columns, int[] w) {
	int rows = (cc.length + columns - 1) / columns;
	int total;

	for (int col = 0; col < columns; col++) {
	    w[col] = 0;
	}
	for (int h2 = 0, k = 0; h2 < cc.length; h2 += rows, k++) {
	    for (int h3 = Math.min(h2 + rows, cc.length) - 1; h3 >= h2; h3--) {
		w[k] = Math.max(w[k], cc[h3].length());
	    }
	}
	total = 0;
	for (int k = 0; k < columns; k++) {
	    total += w[k];
	}
	return total;
    }
    /**
     * Tries column counts starting at 5, fewer when 5 is too wide and more while they fit,
     * stepping to counts that change n / k, then prints rows column-major: 7 names in 3 columns
     * make 3 rows, row 0 holding names 0, 3 and 6.
     */
    public static String formatStrings(String[] cc, 
				       int indent, 
				       int width, 
				       String separator) {
	String sep = separator;
	if (sep == null) {
	    sep = "  ";
	}
	int sepSize = sep.length();
	int columns, rows;
	int[] w = new int[40];
	int k, col, h, c2;
	int incr;
	k = 5;
	search:
	for (;;) {
	    if (indent +
		totalWidth(cc, k, w) + (k - 1) * sepSize > width) {
		if (k > 5) {
		    k--;
		    break search;
		}
		incr = -1;
	    } else {
		if (k >= cc.length || k < 5) {
		    break search;
		}
		incr = 1;
	    }
	    /*
	     * Step to the next column count that changes the number of rows
	     */
	    for (int k2 = k; k2 > 1 && k2 < cc.length;) {
		if ((cc.length / (k2 += incr)) != (cc.length / k)) {
		    k = k2;
		    continue search;
		}
	    }
	    break;
	}
	columns = k;
	rows = (cc.length + columns - 1) / columns;
	totalWidth(cc, columns, w);
	StringBuffer sb = new StringBuffer();
	for (int j = 0; j < rows; j++) {
	    for (k = 0; k < indent; k++) {
		sb.append(' ');
	    }
	    h = j;
	    col = 0;
	    while (col < columns && h < cc.length) {
		sb.append(cc[h]);
		c2 = w[col] - cc[h].length();
		while (c2 > 0) {
		    sb.append(' ');
		    c2--;
		}
		sb.append(sep);
		col++;
		h += rows;
	    }
	    if (j + 1 < rows) {
		sb.append('\n');
	    }
	}
	return sb.toString();
    }

    /**
     * Only PKCS#11 tokens need closing and library finalization; other token types are left alone.
     */
    static void closeToken(SSLToken token) {
	if (token instanceof SSLPKCS11Token) {
	    ((SSLPKCS11Token)token).close();
	    ((SSLPKCS11Token)token).libFinalize();
	}
    }

    /**
     * Opens "pkcs11:<library>", the Windows certificate store for "windows", or a file read as a
     * PKCS#8 key and else as a PKCS#12 token; a missing password is prompted for, and a missing
     * file or any failure returns null with the failure printed.
     */
    static SSLCert openTokenCert(String name, String password) {
	Object token;
	try {
	    if (name.startsWith("pkcs11:")) {
		SSLPKCS11Token pkcs11 = new SSLPKCS11Token(name.substring(7));
		pkcs11.open(password != null && password.length() != 0 ? password
			    : EditLine.readLine("Please enter password for the token: "));
		token = pkcs11;
	    } else if ("windows".equals(name)) {
		SSLMSCAPIToken mscapi = new SSLMSCAPIToken(null);
		mscapi.open();
		token = mscapi;
	    } else {
		if (!new File(name).exists()) {
		    return null;
		}
		FileInputStream stream = new FileInputStream(name);
		byte[] data = new byte[65536];
		byte[] chunk = new byte[1024];
		int len = 0;
		int read;
		try {
		    while ((read = stream.read(chunk, 0, 1024)) != -1) {
			// The buffer doubles whenever the next chunk could fill it.
			if (len + read >= data.length) {
			    byte[] data2 = new byte[2 * data.length];
			    System.arraycopy(data, 0, data2, 0, data.length);
			    data = data2;
			}
			System.arraycopy(chunk, 0, data, len, read);
			len += read;
		    }
		} finally {
		    stream.close();
		}
		try {
		    return new SSLCert(null, data, "Key from PKCS#8 file " + name);
		} catch (Exception e) {
		    /*
		     * Not a PKCS#8 key, try it as PKCS#12 token
		     */
		    SSLPKCS12Token pkcs12 = new SSLPKCS12Token();
		    pkcs12.open(data,
				password != null && password.length() != 0 ? password
				: EditLine.readLine("Please enter password for the token: "));
		    token = pkcs12;
		}
	    }
	} catch (Exception e) {
	    String msg = e.toString();
	    if (e instanceof SSLRuntimeException) {
		int reason = ((SSLRuntimeException)e).reason;
		if (reason == SSLRuntimeException.WRONG_SIGNATURE) {
		    msg = "Token has been tampered with or your password is wrong";
		}
		if (reason == SSLRuntimeException.WRONG_FORMAT) {
		    msg = "Unknown token format";
		}
	    }
	    println("Failed to open token: " + msg);
	    flush();
	    return null;
	}
	SSLCert cert;
	if ((cert = findCert((SSLToken)token, 4)) == null) {
	    println("Unable to find a matching certificate.");
	    flush();
	}
	return cert;
    }

    /**
     * Opens the token as openTokenCert does and returns its private key as hex, or null (with a
     * key that stays on its token in tokenCert); sets
     * TOKENKEYRSA when it is an RSA key. A PKCS#8 key file (DER or PEM) is read through the JDK, as
     * CL's PKCS#8 tables are hidden: an RSA key comes as modulus and private exponent, each behind
     * a length byte (the form CapFile signs with; 00 stands for 256), an EC key as its 32-byte private value.
     */
    static String openToken(String name, String password) {
	TOKENKEYEC = false;
	tokenPublicKey = null;
	tokenCert = null;
	try {
	    byte[] data = java.nio.file.Files.readAllBytes(new File(name).toPath());
	    String text = new String(data, "ISO-8859-1");
	    // PEM armour lines are removed and the rest is MIME-Base64-decoded into DER.
	    if (text.startsWith("-----BEGIN"))
		data = Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
	    try {
		RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(data));
		int n = (rsa.getModulus().bitLength() + 7) / 8, d = (rsa.getPrivateExponent().bitLength() + 7) / 8;
		TOKENKEYRSA = true;
		tokenPublicKey = new BigInteger[] { rsa.getModulus(), rsa.getPublicExponent() };
		// For a 2048-bit key n is 256, so the length byte prints as 00 followed by 512 hex digits
		// of modulus, then the exponent's length byte and digits.
		return String.format("%02X%0" + 2 * n + "X%02X%0" + 2 * d + "X", n & 0xFF, rsa.getModulus(), d & 0xFF, rsa.getPrivateExponent());
	    } catch (java.security.spec.InvalidKeySpecException e) {
		// A key that is not RSA is tried as EC and returned as its private value S in 64 hex
		// digits.
		ECPrivateKey ec = (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(data));
		TOKENKEYRSA = false;
		TOKENKEYEC = true;
		return String.format("%064X", ec.getS());
	    }
	} catch (Exception e) {
	}
	SSLCert cert = openTokenCert(name, password);
	TOKENKEYRSA = cert != null && cert.keyAlgorithm() == SSLCert.RSA;
	try {
	    return cert == null ? null : Hex.toString(cert.encodePrivateKey());
	} catch (SSLRuntimeException e) {
	    tokenCert = cert;  // no private key in memory (reason 1): it signs on its token
	    return null;
	}
    }

    /**
     * Several entries prompt for a pattern, and an empty answer means "*"; the first entry whose
     * label or one of three subject name components matches is returned.
     */
    static SSLCert findCert(SSLToken token, int kind) {
	SSLCert[] keyRing = token.getKeyRing(kind);
	String pattern = "*";
	if (keyRing.length > 1) {
	    pattern = EditLine.readLine("Multiple keys found. Please enter search pattern or hit ENTER: ");
	}
	if (pattern == null || pattern.length() == 0) {
	    pattern = "*";
	}
	for (int k = 0; k < keyRing.length; k++) {
	    SSLCert cert = keyRing[k];
	    if (cert.label() != null && match(cert.label(), pattern)) {
		return cert;
	    }
	    /*
	     * Match the pattern against these subject name components
	     */
	    SSLName subject = cert.subjectName();
	    int[] components = { 316532, 316540, 316539 };
	    for (int j = 0; j < 3; j++) {
		int index = 0;
		String component;
		while ((component = subject.getComponent(components[j], index++)) != null) {
		    if (match(component, pattern)) {
			return cert;
		    }
		}
	    }
	}
	return null;
    }

    /*
     * Match a string against a pattern, where `*' matches any
     * sequence of characters.
     */
    static boolean match(String text, String pattern) {
	int textLen = text.length();
	int patternLen = pattern.length();
	int t = 0;
	int p = 0;
	while (p < patternLen) {
	    boolean star = false;
	    char c;
	    while ((c = pattern.charAt(p++)) == '*') {
		if (p == patternLen) {
		    return true;
		}
		star = true;
	    }
	    for (;;) {
		if (t == textLen) {
		    return false;
		}
		if (text.charAt(t++) == c) {
		    break;
		}
		if (!star) {
		    return false;
		}
	    }
	}
	return t == textLen;
    }

    /**
     * A 7-byte AID gives a 13-byte command with Lc 07; the card's response is passed through
     * JCUtil.check9000 and returned.
     */
    static byte[] selectApplet(JCard card, byte[] aid) {
	/*
	 * SELECT by AID: 00 A4 04 00 Lc <aid> 00
	 */
	byte[] apdu = new byte[5 + aid.length + 1];
	apdu[0] = 0;
	apdu[1] = (byte)0xa4;
	apdu[2] = 4;
	apdu[3] = 0;
	apdu[4] = (byte)aid.length;
	System.arraycopy(aid, 0, apdu, 5, aid.length);
	apdu[5 + aid.length] = 0;
	return JCUtil.check9000(card.send(0, apdu, 0, apdu.length));
    }

    /**
     * A parsed keyword or labelled line: lineNo is its index in the script array, linkLine the
     * next chain member, the end, or for an end its opener, and start the offset of its arguments
     * in text.
     */
    static final class Stmt {
	int type;
	int lineNo;
	int elseLine;
	int linkLine;
	String label;
	String text;
	int start;
    }
    /**
     * What pushScope saves of the caller and popScope restores.
     */
    static final class ScopeFrame {
	String savedScript;
	String savedDir;
	int savedLine;
	Object savedArgv;
	Hashtable savedVars;
    }
    /**
     * A word list used for argv, indexed variables and multi-word return values; toString joins
     * the words with single spaces.
     */
    static final class Words {
	String[] words;

	Words(String word) {
	    if (word == null) {
		words = new String[0];
	    } else {
		words = new String[1];
		words[0] = word;
	    }
	}
	Words(String[] words) {
	    if (words == null) {
		this.words = new String[0];
	    } else {
		this.words = new String[words.length];
		System.arraycopy(words, 0, this.words, 0, words.length);
	    }
	}
	Words(String[] words, int offset, int length) {
	    this.words = new String[length];
	    System.arraycopy(words, offset, this.words, 0, length);
	}
	Words(Vector words) {
	    this.words = new String[words.size()];
	    words.copyInto(this.words);
	}
	/**
	 * Escapes backslashes and the quote only when the word contains the quote: a"b becomes "a\"b",
	 * while a\b inside double quotes stays as it is.
	 */
	private static void appendQuoted(String w, char quote, StringBuffer sb) {
	    if (w == null) w = "";
	    if (quote != (char)0) {
		sb.append(quote);
		if (w.indexOf(quote) >= 0) {
		    for (int k = 0, l = w.length(); k < l; k++) {
			char c;
			if ((c = w.charAt(k)) == '\\' || c == quote) {
			    sb.append('\\');
			}
			sb.append(c);
		    }
		} else {
		    sb.append(w);
		}
		sb.append(quote);
	    } else {
		sb.append(w);
	    }
	}
	public static String quote(String w, char quote) {
	    StringBuffer sb = new StringBuffer();
	    appendQuoted(w, quote, sb);
	    return sb.toString();
	}
	public static String quoteAll(String[] words, char quote) {
	    StringBuffer sb = new StringBuffer();

	    for (int k = 0; k < words.length; k++) {
		if (k > 0) {
		    sb.append(' ');
		}
		appendQuoted(words[k], quote, sb);
	    }
	    return sb.toString();
	}
	public String quote(char quote) {
	    return quoteAll(words, quote);
	}
	/**
	 * Negative indices count from the end: join(-2, size()) gives the last two words; an empty or
	 * inverted range gives "".
	 */
	public String join(int start, int end) {
	    StringBuffer sb;
	    if (start < 0) {
		start = words.length + start;
	    }
	    if (end < 0) {
		end = words.length + end;
	    }
	    if (start < 0) {
		start = 0;
	    }
	    if (end > words.length) {
		end = words.length;
	    }
	    if (start > end || start >= words.length || end < 0) {
		return "";
	    }
	    sb = new StringBuffer();
	    for (int k = start; k < end; k++) {
		if (k != start) {
		    sb.append(' ');
		}
		sb.append(words[k]);
	    }
	    return sb.toString();
	}
	public String toString() {
	    return join(0, words.length);
	}
	public int size() {
	    return words.length;
	}
	public String removeAt(int index) {
	    return removeRange(index, index + 1)[0];
	}
	/**
	 * Removes [start, end) after clamping and returns the removed words; an empty range changes
	 * nothing.
	 */
	public String[] removeRange(int start, int end) {
	    String[] old;
	    String[] new2;
	    if (start < 0) {
		start = 0;
	    }
	    if (end > words.length) {
		end = words.length;
	    }
	    if (start >= end) {
		return new String[0];
	    }
	    new2 = new String[words.length - end + start];
	    old = new String[end - start];
	    System.arraycopy(words, start, old, 0, old.length);
	    if (start > 0) {
		System.arraycopy(words, 0, new2, 0, start);
	    }
	    if (end < words.length) {
		System.arraycopy(words, end, new2, start,
				 words.length - end);
	    }
	    words = new2;
	    return old;
	}
	/**
	 * Replaces [start, end) with the given words and returns the old ones: a b c spliced at (1, 2)
	 * with x y becomes a x y c and returns b.
	 */
	public String[] spliceRange(int start, int end, String[] with) {
	    String[] old;
	    String[] new2;
	    if (start < 0) {
		start = 0;
	    }
	    if (end > words.length) {
		end = words.length;
	    }
	    if (end < start) {
		end = start;
	    }
	    new2 = new String[words.length - end + start + with.length];
	    old = new String[end - start];
	    System.arraycopy(words, start, old, 0, old.length);
	    if (start > 0) {
		System.arraycopy(words, 0, new2, 0, start);
	    }
	    if (with.length > 0) {
		System.arraycopy(with, 0, new2, start, with.length);
	    }
	    if (end < words.length) {
		System.arraycopy(words, end, new2, start + with.length,
				 words.length - end);
	    }
	    words = new2;
	    return old;
	}
	/**
	 * An index outside the list gives "", so a missing argument reads as empty.
	 */
	public String get(int index) {
	    return index >= 0 && index < words.length ? words[index] : "";
	}
	public String[] toArray() {
	    return subArray(0, words.length);
	}
	public String[] subArray(int start, int end) {
	    String[] result;
	    if (start < 0) {
		start = 0;
	    }
	    if (end > words.length) {
		end = words.length;
	    }
	    if (start >= end) {
		return new String[0];
	    }
	    result = new String[end - start];
	    System.arraycopy(words, start, result, 0, result.length);
	    return result;
	}
    }

    /**
     * Lets an embedding program handle shell events; sendEvent passes REQUEST_PATH with a
     * String[1] that executeCommand reads back as extra script path.
     */
    public interface ShellListener {
	/**
	 * Possible event id's for [ShellListener].
	 */
	public static final int QUIT_REQUEST         = 1;
	public static final int MODE_TRACE_CHANGED   = 2;
	public static final int MODE_ECHO_CHANGED    = 3;
	public static final int MODE_VERBOSE_CHANGED = 4;
	public static final int MODE_DEBUG_CHANGED   = 5;
        public static final int MODE_COMMDETAILS_CHANGED = 6;
        public static final int MODE_CONT_CHANGED = 7;
	public static final int REQUEST_PATH         = 8;   // data: String[1] receiving the path
	public static final int DIALOG_CMD = 9;

	/**
	 * Handle a specific event for shell.
	 *
	 * @param eventId the event id
	 * @param data event specific data
	 */
	void handleEvent(int eventId, Object data);
    }

    /* command sequence support */
    public interface InputHandler {
    	/** Get the next line to be executed. The returned string
    		is displayed as a prompt+line to enable logging.
    		@param prev the return value of the previous command
    		@param err an error that occured during the previous
    		execution
    		@param errorLog the error log of the previous execution
		@return the next command to be executed
    	*/
    	public String readLine(Object prev, String err, String errorLog);
    	/**
    	 * Polled by executeCommand before every command; true makes each command fail with an
    	 * abort message.
    	 */
    	public boolean isAbortRequested();
    }

}
