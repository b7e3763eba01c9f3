/*
 * Defines the command-line options of an applet install command and turns its contactless,
 * user-interaction and cumulative-memory options into TLV entries inside install parameter bytes.
 * The three public populate methods are the entry points. Each one walks its option group in a
 * fixed order. For every option that isSet reports, it reads the option's argument bytes, checks
 * their tags and lengths, and splices them into the given array under a base tag and, for two of
 * the groups, a second container tag. Every splice returns a new, longer array and raises one-byte
 * length fields in place, and duplicate entries or input that fails a check end in a JCException.
 */
package com.ibm.jc.tools;

import com.ibm.jc.JCException;
import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;

/**
 * Holds only static members. The Option objects double as shared state: the populate and check
 * helpers read each option's isSet flag and argument bytes from them, so the output reflects
 * whatever those objects hold at the moment of the call.
 */
public final class InstallParameters {

    /* Definition of the Installation Options */
    public static Option isOpt =
            new Option("--security-domain", 's',
                       "Security Domain privilege.", null);

    /**
     * Like the other privilege options around it, this one passes null as its argument spec, so it
     * is a plain switch with no value; none of the populate or check helpers in this class read
     * these switches.
     */
    public static Option ibOpt =
            new Option("--sd-dap", 'b',
                       "Security Domain with DAP verification.", null);
    public static Option ieOpt =
            new Option("--delegation", 'e',
                       "Security Domain with delegated management.", null);
    public static Option ilOpt =
            new Option("--cm-lock", 'l',
                       "Card Manager lock permission.", null);
    public static Option itOpt =
            new Option("--terminate", 't',
                       "Card terminate permission.", null);
    public static Option idOpt =
            new Option("--default", 'd',
                       "Implicit selectable (default) applet.", null);
    public static Option ipOpt =
            new Option("--pin-change", 'p',
                       "PIN change permission.", null);
    public static Option imOpt =
            new Option("--mandated-dap", 'm',
                       "Security Domain with mandated DAP verification.", null);
    public static Option itrstpthOpt =
            new Option("--trusted-path", 'r',
                       "Trusted Path permission.", null);
    public static Option iauthmngeOpt =
            new Option("--auth-manage", 'a',
                       "Authorized Management permission.", null);
    public static Option itknmngeOpt =
            new Option("--token-manage", 'h',
                       "Token Management permission.", null);
    public static Option iglbdltOpt =
            new Option("--global-delete", 'j',
                       "Global Delete permission.", null);
    public static Option iglblckOpt =
            new Option("--global-lock", 'u',
                       "Global Lock permission.", null);
    public static Option iglbRgsOpt =
            new Option("--global-registry", 'w',
                       "Global Registry permission.", null);
    public static Option ifnlappOpt =
            new Option("--final-application", 'f',
                       "Final Application permission.", null);
    public static Option iglbSrvceOpt =
            new Option("--global-service", 'z',
                       "Global Service permission.", null);
    public static Option ircptGenOpt =
            new Option("--receipt-gen", 'v',
                       "Receipt generation permission.", null);
    public static Option iciphLdDBlkOpt =
            new Option("--ciphered", 'x',
                       "Ciphered Load File Data Block permission.", null);
    /**
     * This switch and the next one sit among the privilege flags and take no value. They are
     * separate from the contactless TLV options further down (--ip through --pf), whose arguments
     * are checked and spliced by the contactless helpers.
     */
    public static Option icontactLessActOpt =
            new Option("--contactless", 'c',
                       "Contactless Activation permission.", null);
    public static Option icontactLessSelfActOpt =
            new Option("--contactlessself", 'g',
                       "Contactless Self-Activation permission.", null);

    /* Definitions for contactless object installation */
    public static final int LENGHT_BYTE = 0x01;

    // Implicit Selection Protocol
    public static Option implSelectOpt =
            new Option("--ip", (char)0,
                       "Assigned Protocols for Implicit Selection (TLV format) :\n   " +
                       "Tag    : 0x80\n   " +
                       "Length : 0-3\n   " +
                       "Value  : 0x81 (Type A)\n            " +
                       "0x82 (Type B)\n            " +
                       "0x84 (Type F)\n" +
                       "example   :\n   " +
                       "--ip 80#(818284)",
                       new JCApduData("params",
                                      "Assigned Protocols for Implicit Selection (TLV format)",
                                      null));

    // Initial Contactless State Parameters
    public static Option initStateOpt =
            new Option("--is", (char)0,
                       "Initial Contactless Activation State (TLV format) :\n   " +
                       "Tag    : 0x81\n   " +
                       "Length : 1\n   " +
                       "Value  : 0x00 (DEACTIVATED)\n            " +
                       "0x01 (ACTIVATED)\n" +
                       "example   :\n   " +
                       "--is 81#(01)",
                       new JCApduData("params",
                                      "Initial Contactless Activation State (TLV format)",
                                      null));

    // Contactless Protocol Parameters Profile
    public static Option cppProfileOpt =
            new Option("--cpp", (char)0,
                       "Contactless Protocol Parameters Profile (TLV format) :\n   " +
                       "Tag    : 0xA2\n   " +
                       "Length : variable\n   " +
                       "Value  : value (please check specifications for value field details)\n" +
                       "example   :\n   " +
                       "--cpp A2#(A0#(80#()))",
                       new JCApduData("params",
                                      "Contactless Protocol Parameters Profile (TLV format)",
                                      null));

    // Recognition algorithm parameters
    public static Option recoAlgoOpt =
            new Option("--ra", (char)0,
                       "Recognition Algorithm (TLV format) :\n   " +
                       "Tag    : 0x83\n   " +
                       "Length : variable\n   " +
                       "Value  : value (please check specifications for value field details)\n" +
                       "example   :\n   " +
                       "--ra 83#(01020288888888)",
                       new JCApduData("params",
                                      "Recognition Algorithm (TLV format)",
                                      null));

    // Continuous Processing
    public static Option contProcOpt =
            new Option("--cp", (char)0,
                       "Continuous Processing (TLV format) :\n   " +
                       "Tag    : 0x84\n   " +
                       "Length : 1-2\n   " +
                       "Value  : 0x01 - Continuous processing disabled\n            " +
                       "0x02 - Continuous Processing is enabled\n" +
                       "example   :\n   " +
                       "--cp 84#(01)",
                       new JCApduData("params",
                                      "Continuous Processing (TLV format)",
                                      null));

    // Communication Interface Access Parameters
    public static Option ciaParamsOpt =
            new Option("--cia", (char)0,
                       "Communication Interface Access Parameters (TLV format) :\n   " +
                       "Tag    : 0xA5\n   " +
                       "Length : variable\n   " +
                       "Value  : Tag(s)\n            " +
                       "0x80 - Communication Interface Access Restriction (Lenght - 1)\n            " +
                       "0x81 - Communication Interface Access Default (Lenght - 1)\n            " +
                       "0x82 - Communication Interface Access Instance (Lenght - 1)\n" +
                       "example   :\n   " +
                       "--cia A5#(80#(01)81#(02)82#(03))",
                       new JCApduData("params",
                                      "Communication Interface Access Parameters (TLV format)",
                                      null));

    // Protocol Data Type A
    public static Option protoAOpt =
            new Option("--pa", (char)0,
                       "Protocol Data Type A (TLV format) :\n   " +
                       "Tag    : 0x86\n   " +
                       "Lenght : variable\n   " +
                       "Value  : Tag(s)\n            " +
                       "0xA0 - Protocol Parameter Data\n                   " +
                       "0x80 - Unique Identifier\n                   " +
                       "0x81 - SAK (Select AcKnoledge)\n                   " +
                       "0x82 - ATQA\n                   " +
                       "0x83 - ATS LV structure\n                   " +
                       "0x84 - FWI(Frame Waiting Time) & SFGI(Start-up Frame Guard Time)\n                   " +
                       "0x85 - CID(Card Identifier) Support\n                   " +
                       "0x86 - DATA_RATE_MAX\n            " +
                       "0xA1 - Protocol Parameter Mandatory Mask\n                   " +
                       "0x80 - Mandatory Mask of LV UID\n                   " +
                       "0x81 - Mask for mandatory bits within SAK\n                   " +
                       "0x82 - Mask for mandatory bits within ATQA\n                   " +
                       "0x83 - Mandatory Mask of LV ATS\n                   " +
                       "0x84 - Operation Indicator for FWI, SFGI\n                   " +
                       "0x85 - Mask for mandatory bits in CID_SUPPORT\n                   " +
                       "0x86 - Operation Indicator for mandatory bits within DATA_RATE_MAX\n" +
                       "example   :\n   " +
                       "--pa 86#(A0#(80#()81#(01)82#(0102)83#(7777777777)84#(66)85#(01)86#(123456))A1#(80#(00111111)81#(01)82#(0101)83#(0011111111)84#(00)85#(01)86#(00FF00)))",
                       new JCApduData("params",
                                      "Protocol Data Type A (TLV format)",
                                      null));

