/*
 * Runs the client side of an SSL handshake whose server hello must carry version 3.0: it sends the
 * client hello, parses each server handshake message, and answers once hello done arrives.
 * checkRecordMac dispatches each received message by type, but only when the matching bit in
 * readyFlags is set; each handler then sets readyFlags to the messages allowed next, so
 * out-of-order messages get 10. State shared across calls: pendingParams is the session being
 * negotiated or resumed, dhValues keeps the server's key exchange numbers until
 * sendClientKeyExchange uses them, and clientCertRequested links a certificate request to the
 * reply. Handlers return 0 on success and a nonzero code otherwise.
 */
package com.ibm.jc;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

/**
 * readyFlags bits used below: 2 server hello, 4 certificate, 8 server key exchange, 0x10 finished,
 * plus the three constants; the value 1 matches none of them.
 */
class ClientHandshake extends SSLConnection {
   // handshake stages:
   static final int CERT_REQUEST_STATE = 0x20;
   /**
    * Set on its own only after a finished message verifies; checkSettings restarts with new
    * settings only when readyFlags equals exactly this value.
    */
   static final int FINISHED_STATE = 0x40;
   static final int HELLO_DONE_STATE = 0x80;

   /**
    * Set once a certificate request is accepted, even when no matching local certificate was
    * found; serverHelloDone then sends either a certificate or an alert.
    */
   private boolean clientCertRequested;
   /**
    * Passed to session lookup and to every new SSLSession, so cached sessions are kept apart by
    * this value.
    */
   private int cacheType;

   /**
    * Starts or restarts a handshake. With non-null settings it does nothing and returns 0 unless
    * the last handshake finished; with null settings it restarts on the current settings. It then
    * accepts only a server hello, looks up a cached session for this peer to offer for resumption,
    * and sends the client hello.
    */
   synchronized int checkSettings(SSLSessionContext settings) {
      if (settings != null && readyFlags != FINISHED_STATE) {
         return 0;
      }
      state = 0;
      readyFlags = 2;

      // see if previously stored session parameters should be used:
      if (settings != null) {
         this.settings = settings;
         // The old pending session is released before the lookup below replaces it.
         SSLSession.releaseSession(pendingParams, this, true);
      }
      pendingParams = SSLSession.findSession(this.settings, remoteAddress,
         cacheType, this.settings.timeouts[1]);
      return sendClientHello();
   }

   /**
    * Returns 40 for every alert, whatever the arguments.
    */
   int processAlert(int logError, int ssl_error) {
      if (settings.debug) {
         System.out.println(">> alert.");
      }
      return 40;
   }

   /**
    * Dispatches one received handshake message. mode is the offset of its 4-byte header in
    * dataBuffer and length counts header plus body; a message whose readyFlags bit is clear falls
    * through to return 10.
    */
   int checkRecordMac(byte[] dataBuffer, byte msgType, int mode, int length,
      int type) {
      if (settings.debug) {
         System.out.println(">> handshakeV" + (type == 0 ? 2 : 3)
            + " type = " + msgType);
      }
      switch (msgType) {
         case 0:  // hello request
            if (settings.debug) {
               System.out.println(">> helloRequest.");
            }
            // A hello request restarts the handshake only after the current one finished;
            // otherwise, or if the restart throws, it is ignored and 0 is returned.
            if ((readyFlags & FINISHED_STATE) != 0) {
               try {
                  inputLayer.checkSettings(null);
               }
               catch (Exception e) {
                  // ignored
               }
            }
            return 0;
         case 2:  // server hello
            if ((readyFlags & 2) != 0) {
               return serverHello(dataBuffer, mode, length);
            }
            break;
         case 11:  // certificate
            if ((readyFlags & 4) != 0) {
               return serverCertificate(dataBuffer, mode, length);
            }
            break;
         case 12:  // server key exchange
            if ((readyFlags & 8) != 0) {
               return serverKeyExchange(dataBuffer, mode, length);
            }
            break;
         case 13:  // certificate request
            if ((readyFlags & CERT_REQUEST_STATE) != 0) {
               return serverCertificateRequest(dataBuffer, mode, length);
            }
            break;
         case 14:  // server hello done
            if ((readyFlags & HELLO_DONE_STATE) != 0) {
               return serverHelloDone(dataBuffer, mode, length);
            }
            break;
         case 20:  // finished
            if ((readyFlags & 0x10) != 0) {
               int result = verifyFinished(dataBuffer, mode, length);
               if (result == 0) {
                  // After a verified finished, state is reset, the handshake is marked complete
                  // and the session is cached for later resumption.
                  reset();
                  readyFlags = FINISHED_STATE;
                  SSLSession.addSession(pendingParams, this);
                  return 0;
               }
               return result;
            }
            break;
      }
      return 10;
   }


