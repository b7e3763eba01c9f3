package com.ibm.jc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * Input/output record layer.
 * It is responsible for I/O on the underlying streams,
 * fragmentation and buffering, with optional MAC computation,
 * padding and encryption of the records.
 */
class SSLConnection2 implements Runnable {

  /**
   * Record layout in recordBuffer: the 5-byte header sits at DATA_OFFSET..74 and data starts at
   * HEADER_SIZE. Bytes before DATA_OFFSET are MAC workspace, with the sequence number at 64..71.
   */
  static final int   HEADER_SIZE = 75;
  static final int   DATA_OFFSET = HEADER_SIZE - 5;

  /**
   * This is the largest plaintext fragment per outgoing record. With a 20-byte MAC and up to 8
   * padding bytes it still fits the 10240-byte buffer.
   */
  static final int BUFFER_SIZE = 1 << 13; 

  SSLConnection connection;

  private boolean isClientSide;
  private boolean blocking;
  boolean interruptedRead;

  private boolean terminated;
  private Thread receiverThread; // when not blocking

  private boolean headerRead;
  private int pendingCount;
  private int readPosition = HEADER_SIZE; // next unread byte of the record
  private int partialRead;
  private int contentType;
  private int readError; // 0 = none
  private long expiryTime;

  InputStream input;
  OutputStream output;

  private SSLInputStream inputLayer;
  private TokenOutputStream outputLayer;

  private boolean closed; // application data records are accepted once set
  private boolean renegotiating;
  private SSLSessionContext pendingCallback;

  private byte[] recordBuffer;
  private byte[] writeBuffer;
  private byte[] macBuffer;
  private int bufferCapacity = 10240;

  private int macLength;
  private int[] encKeys;
  private int[] decKeys;

  private int pendingLength;
  private byte[] cipherIv;
  private int cipherMode;
  private int[] cipherKeys;
  private byte[] macKey;

  private long sequenceNumber;

  /**
   * SSLConnection2 constructor.
   */
  SSLConnection2(SSLConnection connection, OutputStream output,
		 InputStream input, boolean blocking)
    throws IOException {
      
    recordBuffer = new byte[bufferCapacity + HEADER_SIZE]; // contains record data
    // Any reallocation must reassign both references together, as readRecord does.
    writeBuffer = recordBuffer; // same record data, used for copying in and out
    macBuffer = new byte[84];  // MAC workspace

    this.connection = connection;
    // An instance serves one direction. With an input stream it is the receive layer; otherwise it
    // is the send layer, and only then is isClientSide set.
    if (input != null) {
      this.input  = input;
      inputLayer = new SSLInputStream(this);
      this.blocking = blocking;
      if (!blocking) {
        receiverThread = new Thread(this);
        // The thread is a daemon so it never keeps the JVM alive.
        receiverThread.setDaemon(true);
        receiverThread.start();
      }
    } else {
      isClientSide = true;
      this.output = output;
      outputLayer = new TokenOutputStream(this);
    }
  }

  /**
   * Compute the record MAC.
   * @param recordLength data length
   * @param recordData destination of the MAC
   * @param macOffset offset of the MAC in the destination
   * @param protocol content type
   */
  void computeMac(int recordLength, byte[] recordData, int macOffset, int protocol) {
    // The MAC input is built in place just before the data: sequence number at 64..71, type at 72,
    // length at 73..74. For MD5 this covers recordLength + 11 bytes from 64. Header bytes are
    // overwritten, so write() fills the header afterwards.
    CL.writeShortBE(recordLength, recordBuffer, DATA_OFFSET + 3);
    recordBuffer[DATA_OFFSET + 2] = (byte)protocol;
    CL.writeIntBE((int)(sequenceNumber >>> 32), recordBuffer, 64);
    CL.writeIntBE((int)sequenceNumber, recordBuffer, 68);
    if (macLength == 16) {
      CL.md5Compress(encKeys, recordBuffer, 64, recordLength + 11, macBuffer, 64);
      CL.md5Compress(decKeys, macBuffer, 64, 16, recordData, macOffset);
    }
    else {
      // The SHA-1 inner state has already absorbed bytes 0..63, the last four zeroed in setKeys,
      // so hashing resumes at 68 with recordLength + 7 bytes. The outer input is the secret, the
      // pad and the inner digest placed at 60: 80 bytes.
      CL.sha1Compress(encKeys, recordBuffer, 68, recordLength + 7, macBuffer, 60);
      CL.sha1Compress(decKeys, macBuffer, 0, 80, recordData, macOffset);
    }
    // The number is incremented for every MAC, whether sent or checked; setKeys resets it.
    ++sequenceNumber;
  }

