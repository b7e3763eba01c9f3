package com.ibm.jc;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Certificates, public keys and key pairs for RSA/DSA.
    <p>A particular SSLCert object may be
    <ul>
    <li>a certificate (encoded content present)
    <li>a public key (encoded SEQUENCE of algorithm and key)
    <li>a certificate with private key
    <li>a key pair (public and private key parts)
    </ul>
    @see SSLToken
*/
public class SSLCert {

  /**
   * Type and hash constants overlap (PRIVATE and MD2 are both 2), so meaning depends on the field.
   * Kinds up to PRIVATE are the ones backed by a certificate.
   */
  public static final int
    PUBLIC          = 0,        // object type for certificates without private key
    PRIVATE         = 2,        // object type for certificates with private key
    KEY_PAIR        = 5,        // object type for public+private keys
    KEY             = 6,        // object type for public keys that are not certificates
    MD2             = 2,        // hash algorithm index
    MD5             = 4,        // hash algorithm index
    SHA1            = 5,        // hash algorithm index
    PLAIN           = 0x01000000;

  /**
   * parseKeyType relies on key algorithms having indices up to RSA and hash algorithms having
   * higher ones.
   */
  public static final int
    RSA             = 1,        // key algorithm
    DSA             = 0;        // key algorithm
  /**
   * Stays 0 (PUBLIC) for a decoded certificate without key data, since that path never assigns it.
   */
  int kind;

  // access to underlying certificate data
  byte[]    encoded;            // encoded certificate or public key
  int       sigType;            // hash algorithm of the certificate signature
  int       keyAlgo;            // RSA or DSA

  // indices for each section in encoded cert.
  int       tbsStart,           // encoded tbsCertificate tag start index
            tbsLength,          // encoded tbsCertificate total length
            sigStart,           // signature value start index (after unused-bits byte)
            sigLength,          // signature value length
            issuerStart,        // issuer name start index
            issuerLength,       // issuer name length
            subjectStart,       // subject name start index
            subjectLength,      // subject name length
            modulusLength,      // byte length of modulus/p

            serialStart,
            serialLength;

  // signature chain handling elements
  int       pathLen;            // content index of the [3] extensions field
  /**
   * publicParts has 2 elements for RSA and 4 for DSA. The key-pair constructor infers the
   * algorithm from this length.
   */
  BigInteger[]
            publicParts,        // modulus,exponent or p,q,g,y
            privateParts;       // private key parts as read from PKCS#8
  SSLCert   signer;             // = this for self-signed certs
  boolean   signerChecked;      // indicates if the signer lookup has been performed
  /**
   * Zero means not yet computed. Once set, it is not recomputed if signer links change.
   */
  int       chainLength;        // cached size of the signer chain

  // certificate validity period
  Date      notBefore,
            notAfter;

  String    label;              // label of the key

  SSLToken  token;              // token that holds this certificate
  int       spare;


  /**
   * Callers use the result as the content start and length[0] as the index just after the element.
   */
  static final int readTag(byte[] encoded, int pos, int[] length) {
    return CL.readDerLength(encoded, pos, length); }

  static final int transform(byte[] encoded, int start, int end, int nextTag, byte[] to) {
    return CL.writeDerTlv(encoded, start, end, nextTag, to); }