   /**
    * Reads the server's key exchange numbers, each a 2-byte big-endian length and an unsigned
    * magnitude, then checks the signature that follows against the server certificate. Key
    * exchange type 256 reads two numbers and others three; they stay in dhValues for
    * sendClientKeyExchange. Returns 47 for malformed parameters and 40 for a bad or failing
    * signature.
    */
   private int serverKeyExchange(byte[] dataBuffer, int mode, int length) {
      int length1, i;
      int offset;
      int count;
      int valueLength;
      int result = 47;
      byte[] values;

      if (settings.debug) {
         System.out.println(">> serverKeyExchange.");
      }
      length1 = length - 4;
      offset = mode + 4;
      i = 0;
      dhValues = new BigInteger[3];
      count = (((SSLConnection.cipherSuiteTable[pendingParams.cipherSuite
         & 255]) & 0xf00) == 256) ? 2 : 3;
      // Parsing stops at a zero length, at a length larger than the bytes left after its prefix,
      // or once count values are read; fewer than count values fails the check below with 47.
      while (length1 >= 3 &&
         (valueLength = CL.readShortBE(dataBuffer, offset)) != 0) {
         if (valueLength < 0 || valueLength > length1 - 2) {
            break;
         }
         values = new byte[valueLength];
         System.arraycopy(dataBuffer, offset + 2, values, 0, valueLength);
         dhValues[i] = new BigInteger(1, values);
         offset += 2 + valueLength;
         length1 -= (2 + valueLength);
         if (++i >= count) {
            break;
         }
      }
      if (i == count) {
         // The parameter bytes just read, which the signature covers. Example: values of 128, 1
         // and 128 bytes give 263.
         int keyDataLength = length - 4 - length1;
         // -3 never equals a remaining length, so it fails the match unless a case below replaces
         // it.
         int signatureLength = -3;
         SSLCert cert;
         if ((cert = pendingParams.peerCert) == null) {
            // With no server certificate no signature may follow, so the parameters must end the
            // message.
            signatureLength = 0;
         }
         else if (length1 > 2) {
            // 48 is the ASN.1 SEQUENCE tag
            signatureLength = cert.keyAlgo == 1 ? cert.modulusLength :
               (dataBuffer[offset] == 48) ?
               length1 : length1 - 2;
         }
         // Two spare bytes mean the signature has a 2-byte length prefix, whose value becomes the
         // length to match. Example: 258 bytes left and a modulusLength of 256 give 256 == 258 -
         // 2, so the prefix is read and must also say 256.
         if (signatureLength == length1 - 2) {
            length1 = CL.readShortBE(dataBuffer, offset);
            offset += 2;
         }
         if (signatureLength == length1) {
            // Suites with bits in 0xf000 accept only a first value of at most 512 bits.
            if ((((SSLConnection.cipherSuiteTable[pendingParams.cipherSuite
               & 255]) & 0xf000) == 0) ||
               dhValues[0].bitLength() <= 512) {
               if (cert != null) {
                  try {
                     // Verify data is built from the parameter bytes only; cert is cleared only
                     // when verifySignature succeeds, and an exception is kept in pendingError.
                     values = computeVerifyData(dataBuffer, mode + 4, keyDataLength,
                        null, 0, cert.keyAlgo == 1);
                     if (cert.verifySignature(values, 0, values.length, cert.keyAlgo
                        == 0 ? 0 : 16777216, dataBuffer, offset, length1)) {
                        cert = null;  // no errors
                     }
                  }
                  catch (Exception e) {
                     pendingError = e;
                  }
               }
               if (cert == null) {
                  appendData(dataBuffer, mode, length);
                  // Keeps just the certificate request bit and allows hello done.
                  readyFlags = (readyFlags & CERT_REQUEST_STATE) | HELLO_DONE_STATE;
                  return 0;
               }
            }
            result = 40;
         }
      }
      return result;
   }