  /**
   * Encrypts or decrypts the record data in place. On the sending
   * side, block cipher padding up to a multiple of 8 is added first.
   * @param recordLength record data length
   * @return resulting record length; on the receiving side without padding
   */
  private int padRecord(int recordLength) {
    int padded;
    // Mode 16 uses a stream cipher, so the length is unchanged and no padding is added.
    if (cipherMode == 16)
      CL.rc4Process(cipherIv, recordBuffer, HEADER_SIZE, recordLength, recordBuffer, HEADER_SIZE);
    else if (isClientSide) { // generate strictly valid padding
      // This always adds 1 to 8 bytes, each holding the pad count. For example, 21 bytes pad to 24
      // with three bytes of value 2, and 24 bytes pad to 32 with eight bytes of value 7.
      int padByte = (padded = (recordLength + 8) & ~7) - recordLength - 1;
      do
	recordBuffer[HEADER_SIZE + recordLength] = (byte)padByte;
      while (++recordLength < padded);
      if (cipherMode == 48 || cipherMode == 80)
        CL.desCrypt(true, cipherKeys, macKey, recordBuffer, HEADER_SIZE, recordLength, recordBuffer, HEADER_SIZE);
      else if (cipherMode == 32)
        CL.rc2Crypt(true, cipherKeys, macKey, recordBuffer, HEADER_SIZE, recordLength, recordBuffer, HEADER_SIZE);
    }
    else { // accept any padding length given by the last byte
      padded = recordLength;
      // Block mode input must be a nonzero multiple of 8.
      if (padded == 0 || (padded & 7) != 0)
        return -1;

      if (cipherMode == 48 || cipherMode == 80)
        CL.desCrypt(false, cipherKeys, macKey, recordBuffer, HEADER_SIZE, recordLength, recordBuffer, HEADER_SIZE);
      else if (cipherMode == 32)
        CL.rc2Crypt(false, cipherKeys, macKey, recordBuffer, HEADER_SIZE, recordLength, recordBuffer, HEADER_SIZE);
      // For example, 32 bytes ending in 7 leave 24. A pad value larger than the record gives a
      // negative result, which readRecord rejects as a bad MAC.
      recordLength = padded - (recordBuffer[HEADER_SIZE + padded - 1] & 255) - 1;
    }
    return recordLength;
  }

  /**
   * Set up the MAC state and cipher keys for the pending cipher suite
   * and reset the sequence number.
   * @param mac MAC secret
   * @param master cipher key
   * @param seed initialization vector
   */
  void setKeys(byte[] mac, byte[] master, byte[] seed) {
    int scheme = SSLConnection.cipherSuiteTable[connection.pendingParams.cipherSuite & 255];
    cipherMode = scheme & 240;
    if (cipherMode == 16)
      cipherIv = CL.rc4InitState(master, 0, master.length);
    else if (cipherMode == 48 || cipherMode == 80)
      cipherKeys = CL.desKeySchedule(isClientSide, master, 0, master.length);
    else if (cipherMode == 32)
      cipherKeys = CL.deriveCipherKey(isClientSide, master, 0, master.length, master.length * 8);
    macKey = seed;
    macLength = (scheme & 15) == 1 ? 16 : 20;
    // The inner and outer key blocks are laid out from offset 0 and their first 64 bytes hashed
    // once here, so each record only continues from the saved states.
    System.arraycopy(mac, 0, recordBuffer, 0, macLength);
    System.arraycopy(SSLConnection.ipad, 0, recordBuffer, macLength, 48);
    System.arraycopy(mac, 0, macBuffer, 0, macLength);
    System.arraycopy(SSLConnection.opad, 0, macBuffer, macLength, 48);
    if (macLength == 16) {
      CL.md5Compress(CL.initMd5State(encKeys = new int[4 + 16 + 1]), recordBuffer, 0, 64, null, 0);
      CL.md5Compress(CL.initMd5State(decKeys = new int[4 + 16 + 1]), macBuffer, 0, 64, null, 0);
    }
    else {
      // The SHA-1 outer state starts empty; computeMac hashes its whole 80-byte input.
      CL.initSha1State(decKeys = new int[86]);
      CL.writeIntBE(0, recordBuffer, 60);
      CL.sha1Compress(CL.initSha1State(encKeys = new int[86]), recordBuffer, 0, 64, null, 0);
    }
    sequenceNumber = 0;
      
  }

