/*
 * Holds mode, length, key data, tag, header, offset, digest and version values behind plain
 * getters and setters that do no checks. The array fields start as zero-filled buffers of 10, 4,
 * 32 and 3 bytes. Getters hand out the stored array itself and setters keep the caller's array, so
 * later changes on either side are seen by the other.
 */
package com.ibm.jc.tools;

public class ScrExtInfo {
	
	private byte mode;
	private int length;
	private byte[] keyData = new byte[10];
	private byte tag;
	private byte[] header = new byte[4];
	private int offset;
	private byte[] digest = new byte[32];
	private byte[] version = new byte[3];
	
	// Public Constants
	public static final int CODE_ZERO = 0x00;
	public static final int CODE_ELEVEN = 0x0B;
	public static final int CODE_TWELVE = 0x0C;
	public static final int CODE_THIRTEEN = 0x0D;
	public static final int CODE_SEVENTEEN = 0x11;
	public static final int CODE_FORTY_NINE = 0x31;
	public static final int CODE_FIFTY = 0x32;
	
	public byte getMode() {
		return mode;
	}
	
	public void setMode(byte mode) {
		this.mode = mode;
	}
	
	public int getLength() {
		return length;
	}
	
	public void setLength(int length) {
		this.length = length;
	}
	
	public byte[] getKeyData() {
		return keyData;
	}
	
	public void setKeyData(byte[] keyData) {
		// Any array is accepted, including null or one of another length, so the key data need not
		// stay 10 bytes.
		this.keyData = keyData;
	}
	
	public byte getTag() {
		return tag;
	}
	
	public void setTag(byte tag) {
		this.tag = tag;
	}
	
	public byte[] getHeader() {
		return header;
	}
	
	public void setHeader(byte[] header) {
		this.header = header;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public byte[] getDigest() {
		return digest;
	}
	
	public void setDigest(byte[] digest) {
		this.digest = digest;
	}
	
	public byte[] getVersion() {
		return version;
	}
	
	public void setVersion(byte[] version) {
		this.version = version;
	}	
	
}
