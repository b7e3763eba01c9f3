package com.ibm.jc.tools;

import com.ibm.jc.OPKey;
import com.ibm.util.getopt.GetOptException;
import com.ibm.util.getopt.StringData;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements a StringData that reads an encoded key as an ASCII string and
 * provides the parsed OPKey object in getKey().
 * <BR>The mode argument to the constructor must be one of KEYREF, KEYDEF
 * KEYREFDEF.
 * <BR> The key format is described in the {@link #SYNTAX} constant.
 * @see  com.ibm.jc.OPKey
 * @see  StringData
 */
public class OPKeyData
    extends StringData
{
/** The constant for accepting either a key reference (as in KEYREF) or a key definition (as in KEYDEF)*/
    public static final int KEYREFDEF   = 1;
/** The constant for key refernece accepted ID and set follwed by a slash (/)*/
    public static final int KEYREF      = 2;
/** The constant for key definition accepted ID and set follwed by a slash (/) type
 *and the key material as hex bytes*/
    public static final int KEYDEF      = 3;
    /**
    Define the syntax of a key.
    */
    public static final String SYNTAX =
        "Key syntax: SET/ID/TYPE/HEX\n" +
        "where SET and ID are the key set version and key identifier.\n" +
        "TYPE specifies the key type is must be one of: AES, DES,\n" +
        "DES-ECB, DES-CBC, RSA-PRIV, RSA-PUB, RSA-CRT, DSA-PRIV\n" +
        "DSA-PUB. HEX is the representation of the key material.\n" +
        "White space is allowed in HEX  between pair of hex digits\n" +
        "Any slash can be substituted by the following chars: \'.,|;:\n" +
        "Example: 255/1/DES-ECB/404142434445464748494A4B4C4D4E4F";
    
    /**
     * Decides how many key fields parseKey accepts; it is set only in the constructor.
     */
    private int     keyMode;            // KEYREFDEF, KEYREF, or KEYDEF.
    /**
     * Holds key set, key id and key type, in that order; parseKey fills it. The type stays 0 for a
     * key reference.
     */
    private int[]   keyParts = new int[3];
    private byte[]  keyMaterial;
    private OPKey   key;
    
    /**
     * Writes the key in the SYNTAX form, so parseKey can read the result back. Unknown types are
     * written as bare hex, which parseKey reads back with radix 16; for example, type 0x1F is
     * written "1f" and parsed to 31. "DES" input comes back out as "DES-ECB".
     */
    public static String toString(OPKey key) {
        StringBuffer    buf = new StringBuffer();
        
        buf.append(key.getKeySet());
        buf.append('/');
        buf.append(key.getKeyId());
        buf.append('/');
        String kt;
        switch(key.getKeyType()) {
            case 136:   kt = "AES"; break;
            case 129:   kt = "DES-ECB"; break;
            case 130:   kt = "DES-CBC"; break;
            case 162:   kt = "RSA-PRIV"; break;
            case 161:   kt = "RSA-PUB"; break;
            case 163:   kt = "RSA-CRT"; break;
            case 178:   kt = "DSA-PRIV"; break;
            case 177:   kt = "DSA-PUB"; break;
            default:    kt = Integer.toString(key.getKeyType(), 16);
        }
        buf.append(kt);
        buf.append('/');
        buf.append(CardHelper.bytesToHex(key.getMaterial()));
        return buf.toString();
    }
    /**
     * Fills parts[0..2] in place and returns the key material, or null when only SET/ID was given.
     * Any format error is thrown as IllegalArgumentException.
     */
    public static byte[] parseKey(String keystr, int[] parts, int mode) {
    // token array must contain (depending on mode):
    // KEYREFDEF:   {value1, value2} or {value1, value2, type, material}
    // KEYREF:      {value1, value2}
    // KEYDEF:      {value1, value2, type, material}
        StringTokenizer keys =
            new StringTokenizer(keystr, "/|.,;:");
        String  s = null;
        // Separators count as delimiters and never as tokens, so runs of them collapse: "1//2"
        // gives 2 tokens. Spaces are not delimiters, so spaced hex stays in one token.
        int     count = keys.countTokens();
        
        // Token count is checked for the mode before anything is parsed. KEYREF needs exactly 2,
        // KEYDEF exactly 4, and KEYREFDEF either 2 or 4.
        if (((mode == KEYREF) && (count != 2))
            || ((mode == KEYDEF) && (count != 4))
            || ((mode == KEYREFDEF) 
                && (!((count == 2) || (count == 4)))))
        {
            throw new IllegalArgumentException("Malformed key - expecting: " +
                ((mode == KEYDEF) ? "SET/ID/TYPE/DATA" :
                 ((mode == KEYREF) ? "SET/ID" : "SET/ID/TYPE/DATA or SET/ID")));
        }
        try {
            s = keys.nextToken();
            // Set and id are plain decimal with no range check here; a negative value or a value
            // over 255 passes this method.
            parts[0] = Integer.parseInt(s);
                                 // get key set
            parts[1] = Integer.parseInt(keys.nextToken());
                                 // get key id
        }
        catch (Exception ex) {
            throw new IllegalArgumentException("Malformed set or id: " +
                ex.getMessage());
        }
        // In reference form parts[2] keeps its previous value, because it is not reset here.
        if (count == 2) {        // key reference given.
            return null;
        }
        s = keys.nextToken();
        // "DES" and "DES-ECB" both map to the same type code.
        if (s.equalsIgnoreCase("des")
                                 // type
            || s.equalsIgnoreCase("des-ecb"))
        {
            parts[2] = 129;
        }
        else if (s.equalsIgnoreCase("des-cbc")) {
            parts[2] = 130;
        }
        else if (s.equalsIgnoreCase("aes")) {
            parts[2] = 136;
        }
        else if (s.equalsIgnoreCase("rsa-crt")) {
            parts[2] = 163;
        }
        else if (s.equalsIgnoreCase("rsa-priv")) {
            parts[2] = 162;
        }
        else if (s.equalsIgnoreCase("rsa-pub")) {
            parts[2] = 161;
        }
        else if (s.equalsIgnoreCase("dsa-priv")) {
            parts[2] = 178;
        }
        else if (s.equalsIgnoreCase("dsa-pub")) {
            parts[2] = 177;
        }
        else {
            try {
                // Any other type is read as hex, for example "A1" gives 161, the same as RSA-PUB.
                parts[2] = Integer.parseInt(s, 16);
            }
            catch (Exception ex) {
                throw new IllegalArgumentException("Bad key type: " + s);
            }
        }
        s = keys.nextToken();
                                 // get hex material
        if ((s.indexOf(' ') >= 0) || (s.indexOf('\t') >= 0)
            || (s.indexOf('\r') >= 0) || (s.indexOf('\n')) >= 0)
                                 // squeeze white space out if
                                 // necessary.
        {
            StringBuffer    b = new StringBuffer(s.length());
            int             sl = s.length();
            char            c;
            
            for (int i = 0; i < sl; i++) {
                c = s.charAt(i);
                if (" \t\r\n".indexOf(c) < 0) {
                    b.append(c);
                }
            }
            s = b.toString();
        }
        return CardHelper.parseHex(s);
    }
    /**
     * Clears the parsed results along with the base state, so a reference parsed after a
     * definition does not keep old material or an old OPKey.
     */
    public void reset() {
        super.reset();
        keyParts[0] = keyParts[1] = keyParts[2] = 0;
        keyMaterial = null;
        key = null;
    }
    public Object getValue() {
        // keyParts is cloned so a saved value is not changed by a later parse. The material array
        // and the OPKey are stored as they are.
        return new Object[] {keyParts.clone(), keyMaterial, key, string};
    }
    public void setValue(Object val) {
        Object[]    v = (Object[])val;
        // The array is used as given, not copied; whoever passes it shares it.
        keyParts = (int[])v[0];
        keyMaterial = (byte[])v[1];
        key = (OPKey)v[2];
        string = (String)v[3];
    }
    /**
    Get the set key id  that is associated with the key.
    */
    public int getKeySet() {
        return keyParts[0];
    }
    /**
    Get the key identifier key id  that is associated with the key.
    */
    public int getKeyId() {
        return keyParts[1];
    }
    /**
    Get the key type that is associated with the key.
    */
    public int getKeyType() {
        return keyParts[2];
    }
    /**
    Get the key material. Returns null if key given as KEYREF.
    */
    public byte[] getKeyMaterial() {
        return keyMaterial;
    }
    /**
    Get the OPKey created according to the input KEYDEF or KEYREFDEF.
    Returns null if key given as KEYREF.
    */
    public OPKey getKey() {
        return key;
    }
    public int parse(Vector v, int i)
        throws GetOptException
    {
        // The base parse runs first so that getString() returns the new option text before it is
        // decoded.
        i = super.parse(v, i);
        try {
            keyMaterial = parseKey(getString(), keyParts, keyMode);
            // An OPKey is built only when material was given. In reference form, key stays as it
            // was before; reset() clears it to null.
            if (keyMaterial != null) {
                key = new OPKey(keyParts[0], keyParts[1], keyParts[2], keyMaterial);
            }
        }
        catch (IllegalArgumentException iae) {
            // Translate the exception.
            throw new GetOptException(iae.getMessage());
        }

        return i;
    }

    /**
     * mode is stored without checking it. A value other than KEYREF, KEYDEF or KEYREFDEF makes
     * parseKey accept any token count.
     */
    public OPKeyData(String opt, String value, String desc, int mode) {
        super(opt, value, desc);
        keyMode = mode;
    }
}
