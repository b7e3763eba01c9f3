package com.ibm.jc.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * An output stream adapter which broadcasts its bytes to an output source
 * as well as several output streams, which are maintained in a list. 
 * Errors while writing are ignored. To disable interaction with a stream
 * for a short time, one can simply set its entry in the list to
 * <code>null</code>.
 */
class OutputMux extends java.io.PrintStream
{
    /**
     * Shared one-byte buffer. write(int) is synchronized so concurrent calls do not overwrite it.
     */
    byte[] scratch = new byte[1];

    // Bit value 1 enables fileStream, bit value 2 enables streamList
    int outputFlags;

    // Not used
    int spare;
    java.io.OutputStream fileStream;
    
    List streamList = new ArrayList();

    /* Closes the file stream and the listed streams, depending on the
       output flags.
     */
    public void close()
    {
        try {
            // Bit 1 gates fileStream and bit 2 gates the list. An IOException from any stream
            // skips all streams after it.
            if ((outputFlags & 1) != 0 && fileStream != null)
                fileStream.close();
            if ((outputFlags & 2) != 0)
                for (
                    int a = 0, max = streamList.size(); a < max; a++) {
                    // Null entries are disabled streams and are skipped.
                    if (streamList.get(a) != null)
                        ((java.io.OutputStream)streamList.get(a)).close();
                }
        } catch (java.io.IOException e) {}
    }

    // Inherited from PrintStream
    public synchronized void write(int b)
    {
        scratch[0] = (byte)b;
        write(scratch, 0, 1);
    }

    // Inherited from PrintStream
    public void write(byte[] b, int off, int len)
    {
        try {
            if ((outputFlags & 1) != 0 && fileStream != null)
                fileStream.write(b, off, len);
            if ((outputFlags & 2) != 0)
                for (
                    int a = 0, max = streamList.size(); a < max; a++) {
                    if (streamList.get(a) != null)
                        ((java.io.OutputStream)streamList.get(a)).write(b, off, len);
                }
        } catch (java.io.IOException e) {}
    }

    // Inherited from PrintStream
    public void flush()
    {
        try {
            if ((outputFlags & 1) != 0 && fileStream != null)
                fileStream.flush();
            if ((outputFlags & 2) != 0)
                for (
                    int a = 0, max = streamList.size(); a < max; a++) {
                    if (streamList.get(a) != null)
                        ((java.io.OutputStream)streamList.get(a)).flush();
                }
        } catch (java.io.IOException e) {}
    }
    
    OutputMux(java.io.OutputStream[] streams)
    {
        // System.err is only the parent's target. The overridden write, flush and close here never
        // touch it directly.
        super(System.err);
        
        // Only streams[0] is used, so the array must not be empty. outputFlags starts at 0, so
        // nothing is written until bits are set.
        fileStream = streams[0];
    }
}
