/*
 * Implements the shell's built-in slash commands. execute maps a command number to one handler
 * method. Handlers that take options parse args against a static ArgBlock or OptionSet spec and
 * stop when that parse returns false; the others check the mode themselves (1 rejected, 2 usage, 3
 * usage plus description, 0 runs the command). All handlers act on shared static state in JCShell:
 * the open terminal and its trace wrapper, the current JCard, the current applet plugin and the
 * per-channel activePlugin slots, the nickname and AID plugin registries, and the variable scopes.
 * The usual order is terminal, then card or atr to create and reset the JCard, then card-level
 * commands such as select, send and channel, which refuse to run without a card.
 */
package com.ibm.jc.tools;

import com.ibm.jc.ATR;
import com.ibm.jc.CapFile;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCApplet;
import com.ibm.jc.JCException;
import com.ibm.jc.JCInfo;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCUtil;
import com.ibm.jc.JCard;
import com.ibm.jc.OPApplet;
import com.ibm.jc.OPKey;
import com.ibm.jc.RemoteObject;
import com.ibm.jc.SSLCert;
import com.ibm.jc.terminal.NativeJCTerminal;
import com.ibm.jc.terminal.RemoteJCTerminal;
import com.ibm.util.FileName;
import com.ibm.util.Hex;
import com.ibm.util.RegExp;
import com.ibm.util.Sorter;
import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.FileData;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Abstract, so only subclasses are instantiated. All option specs and the timer and process tables
 * are static, so every instance shares them and reads the values left by the most recent parse.
 */
public abstract class JCShellBasePlugin extends JCShellPlugin {
        
	/**
	 * Command numbers dispatched by execute, one switch case per value. Values 40 to 43 (dialog,
	 * robot, remote, testSuite) have no case in that switch.
	 */
	public static final int CMD_quit= 0;
	public static final int CMD_help= 1;
	public static final int CMD_help_1= 2;
	public static final int CMD_version= 3;
	public static final int CMD_log= 4;
	public static final int CMD_atr= 5;
	public static final int CMD_applet= 6;
	public static final int CMD_capFileInfo= 7;
	public static final int CMD_capSign= 8;
	public static final int CMD_capClear= 9;
	public static final int CMD_capLoadAuth= 10;
	public static final int CMD_capInstAuth= 11;
	public static final int CMD_card= 12;
	public static final int CMD_channel= 13;
	public static final int CMD_clrVar= 14;
	public static final int CMD_close= 15;
	public static final int CMD_echo= 16;
	public static final int CMD_error= 17;
	public static final int CMD_exec= 18;
	public static final int CMD_expr= 19;
	public static final int CMD_glob= 20;
	public static final int CMD_identify= 21;
	public static final int CMD_listVars= 22;
	public static final int CMD_manageChannel= 23;
	public static final int CMD_mode= 24;
	public static final int CMD_printf= 25;
	public static final int CMD_select= 26;
	public static final int CMD_send= 27;
	public static final int CMD_setChannel= 28;
	public static final int CMD_setVar= 29;
	public static final int CMD_sleep= 30;
	public static final int CMD_terminal= 31;
	public static final int CMD_register= 32;
	public static final int CMD_rEcho= 33;
	public static final int CMD_listReaders= 34;
	public static final int CMD_startTimer= 35;
	public static final int CMD_stopTimer= 36;
	public static final int CMD_changeprotocol= 37;
	public static final int CMD_capExtraditeAuth= 38;
	public static final int CMD_capDeleteAuth= 39;
	public static final int CMD_dialog= 40;
	public static final int CMD_robot= 41;
	public static final int CMD_remote= 42;
	public static final int CMD_testSuite= 43;
         
    /**
     * Running timers. The key is the timer id as a lowercase hex string ("1" to "f") and the value
     * is System.currentTimeMillis() at start, also hex. An id counts as free for automatic
     * allocation exactly when it has no entry here.
     */
    static Hashtable timerTable= new Hashtable();
    /**
     * Timer ids in start order, newest on top. An entry can outlive its table entry when a timer
     * below the top is stopped; stopTimer discards such entries once the top is popped.
     */
    static Stack timerIdStack= new Stack();
    /**
     * Parsed --id for start-timer. The parser accepts 0 to 0x7fffffff, so startTimerCMD enforces
     * the 1 to 15 range itself.
     */
    static IntegerData startTimerId=    new IntegerData("timer id",null,0,0,0x7fffffff,null,null);
    static Option    startTimerIdOption=  new Option ("--id", 'i', " <0x1-0xF> Unique Id for timer, Optional", startTimerId);
    static ArgBlock  startTimerSpec= new ArgBlock(new ArgEater[] {startTimerIdOption},
    		"Starts a single timer\nIf No id is given, a default id will be taken and stored in timer.id variable",
    		0,false);
    
    /**
     * Parsed --id for stop-timer. Its default of 0x7fffffff lies outside 1 to 15, and stopTimerCMD
     * reads it only when --id was given.
     */
    static IntegerData      stopTimerId=    new IntegerData("timer id",null,0x7fffffff,0,0x7fffffff,null,null);
    static Option    stopTimerIdOption=  new Option ("--id", 'i', "<0x1-0xF> Unique Id for timer, optional", stopTimerId);
    static ArgBlock  stopTimerSpec= new ArgBlock(new ArgEater[] {stopTimerIdOption},
    		"Stops a single timer\nIf No id is given, id stored in timer.id will be taken and corresponding timer will be stopped",
    		0,false);
    
    /**
     * execArg works as a cursor: execCMD calls execArgs.getNthArg(i, execArg) and then reads
     * execArg, so it holds only the most recently fetched argument.
     */
    static StringData      execArg=    new StringData("argument",null,null);
    static StringData      execCmd=    new StringData("command",null,null);
    static ArgList      execArgs= new ArgList(null,
                    "Command and list of arguments to pass on to process\n"+
                    "Omitted command/args kills or lists all processes",
                    execArg,0,Integer.MAX_VALUE,false);

    /**
     * The --in value is one string holding a label followed by the words to write to that
     * process's standard input, separated by single spaces.
     */
    static StringData         execLabel=    new StringData("label",null,null);
    static StringData         execParam=    new StringData("label param",null,null);
    static Option   execLabelOpt=  new Option ("--label", 'l', "Attach this label to identify process",execLabel);
    static Option   execKillOpt=  new Option ("--kill", 'k', 
    		"Kill process - pass label as command name.\nOmitted command kills all processes.",null);
    static Option   execAsyncOpt=  new Option ("--async", 'a', "Start process asynchronously",null);
    static Option   execParamPassOpt=  new Option ("--in", 'i', "pass the parameter to asynchronous process identified by this label.",execParam);
    static Option   execSilentOpt= new Option ("--silent", 's', "Suppress process output",null);
    static Option   execStoreOpt= new Option ("--store", 't',
                    "sTores process output in variables exec.output.1, "+
                    "exec.output.2 .. using space as delimeter",null);
    static OptionSet  execOpts= new OptionSet (new Option[] { 
                    execAsyncOpt, 
                    execSilentOpt,
                    execStoreOpt,
                    execLabelOpt,
                    execParamPassOpt,
                    execKillOpt },null);
    /**
     * Positional order is options, then the command (execCmd), then its arguments (execArgs). With
     * --kill, the command slot carries a process label instead of a program.
     */
    static ArgBlock execSpec= new ArgBlock(new ArgEater[] {
        execOpts,
        execCmd,
        execArgs
    },
    		"Execute/kill/wait a subprocess. Path of subprocess will be taken from exec.dir variable",
    		0,false);

        /**
         * Asynchronous processes by label. Each value is an Object[] of { command line string,
         * Process }. Only --async launches add entries, and only kills remove them.
         */
        static Hashtable processMap= new Hashtable();
        /**
         * Trimmed stdout and stderr of runs, keyed by label and written by each run's reader
         * thread. A later run with the same label replaces the earlier text.
         */
        static Hashtable execOutputs= new Hashtable();
        static Hashtable execErrors= new Hashtable();
        /**
         * Next automatic label for runs started without --label. It is incremented once per
         * launch, so labels run "1", "2", ... in launch order.
         */
        static int processNum= 1;

        /**
         * Terminal definition used by terminalCMD. getString gives the raw text such as
         * "SCComm:1:name", and getTerminal builds the terminal object that is then opened.
         */
        static JCTermSpec termDef= new JCTermSpec("term",
            "Specify either the name of a terminal or a name plus\n"+
            "some terminal parameter. The parameter must be separated by\n"+
            "a `:' character\n"+
            "If <term> is defined as 'SCComm', the following paramters\n"+
            "may be given:\n"+
            "1  for PCSC reader,\n" +
            "2  for TCL reader,\n" +
            "3  for OEM reader,\n" +
            "4  for the (Keil) simulation\n"+
            "   This reader may have the following sub-parameters\n"+
            "   /term SCComm:4:<simu-type>:<ip-addr>:<portNo>:<Debug>\n"+            
            "   <simu-type>      =   0  TCL (old interface via MFGeneric.dll)\n" +
            "                        1  P60-CONTACT_TRANS    \n" +
            "                        2  P60-CONTACT_T1       \n" +
            "                        3  P60-CONTACTLESS_TRANS\n" +
            "                        4  P60-CONTACTLESS_L3   \n" +            
            "                        5  P60-CONTACTLESS_TCL  \n" +
            "                        6  I2C\n" +
            "                        7  SPI\n" +
            "                        8  Remote\n" +
            "                        This parameter is required.\n"+
            "   <ip-addr> =          string containing either 'localhost',\n"+
            "                        an ip-address like '127.0.0.1' or the\n"+
            "                        computer name.\n"+
            "                        Default is 'localhost'\n"+
            "   <portNo> =           Number of the port to be used\n"+
            "                        Default is 8080\n"+
            "   <Debug> =            On   Means that all timeouts are set\n"+
            "                             to 'infinite' \n"+
            "                             This will cause the system not to\n"+
            "                             throw exceptions even if the \n"+
            "                             server doesn't respond in time.\n"+
            "                        Off  Use command timeouts\n"+
            "                        Default is 'Off'\n"+
            "   Example: \n"+
            "      SCComm:4:6:localhost:8080:off\n"+
            "5  for the I2C reader.\n"+
            "   This reader may have the following sub-parameters\n"+
            "   /term SCComm:5:<subType>:<I2C speed>:<I2C Addr (8bit)>\n"+
            "   <subType>  with the following possible values:\n"+
            "              0  USB Bird with external power supply\n"+
            "              1  USB Bird powering the target\n"+
            "              2  Intel SMB (requires additional DLL)\n"+
            "              default is 1\n"+
            "   <I2C speed> from 1 to 255, defining the communication\n"+
            "              bit rate in kBit/sec\n"+
            "              default is 50kBit/sec\n" +
            "   <I2C Addr (8bit)> I2C slave address in hex/decimal-notation\n"+
            "              default is 0x90\n" +
            "   Example:\n"+
            "     SCComm:5:0:60:0x84    to select the I2C reader with external\n"+
            "     power, 60kBit/sec and I2C Slave address is 0x84\n"+
            "6  for the SPI reader.\n"+
            "   This reader may have the following sub-parameters\n"+
            "   /term SCComm:6:<SPI speed>\n"+
            "   <SPI speed> from 0 to 6, defining the communication\n"+
            "              bit rate\n"+
            "              0  500kBit/sec\n"+
            "              1  1MBit/sec\n"+
            "              2  2MBit/sec\n"+
            "              3  5MBit/sec\n"+
            "              4  8MBit/sec\n"+
            "              5  10MBit/sec\n"+
            "              6  12MBit/sec\n"+
            "              default is 500kBit/sec\n" +
            "   Example:\n"+
            "     SCComm:6:1    to select the SPI reader with 1MBit/sec\n"+
            "\n"+
            "PLEASE NOTE : Only Remote terminal is supported on Linux Platform in this release","");
    /**
     * A block of its own so terminalCMD can test termDefBlk.nArgs() for whether a terminal was
     * named, separately from --pop.
     */
    static ArgBlock  termDefBlk= new ArgBlock(new ArgEater[] {
        termDef
    },null,0,false);
    static Option popOpt=  new Option ("--pop", 'p', "Pop top most filter",null);
    static ArgBlock termSpec= new ArgBlock(new ArgEater[] {
        new OptionSet(new Option[] { popOpt },null),
        termDefBlk
    },
    	"Setup terminal or print info about current terminal.",
    	0,false);

    static StringData         contMode=    new StringData("on|off",null,null);
    static StringData         testMode=    new StringData("on|off",null,null);
    static StringData         verboseMode=    new StringData("on|off",null,null);
    static Option   verboseOpt=  new Option ("verbose=", '\0', "Turn verbose mode on/off",verboseMode);
    static StringData         debugMode=    new StringData("on|off",null,null);
    static Option   debugOpt=  new Option ("debug=", '\0', "Turn debug mode on/off",debugMode);
    static StringData         commDetailsMode=    new StringData("on|off",null,null);
    static Option   commDetailsOpt=  new Option ("commDetails=", '\0', "Turn communication details mode on/off",commDetailsMode);
    static StringData         traceMode=    new StringData("on|off|num",null,null);
    static Option   traceOpt=  new Option ("trace=", '\0',
                    "Turn APDU tracing on/off or log at most\n"+
                    "num lines of each APDU",traceMode);
    static StringData         echoMode=    new StringData("on|off",null,null);
    static Option   echoOpt=  new Option ("echo=", '\0', "Echo command lines.",echoMode);
    /**
     * Each option is independent. modeCMD applies every option that is set, and prints the current
     * modes only when none is set.
     */
    static OptionSet  modeSpec= new OptionSet (new Option[] { 
                    traceOpt,
                    echoOpt,
                    verboseOpt,
                    debugOpt,
                    commDetailsOpt },
                    null);

    /**
     * Class used by register when the third argument is omitted. loadPlugin widens a dot-free name
     * such as "OPApplet" to com.ibm.jc.tools.OPAppletPlugin.
     */
    static StringData         plugin=    new StringData("plugin",
            "A fully qualified class name specifying a class\n"+
            "implementing com.ibm.jc.tools.JCShellPlugin interface.\n"+
            "If omitted com.ibm.jc.tools.OPAppletPlugin is used.\n"+
            "The class com.ibm.jc.tools.<plugin>Plugin is also checked\n"+
            "if plugin does not contain any dots.","com.ibm.jc.tools.OPAppletPlugin");
    static JCApduData       aidData=    new JCApduData("aid","AID data (syntax see :send)",null);
    static StringData       nickName=    new StringData("name","Nick name of the applet",null);
    static ArgBlock         registerBlock= new ArgBlock(new ArgEater[] {
        nickName,
        aidData,
        plugin
    },
    		"Introduce an applet to the shell.",2,false);
    static ArgBlock         registerSpec= new ArgBlock(new ArgEater[] {
        registerBlock
    },
    		"List or introduce an applet to the shell.",0,false);

    /**
     * Unit suffixes and their factors, paired by index: "ms" scales by 1, "s" by 1000, and an
     * empty suffix by 1000.
     */
    static String[] unitNames= { "ms", "s", "" };
    static long[]    unitScales= {1,1000,1000};

    /**
     * Shared by atr and card through timeoutOpt. resetCard passes it to the JCard as the card-wait
     * time and traces it in milliseconds. The default is 0.
     */
    static IntegerData  timeout=    new IntegerData("time[s|ms]","Time to wait for card.",0,0,0x7fffffff,unitNames,unitScales);
    static Option    timeoutOpt=  new Option ("time", 't', "Wait specified time until card is inserted.",timeout);
    static ArgBlock  atrSpec= new ArgBlock(new ArgEater[] {
        timeoutOpt
    },
    		"Reset inserted card and get ATR.\nThis command should be executed between opening a terminal and\n"+
    				"sending other card-related commands.", 0,false);

    static StringData         cmClassName=    new StringData("class-name",
            "Class which implements the Card Manager (subclassed com.ibm.jc.CardManager).",null);
    static Option   cmClassNameOpt=  new Option ("card-manager", 'c',
            "Defines which off-card Card Manager implementation to use.",
            cmClassName);
    
    
    
    /**
     * Card Manager AID for cardCMD. It is passed to CardManager.setAID whether or not
     * --card-manager-aid was given.
     */
    static JCApduData         cmaid=    new JCApduData("aid","Card Manager AID",null);
    static Option   cmaidOpt=  new Option ("card-manager-aid", 'a',
            "Desired Card Manager AID to be used.",cmaid);
    static Option   cmverbOpt=  new Option ("--verbose", 'v',
            "Print some FCI information.",null);
    /**
     * Option-only spec, so card takes no positional arguments. The wait time comes from the same
     * timeoutOpt that atr uses.
     */
    static OptionSet cardSpec= new OptionSet(new Option[] {
        timeoutOpt,
        cmClassNameOpt,
        cmaidOpt,
        cmverbOpt
    },
            "Reset inserted card, get ATR and select the Card Manager\n"+
            "via the default logical channel (zero).\n"+
            "Optionally wait for insertion, define a card manager AID\n"+
            "and/or a specific Card Manager implementation.\n"+
            "The default Card Manager AID is chosen based on Card Mask Id as follows :\n"+
           	"________________________________\n"+
            "MaskId\t\tAid \n"+
            "0-58\t\t0xA000000003000000 \n"+
            "59\t\t0xA000000151000000 \n"+
            "________________________________\n"+
            "default implementation behaves in accordance with Global\n"+
            "Plaform 2.1.1 (VOP 2.0.1').\n"+
            "This command implicitely registers the Card Manager plugin referencing\n"+
            "the desired Card Manager implementation with the JCShell under the\n"+
            "nickname \"cm\".");

