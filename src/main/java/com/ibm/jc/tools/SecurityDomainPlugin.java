/*
 * Provides shell commands that drive a Security Domain on a card: CAP-file upload, applet install,
 * delete, make selectable, extradite, personalize, ROM package install, registry update, and a
 * combined load-install-select. Static blocks build one getopt argument spec per command. Each
 * command method first parses its arguments against its spec through execute, then reads the
 * static option objects and turns them into privilege bytes, upload flags, block lengths and AIDs.
 * It then hands the card work to a SecurityDomainApi2 instance. The public execute maps a command
 * index to a method in the order of commandNames2 and forwards higher indices to OPAppletPlugin.
 * Option values live in static fields and the upload paths set static CapFile settings, so both
 * carry over from one command to the next.
 */
package com.ibm.jc.tools;

import com.ibm.jc.CapFile;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCApplet;
import com.ibm.jc.JCException;
import com.ibm.jc.JCInfo;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCUtil;
import com.ibm.jc.OPCrypto;
import com.ibm.jc.SecurityDomain;
import com.ibm.jc.terminal.RemoteJCTerminal;
import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.FileData;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.crypto.NoSuchPaddingException;

/** This plugin provides commands to interact with Security Domain applets.
 *
 * @see SecurityDomain
 */
public class SecurityDomainPlugin extends OPAppletPlugin {

    /**
     * The position of each name is the code that execute switches on: upload is 0 and
     * upload-install-make-selectable is 8. Inserting or reordering names therefore changes which
     * method runs. getCommands lists these ahead of the superclass commands, which is why execute
     * subtracts this array's length for every other code.
     */
    private static String[] commandNames2 = {
        "upload",
        "install",
        "delete",
        "make-selectable",
        "extradite",
        "personalize",
        "install-rom-package",
        "registry-update",
        "upload-install-make-selectable",
    };

    /**
     * Every command method sends its card operations through this object. It is created per plugin
     * instance by the initializer below, while all option objects are static and shared by every
     * instance.
     */
    SecurityDomainApi2 securityApi;

    {
        securityApi = new SecurityDomainApi2();
    }

    /**
     * Built on the first getCommands call and then reused; being static, the joined list is shared
     * by every instance of this plugin.
     */
    private static String allCommands[];

    /**
     * Arguments for install-rom-package: an optional --sd AID, then the package AID, then the
     * numeric package ID, which instRomPkgCMD reads back with getInt.
     */
    static IntegerData irpPkgID;
    static JCApduData  irpPkgAID;
    static JCApduData  irpSdAID;
    static Option      irp_sOpt;
    static OptionSet   irpOpts;
    static ArgBlock    irpSpec;

    static {
        irpPkgID = new IntegerData("PKGID", "Package ID - refer to the spec of your ROM mask", (long)0x0L, (long)0x4L, (long)0x40L, null, null);
        irpPkgAID = new JCApduData("PKG-AID", "Package AID of ROM package", null);
        irpSdAID = new JCApduData("SD-AID", "Security Domain AID", null);
        irp_sOpt = new Option("--sd", 's', "Security Domain to associate the package/application(s) with.", irpSdAID);
        irpOpts = new OptionSet(new Option[] {
			irp_sOpt,
		}
	, null);
        irpSpec = new ArgBlock(new ArgEater[] {
			irpOpts,
			irpPkgAID,
			irpPkgID,
		}
	, "Install a romized package.");
    }

    /**
     * Help text for byte-data arguments, built once at class load; keyOpt and ivOpt append it
     * after replacing its first "Data syntax" with "Syntax". In the second example, the inner #{FE
     * FF} becomes 02 FE FF, and the outer #( then counts the five bytes 61 62 02 FE FF, giving 01
     * 05 61 62 02 FE FF.
     */
    static final String apduSyntax = "Data syntax: HEX[|CHARS[|HEX...]]\nwhere HEX is a possibly empty sequence of pairs of hex\ndigits forming a byte sequence. CHARS is a possibly empty\nsequence of charaters. Their ASCII encoding forms a \nsequence of bytes. The '|' switches modes (HEX/CHARS).\nAdditionally, nested elements of the form '#(...)' are \nparsed. Instead of () you can also use the braces [], {},\n<>. The '#(' element is replace by the number bytes \nenclosed in the matching braces.\nExamples:\n   \"0102|ab|03 04|cd\"    ==> 01 02 61 62 03 04 63 64\n   \"01#(|ab|#{FE FF})\"   ==> 01 05 61 62 02 FE FF"
.replaceAll("charaters","characters");


    /**
     * Options of the upload command. uploadCMD reads them after parsing and passes their state on
     * as plain booleans, byte arrays and strings, so the helper methods never touch the option
     * objects.
     */
    static Option      ldOpt;
    static Option      pOpt;
    static Option      cOpt;
    static Option      rOpt;
    static Option      clfdbOpt;
    static Option      xOpt;
    static Option      autoOpt;
    static StringData  uplPkgName;
    static Option      pkgNameOpt;
    static JCApduData  uplSdAID;
    static Option      sOpt;
    static JCApduData  uplParam;
    static Option      mOpt;
    static StringData  uplBLen;
    static Option      bOpt;
    static Option      ciphOpt;
    static Option      padOpt;
    static Option      keyOpt;
    static Option      ivOpt;
    static FileData    capName;
    static StringData capSDUploadHashAlg;
    static Option capSDUploadHashAlgOpt;
    static OptionSet   uplOpts;
    static ArgBlock    uplSpec;