    // Protocol Data Type B
    public static Option protoBOpt =
            new Option("--pb", (char)0,
                       "Protocol Data Type B (TLV format) :\n   " +
                       "Tag    : 0x87\n   " +
                       "Length : variable\n   " +
                       "Value  : Tag(s)\n            " +
                       "0xA0 - Protocol Parameter Data\n                   " +
                       "0x80 - PUPI: Value is LV structure\n                   " +
                       "0x81 - AFI: Application Family Identifier\n                   " +
                       "0x82 - ATQB\n                   " +
                       "0x83 - Higher Layer Response in response to ATTRIB\n                   " +
                       "0x84 - Maximum data rate supported\n            " +
                       "0xA1 - Protocol Parameter Mandatory Mask\n                   " +
                       "0x80 - Mandatory Mask for LV PUPI\n                   " +
                       "0x81 - Mask for mandatory bits within the AFI.\n                   " +
                       "0x82 - Mask for mandatory bits in ATQB\n                   " +
                       "0x83 - Mandatory Mask for LV Higher Layer Response\n                   " +
                       "0x84 - Operation Indicator for mandatory bits within DATA_RATE_MAX\n" +
                       "example   :\n   " +
                       "--pb 87#(A0#(80#(01)81#(02)82#(66666666)83#(1122334455)84#(001122))A1#(80#(01)81#(01)82#(01010101)83#(0101010101)84#(00FF00)))",
                       new JCApduData("params",
                                      "Protocol Data Type B (TLV format)",
                                      null));

    // Protocol Data Type F
    public static Option protoFOpt =
            new Option("--pf", (char)0,
                       "Protocol Data Type F (TLV format) :\n   " +
                       "Tag    : 0x88\n   " +
                       "Length : variable\n   " +
                       "Value  : Tag(s)\n            " +
                       "0xA0 - Protocol Parameter Data\n                   " +
                       "0xA0 - Type F anti-collision parameters entry(can be present more than once)\n                          " +
                       "0x80 - System Code\n                          " +
                       "0x81 - PICC Identifier\n                          " +
                       "0x82 - Response Time Descriptor\n" +
                       "example   :\n   " +
                       "--pf 88#(A0#(A0#(80#(0101)81#(0102030405060708)82#(0102030405060708))))",
                       new JCApduData("params",
                                      "Protocol Data Type F (TLV format)",
                                      null));

    // Display Template
    public static Option dispTempOpt =
            new Option("--dt", (char)0,
                       "Display Control Template (TLV format) :\n   " +
                       "Tag    : 0x7F20\n   " +
                       "Lenght : variable\n   " +
                       "Value  : Tag(s)\n            " +
                       "0x5F50 - Uniform Resource Locator\n            " +
                       "0x5F45 - Display Message\n            " +
                       "0x53   - Image Encoding Format\n            " +
                       "0x6D   - Application Image Template\n                     " +
                       "0x5F44 - Application Image\n                     " +
                       "0x67   - Authentication Data\n" +
                       "example   :\n   " +
                       "--dt 7F20#(5F50#(01|www.google.com)5F45#(01|welcome)53#(05)",
                       new JCApduData("params",
                                      "Display Control Template (TLV format)",
                                      null));

    // Head Application
    public static Option headAppOpt =
            new Option("--ha", (char)0,
                       "Head Application (TLV format) :\n   " +
                       "Tag    : 0xA0\n   " +
                       "Length : variable\n   " +
                       "Value  : AID of head application\n" +
                       "example   :\n   " +
                       "--ha A0#(4F#(1122334455))",
                       new JCApduData("params",
                                      "Head Application (TLV format)",
                                      null));

    // Group Authorization List - Add
    public static Option grpAuthAddOpt =
            new Option("--ga", (char)0,
                       "Add to the Group Authorization List (TLV format) :\n   " +
                       "Tag    : 0xA1\n   " +
                       "Length : variable\n   " +
                       "Value  : AID(s) of Applications\n" +
                       "example   :\n   " +
                       "--ga A1#(4F#(1111111111)4F#(2222222222))",
                       new JCApduData("params",
                                      "Add to the Group Authorization List (TLV format)",
                                      null));

    // Group Authorization List - Remove
    public static Option grpAuthRemOpt =
            new Option("--gr", (char)0,
                       "Remove from the Group Authorization List (TLV format) :\n   " +
                       "Tag    : 0xA2\n   " +
                       "Length : variable\n   " +
                       "Value  : AID(s) of Applications\n" +
                       "example   :\n   " +
                       "--gr A2#(4F#(3333333333)4F#(4444444444))",
                       new JCApduData("params",
                                      "Remove from the Group Authorization List (TLV format)",
                                      null));

    // CREL - Add
    public static Option crelAddOpt =
            new Option("--ca", (char)0,
                       "Add to the CREL List (TLV format) :\n   " +
                       "Tag    : 0xA3\n   " +
                       "Length : variable\n   " +
                       "Value  : AID(s) of Applications\n" +
                       "example   :\n   " +
                       "--ca A3#(4F#(5555555555)4F#(6666666666))",
                       new JCApduData("params",
                                      "Add to the CREL List (TLV format)",
                                      null));

    // CREL - Remove
    public static Option crelRemOpt =
            new Option("--cr", (char)0,
                       "Remove from the CREL List (TLV format) :\n   " +
                       "Tag    : 0xA4\n   " +
                       "Length : variable\n   " +
                       "Value  : AID(s) of Applications\n" +
                       "example   :\n   " +
                       "--cr A4#(4F#(7777777777)4F#(8888888888))",
                       new JCApduData("params",
                                      "Remove from the CREL List (TLV format)",
                                      null));

    // Policy Restricted Applications
    public static Option polRestOpt =
            new Option("--pr", (char)0,
                       "Policy Restricted Applications (TLV format) :\n   " +
                       "Tag    : 0xA5\n   " +
                       "Length : variable\n   " +
                       "Value  : AID(s) of Applications\n" +
                       "example   :\n   " +
                       "--pr A5#(4F#(5555555555)4F#(6666666666))",
                       new JCApduData("params",
                                      "Policy Restricted Applications (TLV format)",
                                      null));

    // Application Discretionary Data
    public static Option appDisDataOpt =
            new Option("--ad", (char)0,
                       "Application discretionary data (TLV format) :\n   " +
                       "Tag    : 0xA6\n   " +
                       "Length : variable\n   " +
                       "Value  : Data\n" +
                       "example   :\n   " +
                       "--ad A6#(00010203040506070809)",
                       new JCApduData("params",
                                      "Application discretionary data (TLV format)",
                                      null));

    // Application Family
    public static Option appFamilyOpt =
            new Option("--af", (char)0,
                       "Application Family (TLV format) :\n   " +
                       "Tag    : 0x87\n   " +
                       "Length : 1\n   " +
                       "Value  : Application Family Indicator\n" +
                       "example   :\n   " +
                       "--af 87#(04)",
                       new JCApduData("params",
                                      "Application Family (TLV format)",
                                      null));

    // Display Required Indicator
    public static Option dispReqIndiOpt =
            new Option("--dr", (char)0,
                       "Display Required Indicator (TLV format) :\n   " +
                       "Tag    : 0x88\n   " +
                       "Length : 1\n   " +
                       "Value  : 00 - Application requires a display\n            " +
                       "01 - Application does not require a display\n" +
                       "example   :\n   " +
                       "--dr 88#(01)",
                       new JCApduData("params",
                                      "Display Required Indicator (TLV format)",
                                      null));

    // Cumulative Granted Volatile Memory
    public static Option cumMemVolaOpt =
            new Option("--cm", (char)0,
                       "Cumulative Granted Volatile Memory (TLV format) :\n   " +
                       "Tag    : 0x82\n   " +
                       "Length : 2 or 4\n   " +
                       "Value  : memory size\n" +
                       "example   :\n   " +
                       "--cm 82#(1234)",
                       new JCApduData("params",
                                      "Cumulative Granted Volatile Memory (TLV format)",
                                      null));

    // Cumulative Granted Non Volatile Memory
    public static Option cumMemNonVolaOpt =
            new Option("--cn", (char)0,
                       "Cumulative Granted Non Volatile Memory (TLV format) :\n   " +
                       "Tag    : 0x83\n   " +
                       "Lenght : 2 or 4\n   " +
                       "Value  : memory size\n" +
                       "example   :\n   " +
                       "--cn 83#(1234)",
                       new JCApduData("params",
                                      "Cumulative Granted Non Volatile Memory (TLV format)",
                                      null));

    /**
     * Argument spec of iqOpt, so the bytes given with --install-param are held by this shared
     * JCApduData. The populate helpers in this class receive install parameter bytes as a method
     * argument and never read this field.
     */
    public static JCApduData iParams =
            new JCApduData("params",
                           "Install parameters (TLV format).",
                           null);

