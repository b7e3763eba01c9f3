/*
 * Provides the card-manager command set of an interactive smart-card shell on top of the
 * security-domain commands it extends. The shell calls execute with an index into the list from
 * getCommands. Indexes 0 to 13 go to the handlers here, and the rest are shifted down and passed
 * to the superclass. Each handler first parses its arguments through the inherited execute into
 * static option and data holders. It then reads those holders and, through a CardAdminCommands
 * instance, works on the applet, which setApplet has made sure is a CardManager. card-info and ls
 * also render the registry, and get-cplc prints the CPLC fields.
 */
package com.ibm.jc.tools;

import com.ibm.jc.ATR;
import com.ibm.jc.ATRFactory;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCApplet;
import com.ibm.jc.JCException;
import com.ibm.jc.JCInfo;
import com.ibm.jc.LoadFile;
import com.ibm.jc.OPApplet;
import com.ibm.jc.SecurityDomain;
import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;

import java.util.Enumeration;

/**
 * Adds card-manager commands to SecurityDomainPlugin and relies on the current applet always being
 * a CardManager, which setApplet enforces before any handler casts getApplet().
 */
public class CardManagerPlugin
    extends SecurityDomainPlugin
{
    /**
     * The position of each name here is the cmdIndex that execute dispatches on, so reordering or
     * inserting names must be mirrored in the switch. Its length is also the offset subtracted
     * before handing indexes to the superclass.
     */
    private static String[] commandNames3 =
        {
        "card-info",
        "change-pin",
        "unblock-pin",
        "get-cplc",
        "set-aid",
        "set-state",
        "set-applet",
        "ls",
        "cvm-update",
        "cvm-block-unblock",
        "store-aid",
        "set-sd-state",
        "set-crs-state",
        "get-crs-state" };
    
    /**
     * Sends the card commands for every handler. Each handler passes it the CardManager and the
     * parsed values, and does no APDU work itself.
     */
    CardAdminCommands cmApi =new CardAdminCommands();
    
    /**
     * Shared by all instances and filled on the first getCommands call. The joined list is
     * therefore computed only once, from whatever the superclass returns at that time.
     */
    private static String[] cachedCommands;
    
    /**
     * Dispatches by position in the list from getCommands, whose first 14 entries are
     * commandNames3. card-info (0) and ls (7) both run cardInfoCMD.
     */
    public void
        execute( int mode, String cmd, int cmdIndex, String[] args)
    {
        switch (cmdIndex) {
            case 0 :
                cardInfoCMD( mode, cmd, cmdIndex , args);
                break;
            case 1 :
                changePin( mode, cmd, cmdIndex, args);
                break;
            case 2 :
                unblockPin( mode, cmd, cmdIndex, args);
                break;
            case 3 :
                getCPLCCMD(mode, cmd, cmdIndex, args);
                break;
            case 4 :
            	 setAIDCMD(mode, cmd, cmdIndex, args);
            	 break;
            case 5 :
            	 setStateCMD(mode, cmd, cmdIndex, args);
            	 break;
            case 6 :
           	 setAppState(mode, cmd, cmdIndex, args);
           	 break;
            case 7 :
           	 cardInfoCMD(mode, cmd, cmdIndex ,args);            
           	 break;
            case 8 :
           	 updateCvm(mode, cmd, cmdIndex, args);
           	 break;
            case 9 :
           	 blockCvm(mode, cmd, cmdIndex, args);
           	 break;
            case 10 :
    	     storeAIDCMD(mode, cmd, cmdIndex, args);            
    	     break;
            case 11 :
         	    setSecurityDomainState(mode, cmd, cmdIndex, args);
         	    break;
            case 12 :
          	    setCrsState(mode, cmd, cmdIndex, args);
          	    break;
            case 13 :
        	    getCrsState(mode, cmd, cmdIndex, args);
        	    break;
            default :
                // Rebases the index for the superclass's own list. For example, cmdIndex 15
                // becomes 1 there, because getCommands puts this class's 14 names first.
                super.execute(mode, cmd, cmdIndex-commandNames3.length, args);
                break;
        }
    }
    
    /**
     * Wraps any other applet in a CardManager so that the (CardManager) casts in the handlers and
     * in getSpecialVariable succeed. Null is passed through unwrapped.
     */
    public void
        setApplet( JCApplet applet)
    {
        if (applet != null && !(applet instanceof CardManager))
            applet = new CardManager( applet);
        super.setApplet( applet);
    }
    
    /**
     * Only the ATR file and the ATR reach the superclass. The driver argument is not used here.
     */
    public void
        initialize( String atrfile, byte[] atr, int driver)
    {
        super.initialize(atrfile, atr);
    }
    
    /**
     * The order of joinLists, this class's names first and the superclass's after, is what
     * execute's index arithmetic depends on.
     */
    public String[]
        getCommands()
    {
        if (cachedCommands == null)
            cachedCommands = joinLists( commandNames3, super.getCommands());
        return cachedCommands;
    }

    /**
     * Answers osinfo, state and statex from the CardManager and delegates every other name to the
     * superclass. This assumes the applet is already set, because it is cast without a null check.
     */
    public String
        getSpecialVariable( String name)
    {
        CardManager cm = (CardManager) getApplet();
        String result;
        if (name.equals( "osinfo")) {
            int[] osInfo = cm.getOSInfo();
            // Concatenates the first three OS info values, each formatted by JCInfo.toHex with a
            // width argument of 4, into one string with no separators.
            result = JCInfo.toHex( osInfo[0], 4)
                     + JCInfo.toHex( osInfo[1], 4)
                     + JCInfo.toHex( osInfo[2], 4);
        } else if (name.equals( "state")) {
            // A state of -1 yields an empty string. Otherwise state gives the "card.status" text
            // and statex gives the raw value from JCInfo.toHex with width 2.
            result = cm.getState() != -1
                ? JCInfo.INFO.toString( "card.status", cm.getState())
                : "";
        } else if (name.equals( "statex")) 
        	result = cm.getState() != -1 ? JCInfo.toHex( cm.getState(), 2) : "";
                                                
        else
            result = super.getSpecialVariable( name);
        return result;
    }
    
    /**
     * Returns the caller's array, possibly with one byte rewritten in place. It throws JCException
     * when the ATR built from the checked bytes reports a non-zero status, and the message
     * includes the "atr.status" text for that status.
     */
    static byte[]
        completeATR( byte[] atr)
    {
        //
        // If the first byte does not equal the ATR length, the ATR without
        // its last byte is examined: when it offers more than T=0 and the
        // byte before the last is zero, that byte is set to the XOR checksum.
        //
        byte[] tmpATR;
        // When the length matches, the array is validated as is and nothing is changed.
        if (atr[0] == atr.length) tmpATR = atr;
        else {
            // The trial copy drops the last byte. For a 6-byte ATR whose first byte is not 6,
            // tmpATR holds bytes 0 to 4.
            tmpATR = new byte[ atr.length-1];
            System.arraycopy( atr, 0, tmpATR, 0, tmpATR.length);
            ATR newATR = ATRFactory.getAtrInstance( tmpATR, null, null, null);
            // Both conditions must hold before anything is written. An ATR offering only T=0 is
            // left untouched, as is one whose second-to-last byte is already non-zero.
            if (!newATR.onlyT_0() && atr[atr.length-2] == 0) {
                int checksum = 0;
                int i = 1;
                // XORs atr[1] through atr[length-3], then leaves i at length-2. For a 6-byte ATR
                // this is atr[1]^atr[2]^atr[3], stored into atr[4].
                for (; i < atr.length-2; checksum ^= atr[i++]);
                atr[i] = (byte) checksum;
            } 
            // Recopies so that the shortened array checked below includes any checksum just
            // written.
            System.arraycopy( atr, 0, tmpATR, 0, tmpATR.length);
        } 

        // Validation always runs on tmpATR, which is either the full array or the shortened one.
        // The returned value is still the full atr.
        ATR newATR = ATRFactory.getAtrInstance( tmpATR, null, null, null);
        if (newATR.getStatus() != 0) {
               throw new JCException( -1, null,
                   "(Warning) Bad ATR: "
                   + info.toString( "atr.status", (byte) newATR.getStatus()));
        }
        // The returned array keeps its original length even when the shortened form was the one
        // validated.
        return atr;
    }
    
    //
    // CARD-INFO
    //
    
    static JCApduData cinfoAID = new JCApduData( "AID",
        "Data syntax: HEX[|CHARS[|HEX...]]\n"
        + "where HEX is a possibly empty sequence of pairs of hex\n"
        + "digits forming a byte sequence. CHARS is a possibly empty\n"
        + "sequence of charaters. Their ASCII encoding forms a \n"
        + "sequence of bytes. The '|' switches modes (HEX/CHARS).\n"
        + "Additionally, nested elements of the form '#(...)' are \n"
        + "parsed. Instead of () you can also use the braces [], {},\n"
        + "<>. The '#(' element is replace by the number bytes \n"
        + "enclosed in the matching braces.\n"
        + "Examples:\n"
        + "   \"0102|ab|03 04|cd\"    ==> 01 02 61 62 03 04 63 64\n"
        + "   \"01#(|ab|#{FE FF})\"   ==> 01 05 61 62 02 FE FF",
    "");
    
    /**
     * Accepts any number of AIDs, including none. Each is parsed into the shared cinfoAID holder
     * when cardInfoCMD reads it with getNthArg.
     */
    static ArgList cinfoAidList = new ArgList
        ( "aids..", "List of AIDs", cinfoAID, 0, Integer.MAX_VALUE, false);

    static Option cinfoOldFmtOpt = new Option
	( "--old-format", 'o', "Chose old output format", null);
    static Option cinfoQuietOpt = new Option
	( "--quiet", 'q',
	  "Don't print anything, just setup list of AIDs as return"
	  + " value", null);
    static Option cinfoPkgsOnlyOpt = new Option
        ( "--packages", 'p', "List only packages (load files)", null);
    static Option cinfoAppsOnlyOpt = new Option
        ( "--applets", 'a', "List only installed applets", null);
    static Option cinfoExcludeOpt = new Option
	( "--exclude", 'x',
	  "Exclude specified AIDs from listing/return value", null);
    static Option cinfoExistsOpt = new Option
	( "--exists", 'e',
	  "List/include in return value only specified AIDs if existing",
	  null);
    static Option cinfoNotExistsOpt = new Option
	( "--not-exists", 'n',
	  "List all but specified AIDs, return value are not existing AIDs",
	  null);
    static Option cinfoNewFmtOpt = new Option
	( "--new-format", 'f',
	  "Choose new output format, which is according to GP2.2 spec", null);

    /**
     * The flags are read straight from these static Option objects after parsing, so their isSet
     * state is whatever the latest card-info or ls parse left.
     */
    static OptionSet cinfoOpts = new OptionSet( new Option[] {
	cinfoOldFmtOpt,
        cinfoNewFmtOpt,
	cinfoQuietOpt,
	cinfoExcludeOpt,
	cinfoExistsOpt,
	cinfoNotExistsOpt,
        cinfoAppsOnlyOpt,
        cinfoPkgsOnlyOpt
    }, null);
    
    /**
     * Pairs the options with the AID list. The help text documents the privilege letters that
     * cardInfoCMD prints.
     */
    static ArgBlock cinfoSpec = new ArgBlock( new ArgEater[] {
            cinfoOpts,
            cinfoAidList
        },
        "Displays card information (Card Manager state/AID and registry"
	+ " info).\n"
	+ "The privileges are coded as follows:\n"
	+ "  S - Security Domain\n"
	+"  V - Security Domain with DAP verification\n"
	+ "  E - Security Domain with delegated management\n"
	+ "  L - Card Manager lock privilege\n"
	+ "  T - Card Manager terminate privilege\n"
	+ "  D - Implicit selectable (default applet)\n"
	+ "  P - PIN change privilege\n"
	+ "  M - Security Domain with Mandated DAP privilege\n"
        + "  TP - Trusted path\n"
        + "  AM - Authorized management\n"
        + "  TM - Token Managament\n"
        + "  GD - Global delete\n"
        + "  GL - Global lock\n"
        + "  GR - Global Registry\n"
        + "  FA - Final Application\n"
        + "  GS - Global service\n"
        + "  RG - Receipt Generation\n"
        + "  CLFDB - Ciphered Load file Data block\n"
        + "  CA - Contactless activation\n"
        + "  CSA - Contactless self-activation\n"
	+ "Note: This command corresponds to the GET STATUS Command"
	+ " in GP Spec.",
        0, false);

    /**
     * Refreshes the registry, selects AIDs with the option filters and prints unless --quiet is
     * set. It always sets the shell return value to the selected AIDs.
     */
    protected void
	cardInfoCMD( int mode, String cmd, int cmdIndex, String[] args)
    {
        if (!execute( mode, cmd, args, cinfoSpec))
            return;
        
        // Selector 0 is the default format, 2 is old and 3 is new. Because the new-format check
        // runs second, 3 wins when both flags are given.
        int selector = 0;
        if (cinfoOldFmtOpt.isSet()) 
	    selector = 2;
        if (cinfoNewFmtOpt.isSet()) 
	    selector = 3;
        CardManager cm = ((CardManager) getApplet());        
        // The result of the status refresh is passed on as the filter value for both registry
        // queries and for AID selection.
        int res = cmApi.updateStatus(cm, selector);
        
        Object[] applets =
            cm.getApplets( 3, res, true);
        LoadFile[] loadFiles = cm.getLoadFiles( res, true);

        // A missing list or an "only the other kind" flag becomes an empty array, so the loops and
        // sizes below never see null.
        if (applets == null || cinfoPkgsOnlyOpt.isSet())
            applets = new Object[0];
        if (loadFiles == null || cinfoAppsOnlyOpt.isSet())
            loadFiles = new LoadFile[0];
        
        // Sized for every applet plus load file, and filled, if at all, by selectAidHexes.
        byte[][] obsoleteAids = new byte[ applets.length+loadFiles.length][];
        
        // Converts each command-line AID into bytes by refilling the single cinfoAID holder. The
        // copy must be taken before the next getNthArg overwrites it.
        byte[][] byteArray = new byte[ cinfoAidList.numberOfArgs()][];
        for (int i = 0; i < byteArray.length; i++) {
            cinfoAidList.getNthArg( i, cinfoAID);
            byteArray[i] = cinfoAID.getData();
        }

        // Applies the exclude, exists and not-exists filters to the registry and returns hex AID
        // strings. These become the shell return value even in quiet mode.
        String[] updateAids = cmApi.selectAidHexes (applets,
	    loadFiles, obsoleteAids, byteArray, res, cm, cinfoOldFmtOpt.isSet(),
	    cinfoNewFmtOpt.isSet(), cinfoPkgsOnlyOpt.isSet(),
	    cinfoAppsOnlyOpt.isSet(), cinfoExcludeOpt.isSet(),
	    cinfoExistsOpt.isSet(), cinfoNotExistsOpt.isSet());
        
        // Header lines show the issuer security domain AID and its state text. The entries that
        // follow are applets first, then load files.
        if (!cinfoQuietOpt.isSet()) {
            JCShell.println( "\nCard Manager AID"
                    + "   :  "
                    + JCInfo.dataToString( cm.getISDAid()));
            JCShell.println( "Card Manager state"
                    + " :  "
                    + info.toString( "card.status",
                                        (byte) cm.getISDState())+"\n");
            for (int i = 0; i < applets.length; i++) {
                if (applets[i] != null) {
                    OPApplet theApplet = (OPApplet) applets[i];
                        
                    // Appends " (name)" for the first registered plugin whose equals accepts this
                    // applet's AID, and stops searching at that match.
                    Enumeration keys = JCShell.nameToPlugin.keys();
                        
                    String installed = "";
                    while (keys.hasMoreElements()) {
                        String name = (String) keys.nextElement();
                        JCShellPlugin plugin
                            = (JCShellPlugin) JCShell.nameToPlugin.get( name);
                        // Whether a match occurs is decided by the plugin's own equals
                        // implementation against the AID byte array.
                        if (plugin.equals(theApplet.getAID())) {
                            installed = " (" + name+")";
                            break;
                        }
                    }   
                    
                    // The label depends only on the runtime type, and every entry is then cast to
                    // OPApplet for its data.
                    String head = applets[i] instanceof SecurityDomain
                        ? "Sec. Domain:"
                        : "Application:";
                    // The first privilege byte gives eight letter slots in a fixed order, each
                    // shown as "-" when unset. For example, 0xC0 prints "(SV------)".
                    int prvl = theApplet.getPrivilegesByteOne();
                    String pVal = "(" + ((prvl&0x80) == 0x80 ? "S" : "-");
                    // V requires both 0x80 and 0x40, so any byte that shows V also shows S.
                    pVal += ((prvl&0xC0) == 0xC0 ? "V" : "-");
                    pVal += ((prvl&0x20) == 0x20 ? "E" : "-");
                    pVal += ((prvl&0x10) == 0x10 ? "L" : "-");
                    pVal += ((prvl&0x08) == 0x08 ? "T" : "-");
                    pVal += ((prvl&0x04) == 0x04 ? "D" : "-");
                    pVal += ((prvl&0x02) == 0x02 ? "P" : "-");
                    // M requires all three bits of 0xC1. A byte of 0xC0 alone shows S and V but
                    // not M.
                    pVal += ((prvl&0xC1) == 0xC1 ? "M" : "-");
                    pVal += ")";

                    // The second privilege byte maps each of its eight bits, high to low, to its
                    // own two-letter code.
                    prvl = theApplet.getPrivilegesByteTwo();
                    String pVal2  = "(" + ((prvl&0x80) == 0x80 ? "TP" : "-");
                    pVal2 += ((prvl&0x40) == 0x40 ? "AM" : "-");
                    pVal2 += ((prvl&0x20) == 0x20 ? "TM" : "-");
                    pVal2 += ((prvl&0x10) == 0x10 ? "GD" : "-");
                    pVal2 += ((prvl&0x08) == 0x08 ? "GL" : "-");
                    pVal2 += ((prvl&0x04) == 0x04 ? "GR" : "-");
                    pVal2 += ((prvl&0x02) == 0x02 ? "FA" : "-");
                    pVal2 += ((prvl&0x01) == 0x01 ? "GS" : "-");
                    pVal2 += ")";

                    // Only the top four bits of the third privilege byte are shown, as four slots.
                    prvl = theApplet.getPrivilegesByteThree();
                    String pVal3  = "(" + ((prvl&0x80) == 0x80 ? "RG" : "-");
                    pVal3 += ((prvl&0x40) == 0x40 ? "CLFDB" : "-");
                    pVal3 += ((prvl&0x20) == 0x20 ? "CA" : "-");
                    pVal3 += ((prvl&0x10) == 0x10 ? "CSA" : "-");
                    pVal3 += ")";
                        
                    // The row holds the status text padded by JCShell.pad with -12, the three
                    // privilege groups, the AID padded to 16 and the matched plugin name if any.
                    JCShell.println
                        ("    "+head
                            + JCShell.pad( info.toString
                                ("applet.status", (byte)theApplet.getState()), -12, false)
                            + " "+ pVal
                            + " "+ pVal2
                            +" "+ pVal3 //priviledge
                            +" "+ CardAdminCommands.padRight( JCInfo.dataToString
                                     (theApplet.getAID()), 16)
                            +installed);
                }
            }
            for (int i = 0; i < loadFiles.length; i++) {
                if (loadFiles[i] != null) {
                    String head  = "Load File  :";
                    // Eight dashes keep load-file rows aligned with the eight-slot applet
                    // privilege column.
                    String pVal = "(--------)";
                    byte[] aid = loadFiles[i].getAID();
                    // The description is looked up under "package.aid." plus the hex AID and is
                    // omitted when no entry exists.
                    String desc = info.findString
                        ("package.aid."+CardHelper.bytesToHex( aid));
                    desc = desc == null ? "" : " (" + desc+")";
                    JCShell.println("    "+head
                                           +JCShell.pad( info.toString
                                               ("loadfile.status",
                                                   (byte)loadFiles[i].getState()), -12, false)
                                           + " "+pVal
                                           +" "+CardAdminCommands.padRight( JCInfo.dataToString( aid), 16)
                                           +desc);
                    // Each module AID of the load file is printed on its own indented line. A null
                    // or empty module array prints nothing more.
                    byte[][] modules = loadFiles[i].getModules();
                    if( modules != null && modules.length >0){
                        for( int j = 0; j< modules.length; j++){
                            JCShell.println("     Module    :                        "
                                    + JCInfo.dataToString( modules[j])); 
                        }
                    }
                }
            }
        }

        // Runs in every mode that gets past parsing, including --quiet, whose purpose is to return
        // this list without printing.
        JCShell.setReturnValue( new JCShell.Words( updateAids));
    }
    
    /**
     * Parsed as an integer from 0 to 255 and passed to changeUnblockPin as the retry limit.
     */
    static IntegerData pinTries = new IntegerData
        ("<0-255>", "Max. false retry limit.",
            0, 0, 255, null, null);
    
    static StringData pinPIN = new StringData("value", "New PIN value to be set.", null); 
    
    /**
     * expects is included in the parsed block, and it and expctArg are handed to the card call in
     * changePin.
     */
    static ArgBlock pinSpec = new ArgBlock( new ArgEater[] {
                pinTries,
                pinPIN,
                expects
        },
        "Changes the  Open Platform 2.0.1' Global PIN value and it's retry limit.\n"
        + "Note: The Global PIN is allocated at the time this command\n"
        + "is sent for the first time. Prior to this, the Global PIN is\n"
        + "not available through the Open Platform API (e.g. OPSystem.verifyPIN()).",
        2, false);
    
    /**
     * Sends the new retry limit and PIN through changeUnblockPin after a successful parse.
     */
    private void
        changePin( int mode, String cmd, int cmdIndex, String[] args)
    {
        if (!execute( mode, cmd, args, pinSpec))
            return;
        CardManager cm =  ((CardManager) getApplet());
        // The PIN bytes come from String.getBytes(), which uses the platform's default charset.
        cmApi.changeUnblockPin(cm, pinTries.getInt(), pinPIN.getString().getBytes(), expctArg, expects); 
    }
    
    /**
     * Handles modes by hand because it takes no arguments.
     */
    private void
        unblockPin( int mode, String cmd, int cmdIndex, String[] args)
    {
        // Mode 1 is rejected through throwModeNotSupported. Modes 2 and 3 print usage, 3 also
        // prints the description, and both return without touching the card.
        if (mode == 1)
            JCShellPlugin.throwModeNotSupported( mode);
        if (mode == 3
            || mode == 2) {
            JCShell.println( "usage: " + cmd);
            if (mode == 3)
                JCShell.println( "Unblocks the Open Platform 2.0.1' Global PIN.");
            return;
        }
        CardManager cm = ((CardManager) getApplet());
        cmApi.resetUnblockPin(cm);
            
    }
    
    /**
     * Fetches the CPLC data and prints each field as a hex dump at a fixed offset. The date fields
     * also get formatJulianDate's rendering.
     */
    protected void
        getCPLCCMD( int mode, String cmd, int cmdIndex, String[] args)
    {
        if (mode == 1)
            JCShellPlugin.throwModeNotSupported( mode);
        if (mode == 3
            || mode == 2) {
            JCShell.println( "usage: " + cmd);
            if (mode == 3)
                JCShell.println( "Get Card Production life cycle data.");
            return;
        }
        CardManager cm = ((CardManager) getApplet());
        byte[] data =cmApi.getCplcData(cm);
        // Anything other than exactly 47 bytes returns silently, which guarantees that every fixed
        // offset below lies inside the array.
        if (data.length != 47) return;

        // Most fields take 2 bytes from offset 3 upward. Serial number (15), pre-personalization
        // equipment ID (33) and personalization equipment ID (41) take 4, so the last field ends
        // at byte 45.
        StringBuilder sb =
            new StringBuilder()
                .append( "  IC Fabricator                      : ")
                    .append( CardHelper.toHexDumpSeparated( data, 3, 2, false, ""))
                    .append( '\n')
                .append( "  IC Type                            : ")
                    .append( CardHelper.toHexDumpSeparated( data, 5, 2, false, ""))
                    .append( '\n')
                .append( "  Operating System ID                : ")
                    .append( CardHelper.toHexDumpSeparated( data, 7, 2, false, ""))
                    .append( '\n')
                .append( "  Operating System release date      : ")
                    .append( CardHelper.toHexDumpSeparated( data, 9, 2, false, ""))
                    .append( CardAdminCommands.formatJulianDate( data, 9))
                    .append( '\n')
                .append( "  Operating System release level     : ")
                    .append( CardHelper.toHexDumpSeparated( data, 11, 2, false, ""))
                    .append( '\n')
                .append( "  IC Fabrication Date                : ")
                    .append( CardHelper.toHexDumpSeparated( data, 13, 2, false, ""))
                    .append( CardAdminCommands.formatJulianDate( data, 13))
                    .append( '\n')
                .append( "  IC Serial Number                   : ")
                    .append( CardHelper.toHexDumpSeparated( data, 15, 4, false, ""))
                    .append( '\n')
                .append( "  IC Batch Identifier                : ")
                    .append( CardHelper.toHexDumpSeparated( data, 19, 2, false, ""))
                    .append( '\n')
                .append( "  IC Module Fabricator               : ")
                    .append( CardHelper.toHexDumpSeparated( data, 21, 2, false, ""))
                    .append( '\n')
                .append( "  IC Module Packaging Date           : ")
                    .append( CardHelper.toHexDumpSeparated( data, 23, 2, false, ""))
                    .append( CardAdminCommands.formatJulianDate( data, 23))
                    .append( '\n')
                .append( "  ICC Manufacturer                   : ")
                    .append( CardHelper.toHexDumpSeparated( data, 25, 2, false, ""))
                    .append( '\n')
                .append( "  IC Embedding Date                  : ")
                    .append( CardHelper.toHexDumpSeparated( data, 27, 2, false, ""))
                    .append( CardAdminCommands.formatJulianDate( data, 27))
                    .append( '\n')
                .append( "  IC Pre-Personalizer                : ")
                    .append( CardHelper.toHexDumpSeparated( data, 29, 2, false, ""))
                    .append( '\n')
                .append( "  IC Pre-Perso. Equipment Date       : ")
                    .append( CardHelper.toHexDumpSeparated( data, 31, 2, false, ""))
                    .append( CardAdminCommands.formatJulianDate( data, 31))
                    .append( '\n')
                .append( "  IC Pre-Perso. Equipment ID         : ")
                    .append( CardHelper.toHexDumpSeparated( data, 33, 4, false, ""))
                    .append( '\n')
                .append( "  IC Personalizer                    : ")
                    .append( CardHelper.toHexDumpSeparated( data, 37, 2, false, ""))
                    .append( '\n')
                .append( "  IC Personalization Date            : ")
                    .append( CardHelper.toHexDumpSeparated( data, 39, 2, false, ""))
                    .append( CardAdminCommands.formatJulianDate( data, 39))
                    .append( '\n')
                .append( "  IC Perso. Equipment ID             : ")
                    .append( CardHelper.toHexDumpSeparated( data, 41, 4, false, ""));
        JCShell.println( sb.toString());
    }
    
    
    /**
     * Holds the AID for set-aid only. store-aid uses its own holder, stAID.
     */
    static JCApduData sAID = new JCApduData
	("AID", "Desired AID.", null);
    
    static ArgBlock setSpec = new ArgBlock( new ArgEater[] {sAID},
        "Change the Card Manager AID via an Open Platform 2.0.1' PUT DATA command.", 1, false);
    
    /**
     * Passes the parsed AID bytes to setAid after a successful parse.
     */
    protected void
        setAIDCMD( int mode, String cmd, int cmdIndex, String[] args)
		{
    	  if (!execute( mode, cmd, args, setSpec))
                return;
    	  CardManager cm = ((CardManager) getApplet());
    	  cmApi.setAid(cm, sAID.getData());
		}


    /**
     * Separate holder for store-aid, so the two commands do not share parse results.
     */
    static JCApduData stAID = new JCApduData
	("AID", "Desired AID.", null);
    
    static ArgBlock storeSpec = new ArgBlock( new ArgEater[] {stAID},
        "Change the Card Manager AID via a Global Platform 2.1.1 STORE DATA command.", 1, false);
    
    /**
     * Passes the AID together with its length to storeAid.
     */
    protected void
        storeAIDCMD( int mode, String cmd, int cmdIndex, String[] args)
		{
    	  if (!execute( mode, cmd, args, storeSpec))
                return;
    	  CardManager cm = ((CardManager) getApplet());
    	  // Both getData calls read the same holder, so the length always matches the bytes sent.
    	  cmApi.storeAid(cm, stAID.getData(), stAID.getData().length);    
		}
    
    
    /**
     * The single required AID for get-crs-state. The help text asks for 0x00 to list all
     * contactless applications.
     */
    static JCApduData crsGetStateAID = new JCApduData
    	 	("AID", "AID of application", null);
    
    static JCApduData crsGetStateSearch = new JCApduData
    ("", "", null);
    
    /**
     * The search TLV data is parsed into crsGetStateSearch, which getCrsState passes on together
     * with this option's isSet flag.
     */
    static Option searchOpt = new Option
     	 	( "--search", 's',
     	     	  		  "Amd C - Other Search criteria TLVs\n "
     	     	  		+ "Below are valid search tags :\n"
     	     	  		+"+-------+--------+----------------------------------------------+\n"
     	     	  		+"|  Tag  | Length |                Desription                    |\n"
     	     	  		+"+-------+--------+----------------------------------------------+\n"
     	     	  		+"| 9F70  |   2    | Application Lifecycle State                  |\n"
     	     	  		+"|  81   |   1    | Selection Priority                           |\n"
     	     	  		+"|  A2   |  var   | Group Head Application                       |\n"
     	     	  		+"|  A5   |  var   | Policy Restricted Applications               |\n"
     	     	  		+"|  87   |  var   | Application Family                           |\n"
     	     	  		+"|  88   |   1    | Display Required Indicator                   |\n"
     	     	 		+"+---------------------------------------------------------------+", 
     	 		crsGetStateSearch);
     	
    /**
     * Receives the tag list of --tag, read later alongside filterTagOpt.isSet().
     */
    static JCApduData crsGetStateTags = new JCApduData
    	("", "", null);
    
    static Option filterTagOpt = new Option
    	 	( "--tag", 't',
    	     	  		  "Amd C - Tag List for Get Status command\n "
    	     	  		+ "Below are valid filter tags :\n"
     	     	  		+"+-------+----------------------------------------------+\n"
     	     	  		+"|  Tag  |                 Desription                   |\n"
     	     	  		+"+-------+----------------------------------------------+\n"
     	     	  		+"|  4F   | Application AID                              |\n"
     	     	  		+"| 9F70  | Application Lifecycle State                  |\n"
     	     	  		+"| 7F20  | Display Control Template                     |\n"
     	     	  		+"| 5F50  | Uniform Resource Locator                     |\n"
     	     	  		+"|  6D   | Application Image Template                   |\n"
     	     	  		+"| 5F45  | Display Message                              |\n"
     	     	  		+"|  80   | Application Update Counter                   |\n"
     	     	  		+"|  81   | Selection Priority                           |\n"
     	     	  		+"|  A2   | Group Head Application                       |\n"
     	     	  		+"|  A3   | Group Member's Application                   |\n"
     	     	  		+"|  A4   | CREL Application AID List                    |\n"
     	     	  		+"|  A5   | Policy Restricted Applications               |\n"
     	     	  		+"|  A6   | Application Discretionary Data               |\n"
     	     	  		+"|  87   | Application Family                           |\n"
     	     	  		+"|  88   | Display Required Indicator                   |\n"
     	     	  		+"|  8A   | Continuous Processing                        |\n"
     	     	  		+"|  8B   | Recognition Algorithm for Implicit Selection |\n"
     	     	  		+"|  8C   | Assigned Protocols for Implicit Selection    |\n"
     	     	  		+"|  C4   | Application's Executable Load File AID       |\n"
     	     	  		+"|  84   | Executable Module AID                        |\n"
     	     	  		+"+------------------------------------------------------+", 
    	 		crsGetStateTags);
    
    /**
     * Groups the --search and --tag options so they can come before the AID.
     */
    static OptionSet crsGetStateOpts = new OptionSet(
    	 	new Option[] {
    	 		 searchOpt,
    	 		 filterTagOpt    	         
    	 	 }, null);
    
    /**
     * Unlike the other specs, this block is built without the trailing count and flag arguments.
     */
    static ArgBlock getCrsStateSpec = new ArgBlock(
    		 new ArgEater[] {
                 crsGetStateOpts,
                 crsGetStateAID
             },
             "Get the state of given CRS registered contactless application.\n"
        	+ "Note : To get list of all available CL applications use '0x00' as AID");
             
    /**
     * Passes the AID, both option flags and both option data holders to getApplicationStatus,
     * which the holders reach whether or not the options were set.
     */
    private void
        getCrsState( int mode, String cmd, int cmdIndex, String[] args)
    {
        // Parsing runs before the mode checks, so only modes that get past execute reach them.
        if (!execute( mode, cmd, args, getCrsStateSpec))
            return;
        if (mode == 1)
            JCShellPlugin.throwModeNotSupported( mode);
        if (mode == 3
            || mode == 2) {
            JCShell.println( "usage: " + cmd);
            if (mode == 3)
                JCShell.println( "Get CRS Status--> 1. Application AID, \n"
             		+ "                2. Application life cycle State\n"
             		+ "                3. Application Update Counter\n"
             		+ "                4. Selection Priority\n");
            return;
        }
        CardManager cm = ((CardManager) getApplet());
        // The search and tag holders are passed even when their option is unset, and the two isSet
        // flags go alongside them.
        cmApi.getApplicationStatus(cm, crsGetStateAID.getData(),searchOpt.isSet(),
     			filterTagOpt.isSet(), crsGetStateSearch.getData(), 
     			crsGetStateTags.getData());        
    }
    
    /**
     * Of the five listed names, setStateCMD maps each to a numeric life cycle value.
     */
    static StringData state = new StringData( "ready|initialized|secured|locked|terminated",
        "Life cycle state.", "");
    
    static ArgBlock stateSpec = new ArgBlock (new ArgEater[] {state},
        "Set the Card Manager life cycle state.", 1, false);
    
    /**
     * Translates the state name into a number and sends it through setStatusLocked.
     */
    protected void
        setStateCMD( int mode, String cmd, int cmdIndex, String[] args)
    {
        if (!execute( mode, cmd, args, stateSpec))
            return;
        
        CardManager cm =  ((CardManager) getApplet());
        String engName = state.getString();
        int state_nr;
        // Case-sensitive mapping: initialized 0x07, secured 0x0F, locked 0x7F, terminated 0xFF,
        // ready 0x01. Any other text throws IllegalArgumentException before anything is sent.
        if (engName.equals( "initialized"))
            state_nr = 0x07;
        else if (engName.equals( "secured"))
            state_nr = 0x0F;
        else if (engName.equals( "locked"))
            state_nr = 0x7F;
        else if (engName.equals( "terminated"))
            state_nr = 0xFF;
        else if (engName.equals( "ready"))
            state_nr = 0x01;
        else
            throw new IllegalArgumentException
                ("Unknown life cycle state: "+engName);

        // The card call runs only after a recognized name has produced a value.
        cmApi.setStatusLocked(cm, state_nr);
    }
    
     /**
      * Target application AID for set-applet, read after parsing as raw bytes.
      */
     static JCApduData appAID =  new JCApduData ("AID", null, "");
     
    static StringData appState = new StringData("installed|selectable|personalized|blocked|locked",
        "Set application life cycle state.", null);
    
    static ArgBlock setAppSpec = new ArgBlock (new ArgEater[] {appAID, appState},
        "Set the life cycle state of a given application.", 2, false);
    
    /**
     * Maps the application state name case-insensitively and sends it with the AID through
     * setStatusSelectable.
     */
    private void
        setAppState( int mode, String cmd, int cmdIndex, String[] args)
    {
        if (!execute( mode, cmd, args, setAppSpec))
            return;
        
        CardManager cm =  ((CardManager) getApplet());
        int state_nr = 0;
        
        // installed 0x03, selectable 0x07, personalized 0x0F, blocked 0x7F, locked 0xFF. For
        // example, "Personalized" yields 0x0F.
        if( appState.getString().equalsIgnoreCase("installed") )  state_nr = 0x03;
        else if( appState.getString().equalsIgnoreCase("selectable") )  state_nr = 0x07;
        else if( appState.getString().equalsIgnoreCase("personalized") )  state_nr = 0x0F;
        else if( appState.getString().equalsIgnoreCase("blocked") )  state_nr = 0x7F;
        else if( appState.getString().equalsIgnoreCase("locked") )  state_nr = 0xFF;
            
        // The value and the target AID are passed together, and the AID comes from the static
        // appAID holder filled by the parse.
        cmApi.setStatusSelectable(cm, state_nr, appAID.getData());
    }

    
   /**
    * Target security domain AID for set-sd-state.
    */
   static JCApduData sdAID =  new JCApduData ("sdID", null, "");
   
 /**
  * When set, setStatusByFlag receives true so the change covers the associated applications as
  * well.
  */
 static Option assoOpt = new Option
	 	( "--associated", 'a',
	     	  		  "Apply to all applications which are associated with specified Security Domain", null);
	
    static StringData sdState = new StringData("installed|selectable|personalized|locked",
        "Set Security Domain life cycle state.", null);
    
    static ArgBlock setSDSpec = new ArgBlock (new ArgEater[] {sdAID, sdState, assoOpt},
        "Set the life cycle state of a given Security Domain.", 2, false);
            
    /**
     * Maps the security-domain state name case-insensitively and sends it with the association
     * flag through setStatusByFlag.
     */
    private void
        setSecurityDomainState( int mode, String cmd, int cmdIndex, String[] args)
    {
        if (!execute( mode, cmd, args, setSDSpec))
            return;
        CardManager cm =  ((CardManager) getApplet());
        int state_nr = 0;
        // locked maps to 0x83 here, not the 0xFF used for applications. installed, selectable and
        // personalized use the same values as set-applet.
        if( sdState.getString().equalsIgnoreCase("installed") )  state_nr = 0x03;
        else if( sdState.getString().equalsIgnoreCase("selectable") )  state_nr = 0x07;
        else if( sdState.getString().equalsIgnoreCase("personalized") )  state_nr = 0x0F;
        else if( sdState.getString().equalsIgnoreCase("locked") )  state_nr = 0x83;
        
        // The association flag, the state value and the AID all come from this command's own
        // static holders.
        cmApi.setStatusByFlag(cm, assoOpt.isSet(), state_nr, sdAID.getData());
    }
    
    /**
     * One holder reused for every positional value, whether AID or CII.
     */
    static JCApduData crsAIDorCII = new JCApduData
    	 	( "CII|AID", "AID of application OR Communication Interface Identifier(CII)",
    	 		"");

    /**
     * Any number of AIDs or CIIs. setCrsState reads them one by one into crsAIDorCII.
     */
    static ArgList crsAidList = new ArgList
	 	("aids..", "CII or List of AID(s)",
	 crsAIDorCII,
	 0, Integer.MAX_VALUE, false);
    
  /**
   * The allowed state words. Its string is passed to setCrsStatus alongside stateOption's isSet
   * flag.
   */
  private static StringData crsStateValues = new StringData( "activated|deactivated|nonactivatable|groupactivated"
                                                    +"|groupdeactivated|individualactivated|individualdeactivated", "CRS Application States", null);
  private static Option stateOption = new Option(
      "--state", 's',
      "CRS Application States", crsStateValues);
  private static StringData priorityValues = new StringData( "high|low|volatile|resetvolatile", "CRS Application Priorities", null);
  private static Option priorityOption = new Option(
      "--priority", 'p',
      "CRS Application Priorities", priorityValues);
  private static StringData commAccessValues = new StringData( "ON|OFF", "Communication Interface State", null);
  private static Option commAccessOption = new Option(
      "--commaccess", 'c',
      "Communication Interface Access", commAccessValues);
  private static OptionSet crsOptions = new OptionSet(new Option[] {
          stateOption,
          priorityOption,
          commAccessOption
      }, null);
  /**
   * Options first, then the AID or CII list. The help text lists the values each option accepts.
   */
  static ArgBlock setCRSSpec = new ArgBlock (new ArgEater[] {crsOptions, crsAidList},
          "\t\tSet the state of given CRS registered contactless application.\n"
          +"\t\tValid values for the CRS state are as follows: \n"
          +"\t\t+---------------------------------------------------+ \n"
          +"\t\t| CRS STATE                  CRS VALUES             | \n"
          +"\t\t|---------------------------------------------------| \n"
          +"\t\t|  state                     activated              | \n"
          +"\t\t|                            deactivated            | \n"
          +"\t\t|                            nonactivatable         | \n"
          +"\t\t|                            groupactivated         | \n"
          +"\t\t|                            groupdeactivated       | \n"
          +"\t\t|                            individualactivated    | \n"
          +"\t\t|                            individualdeactivated  | \n"
          +"\t\t|---------------------------------------------------| \n"
          +"\t\t|  priority                  high                   | \n"
          +"\t\t|                            low                    | \n"
          +"\t\t|                            volatile               | \n"
          +"\t\t|                            resetvolatile          | \n"
          +"\t\t|---------------------------------------------------| \n"
          +"\t\t|  commaccess                ON                     | \n"
          +"\t\t|                            OFF                    | \n"
          +"\t\t+---------------------------------------------------+ \n"
          +"\t\t\n"
          +"\t\tExample: \n"
          +"\t\t         set-crs-state -s activated AID\n"
          +"\t\t         set-crs-state -p low AID1 AID2\n"
          +"\t\t         set-crs-state --priority low AID\n"
          +"\t\t         set-crs-state -c ON CII\n"
          +"\t\t         set-crs-state -r AID\n",
      2, false);
  
  /**
   * Collects every listed AID or CII, totals their size and forwards everything with the option
   * flags and values to setCrsStatus.
   */
  private void setCrsState( int mode, String cmd, int cmdIndex, String[] args)
  {
      if (!execute( mode, cmd, args, setCRSSpec))
          return;
      
      CardManager cm =  ((CardManager) getApplet());
      // One slot per positional argument. getData is copied out on each pass because getNthArg
      // refills the same holder.
      byte[][] byteArray = new byte[ crsAidList.numberOfArgs()][];
      int data =0;
      for (int i = 0; i < byteArray.length; i++) {
          crsAidList.getNthArg( i, crsAIDorCII);
          byteArray[i] = crsAIDorCII.getData();
          // Adds two bytes per entry on top of its length. Two 8-byte AIDs give 10 + 10 = 20.
          data +=byteArray[i].length + 2;
      }
      
      // Option values are passed even when their option is unset, so the isSet flags decide which
      // ones apply. The last argument is whatever the holder last held, which is the final listed
      // entry if there was one.
      cmApi.setCrsStatus(cm,data, byteArray, stateOption.isSet(),priorityOption.isSet(),
        		commAccessOption.isSet(), crsStateValues.getString(), 
        		priorityValues.getString(), commAccessValues.getString(), crsAIDorCII.getData());
  }
  
    
   /**
    * Kept as a string and passed to updateCvm unconverted. Its help text gives the 0 to 15 range,
    * with zero meaning INACTIVE.
    */
   static StringData cvmuLimit = new StringData
        ( "retry-limit",
          "New CVM retry limit to be set. Range 0-15, where zero\n"
          + "indicates that the CVM state is to be set to INACTIVE.",
        null);
    
    static Option cvmulOpt = new Option( "--limit", 'l',
            "Update the CVM retry limit.", cvmuLimit);
    
    static StringData cvmuf = new StringData("format", "CVM encoding format: BCD | HEX | ASCII", null);
    
    static Option cvmufOpt = new Option( "--format", 'f',
        "Define the format of the CVM value.\n"
        + "If this option is not set, the default format is ASCII. The CVM value\n"
        + "provided is interpreted accoding to this format indication.",
         cvmuf);
    
    static StringData cvmuValue =
        new StringData( "value", "The new CVM value to be set.", null);
    
    static OptionSet cvmuOpts = new OptionSet( new Option[] {
        cvmulOpt,
        cvmufOpt
    }, null);
    
    /**
     * Allows options followed by the new CVM value.
     */
    static ArgBlock cvmuSpec = new ArgBlock( new ArgEater[] {
                cvmuOpts,
                cvmuValue
        },
        "This command updates the CVM value and/or the CVM try limit.\n"
        + "This is an extension to the Global Platform specification.\n"
        + "The command is only allowed in the context of a secure channel\n"
        + "using SCP 02.",
        0, false);
    
    /**
     * Picks the numeric CVM format and forwards the value, the limit flag and the limit text to
     * updateCvm.
     */
    private void
        updateCvm( int mode, String cmd, int cmdIndex, String[] args)
    {
        if (!execute( mode, cmd, args, cvmuSpec))
            return;
        CardManager cm = ((CardManager) getApplet());
        
        // 2 = ASCII (default), 3 = BCD, 1 = HEX
        int fmt = 2;

        // Only consulted when --format is given. The name match ignores case, and any name other
        // than BCD, HEX or ASCII throws before the card is contacted.
        if (cvmufOpt.isSet()) {
            if (cvmuf.getString().equalsIgnoreCase("BCD"))
                fmt = 3;
            else if (cvmuf.getString().equalsIgnoreCase("HEX"))
                fmt = 1;
            else if (!cvmuf.getString().equalsIgnoreCase("ASCII"))
                throw new IllegalArgumentException
                    ("Unknown CVM format: "+cvmuf.getString());
        }
        // The limit string is sent along with cvmulOpt.isSet(), which decides whether it applies.
        cmApi.updateCvm(cm, fmt, cvmuValue.getString() , cvmulOpt.isSet(), cvmuLimit.getString());                   
    }
    
    
   /**
    * Only the words "block" and "unblock" are accepted, and blockCvm checks them ignoring case.
    */
   static StringData cvmb = new StringData (
        "block|unblock",
        "Indicates whether the CVM is to be blocked (transitioned to BLOCKED state)\n"
        + "or unblocked (transitioned to ACTIVE state).",
	null);

    static ArgBlock cvmbSpec =
        new ArgBlock( new ArgEater[] {cvmb},
            "This command allowes to block/unblock the CVM.\n"
            + "This is an extension to the Global Platform specification.",
            1, false);

    /**
     * Converts the operation word into a flag and sends it through blockUnblockCvm.
     */
    private void
        blockCvm( int mode, String cmd, int cmdIndex, String[] args)
    {
        if (!execute( mode, cmd, args, cvmbSpec))
            return;

        CardManager cm = ((CardManager) getApplet());
        int flag;
        // block gives 0x80 and unblock gives 0. Any other word throws IllegalArgumentException
        // without contacting the card.
        if (cvmb.getString().equalsIgnoreCase( "block")) {
            flag = 0x80;
        } else if (cvmb.getString().equalsIgnoreCase( "unblock")) {
            flag = 0;
        } else {
            throw new IllegalArgumentException
                ("Unknown operation type: "+cvmb.getString());
        }
        // The flag is the only argument sent, apart from the CardManager.
        cmApi.blockUnblockCvm(cm, flag);
    }
    
    
}