  /** Parse an algorithm identifier and, for keys, the key parameters.
      @param encoded encoded data containing the algorithm identifier
      @param pos position of the algorithm identifier SEQUENCE
      @param ptr receives the position after the parsed element
      @param safe if true, accept only signature algorithms (MD2/MD5/SHA1),
             if false, accept only key algorithms (RSA/DSA)
      @return algorithm index
      @exception SSLRuntimeException on decode failure or unsupported algorithm.
  */
  private int parseKeyType(byte[] encoded, int pos, int[] ptr, boolean safe) {
    int contentStart;
    if (encoded[contentStart = readTag(encoded, pos, ptr)] != 6)  // OBJECT IDENTIFIER
      throw new SSLRuntimeException(2);

    // This is the end of the whole AlgorithmIdentifier. contentHash then moves ptr[0] to the end
    // of the OID, where any parameters start.
    int contentEnd = ptr[0];
    int keyIndex;
    // Algorithms are recognised by the content hash of the OID bytes, and several hashes map to
    // one index. Index 27 passes only as a signature algorithm, and unlike the hash indices it has
    // its parameters parsed.
    switch (contentHash(encoded,contentStart,ptr)) {
    case -863830301: keyIndex = RSA; break;
    case -863830300: keyIndex = MD2; break;
    case -863830298: keyIndex = MD5; break;
    case -863830297:
    case  598560482: keyIndex = SHA1; break;
    case  598560465:
    case 1744466510: keyIndex = DSA; break;
    case  598560466:
    case  598560480:
    case 1744466512: keyIndex = 27; break;
    default:
      throw new SSLRuntimeException(2);
    }
    // The comparison binds before ^. With safe true only indices above RSA pass; with safe false
    // only RSA and DSA pass. For example, safe=false with MD5 (4) gives false ^ false and throws.
    if (safe ^ keyIndex <= RSA) {
      // Hash algorithms leave ptr at the end of the AlgorithmIdentifier, skipping any parameters.
      if (keyIndex > RSA && keyIndex != 27) ptr[0] = contentEnd; else {
        // For RSA the key is the BIT STRING after the AlgorithmIdentifier, and +1 skips its
        // unused-bits byte. Otherwise the parameters right after the OID are read.
        int keyPos = (keyIndex == RSA ? readTag(encoded, contentEnd, ptr) + 1 : ptr[0]);
        int keyTag = readTag(encoded, keyPos, ptr);

        // parse the parameters, if in correct format
        if (this.encoded[keyPos] == 48) {  // SEQUENCE
          // An existing array is reused. RSA reads modulus and exponent; DSA reads p, q and g
          // here, leaving slot 3 for y.
          if (publicParts == null) publicParts = new BigInteger[keyIndex == RSA ? 2 : 4];
          int i = 0;
          do
            keyTag = CL.readDerBigInteger(this.encoded,keyTag,publicParts,i++,ptr);
          while (i < (keyIndex == RSA ? 2 : 3));
        }
        // If the parameters were no SEQUENCE and no parts existed, publicParts stays null and the
        // constructor rejects the item.
        if (publicParts != null) {
          if (keyIndex == DSA)
            CL.readDerBigInteger(this.encoded,readTag(encoded,keyTag,ptr)+1,publicParts,3,ptr);
          // Byte length rounded up: a 1023-bit value gives (1023 + 7) >>> 3 = 128.
          modulusLength = (publicParts[0].bitLength() + 7) >>> 3;
        }
      }
      return keyIndex;
    }
    throw new SSLRuntimeException(2);
  }

  /* Total encoded size of this certificate and its signer chain,
     with 3 bytes overhead for each certificate.
  */
  int chainSize() {
    // Walks signer fields directly without triggering lookups, and stops at a self-signed
    // certificate or a null signer. A 1000-byte leaf under an 800-byte self-signed root gives 1003
    // + 803 = 1806.
    if (chainLength == 0) {
      SSLCert cert = this;
      do chainLength += cert.encoded.length + 3;
      while (cert.signer != cert && (cert = cert.signer) != null);
    }
    return chainLength;
  }

  /** Hash byte data, optionally preceded by the DER DigestInfo prefix.
      @param array data buffer
      @param start first data item
      @param length number of data bytes
      @param algorithm hash algorithm (MD2, MD5 or SHA1)
      @param block if not 0, leave room for and copy the DER prefix
      @return hash, with DER prefix if requested
      @exception SSLRuntimeException on unsupported algorithm
  */
  byte[] wrapKey(byte[] array, int start, int length, int algorithm, int block) {
    if (algorithm != MD5 && algorithm != SHA1 && algorithm != MD2)
      throw new SSLRuntimeException(1);
    // The DigestInfo prefix is 15 bytes before a 20-byte SHA-1 hash and 18 bytes before a 16-byte
    // MD5 or MD2 hash. The hash is written at offset block, leaving room for it.
    if (block != 0) block = (algorithm == SHA1 ? 15 : 18);  // DER prefix length
    byte[] output = new byte[block + (algorithm == SHA1 ? 20 : 16)];
    // Offsets of the prefixes within CL.derPrefixes: 28 serves MD5 and MD2, 46 serves SHA-1.
    int prefixStart = 28;
    if (algorithm == MD5) CL.md5Compress(null,array,start,length,output,block);
    else if (algorithm == MD2) CL.md2Digest(null,array,start,length,output,block);
    else {
      CL.sha1Compress(null,array,start,length,output,block);
      prefixStart = 46;
    }
    if (block != 0) {
      // The prefix goes in after hashing, because the hash functions write only from offset block.
      System.arraycopy(CL.derPrefixes,prefixStart,output,0,block);
      if (algorithm == MD2) output[13] = 2;  // turn the MD5 prefix into the MD2 one
    }
    return output;
  }

  /** Create a key pair object.
      @param publicParts public key data (2 elements for RSA)
      @param privateParts private key data, may be null
      @param label label for use in store handling, may be null
  */
  SSLCert(BigInteger[] publicParts, BigInteger[] privateParts, String label) {
    // The array is copied, so later changes to the caller's array do not reach this object. Any
    // length other than 2 is taken as DSA.
    this.publicParts = (BigInteger[])publicParts.clone();
    keyAlgo = (publicParts.length == 2 ? RSA : DSA);
    modulusLength = (this.publicParts[0].bitLength() + 7) >>> 3;
    // Must follow the publicParts assignment: encoded is still null here, so encode() builds it
    // from publicParts.
    encode();
    if (privateParts != null) this.privateParts = (BigInteger[])privateParts.clone();
    this.label = label;
    kind = KEY_PAIR;
  }

