package com.ibm.jc;

// Class to encode and decode X.500 names.

public class SSLName {

    byte[] data;
    int offset, limit;

    // Create me with a name.

    public SSLName(byte[] name, int from, int len) {
        data = name;
        // A negative length means the name runs to the end of the array.
        limit = (offset = from) + (len < 0 ? name.length - from : len);
    }

    // Create me to be comparable.

    public SSLName(String x500Name) {
        limit = (data = PKI.x500Name(x500Name)).length;
    }

    // Search for the name listed.

    public String getComponent(int id, int instance) {
        int aTag[] = new int[1];
        // Reads the outer SEQUENCE header; aTag receives the end offset of its content.
        int inner = SSLCert.readTag(data, offset, aTag);
        int what = aTag[0];

        // Walk the name; descend into each SET (0x31) and match attribute types.

        while (inner < what) {
            int content = SSLCert.readTag(data, inner, aTag);
            // A SET only wraps attributes, so step inside instead of skipping it.
            if (data[inner] == 0x31) {
                inner = content;
                continue;
            }
            inner = aTag[0];
            // instance counts matches of the same type, so 0 picks the first and 1 the second.
            if (SSLCert.contentHash(data, content, aTag) == id && --instance < 0) {
                return SSLCert.formatName(0, null, data, aTag[0], aTag);
            }
        }
        return null;
    }

    // Return the name as a string.

    public String toString() {
        return PKI.x500Name(data, offset);
    }

    // Get DER for this name.

    public byte[] encode() {
        byte[] result = new byte[limit - offset];
        System.arraycopy(data, offset, result, 0, result.length);
        return result;
    }

    // Does it match another name?

    public boolean equals(SSLName alsoEu) {
        // Equality is byte-for-byte on the DER encoding, so differently encoded but equivalent
        // names do not match.
        return alsoEu != null && alsoEu.limit - alsoEu.offset == limit - offset && CL.regionEquals(data, offset, alsoEu.data, alsoEu.offset, limit - offset);
    }

    // Commonly used name component ids.

    static final public int EMAIL = -863829813;
    static final public int CN = 316532;
    static final public int SERIAL = 316534;
    static final public int C = 316535;
    static final public int L = 316536;
    static final public int ST = 316537;
    static final public int STREET = 316538;
    static final public int O = 316539;
    static final public int OU = 316540;
    static final public int TITLE = 316541;
    static final public int ZIP = 316546;
    static final public int X500_ATTR = 316529;
}