  /**
   * Close the output side.
   */
  synchronized void closeOutput() {
    if (connection.settings.debug)
      System.out.println("SSLOutputRecordLayer: close <" + connection + ">");
    outputLayer = null;
  }

  /**
   * Ask to renegotiate session attributes (algorithms, resumeable state)
   * with a change of the session context. If already called, the
   * operation is ignored provided it does not change the context.
   * @param sessionContext for new context, null simply schedules new
   *  handshake at the next opportunity
   * @exception IOException reported during handshake
   */
  synchronized void renegotiate(SSLSessionContext sessionContext) throws IOException {
    // A repeated request without a context changes nothing; a context always replaces the pending
    // one.
    if (renegotiating && sessionContext == null)
      return;
    renegotiating = true;
    expiryTime = 0;
    pendingCallback = sessionContext;
    if (sessionContext != null) {
      // Reads run in the calling thread until the state leaves 0 or application data is pending,
      // which then stays for the caller.
      do { // keep reading while the connection state is 0
        if (pendingCount != 0)
          break;
        // A zero-length read processes one record without copying any data.
        read(null, 0, 0);
      } while (connection.state == 0);
    }
  }

  /*
   * Obtain an OutputStream that writes to the existing connection.
   * @return the stream
   */
  synchronized TokenOutputStream getOutput() throws IOException {
    if (outputLayer == null)
      throw new IOException("Socket is closed");
    return outputLayer;
  }

  /*
   * Enables application data records; for a nonzero delay, also schedules
   * a renegotiation check once the delay has expired.
   * @param expiry time in mseconds from now, 0 for none
   */
  synchronized void setTimeout(long expiry) {
    // This must be called before readRecord accepts type 23 records.
    closed = true;
    if (expiry != 0) {
      renegotiating = true;
      expiryTime =  expiry + System.currentTimeMillis();
    }
  }

  /** 
   * For messages with content type 0, buffer for combined write; optionally flush.
   *  Blocks until everything is written out.
   * @param protocolType protocol
   * @param buf source data
   * @param offset start offset
   * @param limit number of bytes
   * @param flushState 0 if only buffer; 1 if at end of message; 2 if flush
   * @exception IOException for I/O failures
   */
  synchronized void write(int protocolType, byte[] buf, int offset, int limit, int flushState) throws IOException {
    int redo;
    if (connection.settings.debug && connection.settings.version > 0 && protocolType == 23)
      System.out.println("SSLOutputRecordLayer: write <" + connection + ">: len = " + limit);
    if (outputLayer == null)
      throw new IOException("Socket is closed");
    do {
      // A pending record is sent when the type changes. After the first chunk protocolType is 0,
      // so a full buffer or a flush request also sends it on the next pass.
      if (pendingCount != 0 && contentType != protocolType) { // write out existing record up to this point
        int recordLength = pendingCount;
        pendingCount = 0;
        if (macLength != 0) {
          computeMac(recordLength, recordBuffer, HEADER_SIZE + recordLength, contentType);
          recordLength += macLength;
          if (cipherMode != 0)
            recordLength = padRecord(recordLength);
        }
        // The header is written after the MAC and padding because computeMac reuses these bytes.
        recordBuffer[DATA_OFFSET] = (byte)contentType;
        recordBuffer[DATA_OFFSET+1] = 3;
        recordBuffer[DATA_OFFSET+2] = (byte)0;
        CL.writeShortBE(recordLength, recordBuffer, DATA_OFFSET+3);
        output.write(recordBuffer, DATA_OFFSET, recordLength+HEADER_SIZE-DATA_OFFSET);
      }
      if (limit <= 0)
        break;
      if (protocolType != 0) {
        contentType = protocolType;
        protocolType = 0;
      }
      redo = 0;
      if (limit > BUFFER_SIZE - pendingCount) {
        // The old limit is read before the assignment: with 8000 pending and limit 500, limit
        // becomes 192 and redo 308.
        redo = limit - (limit = BUFFER_SIZE - pendingCount);
      }
      System.arraycopy(buf, offset, writeBuffer, HEADER_SIZE + pendingCount, limit);
      // With flushState 0 a partly filled record stays buffered for later writes.
      if ((pendingCount += limit) < BUFFER_SIZE && flushState == 0)
        break;
      offset += limit;
      limit = redo;
    } while (true);
    if (flushState == 2)
      output.flush();
  }