  /** Create certificate from encoded data.
      @param encoded encoded certificate or public key data
      @param label label for use in store handling, may be null
      @exception SSLRuntimeException on failed decoding
  */
  public SSLCert(byte[] encoded, String label) throws SSLRuntimeException {
    this(encoded,null, label); // construct without binary keydata
  }

  /** Create certificate from encoded data and/or private key data.
      @param encoded if not null, encoded certificate or public key data
      @param keydata if not null, PKCS#8 private key data
      @param label label for use in store handling, may be null
      @exception SSLRuntimeException on failed decoding
  */
  public SSLCert(byte[] encoded, byte[] keydata, String label) throws SSLRuntimeException {
    this.encoded = encoded;
    int[] ptr = new int[1];
    this.label = label;
    if (encoded == null && keydata == null)
      throw new SSLRuntimeException(1);
    // The label lets the bare-public-key-with-keydata case leave decoding early via break decode.
    decode: if (encoded != null) {
      try {
        // The content start of the outer SEQUENCE is the tag index of tbsCertificate.
        tbsStart = readTag(encoded,0,ptr); // swallow outer SEQUENCE
        int tbsTag = readTag(encoded,tbsStart,ptr);
        // The span runs from the tbsCertificate tag to its end, header included, which is the
        // range the signature covers.
        tbsLength = ptr[0]-tbsStart;
        // A first element that is an OBJECT IDENTIFIER means the outer SEQUENCE is algorithm plus
        // key, not a certificate.
        if (encoded[tbsTag] == 6) {
          // bare public key: algorithm identifier followed by the key
          if (keydata != null) {
            // Only the local variable is cleared; the field keeps the bytes. The key-match check
            // is skipped, and kind becomes KEY_PAIR.
            encoded = null;  // key parts come from keydata
            break decode;
          }
          // A bare public key returns here with no names, serial or validity, so those accessors
          // return null.
          keyAlgo = parseKeyType(encoded,tbsStart,ptr,false);
          kind = KEY;
          return;
        }
        // ptr[0] is now the end of tbsCertificate, where signatureAlgorithm and then
        // signatureValue follow.
        readTag(encoded,ptr[0],ptr);               // skip signature algorithm
        sigStart = readTag(encoded,ptr[0],ptr) + 1;// skip unused bits
        sigLength = ptr[0] - sigStart;             // signature field
        // Without the [0] version, the serial is the first tbsCertificate element.
        if (encoded[tbsTag] == (byte)0xA0) {       // explicit version?
          readTag(encoded, tbsTag, ptr);           //   get to serial entry
          tbsTag = ptr[0];
        }
        serialStart = readTag(encoded,tbsTag,ptr);
        serialLength = ptr[0] - serialStart;

        // parse signature type
        sigType = parseKeyType(encoded,ptr[0],ptr,true);

        // parse issuer name
        readTag(encoded,issuerStart = ptr[0],ptr);
        // Issuer and subject spans include tag and length, so validates can compare whole encoded
        // names byte for byte.
        issuerLength = ptr[0] - issuerStart;

        // parse validity period
        tbsTag = readTag(encoded,ptr[0],ptr);
        // parseTime leaves ptr[0] at the start of notAfter.
        notBefore = parseTime(encoded,tbsTag,ptr);
        notAfter = parseTime(encoded,ptr[0],ptr);

        // parse subject name
        readTag(encoded,subjectStart = ptr[0],ptr);
        subjectLength = ptr[0] - subjectStart;

        // parse key information
        keyAlgo = readTag(encoded,ptr[0],ptr);

        // skip optional [1], [2] and [3] fields, remembering the extensions
        for (int certExtension=-95;certExtension<-92;certExtension++)
          if (encoded[ptr[0]] == certExtension) {
            // As signed bytes -95..-93 are the context tags [1], [2], [3], tested in certificate
            // order. Only the [3] content start is kept.
            int extStart = readTag(encoded,ptr[0],ptr);
            if (certExtension == -93) pathLen = extStart;
          }

        // parse the public key
        keyAlgo = parseKeyType(encoded,keyAlgo,ptr,false);
      }
      catch (Throwable t) { publicParts = null; }

      // fail decoding if there is no identifiable key in the encoded item
      if (publicParts == null)
        throw new SSLRuntimeException(2);
    }

    // look at (possibly additional) binary data that contains keys
    if (keydata != null) {
      privateParts = CL.readPKCS8(keydata,0,null);

      // verify that encoded contents and key algIDs match
      if (encoded != null &&
          (keyAlgo == DSA && privateParts.length != 5 ||
           keyAlgo == RSA && privateParts.length != 8)
         ) throw new SSLRuntimeException(2);

      // Any private-part count other than 5 is taken as RSA.
      keyAlgo = (privateParts.length == 5 ? DSA : RSA);
      // Public parts are derived only when decoding gave none. DSA takes p, q, g from elements 0
      // to 2 and y from element 4; RSA takes modulus 0 and exponent 2.
      if (publicParts == null) {
        if (privateParts.length == 5) { // DSA
          publicParts = new BigInteger[4];
          publicParts[0] = privateParts[0];
          publicParts[1] = privateParts[1];
          publicParts[2] = privateParts[2];
          publicParts[3] = privateParts[4];
        }
        else { // RSA
          publicParts = new BigInteger[2];
          publicParts[0] = privateParts[0];
          publicParts[1] = privateParts[2];
        }
      }

      // PRIVATE only when a certificate accompanies the key. Bare key data, or a bare public key
      // plus keydata, gives KEY_PAIR.
      kind = (encoded != null ? PRIVATE : KEY_PAIR);
    }
  }

