package com.ibm.jc;

/** Memory layout of masks that describe none themselves (mask ID below 0). */
public class MaskInfo
{
	/** Start of the heap, at the beginning of the memory shown (0x8000). */
	public static int heapStartAddr = 0x8000;
}
