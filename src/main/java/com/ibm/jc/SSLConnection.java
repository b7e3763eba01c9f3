package com.ibm.jc;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.InetAddress;

/** 
 * A <code>SSLConnection</code> object manages an SSL connection.
 * The method <code>install</code> undertakes the initial SSL handshake.
 */
abstract class SSLConnection
  {

  // ==============================

  /**
	 * A byte array that holds <code>0x36</code> 64 times. Used to compute
	 * the MAC of SSL packets.
	 */
  static final byte[] ipad = new byte[ 64 ];
  /**
	 * A byte array that holds <code>0x5C</code> 64 times. Used to compute
	 * the MAC of SSL packets.
	 */
  static final byte[] opad = new byte[ 64 ];
  static {
    for ( int i = 0; ; ++i ) {
      ipad[ i ] = 0x36;
      opad[ i ] = 0x5C;
      if ( i >= 63 ) break;
    }
  }

  // ==============================

  /**
	 * The sender labels "CLNT" and "SRVR", indexed by side.
	 */
  static final byte[][] senderLabels = { { 'C', 'L', 'N', 'T' }, { 'S', 'R', 'V', 'R' } };

  /* Lookup table for valid cipher suites. */
  static final int[] cipherSuiteTable = new int[28];
  static {
    cipherSuiteTable[ 0x1 ] = 0x82810101;
    cipherSuiteTable[ 0x2 ] = 0x82810102;
    cipherSuiteTable[ 0x3 ] = 0x82811111;
    cipherSuiteTable[ 0x4 ] = 0x82810111;
    cipherSuiteTable[ 0x5 ] = 0x82810112;
    cipherSuiteTable[ 0x6 ] = 0x82811121;
    cipherSuiteTable[ 0x7 ] = 0x82810142;
    cipherSuiteTable[ 0x8 ] = 0x82811132;
    cipherSuiteTable[ 0x9 ] = 0x82810132;
    cipherSuiteTable[ 0xa ] = 0x82810152;
    cipherSuiteTable[ 0xb ] = 0x00041232;
    cipherSuiteTable[ 0xc ] = 0x00040232;
    cipherSuiteTable[ 0xd ] = 0x00040252;
    cipherSuiteTable[ 0xe ] = 0x00031232;
    cipherSuiteTable[ 0xf ] = 0x00030232;
    cipherSuiteTable[ 0x10 ] = 0x00030252;
    cipherSuiteTable[ 0x11 ] = 0x00021332;
    cipherSuiteTable[ 0x12 ] = 0x00020332;
    cipherSuiteTable[ 0x13 ] = 0x00020352;
    cipherSuiteTable[ 0x14 ] = 0x00011332;
    cipherSuiteTable[ 0x15 ] = 0x00010332;
    cipherSuiteTable[ 0x16 ] = 0x00010352;
    cipherSuiteTable[ 0x17 ] = 0x00001311;
    cipherSuiteTable[ 0x18 ] = 0x00000311;
    cipherSuiteTable[ 0x19 ] = 0x00001332;
    cipherSuiteTable[ 0x1a ] = 0x00000332;
    cipherSuiteTable[ 0x1b ] = 0x00000352;
  }

  /* Key exchange kinds. */
  static final int KEY_RSA = 0;
  static final int KEY_DH = 1;
  static final int KEY_FORTEZZA = 2;
  static final int KEY_NULL = 3;

  /* Cipher flags */
  static final int FLAG_EXPORT = 0x1;
  static final int FLAG_MAC = 0x2;
  static final int FLAG_STREAM = 0x4;
  static final int FLAG_BLOCK = 0x8;
  static final int FLAG_IV = 0x10;

  // ==============================

  // whether or not the socket is in blocking mode
  boolean blocking;

  boolean isExport;

  boolean isClient;
  boolean handshakeWaiting;

  // the SSL socket, or <code>null</code> after termination
  SSLSocket socket;

  // the context Object taken from the socket
  Object context;

  // session context, used for verifying certificates and remembering sessions
  SSLSessionContext settings;

  // the SSL session created from parameters that have been exchanged in the
  // handshake, but not yet verified.
  SSLSession pendingParams;

  // the SSL session that is currently being used
  SSLSession activeParams;

  /* Input and output stream created for the connection. */
  SSLConnection2 inputLayer;
  SSLConnection2 outputLayer;
  InetAddress remoteAddress;

  // state of the connection; 0 means that the handshake is in progress;
  // 1 means that the handshake was successful and the connection is in normal
  // operation;
  // 2 means that the connection is being closed;
  // 3 means that the connection is closed and cannot be used anymore
  int state;

  // reason for closing the connection
  int closeStatus;
  int pendingBytes;

  // protocol version of a connection, possible values are 0x300 (SSL3) and
  // 0x301 (TLS1)
  int protocolVersion;

  // if an exception has occurred while handshaking, it is remembered here
  Exception pendingError;

  // index of the local side into the per-side arrays
  private int side;

  // what is already done
  int readyFlags;

  byte[] writeBuffer;
  int writeLength, processed;

  // key material for each end
  final byte randoms[][] = new byte[ 2 ][];   // SSL3 this is just the nonces
  private final byte macKeys[][] = new byte[ 2 ][];
  private final byte cipherKeys[][] = new byte[ 2 ][];
  private final byte ivs[][] = new byte[ 2 ][];

  private boolean finishedSent;

  private byte[] pendingRecord;
  private int recordHeaderLen;
  private int recordFill;

  private byte[] changeCipherSpecBuf = new byte[ 2 ];
  BigInteger[] dhValues;

  /**
	 * Scratch hash context.
	 */
  int[] hashContext1;
  /**
	 * Scratch hash context.
	 */
  int[] hashContext2;

  // running hashes over the recorded handshake messages
  int[] shaContext;
  int[] md5Context;

  /** 
   * Plugs together the input stream with the output stream
	 * that the connection goes through.
	 * This method blocks until the SSL handshake has been completed. If
	 * the handshake fails, an exception is thrown.
	 *
	 * @param s The SSL socket.
	 * @param isClient Value for <code>isClient</code>.
	 * @param side Index of the local side.
	 * @param settings Pointer to the base context object.
	 * @param blocking <code>true</code> if the initial handshake should be
	 *                 blocking.
	 * @exception IOException If an I/O error occurs.
	 */
  synchronized void install( SSLSocket s, boolean isClient, int side,
          SSLSessionContext settings, boolean blocking )
          throws IOException, SSLAlertException {
    if ( settings.debug )
      System.out.println( new StringBuffer( "SSLConnection: install <" ).append( this ).append(
              ">" ).toString() );

    this.settings = settings;
    socket = s;
    context = s.attachment;
    this.isClient = isClient;
    this.side = side;
    this.blocking = blocking;

    remoteAddress = s.getInetAddress();

    outputLayer = new SSLConnection2( this, s.rawOutputStream(), null, blocking );
    inputLayer = new SSLConnection2( this, null, s.rawInputStream(), blocking );

    if ( checkSettings( null ) == 0 ) {
      int timeout = settings.timeouts[ 2 ];

      try {
        // In non-blocking mode this thread sleeps until verifyFinished clears handshakeWaiting and
        // notifies. verifyFinished then waits in turn, and the notifyAll here releases it. A
        // timeout of 0 waits without limit.
        if ( !blocking ) {
          handshakeWaiting = true;
          if ( timeout == 0 )
            wait();
          else
            wait( timeout );
          if ( !handshakeWaiting ) notifyAll();
        }
        else {
          // In blocking mode this thread drives the handshake itself, reading until state leaves 0
          // or a read returns nonzero.
          while ( inputLayer.readTimeout( timeout ) == 0 && state == 0 ) {
            ;
          }
        }
      }
      catch ( InterruptedException e ) { // ignore
      }

      if ( state == 1 ) {
        // connection established properly -> restore the socket's timeout
        socket.setSoTimeout( socket.soTimeout );
        return;
      }

      // terminate the handshake if it has not finished in time
      if ( state == 0 ) {
        // Clearing isClient keeps close() from waiting for the peer's close_notify on a handshake
        // that never completed.
        this.isClient = false;
        close();
      }
    }

    // Errors that are not alerts are rethrown unchanged; the rest are reported as
    // SSLAlertException. When no error was recorded, code 4 is used after an unresumable
    // termination (closeStatus 1) and 3 otherwise.
    if ( pendingError != null
        && !( pendingError instanceof SSLAlertException ) ) {
      if ( pendingError instanceof RuntimeException )
        throw (RuntimeException)pendingError;
      throw (IOException)pendingError;
    }

    SSLAlertException e = pendingError == null
            ? new SSLAlertException( closeStatus == 1 ? 4 : 3,
                    0,
                    null )
            : (SSLAlertException)pendingError;
    e.remoteAddress = remoteAddress;
    e.context = context;
    throw e;
  }

  synchronized SSLSession getActiveParams() {
    return activeParams;
  }

  // ==============================

  /**
	 * Terminates the current connection, closes socket and output layer.
	 *
	 * @param resumable <code>false</code> if the current session should be
	 *                  terminated.
	 */
  private void terminate( boolean resumable ) {
    if ( settings.debug )
      System.out.println( new StringBuffer( "SSLConnection: terminate - " ).append( resumable ?
              "RESUMABLE <" : "UNRESUMABLE <" ).append( this ).append(
              ">" ).toString() );

    // return the session
    SSLSession.releaseSession( pendingParams, this, resumable );
    outputLayer.close();

    if ( !resumable ) closeStatus = 1;

    state = 3;

    if ( socket != null ) {
      try {
        // The argument is true only for a client closing cleanly with no recorded error.
        socket.closeSocket( isClient && closeStatus == 0
                && pendingError == null );
        socket = null;
      }
      catch ( IOException e ) { // ignore
      }
    }

    // This wakes a non-blocking install() or close() that is waiting on this object.
    if ( !blocking ) notifyAll();
  }

  protected void finalize() {
    // A connection that is already closed is left alone. Clearing isClient avoids waiting for the
    // peer.
    if ( state == 3 ) return;
    try {
      isClient = false;
      close();
    }
    catch ( Exception e ) { // ignore
    }
  }

  // ------------------------------
  // Utilities
  // ------------------------------

  /**
	 * Appends the supplied data to the current contents of the record buffer.
	 *
	 * @return The offset where the new data is located inside the byte
	 *         array.
	 * @param buf Byte array of data to append. A value of
	 *            <code>null</code> may be supplied. In this case
	 *            enough space for the requested data is reserved,
	 *            but the buffer is not initialized.
	 * @param offset Offset to start copying from.
	 * @param len Number of bytes to copy from the supplied buffer.
	 */
  final int appendData( byte[] buf, int offset, int len ) {
    byte[] writeBuf = writeBuffer;
    int size = writeBuf == null ? 0 : writeBuf.length;
    int newLen = writeLength + len;

    if ( size - writeLength < len ) {
      // The buffer grows by 0x1000 spare bytes beyond the request. For example, an empty buffer
      // asked for 100 bytes becomes 4196 bytes long.
      byte[] newBuffer = new byte[ size + len + 0x1000 ];

      if ( size != 0 ) {
        System.arraycopy( writeBuf, 0, newBuffer, 0, writeLength );
      }
      writeBuf = newBuffer;
    }

    if ( buf != null ) {
      System.arraycopy( buf, offset, writeBuf, writeLength, len );
    }

    writeBuffer = writeBuf;
    writeLength = newLen;
    // The returned offset is where the appended (or only reserved) data starts.
    return newLen - len;
  }

  /**
	 * Computes the MAC of the recorded handshake messages.
	 *
	 * @param label Byte array denoting the origin of the data, or
	 *              <code>null</code>.
	 * @param data Output buffer; created if <code>null</code>.
	 * @param offset Output offset.
	 * @param ok <code>true</code> if the 16 byte MD5 part is computed too.
	 */
  final byte[] computeMac( byte[] label, byte[] data, int offset, boolean ok ) {
    int seqNumberOffset = offset + ( ok ? 16 : 0 );

    if ( data == null ) {
      data = new byte[ seqNumberOffset + 20 ];
    }

    int[] shaBuf = shaContext;
    int[] md5Buf = md5Context;
    byte[] imac = null;
    int len;

    // Going by the calls, shaContext holds the 21-int MD5 state and md5Context the 86-int SHA-1
    // state. They run over the recorded handshake messages across calls.
    if ( shaBuf == null ) {
      shaBuf = new int[ 21 ];
      CL.initMd5State( shaBuf );
      md5Buf = new int[ 86 ];
      CL.initSha1State( md5Buf );
      shaContext = shaBuf;
      md5Context = md5Buf;
    }

    // Only whole 64-byte blocks are folded into the running states, and processed advances past
    // them. For example, 200 unprocessed bytes compress 192 and leave 8 for later.
    while ( ( len = writeLength - processed ) / 64 > 0 ) {
      len &= 0x7fffffc0;
      if ( ok || imac == null ) {
        CL.md5Compress( shaBuf, writeBuffer, processed, len, imac,
                offset );
      }
      CL.sha1Compress( md5Buf, writeBuffer, processed, len, imac,
              seqNumberOffset );
      processed += len;
    }

    // The outer buffer is laid out as master secret (0..47), opad (48..95) and the inner MD5
    // result (96..111). MD5 hashes all 112 bytes. SHA-1 takes the inner result at 88 and hashes
    // 108 bytes, so its pad is only 40 bytes long.
    byte[] buf = new byte[ 112 ];
    System.arraycopy( pendingParams.masterSecret, 0, buf, 0, 48 );
    System.arraycopy( opad, 0, buf, 48, 48 );
    int cache = writeLength;

    // The label, master secret and ipad are appended only temporarily. writeLength is restored
    // afterwards, so they never become part of the recorded transcript. SHA-1 omits the last 8
    // ipad bytes, which gives a 40-byte pad.
    if ( label != null ) appendData( label, 0, 4 );
    appendData( pendingParams.masterSecret, 0, 48 );
    appendData( ipad, 0, 48 );

    if ( hashContext1 == null ) hashContext1 = new int[ 86 ];

    if ( ok ) {
      CL.md5Compress( shaBuf, writeBuffer, processed,
              writeLength - processed, buf, 96 );
      CL.md5Compress( CL.initMd5State( hashContext1 ),
              buf, 0, 112, data, offset );
    }
    CL.sha1Compress( md5Buf, writeBuffer, processed,
            writeLength - processed - 8, buf, 88 );
    CL.sha1Compress( CL.initSha1State( hashContext1 ),
            buf, 0, 108, data, seqNumberOffset );

    writeLength = cache;
    return data;
  }

  /**
	 * Reset context states. Called during SSL handshake processing.
	 */
  final void reset() {
    randoms[ 0 ] = null;
    macKeys[ 0 ] = null;
    cipherKeys[ 0 ] = null;
    ivs[ 0 ] = null;
    randoms[ 1 ] = null;
    macKeys[ 1 ] = null;
    cipherKeys[ 1 ] = null;
    ivs[ 1 ] = null;
    writeBuffer = null;
    writeLength = 0;
    processed = 0;
    shaContext = md5Context = null;
    hashContext1 = hashContext2 = null;
    finishedSent = false;
  }

  /**
	 * Generates a random 32byte Hello message prolog. This is placed into
	 * <code>randoms[side]</code>.
	 */
  final void generateClientRandom() {
    byte[] random = new byte[ 32 ];
    CL.writeIntBE( (int)( System.currentTimeMillis() / 1000 ),
            random, 0 );
    CL.random( random, 4, 28 );
    randoms[ side ] = random;

    if ( settings.debug )
      CL.printHexDump( "HelloRandom", random, 0, 32 );
  }

  /**
	 * Copies the last (at most) 32 bytes supplied in the buffer right-aligned
	 * into a new <code>randoms[ side ^ 1]</code> array.
	 */
  final void setServerRandom( byte[] sRandom, int offset, int len ) {
    byte[] random = new byte[ 32 ];

    // Only the last 32 bytes are kept. Shorter input is right-aligned with leading zeros; for
    // example, 28 bytes land at 4..31.
    if ( len > 32 ) {
      offset += len - 32;
      len = 32;
    }

    System.arraycopy( sRandom, offset, random, 32 - len, len );
    randoms[ side ^ 1 ] = random;
  }

  /**
	 * Computes a pseudo-random function.
	 *
	 * @return The result of the operation.
	 *
	 * @param secret Random bytes used as input for the operation.
	 * @param secretOffset Not used.
	 * @param label First random sequence used for the operation.
	 * @param seed Second random sequence used for the operation.
	 * @param resultLen Number of bytes that should be generated.
	 * @param resultOffset Offset for the function's result.
	 */
  final byte[] computePrf( byte[] secret, int secretOffset, byte[] label,
          byte[] seed, int resultLen, int resultOffset ) {
    if ( hashContext1 == null ) hashContext1 = new int[ 86 ];
    if ( hashContext2 == null ) hashContext2 = new int[ 86 ];

    int resultEnd = resultLen + resultOffset;
    // The first resultOffset bytes of the result stay zero. resultEnd must be positive, or the
    // first round writes before the start of buf.
    byte[] result = new byte[ resultEnd ];

    // lengths of various things
    int hlen = 16;  // bytes used from each MD5 result
    int iterations = ( resultEnd + hlen - 1 ) / hlen;
    byte[] hash2 = new byte[ secret.length + 20 ];
    // buf reserves `iterations` bytes in front of the secret so that each longer letter prefix
    // grows leftward and stays contiguous with it. Only the first 32 bytes of label and seed are
    // used, so both must be at least that long.
    byte[] buf = new byte[ secret.length + iterations + 32 + 32 ];
    int bufLen;
    int hash2Start = secret.length;
    int bufStart;
    int labelOffset = iterations + secret.length;
    int seedOffset = labelOffset + 32;

    // fill buf
    System.arraycopy( secret, 0, buf, iterations, secret.length );
    // hash2 starts with the secret, the hash results are written behind it
    System.arraycopy( secret, 0, hash2, 0, secret.length );
    System.arraycopy( label, 0, buf, labelOffset, 32 );
    System.arraycopy( seed, 0, buf, seedOffset, 32 );

    // initialize the hashes
    CL.initSha1State( hashContext1 );
    CL.initMd5State( hashContext2 );

    // Round i prepends the letter 'A' + i repeated i + 1 times ("A", "BB", "CCC", ...) directly in
    // front of the secret. It takes SHA-1 over prefix, secret, label and seed, then MD5 over the
    // secret and that SHA-1 result. Each round yields 16 bytes. For example, resultEnd 104 needs
    // (104 + 15) / 16 = 7 rounds.
    for ( int i = 0; ; ++i ) {
      int c = 0;
      do {
        buf[ iterations - 1 - c ] = (byte)( 'A' + i );
      }
      while ( ++c <= i );

      bufStart = iterations - 1 - i;
      bufLen = seedOffset + 32 - bufStart;

      CL.sha1Compress( hashContext1, buf, bufStart, bufLen,
              hash2, hash2Start );
      CL.md5Compress( hashContext2, hash2, 0,
              hash2Start + 20, hash2, hash2Start );

      int j = 0;
      do {
        result[ resultOffset ] = (byte)( hash2[ hash2Start + j ] );
        ++resultOffset;
        if ( resultOffset == resultEnd ) return result;
      }
      while ( ++j < hlen );
    }
  }

  /**
	 * Hashes both randoms followed by the supplied data, with MD5 (if
	 * <code>ok</code> is set) and with SHA-1.
	 *
	 * @param buf Data to hash.
	 * @param offset Start of the data.
	 * @param len Length of the data.
	 * @param mac Output buffer; created if <code>null</code>.
	 * @param seqNumberOffset Output offset.
	 * @param ok <code>true</code> if the MD5 hash is computed too.
	 * @return The output buffer.
	 */
  final byte[] computeVerifyData( byte[] buf, int offset, int len, byte[] mac,
          int seqNumberOffset, boolean ok ) {
    int macOffset = seqNumberOffset + ( ok ? 16 : 0 );
    if ( mac == null ) {
      mac = new byte[ macOffset + 20 ];
    }

    byte[] seed = new byte[ 64 + len ];
    // Both randoms must already be set, 32 bytes each.
    System.arraycopy( randoms[ 0 ], 0, seed, 0, 32 );
    System.arraycopy( randoms[ 1 ], 0, seed, 32, 32 );
    System.arraycopy( buf, offset, seed, 64, len );
    if ( hashContext1 == null ) hashContext1 = new int[ 86 ];

    if ( ok ) {
      CL.md5Compress( CL.initMd5State( hashContext1 ),
              seed, 0, seed.length, mac, seqNumberOffset );
    }
    CL.sha1Compress( CL.initSha1State( hashContext1 ),
            seed, 0, seed.length, mac, macOffset );

    return mac;
  }

  /**
	 * Derives the keys from the negotiated master key.
	 */
  final void deriveKeys() {
    // Bits of the table entry pick the parameters: 0xF000 equal to 0x1000 marks export, a low
    // nibble of 1 gives a 16-byte MAC key (otherwise 20), and the 0xF0 nibble picks key and IV
    // sizes. The suite's low byte must index the 28-entry table; index 0 holds 0 and yields no
    // cipher key.
    int mode = cipherSuiteTable[ pendingParams.cipherSuite & 0xFF ];
    boolean isExport = ( mode & 0xF000 ) == 0x1000;
    int macSize = ( ( (mode & 0xF) == 1 ) ? 16 : 20 );
    int cipherKeyLen, ivLen, offset;

    // ivLen is the number of key bytes taken from the key block for each side. For export suites
    // it is only 5, and it is widened to cipherKeyLen further down.
    switch ( mode & 0xF0 ) {
      case 0x50:
        ivLen = cipherKeyLen = 24;
        break;
      case 0x30:
        ivLen = isExport ? 5 : 8;
        cipherKeyLen = 8;
        break;
      case 0x0:
        ivLen = cipherKeyLen = 0;
        break;
      default:
        ivLen = isExport ? 5 : 16;
        cipherKeyLen = 16;
    }

    // IV length
    int ivSize = ( mode & 0xF0 ) <= 0x10 ? 0 : 8;
    // the IVs follow the MAC keys and the key material of both sides
    int ivOffset = ( ivLen + macSize ) * 2;

    // derive macKeys, cipherKeys, ivs
    offset = 0;
    byte[] buf, keyBlock;
    // The key block is 2 * (macSize + ivLen) + 2 * ivSize bytes long. For example, macSize 20 with
    // the 0x30 class and no export flag gives 2 * (20 + 8) + 2 * 8 = 72 bytes. The randoms go in
    // as randoms[ 1 ] then randoms[ 0 ].
    buf = keyBlock = computePrf( pendingParams.masterSecret, 5,
            randoms[ 1 ], randoms[ 0 ],
            ivOffset + ivSize * 2,
            0 );

    for ( int i = 0; ; ++i ) {
      macKeys[ i ] = new byte[ macSize ];
      System.arraycopy( buf, offset, macKeys[ i ], 0, macSize );
      offset += macSize;
      if ( i >= 1 ) break;
    }

    if ( ivLen != 0 ) {
      // generate final write keys and IVs
      byte[] tempBlock;
      if ( isExport ) {
        tempBlock = new byte[ ivLen + 64 ];
      }
      else {
        // the key can be written to cipherKeys[]
        tempBlock = null;
      }

      for ( int i = 0; ; ++i ) {
        cipherKeys[ i ] = new byte[ cipherKeyLen ];

        System.arraycopy( buf, offset,
                ( isExport ? tempBlock : cipherKeys[ i ] ),
                0, ivLen );
        offset += ivLen;

        if ( isExport ) {
          System.arraycopy( randoms[ i ], 0, tempBlock, ivLen, 32 );
          System.arraycopy( randoms[ i ^ 1 ], 0, tempBlock, ivLen + 32, 32 );
          // For export suites the final key is the first cipherKeyLen bytes of MD5 over the
          // partial key, randoms[ i ] and randoms[ i ^ 1 ]. The 16-byte output lands at the start
          // of keyBlock, which the MAC keys have already been copied out of. offset is at least 32
          // by then, so the write never reaches bytes still to be read.
          CL.md5Compress( CL.initMd5State( hashContext1 ),
                  tempBlock, 0, tempBlock.length, keyBlock, 0 );
          System.arraycopy( keyBlock, 0, cipherKeys[ i ], 0, cipherKeyLen );
        }

        if ( ivSize != 0 ) {
          if ( isExport ) {
            // For export suites the IV is MD5 over the two randoms alone. It is written at
            // keyBlock[ 0 ], which is why ivOffset restarts at 0.
            CL.md5Compress(
                    CL.initMd5State( hashContext1 ), tempBlock,
                    ivLen, 64, keyBlock, 0 );
            ivOffset = 0;
          }
          ivs[ i ] = new byte[ ivSize ];
          System.arraycopy( keyBlock, ivOffset, ivs[ i ], 0, ivSize );
          ivOffset += ivSize;
        }
        if ( i >= 1 ) break;
      }
    }
  }

  // ------------------------------
  // Package-private methods
  // ------------------------------
  // The following methods are used to handle the SSL protocol on a high
  // level.
  // ------------------------------

  /** 
   * Handles the supplied input data, according to the current state.
	 * <br> This method is responsible for recording incoming messages.
	 *
	 * @return 0 if all data has been processed, the content type if a
	 *         message is incomplete, -2 after a close notification,
	 *         otherwise -1.
	 * @see #handleException
	 */
  final synchronized int handleData( int contentType, byte[] buf, int offset,
          int len ) {
    if ( settings.debug )
      System.out.println( new StringBuffer( ">> handleData <" ).append( this ).append(
              ">" ).toString() );

    int result = -1;

    try {
      loop:
      while ( true ) {
        if ( len <= 0 ) return 0;
        int messageType = 0;

        // When a whole message is present it is read in place from buf. Otherwise it is copied
        // into pendingRecord and the content type is returned to ask for more. recordHeaderLen is
        // the full message length: 1 for ChangeCipherSpec, 2 for an alert, and 4 plus the 3-byte
        // body length for a handshake message.
        if ( pendingRecord == null ) {
          pendingRecord = buf;
          if ( contentType == 20 ) recordHeaderLen = 1;
          else if ( contentType == 21 ) recordHeaderLen = 2;
          else if ( contentType == 22 ) {
            recordHeaderLen = 4;
            if ( len >= 4 ) {
              recordHeaderLen += CL.readIntN( buf, offset + 1, 3 );
            }
          }
          if ( recordHeaderLen > len ) {
            byte[] record = new byte[ recordHeaderLen ];
            System.arraycopy( buf, offset, pendingRecord = record, 0, len );
            recordFill = len;
            return contentType;
          }
          // messageType holds the offset where the message starts, not a type. After reassembly it
          // stays 0 because pendingRecord begins with the message.
          messageType = offset;
          len -= recordHeaderLen;
          offset += recordHeaderLen;
        }
        else {
          // The handshake length is known only once the 4-byte header is complete. Until then the
          // record buffer is 4 bytes, and it is enlarged once the body length can be read.
          if ( contentType == 22 && recordFill < 4 ) {
            int fill = 4 - recordFill;
            if ( fill > len ) fill = len;
            System.arraycopy( buf, offset, pendingRecord, recordFill, fill );
            recordFill += fill;
            if ( recordFill < 4 ) return contentType;
            len -= fill;
            offset += fill;
            recordHeaderLen += CL.readIntN( pendingRecord, 1, 3 );
            byte[] record = new byte[ recordHeaderLen ];
            System.arraycopy( pendingRecord, 0, pendingRecord = record, 0,
                    recordFill );
          }
          int fill = recordHeaderLen - recordFill;
          if ( fill > len ) fill = len;
          System.arraycopy( buf, offset, pendingRecord, recordFill, fill );
          recordFill += fill;
          if ( recordFill < recordHeaderLen ) return contentType;
          len -= fill;
          offset += fill;
        }

        buf = pendingRecord;
        pendingRecord = null;

        // check if already closed...
        if ( state == 3 ) return -1;

        if ( contentType == 22 ) {
          if ( settings.debug )
            System.out.println( new StringBuffer( ">> handleHandshake <" ).append( this ).append( ">" ).toString() );

          // process a handshake message.
          if ( state != 2
                  && ( result = checkRecordMac( buf, buf[ messageType ], messageType,
                  recordHeaderLen, 0x3 ) ) == 0 ) {
            continue loop;
          }
        }
        else if ( contentType == 20 ) {
          if ( settings.debug )
            System.out.println( new StringBuffer( ">> handleChangeCipherSpec <" ).append( this ).append( ">" ).toString() );

          // process a ChangeCipherSpec record.
          if ( state != 2 ) {
            if ( buf[ messageType ] != 1 ) {
              result = 47;
              break loop;
            }
            // ChangeCipherSpec is accepted only when bit 1 of readyFlags is set. The peer's read
            // keys (side ^ 1) are installed, and readyFlags is replaced by 16 rather than or-ed.
            if ( ( 1 & readyFlags ) == 0 ) {
              result = 10;
              break loop;
            }
            int i = side ^ 1;
            inputLayer.setKeys( macKeys[ i ], cipherKeys[ i ], ivs[ i ] );
            readyFlags = 16;
            continue loop;
          }
        }
        else if ( contentType == 21 ) {
          if ( settings.debug ) {
            System.out.println( new StringBuffer( ">> handleAlert <" ).append( this ).append( ">" ).toString() );
            printAlert( buf[ messageType ], buf[ messageType + 1 ] );
          }

          byte level, description;
          if ( ( ( level = buf[ messageType ] ) != 1 ) && level != 2 ) {
            result = 47;
            break loop;
          }
          // close_notify
          else if ( ( description = buf[ messageType + 1 ] ) == 0 ) {
            // close notification -> release session and terminate connection
            if ( level == 1 && state != 2 ) {
              sendAlert( 1, 0 );
            }
            terminate( true );
            return -2;
          }

          if ( state == 2 ) break loop;

          if ( level == 1 ) {
            // Warning alerts from 42 up to 46 are accepted. Under protocol 0x300 the lower bound
            // drops to 41 when side is 1. Anything else is answered with alert 47.
            int ase = 42 - ( protocolVersion == 0x300 ? side : 0 );
            if ( description < ase || description > 46 ) {
              result = 47;
              break loop;
            }
            if ( ( result = processAlert( level, description ) ) != 0 ) break loop;
            continue loop;
          }
          else if ( pendingError == null ) {
            pendingError = new SSLAlertException( 2, description, null );
          }
        }

        // every other case ends the connection
        break loop;
      }
    }
    catch ( Throwable t ) {
      result = 47;
    }

    if ( result > 0 ) {
      sendAlert( 2, result );
      result = -1;
    }
    terminate( false );
    return result;
  }

  /**
	 * Processes exceptions. New states are taken, sessions are short-cut and
	 * alerts are sent.
	 *
	 * @return -2 if the connection was closed after end of stream,
	 *         otherwise -1.
	 * @param result Exception code: -2 for end of stream, -1 for an I/O
	 *               error, positive values are alerts to send.
	 * @param exception Exception that caused this method to be called.
	 */
  final synchronized int handleException( int result, Exception exception ) {
    if ( settings.debug ) {
      System.out.println( new StringBuffer( ">> handleException <" ).append( this ).append( ">" ).toString() );
      printException( result );
    }

    if ( state == 3 ) {
      // connection already closed
      return -1;
    }

    // An end of stream after a completed handshake is a clean, resumable close and returns -2. Any
    // other case terminates without keeping the session. While closing, no alert is sent.
    if ( state != 2 ) {
      if ( result == -2 ) {
        // EOF
        if ( state == 1 ) {
          // close connection
          terminate( true );
          return -2;
        }
      }
      else if ( result > 0 ) {
        // connection must be closed
        sendAlert( 2, result );
      }
    }

    // The first recorded error is kept.
    if ( this.pendingError == null ) this.pendingError = exception;
    terminate( false );
    return -1;
  }

  /**
	 * Handles an incoming warning-level alert.
	 *
	 * @param level Alert level.
	 * @param description Type of the alert message.
	 * @return 0 to go on, otherwise an alert to send.
	 */
  abstract int processAlert( int level, int description );

  /** 
   * Processes a complete handshake message.
	 *
	 * @return 0 to go on, otherwise an alert to send.
	 * @param data Buffer holding the message.
	 * @param messageType SSL message type.
	 * @param offset Start position in the buffer.
	 * @param length Number of bytes to process.
	 * @param mode Mode bitmask.
	 */
  abstract int checkRecordMac( byte[] data, byte messageType, int offset,
          int length, int mode );

  /**
	 * Checks the supplied settings.
	 *
	 * @param newParams The settings to check.
	 * @return 0 if the handshake may proceed.
	 */
  abstract int checkSettings( SSLSessionContext newParams );

  /**
	 * Reads certificates from the buffer, performs some basic checks and
	 * reinitializes "peerCert", which should contain the certificate received
	 * from the remote host. Calls <code>verifyPeerCertificate</code>.
	 *
	 * @return 0 if SUCCESS, error code otherwise.
	 */
  final int parseCertificates( byte[] buf, int bufOffset, int size ) {
    // The 7 bytes removed are the 4-byte handshake header and the 3-byte list length, which must
    // match the remainder exactly. An empty list is rejected with alert 47.
    size -= 7;
    if ( size < 0 || CL.readIntN( buf, bufOffset + 4, 3 ) != size ) {
      return 47;
    }

    int pos = bufOffset + 7;
    SSLCert peer = null;
    SSLCert child = null;

    // the first certificate in the list is the peer's own
    try {
      for ( ;; ) {
        if ( size < 3 ) {
          return 47;
        }
        // read the certificate
        int certLen = CL.readIntN( buf, pos, 3 );
        pos += 3;
        if ( certLen <= 0 ) {
          return 47;
        }
        if ( ( size -= 3 ) < certLen ) {
          return 47;
        }

        byte[] certBuf = new byte[ certLen ];

        System.arraycopy( buf, pos, certBuf, 0, certLen );

        SSLCert cert = new SSLCert( certBuf, null );

        if ( peer == null ) {
          peer = cert; // return the first certificate in list
        }
        else {
          // Each later certificate must validate the one before it, so the chain runs from the
          // peer toward its issuers.
          cert.validates( child, true );
        }

        child = cert;
        pos += certLen;
        if ( ( size -= certLen ) == 0 ) break;
      }

      // The last argument is true when the local side index is nonzero.
      if ( settings.verifyPeerCertificate( context, peer, side != 0 ) ) {
        pendingParams.peerCert = peer;
        return 0;
      }

      return 46;
    }
    catch ( SSLRuntimeException e ) {
      pendingError = e;
      switch ( e.reason ) {
      case 12:
      case 13:
        return 45;
      case 25:
        return 44;
      case 11:
        return 43;
      }
    }
    catch ( Exception e ) {
      pendingError = e;
    }

    // Reasons without a case, and any other exception, end as alert 42.
    return 42;
  }

  /** 
   * Verifies the integrity of the peer's Finished message and, if not done
	 * yet, sends a ChangeCipherSpec and a Finished message.
	 *
	 * @param data Buffer that may be modified.
	 * @param offset Start position in the buffer.
	 * @param size Number of bytes to process.
	 * @return 0 on success, -1 on a sending error, otherwise an alert to send.
	 */
  final int verifyFinished( byte[] data, int offset, int size ) {
    if ( settings.debug ) System.out.println( ">> finished." );

    // check the length of the finished message
    size -= 4;
    // The Finished body is 12 bytes when the protocol is not 0x300, and 36 bytes (16 MD5 plus 20
    // SHA-1) under 0x300.
    if ( protocolVersion != 0x300 ) {
      if ( size != 12 )
        return 47;
    }
    else if ( size != 36 )
      return 47;

    // compute the expected MAC of the previous messages
    byte[] digest = computeMac( senderLabels[ side ^ 1 ], null, 0, true );

    // verify that MAC
    if ( !CL.regionEquals( data, offset + 4, digest, 0, size ) ) {
      return 40;
    }

    // send a ChangeCipherSpec record and the Finished message
    if ( !finishedSent ) {
      // The peer's Finished must be recorded before ours is computed, because our Finished covers
      // it.
      appendData( data, offset, size + 4 );
      if ( sendChangeCipherSpec( false ) != 0 ) return -1;
    }

    // connection successfully established
    try {
      if ( !settings.handleConnection( context,
              activeParams = pendingParams,
              pendingParams.masterSecret ) ) {
        return 40;
      }
    }
    catch ( Exception e ) {
      pendingError = e;
      return 40;
    }
    // From here on, writes have no timeout and reads use timeouts[ 0 ].
    state = 1;

    outputLayer.setTimeout( 0L );
    inputLayer.setTimeout( settings.timeouts[ 0 ] );

    // This hands completion back to a non-blocking install() and waits until install() notifies in
    // return.
    if ( !blocking && handshakeWaiting ) {
      notifyAll(); // handshake went fine
      handshakeWaiting = false;
      try {
        wait();
      }
      catch ( InterruptedException e ) { // ignore
      }
    }
    return 0;
  }

  // ------------------------------
  // Sending stuff
  // ------------------------------

  /**
	 * Sends an alert message to the remote host.
	 *
	 * @return 0 if the level is warning, -1 if the level is fatal, or if an
	 *         I/O error occurred.
	 * @param level Alert level, warning or fatal.
	 * @param description Alert description.
	 */
  final int sendAlert( int level, int description ) {
    if ( settings.debug ) {
      System.out.println( "<< sendAlert." );
      printAlert( level, description );
    }

    // changeCipherSpecBuf doubles as the 2-byte alert buffer. A fatal alert wraps any earlier
    // error unless that error is already an SSLAlertException.
    if ( ( changeCipherSpecBuf[ 0 ] = (byte)level ) == 2
            && !( pendingError instanceof SSLAlertException ) ) {
      pendingError = new SSLAlertException( 1, description, pendingError );
    }
    changeCipherSpecBuf[ 1 ] = (byte)description;

    try {
      outputLayer.write( 21, changeCipherSpecBuf, 0, 2, 2 );
    }
    catch ( Exception e ) {
      // we tried to send the alert, nothing else we can do
      if ( description != 0 ) { // close_notify
        if ( pendingError == null ) pendingError = e;
        return -1;
      }
    }
    return level == 2 ? -1 : 0;
  }

  /**
	 * Sends a handshake message to the remote host.
	 *
	 * @param messageType Handshake message type.
	 * @param data Byte array containing the handshake message.
	 * @param offset Start offset of the byte array.
	 * @param len Length of the handshake message.
	 * @param suppressError Selects flag 2 for the record layer.
	 * @return 0 if sending was successful.
	 */
  final int sendHandshake( int messageType, byte[] data, int offset, int len,
          boolean suppressError ) {
    // The 4-byte handshake header is written over data[ offset .. offset + 3 ], so callers leave
    // that room in front of the body. len excludes the header.
    data[ offset ] = (byte)messageType;
    CL.writeIntN( len, data, offset + 1, 3 );

    // An interrupted write is retried without limit. Any other I/O error is kept as the pending
    // error.
    for ( ;; ) {
      try {
        outputLayer.write( 22, data, offset, len + 4,
                suppressError ? 2 : 0 );
      }
      catch ( InterruptedIOException e ) {
        continue;
      }
      catch ( IOException e ) {
        if ( pendingError == null ) pendingError = e;
        return -1;
      }
      return 0;
    }
  }

  /**
	 * Sends a ChangeCipherSpec message and a Finished message.
	 *
	 * @param recordData If <code>true</code>, the message sent should be
	 *                   recorded.
	 * @return 0 if no error occurred.
	 */
  final int sendChangeCipherSpec( boolean recordData ) {
    if ( settings.debug ) {
      System.out.println( "<< sendChangeCipherSpec." );
    }

    changeCipherSpecBuf[ 0 ] = 1;

    try {
      outputLayer.write( 20, changeCipherSpecBuf, 0, 1, 2 );
    }
    catch ( Exception e ) {
      if ( pendingError == null ) pendingError = e;
      return -1;
    }

    // Our write keys take effect right after the ChangeCipherSpec record, so the Finished that
    // follows is sent under them.
    outputLayer.setKeys( macKeys[ side ], cipherKeys[ side ], ivs[ side ] );

    if ( settings.debug ) {
      System.out.println( "<< sendFinished." );
    }

    // compute the MAC for the Finished message
    byte[] digest = computeMac( senderLabels[ side ], null, 4, true );

    if ( sendHandshake( 0x14, digest, 0,
            protocolVersion == 0x301 ? 12 : 36,
            true ) != 0 ) {
      return -1;
    }

    // The recorded length includes the 4-byte header: 4 + 12 = 16, or 4 + 36 = 40.
    if ( recordData ) appendData( digest, 0, protocolVersion == 0x301 ? 16 : 40 );
    finishedSent = true;
    return 0;
  }

  /** 
	 * Sends the local certificate chain to the remote host. The message is
	 * built in the record buffer.
	 *
	 * @return 0 if no error occurred.
	 */
  final int sendCertificate() {
    if ( settings.debug ) {
      System.out.println( "<< sendCertificate." );
    }

    SSLCert cert = pendingParams.localCert;
    try {
      int dataLen = cert.chainSize();
      // 7 bytes are reserved for the 4-byte handshake header and the 3-byte list length. The
      // entries are written by following the signer chain until dataLen bytes are filled.
      int start = appendData( null, 0, dataLen + 7 );
      int offs = start + 4;
      byte[] data = writeBuffer;

      CL.writeIntN( dataLen, data, offs, 3 );
      offs += 3;
      int len = offs + dataLen;
      int certLen;

      do {
        certLen = cert.encoded.length;
        CL.writeIntN( certLen, data, offs, 3 );
        System.arraycopy( cert.encoded, 0, data, offs + 3, certLen );
        cert = cert.signer;
        offs += 3 + certLen;
      }
      while ( offs < len );
      return sendHandshake( 11, data, start, dataLen + 3, false );
    }
    catch ( Throwable e ) { // ignore
    }
    return -1;
  }

  /**
	 * Closes the connection and notifies the remote host about this choice.
	 * The connection is completely closed after the remote host has answered,
	 * or after waiting 3000 milliseconds.
	 *
	 * @exception IOException If an I/O error occurs.
	 */
  void close() throws IOException {
    boolean resumable = true;

    synchronized ( this ) {
      if ( settings.debug )
        System.out.println( new StringBuffer( "SSLConnection: close <" ).append( this ).append( ">" ).toString() );

      if ( state == 1 ) {
        // close notification -> remember it
        sendAlert( 1, 0 );
      }
      else if ( state == 0 ) {
        // still in handshake
        resumable = false;
        // Closing during the handshake sends a fatal alert and discards the session.
        sendAlert( 2, 0 );
      }
      else if ( state == 3 ) {
        // Closing an already closed connection only records success when nothing went wrong
        // before.
        if ( closeStatus == 0 && pendingError == null ) {
          closeStatus = -1; // close() call succeeded
        }
        return; // connection already closed
      }

      if ( state != 2 ) {
        state = 2;
        if ( !blocking ) notifyAll();

        inputLayer.closing = true;

        if ( settings.debug )
          System.out.println( new StringBuffer( "SSLInputRecordLayer: close <" ).append( this ).append( ">" ).toString() );
        outputLayer.close();
      }
    }

    // The input layer's lock is taken before this object's. Only a client waits for the peer's
    // close_notify, for up to 3000 ms.
    synchronized ( inputLayer ) {
      synchronized ( this ) {
        inputLayer.closing = false;
        while ( state == 2 && isClient ) {
          if ( closeStatus != 0 ) break;
          try {
            if ( !blocking ) {
              wait( 3000 );
              break;
            }
            else {
              // wait for remote host's notification, with timeout
              socket.setSoTimeout( 3000 );
              // readTimeout returns -2 once the peer's close_notify has been handled, which counts
              // as a clean close. A return of 0 keeps reading. Any other value is kept in
              // closeStatus and ends the wait.
              if ( ( closeStatus = inputLayer.readTimeout( 3000 ) ) != -2 ) {
                continue;
              }
              closeStatus = 0;
            }
          }
          catch ( InterruptedException e ) {
          }
          break;
        }

        inputLayer.release();
        if ( state != 3 ) terminate( resumable );
        // -1 marks a completed close. Any other status, including 1 from an unresumable
        // termination, raises IOException.
        if ( closeStatus == 0 ) closeStatus = -1;
        else throw new IOException();
      }
    }
  }

  synchronized TokenOutputStream getOutputStream() throws IOException {
    if ( state == 3 ) throw new IOException();
    return outputLayer.openOutputStream();
  }

  synchronized SSLInputStream getInputStream() throws IOException {
    if ( state == 3 ) throw new IOException();
    return inputLayer.openInputStream();
  }

  // ==============================

  /**
	 * @param alertLevel Level of the alert.
	 * @param alertNumber Type of error that has occured.
	 */
  final static void printAlert( int alertLevel, int alertNumber ) {
    System.out.println( new StringBuffer(
            alertLevel == 2 ? "Alert: fatal, " : "Alert: warning, " ).append(
            --alertNumber < SSLAlertException.alertTexts.length
            && alertNumber >= 0
            && SSLAlertException.alertTexts[ alertNumber ] != null
            ? SSLAlertException.alertTexts[ alertNumber ]
            : alertNumber == -1
            ? "close notify"
            : "<UNKNOWN>" ).toString() );
  }

  final static void printException( int exceptionNumber ) {
    String msg;
    // convert the exception to an alert number
    if ( exceptionNumber == -2 ) msg = "EOF";
    else if ( exceptionNumber == -1 ) msg = "IO Exception";
    else msg = SSLAlertException.alertTexts[ exceptionNumber - 1 ];
    System.out.println( new StringBuffer( "Exception: " ).append( msg ).toString() );
  }
}