  /*
   * Flush; pad out and send any buffered fragments.
   * @exception IOException for I/O failures
   */
  synchronized void flush() throws IOException {
    if (outputLayer == null)
      throw new IOException("Socket is closed");
    // Type -1 never matches, so any pending record is sent before the flush.
    write(-1, null, 0, 0, 2);
  }

  /**
   * Permits interruptible blocking reads on the underlying socket, with timeout.
   * Bytes of an incomplete read are kept and counted on the next call.
   * @param buf byte buffer
   * @param offset start
   * @param len number of bytes to read
   * @param timeout zero or max. milliseconds to wait; or -1 for no blocking (i.e. non-blocking)
   * @return len once all bytes are read; -1 at EOF; 0 if the read is not yet complete
   * @exception InterruptedIOException if the data could not be read within the timeout period
   * @exception IOException underlying read failures
   * @exception InterruptedException if this layer has been terminated
   */
  final int readRaw(byte[] buf, int offset, int len, int timeout) throws InterruptedException, IOException {
    long expiry = 0;
    if (timeout > 0)
      expiry = timeout + System.currentTimeMillis();
    // Bytes from an incomplete earlier call count first, so a retry must pass the same buffer,
    // offset and length.
    int ret = partialRead;
    partialRead = 0;
    if (timeout < 0) { // non-blocking request
      int available;
      // This never blocks: it reads at most what available() reports.
      if ((available = input.available()) != 0) {
	int got = input.read(buf, offset + ret, available > len - ret? len - ret : available);
	if (got < 0)
	  return -1;
	if ((ret += got) == len)
	  return len;
      }
      partialRead = ret;
      return 0;
    }
    else {
      while (!terminated) {
	int got;
	try {
	  if ((got = input.read(buf, ret + offset, len - ret)) > 0) {
	    if ((ret += got) == len)
	      return len;
	  }
	  else if (got < 0) // EOF
	    return -1;
	}
	catch (InterruptedIOException e) {
	  // Socket timeouts are retried until the overall timeout passes. With interruptedRead the
	  // call returns 0 instead, keeping its progress.
	  if (timeout <= 0 || expiry > System.currentTimeMillis()) {
	    if (interruptedRead) {
	      partialRead = ret;
	      return 0;
	    }
	    continue;
	  }
	  partialRead = ret; // save for later
	  throw e;
	}
	catch (SocketException e) {
	  // Only an interrupted system call is retried; other socket errors propagate with progress
	  // saved.
	  if (!e.getMessage().startsWith("Interrupted system call")) {
	    partialRead = ret;
	    throw e;
	  }
	}
      }
      // This is reached only once terminated is set.
      partialRead = ret; // save for later
      throw new InterruptedException();
    }
  }

  /**
   * Receiver thread: reads records and hands them to the reader
   * until an error occurs or the layer is terminated.
   */
  public void run() {
    if (connection.settings.debug)
      System.out.println("RECEIVE THREAD START: <" + connection + ">");
    try {
      for (;;) {
        // readRecord runs outside the monitor. It cannot overwrite data the reader is copying,
        // because the next call starts only after pendingCount drops to 0.
        int ret = readRecord(0);
        synchronized (this) {
          if (terminated)
            break;
          notifyAll();
          if (ret < 0) {
            readError = ret;
            break;
          }
          else if (inputLayer != null) {
            pendingCount = ret;
            while (pendingCount > 0 && !terminated)
              wait();
          }
        }
      }
    }
    catch (InterruptedException e) {
    }
    if (connection.settings.debug)
      System.out.println("RECEIVE THREAD END: <" + connection + ">");
  }

