package com.ibm.jc.tools;

/**
 * A block of heap memory.
 */
abstract class MemoryBlock
{
    /** Address of the block in memory. */
    int start;
    
    /** State of the block. */
    int state;
    
    /** How large the block is. */
    int size;
    
    /** End of the block in memory. */
    int end;
    
    /**
     * Called by the child classes.
     */
    public MemoryBlock(int start, int state, int size, int end)
    {
        // end is stored as given, not derived from start + size. MemoryDumpFrame measures sizes as
        // end - start.
        this.start = start;
        this.state = state;
        this.size = size;
        this.end = end;
    }
    
    /**
     * isFree() is derived from this, so a subclass decides only allocation.
     */
    abstract public boolean isAllocated();
    
    public boolean isFree()
    {
        // Every block is either allocated or free, never both.
        return !isAllocated();
    }

    /**
     * MemoryDumpFrame.toString() prints the first block's describe() once, as a header.
     */
    abstract public String describe();
    
    abstract public String toString();
}
