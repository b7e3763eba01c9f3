/*
 * Static helpers for a smart-card shell: conversion between hex text and bytes, big-endian packing
 * of shorts and ints, comparison of trailing two-byte values, BER-style TLV wrapping, DES
 * encryption and MAC over DesCrypto, APDU exchange, reader discovery and elapsed-time formatting.
 * No field holds mutable state; APDU sending goes through JCShell.openTerminal, so a terminal must
 * be open first, and tracing depends on the "apduOutput" system property. Reader discovery
 * branches on JCShell.getOS() and merges per-type tables into one map from reader name to type
 * code. The synchronized methods all lock the class object, so they serialize with each other.
 */
package com.ibm.jc.tools;

import com.ibm.jc.JCException;
import com.ibm.jc.JCInfo;
import com.ibm.jc.JCUtil;
import com.nxp.crypto.DesCrypto;
import com.nxp.exception.NXPCryptoException;
import com.nxp.id.javacard.wrapper.sccomm.JNISCCommWrapper;
import com.nxp.id.javacard.wrapper.scr01.SCRTerminal;
import com.nxp.id.javacard.wrapper.scr01.SCRTerminalException;

import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Hashtable;

public class CardHelper {

	/**
	 * Read once when the class loads; the hex dump methods below break lines with their own
	 * separators instead.
	 */
	public static final String lineSeparator = System.getProperty("line.separator");
	public static final String tab = "\t";

	/**
	 * A character's index in this string is its nibble value; only uppercase digits match, which
	 * is why hexToBytes uppercases its input first.
	 */
	private static final String HexAlphabet = "0123456789ABCDEF";

	/**
	 * Each byte is written as two hex digits by JCInfo.toHex, joined by ", " when spaced, and a
	 * line break plus a four-space indent follows each sixteenth byte. The last byte is appended
	 * outside the loop so no separator trails it; length 0 returns an empty string.
	 */
	public static String toHexDump(byte[] data, int offset, int length, boolean spaced) {

		String s = "";
		if (length == 0)
			return s;
		for (int i = 0; i < length - 1; i++) {
			s += JCInfo.toHex(data[i + offset], 2);
			if (spaced)
				s += ", ";
			// True at i = 15, 31, ..., so byte 16 starts the second line and the break comes after
			// the separator.
			if (i % 16 == 0xf)
				s += "\n    ";
		}
		s += JCInfo.toHex(data[offset + length - 1], 2);
		return (s);
	}

	/**
	 * Bytes are compared as signed values, so 0x80 (-128) sorts before 0x01. The result is -1 or 1
	 * from the first differing byte, or 0 when all match or length is 0.
	 */
	public static int compareBytes(byte[] a, int aOffset, byte[] b, int bOffset, int length) {

		for (int i = 0; i < length; i++) {
			int diff = a[aOffset + i] - b[bOffset + i];
			if (diff < 0)
				return -1;
			if (diff > 0)
				return 1;
		}
		return 0;
	}

	/**
	 * Same layout as toHexDump, but bytes are split by a single space and the caller's separator
	 * goes after each sixteenth byte.
	 */
	public static String toHexDumpSeparated(byte[] data, int offset, int length, boolean spaced, String separator) {

		String s = "";
		if (length == 0)
			return s;
		for (int i = 0; i < length - 1; i++) {
			s += JCInfo.toHex(data[i + offset], 2);
			if (spaced)
				s += " ";
			if (i % 16 == 0xf)
				s += separator;
		}
		s += JCInfo.toHex(data[offset + length - 1], 2);
		return (s);
	}