  /** Get user label of certificate.
      @return user label of certificate
  */
  public final String label() { return label; }

  /** Get type of object this SSLCert represents.
      @return type of object the SSLCert represents
  */
  public final int type() { return kind; }

  /** Retrieve token that holds the certificate, if any.
  */
  public SSLToken token() { return token; }

  /** Check if specified certificate data is a copy of this one.
      @param other other certificate
      @return true if the other certificate is equal
  */
  public boolean equals(SSLCert other) {
    // This overloads rather than overrides equals(Object), so calls through an Object-typed
    // reference do not reach it.
    return  this == other ||
            other != null &&
            encoded.length == other.encoded.length &&
            CL.regionEquals(encoded, 0, other.encoded, 0, encoded.length);
  }

  /** Verify signature of certificate to enter signature chain.
      @param cert certificate to validate
      @param force if true, then throw a SSLRuntimeException instead
             of returning false.
      @return true if specified certificate successfully validates
              against this one.
      @exception SSLRuntimeException if the signature is not valid,
                 and force==true.
      @see #valid
  */
  public boolean validates(SSLCert cert, boolean force) throws SSLRuntimeException {
    // Only certificates take part in chains; keys and key pairs fail with error 1 even when force
    // is false.
    if (this.kind > PRIVATE || cert.kind > PRIVATE)
      throw new SSLRuntimeException(1);
    int errorCode;
    SSLCert ca = cert, prev = cert;
    check: {
      // cert == this comes from signerCertificate and only tests whether this certificate signs
      // itself.
      if (cert != this) {
        // look for this certificate in the signer chain of cert
        for (;;) {
          if (equals(ca)) {
            // An equal copy found in the chain is replaced by this object. If cert itself is the
            // copy, it takes this certificate's signer.
            prev.signer = (prev != ca ? this : signer);
            if (!prev.isRevoked()) return true;
            errorCode = 25;
            break check;
          }
          // A chain ending in a null signer falls through to testing whether this directly signed
          // the last certificate.
          if (ca.signer == null) break;
          // With force, the self-signed end still goes on to the direct check, so a specific error
          // code is thrown.
          if (ca.signer == ca) { // self-signed cert terminates signer chain
            if (!force) return false;
            break;
          }
          prev = ca;
          // May run a signer lookup on ca through validates(ca, false).
          ca = ca.signerCertificate();
        }
      }

      // The issuer element of ca must match this subject element byte for byte; otherwise error
      // 10.
      if (ca.issuerLength == subjectLength &&
          CL.regionEquals(ca.encoded,ca.issuerStart,encoded,subjectStart,ca.issuerLength)) {
        int mode = 0;
        // Only an RSA issuer key, a hash index up to SHA1 and a signature exactly as long as the
        // modulus are supported; otherwise error 11.
        if (keyAlgo == RSA && ca.sigType <= SHA1 && ca.sigLength == modulusLength) {
          mode = ca.sigType;
          if (mode != MD5 &&
              mode != SHA1 &&
              mode != MD2) mode = 0;
        }
        if (mode == 0) errorCode = 11;
        else if (!verifySignature(ca.encoded,ca.tbsStart,ca.tbsLength,mode,ca.encoded,ca.sigStart,ca.sigLength))
          errorCode = 14;
        else {
          // ca is linked to this only after its signature verified; a failed check gives error 14.
          ca.signer = this;
          if (!ca.isRevoked()) return true;
          errorCode = 25;
        }
      }
      else errorCode = 10;
    }
    // Error codes: 10 name mismatch, 11 unsupported algorithm, 14 bad signature, 25 revoked.
    if (force) throw new SSLRuntimeException(errorCode);
    return false;
  }

  /** Check if a single certificate is currently valid.
      @param force if true, throw a SSLRuntimeException instead of
             returning false on failure.
      @return true if this certificate is useable at the current
              time and date.
      @exception SSLRuntimeException on timing failure.
      @see #validates
  */
  public boolean valid(boolean force) throws SSLRuntimeException {
    // Keys and key pairs have no validity and throw error 1 even when force is false.
    if (notBefore == null) throw new SSLRuntimeException(1);
    int errorCode;
    long now;
    // Error 13 means expired and error 12 not yet valid. Both bounds count as valid.
    if ((now = System.currentTimeMillis()) > notAfter.getTime()) errorCode = 13;
    else if (now < notBefore.getTime()) errorCode = 12;
    else return true;
    if (force) throw new SSLRuntimeException(errorCode);
    return false;
  }