    /**
     * The help text describes the C9 and EF layouts, but nothing in this class parses or checks
     * the value given with this option.
     */
    public static Option iqOpt =
            new Option("--install-param", 'q',
                       "Install parameters in TLV format (VOP/GP):\n"+
                       " Tags: 0xC9 - application specific parameters\n"+
                       "       0xEF - system specific parameters:\n"+
                       "         0xC6 - non volatile code space limit\n"+
                       "         0xC7 - volatile data space limit\n"+
                       "         0xC8 - non volatile data space limit\n\n"+
                       "Install parameters in TLV format (GSM 03.48):\n"+
                       " Tags: 0xEF - system parameters\n"+
                       "         0xC8 - non volatile memory required for installation\n"+
                       "         0xC7 - volatile memory required for installation\n"+
                       "         0xCA - GSM applet specific parameters\n"+
                       "       0xC9 - applet specific parameters\n\n"+
                       "GSM applet specific parameters are:\n"+
                       " 1 byte     - Length of Access Domain field\n"+
                       " 1-n bytes  - Access Domain:\n"+
                       "              Either one or three bytes! Possilbe values:\n"+
                       "                1 byte : 0x00 - Full access to the GSM file system\n"+
                       "                1 byte : 0xFF - No access to the GSM file system\n"+
                       "                3 bytes: 0x01 - APDU access mechanism:\n"+
                       "                           0x0000 - No access\n"+
                       "                           0x0001 - ALWAYS\n"+
                       "                           0x0002 - CHV1\n"+
                       "                           0x0004 - CHV2\n"+
                       "                           0x0010 - ADM\n"+
                       "                           (combinations of these bits are allowed!)\n"+
                       " 1 byte     - Priority level of the Toolkit applet instance\n"+
                       " 1 byte     - Maximum number of timers allowed\n"+
                       " 1 byte     - Maximum text length for a menu entry\n"+
                       " 1 byte     - Maximum number of menu entries\n"+
                       " 1 byte     - Position of the first menu entry ('00' means last)\n"+
                       " 1 byte     - Identifier of the first menu entry ('00' means don't care)\n"+
                       " ...\n"+
                       " 1 byte     - Position of the last menu entry ('00' means last)\n"+
                       " 1 byte     - Identifier of the last menu entry ('00' means don't care)\n",
                       InstallParameters.iParams);

    /**
     * Argument spec for iiOpt, holding the instance AID given with --instance-aid.
     */
    public static JCApduData iInst =
            new JCApduData("AID",
                           "Instance AID.",
                           null);

    public static Option iiOpt =
            new Option("--instance-aid", 'i',
                       "Desired instance AID.",
                       InstallParameters.iInst);

    /**
     * Plain switch with a null argument spec; no helper in this class reads it.
     */
    public static Option ioOpt =
            new Option("--install-only", 'o',
                       "Install the applet only, don't make it selectable.",
                       null);

    /**
     * Positional argument spec placed after the option set in iSpec; it names the package the
     * applet is installed from.
     */
    public static JCApduData iPkgAID =
            new JCApduData("pkgAID",
                           "AID of the package (Load File) to install from.",
                           null);

    /**
     * Second positional argument in iSpec, following iPkgAID.
     */
    public static JCApduData iAppAID =
            new JCApduData("appAID",
                           "AID of the applet (Executable Module within the Load File) to be installed.",
                           null);

    /**
     * Every Option declared in this class appears in this array, including the privilege switches,
     * the TLV options read by the populate methods and the install, instance and install-only
     * options.
     */
    public static OptionSet iOpts =
            new OptionSet(new Option[]
                    {ieOpt, ilOpt, itOpt, idOpt, ipOpt,
                     isOpt, ibOpt, imOpt, itrstpthOpt,
                     iauthmngeOpt, itknmngeOpt, iglbdltOpt, iglblckOpt,
                     iglbRgsOpt, ifnlappOpt, iglbSrvceOpt, ircptGenOpt,
                     iciphLdDBlkOpt, icontactLessActOpt, icontactLessSelfActOpt,
                     iqOpt, iiOpt, ioOpt,
                     implSelectOpt, initStateOpt, cppProfileOpt, recoAlgoOpt,
                     contProcOpt, ciaParamsOpt, protoAOpt, protoBOpt, protoFOpt, dispTempOpt,
                     headAppOpt, grpAuthAddOpt, grpAuthRemOpt, crelAddOpt,
                     crelRemOpt, polRestOpt, appDisDataOpt, appFamilyOpt,
                     dispReqIndiOpt, cumMemVolaOpt, cumMemNonVolaOpt}, null);

    /**
     * Usage block combining the option set with the package AID and applet AID positional specs,
     * in that order, under one description shown as help.
     */
    public static ArgBlock iSpec =
            new ArgBlock(new ArgEater[]
                    {iOpts, iPkgAID, iAppAID}, "Install an applet (via the Card Manager) with certain privileges "
                                              + "and, if desired, make it selectable.\n"
                                              + "Privileges not specified at command line will be set to zero.");

    // Empty application specific parameters (tag 0xC9, length 0)
    public static final byte[] defaultInstallParam = {(byte) 0xC9, 0x00};