    static {
        // Besides setting CapFile.UPLOAD_DEBUG_COMP in processInitialArg, -d adds bit 8 to the
        // upload flags built in processArgUploadInstall.
        ldOpt = new Option("--load-debug", 'd', "Load descriptor/debug component if available.", null);
        pOpt = new Option("--progress", 'p', "Display upload progress.", null);
        cOpt = new Option("--components", 'c', "Load CAP-file component wise.", null);
        rOpt = new Option("--random", 'r', "Load with random APDU length.", null);
        // Chooses the ciphered load path in processArgSdLoad. Without -k that path throws a
        // JCException, while -j and -e only replace the default cipher and padding.
        clfdbOpt = new Option("--clfdb", 'f', "Send encrypted load file data block.\nMandatory Option(s): -k key\nOptional Option(s): -j & -e.", null);
        // processInitialArg rejects -x with an error when the CAP file has no encoded DAP blocks.
        xOpt = new Option("--explicit", 'x', "Load DAP block and load file data blocks separately.", null);
        // When set, processArgUploadInstall installs and selects the package's applet after the
        // upload, but only if the CAP file lists exactly one applet. The instance AID it derives
        // is described there.
        autoOpt = new Option("--auto", 'a', "Auto-install/select applet. The instance AID is generated\nby appending 'i' to the applet AID. If the applet AID consists of 16 bytes\nalready, the last character is replaced by 'i' (or 'x' if already equals 'i').", null);
        uplPkgName = new StringData("package-name", "Java package name.", null);
        pkgNameOpt = new Option("--package", 'l', "Package name to look for in the CAP-file", uplPkgName);
        uplSdAID = new JCApduData("SD-AID", "Security Domain AID", null);
        sOpt = new Option("--sd", 's', "Security Domain to associate the package/application(s) with.", uplSdAID);
        uplParam = new JCApduData("parameters", "Load parameters in raw (TLV) format.", null);
        mOpt = new Option("--params", 'm', "System specific load parameters in TLV format (VOP/GP):\n Tags: 0xEF - system specific parameters:\n         0xC6 - non volatile code space limit\n         0xC7 - volatile data space limit\n         0xC8 - non volatile data space limit\n\nSystem specific load parameters in TLV format (GSM 03.48):\n Tags: 0xEF - system specific parameters:\n         0xC6 - non volatile memory space required for package loading\n         0xC8 - non volatile memory requirements for installation\n         0xC7 - volatile memory requirements for installation", uplParam);
        uplBLen = new StringData("length", "Max. block (APDU) length.", null);
        // The value is parsed with Integer.parseInt. Without this option, the length is asked from
        // the card manager, with 240 kept when that fails.
        bOpt = new Option("--block_length", 'b', "Max. block (APDU) length sent to the card during package upload.", uplBLen);
	// The string given here is used unchanged as the cipher name in processArgSdLoad; without -j,
	// that method uses DES/CBC.
	ciphOpt = new Option("--mode", 'j', "To be used only if -f option is set i.e., required only for ciphered load file data block\nThe mode of operation. The size of the provided key\ndetermines if single DES or triple DES with 2 or 3 keys\nhas to be performed.\nThe following modes are supported:\nDES     - Equivalent with 'DES/ECB'\nDES/ECB - Perform an encryption/decryption task in\n          ECB mode (Electronic Code Book), i.e. each\n          input block is encrypted/decrypted on it's\n          own.\nDES/CBC - Perform an encryption/decryption task in\n          CBC mode (Cipher Block Chaining), i.e. the\n          input of any subsequent block depends on the\n          cryptographic output of the previous block.\nAES     - Equivalent with 'AES/ECB'\nAES/ECB - Perform an encryption/decryption task in\n          ECB mode(Electronic Code Book), i.e. each\n          input block is encrypted/decrypted on it's\n          own.\nAES/CBC - Perform an encryption/decryption task in\n          CBC mode (Cipher Block Chaining), i.e. the\n          input of any subsequent block depends on the\n          cryptographic output of the previous block.\n          Note: Only 'NOPAD' and 'M4' are valid padding modes for AES algorithm.\nRSA     - Perform an encryption/decryption task in RSA Mode\n          Note : Only 'NOPAD' and 'PKCS1' are valid padding modes for RSA algorithm.\n\n", new StringData ("algorithm", null, null));
	// The name is looked up with CryptoHelper.getPaddingId. An unknown name prints the
	// NoSuchPaddingException and ends processArgSdLoad before any data block is sent. Without -e,
	// the M2 padding ID is used.
	padOpt = new Option("--pad", 'e', "To be used only if -f option is set i.e., required only for ciphered load file data block\nDefines the padding algorithm to be applied.\nIf this mode is used in encipherment operation, the\nprovided plaintext data will be padded accordingly. If\nthis mode is used in decipherment operation, the\ndeciphered plaintext data will be checked if the correct\npadding has been applied.\nThe following padding algorithms are available:\n'NOPAD' - No padding will be performed, i.e. the provided\n          data will be provided unaltered to the cipher\n          engine and thus it must be blocksize aligned.\n'M2' - The data is right padded with a single '1' bit plus\n       as few as possible '0' bits necessary to obtain a\n       data string whose length is a positive integer\n       multiple of the blocksize.\n'M4' - Append an 0x80 to the right of the data block,\n       If the resultant data block length is a multiple\n       of BLOCK SIZE, no further padding is required.\n       Append binary zeroes to the right of the data block\n       until the data block length is a multiple of BLOCK SIZE\n       NOTE : It shall be used only with AES.\n'PKCS1' - Padding according to PKCS#1 v1.5 std.It will be used ONLY in \n\t    case of RSA \nThis parameter is optional, if it is not present,\nit defaults to M2.\n", new StringData ("algorithm", null, null));
	// The key bytes follow the data syntax appended below; for RSA they hold the length-prefixed
	// modulus and exponent as the help text lays out.
	keyOpt = new Option("--key", 'k', "To be used only if -f option is set i.e., required only for ciphered load file data block\nA sequence of symbols that controls the operation of a\ncryptographic transformation (e.g., encipherment,\ndecipherment, cryptographic check function computation,\nsignature generation or signature verification)\nWhen mode is RSA, the key will contain the RSA \n key modulus and exponent. \n[len modulus][modulus][len exponent][exponent]\n\n" + apduSyntax.replaceFirst("Data syntax", "Syntax") + "\n", new JCApduData ("key", null, null));
	ivOpt = new Option("--iv", 'i', "To be used only if -f option is set i.e., required only for ciphered load file data block\nThe initialization vector to seed the initial\ntransformation function which is applied at the\nbeginning of the MAC algorithm.\n\n" + apduSyntax.replaceFirst("Data syntax", "Syntax") + "\n", new JCApduData ("vector", null, null));
	// Taken as typed; uploadCMD prefixes it with the first capfilepath directory that holds a file
	// of this name, unless it starts with "/", "./" or "../".
	capName = new FileData("CAP-file", "Name of the CAP-file to be loaded.", null, false, 0);
	capSDUploadHashAlg = new StringData("Hash Algorithm", " Specifies whether SHA1/ SHA2 digest to be used. " , null);
	// With -h, processInitialArg stores this string in the static CapFile.hashAlgorithm; without
	// it, a default is chosen there.
	capSDUploadHashAlgOpt = new Option("--hashAlgo", 'h', "Option is used to decide what SHA digest to be used. ", capSDUploadHashAlg);

        // uplSpec parses these options before the positional CAP-file name; each option's set
        // state and argument are read back in uploadCMD.
        uplOpts = new OptionSet(new Option[] {
                                    pOpt,
                                    cOpt,
                                    rOpt,
                                    pkgNameOpt,
                                    sOpt,
                                    mOpt,
                                    bOpt,
				    autoOpt,
                                    ldOpt,
                                    clfdbOpt,
                                    xOpt,
                                    ciphOpt,
                                    padOpt,
                                    keyOpt,
                                    ivOpt,
				    capSDUploadHashAlgOpt,
                                }
                               , null);
        // The first rule of the NOTE is enforced in processArgUploadInstall, which throws a
        // JCException when -c and -f are both set.
        uplSpec = new ArgBlock(new ArgEater[] {
                                   uplOpts,
                                   capName,
                               }
                              , "Load a package onto the card via the Card Manager.\n\nNOTE: \n1. copt and clfdbopt options are mutually exclusive. \n2. If clfdb opt is set,if algorithm is not provided by the user - algorithm DES/CBC with M2 padding shall be used.\n");
    }

    /**
     * Install options. The same Option objects for -e, -l, -t, -d, -p, -s, -b, -m, -q and -i are
     * also placed in upldOpts, so install and load-install-select read the very same static state.
     */
    static Option      isOpt;
    static Option      ibOpt;
    static Option      ieOpt;
    static Option      ilOpt;
    static Option      itOpt;
    static Option      idOpt;
    static Option      ipOpt;
    static Option      imOpt;
    static Option      itrstpthOpt;
    static Option      iauthmngeOpt;
    static Option      itknmngeOpt;
    static Option      iglbdltOpt;
    static Option      iglblckOpt;
    static Option      iglbRgsOpt;
    static Option      ifnlappOpt;
    static Option      iglbSrvceOpt;
    static Option      ircptGenOpt;
    static Option      iciphLdDBlkOpt;
    static Option      icontactLessActOpt;
    static Option      icontactLessSelfActOpt;
    static final int    LENGHT_BYTE = 1;
    static JCApduData  iParams;
    static Option      iqOpt;
    static JCApduData  iInst;
    static Option      iiOpt;
    static Option      ioOpt;
    static JCApduData  iPkgAID;
    static JCApduData  iAppAID;
    static OptionSet   iOpts;
    static ArgBlock    iSpec;