  /** Get algorithm identifier for key type.
      @return RSA or DSA
  */
  public int keyAlgorithm() { return keyAlgo; }

  /** Get number of bits in key (bitsize of modulus/p).
      @return number of bits
  */
  public int keyLength() { return publicParts[0].bitLength(); }

  /** Return a copy of the public key parts.
      @return modulus,exponent for RSA or p,q,g,y for DSA.
  */
  public BigInteger[] publicKey() {
    return (BigInteger[])publicParts.clone();
  }

  // Property selectors

  /** Get certificate subject name.
      @return the certificate subject, or null if not known.
  */
  public SSLName subjectName() {
    // Length 0 for bare keys and key pairs, giving null.
    return (subjectLength != 0 ? new SSLName(encoded, subjectStart, subjectLength) : null);
  }

  /** Get certificate issuer name.
      @return certificate issuer, or null if not known.
  */
  public SSLName issuerName() {
    return (issuerLength != 0 ? new SSLName(encoded, issuerStart, issuerLength) : null);
  }

  /** Get certificate validity period.
      @return a new two-element array of not-before and not-after
              dates, or null if no validity period is present.
  */
  public Date[] validity() throws SSLRuntimeException {
    // Copies are returned so callers cannot change the stored dates.
    if (notBefore == null) return null;
    Date[] result = new Date[2];
    result[0] = new Date(notBefore.getTime());
    result[1] = new Date(notAfter.getTime());
    return result;
  }

  /** Get serial number of certificate as uninterpreted bytes.
      @return a copy of the certificate serial number, or null
              if no serial number is present
  */
  public byte[] serialNumber() {
    if (serialLength == 0) return null;
    byte[] copy = new byte[serialLength];
    System.arraycopy(encoded,serialStart,copy,0,serialLength);
    return copy;
  }

  /** Get fingerprint hash of certificate.<br>
      This may be one of MD2/MD5/SHA1.
  */
  public byte[] fingerprint(int hashAlgorithm) {
    // Hashes the whole encoded item without a DigestInfo prefix. Algorithms other than MD2, MD5
    // and SHA1 throw.
    return wrapKey(encoded,0,encoded.length,hashAlgorithm,0);
  }

  /** Retrieve signer if certificate has one.
      @return the signer of the certificate, or null if none is known.
  */
  public SSLCert signerCertificate() {
    // The lookup runs at most once per object and never for keys. It sets signer to this only if
    // the certificate verifies as self-signed.
    if (kind <= PRIVATE && !signerChecked && signer == null) {
      signerChecked = true;
      validates(this,false);
    }
    return signer;
  }

  // Key container transformation
  /**
    Get a copy of the encoded data, encoding the public key first
    if no encoded data is present.
  */
  public byte[] encode() {
    // Encoded once and kept. Callers get a copy so they cannot alter the stored bytes.
    if (encoded == null) encoded = CL.encodeKey(publicParts);
    return (byte[])encoded.clone();
  }

  /** Encode public key parts.
  */
  public byte[] encodePublicKey() { return CL.encodeKey(publicParts); }

  /** Encode private key parts.
  */
  public byte[] encodePrivateKey() throws SSLRuntimeException {
    if (privateParts == null)
      throw new SSLRuntimeException(1);
    return CL.encodeKey(privateParts);
  }

  /** Create pretty-printed string representation of certificate.
      @return string representation of certificate
  */
  public String toString() {
    StringBuffer ret = new StringBuffer(512);
    ret.append(super.toString());
    if (label != null) ret.append("\n  label:      ").append(label);
    if (kind == KEY) ret.append("\n  type: KEY\n");
    else if (kind == KEY_PAIR) ret.append("\n  type: KEY PAIR\n");
    else {
      SSLName subject = subjectName();
      ret.append("\n  subject:    ").append(subject);
      SSLName issuer = issuerName();
      ret.append("\n  issuer:     ").append(issuer.equals(subject) ? "(self-signed)" : issuer.toString());
      ret.append("\n  serial:     ").append(toHex(encoded,serialStart,serialLength));
      ret.append("\n  valid from: ").append(notBefore);
      ret.append("\n  valid to:   ").append(notAfter);
      ret.append("\n  key:        ").append(keyLength()).append("-bit ").append(keyAlgo == RSA ? "RSA" : "DSA");
      ret.append("\n  MD5-hash:   ").append(toHex(fingerprint(MD5),0,16));
      if (token != null) ret.append("\n  token:      ").append(
        token instanceof SSLPKCS12Token ? "PKCS#12" :
        token instanceof SSLPKCS11Token ? "PKCS#11" :
        token instanceof SecureTokenStore ? "PKCS#7" :
        token.getClass().getName());
      ret.append("\n");
    }
    return ret.toString();
  }