	/**
	 * Converts amount hex characters starting at offset into amount / 2 bytes, and answers every
	 * bad argument or character with null instead of an exception.
	 */
	public static byte[] hexToBytes(String hexStr, int offset, int amount) {

		String hexStrUC;

		if (hexStr == null)
			return null;
		// A string under two characters yields null even when amount is 0.
		if (hexStr.length() < 2)
			return null;
		if (offset < 0)
			return null;
		if (amount < 0)
			return null;
		if (amount % 2 != 0)
			return null;
		if ((offset + amount) > hexStr.length())
			return null;

		// The offset indexes the trimmed string, and the whole trimmed string must have even
		// length even when only a subrange is converted.
		hexStr = hexStr.trim();
		if (hexStr.length() % 2 != 0)
			return null;

		try {
			hexStrUC = hexStr.toUpperCase();
			byte[] bData = new byte[amount / 2];
			for (int i = 0; i < amount; i += 2) {
				int i1 = HexAlphabet.indexOf(hexStrUC.charAt(i + offset));
				if (i1 == -1)
					return null;
				int i2 = HexAlphabet.indexOf(hexStrUC.charAt(i + 1 + offset));
				if (i2 == -1)
					return null;
				// Example: "3F" gives i1 = 3 and i2 = 15, so the byte is 0x3F.
				bData[i / 2] = (byte) ((i1 << 4) | i2);
			}
			return bData;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Throws IllegalArgumentException on odd length or a non-hex character, unlike
	 * hexToBytes(String), which returns null.
	 */
	public static byte[] parseHex(String hex) {
		return parseHexRange(hex, 0, hex.length());
	}

	/**
	 * Create bytes out of a HEX string, which allows 0-9 and A-F and a-f
	 * characters only.
	 */
	public static byte[] parseHexRange(String hex, int offset, int length) {
		if (length % 2 != 0)
			throw new IllegalArgumentException("Illegal length of Hex encoding: " + length + " (not n*2)");
		if (length == 0)
			return new byte[0];

		byte[] result = new byte[length / 2];
		int val = 0;
		// val collects four bits per character and is never reset; the byte cast at each odd i
		// keeps only the last two nibbles. Example "A5": i = 0 gives val 10, i = 1 gives val 165,
		// stored as 0xA5.
		for (int i = 0, j = offset, max = j + length; j < max; i++, j++) {
			int b = Character.digit(hex.charAt(j), 16);
			if (b < 0) {
				throw new IllegalArgumentException("Illegal characters in Hex encoding: " + hex.charAt(j));
			} else {
				val = (val << 4) + b;
			}
			if (i % 2 == 1)
				result[i / 2] = (byte) val;
		}
		return result;
	}

	/**
	 * Delegates through parseHexOrNull to the ranged hexToBytes over the whole string, so errors
	 * give null.
	 */
	public static byte[] hexToBytes(String hex) {
		return parseHexOrNull(hex);
	}

	public static byte[] parseHexOrNull(String hex) {
		if (hex == null) {
			return null;
		} else {
			return hexToBytes(hex, 0, hex.length());
		}
	}

	/**
	 * Produces uppercase hex with no separators; null comes back for a null or empty array, a
	 * negative offset, amount below 1, or a range past the array end.
	 */
	public static String bytesToHexRange(byte[] bData, int offset, int amount) {

		String hexStr;
		if (bData == null)
			return (null);
		if (offset < 0)
			return (null);
		if (amount < 1)
			return (null);
		if (bData.length < 1)
			return (null);
		if (bData.length < offset + amount)
			return (null);

		hexStr = new String();
		for (int i = 0; i < amount; i++) {
			hexStr += byteToHex(bData[(i + offset)]);
			// Checks that each byte added exactly two characters.
			if (hexStr.length() / 2 != i + 1)
				return (null);
		}
		return (hexStr);
	}

	/**
	 * An empty array gives null, not an empty string.
	 */
	public static String bytesToHex(byte[] bData) {

		if (bData == null)
			return (null);
		if (bData.length < 1)
			return (null);
		return (bytesToHexRange(bData, 0, bData.length));
	}

	/**
	 * The shift sign-extends negative bytes, and nibbleToHex masks that away: 0xA5 is -91, -91 >>
	 * 4 is -6, and -6 & 0x0F is 10, so the result is "A5".
	 */
	public static String byteToHex(byte wert) {

		byte u = (byte) (wert >> 4);
		byte l = (byte) (wert & 0x0F);
		String hexStr = new String();
		hexStr += nibbleToHex(u);
		hexStr += nibbleToHex(l);
		return (hexStr);
	}

	private static String nibbleToHex(byte wert) {

		String hexStr = new String();
		wert &= 0x0F;
		// ASCII arithmetic: 0 + 48 is '0' and 10 + 55 is 'A'.
		if (wert <= 9)
			hexStr += (char) (wert + 48);
		else
			hexStr += (char) (wert + 55);
		return (hexStr);
	}

	/**
	 * Computes nothing; it reads the last two bytes of the range big-endian and compares them with
	 * chkSum, so a range ending 0x12 0x34 matches 0x1234. cs is always 0 to 0xFFFF, so a negative
	 * chkSum never matches.
	 */
	public static boolean checkChecksum16(byte[] data, int offset, int length, int chkSum) {

		int cs;

		if (data == null)
			return false;
		if (data.length < 2)
			return false;
		if (offset < 0)
			return false;
		if (length < 2)
			return false;
		if (offset + length > data.length)
			return false;

		cs = (data[offset + length - 2] & 0xFF) << 8 | (data[offset + length - 1] & 0xFF);
		return cs == chkSum;
	}

	/**
	 * The expected value is read big-endian from the two bytes at chkSum16Offset and then checked
	 * as in checkChecksum16.
	 */
	public static boolean checkChecksum16FromArray(byte[] data, int offset, int length, byte[] chkSum16,
			int chkSum16Offset) {

		if (chkSum16 == null)
			return false;
		if (chkSum16.length < 2)
			return false;
		if (chkSum16Offset < 0)
			return false;
		if (chkSum16Offset + 2 > chkSum16.length)
			return false;
		int cs16 = (chkSum16[chkSum16Offset] & 0xFF) << 8 | (chkSum16[chkSum16Offset + 1] & 0xFF);
		return (checkChecksum16(data, offset, length, cs16));
	}

	/**
	 * Takes CLA, INS, P1, P2 and P3 from the first five bytes of apduCommand, which must have at
	 * least five. The last argument is passed on as checkSW, so true makes the response go through
	 * JCUtil.check9000.
	 */
	static byte[] sendApdu(String message, byte[] apduCommand, byte[] data, int expectedLength, boolean disableSelect) {
		return sendApduRaw(message, apduCommand[0] & 0xFF, apduCommand[1] & 0xFF, apduCommand[2] & 0xFF,
				apduCommand[3] & 0xFF, apduCommand[4] & 0xFF, data, 0, expectedLength, disableSelect);
	}

	static byte[] sendApduRaw(String message, int cla, int ins, int p1, int p2, int p3, byte[] data, int offset,
			int expectedLength, boolean checkSW) {
		// Any value of this property enables tracing of the message, the command and the response.
		if (System.getProperty("apduOutput") != null) {
			JCShell.println(message);
		}
		// This array serves only the trace output; the terminal gets the fields separately. Size
		// is 5 header bytes, the data, and one Le byte when expectedLength >= 0, e.g. 3 data bytes
		// and Le 0 give 9.
		byte[] apdu = new byte[5 + (data != null ? data.length : 0) + (expectedLength >= 0 ? 1 : 0)];
		apdu[0] = (byte) cla;
		apdu[1] = (byte) ins;
		apdu[2] = (byte) p1;
		apdu[3] = (byte) p2;
		apdu[4] = (byte) p3;
		if (data != null)
			System.arraycopy(data, 0, apdu, 5, data.length);
		if (expectedLength >= 0)
			apdu[5 + (data != null ? data.length : 0)] = (byte) expectedLength;
		if (System.getProperty("apduOutput") != null) {
			JCShell.println("--> " + toHexDump(apdu, 0, apdu.length, true));
		}
		// P3 is sent as the caller gave it and is not derived from the data length.
		byte[] response = JCShell.openTerminal.send(0, cla, ins, p1, p2, p3, data, 0, expectedLength);
		if (System.getProperty("apduOutput") != null) {
			JCShell.println("<-- " + toHexDump(response, 0, response.length, true));
		}
		if (checkSW) {
			JCUtil.check9000(response);
		}
		return response;
	}

	/**
	 * Big-endian: 0x12345678 becomes 12 34 56 78; the byte casts drop any sign extension from the
	 * shift.
	 */
	static void writeInt(byte[] array, int offset, int value) {
		array[offset] = (byte) ((value & 0xFF000000) >> 24);
		array[offset + 1] = (byte) ((value & 0x00FF0000) >> 16);
		array[offset + 2] = (byte) ((value & 0x0000FF00) >> 8);
		array[offset + 3] = (byte) (value & 0x000000FF);
	}

	static void writeShort(byte[] array, int offset, short value) {
		array[offset] = (byte) ((value & 0xFF00) >> 8);
		array[offset + 1] = (byte) (value & 0x00FF);
	}

	static short readShort(byte[] array, int offset) {
		// Like readInt, the low byte is masked, so { 0x01, 0x80 } gives 0x0180 rather than
		// 0xFF80; readUnsignedShort masks both bytes.
		return (short) ((array[offset] << 8) | (array[offset + 1] & 0xFF));
	}

	/**
	 * The sum is cast to short, so { 0xFF, 0xFF } gives 65535 and then -1, as readShort does.
	 */
	static short readUnsignedShort(byte[] array, int offset) {
		return (short) (((array[offset] & 0xFF) * 256) + ((array[offset + 1]) & 0xFF));
	}

	static int readInt(byte[] array, int offset) {
		// The lower bytes are masked, so a byte with its high bit set does not overwrite the bits
		// of any higher byte; { 0x00, 0x00, 0x00, 0x80 } reads as 128.
		return (array[offset] << 24) | ((array[offset + 1] & 0xFF) << 16) | ((array[offset + 2] & 0xFF) << 8) | (array[offset + 3] & 0xFF);
	}

	/**
	 * The sum wraps in int arithmetic, so { 0x80, 0, 0, 0 } gives Integer.MIN_VALUE, the same as
	 * readInt.
	 */
	static int readUnsignedInt(byte[] array, int offset) {
		return ((array[offset] & 0xFF) * 0x1000000) + ((array[offset + 1] & 0xFF) * 0x10000)
				+ ((array[offset + 2] & 0xFF) * 0x100) + (array[offset + 3] & 0xFF);
	}

	static void desCrypt(byte[] key, byte[] data, int offset, int length) {
		// Each call chains from a fresh all-zero start value, so separate calls do not continue
		// one chain.
		byte[] iv = new byte[8];
		// A 16-byte key selects two-key triple DES and any other length single DES; length / 8 drops
		// any trailing partial block, so only whole 8-byte blocks are CBC-encrypted in place.
		byte[] enc = des(key, copyRange(data, offset, length / 8 * 8), iv);
		System.arraycopy(enc, 0, data, offset, enc.length);
	}

	/**
	 * Data is copied into a zero-padded buffer whose length is rounded up to a multiple of 8, e.g.
	 * 13 bytes become 16, so the source is left untouched. The result is the last block of the CBC
	 * encryption with an all-zero start value.
	 */
	static byte[] desMac(byte[] key, byte[] data, int offset, int length) {
		byte[] iv = new byte[8];
		byte[] data2;
		if (length % 8 != 0) {
			data2 = new byte[length + (8 - (length % 8))];
		} else {
			data2 = new byte[length];
		}
		System.arraycopy(data, offset, data2, 0, length);
		byte[] enc = des(key, data2, iv);
		// When encryption yields no bytes, the eight zero bytes of iv are returned as the MAC.
		return enc.length == 0 ? iv : copyRange(enc, enc.length - 8, 8);
	}

	private static byte[] des(byte[] key, byte[] data, byte[] iv) {
		try {
			// Keys shorter than eight bytes make copyRange throw an
			// ArrayIndexOutOfBoundsException.
			return new DesCrypto().encrypt(key.length == 16 ? key : copyRange(key, 0, 8), data, "CBC", iv);
		} catch (NXPCryptoException e) {
			// Crypto failures surface as JCException with code -8 and the library's message.
			throw new JCException(-8, null, e.getMessage());
		}
	}

	/**
	 * Maps each reader name to the type code it was found under, or returns null after reporting
	 * an error. Tables are merged in the order shown, so a name found under several types keeps
	 * the type merged last.
	 */
	public static Hashtable listReaders() {
		Hashtable reader_table = new Hashtable();
		if (JCShell.getOS() == 1) {
			try {
				Hashtable usb_reader_table = listReadersByType(4);
				Hashtable vcom_reader_table = listReadersByType(1);
				Hashtable smardio_t1_reader_table = listReadersByType(8);
				Hashtable smardio_t2_reader_table = listReadersByType(9);
				Hashtable pcsc_reader_table = listReadersByType(0);
				if (usb_reader_table != null) {
					reader_table.putAll(usb_reader_table);
				}
				if (vcom_reader_table != null) {
					reader_table.putAll(vcom_reader_table);
				}
				if (smardio_t1_reader_table != null) {
					reader_table.putAll(smardio_t1_reader_table);
				}
				if (smardio_t2_reader_table != null) {
					reader_table.putAll(smardio_t2_reader_table);
				}
				if (pcsc_reader_table != null) {
					reader_table.putAll(pcsc_reader_table);
				}
			} catch (Exception e) {
				JCShell.error("Couldn't get connected Reader's list. " + e.getMessage());
				return null;
			}
		} else {
			Hashtable pcsc_reader_table = new Hashtable();
			try {
				// On the other branch every PC/SC reader name is given type code 4.
				String[] pcsc_readers = LinuxUtil
						.getConnectedPCSCReaderNames();
				if (pcsc_readers != null) {
					for (int i = 0; i < pcsc_readers.length; i++) {
						pcsc_reader_table.put(pcsc_readers[i], new Integer(4));
					}
				}
			} catch (Exception e) {
				JCShell.error("Couldn't get connected Reader's list. " + e.getMessage());
				return null;
			}
			if (pcsc_reader_table != null) {
				reader_table.putAll(pcsc_reader_table);
			}
			
		}
		// check for simulation mode
		Socket clientSocket = null;
		try {
			clientSocket = new Socket("localhost", 8050);
		} catch (Exception e) {;}
		if (clientSocket != null) {
			reader_table.put("Simulation localhost:8050", new Integer(17));
			try {
				clientSocket.close();
			} catch (Exception e) {;}
		}

		return reader_table;
	}

	/**
	 * Returns an empty table when JCShell.getOS() is not 1. For type 0 an empty or null reader
	 * list returns null, while for other types it returns an empty table.
	 */
	public static Hashtable listReadersByType(int type) {
		Hashtable reader_table = new Hashtable();
		if (JCShell.getOS() == 1) {
			if (type == 0) {
				try {
					String[] pcsc_readers;
					try {
						SCRTerminal scr_terminal = new SCRTerminal();
						pcsc_readers = scr_terminal.getAvailableReaderList();
						scr_terminal.close();
					} catch (SCRTerminalException se) {
						// Falls back to the open terminal's own list when SCRTerminal cannot be
						// used.
						pcsc_readers = JCShell.openTerminal.listReaders();
					}
					if (pcsc_readers != null && pcsc_readers.length > 0) {
						for (int i = 0; i < pcsc_readers.length; i++) {
							reader_table.put(pcsc_readers[i], new Integer(type));
						}
					}
					else {
						return null;
					}
				} catch (Exception e) {
					JCShell.error("Couldn't get connected Reader's list. " + e.getMessage());
					return null;
				}
			} else {
				try {
					JNISCCommWrapper jscWrapper = new JNISCCommWrapper();
					JNISCCommWrapper.StructReader[] readers = jscWrapper.JSCListReader(type);
					if (readers != null) {
						for (int i = 0; i < readers.length; i++) {
							reader_table.put(readers[i].readerName, new Integer(type));
						}
					}
				} catch (Exception e) {
					JCShell.error("Couldn't get connected Reader's list. " + e.getMessage());
					return null;
				}
			}
		}
		return reader_table;
	}

	/**
	 * Big-endian; the body itself throws nothing despite the throws clause.
	 */
	public static byte[] shortToBytes(short x) throws Exception {
		byte[] bytes = new byte[2];
		bytes[0] = (byte) ((x >> 8) & 0xff);
		bytes[1] = (byte) (x & 0xff);
		return bytes;
	}

	/**
	 * Shifts the whole array left by one bit as one big-endian number, carrying each byte's top
	 * bit into the byte before it; data[0]'s top bit is lost, which highBit can read beforehand.
	 * Example: { 0x01, 0x80 } becomes { 0x03, 0x00 }.
	 */
	public static byte[] shiftLeft(byte[] data) {
		int bit;
		int carry = 0;
		int newCarry;
		byte[] newData = new byte[data.length];
		for (int i = data.length - 1; i >= 0; i--) {
			bit = (data[i] & 0x80);
			newCarry = (bit & 0xFFFFFFFF) >>> 7;
			// & binds tighter than |, so the carry bit is masked and then ORed in; the byte cast
			// drops the bits shifted past eight.
			newData[i] = (byte) (data[i] << 1 | carry & 0x01);
			carry = newCarry;
		}
		return newData;
	}

	public static int highBit(byte[] data) {
		if ((data[0] & 0x80) != 0)
			return 1;
		return 0;
	}

	/**
	 * The result has data2's length, so data must be at least as long as data2.
	 */
	public static byte[] xorBytes(byte[] data, byte[] data2) {
		byte[] newData = new byte[data2.length];
		for (int i = 0; i < data2.length; i++) {
			newData[i] = (byte) (data[i] ^ data2[i]);
		}
		return newData;
	}

	public static byte[] copyRange(byte[] data, int offset, int length) {
		byte[] newData = new byte[length];
		for (int i = 0; i < length; i++) {
			newData[i] = data[i + offset];
		}
		return newData;
	}

	public static synchronized short readShortAt(byte[] bytes, int pos) throws Exception {
		if (bytes == null) {
			throw new Exception("No value for conversation given");
		}
		if (bytes.length < pos + 2) {
			throw new Exception("Invalid value for conversation given");
		}
		int data = (((bytes[pos] & 0x0ff) << 8) | (bytes[pos + 1] & 0x0ff));
		data = data & 0xffff;
		return (short) data;
	}

	/**
	 * Two null arrays are equal for any offsets; a range past either array end gives false rather
	 * than an exception.
	 */
	public static synchronized boolean regionEquals(byte[] array1, int offset1, byte[] array2, int offset2, int length) {
		if (array1 == null && array2 == null)
			return true;
		if (array1 == null && array2 != null)
			return false;
		if (array1 != null && array2 == null)
			return false;
		if (offset1 + length > array1.length)
			return false;
		if (offset2 + length > array2.length)
			return false;
		for (int i = 0; i < length; i++) {
			if (array1[offset1 + i] != array2[offset2 + i])
				return false;
		}
		return true;
	}

	public static synchronized boolean arraysEqual(byte[] array1, byte[] array2) {
		if (array1 == null && array2 == null)
			return true;
		if (array1 == null && array2 != null)
			return false;
		if (array1 != null && array2 == null)
			return false;
		if (array1.length != array2.length)
			return false;
		for (int i = 0; i < array1.length; i++) {
			if (array1[i] != array2[i])
				return false;
		}
		return true;
	}

	/**
	 * length counts shorts, so offset + 2 * length bytes are needed.
	 */
	public static synchronized short[] readShortArray(byte[] bytes, int offset, int length) throws Exception {
		if (bytes == null) {
			throw new Exception("No value for conversation given");
		}
		if (bytes.length < offset + length * 2) {
			throw new Exception("Invalid value for conversation given");
		}
		short[] data = new short[length];
		for (int i = 0; i < length; i++) {
			data[i] = (short) readShortAt(bytes, offset + i * 2);
		}
		return data;
	}

	/**
	 * Length uses BER form: below 0x80 one byte, below 0x100 0x81 plus one byte, otherwise 0x82
	 * plus two bytes. Example: 200 bytes give tag, 0x81, 0xC8, then the data, 203 bytes in total.
	 */
	public static synchronized byte[] wrapTlv(byte tag, byte[] data) {
		byte[] tlv = null;
		int offset = 0;
		if (data == null)
			return null;
		if (data.length > 0xffff)
			return null;
		if (data.length < 0x80) {
			tlv = new byte[data.length + 2];
			tlv[1] = (byte) data.length;
			offset = 2;
		} else if (data.length < 0x100) {
			tlv = new byte[data.length + 3];
			tlv[1] = (byte) 0x81;
			tlv[2] = (byte) (data.length & 0xff);
			offset = 3;
		} else {
			tlv = new byte[data.length + 4];
			tlv[1] = (byte) 0x82;
			tlv[2] = (byte) ((data.length >> 8) & 0xff);
			tlv[3] = (byte) (data.length & 0xff);
			offset = 4;
		}
		tlv[0] = tag;
		System.arraycopy(data, 0, tlv, offset, data.length);
		return tlv;
	}

	public static synchronized boolean endsWithChecksum(byte[] bytes, int checksum) {
		if (bytes == null)
			return false;
		if (bytes.length < 2)
			return false;
		int cs = (bytes[bytes.length - 2] & 0xFF) << 8 | bytes[bytes.length - 1] & 0xFF;
		if (cs == checksum)
			return true;
		return false;
	}

	public static synchronized boolean endsWithChecksumShort(byte[] bytes, short checksum) {
		// Masking turns a negative short into its unsigned value, e.g. (short) 0xFFFF becomes
		// 65535, which is how endsWithChecksum reads the trailing bytes.
		int cs = (checksum & 0xffff);
		return endsWithChecksum(bytes, cs);
	}

	public static synchronized boolean endsWithChecksumBytes(byte[] bytes, byte[] checksum) {
		if (checksum == null)
			return false;
		if (checksum.length != 2)
			return false;
		short cs16;
		try {
			cs16 = readShortAt(checksum, 0);
		} catch (Exception e) {
			return false;
		}
		return endsWithChecksumShort(bytes, cs16);
	}

	/**
	 * Null, invalid hex and anything other than two hex digits all return 0, the same as "00".
	 */
	public static synchronized byte parseSingleByte(String hexString) {
		byte[] bytes = parseHexOrNull(hexString);
		if (bytes == null)
			return 0;
		if (bytes.length != 1)
			return 0;
		return bytes[0];
	}

	/**
	 * With one side null the other array itself is returned, not a copy; both null gives null.
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		byte[] tmp = new byte[a.length + b.length];
		for (int i = 0; i < a.length; i++) {
			tmp[i] = a[i];
		}
		for (int i = 0; i < b.length; i++) {
			tmp[i + a.length] = b[i];
		}
		return tmp;
	}

	/**
	 * Looks up System.nanoTime reflectively and falls back to currentTimeMillis, so the unit is
	 * nanoseconds or milliseconds depending on which path worked.
	 */
	public static long nanoTime() {
		long ret;
		try {
			Class systemClass = Class.forName("java.lang.System");
			Method nanoTimeM;
			nanoTimeM = systemClass.getMethod("nanoTime", null);
			ret = ((Long) nanoTimeM.invoke(null, null)).longValue();
		} catch (Exception e) {
			ret = System.currentTimeMillis();
		}
		return ret;
	}

	/**
	 * Divides by 1000 while the value exceeds 999999: 3,000,000,000 ns becomes 3,000,000 and then
	 * 3000, giving "3000 msec".
	 */
	public static String elapsedTime(long startTime) {
		long stopTime = 0;
		try {
			Class systemClass = Class.forName("java.lang.System");
			Method nanoTimeM;
			nanoTimeM = systemClass.getMethod("nanoTime", null);
			stopTime = ((Long) nanoTimeM.invoke(null, null)).longValue();
			startTime = stopTime - startTime;
			if (startTime > 999999)
				if ((startTime /= 1000) > 999999)
					if ((startTime /= 1000) > 999999)
						return (startTime / 1000) + " sec";
					else
						return startTime + " msec";
				else
					return startTime + " usec";
			else
				return startTime + " nsec";
		} catch (Exception e) {
			// This path treats startTime as milliseconds, matching nanoTime's fallback.
			stopTime = System.currentTimeMillis();
			startTime = stopTime - startTime;
			return startTime + " msec";
		}
	}
}