    static {

        // Each of these flags becomes one privilege bit in installCMD: the first eight feed byte
        // 0, the next eight feed byte 1, and the last four feed the upper half of byte 2.
        isOpt = new Option("--security-domain", 's', "Security Domain privilege.", null);
        ibOpt = new Option("--sd-dap", 'b', "Security Domain with DAP verification.", null);
        ieOpt = new Option("--delegation", 'e', "Security Domain with delegated management.", null);
        ilOpt = new Option("--cm-lock", 'l', "Card Manager lock permission.", null);
        itOpt = new Option("--terminate", 't', "Card terminate permission.", null);
        idOpt = new Option("--default", 'd', "Implicit selectable (default) applet.", null);
        ipOpt = new Option("--pin-change", 'p', "PIN change permission.", null);
        imOpt = new Option("--mandated-dap", 'm', "Security Domain with mandated DAP verification.", null);
        itrstpthOpt = new Option("--trusted-path", 'r', "Trusted Path permission.", null);
        iauthmngeOpt = new Option("--auth-manage", 'a', "Authorized Management permission.", null);
        itknmngeOpt = new Option("--token-manage", 'h', "Token Management permission.", null);
        iglbdltOpt = new Option("--global-delete", 'j', "Global Delete permission.", null);
        iglblckOpt = new Option("--global-lock", 'u', "Global Lock permission.", null);
        iglbRgsOpt = new Option("--global-registry", 'w', "Global Registry permission.", null);
        ifnlappOpt = new Option("--final-application", 'f', "Final Application permission.", null);
        iglbSrvceOpt = new Option("--global-service", 'z', "Global Service permission.", null);
        ircptGenOpt = new Option("--receipt-gen", 'v', "Receipt generation permission.", null);
        iciphLdDBlkOpt = new Option("--ciphered", 'x', "Ciphered Load File Data Block permission.", null);
        icontactLessActOpt = new Option("--contactless", 'c', "Contactless Activation permission.", null);
        icontactLessSelfActOpt = new Option("--contactlessself", 'g', "Contactless Self-Activation permission.", null);

        // Without -q, installCMD and loadInstallMakeSelectableCMD send defaultInstallParam
        // instead.
        iParams = new JCApduData("params", "Install parameters (TLV format).", null);
        iqOpt = new Option("--install-param", 'q', "Install parameters in TLV format (VOP/GP):\n Tags: 0xC9 - application specific parameters\n       0xEF - system specific parameters:\n         0xC6 - non volatile code space limit\n         0xC7 - volatile data space limit\n         0xC8 - non volatile data space limit\n\nInstall parameters in TLV format (GSM 03.48):\n Tags: 0xEF - system parameters\n         0xC8 - non volatile memory required for installation\n         0xC7 - volatile memory required for installation\n         0xCA - GSM applet specific parameters\n       0xC9 - applet specific parameters\n\nGSM applet specific parameters are:\n 1 byte     - Length of Access Domain field\n 1-n bytes  - Access Domain:\n              Either one or three bytes! Possilbe values:\n                1 byte : 0x00 - Full access to the GSM file system\n                1 byte : 0xFF - No access to the GSM file system\n                3 bytes: 0x01 - APDU access mechanism:\n                           0x0000 - No access\n                           0x0001 - ALWAYS\n                           0x0002 - CHV1\n                           0x0004 - CHV2\n                           0x0010 - ADM\n                           (combinations of these bits are allowed!)\n 1 byte     - Priority level of the Toolkit applet instance\n 1 byte     - Maximum number of timers allowed\n 1 byte     - Maximum text length for a menu entry\n 1 byte     - Maximum number of menu entries\n 1 byte     - Position of the first menu entry ('00' means last)\n 1 byte     - Identifier of the first menu entry ('00' means don't care)\n ...\n 1 byte     - Position of the last menu entry ('00' means last)\n 1 byte     - Identifier of the last menu entry ('00' means don't care)\n\n Install parameters in TLV format (GP 2.2.1):\n Tags: 0xC9 - Application specific parameters\n       0xEF - System specific parameters\n          0xC7 - Volatile Memory quota\n          0xC8 - Non Volatile Memory Quota\n          0xCB - Global Service Parameters\n          0xD7 - Volatile Reserved Memory\n          0xD8 - Non Volatile Reserved Memory\n          0xCA - TS 102 226 specific parameter\n          0xCF - Implicit selection parameter\n       0xEA - TS 102 226 specific template\n       0xB6 - Control reference template for Digital Signature(Token)\n          0x42 - Identification number of SD with Token verification privilege.\n          0x45 - Image number of SD with Token verification privilege.\n          0x5F20 - Application provider identifier.\n          0x93 - Token identifier/number.\n ", iParams);


        iInst = new JCApduData("AID", "Instance AID.", null);
        iiOpt = new Option("--instance-aid", 'i', "Desired instance AID.", iInst);
        ioOpt = new Option("--install-only", 'o', "Install the applet only, don't make it selectable.", null);
        iPkgAID = new JCApduData("pkgAID", "AID of the package (Load File) to install from.", null);
        iAppAID = new JCApduData("appAID", "AID of the applet (Executable Module within the Load File) to be installed.", null);
        // Besides the privilege flags, this set carries the InstallParameters options, whose
        // values installCMD merges into the install parameters after parsing.
        iOpts = new OptionSet(new Option[] {
				ieOpt,
		   		ilOpt,
		   		itOpt,
		   		idOpt,
		   		ipOpt,
		   		isOpt,
		   		ibOpt,
		   		imOpt,
		   		itrstpthOpt,
		   		iauthmngeOpt,
		   		itknmngeOpt,
			    	iglbdltOpt,
			    	iglblckOpt,
			    	iglbRgsOpt,
			    	ifnlappOpt,
			    	iglbSrvceOpt,
			    	ircptGenOpt,
			    	iciphLdDBlkOpt,
			    	icontactLessActOpt,
			    	icontactLessSelfActOpt,
		   		iqOpt,
		   		iiOpt,
				ioOpt,
		   		InstallParameters.implSelectOpt,
		   		InstallParameters.initStateOpt,
		   		InstallParameters.cppProfileOpt,
		   		InstallParameters.recoAlgoOpt,
		   		InstallParameters.contProcOpt,
		   		InstallParameters.ciaParamsOpt,
		   		InstallParameters.protoAOpt,
		   		InstallParameters.protoBOpt,
		   		InstallParameters.protoFOpt,
		   		InstallParameters.dispTempOpt,
		   		InstallParameters.headAppOpt,
		   		InstallParameters.grpAuthAddOpt,
		   		InstallParameters.grpAuthRemOpt,
		   		InstallParameters.crelAddOpt,
		   		InstallParameters.crelRemOpt,
		   		InstallParameters.polRestOpt,
		   		InstallParameters.appDisDataOpt,
		   		InstallParameters.appFamilyOpt,
		   		InstallParameters.dispReqIndiOpt,
		   		InstallParameters.cumMemVolaOpt,
		   		InstallParameters.cumMemNonVolaOpt,
			   }
	, null);
        // After the options come the package AID and then the applet AID, read in installCMD
        // through iPkgAID and iAppAID.
        iSpec = new ArgBlock(new ArgEater[] {
                                 iOpts,
                                 iPkgAID,
                                 iAppAID,
                             }
                            , "Install an applet (via the Card Manager) with certain privileges and, if desired, make it selectable.\nPrivileges not specified at command line will be set to zero.");
    }
    /**
     * Install parameters sent when -q is absent: tag 0xC9 with length 0, an empty
     * application-specific parameter field as listed in the -q help.
     */
    static final byte defaultInstallParam[] = new byte[] { (byte)0xC9 , (byte)0x00 }; 

    /**
     * Upload options for load-install-select. Several use upper-case letters (D, P, L, S, M, B)
     * because upldOpts also holds the install options -d, -p, -l, -s, -m and -b, whose short names
     * would otherwise clash.
     */
    static Option      loadOpt;
    static Option      prOpt;
    static Option      comOpt;
    static Option      ranOpt;
    static StringData  upldPkgName;
    static Option      pkgeNameOpt;
    static JCApduData  upldSdAID;
    static Option      sdmOpt;
    static JCApduData  upldParam;
    static Option      paramOpt;
    static StringData  upldBLen;
    static Option      blkOpt;
    static FileData    capfileName;
    static JCApduData  iAppltAID;
    static OptionSet   iloadOpts;
    static StringData capSDloadInstallSelectHashAlg;
    static Option capSDloadInstallSelectHashAlgOpt;
    static OptionSet   upldOpts;
    static ArgBlock    upldSpec;

    static {
	loadOpt = new Option("--load-debug", 'D', "Load descriptor/debug component if available.", null);
        prOpt = new Option("--progress", 'P', "Display upload progress.", null);
        comOpt = new Option("--components", 'c', "Load CAP-file component wise.", null);
        ranOpt = new Option("--random", 'r', "Load with random APDU length.", null);
        upldPkgName = new StringData("package-name", "Java package name.", null);
        pkgeNameOpt = new Option("--package", 'L', "Package name to look for in the CAP-file", upldPkgName);
        upldSdAID = new JCApduData("SD-AID", "Security Domain AID", null);
        sdmOpt = new Option("--sd", 'S', "Security Domain to associate the package/application(s) with.", upldSdAID);
        upldParam = new JCApduData("parameters", "Load parameters in raw (TLV) format.", null);
        paramOpt = new Option("--params", 'M', "System specific load parameters in TLV format (VOP/GP):\n Tags: 0xEF - system specific parameters:\n         0xC6 - non volatile code space limit\n         0xC7 - volatile data space limit\n         0xC8 - non volatile data space limit\n\nSystem specific load parameters in TLV format (GSM 03.48):\n Tags: 0xEF - system specific parameters:\n         0xC6 - non volatile memory space required for package loading\n         0xC8 - non volatile memory requirements for installation\n         0xC7 - volatile memory requirements for installation", upldParam);
        upldBLen = new StringData("length", "Max. block (APDU) length.", null);
        blkOpt = new Option("--block_length", 'B', "Max. block (APDU) length sent to the card during package upload.", upldBLen);
        // Resolved against capfilepath in loadInstallMakeSelectableCMD the same way capName is
        // resolved in uploadCMD.
        capfileName = new FileData ("CAP-file", "Name of the CAP-file to be loaded.", null, false, 0);
        // Applet AID for the install step; the package AID is taken from the CAP file, not from
        // the command line.
        iAppltAID = new JCApduData("appAID", "AID of the applet (Executable Module within the Load File) to be installed.", null);
        iloadOpts = new OptionSet(new Option[] {
				  ieOpt,
				  ilOpt,
				  itOpt,
				  idOpt,
				  ipOpt,
				  isOpt,
				  ibOpt,
				  imOpt,
				  iqOpt,
				  iiOpt,
			        }
		, null);
	// Applied only with -h; without it, CapFile.hashAlgorithm keeps whatever value an earlier
	// upload command left in it.
	capSDloadInstallSelectHashAlg = new StringData("Hash Algorithm", " Specifies whether SHA1/ SHA2 digest to be used. " , null);
	capSDloadInstallSelectHashAlgOpt = new Option("--hashAlgo", 'h', "Option is used to decide what SHA digest to be used. ", capSDloadInstallSelectHashAlg);

        upldOpts = new OptionSet(new Option[] {
                                     prOpt,
                                     comOpt,
                                     ranOpt,
                                     pkgeNameOpt,
                                     sdmOpt,
                                     paramOpt,
                                     blkOpt,
				     loadOpt,
				     capSDloadInstallSelectHashAlgOpt,
				     ieOpt,
			   	     ilOpt,
			   	     itOpt,
			   	     idOpt,
			   	     ipOpt,
			   	     isOpt,
			   	     ibOpt,
			   	     imOpt,
			   	     iqOpt,
			   	     iiOpt,
                                 }
                                , null);

        // After the options, this spec reads the applet AID and then the CAP-file name.
        upldSpec = new ArgBlock(new ArgEater[] {
                                    upldOpts,
				    iAppltAID,
                                    capfileName,
                                }
                               , "GLOBAL PLATFORM INSTALL [for load, install and make selectable] cmd. \nLoad a package onto the card via the Card Manager.");
    }