   /**
    * Answers the server in a fixed order: certificate or alert if one was requested, client key
    * exchange, certificate verify if a local certificate exists, then deriveKeys and change cipher
    * spec. The key exchange comes first because it sets masterSecret, and certificate verify signs
    * the hash of the messages sent before it.
    */
   private int serverHelloDone(byte[] dataBuffer, int mode, int length) {
      int result;

      if (settings.debug) {
         System.out.println(">> serverHelloDone.");
      }
      appendData(dataBuffer, mode, length);
      if (clientCertRequested) {
         if (pendingParams.localCert == null) {
            // Without a usable certificate the request gets an alert at level 1 instead; only a
            // failure to send it aborts.
            if (sendAlert(1, 0x29) != 0) {
               return -1;
            }
         }
         else {
            if ((result = sendCertificate()) != 0) {
               return result;
            }
         }
      }
      if ((result = sendClientKeyExchange()) != 0) {
         return result;
      }
      if (pendingParams.localCert != null) {
         if ((result = sendCertificateVerify()) != 0) {
            return result;
         }
      }
      deriveKeys();
      // The value 1 matches no case in checkRecordMac, so server handshake messages are rejected
      // with 10 until readyFlags changes.
      readyFlags = 1;
      return sendChangeCipherSpec(true);
   }


   /**
    * Parses the server chain, then checks that the leaf key's algorithm is one the suite allows.
    * The high 16 bits of the suite's table entry list allowed key types one per byte (low 7 bits),
    * scanned from the lowest byte.
    */
   private int serverCertificate(byte[] dataBuffer, int mode, int length) {
      int result;
      SSLCert cert;
      int keyInfo;
      int cipherInfo;

      if (settings.debug) {
         System.out.println(">> serverCertificate.");
      }
      if ((result = parseCertificates(dataBuffer, mode, length)) != 0) {
         return result;
      }
      cert = pendingParams.peerCert;
      cipherInfo = SSLConnection.cipherSuiteTable[pendingParams.cipherSuite & 255];
      keyInfo = cipherInfo >>> 16;
      result = 0;  // no matching key algorithm
      do {
         if ((keyInfo & 0x7f) == 1 && cert.keyAlgo == 1) {
            result = 1;
            if ((cipherInfo & 0xf00) == 256) {
               // Result 2 marks a type-256 suite whose certificate key can be used directly: the
               // suite has no 0xf000 bits or modulusLength is at most 64.
               if (((cipherInfo & 0xf000) == 0) || cert.modulusLength <= 64) {
                  result = 2;
               }
            }
            break;
         }
         if ((keyInfo & 0x7f) == 2 && cert.keyAlgo == 0) {
            result = 1;
            break;
         }
      } while ((keyInfo >>>= 8) != 0);
      if (result != 0) {
         // 40 is 0x28, key exchange or certificate request next; 168 is 0xA8, which also allows
         // hello done, making the server key exchange optional.
         readyFlags = (result == 1) ? 40 : 168;
         appendData(dataBuffer, mode, length);
         return 0;
      }
      return 47;
   }

