/*
 * Declares two distinct single-bit constants that the interface names for NAD and CID support.
 */
package com.ibm.jc;

/**
 * ISO constants
 */
public interface IISOConstants {
	/**
	 * 0x01 and 0x02 use separate bits, so both can be ORed together.
	 */
	int BIT_OFFSET_NAD_SUPPORTED = 0x01;
	int BIT_OFFSET_CID_SUPPORTED = 0x02;
}