    static JCApduData  dAID;
    static Option      dOpt;
    static Option      cumDelOpt;
    static OptionSet   dOpts;
    static ArgBlock    dSpec;

    static {
        dAID = new JCApduData("AID", "AID of object to be deleted.", "");
        dOpt = new Option("--delete-related", 'r', "Also delete related objects (related instances of a package).", null);
        cumDelOpt = new Option("--delete-cumulative", 'c', "Cumulative delete (Delete a root Security Domain and all associated Applications).", null);
        dOpts = new OptionSet(new Option[] {
				dOpt,
				cumDelOpt,
			   }
		, null);
        dSpec = new ArgBlock(new ArgEater[] {
                                 dOpts,
                                 dAID,
                             }
                            , "Global Platform DELETE command. Delete a uniquely identifiable\nobject such as an Executable Load File, an Application or an\nExecutable Load File and its related Applications.\nDelete a root Security Domain and all associated Applications.");
    }

    static JCApduData  msAID;
    static Option      msDefaultOpt;
    static JCApduData  mParams; 
    static Option      mqOpt;
    static ArgBlock    msSpec;

    static {
        msAID = new JCApduData("AID", "AID of the applet instance to be made selectable.", "");
        // With -d, makeSelectableCMD passes privilege value 4 instead of 0.
        msDefaultOpt = new Option("--default-applet", 'd', "Set the Implicit Selectable (default applet) privilege.", null);
	mParams = new JCApduData("params", "Install parameters (TLV format).", null);
	// Its bytes go to makeSelectable together with their length; without -q, null and length 0 are
	// sent.
	mqOpt = new Option("--param", 'q', "registry-update parameters in TLV format GP 2.2.1 (11.5.2.3.7):\n", mParams);
        msSpec = new ArgBlock(new ArgEater[] {
				msDefaultOpt,
				mqOpt,
				msAID,
                                           }
                                     , "Make a previously installed applet selectable. Corresponds with the\nGlobal Platform Install [for make selectable] command.");
    }

    static JCApduData  exSdAID;
    static JCApduData  exAppAID;
    static JCApduData  eParams;
    static Option      eqOpt;
    static ArgBlock    exSpec;

    static {
        exSdAID = new JCApduData("sdAID", "AID of the Security Domain to which the applet is\nto be extradited.", "");
        exAppAID = new JCApduData("appAID", "AID of the applet instance to be extradited.", "");
	eParams = new JCApduData("params", "Extradition parameters (TLV format).", null);
        // extraditeCMD reads these bytes whether or not -q was given and passes the -q state
        // alongside them.
        eqOpt = new Option("--install-param", 'q', "Install parameters in TLV format (VOP/GP):\n Tags: 0xB6 - Control Reference Template for Digital Signature (Token)\n         0x42   - Token Issuer id\n         0x45   - Card Image Number\n         0x5F20 - Application Provider identifier\n         0x93   - Token identifier/number (digital signature counter)\n", eParams);
        exSpec = new ArgBlock(new ArgEater[] {
				eqOpt,
				exSdAID,
				exAppAID,
			}
                                , "Extradite an applet to another Security Domain. Corresponds with the\nGlobal Platform Install [for extradition] command.");
    }

    /**
     * Registry-update flags. They cover the install privileges under other short letters, such as
     * 'i' for trusted path and 'r' for reset. In registryUpdateCMD, bit 0x04 of byte 0 comes from
     * --reset, whereas installCMD takes it from --default.
     */
    static Option      sdOpt;
    static Option      sddapOpt;
    static Option      dlgteOpt;
    static Option      cmlockOpt;
    static Option      trmntOpt;
    static Option      rstOpt;
    static Option      pnchngOpt;
    static Option      mndtdapOpt;
    static Option      trstpthOpt;
    static Option      authmngeOpt;
    static Option      tknmngeOpt;
    static Option      glbdltOpt;
    static Option      glblckOpt;
    static Option      glbRgsOpt;
    static Option      fnlappOpt;
    static Option      glbSrvceOpt;
    static Option      rcptGenOpt;
    static Option      ciphLdDBlkOpt;
    static Option      contactLessActOpt;
    static Option      contactLessSelfActOpt;
    static JCApduData  rParams;
    static Option      rqOpt;
    static Option      privOpt;
    static Option      extraditeOpt;
    static JCApduData  regUpSdAID;
    static Option      rsOpt;
    static JCApduData  regUpAppAID;
    static Option      raOpt;
    static OptionSet   pOpts;
    static ArgBlock    regUpdateSpec;

    static {
	sdOpt = new Option("--security-domain", 's', "A Security Domain.", null);
	sddapOpt = new Option("--sd-dap", 'b', "Security Domain with DAP verification.", null);
	dlgteOpt = new Option("--delegation", 'e', "Security Domain with delegated management.", null);
	cmlockOpt = new Option("--cm-lock", 'l', "Card Manager lock permission.", null);
	trmntOpt = new Option("--terminate", 't', "Card terminate permission.", null);
	rstOpt = new Option("--reset", 'r', "Card reset permission.", null);
	pnchngOpt = new Option("--pin-change", 'p', "PIN change permission.", null);
	mndtdapOpt = new Option("--mandated-dap", 'm', "Security Domain with mandated DAP verification.", null);
	trstpthOpt = new Option("--trusted-path", 'i', "Trusted Path permission.", null);
	authmngeOpt = new Option("--auth-manage", 'a', "Authorized Management permission.", null);
        tknmngeOpt = new Option("--token-manage", 'h', "Token Management permission.", null);
        glbdltOpt = new Option("--global-delete", 'd', "Global Delete permission.", null);
        glblckOpt = new Option("--global-lock", 'o', "Global Lock permission.", null);
        glbRgsOpt = new Option("--global-registry", 'w', "Global Registry permission.", null);
        fnlappOpt = new Option("--final-application", 'f', "Final Application permission.", null);
        glbSrvceOpt = new Option("--global-service", 'z', "Global Service permission.", null);
        rcptGenOpt = new Option("--receipt-gen", 'v', "Receipt generation permission.", null);
        ciphLdDBlkOpt = new Option("--ciphered", 'x', "Ciphered Load File Data Block permission.", null);
        contactLessActOpt = new Option("--contactless", 'c', "Contactless Activation permission.", null);
        contactLessSelfActOpt = new Option("--contactlessself", 'g', "Contactless Self-Activation permission.", null);
	rParams = new JCApduData("params", "Install parameters (TLV format).", null);
	rqOpt = new Option("--install-param", 'q', "registry-update parameters in TLV format GP 2.2.1 (11.5.2.3.7):\n", rParams);
	// Without -j, registryUpdateCMD passes null instead of the three privilege bytes, so the
	// privilege flags take effect only together with this option.
	privOpt = new Option("--privilege", 'j', "Include privilege bytes in cmd.", null);
	extraditeOpt = new Option("--extradite", 'k', "Perform extradition.", null);
        regUpSdAID = new JCApduData("sdAID", "AID of the Security Domain to which the applet is\nto be extradited.", "");
	// Both AIDs for registry-update come in through options (-y and -n) and may be left out;
	// registryUpdateCMD passes each one together with its set state.
	rsOpt = new Option("--sd", 'y', "Security Domain to associate the package/application(s) with.", regUpSdAID);
        regUpAppAID = new JCApduData("appAID", "AID of the applet instance.", "");
	raOpt = new Option("--ap", 'n', "AID of the applet instance", regUpAppAID);

        pOpts = new OptionSet(new Option[] {
				sdOpt,
				sddapOpt,
				dlgteOpt,
				cmlockOpt,
				trmntOpt,
				rstOpt,
				pnchngOpt,
				mndtdapOpt,
				trstpthOpt,
				authmngeOpt,
                            	tknmngeOpt,
                            	glbdltOpt,
                            	glblckOpt,
                            	glbRgsOpt,
                            	fnlappOpt,
                        	glbSrvceOpt,
                         	rcptGenOpt,
                           	ciphLdDBlkOpt,
                           	contactLessActOpt,
                           	contactLessSelfActOpt,
				rqOpt,
				rsOpt,
				raOpt,
				extraditeOpt,
				privOpt,
			}
	, null);
        // Only options are parsed for registry-update; no positional argument follows them.
        regUpdateSpec = new ArgBlock(new ArgEater[] {
					pOpts,
			             }
	, "Corresponds with the Global Platform Install [for registry update] command.\nModify GlobalPlatform Registry data associated with an Application.\nThis process also allows the restricting of Card Content Management functionality\nof a specific Security Domain or OPEN itself ( if AppID is not provided)\nThe Application AID shall be present except when modifying the functionality of the OPEN.\nFor updating or revoking privileges the Privileges options shall be present.\nPrivileges not specified at command line will be unset if --privilege option is present.\nAn extradition may also be performed. ");
    }