   /**
    * Reads the requested certificate types and the names list, checks each type against the suite,
    * and looks for a local certificate, trying the types in order until one is found.
    */
   private int serverCertificateRequest(byte[] dataBuffer, int mode, int length) {
      if (settings.debug) {
         System.out.println(">> serverCertificateRequest.");
      }
      if (pendingParams.peerCert == null) {
         return 40;  // need a certificate first.
      }
      int numTypes;
      int certNamesLength;
      int namesOffset;
      int cipherInfo = SSLConnection.cipherSuiteTable[pendingParams.cipherSuite & 255];
      // numTypes must be positive, and the names length field after the types must equal what
      // remains after 4 header bytes, the count byte, the types and that 2-byte field. Example:
      // length 109 with 2 types gives 109 - 2 - 7 = 100.
      if ((numTypes = (0xff) & dataBuffer[mode + 4]) > 0 &&
         (certNamesLength = length - numTypes - 7) >= 0 &&
         CL.readShortBE(dataBuffer, namesOffset = mode + numTypes + 5) == certNamesLength) {
         int i = 0;
         while (true) {
            byte type = dataBuffer[mode + i + 5];
            // Type-256 suites accept types 1 and 2; type-768 suites accept only the type matching
            // the server certificate's keyAlgo (1 for 1, 2 for 0); anything else returns 47.
            if (((cipherInfo & 0xf00) != 256 || type != 1 && type != 2)
               && ((cipherInfo & 0xf00) != 768
               || (pendingParams.peerCert.keyAlgo != 1 || type != 1)
               && (pendingParams.peerCert.keyAlgo != 0 || type != 2))) {
               return 47;
            }
            try {
               if ((pendingParams.localCert = settings.findPrivateCertificate(
                  this.context, dataBuffer, namesOffset + 2,
                  certNamesLength, type == 1 ? 1 : 0,
                  (cipherInfo & 0xf000) != 0)) == null && ++i < numTypes) {
                  continue;  // try the next certificate type
               }
            }
            catch (Exception e) {
               pendingError = e;
               return 40;
            }
            // Reached when a certificate is found or the types run out, so an unmatched request
            // still sets clientCertRequested with localCert null.
            clientCertRequested = true;
            readyFlags = HELLO_DONE_STATE;
            appendData(dataBuffer, mode, length);
            return 0;
         }
      }
      return 47;
   }