    /**
     * Adds each set contactless option inside container tag, inside base tagEF, through
     * insertNestedTlv, in the order of the checks below, and returns the final array (installPrm
     * itself when nothing is set). Example with tagEF EF and tag A0: from C9 00, if --ip yields 80
     * 03 81 82 84, the result is C9 00 EF 07 A0 05 80 03 81 82 84; if --is then yields 81 01 01,
     * it becomes C9 00 EF 0A A0 08 80 03 81 82 84 81 01 01.
     */
    public static byte[] populateTagEFWithContactlessProtocolParameters(byte[] installPrm, byte[] tagEF, byte[] tag) {
        // The byte passed as sub tag selects the matching check in buildContactlessEntry. It is
        // also what insertNestedTlv searches for to reject duplicates, so it has to equal the
        // first byte that option's check demands (0x80 here).
        if (implSelectOpt.isSet() == true) {
            installPrm = insertNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0x80});
        }
        // installPrm is reassigned after every splice because each helper returns a new array.
        // Later options are searched for and inserted in the array the previous option produced.
        if (initStateOpt.isSet() == true) {
            installPrm = insertNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0x81});
        }
        if (cppProfileOpt.isSet() == true) {
            // 0xA2 rather than a primitive tag, because checkContactlessProfileTlv requires the
            // argument to start with A2. The same holds for 0xA5 and checkCiaParamsTlv below.
            installPrm = insertNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0xA2});
        }
        if (recoAlgoOpt.isSet() == true) {
            installPrm = insertNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0x83});
        }
        if (contProcOpt.isSet() == true) {
            installPrm = insertNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0x84});
        }
        if (ciaParamsOpt.isSet() == true) {
            installPrm = insertNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0xA5});
        }
        if (protoAOpt.isSet() == true) {
            installPrm = insertNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0x86});
        }
        if (protoBOpt.isSet() == true) {
            installPrm = insertNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0x87});
        }
        if (protoFOpt.isSet() == true) {
            installPrm = insertNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0x88});
        }
        return installPrm;
    }

    /**
     * Same pattern as the contactless method, but it routes through addNestedTlv and
     * buildNestedTlv, so the user interaction checks apply. Entries go inside container tag inside
     * base tagEF in the order below, and a sub tag already present in that container raises a
     * JCException.
     */
    public static byte[] populateTagEFWithUserInteractionParameters(byte[] installPrm, byte[] tagEF, byte[] tag) {
        // The Display Control Template is the only two-byte sub tag. indexOfTag compares both
        // bytes for it, and buildNestedTlv's 0x7F case accepts only 7F 20.
        if (dispTempOpt.isSet() == true) {
            installPrm = addNestedTlv(installPrm, tagEF, tag, new byte[]{0x7F, 0x20});
        }
        if (headAppOpt.isSet() == true) {
            installPrm = addNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0xA0});
        }
        if (grpAuthAddOpt.isSet() == true) {
            installPrm = addNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0xA1});
        }
        if (grpAuthRemOpt.isSet() == true) {
            installPrm = addNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0xA2});
        }
        if (crelAddOpt.isSet() == true) {
            installPrm = addNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0xA3});
        }
        if (crelRemOpt.isSet() == true) {
            installPrm = addNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0xA4});
        }
        if (polRestOpt.isSet() == true) {
            installPrm = addNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0xA5});
        }
        if (appDisDataOpt.isSet() == true) {
            installPrm = addNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0xA6});
        }
        // 0x87 and 0x88 are also sub tags in the contactless method. Here they select the
        // Application Family and Display Required checks instead, because addNestedTlv dispatches
        // through buildNestedTlv.
        if (appFamilyOpt.isSet() == true) {
            installPrm = addNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0x87});
        }
        if (dispReqIndiOpt.isSet() == true) {
            installPrm = addNestedTlv(installPrm, tagEF, tag, new byte[]{(byte) 0x88});
        }
        return installPrm;
    }

    /**
     * Adds the cumulative memory TLVs directly inside tagEF with no container tag, via
     * addTlvEntry. Example: from C9 00 with tagEF EF, if --cm yields 82 02 12 34, the result is C9
     * 00 EF 04 82 02 12 34. If both options are set, 83 is appended after 82 and EF's length grows
     * again.
     */
    public static byte[] populateTagEFWithCumulativeGrantedMemoryOpts(byte[] installPrm, byte[] tagEF) {
        if (cumMemVolaOpt.isSet() == true) {
            installPrm = addTlvEntry(installPrm, tagEF, new byte[]{(byte) 0x82});
        }
        if (cumMemNonVolaOpt.isSet() == true) {
            installPrm = addTlvEntry(installPrm, tagEF, new byte[]{(byte) 0x83});
        }
        return installPrm;
    }

    // Append data at the end of an existing base TLV and update its length byte
    private static byte[] insertSubTag(byte[] installPrm, byte[] baseTag, int tagBaseTagBegin, byte[] tagToInsert) {
        // indx first lands on the base TLV's length byte. This relies on the length taking one
        // byte, which is how every TLV here is built.
        int indx = tagBaseTagBegin + baseTag.length;
        int lenIndx = indx;
        // Stepping over the length byte and the value puts indx at the first byte after the base
        // TLV, so the new data becomes the last entry of the base value. Example: C9 00 EF 03 80
        // 01 01 with the base at 2 gives lenIndx 3 and indx 3 + 3 + 1 = 7, the array end.
        indx += ((int)installPrm[indx] & 0xFF) + LENGHT_BYTE;

        // keep the bytes following the base TLV
        int tailLen = installPrm.length - indx;
        // tail stays null when the base TLV is the last thing in the array, as in that example,
        // and then nothing is copied after the inserted bytes.
        byte[] tail = null;
        if (tailLen > 0) {
            tail = new byte[tailLen];
            System.arraycopy(installPrm, indx, tail, 0, tail.length);
        }
        // Only the base length byte changes, so the new array is exactly tagToInsert.length bytes
        // longer. Inserting 4 bytes in the example turns EF 03 into EF 07.
        byte[] newInstallPrm = new byte[installPrm.length + tagToInsert.length];
        System.arraycopy(installPrm, 0, newInstallPrm, 0, indx);
        System.arraycopy(tagToInsert, 0, newInstallPrm, indx, tagToInsert.length);

        if (tail != null) {
            System.arraycopy(tail, 0, newInstallPrm, indx + tagToInsert.length, tail.length);
        }
        // The new length is masked to eight bits, so the one-byte field keeps only the low byte of
        // old length plus inserted size.
        newInstallPrm[lenIndx] = (byte)((((int)newInstallPrm[lenIndx] & 0xFF) + tagToInsert.length) & 0xFF);

        return newInstallPrm;
    }

    /**
     * Adds the whole TLV held by the matching cumulative memory option inside baseTag. If a base
     * TLV exists, the TLV is appended to its value; otherwise a new base TLV containing it is
     * appended to the end of installPrm. A second entry with the same tag is rejected.
     */
    private static byte[] addTlvEntry(byte[] installPrm, byte[] baseTag, byte[] tagToInsert) {
        byte[] params;

        // The search starts at offset 0 and only compares at top-level TLV starts, so a baseTag
        // byte inside another TLV's value is not taken as a match.
        int tlvStart = indexOfTag(installPrm, baseTag, 0, installPrm.length);
        if (tlvStart != -1) {
            int indx = tlvStart + baseTag.length;
            int indxLen = indx + LENGHT_BYTE;

            // The search window is the base value. Its length is read at tlvStart + 1, which is
            // the base length byte only when baseTag is a single byte.
            int tagIndx = indexOfTag(installPrm, tagToInsert, indxLen,  indxLen + ((int)installPrm[tlvStart + 1] & 0xFF));
            if (tagIndx != -1) {
                // Throws with code -3 when the same memory tag is already inside the base, so 0x82
                // and 0x83 can each occur only once there.
                throw new JCException(-3, null, "tag '" + CardHelper.bytesToHex(tagToInsert) + "' already provided inside tag '" + CardHelper.bytesToHex(baseTag) + "'.");
            }
            // getCumulativeMemoryParam returns the option's own bytes, tag and length included, so
            // they are appended unchanged.
            params = insertSubTag(installPrm, baseTag, tlvStart, getCumulativeMemoryParam(tagToInsert));
        } else {
            byte[] data = getCumulativeMemoryParam(tagToInsert);

            // The scratch buffer holds baseTag, one length byte and at most 6 data bytes (the
            // limit getCumulativeMemoryParam enforces). Only the filled prefix is copied out
            // below.
            byte[] temp = new byte[200];
            System.arraycopy(baseTag, 0, temp, 0, baseTag.length);
            temp[baseTag.length] = (byte)((data.length) & 0xFF);

            // if the tag doesn't exist, create it and add it with subtag
            System.arraycopy(data, 0, temp, baseTag.length + LENGHT_BYTE, data.length);

            // The new size is the old array plus the value length, the tag and one length byte.
            // temp[baseTag.length] holds data.length, at most 6, so reading it as a signed byte
            // gives the exact count.
            params= new byte[installPrm.length + temp[baseTag.length] + (baseTag.length + LENGHT_BYTE)];
            System.arraycopy(installPrm, 0, params, 0, installPrm.length);
            System.arraycopy(temp, 0 , params, installPrm.length, temp[baseTag.length] + (baseTag.length + LENGHT_BYTE));
        }
        return params;
    }

    // Returns the start index of the tag between the limits, or -1 if absent
    private static int indexOfTag(byte[] installParams, byte[] tag, int lowLimit, int highLimit) {
        // Walks TLVs from lowLimit and returns the offset of the first TLV start whose tag
        // matches, or -1 once highLimit is reached. Example: searching EF in C9 00 EF 03 from 0,
        // C9 is skipped by 0 + 2, then EF matches at 2.
        int indx = -1;
        int i = lowLimit;
        while (i < highLimit) {
            if (installParams[i] != tag[0]) {
                // The skip width depends on the byte at i, not on the tag being sought. 0x5F and
                // 0x7F open two-byte tags whose length sits at i + 2, so the step is length + 3;
                // any other byte is treated as a one-byte tag, and the step is length + 2.
                switch (installParams[i]){
                case 0x5F:
                case 0x7F:
                    // two byte tags
                    i += (((int)installParams[i + 2] & 0xFF) + 2 + LENGHT_BYTE);
                    break;
                default:
                    i += (((int)installParams[i + 1] & 0xFF) + LENGHT_BYTE + LENGHT_BYTE);
                }
            } else {
                // On a first-byte match, a one-byte tag is found at once. A two-byte tag also
                // needs its second byte to match, and tags of any other length are never reported.
                switch(tag.length){
                case 1:
                    indx = i;
                    break;
                case 2:
                    if (installParams[i + 1] == tag[1]) {
                        indx = i;
                    }
                    break;
                default:
                    break;
                }
            }
            if (indx != -1) {
                break;
            }
        }
        return indx;
    }

    /**
     * Picks the argument bytes of the volatile (0x82) or non-volatile (0x83) memory option by
     * tag[0], and checks them before they are spliced in.
     */
    private static byte[] getCumulativeMemoryParam(byte[] tag) {
        byte[] data = null;
        switch (tag[0]) {
        case (byte) 0x82:
            data = ((JCApduData) cumMemVolaOpt.getArgSpec()).getData();
            break;
        case (byte) 0x83:
            data = ((JCApduData) cumMemNonVolaOpt.getArgSpec()).getData();
            break;
        default:
            break;
        }
        // Accepted shape: 4 to 6 bytes, first byte 0x82 or 0x83, and a length byte of 2 or 4.
        // Example: 82 02 12 34 passes, while a null result, another tag or a length byte of 3
        // throws with code -3.
        if (data == null || data.length < 4 || data.length > (4 + LENGHT_BYTE + 1) || (data[0] != (byte) 0x82 && data[0] != (byte) 0x83) ||
                (data[1] != 0x02 && data[1] != 0x04)) {
            throw new JCException(-3, null, "Cumulative Granted Memory can be of 2 or 4 bytes only");
        }
        return data;
    }

    /**
     * Puts the user interaction TLV named by subTag inside container tag inside baseTag, creating
     * the missing levels. With base and container both present, the TLV is appended inside the
     * container. With only the base present, a wrapped container is appended inside the base. With
     * neither present, a new base holding the container is appended to the array.
     */
    private static byte[] addNestedTlv(byte[] installParams, byte[] baseTag, byte[] tag, byte[] subTag) {
        byte[] params;

        final int startCompare = 0;
        // Top-level search over the whole array, so only a base TLV that starts at a TLV boundary
        // counts.
        int tlvStart = indexOfTag(installParams, baseTag, startCompare, installParams.length);
        if (tlvStart != -1) {
            int indx = tlvStart + baseTag.length;
            int indxLen = indx + LENGHT_BYTE;
            // endIndxLen is one past the base value. The length byte is read at tlvStart +
            // LENGHT_BYTE, which equals indx only for a one-byte baseTag.
            int endIndxLen = indx + LENGHT_BYTE + ((int) installParams[tlvStart + LENGHT_BYTE] & 0xFF);
            // The container is searched for only within the base value, so the same tag elsewhere
            // in the array is ignored.
            int subTlvStart = indexOfTag(installParams, tag, indxLen, endIndxLen);
            if (subTlvStart != -1) {
                // the tag exists already: look for the sub tag inside it
                indxLen = subTlvStart + tag.length + LENGHT_BYTE;
                // The container's length is read at subTlvStart + 1, so this window is the
                // container's value when tag is one byte long.
                endIndxLen = subTlvStart + tag.length + LENGHT_BYTE + ((int) installParams[subTlvStart + LENGHT_BYTE] & 0xFF);
                int nestedTlvStart = indexOfTag(installParams, subTag, indxLen, endIndxLen);
                if (nestedTlvStart != -1) {
                    // A repeated sub tag in the same container is refused with code -3, not merged
                    // or replaced.
                    throw new JCException(-3, null, "tag '" + CardHelper.bytesToHex(subTag) + "' inside tag '" + CardHelper.bytesToHex(tag) + "' already provided inside tag '" + CardHelper.bytesToHex(baseTag) + "'.");
                }
                // Passing true makes buildNestedTlv return the checked TLV with no wrapper,
                // because the container already exists. replaceNestedTlv appends it at the
                // container's end and raises both the container and base lengths.
                params = replaceNestedTlv(installParams, baseTag, tlvStart, tag, subTlvStart, buildNestedTlv(tag, subTag, true, baseTag));
            } else {
                // Passing false wraps the checked TLV in the container tag. insertSubTag then
                // appends that whole container at the end of the base value and raises only the
                // base length.
                params = insertSubTag(installParams, baseTag, tlvStart, buildNestedTlv(tag, subTag, false, baseTag));
            }
        } else {
            // if the tag doesn't exist, create it and add it with subtag
            params = appendNewTemplate(installParams, buildNestedTlv(tag, subTag, true, baseTag), baseTag, tag);
        }

        return params;
    }

    // Append a new base TLV holding the tag and its data
    private static byte[] appendNewTemplate(byte[] installParams, byte[] subTag, byte[] baseTag, byte[] tag) {
        // The subTag argument holds the checked TLV bytes, not a tag. baseTag, the base length,
        // the container tag, the container length and those bytes are laid out in a 256-byte
        // scratch buffer, and that prefix is appended to a copy of installParams. Example: C9 00,
        // baseTag EF, tag A0 and bytes 81 01 01 give C9 00 EF 05 A0 03 81 01 01.
        byte[] temp = new byte[256];

        System.arraycopy(baseTag, 0, temp, 0, baseTag.length);
        // The base length covers the container header (tag plus one length byte) and the TLV. It
        // is stored as a byte and masked with 0xFF when read back below, so values from 128 to 255
        // keep their size.
        temp[baseTag.length] = (byte) (subTag.length + tag.length + LENGHT_BYTE);

        // copy tag and set tag len
        System.arraycopy(tag, 0, temp, baseTag.length + LENGHT_BYTE, tag.length);
        // The container length is just the TLV's size, since the new container holds nothing else.
        temp[baseTag.length + LENGHT_BYTE + tag.length] = (byte) subTag.length;

        // copy subtag
        System.arraycopy(subTag, 0, temp, baseTag.length + LENGHT_BYTE + tag.length + LENGHT_BYTE, subTag.length);

        // The result length is the old bytes plus the base value plus baseTag and its length byte:
        // 2 + 5 + 1 + 1 = 9 in the example.
        byte[] params = new byte[installParams.length + (temp[baseTag.length] & 0xFF) + baseTag.length + LENGHT_BYTE];
        System.arraycopy(installParams, 0, params, 0, installParams.length);

        System.arraycopy(temp, 0, params, installParams.length, (temp[baseTag.length] & 0xFF) + baseTag.length + LENGHT_BYTE);
        return params;
    }

    // build the nested TLV object and return the byte array
    private static byte[] buildNestedTlv(byte[] tag, byte[] subTag, boolean buildTagAndBaseTag, byte[] baseTag) {
        byte[] param = (byte[]) null;
        // Chooses the user interaction check by subTag[0]. Each check reads its own option's bytes
        // and either returns them as a complete TLV or throws.
        switch (subTag[0]) {

        // Build Display Data Object
        case 0x7F:
            // For a 0x7F first byte, only 7F 20 is accepted; any other second byte ends in a
            // JCException with code -1.
            if (subTag[1] == 0x20) {
                param = checkDisplayTemplate();
            } else {
                throw new JCException(-1, null, "invalid tag");
            }
            break;

        case (byte) 0xA0:
            param = checkHeadAppTlv();
            break;

        case (byte) 0xA1:
            param = checkGroupAddTlv();
            break;

        case (byte) 0xA2:
            param = checkGroupRemoveTlv();
            break;

        case (byte) 0xA3:
            param = checkCrelAddTlv();
            break;

        case (byte) 0xA4:
            param = checkCrelRemoveTlv();
            break;

        case (byte) 0xA5:
            param = checkPolicyRestrictedTlv();
            break;

        case (byte) 0xA6:
            param = checkAppDiscretionaryTlv();
            break;

        case (byte) 0x87:
            param = checkAppFamilyTlv();
            break;

        case (byte) 0x88:
            param = checkDisplayRequiredTlv();
            break;
        // Sub tags outside this set, including ones valid only for the contactless builder, are
        // rejected with code -3.
        default:
            throw new JCException(-3, null, "Invalid tag [" + CardHelper.bytesToHex(subTag) + "] for tag [" + CardHelper.bytesToHex(tag) + "] in base tag [" + CardHelper.bytesToHex(baseTag) + "]");
        }

        // true: the caller already has the container, or appendNewTemplate adds it, so the bare
        // TLV is returned.
        if (buildTagAndBaseTag) {
            return param;
        }

        // false: the TLV is wrapped in the container tag so it can be appended as a new container
        // inside the base.
        return wrapTlv(tag, subTag, param);
    }

    // Display Control Template TLV check
    private static byte[] checkDisplayTemplate() {
        // The template must start with 7F 20. Its entries are then walked from offset 3, right
        // after the one-byte length.
        byte[] data = ((JCApduData) dispTempOpt.getArgSpec()).getData();
        if (data == null || data[0] != 0x7F || data[1] != 0x20) {
            throw new JCException(-3, null, "Invalid tag for Display Control Template");
        }
        int indx = 3;
        while (indx < data.length) {
            // Each top-level entry must start with 0x5F, 0x6D or 0x53. Bytes inside an entry's
            // value, such as the contents of a 6D template, are stepped over and not checked.
            if (data[indx] != 0x5F && data[indx] != 0x6D && data[indx] != 0x53) {
                throw new JCException(-3, null, "Invalid subtag [" + CardHelper.byteToHex(data[indx]) + "] provided in Display Control Template TLV");
            }
            if (data[indx] == 0x5F) {
                // 0x5F must be followed by 0x50 or 0x45 to form one of the two accepted two-byte
                // tags.
                if (data[indx+1] != 0x50 && data[indx+1] != 0x45) {
                    throw new JCException(-3, null, "Invalid subtag [" + CardHelper.bytesToHexRange(data, indx, 2) + "] provided in Display Control Template TLV");
                }
                // A two-byte tag has its length at indx + 2, so the step is length + 3.
                indx += ((int)data[indx+2] & 0xFF) + 2 + LENGHT_BYTE;
            } else {
                // A one-byte tag steps by length + 2. Example: 7F 20 03 53 01 05 checks 53 at 3,
                // steps to 3 + 1 + 2 = 6, the array end, and passes.
                indx += ((int)data[indx+1] & 0xFF) + LENGHT_BYTE + LENGHT_BYTE;
            }
        }
        return data;
    }

    // Head Application TLV check
    private static byte[] checkHeadAppTlv() {
        byte[] data = ((JCApduData) headAppOpt.getArgSpec()).getData();
        // Requires tag A0 and a length byte from 5 to 16. The bytes inside the A0 value are not
        // inspected, and a length byte of 0x80 or more is negative as a signed byte and fails the
        // lower bound.
        if (data == null || data[0] != (byte) 0xA0 || data[1] < 0x05 || data[1] > 0x10) {
            throw new JCException(-3, null, "Invalid Head Application tag/aid");
        }
        return data;
    }

    // Group Authorization List - Add TLV check
    private static byte[] checkGroupAddTlv() {
        byte[] data = ((JCApduData) grpAuthAddOpt.getArgSpec()).getData();
        // Only the tag byte is checked for this list option and for the next three (A2, A3, A4);
        // their contents pass through unchanged.
        if (data == null || data[0] != (byte) 0xA1) {
            throw new JCException(-3, null, "Invalid Tag for Group Authorization List - Add");
        }
        return data;
    }

    // Group Authorization List - Remove TLV check
    private static byte[] checkGroupRemoveTlv() {
        byte[] data = ((JCApduData) grpAuthRemOpt.getArgSpec()).getData();
        if (data == null || data[0] != (byte) 0xA2) {
            throw new JCException(-3, null, "Invalid Tag for Group Authorization List - Remove");
        }
        return data;
    }

    // CREL - ADD TLV Check
    private static byte[] checkCrelAddTlv() {
        byte[] data = ((JCApduData) crelAddOpt.getArgSpec()).getData();
        if (data == null || data[0] != (byte) 0xA3) {
            throw new JCException(-3, null, "Invalid tag for CREL - Add");
        }
        return data;
    }

    // CREL - REMOVE TLV Check
    private static byte[] checkCrelRemoveTlv() {
        byte[] data = ((JCApduData) crelRemOpt.getArgSpec()).getData();
        if (data == null || data[0] != (byte) 0xA4) {
            throw new JCException(-3, null, "Invalid tag for CREL - Remove");
        }
        return data;
    }

    // Policy Restricted Applications TLV Check
    private static byte[] checkPolicyRestrictedTlv() {
        byte[] data = ((JCApduData) polRestOpt.getArgSpec()).getData();
        if (data == null || data[0] != (byte) 0xA5) {
            throw new JCException(-3, null, "Invalid tag for Policy Restricted Applications TLV");
        }
        // Walks the value from offset 2; each entry must be 4F with an AID length from 5 to 16.
        // Example: A5 0E followed by two entries of 4F 05 and five bytes checks offsets 2 and 9,
        // then stops at 16, the array end.
        int indx = 2;
        while (indx < data.length) {
            if (data[indx] != 0x4F) {
                throw new JCException(-3, null, "Invalid subtag provided in Policy Restricted Applications TLV");
            }
            // The comparison is signed, so a length byte of 0x80 or more is negative and fails the
            // lower bound as well.
            if (data[indx+1] < 0x05 || data[indx+1] > 0x10) {
                throw new JCException(-3, null, "Invalid AID provided in Policy Restricted Applications TLV");
            }
            indx += ((int)data[indx+1] & 0xFF) + LENGHT_BYTE + LENGHT_BYTE;
        }
        return data;
    }

    // Application Discretionary Data TLV check
    private static byte[] checkAppDiscretionaryTlv() {
        byte[] data = ((JCApduData) appDisDataOpt.getArgSpec()).getData();
        // Only the A6 tag is checked; the discretionary data is passed through unchanged.
        if (data == null || data[0] != (byte) 0xA6) {
            throw new JCException(-3, null, "Invalid tag for Application Discretionary Data TLV");
        }
        return data;
    }

    // Application Family TLV check
    private static byte[] checkAppFamilyTlv() {
        byte[] data = ((JCApduData) appFamilyOpt.getArgSpec()).getData();
        // Tag 87 with length byte 1 is required; the single value byte is not range-checked.
        if (data == null || data[0] != (byte) 0x87 || data[1] != 0x01) {
            throw new JCException(-3, null, "Invalid TLV for Application Family TLV");
        }
        return data;
    }

    // Display Required Indicator TLV check
    private static byte[] checkDisplayRequiredTlv() {
        byte[] data = ((JCApduData) dispReqIndiOpt.getArgSpec()).getData();
        // Tag 88 with length byte 1 is required; the value byte is not compared with 00 or 01.
        if (data == null || data[0] != (byte) 0x88 || data[1] != 0x01) {
            throw new JCException(-3, null, "Invalid TLV for Display Required Indicator TLV");
        }
        return data;
    }

    // Wraps a TLV param object in the given tag
    private static byte[] wrapTlv(byte[] tag, byte[] baseTag, byte[] param) {
        byte[] cumParam;
        // The second parameter receives the caller's subTag. param's own length byte sits right
        // after that sub tag, at index baseTag.length, so cumLen is param's full size. Example:
        // tag A0, sub tag 87 and param 87 01 04 give cumLen 3 and the result A0 03 87 01 04.
        int cumLen = param[baseTag.length] + baseTag.length + LENGHT_BYTE;
        cumParam = new byte[cumLen + tag.length + LENGHT_BYTE];
        System.arraycopy(tag, 0, cumParam, 0, tag.length);
        cumParam[tag.length] = (byte)((cumLen) & 0xFF);
        // Only cumLen bytes of param are copied, so anything past its declared end is left out.
        System.arraycopy(param, 0, cumParam, tag.length+LENGHT_BYTE, cumLen);
        return cumParam;
    }

    // Append data at the end of a nested TLV and update the length bytes of both levels
    private static byte[] replaceNestedTlv(byte[] installPrm, byte[] baseTag, int tagBaseTagBegin, byte[] tagEF, int tagBegin, byte[] tagToInsert) {
        // indx first points at the container's length byte, then moves one past the container.
        // tagToInsert is placed there, so it becomes the container's last entry.
        int indx = tagBegin + tagEF.length;
        indx += ((int)installPrm[indx] & 0xFF) + LENGHT_BYTE;

        // keep the bytes following the nested TLV
        int tailLen = installPrm.length - indx;
        // tail stays null when the container ends the array, and then nothing is copied after the
        // insert.
        byte[] tail = null;
        if (tailLen > 0) {
            tail = new byte[tailLen];
            System.arraycopy(installPrm, indx, tail, 0, tail.length);
        }

        // The array grows by tagToInsert.length only, because both length fields already exist and
        // are updated in place.
        byte[] newInstallPrm = new byte[installPrm.length + tagToInsert.length];
        System.arraycopy(installPrm, 0, newInstallPrm, 0, indx);
        System.arraycopy(tagToInsert, 0, newInstallPrm, indx, tagToInsert.length);

        if (tail != null) {
            System.arraycopy(tail, 0, newInstallPrm, indx + tagToInsert.length, tail.length);
        }

        // Both length positions lie before the insert point, so their offsets are the same in the
        // new array. The container and the base each grow by tagToInsert.length, masked to eight
        // bits. Example: C9 00 EF 07 A0 05 80 03 81 82 84 with base at 2, container at 4 and 81 01
        // 01 inserted at 11 ends as EF 0A A0 08 with 81 01 01 last.
        newInstallPrm[tagBegin+tagEF.length] = (byte)((((int)newInstallPrm[tagBegin+tagEF.length] & 0xFF) + tagToInsert.length) & 0xFF);
        newInstallPrm[tagBaseTagBegin+baseTag.length] = (byte)((((int)newInstallPrm[tagBaseTagBegin+baseTag.length] & 0xFF) + tagToInsert.length) & 0xFF);
        return newInstallPrm;
    }

    // Insert a nested TLV inside a TLV object
    private static byte[] insertNestedTlv(byte[] installParams, byte[] baseTag, byte[] tag, byte[] subTag) {
        byte[] params;

        final int startCompare = 0;
        // Contactless counterpart of addNestedTlv: the same three cases and duplicate check, with
        // buildContactlessEntry supplying the checked TLV.
        int tlvStart = indexOfTag(installParams, baseTag, startCompare, installParams.length);
        if (tlvStart != -1) {
            int indx = tlvStart + baseTag.length;
            int indxLen = indx + LENGHT_BYTE;
            // As in addNestedTlv, the base length is read at tlvStart + 1, so the window is the
            // base value for a one-byte baseTag.
            int endIndxLen = indx + LENGHT_BYTE + ((int)installParams[tlvStart + LENGHT_BYTE] & 0xFF);
            int subTlvStart = indexOfTag(installParams,  tag, indxLen, endIndxLen);

            if (subTlvStart != -1) {
                // the tag exists already: look for the sub tag inside it
                indxLen = subTlvStart + tag.length + LENGHT_BYTE;
                // The container window ends at subTlvStart + tag.length + 1 plus its length, and
                // that length is read at subTlvStart + 1.
                endIndxLen = subTlvStart + tag.length + LENGHT_BYTE + ((int)installParams[subTlvStart + LENGHT_BYTE] & 0xFF);
                int nestedTlvStart = indexOfTag(installParams, subTag, indxLen, endIndxLen);
                // A sub tag already present in the container is refused with code -3.
                if (nestedTlvStart != -1) {
                    throw new JCException(-3, null, "tag '" + CardHelper.bytesToHex(subTag) + "' inside tag '" + CardHelper.bytesToHex(tag) + "' already provided inside tag '" + CardHelper.bytesToHex(baseTag) + "'.");
                }
                // The container exists, so the bare TLV is appended inside it and both length
                // bytes are raised.
                params = replaceNestedTlv(installParams, baseTag, tlvStart, tag, subTlvStart, buildContactlessEntry(tag, subTag, true, baseTag));
            } else {
                // Only the base exists, so the TLV is wrapped in the container tag and appended
                // inside the base.
                params = insertSubTag(installParams, baseTag, tlvStart, buildContactlessEntry(tag, subTag, false, baseTag));
            }
        } else {
            // No base exists, so a new base holding the container and the TLV is appended at the
            // end.
            params = appendNewTemplate(installParams, buildContactlessEntry(tag, subTag, true, baseTag), baseTag, tag);
        }
        return params;
    }

    // build the nested TLV object and return the byte array
    private static byte[] buildContactlessEntry(byte[] tag, byte[] subTag, boolean buildTagAndBaseTag, byte[] baseTag) {
        byte[] param = (byte[]) null;
        // Maps each contactless sub tag to its option's check. 0xA2 and 0xA5 are constructed tags
        // and the rest are primitive, matching the first byte each check demands.
        switch (subTag[0]) {
        case (byte) 0x80:
            param = checkImplicitSelectTlv();
            break;

        case (byte) 0x81:
            param = checkInitStateTlv();
            break;

        case (byte) 0xA2:
            param = checkContactlessProfileTlv();
            break;

        case (byte) 0x83:
            param = checkRecognitionAlgoTlv();
            break;

        case (byte) 0x84:
            param = checkContProcTlv();
            break;

        case (byte) 0xA5:
            param = checkCiaParamsTlv();
            break;

        case (byte) 0x86:
            param = checkProtoATlv();
            break;

        case (byte) 0x87:
            param = checkProtoBTlv();
            break;

        case (byte) 0x88:
            param = checkProtoFTlv();
            break;

        default:
            throw new JCException(-3, null, "Invalid tag [" + CardHelper.bytesToHex(subTag) + "] for tag [" + CardHelper.bytesToHex(tag) + "] in base tag [" + CardHelper.bytesToHex(baseTag) + "]");
        }

        // Same rule as buildNestedTlv: true returns the bare TLV, false wraps it in the container
        // tag.
        if (buildTagAndBaseTag) {
            return param;
        }

        return wrapTlv(tag, subTag, param);
    }

    // Assigned Protocols for Implicit Selection TLV check
    private static byte[] checkImplicitSelectTlv() {
        byte[] data = ((JCApduData) implSelectOpt.getArgSpec()).getData();
        // Allows at most 5 bytes: tag 80, a length byte from 0 to 3, and up to three value bytes.
        // The value bytes themselves are not inspected.
        if (data == null || data.length > 5 || data[0] != (byte) 0x80 || data[1] < 0x00 || data[1] > 0x03) {
            throw new JCException(-3, null, "Invalid protocol for Implicit Selection.");
        }
        return data;
    }

    // Initial Contactless Application Activation State TLV check
    private static byte[] checkInitStateTlv() {
        byte[] data = ((JCApduData) initStateOpt.getArgSpec()).getData();
        // Only the exact byte sequences 81 01 00 and 81 01 01 pass.
        if (data == null || data.length != 3 || data[0] != (byte) 0x81 || data[1] != LENGHT_BYTE || (data[2] != 0x00 && data[2] != 0x01)) {
            throw new JCException(-3, null, "Invalid Contactless Application Activation state");
        }
        return data;
    }

    // Contactless Protocol Parameters Profile TLV check
    private static byte[] checkContactlessProfileTlv() {
        byte[] data = ((JCApduData) cppProfileOpt.getArgSpec()).getData();
        // The argument must start with A2; the loop below then checks its nested structure.
        if (data == null || data[0] != (byte) 0xA2) {
            throw new JCException(-3, null, "Invalid tag for Contactless Protocol Parameters Profile TLV");
        }
        // The walk starts at offset 0, on the A2 TLV itself, and each pass steps over one whole
        // outer TLV by its own length.
        int indx = 0;

        while (indx < data.length) {
            // Protocol Type tag
            int typeIndx = indx + LENGHT_BYTE + 1;
            // typeIndx is the first byte of the outer value (the Protocol Type entry), and typeEnd
            // is one past the outer value.
            int typeEnd = typeIndx + (data[indx + 1] & 0xFF);
            // The signed comparison still accepts exactly A0 to BE. Both bounds are negative
            // bytes, and any byte below 0x80 is positive and fails the upper bound.
            if (data[typeIndx] < (byte) 0xA0 || data[typeIndx] > (byte) 0xBE) {
                throw new JCException(-3, null, "Invalid tag for Protocol Type in Contactless Protocol Parameters Profile");
            }
            // Protocol Profile Identifier tag
            int profileIndx = typeIndx + LENGHT_BYTE + 1;
            // profileIndx is the first byte inside the Protocol Type value, and profileEnd is one
            // past that value.
            int profileEnd = profileIndx + (data[typeIndx + 1] & 0xFF);
            // The same signed-range reasoning gives exactly 80 to 9F for the Protocol Profile
            // Identifier.
            if (data[profileIndx] < (byte) 0x80 || data[profileIndx] > (byte) 0x9F) {
                throw new JCException(-3, null, "Invalid tag for Protocol Profile Identifier in Contactless Protocol Parameters Profile");
            }

            // nextProfileIndx is the byte right after the first Profile Identifier TLV. A second
            // identifier starting there is refused, but only when profileEnd lies before the end
            // of data.
            int nextProfileIndx = profileIndx + LENGHT_BYTE + 1 + (data[profileIndx + 1] & 0xFF);
            if (profileEnd < data.length && nextProfileIndx < profileEnd && (data[nextProfileIndx] >= (byte) 0x80 && data[nextProfileIndx] <= (byte) 0x9F)) {
                throw new JCException(-3, null, "tag for Protocol Profile Identifier in Contactless Protocol Parameters Profile shall be present only once");
            }

            // nextTypeIndx is the byte right after the first Protocol Type TLV. Another A0 to BE
            // tag there, inside the outer value, is refused under the same end-of-data condition.
            int nextTypeIndx = typeIndx + LENGHT_BYTE + 1 + (data[typeIndx + 1] & 0xFF);
            if (typeEnd < data.length && nextTypeIndx < typeEnd && (data[nextTypeIndx] >= (byte) 0xA0 && data[nextTypeIndx] <= (byte) 0xBE)) {
                throw new JCException(-3, null, "tag for Protocol Type in Contactless Protocol Parameters Profile shall be present only once");
            }
            // Example: A2 04 A0 02 80 00 checks A0 at 2 and 80 at 4. Both follow-up checks are
            // skipped because 6 is not below the length 6, and indx becomes 0 + 2 + 4 = 6, ending
            // the loop.
            indx += LENGHT_BYTE + 1 + (data[indx + 1] & 0xFF);
        }
        return data;
    }

    // Recognition Algorithm TLV check
    private static byte[] checkRecognitionAlgoTlv() {
        byte[] data = ((JCApduData) recoAlgoOpt.getArgSpec()).getData();
        if (data == null || data[0] != (byte) 0x83) {
            throw new JCException(-3, null, "Invalid tag for Recognition Algorithm TLV");
        }
        return data;
    }

    // Continuous Processing TLV check
    private static byte[] checkContProcTlv() {
        byte[] data = ((JCApduData) contProcOpt.getArgSpec()).getData();
        // The argument must start with 84.
        if (data == null || data[0] != (byte) 0x84) {
            throw new JCException(-3, null, "Invalid tag for Continuous Processing TLV");
        }
        // The length byte must be 1 or 2; the value bytes are not inspected.
        if (data[1] != 0x01 && data[1] != 0x02) {
            throw new JCException(-3, null, "Invalid length for Continuous Processing TLV");
        }
        return data;
    }

    // Communication Interface Access Parameters TLV check
    private static byte[] checkCiaParamsTlv() {
        byte[] data = ((JCApduData) ciaParamsOpt.getArgSpec()).getData();
        if (data == null || data[0] != (byte) 0xA5) {
            throw new JCException(-3, null, "Invalid tag for Communication Interface Access Parameters TLV");
        }
        int indx = 2;
        // Entries are walked from offset 2 while the index stays below the declared value length
        // taken from data[1].
        final int len = (int) data[1] & 0xFF;
        boolean invalidIndx = false;
        byte invalidTag = 0x00;
        while (indx < len) {
            // 80, 81 and 82 each need length 1. Any other sub tag passes unchecked and is stepped
            // over.
            switch (data[indx]) {
            case (byte) 0x80:
                if (data[indx + 1] != 0x01) {
                    invalidIndx = true;
                    invalidTag = (byte) 0x80;
                }
                break;
            case (byte) 0x81:
                if (data[indx + 1] != 0x01) {
                    invalidIndx = true;
                    invalidTag = (byte) 0x81;
                }
                break;
            case (byte) 0x82:
                if (data[indx + 1] != 0x01) {
                    invalidIndx = true;
                    invalidTag = (byte) 0x82;
                }
                break;
            default:
                break;
            }
            if (invalidIndx) {
                throw new JCException(-3, null, "Invalid length for tag[" + CardHelper.byteToHex(invalidTag) + "] in Communication Interface Access Parameters TLV");
            }
            // Example: A5 09 80 01 01 81 01 02 82 01 03 checks offsets 2, 5 and 8, then stops at
            // 11.
            indx += LENGHT_BYTE + 1 + (data[indx + 1] & 0xFF);
        }
        return data;
    }

    // Protocol Data Type A TLV check
    private static byte[] checkProtoATlv() {
        byte[] data = ((JCApduData) protoAOpt.getArgSpec()).getData();
        if (data == null || data[0] != (byte) 0x86) {
            throw new JCException(-3, null, "Invalid tag for Protocol Data Type A TLV");
        }
        int indx1, indx2, endIndx2;
        boolean invalidIndx;
        byte invalidTag;

        indx1 = 2;
        // The outer walk runs from offset 2 while below data[1]; each entry must be A0 (parameter
        // data) or A1 (mandatory mask).
        final int len = (int) data[1] & 0xFF;
        while (indx1 < len) {
            if (data[indx1] != (byte) 0xA0 && data[indx1] != (byte) 0xA1) {
                throw new JCException(-3, null, "Invalid tag inside Protocol Data Type A TLV");
            }
            // The inner walk covers exactly one A0 or A1 value, from its first byte to one past
            // its end.
            indx2 = indx1 + LENGHT_BYTE + 1;
            endIndx2 = indx2 + (data[indx1 + 1] & 0xFF);
            while (indx2 < endIndx2) {
                invalidIndx = false;
                invalidTag = 0x00;
                // The signed comparison accepts exactly 80 to 86 as inner tags.
                if (data[indx2] < (byte) 0x80 || data[indx2] > (byte) 0x86) {
                    throw new JCException(-3, null, "Invalid tag inside (Protocol Parameter Data)/(Protocol Parameter Mandatory Mask) for Protocol Data Type A TLV");
                }
                // Fixed lengths are 81 one byte, 82 two, 84 one, 85 one and 86 three, while 80 and
                // 83 are left unchecked. The same rules apply inside A0 and A1, so a mask entry
                // has the same required length as its data entry.
                switch (data[indx2]) {
                case (byte) 0x80:
                case (byte) 0x83:
                    // Cannot assign a fixed length to these
                    break;
                case (byte) 0x81:
                    if (data[indx2 + LENGHT_BYTE] != 0x01) {
                        invalidIndx = true;
                        invalidTag = (byte) 0x81;
                    }
                    break;
                case (byte) 0x82:
                    if (data[indx2 + LENGHT_BYTE] != 0x02) {
                        invalidIndx = true;
                        invalidTag = (byte) 0x82;
                    }
                    break;
                case (byte) 0x84:
                    if (data[indx2 + LENGHT_BYTE] != 0x01) {
                        invalidIndx = true;
                        invalidTag = (byte) 0x84;
                    }
                    break;
                case (byte) 0x85:
                    if (data[indx2 + LENGHT_BYTE] != 0x01) {
                        invalidIndx = true;
                        invalidTag = (byte) 0x85;
                    }
                    break;
                case (byte) 0x86:
                    if (data[indx2 + LENGHT_BYTE] != 0x03) {
                        invalidIndx = true;
                        invalidTag = (byte) 0x86;
                    }
                    break;
                default:
                    invalidIndx = true;
                    invalidTag = data[indx2];
                    break;
                }
                if (invalidIndx) {
                    throw new JCException(-3, null, "Invalid length for tag [" + CardHelper.byteToHex(invalidTag) + "] inside Protocol Parameter Data for Protocol Data Type A TLV");
                }
                // Each inner entry is skipped by its length plus two, keeping the walk on TLV
                // starts.
                indx2 += LENGHT_BYTE + 1 + (data[indx2 + 1] & 0xFF);
            }
            // The outer walk then moves past the whole A0 or A1 entry.
            indx1 += LENGHT_BYTE + 1 + (data[indx1 + 1] & 0xFF);
        }
        return data;
    }

    // Protocol Data Type B TLV check
    private static byte[] checkProtoBTlv() {
        byte[] data = ((JCApduData) protoBOpt.getArgSpec()).getData();
        if (data == null || data[0] != (byte) 0x87) {
            throw new JCException(-3, null, "Invalid tag for Protocol Data Type B TLV");
        }
        int indx1, indx2, endIndx2;
        boolean invalidIndx;
        byte invalidTag;

        indx1 = 2;
        final int len = (int) data[1] & 0xFF;
        // Same two-level walk as Type A, with tag 87 and the Type B lengths below.
        while (indx1 < len) {
            if (data[indx1] != (byte) 0xA0 && data[indx1] != (byte) 0xA1) {
                throw new JCException(-3, null, "Invalid tag inside Protocol Data Type B TLV");
            }
            indx2 = indx1 + LENGHT_BYTE + 1;
            endIndx2 = indx2 + (data[indx1 + 1] & 0xFF);
            while (indx2 < endIndx2) {
                invalidIndx = false;
                invalidTag = 0x00;
                if (data[indx2] < (byte) 0x80 || data[indx2] > (byte) 0x86) {
                    throw new JCException(-3, null, "Invalid tag inside (Protocol Parameter Data)/(Protocol Parameter Mandatory Mask) for Protocol Data Type B TLV");
                }
                switch (data[indx2]) {
                case (byte) 0x80:
                    // 80 may be one or five bytes; 81 must be one, 82 four and 84 three, and 83 is
                    // free. 85 and 86 pass the range check above but fall to the default case and
                    // are rejected.
                    if (data[indx2+LENGHT_BYTE] != 0x01 && data[indx2+LENGHT_BYTE] != 0x05) {
                        invalidIndx = true;
                        invalidTag = (byte) 0x80;
                    }
                    break;
                case (byte) 0x81:
                    if (data[indx2+LENGHT_BYTE] != 0x01) {
                        invalidIndx = true;
                        invalidTag = (byte) 0x81;
                    }
                    break;
                case (byte) 0x82:
                    if (data[indx2+LENGHT_BYTE] != 0x04) {
                        invalidIndx = true;
                        invalidTag = (byte) 0x82;
                    }
                    break;
                case (byte) 0x83:
                    // Cannot assign fixed length
                    break;
                case (byte) 0x84:
                    if (data[indx2+LENGHT_BYTE] != 0x03) {
                        invalidIndx = true;
                        invalidTag = (byte) 0x84;
                    }
                    break;
                default:
                    invalidIndx = true;
                    invalidTag = data[indx2];
                    break;
                }
                if (invalidIndx) {
                    throw new JCException(-3, null, "Invalid length for tag [" + CardHelper.byteToHex(invalidTag) + "] inside Protocol Parameter Data for Protocol Data Type B TLV");
                }
                indx2 += LENGHT_BYTE + 1 + (data[indx2 + 1] & 0xFF);
            }
            indx1 += LENGHT_BYTE + 1 + (data[indx1 + 1] & 0xFF);
        }
        return data;
    }

    // Protocol Data Type F TLV check
    private static byte[] checkProtoFTlv() {
        byte[] data = ((JCApduData) protoFOpt.getArgSpec()).getData();
        if (data == null || data[0] != (byte) 0x88) {
            throw new JCException(-3, null, "Invalid tag for Protocol Data Type F TLV");
        }
        int indx1 = 2;
        int indx2;
        int endIndx2;
        int indx3;
        int endIndx3;
        boolean invalidIndx;
        byte invalidTag;

        final int len = (int) data[1] & 0xFF;
        // Three-level walk. Outer entries must be A0 (Protocol Parameter Data), each holding one
        // or more A0 anti-collision entries, and each of those holds 80, 81 or 82 leaves.
        while (indx1 < len) {
            if (data[indx1] != (byte) 0xA0) {
                throw new JCException(-3, null, "Invalid tag inside Protocol Data Type F TLV");
            }
            indx2 = indx1 + LENGHT_BYTE + 1;
            endIndx2 = indx2 + (data[indx1 + 1] & 0xFF);
            // Every anti-collision entry must have length 0x18, which is 24 = 4 + 10 + 10: the
            // size of one 80, one 81 and one 82 leaf with the lengths required below, headers
            // included.
            while (indx2 < endIndx2) {
                // Type F anti-collision paramter entry
                if (data[indx2] != (byte) 0xA0 || data[indx2+LENGHT_BYTE] != 0x18) {
                    throw new JCException(-3, null, "Invalid tag/length for Type F anti-collision paramters entry in Protocol Parameters Data for Protocol Data Type F TLV");
                }
                indx3 = indx2 + LENGHT_BYTE + 1;
                endIndx3 = indx3 + (data[indx2 + 1] & 0xFF);
                while (indx3 < endIndx3) {
                    invalidIndx = false;
                    invalidTag = 0x00;
                    // Leaf lengths are 80 two bytes and 81 and 82 eight bytes each; any other leaf
                    // tag is rejected, with that tag named in the message.
                    switch (data[indx3]) {
                    case (byte) 0x80:
                        if (data[indx3+LENGHT_BYTE] != 0x02) {
                            invalidIndx = true;
                            invalidTag = (byte) 0x80;
                        }
                        break;
                    case (byte) 0x81:
                        if (data[indx3+LENGHT_BYTE] != 0x08) {
                            invalidIndx = true;
                            invalidTag = (byte) 0x81;
                        }
                        break;
                    case (byte) 0x82:
                        if (data[indx3+LENGHT_BYTE] != 0x08) {
                            invalidIndx = true;
                            invalidTag = (byte) 0x82;
                        }
                        break;
                    default:
                        invalidIndx = true;
                        invalidTag = data[indx3];
                        break;
                    }
                    if (invalidIndx) {
                        throw new JCException(-3, null, "Invalid length for tag [" + CardHelper.byteToHex(invalidTag) + "] for Type F anti-collision paramters entry in Protocol Parameters Data for Protocol Data Type F TLV");
                    }
                    indx3 += LENGHT_BYTE + 1 + (data[indx3 + 1] & 0xFF);
                }
                indx2 += LENGHT_BYTE + 1 + (data[indx2 + 1] & 0xFF);
            }
            // Each level advances by its own entry's length plus two, so all three walks stay
            // aligned on TLV starts.
            indx1 += LENGHT_BYTE + 1 + (data[indx1 + 1] & 0xFF);
        }
        return data;
    }
}
