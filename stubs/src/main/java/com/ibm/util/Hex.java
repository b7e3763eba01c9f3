// Stand-in for the hex conversion of the outside com.ibm.util library: upper-case hex, no separators.
package com.ibm.util;

import java.util.HexFormat;

public class Hex {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /** Upper-case hex of the bytes; "" for null. */
    public static String toString(byte[] b) {
        return b == null ? "" : HEX.formatHex(b);
    }

    public static String toString(byte[] b, int off, int len) {
        return HEX.formatHex(b, off, off + len);
    }

    /** Parses a contiguous hex string; bad input throws IllegalArgumentException. */
    public static byte[] toByteArray(String hex) {
        return HEX.parseHex(hex);
    }
}