   /**
    * Parses the server hello, then either resumes the cached session if the server echoed its id,
    * or starts a new session with the chosen suite.
    */
   private int serverHello(byte[] dataBuffer, int mode, int length) {
      int index = 0;

      if (settings.debug) {
         System.out.println(">> serverHello.");
      }
      short code;
      code = (short) 0xffff;
      byte b0 = 0, b1 = 0;
      // 39 bytes reach the session id length byte: 4 header, 2 version, 32 random, then that byte.
      if (length >= 39 && dataBuffer[mode + 4] == 3 && dataBuffer[mode + 5] == 0) {
         pendingBytes = SSLSession.SSL3_VERSION;
         // The first 4 random bytes are read as unsigned seconds and passed on as milliseconds.
         settings.handlePeerTime(this.context, (CL.readIntN(dataBuffer, mode + 6, 4) & 0xffffffffl) * 1000l); // peer time in ms
         setServerRandom(dataBuffer, mode + 6, 32);
         index = mode + 39;
         // The length must be exactly 42 plus the id length (4 header, 2 version, 32 random, 1 id
         // length, 2 suite, 1 compression); a 32-byte id needs 74. Any failed check leaves code at
         // 0xffff, which is then rejected.
         if ((b0 = dataBuffer[index - 1]) >= 0 && b0 <= 32 && (length - 42) == b0) {
            // the cipher suite and compression algorithm follow the session id:
            code = (short) CL.readShortBE(dataBuffer, index + b0);
            b1 = dataBuffer[index + b0 + 2];  // compression algorithm
         }
      }
      if (code == (short) 0xffff) {
         return 47;   // Illegal parameter
      }
      if (settings.debug) {
         System.out.println("SSL version: " + (protocolVersion >>> 8) + "." + (byte) protocolVersion);
         System.out.println(SSLSessionContext.cipherName(code));
      }
      appendData(dataBuffer, mode, length);
      try {
         if (pendingParams.sessionId != null) {
            if (pendingParams.sessionId.length == b0 &&
               CL.regionEquals(dataBuffer, index, pendingParams.sessionId, 0, b0)) {
               // Resuming needs the same suite, compression 0, and, for suites with no bits above
               // 0xffff, approval from handleNoPeerAuthentication.
               if ((code != pendingParams.cipherSuite) || (b1 != 0) ||
                  (((SSLConnection.cipherSuiteTable[code & 255] & ~0xffff)
                  == 0) && !settings.handleNoPeerAuthentication(context))) {
                  return 40;  // cipher parameters were bogus
               }
               deriveKeys();
               readyFlags = 1;
               return 0;
            }
            // The server did not resume, so the cached entry is released and replaced by a new
            // session.
            SSLSession.releaseSession(pendingParams, this, false);
            pendingParams = new SSLSession(settings.id, remoteAddress, cacheType, settings.timeouts[1]);
         }
         System.arraycopy(dataBuffer, index, pendingParams.sessionId = new byte[b0], 0, b0);
         pendingParams.version = SSLSession.SSL3_VERSION;
         if (!settings.handleSession(this.context, pendingParams)) {
            return 40;
         }
         short[] cipherIds = settings.cipherIds;
         // The chosen suite must be one this client offered in settings.cipherIds.
         for (index = 0; index < cipherIds.length; index++) {
            if (cipherIds[index] == code) {
               break;
            }
         }
         if (index == cipherIds.length) {
            return 40;  // invalid cipher suite chosen
         }
         if ((((SSLConnection.cipherSuiteTable[code & 255]
            & ~0xffff) == 0) && !settings.handleNoPeerAuthentication(this.context))) {
            return 40;
         }
         pendingParams.cipherSuite = code;
         if (b1 != 0) {
            return 40;  // compression algorithm not supported.
         }
         // Suites with bits above 0xffff expect a server certificate next (4); others go straight
         // to server key exchange (8).
         readyFlags = (SSLConnection.cipherSuiteTable[code & 255] & ~0xffff)
         != 0 ? 4 : 8;
         return 0;  // no errors
      }
      catch (Exception e) {
         pendingError = e;
         return 40;
      }
   }


   /**
    * Builds the client hello in writeBuffer from offset 0 and sends it. The size is 43 plus the id
    * length plus 2 per suite: 4 header, 2 version, 32 random, 1 id length, 2 list length, 2
    * compression bytes. Example: no id and 2 suites gives 47.
    */
   private int sendClientHello() {
      short[] entries;
      byte[] randomBuffer;
      int i, count;

      if (settings.debug) {
         System.out.println("<< sendClientHello.");
      }
      entries = settings.cipherIds;
      count = pendingParams.sessionId == null ? 0 : pendingParams.sessionId.length;
      // A cached session fixes the version; otherwise settings supply it, and 0 from both aborts
      // with -1.
      if (protocolVersion == 0) {
         protocolVersion = count != 0 ? pendingParams.version : settings.getProtocolVersion();
         if (protocolVersion == 0) {
            // no protocol version available
            return -1;
         }
      }
      else {
         pendingBytes = protocolVersion;
      }
      if (settings.debug) {
         System.out.println("SSL client version: " + (protocolVersion >>> 8)
            + "." + (byte) protocolVersion);
         for (i = 0; i < entries.length; i++) {
            System.out.println(SSLSessionContext.cipherName(entries[i]));
         }
      }

      if (settings.debug) {
         System.out.println("<< V3 client hello.");
      }
      generateClientRandom();
      appendData(null, 0, 43 + count + 2 * entries.length);
      randomBuffer = writeBuffer;
      randomBuffer[4] = 3;
      System.arraycopy(randoms[0], 0, randomBuffer, 6, 32);
      randomBuffer[38] = (byte) count;
      if (count != 0) {
         System.arraycopy(pendingParams.sessionId, 0, randomBuffer, 39, count);
      }
      // count now points at the suite-list length field; each pass advances it, ending on the last
      // suite written.
      count += 39;
      CL.writeShortBE(2 * entries.length, randomBuffer, count);
      i = 0;
      do {
         count += 2;
         CL.writeShortBE(entries[i], randomBuffer, count);
         i++;
      } while (i < entries.length);
      randomBuffer[count + 2] = 1;  // only one compression algorithm
      // The body length excludes the 4-byte header.
      return sendHandshake(1, randomBuffer, 0, writeLength - 4, true);
   }