    static JCApduData  persAppAID;
    static ArgBlock    persSpec;

    static {
        // The AID of the applet to personalize; personalizeCMD passes it straight to
        // setConfiguration.
        persAppAID = new JCApduData("appAID", "AID of the applet instance to be personalized.", "");
        persSpec = new ArgBlock(new ArgEater[] {
                                    persAppAID,
                                }
                                , "\t\t\tInitiate that the currenlty selected Security Domain shall personalize\n\t\t\tone of its associated applets (via subsequent STORE DATA commands).\n\t\t\tCorresponds with the Global Platform Install [for personalization]\n\t\t\tcommand.");
    }
    /**
     * Runs the command whose index in getCommands equals code. Indices 0 to 8 are handled here;
     * any other index is shifted down by the nine local names. So code 9 reaches the superclass as
     * its command 0, and code 12 as its command 3.
     */
    public void execute(int channel, String name, int code, String args[]) {

        switch (code) {

	case 0: 
		uploadCMD(channel, name, code, args);
		break;

	case 1:
		installCMD(channel, name, code, args);
		break;		

       	case 2: 
		deleteCMD(channel, name, code, args);
		break;

	case 3:
		makeSelectableCMD(channel, name, code, args);
		break;		

       	case 4:
		extraditeCMD(channel, name, code, args);
		break;

	case 5: 
		personalizeCMD(channel, name, code, args);
		break;

	case 6:
		instRomPkgCMD(channel, name, code, args);
		break;

	case 7:
		registryUpdateCMD(channel, name, code, args);
		break;

	case 8: 
		loadInstallMakeSelectableCMD(channel, name, code, args);
		break;

        default:
            super.execute(channel, name, code - commandNames2.length, args);
        }
    }

    /**
     * Wraps any applet that is not yet a SecurityDomain, which lets the command methods cast
     * getApplet() to SecurityDomain; null is passed on unchanged.
     */
    public void setApplet(JCApplet applet) {
        if (applet != null && !(applet instanceof SecurityDomain))
            applet = new SecurityDomain(applet);
        super.setApplet(applet);
    }

    public void initialize(String name, byte[] aid, int flags) {
        super.initialize(name, aid);
    }

    /**
     * Joins this plugin's names ahead of the superclass's names on the first call and caches the
     * result, so the indices line up with the switch in execute.
     */
    public String[] getCommands() {
        if (allCommands == null)
            allCommands = joinLists(commandNames2, super.getCommands());
        return allCommands;
    }

    public String getSpecialVariable(String varName) {
        return super.getSpecialVariable(varName);
    }

    /**
     * Parses irpSpec and asks securityApi to install the romized package. It passes whether --sd
     * was given together with its AID, the package AID, and the package ID as an integer.
     */
    protected void instRomPkgCMD(int channel, String name, int code, String args[])
    {
        // execute checks args against the spec and fills the static option objects; when it
        // returns false, the command ends before any card operation.
        if (!execute(channel, name, args, irpSpec))
            return;
        // This cast holds for applets set through setApplet, which wraps every applet that is not
        // a SecurityDomain.
        SecurityDomain sd = (SecurityDomain)getApplet();
	securityApi.loadWithIndexParam(sd, irp_sOpt.isSet(), irpSdAID.getData(), irpPkgAID.getData(), irpPkgID.getInt());
    }  
    
    /**
     * Uploads a CAP file. It resolves the name, reads the file and sets the CapFile settings
     * through processInitialArg, optionally starts a progress thread, then hands everything to
     * processArgUploadInstall.
     */
    protected void uploadCMD(int channel, String name, int code, String args[])
    {
        if (!execute(channel, name, args, uplSpec))
            return;
        SecurityDomain sd = (SecurityDomain)getApplet();
        CapFile cap;
	String fname = capName.getString();
	String fdirs;
	cap = null;
	fdirs = JCShell.getVariable("capfilepath");
	// capfilepath is a shell variable holding directories separated by ';'. Names starting with
	// "/", "./" or "../" are left as typed. Other names are tried in each directory in turn, and
	// the first existing match wins: with "lib;caps" and app.cap present in both, lib/app.cap is
	// used. If nothing matches, the name stays unchanged.
	if (!fname.startsWith("/") && !fname.startsWith("./") && !fname.startsWith("../") && fdirs != null) {
		StringTokenizer st = new StringTokenizer(fdirs, ";");
		while (st.hasMoreTokens()) {
			String dir = st.nextToken();
			if (dir.length() > 0)
				if (new File(dir + "/" + fname).exists()) {
		    			fname = dir + "/" + fname;
		    			break;
		    		}
		}
	}
	// Returns null when the file cannot be read, or when -x is given for a CAP file without DAP
	// blocks. Both cases have already printed an error, so the command just ends.
	cap = processInitialArg(fname, cap, ldOpt.isSet(), pkgNameOpt.isSet(), xOpt.isSet(), cOpt.isSet(), capSDUploadHashAlgOpt.isSet(), capSDUploadHashAlg.getString(), uplPkgName.getString());

        if (cap == null)
            return;

      int[] progress = null;
        Thread pThread = null;
        // A progress thread is started only when -p is given and shell tracing is off; otherwise
        // progress stays null and there is no thread to join later.
        if (!JCShell.trace && pOpt.isSet()) {
            // The bar reads p[0] as the amount done and p[1] as the total. The same array goes to
            // the loader as progress, and the thread waits on its monitor.
            final int[] p = new int[2];
            progress = p;
            (pThread = new Thread() {
                public void run() {
                    int dot = 0;
                    JCShell.println("0%|_________|_________|_________|_________|100%");
                    JCShell.print("  *");
                    JCShell.flush();
                    for (;;) {
                        synchronized (p) {
                            try {
                                // Waits at most 500 ms, so the bar keeps updating even when no
                                // notify on p arrives.
                                p.wait(500);
                            } catch (InterruptedException e) {}
                        }
                        // A total of 0 ends the thread without the closing " done.", and it also
                        // keeps the next step from dividing by zero.
                        if (p[1] == 0)
                            return;
                        // Maps progress onto 40 columns. With p[0] = 30 and p[1] = 120, newdot is
                        // 40*30/120 = 10, so 10 stars are printed when dot was 0. Only the
                        // difference since the last round is printed, so no star is drawn twice.
                        int newdot = 40*p[0] / p[1];
                        if (newdot > dot) {
                            JCShell.print("****************************************"
                                          .substring(0, newdot - dot));
                            JCShell.flush();
                            dot = newdot;
                        }
                        // Reaching or passing the total ends the loop and prints " done.".
                        if (p[0] >= p[1])
                            break;
                    }
                    JCShell.println(" done.");
                    JCShell.flush();
                }
            }).start();
        }
	try {
		// getCanonicalPath may throw IOException, which ends the command with the error below. The
		// path is used only for the remote-terminal debug message in processArgUploadInstall.
		String capFileName = new File(capName.getString()).getCanonicalPath();
		// All option state is flattened into arguments here; the key and IV bytes come from the
		// argument specs attached to keyOpt and ivOpt.
		processArgUploadInstall(sd, cap, cOpt.isSet(), clfdbOpt.isSet(), sOpt.isSet(), uplSdAID.getData(), mOpt.isSet(), uplParam.getData(), ldOpt.isSet(), rOpt.isSet(), bOpt.isSet(), capFileName, progress, pThread, keyOpt.isSet(), ((JCApduData)keyOpt.getArgSpec()).getData(), ciphOpt.isSet(), ((StringData)ciphOpt.getArgSpec()).getString(), padOpt.isSet(), ivOpt.isSet(), ((JCApduData)ivOpt.getArgSpec()).getData(), autoOpt.isSet(), uplBLen.getString(), ((StringData)padOpt.getArgSpec()).getString());
	} catch (IOException iox) {
		JCShell.error("Invalid CapFile Pathname. Please provide the valid Pathname");
		return;
	}
    }