    /**
     * All bytes of sendData.getData() are passed to the terminal or card by sendCMD.
     */
    static JCApduData         sendData=    new JCApduData("apdu",
            "Data syntax: HEX[|CHARS[|HEX...]]\n"+
            "where HEX is a possibly empty sequence of pairs of hex\n"+
            "digits forming a byte sequence. CHARS is a possibly empty\n"+
            "sequence of charaters. Their ASCII encoding forms a \n"+
            "sequence of bytes. The `|' switches modes (HEX/CHARS).\n"+
            "Additionally, nested elements of the form `#(...)' are \n"+
            "parsed. Instead of () you can also use the braces [], {},\n"+
            "<>. The `#(' element is replace by the number bytes \n"+
            "enclosed in the matching braces.\n"+
            "Examples:\n"+
            "   \"0102|ab|03 04|cd\"    ==> 01 02 61 62 03 04 63 64\n"+
            "   \"01#(|ab|#{FE FF})\"   ==> 01 05 61 62 02 FE FF",null);
    /**
     * Node address from 0 to 0xff, default 0. It is unused with --raw.
     */
    static IntegerData sendNad=  new IntegerData("NAD","node address (high nibble=DAD, low=SAD)",0,0,0xff,null,null);
    static Option   sendNadOpt=  new Option ("nad=", '\0', "APDU is sent to this node address (T=1)",sendNad);
    static IntegerData sendTime=  new IntegerData("timeout","time unit is device-dependent",0,0,0x7fffffff,null,null);
    static Option   sendTimeOpt=  new Option ("--timeout", 't', "max time to wait for response data in raw mode",sendTime);
    static Option   sendRawOpt=  new Option ("--raw", 'r',
            "data is sent in raw mode (not encapsulated in any protocol)",null);
    static OptionSet  sendOpts= new OptionSet(new Option[] {
        sendRawOpt,
        sendNadOpt,
        sendTimeOpt
    },null);
    static StringData         expctArg=    new StringData("pattern",null,null);
    /**
     * Optional patterns after the APDU. sendCMD calls checkExpectedResult only when at least one
     * pattern is present.
     */
    static ArgList            expects= new ArgList(null,
            "Description of expected responses. Each argument is\n"+
            "pattern decribing response as sequence of hexdigits\n"+
            "with embedded wild cards (*,?,[..]). A leading ! char\n"+
            "means NOT. Arguments '&' and '|' are interpreted as\n"+
            "the respective logical operators. The response is ok\n"+
            "if it matches the pattern and the logical expression.",
            expctArg,0,Integer.MAX_VALUE,false);
    static ArgBlock sendSpec=new ArgBlock(new ArgEater[] {
        sendOpts,
        sendData,
        expects
    },"Send APDU data (using negotiated protocol/channel or raw).",2,true);

    static StringData         exprArg=    new StringData("expr",null,null);
    static ArgList exprArgList= new ArgList(null,"Shell expression",
                exprArg,0,Integer.MAX_VALUE,false);
    /**
     * May carry an index suffix: setVarCMD splits "name[idx]" into the name and the text between
     * the brackets.
     */
    static StringData varName= new StringData("varname",null,"Variable name and optional array specifier");
    static Option defScopeOpt= new Option("--def",'d',
                "Update/create variable in defining scope. If var not defined use local scope.",null);
    static Option globalScopeOpt= new Option("--global",'g',
                "Update/create variable in global scope",null);
    static Option varQuoteOpt= new Option("--quote",'q',
                "Do not evaluate arguments as expression. If multiple arguments create an array.",null);
    /**
     * Option set first, then the variable name, then zero or more value arguments collected in
     * exprArgList.
     */
    static ArgBlock setVarSpec= new ArgBlock(new ArgEater[] {
        new OptionSet(new Option[] {
            defScopeOpt, globalScopeOpt,varQuoteOpt
        },null),
        varName,
        exprArgList
    },"Set specified variable.",2,false);            
    static ArgBlock clrVarSpec= new ArgBlock(new ArgEater[] {
    },"Clear variable pool",0,true);

    /**
     * listVariables compiles each pattern into a RegExp. A leading ! is stripped first and inverts
     * that pattern's result.
     */
    static StringData         varPattern=    new StringData("[pattern|!pattern]",null,null);
    static ArgList            patternList= new ArgList(null,
            "List only variables matching the listed patterns.\n"+
            "A leading !means the pattern must not match the variable\n"+
            "name.",
            varPattern,0,Integer.MAX_VALUE,false);
    
    static ArgBlock listVarsSpec= new ArgBlock(new ArgEater[] {
        patternList
    },
    			"List matching/all variables.", 0,true);
    
    static StringData appletName= new StringData("nickname",null,null);
    /**
     * A second positional string rather than an Option, so appletCMD checks by hand that it is
     * exactly -r or --reuse.
     */
    static StringData appletReuseOpt= new StringData("--reuse|-r",null,null);
    static ArgBlock appletSpec= new ArgBlock(new ArgEater[] {
        appletName,
        appletReuseOpt
    },"Switch to specified applet plugin. By default a new instance of the\n"+
      "desired plugin is created. If a plugin instance (with the same nickname)\n"+
      "currenlty active onanother logical channel is to be reused, then the\n"+
      "reuse option must be set. Reusing might make sense when communicating\n"+
      "with a multi-selectable applet.\n"+
      "If no nickname is provided, all registered plugins are listed.",0,false);
    static FileData capFileArg= new FileData("CAP-file","CAP file",null,false,4);
    static StringData         capPkgName= new StringData("package-name","Java package name.",null);
    static Option   capPkgOpt= new Option ("--package",'p',
                "Specify the Java package name to search for in the CAP-file. If this option isn't set, the first package found will be examined.",capPkgName);
    static ArgBlock capFileInfoSpec= new ArgBlock(new ArgEater[] {
        capPkgOpt,capFileArg
    },"Display CAP file information.");

    static Option capSignDbgOpt= new Option ("--debug",'d',
            " If this option is set, the DESCRIPTOR/DEBUG components are included\n" +
            "in the signatue.",null);
    
    static FileData capSignFileArg= new FileData("CAP-file","CAP file",null,false,4);
    static StringData         capSignPkgName= new StringData("package-name","Java package name.",null);
    static Option   capSignPkgOpt= new Option ("--package",'p',
              "Specify the Java package name to search for in the CAP-file. If this option isn't set, the first package found will be signed.",capSignPkgName);
    static StringData         capSignPinData= new StringData("PIN",
            "PIN to open the token referenced by tokenspec.",null);
    static Option   capSignPinOpt= new Option ("--tokenpin",'i',
            "Specify the PIN to open the token. Only used if token is PIN protected.",capSignPinData);
    static StringData         capSigntFile= new StringData("CAP-file","File name of the signed CAP-file.",null);
    static Option   capSigntFileOpt= new Option ("--target",'t',
            "If the CAP-file to be signed shall not be modified this option can be used to specify the location and name of the target (signed) CAP-file.",capSigntFile);
    static StringData         capSignToken=    new StringData("tokenspec",
            "Specify the token holding the key to be used for signature generation. In case of PK DAP possible token definitions are: \"pkcs11:<dllname>\" | \"windows\" | \"<PKCS#12-file>\" | \"<PKCS#8-file>\" | \"<hex-signature>\". For symetric DAP the tokenspec must be the 16 byte DES key (as HEX string) to be used for DAP generation. The string \"windows\" means to search the Windows system (CAPI) for a private key. You can also pass the signature directly.",null);
    /**
     * Security Domain AID for the DAP block, with an empty default. It goes to signCapFile or
     * appendDapBlock unchanged.
     */
    static JCApduData         capSignAID=    new JCApduData("AID","AID of Security Domain to verify this signature.","");
    static StringData         capSignAlg=    new StringData("VOP201|GP211","DAP generation algorithm.",null);
    static Option   capSignAlgOpt= new Option ("--algorithm",'a',
            "Defines whether the DAP generation algorithm defined in VOP 2.0.1' or the one\n"+
            "defined in Global Platform 2.1.1 is to be used. The default value is VOP201.",capSignAlg);
    
    static ArgBlock capSignSpec= new ArgBlock(new ArgEater[] {
        capSignDbgOpt,capSignPkgOpt,capSignPinOpt,capSigntFileOpt,capSignAlgOpt,capSignFileArg,capSignAID,capSignToken
    }, "Sign a package in a CAP-file. The resulting DAP information is stored in the CAP-file. Note: Signing a CAP-file implies invalidating (removing) all Load/Install Tokens in the CAP-file.");


    static FileData capClearFileArg= new FileData("CAP-file","CAP file",null,false,4);
    static StringData         capClearPkgName= new StringData("package-name","Java package name.",null);
    static Option   capClearPkgOpt= new Option ("--package",'p',
            "Specify the Java package name to search for in the CAP-file. If this option isn't set, the information for the first package found will be removed.",capClearPkgName);
    static ArgBlock capClearSpec= new ArgBlock(new ArgEater[] {
        capClearPkgOpt,capClearFileArg
    },"Remove DAP and Delegated Management information from a CAP-file.");

    static FileData laFileArg= new FileData("CAP-file","CAP file",null,false,4);
    static StringData         laPkgName= new StringData("package-name","Java package name.",null);
    static Option   laPkgOpt= new Option ("--package",'p',
            "Specify the Java package name to search for in the CAP-file. If this option isn't set, the first package found will be authorized for delegated loading.",laPkgName);
    static StringData         laPinData= new StringData("PIN",
            "PIN to open the token referenced by tokenspec.",null);
    static Option   laPinOpt= new Option ("--tokenpin",'i',
            "Specify the PIN to open the token. Only used if token is PIN protected.",laPinData);
    static StringData         laToken=    new StringData("tokenspec",
            "Specify the token holding the private key to be used for signature generation. Possible token definitions are: \"pkcs11:<dllname>\" | \"windows\" | \"<PKCS#12-file>\" | \"<PKCS#8-file>\" | \"<hex-signature>\". The string \"windows\" means to search your Windows system (CAPI) for a private key. You can also pass the signature directly.",null);
    static JCApduData         laSDAID=    new JCApduData("AID","AID of Security Domain.",null);
    static Option   laSDAIDOpt= new Option ("--sdaid",'s',
            "Specify the AID of the Security Domain to be associated with the package and it's applications (Card Manager is default).",laSDAID);
    static JCApduData         laParam=    new JCApduData("parameters","Load parameters in raw (TLV) format.",null);
    static Option   laParamOpt= new Option ("--params",'l',
            "Load parameters",laParam);
    static StringData         latFile= new StringData("CAP-file","File name of the authorized CAP-file.",null);
    static Option   latFileOpt= new Option ("--target",'t',
            "If the CAP-file to be authorized shall not be modified this option can beused to specify the location and name of the target (signed) CAP-file.",latFile);
    static ArgBlock laSpec= new ArgBlock(new ArgEater[] {
        laPkgOpt,laPinOpt,laSDAIDOpt,laParamOpt,latFileOpt,laFileArg,laToken
    },"Authorize a package in a CAP-file for delegated loading. The resulting Load Token information is stored in the CAP-file.");

    /**
     * Install privileges. capInstAuthCMD ORs one bit per set option into a single byte:
     * --security-domain 0x80, --sd-dap 0x40, --delegation 0x20, --cm-lock 0x10, --terminate 0x08,
     * --default 0x04, --pin-change 0x02, --mandated-dap 0x01.
     */
    static Option iaeOpt= new Option ("--delegation",'e',
            "Security Domain with delegated management.",null);
    static Option ialOpt= new Option ("--cm-lock",'l',
            "Card Manager lock permission.",null);
    static Option iatOpt= new Option ("--terminate",'t',
            "Card terminate permission.",null);
    static Option iadOpt= new Option ("--default",'d',
            "Implicit selectable (default) applet.",null);
    static Option iacOpt= new Option ("--pin-change",'c',
            "PIN change permission.",null);
    static Option iasOpt= new Option ("--security-domain",'s',
            "A Security Domain.",null);
    static Option iabOpt= new Option ("--sd-dap",'b',
            "Security Domain with DAP verification.",null);
    static Option iamOpt= new Option ("--mandated-dap",'m',
            "Security Domain with mandated DAP verification.",null);
    static FileData iaFileArg= new FileData("CAP-file","CAP file",null,false,4);
    static StringData         iaPkgName= new StringData("package-name","Java package name.",null);
    static Option   iaPkgOpt= new Option ("--package",'p',
            "Specify the Java package name to search for in the CAP-file. If this option isn't set, the first package found will be authorized for delegated installation.",iaPkgName);
    static StringData         iaPinData= new StringData("PIN",
            "PIN to open the token referenced by tokenspec.",null);
    static Option   iaPinOpt= new Option ("--tokenpin",'n',
            "Specify the PIN to open the token. Only used if token is PIN protected.",iaPinData);
    static StringData         iaToken=    new StringData("tokenspec",
            "Specify the token holding the private key to be used for signature generation. Possible token definitions are: \"pkcs11:<dllname>\" | \"windows\" | \"<PKCS#12-file>\" | \"<PKCS#8-file>\" | \"<hex-signature>\". The string \"windows\" means to search your Windows system (CAPI) for a private key. You can also pass the signature directly.",null);
    static JCApduData         iaInstAID=    new JCApduData("AID","Instance AID.","");
    static Option   iaInstAIDOpt= new Option ("--instaid",'i',
            "Specify the desired instance AID (applet AID is default).",iaInstAID);
    static JCApduData         iaParam=    new JCApduData("parameters","Install parameters (TLV format).",null);
    static Option   iaParamOpt= new Option ("--params",'u',
            "Application and/or system specific install parameters in TLV format.\n"+
            "Tags: 0xC9 - application specific parameters\n"+
            "      0xEF - system specific parametes:\n"+
            "        0xC6 - non volatile code space limit\n"+
            "        0xC7 - volatile data space limit\n"+
            "        0xC8 - non volatile data space limit",iaParam);
    static StringData         iatFile= new StringData("CAP-file","File name of the authorized CAP-file.",null);
    static Option   iatFileOpt= new Option ("--target",'f',
            "If the CAP-file to be authorized shall not be modified this option can beused to specify the location and name of the target (signed) CAP-file.",iatFile);
    static JCApduData         iaAppAID=    new JCApduData("applet-AID","AID of the applet in the package to be installed.",null);
    static ArgBlock iaSpec= new ArgBlock(new ArgEater[] {
        iaPinOpt,iaeOpt,ialOpt,iatOpt,iadOpt,iacOpt,iasOpt,iabOpt,iamOpt,iaPkgOpt,iaInstAIDOpt,iaParamOpt,iatFileOpt,iaAppAID,iaFileArg,iaToken
    },"Authorize a package in a CAP-file for delegated installation of an applet"+
    " of this package. The resulting Install Token information is stored in the CAP-file.");

    /**
     * These are separate Option objects from the install-token set, so each command's parse leaves
     * the other command's parsed state untouched.
     */
    static Option iaeOptExtradite= new Option ("--delegation",'e',
            "Security Domain with delegated management.",null);
    static Option ialOptExtradite= new Option ("--cm-lock",'l',
            "Card Manager lock permission.",null);
    static Option iatOptExtradite= new Option ("--terminate",'t',
            "Card terminate permission.",null);
    static Option iadOptExtradite= new Option ("--default",'d',
            "Implicit selectable (default) applet.",null);
    static Option iacOptExtradite= new Option ("--pin-change",'c',
            "PIN change permission.",null);
    static Option iabOptExtradite= new Option ("--sd-dap",'b',
            "Security Domain with DAP verification.",null);
    static Option iamOptExtradite= new Option ("--mandated-dap",'m',
            "Security Domain with mandated DAP verification.",null);
    static FileData iaFileArgExtradite= new FileData("CAP-file","CAP file",null,false,4);
    static StringData         iaPkgNameExtradite= new StringData("package-name","Java package name.",null);
    static Option   iaPkgOptExtradite= new Option ("--package",'p',
            "Specify the Java package name to search for in the CAP-file. If this option isn't set, the first package found will be authorized for delegated extradition.",iaPkgNameExtradite);
    static StringData         iaPinDataExtradite= new StringData("PIN",
            "PIN to open the token referenced by tokenspec.",null);
    static Option   iaPinOptExtradite= new Option ("--tokenpin",'n',
            "Specify the PIN to open the token. Only used if token is PIN protected.",iaPinDataExtradite);
    static StringData         iaTokenExtradite=    new StringData("tokenspec",
            "Specify the token holding the private key to be used for signature generation. Possible token definitions are: \"pkcs11:<dllname>\" | \"windows\" | \"<PKCS#12-file>\" | \"<PKCS#8-file>\" | \"<hex-signature>\". The string \"windows\" means to search your Windows system (CAPI) for a private key. You can also pass the signature directly.",null);
    static JCApduData iaSDAIDExtradite=new JCApduData("AID","AID of Security Domain.","");
    static Option   iaSDAIDOptExtradite= new Option ("--sdaid",'s',
        "Specify the AID of the Security Domain to be associated with the package and it's applications (Card Manager is default).",iaSDAIDExtradite); 

    static JCApduData iaInstAIDExtradite= new JCApduData("AID","Instance AID.","");
    static Option   iaInstAIDOptExtradite= new Option ("--instaid",'i',
            "Specify the desired instance AID (applet AID is default).",iaInstAIDExtradite);
    static JCApduData         iaParamExtradite=    new JCApduData("parameters","Install parameters (TLV format).",null);
    static Option   iaParamOptExtradite= new Option ("--params",'u',
            "Application and/or system specific install parameters in TLV format.\n"+
            "Tags: 0xC9 - application specific parameters\n"+
            "      0xEF - system specific parametes:\n"+
            "        0xC6 - non volatile code space limit\n"+
            "        0xC7 - volatile data space limit\n"+
            "        0xC8 - non volatile data space limit",iaParamExtradite);
    static StringData         iatFileExtradite= new StringData("CAP-file",
            "File name of the authorized CAP-file.",null);
    static Option   iatFileOptExtradite= new Option ("--target",'f',
            "If the CAP-file to be authorized shall not be modified this option can beused to specify the location and name of the target (signed) CAP-file.",iatFileExtradite);
    static JCApduData         iaAppAIDExtradite=    new JCApduData("applet-AID",
            "AID of the applet in the package to be extradited.",null);
    static ArgBlock iaSpecExtradite= new ArgBlock(new ArgEater[] {
        iaSDAIDOptExtradite,iaPinOptExtradite,iaeOptExtradite,ialOptExtradite,iatOptExtradite,iadOptExtradite,iacOptExtradite,iabOptExtradite,iamOptExtradite,iaPkgOptExtradite,iaInstAIDOptExtradite,iaParamOptExtradite,iatFileOptExtradite,iaAppAIDExtradite,iaFileArgExtradite, iaTokenExtradite
    },
    		"Authorize a package in a CAP-file for delegated extradition of an applet"+
            " of this package. The resulting Install Token information is stored in the CAP-file.");    