  /** Convert region of data to colon-separated hex string.
      @param data bytes to convert
      @param start index of first byte
      @param length number of bytes to convert
      @return hex string equivalent
  */
  static String toHex(byte[] data, int start, int length) {
    StringBuffer buf = new StringBuffer();
    for (int d=0;d<length;d++) {
      if (d > 0) buf.append(":");
      // Each byte becomes two uppercase digits, e.g. 0x0A, 0xFF gives "0A:FF".
      buf.append("0123456789ABCDEF".charAt((data[start+d] & 0xF0) >>> 4)).append("0123456789ABCDEF".charAt(data[start+d] & 0x0F));
    }
    return buf.toString();
  }

  //-------------------(private-key use, if present) ---------------------
  /**
    Check if an RSA private key is present.
  */
  boolean hasRsaPrivateKey() { return (keyAlgo == RSA && privateParts != null); }

  /**
    RSA crypto shortcut to allow using the private part of this object.
  */
  byte[] privateDecrypt(byte[] source, int start, int length) {
    // DSA keys and objects without private parts fail with error 1.
    if (privateParts == null || keyAlgo == DSA)
      throw new SSLRuntimeException(1);
    return CL.rsa(false, 2, privateParts, source, start, length);
  }

  /**
    RSA crypto shortcut to allow using the public part of this object.
  */
  byte[] publicEncrypt(byte[] source, int start, int length) {
    if (keyAlgo == DSA)
      throw new SSLRuntimeException(1);
    return CL.rsa(true, 2, publicParts, source, start, length);
  }

  /** Generate signature with the private RSA key.
      @param source data array
      @param start start index of data
      @param length length of data
      @param algIDs hash algorithm in the low 16 bits (0 = sign data as is);
             if the high 16 bits are 0, the DER prefix is included
      @return signature
      @exception SSLRuntimeException if no private key is present,
                 the key is DSA, or the hash algorithm is unsupported.
      @see #verifySignature
   */
  public byte[] generateSignature(byte[] source, int start, int length, int algIDs) {
    if (privateParts == null)
      throw new SSLRuntimeException(1);
    // The high 16 bits, when nonzero, leave out the DigestInfo prefix.
    int algID = algIDs & 0xFFFF;
    if (algID != 0) {
      // With MD5 and high bits 0, the RSA input is 34 bytes (18 + 16); with 0x10000 | MD5 it is
      // 16. DSA is hashed with SHA1 but then rejected with error 11.
      source = wrapKey(source,start,length,keyAlgo == DSA ? SHA1 : algID, keyAlgo != DSA && (algIDs>>>16) == 0 ? 1 : 0);
      length = source.length;
      start = 0;
    }
    if (keyAlgo == DSA)
      throw new SSLRuntimeException(11);
    return CL.rsa(true, 1, privateParts, source, start, length);
  }

