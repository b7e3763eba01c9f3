/*
 * Walks a heap of blocks in target memory, starting at a given address and stepping from block to
 * block until a block whose state equals O_END. Each step reads the block header through
 * NativeApplet.read, then decodes the 16-bit length and state byte using layout values from
 * TargetConstants. Each decoded block becomes a HeapBlock holding its address, state, padded size
 * and the address of the following block. toString and typeName print one row per block, lined up
 * under the column header from describe.
 */
package com.ibm.jc.tools;

import com.ibm.jc.JCInfo;
import com.ibm.jc.JCUtil;
import com.ibm.jc.NativeApplet;

import java.util.Vector;

class HeapBlock extends MemoryBlock
{
    public static MemoryBlock[] parseHeapBlocks(NativeApplet jcApplet, int startAddress)
    {
        int heapBlockOffset = 0;
        int O_ALLOCATED_MASK   = TargetConstants.get("O_ALLOCATED_MASK");
        int O_TRANSIENT_MASK   = TargetConstants.get("O_TRANSIENT_MASK");
        int O_TRANSIENT_PAYLOAD_SIZE = TargetConstants.get("O_TRANSIENT_PAYLOAD_SIZE");
        int O_BARRAY_MASK = TargetConstants.get("O_BARRAY_MASK");
     
        int O_OFF_LEN = TargetConstants.get("O_OFF_LEN");
        int O_OFF_STA = TargetConstants.get("O_OFF_STA");
        int O_OFF_BAR = TargetConstants.get("O_OFF_BAR");
        int O_OFF_DAT = TargetConstants.get("O_OFF_DAT");

        int O_END = TargetConstants.get("O_END");

        int PHEAP_GRAIN_MASK = TargetConstants.get("PHEAP_GRAIN_MASK");
        int TARGET_LITTLE_ENDIAN = TargetConstants.get("TARGET_LITTLE_ENDIAN");
        
        Vector v = new Vector();
        int heapBlockAddr;
        int blockLen;

        while (true) {
            // first read in block length and state
            heapBlockAddr = startAddress + heapBlockOffset;
            // Reads only the header bytes that come before the byte-array offset; the length and
            // state fields are taken from this buffer.
            byte[] raw = jcApplet.read(heapBlockAddr, O_OFF_BAR);
            // The length is always read most-significant byte first, so little-endian targets have
            // it swapped below.
            blockLen = JCUtil.getMSBF(raw, O_OFF_LEN, 2);
            int padded_len = blockLen;
            int state = raw[O_OFF_STA] & 0xff;

            // A block with zero length and zero state would never advance the walk, so it is
            // rejected. This check runs before the byte swap, which leaves zero unchanged.
            if ((blockLen == 0) && (state == 0)) {
                throw new RuntimeException("Bad PHEAP: size==0");
            }

            // Example: bytes read as 0x3412 become 0x1234.
            if (TARGET_LITTLE_ENDIAN != 0) {
                // endianess swap
                blockLen = ((blockLen & 0xff) << 8)
                    | ((blockLen >>> 8) & 0xff);
                padded_len = blockLen;
            }
            
            // normalize length
            if ((state & O_ALLOCATED_MASK) != 0) {
                // allocated block
                if ((state & O_TRANSIENT_MASK) != 0) {
                    // transient
                    blockLen = O_TRANSIENT_PAYLOAD_SIZE;
                }
                
                // add header
                blockLen += ((state & O_BARRAY_MASK) != 0) ? O_OFF_BAR
                    : O_OFF_DAT;
                
            } else if (state == O_END) {
                // terminating block
                break;
            } else {
                // unallocated block
                blockLen = ((blockLen & PHEAP_GRAIN_MASK) << 16)
                    | (blockLen & ~PHEAP_GRAIN_MASK);
                // The line above keeps the non-grain bits and moves the grain bits up by 16 to
                // widen the length. padded_len then rounds that length up to the next multiple of
                // the grain.
                padded_len = (blockLen + PHEAP_GRAIN_MASK) 
                    & ~PHEAP_GRAIN_MASK;
            }
            
            // round up
            int block_for = (blockLen + PHEAP_GRAIN_MASK) & ~PHEAP_GRAIN_MASK;

            // block_for is the length, including the header for allocated blocks, rounded up to
            // the grain. For example, with a grain mask of 3, a length of 10 becomes 12. The
            // recorded size is padded_len, which excludes the header for allocated blocks.
            v.addElement(new HeapBlock(heapBlockAddr, state, 
                                       padded_len, startAddress + heapBlockOffset + block_for));
            // Advances to the next block; the loop only exits through the O_END break or an
            // exception.
            heapBlockOffset += block_for;
        }
        HeapBlock[] blocks = new HeapBlock[v.size()];
        v.copyInto(blocks);
        return blocks;
    }

    public HeapBlock(int address, int state, int size, int nextAddress)
    {
        super(address, state, size, nextAddress);
    }

    @Override
    public boolean isAllocated()
    {
        // The mask is looked up again on every call rather than cached.
        return (state & TargetConstants.get("O_ALLOCATED_MASK")) != 0;
    }

    @Override
    public String describe()
    {
        return "\nADDR    STATE  SIZE   TYPE\n";
    }

    public String toString()
    {
        return JCInfo.toHex(start, 6) + ":   " 
            + JCInfo.toHex(state, 2) + "   "
            + JCInfo.toHex(size, 5) + "  "
            + typeName();
    }

    // type of the allocated block
    private String typeName()
    {
        if (isAllocated()) {
            // The low three bits of state give the element type of an allocated block; 5 to 7 are
            // printed as plain numbers.
            switch (state & 7) {
            case 0:
                return "Object";
            case 1:
                return "byte[]";
            case 2:
                return "short[]";
            case 3:
                return "boolean[]";
            case 4:
                return "Object[]";
            default:
                return Integer.toString(state & 7);
            }
        }
        return "FREE";
    }
}
