/*
 * Walks a chain of memory blocks, each with a 7-byte header: a state byte, a signed 16-bit payload
 * length, then 16-bit reserved and owner words. Bit 0x80 of state marks a block as allocated. The
 * walk stops on a terminator and throws on inconsistent headers. Each block is kept as an
 * OwnedBlock carrying its owner and reserved words for printing.
 */
package com.ibm.jc.tools;

import com.ibm.jc.JCException;
import com.ibm.jc.JCInfo;
import com.ibm.jc.JCUtil;
import com.ibm.jc.NativeApplet;

import java.util.Vector;

class OwnedBlock extends MemoryBlock
{
    int reserved;
    int owner;

    public static OwnedBlock[] parseOwnedBlocks(NativeApplet jcApplet, int startAddress)
    {
	Vector v = new Vector();
	int blockLen;
	boolean prevBlockWasFree = false;
	for (int blockOffset = 0; ; ) {
	    byte[] raw;
	    int reserved;
	    int owner;
	    try {
		// When the full 7-byte header cannot be read, only state and length are read, and reserved
		// and owner get 0xFFFF as markers.
		raw = jcApplet.read(startAddress + blockOffset,
						      7);
		reserved = JCUtil.getMSBF(raw, 3, 2);
		owner = JCUtil.getMSBF(raw, 5, 2);
	    }
	    catch (JCException x) {
		// It must be the end
		raw = jcApplet.read(startAddress + blockOffset,
						      3);
		reserved = 0xFFFF;
		owner = 0xFFFF;
	    }
	    int state = raw[0] & 0xFF;	    
	    // The short cast makes the length signed. blockLen adds the 7 header bytes, so a length of
	    // 0x10 moves the walk 23 bytes on.
	    short len = (short) JCUtil.getMSBF(raw, 1, 2);
	    blockLen = len + 7;
	    // A length of -7 gives a blockLen of 0. With state 0 this marks the end of the chain.
	    if (state == 0 && len == -7) {
		break;
	    } else if (len < -4
		       || ((state & 0x80) != 0 && (reserved == 0xFFFF || owner == 0xFFFF))
		       || ((state & 0x80) == 0 && prevBlockWasFree)) {

		// Bad block
		throw new RuntimeException("Memory corrupted!");
	    }
	    // Two free blocks in a row count as corruption on the next iteration.
	    prevBlockWasFree = ((state & 0x80) == 0);
	    v.addElement(new OwnedBlock(startAddress + blockOffset, state, len, 
					  startAddress + blockOffset + blockLen, 
					  reserved, owner));
	    blockOffset += blockLen;
	} 
	OwnedBlock[] blocks = new OwnedBlock[v.size()];
	v.copyInto(blocks);
	return blocks;
    }

    public OwnedBlock(int address, int state, int size, int nextAddress, int reserved, int owner)
    {
	super(address, state, size, nextAddress);
	this.reserved = reserved;
	this.owner = owner;
    }

    @Override
    public boolean isAllocated()
    {
	return (state & 0x80) != 0;
    }

    @Override
    public String describe()
    {
	return "\nADDR  STATE  SIZE  OWNER  TYPE\n";
    }

    public String toString()
    {
	// The owner column is blank for free blocks and for owner 0. The reserved word is appended
	// only for allocated blocks.
	return JCInfo.toHex(start, 4) + ":   " 
	    + JCInfo.toHex(state, 2) + "   "
	    + JCInfo.toHex(size, 4) + "  "
	    + (isAllocated() && owner != 0 ? JCInfo.toHex(owner, 4) : "    ") + "   "
	    + typeName() + " "
	    + (isAllocated() ? JCInfo.toHex(reserved, 4) : "");
    }

    private String typeName()
    {
	if (isAllocated()) {
	    // These type codes differ from the ones HeapBlock uses for the same bits.
	    switch (state & 0x7) {
	    case 0:
		return "Object";
	    case 1:
		return "byte[]";
	    case 2:
		return "short[]";
	    case 3:
		return "Object[]";
	    case 4:
		return "int[]";
	    case 5:
		return "boolean[]";
	    case 7:
		return "package";
	    default:
		return Integer.toString(state & 7);
	    }
	}
	return "FREE";
    }
}
