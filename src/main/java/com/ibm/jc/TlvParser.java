/*
 * Walks a private copy of a byte array as a run of tag-length-value entries, with a cursor that
 * each getNextTagValue call moves past the value it returns. Callers peek at the tag with
 * getNextTagByte or getNextTwoByteTag, then pass a tag of that size; only its length is used to
 * find the length field, and the tag bytes are not compared.
 */
package com.ibm.jc;

import java.math.BigInteger;

public class TlvParser {
	
	private byte[] data;
	private int index;
	
	public TlvParser(byte[] data) {
		this(data, false);
	}

	/**
	 * With trimBytes the last two input bytes are left out, so the input then needs at least two
	 * bytes.
	 */
	public TlvParser(byte[] data, boolean trimBytes) {
		if (trimBytes) {
			this.data = new byte[data.length - 2];
			System.arraycopy(data, 0, this.data, 0, data.length - 2);
		} else {
			this.data = new byte[data.length];
			System.arraycopy(data, 0, this.data, 0, data.length);
		}
		this.index = 0;
	}

	public byte[] getNextTagValue(byte[] tag) {
		byte[] value = null;

		if (tag == null || 0 == tag.length) {
			return null;
		}
		
		// Example: data 4F 03 A0 00 01, tag {4F}, index 0: length byte 03 gives length 3 and
		// offset 2, the value is A0 00 01, and index becomes 5.
		if (index < data.length) {
			int dataOffset = getTagOffset(tag);
			int length = getTagValueLength(tag);
			value = new byte[length];
			System.arraycopy(data, dataOffset, value, 0, length);
			index = dataOffset + length;
		}
		return value;
	}
	
	private int getTagOffset(byte[] tag) {
		int dataOffset = index + tag.length + 1;
		switch (data[index + tag.length]) {
		case (byte)0x81:
			// One byte in length field 
			dataOffset = dataOffset + 1;
			break;
		case (byte)0x82:
			dataOffset = dataOffset + 2;
			break;
		case (byte)0x83:
			dataOffset = dataOffset + 3;
			break;
		}
		
		return dataOffset;
	}
	
	public int getTagValueLength(byte[] tag) {
		int length = -1;
		switch (data[index + tag.length]) {
		case (byte)0x81:
			// One byte in length field 
			length = data[index + tag.length + 1] & 0x000000FF;
			break;
		case (byte)0x82:
			byte[] lenHex = new byte[]{data[index + tag.length + 1], data[index + tag.length + 2]}; 
			length = new BigInteger(1, lenHex).intValue();
			break;
		case (byte)0x83:
			byte[] len3Hex = new byte[]{data[index + tag.length + 1], data[index + tag.length + 2], 
					data[index + tag.length + 3]}; 
			length = new BigInteger(1, len3Hex).intValue();
			break;
		// Any other byte, including 0x80 and 0x84 and above, is itself the length.
		default:
			length = data[index + tag.length] & 0x000000FF;
		}
		return length;
	}
	
	public byte[] getNextTagByte() {
		byte[] nxtTag = null;
		
		if (index < data.length) {
			nxtTag = new byte[1];
			nxtTag[0] = data[index];
		}
		
		return nxtTag;
	}
	
	public byte[] getNextTwoByteTag() {
		byte[] nxtTag = null;
		
		if (index < data.length) {
			nxtTag = new byte[2];
			nxtTag[0] = data[index];
			nxtTag[1] = data[index + 1];
		}
		
		return nxtTag;
	}
	
	public int getIndex() {
		return index;
	}
	
	public boolean hasNextTag() {
		return null != this.getNextTagByte();
	}
}