    static Option daeOpt= new Option ("--delegation",'e',
            "Security Domain with delegated management.",null);
    static Option dalOpt= new Option ("--cm-lock",'l',
            "Card Manager lock permission.",null);
    static Option datOpt= new Option ("--terminate",'t',
            "Card terminate permission.",null);
    static Option dadOpt= new Option ("--default",'d',
            "Implicit delete (default) applet.",null);
    static Option dacOpt= new Option ("--pin-delete",'c',
            "PIN delete permission.",null);
    static Option dabOpt= new Option ("--sd-dap",'b',
            "Security Domain with DAP verification.",null);
    static FileData daFileArgDelete= new FileData("CAP-file","CAP file",null,false,4);
    static StringData      daPkgNameDelete= new StringData("package-name","Java package name.",null);
    static Option daPkgOptDelete= new Option ("--package",'p',
            "Specify the Java package name to search for in the CAP-file. If this option isn't set, the first package found will be authorized for delegated deletion.",daPkgNameDelete);
    static StringData      daPinDataDelete= new StringData("PIN",
            "PIN to open the token referenced by tokenspec.",null);
    static Option daPinOptDelete= new Option ("--tokenpin",'n',
            "Specify the PIN to open the token. Only used if token is PIN protected.",daPinDataDelete);
    static StringData      daTokenDelete=    new StringData("tokenspec",
            "Specify the token holding the private key to be used for signature generation. Possible token definitions are: \"pkcs11:<dllname>\" | \"windows\" | \"<PKCS#12-file>\" | \"<PKCS#8-file>\" | \"<hex-signature>\". The string \"windows\" means to search your Windows system (CAPI) for a private key. You can also pass the signature directly.",null);

    /**
     * Identification Number, Image Number and Token Identifier each reach the delete token only
     * when their option is set; otherwise null is passed.
     */
    static JCApduData daSdIdDelete=new JCApduData("Identification Number","Identification Number of the Security Domain with the Token Verification privilege.","");
    static Option   daSdIdOptDelete= new Option ("--sdid",'s',
            "Specify the desired Identification Number of the Security Domain with the Token Verification privilege.",daSdIdDelete);

    static JCApduData daSdImgDelete=new JCApduData("Image Number","Image number of the Security Domain with the Token Verification privilege.","");
    static Option   daSdImgOptDelete= new Option ("--sdimg",'m',
            "Specify the desired Image number of the Security Domain with the Token Verification privilege.",daSdImgDelete);

    static JCApduData daTokenIdDelete=new JCApduData("Token Identifier","Token identifier/number (digital signature counter).","");
    static Option   daTokenIdOptDelete= new Option ("--tokenid",'t',
            "Specify the desired Token identifier/number (digital signature counter).",daTokenIdDelete);

    static StringData      datFileDelete= new StringData("CAP-file",
            "File name of the authorized CAP-file.",null);
    static Option datFileOptDelete= new Option ("--target",'f',
            "If the CAP-file to be authorized shall not be modified this option can beused to specify the location and name of the target (signed) CAP-file.",datFileDelete);
    static JCApduData         daAppAIDDelete=    new JCApduData("Applet-AID",
            "AID of the applet in the package to be deleted.",null);
    static ArgBlock daSpecDelete= new ArgBlock(new ArgEater[] {
        daeOpt,dalOpt,datOpt,dadOpt,dacOpt,dabOpt,
        daPinOptDelete,daPkgOptDelete,daSdIdOptDelete,daSdImgOptDelete,daTokenIdOptDelete,datFileOptDelete,daAppAIDDelete,daFileArgDelete,daTokenDelete
    },
    	"Authorize a package in a CAP-file for delegated deletion of an applet"+
        " of this package. The resulting Delete Token information is stored in the CAP-file.");

    /**
     * Protocol type and media, each from 0 to 0xF. changeProtocolCMD packs media into the high
     * nibble and type into the low nibble of one byte.
     */
    static IntegerData          protocolType= new IntegerData("PROTOCOL_TYPE",null,0,0,0xF,null,null);
    static Option changeProtocolOptionType=  new Option ("--pt", 't',
            "Protocol Type provided in hex, in Range <0x0-0xF>",protocolType);    
    static IntegerData protocolMedia= new IntegerData("PROTOCOL_MEDIA",null,0,0,0xF,null,null);    
    static Option changeProtocolOptionMedia=  new Option ("--pm", 'm',
            "Protocol Media provided in hex, in Range <0x0-0xF>",protocolMedia);    
    static OptionSet changeProtocolSpec= new OptionSet(new Option[] {
        changeProtocolOptionType,changeProtocolOptionMedia
    },
    		"Changes the Simulator behaviour \n" +
    		"Changes the return value of APDU.getProtocol()\n" +
    		"Valid Values are as : \n" +
    		"|--------------------------------------------| \n"+
    		"| PROTOCOL_MEDIA            PROTOCOL_TYPE    | \n"+
    		"|--------------------------------------------| \n"+
    		"| 0x0                        0x0             | T=0, contact mode \n"+
    		"| 0x0                        0x1             | T=1, contact mode, block mode \n"+
    		"| 0x8                        0x0             | T=CL, TYPE_A, T0 \n"+	
    		"| 0x8                        0x1             | T=CL, TYPE_A, T1 \n"+	
    		"| 0x9                        0x0             | T=CL, TYPE_B, T0 \n"+	
    		"| 0x9                        0x1             | T=CL, TYPE_B, T1 \n"+
    		"|--------------------------------------------| \n "+
    		"\nExample : /change-protocol -m 0x0 -t 0x0 \n"
    		);    
    
    static JCApduData selAID=   new JCApduData("AID","AID of applet to be selected",null);
    /**
     * The default -4 lies outside 0 to 3 and means no channel argument was given, so selectCMD
     * selects on the current channel.
     */
    static IntegerData selCH=  new IntegerData("<0-3>","Target logical channel (current channel is default).",-4,0,3,null,null);
    static ArgBlock selSpec=    new ArgBlock(new ArgEater[] {
        selAID,
        selCH
    },
    		"Selects an applet either on the current logical channel or optionally\n"+
            "on another, possibly new, logical channel. If the target channel is\n"+
            "already open the assigned applet plugin, if any, is reused.\n"+
            "If the select FCI returned by the applet includes a remote object\n" +
            "reference and there is no applet plugin selected or the current\n" +
            "applet plugin is the Card Manager plugin, then it is automatically\n"+
            "switched to the JCRMI plugin.",1,false);

    static IntegerData delay=   new IntegerData("time[s|ms]","Time to sleep.",0,0,0x7fffffff,unitNames,unitScales);
    static ArgBlock sleepSpec=  new ArgBlock(new ArgEater[] {
        delay
    },
    		"Delay execution for given amount of time.", 1,false);
    static IntegerData      setCH=  new IntegerData("<0-3>","Desired logical channel.",0,0,3,null,null);
    static ArgBlock setCHSpec=    new ArgBlock(new ArgEater[] {
        setCH
    },
    		"Sets the logical channel number used in any subsequent APDU communication.\n"+
            "The CLA byte of any APDU header sent to the card is automatically modified\n"+
            "to reflect the logical channel number as defined in ISO 7816-4. Modification\n"+
            "only takes place if the original CLA byte indicates channel zero, otherwise\n"+
            "the given channel info is maintained.\n"+
            "By default the logical channel number is zero.\n"+
            "Note: Normally the current channel number is implicitely modified by the\n"+
            "commands \"/channel\" or \"/manage-channel\" and thus it is not necessary\n"+
            "to use this command under normal circumstances.", 0,false);

    /**
     * Compared case-insensitively with "open" and "close". Any other word makes manageChannelCMD
     * throw IllegalArgumentException.
     */
    static StringData      manCH=  new StringData("open|close","Channel management operation.",null);
    static ArgBlock manCHSpec=    new ArgBlock(new ArgEater[] {
        manCH
    },
    		"ISO 7816-4/Global Platform MANAGE CHANNEL command.\n"+
    		"Either opens the next available supplementary logical channel or closes the\n"+
    		" current logical channel.\n"+
    		"Upon opening a channel the new channel becomes the current channel.\n"+
    		"Upon closing a supplementary channel the default channel (zero) becomes\n"+
    		"the current channel.", 1,false);

    /**
     * Target channel for channelCMD. It is read only when chSpec reports an argument; otherwise
     * the command lists the channels.
     */
    static IntegerData      chNo=  new IntegerData("<0-3>","Logical channel to switch to.",0,0,3,null,null);
    static ArgBlock chSpec=    new ArgBlock(new ArgEater[] {
        chNo
    },
            "ISO 7816-4/Global Platform MANAGE CHANNEL command.\n"+
            "Either opens the next available supplementary logical channel or closes the\n"+
            "current logical channel.\n"+
            "Upon opening a channel the new channel becomes the current channel.\n"+
            "Upon closing a supplementary channel the default channel (zero) becomes\n"+
            "the current channel.\n"+
            "If no channel parameter is provided, this command only lists the logical\n"+
            "channels currently open. The channel with the \"*\" is the one currently\n"+
            "active within the JCShell.", 0,false);

    
    /**
     * Switch command.
     */
    public void execute(int mode,String cmdName,int cmdNo,String args[]) {
        // Each case forwards the same four arguments to one handler. CMD_help and CMD_help_1 share
        // helpCMD, which uses the command name ("?" or not) to choose between usage and detailed
        // help.
        switch (cmdNo) {
            case CMD_quit:
                quitCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_help:
                helpCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_help_1:
                helpCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_version:
                versionCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_log:
                logCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_atr:
                atrCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_applet:
                appletCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_capFileInfo:
                capFileInfoCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_capSign:
                capSignCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_capClear:
                capClearCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_capLoadAuth:
                capLoadAuthCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_capInstAuth:
                capInstAuthCMD(mode,cmdName,cmdNo,args);
            break;
            case CMD_capExtraditeAuth:
                capExtraditeAuthCMD(mode,cmdName,cmdNo,args);
            break;
            case CMD_capDeleteAuth:
                capDeleteAuthCMD(mode,cmdName,cmdNo,args);
            break;
            case CMD_card:
                cardCMD(mode,cmdName,cmdNo,args);
            break;
            case CMD_changeprotocol:
                changeProtocolCMD(mode,cmdName,cmdNo,args);
            break;
            case CMD_channel:
                channelCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_clrVar:
                clrVarCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_close:
                closeCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_echo:
                echoCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_error:
                errorCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_exec:
                execCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_expr:
                exprCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_glob:
                globCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_identify:
                identifyCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_listVars:
                listVarsCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_manageChannel:
                manageChannelCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_mode:
                modeCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_printf:
                printfCMD(mode,cmdName,cmdNo,args);
            break;
            
            case CMD_select:
                selectCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_send:
                sendCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_setChannel:
                setChannelCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_setVar:
                setVarCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_sleep:
                sleepCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_terminal:
                terminalCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_register:
                registerCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_rEcho:
                rEchoCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_listReaders:
                listReadersCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_startTimer:
                startTimerCMD(mode,cmdName,cmdNo,args);
            break;

            case CMD_stopTimer:
                stopTimerCMD(mode,cmdName,cmdNo,args);
            break;

            // Every number without a case ends here, including CMD_dialog, CMD_robot, CMD_remote
            // and CMD_testSuite.
            default:
                throw new IllegalArgumentException("Internal error - unhandled comand: "+cmdName+" "+cmdNo);
        }
    }
	/*Starts a single timer. The following timer Id will be stored in timer.id variables.*/  
	protected void startTimerCMD(int mode, String name, int id, String[] args) {
		// When parsing against the spec returns false, the handler does nothing more. Most
		// handlers below open with this same guard.
		if (!execute(mode, name, args, startTimerSpec))
			return;
		// Without --id, the lowest free id from 1 to 15 is taken. For example, with timers 1 and 3
		// running, the loop picks 2.
		if(!startTimerIdOption.isSet())
		{
			// There are fifteen ids from 1 to 15, so a full table means the search below could
			// find no free id.
			if(timerTable.size()>= 15)
			{
				JCShell.error("No more timers allowed. Capacity reached");
				return;
			}
			for(int i=1;i<=15;i++)
			{
				if(timerTable.get(Integer.toHexString(i))==null)
				{
					// timer.id goes to scope 0 at top level and to scope 2 inside a script, the
					// same split used by every variable write in this class. stopTimerCMD reads it
					// back from the matching scope.
					if(JCShell.scriptLevel == 0)
						JCShell.setVariable(0,"timer.id",Integer.toHexString(i));
					else
						JCShell.setVariable(2,"timer.id",Integer.toHexString(i));
					// The start time is stored as hex milliseconds, and stopTimer parses it back
					// with radix 16.
					timerTable.put(Integer.toHexString(i),Long.toHexString(System.currentTimeMillis()));
					// Pushed after the table entry, so the stack top is the most recently started
					// timer.
					timerIdStack.push(Integer.toHexString(i));
					return;
				}
			}
			return;
		}
		// An explicit id must lie in 1 to 15, because the parser's own range is wider.
		int idvalue= startTimerId.getInt();
		if(idvalue < 1 || idvalue > 15)
		{
			JCShell.error("Id should be between 0x1 and 0xF.");
			return;
		}
		// An id already present on the start stack is rejected as not unique, for example a second
		// "start-timer -i 2" while timer 2 runs.
		if((timerIdStack.search(Integer.toHexString(idvalue))) != -1)
		{	
			JCShell.error("Id 0x"+Integer.toHexString(idvalue)+" is not unique");
			return;
		}
		if(JCShell.scriptLevel == 0)
			JCShell.setVariable(0,"timer.id",Integer.toHexString(idvalue));
		else
			JCShell.setVariable(2,"timer.id",Integer.toHexString(idvalue));
		timerTable.put(Integer.toHexString(idvalue),Long.toHexString(System.currentTimeMillis()));
		timerIdStack.push(Integer.toHexString(idvalue));
		
	}
	/*Stops timer if parameter is provided, otherwise checks timer from previous success start
	and executes accordingly*/
	protected void stopTimerCMD(int mode, String name, int id, String[] args) {
		if (!execute(mode, name, args, stopTimerSpec))
			return;
		int timeridValue=0;
		// With --id, the id must be in 1 to 15 and still have a table entry. For example, --id 5
		// after timer 5 was stopped is rejected.
		if(stopTimerIdOption.isSet())
		{
			timeridValue = stopTimerId.getInt();
			if(timerTable.get(Integer.toHexString(timeridValue))==null || timeridValue<1 || timeridValue>15)
			{
				JCShell.error("Id 0x"+Integer.toHexString(timeridValue)+" is Invalid or doesn't exist anymore ");
				return;
			}
		}
		else
		{	Object tempObject=null;
			// Without --id, the timer named by timer.id is stopped. After starts and stops made by
			// these commands, that is the newest timer still on the stack.
			if(JCShell.scriptLevel == 0)
				tempObject= JCShell.getVariable(0,"timer.id");
			else
				tempObject= JCShell.getVariable(2,"timer.id");
			if(tempObject ==null)
			{
				JCShell.error("No valid timer Id exists.");
				return;
			}
			// timer.id holds hex text, so "a" parses to 10. The value "0" is what stopTimer stores
			// once no timer remains.
			timeridValue=Integer.parseInt((String)tempObject,16);
			if(timeridValue==0)
			{
				JCShell.error("No valid timer Id exists.");
				return;
			}
		}	
		stopTimer(timeridValue);
	}
	/*checks whether timer id passed was last started timer id, if yes then it will be stopped and it will be removed
	from the stack of started timers(if any)*/
	private void stopTimer(int id)
	{
		// Stopping a timer that is not the newest on the stack removes only its table entry. Its
		// stack entry stays, and timer.id keeps naming the newest timer.
		if(id != Integer.parseInt((String)timerIdStack.peek(),16))
		{
			// Elapsed time is now minus the stored start, written as hex milliseconds, so 1500 ms
			// becomes "5dc".
			long startTime= Long.parseLong((String)timerTable.get(Integer.toHexString(id)),16); 
			timerTable.remove(Integer.toHexString(id));
			if(JCShell.scriptLevel == 0)
				JCShell.setVariable(0,"timer.execution.time",Long.toHexString(System.currentTimeMillis()-startTime));	
			else
				JCShell.setVariable(2,"timer.execution.time",Long.toHexString(System.currentTimeMillis()-startTime));
			return;
		}
		long startTime= Long.parseLong((String)timerTable.get(Integer.toHexString(id)),16); 
		// The newest timer is popped and removed before the sweep below, so the sweep starts at
		// the timer under it.
		timerIdStack.pop();
		timerTable.remove(Integer.toHexString(id));
		if(JCShell.scriptLevel == 0)
			JCShell.setVariable(0,"timer.execution.time",Long.toHexString(System.currentTimeMillis()-startTime));
		else
			JCShell.setVariable(2,"timer.execution.time",Long.toHexString(System.currentTimeMillis()-startTime));
		try
		{	
			// Pops stack entries whose timers were already stopped out of order. Example: start 1,
			// 2 and 3, stop 2, then stop 3. After 3 is popped the top is 2, which has no table
			// entry, so 2 is popped too and timer.id becomes "1".
			while(timerTable.get(timerIdStack.peek())==null)
				timerIdStack.pop();
		}
		catch(EmptyStackException e)
		{
			// peek on an emptied stack throws EmptyStackException, which here means no timers
			// remain, so timer.id is reset to "0".
			if(JCShell.scriptLevel == 0)
				JCShell.setVariable(0,"timer.id","0");
			else
				JCShell.setVariable(2,"timer.id","0");
			return;
		}	
		if(JCShell.scriptLevel == 0)
			JCShell.setVariable(0,"timer.id",(String)timerIdStack.peek());
		else
			JCShell.setVariable(2,"timer.id",(String)timerIdStack.peek());
		
	}
    /**
     * Mode 1 is rejected and modes 2 and 3 print usage, with mode 3 adding a one-line description;
     * mode 0 prints the version. Handlers below that do not parse a spec follow the same pattern.
     */
    protected void versionCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (mode == 1)
            throwModeNotSupported(mode);

