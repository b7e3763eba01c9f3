/*
 * Looks up descriptive strings in a chain of Properties tables, where each JCInfo falls back to
 * its parent when a key is absent. Keys are built as a base name plus "." plus the uppercase hex
 * of a value padded to a fixed digit count. The shared INFO instance is built once from the
 * "jc-info" class resource. Static helpers also convert between hex text and bytes, produce hex
 * dumps, render byte data as quoted text or hex, and print ATR communication details through
 * JCShell.
 */
package com.ibm.jc;

import com.ibm.jc.tools.JCShell;
import com.ibm.util.Hex;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

/**
 * Return descriptive strings for targets and masks.
 * Converts bytes and other data as well.
 */

public final class JCInfo
{
    private Properties properties;
    private JCInfo parent;

    public static final String HEX_DIGITS = "0123456789ABCDEF";
    public static final JCInfo INFO;

    /**
     * If the resource is absent or fails to load, INFO still gets an empty table, so its lookups
     * return null and toString falls back to raw hex.
     */
    static
    {
	Properties p = new Properties();
	try {
	    InputStream is
		= JCInfo.class.getResourceAsStream("jc-info");

	    if (is != null) {
		p.load(is);
		is.close();
	    }
	} catch (Exception e) {
	    System.err.println("'com/ibm/jc/jc-info' properties not found - bad setup.");
	}

	INFO = new JCInfo(p);
    }

    /**
     * Emits the lowest digs nibbles of val, most significant first; e.g. hexOf(0x1A5, 2) gives
     * "A5" because the higher bits are dropped.
     */
    private String hexOf(int val, int digs)
    {
	StringBuffer buf = new StringBuffer(digs);
	while (--digs >= 0)
	    buf.append(HEX_DIGITS.charAt((val >>> (digs*4)) & 0x0f));
	return buf.toString();
    }

    public String findString(String key)
    {
	String s;
	// Walks parent links until some table holds the key; the result is null only if no table in
	// the chain has it.
	if ((s = properties.getProperty(key)) == null && parent != null)
	    s = parent.findString(key);
	return s;
    }

    public String findString(String base, int val, int digs)
    {
	String hex = hexOf(val, digs);
	return findString(base + "." + hex);
    }

    /**
     * E.g. base "atr.status", val 0x6A, digs 2 looks up "atr.status.6A"; if no table in the chain
     * has that key, the result is "0x6A".
     */
    public String toString(String base, int val, int digs)
    {
	String s;
	String hex = hexOf(val, digs);
	if ((s = findString(base + "." + hex)) == null)
	    s = "0x" + hex;
	return s;
    }

    /**
     * The byte is sign-extended to int, but only 2 digits are kept, so (byte)0xFF gives "FF"
     * rather than "FFFFFFFF"; the short overload keeps 4 digits the same way.
     */
    public String toString(String base, byte b)
    {
	return toString(base, b, 2);
    }

    public String toString(String base, short s)
    {
	return toString(base, s, 4);
    }

    public String toString(String base, int i)
    {
	return toString(base, i, 8);
    }

    public JCInfo(Properties p)
    {
	properties = p;
    }

    public JCInfo(Properties p, JCInfo base)
    {
	properties = p;
	parent = base;
    }

    /**
     * Read failures leave an empty table, so this instance defers every key to base.
     */
    public JCInfo(String fname, JCInfo base)
    {
	parent = base;
	properties = new Properties();
	InputStream is = null;
	try {
	    properties.load(is = new FileInputStream(fname));
	} catch (Exception e) {
	    // No information
	} finally {
	    try {
		is.close();
	    } catch (Exception e) {
	    }
	}
    }