  /** 
   * Fill input buffer with data out of a record.
   * @param timeout 0 unless read timeout is in force
   * @return number of bytes placed in input buffer (may include header)
   */
  int readRecord(int timeout) {
    int len;
    byte type;
    int ret;
    int expectedType = 0;
    try {
      do {
        // headerRead survives a 0 return, so an incomplete body resumes without rereading the
        // header.
        if (!headerRead) {
          // Renegotiation is checked only between records. available() passes -1 and never
          // triggers it.
          if (renegotiating && timeout >= 0) { // check for renegotiation context or timeout
            if (pendingCallback == null) {
              // An expiryTime of 0 means an immediate request.
              if (expiryTime == 0 || expiryTime < System.currentTimeMillis()) {
                pendingCallback = connection.settings;
                if (pendingCallback.debug)
                  System.out.println((expiryTime == 0? "RENEGOTIATION REQUEST: <" : "CONNECTION TIMEOUT EXPIRED: <") + connection + ">");
              }
            }
	    else if (pendingCallback.debug)
	      System.out.println("CONTEXT CHANGED: <" + connection + ">");
	    if (pendingCallback != null) {
	      if (pendingCallback.debug)
	        System.out.println("RENEGOTIATIATION: <" + connection + ">");
              renegotiating = false;
	      if ((ret = connection.checkSettings(pendingCallback)) != 0)
		return ret;
	      pendingCallback = null;
	    }
	  }
          // Only the header read honours the timeout. The body is read with timeout 0, so once a
          // header arrives the call waits for the whole body, also from available().
          if ((ret = readRaw(recordBuffer, DATA_OFFSET, 5, timeout)) < 0)
            return connection.handleException(-2, null);
          if (ret == 0)
            return 0;
          headerRead = true;
        }
        type = recordBuffer[DATA_OFFSET];
	// A positive handleData result names the type the next record must have.
	if (expectedType != 0 && expectedType != type) // bad mix
	  return connection.handleException(SSLAlertException.UNEXPECTED_MESSAGE, null);
        if (((type == 23 && closed) // valid content type
            || (type >= 20 && type <= 22))
            && recordBuffer[DATA_OFFSET+1] == 3) { // valid version
          len = CL.readShortBE(recordBuffer, DATA_OFFSET+3);
	  // Bodies above 18432 bytes are rejected. The buffer grows once to that size, keeping the
	  // header already read.
	  if (len > bufferCapacity) { // resize buffers
	    if (len > 18432)
	      return connection.handleException(SSLAlertException.UNEXPECTED_MESSAGE, null);
	    byte[] oldBuffer = recordBuffer;
	    bufferCapacity = 18432;
	    recordBuffer = writeBuffer = new byte[HEADER_SIZE + bufferCapacity];
	    System.arraycopy(oldBuffer, 0, recordBuffer, 0, HEADER_SIZE);
	  }
	  if ((ret = readRaw(recordBuffer, HEADER_SIZE, len, 0)) < 0)
	    return connection.handleException(-2, null);
          if (ret == 0)
            return 0;
	  headerRead = false;
	  // Decryption comes first, so the MAC is checked over the plaintext.
	  if (cipherMode != 0 && (ret = padRecord(ret)) < 0)
	    return connection.handleException(SSLAlertException.BAD_RECORD_MAC, null);
	  if (macLength != 0) {
	    if ((len = ret - macLength) < 0)
	      return connection.handleException(SSLAlertException.BAD_RECORD_MAC, null);
	    computeMac(len, macBuffer, 64, type);
	    if (!CL.regionEquals(recordBuffer, HEADER_SIZE + len, macBuffer, 64, macLength))
	      return connection.handleException(SSLAlertException.BAD_RECORD_MAC, null);
	  }
	  else
	    len = ret;
	  // Data is returned as an end index: a 100-byte payload gives 175, read from readPosition 75.
	  if (type == 23)
	    return HEADER_SIZE + len; // data follows the header
	}
	else // invalid message header
	  return connection.handleException(SSLAlertException.UNEXPECTED_MESSAGE, null);
      } while ((expectedType = connection.handleData(type, writeBuffer, HEADER_SIZE, len)) > 0);
      return expectedType;
    }
    catch (InterruptedException e) {
      return 0;
    }
    catch (InterruptedIOException e) {
      // read() reports this code once as "Read timed out".
      return -3;
    }
    catch (Exception e) {
      return connection.handleException(-1, e);
    }
  }

