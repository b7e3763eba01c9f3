/*
 * Exposes Global Platform card-management commands to the interactive shell as a plugin, covering
 * key loading, secure-channel setup, data objects, R-MAC sessions and SCP11 authentication. The
 * static argument objects declare each command's syntax and help text, and they also hold the
 * values that parsing produces. Each handler first calls the inherited execute with its spec. If
 * that returns false the handler stops; otherwise it reads the parsed values back and hands them
 * to the single OpenPlatformCommands helper. Dispatch goes by index, so a name's position in
 * commandNames must match its case number in execute. setApplet makes sure the stored applet is an
 * OPApplet, which every handler casts to.
 */
package com.ibm.jc.tools;

import com.ibm.jc.JCApplet;
import com.ibm.jc.JCException;
import com.ibm.jc.OPApplet;
import com.ibm.jc.OPKey;
import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;

import java.io.PrintWriter;

/** 
* AppletPlugin for JCShell providing an Global Platform command set.
* 
*/ 
public class OPAppletPlugin
  extends JCShellPlugin {
 
// Local Constants -----------------------------------------------------------
  private static String commandNames[] =
  {  "select", 
     "set-key", "print-key", "delete-key",
     "init-update", "ext-auth", "session-info", "flush", "send",
     "set-security", "put-keyset", "put-key", "put-pub-key", 
     "auth", "set-scp", "get-data", "put-data", "store-data",
     "store-keyset", "store-dap-key", "begin-RMAC", "end-RMAC", "put-key-ecc",
     "perform-security-operation", "get-sd-cert", "mutual-authenticate", "internal-authenticate"
  };
  
    
  /**
   * Every handler and the session.status variable delegate to this one helper instance, so all
   * card traffic of this plugin passes through it.
   */
  OpenPlatformCommands opAppletApi = new OpenPlatformCommands();

// keydef
  static OPKeyData setKeyDef = new OPKeyData("keydef",
    "Key syntax: SET/ID/TYPE/HEX\n"+
    "where SET and ID are the key set version and key identifier.\n"+
    "TYPE specifies the key type is must be one of: AES, DES,\n"+
    "DES-ECB, DES-CBC, RSA-PRIV, RSA-PUB, RSA-CRT, DSA-PRIV\n"+
    "DSA-PUB. HEX is the representation of the key material.\n"+
    "White space is allowed in HEX  between pair of hex digits\n"+
    "Any slash can be substituted by the following chars: '.,|;:\n"+
    "Example: 255/1/DES-ECB/404142434445464748494A4B4C4D4E4F", 
     null, 3);

  /**
   * Holds one or more key definitions. setKeyCMD reads each entry back through setKeyDef, which
   * acts as a reusable cursor rather than a store for a single value.
   */
  static ArgList setKeyDefList = new ArgList("keydefs",
   "List of keys to be set in off-card repository.",
   setKeyDef, 1, Integer.MAX_VALUE, false);


// putKeyOpts   
  static StringData putKeyMode = new StringData("replace|add",  
   "Replace or add key set.", null);
  /**
   * putKeyCMD reads the value as putKeyMode.getString(). putKeyMode has a null default, so the
   * string passed on is null when --mode is absent; the block help says add is then used.
   */
  static Option putKeyModeOpt = new Option("--mode", 'm',
   "PutKey operation mode. " +
   "Defines whether the key set to which the keys belong to is to be replaced " +
   "or added.", putKeyMode);  

  static StringData rKeySet = new StringData("key-set",  
   "Key set to be replaced.", null);
  /**
   * Uses the short letter 'r', as the put-key-set replace option does. The two never clash because
   * each belongs to a different ArgBlock.
   */
  static Option rKeySetOpt = new Option("--replace-keySet", 'r',
   "Defines the key set to be replaced. " +
   "Only applicable if the operation mode is set to 'replace'.", rKeySet);  

  static OptionSet putKeyOpts = new OptionSet(
   new Option[] { putKeyModeOpt, rKeySetOpt }, null);


// key
  static OPKeyData putKeyKey = new OPKeyData("keydef|keyref",
    "Either a key reference or definition. Syntax see set-key", 
     null, 1);

// keys
  static ArgList putKeyList = new ArgList("keys",
   "List of keys to be put onto the card.",
   putKeyKey, 1, Integer.MAX_VALUE, false);
   

  /**
   * Parsed by putKeyCMD, which takes only the list length and the raw mode string from this block.
   */
  static ArgBlock putKeySpec = new ArgBlock(
    new ArgEater[] { putKeyOpts, putKeyList },
    "Add/replace one or more DES/AES keys.\n" +
    "If the mode option is not set the default mode is add.\n" +
    "All keys must belong to the same key set and must be ordered (lowest\n" +
    "index first).\n" + 
    "If the operation mode is 'replace' a replace key set must be defined.");
    
//For ECC key 
    static StringData keysetData = new StringData("keyset",  
    "KeySet for ECC key", null);
    /**
     * Holds the key set version as decimal text. putKeyEccCMD converts it with Integer.parseInt,
     * so a non-numeric value ends in NumberFormatException.
     */
    static Option keysetOpt = new Option("--keyset", 's',
    "Key Set for ECC key", keysetData); 
    
    static StringData keyidData = new StringData("keyid",  
    "Key Id for ECC key", null);
    /**
     * Holds the key identifier as decimal text, parsed the same way as the key set.
     */
    static Option keyidOpt = new Option("--keyid", 'i',
    "Key id for ECC key", keyidData); 
    
    /**
     * putKeyEccCMD compares this value case-insensitively and accepts only ECC-PUB or ECC-PRIV;
     * any other text throws JCException.
     */
    static StringData keytypeData = new StringData("ECC-PUB|ECC-PRIV",  
    "Public(ECC-PUB) or Private(ECC-PRIV) key for ECC", null);
    /**
     * Has no help text of its own and relies on the type label of keytypeData to describe its
     * values.
     */
    static Option keytypeOption = new Option("--keytype", 't',
    null, keytypeData);  
    
    static JCApduData paramPData = new JCApduData(null, null, null);
    /**
     * P, A, B, G and N are all required. The parser does not enforce this; putKeyEccCMD checks
     * each one after parsing.
     */
    static Option paramPOpt = new Option("--paramp", 'p',
    "ECC curve parameter P : field specification", paramPData); 
    
    static JCApduData paramAData = new JCApduData(null, null, null);
    static Option paramAOpt = new Option("--parama", 'a',
    "ECC curve parameter A : first coefficient", paramAData); 
    
    static JCApduData paramBData = new JCApduData(null, null, null);
    static Option paramBOpt = new Option("--paramb", 'b',
    "ECC curve parameter B : second coefficient", paramBData); 
    
    static JCApduData paramGData = new JCApduData(null, null, null);
    static Option paramGOpt = new Option("--paramg", 'g',
    "ECC curve parameter G : generator", paramGData); 
    
    static JCApduData paramNData = new JCApduData(null, null, null);
    static Option paramNOpt = new Option("--paramn", 'n',
    "ECC curve parameter N : order of generator", paramNData); 
    
    static JCApduData paramKData = new JCApduData(null, null, null);
    /**
     * The cofactor k is the only optional curve parameter, and its short letter is 'c', not 'k'.
     * Whether it was given is forwarded as the last argument of putEccKeySet.
     */
    static Option paramKOpt = new Option("--paramk", 'c',
    "ECC curve parameter k : cofactor of order of generator", paramKData); 
    
    /**
     * Only paramKOpt sits in this set. The other curve options are listed directly in
     * putEccKeySpec and are checked as required by the handler.
     */
    static OptionSet putKeyEccOptionalOptSet = new OptionSet(
     new Option[] {paramKOpt}, null);
    
    /**
     * Positional key material, read with getData and passed as the first byte array to
     * putEccKeySet.
     */
    static JCApduData keyData = new JCApduData(null, "Key Data", null); 
    
    /**
     * Parsed by putKeyEccCMD, which adds the presence checks that this block does not perform.
     */
    static ArgBlock putEccKeySpec = new ArgBlock(
     new ArgEater[] {
       keysetOpt, keyidOpt, keytypeOption,
       paramPOpt, paramAOpt, paramBOpt, paramGOpt, paramNOpt, putKeyEccOptionalOptSet,
       keyData
      },
     "Add ECC key with its own ECC curve parameters.\n\n"
     + "NOTE : Only Public key is supported!!");

// options
  static StringData putPubID = new StringData("key-ID",
    "Key index in the key set version.",
    "1");
  /**
   * The key index stays a string with default "1" and reaches putRsaPublicKey unparsed.
   */
  static Option putPubIDOpt = new Option("--keyID", 'd',
    "Define key index in the key set version of the public key to be put " +
    "(default is 1).", putPubID);

  /**
   * RSA key length in bytes. putPubKeyCMD forwards both getInt() and whether --len was set, so the
   * callee receives an explicit value and its presence flag together.
   */
  static IntegerData putpubKeyLength = new IntegerData ("[128|256]","RSA key size in bytes",0,0,Integer.MAX_VALUE,null,null) ;
  static Option putPubKeyLengthOpt = new Option("--len", 'l',
    "RSA Key size in bytes", putpubKeyLength);


  static StringData putPubKeyReplaceKeyset = new StringData("replace-keyset",
    "keyset to be replaced",null);
  /**
   * The 'r' letter here belongs only to putPubKeyOpts. Its isSet state and its string value are
   * forwarded as a pair.
   */
  static Option putPubKeyReplaceKeysetOpt = new Option("--replace-keyset", 'r',
    "Replace kvn. KVN to be replaced with should be same.", putPubKeyReplaceKeyset);

  static StringData putPubPinData = new StringData("PIN",
    "PIN to open the token referenced by tokenspec.", null);
  /**
   * put-pub-key and store-dap-key share this option, because storeDAPKeySpec reuses it; both
   * handlers read the PIN from putPubPinData.
   */
  static Option putPubPinOpt = new Option("--tokenpin", 'i',
    "Specify the PIN to open the token. " +
    "Only used if token is PIN protected.", putPubPinData);

  static StringData putPubKeyToken = new StringData("tokenspec",
    "Specify the token holding the key pair including the public key to be put.\n"+
    "Possible token definitions are: \"pkcs11:<dllname>\" | \"windows\" | " +
    "\"<PKCS#12-file>\" |\n\"<PKCS#8-file>\". The string \"windows\" means to " +
    "search your Windows system (CAPI) for a key pair.", null);
  /**
   * Names the token holding the key pair; the handler forwards the text with its presence flag.
   */
  static Option putPubKeyTokenOpt = new Option("--token", 't',
    "Certificate file containing RSA token", putPubKeyToken);
  
  static JCApduData putPubKeyModulus = new JCApduData("key-modulus",
    "RSA Public key modulus", null);
  /**
   * The modulus and exponent give the key directly as hex instead of through a token. The bytes
   * are forwarded together with each option's isSet flag.
   */
  static Option putPubKeyModulusOpt = new Option("--mod", 'm',
    "RSA Public Key Modulus", putPubKeyModulus);
  
  static JCApduData putPubKeyExponent = new JCApduData("key-exponent",
    "RSA Public key exponent", null);
  static Option putPubKeyExponentOpt = new Option("--exp", 'e',
    "RSA Public Key Exponent", putPubKeyExponent);

  /**
   * Options for put-pub-key. Within this set the short letters i, t, d, r, m, e and l are all
   * distinct.
   */
  static OptionSet putPubKeyOpts = new OptionSet(
    new Option[] { putPubPinOpt, putPubKeyTokenOpt, putPubIDOpt, putPubKeyReplaceKeysetOpt,
    putPubKeyModulusOpt, putPubKeyExponentOpt, putPubKeyLengthOpt}, null);


// keyset
  static StringData putPubKeySet = new StringData("key-set",
    "Key set version to be added.", null);

// single block definition for public key 
  static ArgBlock putPubKeySpec = new ArgBlock(
    new ArgEater[] { 
      putPubKeyOpts,
      putPubKeySet
    },
    "Add a RSA public key to the desired key set at the desired key index.\n"
    + "The specified token will be searched for key pairs\n"
    + "(private certs) holding public keys which can be put onto the card.");

// putKeySetOpts   
  static StringData putKeySetMode = new StringData("replace|add",  
   "Replace or add key set.", null);
  /**
   * putKeySetCMD passes the raw mode text on; it is null when the option is absent, since
   * putKeySetMode has no default.
   */
  static Option putKeySetModeOpt = new Option("--mode", 'm',
   "PutKey operation mode. " +
   "Defines whether the key set to which the keys belong " +
   "to is to be added or replaced", putKeySetMode);   

  static StringData rSet = new StringData("key-set",  
   "Key set to be replaced.", null);
  /**
   * The replace key set for put-key-set, distinct from rKeySetOpt even though both use 'r' and
   * --replace-keySet.
   */
  static Option rSetOpt = new Option("--replace-keySet", 'r',
   "Defines the key set to be replaced. " +
   "Only applicable if the operation mode is set to 'replace'.", rSet);
   
  /**
   * Option part of put-key-set, parsed ahead of the key set list in putKeySetSpec.
   */
  static OptionSet putKeySetOpts = new OptionSet(
   new Option[] { putKeySetModeOpt, rSetOpt }, null);
   
// Keyset
  static StringData putKeySetSet = new StringData("key-set",
    "Key set to be put. Key 1,2 and 3 must be present in this key set.", null);

// Keysets
  static ArgList putKeySetList = new ArgList("key-sets",
   "List of key sets to be put onto the card.",
   putKeySetSet, 1, Integer.MAX_VALUE, false);

  /**
   * Parsed by putKeySetCMD, which counts the listed sets and forwards the current putKeySetSet
   * string.
   */
  static ArgBlock putKeySetSpec = new ArgBlock(
    new ArgEater[] { putKeySetOpts, putKeySetList },
    "Add/replace one DES/AES key set (keys at index 1,2 and 3).\n" +
    "If the mode option is not set the default mode is 'add'.\n" +
    "If the operation mode is 'replace' a replace key set must be defined.");

  /**
   * Kept as text and converted with Integer.parseInt in initUpdateCMD. The default "0" therefore
   * reaches initializeUpdate as key set 0.
   */
  static StringData initKeySet = new StringData("key-set",
   "Key version number to be used. Zero is default and means\n" +
   "that the card dictates, which key set to be used.", "0");
   
  /**
   * initUpdateCMD maps the name to an integer code. It compares with String.equals, so a
   * lower-case spelling such as scp_02_15 is rejected with IllegalArgumentException.
   */
  static StringData initScp = new StringData("scp",
   "Global Platform 2.1.1 Secure Channel Protocol (SCP) to be used.\n" +
   "Valid values are:\n" +
   "SCP_UNDEFINED\n" + 
   "SCP01 :: SCP_01_05, SCP_01_15\n" +
   "SCP02 :: SCP_02_04, SCP_02_05, SCP_02_0A, SCP_02_0B,\n" +
   "         SCP_02_14, SCP_02_15, SCP_02_1A, SCP_02_1B\n" +
   "SCP03 :: SCP_03_00, SCP_03_10, SCP_03_20, SCP_03_30,\n" + 
   "         SCP_03_60, SCP_03_70\n" +
   "SCP_UNDEFINED is the default value and means that SCP_02_15\n" +
   "will be used if the card indicates that it supports SCP 02.\n" +
   "SCP_03_10 is used if the card indicates that it supports SCP 03.\n" +
   "Otherwise SCP_01_05 will be used (that's the Global (Open) Platform\n" +
   "2.0.1' compatible protocol.", "SCP_UNDEFINED");
   
  /**
   * Both arguments have defaults, so init-update can run with no words at all.
   */
  static ArgBlock initUpdateSpec = new ArgBlock(
   new ArgEater[] { initKeySet, initScp },
   "Global Platform INITIALIZE-UPDATE command.", 0, true);

  /**
   * Passed as text to externalAuthenticateLevel. Without an argument the level is plain.
   */
  static StringData secLevel = new StringData("plain|mac|enc|rmac|crmac|crmacenc",
   "Desired security level for subsequent APDUs:\n"+
   "  plain        : no secure messaging (default)\n"+
   "  mac          : Command MAC (C-MAC) generation\n"+
   "  enc          : Command data encryption (C-ENC) and C-MAC generation\n"+
   "  rmac         : Response MAC (R-MAC) generation\n"+
   "  crmac        : C-MAC and R-MAC generation\n"+
   "  crmacenc     : C-MAC, R-MAC and C-ENC\n"+
   "  crmacencrenc : C-MAC, R-MAC ,R-ENC and C-ENC\n"
   , "plain");
   
  /**
   * Parsed by extAuthCMD; the single level word is the only argument.
   */
  static ArgBlock extAuthSpec = new ArgBlock(
   new ArgEater[] { secLevel },
   "Global Platform EXTERNAL AUTHENTICATE command.", 0, true);

  /**
   * A flag with no value object. sendCMD hands its isSet state to sendApdu together with the APDU
   * bytes.
   */
  static Option extLenSendOpt = new Option("--ext-len",'e',
   "Indicates that apdu being sent is extended length apdu.", null);

  /**
   * sendCMD treats a null or zero-length result as missing and sends nothing.
   */
  static JCApduData sendData = new JCApduData("apdu", 
   "Data syntax: HEX[|CHARS[|HEX...]]\n" +
   "where HEX is a possibly empty sequence of pairs of hex\n" +
   "digits forming a byte sequence. CHARS is a possibly empty\n" +
   "sequence of charaters. Their ASCII encoding forms a \n" + 
   "sequence of bytes. The '|' switches modes (HEX/CHARS).\n" +
   "Additionally, nested elements of the form '#(...)' are \n" +
   "parsed. Instead of () you can also use the braces [], {},\n" +
   "<>. The '#(' element is replace by the number bytes \n" +
   "enclosed in the matching braces.\n" +
   "Examples:\n" +
   "   \"0102|ab|03 04|cd\"    ==> 01 02 61 62 03 04 63 64\n" +
   "   \"01#(|ab|#{FE FF})\"   ==> 01 05 61 62 02 FE FF", null);
   
  /**
   * Receives each pattern word in turn while checkExpectedResult walks the expects list.
   */
  static StringData expctArg = new StringData("pattern", null, null);
  /**
   * Holds zero or more pattern words after the APDU. sendCMD checks the response against them only
   * when at least one was given.
   */
  static ArgList expects = new ArgList(null, 
   "Description of expected responses. Each argument is\n" +
   "pattern decribing response as sequence of hexdigits\n" +
   "with embedded wild cards (*,?,[..]). A leading ! char\n" +
   "means NOT. Arguments '&' and '|' are interpreted as\n" +
   "the respective logical operators. The response is ok\n" +
   "if it matches the pattern and the logical expression.", 
    expctArg, 0, Integer.MAX_VALUE, false);

  /**
   * Layout is flag, APDU, then optional patterns, for example: send 00A4040000 9000.
   */
  static ArgBlock sendSpec = new ArgBlock(
   new ArgEater[] { extLenSendOpt, sendData, expects }, 
   "Send APDU via secure channel, if established.", 1, true);   
   
// --------------------------------------------------------------------
   
  static StringData setSecLevel = new StringData("plain|mac|enc|rmac|crmac|crmacenc",
   "Desired security level:\n"+
   "  plain   : no secure messaging\n"+
   "  mac     : Command MAC (C-MAC) generation\n"+
   "  enc     : Command data encryption (C-ENC) and C-MAC generation\n"+
   "  rmac    : Response MAC (R-MAC) generation\n"+
   "  crmac   : C-MAC and R-MAC generation\n"+
   "  crmacenc: C-MAC, R-MAC and C-ENC\n"+
   "  crmacencrenc: C-MAC, R-MAC ,R-ENC and C-ENC\n"
   , null);

  /**
   * Unlike ext-auth, set-security has no default level, because setSecLevel's default is null.
   */
  static ArgBlock setSecSpec = new ArgBlock(
    new ArgEater[] { setSecLevel },
    "Sets the security level of the current secure channel.", 1, true);

  /**
   * setScpCMD accepts only these four names and maps them to the same codes initUpdateCMD uses for
   * them: 5, 6, 9 and 10.
   */
  static StringData setScp = new StringData("scp",
   "Global Platform 2.1.1 Secure Channel Protocol (SCP) to be set.\n" +
   "Valid values are: SCP_02_0A, SCP_02_0B, SCP_02_1A, SCP_02_1B.",
   null);
   
  /**
   * Parsed by setScpCMD before it maps the SCP name to a code.
   */
  static ArgBlock setScpSpec = new ArgBlock(
   new ArgEater[] { setScp },
   "Allows defining the secure channel protocol to be used in\n" +
   "subsequent implicit channel setup. If no secure channel exists and\n" +
   "a SCP has been set using this command, implicit channel setup\n" +
   "takes place automatically as soon as an APDU is sent. ", 1, true);

 // putDataTag  
  static JCApduData putDataTag = new JCApduData("tag",  
   "Two byte tag value (HEX string) defining the data object\n" +
   "to be written.", null);  

  /**
   * Forwarded as raw bytes to putData together with the tag bytes.
   */
  static JCApduData putData = new JCApduData("data",   
   "Data (HEX string) to be written.", null);  

  /**
   * Tag comes first, then data. In the example, 0066 becomes the two-byte tag.
   */
  static ArgBlock putDataSpec = new ArgBlock(
    new ArgEater[] { putDataTag, putData },
    "Visa Open Platform PUT DATA command used to write data objects.\n" +
    "Example usage: put-data 0066 010203040506070809.", 2, true);
   
 // get-data 
  static JCApduData getData = new JCApduData("tag",  
   "Two byte tag value (HEX string) defining the data object\n" +
   "to be retrieved. Example usage: get-data 9F7F.", null);  


  /**
   * Parsed by getDataCMD, whose tag bytes also select how the response is printed.
   */
  static ArgBlock getDataSpec = new ArgBlock(
    new ArgEater[] { getData },
    "Global Platform GET DATA command used to retrieve data objects.", 1, true);

// storeDataOpts     
  static Option sDataOpt = new Option("--more-blocks", 'm',
   "Indicates that this is not the last block (more store-data "+
   "commands to follow)." +
   "Block number will be set to previous block Number + 1", null);

  /**
   * Kept as text with default "0" and passed to storeData unparsed, next to the flag that says
   * whether --block-number was given.
   */
  static StringData sDataBlock = new StringData("number",
   "Block number (0-255)", "0");   
   
  static Option sDataBlockOpt = new Option("--block-number", 'b',
   "Block number in case of command chaining.\n" +
   "Default value is zero indicating that this is the first and only block.", sDataBlock);

  /**
   * Encryption byte given as hex with default "00". storeDataCMD forwards both the bytes and
   * whether the option was set.
   */
  static JCApduData sDataEncrypt = new JCApduData("","","00");
  static Option sDataEncryptOpt = new Option("--encrypt",'e',
   "Encryption used for data field\n" +
   "Valid Options(hex values) :\n" +
   "\t00 - No general encryption information or non-encrypted data(default value)\n" +
   "\t20 - Application dependent encryption of the data\n" +
   "\t60 - Encrypted data",sDataEncrypt);
  
  /**
   * Data-format byte, handled like the encryption byte: hex, default "00", and forwarded with its
   * isSet flag.
   */
  static JCApduData sDataFormat = new JCApduData("","","00");
  static Option sDataFormatOpt = new Option("--data-format",'f',
   "Format used for data field\n" +
   "Valid Options(hex values) :\n" +
   "\t00 - No general data structure information(default value)\n" +
   "\t08 - DGI format of the command data field\n" +
   "\t10 - BER-TLV format of the command data field",sDataFormat);

  /**
   * All four store-data options are optional; only the data positional follows them.
   */
  static OptionSet sDataOpts = new OptionSet(
   new Option[] { sDataOpt, sDataBlockOpt, sDataEncryptOpt,sDataFormatOpt }, null);

  /**
   * Payload bytes handed to storeData as its first data argument.
   */
  static JCApduData sData = new JCApduData("data", 
    "Data (HEX string) to be stored.", null);

  static ArgBlock sDataSpec = new ArgBlock(
    new ArgEater[] { sDataOpts, sData},
   "Global Platform STORE DATA command used to transfer data to an application\n" +
   "or Security Domain.");
   
// storeKeyOpts   
  static StringData srKeySet = new StringData("replace-key-set",  
   "Key set to be replaced.", "0");
  /**
   * The default "0" is what storeKeyset receives when no key set is being replaced.
   */
  static Option srKeySetOpt = new Option("--replace-keySet", 'r',
   "Defines the key set to be replaced (value 1-111). If a new key set version is\n" +
   "to be added this option shall not be set.", srKeySet);  
  
// key
  static StringData sKeySet = new StringData("key-set",  
    "New key set version to be stored.", null);

  /**
   * Parsed by storeKeySetCMD, which parses the new version as decimal.
   */
  static ArgBlock storeKeySpec = new ArgBlock(
    new ArgEater[] { srKeySetOpt, sKeySet },
    "Add or replace one complete key set verison (keys at index 1,2 and 3)\n" +
    "via a Global Platform STORE DATA command." );

// TokenSpec
  static StringData storePubKeyToken = new StringData("tokenspec",
    "Specify the token holding the key pair including the public key to be stored.\n"+
    "Possible token definitions are: \"pkcs11:<dllname>\" | \"windows\" | " +
    "\"<PKCS#12-file>\" |\n\"<PKCS#8-file>\". The string \"windows\" means to " +
    "search your Windows system (CAPI) for a key pair.", null);

  /**
   * Reuses putPubPinOpt, so a PIN given here lands in putPubPinData and storeDAPKeyCMD reads it
   * from there.
   */
  static ArgBlock storeDAPKeySpec = new ArgBlock(
    new ArgEater[] { putPubPinOpt, storePubKeyToken },
    "Set DAP verification public key information via a Global Platform\n" +
    "STORE DATA command. The public key is stored in key set version 0x73 at index 1." );
    
// begin r-mac OPTION
  static StringData brClearOpt = new StringData("-c",
    "Indicates that no secure messaging is expected meaning that only the\n" +
    "END R-MAC command will contain a R-MAC. If this option is not set all\n" +
    "consequent APDUs are expected to include a R-MAC.", null);

  /**
   * Used as the R-MAC data only when the first positional word is absent or is exactly -c.
   */
  static JCApduData brData = new JCApduData("data",
    "Data (HEX string) to be included in the command.", null);

  /**
   * Both positionals are optional, so begin-RMAC may be called bare, with -c, with data, or with
   * both.
   */
  static ArgBlock brSpec = new ArgBlock(
    new ArgEater[] { brClearOpt, brData },
    "Global Platform BEGIN R-MAC command.", 0, false);


  /**
   * Decimal text with default "0", converted by Integer.parseInt in performSecurityOperationCMD.
   */
  static StringData psoKeySet = new StringData("key-set",  
    "Key version number of PK.CA-KLOC.ECDSA.", "0");

  /**
   * Key identifier text, also defaulting to "0" and parsed as decimal.
   */
  static StringData psoKeyId = new StringData("key-id",  
    "Key identifier of PK.CA-KLOC.ECDSA.", "0");   

  /**
   * With no words the command becomes performSecurityOperation(applet, 0, 0).
   */
  static ArgBlock psoSpec = new ArgBlock(
   new ArgEater[] { psoKeySet, psoKeyId },
   "Global Platform PERFORM-SECURITY-OPERATION command (AMD F).", 0, true);

  /**
   * Decimal text with default "0", converted by Integer.parseInt in getSDCertificateCMD.
   */
  static StringData getSdCertKeySet = new StringData("key-set",  
    "Key version number of SD Certificate.", "0");

  /**
   * Key identifier text, also defaulting to "0".
   */
  static StringData getSdCertKeyId = new StringData("key-id",  
    "Key identifier of SD Certificate.", "0");   

  /**
   * Parsed by getSDCertificateCMD. With no words both key values are 0.
   */
  static ArgBlock getSdCertSpec = new ArgBlock(
   new ArgEater[] { getSdCertKeySet, getSdCertKeyId },
   "GET-DATA command to get SD Certificate for SCP11.", 0, true);
//SCP11 security Levels
   
  static StringData secLevelSCP11 = new StringData("crmac|crmacencrenc",
   "Desired security level for subsequent APDUs:\n"+
   "  crmac        : C-MAC and R-MAC generation\n"+
   "  crmacencrenc : C-MAC, R-MAC ,R-ENC and C-ENC\n"
   , "crmac");


  /**
   * Wraps any non-OPApplet in an OPApplet before storing it, so the (OPApplet) casts in the
   * handlers and in getSpecialVariable succeed. A null applet is stored as null.
   */
  @Override
  public void setApplet(JCApplet applet) {
    if (applet != null && !(applet instanceof OPApplet)) {
      applet = new OPApplet(applet);
    }
    super.setApplet(applet);
  }

// Interface Implementation --------------------------------------------------
  @Override
  public void execute(int mode, String name, int cmd, String args[]) {
    // Case numbers are positions in commandNames. For example, cmd 8 is "send" and goes to
    // sendCMD. Inserting a name into the array without renumbering these cases would route
    // commands to the wrong handler.
    switch (cmd) {
      case 0 : selectCMD(mode, name, cmd, args); break;
      case 1 : setKeyCMD(mode, name, cmd, args); break;
      case 2 : printKeyCMD(mode, name, cmd, args); break;
      case 3 : deleteKeyCMD(mode, name, cmd, args); break;
      case 4 : initUpdateCMD(mode, name, cmd, args); break;
      case 5 : extAuthCMD(mode, name, cmd, args); break;
      case 6 : sessionInfoCMD(mode, name, cmd, args); break;
      case 7 : flushCMD(mode, name, cmd, args); break;
      case 8 : sendCMD(mode, name, cmd, args); break;
      case 9 : setSecCMD(mode, name, cmd, args); break;
      case 10 : putKeySetCMD(mode, name, cmd, args); break;
      case 11 : putKeyCMD(mode, name, cmd, args); break;
      case 12 : putPubKeyCMD(mode, name, cmd, args); break;
      case 13 : authCMD(mode, name, cmd, args); break;
      case 14 : setScpCMD(mode, name, cmd, args); break;
      case 15 : getDataCMD(mode, name, cmd, args); break;
      case 16 : putDataCMD(mode, name, cmd, args); break;
      case 17 : storeDataCMD(mode, name, cmd, args); break;
      case 18 : storeKeySetCMD(mode, name, cmd, args); break;
      case 19 : storeDAPKeyCMD(mode, name, cmd, args); break;
      case 20 : beginRMACCMD(mode, name, cmd, args); break;
      case 21 : endRMACCMD(mode, name, cmd, args); break;
      case 22 : putKeyEccCMD(mode, name, cmd, args); break;
      case 23 : performSecurityOperationCMD(mode, name, cmd, args); break;
      case 24 : getSDCertificateCMD(mode, name, cmd, args); break;
      case 25 : mutualAuthenticateCMD(mode, name, cmd, args); break;
      case 26 : internalAuthenticateCMD(mode, name, cmd, args); break;
      // Reached for a negative index or any index above 26. The message reports the name, not the
      // number.
      default : throw new IllegalArgumentException(
                  "Internal error - unhandled command: " + name);
    }
  }

  
  @Override
  public String[] getCommands() {
    // Returns the static array itself, not a copy, so writing into the result changes the command
    // names for every instance.
    return commandNames;
  }
  
  @Override
  public String getCommand(int index) {
    // An out-of-range index returns the marker string instead of throwing. With 27 names, index 27
    // is already out of range.
    if (index >= 0 && index < commandNames.length) {
      return commandNames[index];
    }
    return "CMD_NOT_SUPPORTED";
  }

  @Override
  public String getSpecialVariable(String name) {
    OPApplet applet = (OPApplet)getApplet();
    // Matches by prefix, so "session.status" and any longer name that starts with it are answered
    // by describeSession. All other names go to the superclass.
    if (name.startsWith("session.status")) return opAppletApi.describeSession(applet);
    return super.getSpecialVariable(name);
  }

  
// Globalplatform builtin commands --------------------------------------------
  // mode 1 is not supported; modes 2 and 3 print the usage, 3 also the description
  protected void selectCMD(int mode, String name, int cmd, String args[]) {
    if (mode == 1) {
      JCShellPlugin.throwModeNotSupported(mode);
    }
    if (mode == 2 || mode == 3) {
      JCShell.println("usage: " + name);
      if (mode == 3)
        JCShell.println("Send select command APDU to card.");
      return;
    }
    
    OPApplet applet = (OPApplet)getApplet();
    // The args array is never read, so words after select are ignored.
    opAppletApi.selectCardManager(applet);
  }
  
  protected void setKeyCMD(int mode, String name, int cmd, String args[]) {
    // execute parses args into setKeyDefList. When it returns false, nothing more is done.
    if (!execute(mode, name, args, setKeyDefList)) return;
    OPApplet applet = (OPApplet)getApplet();
    OPKey keys[] = new OPKey[ setKeyDefList.numberOfArgs() ];
    // Each entry is loaded into the shared setKeyDef, and its key is taken out before the next
    // entry overwrites it. The keys therefore keep command-line order.
    for (int idx = 0, number = setKeyDefList.numberOfArgs();
         idx < number; idx++) {
      setKeyDefList.getNthArg(idx, setKeyDef);
      keys[idx] = setKeyDef.getKey();
    }
    opAppletApi.setKeys(applet, keys);
  }
  
  protected void putKeyCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, putKeySpec)) return;
    OPApplet applet = (OPApplet)getApplet();
    // Only the number of listed keys is taken here. The array gets one slot per key but is not
    // filled in this method.
    int listSize = putKeyList.numberOfArgs();
    OPKey keys[] = new OPKey[listSize];
    opAppletApi.putKeysFromList(applet, listSize, keys, putKeyMode.getString());
  }
  
  protected void putKeyEccCMD(int mode, String name, int cmd, String args[]) {
      if (!execute(mode, name, args, putEccKeySpec)) return;
      
      // All required options are checked together first. If any is absent, the else branch throws
      // for the first missing one in the order keyset, keyid, keytype, P, A, B, G, N, each as
      // JCException with code -3.
      if(keysetOpt.isSet() && keyidOpt.isSet() && keytypeOption.isSet() && paramPOpt.isSet() &&
              paramAOpt.isSet() && paramBOpt.isSet() && paramGOpt.isSet() && paramNOpt.isSet()) {
      //All the mandatory parameters are set
      }
      else {
      //Error : Some parameter absent
          if(!keysetOpt.isSet()) throw new JCException (-3,null, "Missing mandatory argument :: keyset");
          if(!keyidOpt.isSet()) throw new JCException (-3,null, "Missing mandatory argument :: keyid");
          if(!keytypeOption.isSet()) throw new JCException (-3,null, "Missing mandatory argument :: keytype");
          
          if(!paramPOpt.isSet()) throw new JCException (-3,null, "Missing mandatory argument :: param p");
          if(!paramAOpt.isSet()) throw new JCException (-3,null, "Missing mandatory argument :: param a");
          if(!paramBOpt.isSet()) throw new JCException (-3,null, "Missing mandatory argument :: param b");
          if(!paramGOpt.isSet()) throw new JCException (-3,null, "Missing mandatory argument :: param g");
          if(!paramNOpt.isSet()) throw new JCException (-3,null, "Missing mandatory argument :: param n");
      }
      
      OPApplet applet = (OPApplet)getApplet();
      // Both values are read as decimal; for example, --keyset 48 gives key set version 48.
      int keySetVersion = Integer.parseInt(keysetData.getString());
      int keyIdentifier = Integer.parseInt(keyidData.getString());
      
      int keyIndex = 0;
      int keyType = 0;
      
      // The match ignores case, so --keytype ecc-pub also selects 0xC2.
      if("ECC-PUB".equalsIgnoreCase(keytypeData.getString()))
          keyType = 0xC2;
      else if("ECC-PRIV".equalsIgnoreCase(keytypeData.getString()))
          keyType = 0xC1;
      else
          throw new JCException (-3,null, "Invalid Key Type for ECC key");
     
      // The byte arrays are passed in the order key, P, A, B, G, N, k. The final flag tells
      // whether k was actually supplied.
      opAppletApi.putEccKeySet(applet, keySetVersion, keyIdentifier, keyType,
          keyData.getData(), paramPData.getData(), paramAData.getData(), paramBData.getData(), 
          paramGData.getData(), paramNData.getData(), paramKData.getData(), paramKOpt.isSet());        
      }

  protected void putPubKeyCMD(int mode, String name, int cmd, String args[]) {
    // A false return from execute ends the command before any option value is read.
    if(!execute(mode, name, args, putPubKeySpec)) return;
    
    
    OPApplet applet = (OPApplet)getApplet();
    // Each value is paired with its option's isSet flag. String and byte values may be null when
    // their option was absent, because their data objects have null defaults.
    opAppletApi.putRsaPublicKey(applet, putPubPinOpt.isSet(), 
        putPubKeyTokenOpt.isSet(), putPubKeyLengthOpt.isSet(),
        putPubKeyModulusOpt.isSet(), putPubKeyExponentOpt.isSet(), putPubKeyToken.getString(), putPubPinData.getString(), 
        putpubKeyLength.getInt(), putPubKeyModulus.getData(), putPubKeyExponent.getData(),
        putPubKeySet.getString(), putPubID.getString(), putPubKeyReplaceKeysetOpt.isSet(), 
        putPubKeyReplaceKeyset.getString());
  }

  protected void putKeySetCMD(
    int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, putKeySetSpec)) return;
    
    OPApplet applet = (OPApplet)getApplet();

    // numSets counts the listed sets, but only putKeySetSet's current string is passed, along with
    // a three-slot array and the literal 0.
    int numSets = putKeySetList.numberOfArgs();
    int countKeys = 3;
    OPKey keys[] = new OPKey[countKeys];
    
    opAppletApi.putKeySets(applet,numSets,keys,0,putKeySetSet.getString(),putKeySetMode.getString());
  }

  protected void printKeyCMD(int mode, String name, int cmd, String args[]) {
    // print-key's syntax and parsed values live in static fields of OpenPlatformCommands, not in
    // this plugin.
    if (!execute(mode, name, args, OpenPlatformCommands.printKeyBlock)) return;
    
    OPApplet applet = (OPApplet)getApplet();
    // Only the count of listed keys is passed; printKeys reads the entries from that shared list.
    int numKeys = OpenPlatformCommands.printKeyList.numberOfArgs();
    opAppletApi.printKeys(applet, numKeys);
  }
  
  protected void deleteKeyCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, OpenPlatformCommands.deleteKeyBlock)) return;
    
    OPApplet applet = (OPApplet)getApplet();
    // As with print-key, only the count is passed, and deleteKeys uses
    // OpenPlatformCommands.deleteKeyList for the entries.
    int numKeysToBeDeleted = OpenPlatformCommands.deleteKeyList.numberOfArgs();
    opAppletApi.deleteKeys(applet, numKeysToBeDeleted);
  }
  
  
  protected void initUpdateCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, initUpdateSpec)) return;
    
    OPApplet applet = (OPApplet)getApplet();
    int scp;
    String scpString = initScp.getString();
    // Translates the SCP name into the code initializeUpdate expects, numbered 1 for SCP_01_05
    // through 16 for SCP_03_70 in listed order, with SCP_UNDEFINED as 0. With both defaults the
    // call becomes initializeUpdate(applet, 0, 0); with SCP_02_15 the code is 8.
    if (scpString.equals("SCP_01_05")) scp = 1;
    else if (scpString.equals("SCP_01_15")) scp = 2;
    else if (scpString.equals("SCP_02_04")) scp = 3;
    else if (scpString.equals("SCP_02_05")) scp = 4;
    else if (scpString.equals("SCP_02_0A")) scp = 5;
    else if (scpString.equals("SCP_02_0B")) scp = 6;
    else if (scpString.equals("SCP_02_14")) scp = 7;
    else if (scpString.equals("SCP_02_15")) scp = 8;
    else if (scpString.equals("SCP_02_1A")) scp = 9;
    else if (scpString.equals("SCP_02_1B")) scp = 10;
    else if (scpString.equals("SCP_03_00")) scp = 11;
    else if (scpString.equals("SCP_03_10")) scp = 12;
    else if (scpString.equals("SCP_03_20")) scp = 13;
    else if (scpString.equals("SCP_03_30")) scp = 14;
    else if (scpString.equals("SCP_03_60")) scp = 15;
    else if (scpString.equals("SCP_03_70")) scp = 16;
    else if (scpString.equals("SCP_UNDEFINED")) scp = 0;
    else throw new IllegalArgumentException("unknown secure channel protocol: " + scpString);
    // A non-numeric key set fails in Integer.parseInt with NumberFormatException before anything
    // is sent.
    opAppletApi.initializeUpdate(
      applet, Integer.parseInt(initKeySet.getString()), scp);
  }

  protected void extAuthCMD(int mode, String name, int cmd, String args[]) {
    OPApplet applet = (OPApplet)getApplet();
    // Parsing runs before the mode check, so mode 1 reaches throwModeNotSupported only after
    // execute has returned true.
    if (!execute(mode, name, args, extAuthSpec)) return;
    if (mode == 1)
      JCShellPlugin.throwModeNotSupported(mode);
    opAppletApi.externalAuthenticateLevel(applet, secLevel.getString());
  }
  
  protected void authCMD(int mode, String name, int cmd, String args[]) {
    // auth parses its words itself rather than through an ArgBlock. Help modes, or more than two
    // words, print the usage and return. For example, "auth mac 404142" has two words and
    // proceeds.
    if ((mode == 2 || mode == 3) || 
        args.length > 2) {
      JCShell.println("usage: " + name + " [plain|mac|enc] [keydata]");
      if (mode == 3)
        JCShell.println("Authenticate using the given (or default) initial key (key set version 255).");
      return;
    }

    // Key set version 0 and a null key are fixed here. The raw args, holding the optional level
    // and key data, go to openSecureChannel unchanged.
    int keySetVersion = 0;
    byte[] keyBytes = null;
    OPApplet applet = (OPApplet)getApplet();
    opAppletApi.openSecureChannel(applet, keySetVersion, args, keyBytes);
  }
  
  protected void sessionInfoCMD(int mode, String name, int cmd, String args[]) {
    if (mode == 1)
      JCShellPlugin.throwModeNotSupported(mode);
    if (mode == 2 || mode == 3) {
      JCShell.println("usage: " + name);
      if (mode == 3)
        JCShell.println("Print Global Platform session (secure channel) status.");
      return;
    }

    OPApplet applet = (OPApplet)getApplet();
    // This only prints the session state; a mode-1 call is passed to throwModeNotSupported first.
    opAppletApi.printSessionState(applet);
    return;
  }

  protected void flushCMD(int mode, String name, int cmd, String args[]) {
    if (mode == 1)
      JCShellPlugin.throwModeNotSupported(mode);
    if (mode == 2 || mode == 3) {
      JCShell.println("usage: " + name);
      if (mode == 3)
        JCShell.println("Flush Global Platform session info (close secure channel).");
      return;
    }

    OPApplet applet = (OPApplet)getApplet();
    // Closes the session through the helper; like session-info, it takes no arguments.
    opAppletApi.flushCard(applet);
    return;
  }
  
 

  private void sendCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, sendSpec)) return;
    
    // When tracing is off and no script is running, the trace terminal's log is pointed at the
    // shell output with autoflush on. This makes the exchanged APDU visible interactively. With
    // tracing on or inside a script, the existing log stays.
    if (!JCShell.trace && JCShell.scriptLevel == 0) {
      JCShell.traceTerminal.setLog(
        new PrintWriter(JCShell.getOutputStream(),true));
    }

    // A missing or empty APDU is reported through JCShell.error instead of being sent.
    if (sendData.getData() != null && sendData.getData().length != 0) {
      OPApplet applet = (OPApplet)getApplet();
      byte res[] = opAppletApi.sendApdu(applet, sendData.getData(), extLenSendOpt.isSet());
      // The response is checked only when patterns followed the APDU; otherwise the result is
      // discarded.
      if (expects.numberOfArgs() > 0)
        checkExpectedResult(expects, expctArg, res);
    }
    else
      JCShell.error("missing mandatory field :: apdu");
  }
  
  protected void setSecCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, setSecSpec)) return;
    OPApplet applet = (OPApplet)getApplet();
    // The level name goes to the helper as text; this method performs no mapping.
    String levelArg = setSecLevel.getString();
    opAppletApi.setSecurityLevelByName(applet, levelArg);
  }
  
  protected void setScpCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, setScpSpec)) return;
    
    OPApplet applet = (OPApplet)getApplet();
    int scp;
    String scpString = setScp.getString();
    // Only these four names are accepted, and other SCP names that init-update allows are rejected
    // here. For example, SCP_02_1A becomes code 9.
    if (scpString.equals("SCP_02_0A")) scp = 5;
    else if (scpString.equals("SCP_02_0B")) scp = 6;
    else if (scpString.equals("SCP_02_1A")) scp = 9;
    else if (scpString.equals("SCP_02_1B")) scp = 10;
    else throw new IllegalArgumentException("invalid secure channel protocol: " + scpString);
    opAppletApi.setSCP(applet, scp);
  }

    
  protected void getDataCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, getDataSpec)) return;
    
    OPApplet applet = (OPApplet)getApplet();
    // The tag bytes are used twice: once to request the object and once to decide how
    // interpretResponse formats the returned bytes.
    byte res[] = opAppletApi.getDataObject(applet, getData.getData());
    
    JCShell.println(opAppletApi.interpretResponse(getData.getData(), res));
  }
  
  protected void putDataCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, putDataSpec)) return;
    
    OPApplet applet = (OPApplet)getApplet();
    // Tag and data bytes are forwarded exactly as parsed.
    opAppletApi.putData(applet, putDataTag.getData(), putData.getData());
  }

  protected void storeDataCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, sDataSpec)) return;
    
    OPApplet applet = (OPApplet)getApplet();
    // Each optional value is forwarded with its isSet flag. The block number stays text, and the
    // encrypt and format bytes keep their "00" defaults when unset.
    opAppletApi.storeData(applet, sData.getData(), sDataBlockOpt.isSet(), sDataBlock.getString(),
          sDataOpt.isSet(), sDataEncryptOpt.isSet(), sDataEncrypt.getData(),sDataFormatOpt.isSet(),
          sDataFormat.getData());
  }

  protected void storeKeySetCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, storeKeySpec)) return;
    
    OPApplet applet = (OPApplet)getApplet();
    // kvn is parsed as decimal. The replace key set stays a string, "0" when -r is absent. The
    // three slots correspond to key indexes 1, 2 and 3.
    OPKey keySet[] = new OPKey[3];
    int kvn = Integer.parseInt(sKeySet.getString());
    opAppletApi.storeKeyset(applet, keySet, kvn, srKeySet.getString());
  }

  protected void storeDAPKeyCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, storeDAPKeySpec)) return;
    
    OPApplet applet = (OPApplet)getApplet();
    // The PIN comes from putPubPinData, filled through putPubPinOpt, which this command shares
    // with put-pub-key.
    opAppletApi.storePKDAPKey(applet, storePubKeyToken.getString(), putPubPinData.getString());
  }

  protected void beginRMACCMD(int mode, String name, int cmd, String args[]) {
     if (!execute(mode, name, args, brSpec)) return;
     
     OPApplet applet = (OPApplet)getApplet();
     String c = brClearOpt.getString();  // a word other than -c there is the data
     // For "begin-RMAC -c 0102", the flag is "-c" and the data comes from brData. For "begin-RMAC
     // 0102", c holds "0102", the flag is null, and the word is parsed as data. With no words, c
     // is null and brData's value is used. The constant 0x10 is passed on unchanged.
     opAppletApi.beginRmacSession(applet, "-c".equals(c) ? c : null,
         c == null || c.equals("-c") ? brData.getData() : JCApduData.parseData(c), 0x10);
  }
  
  protected void endRMACCMD(int mode, String name, int cmd, String args[]) {
    if (mode == 1)
      JCShellPlugin.throwModeNotSupported(mode);
    if (mode == 2 || mode == 3) {
      JCShell.println("usage: " + name);
      if (mode == 3)
        JCShell.println("Global Platform END R-MAC command.");
      return;
    }
    
    OPApplet applet = (OPApplet)getApplet();
    // Ends the R-MAC session through the helper and takes no arguments.
    opAppletApi.endRmacSession(applet);
  }

  protected void performSecurityOperationCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, psoSpec)) return;

    OPApplet applet = (OPApplet) getApplet();
    // Both values are parsed as decimal. A non-numeric word throws NumberFormatException before
    // the command is sent.
    opAppletApi.performSecurityOperation(applet, Integer.parseInt(psoKeySet.getString()),
        Integer.parseInt(psoKeyId.getString()));
 }
  
  protected void getSDCertificateCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, getSdCertSpec)) return;

    OPApplet applet = (OPApplet) getApplet();
    // The defaults give getSdCertificate(applet, 0, 0); explicit words are parsed as decimal.
    opAppletApi.getSdCertificate(applet, Integer.parseInt(getSdCertKeySet.getString()),
        Integer.parseInt(getSdCertKeyId.getString()));
 }
  
  private void mutualAuthenticateCMD(int mode, String name, int cmd, String args[]) {
      
      // Created anew on every call with default SCP_11_A_00, whereas secLevelSCP11 is a shared
      // static object used by both SCP11 commands.
      StringData scpMode =new StringData("scpMode",
              "Secure Channel Protocol 11 Mode to be used.\n" +
              "Valid values are:\n" +
              "SCP11 :: SCP_11_A_00, SCP_11_A_01, SCP_11_A_02, SCP_11_A_03\n" +
              "SCP_11_A_00 is the default value.", "SCP_11_A_00"); 
 
      if (!execute(mode, name, args, 
              new ArgBlock(new ArgEater[] { scpMode,secLevelSCP11   },
               "Global Platform Amd F SCP11 MUTUAL AUTHENTICATE command.", 0, true))) return;
      
      int keySetVersion = 0;
       
      int secLevel = 0x00;
      // The level word is matched case-insensitively: crmac gives 0x11 and crmacencrenc gives
      // 0x33. Any other word throws IllegalArgumentException.
      if("crmac".equalsIgnoreCase(secLevelSCP11.getString())){
          secLevel = 0x11;              
      }
      else if("crmacencrenc".equalsIgnoreCase(secLevelSCP11.getString())){
          secLevel = 0x33;      
      }
      else
          throw new IllegalArgumentException("unknown security level: " + secLevelSCP11.getString());
  
      int mutualAuthMode = 0x00;
  
      // Modes SCP_11_A_00 to SCP_11_A_03 map to 0x11 to 0x14. With both defaults the result is
      // mutualAuthenticate(applet, 0x11, 0x11).
      if("SCP_11_A_00".equalsIgnoreCase(scpMode.getString())){
          mutualAuthMode = 0x11;
      }
      else if("SCP_11_A_01".equalsIgnoreCase(scpMode.getString())){
          mutualAuthMode = 0x12;
      }
      else if("SCP_11_A_02".equalsIgnoreCase(scpMode.getString())){
          mutualAuthMode = 0x13;
      }
      else if("SCP_11_A_03".equalsIgnoreCase(scpMode.getString())){
          mutualAuthMode = 0x14;
      }
      else
          throw new IllegalArgumentException("unknown Secure Channel Protocol 11 Mode : " + scpMode.getString());
    
    OPApplet applet = (OPApplet) getApplet();
    // The level code comes before the mode code in the helper's argument order.
    opAppletApi.mutualAuthenticate(applet,secLevel,mutualAuthMode);
      
  }
  
  private void internalAuthenticateCMD(int mode, String name, int cmd, String args[]) {
      
      // Same structure as the mutual variant, but it accepts the B modes, with SCP_11_B_00 as the
      // default.
      StringData scpMode =new StringData("scpMode",
              "Secure Channel Protocol 11 Mode to be used.\n" +
              "Valid values are:\n" +
              "SCP11 :: SCP_11_B_00, SCP_11_B_01, SCP_11_B_02, SCP_11_B_03\n" +
              "SCP_11_B_00 is the default value.", "SCP_11_B_00"); 
 
      if (!execute(mode, name, args, 
              new ArgBlock(new ArgEater[] { scpMode,secLevelSCP11   },
               "Global Platform Amd F SCP11 INTERNAL AUTHENTICATE command.", 0, true))) return;
      
      int keySetVersion = 0;
      
      int secLevel = 0x00;
      if("crmac".equalsIgnoreCase(secLevelSCP11.getString())){
          secLevel = 0x11;              
      }
      else if("crmacencrenc".equalsIgnoreCase(secLevelSCP11.getString())){
          secLevel = 0x33;        
      }
      else
          throw new IllegalArgumentException("unknown security level: " + secLevelSCP11.getString());
  
      int mutualAuthMode = 0x00;
  
      // SCP_11_B_00 to SCP_11_B_03 map to 0x15 to 0x18, continuing after the codes that
      // mutualAuthenticateCMD uses for the A modes.
      if("SCP_11_B_00".equalsIgnoreCase(scpMode.getString())){
          mutualAuthMode = 0x15;
      }
      else if("SCP_11_B_01".equalsIgnoreCase(scpMode.getString())){
          mutualAuthMode = 0x16;
      }
      else if("SCP_11_B_02".equalsIgnoreCase(scpMode.getString())){
          mutualAuthMode = 0x17;
      }
      else if("SCP_11_B_03".equalsIgnoreCase(scpMode.getString())){
          mutualAuthMode = 0x18;
      }
      else
          throw new IllegalArgumentException("unknown Secure Channel Protocol 11 Mode : " + scpMode.getString());
    
      OPApplet applet = (OPApplet) getApplet();
      // With both defaults this becomes internalAuthenticate(applet, 0x11, 0x15).
      opAppletApi.internalAuthenticate(applet,secLevel,mutualAuthMode);
  }
 
}
