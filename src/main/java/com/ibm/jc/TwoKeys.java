/*
 * Holds a pair of byte-array keys with package-level access.
 */
package com.ibm.jc;

class TwoKeys {
	byte[] firstKey;
	byte[] secondKey;
}
