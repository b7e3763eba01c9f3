package com.ibm.jc;

import java.io.FileInputStream;
import java.io.IOException;

final class SSLInputStream extends FileInputStream {
   private SSLConnection2 connection;
   private byte[] singleByte;

   SSLInputStream(SSLConnection2 connection) throws IOException {
      // The descriptor is reused only when the underlying stream is a FileInputStream.
      super(connection.stream instanceof FileInputStream ?
         ((FileInputStream) connection.stream).getFD() : null);
      this.connection = connection;
      singleByte = new byte[1];
   }


   /**
    * close is idempotent; afterwards every read and available() throws.
    */
   public void close() throws IOException {
      if (connection == null) {
         return;
      }
      connection.store.close();
      connection = null;
   }

   public int read(byte[] buf) throws IOException {
      return this.read(buf, 0, buf.length);
   }

   public synchronized int read() throws IOException {
      if (this.read(singleByte, 0, 1) == -1) {
         return -1;
      }
      // The byte is masked to 0..255 so -1 stays reserved for end of stream.
      return singleByte[0] & 0xff;
   }

   public synchronized int read(byte[] buf, int offset, int length)
      throws IOException {
      // Zero-length requests throw as well.
      if (connection == null || buf == null || length <= 0) {
         throw new IOException();
      }
      return connection.readData(buf, offset, length);
   }

   public int available() throws IOException {
      if (connection == null) {
         throw new IOException();
      }
      return connection.pendingCount();
   }

   /**
    * Skips bytes by reading them one at a time until n bytes have been
    * skipped or the end of the stream is reached.
    *
    * @param      n   The number of bytes to skip
    * @return	 The number of bytes actually skipped
    * @exception  IOException  If an I/O error occurs
    */

   public long skip(long n) throws IOException {
      long count = 0;

      // A count of 0 or less skips nothing.
      while (count < n) {
         if (this.read() < 0) {
            break;
         }
         count++;
      }
      return count;
   }

   // Overridden so that finalization does not close the underlying descriptor.

   protected void finalize() {
   }
}
