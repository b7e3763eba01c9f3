package com.ibm.jc;

import java.util.Arrays;

/**
 * Helpers for card responses and byte arrays. A response holds the data followed by the status
 * word SW1 SW2.
 */
public final class JCUtil
{
	/**
	 * Returns resp unchanged if its status word is 9000. Any other status word is thrown as a
	 * JCException whose errorCode is the status word and whose apdu is the whole response.
	 */
	public static byte[] check9000(byte[] resp)
	{
		int sw = getStatus(resp);
		if (sw != 0x9000)
			throw new JCException(sw, resp, String.format("Unexpected status word %04X", sw));
		return resp;
	}

	/** Status word of a response; a response without one throws JCException -4. */
	public static int getStatus(byte[] resp)
	{
		if (resp == null || resp.length < 2)
			throw new JCException(-4, resp, "Response without status word");
		// The last two bytes are read big-endian, so a response ending 90 00 gives 0x9000 and one
		// ending 6A 82 gives 0x6A82.
		return getMSBF(resp, resp.length - 2, 2);
	}

	/** Reads len bytes at off as a big-endian unsigned number. */
	public static int getMSBF(byte[] b, int off, int len)
	{
		return CL.readIntN(b, off, len);
	}

	/** Writes value into len bytes at off, big-endian. */
	public static void putMSBF(int value, byte[] b, int off, int len)
	{
		CL.writeIntN(value, b, off, len);
	}

	/** 0 if the two ranges hold the same bytes, else 1. */
	public static int cmp(byte[] a, int aoff, byte[] b, int boff, int len)
	{
		return CL.regionEquals(a, aoff, b, boff, len) ? 0 : 1;
	}

	/**
	 * Gives the same 0 or 1 result as the ranged form, with no ordering. Two null arrays also
	 * count as equal.
	 */
	public static int cmp(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b) ? 0 : 1;
	}

	/**
	 * Fills from off up to off + len, exclusive. A len of 0 leaves b unchanged.
	 */
	public static void arrayFill(byte[] b, int off, int len, byte v)
	{
		Arrays.fill(b, off, off + len, v);
	}
}
