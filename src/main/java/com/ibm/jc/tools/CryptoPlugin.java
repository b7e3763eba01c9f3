/*
 * Adds eight shell commands to an applet plugin: encrypt, decrypt, mac, pad, unpad, hash, keygen
 * and sign. Each command parses its arguments against a static spec and passes the values to one
 * shared CryptoHelper engine. The hash, cipher, MAC and padding commands trace the input, call the
 * engine, set the hex result as the shell return value and can match it against expected-result
 * patterns. Keygen and sign store their results in shell variables instead. The option objects are
 * static and hold the parsed values, so they are shared by all instances and must be read right
 * after parsing. Any other command name goes to the superclass.
 */
package com.ibm.jc.tools;

import com.ibm.jc.JCApplet;
import com.ibm.jc.OPCrypto;
import com.ibm.util.RegExp;
import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.nxp.exception.NXPCryptoException;

/**
 * This class provides several commands which conveniently help
 * performing several standard potentially needed cryptographic
 * calculations in an Open Platform environment.
 */
public class CryptoPlugin
        extends OPAppletPlugin
{

    /*
     * ----------------------------------------------------------------------
     * private data
     */

    // the engine doing the real work
    private CryptoHelper engine = new CryptoHelper();

    // default block size, if block size is not explicitly specified
    private final static int defaultBlockSize = 8;

    // default algorithms used in static functions
    public final static String DEFAULT_PAD_ALGORITHM = "M2";
    /**
     * runMac uses this mode when no -m option is given. It applies even when the key comes from
     * the session key store, because runMac only checks the session key's algorithm and never
     * copies it into the mode. Per the MAC help, M3 uses two DES keys and encrypts the last
     * chaining block with triple DES.
     */
    public final static String DEFAULT_MAC_ALGORITHM = "M3";
    /**
     * runHash passes this literal unchanged to engine.digest when the -m option is absent. The
     * name is used as given and is not mapped to any of the spellings listed in the hash help.
     */
    public final static String DEFAULT_HASH_ALGORITHM = "SHA1";

    // empty data
    private final static byte[] EMPTY_DATA = new byte[0];

    /*
     * ----------------------------------------------------------------------
     * constants
     */

    // default mode parameters for encryption/decryption
    public final static String DEFAULT_CIPHER = "DES/CBC";
    /**
     * MODE_ONE and MODE_TWO are plain int values, and none of the run methods compares anything
     * against them.
     */
    private final static int MODE_ONE = 1;
    /**
     * decSpec, unpadSpec, keygenSpec and signSpec pass this value as the fourth ArgBlock
     * constructor argument. The hash, encrypt, mac and pad specs pass 0 in that position.
     */
    private final static int MODE_TWO = 2;
    /**
     * This is an alias of MODE_TWO, so changing MODE_TWO also changes MODE_DEFAULT.
     */
    private final static int MODE_DEFAULT = MODE_TWO;

    // pretty print features for messages
    private final static String ARROW_OUT = " -> ";
    /**
     * Trace output marks data going into the engine with ARROW_OUT and the engine's answer with
     * ARROW_IN. For example, hashing 0102 with trace on prints "[hash] -> " and the input hex,
     * then "[hash] <- " and the digest hex.
     */
    private final static String ARROW_IN = " <- ";

    // hash algorithms
    public final static String HASH_SHA2 = "SHA2";
    /**
     * These name the two hash families listed in the sign command's --hash help. runSign does not
     * compare against them; it passes the user's --hash string through as typed.
     */
    public final static String HASH_SHA1 = "SHA1";

    // Signature algorithms
    public final static String RSA = "RSA";
    /**
     * runSign matches these names with startsWith, and runKeygen does the same for RSA. A mode
     * such as "RSA2048" or "ECDSA-P256" therefore selects the same branch as the bare name. An
     * empty or missing mode fails both tests and is rejected.
     */
    public final static String ECDSA = "ECDSA";

    // Signature operations
    public final static String GENSIGN = "genSign";
    /**
     * runSign first checks that the operation starts with one of these names and then uses
     * equals(GENSIGN) to choose signature generation. Any other operation that passed the prefix
     * check goes to the verification branch.
     */
    public final static String VERIFYSIGN = "verifySign";

    /*
     * ----------------------------------------------------------------------
     * static command specs
     */

    private static String[] allCommands;

    /**
     * getCommands appends these names after the inherited ones, so their place in this array fixes
     * the command indices. With five inherited commands, "encrypt" becomes index 5 and "sign"
     * index 12. execute dispatches on the command name, not the index, so the names here must
     * match its string comparisons exactly.
     */
    private final static String[] ownCommands = {
                                                 // encrypt <mode> <key> <pad> <iv> <data> <pattern>
            "encrypt",

            // decrypt <mode> <key> <pad> <iv> <data> <pattern>
            "decrypt",

            // mac <mode> <key> <pad> <iv> <data> <pattern>
            "mac",

            // pad <mode> <blocksize> <data> <pattern>
            "pad",

            // unpad <mode> <blocksize> <data> <pattern>
            "unpad",

            // hash <mode> <data> <pattern>
            "hash",

            // keygen <mode> <pubExponent> <keyLenBits> <oprtn> <input> <priv> <pubX> <pubY>
            "keygen",

            // sign <algo> <oprtn> <input> <priv> <pubX> <pubY> <sigR> <sigS> <privModulus> <privExp> <crtParams>
            // <primP> <primeQ> <primeExpP> <primeExpQ> <crtCoeff> <pubModulus> <pubExp> <signature> <HashAlgo>
            "sign", };

    /**
     * This is the help text shared by every data-valued argument. It describes how hex, quoted
     * characters and '#(' length prefixes combine into bytes. The replaceAll runs once at class
     * initialisation and only rewrites one word of the help text. The key and IV options reuse the
     * text and relabel its first words with replaceFirst.
     */
    static final String apduSyntax = ("Data syntax: HEX[|CHARS[|HEX...]]\n"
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
                                     + "   \"01#(|ab|#{FE FF})\"   ==> 01 05 61 62 02 FE FF")
            .replaceAll("charaters", "characters");

    /**
     * This positional data argument is shared by the hash, encrypt, decrypt, mac, pad and unpad
     * specs. getData returns null when it is omitted. Hash, encrypt, mac and pad then use
     * EMPTY_DATA, while decrypt and unpad stop with an error.
     */
    static JCApduData cmdData = new JCApduData("data", apduSyntax + "\n", null);

    /**
     * This single StringData is a reusable buffer. checkExpectedResult loads each pattern argument
     * into it in turn through getNthArg, so only the most recently read pattern is held at any
     * time.
     */
    static StringData rspArgs = new StringData("pattern", null, null);
    /**
     * This trailing argument list accepts from zero to Integer.MAX_VALUE patterns. Each run method
     * checks numberOfArgs and skips verification entirely when no pattern is given.
     */
    static ArgList rspData = new ArgList(null, "Description of expected result. "
                                               + "Each argument is\n"
                                               + "pattern describing result as sequence of hexdigits\n"
                                               + "with embedded wild cards (*,?,[..]). "
                                               + "A leading ! char\n"
                                               + "means NOT. Arguments '&' and '|' are "
                                               + "interpreted as\n"
                                               + "the respective logical operators. The "
                                               + "result is ok,\nif it matches the pattern "
                                               + "and the logical expression.",
            rspArgs, 0, Integer.MAX_VALUE, false);

    // general mode option
    static Option ciphOpt = new Option(
            "--mode",
            'm',
            "The mode of operation. The size of the provided key\n"
                    + "determines if single DES or triple DES with 2 or 3 keys\n"
                    + "has to be performed.\n"
                    + "The following modes are supported:\n"
                    + "DES     - Equivalent with 'DES/ECB'\n"
                    + "DES/ECB - Perform an encryption/decryption task in\n"
                    + "          ECB mode (Electronic Code Book), i.e. each\n"
                    + "          input block is encrypted/decrypted on it's\n"
                    + "          own.\n"
                    + "DES/CBC - Perform an encryption/decryption task in\n"
                    + "          CBC mode (Cipher Block Chaining), i.e. the\n"
                    + "          input of any subsequent block depends on the\n"
                    + "          cryptographic output of the previous block.\n"
                    + "AES     - Equivalent with 'AES/ECB'\n"
                    + "AES/ECB - Perform an encryption/decryption task in\n"
                    + "          ECB mode(Electronic Code Book), i.e. each\n"
                    + "          input block is encrypted/decrypted on it's\n"
                    + "          own.\n"
                    + "AES/CBC - Perform an encryption/decryption task in\n"
                    + "          CBC mode (Cipher Block Chaining), i.e. the\n"
                    + "          input of any subsequent block depends on the\n"
                    + "          cryptographic output of the previous block.\n"
                    + "          Note: Only 'NOPAD' and 'M4' are valid padding modes for AES algorithm.\n"
                    + "RSA     - Perform an encryption/decryption task in RSA Mode\n"
                    + "          Note : Only 'NOPAD' and 'PKCS1' are valid padding modes for RSA algorithm.\n"
                    + "\n", new StringData("algorithm", null, null));

    // mac mode option
    static Option macOpt = new Option(
            "--mode",
            'm',
            "The mode of operation.\n"
                    + "The following modes are supported:\n"
                    + "  M1 - This mode uses single DES in CBC mode. The last\n"
                    + "       block of the cryptographic result is the MAC.\n"
                    + "  M2 - This mode features 2 DES keys. The first key is\n"
                    + "       used to perform a single DES in CBC mode while\n"
                    + "       the last block of the cryptographic result is\n"
                    + "       again encrypted single DES with the 2nd key.\n"
                    + "  M3 - This mode features 2 DES keys. The first key is\n"
                    + "       used to perform a single DES in CBC mode while\n"
                    + "       the last block of the chaining mode is triple DES\n"
                    + "       encrypted featuring both keys.\n"
                    + "  M4 - This mode features 3 DES keys, denoted as Ka, Kb\n"
                    + "       and Kc. The first block is two times encrypted,\n"
                    + "       first with Ka followed by Kc. All subsequent\n"
                    + "       chaining elements are encrypted with Ka. The last\n"
                    + "       block of the cryptographic result is again encrypted\n"
                    + "       using Kb.\n"
                    + "  M5 - This mode features two instances of mode 'M1',\n"
                    + "       resulting in two intermediate values. These values\n"
                    + "       are bitwise exclusive-ored to obtain the MAC.\n"
                    + "  M6 - This mode features two instances of mode 'M4',\n"
                    + "       resulting in two intermediate values. These values\n"
                    + "       are bitwise exclusive-ored to obtain the MAC.\n"
                    + "  M7 - This mode features AES CMAC calculation.\n",
            new StringData("algorithm", null, null));

    // hash algorithm
    static Option hashOpt = new Option(
            "--mode",
            'm',
            "The mode of operation.\n"
                    + "The following modes are supported:\n"
                    + "  SHA      - Same as SHA-1\n"
                    + "  SHA-1    - The Secure Hash Algorithm, as defined in Secure\n"
                    + "             Hash Standard, NIST FIPS 180-1\n"
                    + "  SHA-256  - Secure hash Algorithm SHA-2 as of NIST FIPS 180-3\n"
                    + "  SHA-384  - Secure hash Algorithm SHA-2 as of NIST FIPS 180-3\n"
                    + "  SHA-512  - Secure hash Algorithm SHA-2 as of NIST FIPS 180-3\n"
                    + "  MD2      - The MD2 message digest algorithm as defined in\n"
                    + "             RFC 1319\n"
                    + "  MD5      - The MD5 message digest algorithm as defined in\n"
                    + "             RFC 1321\n", new StringData("algorithm", null, null));

    // padding option
    static Option padOpt = new Option(
            "--pad",
            'p',
            "Defines the padding algorithm to be applied.\n"
                    + "If this mode is used in encipherment operation, the\n"
                    + "provided plaintext data will be padded accordingly. If\n"
                    + "this mode is used in decipherment operation, the\n"
                    + "deciphered plaintext data will be checked if the correct\n"
                    + "padding has been applied.\n"
                    + "The following padding algorithms are available:\n"
                    + "'NOPAD' - No padding will be performed, i.e. the provided\n"
                    + "          data will be provided unaltered to the cipher\n"
                    + "          engine and thus it must be blocksize aligned.\n"
                    + "'M1' - Right padded with as few as possible '0' bits\n"
                    + "       necessary, even none, to obtain a data string whose\n"
                    + "       length (in bits) is a positive integer multiple of\n"
                    + "       the blocksize.\n"
                    + "'M2' - The data is right padded with a single '1' bit plus\n"
                    + "       as few as possible '0' bits necessary to obtain a\n"
                    + "       data string whose length is a positive integer\n"
                    + "       multiple of the blocksize.\n"
                    + "'M3' - The data is right-padded with as few as possible '0'\n"
                    + "       bits, even none, necessary to obtain a data string\n"
                    + "       whose length in bits is a positive integer multiple\n"
                    + "       of the blocksize. The resulting string is than\n"
                    + "       left-padded with a single block. This block consists\n"
                    + "       of the binary representation of the length of the\n"
                    + "       unpadded data string, left-padded with as few bits,\n"
                    + "       even none, as necessary to obtain a block of\n"
                    + "       blocksize length. The right most bit of this block\n"
                    + "       constitutes the least significant bit of the binary\n"
                    + "       representation of the encoded length.\n"
                    + "'M4' - Append an 0x80 to the right of the data block,\n"
                    + "       If the resultant data block length is a multiple\n"
                    + "       of BLOCK SIZE, no further padding is required.\n"
                    + "       Append binary zeroes to the right of the data block\n"
                    + "       until the data block length is a multiple of BLOCK SIZE\n"
                    + "       NOTE : It shall be used only with AES.\n"
                    + "'PKCS1' - Padding according to PKCS#1 v1.5 std.It will be used ONLY in \n"
                    + "\t    case of RSA \n"
                    + "'OAEP' - Padding according to PKCS#1v2 OAEP standard. It will be used\n"
                    + "       only in case of RSA\n"
                    + "'PKCS7' - Padding according to PKCS#7. It shall be used only with AES\n"
                    + "       in CBC mode.\n" + "\n"
                    + "This parameter is optional, if it is not present,it defaults to M2.\n",
            new StringData("algorithm", null, null));

    // key option
    static Option keyOpt = new Option(
            "--key",
            'k',
            "A sequence of symbols that controls the operation of a\n"
                    + "cryptographic transformation (e.g., encipherment,\n"
                    + "decipherment, cryptographic check function computation,\n"
                    + "signature generation or signature verification)\n"
                    + "When \u2018mode\u2019 is RSA, the \u2018key\u2019 will contain the RSA \n"
                    + " key modulus and exponent. \n"
                    + "[len modulus][modulus][len exponent][exponent]\n" + "\n"
                    + apduSyntax.replaceFirst("Data syntax", "Syntax") + "\n",
            new JCApduData("key", null, null));

    // initialization vector option
    static Option ivOpt = new Option(
            "--iv",
            'i',
            "The initialization vector to seed the initial\n"
                    + "transformation function which is applied at the\n"
                    + "beginning of the MAC algorithm.\n" + "\n"
                    + apduSyntax.replaceFirst("Data syntax", "Syntax") + "\n",
            new JCApduData("vector", null, null));

    // block size
    static Option bsOpt = new Option("--bs",
            'b',
            "Size of a single cipher operation in number of bytes.\n"
                    + "If this parameter is not present, it defaults to a\n"
                    + "blocksize of 8 byte.\n", new IntegerData(
                    "blocksize",
                    null,
                    0l,
                    0l,
                    512l,
                    null,
                    null));

    // hash option/args
    static OptionSet hashOpts = new OptionSet(new Option[] { hashOpt }, null);

    /**
     * Arguments are consumed in this order: the -m option, then the data, then any number of
     * result patterns. Anything after the data is treated as a pattern for checkExpectedResult.
     */
    static ArgBlock hashSpec = new ArgBlock(new ArgEater[] {
            hashOpts,
            cmdData,
            rspData, }, "This command computes a message digest over the provided data.\n"
                        + "The 'mode' determines the digest algorithm. It defaults to 'SHA-1' if\n"
                        + "no mode is explicitely requested.\n", 0, false);

    // encrypt option/args
    static OptionSet encOpts = new OptionSet(new Option[] {
            ciphOpt,
            keyOpt,
            padOpt,
            ivOpt, }, null);

    /**
     * ciphOpt, keyOpt, padOpt and ivOpt are the same static Option instances that decOpts and
     * macOpts use (macOpts has macOpt instead of ciphOpt). The run methods read them right after
     * execute parses this spec, so they see the values from this parse only if nothing else parses
     * in between.
     */
    static ArgBlock encSpec = new ArgBlock(new ArgEater[] {
            encOpts,
            cmdData,
            rspData, }, "This command performs a cryptographic encryption. The 'mode' determines\n"
                        + "the cipher algorithm to be used. If it is absent, it defaults to 'DES/CBC'.\n"
                        + "If 'CBC' is chosen, an initialization vector may be provided. If no\n"
                        + "initialization vector is given, it defaults to all bits set to '0'. If no\n"
                        + "'CBC' mode is chosen, the initialization vector is ignored at all.\n"
                        + "The padding algorithm is applied to the input data as long as no 'NOPAD'\n"
                        + "padding algorithm has been selected. \n"
                        + "If no key has been provided, the\n"
                        + "current session key for confidentiality (K_DEK) out of JCShell's\n"
                        + "repository is used as default. In this case, the type of the related\n"
                        + "key management key defines the mode of operation unless the mode option\n"
                        + "is provided.\n" + "\n", 0, false);

    // decrypt option/args
    static OptionSet decOpts = new OptionSet(new Option[] {
            ciphOpt,
            padOpt,
            keyOpt,
            ivOpt, }, null);

    /**
     * The option set is the same as for encrypt, listed in a different order. The only other
     * difference from encSpec is the fourth ArgBlock argument, MODE_TWO instead of 0.
     */
    static ArgBlock decSpec = new ArgBlock(new ArgEater[] {
            decOpts,
            cmdData,
            rspData, }, "This command performs a cryptographic decryption. The 'mode' determines\n"
                        + "the cipher algorithm to be used. If it is absent, it defaults to 'DES/CBC'.\n"
                        + "If 'CBC' is chosen, an initialization vector may be provided. If no\n"
                        + "initialization vector is given, it defaults to all bits set to '0'. If no\n"
                        + "'CBC' mode is chosen, the initialization vector is ignored at all.\n"
                        + "The padding algorithm is applied to the input data as long as no 'NOPAD'\n"
                        + "padding algorithm has been selected. \n"
                        + "If no key has been provided, the\n"
                        + "current session key for confidentiality (K_DEK) out of JCShell's\n"
                        + "repository is used as default. In this case, the type of the related\n"
                        + "key management key defines the mode of operation unless the mode option\n"
                        + "is provided.\n" + "\n", MODE_TWO, false);

    // mac option/args
    static OptionSet macOpts = new OptionSet(new Option[] {
            macOpt,
            padOpt,
            keyOpt,
            ivOpt, }, null);

    /**
     * macOpt is used in place of ciphOpt. Both register "--mode" and 'm', so in the mac command -m
     * names one of the M1 to M7 MAC modes, not a cipher.
     */
    static ArgBlock macSpec = new ArgBlock(new ArgEater[] {
            macOpts,
            cmdData,
            rspData, }, "This command calculates the MAC (message authentication code)\n"
                        + "across the provided data. As long as no 'NOPAD' option has been\n"
                        + "specified for the padding algorithm to be applied, the provided\n"
                        + "data will be padded before it goes into the cryptographic\n"
                        + "operation. If no initialization vector is provided, a vector\n"
                        + "is used with all bits set to '0'. If no mode of operation is\n"
                        + "is provided, the default will apply. If no key is provided,\n"
                        + "the current session key for integrity (K_CMAC) out of JCShell's\n"
                        + "repository is used as default. In this case, it is verified that\n"
                        + "the type of the corresponding key management key indeed belongs to\n"
                        + "the DES algorithm unless The provision the mode of operation is\n"
                        + "provided. The provision of data is optional. If no data is\n"
                        + "provided, only padding pattern will feed the mac algorithm.\n" + "\n", 0, false);

    // pad option/args
    static OptionSet padOpts = new OptionSet(new Option[] {
            padOpt,
            bsOpt, }, null);

    /**
     * Pad has no key and no IV. Only the padding algorithm and block size shape the result, which
     * runPad then pads with engine.pad.
     */
    static ArgBlock padSpec = new ArgBlock(new ArgEater[] {
            padOpts,
            cmdData,
            rspData, }, "This command pads the provided data according to the specified\n"
                        + "padding algorithm. A pattern may be provided to check the expected\n"
                        + "result.\n" + "\n", 0, false);

    // unpad option/args
    static OptionSet unpadOpts = new OptionSet(new Option[] {
            padOpt,
            bsOpt, }, null);

    /**
     * Unpad uses the same options as pad but its own OptionSet instance, unpadOpts. padOpt and
     * bsOpt themselves are still the shared static objects.
     */
    static ArgBlock unpadSpec = new ArgBlock(new ArgEater[] {
            unpadOpts,
            cmdData,
            rspData, }, "This command unpads the provided data according to the specified\n"
                        + "padding algorithm. An error will be raised, if the data is not\n"
                        + "correctly padded. A pattern may be provided to check the expected\n"
                        + "result.\n" + "\n", MODE_TWO, false);

    // keygen option/args
    static Option keygenciphOpt = new Option("--mode", 'm', "The mode of operation. Currently only RSA and ECC supported.\n", new StringData(
                                                                                                                                               "algorithm",
                                                                                                                                               null,
                                                                                                                                               null));
    /**
     * This option has only the short name -p. runKeygen requires it whenever the mode starts with
     * RSA and passes its bytes to both key generation and public key assembly.
     */
    static Option pubExponentRSAOpt = new Option(null, 'p', "Public exponent for RSA", new JCApduData("Public exponent",
                                                                                                      apduSyntax + "\n",
                                                                                                      null));
    /**
     * When this option is absent, runKeygen calls generateRsaKeyPair and passes 0 as the length to
     * getRsaPublicKey. When it is present, the parsed int goes to both generateRsaKeyPairOfSize
     * and getRsaPublicKey.
     */
    static Option keylenRSAOpt = new Option(null, 'l', "Key length for RSA", new IntegerData(
                                                                                             "key length",
                                                                                             null,
                                                                                             0l,
                                                                                             0l,
                                                                                             Integer.MAX_VALUE,
                                                                                             null,
                                                                                             null));

    /**
     * runKeygen acts only on the exact strings "keypairgen" and "calcShs". The check uses equals
     * and is case sensitive, so "KeyPairGen" matches neither.
     */
    static Option eccOperationOpt = new Option("--eccoperation", 'o',
            "The following functions are supported in ECC mode: \n"
                    + " This command supports 2 functions:\n"
                    + "1. keypairgen - EphemeralKeyPair generation, Input for key pair generation will be ignored\n"
                    + "2. calcShs - Calculation of shared secret,Input would be ECC private and public keys\n", new StringData(
                    "eccoperation", null, null));

    static Option inputECCOpt = new Option(null, 'i', "Input data for ECC key set derivation", new JCApduData("input data",
                                                                                                              apduSyntax + "\n",
                                                                                                              null));

    /**
     * This option, together with the X and Y options below, is required only by the calcShs
     * operation. runKeygen checks that all three are set before it reads any of them.
     */
    static Option eccPrivatekeyOpt = new Option(null, 'd', "ECC private key", new JCApduData(
                                                                                             "ecc private key",
                                                                                             null,
                                                                                             null));
    /**
     * The X coordinate of the peer public key, passed as the first argument to
     * engine.calcSharedSecret.
     */
    static Option eccPublickeyXOpt = new Option(null,
            'x',
            "ECC public key X component",
            new JCApduData("ecc public keyX", null, null));
    /**
     * The Y coordinate of the peer public key, passed as the second argument to
     * engine.calcSharedSecret.
     */
    static Option eccPublickeyYOpt = new Option(null,
            'y',
            "ECC public key Y component",
            new JCApduData("ecc public keyY", null, null));

    /**
     * keygenciphOpt is not in this set. keygenSpec lists it as a separate eater ahead of the set,
     * so the mode is parsed on its own.
     */
    static OptionSet keygenOpts = new OptionSet(new Option[] {
            keylenRSAOpt,
            pubExponentRSAOpt,
            eccOperationOpt,
            inputECCOpt,
            eccPrivatekeyOpt,
            eccPublickeyXOpt,
            eccPublickeyYOpt, }, null);

    /**
     * This spec has no data eater and no pattern eater. keygen therefore takes no positional input
     * and never calls checkExpectedResult; its results reach the user only through the shell
     * variables set in runKeygen.
     */
    static ArgBlock keygenSpec = new ArgBlock(new ArgEater[] {
            keygenciphOpt,
            keygenOpts, }, "For RSA: \n"
                           + "This command calculates the key pair for RSA and sets \n"
                           + "env variables for public key and private key. \n"
                           + "This also sets CRT RSA key components to environment variables.\n"
                           + "Calculated keys will be stored in KEY_RSA_PublicKey \n "
                           + "and KEY_RSA_PrivateKey env variables. \n"
                           + "Both of these env variables will have modulus and exponent in LV format \n"
                           + "[[modulus length][modulus][exponent length][exponent]] \n"
                           + "CRT components will be stored in following env variables :\n"
                           + "P = KEY_RSA_PrivateKey_P\n"
                           + "Q = KEY_RSA_PrivateKey_Q\n"
                           + "dP = KEY_RSA_PrivateKey_dP\n"
                           + "dQ = KEY_RSA_PrivateKey_dQ\n"
                           + "PQ = KEY_RSA_PrivateKey_PQ\n"
                           + "\n"
                           + "For ECC: \n"
                           + " For intializing the EC curve parameters, Initialize the following global variables with hex strings using /set-var command, else"
                           + "'P-256' curve will be used.\n"
                           + " ECC_CURVEPARAM_P - The prime p \n"
                           + " ECC_CURVEPARAM_A - EC curve coefficient a \n"
                           + " ECC_CURVEPARAM_B - EC curve coefficient b  \n"
                           + " ECC_CURVEPARAM_G - The base point G(Gx,Gy) \n"
                           + " ECC_CURVEPARAM_N - The order of G\n"
                           + "This command supports 2 functions:\n"
                           + "1. keypairgen - ECC KeyPair generation.\n"
                           + "                Input for key pair generation will be ignored\n"
                           + "                Key pair components will be stored in following env variables\n"
                           + "                Private key = KEY_ECC_PrivateKey\n"
                           + "                Public key x value = KEY_ECC_PublicKeyX\n"
                           + "                Public key y value = KEY_ECC_PublicKeyY\n"
                           + "2. calcShs - Calculation of shared secret,Input would be ECC private and public keys\n"
                           + "                Shared secret will be stored in following env variable\n"
                           + "                Shared secret key = ECC_SharedSecret\n" + "", MODE_TWO, false);

    // sign option/args
    static Option signciphOpt = new Option("--mode", 'm', "The mode of operation. Currently RSA and ECDSA supported.\n",
                                           new StringData("algorithm", null, null));

    /**
     * This option is required for every sign call. If it is missing, runSign reports that an
     * operation is needed, even when all key options are present.
     */
    static Option operationOpt = new Option("--operation",
            'o',
            "This command supports 2 operations:\n"
                    + "1. genSign - Generate ECDSA/RSA signature. Requires input message and ECC/RSA private key\n"
                    + "2. verifySign - Verification of ECDSA/RSA signature. Requires input message, signature and ECC/RSA public key\n",
            new StringData("signoperation", null, null));

    /**
     * This one message option feeds ECDSA and RSA alike. Both the generation and the verification
     * branches of runSign require it.
     */
    static Option messageOpt = new Option("--input", 'i', "Input data for ECDSA", new JCApduData("input data",
                                                                                                 apduSyntax + "\n",
                                                                                                 null));
    /**
     * The ECDSA private key passed to engine.genSign. Only the ECDSA generation branch requires
     * it.
     */
    static Option privatekeyOpt = new Option("--ecprivate", 'd', "ECC private key", new JCApduData(
                                                                                                  "ecc private key",
                                                                                                  null,
                                                                                                  null));
    /**
     * Public key X coordinate for ECDSA verification, the first argument of
     * engine.verifySignature.
     */
    static Option publickeyXOpt = new Option("--eccpubkeyX",
            'x',
            "ECC public key X component",
            new JCApduData("ecc public keyX", null, null));
    /**
     * Public key Y coordinate for ECDSA verification, the second argument of
     * engine.verifySignature.
     */
    static Option publickeyYOpt = new Option("--eccpubkeyY",
            'y',
            "ECC public key Y component",
            new JCApduData("ecc public keyY", null, null));
    /**
     * r and s are supplied as two separate options. This matches how ECDSA generation splits the
     * engine signature into SIGNATURE_ECDSA_R and SIGNATURE_ECDSA_S, so those variables can be fed
     * straight back for verification.
     */
    static Option signatureROpt = new Option("--rSign", 'r', "r part of ECDSA signature", new JCApduData(
                                                                                                         "r component",
                                                                                                         null,
                                                                                                         null));
    /**
     * The s half of the signature, passed after r to engine.verifySignature.
     */
    static Option signatureSOpt = new Option("--sSign", 's', "s part of ECDSA signature", new JCApduData(
                                                                                                         "s component",
                                                                                                         null,
                                                                                                         null));
    /**
     * The complete RSA signature for verification. RSA generation stores its output in
     * SIGNATURE_RSA in the same hex form.
     */
    static Option signatureRsaOpt = new Option("--rsaSign", 'g', "RSA signature", new JCApduData("rsa signature", null, null));

    /**
     * The modulus for RSA signing. It is required on both the plain path and the CRT path; the CRT
     * path passes it to getSignatureCrt as the modulus argument.
     */
    static Option privatekeyModRsaOpt = new Option("--rsaprivmod", 'a', "RSA private key", new JCApduData(
                                                                                                          "rsa private key modulus",
                                                                                                          null,
                                                                                                          null));
    /**
     * The private exponent for RSA signing. It is required on both RSA generation paths, including
     * the CRT path.
     */
    static Option privatekeyExpRsaOpt = new Option("--rsaprivexp", 'e', "RSA private key", new JCApduData(
                                                                                                          "rsa private key exponent",
                                                                                                          null,
                                                                                                          null));

    /**
     * This flag has a null argument spec, so only isSet matters. When set, RSA genSign takes the
     * CRT path and requires the prime and coefficient options below in addition to the plain-path
     * inputs.
     */
    static Option crtOpt = new Option("--crtparams", 'c', "Provide the RSA private key parameters in CRT format", null);

    /**
     * Short letters such as 'p', 'l' and 'k' are also used by options in keygenOpts and elsewhere.
     * Each command parses only its own spec, so the letters never compete within one command.
     */
    static Option rsaCrtPrimePOpt = new Option("--rsaprimep",
            'p',
            "RSA prime factor P",
            new JCApduData("prime factor P", null, null));
    static Option rsaCrtPrimeQOpt = new Option("--rsaprimeq",
            'q',
            "RSA prime factor Q",
            new JCApduData("prime factor Q", null, null));
    /**
     * With the Q exponent, this gives the two CRT exponents that getSignatureCrt receives after
     * the primes, in the order P then Q.
     */
    static Option rsaCrtPrimeExpPOpt = new Option("--primeexpP",
            't',
            "RSA prime exponent dP",
            new JCApduData("prime exponent dP", null, null));
    static Option rsaCrtPrimeExpQOpt = new Option("--primeexpQ",
            'u',
            "RSA prime exponent dQ",
            new JCApduData("prime exponent dQ", null, null));
    /**
     * The CRT coefficient, passed as the last key component to getSignatureCrt, just before the
     * hash name.
     */
    static Option rsaCrtCoeffOpt = new Option("--crtcoeff", 'v', "RSA Crt coefficient qInv or PQ", new JCApduData(
                                                                                                                  "Crt coefficient qInv",
                                                                                                                  null,
                                                                                                                  null));

    /**
     * The public modulus, used only for RSA verification. Signing takes its modulus from the
     * private modulus option instead.
     */
    static Option publickeyModRsaOpt = new Option("--rsapubmod", 'k', "RSA public key", new JCApduData(
                                                                                                       "rsa public key modulus",
                                                                                                       null,
                                                                                                       null));
    /**
     * The public exponent is needed for RSA verification and is also part of the CRT signing
     * input. On the CRT path runSign passes it to getSignatureCrt next to the private exponent.
     */
    static Option publickeyExpRsaOpt = new Option("--rsapubexp", 'l', "RSA public key", new JCApduData(
                                                                                                       "rsa public key exponent",
                                                                                                       null,
                                                                                                       null));
    /**
     * When this option is absent, every RSA branch passes hashAlgo as null to the engine. The
     * given string is forwarded unchanged and is not checked against HASH_SHA1 or HASH_SHA2.
     */
    static Option hashAlgoOpt = new Option("--hash", 'h',
            "Hash algorithm supported for RSA. SHA1 and SHA2 are supported\n", new StringData("hash algorithm", null, null));

    /**
     * All ECDSA and RSA inputs share this one set. runSign decides which are mandatory from the
     * mode, the operation and the CRT flag; the parser alone does not enforce them.
     */
    static OptionSet signOpts = new OptionSet(new Option[] {
            messageOpt,
            privatekeyOpt,
            publickeyXOpt,
            publickeyYOpt,
            signatureROpt,
            signatureSOpt,
            privatekeyModRsaOpt,
            privatekeyExpRsaOpt,
            crtOpt,
            rsaCrtPrimePOpt,
            rsaCrtPrimeQOpt,
            rsaCrtPrimeExpPOpt,
            rsaCrtPrimeExpQOpt,
            rsaCrtCoeffOpt,
            publickeyModRsaOpt,
            publickeyExpRsaOpt,
            signatureRsaOpt,
            hashAlgoOpt, }, null);

    /**
     * The mode and the operation are separate eaters ahead of signOpts, the same layout as
     * keygenSpec. Like keygen, sign has no data or pattern eater.
     */
    static ArgBlock signSpec = new ArgBlock(new ArgEater[] {
            signciphOpt,
            operationOpt,
            signOpts, }, "ECDSA: \n"
                         + "This command generates the ECDSA signature (r,s)for the message input using ECC private key parameters \n"
                         + "And also verifies the signature using ECC public key parameters as input. \n"
                         + "\n"
                         + "For intializing the EC curve parameters for ECDSA, Initialize the following global variables with hex strings using /set-var command, else 'P-256' curve will be used.\n"
                         + " ECC_CURVEPARAM_P - The prime p \n"
                         + " ECC_CURVEPARAM_A - EC curve coefficient a \n"
                         + " ECC_CURVEPARAM_B - EC curve coefficient b  \n"
                         + " ECC_CURVEPARAM_G - The base point G(Gx,Gy) \n"
                         + " ECC_CURVEPARAM_N - The order of G \n"
                         + "\n"
                         + "Generated signature will be stored in SIGNATURE_ECDSA_R \n"
                         + " and SIGNATURE_ECDSA_S env variables. \n"
                         + "\n"
                         + "RSA: \n"
                         + "This command generates the RSA signature for the message input using RSA private key parameters. \n"
                         + "\n"
                         + "RSA private key parameters can be given in either of the following 2 representations:  \n"
                         + "     1. RSA modulus and RSA private key exponent\n"
                         + "     2. RSA CRT parameters: \n"
                         + "\t\tRSA modulus, RSA public exponent, RSA private exponent,\n"
                         + "\t\tprime factor P, prime factor Q, prime Exponent dP, prime exponent dQ, crt Coefficient qInv\n"
                         + "\n"
                         + "Generated signature will be stored in SIGNATURE_RSA env variable. \n"
                         + "\n"
                         + "Result of the signature verification will be stored in VERIFY_SIGN \n" + "", MODE_TWO, false);

    /*
     * ----------------------------------------------------------------------
     * Constructor
     */

    /**
     * Create a new crypto plugin.
     */
    public CryptoPlugin()
    {
    }

    /*
     * ----------------------------------------------------------------------
     * Standard stuff
     */

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.jc.tools.OPAppletPlugin#getCommand(int)
     */
    @Override
    public String getCommand(int headIndex)
    {
        // headIndex indexes the combined array built by getCommands, with inherited commands first
        // and own commands after them. allCommands stays null until getCommands has run, so
        // getCommands must be called first.
        int index = headIndex;
        // This bounds check turns negative or too-large indices into the sentinel string instead
        // of an array access. For example, with 13 commands, index 13 returns "CMD_NOT_SUPPORTED".
        if (index >= 0 && index < allCommands.length) {
            return allCommands[index];
        }
        // This sentinel matches no name that execute dispatches on itself, so such a head would be
        // forwarded to the superclass.
        return "CMD_NOT_SUPPORTED";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.jc.tools.OPAppletPlugin#getCommands()
     */
    @Override
    public String[] getCommands()
    {

        // The combined list is built once and cached in a static field. Every later call, from any
        // instance, returns the same array, filled from the superclass list seen on the first
        // call.
        if (null == allCommands) {
            String[] inherited = super.getCommands();
            // Sized for both lists. For example, 5 inherited names plus the 8 own names give an
            // array of 13.
            allCommands = new String[inherited.length + ownCommands.length];
            int index = 0;
            // One shared index runs through both loops. Inherited names fill positions 0 to
            // inherited.length - 1, and own names continue from there without a gap.
            for (int u = 0; u < inherited.length; u++, index++) {
                allCommands[index] = inherited[u];
            }
            for (int u = 0; u < ownCommands.length; u++, index++) {
                allCommands[index] = ownCommands[u];
            }
        }
        // The cached array itself is returned, so a caller that writes into it changes the list
        // that getCommand reads.
        return allCommands;
    }

    /**
     * Dispatch compares the head string against each own command name. headIndex and argv are
     * passed to the run methods for their own parsing, while argc is used only when forwarding to
     * the superclass.
     */
    @Override
    public void execute(int headIndex, String head, int argc, String argv[])
    {

        /*
         * Dispatch all commands
         */

        if ("encrypt".equals(head)) {
            runEncrypt(headIndex, head, argv);
        } else if ("decrypt".equals(head)) {
            runDecrypt(headIndex, head, argv);
        } else if ("mac".equals(head)) {
            runMac(headIndex, head, argv);
        } else if ("pad".equals(head)) {
            runPad(headIndex, head, argv);
        } else if ("unpad".equals(head)) {
            runUnpad(headIndex, head, argv);
        } else if ("hash".equals(head)) {
            runHash(headIndex, head, argv);
        } else if ("keygen".equals(head)) {
            runKeygen(headIndex, head, argv);
        } else if ("sign".equals(head)) {
            runSign(headIndex, head, argv);
        } else {
            // Any head not handled here, including the inherited commands, goes to the superclass
            // with the original arguments.
            super.execute(headIndex, head, argc, argv);
            return;
        }
    }

    /*
     * ----------------------------------------------------------------------
     * Specific commands
     */

    /**
     * This command computes a message digest over the provided data.
     * The 'mode' determines the digest algorithm. It defaults to
     * 'SHA-1' if no mode is explicitely requested.
     */
    private void runHash(int headIndex, String head, String[] argv)
    {

        byte[] data = EMPTY_DATA;
        byte[] result;
        String hexResult;
        String algo = DEFAULT_HASH_ALGORITHM;

        /*
         * Execute arguments
         */

        if (!execute(headIndex, head, argv, hashSpec)) {
            return;
        }

        /*
         * Prepare data
         */

        data = cmdData.getData();
        // Omitted data becomes an empty array, so hash without data produces the digest of zero
        // bytes rather than an error.
        if (null == data) {
            data = EMPTY_DATA;
        }

        // bytesToHex can yield null, so each result is replaced by an empty string before it is
        // printed or stored; the same guard is repeated for every hex conversion below.
        hexResult = CardHelper.bytesToHex(data);
        if (hexResult == null) {
            hexResult = "";
        }
        if (JCShell.trace) {
            JCShell.println("[" + head + "]" + ARROW_OUT + hexResult);
        }

        /*
         * Check if algorithm is given explicitly
         */
        if (hashOpt.isSet()) {
            // An explicit -m overrides the SHA1 default. The string is handed to the engine
            // unchanged, so it must be one of the names the engine's digest accepts.
            algo = ((StringData) hashOpt.getArgSpec()).getString();
        }

        /*
         * Execute operation
         */

        try {
            // Any exception from the engine is reported with toString, which includes the
            // exception class, and the command ends without setting a return value or checking
            // patterns.
            result = this.engine.digest(data, algo);
        } catch (Exception e) {
            JCShell.error(e.toString());
            return;
        }

        /*
         * Show result
         */

        hexResult = CardHelper.bytesToHex(result);
        if (hexResult == null) {
            hexResult = "";
        }
        if (JCShell.trace) {
            JCShell.println("[" + head + "]" + ARROW_IN + hexResult);
        }
        // The return value is set before the pattern check, so the digest is available even when a
        // later pattern mismatch reports an error.
        JCShell.setReturnValue(hexResult);

        /*
         * Verify response data
         */

        if (rspData.numberOfArgs() > 0) {
            // The boolean result of the check is not used here. A mismatch shows up only as the
            // error message printed by checkExpectedResult.
            checkExpectedResult(rspData, rspArgs, result);
        }
    }

    /**
     * This command performs a cryptographic encryption. The 'mode' determines
     * the cipher algorithm to be used. If it is absent, it defaults to 'DES/CBC'.
     * If 'CBC' is chosen, an initialization vector may be provided. If no
     * initialization vector is given, it defaults to all bits set to '0'. If no
     * 'CBC' mode is chosen, the initialization vector is ignored at all.
     * The padding algorithm is applied to the input data as long as no 'NOPAD'
     * padding algorithm has been selected.
     * If no key has been provided, the
     * current session key for confidentiality (K_DEK) out of JCShell's
     * repository is used as default. In this case, the type of the related
     * key management key defines the mode of operation unless the mode option
     * is provided.
     */
    private void runEncrypt(int headIndex, String head, String[] argv)
    {

        byte[] key;
        byte[] iv = null;
        byte[] data;
        byte[] result;
        String hexResult;
        String mode = DEFAULT_CIPHER;
        String pad = DEFAULT_PAD_ALGORITHM;

        /*
         * Execute arguments
         */

        if (!execute(headIndex, head, argv, encSpec)) {
            return;
        }

        /*
         * Prepare key: explicit key or the session key for confidentiality (K_DEK, index 3)
         */

        if (keyOpt.isSet()) {
            // An explicit -k always wins. getData returns the bytes parsed from the data syntax,
            // so "#(...)" length prefixes are already expanded in the key.
            key = ((JCApduData) keyOpt.getArgSpec()).getData();
        } else {
            // Without -k, the key comes from the applet's session key store. The cast relies on
            // setApplet having wrapped the applet as an OPCrypto.
            key = ((OPCrypto) getApplet()).getSessionKey(3);
        }
        // A null key, from the option or from an empty session slot, stops the command before any
        // data is read.
        if (null == key) {
            JCShell.error("No valid key provided!");
            return;
        }

        /*
         * Prepare data
         */

        data = cmdData.getData();
        // Omitted plaintext becomes empty. With a padding algorithm other than NOPAD, the engine
        // therefore still receives the empty input together with the padding name.
        if (null == data) {
            data = EMPTY_DATA;
        }

        hexResult = CardHelper.bytesToHex(data);
        if (hexResult == null) {
            hexResult = "";
        }
        if (JCShell.trace) {
            JCShell.println("[" + head + "]" + ARROW_OUT + hexResult);
        }

        /*
         * Check mode: if mode is provided, it overrides the mode bound
         * to the session key.
         */

        if (ciphOpt.isSet()) {
            // Mode is chosen in three steps: an explicit -m wins; otherwise, if the session key
            // was used, the mode bound to that key applies; otherwise DES/CBC stays. For example,
            // -k 0102...10 without -m encrypts with DES/CBC.
            mode = ((StringData) ciphOpt.getArgSpec()).getString();
        } else if (!keyOpt.isSet()) {
            OPCrypto opApplet = (OPCrypto) getApplet();
            mode = opApplet.getSessionKeyMode(3);
        }
        // An empty mode can only come from the session key branch, or from an explicitly empty -m
        // argument. Either way the command stops before calling the engine.
        if ("".equals(mode)) {
            JCShell.error("Unsupported cryptographic "
                          + "algorithm bound to the key");
            return;
        }

        /*
         * Check padding
         */

        if (padOpt.isSet()) {
            // Padding stays M2 unless -p is given. Per the cipher help, AES accepts only NOPAD or
            // M4, so AES calls generally need an explicit -p.
            pad = ((StringData) padOpt.getArgSpec()).getString();
        }

        /*
         * Check initialization vector
         */

        if (ivOpt.isSet()) {
            // iv stays null when -i is absent, and null is what engine.encrypt receives. Per the
            // command help, the IV then defaults to all zero bits.
            iv = ((JCApduData) ivOpt.getArgSpec()).getData();
        }

        /*
         * Execute operation
         */

        try {
            // The argument order to the engine is data, mode, key, pad, iv; decrypt uses the same
            // order.
            result = this.engine.encrypt(data, mode, key, pad, iv);
        } catch (Exception e) {
            // Only the exception message is shown, unlike runHash, which prints the whole
            // exception with toString.
            JCShell.error(e.getMessage());
            return;
        }

        /*
         * Show result
         */

        hexResult = CardHelper.bytesToHex(result);
        if (hexResult == null) {
            hexResult = "";
        }
        if (JCShell.trace) {
            JCShell.println("[" + head + "]" + ARROW_IN + hexResult);
        }
        JCShell.setReturnValue(hexResult);

        /*
         * Verify response data
         */

        if (rspData.numberOfArgs() > 0) {
            checkExpectedResult(rspData, rspArgs, result);
        }
    }

    /**
     * This command performs a cryptographic decryption. The 'mode' determines
     * the cipher algorithm to be used. If it is absent, it defaults to 'DES/CBC'.
     * If 'CBC' is chosen, an initialization vector may be provided. If no
     * initialization vector is given, it defaults to all bits set to '0'. If no
     * 'CBC' mode is chosen, the initialization vector is ignored at all.
     * The padding algorithm is applied to the input data as long as no 'NOPAD'
     * padding algorithm has been selected.
     * If no key has been provided, the
     * current session key for confidentiality (K_DEK) out of JCShell's
     * repository is used as default. In this case, the type of the related
     * key management key defines the mode of operation unless the mode option
     * is provided.
     */
    private void runDecrypt(int headIndex, String head, String[] argv)
    {

        byte[] key;
        byte[] iv = null;
        byte[] data;
        byte[] result;
        String hexResult;
        String mode = DEFAULT_CIPHER;
        String pad = DEFAULT_PAD_ALGORITHM;

        /*
         * Execute arguments
         */

        if (!execute(headIndex, head, argv, decSpec)) {
            return;
        }

        /*
         * Prepare key: explicit key or the session key for confidentiality (K_DEK, index 3)
         */

        if (keyOpt.isSet()) {
            // Key selection matches runEncrypt: -k first, otherwise the session key from the same
            // slot.
            key = ((JCApduData) keyOpt.getArgSpec()).getData();
        } else {
            key = ((OPCrypto) getApplet()).getSessionKey(3);
        }
        // Decryption checks the key before it looks at the data, so a missing key is reported even
        // when the data is also missing.
        if (null == key) {
            JCShell.error("No valid key provided!");
            return;
        }

        /*
         * Check mode: if mode is provided, it overrides the mode bound
         * to the session key.
         */

        if (ciphOpt.isSet()) {
            // The mode is resolved with the same three steps as in runEncrypt. Here this happens
            // before the data is read, so a bad session-key mode is reported first.
            mode = ((StringData) ciphOpt.getArgSpec()).getString();
        } else if (!keyOpt.isSet()) {
            OPCrypto opApplet = (OPCrypto) getApplet();
            mode = opApplet.getSessionKeyMode(3);
        }

        /*
         * An empty mode means no supported algorithm is bound to the key
         */

        if ("".equals(mode)) {
            JCShell.error("Unsupported cryptographic algorithm bound to the key");
            return;
        }

        /*
         * Check data: cipher data is required
         */

        data = cmdData.getData();
        // Unlike encryption, an empty or missing ciphertext is rejected, since there is no block
        // to decrypt.
        if (null == data || data.length == 0) {
            JCShell.error("No cipher data provided");
            return;
        }

        hexResult = CardHelper.bytesToHex(data);
        if (hexResult == null) {
            hexResult = "";
        }
        if (JCShell.trace) {
            JCShell.println("[" + head + "]" + ARROW_OUT + hexResult);
        }

        /*
         * Check padding
         */

        if (padOpt.isSet()) {
            // The pad default is M2 here as well. Unless -p is given, the engine is told the
            // plaintext carries M2 padding.
            pad = ((StringData) padOpt.getArgSpec()).getString();
        }

        /*
         * Check initialization vector
         */

        if (ivOpt.isSet()) {
            // When -i is absent, iv stays null and is passed to engine.decrypt that way, mirroring
            // runEncrypt.
            iv = ((JCApduData) ivOpt.getArgSpec()).getData();
        }

        /*
         * Execute operation
         */

        try {
            // Padding problems and key or mode errors surface as exceptions from engine.decrypt.
            // They are reported by message, and the command ends without a return value.
            result = this.engine.decrypt(data, mode, key, pad, iv);
        } catch (Exception e) {
            JCShell.error(e.getMessage());
            return;
        }

        /*
         * Show result
         */

        hexResult = CardHelper.bytesToHex(result);
        if (hexResult == null) {
            hexResult = "";
        }
        if (JCShell.trace) {
            JCShell.println("[" + head + "]" + ARROW_IN + hexResult);
        }
        JCShell.setReturnValue(hexResult);

        /*
         * Verify response data
         */

        if (rspData.numberOfArgs() > 0) {
            checkExpectedResult(rspData, rspArgs, result);
        }
    }

    /**
     * This command calculates the MAC (message authentication code)
     * across the provided data. As long as no 'NOPAD' option has been
     * specified for the padding algorithm to be applied, the provided
     * data will be padded before it goes into the cryptographic
     * operation. If no initialization vector is provided, a vector
     * is used with all bits set to '0'. If no mode of operation is
     * is provided, the default will apply. If no key is provided,
     * the current session key for integrity (K_CMAC) out of JCShell's
     * repository is used as default. In this case, it is verified that
     * the type of the corresponding key management key indeed belongs to
     * the DES algorithm unless The provision the mode of operation is
     * provided. The provision of data is optional. If no data is
     * provided, only padding pattern will feed the mac algorithm.
     */
    private void runMac(int headIndex, String head, String[] argv)
    {

        byte[] key;
        // Unlike encrypt and decrypt, the MAC starts from CryptoHelper.DEFAULT_IV rather than
        // null, so the engine always receives an IV array.
        byte[] iv = CryptoHelper.DEFAULT_IV;
        byte[] data;
        byte[] result;
        String hexResult;
        String mode = DEFAULT_MAC_ALGORITHM;
        String pad = DEFAULT_PAD_ALGORITHM;

        /*
         * Execute arguments
         */

        if (!execute(headIndex, head, argv, macSpec)) {
            return;
        }

        /*
         * Prepare key: explicit key or the session key for integrity (K_CMAC, index 0)
         */

        if (keyOpt.isSet()) {
            key = ((JCApduData) keyOpt.getArgSpec()).getData();
        } else {
            // Without -k, the key comes from a different session key slot than the one encrypt and
            // decrypt use, as the comment above records.
            key = ((OPCrypto) getApplet()).getSessionKey(0);
        }
        if (null == key) {
            JCShell.error("No valid key provided!");
            return;
        }

        /*
         * Check mode: if neither key nor mode is given, the session key
         * must be bound to a supported algorithm
         */

        if (!keyOpt.isSet() && !macOpt.isSet()) {
            OPCrypto opApplet = (OPCrypto) getApplet();
            if ("".equals(opApplet.getSessionKeyMode(0))) {
                JCShell.error("Unsupported cryptographic algorithm bound to the key");
                return;
            }
        }

        /*
         * Prepare data: note that data is not required in MAC
         * operations since the padding algorithm will feed the
         * input with padding pattern
         */

        data = cmdData.getData();
        // Empty data is accepted. With padding, the MAC is then computed over the padding block
        // alone, as the command help states.
        if (null == data) {
            data = EMPTY_DATA;
        }

        hexResult = CardHelper.bytesToHex(data);
        if (hexResult == null) {
            hexResult = "";
        }
        if (JCShell.trace) {
            JCShell.println("[" + head + "]" + ARROW_OUT + hexResult);
        }

        /*
         * Check mode
         */

        if (macOpt.isSet()) {
            // -m replaces the M3 default with one of the M1 to M7 names from the MAC help, passed
            // on unchanged.
            mode = ((StringData) macOpt.getArgSpec()).getString();
        }

        /*
         * Check padding
         */

        if (padOpt.isSet()) {
            pad = ((StringData) padOpt.getArgSpec()).getString();
        }

        /*
         * Check initialization vector
         */

        if (ivOpt.isSet()) {
            // An explicit -i replaces DEFAULT_IV entirely. Its length is not checked here, so the
            // engine sees exactly the bytes given.
            iv = ((JCApduData) ivOpt.getArgSpec()).getData();
        }

        /*
         * Execute operation
         */

        try {
            result = this.engine.mac(data, mode, key, pad, iv);
        } catch (Exception e) {
            // The failure message gets a fixed prefix, which sets MAC errors apart from the plain
            // messages of the other commands.
            JCShell.error("MAC computation failed :: " + e.getMessage());
            return;
        }

        /*
         * Show result
         */

        hexResult = CardHelper.bytesToHex(result);
        if (hexResult == null) {
            hexResult = "";
        }
        if (JCShell.trace) {
            JCShell.println("[" + head + "]" + ARROW_IN + hexResult);
        }
        JCShell.setReturnValue(hexResult);

        /*
         * Verify response data
         */

        if (rspData.numberOfArgs() > 0) {
            checkExpectedResult(rspData, rspArgs, result);
        }
    }

    /**
     * This command pads the provided data according to the specified
     * padding algorithm. A pattern may be provided to check the expected
     * result.
     */
    private void runPad(int headIndex, String head, String[] argv)
    {

        byte[] data;
        byte[] result;
        String hexResult;
        String pad = DEFAULT_PAD_ALGORITHM;
        // The block size defaults to defaultBlockSize, which is 8 bytes. For example, M2 padding
        // of the three bytes 010203 to 8 bytes adds one 80 byte and four 00 bytes.
        int blocksize = defaultBlockSize;

        /*
         * Execute arguments
         */

        if (!execute(headIndex, head, argv, padSpec)) {
            return;
        }

        /*
         * Check padding and blocksize
         */

        if (padOpt.isSet()) {
            pad = ((StringData) padOpt.getArgSpec()).getString();
        }
        if (bsOpt.isSet()) {
            // The -b value comes from IntegerData. bsOpt's constructor gives 512 as its upper
            // bound, and the value is passed to engine.pad unchanged.
            blocksize = ((IntegerData) bsOpt.getArgSpec()).getInt();
        }

        /*
         * Prepare data: note that data is not required in padding
         * operations since the padding algorithm will feed the
         * input with padding pattern
         */

        data = cmdData.getData();
        // Missing data is padded as an empty array, so pad alone can produce a block that consists
        // only of padding.
        if (null == data) {
            data = EMPTY_DATA;
        }

        hexResult = CardHelper.bytesToHex(data);
        if (hexResult == null) {
            hexResult = "";
        }
        if (JCShell.trace) {
            JCShell.println("[" + head + "]" + ARROW_OUT + hexResult);
        }

        /*
         * Execute operation
         */

        try {
            // engine.pad receives the data, the algorithm name and the block size in that order.
            // An unknown algorithm name surfaces here as an exception message.
            result = this.engine.pad(data, pad, blocksize);
        } catch (Exception e) {
            JCShell.error(e.getMessage());
            return;
        }

        /*
         * Show result
         */

        hexResult = CardHelper.bytesToHex(result);
        if (hexResult == null) {
            hexResult = "";
        }
        if (JCShell.trace) {
            JCShell.println("[" + head + "]" + ARROW_IN + hexResult);
        }
        JCShell.setReturnValue(hexResult);

        /*
         * Verify response data
         */

        if (rspData.numberOfArgs() > 0) {
            checkExpectedResult(rspData, rspArgs, result);
        }
    }

    /**
     * This command unpads the provided data according to the specified
     * padding algorithm. An error will be raised, if the data is not
     * correctly padded. A pattern may be provided to check the expected
     * result.
     */
    private void runUnpad(int headIndex, String head, String[] argv)
    {

        byte[] data;
        byte[] result;
        String hexResult;
        String pad = DEFAULT_PAD_ALGORITHM;
        int blocksize = defaultBlockSize;

        /*
         * Execute arguments
         */

        if (!execute(headIndex, head, argv, unpadSpec)) {
            return;
        }

        /*
         * Check padding and blocksize
         */

        if (padOpt.isSet()) {
            pad = ((StringData) padOpt.getArgSpec()).getString();
        }
        if (bsOpt.isSet()) {
            blocksize = ((IntegerData) bsOpt.getArgSpec()).getInt();
        }

        /*
         * Prepare data
         */

        data = cmdData.getData();
        // Unpad needs at least one byte. Missing or empty data stops the command before the engine
        // is called.
        if (null == data || data.length == 0) {
            JCShell.error("No data to unpad provided");
            return;
        }

        if (JCShell.trace) {
            // This trace line converts the data inline without the null guard used elsewhere; the
            // data is non-empty at this point.
            JCShell.println("[" + head + "]" + ARROW_OUT + CardHelper.bytesToHex(data));
        }

        /*
         * Execute operation
         */

        try {
            // Badly padded input shows up as an exception from engine.unpad. It is reported by
            // message, and no return value is set.
            result = this.engine.unpad(data, pad, blocksize);
        } catch (Exception e) {
            JCShell.error(e.getMessage());
            return;
        }

        /*
         * Show result
         */

        hexResult = CardHelper.bytesToHex(result);
        if (hexResult == null) {
            hexResult = "";
        }
        if (JCShell.trace) {
            JCShell.println("[" + head + "]" + ARROW_IN + hexResult);
        }
        JCShell.setReturnValue(hexResult);

        /*
         * Verify response data
         */

        if (rspData.numberOfArgs() > 0) {
            checkExpectedResult(rspData, rspArgs, result);
        }
    }

    /**
     * Generates an RSA key pair, or runs an ECC key pair or shared-secret operation, depending on
     * -m. Results are written to shell variables: scope 0 when JCShell.scriptLevel is 0, scope 2
     * otherwise. The engine keeps the generated key material between calls, so the component
     * getters must follow the generation call.
     */
    private void runKeygen(int headIndex, String head, String[] argv)
    {

        /*
         * Execute arguments
         */

        if (!execute(headIndex, head, argv, keygenSpec)) {
            return;
        }

        /*
         * Check algorithm
         */

        String mode = "";
        if (keygenciphOpt.isSet()) {
            mode = ((StringData) keygenciphOpt.getArgSpec()).getString();
        }
        // The mode must start with RSA or "ECC". An absent -m leaves mode empty, which fails this
        // test.
        if (!(mode.startsWith(RSA) || mode.startsWith("ECC"))) {
            JCShell.error("Only RSA and ECC is supported in keygen");
            return;
        }
        // The public exponent is checked here, before any engine work, so a missing -p fails fast
        // for RSA.
        if (mode.startsWith(RSA) && !pubExponentRSAOpt.isSet()) {
            JCShell.error("Please provide the public exponent");
            return;
        }
        // keyLenRSA stays 0 when -l is absent, and that 0 is still passed to getRsaPublicKey
        // below.
        int keyLenRSA = 0;
        if (keylenRSAOpt.isSet()) {
            keyLenRSA = ((IntegerData) keylenRSAOpt.getArgSpec()).getInt();
        }

        // RSA keygen
        if (mode.startsWith(RSA)) {

            byte[] pubExp = ((JCApduData) pubExponentRSAOpt.getArgSpec()).getData();
            byte[] privKey = null;
            byte[] pubKey = null;

            // Generate RSA key pair with the given public exponent
            try {
                if (keylenRSAOpt.isSet()) {
                    // The presence of -l decides between sized and default-size generation. In
                    // both cases the returned array is the private key that getRsaPublicKey then
                    // uses.
                    privKey = engine.generateRsaKeyPairOfSize(pubExp, keyLenRSA);
                } else {
                    privKey = engine.generateRsaKeyPair(pubExp);
                }
                // The public key is built from the fresh private key, the exponent and the length.
                // Per the keygen help, it is in the same length-value layout as the private key.
                pubKey = engine.getRsaPublicKey(privKey, pubExp, keyLenRSA);

                // These getters take no arguments, so they read the CRT components kept inside the
                // engine from the generation call above. Calling them before generation would not
                // give values for this key.
                byte[] RsaPrivKeyP = engine.getRsaPrivateKeyP();
                byte[] RsaPrivKeyQ = engine.getRsaPrivateKeyQ();
                byte[] RsaPrivKeydP = engine.getRsaPrivateKeydP();
                byte[] RsaPrivKeydQ = engine.getRsaPrivateKeydQ();
                byte[] RsaPrivKeyPQ = engine.getRsaPrivateKeyPQ();

                // Set the public key and private key into environment.
                if (JCShell.scriptLevel == 0) {
                    JCShell.setVariable(0, "KEY_RSA_PublicKey", CardHelper.bytesToHex(pubKey));
                    JCShell.setVariable(0, "KEY_RSA_PrivateKey", CardHelper.bytesToHex(privKey));
                    JCShell.setVariable(0, "KEY_RSA_PrivateKey_P", CardHelper.bytesToHex(RsaPrivKeyP));
                    JCShell.setVariable(0, "KEY_RSA_PrivateKey_Q", CardHelper.bytesToHex(RsaPrivKeyQ));
                    JCShell.setVariable(0, "KEY_RSA_PrivateKey_dP", CardHelper.bytesToHex(RsaPrivKeydP));
                    JCShell.setVariable(0, "KEY_RSA_PrivateKey_dQ", CardHelper.bytesToHex(RsaPrivKeydQ));
                    JCShell.setVariable(0, "KEY_RSA_PrivateKey_PQ", CardHelper.bytesToHex(RsaPrivKeyPQ));
                } else {
                    JCShell.setVariable(2, "KEY_RSA_PublicKey", CardHelper.bytesToHex(pubKey));
                    JCShell.setVariable(2, "KEY_RSA_PrivateKey", CardHelper.bytesToHex(privKey));
                    JCShell.setVariable(2, "KEY_RSA_PrivateKey_P", CardHelper.bytesToHex(RsaPrivKeyP));
                    JCShell.setVariable(2, "KEY_RSA_PrivateKey_Q", CardHelper.bytesToHex(RsaPrivKeyQ));
                    JCShell.setVariable(2, "KEY_RSA_PrivateKey_dP", CardHelper.bytesToHex(RsaPrivKeydP));
                    JCShell.setVariable(2, "KEY_RSA_PrivateKey_dQ", CardHelper.bytesToHex(RsaPrivKeydQ));
                    JCShell.setVariable(2, "KEY_RSA_PrivateKey_PQ", CardHelper.bytesToHex(RsaPrivKeyPQ));
                }

            } catch (Exception e) {
                // Any failure, in generation or in setting the variables, is reported by message.
                // Variables already written before the failure stay set.
                JCShell.error(e.getMessage());
            }
        } else if (mode.startsWith("ECC")) {
            String op = "";

            // ECC needs an explicit operation. The check happens before the curve setup, so
            // nothing in the engine changes when -o is missing.
            if (!eccOperationOpt.isSet()) {
                JCShell.error("Please provide the ECC operation to be performed");
                return;
            }

            op = ((StringData) eccOperationOpt.getArgSpec()).getString();

            // use the EC curve params from global variables if all are set, else the default curve
            if (JCShell.getVariable(0, "ECC_CURVEPARAM_P") != null
                && JCShell.getVariable(0, "ECC_CURVEPARAM_A") != null
                && JCShell.getVariable(0, "ECC_CURVEPARAM_B") != null
                && JCShell.getVariable(0, "ECC_CURVEPARAM_G") != null
                && JCShell.getVariable(0, "ECC_CURVEPARAM_N") != null) {
                String P_HEX = (String) JCShell.getVariable(0, "ECC_CURVEPARAM_P");
                String A_HEX = (String) JCShell.getVariable(0, "ECC_CURVEPARAM_A");
                String B_HEX = (String) JCShell.getVariable(0, "ECC_CURVEPARAM_B");
                String G_HEX = (String) JCShell.getVariable(0, "ECC_CURVEPARAM_G");
                String N_HEX = (String) JCShell.getVariable(0, "ECC_CURVEPARAM_N");
                // The five hex strings are passed as stored, in the order p, a, b, G, n, and the
                // engine parses them.
                engine.initEcc(P_HEX, A_HEX, B_HEX, G_HEX, N_HEX);
            } else {
                engine.resetEcc();
            }

            if (op.equals("keypairgen")) {

                try {
                    // Generate an ephemeral EC key pair
                    engine.generateEphemeralKeyPair();

                    if (JCShell.scriptLevel == 0) {
                        JCShell.setVariable(0, "KEY_ECC_PublicKeyX", CardHelper.bytesToHex(engine.getEccPublicKeyX()));
                        JCShell.setVariable(0, "KEY_ECC_PublicKeyY", CardHelper.bytesToHex(engine.getEccPublicKeyY()));
                        JCShell.setVariable(0, "KEY_ECC_PrivateKey", CardHelper.bytesToHex(engine.getEccPrivateKey()));
                    } else {
                        JCShell.setVariable(2, "KEY_ECC_PublicKeyX", CardHelper.bytesToHex(engine.getEccPublicKeyX()));
                        JCShell.setVariable(2, "KEY_ECC_PublicKeyY", CardHelper.bytesToHex(engine.getEccPublicKeyY()));
                        JCShell.setVariable(2, "KEY_ECC_PrivateKey", CardHelper.bytesToHex(engine.getEccPrivateKey()));
                    }
                } catch (NXPCryptoException e) {
                    JCShell.error(e.getMessage());
                }
            } else if (op.equals("calcShs")) {
                // Calculate the shared secret for the supplied parameters.
                if (!eccPrivatekeyOpt.isSet() || !eccPublickeyXOpt.isSet() || !eccPublickeyYOpt.isSet()) {
                    JCShell.error("Please provide the ECC private key and public key components to calculate the shared secret");
                    return;
                }

                byte[] x = ((JCApduData) eccPublickeyXOpt.getArgSpec()).getData();
                byte[] y = ((JCApduData) eccPublickeyYOpt.getArgSpec()).getData();
                byte[] priv = ((JCApduData) eccPrivatekeyOpt.getArgSpec()).getData();

                if (JCShell.scriptLevel == 0) {
                    // The shared secret is computed inside the variable call. Its hex form is
                    // stored in ECC_SharedSecret, in scope 0 at top level and scope 2 in a script.
                    JCShell.setVariable(0, "ECC_SharedSecret", CardHelper.bytesToHex(engine.calcSharedSecret(x, y, priv)));
                } else {
                    JCShell.setVariable(2, "ECC_SharedSecret", CardHelper.bytesToHex(engine.calcSharedSecret(x, y, priv)));
                }
            }
        }
    }

    /**
     * Generates or verifies an ECDSA or RSA signature chosen by -m and -o. The required inputs
     * depend on the algorithm, the operation and, for RSA, the CRT flag. Signatures and
     * verification results are written to shell variables, in scope 0 at top level and scope 2
     * inside a script.
     */
    private void runSign(int headIndex, String head, String[] argv)
    {

        /*
         * Execute arguments
         */

        if (!execute(headIndex, head, argv, signSpec)) {
            return;
        }

        // Check for algorithm type
        String algo = "";
        if (signciphOpt.isSet()) {
            algo = ((StringData) signciphOpt.getArgSpec()).getString();
        }
        // An absent -m leaves algo empty, so it fails this check. Any mode that starts with ECDSA
        // or RSA passes.
        if (!(algo.startsWith(ECDSA) || algo.startsWith(RSA))) {
            JCShell.error("Only RSA and ECDSA is supported");
            return;
        }

        String op = "";
        if (operationOpt.isSet()) {
            op = ((StringData) operationOpt.getArgSpec()).getString();
            // The operation must start with genSign or verifySign. The branches below then use
            // equals(GENSIGN) to choose generation.
            if (!(op.startsWith(GENSIGN) || op.startsWith(VERIFYSIGN))) {
                JCShell.error("Invalid operation");
                return;
            }

            // Generate and verify ECDSA signature
            if (algo.startsWith(ECDSA)) {
                // use the EC curve params from global variables if all are set, else the default curve
                if (JCShell.getVariable(0, "ECC_CURVEPARAM_P") != null
                    && JCShell.getVariable(0, "ECC_CURVEPARAM_A") != null
                    && JCShell.getVariable(0, "ECC_CURVEPARAM_B") != null
                    && JCShell.getVariable(0, "ECC_CURVEPARAM_G") != null
                    && JCShell.getVariable(0, "ECC_CURVEPARAM_N") != null) {
                    String P_HEX = (String) JCShell.getVariable(0, "ECC_CURVEPARAM_P");
                    String A_HEX = (String) JCShell.getVariable(0, "ECC_CURVEPARAM_A");
                    String B_HEX = (String) JCShell.getVariable(0, "ECC_CURVEPARAM_B");
                    String G_HEX = (String) JCShell.getVariable(0, "ECC_CURVEPARAM_G");
                    String N_HEX = (String) JCShell.getVariable(0, "ECC_CURVEPARAM_N");
                    engine.initEcc(P_HEX, A_HEX, B_HEX, G_HEX, N_HEX);
                } else {
                    engine.resetEcc();
                }

                // For ECDSA, only an exact genSign generates a signature; every other accepted
                // operation goes to the verification branch.
                if (op.equals(GENSIGN)) {
                    if (!messageOpt.isSet() || !privatekeyOpt.isSet()) {
                        JCShell.error("Please provide the required inputs: input message and private key parameters");
                        return;
                    }

                    byte[] key = ((JCApduData) privatekeyOpt.getArgSpec()).getData();
                    byte[] input = ((JCApduData) messageOpt.getArgSpec()).getData();

                    try {
                        // generate signature, split into r and s

                        byte[] sign = engine.genSign(key, input);
                        // The engine result is r followed by s, both of the length of the curve order.
                        byte[] sign_r = new byte[sign.length / 2];
                        // The engine returns r followed by s, so the array is cut in half. For
                        // example, a 64-byte result gives r = bytes 0 to 31 and s = bytes 32 to
                        // 63.
                        byte[] sign_s = new byte[sign.length / 2];

                        System.arraycopy(sign, 0, sign_r, 0, sign_r.length);
                        // s is copied starting at offset sign_r.length, right after r.
                        System.arraycopy(sign, sign_r.length, sign_s, 0, sign_s.length);

                        if (JCShell.scriptLevel == 0) {
                            JCShell.setVariable(0, "SIGNATURE_ECDSA_R", CardHelper.bytesToHex(sign_r));
                            JCShell.setVariable(0, "SIGNATURE_ECDSA_S", CardHelper.bytesToHex(sign_s));
                        } else {
                            JCShell.setVariable(2, "SIGNATURE_ECDSA_R", CardHelper.bytesToHex(sign_r));
                            JCShell.setVariable(2, "SIGNATURE_ECDSA_S", CardHelper.bytesToHex(sign_s));
                        }

                    } catch (Exception e) {
                        JCShell.error(e.getMessage());
                        return;
                    }
                } else {
                    // Verification needs the message, both public key coordinates and both
                    // signature halves; if any one is missing, nothing is computed.
                    if (!messageOpt.isSet() || !publickeyXOpt.isSet() || !publickeyYOpt.isSet() || !signatureROpt.isSet()
                        || !signatureSOpt.isSet()) {
                        JCShell.error("Please provide the required inputs: input message,public key parameters and signature to be verified.");
                        return;
                    }

                    // collect public key, message and signature
                    byte[] x = ((JCApduData) publickeyXOpt.getArgSpec()).getData();
                    byte[] y = ((JCApduData) publickeyYOpt.getArgSpec()).getData();
                    byte[] input = ((JCApduData) messageOpt.getArgSpec()).getData();
                    byte[] sign_r = ((JCApduData) signatureROpt.getArgSpec()).getData();
                    byte[] sign_s = ((JCApduData) signatureSOpt.getArgSpec()).getData();

                    boolean veri = false;
                    try {
                        // If the engine throws, the error is reported but veri stays false, so
                        // VERIFY_SIGN is still written as "FALSE".
                        veri = engine.verifySignature(x, y, sign_r, sign_s, input);
                    } catch (NXPCryptoException e) {
                        JCShell.error(e.getMessage());
                    }
                    String result = null;
                    // The result is stored as the text "TRUE" or "FALSE" so that scripts can
                    // compare it as a string.
                    if (veri) {
                        result = "TRUE";
                    } else {
                        result = "FALSE";
                    }
                    if (JCShell.scriptLevel == 0) {
                        JCShell.setVariable(0, "VERIFY_SIGN", result);
                    } else {
                        JCShell.setVariable(2, "VERIFY_SIGN", result);
                    }
                }
            }

            // Generate and verify RSA signature
            if (algo.startsWith(RSA)) {

                // Generate signature
                if (op.equals(GENSIGN)) {

                    // The CRT flag chooses between the full CRT parameter set and the plain
                    // modulus and private exponent pair.
                    if (crtOpt.isSet()) {
                        // CRT signing needs nine inputs, including the public exponent and the
                        // private modulus. If any is absent, the method stops before reading
                        // values.
                        if (!messageOpt.isSet() || !privatekeyModRsaOpt.isSet() || !publickeyExpRsaOpt.isSet() || !privatekeyExpRsaOpt.isSet()
                            || !rsaCrtPrimePOpt.isSet() || !rsaCrtPrimeQOpt.isSet() || !rsaCrtPrimeExpPOpt.isSet() || !rsaCrtPrimeExpQOpt.isSet()
                            || !rsaCrtCoeffOpt.isSet()) {
                            JCShell.error("Please provide the required RSA private key CRT inputs: input message, public exponent, private "
                                          + "exponent, prime factors P and Q, prime exponents dP and dQ, CRT coefficient qInv");
                            return;
                        }

                        byte[] pubExponent = ((JCApduData) publickeyExpRsaOpt.getArgSpec()).getData();
                        byte[] privExponent = ((JCApduData) privatekeyExpRsaOpt.getArgSpec()).getData();
                        byte[] modulus = ((JCApduData) privatekeyModRsaOpt.getArgSpec()).getData();
                        byte[] primeP = ((JCApduData) rsaCrtPrimePOpt.getArgSpec()).getData();
                        byte[] primeQ = ((JCApduData) rsaCrtPrimeQOpt.getArgSpec()).getData();
                        byte[] primeExpP = ((JCApduData) rsaCrtPrimeExpPOpt.getArgSpec()).getData();
                        byte[] primeExpQ = ((JCApduData) rsaCrtPrimeExpQOpt.getArgSpec()).getData();
                        byte[] crtCoeff = ((JCApduData) rsaCrtCoeffOpt.getArgSpec()).getData();
                        byte[] message = ((JCApduData) messageOpt.getArgSpec()).getData();
                        byte[] signature = null;
                        String hashAlgo = null;
                        // hashAlgo stays null without -h, and null is passed to the engine as the
                        // last argument.
                        if (hashAlgoOpt.isSet()) {
                            hashAlgo = ((StringData) hashAlgoOpt.getArgSpec()).getString();
                        }

                        try {
                            // The CRT parameters are passed in a fixed order: message, modulus,
                            // public exponent, private exponent, P, Q, dP, dQ, coefficient, hash.
                            signature = engine.getSignatureCrt(message,
                                                               modulus,
                                                               pubExponent,
                                                               privExponent,
                                                               primeP,
                                                               primeQ,
                                                               primeExpP,
                                                               primeExpQ,
                                                               crtCoeff,
                                                               hashAlgo);
                        } catch (NXPCryptoException e) {
                            JCShell.error(e.getMessage());
                        }

                        // The signature is written to SIGNATURE_RSA after the try, whether or not
                        // the engine call succeeded.
                        if (JCShell.scriptLevel == 0) {
                            JCShell.setVariable(0, "SIGNATURE_RSA", CardHelper.bytesToHex(signature));
                        } else {
                            JCShell.setVariable(2, "SIGNATURE_RSA", CardHelper.bytesToHex(signature));
                        }
                    } else {
                        // The plain path needs only the message, the private modulus and the
                        // private exponent. The public-key and CRT options are ignored here.
                        if (!messageOpt.isSet() || !privatekeyModRsaOpt.isSet() || !privatekeyExpRsaOpt.isSet()) {
                            JCShell.error("Please provide the required inputs: input message and RSA private key parameters, modulus and exponent");
                            return;
                        }

                        byte[] privExponent = ((JCApduData) privatekeyExpRsaOpt.getArgSpec()).getData();
                        byte[] modulus = ((JCApduData) privatekeyModRsaOpt.getArgSpec()).getData();
                        byte[] message = ((JCApduData) messageOpt.getArgSpec()).getData();
                        byte[] signature = null;
                        String hashAlgo = null;
                        if (hashAlgoOpt.isSet()) {
                            hashAlgo = ((StringData) hashAlgoOpt.getArgSpec()).getString();
                        }

                        try {
                            // Argument order: message, modulus, private exponent, hash name.
                            signature = engine.getSignature(message, modulus, privExponent, hashAlgo);
                        } catch (NXPCryptoException e) {
                            JCShell.error(e.getMessage());
                        }

                        if (JCShell.scriptLevel == 0) {
                            JCShell.setVariable(0, "SIGNATURE_RSA", CardHelper.bytesToHex(signature));
                        } else {
                            JCShell.setVariable(2, "SIGNATURE_RSA", CardHelper.bytesToHex(signature));
                        }
                    }
                } else {
                    // RSA verification takes the public modulus and exponent from their own
                    // options, separate from the private ones used for signing.
                    if (!messageOpt.isSet() || !publickeyModRsaOpt.isSet() || !publickeyExpRsaOpt.isSet() || !signatureRsaOpt.isSet()) {
                        JCShell.error("Please provide the required inputs: input message,public key parameters(modulus and exponent) "
                                      + "and signature to be verified.");
                        return;
                    }

                    byte[] modulus = ((JCApduData) publickeyModRsaOpt.getArgSpec()).getData();
                    byte[] publicExponent = ((JCApduData) publickeyExpRsaOpt.getArgSpec()).getData();
                    byte[] message = ((JCApduData) messageOpt.getArgSpec()).getData();
                    byte[] signature = ((JCApduData) signatureRsaOpt.getArgSpec()).getData();
                    String hashAlgo = null;
                    if (hashAlgoOpt.isSet()) {
                        hashAlgo = ((StringData) hashAlgoOpt.getArgSpec()).getString();
                    }

                    // engine.verifySign is called outside a try block, unlike the other engine
                    // calls in this method.
                    boolean ret = engine.verifySign(message,
                                                    signature,
                                                    modulus,
                                                    publicExponent,
                                                    hashAlgo);

                    // As in ECDSA verification, the outcome is stored as the string "TRUE" or
                    // "FALSE" in VERIFY_SIGN.
                    String result = null;
                    if (ret) {
                        result = "TRUE";
                    } else {
                        result = "FALSE";
                    }
                    if (JCShell.scriptLevel == 0) {
                        JCShell.setVariable(0, "VERIFY_SIGN", result);
                    } else {
                        JCShell.setVariable(2, "VERIFY_SIGN", result);
                    }
                }
            }
        } else {
            // This branch runs when -o is absent. It comes only after the algorithm check, so a
            // bad mode is reported first.
            JCShell.error("Please provide the operation to be performed");
            return;
        }
    }

    /**
     * This helper functions compares a byte array containing actual
     * data with an pattern argument list. If anything goes wrong,
     * an error message is displayed.
     * 
     * @param args
     *            argument list.
     * @param rspArgs
     *            buffer used for parsing the result.
     * @param actual
     *            data for comparison.
     * @return true if the data matches the pattern expression.
     */
    public static boolean checkExpectedResult(ArgList args, StringData rspArgs, byte[] actual)
    {

        // Patterns are combined left to right with no precedence. Each "&" or "|" argument
        // switches the operator used for the following patterns, and '|' applies until the first
        // switch.
        int logic = '|';
        boolean not;
        boolean ok = false;
        String err = "";
        // The actual bytes are converted to hex once and compared against every pattern.
        String actualResponse = CardHelper.bytesToHex(actual);
        String expectResponse = "";
        RegExp pattern;

        // Example: patterns "61*", "&", "!6A82" on actual 6100. Index 0 sets ok to true. Index 1
        // switches to '&'. Index 2 strips the '!', does not match, inverts to true, and ok becomes
        // true and true, which is true.
        for (int index = 0, last = args.numberOfArgs(); index < last; index++) {

            // get actual argument
            args.getNthArg(index, rspArgs);

            // prepare expected result
            String argument = rspArgs.getString();
            // Every raw argument is appended without separators, including the operators and
            // leading '!' characters. "61*", "&", "!6A82" thus show up as "61*&!6A82" in the
            // mismatch message.
            expectResponse += argument;
            // Operator arguments only change the logic for later patterns and are never compiled
            // or matched.
            if (argument.equals("&")) {
                logic = '&';
                continue;
            }
            if (argument.equals("|")) {
                logic = '|';
                continue;
            }

            // check for negation
            not = argument.startsWith("!");
            // A leading '!' is stripped before parsing, so the remaining text is normalised like
            // any other pattern and only the final match is inverted.
            if (not) {
                argument = argument.substring(1);
            }

            // normalize data syntax to hex; a pattern that is no data is kept as is
            try {
                // Arguments that parse as data are rewritten into the same hex form as
                // actualResponse, so data syntax such as "|ab" becomes hex before matching. If
                // parsing throws, the argument is kept as typed, so wildcard patterns pass through
                // unchanged.
                argument = CardHelper.bytesToHex(JCApduData.parseData(argument));
                if (argument == null) {
                    argument = "";
                }
            } catch (Exception ignored) {
            }

            // compile pattern
            try {
                // The pattern is uppercased before compiling, so hex digits typed in lowercase or
                // uppercase give the same pattern.
                pattern = new RegExp(argument.toUpperCase());
            } catch (RuntimeException e) {
                JCShell.error("Bad regular expression: " + e.getMessage());
                // A bad expression ends the check at once and returns whatever ok was so far,
                // without printing the mismatch message.
                return ok;
            }
            if (actualResponse == null) {
                actualResponse = "";
            }

            // check actual answer
            boolean match = pattern.match(actualResponse);

            // feed logic
            if (not) {
                match = !match;
            }
            // Only the element at index 0 seeds ok directly. If the list starts with an operator,
            // the first real pattern is combined with the initial false.
            if (0 == index) {
                ok = match;
            } else {
                if (logic == '|') {
                    // Under '|', one true pattern keeps ok true for the rest of the '|' run; under
                    // '&', one false pattern keeps it false until a '|' follows.
                    ok |= match;
                } else {
                    ok &= match;
                }
            }
        }

        // check result
        if (!ok) {
            // The message shows the concatenated pattern text next to the calculated hex, so the
            // user can compare the two directly.
            err += "Result did not match expected value!\n" + "  expected:   " + expectResponse + "\n" + "  calculated: "
                   + actualResponse;
            JCShell.error(err);
        }
        return ok;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.jc.tools.OPAppletPlugin#setApplet(JCApplet)
     */
    @Override
    public void setApplet(JCApplet applet)
    {
        // Any applet that is not already an OPCrypto is wrapped in one before it reaches the
        // superclass. This is the type that the (OPCrypto) getApplet() casts in the encrypt,
        // decrypt and mac runs rely on.
        if (!(applet instanceof OPCrypto)) {
            applet = new OPCrypto(applet);
        }

        super.setApplet(applet);
    }

}
