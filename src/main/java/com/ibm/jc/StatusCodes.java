package com.ibm.jc;

/**
 * JC software Smart Card API constants.
 */
public interface StatusCodes {
	/**
	 * Compile-time constants are inlined by callers, so changing them needs recompiled callers.
	 */
	int FIRST										=  1;
 	int SECOND										=  2;

}