  /** Verify signature with the public RSA key.
      @param source data array
      @param start start index of data
      @param length length of data
      @param algIDs hash algorithm in the low 16 bits (0 = compare data as is);
             if the high 16 bits are 0, the DER prefix is included
      @param signature array containing the signature
      @param sigStart start index of the signature within "signature"
      @param sigLength length of signature within "signature"
      @return true if signature is valid; false for DSA keys.
      @exception SSLRuntimeException for unsupported hash algorithm.
      @see #generateSignature
  */
  public boolean verifySignature(byte[] source, int start, int length, int algIDs, byte[] signature, int sigStart, int sigLength) {
    int algID = algIDs & 0xFFFF;
    // Prefixed RSA checks go through java.security.Signature. Any exception there, including an
    // unknown algorithm, yields false.
    if (keyAlgo == RSA && (algIDs>>>16) == 0 && (algID == MD2 || algID == MD5 || algID == SHA1)) try {
      // CL's DER prefixes of the hashes are hidden data: the JDK checks the prefixed hash
      java.security.Signature s = java.security.Signature.getInstance((algID == SHA1 ? "SHA1" : algID == MD5 ? "MD5" : "MD2") + "withRSA");
      s.initVerify(java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.RSAPublicKeySpec(publicParts[0], publicParts[1])));
      s.update(source, start, length);
      return s.verify(signature, sigStart, sigLength);
    } catch (Exception e) { return false; }
    // Remaining cases compare the raw RSA public-key output with the hash, or with the data itself
    // when the hash index is 0.
    if ((algIDs & 0xFFFF) != 0) {
      source = wrapKey(source,start,length,keyAlgo == DSA ? SHA1 : (algIDs & 0xFFFF), keyAlgo != DSA && (algIDs>>>16) == 0 ? 1 : 0);
      length = source.length;
      start = 0;
    }
    try {
      if (keyAlgo == DSA) return false;
      byte[] decryption = CL.rsa(false, 1, publicParts, signature, sigStart, sigLength);
      // The recovered block must match the expected length exactly.
      return decryption != null && decryption.length == length &&
             CL.regionEquals(source,start,decryption,0,length);
    } catch (Exception ile) { return false; }
  }

  // -----------------revocation support-----------------

  /**
    Date when the certificate was revoked; revocation is not checked, so always null.
  */
  public Date revokedSince() { return null; }

  /**
    Revocation is not checked; always false.
  */
  public synchronized boolean isRevoked() { return false; }

  // --------------------(static methods, for name/time handling)------------------
  /**
    Format a DER string value.
    String types (19-22, 26, 27 and 30 with two bytes per character) are
    copied as characters, other values as hex digits.

    @param format 1 = escape as in RFC 2253 (special characters as
           backslash + hex, non-string values as '#' + hex of the whole element)
    @param sb buffer to append to, or null to return a new string
    @param encoded encoded data
    @param start start index of the encoded value
    @param ptr receives the end index of the value
    @return the formatted string if sb is null, else null
  */
  static String formatName(int format, StringBuffer sb, byte[] encoded, int start, int[] ptr) {
    int  tag = encoded[start];
    int  pos = readTag(encoded,start,ptr);
    StringBuffer r = (sb == null ? new StringBuffer(ptr[0] - pos) : sb);
    // Tags 19 to 22, 26, 27 and 30 are read as characters; tag 30 takes two bytes per character.
    if (tag >= 19 && tag <= 22 || tag == 26 || tag == 27 || tag == 30) {
      int shiftcount = (tag != 30 ? 1 : 2);     // bytes per character
      String openc = ";+,\"#";                  // '#' is only escaped as first character
      while (pos < ptr[0]) {
        char ch = (char) CL.readIntN(encoded, pos, shiftcount);

        // special and control characters are escaped as backslash + hex value
        if (format == 1 && (openc.indexOf(ch) >= 0 || ch >= 0 && ch < 32)) {
          // For example, ',' becomes "\2C" and a tab becomes "\09".
          r.append('\\').append("0123456789ABCDEF".charAt(ch>>>4)).append("0123456789ABCDEF".charAt(ch&15));
        } else r.append(ch);
        pos += shiftcount;
        // After the first character, '#' is copied unescaped.
        openc = ";+,\"";
      }
    } else {
      int shift = 4; // 4bit shift
      // The '#' form covers the whole element, tag and length included, so reading restarts at
      // start.
      if (format == 1) { r.append('#'); pos = start; }
      while (pos < ptr[0]) {
        r.append("0123456789ABCDEF".charAt((encoded[pos] >> shift) & 0xF));
        // shift alternates 4 and 0, high nibble then low; pos advances after the low nibble, so
        // 0x3F gives "3F".
        if ((shift ^= 4) == 4) pos++;
      }
    }
    // Returns null when appending to the caller's buffer.
    return sb == null ? r.toString() : null;
  }

  /** Generate hash code for the contents of an ASN.1 value.
      Returns 0 for empty contents.
  */
  static int contentHash(byte[] encoded, int start, int[] range) {
    int hashCode = 0;
    // range[0] is left at the element end for callers. Contents 01 02 give 1, then 0 + 1*61 + 2 =
    // 63.
    for (int i=readTag(encoded,start,range); i<range[0]; i++)
      hashCode = ((hashCode) >>> 16) + hashCode*61 + (encoded[i] & 0xFF);
    return hashCode;
  }