    /**
     * Sends the CAP-file contents. With clfdb, a key is required, the cipher defaults to DES/CBC
     * and the padding to M2, and -j, -e and -i replace cipher, padding and IV; without clfdb, the
     * data goes unciphered. In both branches, the progress thread is joined in a finally block, so
     * the bar finishes before the method returns or a load error propagates.
     */
    public void processArgSdLoad(SecurityDomain sd, CapFile cap, boolean clfdb, boolean keyEnabled, byte key[], boolean modeEnabled, String mode, boolean paddingEnabled, boolean ivEnabled, byte iv[], int uploadFlags, int uploadBlockLen, int progress[], Thread pThread, String padding) {

	String cipherAlgorithm = null;
    	byte keyBytesArray[] = null;
	byte initialVector[] = null;
	int macAlgorithm = 0;

	if(clfdb)
	{
		// A ciphered load needs a key: without -k, this throws a JCException with code -3.
		if(keyEnabled == false) {
			throw new JCException(-3, null, "Please provide the key"); 
		}

		/*
		 * If mode option is not provided by the user by default "DES/CBC" algorithm shall be used.
		 * Please refer ciphOpt for more details
		 */
		cipherAlgorithm = "DES/CBC";
		// The default padding ID is looked up before any option is read, so -e only has to
		// override it.
		try {
			macAlgorithm = CryptoHelper.getPaddingId("M2");
		}catch(NoSuchPaddingException nspx) {
			JCShell.error(nspx.toString());
			return;
             	}
		keyBytesArray = (keyEnabled ? key : ((OPCrypto)getApplet()).getSessionKey(3));

		if(null == keyBytesArray) {
			JCShell.error("No valid key provided!");
			return;
		}
		// An explicit -j replaces the DES/CBC default; a key given with -k otherwise keeps
		// DES/CBC.
		if(modeEnabled)
			cipherAlgorithm = mode;
		else if(keyEnabled == false) {
			cipherAlgorithm = ((OPCrypto)getApplet()).getSessionKeyMode(3);
		}
		if("".equals(cipherAlgorithm)) {
			JCShell.error("Unsupported cryptographic algorithm bound to the key");
			return;
		}
		// -e replaces the M2 ID; an unknown padding name prints the exception and ends the method
		// before any block is sent.
		if(paddingEnabled) {
			try {
				macAlgorithm = CryptoHelper.getPaddingId(padding);
			}catch(NoSuchPaddingException nspx) {
				JCShell.error(nspx.toString());
				return;
		     	}
		}
		if(ivEnabled)
			initialVector = iv;

		// Passes the cipher, key, padding ID and IV for the ciphered blocks; the IV stays null
		// without -i.
		try {
			securityApi.loadCapFileTraced(sd,
				      cap,
				      progress,
				      uploadFlags,
				      uploadBlockLen,
				      cipherAlgorithm,
				      keyBytesArray,
				      macAlgorithm,
				      initialVector);
		} finally {
		// Joining here makes the shell wait until the progress thread has printed its last line,
		// even when the load throws.
		if (pThread != null) {
			try {pThread.join();} catch (Exception _x) {}
		}
	 }	    
	} else {
		// Unciphered load: null cipher, key and IV, with padding ID 0.
		try {
			securityApi.loadCapFileTraced(sd,
				      cap,
				      progress,
				      uploadFlags,
				      uploadBlockLen,
				      null,
				      null,
				      0,
				      null);
		} finally {
			if (pThread != null) {
				try {pThread.join();} catch (Exception _x) {}
			}
	 	}
	}
    }

    /**
     * Opens the load with securityApi.loadCapFile, then computes upload flags and block length. It
     * tells a remote terminal where the CAP file lies and sends the data through processArgSdLoad.
     * With -a, it then installs and selects the package's applet.
     */
    public void processArgUploadInstall(SecurityDomain sd, CapFile cap, boolean comp, boolean clfdb, boolean selOpt, byte[] selArg, boolean paramOpt, byte[] param, boolean debug, boolean random, boolean uplBLenOpt, String capFileName, int progress[], Thread pThread, boolean keyEnabled, byte key[], boolean modeEnabled, String mode, boolean paddingEnabled, boolean ivEnabled, byte iv[], boolean autoOpt, String blekLen, String padding) {

	// The check runs before loadCapFile, so the rejected combination of component-wise and
	// ciphered loading sends nothing to the card.
	if (comp && clfdb) throw new JCException(-3, null, "Cap file cannot be uploaded component wise in CLFDB mode.");

	// Without --sd, the load is tied to this plugin's own applet AID from getAID().
	byte sdAID[] = selOpt ? selArg : getAID();
	byte loadParam[] = paramOpt ? param : null;
	// Called with the chosen Security Domain AID and load parameters, before the data transfer
	// done in processArgSdLoad.
	securityApi.loadCapFile(sd, cap, sdAID, clfdb, debug, loadParam);
	// 1: whole file, 2: component wise, 4: random block length, 8: debug components
	int uploadFlags = (comp ? 2 : 1)
		| (random ? 4 : 0)
		| (debug ? 8 : 0);
	// The upload flags combine bitwise: -c with -d gives 2 | 8 = 10, and a plain upload gives 1.
	// The block length stays 240 only when -b is absent and the getMaxBlockLen call fails, for
	// example when sd is not a CardManager.
	int uploadBlockLen = 240;

	// A non-numeric -b value makes parseInt throw NumberFormatException out of the command.
	if (uplBLenOpt) uploadBlockLen = Integer.parseInt(blekLen);
	else try {uploadBlockLen = ((CardManager)sd).getMaxBlockLen();} catch (Exception x) {}

	// Walks the terminal chain through filterFor until it returns null and stops at the first
	// RemoteJCTerminal, which receives the CAP file's directory for shadow debugging.
	JCTerminal term = sd.getCard().getTerminal();
	do {
		if (term instanceof RemoteJCTerminal) {
			try {
				// set path for shadow debugging
				int m;
				String path = capFileName;
				// Cuts off the file name: "/work/caps/app.cap" becomes "/work/caps". A path with
				// only backslashes is cut at the last '\', and a bare name without any separator
				// is sent whole.
				m = path.lastIndexOf('/');
				if (m == -1) m = path.lastIndexOf('\\');
				if (m != -1) path = path.substring(0, m);
				// The command is zero-terminated and encoded as ISO-8859-1, one byte per
				// character.
				String dbgcmd = "xmlpath=" + path + "\0"; //load file path
				byte bin[] = dbgcmd.getBytes("ISO8859_1");
				RemoteJCTerminal rterm = (RemoteJCTerminal)term;
				rterm.debug(bin, 0, bin.length);
			} catch (Exception ex) {
				// A failed debug message is reported but does not stop the upload.
				JCShell.error(ex.getMessage());
			}
			break;
		}
	} while ((term = term.filterFor()) != null);

	processArgSdLoad(sd, cap, clfdb, keyEnabled, key, modeEnabled, mode, paddingEnabled, ivEnabled, iv, uploadFlags, uploadBlockLen, progress, pThread, padding);
    // Auto-install works only when the CAP file lists exactly one applet AID; with zero or
    // several, it prints an error and does no install.
    if (autoOpt) {
	byte appAids[][] = cap.aids;
	if (appAids == null || appAids.length == 0) {
		JCShell.error("Auto-Install: No applet in package.");
	} else if (appAids.length != 1) {
		JCShell.error("Auto-Install: Multiple applets in package.");
	} else {
		byte appAid[] = appAids[0];
		byte instAid[] = appAid;
		// The applet AID is used as the instance AID unless it equals the package AID. In that
		// case, one byte is appended when the AID is shorter than 16 bytes, or the last byte is
		// overwritten at 16 bytes. That last byte becomes '1', or '2' if it already is '1'.
		// Example: a 5-byte AID equal to the package AID gives a 6-byte AID whose new last byte is
		// '1'.
		if (instAid.length == cap.pkgId.length && JCUtil.cmp(appAid, 0, cap.pkgId, 0, appAid.length) == 0) {
			// instance AID equals package AID -> modify it
			instAid = new byte[appAid.length < 16 ? appAid.length + 1 : appAid.length];
			System.arraycopy(appAid, 0, instAid, 0, appAid.length);
			instAid[instAid.length-1] = instAid[instAid.length-1] != (byte)'1' ? (byte)'1' : (byte)'2';
		}
		JCShell.println("Installing applet " + JCInfo.dataToString(appAid) + " of package " + JCInfo.dataToString(cap.pkgId) + " with AID " + JCInfo.dataToString(instAid));

		// Install and make-selectable run as one securityApi call; the applet is then selected on
		// the card through the shell.
		securityApi.installAndSelect(sd, cap, appAid, instAid);

		JCShell.println("Selecting applet " + JCInfo.dataToString(instAid) + "...");
		JCShell.selectApplet(sd.getCard(), instAid);
	}
   }
}