  /*
   * Obtain a stream that reads from the connection.
   * @return the stream
   */
  synchronized SSLInputStream getInput() throws IOException {
    if (inputLayer == null || readError == -1)
      throw new IOException("Socket is closed");
    return inputLayer;
  }

  /*
   * Dispose of this object and wake up waiting threads.
   */
  void terminate() {
    if (connection.settings.debug)
      System.out.println("SSLInputRecordLayer: terminate <" + connection + ">");
    terminated = true;
    inputLayer = null;
    if (readError == 0 || !blocking)
      notifyAll();
  }

  /**
   * Implementation of InputStream.read
   * @param buf byte buffer
   * @param start offset in buf
   * @param limit maximum number of bytes that may be read at this time
   * @return number of bytes placed in buf; -1 at EOF
   * @exception IOException for I/O failures
   */
  synchronized int read(byte[] buf, int start, int limit) throws IOException {
    if (connection.settings.debug && connection.settings.version > 0)
      System.out.println("SSLInputRecordLayer: read <" + connection + ">: len = " + limit + "; available = " + (pendingCount == 0? 0 : pendingCount - readPosition));
    while (inputLayer != null) {
      // pendingCount is an end index in writeBuffer; readPosition starts at HEADER_SIZE.
      if (pendingCount > 0) { // there is some data
        if (limit > pendingCount - readPosition)
          limit = pendingCount - readPosition;
        System.arraycopy(writeBuffer, readPosition, buf, start, limit);
        if ((readPosition += limit) == pendingCount) {
          pendingCount = 0;
          readPosition = HEADER_SIZE;
          // Draining the record lets the receiver thread fetch the next one.
          if (!blocking)
            notifyAll();
        }
        return limit;
      }
      // -3 is a one-shot timeout and -2 is end of stream; any other code rethrows the stored
      // error.
      if (readError != 0) {
        if (readError == -3) {
          readError = 0; // only report once per read
          throw new InterruptedIOException("Read timed out");
        }
        if (readError == -2)
          return -1;
        throw (connection.pendingError instanceof IOException?
		 (IOException)connection.pendingError : new IOException("SSL failure"));
      }
      int timeout = connection.socket.soTimeout;
      try {
        // This waits for the receiver thread, looping on early wakeups until the socket timeout
        // has passed.
        if (!blocking || interruptedRead) {
          if (timeout != 0) {
            long enough = System.currentTimeMillis() + timeout;
            do {
              wait(timeout);
	      if (pendingCount > 0 || readError != 0)
		break;
            } while ((timeout = (int)(enough - System.currentTimeMillis())) > 0);
	    if (readError == 0 && pendingCount == 0)
	      readError = -3; // one-time indication
	  }
          else
            wait();
        }
        else {
          // In blocking mode the record is read in the caller's thread.
          if ((pendingCount = readRecord(timeout)) < 0) {
            readError = pendingCount;
            pendingCount = 0;
          }
          else if (limit == 0)
            return 0;
        }
      }
      catch (InterruptedException e) {
	throw new IOException("Interrupted read");
      }
    }
    throw new IOException("Socket is closed");
  }

  /**
   * Implementation of InputStream.available()
   * @return number of bytes in unread part of buffer
   * @exception IOException for I/O failures
   */
  synchronized int available() throws IOException {
    if (connection.settings.debug && connection.settings.version > 0)
      System.out.println("SSLInputRecordLayer: available <" + connection + ">");
    if (inputLayer == null)
      throw new IOException("Socket is closed");
    if (blocking) {
      // One record is tried without waiting for a header, but a header already present still makes
      // the body read block.
      if (pendingCount == 0 && readError == 0 && (pendingCount = readRecord(-1)) < 0) {
        readError = pendingCount;
        pendingCount = 0;
      }
    }
    if (readError == 0) {
      if (pendingCount > 0)
        return pendingCount - readPosition;
    }
    else {
      if (readError == -2)
        return -1;
      throw (connection.pendingError instanceof IOException?
	       (IOException)connection.pendingError : new IOException("SSL failure"));
    }
    return 0;
  }
}