    public JCInfo(InputStream is, JCInfo base)
    {
	parent = base;
	properties = new Properties();
	try {
	    properties.load(is);
	} catch (Exception e) {
	    // No information
	} finally {
	    try {
		is.close();
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * Convert a Hex encoded ASCII string to a byte array.
     *
     * @param str   String with Hex encoding of bytes
     * @return      byte array with binary data
     */
    public static byte[] toByteArray(String str)
    {
	return toByteArray(str, 0, str.length());
    }

    /**
     * Convert a Hex encoded ASCII string to a byte array.
     *
     * @param str   String with Hex encoding of bytes
     * @param off   First character offset
     * @param len   Number of characters to decode
     * @return      byte array with binary data
     */
    public static byte[] toByteArray(String str, int off, int len)
    {
	// Each byte needs exactly two hex characters, so an odd count cannot be decoded.
	if (len % 2 != 0)
	    throw new IllegalArgumentException("Illegal length of Hex encoding: " + len + " (not n*2)");

	if (len == 0)
	    return new byte[0];

	byte[] ret = new byte[len / 2];

	int val = 0;
	// ofs counts decoded characters while val accumulates nibbles, and each odd ofs stores the low
	// byte; e.g. "1F" gives val 0x1F at ofs 1, stored in ret[0]. Older bits left in val are
	// discarded by the byte cast.
	for (int ofs = 0, max = off + len; off < max; off++, ofs++) {
	    int dig = Character.digit(str.charAt(off), 16);
	    if (dig < 0)
		throw new IllegalArgumentException("Illegal characters in Hex encoding: " + str.charAt(off));

	    val = (val << 4) + dig;
	    if ((ofs % 2) == 1)
		ret[ofs / 2] = (byte) val;
	}

	return ret;
    }

    /**
     * Return the hexadecimal value of data from an array of bytes.
     */
    public static String toHex(byte[] data)
    {
	return toHex(data, 0, data.length);
    }

    /**
     * Return the hexadecimal value of data from an array of bytes.
     */
    public static String toHex(byte[] data, int ofs, int len)
    {
	StringBuffer buf = new StringBuffer(len * 2);

	// Each byte yields two digits, high nibble first; masking with 0x0f removes the sign extension
	// of negative bytes.
	while (--len >= 0) {
	    buf.append(HEX_DIGITS.charAt((data[ofs] >>> 4) & 0x0f));
	    buf.append(HEX_DIGITS.charAt(data[ofs++] & 0x0f));
	}

	return buf.toString();
    }

    public static String toHex(int val, int digs)
    {
	StringBuffer buf = new StringBuffer(digs);

	while (--digs >= 0)
	    buf.append(HEX_DIGITS.charAt((val >>> (digs * 4)) & 0x0f));

	return buf.toString();
    }

    public static String hexdump(int offset, byte[] data, int ofs, int len)
    {
	StringBuffer buf = new StringBuffer();
	int chunk, pos;

	// Addresses use 8 hex digits once the last offset passes 0xFFFF, and 4 otherwise.
	int width = ((offset + len) > 0xffff ? 8 : 4);

	while (len > 0) {
	    buf.append(toHex(offset, width));
	    buf.append(":  ");

	    chunk = Math.min(16, len);
	    for (pos = 0; pos < chunk; pos++) {
		buf.append(toHex(data[ofs + pos], 2));
		buf.append(" ");
	    }

	    // Pads a short final row so its ASCII column lines up with full 16-byte rows.
	    for (pos = chunk; pos < 16; pos++)
		buf.append("   ");

	    buf.append("  ");
	    for (pos = 0; pos < chunk; pos++) {
		int b = data[ofs + pos] & 0xff;
		buf.append(b < 32 || b >= 127 ? '.' : (char) b);
	    }

	    buf.append("\n");

	    len -= chunk;
	    ofs += chunk;
	    offset += chunk;
	}

	return buf.toString();
    }


    /**
     * Formats a byte array as a quoted string if it is printable, otherwise as hex.
     */
    public static String dataToString(byte[] data, int off, int len)
    {
	int	endoff = off + len;

	int pos = off;

	// Stops at the first control character, double quote or DEL, or at any byte of 0x80 and above,
	// since those are negative as signed bytes; any such byte forces hex output.
	while (pos < endoff && data[pos] >= ' ' && data[pos] != '"' && data[pos] != 0x7f)
	    pos++;

	if (pos == endoff) {
	    try {
		// "8859_1" maps each byte to the char of the same value.
		return '"' + new String(data, off, len, "8859_1") + '"';

	    } catch (UnsupportedEncodingException e) {
		// Can't happen
	    }
	}

	return Hex.toString(data, off, len);
    }


    static public String dataToString(byte[] data)
    {
	return dataToString(data, 0, data.length);
    }

    static public String atrToString(ATR atr, boolean showAll) {

	StringBuffer header = new StringBuffer();

	HashMap commDetails = atr.getCommDetails();

	// A nonzero status is named through INFO under "atr.status" keys.
	if (atr.getStatus() != 0) {
	    header.append("BAD STATUS: ");
	    header.append(JCInfo.INFO.toString("atr.status", atr.getStatus(), 2));
	    header.append("! ");
	    JCShell.println(header.toString());
	}

	JCShell.println(atr.getType() + ": ");

	// Sorting the keys gives a stable print order; each value is cast to CommDetail. Entries with
	// detail level 0 are printed every time, and the others only when showAll is set.
	ArrayList keys = new ArrayList(commDetails.keySet());
	Collections.sort(keys);
	CommDetail c;
	for (int i = 0; i < keys.size(); i++) {
	    c = (CommDetail) commDetails.get(keys.get(i));
	    if (c.getDetailLevel() == 0 || showAll) {
		JCShell.println(padLeft(c.getName(), 10) + " = " + padRight(c.getValue(), 20));
	    }
	}

	// Returns only the bad-status header, which is empty when the status is 0; the details have
	// already been printed through JCShell.
	return header.toString();
    }

    private static String padRight(String s, int n) {
	if (s.length() >= n)
	    return new String(s);
	StringBuffer sb = new StringBuffer();
	sb.append(s);
	for (int i = 0; i < n - s.length(); i++) {
	    sb.append(" ");
	}
	return sb.toString();
    }

    private static String padLeft(String s, int n) {
	if (s.length() >= n)
	    return new String(s);
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < n - s.length(); i++) {
	    sb.append(" ");
	}
	sb.append(s);
	return sb.toString();
    }
}