   /**
    * Signs the current handshake hash with the local certificate; the flag passed to
    * generateSignature depends on whether TLS1_VERSION is in use.
    */
   private int sendCertificateVerify() {
      byte[] hashBuffer;
      int offset;
      byte[] signature;

      if (settings.debug) {
         System.out.println("<< sendCertificateVerify.");
      }
      hashBuffer = computeMac(null, null, 0, pendingParams.localCert.keyAlgo == 1);
      try {
         signature = pendingParams.localCert.generateSignature(hashBuffer, 0,
            hashBuffer.length, protocolVersion == SSLSession.TLS1_VERSION
            ? 0 : 16777216);
         // Reserves 4 header bytes, a 2-byte signature length and the signature.
         offset = appendData(null, 0, signature.length + 6);
         CL.writeShortBE(signature.length, writeBuffer, offset + 4);
         System.arraycopy(signature, 0, writeBuffer, offset + 6, signature.length);
         return sendHandshake(15, writeBuffer, offset,
            signature.length + 2, false);
      }
      catch (Exception e) {
         pendingError = e;
         return 40;
      }
   }

   private int sendClientKeyExchange() {
      int offset;
      byte[] clientData, premasterSecret = null;
      int longMessage;
      BigInteger[] rsaData;

      if (settings.debug) {
         System.out.println("<< sendClientKeyExchange.");
      }
      clientData = null;
      premasterSecret = null;
      longMessage = 0;
      if (((SSLConnection.cipherSuiteTable[pendingParams.cipherSuite & 255]) & 0xf00) ==
         256) {
         // Type 256: 48 bytes whose first byte is 3, second 0 and last 46 random, encrypted with
         // the key exchange values if received, else the certificate's public parts, and sent
         // without a length prefix.
         premasterSecret = new byte[48];
         premasterSecret[0] = 3;
         CL.random(premasterSecret, 2, 46);
         // RSA Key Exchange
         rsaData = dhValues == null ? pendingParams.peerCert.publicParts : dhValues;
         clientData = CL.rsa(true, 2, rsaData, premasterSecret, 0, 48);
      }
      else {
         // Diffie-Hellman Key Exchange: dhValues holds p, g and the server's public value
         BigInteger secret = new BigInteger(dhValues[0].bitLength() - 1, CL.random);
         clientData = BigIntegers.asUnsignedByteArray(dhValues[1].modPow(secret, dhValues[0]));
         premasterSecret = BigIntegers.asUnsignedByteArray(dhValues[2].modPow(secret, dhValues[0]));
         longMessage = 2;
      }

      offset = appendData(null, 0, 4 + longMessage + clientData.length);
      offset += 4;
      if (longMessage != 0) {
         CL.writeShortBE(clientData.length, writeBuffer, offset);
         offset += 2;
      }
      System.arraycopy(clientData, 0, writeBuffer, offset, clientData.length);
      // Cleared once used, so the next handshake must read new values.
      dhValues = null;
      // send handshake message:
      if (sendHandshake(16, writeBuffer, offset - 4 - longMessage,
         clientData.length + longMessage, longMessage > 2) != 0) {
         return -1;
      }
      // derive the master secret
      pendingParams.masterSecret = computePrf(premasterSecret, 4, randoms[0], randoms[1], 48, 0);
      return 0;
   }


   // constructor
   ClientHandshake(SSLSocket socket, boolean encrypt, SSLSessionContext settings,
      int cacheType, boolean isServer) throws IOException, SSLAlertException {
      // Stored before install, then kept for session lookups and new sessions.
      this.cacheType = cacheType;
      install(socket, encrypt, 0, settings, isServer);
   }
}
