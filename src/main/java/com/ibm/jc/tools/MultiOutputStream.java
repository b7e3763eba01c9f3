/*
 * Forwards bytes passed to write, plus flush and close, to each stream in an array whose bit is
 * set in enabledMask, ignoring IOExceptions per stream so one failing target does not stop the
 * rest.
 */
package com.ibm.jc.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

class MultiOutputStream
extends PrintStream
   {
   OutputStream streams[];
   byte singleByte[] = new byte[1];
   int mode;
   /**
    * Bit i enables streams[i]; it starts at 0, so nothing is written until it is set, and shifts
    * wrap so index 32 reuses bit 0.
    */
   int enabledMask;

   public void close()
      {
      for (int i = 0; i < streams.length; i++)
         try
            { if ((enabledMask & (1 << i)) != 0)
                 streams[i].close();
            }
         catch (IOException ioe)
            {
            }
      }

   public synchronized void write(int b)
      {
      // The shared one-byte buffer is why this method is synchronized.
      singleByte[0] = (byte)b;
      write(singleByte, 0, 1);
      }

   public void write(byte buf[], int off, int len)
      {
      for (int i = 0; i < streams.length; i++)
         try
            { if ((enabledMask & (1 << i)) != 0)
                 streams[i].write(buf, off, len);
            }
         catch (IOException ioe)
            {
            }
      }

   public void flush()
      {
      for (int i = 0; i < streams.length; i++)
         try
            { if ((enabledMask & (1 << i)) != 0)
                 if (streams[i] != null)
                    streams[i].flush();
            }
         catch (IOException ioe)
            {
            }
      }

   MultiOutputStream(OutputStream streams[])
      {
      // The overridden write, flush and close ignore this inherited target.
      super(System.err);
      this.streams = streams;
      }
   }