        if (mode == 3 || mode == 2) {
            JCShell.println("usage: "+cmd);
            if (mode == 3)
                JCShell.println("Display the current program version.");
        } else {
            JCShell.println(JCShell.getVersion());
        }
    }
    
	/**
	 * Prints each reader from CardHelper.listReaders with a label chosen from its integer type: 17
	 * SIMULATOR, 4 PCSC, 1 T=CL, 8 I2C, 9 SPI.
	 */
	protected void listReadersCMD(int mode, String name, int id, String[] args) {
		if (mode == 1)
			throwModeNotSupported(mode);

		if (mode == 3 || mode == 2) {
			JCShell.println("usage: " + name);
			if (mode == 3)
				JCShell.println("Display the list of the Readers currently connected to System.");
		} else {
			Hashtable listReaders=CardHelper.listReaders();
			JCShell.println("----------------------");
			JCShell.println("Name ( Type )");
			JCShell.println("----------------------");
			// A null map prints the header followed by one blank line.
			if(listReaders == null)
			{

				JCShell.println("");
				return;
			}
			// Uses Hashtable enumeration order, so readers are not sorted by name.
			Enumeration readers = listReaders.keys();
			while(readers.hasMoreElements())
			{
				Object key = readers.nextElement();
				JCShell.print(key.toString().trim()+"\t( ");
				if(((Integer)listReaders.get(key)).intValue() == 17)
					JCShell.print("SIMULATOR )");
				else if(((Integer)listReaders.get(key)).intValue() == 4)
					JCShell.print("PCSC )");
				else if(((Integer)listReaders.get(key)).intValue() == 1)
					JCShell.print("T=CL )");
				else if(((Integer)listReaders.get(key)).intValue() == 8)
	                JCShell.print("I2C )");	
				else if(((Integer)listReaders.get(key)).intValue() == 9)
	                JCShell.print("SPI )");
				JCShell.println("");
			}
		}
	}


    /**
     * Runs external programs. There are four paths, tried in order: listing or killing all
     * asynchronous processes, killing one by label, writing input to a running process with --in,
     * and launching a new process, which is waited for unless --async is set.
     */
    protected void execCMD(int mode,String cmd,int cmdNo,String args[])
        {
        if (!execute(mode,cmd,args,execSpec))
            return;

        // No command follows the options and no --in is given. The command lists the registered
        // asynchronous processes, or with --kill destroys all of them.
        if (execSpec.nArgs() <= 1 && !execParamPassOpt.isSet()) {
            if (!execKillOpt.isSet())
                JCShell.println("Label_____Command_argments______");
            // With --kill, each process is destroyed and removed. A failed destroy prints a
            // message and leaves that entry in the map.
            for (Enumeration e=processMap.keys(); e.hasMoreElements();) {
                String label= (String)e.nextElement();
                Object[] entry= (Object[])processMap.get(label);
                String state= "";
                if (execKillOpt.isSet())
                    try {
                            ((Process)entry[1]).destroy();
                            processMap.remove(label);
                            state= " ...killed.";
                    } catch (Exception ex) {
                            JCShell.println("Failed to kill process <"+entry[0]+">: "+ex);
                        continue;
                    }
                JCShell.println(JCShell.pad(label,10,false)+entry[0]+state);
                }
            return;
            }

        // With --kill and a command argument, that argument is the label of one asynchronous
        // process.
        if (execKillOpt.isSet()) {
            String label= execCmd.getString();
            Object[] entry= (Object[])processMap.get(label);
            if (entry == null) {
                    JCShell.error("No such process label: "+label);
                    return;
                }
            try {
                    ((Process)entry[1]).destroy();
                    processMap.remove(label);
                JCShell.println("Process killed.");
            } catch (Exception ex) {
                    JCShell.error("Failed to kill process <"+entry[0]+">: "+ex);
                }
            return;
        }

        // With --in, the first space-separated word is the label and the rest are written in order
        // to the process's stdin. The words are written back to back with no separator, so "--in
        // job a b" sends "ab".
        if (execParamPassOpt.isSet()) {
            String[] split = execParam.getString().split(" ");
            if (split == null) {
                JCShell.error("Wrong parameters ");
                return;
            }
            String id = split[0];
            Object[] entry= (Object[])processMap.get(id);
            if (entry == null) {
                JCShell.error("No such process label: "+id);
                return;
            }
            final Process labelled=(Process)entry[1];
            final String[] inputs=new String[split.length-1];
            System.arraycopy(split,1,inputs,0,inputs.length);
            // Writing runs on its own thread, so a process that is slow to read does not block the
            // shell. Write errors are swallowed.
            new Thread(){
                public void run(){
                    OutputStream opstream= labelled.getOutputStream();
                    try {

                        for(int i=0;i<inputs.length;i++) {
                                opstream.write(inputs[i].getBytes());
                                opstream.flush();
                            }
                    } catch (Exception e) {
                    } finally {
                        try {
                                opstream.flush();
                        }
                        catch(IOException io) {
                        }
                    }
                }
            }.start();
            return;
        }

        // descr[0] receives the program path and descr[1..n] the arguments. cmdArgs holds the same
        // content joined by spaces and is used only in the process listing.
        String descr[]= new String[execArgs.numberOfArgs()+1];
        // cmd is reused for the program name from here on.
        String cmdArgs= cmd= execCmd.getString();
        int i= 0;
        for (int ni= execArgs.numberOfArgs(); i < ni; i++) {
            execArgs.getNthArg(i,execArg);
            cmdArgs+= " "+(descr[i+1]= execArg.getString());
            }
        descr[0]= cmd;

        // The program path is resolved in this order: the name as given if that file exists;
        // otherwise, if the name has no separator, each directory in the ';'-separated exec.dir
        // variable is tried, and the first existing candidate wins. If none exists, file stays at
        // the last candidate, or at the bare name when exec.dir is unset.
        File file= new File(cmd);
        if (file.exists() == false && descr[0].indexOf(File.separator) == -1) {
            String execDir= null;
            if (JCShell.scriptLevel == 0)
                execDir= (String)JCShell.getVariable(0,"exec.dir");
            else
                execDir= (String)JCShell.getVariable(2,"exec.dir");

            if (execDir != null) {
                                    String dirs[] = execDir.split(";");
                                    for(int diri=0;diri<dirs.length;diri++) {
                                                // A directory entry may or may not end with the
                                                // separator; both forms produce dir, separator,
                                                // name. For example, "tools;bin/" with name "x"
                                                // tries tools/x and then bin/x on a '/' system.
                                                if(dirs[diri].endsWith(File.separator))
                                                        file= new File(dirs[diri]+descr[0]);
                                                else
                                                        file= new File(dirs[diri]+File.separator+descr[0]);
                                                if(file.exists())
                                                        break;
                                    }
            }
        }

        Process process;
        try {
            // The absolute path replaces the name, so a relative name is resolved against the JVM
            // working directory before Runtime.exec runs it.
            descr[0]= file.getAbsolutePath();
            process= Runtime.getRuntime().exec(descr);
        } catch (Exception ex) {
            JCShell.error("Exec failed: "+ex);
            return;
        }

        // Label for the process map and the output tables: the --label value if given, otherwise
        // the next processNum.
        final String label=    execLabelOpt.isSet() ? execLabel.getString() : Integer.toString(processNum++);
        final Process p= process;
        final boolean silent= execSilentOpt.isSet();
        // The reader thread copies stdout to the shell output unless --silent is set and also
        // collects it, while a helper thread collects stderr. Both results are stored by label
        // once stdout ends.
        Thread thread = new Thread() {
            public void run() {
                String id=label;
                StringBuffer stdOut= new StringBuffer();
                StringBuffer stdErr= new StringBuffer();
                InputStream istream= p.getInputStream();
                final InputStream errstream = p.getErrorStream();
                OutputStream ostream= JCShell.getOutputStream();
                byte[] chars= new byte[1024];
                final byte[] eChars= new byte[1024];
                // stderr is copied on its own thread until end of stream, so a full stderr pipe
                // cannot stall the process while stdout is being read.
                final StringBuffer errText= new StringBuffer();
                Thread errThread= new Thread() {
                    public void run() {
                        try {
                            int en;
                            while ((en= errstream.read(eChars)) >= 0) {
                                // Collected text is discarded each time it reaches 10000
                                // characters, so only output after the last reset is kept. Stdout
                                // below uses the same rule.
                                if(errText.length() >= 10000)
                                        errText.setLength(0);
                                if (en > 0)
                                    errText.append(new String(eChars,0,en));
                            }
                        } catch (IOException ex) {
                        }
                    }
                };
                errThread.start();
                try {
                    int n= 0;
                    // read returns -1 at end of stream, which ends the loop. A read of 0 bytes
                    // appends nothing.
                    while (n >= 0) {
                        n= istream.read(chars);
                        if (!silent && n > 0) {
                            ostream.write(chars,0,n);
                            ostream.flush();
                        }
                        if(n > 0) {
                            if(stdOut.length() >= 10000)
                                    stdOut= new StringBuffer();
                            stdOut.append(new String(chars,0,n));
                        }
                    }

                    // Joining the stderr thread first ensures errText is complete before it is
                    // stored.
                    errThread.join();
                    stdErr= errText;
                    if(stdOut != null)
                            execOutputs.put(id,stdOut.toString().trim());
                    if(stdErr != null)
                            execErrors.put(id,stdErr.toString().trim());
                } catch (Exception ex) {
                } finally {
                    try {
                            ostream.flush();
                    }catch(IOException io) {
                    }
                }
            }
        };
        thread.start();

        // Synchronous run: the exit code becomes the return value. Joining the reader thread
        // ensures execOutputs and execErrors hold this run's text before it is copied to
        // exec.output and exec.errorlog.
        if (!execAsyncOpt.isSet()) {
            try {
                    JCShell.setReturnValue(Integer.toString(process.waitFor()));
                    thread.join();
                if (JCShell.scriptLevel == 0) {
                    if(execOutputs.get(label) != null)
                            JCShell.setVariable(0,"exec.output",execOutputs.get(label));
                    if(execErrors.get(label) != null)
                            JCShell.setVariable(0,"exec.errorlog",execErrors.get(label));
                } else {
                    if(execOutputs.get(label) != null)
                            JCShell.setVariable(2,"exec.output",execOutputs.get(label));
                    if(execErrors.get(label) != null)
                            JCShell.setVariable(2,"exec.errorlog",execErrors.get(label));
                }
            } catch (Exception ex) {
                JCShell.error("Wait for process failed: "+ex);
                return;
            }
        }
        else {
                // Asynchronous run: the process is registered for listing, killing and --in. The
                // label-specific variables receive only what is stored for this label at this
                // moment, which can be text from an earlier run under the same label.
                processMap.put(label,new Object[] { cmdArgs, process });
            if(execLabelOpt.isSet()) {
                    if (JCShell.scriptLevel == 0) {
                            if(execOutputs.get(label) != null)
                                    JCShell.setVariable(0,"exec.output."+label,execOutputs.get(label));
                            if(execErrors.get(label) != null)
                                    JCShell.setVariable(0,"exec.errorlog."+label,execErrors.get(label));
                    } else {
                            if(execOutputs.get(label) != null)
                                    JCShell.setVariable(2,"exec.output."+label,execOutputs.get(label));
                            if(execErrors.get(label) != null)
                                    JCShell.setVariable(2,"exec.errorlog."+label,execErrors.get(label));
                    }
            }
        }
        // --store applies to synchronous runs only. Newlines become spaces and the output is split
        // on spaces into exec.output.1, exec.output.2, and so on. For example, "ok 42\nend" gives
        // ok, 42 and end. Consecutive spaces produce empty words.
        if(execStoreOpt.isSet() && !execAsyncOpt.isSet()) {
                if(execOutputs.get(label) != null) {
                    String[] words= ((String)execOutputs.get(label)).replace('\n',' ').split(" ");
                    for(int j=0;j<words.length && j != Integer.MAX_VALUE-1;j++) {
                            if(JCShell.scriptLevel == 0) {
                                    JCShell.setVariable(0,"exec.output."+Integer.toString(j+1),words[j]);
                            } else {
                                    JCShell.setVariable(2,"exec.output."+Integer.toString(j+1),words[j]);
                            }
                    }

                }
        }

        }

    protected void quitCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (mode == 1)
            throwModeNotSupported(mode);

        if (mode == 3 || mode == 2) {
            JCShell.println("usage: "+cmd+" [[exit-value] msg..]");
            if (mode == 3)
                JCShell.println("Quit shell process with the given exit status (defaults to 0).");
        } else {
            // args[0] is the exit status, defaulting to 0. Any further arguments are printed as
            // one line before exiting.
            int retCode= 0;
                        if (args.length > 0)
                                retCode= JCShell.getInt(args[0]);
                        if(args.length > 1)
                                JCShell.println((new JCShell.Words(args,1,args.length-1)).toString());
                        // The shell exits with "Bye" only when sendEvent(1, null) returns false.
                        if(!JCShell.sendEvent(1,null))
                JCShell.exit(retCode,"Bye");
        }
    }

    protected void helpCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (mode == 1)
            throwModeNotSupported(mode);

        if (mode == 3 || mode == 2) {
            JCShell.println("usage: "+cmd+" [topic]");
            if (mode == 3)
                JCShell.println(
                    "List all commands or print "+(cmd.equals("?")?
                    "usage":"detailed")+" information\n"+
                    "about a specific command.");
            return;
        }
        // Without a topic, the commands of the shell plugin and of the current applet plugin are
        // merged, the hidden names below are removed, and the result is sorted and printed in
        // columns at most 79 characters wide.
        if (args.length == 0) {
            // These names are left out of the topic-free listing only; this method removes them
            // from nothing else.
            String[] hiddenCmds= { "change-pin", "put-data", "unblock-pin", "set-aid",
                    "cvm-update", "cvm-block-unblock", "install-rom-package",
                    "store-dap-key", "make-selectable",
                    "personalize", "put-pub-key", "begin-RMAC",
                    "end-RMAC"};
            List names= new ArrayList(0);
            List pluginNames= new ArrayList(0);
            String[] names1 = JCShell.shellPlugin.getCommands();
            String[] names2= (JCShell.appletPlugin == null)? null : JCShell.appletPlugin.getCommands();
            if (names1 != null)
                    names.addAll(Arrays.asList(names1));
            if (names2 != null)
                    pluginNames.addAll(Arrays.asList(names2));
            for (int i=0;i<hiddenCmds.length;i++) {
                if (names != null)
                    names.remove(hiddenCmds[i]);
                if (pluginNames != null)
                    pluginNames.remove(hiddenCmds[i]);
                }

            names1= null;
            names2= null;
                if (names != null) {
                names1= new String[names.size()];
                for (int i=0;i<names.size();i++)
                    names1[i]= (String)names.get(i);
            }
                if (pluginNames != null) {
                names2= new String[pluginNames.size()];
                for (int i=0;i<pluginNames.size();i++)
                    names2[i]= (String)pluginNames.get(i);
            }
            // names1 exists at this point; names2 is null when no applet plugin is active.
            String[] names3= new String[names1.length+(names2==null? 0:names2.length)];
            System.arraycopy(names1,0,names3,0,names1.length);
            if (names2 != null)
                System.arraycopy(names2,0,names3,names1.length,names2.length);

            Sorter.stringSorter.sortDestructive(names3);

            JCShell.println("List of currently active commands:");
            JCShell.println(JCShell.formatStrings(names3,1,79," "));
        } else {
            boolean usage= cmd.equals("?");
            // Each topic that findCommand resolves is run through the plugin, name and number it
            // left in JCShell.cmdPlugin, cmd and cmdNo. The mode is 2 for "?" and 3 otherwise, and
            // a blank line separates consecutive topics.
            for (int i= 0; i < args.length; i++) {
                if (JCShell.findCommand(args[i])) {
                    String cmdName= JCShell.cmd;
                    int cmdId= JCShell.cmdNo;
                    try {
                        JCShell.cmdPlugin.execute(usage ? 2:3,cmdName,cmdId,null);
                        if (i+1 < args.length)
                            JCShell.println("");
                    } catch (Throwable e) {
                        // A throwable carrying the "not supported" message means the plugin offers
                        // no usage or help for that command; anything else is reported as a plugin
                        // failure.
                        if (e.getMessage() == "not supported")
                            JCShell.println("No "+(cmdName.equals("?")?
                                "usage":"help")+" available for "+cmdName);
                        else
                            JCShell.error("Failure calling plugin "+
                                JCShell.cmdPlugin.getClass().getName()+": "+e);
                    }
                }
            }
        }
    }

    /**
     * Only closes through JCShell.closeTerminal. terminalCMD also calls this handler in mode 0
     * before opening a new terminal.
     */
    protected void closeCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (mode == 1)
            throwModeNotSupported(mode);

        if (mode == 3 || mode == 2) {
            JCShell.println("usage: "+cmd);
            if (mode == 3)
                JCShell.println("Close connection to terminal.");
        } else {
            JCShell.closeTerminal();
        }
    }

    protected void echoCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (mode == 1)
            throwModeNotSupported(mode);

        if (mode == 3 || mode == 2) {
            JCShell.println("usage: "+cmd+"[-0|1|2|3] args..");
            if (mode == 3)
                JCShell.println("Arguments to be output/echoed.");
        } else {
            try {
                // checkChannel returns the index of the first argument after any leading
                // output-channel selector such as -2 (see the usage line). revertChannels in the
                // finally block restores the previous selection even when printing fails.
                int i= JCShell.checkChannel(args);
                String msg;

                // A single remaining argument is printed unchanged. Several are joined with a
                // space after each, so "a b" prints "a b " with a trailing space.
                if (i+1 == args.length)
                    msg= args[i];
                else {
                    StringBuffer msgBuffer= new StringBuffer();
                    for (;i < args.length;) {
                        msgBuffer.append(args[i++]);
                        msgBuffer.append(" ");
                    }
                    msg= msgBuffer.toString();
                }
                // The return value is built from all of args, including any channel selector.
                JCShell.setReturnValue(new JCShell.Words(args));
                JCShell.println(msg);
                JCShell.flush();
            } finally {
                JCShell.revertChannels();
            }
        }
    }

    protected void printfCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (mode == 1)
            throwModeNotSupported(mode);

        if (mode == 3 || mode == 2) {
            JCShell.println("usage: "+cmd+" [-0|1|2|3] format args..");
            if (mode == 3)
                JCShell.println(
                    "Format args according to format specification (like C printf).\n"+
                    " %x %X  : format argument as lowercase/uppercase hexadecimal number\n"+
                    " %d %u  : format argument as decimal number (signed/unsigned)\n"+
                    " %s     : format argument as a string\n"+
                    " %Ns    : N is a decimal number or '*', specifies padding width\n"+
                    "          * reads padding from respetive argument list\n"+
                    " %.Ms   : M is a decimal number or '*', specifies maximum item length.\n"+
                    "          * reads max length from respetive argument list\n"+
                    " %N.Ms  : truncate string to M chars and pad to length N\n"+
                    " %-Ns   : string is left aligned, padding to the right\n"+
                    " %+Ns   : string is right aligned, padding to the left (default if +/- is missing)\n"+
                    " %|Ns   : string is centered, padding on both sides\n"+
                    " %0Ns   : pad with zero characters\n"+
                    " %[C]Ns : pad with C character, C can be any character\n"+
                    " \\[rnt] : replace with  carriage return, line feed, and tab\n"+
                    "Example:\n"+
                    "> /printf \"%[-]|9.*s\\n\" 3 abcdef\n"+
                    "---abc---\n");
        } else {
            // With no arguments, the return value is empty and nothing is printed.
            if (args.length == 0) {
                JCShell.setReturnValue("");
                return;
            }

            try {
                int i= JCShell.checkChannel(args);
                // The first argument after the channel selector is the format. From here on, i
                // walks the value arguments as conversions consume them.
                String fmt= args[i++];
                int fmtPos= 0;
                int fmtLen= fmt.length();
                StringBuffer msgBuffer= new StringBuffer();

                // caseAdjust is set by \L (-1), \U (+1) and \E (0) and applies to every later
                // literal character and formatted argument.
                int caseAdjust= 0;
                while (fmtPos < fmtLen) {
                    char c= fmt.charAt(fmtPos++);
                    // Conversion syntax is parsed in this order: a [C] pad character, alignment -,
                    // + or |, a 0 pad flag, a width given as digits or *, a .precision given as
                    // digits or *, and finally the conversion letter.
                    if (c == '%') {
                        String arg= "";
                        boolean goError= false;
                        char align= '+';
                        char pChar= ' ';
                        int fmtPosX= fmtPos;
                        int scanInt[]= new int[1];
                        int padLen= 0;
                        int maxLen= Integer.MAX_VALUE;
                        try {
                            if (fmtPosX < fmtLen) {
                                c= fmt.charAt(fmtPosX++);
                                // %% emits one percent sign and consumes no argument.
                                if (c == '%') {
                                    fmtPos= fmtPosX;
                                    msgBuffer.append('%');
                                    continue;
                                }
                                // [C] needs exactly one character between the brackets; for
                                // example, "%[-]9s" pads with '-'.
                                if (c == '[' && fmtPosX+2 < fmtLen && fmt.charAt(fmtPosX+1) == ']') {
                                    pChar= fmt.charAt(fmtPosX);
                                    fmtPosX+= 3;
                                    c= fmt.charAt(fmtPosX-1);
                                }
                                if (c == '-' || c == '+' || c == '|') {
                                    align= c;
                                    c= fmt.charAt(fmtPosX++);
                                }
                                if (c == '0') {
                                    pChar= c;
                                    c= fmt.charAt(fmtPosX++);
                                }
                                // * takes the width from the next argument, and a negative width
                                // becomes 0.
                                if (c == '*') {
                                    padLen= JCShell.getInt(args[i++]);
                                    if (padLen < 0)
                                        padLen= 0;
                                    if (align == 0 && padLen < 0) {
                                        align= '-';
                                        padLen= -padLen;
                                    }
                                    c= fmt.charAt(fmtPosX++);
                                } else if (c >= '1' && c <= '9') {
                                    fmtPosX= JCShell.scanInt(fmt,fmtPosX-1,scanInt);
                                    padLen= scanInt[0];
                                    c= fmt.charAt(fmtPosX++);
                                }
                            }                               
                            // .* takes the maximum length from the next argument, where a negative
                            // value means no limit; .N gives it directly.
                            if (c == '.') {
                                c= fmt.charAt(fmtPosX++);
                                if (c == '*') {
                                    maxLen= JCShell.getInt(args[i++]);
                                    if (maxLen < 0)
                                        maxLen= Integer.MAX_VALUE;
                                    c= fmt.charAt(fmtPosX++);
                                } else if (c >= '0' && c <= '9') {
                                    fmtPosX= JCShell.scanInt(fmt,fmtPosX-1,scanInt);
                                    maxLen= scanInt[0];
                                    c= fmt.charAt(fmtPosX++);
                                }
                                }

                            //      append argument
                            arg= (i >= args.length) ? "" : args[i++];
                            switch (c) {
                            case 'x':
                            case 'X':
                            case 'd':
                            case 'u':
                                // getInt2 yields a long. x and X format in radix 16, d and u in
                                // radix 10.
                                long aInt= JCShell.getInt2(arg);
                                // %d keeps the sign; %u, %x and %X print the 32 bits unsigned, so
                                // -1 prints as 4294967295 and ffffffff.
                                if (c != 'd')
                                    aInt= aInt & 0xffffffffL;
                                arg= Long.toString(aInt,(c == 'x' || c == 'X')? 16:10);
                                if (c == 'X')
                                    arg= arg.toUpperCase();
                                else if (c == 'x')
                                    arg= arg.toLowerCase();
                                    break;
                            case 's':
                                    break;
                            default:
                                goError= true;
                            }
                            if (!goError) {
                                StringBuffer padChars= new StringBuffer();
                                int argLen= arg.length();
                                // Truncation comes before padding, so the width is measured
                                // against the shortened text.
                                if (argLen > maxLen) {
                                    argLen= maxLen;
                                    arg= arg.substring(0,maxLen);
                                                        }
                                // Example from the help text: "%[-]|9.*s" with 3 and abcdef gives
                                // pChar '-', align '|', padLen 9 and maxLen 3. "abcdef" is cut to
                                // "abc", and the 6 pad characters split 3 and 3 into "---abc---".
                                // With an odd pad count the extra character goes on the right, so
                                // width 8 gives "--abc---".
                                if (padLen > argLen) {
                                    int nPads= padLen-argLen;
                                    if (align == '|')
                                        nPads= nPads/2;
                                    while (--nPads >= 0)
                                        padChars.append(pChar);
                                    // '+' is the default and right-aligns by padding on the left;
                                    // '-' pads on the right.
                                    if (align == '+')
                                        arg= padChars+arg;
                                    else if (align == '-')
                                        arg= arg+padChars;
                                    else if (align == '|')
                                        arg= ((padLen-argLen)&1) == 0 ?
                                            padChars+arg+padChars :
                                            padChars+arg+padChars+pChar;
                                }
                                if (caseAdjust < 0)
                                    arg= arg.toLowerCase();
                                else if (caseAdjust > 0)
                                    arg= arg.toUpperCase();
                                msgBuffer.append(arg);
                                // fmtPos moves past the spec only after a successful conversion.
                                // Otherwise the '%' is emitted and the rest of the spec is printed
                                // as literal text.
                                fmtPos= fmtPosX;
                                continue;
                            }
                        } catch (Exception ex) {
                        }
                        // unknown or malformed conversion: output the '%' itself
                        c= '%';
                    }
                    // Escapes: \r, \n, \t and \f give control characters, \\ gives one backslash,
                    // and \L, \U and \E change the case mode without output. A backslash at the
                    // end of the format is output as is.
                    if (c == '\\' && fmtPos < fmtLen) {
                        switch (fmt.charAt(fmtPos++)) {
                            case 'r': c= '\r'; break;
                            case 'n': c= '\n'; break;
                            case 't': c= '\t'; break;
                            case 'f': c= '\f'; break;
                            case 'L': caseAdjust= -1; continue;
                            case 'E': caseAdjust= 0; continue;
                            case 'U': caseAdjust= +1; continue;
                            case '\\':
                            break;
                            default:
                            msgBuffer.append('\\');
                            }
                        }
                    if (caseAdjust < 0)
                        c= Character.toLowerCase(c);
                    else if (caseAdjust > 0)
                        c= Character.toUpperCase(c);
                    msgBuffer.append(c);
                }
                // The formatted text is both the return value and the output. No newline is added
                // unless the format contains one.
                String msg= msgBuffer.toString();
                JCShell.setReturnValue(msg);
                JCShell.print(msg);
                JCShell.flush();
            } finally {
                JCShell.revertChannels();
            }
        }
    }

    /**
     * All arguments go into one Vector that JCShell.evalExpr(1, argv, 0) evaluates as a single
     * expression. With no arguments, the return value is "0".
     */
    protected void exprCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (mode == 1)
            throwModeNotSupported(mode);

        if (mode == 3 || mode == 2) {
            JCShell.println("usage: "+cmd+" args..");
            if (mode == 3)
                JCShell.println(
                    "Arguments are evaluated as expression and the result is\n"+
                    "set as return value. E.g. X=$(/expr ${X} + 1)");
        } else {
            String result= "0";
            if (args.length > 0) {
                Vector argv= new Vector(args.length);
                for (int i= 0; i < args.length; i++)
                    argv.addElement(args[i]);

                result= (String)JCShell.evalExpr(1,argv,0);
            }
            JCShell.setReturnValue(result);
        }
    }
    
    /**
     * Matches for each pattern are appended in argument order, so a file matched by two patterns
     * appears twice. The combined list becomes the return value as a JCShell.Words.
     */
    protected void globCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (mode == 1)
            throwModeNotSupported(mode);

        if (mode == 3 || mode == 2) {
            JCShell.println("usage: "+cmd+" pattern..");
            if (mode == 3)
                JCShell.println(
                    "Collect all file name matching given patterns\n"+
                    "and as return value. E.g. X[*]=$(/glob *.jcsh)");
        } else {
            String[] result= null;
            for (int i= 0; i < args.length; i++) {
                String[] newMatches=  FileName.match("\0\uffff\0\uff00\u00ff",args[i]);
                if (result == null)
                    result= newMatches;
                else {
                    String matches[]= new String[result.length+newMatches.length];
                    System.arraycopy(result,0,matches,0,result.length);
                    System.arraycopy(newMatches,0,matches,result.length,newMatches.length);
                    result= matches;
                    }
                    }
            JCShell.setReturnValue(new JCShell.Words(result));
        }
    }

    /**
     * Arguments are joined as in echo, with one space after each when there are several, and
     * passed to JCShell.error.
     */
    protected void errorCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (mode == 1)
            throwModeNotSupported(mode);

        if (mode == 3 || mode == 2) {
            JCShell.println("usage: "+cmd+" args..");
            if (mode == 3)
                JCShell.println(
                    "Abort execution of DEFUN or SCRIPT and set arguments as error \n"+
                    "string (${last.error} - can be checked in try/catch).");
        } else {
            String msg;
            if (args.length == 1)
                msg= args[0];
            else {
                StringBuffer msgBuffer= new StringBuffer();
                for (int i= 0;i < args.length;) {
                    msgBuffer.append(args[i++]);
                    msgBuffer.append(" ");
                }
                msg= msgBuffer.toString();
            }
            JCShell.error(msg);
        }
    }

    /**
     * delay is in the unit-scaled form defined by unitNames and unitScales. An interrupt ends the
     * sleep early without error.
     */
    protected void sleepCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode,cmd,args,sleepSpec))
            return;

        try {
                Thread.sleep(delay.getLong());
        } catch (InterruptedException e) {
        }
    }

    /**
     * Mode 0 needs a card. The usage and help modes pass through with no card, because the static
     * identifyCMD does not touch card in those modes.
     */
    protected void identifyCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (JCShell.card == null && mode == 0) {
            JCShell.error("Not connected to a card, reset card first!");
            return;
            }
        identifyCMD(JCShell.card,mode,cmd,cmdNo,args);
    }

    /**
     * Static so it can run against any JCard. It prints an identification report and sets a
     * combined name as the return value.
     */
    static void identifyCMD(JCard card,int mode,String cmd,int cmdNo,String args[]) {
        if (mode == 1)
            throwModeNotSupported(mode);

        if (mode == 3 || mode == 2) {
            JCShell.println("usage: "+cmd+" [-q]");
        } else {
            // A negative target id after identifyCard is treated as an unexpected response, and
            // nothing is printed or returned.
            String targetSig= card.identifyCard();
            int id= card.getTargetID();
            if (id < 0) {
                JCShell.error("Identification failed - unexpected response (CM="+
                    targetSig+").");
                return;
            }
            int maskId= card.getMaskID();
            int fabkeyId= card.getFabkeyID();
            int patchId= card.getPatchID();
            int customID= card.getCustomID();
            String maskName= card.getMaskName();
            int fuseState= card.getFuseState();
            byte[] romInfo= card.getRomInfo();
            byte fipsMode = card.getFipsMode();

            // Masks whose name starts with "tools" are called generic; any other target name is
            // looked up by id in JCInfo.
            String targetName= maskName.startsWith("tools")? "generic":
                JCInfo.INFO.findString("njcop.target.id",id,2);
            // Combined name: target-mMM, then optional .FF, .PP and .CCCCCCCC parts, then
            // -maskName. The fabkey part appears when fabkey or patch is non-zero, and the patch
            // part only when fabkey is non-zero. Fabkey 0x01 with patch 0x02 and custom 0 gives
            // "-mMM.01.02-name", while fabkey 0 with patch 3 gives "-mMM.00-name".
            targetSig= targetName+
                "-m"+JCInfo.toHex(maskId,2)+
                    (patchId == 0 && fabkeyId == 0? "" : "."+JCInfo.toHex(fabkeyId,2))+
                (fabkeyId == 0 ? "" :
                        "."+JCInfo.toHex(patchId,2))+
                        (customID == 0 ? "" : "."+JCInfo.toHex(customID, 8))+
                "-"+maskName;
            // -q as the only argument suppresses the report. The return value is set either way.
            if (args.length != 1 || !args[0].equals("-q")) {
                JCShell.println("FABKEY ID:   0x"+JCInfo.toHex(fabkeyId,2));
                JCShell.println("PATCH ID:    0x"+JCInfo.toHex(patchId,2));
                JCShell.println("TARGET ID:   0x"+JCInfo.toHex(id,2)+" ("+targetName+")");
                JCShell.println("MASK ID:     0x"+JCInfo.toHex(maskId,2)+" ("+
                    (maskId&0xff)+")");
                JCShell.println("CUSTOM MASK: "+JCInfo.toHex(customID, 8));
                JCShell.println("MASK NAME:   "+maskName);
                JCShell.println("FUSE STATE:  "+(fuseState < 0 ? "?":fuseState == 0 ?
                    "not fused" : "fused"));
                JCShell.println("ROM INFO:    "+(romInfo==null ? "-":JCInfo.toHex(romInfo)));
                JCShell.println("COMBO NAME:  "+targetSig);
                // FIPS mode is shown only for masks whose low id byte is 59 or higher.
                if((maskId&0xff) >= 59)
                    JCShell.println("FIPS MODE:   "+(fipsMode > 0 ? "ENABLED":"DISABLED"));
            }
            JCShell.setReturnValue(targetSig);
        }
    }

    protected void selectCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode,cmd,args,selSpec))
            return;

        if (JCShell.card == null) {
            JCShell.error("Not connected to a card, reset card first!");
            return;
            }

        // channel ends at -1 when no switch is needed, either because no channel was given or
        // because the target is already current. Otherwise it holds the previous channel, and the
        // card moves to the target before the select.
        int channel;
        if (selCH.getInt() == -4 ||
                selCH.getInt() == (channel= JCShell.card.getChannel()))
            channel= -1;
        else {
            channel= JCShell.card.getChannel();
                JCShell.card.setChannel(selCH.getInt());
        }

        byte[] fci;
        try {
            fci= JCShell.selectApplet(JCShell.card,selAID.getData());
        } catch (JCException e) {
                // After a failed select the card returns to the previous channel before the
                // exception propagates, so the plugin slots stay untouched.
                if (channel != -1)
                JCShell.card.setChannel(channel);
            throw e;
            }

        // Plugin hand-over on a channel switch: the current plugin is parked in the old channel's
        // activePlugin slot, with shellPlugin standing for no applet plugin. The target channel's
        // parked plugin, if any, becomes current and its slot is cleared. This keeps the current
        // channel's slot empty, as channelCMD expects when it marks that channel with *.
        if (channel != -1) {
            JCShell.activePlugin[channel]= JCShell.appletPlugin != null ?
                    JCShell.appletPlugin : JCShell.shellPlugin;
            JCShellPlugin plugin;
            if ((plugin= JCShell.activePlugin[selCH.getInt()]) != null) {
                JCShell.appletPlugin= plugin == JCShell.shellPlugin ?
                        null : plugin;
                JCShell.activePlugin[selCH.getInt()]= null;
            } else
                JCShell.appletPlugin= null;
        }

        // A root remote object is built from the FCI. If that throws for any reason, the select
        // ends without RMI handling.
        RemoteObject rootObj;
        try {
                rootObj= new RemoteObject(
                new OPApplet(JCShell.card,selAID.getData(),0,selAID.getData().length),
                fci,0,true);
        } catch (Throwable e) {
                return;
        }

        // The switch to the JCRMI plugin happens only when no applet plugin is current, or the
        // current one is a Card Manager or JCRMI plugin. Any other plugin is left in place.
        if (JCShell.appletPlugin == null || JCShell.appletPlugin instanceof CardManagerPlugin ||
            JCShell.appletPlugin instanceof JCRMIPlugin) {
                JCShellPlugin plugin;
            String rmiPluginClassName= "com.ibm.jc.tools.JCRMIPlugin";
                try {
                    plugin= loadPlugin(rmiPluginClassName);
                } catch (Throwable e) {
                return;
                }
                // The new plugin gets nickname "rmi" and the selected AID, is bound to the root
                // object's applet, and receives the root object before it is printed.
                plugin.initialize("rmi",selAID.getData());
                plugin.setApplet(rootObj.getApplet());
                JCShell.appletPlugin= plugin;
            ((JCRMIPlugin)plugin).addObject(rootObj);
            JCShell.println(rootObj.toString());
        }
    }

    protected void logCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (mode == 1)
            throwModeNotSupported(mode);

        if (mode == 3 || mode == 2) {
            JCShell.println("usage: "+cmd+" {0|1|2|3} [-|[+]file]");
            if (mode == 3) {
                JCShell.println("  0|1|2|3 select default output channels (1=stdout, 2=logfile, 3=stdout and log file");
                JCShell.println("  -       close log file");
                JCShell.println("  file    create log file");
                JCShell.println("  +file   append to log file");
                JCShell.println("Redirect shell output.");
            }
        } else {
            if (args.length < 1 || args[0].length() == 0) {
                JCShell.println(cmd+": Expecting output channel specification.");
                return;
            }
            if (args.length > 2)
                JCShell.println(cmd+": Ignoring excess arguments.");

            // Only a single digit from 0 to 3 is a valid selector. With a second argument, the log
            // file is handled before setChannels is called.
            if (args[0].length() == 1 && args[0].charAt(0) >= '0' && args[0].charAt(0) <= '3') {
                if (args.length > 1) {
                    String fileName= args[1];
                    boolean append= false;
                    try {
                            // Slot 1 of outMux.streams holds the log file stream. Any open log is
                            // closed before a new one is opened, or closed for "-".
                            if(JCShell.outMux.streams[1] != null)
                                    JCShell.outMux.streams[1].close();
                            JCShell.outMux.streams[1]= null;
                    } catch (Exception e) {
                        }
                        // "-" only closes the log. "+name" appends to name, while a plain name
                        // truncates it. Parent directories are created first, so "logs/run.txt"
                        // creates logs.
                        if (!fileName.equals("-")) {
                            if (fileName.startsWith("+")) {
                                fileName= fileName.substring(1);
                                append= true;
                            }
                        try {
                                File logFile= new File(fileName).getParentFile();
                                if (logFile != null)
                                        logFile.mkdirs();
                                JCShell.outMux.streams[1]= new FileOutputStream(fileName,append);
                        } catch (Exception e) {
                                JCShell.error(cmd+"Failed to create log file: "+e);
                        }
                    }
                }
                // Channels are set even when opening the file failed or the log was just closed.
                JCShell.setChannels(args[0].charAt(0)-'0');
            } else {
                JCShell.println(cmd+": Illegal channel selector: "+args[0]);
            }
        }
    }

    /**
     * Reads the CAP file, restricted to the --package name when given (null otherwise), and prints
     * CapFile.infoString. A read error prints a stack trace and an error message.
     */
    protected void capFileInfoCMD(int mode,String cmd,int cmdNo,String args[]) {
            if (!execute(mode, cmd, args, capFileInfoSpec))
                    return;

            CapFile capFile;
            try {
                    capFile= new CapFile(capFileArg.getString(),capPkgOpt.isSet() ? capPkgName.getString() : null);
            } catch (Exception ex) {
                    ex.printStackTrace();
                    JCShell.error("Cannot read file <"+capFileArg.getString()+">: "+ex);
                    return;
            }

            JCShell.println(capFile.infoString());
    }

    protected void capSignCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode, cmd, args, capSignSpec))
                return;

        CapFile capFile;
        try {
                capFile= new CapFile(capSignFileArg.getString(),capSignPkgOpt.isSet() ? capSignPkgName.getString() : null);
        } catch (Exception ex) {
                ex.printStackTrace();
                JCShell.error("Cannot read file <"+capSignFileArg.getString()+">: "+ex);
                return;
        }

        // The token spec chooses the path. Anything openToken accepts, or a certificate left in
        // JCShell.tokenCert, signs asymmetrically; otherwise a 256-character spec is a ready-made
        // signature and a 32-character spec a hex key for the symmetric DAP. The token check comes
        // first, so a spec that opens as a token never reaches the length checks.
        String signSpec= capSignToken.getString();
        Object token= JCShell.openToken(signSpec,capSignPinData.getString());
        if (token == null)
                token= JCShell.tokenCert;  // a key on a PKCS#11 token signs there
        if (token != null || signSpec.length() == 256) {
                // Asymmetric algorithm code: 2 for VOP201 (the default) and 3 for GP211. Bit
                // 0x8000 adds the debug components, so GP211 with --debug passes 0x8003.
                int algo= 2;
                if (capSignAlgOpt.isSet()) {
                    if (capSignAlg.getString().equals("GP211"))
                            algo= 3;
                    else if (!capSignAlg.getString().equals("VOP201"))
                            throw new IllegalArgumentException("unknown DAP generation algorithm: "+capSignAlg.getString());
                }

                if (token != null) {
                        // An EC key signs with ECDSA (option 4) whatever --algorithm says.
                        capFile.signCapFile(capSignAID.getData(),token,capSigntFile.getString(),(JCShell.TOKENKEYEC ? 4 : algo) | (capSignDbgOpt.isSet() ? 0x8000 : 0));
                        // The token is closed once signing is done.
                        if (JCShell.tokenCert != null)
                                JCShell.closeToken(JCShell.tokenCert.token());
                } else {
                        // The ready-made signature path records --algorithm but not --debug.
                        capFile.appendDapBlock(capSignAID.getData(),Hex.toByteArray(signSpec),capSigntFile.getString(),algo,null);
                }
        } else if (signSpec.length() == 32) {
                // Symmetric codes are 0 for VOP201 and 1 for GP211. The 32 hex characters become a
                // 16-byte key wrapped in an OPKey.
                int algo= 0;
                if (capSignAlgOpt.isSet()){
                        if (capSignAlg.getString().equals("GP211"))
                                algo= 1;
                        else if (!capSignAlg.getString().equals("VOP201"))
                                throw new IllegalArgumentException("unknown DAP generation algorithm: "+capSignAlg.getString());
                }
                capFile.signCapFile(
                    capSignAID.getData(),
                    new OPKey(72,1,129,Hex.toByteArray(signSpec)),
                    capSigntFile.getString(),algo | (capSignDbgOpt.isSet() ? 0x8000 : 0));
        } else {
                JCShell.error("DAP generation failed !");
        }
    }

    /**
     * Removes DAP and delegated-management data through CapFile.clearMetaInf. The command has no
     * target option, so the named file is the one changed.
     */
    protected void capClearCMD(int mode,String cmd,int cmdNo,String args[]) {
            if (!execute(mode, cmd, args, capClearSpec))
                    return;

            CapFile capFile;
            try {
                    capFile= new CapFile(capClearFileArg.getString(),capClearPkgOpt.isSet() ? capClearPkgName.getString() : null);
            } catch (Exception ex) {
                    ex.printStackTrace();
                    JCShell.error("Cannot read file <"+capClearFileArg.getString()+">: "+ex);
                    return;
            }

            capFile.clearMetaInf();
    }

    /**
     * Load token: the Security Domain AID and the load parameters are passed only when their
     * options are set, and null otherwise.
     */
    protected void capLoadAuthCMD(int mode,String cmd,int cmdNo,String args[]) {
            if (!execute(mode, cmd, args, laSpec))
                    return;

            CapFile capFile;
            try {
                    capFile= new CapFile(laFileArg.getString(),laPkgOpt.isSet() ? laPkgName.getString() : null);
            } catch (Exception ex) {
                    ex.printStackTrace();
                    JCShell.error("Cannot read file <"+laFileArg.getString()+">: "+ex);
                    return;
            }

            String signSpec= laToken.getString();
            // In all four authorisation commands, a 256-character spec is taken as a ready-made
            // signature and appended directly. Anything else is opened as a token; if it gives no
            // key as hex, the command closes a PKCS#11 token and ends without output.
            if (signSpec.length() == 256)
                    capFile.appendLoadToken(Hex.toByteArray(signSpec),laSDAIDOpt.isSet() ? laSDAID.getData() : null,
                        laParamOpt.isSet() ? laParam.getData() : null,latFile.getString());
            else {
                    String mandatedTokenDap= JCShell.openToken(signSpec,laPinData.getString());
                    if (mandatedTokenDap == null) {
                        if (JCShell.tokenCert != null)
                                JCShell.closeToken(JCShell.tokenCert.token());
                        return;
                    }
                    // When the token exposes a public key as { modulus, exponent }, a command
                    // carrying that key is printed for the user to send.
                    BigInteger[] key = JCShell.tokenPublicKey;
                    if (key != null) {
                    
                    // Layout built below: the header bytes parsed from "80D80001", one length
                    // byte, then 0x70 0xA1 len modulus, then 0xA0 len exponent. For a 128-byte
                    // modulus and exponent 65537 (3 bytes), the parts are 131 and 5 bytes, the
                    // length byte is 136 (0x88), and the whole command is 141 bytes.
                    byte modulus [] = CardHelper.parseHexOrNull(key[0].toString(16));
                        String temp = key[1].toString(16);
                        // BigInteger.toString(16) drops leading zeros, so an odd-length string is
                        // padded to whole bytes; 65537 gives "10001", which becomes "010001".
                        if(temp.length() % 2 != 0)
                                temp = "0"+temp;
                    byte pubExp [] = CardHelper.parseHexOrNull(temp);
                    byte firstThree [] = CardHelper.parseHexOrNull("80D80001");
                    byte modulusFinal[] = new byte[modulus.length + 3];
                        modulusFinal[0] = (byte)0x70;
                        modulusFinal[1] = (byte)0xA1;
                    // Each length fits in one byte, so a 128-byte modulus is written as 0x80.
                    modulusFinal[2] = (byte)modulus.length;
                    System.arraycopy(modulus,0,modulusFinal,3,modulus.length);
                    
                    byte[] exponentFinal = new byte[pubExp.length+2];
                        exponentFinal[0] = (byte)0xA0;
                    exponentFinal[1] = (byte)pubExp.length;
                    System.arraycopy(pubExp,0,exponentFinal,2,pubExp.length);
            
                    byte[] finalByte = new byte[firstThree.length+modulusFinal.length+exponentFinal.length+1];
                    System.arraycopy(firstThree,0,finalByte,0,firstThree.length);
                    finalByte[firstThree.length] = (byte)(modulusFinal.length+exponentFinal.length);
                    System.arraycopy(modulusFinal,0,finalByte,firstThree.length+1,modulusFinal.length);
                    System.arraycopy(exponentFinal,0,finalByte,(firstThree.length+1+modulusFinal.length),exponentFinal.length);
                    JCShell.println("Putkey command for the Public RSA KEY");
                    JCShell.println("send \""+CardHelper.bytesToHex(finalByte)+"\"");
                    }
                    // The string openToken returned is passed on as is, together with the optional
                    // target file.
                    capFile.loadAuthorize(
                        laSDAIDOpt.isSet() ? laSDAID.getData() : null,
                        laParamOpt.isSet() ? laParam.getData() : null,
                        mandatedTokenDap,latFile.getString());
            }
    }

    protected void capInstAuthCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode, cmd, args, iaSpec))
                return;

        CapFile capFile;
        try {
            capFile= new CapFile(iaFileArg.getString(),iaPkgOpt.isSet() ? iaPkgName.getString() : null);
        } catch (Exception ex) {
            ex.printStackTrace();
            JCShell.error("Cannot read file <"+iaFileArg.getString()+">: "+ex);
            return;
        }

        // Example: --security-domain, --delegation and --default give 0x80|0x20|0x04 = 0xA4, which
        // is passed as a one-byte array.
        int privs= 0;
        if (iaeOpt.isSet())
                privs|= 0x20;
        if (ialOpt.isSet())
                privs|= 0x10;
        if (iatOpt.isSet())
                privs|= 8;
        if (iadOpt.isSet())
                privs|= 4;
        if (iacOpt.isSet())
                privs|= 2;
        if (iasOpt.isSet())
                privs|= 0x80;
        if (iabOpt.isSet())
                privs|= 0x40;
        if (iamOpt.isSet())
                privs|= 1;

        String signSpec= iaToken.getString();
        // With a 256-character spec, the ready-made signature is appended with the applet AID, the
        // optional instance AID, the privilege byte, the optional parameters and the target file.
        if (signSpec.length() == 256)
                capFile.appendInstallToken(Hex.toByteArray(signSpec),iaAppAID.getData(),
                    iaInstAIDOpt.isSet() ? iaInstAID.getData() : null,new byte[] {(byte)privs},
                    iaParamOpt.isSet() ? iaParam.getData() : null,iatFile.getString());
        else {
                String mandatedTokenDap= JCShell.openToken(signSpec,iaPinData.getString());
            if (mandatedTokenDap == null) {
                    if (JCShell.tokenCert != null)
                            JCShell.closeToken(JCShell.tokenCert.token());
                    return;
            }

            // Prints the same public-key command as capLoadAuthCMD, built the same way.
            BigInteger[] key = JCShell.tokenPublicKey;
            if (key != null) {
            byte modulus [] = CardHelper.parseHexOrNull(key[0].toString(16));
                String temp = key[1].toString(16);
                if(temp.length() % 2 != 0)
                temp = "0"+temp;

            byte pubExp [] = CardHelper.parseHexOrNull(temp);
            byte firstThree [] = CardHelper.parseHexOrNull("80D80001");
            byte modulusFinal[] = new byte[modulus.length + 3];
                modulusFinal[0] = (byte)0x70;
                modulusFinal[1] = (byte)0xA1;
            modulusFinal[2] = (byte)modulus.length;
            System.arraycopy(modulus,0,modulusFinal,3,modulus.length);

            byte[] exponentFinal = new byte[pubExp.length+2];
                exponentFinal[0] = (byte)0xA0;
            exponentFinal[1] = (byte)pubExp.length;
            System.arraycopy(pubExp,0,exponentFinal,2,pubExp.length);

            byte[] finalByte = new byte[firstThree.length+modulusFinal.length+exponentFinal.length+1];
            System.arraycopy(firstThree,0,finalByte,0,firstThree.length);
            finalByte[firstThree.length] = (byte)(modulusFinal.length+exponentFinal.length);
            System.arraycopy(modulusFinal,0,finalByte,firstThree.length+1,modulusFinal.length);
            System.arraycopy(exponentFinal,0,finalByte,(firstThree.length+1+modulusFinal.length),exponentFinal.length);

            JCShell.println("Putkey command for the Public RSA KEY");
            JCShell.println("send \""+CardHelper.bytesToHex(finalByte)+"\"");
            }
            // installAuthorize receives the same fields as the ready-made path, plus the string
            // from openToken.
            capFile.installAuthorize(
                iaAppAID.getData(),
                iaInstAIDOpt.isSet() ? iaInstAID.getData() : null,
                new byte[] {(byte)privs},iaParamOpt.isSet() ? iaParam.getData() : null,
                mandatedTokenDap,iatFile.getString(),false);
        }
    }

    /**
     * Uses the instance AID when --instaid is set and the applet AID otherwise; the Security
     * Domain AID is passed only with --sdaid. The remaining token fields are passed as null.
     */
    protected void capExtraditeAuthCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode, cmd, args, iaSpecExtradite))
                return;
                
        CapFile capFile;
        try {
            capFile= new CapFile(iaFileArgExtradite.getString(),iaPkgOptExtradite.isSet() ? iaPkgNameExtradite.getString() : null);
        } catch (Exception ex) {
            ex.printStackTrace();
            JCShell.error("Cannot read file <"+iaFileArgExtradite.getString()+">: "+ex);
            return;
        }

        int privs= 0;
        if (iaeOptExtradite.isSet())
                privs|= 0x20;
        if (ialOptExtradite.isSet())
                privs|= 0x10;
        if (iatOptExtradite.isSet())
                privs|= 8;
        if (iadOptExtradite.isSet())
                privs|= 4;
        if (iacOptExtradite.isSet())
                privs|= 2;
        if (iaSDAIDOptExtradite.isSet())
                privs|= 0x80;
        if (iabOptExtradite.isSet())
                privs|= 0x40;
        if (iamOptExtradite.isSet())
                privs|= 1;

        String signSpec= iaTokenExtradite.getString();
        if (signSpec.length() == 256)
                capFile.appendExtraditeToken(Hex.toByteArray(signSpec),
                    iaInstAIDOptExtradite.isSet() ? iaInstAIDExtradite.getData() : iaAppAIDExtradite.getData(),
                    iaSDAIDOptExtradite.isSet() ? iaSDAIDExtradite.getData() : null,null,null,null,iatFileExtradite.getString());
        else {
                // Unlike load and install authorization, no public-key command is printed on this
                // path.
                String mandatedTokenDap= JCShell.openToken(signSpec,iaPinDataExtradite.getString());
            if (mandatedTokenDap == null) {
                    if (JCShell.tokenCert != null)
                            JCShell.closeToken(JCShell.tokenCert.token());
                    return;
            }
            
            capFile.extraditeAuthorize(
                iaInstAIDOptExtradite.isSet() ? iaInstAIDExtradite.getData() : iaAppAIDExtradite.getData(),
                iaSDAIDOptExtradite.isSet() ? iaSDAIDExtradite.getData() : null, null, null,
                null,
                mandatedTokenDap,iatFileExtradite.getString());
        }
    }
    
    
    /**
     * Delete token fields are the applet AID plus the optional SD id, image number and token id.
     * Unlike the other CAP commands, a read error prints no stack trace.
     */
    protected void capDeleteAuthCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode, cmd, args, daSpecDelete))
                return;

        CapFile capFile;
        try {
            capFile= new CapFile(daFileArgDelete.getString(),daPkgOptDelete.isSet() ? daPkgNameDelete.getString() : null);
        } catch (Exception ex) {
            JCShell.error("Cannot read file <"+daFileArgDelete.getString()+">: "+ex);
            return;
        }

        String signSpec= daTokenDelete.getString();
        if (signSpec.length() == 256)
                capFile.appendDeleteToken(Hex.toByteArray(signSpec),daAppAIDDelete.getData(),
                        daSdIdOptDelete.isSet() ? daSdIdDelete.getData() : null,
                        daSdImgOptDelete.isSet() ? daSdImgDelete.getData() : null,
                        daTokenIdOptDelete.isSet() ? daTokenIdDelete.getData() : null,
                        datFileDelete.getString());
        else {
                String mandatedTokenDap= JCShell.openToken(signSpec,daPinDataDelete.getString());
            if (mandatedTokenDap == null) {
                    if (JCShell.tokenCert != null)
                            JCShell.closeToken(JCShell.tokenCert.token());
                    return;
            }

            capFile.deleteAuthorize(
                daAppAIDDelete.getData(),
                daSdIdOptDelete.isSet() ? daSdIdDelete.getData() : null,
                daSdImgOptDelete.isSet() ? daSdImgDelete.getData() : null,
                daTokenIdOptDelete.isSet() ? daTokenIdDelete.getData() : null,
                mandatedTokenDap,datFileDelete.getString());
        }
    }

    /**
     * Tries the name as given. If loading fails and the name has no dot, it retries once with
     * com.ibm.jc.tools.<name>Plugin, so "JCRMI" becomes com.ibm.jc.tools.JCRMIPlugin. A name with
     * a dot rethrows, so the loop runs at most twice.
     */
    protected static JCShellPlugin loadPlugin(String plugin) throws Throwable {
        for (;;) {
            try {
                JCShellPlugin applPlugin;
                // When JCShell.customLoader is set, it loads and initializes the class in place of
                // the default loader.
                if (JCShell.customLoader == null)
                        applPlugin= (JCShellPlugin)Class.forName(plugin).newInstance();
                else
                        applPlugin= (JCShellPlugin)Class.forName(plugin,true,JCShell.customLoader).newInstance();

                return applPlugin;
            } catch (Throwable e) {
                if (plugin.indexOf('.') >= 0)
                    throw e;
                plugin= "com.ibm.jc.tools."+plugin+"Plugin";
            }
        }
    } 
    protected void registerCMD(int mode,String cmd,int cmdNo,String args[]) {
        String plugin= null;
        if (!execute(mode,cmd,args,registerSpec))
            return;

        // With no arguments, the registry is listed. Otherwise the plugin is loaded, initialized
        // with the nickname and AID, and entered in both the AID map (keyed by hex string) and the
        // nickname map, replacing any entry under the same key.
        if (registerSpec.nArgs() == 0) {
            listAppletRegistry();
        } else {
            JCShellPlugin shellPlugin;
            try {
                shellPlugin= loadPlugin(plugin= JCShellBasePlugin.plugin.getString());
            } catch (Throwable e) {
                JCShell.error("Failed to load plugin <"+plugin+">: "+e);
                return;
            }

            String nickName= JCShellBasePlugin.nickName.getString();
            shellPlugin.initialize(nickName,aidData.getData());
            JCShell.aidToPlugin.put(Hex.toString(aidData.getData()),shellPlugin);
            JCShell.nameToPlugin.put(nickName,shellPlugin);
        }
    }

    /**
     * Resets only: unlike card, it selects no Card Manager and registers no plugin.
     */
    protected void atrCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode, cmd, args, atrSpec))
                return;

        resetCard();
    }
    /**
     * Works only while the open terminal is a RemoteJCTerminal, and both -m and -t must be given.
     */
    protected void changeProtocolCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode, cmd, args, changeProtocolSpec))
                return;
		//Want to support only through remote, so validate terminal type
        if(JCShell.openTerminal != null && JCShell.openTerminal instanceof RemoteJCTerminal) {
        	byte [] reply = null;
        	RemoteJCTerminal remote = (RemoteJCTerminal)JCShell.openTerminal;
	        if(!changeProtocolOptionMedia.isSet()) {
				JCShell.error("/change-protocol: Missing mandatory argument: -m|--pm PROTOCOL_MEDIA");
	            return;        
	        }
	        if(!changeProtocolOptionType.isSet()) {
				JCShell.error("/change-protocol: Missing mandatory argument: -t|--pt PROTOCOL_TYPE");
	            return;        
	        }
			// For example, -m 0x8 -t 0x1 gives 0x81, the T=CL type A T1 row of the help table.
			byte protocolTemp = (byte)((protocolMedia.getInt()<<4)|protocolType.getInt());
	        byte [] protocolValue = new byte[1];
	        protocolValue[0]= (byte)(protocolTemp);
	        String string = null;
	        reply = remote.changeProtocol(protocolValue); 
			// Reply layout: reply[3] is the payload length, reply[4] the return code, and
			// reply[5..] a text of reply[3]-1 bytes. A length byte of 0, or one above 127
			// (negative as a signed byte), counts as missing payload.
			if(reply != null && reply.length > 4) {									
								if(reply[3] <= 0) {
									JCShell.error("Missing payload from reply");
									return;
								}
				switch(reply[4]) {
					case 0:
					     JCShell.println("Return code 0: SUCCESS");
					     break;
					case 1:
					     JCShell.println("Return code 1: WARNING");
					     break;
					default:
					     JCShell.println("Return code "+reply[4]+": ERROR");
					     break;
				}
				// A payload holding only the code byte is reported as an error whatever the code.
				if(reply[3] == 1) {
					JCShell.error("Return code "+reply[4]+": ERROR");
					return;
				}
				byte[] out = new byte[reply[3]-1];
				System.arraycopy(reply, 5, out, 0, reply[3]-1);
				try {
					string = new String(out,"UTF-8");
					// Codes above 1 print the text as an error; codes 0 and 1 print it normally.
					if(reply[4] > 1) {
						JCShell.error(string.trim());		
						return;
					}
					JCShell.println(string.trim());
				} catch(UnsupportedEncodingException ue) {
					JCShell.error("Incorrect reply !!");
					return;	
				}
			}
			else {
					JCShell.error("Incorrect reply !!");
					return;	
			}
        }
        else {
        	JCShell.error("Command only supported in Remote Connection to Simulator!");
        }
            
    }
    protected boolean resetCard() {
        // All parked channel plugins are cleared here and the current applet plugin is dropped
        // below, so no plugin stays bound to a channel from before the reset.
        for (int i= 0; i < JCShell.activePlugin.length; i++)
            JCShell.activePlugin[i]= null;
            
            if(JCShell.trace)
              JCShell.println("resetCard with timeout: "+timeout.getInt()+" (ms)");

        // The first reset creates the JCard on the trace terminal with the wait timeout; later
        // resets call reset on the existing JCard.
        if (JCShell.card == null) {
            JCShell.card= new JCard(JCShell.traceTerminal,null,
            timeout.getInt());
        } else
                JCShell.card.reset();
        JCShell.appletPlugin= null;

        ATR atr= JCShell.card.getATR();
        // When scriptName is null, ATR, UID, ATQ and SAK are printed unless tracing, and
        // JCInfo.atrToString is called either way. Otherwise atrToString is called only when
        // tracing.
        if (JCShell.scriptName == null) {
            if (!JCShell.trace) {
                JCShell.println("ATR: "+Hex.toString(atr.getBytes()));
                if (atr.getUID() != null)
                    JCShell.println("UID: "+Hex.toString(atr.getUID()));
                if (atr.getATQ() != null)
                    JCShell.println("ATQ: "+Hex.toString(atr.getATQ()));
                if (atr.getSAK() != null)
                    JCShell.println("SAK: "+Hex.toString(atr.getSAK()));
            }
            JCInfo.atrToString(atr,JCShell.commDetails);
        } else if (JCShell.trace)
            JCInfo.atrToString(atr,JCShell.commDetails);
        // The card generation taken from the ATR chooses the hash of the CAP file (CapFile.hashData).
        new ShellCommands().detectJCOP3();
        // Always true in this body; cardCMD checks the result anyway.
        return true;
    }

    protected void cardCMD(int mode,String cmd,int cmdNo,String args[]) {
        String cmName= "error class name";
        String cmNick= "cm";
        if (!execute(mode, cmd, args, cardSpec))
                return;

        if (!resetCard())
            return;
            // Card Manager class: --card-manager if given, otherwise the name identifyCard
            // returns. A ".class" suffix is stripped, so "com.x.MyCM.class" becomes "com.x.MyCM".
            try {
                cmName= (String)cmClassName.getValue();
            if (cmName == null || cmName.length() == 0)
                    cmName= JCShell.card.identifyCard();
            if (cmName.endsWith(".class"))
                    cmName= cmName.substring(0,cmName.length()-6);
            JCShell.cm= (CardManager)Class.forName(cmName).newInstance();
            JCShell.cm.setCard(JCShell.card);
            JCShell.cm.setAID(cmaid.getData(),false);
        } catch (Throwable e) {
                if(ConfigSettings.get("PRINT.STACKTRACE") != null)
                    e.printStackTrace();
                // A JCException is explained by the terminal state bits, checked in this order: 8
                // for communication errors, 1 for not connected, 2 for a card-presence hint.
                if (e instanceof JCException) {
                    String info= "Unknown problems with terminal.";
                if ((JCShell.traceTerminal.getState()&8) != 0)
                    info= "Communication errors with terminal.";
                else if ((JCShell.traceTerminal.getState()&1) != 0)
                    info= "Not connected to a terminal";
                else if ((JCShell.traceTerminal.getState()&2) != 0)
                    info= "Card inserted?";
                String errMsg= JCShell.traceTerminal.getErrorMessage();
                JCShell.error(info+(errMsg==null ? "" : "\nLast terminal error: "+errMsg));
                return;
                }
            JCShell.error("Failed to load Card Manager <"+cmName+">: "+e);
                return;
        }
        try {
                // The select uses the AID set above. With --verbose, it then prints block length,
                // CPLC fields, discretionary data and Security Domain management data.
                JCShell.cm.select();
            if (cmverbOpt.isSet()){
                    JCShell.println("FCI Data:");
                    byte fci[];
                    JCShell.println(" Max. Block Length: "+JCShell.cm.getMaxBlockLen());
                // CPLC: bytes 0-1 are the OS ID, bytes 2-3 the release date (also shown as a
                // Julian date), bytes 4-5 the release level.
                if ((fci= JCShell.cm.getCardProdLifeCycle()) != null) {
                    JCShell.println(" CPLC Data: ");
                    JCShell.println("  Operating System ID                : "+JCInfo.toHex(fci,0,2));
                    JCShell.println("  Operating System release date      : "+JCInfo.toHex(fci, 2, 2) + CardAdminCommands.formatJulianDate(fci, 2));
                    JCShell.println("  Operating System release level     : "+JCInfo.toHex(fci, 4, 2));
                }
                if ((fci= JCShell.cm.getFciDiscretionaryData()) != null)
                        JCShell.println(" FCI discretionary data: "+JCInfo.toHex(fci,0,fci.length));
                // Management data is decoded only when its first byte is 6.
                if ((fci= JCShell.cm.getSDManagementData()) != null &&
                            fci.length > 0 && fci[0] == (byte)6) {
                    JCShell.println(" Security Domain Management Data: ");
                    // When the data is longer than 20 bytes and has 0x60 at offset 9, fci[12]-7
                    // version bytes starting at offset 20 are printed dot-separated as signed
                    // decimals, so bytes 2, 1, 1 print "2.1.1".
                    if (fci.length > 20 && fci[9] == (byte)0x60) {
                        String vs= "";
                        for (int i= 0; i < fci[12]-7; i++)
                            vs+= (i==0 ? "" : ".")+fci[20+i];
                        JCShell.println("  Global Platform Version: "+vs);
                    }
                    // The protocol is found by a hex-string search. The marker is 22 hex
                    // characters, so characters 22-24 after it are printed as the protocol and
                    // 24-26 as its option.
                    String ss= JCInfo.toHex(fci,0,fci.length);
                    int p0= ss.indexOf("640B06092A864886FC6B04");
                    if (p0 > 0)
                            JCShell.println("  Secure Channel Protocol: "+ss.substring(p0+22,p0+24)+
                            " (option "+ss.substring(p0+24,p0+26)+")");
                }
            }
        } catch (JCException e) {
                // A failed select still registers the plugin below, under nickname "??" instead of
                // "cm".
                cmNick= "??";
                JCShell.error("Unable to select Card Manager or invalid FCI: "+
                    "Unknown Global Platform Java Card.\n"+
                    "Subsequent commands might fail! Inspection might not be possible!");
                e.printStackTrace();
        }

                // The Card Manager plugin becomes the current applet plugin and is registered both
                // by nickname and by hex AID.
                CardManagerPlugin cmPlugin= new CardManagerPlugin();
                cmPlugin.initialize(cmNick,
                JCShell.cm.getAID(),JCShell.cm.getSessionMode());
                cmPlugin.setApplet(JCShell.cm);
                JCShell.appletPlugin= cmPlugin;
                JCShell.nameToPlugin.put(cmNick,cmPlugin);
            JCShell.aidToPlugin.put(Hex.toString(JCShell.cm.getAID()),cmPlugin);
    }

    /**
     * --raw goes straight to the trace terminal with the timeout. Otherwise the APDU goes through
     * the JCard with the NAD when a card exists, or else to the trace terminal with the NAD.
     */
    protected void sendCMD(int mode,String cmd,int cmdNo,String args[]) {
            if (!execute(mode,cmd,args,sendSpec))
            return;

            // Conflicting options only produce warnings; the command still runs.
            if (sendRawOpt.isSet() && sendNadOpt.isSet())
                    JCShell.println("NAD option is ignored in raw mode!");
            if (!sendRawOpt.isSet() && sendTimeOpt.isSet())
                    JCShell.println("timeout option is only used in raw mode!");

            byte[] response;
            byte[] data= sendData.getData();
            if (sendRawOpt.isSet())
                    response= JCShell.traceTerminal.sendraw(data,0,data.length,sendTime.getInt());
            else if (JCShell.card != null)
                    response= JCShell.card.send(sendNad.getInt(),data,0,data.length);
            else
                    response= JCShell.traceTerminal.send(sendNad.getInt(),data,0,data.length);

            if (expects.numberOfArgs() > 0)
                    checkExpectedResult(expects,expctArg,response);
            // on status 0x6501 without tracing, send "tricerror" to a remote terminal
            if(!JCShell.trace && JCUtil.getStatus(response)==0x6501) {
                    if(JCShell.openTerminal instanceof RemoteJCTerminal) {
                            byte [] tempByte = "tricerror".getBytes();
                                    try {
                            ((RemoteJCTerminal)JCShell.openTerminal).debug(tempByte, 0, tempByte.length);
                                    } catch(Exception e) {}
                            }
                    }
    }

    protected void setVarCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode, cmd, args, setVarSpec))
                return;

        // Scope codes: 2 is local (the default), 1 is the defining scope (-d), 0 is global (-g).
        int scope= 2;
        String varName= JCShellBasePlugin.varName.getString();
        String index= null;

        if (defScopeOpt.isSet() && globalScopeOpt.isSet()) {
            JCShell.error(cmd+": Only one of -g or -d allowed.");
            return;
        }
        if (defScopeOpt.isSet())
            scope= 1;
        if (globalScopeOpt.isSet())
            scope= 0;

        int indexPos;
        // "arr[2]" gives name "arr" and index "2". lastIndexOf picks the last '[', and a name that
        // starts with '[' is not split.
        if (varName.endsWith("]") && (indexPos= varName.lastIndexOf('[')) > 0) {
            index= varName.substring(indexPos+1,varName.length()-1);
            varName= varName.substring(0,indexPos);
        }

        int argCount= exprArgList.numberOfArgs();

        // No values and no index deletes the variable. last.error and last.errorlog are cleared
        // through JCShell.lastErrorMsg and lastErrorLog instead of setVariable.
        if (argCount == 0 && index == null) {
            if (varName.equals("last.error"))
                JCShell.lastErrorMsg= null;
            else if (varName.equals("last.errorlog"))
                JCShell.lastErrorLog= null;
            else
                JCShell.setVariable(scope,varName,null);
        } else if (index == null) {
            String result;
            // -q joins the values unevaluated with single spaces, so "a" and "b c" give "a b c".
            // Without -q, the values are evaluated as one expression.
            if (varQuoteOpt.isSet()) {
                if (argCount > 1) {
                    StringBuffer resultBuffer= new StringBuffer();
                    for (int i= 0;i < argCount;i++) {
                        if (i != 0)
                            resultBuffer.append(' ');
                        exprArgList.getNthArg(i,exprArg);
                        resultBuffer.append(exprArg.getString());
                    }
                    result= resultBuffer.toString();
                } else {
                    exprArgList.getNthArg(0,exprArg);
                    result= exprArg.getString();
                }
            } else {
                Vector argv= new Vector(argCount);
                for (int i= 0;i < argCount;i++) {
                    exprArgList.getNthArg(i,exprArg);
                    argv.addElement(exprArg.getString());
                }
                result= (String)JCShell.evalExpr(1,argv,0);
            }
            JCShell.setVariable(scope,varName,result);
        } else  {
            // With an index, the values are stored unevaluated as array elements.
            String values[]= new String[argCount];
            for (int i= 0;i < argCount;i++) {
                exprArgList.getNthArg(i,exprArg);
                values[i]= exprArg.getString();
            }
            // [*] replaces the whole variable with a new array of the values.
            if (index.equals("*")) {
                JCShell.setVariable(scope,varName,new JCShell.Words(values));
                return;
            }
            JCShell.Words array;
            Object existingValue= JCShell.getVariable(scope,varName);
            // An existing value that is not a JCShell.Words, including no value, is wrapped in one and
            // stored before the range is written.
            if (!(existingValue instanceof JCShell.Words)) {
                    array= new JCShell.Words((String)existingValue);
                JCShell.setVariable(scope,varName,array);
            } else
                array= (JCShell.Words)existingValue;
            // scanRange turns the index text into two ints relative to the array's current size,
            // and spliceRange replaces that range with the values.
            int[] iLs= JCShell.scanRange(index,0,array.size());
            array.spliceRange(iLs[0],iLs[1],values);
        }           
    }

    protected void clrVarCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode, cmd, args, clrVarSpec))
                return;

        JCShell.clearVariables();
    }

    /**
     * Scopes are listed from outer to inner: globals, then the saved variables of each enclosing
     * script level from scopeStack[1] to scriptLevel-1, then the current level's locals.
     */
    protected void listVarsCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode, cmd, args, listVarsSpec))
                return;

        listVariables("Global",JCShell.globalVariables);
        for (int i= 1; i < JCShell.scriptLevel; i++)
            listVariables("Script Level "+i,
                JCShell.scopeStack[i].savedVars);
        if (JCShell.scriptLevel > 0)
            listVariables("Script Level "+JCShell.scriptLevel,
                JCShell.localVariables);
    }

    /**
     * Names are sorted. A name is shown only if every pattern accepts it, where acceptance means
     * match XOR negation is true: a name matching P passes "P" and fails "!P".
     */
    private void listVariables(String scope,Hashtable ht) {
        Enumeration e= Sorter.stringSorter.sort(ht.keys());
        int nPatterns= patternList.numberOfArgs();
        RegExp[] patterns= new RegExp[nPatterns];
        boolean[] patternNegations= new boolean[nPatterns];
        for (int i= 0; i < nPatterns; i++) {
            patternList.getNthArg(i,varPattern);
            String pattern= varPattern.getString();
            if (pattern.startsWith("!")) {
                pattern= pattern.substring(1);
                patternNegations[i]= true;
            }
            patterns[i]= new RegExp(pattern);
        }

        JCShell.println(scope+":____________________________________________");
        nextVar:
        for (;e.hasMoreElements();) {
            String varName= (String)e.nextElement();
            for (int i= 0; i < nPatterns; i++)
                if (!(patterns[i].match(varName) ^ patternNegations[i]))
                    continue nextVar;
            Object value= ht.get(varName);
            // Object[] values are shown as (first:second) instead of through toString.
            if (value instanceof Object[])
                JCShell.println("   "+varName+
                    " ("+((Object[])value)[0]+":"+((Object[])value)[1]+")"); 
            else
                JCShell.println("   "+varName+"="+ht.get(varName));
        }
    }

    protected void appletCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode,cmd,args,appletSpec))
            return;

        if (appletSpec.nArgs() == 0) {
            listAppletRegistry();
            return;
        }

        String nickName= appletName.getString();
        // The first positional argument must be a nickname, so a reuse flag in that position is an
        // error.
        if (nickName.equals("-r") || nickName.equals("--reuse")) {
            JCShell.error("Missing nickname");
            return;
        }
        // Naming the plugin that is already current does nothing.
        if (JCShell.appletPlugin != null && nickName.equals(JCShell.appletPlugin.getNickName()))
            return;

        JCShellPlugin registeredPlugin;
        if ((registeredPlugin= (JCShellPlugin)JCShell.nameToPlugin.get(nickName)) == null) {
            JCShell.error("No applet plugin with nickname \""+nickName+"\" registered");
            return;
        }

        // With a valid reuse flag, the plugin with that nickname is taken from another channel's
        // activePlugin slot and made current. The slot keeps its reference too.
        if (appletReuseOpt.getString() != null && appletReuseOpt.getString().length() > 0) {
            if (!appletReuseOpt.getString().equals("-r") && !appletReuseOpt.getString().equals("--reuse")) {
                JCShell.error("Invalid option \""+appletReuseOpt.getString()+"\"");
                return;
            }
        JCShellPlugin pl2Reuse= null;
        for (int i= 0; i < JCShell.activePlugin.length; i++)
            if (JCShell.activePlugin[i] != null &&
                JCShell.activePlugin[i].getNickName().equals(nickName)) {
                pl2Reuse= JCShell.activePlugin[i];
                break;
            }

            if (pl2Reuse == null)
                    JCShell.error("Cannot reuse plugin \""+nickName+"\", plugin not yet active on another channel");
            else
                    JCShell.appletPlugin= pl2Reuse;

            return;
        }

        // Without reuse, a fresh instance of the registered plugin's class is created, so the
        // registered instance's state is not shared.
        String pluginName= null;

        JCShellPlugin newPlugin;
        try {
            newPlugin= loadPlugin(pluginName= registeredPlugin.getClass().getName());
        } catch (Throwable e) {
            JCShell.error("Failed to load plugin <"+pluginName+">: "+e);
            return;
        }

        // A registered plugin that holds an applet is handled as a Card Manager plugin: a new
        // CardManager of the same class is bound to the card and the registered AID, and the new
        // plugin is initialized with its session mode.
        if (registeredPlugin.getApplet() != null) {
            CardManager cm;
            try {
                    cm= (CardManager)Class.forName(
                        pluginName= registeredPlugin.getApplet().getClass().getName()
                        ).newInstance();
            } catch (Throwable e) {
                    JCShell.error("Failed to load Card Manager implementation <"+pluginName+">: "+e);
                    return;
            }
            cm.setCard(JCShell.card);
            cm.setAID(registeredPlugin.getAID(),false);
            ((CardManagerPlugin)newPlugin).initialize(nickName,
            registeredPlugin.getAID(),cm.getSessionMode());
            newPlugin.setApplet(cm);
        } else
            newPlugin.initialize(nickName,registeredPlugin.getAID());

        // A plugin still without an applet gets a JCApplet for its AID. A JCard on the trace
        // terminal with zero wait is created first when none exists.
        if (newPlugin.getApplet() == null) {
            if (JCShell.card == null)
                JCShell.card= new JCard(JCShell.traceTerminal,null,0);
            newPlugin.setApplet(new JCApplet(JCShell.card,newPlugin.getAID()));
        }
        
        JCShell.appletPlugin= newPlugin;
    }

    /**
     * Prints nickname, AID and class for each nameToPlugin entry in Hashtable order. An empty
     * registry prints nothing, not even the header.
     */
    protected static void listAppletRegistry() {
        Enumeration plugins= JCShell.nameToPlugin.elements();
        if (plugins.hasMoreElements()) {
            JCShell.println("Nickname   AID                              Plugin");
            JCShell.println("--------   ---                              ------");
            for (;plugins.hasMoreElements();) {
                JCShellPlugin plugin= (JCShellPlugin)plugins.nextElement();
                JCShell.println(
                    JCShell.pad(plugin.getNickName(),10,true)+" "+
                    JCShell.pad(JCInfo.dataToString(plugin.getAID()),32,false)+" "+
                    plugin.getClass().getName());
                }
        }
    }

    protected void channelCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode, cmd, args, chSpec))
                return;

        if (JCShell.card == null) {
                JCShell.error("Not connected to a card, reset card first!");
                return;
            }

        // Listing: parked slots show their plugin, or the no-plugin line for the shellPlugin
        // marker. The current channel, whose slot is empty, is marked * and shows the current
        // applet plugin. Channels with neither are omitted.
        if (chSpec.nArgs() == 0) {
                JCShell.println("Channel   Nickname   AID                              Plugin");
                JCShell.println("-------   --------   ---                              ------");
            for (int i= 0; i < JCShell.activePlugin.length; i++) {
                JCShellPlugin plugin;
                if ((plugin= JCShell.activePlugin[i]) != null) {
                    if (plugin == JCShell.shellPlugin)
                        JCShell.println("   "+i+"      "+
                                    "   ----- no applet plugin -----");
                    else
                            JCShell.println("   "+i+"      "+
                                JCShell.pad(plugin.getNickName(),10,true)+" "+
                                JCShell.pad(JCInfo.dataToString(plugin.getAID()),32,false)+" "+
                                plugin.getClass().getName());
                } else if (i == JCShell.card.getChannel()) {
                    if (JCShell.appletPlugin == null)
                            JCShell.println("*  "+i+"      "+
                                    "   ----- no applet plugin -----");
                    else
                            JCShell.println("*  "+i+"      "+
                                JCShell.pad(JCShell.appletPlugin.getNickName(),10,true)+" "+
                                JCShell.pad(JCInfo.dataToString(JCShell.appletPlugin.getAID()),32,false)+" "+
                                JCShell.appletPlugin.getClass().getName());
                }
                }
            return;
        }

        int i;
        // Switching to the current channel does nothing, and a channel with no parked entry is
        // refused.
        if ((i= chNo.getInt()) == JCShell.card.getChannel())
                return;
        if (JCShell.activePlugin[i] == null) {
                JCShell.error("Cannot switch, channel "+i+" not active.");
                return;
        }
        // Same hand-over as in selectCMD: park the current plugin, move the card, restore the
        // target's parked plugin (shellPlugin meaning none) and clear its slot.
        JCShell.activePlugin[JCShell.card.getChannel()]= JCShell.appletPlugin != null ?
                JCShell.appletPlugin : JCShell.shellPlugin;
        JCShell.card.setChannel(i);
        JCShell.appletPlugin= JCShell.activePlugin[i] != null && JCShell.activePlugin[i] != JCShell.shellPlugin ?
                JCShell.activePlugin[i] : null;
        JCShell.activePlugin[i]= null;
    }

    protected void manageChannelCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode, cmd, args, manCHSpec))
                return;

        if (JCShell.card == null) {
                JCShell.error("Not connected to a card, reset card first!");
                return;
            }

        String chAction= manCH.getString();
        if (chAction.equalsIgnoreCase("open")) {
                // open: the old channel is read before manageChannel(1). The old channel's plugin
                // is then parked, and the new current channel starts with no applet plugin.
                int oldCH= JCShell.card.getChannel();
            JCShell.card.manageChannel(1);
                JCShell.activePlugin[oldCH]= JCShell.appletPlugin != null ?
                    JCShell.appletPlugin : JCShell.shellPlugin;
                JCShell.appletPlugin= null;
        } else if (chAction.equalsIgnoreCase("close")) {
            // close: after manageChannel(0), channel 0's parked plugin becomes current and its
            // slot is cleared.
            JCShell.card.manageChannel(0);
                JCShell.appletPlugin= JCShell.activePlugin[0] != null &&
                    JCShell.activePlugin[0] != JCShell.shellPlugin ?
                    JCShell.activePlugin[0] : null;
                JCShell.activePlugin[0]= null;
        } else
            throw new IllegalArgumentException("Invalid operation mode: "+chAction);
    }

    /**
     * Changes only the card's channel number; the plugin slots and the current plugin stay as they
     * are.
     */
    protected void setChannelCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode, cmd, args, setCHSpec))
                return;

        if (JCShell.card != null)
                JCShell.card.setChannel(setCH.getInt());
        else
                JCShell.error("Not connected to a card, reset card first!");
    }

    protected void modeCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode,cmd,args,modeSpec))
            return;

        boolean showModes= true;
        // trace=off removes the line limit and the log writer. trace=on keeps the previous limit.
        // A number turns tracing on with that many log lines per APDU. The log writer is set or
        // cleared to match.
        if (traceOpt.isSet()) {
            String traceNum= traceMode.getString();
            JCShell.trace= !traceNum.equalsIgnoreCase("off");
                if (!JCShell.trace)
                JCShell.traceTerminal.setLogLines(Integer.MAX_VALUE);
            else {
                if (!traceNum.equalsIgnoreCase("on"))
                    try {
                            JCShell.traceTerminal.setLogLines(JCShell.getInt(traceNum));
                    } catch (Exception e) {
                        JCShell.error("Bad number: "+traceMode.getString());
                    }
            }
            JCShell.traceTerminal.setLog(JCShell.trace ? new PrintWriter(JCShell.getOutputStream(),true) : null);
            // Each mode change is announced through sendEvent: 2 trace, 3 echo, 4 verbose, 5
            // debug, 6 commDetails.
            JCShell.sendEvent(2,JCShell.trace ? Boolean.TRUE : Boolean.FALSE);
            showModes= false;
        }
        if (echoOpt.isSet()) {
            // Any value other than "on" (case-insensitive) turns the mode off.
            JCShell.echo= echoMode.getString().equalsIgnoreCase("on");
            JCShell.sendEvent(3,JCShell.echo ? Boolean.TRUE : Boolean.FALSE);
            showModes= false;
        }
        if (verboseOpt.isSet()) {
            JCShell.verbose= verboseMode.getString().equalsIgnoreCase("on");
            JCShell.sendEvent(4,JCShell.verbose ? Boolean.TRUE : Boolean.FALSE);
            showModes= false;
        }
        if (debugOpt.isSet()) {
            JCShell.debug= debugMode.getString().equalsIgnoreCase("on");
            JCShell.sendEvent(5,JCShell.debug ? Boolean.TRUE : Boolean.FALSE);
            showModes= false;
        }
        if (commDetailsOpt.isSet()) {
            JCShell.commDetails= commDetailsMode.getString().equalsIgnoreCase("on");
            JCShell.sendEvent(6,JCShell.commDetails ? Boolean.TRUE : Boolean.FALSE);
            showModes= false;
        }
        if (!showModes)
            return;

        JCShell.println(
            "       trace="+(JCShell.trace ? "on":"off")+"\n"+
            "        echo="+(JCShell.echo ? "on":"off")+"\n"+
            "       debug="+(JCShell.debug ? "on":"off")+"\n"+
            " commDetails="+(JCShell.commDetails ? "on":"off")+"\n"+
            "     verbose="+(JCShell.verbose ? "on":"off")+"\n");
    }

    protected void terminalCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (!execute(mode, cmd, args, termSpec))
            return;

        // --pop removes the outermost filter when the open terminal has one. With no terminal
        // named, the command ends there.
        if (popOpt.isSet()) {
            if (JCShell.openTerminal.filterFor() != null)
                JCShell.popTerminalFilter();
            if (termDefBlk.nArgs() == 0)
                return;
        }

        // With no name and a real terminal, prints the filter chain from the outside in, then the
        // innermost terminal with its status bits: (state&6)==4 card present, ==2 slot empty, bit
        // 8 errors, bit 1 not connected.
        if (termDefBlk.nArgs() == 0 && !(JCShell.openTerminal instanceof NullJCTerminal)) {
                JCTerminal term= JCShell.openTerminal;
                while (term.filterFor() != null) {
                JCShell.println("Filter:     "+term.getClass().getName());
                term= term.filterFor();
            }
            String errMsg= term.getErrorMessage();
            int state= term.getState();
            JCShell.println(
                "Terminal:   "+term + "\n"+
                "Status:     "+
                                    ((state&6) == 4 ?
                    "Card present, ":"")+
                                    ((state&6) ==
                    2 ? "Slot empty, ":"")+
                                    ((state&8) == 0 ? "":"Errors, ")+
                                    ((state&1) == 0 ? "":"Not conected, ")+
                                    JCInfo.toHex(term.getState(),8)+"\n"+
                    "Last error: "+(errMsg == null ? "-":errMsg));
            return;
        }

        // The new terminal is opened only after the shell's terminal and the old terminal object
        // are closed.
        closeCMD(0,cmd,cmdNo,args);
        try {
            if(JCShell.openTerminal != null) {
				JCShell.openTerminal.close();	
			
				if(JCShell.openTerminal instanceof NativeJCTerminal) {			
					((NativeJCTerminal)JCShell.openTerminal).finalize();
				}
			}
            String actTerm="";
            String term = termDef.getString();
			String termParam= null;
			int badParam=0;
			// SCComm names are checked before opening: Windows only (getOS() == 1), then the form
			// "SCComm:<n>:<rest>", where n picks a reader class and rest is a reader name or
			// sub-parameters.
			if (term.startsWith("SCComm") == true)
			{
				if(JCShell.getOS() != 1)
				{
					JCShell.error("SCComm is supported only on Windows platform "+term);
					JCShell.error("Try /term PCSC for PCSC Readers on linux/Mac.");
					JCShell.closeTerminal();
					return;
				}
				int begin = term.indexOf("SCComm")+6;
				termParam = term.substring(begin);
				if (termParam.startsWith("|") == true || termParam.startsWith(":") == true)
				{
					//termParam is the parameter: Remove SCComm
					String temp= null;
					// temp is everything after "SCComm:<n>:", so ":1:My Reader" yields n = '1' and
					// temp "My Reader". A parameter shorter than three characters makes substring
					// throw, and validation is skipped.
					try{
						temp = termParam.substring(3);
					}
					catch(IndexOutOfBoundsException ie){
						temp = "NotSpecified";
					}
					
					if(temp.equalsIgnoreCase("NotSpecified") != true )
					{
					// Classes 1, 2, 5 and 6 require the named reader to be listed with type 4, 1,
					// 8 or 9, the codes listReadersCMD prints as PCSC, T=CL, I2C and SPI. Class 3
					// is accepted as is, and class 4 needs a leading digit.
					switch (termParam.charAt(1)) 
					{
						case '1':
							Hashtable list = null;
							list = CardHelper.listReadersByType(4);
							if(list.get(temp)== null)
                            {
								JCShell.error("Couldn't open the terminal with param "+term);
								JCShell.closeTerminal();
								return ;
                            }
							if(((Integer)list.get(temp)).intValue() != 4)
								badParam = 1;
							break;
						case '2':
							list = CardHelper.listReadersByType(1);
							if(list.get(temp) == null)
                            {
								JCShell.error("Couldn't open the terminal with param "+term);
								JCShell.closeTerminal();
								return ;
                            }
							if(((Integer)list.get(temp)).intValue() != 1)
								badParam = 1;
							break;
						case '3':	/*Do Nothing as OEM can have any readers name	*/
							break;
						case '4':
							/*simulation parameters must start with a digit*/
							if(Character.isDigit(temp.charAt(0)) == false)
							{
								badParam =1;
							}
							break;
						case '5':
							// A leading digit means numeric sub-parameters with no reader lookup,
							// as in "SCComm:5:0:60:0x84". Otherwise the reader name is cut at the
							// first ':' or '|' before the lookup.
							if(Character.isDigit(temp.charAt(0)) == false)
							{
								if(temp.indexOf(':') != -1)
									temp = temp.substring(0,temp.indexOf(':')); /*I2C can accept parameters after the reader name*/
								else if(temp.indexOf('|') != -1)
									temp = temp.substring(0,temp.indexOf('|')); /*I2C can accept parameters after the reader name*/
								list = CardHelper.listReadersByType(8);
								if(list.get(temp) == null)
                                {
									JCShell.error("Couldn't open the terminal with param "+term);
									JCShell.closeTerminal();
									return ;
                                }
								if(((Integer)list.get(temp)).intValue() != 8)
									badParam = 1;
							}
							break;
						case '6':
							if(Character.isDigit(temp.charAt(0)) == false)
							{
								if(temp.indexOf(':') != -1)
									temp = temp.substring(0,temp.indexOf(':')); /*SPI can accept parameters after the reader name*/
								else if(temp.indexOf('|') != -1)
									temp = temp.substring(0, temp.indexOf('|'));
								list = CardHelper.listReadersByType(9);
								if(list.get(temp) == null)
                                {
									JCShell.error("Couldn't open the terminal with param "+term);
									JCShell.closeTerminal();
									return ;
                                }
								if(((Integer)list.get(temp)).intValue() != 9)
									badParam = 1;
							}
							break;
						default:
							JCShell.error("Couldn't open the terminal with param "+term);
							JCShell.closeTerminal();
							return ;
					}
					if(badParam == 1)
					{
						JCShell.error("Illegal API number "+termParam.charAt(1)+" for reader "+ temp);
						JCShell.closeTerminal();
						return ;
					}
					}	
				}
				else
				{
					JCShell.error("Couldn't open the terminal with param "+term);
					JCShell.closeTerminal();
					return ;
				}
			}
            // The trace terminal wraps the newly built terminal. Any failure here or above prints
            // the error and closes the shell's terminal.
            JCShell.openTerminal=termDef.getTerminal();
            JCShell.traceTerminal.init(JCShell.openTerminal);
            JCShell.traceTerminal.open();
        } catch (Exception e) {
                if(ConfigSettings.get("PRINT.STACKTRACE") != null)
                    e.printStackTrace();
            if (e instanceof JCException) {
                    JCException jex= (JCException)e;
                    String errMsg= jex.getMessage();
                // A JCException without a message is described by looking up its error code.
                if (errMsg == null)
                        errMsg= JCShellPlugin.info.toString("jcexception.errno",jex.errorCode);
                JCShell.error("Cannot init/open terminal: "+errMsg);
            } else
                JCShell.error("Cannot init/open terminal: "+e);
            JCShell.closeTerminal();
        }
    }

    protected void rEchoCMD(int mode,String cmd,int cmdNo,String args[]) {
        if (mode == 1)
            throwModeNotSupported(mode);

        if (mode == 3 || mode == 2) {
            JCShell.println("usage: "+cmd+" args..");
            if (mode == 3)
                JCShell.println("Echo arguments to be output (remotely).");
        } else {
            // Walks the filter chain to the innermost terminal. Only a RemoteJCTerminal receives
            // the text, as ISO-8859-1 bytes sent with code 6; any other terminal, or a send
            // failure, falls back to local echo.
            JCTerminal term= JCShell.traceTerminal;
            while (term.filterFor() != null)
                term= term.filterFor();
            if (!(term instanceof RemoteJCTerminal)) {
                echoCMD(mode,cmd,cmdNo,args);
            } else {
                try {
                    StringBuffer echoBuffer= new StringBuffer();
                    for (int i= 0; i < args.length;) {
                        echoBuffer.append(args[i++]);
                        echoBuffer.append(" ");
                            }
                    echoBuffer.append("");
                            byte[] arg= echoBuffer.toString().getBytes("8859_1");
                    ((RemoteJCTerminal)term).send(6,
                                0,arg,0,arg.length);
                } catch (Exception ex) {
                    echoCMD(mode,cmd,cmdNo,args);
                }
            }
        }
    }

}