    /**
     * Reads the CAP file and sets three static CapFile settings used by later loads: the -d
     * choice, the -x choice, and the hash algorithm. The cap argument is overwritten and serves
     * only as the result. Null means an error has already been printed.
     */
    public CapFile processInitialArg(String fName, CapFile cap, boolean ld, boolean pkgNameOpt, boolean xOpt, boolean cOpt, boolean capSDUploadHashAlgOpt, String capSDUploadHashAlg, String pkgName) {

	// Set on every call, so a -d from an earlier upload does not carry over.
	if(ld)
		CapFile.UPLOAD_DEBUG_COMP = true;
	else
		CapFile.UPLOAD_DEBUG_COMP = false;

	try {
            	// With -l, the named package is looked for in the CAP file; otherwise the package
            	// name argument is null.
            	cap = new CapFile(fName, pkgNameOpt ? pkgName : null);
        } catch (Exception x) {
            JCShell.error("Cannot read <" + fName + ">: " + x);
            return null;
        }
		
	// -x requires encoded DAP blocks in the CAP file; without them, an error is printed and null
	// returned.
	if(xOpt) {
		CapFile.UPLOAD_EXPLICIT_DAP_LFDB = true;
      		/*
                 * Error: Provided Capfile does not contain DAP blocks
                 */
		if(cap.getEncodedDapBlocks() == null) {
			JCShell.error("Provided Capfile does not contain DAP blocks");
			return null;
		}
	} else
		CapFile.UPLOAD_EXPLICIT_DAP_LFDB = false;

	// Precedence: -h wins; otherwise a shell flag selects SHA2, and SHA1 is the remaining default.
	if(capSDUploadHashAlgOpt)
	  CapFile.hashAlgorithm = capSDUploadHashAlg;
  	else if(JCShell.isJCOP3)
		CapFile.hashAlgorithm = "SHA2";
  	else
		CapFile.hashAlgorithm = "SHA1";
	return cap;
    }

    /**
     * Builds three privilege bytes from the flags, merges the InstallParameters options into the
     * install parameters, and sends one install call. -o passes install-only, so the applet is not
     * made selectable.
     */
    protected void installCMD(int channel, String name, int code, String args[])
    {
        if (!execute(channel, name, args, iSpec))
            return;
        SecurityDomain sd = (SecurityDomain)getApplet();
	byte privileges[] = new byte[3];

	int ival = 0;
	int ival1 = 0;
	int ival2 = 0;

	// Bits are ORed, so -s -d gives 0x80 | 0x04 = 0x84. -b sets 0xC0, which includes the -s bit
	// 0x80, and -m sets 0xC1, which includes both; the cast keeps the low eight bits.
	if(ieOpt.isSet()) ival |= 0x20;
	if(ilOpt.isSet())  ival |= 0x10;
	if(itOpt.isSet())  ival |= 0x08;
	if(idOpt.isSet())  ival |= 0x04;
	if(ipOpt.isSet())  ival |= 0x02;
	if(isOpt.isSet())  ival |= 0x80;
	if(ibOpt.isSet())  ival |= 0xC0;
	if(imOpt.isSet())  ival |= 0xC1;

	privileges[0] = (byte) ival;

	// Second privilege byte, one bit per flag, from 0x80 for trusted path down to 0x01 for global
	// service.
	if(itrstpthOpt.isSet())  ival1 |= 0x80;
	if(iauthmngeOpt.isSet()) ival1 |= 0x40;
	if(itknmngeOpt.isSet())  ival1 |= 0x20;
	if(iglbdltOpt.isSet())   ival1 |= 0x10;
	if(iglblckOpt.isSet())   ival1 |= 0x08;
	if(iglbRgsOpt.isSet())   ival1 |= 0x04;
	if(ifnlappOpt.isSet())   ival1 |= 0x02;
	if(iglbSrvceOpt.isSet()) ival1 |= 0x01;

	privileges[1] = (byte) ival1;
	
	// The third byte uses only its upper four bits; the lower four stay zero.
	if(ircptGenOpt.isSet())  		ival2 |= 0x80;
	if(iciphLdDBlkOpt.isSet())  		ival2 |= 0x40;
	if(icontactLessActOpt.isSet())  	ival2 |= 0x20;
	if(icontactLessSelfActOpt.isSet())	ival2 |= 0x10;

	privileges[2] = (byte) ival2;

	// Without -i, the instance AID is passed to installApplet as null.
	byte[] instAID = (iiOpt.isSet() ? iInst.getData() : null);
        byte[] instPar = (iqOpt.isSet() ? iParams.getData() : null);

	if(instPar == null) {
		instPar = defaultInstallParam;
	}
	byte newInstPar[] = new byte[500];
		
	byte[] tagEF = new byte[] {(byte)0xEF};
	byte[] tagA0 = new byte[] {(byte)0xA0};
	byte[] tagA1 = new byte[] {(byte)0xA1};

	System.arraycopy(instPar, 0, newInstPar, 0, instPar.length);
   	// The contactless-protocol parameters are added first under tags 0xEF and 0xA0. That result is
   	// fed to the user-interaction step with 0xEF and 0xA1, and its return value replaces
   	// newInstPar.
   	newInstPar = (InstallParameters.populateTagEFWithUserInteractionParameters
						(InstallParameters.populateTagEFWithContactlessProtocolParameters(
							instPar,
				                	tagEF,
							tagA0),
					tagEF,
					tagA1));

	// The cumulative granted-memory options are merged last, again under tag 0xEF.
	newInstPar = InstallParameters.populateTagEFWithCumulativeGrantedMemoryOpts(newInstPar, tagEF);
    	securityApi.installApplet(sd, ioOpt.isSet(), privileges, iPkgAID.getData(), iAppAID.getData(), instAID, newInstPar);
    }

 
    /**
     * Runs load, install and make-selectable in one command. It reads the CAP file and opens the
     * load, adding the load file data hash when the first DAP block calls for it. It then sends
     * the data and installs the named applet under the -i instance AID with a single privilege
     * byte. It does not go through processInitialArg, so the static CapFile debug and DAP settings
     * stay as an earlier upload left them.
     */
    protected void loadInstallMakeSelectableCMD(int channel, String name, int code, String args[])
    {
        if (!execute(channel, name, args, upldSpec))
            return;
        SecurityDomain sd = (SecurityDomain)getApplet();
        CapFile cap;
	String fname = capfileName.getString();
	String fdirs;
	cap = null;
	fdirs = JCShell.getVariable("capfilepath");
	if (!fname.startsWith("/") && !fname.startsWith("./") && !fname.startsWith("../") && fdirs != null) {
		StringTokenizer st = new StringTokenizer(fdirs, ";");
		while (st.hasMoreTokens()) {
			String dir = st.nextToken();
			if (dir.length() > 0)
				if (new File(dir + "/" + fname).exists()) {
		    			fname = dir + "/" + fname;
		    			break;
		    		}
		}
	}
        try {
            // The error names the file as typed, not the resolved path.
            cap = new CapFile(fname, pkgeNameOpt.isSet()? upldPkgName.getString() : null);
        } catch (Exception x) {
            JCShell.error("Cannot read <" + capfileName.getString() + ">: " + x);
            return;
        }

	if (capSDloadInstallSelectHashAlgOpt.isSet()) {
		CapFile.hashAlgorithm = capSDloadInstallSelectHashAlg.getString();
	}

      int[] progress = null;
        Thread pThread = null;
        // Same progress bar as in uploadCMD, drawn from a shared two-element array.
        if (!JCShell.trace && prOpt.isSet()) {
            final int[] p = new int[2];
            progress = p;
            (pThread = new Thread() {
                public void run() {
                    int dot = 0;
                    JCShell.println("0%|_________|_________|_________|_________|100%");
                    JCShell.print("  *");
                    JCShell.flush();
                    for (;;) {
                        synchronized (p) {
                            try {
                                p.wait(500);
                            } catch (InterruptedException e) {}
                        }
                        if (p[1] == 0)
                            return;
                        int newdot = 40*p[0] / p[1];
                        if (newdot > dot) {
                            JCShell.print("****************************************"
                                          .substring(0, newdot - dot));
                            JCShell.flush();
                            dot = newdot;
                        }
                        if (p[0] >= p[1])
                            break;
                    }
                    JCShell.println(" done.");
                    JCShell.flush();
                }
            }).start();
        }
    	// Without -S, the load is tied to this plugin's own applet AID.
    	byte[] sdAID = (sdmOpt.isSet() ? upldSdAID.getData() : getAID());
    	byte[] loadParam = (paramOpt.isSet() ? upldParam.getData() : null);
    	// A load file data hash is included only when the first DAP block signs the hash (algorithm
    	// 1, 3, 4 or 5); flag 0x8000 makes the hash include the debug components, matching -d.
    	if (cap.numDapBlocks > 0
        	&& (cap.dapBlocks[0].getDAPAlgorithm() == 1
            	|| cap.dapBlocks[0].getDAPAlgorithm() >= 3 && cap.dapBlocks[0].getDAPAlgorithm() <= 5)) {
		// The same -D also sets bit 8 of uploadFlags below, so the hashed components and the
		// components sent agree.
		if (loadOpt.isSet())
	    		securityApi.loadPackage(sd,
				      cap.pkgId,
				      cap.pkgId.length,
				      sdAID,
				      cap.getLoadFileDataHash(0x8000),
				      loadParam);
       		else
            		securityApi.loadPackage(sd,
				      cap.pkgId,
				      cap.pkgId.length,
				      sdAID,
				      cap.getLoadFileDataHash(0),
				      loadParam);
        } else {
            // With no DAP block, or a first block with any other algorithm, the load goes without
            // a hash.
            securityApi.loadPackage(sd,
			  cap.pkgId,
			  cap.pkgId.length,
			  sdAID,
			  null,
			  loadParam);
        }

	// 1: whole file, 2: component wise, 4: random block length, 8: debug components
	int uploadFlags = (comOpt.isSet() ? 2 : 1)
		| (ranOpt.isSet() ? 4 : 0)
		| (loadOpt.isSet() ? 8 : 0);
	// Same rules as in processArgUploadInstall: -B wins, then getMaxBlockLen, and 240 remains when
	// that call fails.
	int uploadBlockLen = 240;

	if (blkOpt.isSet()) uploadBlockLen = Integer.parseInt(upldBLen.getString());
	else try {uploadBlockLen = ((CardManager)sd).getMaxBlockLen();} catch (Exception x) {}

	JCTerminal term = sd.getCard().getTerminal();
	do {
		if (term instanceof RemoteJCTerminal) {
			try {
				// set path for shadow debugging
				int m;
				// Here the canonical path of the name as typed is sent, and any exception is
				// ignored without a message; the load continues either way.
				String path = new File(capfileName.getString()).getCanonicalPath();
				m = path.lastIndexOf('/');
				if (m == -1) m = path.lastIndexOf('\\');
				if (m != -1) path = path.substring(0, m);
				String dbgcmd = "xmlpath=" + path + "\0"; //load file path
				byte bin[] = dbgcmd.getBytes("ISO8859_1");
				RemoteJCTerminal rterm = (RemoteJCTerminal)term;
				rterm.debug(bin, 0, bin.length);
			} catch (Exception ex) {
			}
			break;
		}
	} while ((term = term.filterFor()) != null);
        // With trace on, the loader gets a PrintWriter on the shell output; the finally block
        // joins the progress thread whether or not the load throws.
        try {
            if (JCShell.trace)
                securityApi.loadWithWriter(sd, cap, progress, uploadFlags, uploadBlockLen,
                       new PrintWriter(JCShell.getOutputStream()));
            else
                securityApi.loadWithWriter(sd, cap, progress, uploadFlags, uploadBlockLen, null);
        } finally {
            if (pThread != null)
                try {pThread.join();} catch(Exception _x) {}
        }

        // The instance AID is mandatory here: without -i, a JCException with code -3 is thrown
        // after the load has already run.
        byte[] instAID = (iiOpt.isSet() ? iInst.getData() : null);
	if(instAID == null) {
		throw new JCException(-3, null, "Wrong Instance AID");
	}

	// Only the first privilege byte is built here, with the same bits as in installCMD; the flags
	// for bytes 1 and 2 are not part of upldOpts.
	int ival = 0;

	if(ieOpt.isSet()) ival |= 0x20;
	if(ilOpt.isSet())  ival |= 0x10;
	if(itOpt.isSet())  ival |= 0x08;
	if(idOpt.isSet())  ival |= 0x04;
	if(ipOpt.isSet())  ival |= 0x02;
	if(isOpt.isSet())  ival |= 0x80;
	if(ibOpt.isSet())  ival |= 0xC0;
	if(imOpt.isSet())  ival |= 0xC1;

        byte[] instPar = (iqOpt.isSet() ? iParams.getData() : null);

	if(instPar == null) {
		instPar = defaultInstallParam;
	}

	if(instPar == null) {
		securityApi.installWithParams(sd,
			      cap.pkgId,
			      cap.pkgId.length,
			      iAppltAID.getData(),
			      iAppltAID.getData().length,
			      instAID,
			      instAID.length,
			      ival,
			      instPar,
			      0);
	} else {
		securityApi.installWithParams(sd,
			      cap.pkgId,
			      cap.pkgId.length,
			      iAppltAID.getData(),
			      iAppltAID.getData().length,
			      instAID,
			      instAID.length,
			      ival,
			      instPar,
			      instPar.length);
	}
    }

