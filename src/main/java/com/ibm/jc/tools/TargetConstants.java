package com.ibm.jc.tools;

/**
 * Constants of the target's heap layout (block header offsets, state masks, heap grain, byte order),
 * read from the shell variables of the same names that the target's definitions (sysdefs.jcsh) set.
 */
class TargetConstants
{
    /**
     * Reads the value as MemoryDumpFrame's integer shell variable, so the name must be the exact
     * variable name.
     */
    static int get(String name)
    {
        return MemoryDumpFrame.getIntVariable(name);
    }
}
