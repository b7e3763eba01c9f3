/*
 * Builds tag-length-value byte arrays. The overloads wrap one tag byte, or an empty tag, and hand
 * off to the array form. That form encodes the length as one byte up to 127, 0x81 plus one byte up
 * to 255, or 0x82 plus two bytes up to 65535.
 */
package com.ibm.jc;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class TlvGenerator {
	
	public static byte[] getLVFormat(byte[] value) {
		// An empty tag yields only length and value, e.g. a 3-byte value gives 03 followed by
		// those bytes.
		return getTlvFormat(new byte[] {}, value);
	}
	
	public static byte[] getTlvFormat(byte tag, byte value) {
		return getTlvFormat(new byte[] {tag}, new byte[] {value});
	}
	
	public static byte[] getTlvFormat(byte tag, byte[] value) {
		return getTlvFormat(new byte[] {tag}, value);
	}
	
	public static byte[] getTlvFormat(byte[] tag, byte[] value) {
		if (tag == null)
			return null;
		byte[] lengthByte = null;
		// A null value encodes as length 0x00 with no value bytes.
		if (value == null) 
			lengthByte = new byte[] {0x00};
		else if (value.length <= 0x7F) 
			lengthByte = new byte[] {(byte) value.length};
		else if (value.length > 0x7F && value.length <= 0xFF)
			lengthByte = new byte[] {(byte) 0x81, (byte) value.length};
		else if (value.length > 0xFF && value.length <= 0xFFFF) {
			lengthByte = new byte[3];
			lengthByte[0] = (byte) 0x82;
			byte[] lengthBytes = new BigInteger(String.valueOf(value.length)).toByteArray();
			// toByteArray is two's complement, so lengths from 0x8000 upward get a leading zero
			// byte. For example, 40000 gives 00 9C 40, and the last two bytes are kept.
			if (lengthBytes.length == 2) {
				lengthByte[1] = lengthBytes[0];
				lengthByte[2] = lengthBytes[1];
			} else {
				lengthByte[1] = lengthBytes[1];
				lengthByte[2] = lengthBytes[2];
			}
		}
		ByteBuffer buf = ByteBuffer.allocate(tag.length + lengthByte.length + (value != null ? value.length : 0));
		buf.put(tag);
		buf.put(lengthByte);
		if (value != null) 
			buf.put(value);
		return buf.array();
	}
}