    /**
     * Sends one delete through securityApi. The cumulative flag (-c) precedes the related flag
     * (-r) in the call, and no other state is read.
     */
    protected void deleteCMD(int channel, String name, int code, String args[])
    {
        if (!execute(channel, name, args, dSpec))
            return;
        SecurityDomain sd = (SecurityDomain)getApplet();

	securityApi.deleteObject(sd, cumDelOpt.isSet(), dOpt.isSet(), dAID.getData());
    }

    /**
     * Both branches differ only in the privilege argument. The parameter length is given as 0 when
     * -q is absent, so no length is taken from a null array.
     */
    protected void makeSelectableCMD(int channel, String name, int code, String args[])
    {
        if (!execute(channel, name, args, msSpec))
            return;
        SecurityDomain sd = (SecurityDomain)getApplet();

        byte[] mspar = (mqOpt.isSet() ? mParams.getData() : null);
	// INSTALL [for make selectable] goes through securityApi, with privilege 4 for the default
	// applet when -d is given.
	if (msDefaultOpt.isSet()) {
	    securityApi.makeSelectable(sd, msAID.getData(), msAID.getData().length, 4, mspar, mspar == null ? 0 : mspar.length);
	} else {
		securityApi.makeSelectable(sd, msAID.getData(), msAID.getData().length, 0, mspar, mspar == null ? 0 : mspar.length);
	}
    }

    /**
     * Extradites an applet to another Security Domain with a single securityApi call: parameters
     * first, then the target Security Domain AID and the applet AID.
     */
    protected void extraditeCMD(int channel, String name, int code, String args[])
    {
        if (!execute(channel, name, args, exSpec))
            return;
        SecurityDomain sd = (SecurityDomain)getApplet();

        byte[] exip = eParams.getData();

	securityApi.extraditeObject(sd, eqOpt.isSet(), exip, exSdAID.getData(), exAppAID.getData());
    }

    /**
     * Builds three privilege bytes from the flags as installCMD does, but sends them only with -j.
     * They go together with the optional parameters, Security Domain AID, applet AID and extradite
     * flag. Each optional value travels with a boolean telling whether it was given.
     */
    protected void registryUpdateCMD(int channel, String name, int code, String args[])
    {
        if (!execute(channel, name, args, regUpdateSpec))
            return;
        SecurityDomain sd = (SecurityDomain)getApplet();

	byte privileges[] = new byte[3];

	int ival = 0;
	int ival1 = 0;
	int ival2 = 0;

	// Example: -s -t gives 0x80 | 0x08 = 0x88; -b (0xC0) and -m (0xC1) again include the Security
	// Domain bit.
	if (sdOpt.isSet())  ival |= 0x80;
	if (sddapOpt.isSet())  ival |= 0xC0;
	if (dlgteOpt.isSet()) 	ival |= 0x20;
	if (cmlockOpt.isSet()) 	 ival |= 0x10;
	if (trmntOpt.isSet()) ival |= 0x08;
	if (rstOpt.isSet())  ival |= 0x04;
	if (pnchngOpt.isSet())  ival |= 0x02;
	if (mndtdapOpt.isSet())  ival |= 0xC1;

	privileges[0] = (byte) ival;

	if(trstpthOpt.isSet())  ival1 |= 0x80;
	if(authmngeOpt.isSet()) ival1 |= 0x40;
	if(tknmngeOpt.isSet())   ival1 |= 0x20;
	if(glbdltOpt.isSet())   ival1 |= 0x10;
	if(glblckOpt.isSet())   ival1 |= 0x08;
	if(glbRgsOpt.isSet())   ival1 |= 0x04;
	if(fnlappOpt.isSet())   ival1 |= 0x02;
	if(glbSrvceOpt.isSet()) ival1 |= 0x01;

	privileges[1] = (byte) ival1;
	
	if(rcptGenOpt.isSet())  		ival2 |= 0x80;
	if(ciphLdDBlkOpt.isSet())  		ival2 |= 0x40;
	if(contactLessActOpt.isSet())  		ival2 |= 0x20;
	if(contactLessSelfActOpt.isSet())  	ival2 |= 0x10;

	privileges[2] = (byte) ival2;

	if(!privOpt.isSet()) privileges = null;

	securityApi.updateRegistry(sd, rqOpt.isSet(), rParams.getData(), rsOpt.isSet(), regUpSdAID.getData(), raOpt.isSet(), regUpAppAID.getData() , extraditeOpt.isSet(), privileges);
    }

    /**
     * Parses one AID and asks securityApi to prepare personalization of that applet through the
     * currently selected Security Domain.
     */
    protected void personalizeCMD(int channel, String name, int code, String args[])
    {
        if (!execute(channel, name, args, persSpec))
            return;
        SecurityDomain sd = (SecurityDomain)getApplet();

	securityApi.setConfiguration(sd, persAppAID.getData());
    }
}
