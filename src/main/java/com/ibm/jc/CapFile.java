/*
 * Reads a Java Card CAP archive and turns it into what a card loader needs, along two mostly
 * separate paths. The readCapFile path (loadCode, parseHeader, calcEffectiveCodeSize) joins the
 * component entries into code and reads any DAP blocks and load, install, extradite,
 * registry-update and delete tokens kept under meta-inf. It also lets callers sign new DAP blocks
 * and tokens, which writeMetaInf stores back into the archive. The initialize path
 * (loadComponents, validateComponents, validateDirectory, buildUploadData) keys every entry by
 * file name in componentTable, checks tags and lengths against the Directory component, and builds
 * uploadData and its SHA-1. installForLoad then turns that into an INSTALL [for load] command
 * followed by LOAD commands split by blockSize. Token and DAP methods need readCapFile to have
 * filled pkgId, pkgPath and code first, and the static hashAlgorithm, once chosen by hashData,
 * applies to every instance.
 */
package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;
import com.ibm.jc.tools.CryptoHelper;
import com.ibm.jc.tools.JCShell;
import com.nxp.crypto.ECCCrypto;
import com.nxp.exception.NXPCryptoException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * CAP files parser.
 */
public class CapFile {

    private static final int NOT_FOUND = -1;
    
    /** Default upload block size. */
    public static final int DEFAULT_UPLOAD_BLOCK_SIZE = 127;
    /** Minimum upload block size. */
    public static final int MIN_UPLOAD_BLOCK_SIZE = 0x20;
    /** Maximum upload block size. */
    public static final int MAX_UPLOAD_BLOCK_SIZE = 0xFE;
    
    /** EC Private Key Length. */
    public static final int EC_PRIVKEY_LEN = 64;
    
    /**
     * Used by installForInstallAndMakeSelectable when the chosen applet has no parameters; it is
     * the C9 tag with a zero length, the same tag-length form that method builds around real
     * parameters.
     */
    private static final byte[] DEFAULT_INSTALL_PARAMS =  CardHelper.hexToBytes("C900");
    
    private static final byte DEFAULT_TAG = 9;
    /**
     * Start offset passed to CardHelper.regionEquals when comparing CAP_MAGIC_BYTES with the
     * header.
     */
    private static final short ZERO_VALUE = 0;

    /**
     * Compared with the short that detectCapVersion reads at Header.cap offset 7; that method's
     * error message names offset 7 the minor and offset 8 the major version, so these two values
     * stand for 2.1 and 2.2.
     */
    private static final short CAP_V21_CODE = 0x0102;
    private static final short CAP_V22_CODE = 0x0202;

    /**
     * These become headerLength, the size of the Directory component's fixed part for each
     * version, whose last byte (index headerLength - 1) findCustomComponentsOffset reads as the
     * custom component count. They differ by 2 because the 2.2 list names one more component, and
     * each component has a two-byte size.
     */
    private static final byte HEADER_SIZE_21 = 9 + 25;
    private static final byte HEADER_SIZE_22 = 9 + 27;

    /**
     * Entry names as they appear after the last '/' in the archive; loadComponents keys
     * componentTable by exactly these names.
     */
    private static final String HEADER_FILE = "Header.cap";
    private static final String DIRECTORY_FILE = "Directory.cap";
    private static final String APPLET_FILE = "Applet.cap";
    private static final String IMPORT_FILE = "Import.cap";
    private static final String CONSTANT_POOL_FILE = "ConstantPool.cap";
    private static final String CLASS_FILE = "Class.cap";
    private static final String METHOD_FILE = "Method.cap";
    private static final String STATIC_FIELD_FILE = "StaticField.cap";
    private static final String REF_LOCATION_FILE = "RefLocation.cap";
    private static final String EXPORT_FILE = "Export.cap";
    private static final String DESCRIPTOR_FILE = "Descriptor.cap";
    private static final String DEBUG_FILE = "Debug.cap";

    /**
     * Checked against header bytes 3 to 6 in validateComponents.
     */
    private static final byte[] CAP_MAGIC_BYTES = CardHelper.hexToBytes("DECAFFED"); 
    
    /** Issuer Security Domain AID on VISA cards. */
    public static final String ISSUER_SECURITY_DOMAIN_AID_VISA = "A000000003000000";
    /** Issuer Security Domain AID on GP-2.2 compliant cards. */
    public static final String ISSUER_SECURITY_DOMAIN_AID_GP22 = "A000000151000000";
    /** Issuer Supplement Security Domain AID on VISA cards. */
    public static final String SUPPLEMENT_SECURITY_DOMAIN_AID_VISA = "A0000000035350";
    /** Issuer Supplement Security Domain AID on GP-2.2 compliant cards. */
    public static final String SUPPLEMENT_SECURITY_DOMAIN_AID_GP22 = "A000000151535041";

    
    /**
     * Directory order: validateDirectory reads one two-byte size per name from Directory offset 3
     * in this order, and getComponentTag returns the position plus one as the expected tag, so
     * Header is 1, Directory 2 and Import 4.
     */
    private static final String[] COMPONENT_FILES_21 = { HEADER_FILE, DIRECTORY_FILE,
            APPLET_FILE, IMPORT_FILE, CONSTANT_POOL_FILE, CLASS_FILE, METHOD_FILE, STATIC_FIELD_FILE, 
            REF_LOCATION_FILE, EXPORT_FILE, DESCRIPTOR_FILE, };
    private static final String[] COMPONENT_FILES_22 = { HEADER_FILE, DIRECTORY_FILE,
            APPLET_FILE, IMPORT_FILE, CONSTANT_POOL_FILE, CLASS_FILE, METHOD_FILE, STATIC_FIELD_FILE, 
            REF_LOCATION_FILE, EXPORT_FILE, DESCRIPTOR_FILE, DEBUG_FILE };

    /**
     * Upload order used by buildUploadData and getInfo. It differs from the directory order
     * (Import before Applet, Constant Pool after Export), and anything not listed is appended
     * after these.
     */
    private static final String[] ORDERED_FILES_21 = { HEADER_FILE, DIRECTORY_FILE,
            IMPORT_FILE, APPLET_FILE, CLASS_FILE, METHOD_FILE, STATIC_FIELD_FILE, 
            EXPORT_FILE, CONSTANT_POOL_FILE, REF_LOCATION_FILE, DESCRIPTOR_FILE };
    private static final String[] ORDERED_FILES_22 = { HEADER_FILE, DIRECTORY_FILE,
            IMPORT_FILE, APPLET_FILE, CLASS_FILE, METHOD_FILE, STATIC_FIELD_FILE, 
            EXPORT_FILE, CONSTANT_POOL_FILE, REF_LOCATION_FILE, DESCRIPTOR_FILE, DEBUG_FILE };

    private static final int COMPONENT_TAG_SIZE = 2;

    /**
     * Index of Debug.cap in COMPONENT_FILES_22; one less is Descriptor.cap in both lists, and
     * validateDirectory treats these as the only components allowed to be absent.
     */
    private static final int LAST_COMPONENT_INDEX = 11;
    private static final int ALL_COMPONENT_COUNT = LAST_COMPONENT_INDEX + 1;

    /** Applet properties for CAP files. */
    public AppletProperties appletProperties[];

    /**
     * Maps component file name to its ComponentData; filled by loadComponents, trimmed by
     * validateDirectory and read by the upload builders.
     */
    private Hashtable componentTable = new Hashtable();
    
    /**
     * Sum of the lengths of all components left after validation; it is the length encoded after
     * the C4 tag and the starting value of remainingSize.
     */
    private int totalSize;
    /**
     * Counts down as LOAD APDUs are built; the APDU that brings it to zero gets P1 = 80 as the
     * last block.
     */
    private int remainingSize;
    /**
     * Whole LOAD APDU size budget including the five header bytes and Le, so data per APDU is at
     * most blockSize - 6; setUploadSecurityLevel lowers it further.
     */
    private int blockSize;
    /**
     * Scratch for the command being built; the upload methods replace it for each APDU after
     * adding the previous one to apduList.
     */
    private byte[] apdu;
    private byte[] cardManagerAid;
    /**
     * False until loadComponents finishes; getPackageAid and getAppletAids load the components on
     * demand while it is false.
     */
    private boolean parsed;
    private boolean keepDescriptor;
    private boolean keepCustomComponents;
    private boolean includeDebugComponent;
    
    /**
     * Custom component entries parsed from the Directory; null when there are none or when
     * trimCustomComponents dropped them.
     */
    private CustomComponent customComponents[];

    /**
     * Commands returned by installForLoad: the INSTALL command first, then the LOAD commands in
     * sending order.
     */
    private ArrayList apduList;
    /**
     * LOAD block number written into P2; reset to 0 by generateApdus and wrapped through the byte
     * cast after 255.
     */
    private int sequenceNumber;
    /**
     * SHA-1 of uploadData, set by computeDataBlockHash; installForLoad puts it into the INSTALL
     * command and signs it when a DAP is requested.
     */
    private byte[] dataBlockHash;
    /**
     * Set by detectCapVersion to CAP_V21_CODE or CAP_V22_CODE; it is 0 before that or after an
     * unsupported version, so each switch that tests for 2.1 and else uses 2.2 treats 0 like 2.2.
     */
    private short capFileVersion;
    private int headerLength;
    /**
     * All components joined in upload order; blockwise mode cuts LOAD data from it, and
     * computeDataBlockHash hashes it.
     */
    private byte[] uploadData;
    /**
     * True sends uploadData in equal blocks; false starts a new LOAD command at each component
     * boundary. installForLoad with a DAP forces false.
     */
    private boolean uploadInBlocks;
    private byte securityLevel;
    /**
     * Package AID from the Header component, read in initialize through a separate parse of the
     * same file.
     */
    private byte[] loadFileAid;

    /**
     * True only while installForLoad(byte[][], byte[]) runs; the no-argument installForLoad then
     * adds the hash, signature and DAP block, and clears it once the DAP is placed.
     */
    private boolean installWithDap = false;
    private byte[][] rsaKeyComponents; 
    private byte[] securityDomainAid;

    private static final byte[] SHA1_DIGEST_INFO_PREFIX = {
        (byte) 0x30,
        (byte) 0x21,
        (byte) 0x30,
        (byte) 0x09,
        (byte) 0x06,
        (byte) 0x05,
        (byte) 0x2B,
        (byte) 0x0E,
        (byte) 0x03,
        (byte) 0x02,
        (byte) 0x1A,
        (byte) 0x05,
        (byte) 0x00,
        (byte) 0x04,
        (byte) 0x14 };
    /**
     * Fixed capacities of the token arrays. meta-inf entries are numbered from 1 up to these
     * counts, and the authorize and append methods refuse to add beyond them.
     */
    private static final int MAX_INSTALL_TOKENS = 10;
    private static final int MAX_DELETE_TOKENS = 10;
    private static final int MAX_DAP_BLOCKS = 10;
    private static final int MAX_LOAD_TOKENS = 10;

    /** Secure Hash Algorithm (SHA1). */
    public static final String HASH_SHA1 = "SHA1";
    /** Secure Hash Algorithm (SHA2). */
    public static final String HASH_SHA2 = "SHA2";
    /**
     * getTokenInfo values that writeMetaInf maps to the et and rt entry names instead of it.
     */
    private static final String EXTRADITE_TOKEN_INFO = "Extradite";
    private static final String REGISTRY_UPDATE_TOKEN_INFO = "RegistryUpdate";
    /** Hash algorithm to use for the load file hashes. */
    public static String hashAlgorithm = null;
    
	/** DAP_DEBUG parameter flag. */
	public static final int DAP_DEBUG = 0x8000;	   

    /**
     * Compared with the four bytes that JCUtil.getMSBF reads from Header offset 3 in parseHeader.
     */
    static final int CAP_MAGIC =  0xDECAFFED;
    
    static public boolean UPLOAD_DEBUG_COMP = false;
    static public boolean UPLOAD_EXPLICIT_DAP_LFDB = false;
    
    /**
     * Read order for loadCode. The position is also the slot in allComponents, and slots 0 to 9
     * are mirrored in components, so components[3] is Applet, [4] Class, [5] Method, [6]
     * StaticField and [7] Export. Descriptor and Debug come last, so loadCode can cut them off the
     * end of code.
     */
    static final String[] componentFiles = {  
       "Header.cap", "Directory.cap", "Import.cap", 
       "Applet.cap", "Class.cap", "Method.cap", 
       "StaticField.cap", "Export.cap", "ConstantPool.cap", 
       "RefLocation.cap", "Descriptor.cap", "Debug.cap",
    };
    
    /**
     * capVersion values as parseHeader forms them: major version in the high nibble, minor version
     * in the low one.
     */
    public static final int CAP_V21 = 0x21;
    public static final int CAP_V22 = 0x22;

    /**
     * Bits of the Header flags byte; parseHeader rejects any other bit, and infoString reports
     * ACC_INT.
     */
    public static final byte ACC_INT = 1;
    public static final byte ACC_EXPORT = 2;
    public static final byte ACC_APPLET = 4; 

    public int capVersion;
    /**
     * Slots 0 to 9 of allComponents, sharing the same arrays.
     */
    public byte[][] components = new byte[10][];
    public byte[][] allComponents = new byte[12][];
    /**
     * Load File Data as loadCode assembles it: every read component in componentFiles order, with
     * the Directory cut to its fixed part and Descriptor and Debug removed from the end.
     */
    public byte[] code;
    /**
     * Major version in the high byte, minor version in the low byte.
     */
    public int pkgVersion;
    public byte flags;
    public byte[] pkgId;
    public String pkg;
    public String pkgInternal;
    public String pkgPath;
    /**
     * Applet AIDs from the Applet component, or null when it is absent.
     */
    public byte[][] aids;
    /**
     * Each entry is the major version, the minor version, then the imported package AID.
     */
    public byte[][] imports;
    /**
     * Sum of the s_ sizes filled by calcEffectiveCodeSize, shown by infoString as the code size on
     * card.
     */
    public int effCodeSize;
    public int s_pkgAID;
    public int s_applets = 0;
    public int s_classes;
    public int s_methods;
    public int s_statics;
    public int s_exports = 0;
    /**
     * Array-and-count pairs: entries below the num count are live, the rest are stale or null, and
     * writeMetaInf stores only the live ones.
     */
    public DAPBlock[] dapBlocks;
    public int numDapBlocks = 0;
    public LoadToken[] loadTokens;
    public int numLoadTokens = 0;
    public InstallToken[] installTokens;
    public int numInstallTokens = 0;
    public DeleteToken[] deleteTokens;
    public int numDeleteTokens = 0;
    /**
     * Archive path; writeMetaInf switches it to the new file name when it writes a copy.
     */
    String fileName;
    /**
     * Shared signer for every RSA path that goes through signPacked.
     */
    private static CryptoHelper cryptoHelper = new CryptoHelper();
    /**
     * Required byte length of both RSA key components in calculateLoadFileDataBlockHashSignature,
     * that is 1024 bits.
     */
    private static final int RSA_KEY_LENGTH = 128;

    /**
     * Creates an empty object with the token arrays null and no file read.
     */
    public CapFile() {
    }

    /**
     * Parser-path constructor: allocates the token and DAP arrays, then readCapFile loads the
     * archive. A null pkgAID makes loadCode find the package from the Header.cap entry.
     */
    public CapFile(String fnm, String pkgAID) throws Exception {
        initTokenArrays();
        dapBlocks = new DAPBlock[MAX_DAP_BLOCKS];
        loadTokens = new LoadToken[MAX_LOAD_TOKENS];
        installTokens = new InstallToken[MAX_INSTALL_TOKENS];
        deleteTokens = new DeleteToken[MAX_DELETE_TOKENS];
        readCapFile(fnm, pkgAID);
    }