//--------------------------(time/date methods)-------------------------

  /**
    Parse a UTCTime (tag 23) or GeneralizedTime (tag 24) value.
    Two-digit years below 50 are taken as 20xx, else 19xx.
    Seconds, fractions and time zone offset are optional.
  */
  static Date parseTime(byte[] encoded, int pos, int[] ptr) {
    // FIELDS: year, month, day, hour, minute, second,
    //         milliseconds, offset hours, offset minutes
    int[] fields = new int[9];
    int  mode  = encoded[pos],
         digitsRequired,
         fieldCount;
    int  sign,
         t;

    if (mode != 23 && mode != 24)
      throw new SSLRuntimeException(2);
    pos = readTag(encoded,pos,ptr);
    // Starting at 19 turns a two-digit year into 19yy: "07" gives 1907, later raised to 2007; "99"
    // stays 1999.
    if (mode == 23) {
      digitsRequired  = 2;
      fields[0]       = 19;
    } else
      digitsRequired  = 4;

    sign = 1;
    fieldCount = 0;
    do {
      int ch = encoded[pos];
      // UTCTime has no fractions. Missing seconds, seen as a non-digit at field 5, skip straight
      // to the zone.
      if (mode == 23 && (fieldCount == 6 || fieldCount == 5 && (ch < '0' || ch > '9')))
        fieldCount = 7;  // no fractions, seconds are optional
      // The fraction after '.' or ',' is scaled to milliseconds: ".5" reads 5, then is padded
      // below to 500.
      if (mode == 24 && fieldCount == 6) {
        if (ch != '.' && ch != ',') fieldCount++;
        else { digitsRequired = 3; pos++; }
      }
      // '+' negates the offset, '-' keeps it, and anything else such as 'Z' ends parsing with zero
      // offset. For example, 10:00+0130 becomes hour 9, minute -30, i.e. 08:30 UTC.
      if (fieldCount == 7) {
        if      (ch == '+') sign = -1;
        else if (ch != '-') break;
        pos++;
      }
      // Each field takes at most digitsRequired digits and stops early at a non-digit.
      while ((t = encoded[pos]) >= '0' && t <= '9') {
        fields[fieldCount] = fields[fieldCount] * 10 + (t & 15);
        pos++;
        if (--digitsRequired <= 0) break;
      }
      while (fieldCount == 6 && digitsRequired-- > 0) fields[fieldCount] *= 10;
      fields[fieldCount++] *= sign;     // zone offset is subtracted for '+'
      digitsRequired = 2;
    } while (fieldCount < 9);

    if (mode == 23 && fields[0] < 1950) fields[0] += 100;

    TimeZone tz = TimeZone.getTimeZone("UTC");
    if (tz == null) tz = new SimpleTimeZone(0, "UTC");
    Calendar gc = new GregorianCalendar(tz);
    // Calendar months are 0-based. Negative or overflowing hours and minutes from the offset are
    // normalised by the lenient calendar.
    gc.set(fields[0],fields[1]-1,fields[2],fields[3]+fields[7],fields[4]+fields[8],fields[5]);
    // Needed because the calendar starts at the current time and set(...) leaves its milliseconds
    // untouched.
    gc.set(Calendar.MILLISECOND,fields[6]);
    return gc.getTime();
  }

  /** Encode a date as UTCTime or GeneralizedTime ending just before index end.
      @param date date to encode
      @param mode 23 for UTCTime, 24 for GeneralizedTime, 0 to use
             UTCTime for years before 2050
      @param encoded output buffer
      @param end index after the encoded value
      @return start index of the encoded value
  */
  static final int encodeTime(Date date, int mode, byte[] encoded, int end) {
    TimeZone tz = TimeZone.getTimeZone("UTC");
    if (tz == null) tz = new SimpleTimeZone(0, "UTC");
    Calendar gc = new GregorianCalendar(tz);
    gc.setTime(date);
    int year = gc.get(Calendar.YEAR);
    int tag, value, field, length;
    // Mode 23 forces UTCTime even for 2050 and later. Otherwise the century digits come first,
    // with field -1 so the year is then written again from YEAR.
    if (mode != 23 && (mode != 0 || year >= 2050)) {
      tag = 24; value = year / 100; field = -1; length = 15;
    } else {
      tag = 23; value = year % 100; field = 0; length = 13;
    }

    // Value length 15 is 14 digits plus 'Z' and 13 is 12 digits plus 'Z'. Tag and length byte add
    // 2, so a UTCTime fills 15 bytes ending before end.
    int start = end - (length + 2);
    encoded[start] = (byte) tag;
    encoded[start+1] = (byte) length;
    int pos = start;
    for (;;) {
      // The first step past start skips the tag and length bytes.
      pos += 2;
      encoded[pos]   = (byte) (value / 10 + '0');
      encoded[pos+1] = (byte) (value % 10 + '0');
      if (++field == calendarFields.length) break;
      // The month gets +1 because Calendar months are 0-based; % 100 reduces the year to two
      // digits. For example, 2051-03-04 in mode 0 starts "20", "51", "03", "04".
      value = (gc.get(calendarFields[field]) + (field == 1 ? 1 : 0)) % 100;
    }
    encoded[pos+2] = 'Z';
    return start;
  }

  /** Calendar fields written as two digits each, starting with the year. */
  private static int[]    calendarFields = {Calendar.YEAR,Calendar.MONTH,Calendar.DAY_OF_MONTH,Calendar.HOUR_OF_DAY,Calendar.MINUTE,Calendar.SECOND};

  /** Find an entry of a SEQUENCE whose first element has the given content hash.
      @param encoded DER buffer
      @param start start index of the enclosing SEQUENCE
      @param type content hash of the wanted identifier
      @param ptr at least two elements; ptr[1] receives a byte of the
             element after the identifier if that is a BOOLEAN, else 0
      @return content index of the element after the identifier,
              or 0 if not found
  */
  static int findValue(byte[] encoded, int start, int type, int[] ptr) {
    // Each SEQUENCE element is itself entered, and the content hash of its first child is compared
    // with type.
    int pos = readTag(encoded,start,ptr);
    int end = ptr[0];
    int fieldStart;
    do {
      // An empty or exhausted SEQUENCE returns 0. A real content index is never 0, since a tag
      // precedes it.
      if (pos >= end) return 0;                 // value does not exist
      fieldStart = readTag(encoded,pos,ptr);
      pos = ptr[0];
    } while (contentHash(encoded,fieldStart,ptr) != type);
    // ptr[0] is just past the matched identifier. A following BOOLEAN (tag 1) is consumed, and its
    // first content byte is kept in ptr[1].
    if (encoded[ptr[0]] == 1)
      ptr[1] = encoded[readTag(encoded,ptr[0],ptr)];
    else
      ptr[1] = 0;
    return readTag(encoded,ptr[0],ptr);
  }
}
