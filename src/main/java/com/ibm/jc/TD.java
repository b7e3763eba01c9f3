package com.ibm.jc;

/**
 * One ATR interface byte TDi: bits 0x80, 0x40, 0x20 and 0x10 flag whether TD, TC, TB and TA of the
 * next group follow, and the low nibble is the protocol T. For example, 0x81 means a TD follows
 * and T=1. Null content leaves every flag false and T at 0.
 */
class TD {

	public int index;
	public Byte TD_content;
	private boolean hasTD = false;
	private boolean hasTC = false;
	private boolean hasTB = false;
	private boolean hasTA = false;
	private int protocolType = 0;

	public TD(int index, Byte TD_content) {
		this.index = index;
		this.TD_content = TD_content;
		if (this.TD_content != null) {
			hasTD = ((this.TD_content.byteValue() & 0x80) > 0) ? true
					: false;
			hasTC = ((this.TD_content.byteValue() & (byte) 0x40) > 0) ? true
					: false;
			hasTB = ((this.TD_content.byteValue() & (byte) 0x20) > 0) ? true
					: false;
			hasTA = ((this.TD_content.byteValue() & (byte) 0x10) > 0) ? true
					: false;
			protocolType = this.TD_content.byteValue() & (byte) 0x0F;
		}
	}

	/** Returns if TA indicator has been set in TD byte **/
	public boolean getTAindicator() {
		return this.hasTA;
	}

	/** Returns if TB indicator has been set in TD byte **/
	public boolean getTBindicator() {
		return this.hasTB;
	}

	/** Returns if TC indicator has been set in TD byte **/
	public boolean getTCindicator() {
		return this.hasTC;
	}

	/** Returns if TD indicator has been set in TD byte **/
	public boolean getTDindicator() {
		return this.hasTD;
	}

	/** Always returns false **/
	public boolean getTDArray() {
		return false;
	}

	/** Returns value for T **/
	public int getT() {
		return this.protocolType;
	}
}