    /**
     * Parses the Header, the Directory tag, the Import component and the optional Applet component
     * from the start of the assembled code, which loadCode laid out in that order. Any structural
     * mismatch throws JCException code -3.
     */
    void parseHeader(byte[] buf, int offset) {
        if (buf[offset] != 1)
            throw new JCException(-3, null, "CAP file header tag invalid.");
        // The magic sits at header offset 3, after the one-byte tag and the two-byte size.
        if (JCUtil.getMSBF(buf, offset + 3, 4) != CAP_MAGIC)
            throw new JCException(-3, null, "Wrong CAP file magic.");
        // The major byte goes to the high nibble: a header with minor 1 at offset 7 and major 2 at
        // offset 8 gives 0x21.
        capVersion = buf[offset + 8] << 4 | buf[offset + 7];
        if (capVersion != CAP_V21 && capVersion != CAP_V22)
            throw new JCException(-3, null, "CAP file version not supported (2.1/2.2 only).");
        flags = buf[offset + 9];
        // Only the low three bits, ACC_INT, ACC_EXPORT and ACC_APPLET, may be set.
        if ((flags & 0xF8) != 0)
            throw new JCException(-3, null, "Invalid CAP file flags.");
        // The minor version is at offset 10 and the major at 11, so major 1 and minor 2 yield
        // 0x0102.
        pkgVersion = (buf[offset + 11] & 0xFF) << 8 | buf[offset + 10] & 0xFF;
        // Package AIDs must be 5 to 16 bytes, the same bounds that getPackageAid and getAppletAids
        // use.
        byte aidLength = buf[offset + 12];
        if (aidLength < 5 || aidLength > 16)
            throw new JCException(-3, null, "Invalid package AID in CAP file.");
        pkgId = new byte[aidLength];
        System.arraycopy(buf, offset + 13, pkgId, 0, pkgId.length);
        int ix = offset + 13 + pkgId.length;
        // A 2.2 header adds a length-prefixed package name after the AID, which must be skipped
        // before the Directory starts.
        if (capVersion == CAP_V22) {
            try {
                int len = buf[ix] & 0xFF;
                pkgInternal = new String(buf, ix + 1, len, "UTF8");
                ix += len + 1;
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e.toString());
            }
        }
        // The component after the Header must carry tag 2, the Directory.
        if (buf[ix++] != 2)
            throw new JCException(-3, null, "Invalid CAP file, directory component missing or out of order.");
        int pos = ix + ((buf[ix] & 0xFF) << 4 | buf[ix + 1] & 0xFF);
        pos += 2;
        // After the Directory the next component must carry tag 4, the Import component, where
        // loadCode's componentFiles order places it.
        if (buf[pos++] != 4)
            throw new JCException(-3, null,
                    "Invalid CAP file, import component missing or out of order." + buf[pos + 1]);
        // Skips the Import size bytes, so the next byte is the import count.
        pos += 2;
        imports = new byte[buf[pos++] & 0xFF][];
        // Each import entry holds the minor version, the major version, the AID length and the
        // AID; storing major then minor lets infoString print them in that order.
        for (int k = 0; k < imports.length; k++) {
            int len = buf[pos + 2] & 0xFF;
            imports[k] = new byte[2 + len];
            // major version, minor version, AID
            imports[k][0] = buf[pos + 1];
            imports[k][1] = buf[pos + 0];
            System.arraycopy(buf, pos + 3, imports[k], 2, len);
            pos += 3 + len;
        }
        // Tag 3 means an Applet component follows; otherwise aids stays null.
        if (buf[pos++] == 3) {
            pos += 2;
            aids = new byte[buf[pos++] & 0xFF][];
            for (int k = 0; k < aids.length; k++) {
                int len = buf[pos++] & 0xFF;
                aids[k] = new byte[len];
                System.arraycopy(buf, pos, aids[k], 0, len);
                // Skips the AID and the two bytes that follow each applet AID.
                pos += len + 2;
            }
        }
    }
    
    /**
     * Sums the sizes that infoString reports as the code size on card. These are Applet and Export
     * when present, Class and Method (mandatory in loadCode), the package AID, and the StaticField
     * image size plus 7 bytes and the array length for each array initializer.
     */
    void calcEffectiveCodeSize() {
        effCodeSize = 0;
        if (components[3] != null)
            effCodeSize += s_applets = components[3].length;
        effCodeSize += s_classes = components[4].length;
        effCodeSize += s_methods = components[5].length;
        if (components[7] != null)
            effCodeSize += s_exports = components[7].length;
        effCodeSize += s_pkgAID = pkgId.length;
        // StaticField image size at offset 3; the array init count is read at offset 7, and the
        // entries start at offset 9.
        effCodeSize += s_statics = readShort(components[6], 3);
        int ix = 9;
        for (int k = 0; k < readShort(components[6], 7); k++) {
            // Each entry is a type byte, a two-byte count and that many value bytes, hence the 3 +
            // len step. For one 4-byte array with image size 10, s_statics becomes 10 + 4 + 7 =
            // 21.
            int len = readShort(components[6], ix + 1);
            effCodeSize += len + 7;
            s_statics += len + 7;
            ix += 3 + len;
        }
    }

    /**
     * Reads the component entries of the archive into code and allComponents, then the DAP blocks
     * and tokens stored under meta-inf for the package. Applet, Export and Debug may be absent;
     * any other missing component throws JCException code -3. The zip is closed in all cases.
     */
    void loadCode(String fnm, String pkgAID) throws Exception {
        ZipFile jar = new ZipFile(fnm);

        try {
            int m;

            pkgPath = null;
            // With no package name the first entry ending in Header.cap decides. For
            // com/x/javacard/Header.cap, pkgPath is com/x/javacard/ (the name minus 10 characters)
            // and pkg is com.x (pkgPath minus /javacard/).
            if (pkgAID == null) {
                for (Enumeration en = jar.entries(); en.hasMoreElements();) {
                    ZipEntry ze = (ZipEntry) en.nextElement();
                    String entNam = ze.getName();
                    if (entNam.endsWith(HEADER_FILE)) {
                        pkgPath = entNam.substring(0, entNam.length() - 10);
                        String s = pkgPath.substring(0, pkgPath.length() - 10);
                        pkg = s.replace('/', '.');
                        break;
                    }
                }
            } else {
                // A dotted name such as com.x gives pkgPath com/x/javacard/.
                this.pkg = pkgAID;
                pkgPath = pkgAID.replace('.', '/') + "/javacard/";
            }
            // Also catches an archive without any Header.cap entry.
            if (pkgPath == null || pkgPath.length() == 0)
                throw new JCException(-3, null,
                "Incomplete CAP file, no package found in the CAP file.");

            // Starting capacity. The buffer doubles whenever the next read could reach its end,
            // and is trimmed to the used length after the loop.
            code = new byte[0xFFFC];
            byte[] rdbuf = new byte[1024];
            byte[] dapbuf = new byte[4096];
            int ix = 0;
            int start;
            ZipEntry ze;
            boolean ext = false;

            // Appends each component in componentFiles order and remembers its start, so it can
            // also be copied into its own slot.
            for (int k = 0; k < componentFiles.length; k++) {
                if ((ze = jar.getEntry(pkgPath + componentFiles[k])) == null) {
                    allComponents[k] = null;
                    if (k < 10)
                        components[k] = null;
                    // Applet, Export and Debug are optional; their slots stay null.
                    if (k == 3 || k == 7 || k == 11) continue;
                    throw new JCException(-3, null,
                    "Incomplete CAP file, missing mandatory component: " + componentFiles[k]);
                }
                start = ix;
                InputStream is = jar.getInputStream(ze);
                while ((m = is.read(rdbuf,0,1024)) != -1) {
                    // Doubling once is enough because every read is at most 1024 bytes and the
                    // buffer is never smaller than 0xFFFC.
                    if (ix+m >= code.length) {
                        byte[] b = new byte[2*code.length];
                        System.arraycopy(code,0,b,0,code.length);
                        code = b;
                    }
                    if (k == 1 && !UPLOAD_DEBUG_COMP) {
                    }
                    System.arraycopy(rdbuf,0,code,ix,m);
                    ix += m;
                }
                // Header bytes 7 and 8 both equal to 2 mark version 2.2; Header is read first, so
                // ext is known before the Directory is processed.
                if (k == 0 && code[start+7] == 2 && code[start+8] == 2)
                    ext = true;
                if (k == 1) {
                    // cut the Directory component down to its fixed part
                    int rlen = ext ? 33 : 31;
                    code[start + 1] = 0;
                    code[start + 2] = (byte) rlen;
                    code[start + rlen + 2] = 0; 
                    ix = start + rlen + 3;
                }
                // Each component's bytes, including its tag and size, are also kept separately for
                // getCodeDebug, infoString and the components view.
                allComponents[k] = new byte[ix-start];
                System.arraycopy(code,start,allComponents[k],0,allComponents[k].length);
                if (k < 10)
                    components[k] = allComponents[k];
            }
            // Descriptor and Debug were read last, so removing their lengths cuts exactly them off
            // the end of code.
            if (allComponents[10] != null)
                ix -= allComponents[10].length; 
            if (allComponents[11] != null)
                ix -= allComponents[11].length; 
            byte[] b = new byte[ix];
            System.arraycopy(code,0,b,0,ix);
            code = b;

            String s;

            // DAP blocks live in entries named meta-inf/ plus pkgPath with '/' turned into '-'
            // plus dap1, dap2 and so on, for example meta-inf/com-x-javacard-dap1. Reading stops
            // at the first missing number.
            numDapBlocks = 0;
            s = "meta-inf/" + pkgPath.replace('/', '-') + "dap1";
            for (int i = 0; i < MAX_DAP_BLOCKS; i++) {
                // Replaces the last character with the next number; after dap9 this gives dap10.
                s = s.substring(0, s.length() - 1) + (i + 1);
                if ((ze = jar.getEntry(s)) != null) {
                    int nr = 0;
                    InputStream is = jar.getInputStream(ze);
                    while ((m = is.read(rdbuf,0,1024)) != -1) {
                        // Entries are gathered in the shared 4096-byte dapbuf, and a longer entry
                        // makes arraycopy throw.
                        System.arraycopy(rdbuf,0,dapbuf,nr,m);
                        nr += m;
                    }
                    dapBlocks[numDapBlocks++] = new DAPBlock(dapbuf,0,nr);
                } else 
                    break;  
            }
            numLoadTokens = 0;
            s = "meta-inf/" + pkgPath.replace('/', '-') + "lt1";
            for (int i = 0; i < MAX_LOAD_TOKENS; i++) {
                s = s.substring(0, s.length() - 1) + (i + 1);
                if ((ze = jar.getEntry(s)) != null) {
                    int nr = 0;
                    InputStream is = jar.getInputStream(ze);
                    while ((m = is.read(rdbuf,0,1024)) != -1) {
                        System.arraycopy(rdbuf,0,dapbuf,nr,m);
                        nr += m;
                    }
                    loadTokens[numLoadTokens++] = new LoadToken(dapbuf,0,nr);
                } else 
                    break;  
            }
            // Install, extradite and registry-update tokens share installTokens and
            // numInstallTokens. These three loops scan all ten numbers without stopping at a gap.
            // That matters because writeMetaInf numbers each entry by its position in the shared
            // array, for example it1 followed by et2.
            numInstallTokens = 0;
            s = "meta-inf/" + pkgPath.replace('/', '-') + "it1";
            for (int i = 0; i < MAX_INSTALL_TOKENS; i++) {
                s = s.substring(0, s.length() - 1) + (i + 1);
                if ((ze = jar.getEntry(s)) != null) {
                    int nr = 0;
                    InputStream is = jar.getInputStream(ze);
                    while ((m = is.read(rdbuf,0,1024)) != -1) {
                        System.arraycopy(rdbuf,0,dapbuf,nr,m);
                        nr += m;
                    }
                    installTokens[numInstallTokens++] = new InstallToken(dapbuf,0,nr);
                } 
            }
            // read extradite tokens
            s = "meta-inf/" + pkgPath.replace('/', '-') + "et1";
            for (int i = 0; i < MAX_INSTALL_TOKENS; i++) {
                s = s.substring(0, s.length() - 1) + (i + 1);
                if ((ze = jar.getEntry(s)) != null) {
                    int nr = 0;
                    InputStream is = jar.getInputStream(ze);
                    while ((m = is.read(rdbuf,0,1024)) != -1) {
                        System.arraycopy(rdbuf,0,dapbuf,nr,m);
                        nr += m;
                    }
                    installTokens[numInstallTokens++] = new ExtraditeToken(dapbuf,0,nr);
                } 
            }

            // read registry update tokens
            s = "meta-inf/" + pkgPath.replace('/', '-') + "rt1";
            for (int i = 0; i < MAX_INSTALL_TOKENS; i++) {
                s = s.substring(0, s.length() - 1) + (i + 1);
                if ((ze = jar.getEntry(s)) != null) {
                    int nr = 0;
                    InputStream is = jar.getInputStream(ze);
                    while ((m = is.read(rdbuf,0,1024)) != -1) {
                        System.arraycopy(rdbuf,0,dapbuf,nr,m);
                        nr += m;
                    }
                    installTokens[numInstallTokens++] = new RegistryupdateToken(dapbuf,0,nr);
                } 
            }
            // Delete tokens use dt names and, like DAP blocks and load tokens, stop at the first
            // gap.
            numDeleteTokens = 0;
            s = "meta-inf/" + pkgPath.replace('/', '-') + "dt1";
            for (int i = 0; i < MAX_DELETE_TOKENS; i++) {
                s = s.substring(0, s.length() - 1) + (i + 1);
                if ((ze = jar.getEntry(s)) != null) {
                    int nr = 0;
                    InputStream is = jar.getInputStream(ze);
                    while ((m = is.read(rdbuf,0,1024)) != -1) {
                        System.arraycopy(rdbuf,0,dapbuf,nr,m);
                        nr += m;
                    }
                    deleteTokens[numDeleteTokens++] = new DeleteToken(dapbuf,0,nr);
                } else
                    break; 
            }
        } finally {
            // Errors from closing the archive are ignored.
            try {
                jar.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Order matters: parseHeader reads code from offset 0, which loadCode fills starting with the
     * Header. calcEffectiveCodeSize needs the components and pkgId that the first two calls set.
     */
    public void readCapFile(String fnm, String pkgAID) throws Exception {
        fileName = fnm;
        loadCode(fnm, pkgAID);
        parseHeader(code, 0);
        calcEffectiveCodeSize();
    }

    /**
     * Returns code with Descriptor and then Debug appended in a new array when either is present;
     * with neither present it returns code itself.
     */
    public byte[] getCodeDebug() {
        byte[] ret = code;
        int l = 0;
        int mm = 0;
        
        if (code == null || code.length == 0)
            throw new JCException(-7, null, "No package code.");
        if (allComponents[10] != null)
            l = allComponents[10].length;
        if (allComponents[11] != null)
            mm = allComponents[11].length;
        if (l+mm != 0) {
            ret = new byte[code.length+l+mm];
            System.arraycopy(code,0,ret,0,code.length);
            if (l > 0) 
                System.arraycopy(allComponents[10],0,ret,code.length,l);
            if (mm > 0) 
                System.arraycopy(allComponents[11],0,ret,code.length+l,mm);
        } 
        return ret;
    }
    
    /**
     * Reads JCShell's static isJCOP3 flag, which hashData uses to choose the default hash.
     */
    private static boolean isJCOP3() {
        return JCShell.isJCOP3;
    }
    
    /**
     * The DAP_DEBUG bit selects the hash over code plus Descriptor and Debug; other bits are
     * ignored here.
     */
    public byte[] getLoadFileDataHash(int autoDebugMode) {
        if (code == null || code.length == 0)
            throw new JCException(-7, null, "No data to be hashed.");
        byte[] buf = (autoDebugMode & DAP_DEBUG) != 0 ? getCodeDebug() : code;
        return hashData(buf);
    }

    public byte[] getLoadFileDataHash() {
        if (code == null || code.length == 0)
            throw new JCException(-7, null, "No data to be hashed.");
        return hashData(code);
    }
    
    /**
     * Hashes the full Load File from getLoadFile: encoded DAP blocks, the C4 tag and length, then
     * code.
     */
    public byte[] getLoadFileHash() {
        return hashData(getLoadFile());
    }
    
    /**
     * The prefix comes from getCodeHeader(false), so it includes any DAP blocks and the length of
     * code without the debug parts.
     */
    public byte[] getLoadFile() {
        if (code == null || code.length == 0)
            throw new JCException(-7, null, "No load file data.");
        byte[] hd = getCodeHeader(false);
        byte[] data = new byte[hd.length + code.length];
        System.arraycopy(hd, 0, data, 0, hd.length);
        System.arraycopy(code, 0, data, hd.length, code.length);
        return data;
    }
    
    /**
     * SHA-1 of dataLength bytes of inData from offset.
     */
    static byte[] generateHash(byte[] inData, int offset, int dataLength) {
        // A missing SHA-1 provider is reported as JCException code -8.
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(inData, offset, dataLength);
            return sha1.digest();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new JCException(-8, null, e.getMessage());
        }
    }
    
    // Method to generate SHA-256 Hash Code
    protected static byte[] generateSHA256Hash(byte[] msg){
        byte[] digestBloc;
        if(msg == null){
           throw new JCException(-3, null, "Input to generate hash is null or invalid.\n");
        }
        // BouncyCastle digest over the whole array; the result is 32 bytes.
        SHA256Digest digest = new SHA256Digest();
        digestBloc = new byte [digest.getDigestSize()];
        digest.update(msg,0,msg.length);
        digest.doFinal(digestBloc, 0);
        
        return digestBloc;
}

    // Signs the extradition token data; a key of EC_PRIVKEY_LEN hex digits selects ECDSA, else RSA.
    public static byte[] generateInstallExtraditionToken(byte[] pkgAid, int apo, int apl,
            byte[] issuerSdAid, int soo, int sol,
            byte[] securityDomainId, int ssoo, int ssol,
            byte[] securityDomainImgNo, int ssimoo, int ssiml,
            byte[] tokenId, int stidoo, int stidl,
            String keyHex) {
        byte[] mybuf = new byte[300];
        byte[] ret = null;
        // The key, package AID and issuer Security Domain AID are required. The other parts may be
        // null, and are then left out of the token data.
        if (keyHex != null && pkgAid != null && issuerSdAid != null) {
            byte[] data = buildInstallExtraditionData(pkgAid,
                    issuerSdAid,
                    securityDomainId,
                    securityDomainImgNo,
                    tokenId);
            if (keyHex.length() == EC_PRIVKEY_LEN)
                ret = signECDSA(data, keyHex);
            else {
                // Crypto failures from the RSA signer are rethrown as JCException code -8.
                try {
                    ret = sign(data, keyHex, CapFile.HASH_SHA1);
                } catch (NXPCryptoException nxpe) {
                    throw new JCException(-8, null, nxpe.getMessage());
                } 
            }
        } else
            throw new JCException(-3, null, "Missing parameters.");
        return ret;
    }


    // Signs the registry update token data; a key of EC_PRIVKEY_LEN hex digits selects ECDSA, else RSA.
    public static byte[] generateInstallRegupdateToken(byte[] pkgAid, int apo, int apl,
            byte[] securityDomainId, int ssoo, int ssol,
            byte[] tokenId, int stidoo, int stidl,
            byte[] regUpdateCrt, int rucoo, int rucl,
            String keyHex) {
        byte[] mybuf = new byte[300];
        byte[] ret = null;
        // Only the key is required here; buildInstallRegupdateData writes a null load file AID or
        // Security Domain id as a zero length byte.
        if (keyHex == null)
            throw new JCException(-3, null, "Missing key parameter.");
        
        byte[] data = buildInstallRegupdateData(pkgAid,
                securityDomainId,
                tokenId,
                regUpdateCrt);
        if (keyHex.length() == EC_PRIVKEY_LEN)
            ret = signECDSA(data, keyHex);
        else {
            try {
                ret = sign(data, keyHex, CapFile.HASH_SHA1);
            } catch (NXPCryptoException nxpe) {
                throw new JCException(-8, null, nxpe.getMessage());
            } 
        }
        return ret;
    }

    
    // Token data: 10 | 00 | length | LV issuer SD AID | 00 | LV application AID | 00 |
    // either 00 or template B6 with the optional TLVs 42 (SD id), 45 (image number), 93 (token id)
    private static byte[] buildInstallExtraditionData(byte[] pkgAid,
            byte[] issuerSdAid, 
            byte[] securityDomainId, byte[] securityDomainImageNo,
            byte[] tokenId) {
        
        // Fixed 300-byte scratch: inputs whose encoding exceeds it make the writes throw, and only
        // the used part is returned.
        byte[] data = new byte[300];
        
        int index = 0;

        // Absent optional parts become empty arrays, so the length tests below need no null
        // checks.
        if (securityDomainId == null)
            securityDomainId = new byte[0];
        if (securityDomainImageNo == null)
            securityDomainImageNo = new byte[0];
        if (tokenId == null)
            tokenId = new byte[0];

        data[index++] = (byte) 0x10;
        data[index++] = 0;

        // First estimate of the length byte; the value is replaced at the end by the count
        // actually written.
        int length = 1 + pkgAid.length + 1 + (1 + issuerSdAid.length) + 1;
        if (securityDomainId.length > 0 || securityDomainImageNo.length > 0 || tokenId.length > 0)
            length += 2;
        if (securityDomainId.length > 0)
            length += 2 + securityDomainId.length;
        if (securityDomainImageNo.length > 0)
            length += 2 + securityDomainImageNo.length;
        if (tokenId.length > 0)
            length += 2 + tokenId.length;
        data[index++] = (byte) length;

        // copyData writes a length byte before each AID.
        index = CapFile.copyData(data, index, issuerSdAid, 0, issuerSdAid.length);
        data[index++] = 0;
        index = CapFile.copyData(data, index, pkgAid, 0, pkgAid.length);
        data[index++] = 0;

        // Without optional parts a single zero byte ends the data. Otherwise a B6 template follows
        // whose length byte at l grows by 2 + length for each TLV written (tag, length byte,
        // value).
        if (securityDomainId.length <= 0 && securityDomainImageNo.length <= 0 && tokenId.length <= 0) {
            data[index++] = 0;
        } else {
            data[index++] = (byte) 0xB6;
            int l = index;
            data[index++] = 0;
            if (securityDomainId.length > 0) {
                data[index++] = (byte) 0x42;
                index = CapFile.copyData(data, index, securityDomainId, 0, securityDomainId.length);
                data[l] += (byte) (2 + securityDomainId.length);
            }
            if (securityDomainImageNo.length > 0) {
                data[index++] = (byte) 0x45;
                index = CapFile.copyData(data, index, securityDomainImageNo, 0, securityDomainImageNo.length);
                data[l] += (byte) (2 + securityDomainImageNo.length);
            }
            if (tokenId.length > 0) {
                data[index++] = (byte) 0x93;
                index = CapFile.copyData(data, index, tokenId, 0, tokenId.length);
                data[l] += (byte) (2 + tokenId.length);
            }
        }

        // The length byte becomes the count after the three-byte prefix; with an 8-byte issuer
        // AID, a 5-byte package AID and no options that is 9 + 1 + 6 + 1 + 1 = 18.
        data[2] = (byte) (index - 3);
        byte[] rb = new byte[index];
        System.arraycopy(data, 0, rb, 0, index);
        return rb;
    }
    
    
    // Token data: 40 | 00 | length | LV load file AID | 00 | LV SD id | LV token id | LV registry update CRT
    private static byte[] buildInstallRegupdateData(byte[] loadFileAid,
            byte[] securityDomainId, byte[] tokenId,
            byte[] regRul) {
        // Fixed 300-byte scratch; n, n2 and n3 are the lengths used for the first length estimate.
        byte[] data = new byte[300];
        int index = 0;
        int l, n, n2, n3;
        
        l = n = n2 = n3 = 0;

        data[index++] = (byte) 0x40;
        data[index++] = (byte) 0;
        if (loadFileAid != null) {
            n = loadFileAid.length;
        }
        if (securityDomainId != null) {
            n2 = securityDomainId.length;
        }

        // A null token id becomes one zero byte, and a token id starting with three zero bytes
        // counts as absent. Either way a single zero length byte is written for it.
        byte[] tid = tokenId;
        if (tid == null) {
            tid = new byte[1];
            tid[0] = 0;
        } else if (tid[0] == 0 && tid[1] == 0 && tid[2] == 0)
            n3 = 0; 
        else
            n3 = tid.length;

        l = 1 + n + 1 + (1 + n2) + (1 + n3) + 1;
        // A null CRT is replaced by the single byte 00, which copyData then writes as length 1
        // followed by 00, so the CRT field is never omitted.
        if (regRul == null) {
            regRul = new byte[1];
            regRul[0] = 0;
        } else
            l += regRul.length;
        data[index++] =  (byte) l;
        // A null load file AID or Security Domain id is written as a lone zero length byte.
        if (loadFileAid != null) {
            index = CapFile.copyData(data,index,loadFileAid,0,loadFileAid.length);
        } else {
            data[index++] = 0;
        }

        data[index++] = 0;
        if (securityDomainId != null) {
            index = CapFile.copyData(data,index,securityDomainId,0,securityDomainId.length);
        } else {
            data[index++] = 0;
        }
        if (n3 == 0) {
            data[index++] = 0;
        } else
            index = CapFile.copyData(data,index,tid,0,n3);
        
        if (regRul.length == 0) {
            data[index++] = 0;
        }
        if (regRul.length > 0) {
            index = CapFile.copyData(data,index,regRul,0,regRul.length);
        } 
        // The length byte is set from the bytes actually written after the three-byte prefix.
        data[2] = (byte) (index - 3);
        
        byte[] ret = new byte[index];
        System.arraycopy(data,0,ret,0,index);
        return ret;
    }
    
    
    // Signs the install token data; a missing instance AID defaults to the applet AID.
    public static byte[] generateInstallToken(byte[] pkgAid, int apo, int apl,
            byte[] appletAid, int aoo, int aml,
            byte[] instanceId, int ioo, int iml,
            byte[] privileges, 
            byte[] params, int poo, int pml,
            String hexkey, boolean isSeparateInstall) {
        byte[] mybuf = new byte[300];
        byte[] ret = null;
        // The key, package AID and applet AID are required; otherwise JCException code -3 is
        // thrown.
        if (hexkey != null && pkgAid != null && appletAid != null) {
            if (instanceId == null) {
                iml = aml;
                instanceId = appletAid;
                ioo = aoo;
            }
            if (params == null)
                pml = 0;
            byte[] data = buildInstallData(pkgAid,appletAid,instanceId,privileges,params,isSeparateInstall);    
            // A key of EC_PRIVKEY_LEN (64) hex digits selects ECDSA; any other length is treated
            // as an RSA key and signed with SHA-1 through signPacked.
            if (hexkey.length() == EC_PRIVKEY_LEN)
                ret = signECDSA(data, hexkey);
            else {
                try {
                    ret = sign(data, hexkey, CapFile.HASH_SHA1);
                } catch (NXPCryptoException nxpe) {
                    throw new JCException(-8, null, nxpe.getMessage());
                } 
            }
        } else
            throw new JCException(-3, null, "Missing parameters.");
        return ret;
    }

    
    // Token data: 04 (separate) or 0C | 00 | length | LV package | LV applet | LV instance | LV privileges | LV parameters
    private static byte[] buildInstallData(byte[] pkgAid, byte[] appAid, 
            byte[] instId,
            byte[] privs, byte[] params,
            boolean isSeparate) {
        // Fixed 300-byte scratch; missing privileges become one zero byte, and missing parameters
        // become the two bytes C9 00.
        byte[] data = new byte[300];
        int index = 0;
        int n;
        
        n = 0;
        if (privs == null) {
            privs = new byte[1];
            privs[0] = 0;
        }    
        // Privileges starting with three zero bytes are cut to their first byte, so 00 00 00 is
        // sent as the single byte 00.
        if (privs.length >= 3 && privs[0] == 0 && privs[1] == 0 && privs[2] == 0)
            n = 1; 
        else
            n = privs.length;
        if (params == null) {  
            params = new byte[2];
            params[0] = (byte) 0xC9;
            params[1] = 0;
        }
        if (instId == null)
            instId = appAid;
        // A first byte of 04 marks a separate install, 0C the combined install and make selectable
        // form.
        if (isSeparate)
            data[index++] = (byte) 0x04;
        else
            data[index++] = (byte) 0x0C;
        data[index++] = 0;
        // With a 5-byte package, 6-byte applet and instance AIDs, one privilege byte and C9 00
        // parameters, this is 5 + 6 + 6 + 1 + 2 + 5 = 25, the same as the 6 + 7 + 7 + 2 + 3 bytes
        // written. The final value comes from the written count.
        data[index++] = (byte) (pkgAid.length + appAid.length + instId.length +
                n + params.length + 5);
        index = CapFile.copyData(data,index,pkgAid,0,pkgAid.length);
        index = CapFile.copyData(data,index,appAid,0,appAid.length);
        index = CapFile.copyData(data,index,instId,0,instId.length);
        index = CapFile.copyData(data,index,privs,0,n);
        index = CapFile.copyData(data,index,params,0,params.length);
        data[2] = (byte) (index - 3);
        
        byte[] ret = new byte[index];
        System.arraycopy(data,0,ret,0,index);
        return ret;
    }

    
    // Signs the delete token data; a key of EC_PRIVKEY_LEN hex digits selects ECDSA, else RSA.
    public static byte[] generateDeleteToken(byte[] appAid, int oo, int al,
            byte[] pkgAid, int po2, int pl2, 
            byte[] seqNo, int so3, int sl3, 
            byte[] cdSig, int cs4, int cl4,
            String hexkey) {
        // The key and application AID are required; the package AID, sequence number and CRT parts
        // may be null.
        byte[] mybuf = new byte[300];
        byte[] ret = null;
        if (hexkey != null && appAid != null) {
            byte[] data = buildDeleteData(appAid, pkgAid, seqNo, cdSig);    
            if (hexkey.length() == EC_PRIVKEY_LEN)
                ret = signECDSA(data, hexkey);
            else {
                try {
                    ret = sign(data, hexkey, CapFile.HASH_SHA1);
                } catch (NXPCryptoException nxpe) {
                    throw new JCException(-8, null, nxpe.getMessage());
                } 
            }
        } else
            throw new JCException(-3, null, "Missing parameters.");
        return ret;
    }

    // Token data: 00 | 00 | length | 4F LV AID | optional template B6 with TLVs 42, 45, 93
    private static byte[] buildDeleteData(byte[] appAid, byte[] pkgAid, byte[] seqNo,
            byte[] cdSig) {
        // Fixed 300-byte scratch; absent optional parts become empty arrays and are left out.
        byte[] data = new byte[300];
        int index = 0;
        int l;
        
        if (pkgAid == null)
            pkgAid = new byte[0];
        if (seqNo == null)
            seqNo = new byte[0];
        if (cdSig == null)
            cdSig = new byte[0];
        
        data[index++] = (byte) 0x00;
        data[index++] = 0;
        l = 2 + appAid.length;
        
        if (pkgAid.length > 0 || seqNo.length > 0 || cdSig.length > 0)
            l += 2;
        if (pkgAid.length > 0)
            l += 2 + pkgAid.length;
        if (seqNo.length > 0)
            l += 2 + seqNo.length;
        if (cdSig.length > 0)
            l += 2 + cdSig.length;

        data[index++] = (byte) l;
        data[index++] = 0x4F; //AID
        // copyData adds the length byte after the 4F tag, so a 7-byte AID alone gives the data 00
        // 00 09 4F 07 followed by the AID.
        index = CapFile.copyData(data,index,appAid,0,appAid.length);
        
        if (pkgAid.length > 0 || seqNo.length > 0 || cdSig.length > 0) {
            data[index++] = (byte) 0xB6;
            l = index; 
            data[index++] = 0;
        
            if (pkgAid.length > 0) {
                data[index++] = (byte) 0x42;
                index = CapFile.copyData(data,index,pkgAid,0,pkgAid.length);
                data[l] += (byte) (2 + pkgAid.length); //tlv length
            }
            if (seqNo.length > 0) {
                data[index++] = (byte) 0x45;
                index = CapFile.copyData(data,index,seqNo,0,seqNo.length);
                data[l] += (byte) (2 + seqNo.length); //tlv length
            }
            if (cdSig.length > 0) {
                data[index++] = (byte) 0x93;
                index = CapFile.copyData(data,index,cdSig,0,cdSig.length);
                data[l] += (byte) (2 + cdSig.length); //tlv length
            }    
        }
        
        // The final length byte counts every byte after the prefix and replaces the estimate.
        data[2] = (byte) (index - 3);
        byte[] ret = new byte[index];
        System.arraycopy(data,0,ret,0,index);
        return ret;
    }
        
    /**
     * Writes a length byte followed by nr bytes from b and returns the next free index; a null b
     * writes a single zero. Lengths above 255 keep only their low byte in the length field.
     */
    static int copyData(byte[] dest, int dx, byte[] b, int cpoff, int nr) {
        if (b != null) {
            dest[dx++] = (byte) nr;
            System.arraycopy(b,cpoff,dest,dx,nr);
            dx += nr;
        } else {
            dest[dx++] = 0;
        }
        return dx;
    }
 
    /**
     * Builds and signs load token data for this package: pkgId, the Security Domain, the hash from
     * getLoadFileDataHash and the load parameters. readCapFile must have run first so that pkgId
     * and code are set.
     */
    public byte[] generateLoadToken(byte[] secd, int soff, int secl, 
            byte[] str,
            int ss2, int sl2,  
            String hexkey) {
        byte[] mybuf = new byte[300];
        byte[] ret = null;
        if (hexkey == null)
            throw new JCException(-3, null, "Missing parameter.");
        
        if (secd == null) {
            secd = new byte[0];
            secl = 0;
        }
        if (str == null) {
            str = new byte[0];
            sl2 = 0;
        }
        
        // The hash length follows hashAlgorithm: 20 bytes for SHA1, 32 for SHA2.
        byte[] data = buildLoadData(pkgId,secd,getLoadFileDataHash(),str);    
        // The key length picks ECDSA for 64 hex digits, otherwise RSA with SHA-1.
        if (hexkey.length() == EC_PRIVKEY_LEN)
            ret = signECDSA(data, hexkey);
        else {
            try {
                ret = sign(data, hexkey, CapFile.HASH_SHA1);
            } catch (NXPCryptoException nxpe) {
                throw new JCException(-8, null, nxpe.getMessage());
            } 
        }
        return ret;
    }

    // Token data: 02 | 00 | length | LV package | LV security domain | LV hash | LV load parameters
    private static byte[] buildLoadData(byte[] pkg, byte[] domain, byte[] dataHash,
            byte[] params) {
        // Fixed 300-byte scratch; a null domain or null parameters are written as zero length
        // bytes.
        byte[] data = new byte[300];
        int index = 0;
        
        if (domain == null)
            domain = new byte[0];
        if (params == null)
            params = new byte[0];
        
        data[index++] = (byte) 0x02;
        data[index++] = 0;
        // With a 7-byte package, an 8-byte Security Domain, a 20-byte hash and no parameters, the
        // length is 7 + 8 + 20 + 0 + 4 = 39, matching the 8 + 9 + 21 + 1 bytes that copyData
        // writes.
        data[index++] = (byte) (pkg.length + domain.length + dataHash.length +
            params.length + 4);
        index = CapFile.copyData(data,index,pkg,0,pkg.length);
        index = CapFile.copyData(data,index,domain,0,domain.length);
        index = CapFile.copyData(data,index,dataHash,0,dataHash.length);
        index = CapFile.copyData(data,index,params,0,params.length);
        data[2] = (byte) (index - 3); 
        
        byte[] ret = new byte[index];
        System.arraycopy(data,0,ret,0,index);
        return ret;
    }

    // DAP options: with an OPKey 0 = receipt over the code, 1 = receipt over the hash;
    // with a hex key 2 = RSA over the code, 3 and 5 = RSA over the hash, 4 = ECDSA over the hash.
    // DAP_DEBUG selects the code including the debug components, or the hash over it.
    public byte[] generateDAP(Object k, int dapOptions) {
        byte[] b;
        // The DAP_DEBUG bit only picks what is signed or hashed; the option is checked without it.
        int debugOptions = dapOptions & 0x8000; 
        dapOptions &= ~0x8000;
        
        // Requires a key and loaded code; otherwise JCException code -7 is thrown.
        if (k == null || code == null || code.length == 0)
            throw new JCException(-7, null, "No code to be signed or no key.");
        // data is what options 0 and 2 sign directly; the hash options hash the same selection
        // through getLoadFileDataHash.
        byte[] data = debugOptions != 0 ? getCodeDebug() : code;
        // OPKey keys allow only options 0 and 1 and produce a receipt through
        // SecurityDomain.generateReceipt.
        if (k instanceof OPKey) {
            if (dapOptions != 0 && dapOptions != 1)
                throw new JCException(-3, null, "Invalid DAP generation algorithm.");
            if (dapOptions == 0)
                return SecurityDomain.generateReceipt(data, 0, data.length, (OPKey) k);
            else
            {
                b = getLoadFileDataHash(debugOptions);
                return SecurityDomain.generateReceipt(b, 0, b.length, (OPKey) k);
            }
        }
        // Option 4 treats k as a hex key string, so any other key type fails the cast.
        if (dapOptions == 4)
            return CapFile.signECDSA(getLoadFileDataHash(debugOptions), (String) k);
        // A key held on its token (SSLCert) signs there, with SHA-1 as signPacked does.
        if (k instanceof SSLCert && (dapOptions == 2 || dapOptions == 3 || dapOptions == 5)) {
            b = dapOptions == 2 ? data : getLoadFileDataHash(debugOptions);
            return ((SSLCert) k).generateSignature(b, 0, b.length, SSLCert.SHA1);
        }
        if (dapOptions == 5) {
            Object key = null;
            b = getLoadFileDataHash(debugOptions);
            byte[] b2 = CardHelper.hexToBytes((String) k);
            try {
                return cryptoHelper.signPacked(b, 
                        b2, 
                        HASH_SHA1);
            } catch (NXPCryptoException e) {
                throw new JCException(-8, null, e.getMessage());
            }    
        }
        
        // Only options 2 and 3 remain valid here, and k must be a hex string.
        if (dapOptions != 2 && dapOptions != 3)
            throw new JCException(-3, null, "Invalid DAP generation algorithm.");
        b = CardHelper.hexToBytes((String) k);
        Object key = null;
        try {
            if (dapOptions == 2) {
                return cryptoHelper.signPacked(data, 
                    b, 
                    HASH_SHA1);
            }
            byte[] hash = getLoadFileDataHash(debugOptions);
            return cryptoHelper.signPacked(hash, 
                b, 
                HASH_SHA1);
        } catch (NXPCryptoException e) {
            throw new JCException(-8, null, e.getMessage());
        }    
    }


    /**
     * Defaults to option 0 for an OPKey, and to option 2 (RSA over the code) for any other key.
     */
    public byte[] generateDAP(Object k) {
        if (k == null)
            throw new JCException(-7, null, "No key.");
        return generateDAP(k, k instanceof OPKey ? 0 : 2);
    }


    /**
     * Decodes the hex key and signs through the shared CryptoHelper with the named hash.
     */
    static byte[] sign(byte[] data, String hexkey, String hashAlgorithm) throws NXPCryptoException {
        byte[] keydata = CardHelper.hexToBytes(hexkey);
        return cryptoHelper.signPacked(data, keydata, hashAlgorithm);
    }

    /**
     * Signs with ECCCrypto.genSign using the decoded key bytes; any failure becomes JCException
     * code -8.
     */
    static byte[] signECDSA(byte[] data, String hexkey) {
        ECCCrypto eccc = new ECCCrypto();
        Object signValue = null;
        try {
            return eccc.genSign(CardHelper.hexToBytes(hexkey), data);
        } catch (Exception ex) {
            throw new JCException(-8, null, ex.getMessage());
        }
    }
        
    /**
     * Generates the DAP and appends it as a new block, storing the option without the DAP_DEBUG
     * bit; a null outfnm rewrites the archive in place.
     */
    public void signCapFile(byte[] secd, Object k, String outfnm, int dapO) {
        byte[] dap = generateDAP(k, dapO);
        appendDapBlock(secd, dap, outfnm, dapO & ~0x8000, k);
    }
    
    public void signCapFile(byte[] secd, Object k, String outfnm) {
        signCapFile(secd, k, outfnm, k instanceof OPKey ? 0 : 2);
    }
    
    /**
     * Rewrites the archive in place with the default option for the key type.
     */
    public void signCapFile(byte[] secd, Object k) {
        signCapFile(secd, k, null, k instanceof OPKey ? 0 : 2);
    }
  
    /**
     * Signs a load token, keeps it together with the data hash from getLoadFileDataHash, and
     * writes the archive under newCapFileName or in place.
     */
    public void loadAuthorize(byte[] secd, byte[] loadParams,
            String key, String newCapFileName) {
        // Ten tokens fill the fixed array, so an eleventh is refused before anything is signed.
        if (numLoadTokens == MAX_LOAD_TOKENS)
            throw new JCException(-8, null, "No more Load Tokens allowed.");
        byte[] tok = generateLoadToken(secd, 0, secd != null ? secd.length : 0,
                loadParams, 0, loadParams != null ? loadParams.length : 0,
                key);
        loadTokens[numLoadTokens++] = new LoadToken(tok, getLoadFileDataHash(),
                secd, loadParams, pkgId, key);
        writeMetaInf(newCapFileName);
    }

    /**
     * Same as the named-file variant, but keeps the hash of the whole Load File from
     * getLoadFileHash and rewrites the archive in place.
     */
    public void loadAuthorize(byte[] secd, byte[] loadParams,
            String key) {
        if (numLoadTokens == MAX_LOAD_TOKENS)
            throw new JCException(-8, null, "No more Load Tokens allowed.");
        byte[] tok = generateLoadToken(secd, 0, secd != null ? secd.length : 0,
                loadParams, 0, loadParams != null ? loadParams.length : 0,
                key);
        loadTokens[numLoadTokens++] = new LoadToken(tok, getLoadFileHash(),
                secd, loadParams, pkgId, key);
        writeMetaInf(null);
    }

	/**
	 * Signs an install token for an applet of this package, then stores it and writes the archive;
	 * separate selects type 04 over 0C in the token data.
	 */
	public void installAuthorize(byte[] app, byte[] appInstance,
			byte[] privs, byte[] installParams, 
			String hexkey, String newCapFileName,
			boolean separate) {
		if (numInstallTokens == MAX_INSTALL_TOKENS)
			throw new JCException(-8, null, "No more Install Tokens allowed.");
		byte[] tok = generateInstallToken(pkgId, 0, pkgId.length,
				app, 0, app.length, appInstance, 0, appInstance != null ? appInstance.length : 0,
                        privs, installParams, 0, installParams != null ? installParams.length : 0,
                        hexkey, separate);
		installTokens[numInstallTokens++] = new InstallToken(tok, pkgId, app, 
				appInstance, installParams, privs, hexkey);
		writeMetaInf(newCapFileName);
	}


    /**
     * Signs an extradite token and stores it among the install tokens, so it counts against the
     * same limit of ten.
     */
    public void extraditeAuthorize(byte[] pkgId, byte[] securityDomainId, byte[] securityDomainImageNo,
            byte[] tokenId, byte[] loadFileId, String key, String newCapFileName) {
        if (numInstallTokens == MAX_INSTALL_TOKENS)
            throw new JCException(-8, null, "No more Install Tokens for extradite command allowed.");
        byte[] tok = generateInstallExtraditionToken(pkgId, 0, pkgId.length,
                securityDomainId, 0, securityDomainId != null ? securityDomainId.length : 0,
                securityDomainImageNo, 0, securityDomainImageNo != null ? securityDomainImageNo.length: 0,
                tokenId, 0, tokenId != null ? tokenId.length: 0, 
                loadFileId, 0, loadFileId != null ? loadFileId.length: 0, 
        key);
        installTokens[numInstallTokens++] = new ExtraditeToken(tok, securityDomainId,
                pkgId, securityDomainImageNo, tokenId, loadFileId, key);
        writeMetaInf(newCapFileName);
    }

    /**
     * Signs a registry update token and stores it among the install tokens, sharing their limit of
     * ten.
     */
    public void regupdateAuthorize(byte[] pkgId, byte[] securityDomainId,
    		byte[] tokenId, byte[] regUpdateCrt, 
            String key, String newCapFileName) {
        if (numInstallTokens == MAX_INSTALL_TOKENS)
            throw new JCException(-8, null, "No more Install Tokens for registry update command allowed.");
        byte[] tok = generateInstallRegupdateToken(pkgId, 0, pkgId != null ? pkgId.length : 0,
                securityDomainId, 0, securityDomainId != null ? securityDomainId.length : 0,
                tokenId, 0, tokenId != null ? tokenId.length : 0,
                regUpdateCrt, 0, regUpdateCrt != null ? regUpdateCrt.length: 0, 
        key);
        installTokens[numInstallTokens++] = new RegistryupdateToken(tok, securityDomainId,
                pkgId, tokenId, regUpdateCrt, key);
        writeMetaInf(newCapFileName);
    }

    /**
     * Always builds a separate install token (type 04) and rewrites the archive in place.
     */
    public void installAuthorize(byte[] app, byte[] appInstance, 
			byte[] privs, byte[] installParams, String key) {
		if (numInstallTokens == MAX_INSTALL_TOKENS)
			throw new JCException(-8, null, "No more Install Tokens allowed.");
		byte[] tok = generateInstallToken(pkgId, 0, pkgId.length,
				app, 0, app.length, appInstance,  0, appInstance != null ? appInstance.length : 0,
                        privs, installParams,  0, installParams != null ? installParams.length : 0,
				key, true);
		installTokens[numInstallTokens++] = new InstallToken(tok, pkgId, app, appInstance, 
				installParams, privs, key);
		writeMetaInf(null);
	}

	/**
	 * secdId is passed where generateDeleteToken takes the sequence number, so it is written under
	 * tag 45, and deleteAuth is written under tag 93.
	 */
	public void deleteAuthorize(byte[] appAid, byte[] pkgAid, byte[] secdId, byte[] deleteAuth, 
			String key, String newCapFileName) {
		if (numDeleteTokens == MAX_DELETE_TOKENS)
			throw new JCException(-8, null, "No more Delete Tokens allowed.");
                byte[] tok = generateDeleteToken(appAid, 0, appAid.length,
				pkgAid, 0, pkgAid != null ? pkgAid.length : 0, secdId, 0, secdId != null ? secdId.length : 0,
                                deleteAuth, 0, deleteAuth != null ? deleteAuth.length : 0, 
								key);
		deleteTokens[numDeleteTokens++] = new DeleteToken(tok, appAid, pkgAid, secdId, deleteAuth, key);
		writeMetaInf(newCapFileName);
	}

	/**
	 * Same as the named-file variant, rewriting the archive in place.
	 */
	public void deleteAuthorize(byte[] appAid, byte[] pkgAid, byte[] secdId, byte[] deleteAuth, String key) {
		if (numDeleteTokens == MAX_DELETE_TOKENS)
			throw new JCException(-8, null, "No more Delete Tokens allowed.");
                byte[] tok = generateDeleteToken(appAid, 0, appAid.length,
				pkgAid, 0, pkgAid != null ? pkgAid.length : 0, secdId, 0, secdId != null ? secdId.length : 0,
                                deleteAuth, 0, deleteAuth != null ? deleteAuth.length : 0, key);
		deleteTokens[numDeleteTokens++] = new DeleteToken(tok, appAid, pkgAid, secdId, deleteAuth, key);
		writeMetaInf(null);
	}
                                         
    /**
     * Stores a token signed elsewhere together with the data hash and no key, then writes the
     * archive.
     */
    public void appendLoadToken(byte[] tk, byte[] secd, 
            byte[] loadParams, String newCapFileName) {
        if (numLoadTokens == MAX_LOAD_TOKENS)
            throw new JCException(-8, null, "No more Load Tokens allowed.");
        loadTokens[numLoadTokens++] = new LoadToken(tk, getLoadFileDataHash(),
                secd, loadParams, pkgId, null);
        writeMetaInf(newCapFileName);
    }
    
    /**
     * In-place variant that stores the hash of the whole Load File instead.
     */
    public void appendLoadToken(byte[] tk, byte[] secd, 
            byte[] loadParams) {
        if (numLoadTokens == MAX_LOAD_TOKENS)
            throw new JCException(-8, null, "No more Load Tokens allowed.");
        loadTokens[numLoadTokens++] = new LoadToken(tk, getLoadFileHash(), 
                secd, loadParams, pkgId, null);
        writeMetaInf(null);
    }
                                     
    /**
     * Stores an install token signed elsewhere with its parameters, then writes the archive.
     */
    public void appendInstallToken(byte[] tk, byte[] app,
			byte[] inst, byte[] privs, byte[] installParams, String newCapFileName) {
		if (numInstallTokens== MAX_INSTALL_TOKENS)
			throw new JCException(-8, null, "No more Install Tokens allowed.");
		installTokens[numInstallTokens++] = new InstallToken(tk, 
				pkgId, app, inst, installParams, privs, null);
		writeMetaInf(newCapFileName);
	}

    /**
     * Stores an extradite token signed elsewhere in the shared install token array.
     */
    public void appendExtraditeToken(byte[] tk, byte[] loadFileId, byte[] issuerSecurityDomainId, 
                                     byte[] sdImageNo, byte[] sdToSdAid, byte[] tokenId, String newCapFileName) {
        if (numInstallTokens == MAX_INSTALL_TOKENS)
            throw new JCException(-8, null, "No more Install Tokens allowed.");
        installTokens[numInstallTokens++] = new ExtraditeToken(tk, issuerSecurityDomainId,
                loadFileId, sdImageNo, sdToSdAid, tokenId, null);
        writeMetaInf(newCapFileName);
    }

    public void appendInstallToken(byte[] tk, byte[] app,
			byte[] inst, byte[] privs, byte[] installParams) {
		if (numInstallTokens == MAX_INSTALL_TOKENS)
			throw new JCException(-8, null, "No more Install Tokens allowed.");
		installTokens[numInstallTokens++] = new InstallToken(tk, 
				pkgId, app, inst, installParams, privs, null);
		writeMetaInf(null);
	}

    /**
     * Stores a delete token signed elsewhere, then writes the archive.
     */
    public void appendDeleteToken(byte[] tk, byte[] appAid, byte[] pkgAid, byte[] secdId, byte[] deleteAuth, 
			String newCapFileName) {
		if (numDeleteTokens == MAX_DELETE_TOKENS)
			throw new JCException(-8, null, "No more Delete Tokens allowed.");
		deleteTokens[numDeleteTokens++] = new DeleteToken(tk, appAid, pkgAid, secdId, deleteAuth, null);
		writeMetaInf(newCapFileName);
	}

    /**
     * Stores a registry update token signed elsewhere in the shared install token array.
     */
    public void appendRegistryUpdateToken(byte[] tk, byte[] securityDomainId, byte[] associatedSecurityDomainId, byte[] loadFileId, byte[] regUpdateCrt,
			String newCapFileName) {
		if (numInstallTokens == MAX_INSTALL_TOKENS)
			throw new JCException(-8, null, "No more Install Tokens allowed.");
		installTokens[numInstallTokens++] = new RegistryupdateToken(tk, securityDomainId, loadFileId, associatedSecurityDomainId, regUpdateCrt, null);
		writeMetaInf(newCapFileName);
	}
        
    public void appendDeleteToken(byte[] tk, byte[] appAid, byte[] pkgAid, byte[] secdId, byte[] deleteAuth) {
        if (numDeleteTokens == MAX_DELETE_TOKENS)
            throw new JCException(-8, null, "No more Delete Tokens allowed.");
        deleteTokens[numDeleteTokens++] = new DeleteToken(tk, appAid, pkgAid, secdId, deleteAuth, null);
        writeMetaInf(null);
    }
    
    /**
     * Zeroing the counts makes writeMetaInf drop every meta-inf entry of this package and write
     * none back.
     */
    public void clearMetaInf() {
        numDapBlocks = 0;
        numLoadTokens = 0;
        numInstallTokens = 0;
        numDeleteTokens = 0;
        writeMetaInf(null);
    }
                                         
    // Rewrites the CAP file with the current DAP blocks and tokens; without a new name
    // the file is written to a temporary name and then replaces the original.
    void writeMetaInf(String newCapFileName) {
        // The temporary name is fileName without its last character; for example, app.cap becomes
        // app.ca.
        String s = fileName.substring(0,fileName.length()-1);
        // Prefix shared by all DAP and token entries of this package.
        String s2 = "meta-inf/" + pkgPath.replace('/','-');
        ZipFile jarIn;
        ZipOutputStream jarOut;
        File f;
        
        // A new name equal to the current one is handled as an in-place rewrite.
        if (newCapFileName != null && newCapFileName.length() != 0) {
            if (fileName.equals(newCapFileName))
                newCapFileName = null;
            else
                s = newCapFileName;
        }
        try {
            jarIn = new ZipFile(fileName);
            f = new File(s);
            jarOut = new ZipOutputStream(new FileOutputStream(f));
            // Compression level 0 is used for the written entries.
            jarOut.setLevel(ZipOutputStream.STORED);
        } catch (Exception ex) {
            throw new JCException(-8, null, "Opening CAP file failed: "+ex.toString());
        }    
        try {
            ZipEntry jze, jze2;
            byte[] rdbuf = new byte[4096];
            int m;
            InputStream is;
    
            for (Enumeration en = jarIn.entries(); en.hasMoreElements();) {
                jze = (ZipEntry) en.nextElement();
                s = jze.getName();
                // Every existing entry under this package's meta-inf prefix is skipped, so only
                // the live arrays decide what is written back.
                if (s.indexOf(s2) >= 0)
                    continue;
                is = jarIn.getInputStream(jze);
                jze2 = new ZipEntry(jze.getName());
                jarOut.putNextEntry(jze2);
                while ((m = is.read(rdbuf,0,1024)) != -1) {
                    jarOut.write(rdbuf,0,m);
                }
                jarOut.closeEntry();        
            }

            // Entries are numbered from 1 in array order, using the same names that loadCode
            // reads.
            s2 = "meta-inf/" + pkgPath.replace('/','-') + "dap1";
            for (int i = 0; i < numDapBlocks; i++) {
                s2 = s2.substring(0, s2.length() - 1) + (i + 1);
                jze2 = new ZipEntry(s2);
                jarOut.putNextEntry(jze2);
                byte[] b = dapBlocks[i].getCapInfo();
                jarOut.write(b,0,b.length);
            }
            s2 = "meta-inf/" + pkgPath.replace('/','-') + "lt1";
            for (int i = 0; i < numLoadTokens; i++) {
                s2 = s2.substring(0, s2.length() - 1) + (i + 1);
                jze2 = new ZipEntry(s2);
                jarOut.putNextEntry(jze2);
                byte[] b = loadTokens[i].getCapInfo();
                jarOut.write(b,0,b.length);
            }
            String base = "meta-inf/" + pkgPath.replace('/','-') + "it1";
            for (int i = 0; i < numInstallTokens; i++) {

                s2 = base.substring(0, base.length() - 1) + (i + 1);
                // Extradite and registry update tokens keep the number of their position in the
                // shared array but use et and rt instead of it; base minus its last three
                // characters is the bare prefix.
                if (installTokens[i].getTokenInfo().equals(EXTRADITE_TOKEN_INFO))
                    s2 = base.substring(0, base.length() - 3) + "et" + (i + 1);
                else if (installTokens[i].getTokenInfo().equals(REGISTRY_UPDATE_TOKEN_INFO))
                    s2 = base.substring(0, base.length() - 3) + "rt" + (i + 1);

                jze2 = new ZipEntry(s2);
                jarOut.putNextEntry(jze2);
                byte[] b = installTokens[i].getCapInfo();
                jarOut.write(b,0,b.length);
            }
            s2 = "meta-inf/" + pkgPath.replace('/','-') + "dt1";
            for (int i = 0; i < numDeleteTokens; i++) {
                s2 = s2.substring(0, s2.length() - 1) + (i + 1);
                jze2 = new ZipEntry(s2);
                jarOut.putNextEntry(jze2);
                byte[] b = deleteTokens[i].getCapInfo();
                jarOut.write(b,0,b.length);
            }
        } catch (Exception ex) {
            try {
                jarIn.close();
            } catch (Exception ex1) { }
            try {
                jarOut.close();
            } catch (Exception ex1) { }
            throw new JCException(-8, null, "Writing CAP file failed: "+ex.toString());
        }
        try {
            jarIn.close();
        } catch (Exception ex1) { }
        try {
            jarOut.close();
        } catch (Exception ex1) { }
        // A copy becomes the current file; an in-place write deletes the original and renames the
        // temporary file to the original name.
        if (newCapFileName != null && newCapFileName.length() != 0)
            fileName = newCapFileName;
        else {
            (new File(fileName)).delete();
            f.renameTo(new File(fileName));
        }    
    }
  
    /**
     * Compute the file header structure.
     * 
     * The encoded DAP blocks (if any) are followed by the code tag and the BER length of the code.
     *              
     * @param runDebug include the descriptor and debug components in the code length.
     * @param jcshell use tag D4 instead of C4.
     * @return the file header.
     */
    public byte[] getCodeHeader(boolean runDebug, boolean jcshell) {
        byte[] b = runDebug ? getCodeDebug() : code ;
        // d is 0 for the one-byte short length form; dd is the number of length bytes that follow
        // the 8x byte in the long form.
        int d = 1;
        int dd = 1;
        int header_length = 0;
        byte[] b2 = null;
               
        // Lengths up to 127 use one byte, up to 255 the form 81 xx, up to 0xFFFF the form 82 xx
        // xx, and beyond that 83 followed by three bytes; a length of 300 gives 82 01 2C.
        if (b.length <= 127)
            d = 0;
        else {    
            if (b.length > 255) {
                dd = 2;
                if (b.length > 0xFFFF)
                    dd = 3;
            }
        }
        b2 = getEncodedDapBlocks();
        header_length = b2 == null ? 0 : b2.length;
        // Room for the DAP blocks, the tag and the length field.
        byte[] b3 = new byte[header_length + (d == 0 ? 2 : 2 + dd)];
        if (header_length  >0)
            System.arraycopy(b2,0,b3,0,header_length);
        // header_length now points just past the tag position.
        header_length++;

        if (jcshell)
            b3[header_length-1] = (byte) 0xD4;
        else
            b3[header_length-1] = (byte) 0xC4; //code tag
            
        if (d == 0) 
            b3[header_length++] = (byte) (b.length & 0xFF);
        else {
            b3[header_length++] = (byte) (dd | 0x80);
            byte[] b4 = new byte[4];
            // intToByteArray stores the length big-endian in four bytes, and the last dd of them
            // are copied.
            intToByteArray(b4,0,b.length);
            System.arraycopy(b4,4-dd,b3,header_length,dd);
            header_length += dd;
        } 
        return b3;
    }

  
    /**
     * Compute the file header structure with tag C4.
     *              
     * @param runDebug include the descriptor and debug components in the code length.
     * @return the file header.
     */
    public byte[] getCodeHeader(boolean runDebug) {
        return getCodeHeader(runDebug, false);
    }
  
    /**
     * Compute the file header structure without DAP blocks.
     * 
     * @param jcshell use tag D4 instead of C4.
     * @return the file header.
     */
    public byte[] getCodeHeaderWithoutDAP(boolean jcshell) {
        // Same length encoding as getCodeHeader, but only the tag and the length of code are
        // produced.
        int d = 1;
        int dd = 1;
        int header_length = 0;
               
        if (code.length <= 127)
            d = 0;
        else {    
            if (code.length > 255) {
                dd = 2;
                if (code.length > 0xFFFF)
                    dd = 3;
            }
        }
        byte[] b3 = new byte[d == 0 ? 2 : 2 + dd];
        header_length++;

        if (jcshell)
            b3[header_length-1] = (byte) 0xD4;
        else
            b3[header_length-1] = (byte) 0xC4; //code tag
            
        if (d == 0) 
            b3[header_length++] = (byte) (code.length & 0xFF);
        else {
            b3[header_length++] = (byte) (dd | 0x80);
            byte[] b4 = new byte[4];
            intToByteArray(b4,0,code.length);
            System.arraycopy(b4,4-dd,b3,header_length,dd);
            header_length += dd;
        } 
        return b3;
    }

  
    /**
     * Compute the file header structure for a given code length.
     * 
     * The encoded DAP blocks (if any) are followed by the code tag and the BER length.
     *              
     * @param jcshell use tag D4 instead of C4.
     * @param len the code length to encode.
     * @return the file header.
     */
    public byte[] getCodeHeaderCLFDB(boolean jcshell, int len) {
        // Encodes len instead of the code length, after any DAP blocks; a len of 200 gives 81 C8.
        int d = 1;
        int dd = 1;
        int header_length = 0;
        byte[] b2 = null;
               
        if (len <= 127)
            d = 0;
        else {    
            if (len > 255) {
                dd = 2;
                if (len > 0xFFFF)
                    dd = 3;
            }
        }
        b2 = getEncodedDapBlocks();
        header_length = b2 == null ? 0 : b2.length;
        byte[] b3 = new byte[header_length + (d == 0 ? 2 : 2 + dd)];
        if (header_length  >0)
            System.arraycopy(b2,0,b3,0,header_length);
        header_length++;

        if (jcshell)
            b3[header_length-1] = (byte) 0xD4;
        else
            b3[header_length-1] = (byte) 0xC4; //code tag
            
        if (d == 0) 
            b3[header_length++] = (byte) (len & 0xFF);
        else {
            b3[header_length++] = (byte) (dd | 0x80);
            byte[] b4 = new byte[4];
            intToByteArray(b4,0,len);
            System.arraycopy(b4,4-dd,b3,header_length,dd);
            header_length += dd;
        } 
        return b3;
    }

        
    /**
     * Compute all the dap blocks.
     * 
     * The encoded DAP blocks are concatenated in order into a single byte array.
     * 
     * @return the DAP blocks or null if no ones present.
     */
    public byte[] getEncodedDapBlocks() {
        // Returns the encodings of the live DAP blocks joined in order; getEncoded is called once
        // to size the array and again to copy.
        int len = 0;
        if (numDapBlocks == 0) 
            return null;
        
        for (int i = 0; i < numDapBlocks; i++)
            len += dapBlocks[i].getEncoded().length;
        byte[] ret = new byte[len];
        len = 0;
        for (int i = 0; i < numDapBlocks; i++) {
            byte[] b = dapBlocks[i].getEncoded();
            System.arraycopy(b, 0, ret, len, b.length);
            len += b.length;
        }
        return ret;
    }
    
    
    /**
     * Add a new DAP block to the dap blocks vector.
     * 
     * All DAP blocks must use the same algorithm. Existing load tokens are dropped.
     * 
     * @param b the security domain aid.
     * @param par the DAP signature.
     * @param fnm the new CAP file name (if null the CAP file itself is rewritten).
     * @param dapAlgorithm the DAP generation algorithm.
     * @param dapKey the key the signature was made with.
     */
    public void appendDapBlock(byte[] b, byte[] par, 
                               String fnm, int dapAlgorithm, Object dapKey) {
        if (numDapBlocks == MAX_DAP_BLOCKS)
            throw new JCException(-8, null, "No more DAP blocks allowed.");
        // A block whose algorithm differs from the first block's is refused before anything is
        // stored or written.
        DAPBlock b2 = new DAPBlock(b, par, dapKey, dapAlgorithm);
        if (numDapBlocks > 0) 
            if (dapBlocks[0].getDAPAlgorithm() != b2.getDAPAlgorithm())
                throw new JCException(-3, null, "Mixing DAP generation algorithms not allowed.");
        dapBlocks[numDapBlocks++] = b2;
        numLoadTokens = 0;//delete load Tokens
        // The rewrite also removes the dropped load token entries from the archive.
        writeMetaInf(fnm);
    }
                               
                               
    /**
     * Add a new DAP block to the dap blocks vector.
     * 
     * An 8 byte signature selects algorithm 0, any other length algorithm 2.
     * 
     * @param b the security domain aid.
     * @param par the DAP signature.
     * @param fnm the new CAP file name (if null the CAP file itself is rewritten).
     */
    public void appendDapBlock(byte[] b, byte[] par, 
                               String fnm) {
        if (par == null)
            throw new JCException(-3, null, "DAP signature required.");
        appendDapBlock(b, par, fnm, par.length == 8 ? 0 : 2,null);
    }
    
    
    /**
     * Add a new DAP block to the dap blocks vector.
     * 
     * An 8 byte signature selects algorithm 0, any other length algorithm 2.
     * 
     * @param b the security domain aid.
     * @param par the DAP signature.
     */
    public void appendDapBlock(byte[] b, byte[] par) {
        if (par == null)
            throw new JCException(-3, null, "DAP signature required.");
        appendDapBlock(b, par, null,par.length == 8 ? 0 : 2,null);
    }
    
    
    /**
     * Builds a readable report from the parser-path fields, so readCapFile must have run; a null
     * or empty code throws JCException code -7.
     */
    public String infoString() {
        if (code == null || code.length == 0)
            throw new JCException(-7, null, "Invalid state.");
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("CAP file name       :     " + fileName + "\n");
        // A capVersion of 0x22 prints as 2.2.
        sbuf.append("CAP file version    :     " + ((capVersion & 0xf0) >> 4) + "." + (capVersion & 0xf) + "\n");
        sbuf.append("Java package name   :     " + pkg + "\n");
        if (capVersion == CapFile.CAP_V22)
            sbuf.append("Internal pkg. name  :     " + pkgInternal + "\n");
        sbuf.append("CAP file components :\n");
        for (int i = 0; i < allComponents.length; i++)
            if (allComponents[i] != null) 
                sbuf.append("    " + componentFiles[i]+" ("+allComponents[i].length+" Bytes)\n");
        sbuf.append("Integer support     :     " + ((CapFile.ACC_INT & flags) != 0 ? "yes" : "no") + "\n");
        // A pkgVersion of 0x0102 prints as 1.2.
        sbuf.append("Package version     :     "+(pkgVersion >> 8)+"."+(pkgVersion & 0xFF)+"\n");
        sbuf.append("Package AID         :     " + JCInfo.dataToString(pkgId) + "\n");
        sbuf.append("Import AIDs         :"+(imports.length == 0 ? "     none\n" : "\n"));
        for (int i = 0; i < imports.length; i++) {
            // JCInfo is asked for a known name of the imported package AID, which starts after the
            // two version bytes.
            String s = JCInfo.INFO.findString("package.aid."+JCInfo.toHex(imports[i],2,imports[i].length-2));
            sbuf.append("    " + JCInfo.dataToString(imports[i], 2, imports[i].length-2) +
                    (s != null ? " (" + s + ")" : "") +
                    " version " + ((int) imports[i][0] & 0xFF) + "." +
                    ((int) imports[i][1] & 0xFF) + "\n");
        }
        if (aids == null || aids.length == 0)
            sbuf.append("Applet AIDs         :     none\n");
        else {    
            sbuf.append("Applet AIDs         :\n");
            for (int i = 0; i < aids.length; i++) 
                sbuf.append("    " + JCInfo.dataToString(aids[i]) + "\n");
        }
        sbuf.append("Code size to load   :     " + code.length + "  bytes\n");
        sbuf.append("Code size on card   :\n");
        sbuf.append("    pkgAID          :     " + s_pkgAID + "\n");
        sbuf.append("    applet AIDs     :     " + s_applets + "\n");
        sbuf.append("    classes         :     " + s_classes + "\n");
        sbuf.append("    methods         :     " + s_methods + "\n");
        sbuf.append("    statics         :     " + s_statics + "\n");
        sbuf.append("    exports         :     " + s_exports + "\n");
        sbuf.append("    -------------------------------------\n");
        sbuf.append("    overall         :     " + effCodeSize + "  bytes\n");
        // SHA-256 and SHA-1 are both printed, over code, over code with the debug parts, and over
        // the full Load File, whatever hashAlgorithm is set to.
        byte[] b1 = getCodeDebug();
        byte[] b2 = getLoadFile();
        sbuf.append("SHA-256 (Load File data):  " + CardHelper.bytesToHex(CapFile.generateSHA256Hash(code)) + "\n");
        sbuf.append("SHA-256 (Load File dbg) :  " + CardHelper.bytesToHex(CapFile.generateSHA256Hash(b1)) + "\n");
        sbuf.append("SHA-256 (Load File)     :  " + CardHelper.bytesToHex(CapFile.generateSHA256Hash(b2)) + "\n");
        byte[] b3 = CapFile.generateHash(code, 0, code.length);
        sbuf.append("SHA-1 (Load File data):     " + CardHelper.bytesToHex(b3) + "\n");
        b3 = CapFile.generateHash(b1, 0, b1.length);
        sbuf.append("SHA-1 (Load File dbg) :     " + CardHelper.bytesToHex(b3) + "\n");
        b3 = CapFile.generateHash(b2, 0, b2.length);
        sbuf.append("SHA-1 (Load File)     :     " + CardHelper.bytesToHex(b3) + "\n");
        if (numDapBlocks > 0) {
            sbuf.append("DAP block(s)        :\n");
            for (int i = 0; i < numDapBlocks; i++) {
                sbuf.append("    DAP block       :     "+(i+1)+"\n");
                sbuf.append("       AID             :     " + dapBlocks[i].getAIDString() + "\n");
                // fSig breaks the signature hex into 32-character lines and indents the
                // continuation lines by 29 spaces so they align under the first.
                sbuf.append("       Signature       :     " + fSig(dapBlocks[i].getSignatureString(),29,32) + "\n");
                sbuf.append("       Algorithm       :     " + 
                        dapBlocks[i].getDAPAlgorithm(dapBlocks[i].getDAPAlgorithm()) + "\n");
                if (dapBlocks[i].getSigner() != null)
                    sbuf.append("       Signed by       :     " + dapBlocks[i].getSigner().toString() + "\n");
            }
        } else
            sbuf.append("DAP block(s)        :     none\n");
        

        if (numLoadTokens > 0) {
            sbuf.append("Load Token(s)       :\n");
            for (int i = 0; i < numLoadTokens; i++) {
                sbuf.append("    Load Token      :     "+(i+1)+"\n");
                sbuf.append("       Token           :     " + fSig(loadTokens[i].getSignatureString(),29,32) + "\n");
                sbuf.append("       DAP (hash)      :     " + loadTokens[i].getSHAString() + "\n");
                if (loadTokens[i].getSDAIDString() != null)
                    sbuf.append("       Security Domain :     " + loadTokens[i].getSDAIDString() + "\n");
                else
                    sbuf.append("       Security Domain :     default (CardManager)\n");
                if (loadTokens[i].getLoadParamsString() != null)
                    sbuf.append("       Load Param.     :     " + loadTokens[i].getLoadParamsString() + "\n");
                else
                    sbuf.append("       Load Param.     :     none\n");
                sbuf.append("       Package AID     :     " +
                        loadTokens[i].getPkgAIDString() + "\n");
                if (loadTokens[i].getSigner() != null)
                    sbuf.append("       Authorized by   :     " + loadTokens[i].getSigner().toString() + "\n");
            }
        } else
            sbuf.append("Load Token(s)       :     none\n");
        if (numInstallTokens > 0) {
            sbuf.append("Install Token(s)    :\n");
            for (int i = 0; i < numInstallTokens; i++) {
                // Tokens whose info is neither Install nor Extradite, such as registry update
                // tokens, keep their number but print nothing.
                if(installTokens[i].getTokenInfo().equals("Install")){
                    sbuf.append("    Install Token   :     "+(i+1)+"\n");
                    sbuf.append("       Token           :     " + fSig(installTokens[i].getSignatureString(),29,32) + "\n");
                    sbuf.append("       Package AID     :     " + installTokens[i].getPkgAIDString() + "\n");
                    sbuf.append("       Applet AID      :     " + installTokens[i].getAppAIDString() + "\n");
                    if (installTokens[i].getInstAIDString() != null)
                        sbuf.append("       Instance AID    :     " + installTokens[i].getInstAIDString() + "\n");
                    else
                        sbuf.append("       Instance AID    :     default (applet AID)\n");
                    if (installTokens[i].getInstParamsString() != null)
                        sbuf.append("       Install Param.  :     " + installTokens[i].getInstParamsString() + "\n");
                    else
                        sbuf.append("       Install Param.  :     none\n");
                    sbuf.append("       Privileges      :     " + installTokens[i].getPrivsString() + "\n");
                    if (installTokens[i].getSigner() != null)
                        sbuf.append("       Authorized by   :     " + installTokens[i].getSigner().toString() + "\n");
                    
                }
                if(installTokens[i].getTokenInfo().equals("Extradite")){
                    // Tokens reporting Extradite are cast to ExtraditeToken to reach their extra
                    // fields.
                    ExtraditeToken eit = (ExtraditeToken) installTokens[i];
                    sbuf.append("    Extradite Token   :     "+(i+1)+"\n");
                    sbuf.append("       Token           :     " + fSig(eit.getSignatureString(),29,32) + "\n");
                    sbuf.append("       Security Domain AID   :     " + eit.getSdAIDString() + "\n");
                    sbuf.append("       Load file AID         :     " + eit.getAppAIDString() + "\n");
                    if (eit.getSecurityDomainId() != null)
                        sbuf.append("       Identification Number of the Security Domain with the Token Verification privilege    :     " + eit.getSecurityDomainIdString() + "\n");
                    else
                        sbuf.append("       Identification Number of the Security Domain with the Token Verification privilege    :     none\n");
                    if (eit.getSecurityDomainImgNo() != null)
                        sbuf.append("       Image number of the Security Domain with the Token Verification privilege    :     " + eit.getSecurityDomainImgNoString() + "\n");
                    else
                        sbuf.append("       Image number of the Security Domain with the Token Verification privilege    :     none\n");
                    if (eit.getTokenId() != null)
                        sbuf.append("       Token identifier/number (digital signature counter)    :     " + eit.getTokenIdString() + "\n");
                    else
                        sbuf.append("       Token identifier/number (digital signature counter)    :     none\n");
                    if (eit.getSigner() != null)
                        sbuf.append("       Authorized by   :     " + eit.getSigner().toString() + "\n");

                }    
            }
        } else
            sbuf.append("Install Token(s)    :     none\n");
        if (numDeleteTokens > 0) {
            sbuf.append("Delete Token(s)    :\n");
            for (int i = 0; i < numDeleteTokens; i++) {
                sbuf.append("    Delete Token   :     "+(i+1)+"\n");
                sbuf.append("       Token           :     " + fSig(deleteTokens[i].getSignatureString(),29,32) + "\n");
                sbuf.append("       Package AID     :     " + deleteTokens[i].getPkgAIDString() + "\n");
                // The CRT line appears only when the token has one.
                if (deleteTokens[i].getCRTDigSigString() != null)
                    sbuf.append("       Control Reference Template for Digital Signature      :     " + deleteTokens[i].getCRTDigSigString() + "\n");
            }
        } else
            sbuf.append("Delete Token(s)    :     none\n");
    return sbuf.toString();
    }
    
    
    /**
     * Reads two bytes big-endian as an unsigned value from 0 to 65535.
     */
    private static int readShort(byte[] buf, int offset)  {
        int i = (buf[offset++] << 8) | (buf[offset] & 0xFF);
        return i & 0xFFFF;
    }

    
    /**
     * Writes i big-endian into four bytes, so 300 becomes 00 00 01 2C.
     */
    static void intToByteArray(byte[] bt, int off, int i) {
        bt[off] = (byte) ((i & 0xFF000000) >> 24);
        bt[off+1] = (byte) ((i & 0xFF0000) >> 16);
        bt[off+2] = (byte) ((i & 0xFF00) >> 8);
        bt[off+3] = (byte) (i & 0xFF);
    }

    
    /**
     * Splits s into lines of rs characters, prefixing each continuation with rd spaces; strings no
     * longer than rs are returned as they are. A 70-character string with rs 32 gives lines of 32,
     * 32 and 6 characters.
     */
    static public String fSig(String s, int rd, int rs) {
        if (s.length() <= rs)
            return s;
        String ret;
        int j = 0;
        String s2 = "";
        
        for (int i = 0; i < rd; i++)
            s2 += " ";
        ret = s.substring(0,rs)+"\n";
        j = rs;
        while (j + rs <= s.length()) {
            ret += s2 + s.substring(j,j+rs)+"\n";
            j += rs;
        }
        // Any remainder is appended; when the length is an exact multiple of rs, the trailing
        // newline is dropped instead.
        if (j < s.length())
            ret += s2 + s.substring(j,s.length());
        else
            ret = ret.substring(0,ret.length()-1);
        return ret;
    }
    

    /**
     * Returns SHA-256 for SHA2 and SHA-1 for SHA1, compared without regard to case; any other
     * value throws JCException code -3.
     */
    private static byte[] hashData(byte[] buf) {
        // The first call without a preset algorithm picks one from JCShell.isJCOP3, prints a note,
        // and stores the choice in the static field for every later call.
        if (hashAlgorithm == null) {
            if (isJCOP3()) {
                hashAlgorithm = HASH_SHA2;
                JCShell.print(" NOTE: SHA256 hashing algorithm is selected based on the JCOP version (JCOP 3.x). ");
            } 
            else {
                hashAlgorithm = HASH_SHA1;
                JCShell.print(" NOTE: SHA1 hashing algorithm is selected based on the JCOP version (JCOP 2.4.x). ");
            }
        }
        byte[] ret = null;
        if (hashAlgorithm.equalsIgnoreCase(HASH_SHA2)) {
            ret = generateSHA256Hash(buf);
        } else if (hashAlgorithm.equalsIgnoreCase(HASH_SHA1)) {
            ret = generateHash(buf, 0, buf.length);
        } else {
            throw new JCException(-3, null, "Provided Hashing algorithm is not valid combination for JCOP target. ");
        }
        return ret;
    }

    /**
     * Parses the file with a throwaway instance from the private constructor; getPackageAid loads
     * and validates its components first.
     */
    public static synchronized byte[] getLoadFileAIDFromCAPFile(String fileName) throws Exception {
        byte[] loadFileAid = null;
        loadFileAid = (new CapFile(fileName)).getPackageAid();
        return loadFileAid;
    }

    // returns a 2-D array containing the module AIDs from the CAP file
    public static synchronized byte[][] getModuleAIDsFromCAPFile(String fileName) throws Exception {
        byte[][] applets = null;
        // A throwaway instance loads the components; the result is null when the file has no
        // Applet component.
        applets = new CapFile(fileName).getAppletAids();
        return applets;
    }
    
    /** 
     * Instatiate a CAP file object. 
     * 
     * @param fileName name of the CAP file
     * @param parameters are the parameters to install applet.
     * @param descriptor not used
     * @param runDebug if the CAP file is also read with readCapFile
     * @throws Exception
     */
    public CapFile(String fileName, byte[] parameters, boolean descriptor, boolean runDebug) throws Exception {
        if (fileName == null)
            throw new Exception("Invalid CAP file parameter, missing CAP file name");
        // With null parameters this returns null, and initialize then reads the applet AIDs
        // itself.
        AppletProperties ap[] = buildAppletProperties(fileName, parameters);
        initialize(fileName, ap, null, DEFAULT_UPLOAD_BLOCK_SIZE, false, false, false, runDebug);
    }

    /** 
     * Instatiate a CAP file object. 
     * 
     * @param fileName name of the CAP file
     * @param parameters are the parameters to install applet.
     * @param keepDescriptor if the descriptor component is uploaded
     * @param keepCustomComponents if the custom components are kept
     * @param includeDebugComponent if the debug component is uploaded
     * @param runDebug if the CAP file is also read with readCapFile
     * @throws Exception
     */
    public CapFile(String fileName, byte[] parameters, boolean keepDescriptor, 
            boolean keepCustomComponents, boolean includeDebugComponent, boolean runDebug) throws Exception {
        if (fileName == null)
            throw new Exception("Invalid CAP file parameter, missing CAP file name");
        AppletProperties ap[] = buildAppletProperties(fileName, parameters);
        initialize(fileName, ap, null, DEFAULT_UPLOAD_BLOCK_SIZE, keepDescriptor,
                keepCustomComponents, includeDebugComponent, runDebug);
    }

    /** 
     * Instatiate a CAP file object. 
     * 
     * @param fileName name of the CAP file
     * @param parameters are the parameters to install applet.
     * @param uploadBlockSize is the Apdu length used to upload the file.
     * @param runDebug if the CAP file is also read with readCapFile
     * @throws Exception
     */
    public CapFile(String fileName, byte[] parameters, int uploadBlockSize, boolean runDebug) throws Exception {
        if (fileName == null)
            throw new Exception("Invalid CAP file parameter, missing CAP file name");
        AppletProperties ap[] = buildAppletProperties(fileName, parameters);
        initialize(fileName, ap, null, uploadBlockSize, false, false, false, runDebug);
    }

    public CapFile(String fileName, byte[] parameters, byte[] cardManagerAid, int uploadBlockSize,
            boolean keepDescriptor, boolean keepCustomComponents,
            boolean includeDebugComponent, boolean runDebug) throws Exception {
        if (fileName == null)
            throw new Exception("Invalid CAP file parameter, missing CAP file name");
        AppletProperties ap[] = buildAppletProperties(fileName, parameters);
        // The card manager AID is turned into hex and back, so initialize handles it like the
        // string variants.
        initialize(fileName, ap, CardHelper.bytesToHex(cardManagerAid),
                uploadBlockSize, keepDescriptor, keepCustomComponents,
                includeDebugComponent, runDebug);
    }
    
    /** 
     * Instatiate a CAP file object. 
     * 
     * @param fileName name of the CAP file
     * @param applets are the applet instances which can be installed 
     *              from the CAP file.
     * @param parameters are the parameters to install applet (ordering must be equal to applets).
     * @param cardManagerAid is the CM AID in hexadecimal form 
     * 
     * @throws Exception
     */
    public CapFile(String fileName, byte[][] applets, byte[][] parameters, String cardManagerAid, int uploadBlockSize,
                   boolean runDebug) throws Exception {
        AppletProperties[] ap = null;

        // Properties are built only when both arrays are given, pairing applets and parameters by
        // index. Otherwise initialize reads the applet AIDs from the file, without parameters.
        if (applets != null && parameters != null) {
            if (applets.length != parameters.length)
                throw new Exception("Given number of 'Modules' diver form number of 'Params'!");

            ap = new AppletProperties[applets.length]; 
            for (int i = 0; i < applets.length; i++) {
                AppletProperties aprop = new AppletProperties(applets[i]);
                aprop.setParams(parameters[i]);
                ap[i] = aprop;
            }
        }
        initialize(fileName, ap, cardManagerAid, uploadBlockSize,
                                                        false, false,
                                                        false, runDebug);
    }                                       

    /** 
     * Instatiate a CAP file object. 
     * 
     * @param fileName name of the CAP file
     * @param applets are the applet instances (AIDs) which can be installed 
     *              from the CAP file.
     * @param parameters are the parameters to install applet (ordering must be equal to applets).
     * @param cardManagerAid is the CM AID in hexadecimal form 
     * @param keepDescriptor if the descriptor component is uploaded
     * @param keepCustomComponents if the custom components are kept
     * @param includeDebugComponent if the debug component is uploaded
     * 
     * @throws Exception
     */
    public CapFile(String fileName, byte[][] applets, byte[][] parameters, String cardManagerAid, int uploadBlockSize,
            boolean keepDescriptor, boolean keepCustomComponents,
            boolean includeDebugComponent, boolean runDebug) throws Exception {
        AppletProperties[] ap = null;

        // Same pairing by index as in the constructor above.
        if (applets != null && parameters != null) {
            if (applets.length != parameters.length)
                throw new Exception("Given number of 'Modules' diver form number of 'Params'!");

            ap = new AppletProperties[applets.length]; 
            for (int i = 0; i < applets.length; i++) {
                AppletProperties aprop = new AppletProperties(applets[i]);
                aprop.setParams(parameters[i]);
                ap[i] = aprop;
            }
        }
        initialize(fileName, ap, cardManagerAid, uploadBlockSize,
                   keepDescriptor, keepCustomComponents, includeDebugComponent, runDebug);
    }     


    /**
     * Sets the upload options and reads the package and applet AIDs through separate parses of the
     * file. It then checks the card manager AID and block size, optionally runs the parser path,
     * and finally loads and validates the components into this object.
     */
    private void initialize(String fileName, AppletProperties[] ap, String cardManagerAid,
            int uploadBlockSize, boolean keepDescriptor, boolean keepCustomComponents,
            boolean includeDebugComponent, boolean runDebug) throws Exception {
        this.keepDescriptor = keepDescriptor;
        this.keepCustomComponents = keepCustomComponents;
        this.includeDebugComponent = includeDebugComponent;
        // Resets the upload state so that the later loadComponents call starts clean.
        customComponents = null;
        apduList = new ArrayList();
        dataBlockHash = null;
        capFileVersion = 0;
        uploadData = null;
        uploadInBlocks = true;
        securityLevel = 0;

        if (fileName == null)
            throw new Exception("Invalid CAP file parameter, missing CAP file name");
        this.fileName = fileName;

        // The package AID comes from a separate instance, so the file is read and validated here
        // and again by loadComponents at the end.
        loadFileAid = getLoadFileAIDFromCAPFile(fileName);
        if (loadFileAid == null)
            throw new Exception("Invalid CAP file, does not contain a valid 'Load File' AID ('" + fileName + "')");

        if (ap == null) {
            try {
                byte[][] applets = getModuleAIDsFromCAPFile(fileName);
                if (applets == null)
                    appletProperties = null;
                else {
                    appletProperties = new AppletProperties[applets.length];
                    for (int i = 0; i < applets.length; i++)
                        appletProperties[i] = new AppletProperties(applets[i]); 
                }    
            } catch (Exception e) {
                throw new Exception("Invalid CAP file parameter, missing applet properties ("+e.getMessage()+")");
            }    
        } else
            appletProperties = ap;

        // Without a card manager AID, ISSUER_SECURITY_DOMAIN_AID_GP22 is used.
        if (cardManagerAid == null)
            this.cardManagerAid = CardHelper.hexToBytes(ISSUER_SECURITY_DOMAIN_AID_GP22);
        else {
            this.cardManagerAid = CardHelper.hexToBytes(cardManagerAid);
            if (this.cardManagerAid == null)
                throw new Exception("Invalid CAP file parameter, invalid CardManager AID");
        }
        
        // A negative size selects DEFAULT_UPLOAD_BLOCK_SIZE; sizes below 0x10 are refused, while
        // larger ones are taken as given.
        if (uploadBlockSize < 0)
            uploadBlockSize = DEFAULT_UPLOAD_BLOCK_SIZE;
        if (uploadBlockSize < 0x10)
            throw new Exception("Upload blocksize not valid ("+uploadBlockSize+")");
        blockSize = uploadBlockSize;
        componentTable = new Hashtable();
        initTokenArrays();
        // runDebug also fills the parser-path fields (code, pkgId, DAP blocks and tokens), so
        // signing and infoString work on this object.
        if (runDebug)
            readCapFile(fileName, null);

        // parsed goes false before loading, so a failure leaves the object marked as unparsed.
        parsed = false;
        loadComponents();
    }

    /**
     * Allocates empty DAP block and token arrays of their fixed capacities; the counts are not
     * touched.
     */
    private void initTokenArrays() {
        dapBlocks = new DAPBlock[MAX_DAP_BLOCKS];
        loadTokens = new LoadToken[MAX_LOAD_TOKENS];
        installTokens = new InstallToken[MAX_INSTALL_TOKENS];
        deleteTokens = new DeleteToken[MAX_DELETE_TOKENS];
    }

    public byte[][] installForLoad(byte[][] rsakeyComponents, byte[] securityDomainAid)
    throws Exception {
        // The flag and key material are set only for this call; the finally block clears
        // installWithDap whether or not the inner call succeeds.
        this.installWithDap = true;
        this.rsaKeyComponents = rsakeyComponents;
        this.securityDomainAid = securityDomainAid;
        try {
            return installForLoad();
        } catch (Exception e) {
            throw e;
        } finally {
            this.installWithDap = false;
        }
    }

    /**
     * Minimal instance for the static AID helpers. keepDescriptor, keepCustomComponents and
     * includeDebugComponent stay false, so loading drops Descriptor, Debug and custom components.
     */
    private CapFile(String fileName) throws Exception {
        if (fileName == null)
            throw new Exception("Invalid CAP file parameter, missing CAP file name");
        this.fileName = fileName;
        componentTable = new Hashtable();
        
        parsed = false;
        dataBlockHash = null;
    }

    
    /**
     * Reads every non-empty archive entry into componentTable in two passes, then validates the
     * components, builds uploadData, hashes it and sets parsed. Duplicate names, whether full
     * entry names or the names after the last '/', throw.
     */
    private void loadComponents() throws Exception {
        ZipFile zipFile = null;
        Hashtable tmpHashTable = new Hashtable();
        Integer integer = null;

        try {
            zipFile = new ZipFile(fileName);
            for (Enumeration enum1 = zipFile.entries(); enum1.hasMoreElements(); ) {
                ZipEntry zipEntry = (ZipEntry)enum1.nextElement();
                // The first pass records each entry's size from the central directory, because the
                // streaming pass below may see -1 for entries whose size is only given after their
                // data.
                if (zipEntry.getSize() > 0) {
                    // Both checks reject a full entry name that appears twice.
                    if (tmpHashTable.get(zipEntry.getName()) != null) {
                        componentTable.clear();
                        throw new Exception("CAP file not valid, contains some equal components");
                    } else {
                        integer = new Integer((int)zipEntry.getSize());
                        if (tmpHashTable.put(zipEntry.getName(), integer) != null) {
                            componentTable.clear();
                            throw new Exception("CAP file not valid, contains some equal components");
                        }
                    }
                }
            }
        } 
        catch (Exception e) {
            throw e;
        }
        finally { 
            if (zipFile != null)
                zipFile.close();
        }
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(fileName)));

            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                int i = (int)zipEntry.getSize();
                // An unknown streamed size falls back to the size from the first pass, or to 0,
                // which skips the entry.
                if (i == -1)
                    i = tmpHashTable.containsKey(zipEntry.getName()) ? ((Integer)tmpHashTable.get(zipEntry.getName())).intValue() : 0;
                if (i > 0) {
                    byte tmp[] = new byte[i];
                    int k = 0;
                    int j = 0;                    
                    // Reads until the entry is filled or the stream ends; a short entry leaves its
                    // tail zero.
                    while (i - k > 0) {
                        j = zipInputStream.read(tmp, k, i - k);
                        if (j == -1)
                            break;
                        k += j;
                    }
                    // Keys drop the directory part, so two entries with the same file name in
                    // different folders also count as duplicates.
                    if (componentTable.put(zipEntry.getName().substring(zipEntry.getName().lastIndexOf("/") + 1), new ComponentData(tmp)) != null) {
                        componentTable.clear();
                        throw new Exception("CAP file not valid, contains some equal components");
                    }
                }
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            if (zipInputStream != null)
                zipInputStream.close();
        }
        
        // Validation also rebuilds uploadData, which computeDataBlockHash then hashes.
        validateComponents();
        
        computeDataBlockHash();
        
        parsed = true;
        
        return;
    }
    
    /**
     * Header comes first because detectCapVersion sets capFileVersion and headerLength, which the
     * tag lookups and the Directory checks depend on.
     */
    private void validateComponents() throws Exception {
        if (!componentTable.containsKey(HEADER_FILE))
            throw new Exception("Missing 'HEADER' component into CAP file");
        byte[] header = ((ComponentData)componentTable.get(HEADER_FILE)).data;
        // At least 9 bytes are needed to reach the version bytes at offsets 7 and 8.
        if (header.length < 9)
            throw new Exception("Invalid 'HEADER' component into CAP file");
        detectCapVersion(header);
        if (!isValidComponent(header, HEADER_FILE))
            throw new Exception("Invalid 'HEADER' component into CAP file ('tag' or 'length' invalid)");
        if (!CardHelper.regionEquals(CAP_MAGIC_BYTES, ZERO_VALUE, header, 3, CAP_MAGIC_BYTES.length))
            throw new Exception("Invalid 'HEADER' component into CAP file ('magic number' invalid)");
            
        if (!componentTable.containsKey(DIRECTORY_FILE))
            throw new Exception("Missing 'DIRECTORY' component into CAP file");
        if (!isValidComponent(((ComponentData)componentTable.get(DIRECTORY_FILE)).data, DIRECTORY_FILE))
            throw new Exception("Invalid 'DIRECTORY' component into CAP file ('tag' or 'length' invalid)");
        // Applet, Export and Descriptor are checked only when present; the others must exist.
        if (componentTable.containsKey(APPLET_FILE) && 
            !isValidComponent(((ComponentData)componentTable.get(APPLET_FILE)).data, APPLET_FILE))
            throw new Exception("Invalid 'APPLET' component into CAP file ('tag' or 'length' invalid)");
        if (!componentTable.containsKey(IMPORT_FILE))
            throw new Exception("Missing 'IMPORT' component into CAP file");
        if (!isValidComponent(((ComponentData)componentTable.get(IMPORT_FILE)).data, IMPORT_FILE))
            throw new Exception("Invalid 'IMPORT' component into CAP file ('tag' or 'length' invalid)");
        if (!componentTable.containsKey(CONSTANT_POOL_FILE))
            throw new Exception("Missing 'CONSTANTPOOL' component into CAP file");
        if (!isValidComponent(((ComponentData)componentTable.get(CONSTANT_POOL_FILE)).data, CONSTANT_POOL_FILE))
            throw new Exception("Invalid 'CONSTANTPOOL' component into CAP file ('tag' or 'length' invalid)");
        if (!componentTable.containsKey(CLASS_FILE))
            throw new Exception("Missing 'CLASS' component into CAP file");
        if (!isValidComponent(((ComponentData)componentTable.get(CLASS_FILE)).data, CLASS_FILE))
            throw new Exception("Invalid 'CLASS' component into CAP file ('tag' or 'length' invalid)");
        if (!componentTable.containsKey(METHOD_FILE))
            throw new Exception("Missing 'METHOD' component into CAP file");
        if (!isValidComponent(((ComponentData)componentTable.get(METHOD_FILE)).data, METHOD_FILE))
            throw new Exception("Invalid 'METHOD' component into CAP file ('tag' or 'length' invalid)");
        if (!componentTable.containsKey(STATIC_FIELD_FILE))
            throw new Exception("Missing 'STATICFIELD' component into CAP file");
        if (!isValidComponent(((ComponentData)componentTable.get(STATIC_FIELD_FILE)).data, STATIC_FIELD_FILE))
            throw new Exception("Invalid 'STATICFIELD' component into CAP file ('tag' or 'length' invalid)");
        if (!componentTable.containsKey(REF_LOCATION_FILE))
            throw new Exception("Missing 'REFLOCATION' component into CAP file");
        if (!isValidComponent(((ComponentData)componentTable.get(REF_LOCATION_FILE)).data, REF_LOCATION_FILE))
            throw new Exception("Invalid 'REFLOCATION' component into CAP file ('tag' or 'length' invalid)");
        if (componentTable.containsKey(EXPORT_FILE) && 
            !isValidComponent(((ComponentData)componentTable.get(EXPORT_FILE)).data, EXPORT_FILE))
            throw new Exception("Invalid 'EXPORT' component into CAP file ('tag' or 'length' invalid)");
        if (componentTable.containsKey(DESCRIPTOR_FILE) && 
            !isValidComponent(((ComponentData)componentTable.get(DESCRIPTOR_FILE)).data, DESCRIPTOR_FILE))
            throw new Exception("Invalid 'DESCRIPTOR' component into CAP file ('tag' or 'length' invalid)");
        // Debug is checked only for 2.2. Under 2.1 a Debug.cap entry is not a known name, so
        // validateDirectory deals with it as an extra entry.
        if (capFileVersion == CAP_V22_CODE) {
            if (componentTable.containsKey(DEBUG_FILE ) && 
                !isValidComponent(((ComponentData)componentTable.get(DEBUG_FILE )).data, DEBUG_FILE )) {
                throw new Exception("Invalid 'DEBUG' component into CAP file (tag invalid)");
            }
        }
        
        // validateDirectory may trim the Directory and remove components, so its result replaces
        // the stored Directory before buildUploadData sums the lengths.
        componentTable.put(DIRECTORY_FILE, new ComponentData(validateDirectory(((ComponentData)componentTable.get(DIRECTORY_FILE)).data)));
        buildUploadData();
        
        return;
    }
    
    /**
     * Sums all remaining component lengths into totalSize and copies the components into
     * uploadData: listed ones first in the version's upload order, then the rest in Hashtable
     * order.
     */
    private void buildUploadData() {
        totalSize = 0;
        
        try {
            for (Enumeration enum1 = componentTable.keys(); enum1.hasMoreElements(); ) {
                totalSize += ((ComponentData)componentTable.get((String)enum1.nextElement())).data.length;
            }
        } catch (Exception e) {}
        uploadData = new byte[totalSize];
        
        String[] orderedFiles = null;
        // Version 0 takes the 2.2 order.
        if (capFileVersion == CAP_V21_CODE)
            orderedFiles = ORDERED_FILES_21;
        else 
            orderedFiles = ORDERED_FILES_22;
        int i = 0;
        for (int j = 0; j < orderedFiles.length; j++) {
            if (componentTable.containsKey(orderedFiles[j])) {
                byte[] tmp = ((ComponentData)componentTable.get(orderedFiles[j])).data;
                System.arraycopy(tmp, 0, uploadData, i, tmp.length);
                i += tmp.length;
            }
        }
        
        try {
            for (Enumeration enum1 = componentTable.keys(); enum1.hasMoreElements(); ) {
                String key = (String)enum1.nextElement();
                int j;
                for (j = 0; j < orderedFiles.length; j++)
                    if (orderedFiles[j].equals(key))
                        break;
                // Names missing from the upload order, such as custom components, go after the
                // listed ones.
                if (j == orderedFiles.length) {
                    byte[] tmp = ((ComponentData)componentTable.get(key)).data;
                    System.arraycopy(tmp, 0, uploadData, i, tmp.length);
                    i += tmp.length;
                }
            }
        } catch (Exception e) {}
        
        return;
    }
    
    /**
     * Null until loadComponents has run successfully.
     */
    public byte[] getLoadFileDataBlockHash() {
        return dataBlockHash;
    }
    
    /**
     * Lists each known component's size, or NOT AVAILABLE, in upload order, with Debug only for
     * 2.2. Any other entries follow, then totalSize.
     */
    public String getInfo() throws Exception {
        String chapter = "-------------------------------------------------" + CardHelper.lineSeparator;
        String ret = CardHelper.lineSeparator+chapter;
        ret = ret+"CAP file: " + fileName + CardHelper.lineSeparator;
        byte[] b = CardHelper.shortToBytes(capFileVersion);
        ret = ret+"CAP-File Version: major="+CardHelper.byteToHex(b[1])+" minor="+CardHelper.byteToHex(b[0])+CardHelper.lineSeparator;
        ret = ret+"Upload block size: "+String.valueOf(blockSize)+" byte (CLA, INS, ..., DATA, Le)"+CardHelper.lineSeparator;
        ret = ret+getComponentInfo(HEADER_FILE);
        ret = ret+getComponentInfo(DIRECTORY_FILE);
        ret = ret+getComponentInfo(IMPORT_FILE);
        ret = ret+getComponentInfo(APPLET_FILE);
        ret = ret+getComponentInfo(CLASS_FILE);
        ret = ret+getComponentInfo(METHOD_FILE);
        ret = ret+getComponentInfo(STATIC_FIELD_FILE);
        ret = ret+getComponentInfo(EXPORT_FILE);
        ret = ret+getComponentInfo(CONSTANT_POOL_FILE);
        ret = ret+getComponentInfo(REF_LOCATION_FILE);
        ret = ret+getComponentInfo(DESCRIPTOR_FILE);
        if (capFileVersion == CAP_V22_CODE)
            ret = ret+getComponentInfo(DEBUG_FILE);
        
    	String[] orderedFiles = null;
    	if (capFileVersion == CAP_V21_CODE)
    		orderedFiles = ORDERED_FILES_21;
    	else 
    		orderedFiles = ORDERED_FILES_22;

        try {
        	for (Enumeration enum1 = componentTable.keys(); enum1.hasMoreElements(); ) {
        		String key = (String)enum1.nextElement();
        		int j;
        		for (j = 0; j < orderedFiles.length; j++)
        			if (orderedFiles[j].equals(key))
        				break;
        		if (j == orderedFiles.length) 
        			ret = ret+getComponentInfo(key);
        	}
        } catch (Exception e) {}
        
        ret = ret+chapter;
        ret = ret+"Upload size : "+String.valueOf(totalSize)+" byte"+CardHelper.lineSeparator+chapter;
        return ret;
    }
    
    /**
     * Builds INSTALL [for load] (80 E6 02 00) and the LOAD commands for uploadData, returned in
     * sending order. The data is the LV load file AID, the LV card manager AID and the LV hash
     * (the 20-byte data block hash with a DAP, otherwise empty). Empty load parameters and token
     * follow, then a final zero Le byte.
     */
    public byte[][] installForLoad() throws Exception {
        byte outData[][] = null;
        byte[] sig = null;
        int j = 0;
        
        int loadFileAidLength = loadFileAid.length;
        // Five header bytes, five length bytes and Le make the fixed 11. A 7-byte load file AID
        // and an 8-byte card manager AID without a DAP give a 26-byte command with Lc 20.
        apdu = new byte[5 + 6 + loadFileAidLength + cardManagerAid.length + (installWithDap ? 20 : 0)];
        
        // INSTALL [for load]
        apdu[j++] = (byte) 0x80;   
        apdu[j++] = (byte) 0xE6;   
        apdu[j++] = 0x02;    
        apdu[j++] = 0x00;    
        apdu[j++] = (byte)(5 + loadFileAidLength + cardManagerAid.length + (installWithDap ? 20 : 0));  
        apdu[j++] = (byte)loadFileAidLength;
        System.arraycopy(loadFileAid, 0, apdu, j, loadFileAidLength);
        j += loadFileAidLength;
        apdu[j++] = (byte)(cardManagerAid.length & 0xff);
        System.arraycopy(cardManagerAid, 0, apdu, j, cardManagerAid.length);
        j += cardManagerAid.length;
        if (installWithDap) {
            byte hash[] = getLoadFileDataBlockHash();
            if (null == hash)
                throw new Exception("Missing data block hash for DAP insertion!");
            // dataBlockHash is SHA-1, so this length byte is 20, matching the 20 bytes reserved
            // and the j += 20 step.
            apdu[j++] = (byte) hash.length;
            if (null == securityDomainAid)
                throw new Exception("Missing parameter! No SSD AID for mandated DAP.");
            if (rsaKeyComponents == null)
                throw new Exception("Missing parameter! Need 'Public Modulus' and 'Private Exponent' value for RSA key generation.");
            if (rsaKeyComponents.length != 2)
                throw new Exception("Missing parameter! Only 'Public Modulus' and 'Private Exponent' values are needed for RSA key generation");
            // RSA signature over the hash, later placed in the first LOAD command.
            sig = calculateLoadFileDataBlockHashSignature(rsaKeyComponents[0], rsaKeyComponents[1]);

            if(apdu.length < 6) {
                throw new Exception("APDU does not contain the needed data!");
            }    
            if(apdu.length < apdu[5] + 7) {
                throw new Exception("APDU does not contain the needed data!");
            }    
            if(apdu.length < apdu[5] + apdu[6 + apdu[5]] + 7) {
                throw new Exception("APDU does not contain the needed data!");
            }    
            System.arraycopy(hash, 0, apdu, j, hash.length);
            j += 20;
        } else
            apdu[j++] = 0;
        apdu[j++] = 0;
        apdu[j++] = 0;
        
        // The INSTALL command goes first, and generateApdus appends the LOAD commands after it.
        apduList.clear();
        apduList.add(apdu);
        
        // With a DAP, uploading switches to one run of commands per component, which stays in
        // effect for later calls on this object.
        if (this.installWithDap)
            setUploadComponentsSeparately(true);

        generateApdus();
        
        int size = apduList.size();
        outData = new byte[size][];
        for (int i = 0; i < size; i++) {
            outData[i] = (byte[])apduList.get(i);
            
            // the DAP block goes into the first LOAD command
            if(installWithDap && outData[i][1] == (byte) 0xE8) {
                outData[i] = insertDapIntoApdu(outData[i], sig, securityDomainAid);
                // Clearing the flag limits the insertion to the first LOAD command.
                this.installWithDap = false;
            }    
        }
        
        // If the flag is still set, no LOAD command was found.
        if (this.installWithDap)
            throw new Exception("Could not insert DAP block into APDU!");    

        return outData;
    }
    
    /**
     * Resets the block counter and the countdown that marks the last block, then builds LOAD
     * commands in the chosen mode.
     */
    private void generateApdus() throws Exception {
        sequenceNumber = 0;
        remainingSize = totalSize;
        if (uploadInBlocks)
            generateBlockwiseApdus();
        else
            generateComponentApdus();
        return;
    }
    
    /**
     * Cuts uploadData into equal blocks: the first is shorter by the C4 length field and goes
     * through addHeaderApdus, while later ones hold blockSize - 6 bytes. With blockSize 127 and
     * totalSize 1000 the length field is 4 bytes, so the first block holds 117 bytes and each
     * later one 121.
     */
    private void generateBlockwiseApdus() throws Exception {
        int i = 0;
        boolean flag = false;
        int j = uploadData.length;
        int k = blockSize - 6 - getLengthFieldSize();
        while (i < j) {
            byte[] tmp = null;
            if (i + k > j)
                tmp = new byte[(int)(j - i)];
            else
                tmp = new byte[k];
            System.arraycopy(uploadData, i, tmp, 0, tmp.length);
            i += tmp.length;
            if (!flag) {
                flag = true;
                k = blockSize - 6;
                addHeaderApdus(tmp);
            }
            else
                addComponentApdus(tmp);   
        }
        
        return;
    }
    
    
    /**
     * Sends the Header alone with the C4 length field, then each component in upload order in its
     * own new command, so no command spans two components. Optional components are skipped when
     * absent, and extra ones follow at the end.
     */
    private void generateComponentApdus() throws Exception {        
        if (!componentTable.containsKey(HEADER_FILE))
            throw new Exception("Missing 'Header' component");
        addHeaderApdus(getComponentData(HEADER_FILE));
        if (!componentTable.containsKey(DIRECTORY_FILE))
            throw new Exception("Missing 'Directory' component");
        addComponentApdus(getComponentData(DIRECTORY_FILE));
        if (!componentTable.containsKey(IMPORT_FILE))
            throw new Exception("Missing 'Import' component");
        addComponentApdus(getComponentData(IMPORT_FILE));
        if (componentTable.containsKey(APPLET_FILE)) 
            addComponentApdus(getComponentData(APPLET_FILE));
        if (!componentTable.containsKey(CLASS_FILE))
            throw new Exception("Missing 'Class' component");
        addComponentApdus(getComponentData(CLASS_FILE));
        if (!componentTable.containsKey(METHOD_FILE))
            throw new Exception("Missing 'Methode' component");
        addComponentApdus(getComponentData(METHOD_FILE));
        if (!componentTable.containsKey(STATIC_FIELD_FILE))
            throw new Exception("Missing 'Static Field' component");
        addComponentApdus(getComponentData(STATIC_FIELD_FILE));
        if (componentTable.containsKey(EXPORT_FILE)) 
            addComponentApdus(getComponentData(EXPORT_FILE));
        if (!componentTable.containsKey(CONSTANT_POOL_FILE))
            throw new Exception("Missing 'Constant Pool' component");
        addComponentApdus(getComponentData(CONSTANT_POOL_FILE));
        if (!componentTable.containsKey(REF_LOCATION_FILE))
            throw new Exception("Missing 'Reflocation' component");
        addComponentApdus(getComponentData(REF_LOCATION_FILE));
        if (componentTable.containsKey(DESCRIPTOR_FILE)) 
            addComponentApdus(getComponentData(DESCRIPTOR_FILE));
        if (capFileVersion == CAP_V22_CODE) {
            if (componentTable.containsKey(DEBUG_FILE)) 
                addComponentApdus(getComponentData(DEBUG_FILE));
        }
        
      	String[] orderedFiles = null;
    	if (capFileVersion == CAP_V21_CODE)
    		orderedFiles = ORDERED_FILES_21;
    	else 
    		orderedFiles = ORDERED_FILES_22;

        try {
        	for (Enumeration enum1 = componentTable.keys(); enum1.hasMoreElements(); ) {
                String key = (String)enum1.nextElement();
        		int j;
        		for (j = 0; j < orderedFiles.length; j++)
        			if (orderedFiles[j].equals(key))
        				break;
        		if (j == orderedFiles.length) 
                    addComponentApdus(getComponentData(key));
        	}
        } catch (Exception e) {}
        
        return;
    }
    
    
    /**
     * Builds INSTALL [for install and make selectable] (80 E6 0C 00) with the load file AID, the
     * applet AID as both module and instance AID, one privilege byte and C9 parameters. A null
     * appletAid takes the first applet's AID, and an AID not found among the applet properties
     * takes the first one's parameters.
     */
    public byte[] installForInstallAndMakeSelectable(int privileges, byte[] appletAid) throws Exception {
        if (appletAid == null) {
            if (appletProperties == null)
                throw new Exception("No Module-AID given for install and make selectable!");
            if (appletProperties.length == 0)
                throw new Exception("No Applet-AID given for install and make selectable!");
            appletAid = appletProperties[0].getAid();
            if (appletAid == null)
                throw new Exception("No Applet-AID given for install and make selectable!");
        }
        
        byte[] ret = null;
        byte[] tmp = null;
        byte[] param = null;
        int i = 0;
        try {
            i = -1;
            for (int j = 0; j < appletProperties.length; j++) {
                if (CardHelper.arraysEqual(appletProperties[j].getAid(), appletAid)) {
                    i = j;
                    j = appletProperties.length;
                }
            }
            if (i == -1)
                i = 0;
            param = appletProperties[i].getParams();
            
            tmp = DEFAULT_INSTALL_PARAMS;
            // Parameters are wrapped as C9, length, value; without any, C9 00 is used.
            if (param != null) {
                tmp = new byte[2 + param.length];
                int len = param.length;
                tmp[0] = CardHelper.hexToBytes("C9")[0];
                tmp[1] = (byte)(len & 0xFF);
                System.arraycopy(param, 0, tmp, 2, len);
                len = tmp.length;
            }
            int len = tmp.length;
            // The fixed part is 13 bytes: 5 header bytes, 5 length bytes, the privilege byte, and
            // two trailing zeros (the empty token length and Le).
            apdu = new byte[loadFileAid.length + appletAid.length * 2 + len + 7 + 6];
            int pos = 0;
            
            // INSTALL [for install and make selectable]
            apdu[pos++] = (byte) 0x80;   
            apdu[pos++] = (byte) 0xE6;   
            apdu[pos++] = 0x0C;    
            apdu[pos++] = 0x00;    
            // Lc excludes the five header bytes and the final Le byte.
            apdu[pos++] = (byte)(apdu.length - 6 & 0xFF); 
            apdu[pos++] = (byte)(loadFileAid.length & 0xFF);
            System.arraycopy(loadFileAid, 0, apdu, pos, loadFileAid.length);
            pos += loadFileAid.length;
            apdu[pos++] = (byte)(appletAid.length & 0xFF);
            System.arraycopy(appletAid, 0, apdu, pos, appletAid.length);
            pos += appletAid.length;
            apdu[pos++] = (byte)(appletAid.length & 0xFF);
            System.arraycopy(appletAid, 0, apdu, pos, appletAid.length);
            pos += appletAid.length;
            apdu[pos++] = 1;
            apdu[pos++] = (byte)(privileges & 0xFF); 
            apdu[pos++] = (byte)(len & 0xFF);
            System.arraycopy(tmp, 0, apdu, pos, len);
            pos += len;
            apdu[pos++] = 0;
            apdu[pos++] = 0;
        
            // Checks that the bytes written exactly fill the computed size.
            if (pos != apdu.length)
                throw new Exception("APDU creation failed");
            ret = apdu;
        } catch (Exception e) {
            // Any failure, including an array index error, is rethrown as a plain Exception
            // carrying the original message.
            throw new Exception("'Install for Install and make Selectable' failed! (" + e.getMessage() + ")");
        }
        
        return ret;
    }
    
    /**
     * Returns the position plus one in the version's directory list, or -1 for null or an unknown
     * name; Import.cap gives 4.
     */
    private byte getComponentTag(String componentFile) {
        String[] possibleComponents = null;
        if (componentFile == null)
            return -1;
        if (capFileVersion == CAP_V21_CODE)
            possibleComponents = COMPONENT_FILES_21;
        else
            possibleComponents = COMPONENT_FILES_22;
        for (byte i = 0; i < possibleComponents.length; i++) {
            if (possibleComponents[i].equals(componentFile))
                return (byte)(i+1);
        }
        return -1;
    }
    
    /**
     * A component is valid when it has at least 3 bytes, its first byte is its expected tag, and
     * its two size bytes equal the length minus 3.
     */
    private boolean isValidComponent(byte[] component, String componentFile) {
        if (component == null) 
            return false;
        if (component.length < 3)
            return false;
        if (component[0] != getComponentTag(componentFile))
            return false;
        try {
            if (component.length - 3 != (CardHelper.readShortAt(component, 1) & 0xFFFF))
                return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    
    /**
     * MessageDigest "SHA" is SHA-1, so the hash is 20 bytes; a failure leaves it null and
     * rethrows.
     */
    private void computeDataBlockHash() throws Exception {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA");
            sha.update(uploadData);        
            dataBlockHash = sha.digest();
        } catch (Exception e) {
            dataBlockHash = null;
            throw new Exception(e.getMessage());
        }
        return;
    }    

    /**
     * Signs dataBlockHash with SHA1withRSA using a private key built from the modulus and private
     * exponent, each exactly 128 bytes and read as unsigned. Every failure is rethrown as a plain
     * Exception with its message.
     */
    public byte[] calculateLoadFileDataBlockHashSignature(byte[] modulus, byte[] privateExponent) throws Exception {
        byte[] signature = null;

        try {
            if (dataBlockHash == null)
                throw new Exception("'Load File Data Block' hash not previously calculated!");
            if (modulus == null || privateExponent == null)
                throw new Exception("No 'Public Modulus' or 'Private Exponent' value available!");
            if (modulus.length != RSA_KEY_LENGTH || privateExponent.length != RSA_KEY_LENGTH)
                throw new Exception("Length of 'Public Modulus' or 'Private Exponent' value not valid (must be 1024 bit)!");
            RSAPrivateKeySpec rSAPrivateKeySpec = new RSAPrivateKeySpec(new BigInteger(1, modulus), new BigInteger(1, privateExponent));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(rSAPrivateKeySpec);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(privateKey);
            sig.update(dataBlockHash);
            signature = sig.sign(); 
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return signature;
    }
    
    
    /**
     * true turns off blockwise upload, so each component starts its own LOAD commands.
     */
    public void setUploadComponentsSeparately(boolean uploadSeparately) {
        uploadInBlocks = !uploadSeparately;    
        return;
    }
    
    // Level 1 reserves 8 bytes per block for the MAC, level 3 reserves 16 bytes.
    public void setUploadSecurityLevel(byte securityLevel) {
        this.securityLevel = securityLevel;
        if (securityLevel == 0)
            return;
        // Each call subtracts again from the current blockSize, so calling twice reserves twice;
        // the result is kept at no less than MIN_UPLOAD_BLOCK_SIZE.
        if (securityLevel == 1) 
            blockSize = blockSize - 8;
        else if (securityLevel == 3)
            blockSize = blockSize - 16;
        if (blockSize < MIN_UPLOAD_BLOCK_SIZE)
            blockSize = MIN_UPLOAD_BLOCK_SIZE;
        return;
    }
    
    /**
     * Returns null for an index past the end; a negative index or a null appletProperties throws.
     */
    public AppletProperties getAppletProperties(int i) {
        if (i >= appletProperties.length)
            return null;
        return appletProperties[i];    
    }

    /**
     * Returns null when no parameters are given. Otherwise it returns one property per applet AID
     * in the file, each with a copy of the same parameters, or an empty array when the file yields
     * no AID or has no Applet component.
     */
    private AppletProperties[] buildAppletProperties(String fileName, byte[] parameter) throws Exception {
        AppletProperties ap[] = null;
        byte loadFileAid[] = null;
        byte appletAids[][] = null;

        if (parameter != null) {
            try {
                loadFileAid = getLoadFileAIDFromCAPFile(fileName);
                if (loadFileAid == null)
                    ap = new AppletProperties[0];
                else {    
                    appletAids = getModuleAIDsFromCAPFile(fileName);
                    if (appletAids == null)
                        ap = new AppletProperties[0];
                    else {    
                        ap = new AppletProperties[appletAids.length];
                        for (int i = 0; i < appletAids.length; i++) {
                            ap[i] = new AppletProperties(appletAids[i]);
                            ap[i].setParams(parameter);
                        }
                    }
                }    
            } catch (Exception e) {
                throw new Exception("Invalid CAP file parameter, missing applet properties ("+e.getMessage()+")");
            }    
        }
        return ap;
    }
    
    /**
     * Reads the package AID from Header offset 12 (its length, 5 to 16) and offset 13 onward,
     * loading the components first if needed; a missing Header throws.
     */
    private byte[] getPackageAid() throws Exception {
        if (!parsed)
            loadComponents();
        byte[] component = getComponentData(HEADER_FILE);
        if (component != null) {
            if (component.length < 12)
                throw new Exception("Wrong header info into CAP file");
            if (component.length < 12 + (component[12] & 0xFF))
                throw new Exception("Wrong header info into CAP file");
            if (component[12] < 5 || component[12] > 16)
                throw new Exception("Wrong package AID length into CAP file");
            byte ret[] = new byte[component[12]];
            System.arraycopy(component, 12 + 1, ret, 0, ret.length);
            return ret;
        }
        throw new Exception("Invalid CAP file");
    }

    /**
     * Reads the applet count at Applet offset 3, then each entry: AID length, AID, and two further
     * bytes that are skipped. An AID length outside 5 to 16 throws; the method returns null
     * without an Applet component.
     */
    private byte[][] getAppletAids() throws Exception {
        if (!parsed)
            loadComponents();
        byte[] component = getComponentData(APPLET_FILE);
        if (component != null) {
            byte[][] ret = new byte[component[3]][];
            int k = 3 + 1;
            for (int i = 0; i < component[3]; i++) {
                if (component[k] < 5 || component[k] > 16)
                    throw new Exception("Wrong applet AID length into CAP file");
                ret[i] = new byte[component[k]];
                System.arraycopy(component, k + 1, ret[i], 0, component[k]);
                k += component[k] + 1 + 2;
            }
            return ret;
        }
        return (byte[][])null;
    }
    
    /**
     * One line per component: its size, or NOT AVAILABLE.
     */
    private String getComponentInfo(String key) throws Exception {
        if (componentTable.containsKey(key))
            return key+ " size: " + 
            String.valueOf(getComponentLength(key)) + CardHelper.lineSeparator;
        else
            return key+ ": NOT AVAILABLE" + CardHelper.lineSeparator;
    }

    
    private int getComponentLength(String component) throws Exception {
        byte[] data = getComponentData(component);
        if (data != null)
            return data.length;
        else 
            return 0;
    }
    
    // Size of the C4 tag plus BER length field for the total upload size.
    private int getLengthFieldSize() {
        // Counts the hex digits of totalSize, rounds up to whole bytes, and adds the tag and the
        // 8x byte: 1000 has three hex digits, giving two bytes and a result of 4 (C4 82 03 E8).
        // Even totals below 128 get the long form; for example, 100 gives 3 (C4 81 64).
        byte ret = 1;
        int t = totalSize;
        while ((t /= 16) > 0)
            ret++;
        if ((ret & 1) == 1) 
            ret++;
        ret = (byte)(ret / 2);
        return 2 + ret;
    }
    

    /**
     * Builds LOAD commands for the first chunk, the first command prefixed with the C4 tag and the
     * BER length of totalSize. Lc counts the length field too, and P1 becomes 80 when this chunk
     * ends the upload.
     */
    private void addHeaderApdus(byte[] component) throws Exception {
        byte[] header = null;
        int k = 0;
        boolean flag = true;
        
        if (component == null)
            throw new Exception("'Header.cap' component contains no data");
        header = new byte[getLengthFieldSize()];
        header[0] = (byte) 0xC4;
        k = totalSize;
        // Writes totalSize big-endian from the end of the header backwards; header[1] then gets
        // 0x80 plus the number of length bytes.
        for (int i = header.length - 1; k > 0; k = k / 256) 
            header[i--] = (byte)(k & 0xFF);
        header[1] = (byte)(header[1] | 0xffffff80);
        header[1] = (byte)(header[1] | ((header.length - 2) & 0xf));
        int apduLen = blockSize - 6 - header.length;
        int remaining = component.length;
        int pos = 0;

        while (remaining > 0) {
            if (remaining > apduLen) {
                if (flag) {
                    // The array size covers the header bytes, the length field, the data and one
                    // Le byte left zero.
                    apdu = createApdu(apduLen + 6 + header.length, "80E80000");
                    apdu[4] = (byte)(header.length + apduLen & 0xFF);
                    System.arraycopy(header, 0, apdu, 5, header.length);
                    System.arraycopy(component, pos, apdu, 5 + header.length, apduLen);
                }
                else {
                    apdu = createApdu(remaining + 5, "80E80000");
                    apdu[4] = (byte)(apduLen & 0xFF);
                    System.arraycopy(component, pos, apdu, 5, apduLen);
                }
                pos += apduLen;
                remaining -= apduLen;
                remainingSize = remainingSize - apduLen;
            }
            else {
                if (flag) {
                    apdu = createApdu(remaining + 6 + header.length, "80E80000");
                    apdu[4] = (byte)(header.length + remaining & 0xFF);
                    System.arraycopy(header, 0, apdu, 5, header.length);
                    System.arraycopy(component, pos, apdu, 5 + header.length, remaining);
                }
                else {
                    apdu = createApdu(remaining + 5, "80E80000");
                    apdu[4] = (byte)(remaining & 0xFF);
                    System.arraycopy(component, pos, apdu, 5, remaining);
                }
                pos += remaining;
                remainingSize = remainingSize - remaining;
                remaining = 0;
            }
            // Only the first command carries the length field.
            flag = false;
            // last block
            if (remainingSize == 0)
                apdu[2] = (byte) 0x80;
            apdu[3] = (byte)(sequenceNumber++ & 0xFF); 
            
            apduList.add(apdu);
        }
        
        return;
    }
    
    /**
     * Returns a zeroed array of apduSize bytes that starts with the decoded hex header, for
     * example 80 E8 00 00; a zero size, a null header or a header longer than the array throws.
     */
    private byte[] createApdu(int apduSize, String header) throws Exception {
        if (header == null || apduSize == 0)
            throw new Exception("Wrong parameter on APDU setup (Length parameter does not match)!");
        byte[] apdu = new byte[apduSize];
        byte[] tmp = CardHelper.hexToBytes(header);
        if (tmp.length > apdu.length)
            throw new Exception("Wrong parameter on APDU setup (Length parameter does not match)!");
        System.arraycopy(tmp, 0, apdu, 0, tmp.length);
        return apdu;
    }
    
    /**
     * Splits a component into LOAD commands of at most blockSize - 6 data bytes each, every
     * command being 5 header bytes, the data and a zero Le. The command that brings remainingSize
     * to zero gets P1 = 80.
     */
    private void addComponentApdus(byte[] component) throws Exception {
        int k = 0;
        int end = 0;
        
        if (component == null)
            throw new Exception("Component contains no data");
        int apduLen = blockSize - 6;
        int remaining = component.length;

        while (remaining > 0) {
            end = 6;
            if (remaining > apduLen) {
                apdu = createApdu(apduLen + 6, "80E80000");
                apdu[4] = (byte)(apduLen & 0xFF);
                System.arraycopy(component, k, apdu, 5, apduLen);
                end += apduLen;
                k += apduLen;
                remaining -= apduLen;
                remainingSize = remainingSize - apduLen;
            }
            else {
                apdu = createApdu(remaining + 6, "80E80000");
                apdu[4] = (byte)(remaining & 0xFF);
                System.arraycopy(component, k, apdu, 5, remaining);
                end += remaining;
                k += remaining;
                remainingSize = remainingSize - remaining;
                remaining = 0;
            }
            // last block
            if (remainingSize == 0)
                apdu[2] = (byte) 0x80;
            // Le
            apdu[end - 1] = 0;
            apdu[3] = (byte)(sequenceNumber++ & 0xFF);
            apduList.add(apdu);
        }
        
        return;
    }
    
    /**
     * Checks the Directory's size table against the components present, drops components the
     * options exclude, handles custom components and removes unknown entries. It then fixes the
     * Directory's own size fields and cross-checks the static field, import and applet counts,
     * returning the possibly shortened Directory.
     */
    private byte[] validateDirectory(byte[] directory) throws Exception {
        int i = 0;

        if (directory == null)
            throw new Exception("ERROR: 'DIRECTORY' component into CAP file contains no data");
        // headerLength from detectCapVersion is the minimum Directory length.
        if (directory.length < headerLength)
            throw new Exception("ERROR: Length of 'DIRECTORY' component into CAP file not valid");
        if ((directory[0] & 0xFF) != 2)
            throw new Exception("ERROR: Tag of 'DIRECTORY' component into CAP file not valid");
        if (CardHelper.readShortAt(directory, 1) != 
            (short)((directory.length - 3) & 0xFF))
            throw new Exception("ERROR: Length of 'DIRECTORY' component into CAP file not valid");      
        short[] sizes = null;
        String[] componentFiles = null;
        boolean isCapVersion22 = false;
        // One two-byte size per name in the version's list, starting at offset 3.
        if (capFileVersion == CAP_V21_CODE) {
            componentFiles = COMPONENT_FILES_21;
            sizes = CardHelper.readShortArray(directory, 3, componentFiles.length);
        } else {
            componentFiles = COMPONENT_FILES_22;
            sizes = CardHelper.readShortArray(directory, 3, componentFiles.length);
            isCapVersion22 = true;
        }
        for (i = 0; i < sizes.length; i++) {
            boolean flag = false;
            // A non-zero size must match the component's length minus its 3-byte tag and size; a
            // zero size removes any component of that name.
            if (sizes[i] != 0) {
                if (componentTable.containsKey(componentFiles[i])) {
                    if (((ComponentData)componentTable.get(componentFiles[i])).data.length - 3 != 
                        (sizes[i] & 0xFFFF)) {
                        throw new Exception("ERROR: Component '" + componentFiles[i] + "' with invalid length information found into CAP file");
                    }
                }
                else {    
                    // only the descriptor and debug components may be missing
                    if (isCapVersion22) {
                        // Under 2.2, Descriptor and Debug may be missing; under 2.1, only
                        // Descriptor.
                        if (i != LAST_COMPONENT_INDEX &&
                        	i != (LAST_COMPONENT_INDEX - 1))
                        	flag = true;
                    } else {
                        if (i != (LAST_COMPONENT_INDEX - 1))
                        	flag = true;
                    }
                    if (flag)
                        throw new Exception("ERROR: Missing '" + componentFiles[i] + "' component into CAP file");
                }    
            } else {
                if (componentTable.containsKey(componentFiles[i]))
                    componentTable.remove(componentFiles[i]);
            }    
        }
        // Unless kept, the Descriptor is removed and its size entry at offsets 23 and 24 (index 10
        // in the size table) is zeroed; Debug, at index 11, sits at offsets 25 and 26.
        if (!keepDescriptor && sizes[LAST_COMPONENT_INDEX - 1] != 0) {
            componentTable.remove(componentFiles[LAST_COMPONENT_INDEX - 1]);
            directory[23] = 0;
            directory[24] = 0;
        }
        if (capFileVersion == CAP_V22_CODE) {
            if (!includeDebugComponent && sizes[LAST_COMPONENT_INDEX] != 0) {
                componentTable.remove(componentFiles[LAST_COMPONENT_INDEX]);
                directory[25] = 0;
                directory[26] = 0;
            }
        }
        // When custom components are present and not kept, the Directory is cut before their
        // entries and customComponents is cleared.
        boolean customs = parseCustomComponents(directory);
        if (customs) {
            if (!keepCustomComponents)
                directory = trimCustomComponents(directory);
        }
        // Any entry whose name is not in the version's list is removed, unless its first byte
        // matches the tag of a parsed custom component.
        ArrayList componentsToRemove = new ArrayList();
        int k;
        try {
            for (Enumeration enum1 = componentTable.keys(); enum1.hasMoreElements(); ) {
                String key = (String)enum1.nextElement();
                for (k = 0; k < componentFiles.length; k++)
                    if (componentFiles[k].equals(key))
                        break;
                if (k == componentFiles.length) {
                    if (customComponents != null) {
                        boolean flag = false;
                        for (int j = 0; j < customComponents.length; j++) {
                            byte[] tmp = ((ComponentData)componentTable.get(key)).data;
                            if (tmp == null)
                                break;
                            if (customComponents[j].tag == tmp[0]) {
                                flag = true;
                                break;
                            }
                        }
                        if (!flag)
                            componentsToRemove.add(key);
                    }
                    else
                        componentsToRemove.add(key);
                }
            }
        } catch (Exception e) {}
        for (i = 0; i < componentsToRemove.size(); i++)
            componentTable.remove(componentsToRemove.get(i));
        
        // The Directory's length goes into its own size bytes at offsets 1 and 2, and into its
        // entry in the size table at offsets 5 and 6, which is index 1.
        k = directory.length;
        System.arraycopy(CardHelper.shortToBytes((short)((k - 3) & 0xFF)), 
                                                                0, directory, 1, 2);
        System.arraycopy(CardHelper.shortToBytes((short)((k - 3) & 0xFF)), 
                                                                0, directory, 5, 2);
        // The 2.2 size table has one more entry, which moves the fields after it by 2.
        k = 0;
        if (capFileVersion == CAP_V22_CODE) 
            k = 2;
        if (!componentTable.containsKey(STATIC_FIELD_FILE))
            throw new Exception("Missing 'STATICFIELD' component into CAP file");
        byte[] field = ((ComponentData)componentTable.get(STATIC_FIELD_FILE)).data;
        if (!componentTable.containsKey(IMPORT_FILE))
            throw new Exception("Missing 'IMPORT' component into CAP file");
        byte[] imp = ((ComponentData)componentTable.get(IMPORT_FILE)).data;
        byte[] apl = null;
        if (componentTable.containsKey(APPLET_FILE))
            apl = ((ComponentData)componentTable.get(APPLET_FILE)).data;
        // image_size at StaticField offset 3 must match the Directory field right after the size
        // table.
        if (CardHelper.readShortAt(directory, 25 + k) != CardHelper.readShortAt(field, 3)) {
            throw new Exception("ERROR: Invalid 'Static field' information into DIRECTORY component ('image_size')");
        }
        // array_init_count at StaticField offset 7 must match the next Directory field.
        if (CardHelper.readShortAt(directory, 25 + 2 + k) == CardHelper.readShortAt(field, 7)) {
        }
        else
            throw new Exception("ERROR: Invalid 'Static field' information into DIRECTORY component ('array_init_count')");
        // array_init_size must equal the sum of the array counts computed from StaticField.
        if (CardHelper.readShortAt(directory, 25 + 4 + k) == 
            computeArrayInitSize(field)) {
        }
        else
            throw new Exception("ERROR: Invalid 'Static field' information into DIRECTORY component ('array_init_size')");
        // import_count must equal Import byte 3, and when an Applet component exists, applet_count
        // must equal Applet byte 3.
        if (directory[25 + 6 + k] == imp[3]) {
        }
        else
            throw new Exception("ERROR: Invalid 'import_count' information into DIRECTORY component");
        if (apl == null) {
        }
        else if (directory[25 + 6 + 1 + k] == apl[3]) {
        }
        else
            throw new Exception("ERROR: Invalid 'applet_count' information into DIRECTORY component");   
        return directory;
    }
    
    /**
     * Sums the count of every array initializer in the StaticField component. Counts are read from
     * offset 10 onward and each entry takes 3 bytes plus its count, so counts of 4 and 6 give 10.
     * A read error gives -1.
     */
    private short computeArrayInitSize(byte[] component) {
        short rc = 0;
        
        try {
            short j = 0;
            short i = CardHelper.readShortAt(component, 3 + 4);
            for (short k = 0; k < i; k++) {
                short l = CardHelper.readShortAt(component, 3 + 7 + j);
                rc += l;
                j += l + 3;
            }
        } catch (Exception e) {
            return -1;
        }
        
        return rc;
    }
    
    /**
     * Copies the Directory up to the first custom entry and zeroes its last byte, the custom
     * count; an offset of -1 leaves it unchanged. customComponents is cleared either way.
     */
    private byte[] trimCustomComponents(byte[] directory) throws Exception {
        int i = findCustomComponentsOffset(directory);
        if (i != -1) {
            byte[] tmp = new byte[i];
            System.arraycopy(directory, 0, tmp, 0, tmp.length);
            tmp[tmp.length - 1] = 0;
            directory = tmp;
        }
        customComponents = null;
        return directory;
    }
    
    /**
     * Creates one CustomComponent per count given by the byte just before the first entry. Each
     * entry is a tag, two size bytes, the AID length and the AID, so the offset advances by
     * aidLength + 4. A malformed entry clears the list and throws.
     */
    private boolean parseCustomComponents(byte[] directory) throws Exception {
        int offset = findCustomComponentsOffset(directory);
        if (offset == -1)
            return false;
        customComponents = new CustomComponent[directory[offset - 1]];
       
        int i = 0;
        try {
            for (; i < customComponents.length; i++) {
                customComponents[i] = new CustomComponent(directory, offset);
                offset += customComponents[i].aidLength + 4;
            }
        } catch (Exception e) {
            customComponents = null;
            throw new Exception(e.getMessage());
        }
       
        return true;
    }
    
    /**
     * Returns -1 when the custom count at headerLength - 1 is zero or the Directory is shorter
     * than headerLength + 9. Otherwise it returns the first index from headerLength whose byte is
     * 128 or more, throwing if there is none.
     */
    private int findCustomComponentsOffset(byte[] directory) throws Exception {
        if (directory == null)
            return -1;
        if (directory.length < headerLength)
            return -1;
        if (directory[headerLength - 1] == 0)
            return -1;
        if (directory.length < headerLength + 8 + 1)
            return -1;
        int i;
        for (i = headerLength; i < directory.length; i++)
            if ((directory[i] & 0xFF) >= 128)
                break;
        if (i == directory.length)
            throw new Exception("ERROR: Custom component information into directory component not valid");
        return i;
    }
    
    /**
     * Sets capFileVersion and the matching headerLength; an unknown version resets capFileVersion
     * to 0 and throws.
     */
    private void detectCapVersion(byte[] header) throws Exception {
        capFileVersion = CardHelper.readShortAt(header, 7);
        if (capFileVersion == CAP_V21_CODE)
            headerLength = HEADER_SIZE_21;
        else if (capFileVersion == CAP_V22_CODE)
            headerLength = HEADER_SIZE_22;
        else {
        	capFileVersion = 0;
            throw new Exception("Unsupported CAP-File version (major: "+CardHelper.byteToHex(header[8])+"minor: "+CardHelper.byteToHex(header[7])+")");
        }
        return;
    }
    
    /**
     * Null when no component of that name is stored.
     */
    private byte[] getComponentData(String component) throws Exception {
        if (componentTable.containsKey(component))
            return ((ComponentData)componentTable.get(component)).data;
        else {
            return null;
        }    
    }
    
    
    /**
     * Rebuilds a LOAD command with a DAP block E2 { 4F SD AID, C3 signature } placed between the
     * header and the C4 load data, keeping the Le byte and setting Lc to the new length minus 6.
     */
    private byte[] insertDapIntoApdu(byte[] apdu, byte[] sig, byte[] secDomainAid) throws Exception {
        byte[] sigTlv, sdTlv, sdData, dapBlock, header, data, ret; 
        byte apduLe;
        
        if(apdu.length < 9) {
            throw new Exception("Invalid load APDU!");
        }    
        // The command data must start with the C4 tag, as the first LOAD built by addHeaderApdus
        // does.
        if(apdu[5] != (byte) 0xC4) {
            throw new Exception("Invalid APDU, missing 'C4' tag (Load File Data Block)!");
        }
        // The length must equal the header, the Lc data bytes and Le.
        if(apdu.length != (apdu[4] & 0xFF) + 6) {
            throw new Exception("Invalid APDU, length ('Lc') not valid");
        }
        
        header = new byte[5];
        System.arraycopy(apdu, 0, header, 0, 5);
        data = new byte[apdu[4] & 0xFF];
        System.arraycopy(apdu, 5, data, 0, data.length);
        apduLe = apdu[apdu.length - 1];
        
        sigTlv = CardHelper.wrapTlv((byte) 0xC3, sig);
        sdTlv = CardHelper.wrapTlv((byte) 0x4F, secDomainAid);
        sdData = new byte[sigTlv.length + sdTlv.length];
        System.arraycopy(sdTlv, 0, sdData, 0, sdTlv.length);
        System.arraycopy(sigTlv, 0, sdData, sdTlv.length, sigTlv.length);
        
        dapBlock = CardHelper.wrapTlv((byte) 0xE2, sdData);
        
        // the DAP block goes between the APDU header and the load data
        ret = new byte[header.length + dapBlock.length + data.length + 1];
        System.arraycopy(header, 0, ret, 0, header.length);
        System.arraycopy(dapBlock, 0, ret, header.length, dapBlock.length);
        System.arraycopy(data, 0, ret, header.length + dapBlock.length, data.length);
        ret[ret.length - 1] = apduLe;
        ret[4] = (byte) (ret.length - 6 & 0xFF);
        
        return ret; 
    }

    
    /**
     * Pairs an applet AID with its install parameters; the AID is held as given, while setParams
     * copies the parameters and stores null for null or empty input.
     */
    public class AppletProperties {
        
        private byte[] aid;
        private byte[] params;
        
        public AppletProperties(byte[] appletAid) {
            aid = appletAid;
            params = null;
        }    
        
        public void setParams(byte[] parameter) {
            params = null;
            if (parameter == null)
                return;
            if (parameter.length > 0) {
                params = new byte[parameter.length];
                System.arraycopy(parameter, 0, params, 0, parameter.length);
            }
        }
        
        public byte[] getAid() {
            return aid;
        }
        
        public byte[] getParams() {
            return params;
        }
        
    }
    
    
    /**
     * Holds the component bytes; dataLength mirrors data.length, or 0 for null.
     */
    private class ComponentData {
        public byte[] data;
        public int dataLength = 0;
        
        ComponentData(byte[] data) {
            this.data = data;
            if (this.data != null)
                dataLength = this.data.length;
            else 
                dataLength = 0;
        }
        
    }
    
    
    private class CustomComponent {
        public String tagName = null;
        public byte tag;
        public short size;
        public byte aidLength;
        public byte[] aid;
        
        /**
         * Reads the tag, two-byte size, AID length and AID of a custom entry at index, after
         * bounds checks that the index lies past the fixed part of the Directory.
         */
        public CustomComponent(byte[] directory, int index) throws Exception {
            int offset = 0;
            if (directory == null)
                throw new Exception("ERROR: Invalid custom component information");
            if (index < headerLength)
                throw new Exception("ERROR: Length of custom component not valid");
            if (directory.length < index + 8 + 1)
                throw new Exception("ERROR: Length of custom component not valid");
            if (directory.length < index + directory[index + 2]  + 3)
                throw new Exception("ERROR: AID length of custom component not valid");
            offset = index;
            tag = directory[offset++];
            tagName = String.valueOf(tag & 0xFF);
            // readShortAt reads the size at offset + 1, and the two increments skip both size
            // bytes.
            size = CardHelper.readShortAt(directory, offset++);
            offset++;
            aidLength = directory[offset++];
            aid = new byte[aidLength];
            for (int i = 0; i < aidLength; i++)
                aid[i] = directory[offset + i];
        }
        
    }
    
}
