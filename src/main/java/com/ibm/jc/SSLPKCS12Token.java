/*
 * Reads and writes PKCS12 files for an SSLToken. open checks the outer structure and its HMAC-SHA1
 * value, walks each content block, decrypts password-protected parts in place, and collects
 * certificates, private keys and data entries into triples before pairing them into token entries.
 * encode rebuilds the same structure backward from the end of a scratch buffer and appends the
 * MAC. Both paths use pkcs12Derive for keys, IVs and MAC keys, and processPbeBlock for each
 * encrypted region, with the password given as big-endian UTF-16 by toUnicodeBytes. open
 * overwrites pubEnc, privEnc and iterCnt with what the file used, so a later encode repeats those
 * settings unless they are changed.
 */
package com.ibm.jc;

import java.math.BigInteger;

/**
 *  Objects of this class represent a cryptographic token for
 *  importing and exporting files in PKCS12 format.  PKCS12
 *  tokens use the pbeWithSHAAnd128BitRC4, pbeWithSHAAnd40BitRC4,
 *  pbeWithSHAAnd3-KeyTripleDES-CBC, pbeWithSHAAnd2-KeyTripleDES-CBC,
 *  pbeWithSHAAnd128BitRC2-CBC and pbeWithSHAAnd40BitRC2-CBC
 *  encryption methods as defined in the PKCS12 standard.
 *
 *  @see SSLToken
 */
public class SSLPKCS12Token extends SSLToken {
    
    
    /**
     * Byte templates of encoding fragments, addressed only by offset: open compares file bytes
     * against them and encode copies them into output, so both sides must agree on offsets and
     * lengths (0 for 11 bytes, 2 for 7, 11 for 10 or 11, 22 for 10, 32 for 10, 42 for 11, 53 for
     * 12).
     */
    private static final byte [] asnTemplates = CL.unpackBytes ("");
    
    
    /**
     *  Do not use encryption.
     */
    public static final int NONE     = -1;
    /**
     *  Use RC4 encryption.
     */
    public static final int RC4      =  0;
    /**
     *  Use Triple DES encryption.
     */
    public static final int DES      =  2;
    /**
     *  Use RC2 encryption.
     */
    public static final int RC2      =  4;
    
    /**
     *  When added to an encryption type, selects the weaker
     *  encryption algorithm.
     */
    public static final int WEAK	 =  1;
    
    
    /**
     *  The type of encryption that will be used for the public
     *  contents when saving the object.
     *  @see #RC4
     *  @see #DES
     *  @see #RC2
     *  @see #NONE
     */
    public int pubEnc;
    /**
     *  The type of encryption that will be used when saving private
     *  keys to the specified destination.
     *  @see #RC4
     *  @see #DES
     *  @see #RC2
     *  @see #NONE
     */
    public int privEnc;
    /**
     *  The number of times a key derivation algorithm will be applied
     *  to the affected secondary keys.
     */
    public int iterCnt;
    
    
    {
	// Defaults for a new token: public contents use RC2 + WEAK (value 5, a 5-byte RC2 key),
	// private keys use DES (value 2, a 24-byte triple DES key), and 2000 iterations; open replaces
	// all three with what the file used.
	pubEnc  = RC2 | WEAK;
	privEnc = DES;
	iterCnt = 2000;
    }
    
    
    /**
     * Each char becomes two big-endian bytes and the two extra slots stay zero, so "ab" yields 00
     * 61 00 62 00 00; this form, trailing zero pair included, is what every password-based
     * derivation here receives. A null string throws NullPointerException.
     */
    private static final byte[] toUnicodeBytes (String pass)
    {
	int ln, i, o;
	byte[] keybuf = new byte[2*pass.length() + 2];
	
	for (i = o = 0, ln = pass.length();  i < ln;  i++ )
	{
	    char c = pass.charAt(i);
	    keybuf[o++] = (byte)(c >> 8);
	    keybuf[o++] = (byte)c;
	}
	return keybuf;
    }
    
    
    /**
     * Finds the content of the element at tag and returns the offset after it, with zones[1] set
     * to where the content starts and zones[0] to where it ends. For a constructed element of
     * indefinite length (length byte 0x80), the contents of its primitive parts are copied one
     * after another over the element's own header until a zero tag byte, so the caller sees one
     * contiguous value; this rewrites the buffer, which is why open works on a copy. A nested
     * constructed part throws. Zero byte pairs after the element are skipped.
     */
    private static final int skipEncodedValue (byte[] buffer, int tag,
	int[] zones)
    {
	int len, dst, next, content;
	
	if ((buffer[tag] & 0x20) != 0  &&  buffer[tag + 1] == (byte)0x80)
	{
	    // indefinite length: join the parts in place over the header
	    dst = tag;  next = tag + 2;
	    
	    do
	    {
		if ((buffer[next] & 0x20) != 0)
		    throw new SSLRuntimeException (2);
		
		content = SSLCert.readTag (buffer, next, zones);
		
		next = zones[0];
		len = next - content;
		System.arraycopy (buffer, content, buffer, dst, len);
		
		dst += len;
	    }
	    while (buffer[next] != 0);
	    
	    // zones[0] is the end of the joined data and zones[1] the old tag offset, which now holds
	    // its first byte; the scan resumes at the terminating zero pair.
	    zones[0] = dst;
	    zones[1] = tag;
	    tag = next;
	}
	else
	{
	    // readTag returns the content start and leaves the element's end in zones[0], the
	    // convention relied on throughout this class.
	    zones[1] = SSLCert.readTag (buffer, tag, zones);
	    tag = zones[0];
	}
	
	while (tag < (buffer.length - 1)  &&  buffer[tag] == 0)  tag += 2;
        return tag;
    }
    
    
    /**
     * Derives keyLen bytes as in PKCS12: a 64-byte block filled with select (1 for keys, 2 for
     * IVs, 3 for MAC keys in this class's calls), then password[offset..offset+pwLen) and saltData
     * each repeated to a multiple of 64 bytes, hashed with SHA-1 itCnt times per 20-byte output
     * block. Callers pass the file's salt as password, offset and pwLen, and the password bytes as
     * saltData. An empty region adds nothing, as its loop never runs. With select 3 the first 20
     * bytes of the result are an HMAC-SHA1 over password[unwrapKey..wrapPass) keyed by the derived
     * 20 bytes.
     */
    private static final byte[] pkcs12Derive (int keyLen, int itCnt, int select,
	byte[] saltData, byte[] password, int offset, int pwLen,
	int unwrapKey, int wrapPass)
    {
	// With select 3 the array is 84 bytes: a 64-byte HMAC key block holding the derived key in its
	// first 20 bytes and zeros after, then room for the 20-byte inner hash.
	byte[] output = new byte[(select == 3)  ?  84  :  keyLen];
	
	int v = 64, u = 20, it, i, hc, c, sum, salt, saltPad, zero;
	
	salt = ( saltData == null )  ?  0  :  saltData.length;
	// Region lengths round up to whole 64-byte blocks: a 16-byte salt gives 64, a 66-byte password
	// gives 128.
	saltPad = ((salt + v - 1) / v) * v;
	zero = ((pwLen + v - 1) / v) * v;
	
	byte[] buffer = new byte[v + saltPad + zero];
	// Room for whole 20-byte hash blocks: keyLen 24 needs two, 40 bytes.
	byte[] hashes = new byte[((keyLen + u - 1) / u) * u];
	
	// diversifier block, then the password region and saltData,
	// each repeated up to whole blocks
	i = 0;
	while (i < v)  buffer[i++] = (byte)select;
	for (c = 0, zero += v;  i < zero; )
	{
	    buffer[i++] = password[offset + c];
	    c = (c + 1) % pwLen;
	}
	for (c = 0, zero += saltPad;  i < zero; )
	{
	    buffer[i++] = saltData[c];
	    c = (c + 1) % salt;
	}
	// For keyLen 24: block 0 is hashed, 20 < 24 so the buffer is updated, block 20 is hashed, and
	// 40 >= 24 ends the loop before 24 bytes are copied out.
	for (it = 0;  it < keyLen;  it += u)
	{
	    CL.sha1Compress (null, buffer, 0, buffer.length,
		hashes, it);
	    
	    // itCnt - 1 further hashes, so itCnt counts every hash; values below 2 give one.
	    for (i = itCnt;  --i > 0; )
	    {
		CL.sha1Compress (null, hashes, it, u,
		    hashes, it);
	    }
	    if ((it + u) < keyLen)
	    {
		// add the hash plus one to every following block
		for (zero = buffer.length - v;  zero >= v;  zero -= v)
		{
		    // hc starts at 1 to add one, and carries run from the last byte toward the first, so
		    // each 64-byte block is treated as a big-endian number; c % u repeats the 20-byte hash
		    // over 64 bytes. The outer loop stops at v, leaving the diversifier block unchanged.
		    for (hc = 1, c = v - 1;  c >= 0;  c--)
		    {
			sum = hc + ((hashes[it + c % u] & 255) + (buffer[zero + c] & 255));
			buffer[zero + c] = (byte)sum;
			
			hc = sum >>> 8;
		    }
		}
	    }
	}
	System.arraycopy (hashes, 0, output, 0, keyLen);
	
	if ( select == 3 )
	{
	    // HMAC-SHA1 of the region unwrapKey..wrapPass with the derived key
	    for (it = v;  --it >= 0; )
	    {
		// XOR with 0x36 forms the inner pad; the later XOR with 0x6a on the same bytes gives 0x36
		// ^ 0x6a = 0x5c, the outer pad.
		output[it] ^= 0x36;
	    }
	    int[] state = CL.initSha1State ((int[])null);
	    
	    CL.sha1Compress (state, output, 0, v, null, 0);
	    // The inner digest lands at output[64..84), so the final hash over 84 bytes covers the
	    // outer pad followed by it and writes the MAC over the first 20 bytes.
	    CL.sha1Compress (state,
		password, unwrapKey, wrapPass - unwrapKey, output, v);
	    
	    for (it = v;  --it >= 0; )
	    {
		output[it] ^= 0x6a;
	    }
	    CL.sha1Compress (null, output, 0, 84,
		output, 0);
	}
	return output;
    }
    
    
    // With decrypt set, the data is encrypted and its algorithm header
    // written in front of it; otherwise the header at offset is read
    // and the data is decrypted.
    private final int processPbeBlock (boolean decrypt, int encAlg,
	byte[] password, int offset, byte[] buffer, int pad, int bytesIn,
	int[] zones)
    {
	// When encrypting, returns the offset of the algorithm header written in front of the
	// ciphertext; when decrypting, returns the end of the plaintext after padding is removed. Data
	// is transformed in place at buffer[pad..pad+bytesIn). When decrypting, encAlg only picks
	// which field records the algorithm found: 0 for pubEnc, otherwise privEnc.
	int bytesOut, dataOff, paramOff, paramLn, iterations, hashNext, alg;
	
	if ( decrypt )
	{
	    if (encAlg >= 2)
	    {
		// block ciphers get padded to whole blocks
		int padLen = 8 - bytesIn % 8;
		
		System.arraycopy (buffer, pad, buffer, pad - padLen, bytesIn);
		pad -= padLen;
		
		for (dataOff = padLen;  dataOff-- > 0; )
		{
		    buffer[pad + bytesIn++] = (byte)padLen;
		}
	    }
	    // offset serves here as the tag wrapped around the ciphertext (4 or 128 from encode); the
	    // returned start is where the parameters are built in front.
	    dataOff = SSLCert.transform (buffer, pad, offset,
		bytesIn, null);
	    hashNext = dataOff;
	    
	    iterations = iterCnt;
	    int value = iterCnt;
	    
	    // Iteration count as a minimal big-endian INTEGER: 2000 becomes 07 D0 with length 2.
	    do
	    {
		buffer[--hashNext] = (byte)value;
	    }
	    while ( (value >>>= 8) != 0 );
	    
	    buffer[hashNext - 1] = (byte)(dataOff - hashNext);
	    hashNext -= 2;
	    buffer[hashNext] = (byte)0x02;
	    
	    hashNext -= 16;
	    paramOff = hashNext;
	    paramLn = 16;
	    
	    // 16 random salt bytes; paramOff and paramLn point at them for the derivation below, which
	    // runs after the header is built and before the data is encrypted.
	    CL.random (buffer, hashNext, 16);
	    
	    hashNext -= 2;
	    buffer[hashNext] = (byte)0x04;
	    buffer[hashNext + 1] = (byte)16;
	    
	    // After salt and count are wrapped in a SEQUENCE, 12 bytes are reserved for the 11-byte
	    // template at 42 plus the algorithm byte encAlg + 1, so RC2 + WEAK is written as 6.
	    hashNext = SSLCert.transform (buffer, hashNext, 0x30,
		dataOff - hashNext, null) - 12;
	    
	    System.arraycopy (SSLPKCS12Token.asnTemplates, 42, buffer,
		hashNext, 11);
	    alg = encAlg;
	    buffer[hashNext + 11] = (byte)(encAlg + 1);
	    
	    bytesOut = SSLCert.transform (buffer, hashNext, 0x30,
		dataOff - hashNext, null);
	}
	else
	{
	    // The header must match the same template and carry an algorithm byte of 1 to 6, read back
	    // as 0 to 5.
	    dataOff = SSLCert.readTag (buffer, offset, zones);
	    
	    if ( !CL.regionEquals (asnTemplates, 42, buffer, dataOff, 11)
		||  (alg = buffer[dataOff + 11] - 1) < 0  ||  alg > 5 )
	    {
		throw new SSLRuntimeException (23);
	    }
	    
	    // Steps into the parameter SEQUENCE to the salt octets, then reads the following INTEGER
	    // as the iteration count.
	    paramOff = SSLCert.readTag (buffer,
		SSLCert.readTag (buffer, dataOff + 12, zones), zones);
	    paramLn = zones[0] - paramOff;
	    
	    bytesOut = SSLCert.readTag (buffer, zones[0], zones);
	    iterations = CL.readIntN
		(buffer, bytesOut, zones[0] - bytesOut);
	    
	    // The ANDed term keeps only a bit already in alg, so the stored value equals alg.
	    if (encAlg == 0)  pubEnc = alg | pubEnc & alg & 1;
	    else              privEnc = alg | privEnc & alg & 1;
	    
	    // iterCnt keeps the largest count seen across encrypted blocks, so encode reuses it.
	    if (iterations > iterCnt)  iterCnt = iterations;
	}
	
	byte[] iv = null;
	// Key sizes: 24 bytes for 3-key triple DES (2), 5 bytes for the 40-bit variants (1 and 5), 16
	// bytes otherwise (0, 3, 4).
	int keyLen = (alg == 2)
	    ?  24  :  (alg != 1  &&  alg != 5)  ?  16  :  5;
	// ID 1 derives the key and ID 2 the 8-byte IV; RC4 gets no IV.
	byte[] key = SSLPKCS12Token.pkcs12Derive (keyLen, iterations, 1, password,
	    buffer, paramOff, paramLn, 0, 0);
	
	if (alg >= 2)
	    iv = SSLPKCS12Token.pkcs12Derive (8, iterations, 2, password,
		buffer, paramOff, paramLn, 0, 0);
	
	if (alg == 0  ||  alg == 1)
	{
	    CL.rc4Process (CL.rc4InitState
		(key, 0, keyLen), buffer, pad, bytesIn, buffer, pad);
	}
	else if (alg == 2  ||  alg == 3)
	{
	    CL.desCrypt (decrypt, CL.desKeySchedule
		(decrypt, key, 0, keyLen), iv, buffer, pad, bytesIn,
		buffer, pad);
	}
	else if (alg == 4  ||  alg == 5)
	{
	    // The RC2 effective key size in bits follows the key length: 40 or 128.
	    CL.rc2Crypt (decrypt, CL.rc2KeySchedule
		(decrypt, key, 0, keyLen, keyLen * 8), iv,
		buffer, pad, bytesIn, buffer, pad);
	}
	else
	{
	    throw new SSLRuntimeException (23);
	}
	
	if ( !decrypt )
	{
	    // For block ciphers the last byte gives the pad length and the bytes before it must repeat
	    // it: with pad byte 3 ending at E, bytes E-2 and E-3 are checked and E-3 is returned; a
	    // mismatch throws.
	    bytesOut = pad + bytesIn;
	    
	    if (alg >= 2)
	    {
		// strip the padding and check it
		hashNext = bytesOut - 1;
		byte padByte = buffer[hashNext];
		bytesOut -= padByte;
		
		do
		{
		    if ( --hashNext < bytesOut )  return bytesOut;
		}
		while (buffer[hashNext] == padByte  &&  padByte >= 0  &&  padByte <= 8);
		
		throw new SSLRuntimeException (2);
	    }
	}
	return bytesOut;
    }
    
    
    /**
     *  Loads the provided PKCS12 data into this token.
     *  The password can be null, in which case the decoding method
     *  will always trigger a bad password or mac error.
     *  @param encodedCert Buffer containing the raw certificate data.
     *  @param password Key string for the contents of this file.
     *  @exception SSLRuntimeException A format or password error has
     *  	occurred.
     */
    public synchronized void open (byte[] encodedCert, String password)
    throws SSLRuntimeException
    {
	// The copy is parsed and rewritten in place (joined indefinite-length values, decrypted
	// blocks), leaving the caller's array untouched.
	encodedCert = (byte[])encodedCert.clone();
	
	// Collected bags, three slots each: the entry (SSLCert, the readPKCS8 value matched later as
	// BigInteger[], or data bytes), the friendly name, and the local key id bytes; pk8cnt is the
	// first index of the next free triple.
	Object[] running = new Object[10 * 3];
	int pk8cnt = 0;
	int[] zones = new int[2];
	
	// Reset so processPbeBlock records what this file uses; a file with no encrypted parts leaves
	// both at NONE. They stay reset if parsing fails.
	pubEnc  = -1;
	privEnc = -1;
	iterCnt = 1;
	
	certCount = 0;
	
	try
	{
	    // Every break from this block falls to the format error at the end; only the return after
	    // the last pass succeeds.
	    parse:
	    do
	    {
		int ctx, oid, authOff, authEnd, macEnd, digestOff, saltOff,
		    saltLen, itCnt;
		
		// Outer SEQUENCE, version INTEGER 3, then the authenticated-safe ContentInfo whose type
		// must match the full 11-byte template at 11.
		if (encodedCert[0] != 0x30)  break;
		
		ctx = SSLCert.readTag (encodedCert, 0, zones);
		
		if (encodedCert[ctx] != 0x02)  break;
		
		// version INTEGER 3
		if (encodedCert[ctx + 1] != 0x01  |  encodedCert[ctx + 2] != 0x03  ||
		    encodedCert[ctx + 3] != 0x30)
		    break;
		
		oid = SSLCert.readTag (encodedCert, ctx + 3, zones);
		
		if (!CL.regionEquals (asnTemplates, 11, encodedCert,
		    oid, 11))  break;
		if (encodedCert[oid + 11] != (byte)0xA0)  break;
		
		ctx = SSLCert.readTag (encodedCert, oid + 11, zones);
		// The [0] content is an OCTET STRING, primitive (0x04) or constructed (0x24); masking bit
		// 0x20 accepts both, and skipEncodedValue joins the constructed form.
		if ((encodedCert[ctx] & 0xDF) != 0x04)  break;
		
		ctx = skipEncodedValue (encodedCert, ctx, zones);
		// authOff..authEnd is the data the MAC covers.
		authOff = zones[1];
		authEnd = zones[0];
		
		if (encodedCert[ctx] != 0x30)  break;
		oid = SSLCert.readTag (encodedCert, ctx, zones);
		
		if (encodedCert[oid] != 0x30)  break;
		
		// End of the MacData SEQUENCE, used to tell whether an iteration count follows the salt.
		macEnd = zones[0];
		oid = SSLCert.readTag (encodedCert, oid, zones);
		// The digest algorithm must match 7 template bytes from offset 2, skipping the
		// AlgorithmIdentifier's own tag and length; the digest must be a 20-byte OCTET STRING.
		if (!CL.regionEquals (SSLPKCS12Token.asnTemplates, 2,
		    encodedCert, oid + 2, 7))
		{
		    throw new SSLRuntimeException (23);
		}
		
		if (encodedCert[oid] != 0x30)  break;
		byte algLen = encodedCert[oid + 1];
		if (encodedCert[oid + algLen + 2] != 0x04)  break;
		if (encodedCert[oid + algLen + 3] != 20)  break;
		
		digestOff = oid + algLen + 4;
		if (encodedCert[digestOff + 20] != 0x04)  break;
		
		saltOff = SSLCert.readTag (encodedCert, digestOff + 20, zones);
		saltLen = zones[0] - saltOff;
		
		// The iteration INTEGER is optional and defaults to 1; its length comes from a single
		// length byte.
		if (macEnd > zones[0])
		{
		    ctx = zones[0];
		    if (encodedCert[ctx] != 0x02)  break;
		    ctx += 2;
		    itCnt = CL.readIntN (encodedCert, ctx,
			encodedCert[ctx - 1]);
		}
		else itCnt = 1;
		
		byte[] keybuf;
		// A wrong or null password fails here, before any decryption is tried.
		if (password == null  ||  !CL.regionEquals (encodedCert, digestOff,
		    SSLPKCS12Token.pkcs12Derive (20, itCnt, 3,
		    keybuf = SSLPKCS12Token.toUnicodeBytes (password),
		    encodedCert, saltOff, saltLen, authOff, authEnd), 0, 20))
		{
		    throw new SSLRuntimeException (3);
		}
		
		int bag, next, start, end, type;
		
		// Each ContentInfo of the authenticated safe: type 1 holds plain SafeContents, type 6
		// holds them encrypted.
		for (bag = SSLCert.readTag (encodedCert, authOff, zones);
		    bag < authEnd;  bag = next)
		{
		    ctx = SSLCert.readTag (encodedCert, bag, zones);
		    
		    if (!CL.regionEquals
			(SSLPKCS12Token.asnTemplates, 11, encodedCert, ctx, 10))
		    {
			break parse;
		    }
		    type = encodedCert[ctx + 10];
		    if (type != 1  &&  type != 6)  break parse;
		    
		    oid = SSLCert.readTag (encodedCert, ctx + 11, zones);
		    
		    if (type == 6)
		    {
			// 131328 is 0x020100, the three bytes 02 01 00.
			ctx = SSLCert.readTag (encodedCert, oid, zones);
			
			// version INTEGER 0
			if (CL.readIntN (encodedCert, ctx, 3) != 131328)
			{
			    throw new SSLRuntimeException (23);
			}
			
			oid = SSLCert.readTag (encodedCert, ctx + 3, zones);
			
			if (!CL.regionEquals
			    (SSLPKCS12Token.asnTemplates, 11, encodedCert, oid, 11))
			{
			    break parse;
			}
			
			oid += 11;
			SSLCert.readTag (encodedCert, oid, zones);
			
			// The encrypted content after the algorithm header is joined if needed and decrypted
			// in place by processPbeBlock, which also updates pubEnc and iterCnt; end is the end
			// of the plaintext.
			next = skipEncodedValue (encodedCert, zones[0], zones);
			
			start = zones[1];
			end   = processPbeBlock (false, 0, keybuf, oid, encodedCert,
			    start, zones[0] - start, zones);
		    }
		    else
		    {
			next  = skipEncodedValue (encodedCert, oid, zones);
			start = zones[1];
			end   = zones[0];
		    }
		    // A zero length byte means empty SafeContents; otherwise the scan starts inside it
		    // when its first element is a SEQUENCE.
		    if (encodedCert[start + 1] == 0)
		    {
			start = end;
		    }
		    else
		    {
			ctx = SSLCert.readTag (encodedCert, start, zones);
			if (encodedCert[ctx] == 0x30)  start = ctx;
		    }
		    while (start < end)
		    {
			ctx = SSLCert.readTag (encodedCert, start, zones);
			int bagEnd = zones[0];
			int alg;
			
			// Bag type byte after the 12-byte template: 1 plain key, 2 encrypted key, 3
			// certificate, 4 read the same way but dropped, 5 data entry; anything else throws.
			if (!CL.regionEquals (SSLPKCS12Token.
			    asnTemplates, 53, encodedCert, ctx, 12)
			    ||  (alg = encodedCert[ctx + 12]) < 1  ||  alg >= 6)
			{
			    throw new SSLRuntimeException (23);
			}
			ctx = SSLCert.readTag (encodedCert, ctx + 13, zones);
			// End of the bag value, where an optional attribute SET starts.
			int attrOff = zones[0];
			
			if (alg == 5)
			{
			    // The data bag's first value goes to slot 2 and its second to slot 0; pass -1
			    // hands them to addData in that order after the name.
			    for (int k = 1;  k >= 0;  k--)
			    {
				int val = SSLCert.readTag (encodedCert,
				    SSLCert.readTag (encodedCert, ctx, zones), zones);
				
				int len = zones[0] - val;
				byte[] keyBytes = new byte[len];
				
				running[pk8cnt + k*2] = keyBytes;
				
				System.arraycopy (encodedCert, val,
				    keyBytes, 0, len);
				
				ctx = zones[0];
			    }
			}
			else if (alg != 3  &&  alg != 4)
			{
			    if (alg == 2)
			    {
				int algId = SSLCert.readTag (encodedCert, ctx, zones);
				SSLCert.readTag (encodedCert, algId, zones);
				int val = SSLCert.readTag (encodedCert, zones[0], zones);
				
				// Decrypts the key in place and updates privEnc; the PKCS8 data is then read from
				// the start of the plaintext.
				processPbeBlock (false, 1, keybuf, algId, encodedCert,
				    val, zones[0] - val, zones);
				
				running[pk8cnt] = CL.readPKCS8
				    (encodedCert, val, null);
			    }
			    else if (alg == 1)
			    {
				running[pk8cnt] = CL.readPKCS8
				    (encodedCert, SSLCert.readTag (encodedCert, ctx, zones), null);
			    }
			}
			else
			{
			    ctx = SSLCert.readTag (encodedCert, ctx, zones);
			    
			    // The type byte must equal the bag type plus 19 (22 for bag type 3, 23 for 4)
			    // followed by 1, as encode writes; other bags are skipped without taking a triple.
			    if ( !CL.regionEquals
				(SSLPKCS12Token.asnTemplates, 32, encodedCert, ctx, 10)
				|| ((encodedCert[ctx + 10] - alg) != 19)
				|| encodedCert[ctx + 11] != 1 )
			    {
				start = bagEnd;
				continue;
			    }
			    
			    ctx = SSLCert.readTag (encodedCert,
				SSLCert.readTag (encodedCert, ctx + 12, zones), zones);
			    
			    int len = zones[0] - ctx;
			    byte[] keyBytes = new byte[len];
			    
			    System.arraycopy (encodedCert, ctx, keyBytes, 0, len);
			    
			    if (alg == 3)
			    {
				SSLCert cert = new SSLCert (keyBytes, null);
				running[pk8cnt] = cert;
				certCount++;
				cert.token = this;
				// The sign bit marks that no flags attribute has been read; pass 1 turns a
				// still-marked certificate into CA.
				cert.spare = Integer.MIN_VALUE;
			    }
			    else
			    {
				running[pk8cnt] = null;
			    }
			}
			if ( attrOff < bagEnd )
			{
			    int attrNext;
			    for (int attr = SSLCert.readTag (encodedCert, attrOff, zones);
				attr < bagEnd;  attr = attrNext)
			    {
				ctx = SSLCert.readTag (encodedCert, attr, zones);
				attrNext = zones[0];
				int attrType;
				// Attribute types 20 to 22 are read: 20 friendly name, 21 local key id, 22 flags
				// on certificates; others are ignored.
				if (!CL.regionEquals
				    (SSLPKCS12Token.asnTemplates, 22, encodedCert, ctx, 10)
				    ||  (attrType = encodedCert[ctx + 10]) < 20
				    ||  attrType > 22)
				{
				    continue;
				}
				
				ctx = SSLCert.readTag (encodedCert, ctx + 11, zones);
				
				// Tag 30 is 0x1E; each two bytes form one big-endian char, and an odd trailing
				// byte is dropped.
				if (attrType == 20  &&  encodedCert[ctx] == 30)
				{
				    // friendly name as BMPString
				    int val = SSLCert.readTag (encodedCert, ctx, zones);
				    int len = zones[0] - val;
				    
				    StringBuffer sb = new StringBuffer (len);
				    
				    while (true)
				    {
					len -= 2;
					if (len < 0)  break;
					
					sb.append ((char)CL.readShortBE
					    (encodedCert, val));
					val += 2;
				    }
				    running[pk8cnt + 1] = sb.toString();
				    continue;
				}
				if ((attrType == 22  ||  attrType == 21)  &&  encodedCert[ctx] == 4)
				{
				    int val = SSLCert.readTag (encodedCert, ctx, zones);
				    int len = zones[0] - val;
				    if (attrType == 21)
				    {
					byte[] keyBytes = new byte[len];
					System.arraycopy (encodedCert, val,
					    keyBytes, 0, len);
					running[pk8cnt + 2] = keyBytes;
				    }
				    else if (alg == 3)
				    {
					((SSLCert)running[pk8cnt]).spare = CL.readIntN
					    (encodedCert, val, len);
				    }
				}
			    }
			}
			start = bagEnd;
			pk8cnt += 3;
			// The triple is kept and the array passed to growArray with the new count; a skipped
			// bag reaches continue first and reuses its triple.
			running = SSLToken.growArray (running, pk8cnt, 60);
		    }
		}
		
		// Sized by the certificates parsed; certCount restarts at 0 before entries are added
		// through addCert.
		certs = new SSLCert[certCount];
		certCount = 0;
		
		dataEntries = new Object[dataSize * 4];
		dataSize = 0;
		
		SSLCert cert = null;
		
		// Passes: -1 stores data bags, 0 adds certificates whose local key id matches a key's, 1
		// adds the remaining certificates, 2 builds entries from keys no certificate claimed, and
		// 3 finds nothing to do. Each added entry's slot is cleared so no later pass sees it.
		for (int pass = -1;  pass < 4;  pass++)
		{
		    for (int i = 0;  i < pk8cnt;  i += 3)
		    {
			Object entry = running[i];
			if (entry == null)  continue;
			
			if (pass == -1)
			{
			    if (entry instanceof byte[])
			    {
				addData ((String)running[i + 1],
				    (byte[])running[i + 2], (byte[])running[i]);
				
				running[i] = null;
			    }
			    continue;
			}
			else if (pass == 0)
			{
			    byte[] bg;
			    if ( !(entry instanceof SSLCert)
				||  (bg = (byte[])running[i + 2]) == null )
			    {
				continue;
			    }
			    
			    // Scans all triples for a BigInteger[] key with the same id bytes; the key's name
			    // wins over the certificate's. encode gives both bags of one entry the same id, so
			    // its output pairs up here.
			    int k = 0;
			    int length = bg.length;
			    
			    while (k < pk8cnt)
			    {
				byte[] other;
				if ((other = (byte[])running[k + 2]) == null  ||
				    !(running[k] instanceof BigInteger[])  ||
				    length != other.length  ||
				    !CL.regionEquals (bg, 0, other, 0, length))
				{
				    k += 3;
				    continue;
				}
				cert = (SSLCert)entry;
				cert.kind = 2;
				cert.spare |= PRIVATE;
				cert.spare &= 0x7fffffff;
				cert.privateParts = (BigInteger[])running[k];
				cert.label = (running[k + 1] != null)  ?
				    (String)running[k + 1]  :
				    (String)running[i + 1];
				
				running[k] = null;
				break;
			    }
			    if (k >= pk8cnt)  continue;
			}
			else if (pass == 1)
			{
			    if ( !(entry instanceof SSLCert) )  continue;
			    
			    cert = (SSLCert)entry;
			    cert.label = (String)running[i + 1];
			    if ((cert.spare & 0x80000000) != 0)
				cert.spare = CA;
			}
			else
			{
			    if ( pass != 2  ||  !(entry instanceof BigInteger[]) )  continue;
			    
			    BigInteger[] priv = (BigInteger[])entry;
			    BigInteger[] bd;
			    
			    // The public half comes from the private parts: with four parts, a copy whose last
			    // element is priv[2]^priv[3] mod priv[0]; otherwise elements 0 and 2.
			    if (priv.length == 4)
			    {
				bd = (BigInteger[])priv.clone();
				bd[3] = priv[2].modPow (priv[3], priv[0]);
			    }
			    else
			    {
				bd = new BigInteger[2];
				bd[0] = priv[0];
				bd[1] = priv[2];
			    }
			    cert = new SSLCert (bd, priv, (String)running[i + 1]);
			    cert.token = this;
			    cert.spare = KEY_PAIR;
			}
			addCert (cert);
			running[i] = null;
		    }
		}
		return;
	    }
	    while ( false );
	}
	catch (SSLRuntimeException e)
	{
	    // Errors raised here keep their own codes; any other exception, such as an out-of-range
	    // index on truncated data, becomes the format error below.
	    throw e;
	}
	catch (Exception e)
	{
	    // malformed data is reported as a format error below
	}
	throw new SSLRuntimeException (2);
    }
    
    
    /**
     *  Produces and returns the encoded contents of this token.
     *  The keys are compressed for export using whatever settings
     *  were made prior to this operation.
     *  @param password Key string for this file.  It is illegal for
     *  	this to be null for this type of token.
     *  @return Certificate in PKCS12 format.
     */
    public synchronized byte[] encode (String password)
    {
	// A null password throws NullPointerException here.
	byte[] keybuf = SSLPKCS12Token.toUnicodeBytes (password);
	
	// Built backward from the end; an IndexOutOfBoundsException means the buffer was too small,
	// and the loop retries with double the size, new salts and a fresh build.
	byte[] output = new byte[32768 + certCount * 1024];
	
	// This change stays on the token: iterCnt below 1 becomes 1000.
	if (iterCnt < 1)  iterCnt = 1000;
	
	// retry with a larger buffer until everything fits
	while (true)
	{
	    int entry = 0;
	    int end, data;
	    // The last 128 bytes are kept for the MacData, built after the rest; end marks the end of
	    // the authenticated data.
	    end = data = output.length - 128;
	    
	    try
	    {
		SSLCert cert = null;
		// Certificates come first in i, then data entries; dataEntries holds four slots per entry,
		// read as label, first value and second value.
		int total = certCount + dataSize / 4;
		
		for (int i = 0;  i < total;  i++)
		{
		    int it;
		    String label;
		    
		    if ( i >= certCount )
		    {
			it = 4;
			entry = 4 * (i - certCount);
			label = (String)dataEntries[entry];
		    }
		    else
		    {
			it = 1;
			if ( (cert = certs[i]) == null )  continue;
			
			label = cert.label();
		    }
		    // it: 1 key bag, 2 certificate bag, 4 data bag
		    for (;  it < 5;  it++)
		    {
			// A certificate writes a key bag if it has private parts and a certificate bag unless
			// kind is 5; data entries start at 4. Each bag goes in front of the last, so the file
			// lists them in reverse of this order.
			if (it == 1  &&  cert.privateParts == null)  continue;
			if (it == 2  &&  cert.kind == 5)  continue;
			if (it == 3)  break;
			
			int hash = data;
			int bagEnd = data;
			int markBags = data;
			
			// Attributes are built 22, 21, 20 backward so they appear as 20, 21, 22; each value is
			// wrapped in its tag (30 for the name, 4 otherwise), a SET, the 10-byte template at 22
			// plus the type byte, and a SEQUENCE.
			for (int attr = 22;  attr >= 20;  attr--)
			{
			    int flags;
			    if (it == 2  &&  attr == 22  &&  (flags = cert.spare & 3) != 0)
			    {
				data -= 4;
				CL.writeIntBE (flags, output, data);
			    }
			    else if (it < 4  &&  attr == 21  &&
				cert.privateParts != null)
			    {
				// The local key id is the entry index i as four bytes, written on both the key and
				// certificate bag so open can pair them.
				data -= 4;
				CL.writeIntBE (i, output, data);
			    }
			    else if (attr == 20  &&  label != null)
			    {
				int c = label.length();
				while (--c >= 0)
				{
				    char ch = label.charAt (c);
				    data -= 2;
				    CL.writeShortBE (ch, output, data);
				}
			    }
			    if (data < hash)
			    {
				int val = SSLCert.transform (output, data,
				    (attr == 20)  ?  30  :  4, hash - data, null);
				
				val = SSLCert.transform (output, val,
				    0x31, hash - val, null) - 11;
				
				System.arraycopy (SSLPKCS12Token.asnTemplates,
				    22, output, val, 10);
				
				output[val + 10] = (byte)attr;
				
				data = SSLCert.transform (output, val, 0x30,
				    hash - val, null);
				hash = data;
			    }
			}
			// Only bags with at least one attribute get the attribute SET.
			if ( data < markBags )
			{
			    data = SSLCert.transform (output, data, 0x31,
				markBags - data, null);
			}
			int valueEnd = data;
			int content, bagType;
			
			if (it == 4)
			{
			    int val = SSLCert.transform (output, data, 4, -1,
				(byte[])dataEntries[entry + 2]);
			    val = SSLCert.transform (output, val, 0xa0,
				valueEnd - val, null);
			    val = SSLCert.transform (output, val, 6, -1,
				(byte[])dataEntries[entry + 1]);
			    
			    content = SSLCert.transform (output, val, 0x30,
				valueEnd - val, null);
			    bagType = 5;
			}
			else if (it == 1)
			{
			    byte[] bg = cert.encodePrivateKey();
			    
			    content = data - bg.length;
			    System.arraycopy (bg, 0, output, content, bg.length);
			    
			    // With privEnc set, processPbeBlock encrypts the key in place, wraps it in tag 4
			    // and prepends its header; bag type 2 marks it encrypted.
			    if ( privEnc != -1 )
			    {
				int val = processPbeBlock (true, privEnc, keybuf, 4,
				    output, content, bg.length, null);
				content = SSLCert.transform (output, val,
				    0x30, valueEnd - val, null);
				bagType = 2;
			    }
			    else
			    {
				bagType = 1;
			    }
			}
			else
			{
			    int val = SSLCert.transform (output, data, 4, -1, cert.encoded);
			    val = SSLCert.transform (output, val, 0xa0,
				valueEnd - val, null) - 12;
			    
			    // Bytes 10 and 11 are set before the 10-byte copy, which does not reach them; they
			    // give 22 and 1, what open expects for a certificate bag.
			    output[val + 11] = 1;
			    output[val + 10] = (byte)0x16;
			    
			    System.arraycopy (SSLPKCS12Token.asnTemplates, 32,
				output, val, 10);
			    
			    content = SSLCert.transform (output, val, 0x30,
				valueEnd - val, null);
			    bagType = 3;
			}
			
			// The bag value goes in [0], preceded by the 12-byte template at 53 and the bag type
			// byte, then a SEQUENCE to the bag's end.
			int val = SSLCert.transform (output, content, 0xa0,
			    valueEnd - content, null) - 1;
			
			output[val] = (byte)bagType;
			
			val -= 12;
			System.arraycopy (SSLPKCS12Token.asnTemplates, 53,
			    output, val, 12);
			data = SSLCert.transform (output, val, 0x30,
			    bagEnd - val, null);
		    }
		}
		// All bags form one SafeContents SEQUENCE, placed in a type 1 ContentInfo when pubEnc is
		// NONE, otherwise encrypted under tag 128 into an EncryptedData with version 0 inside a
		// ContentInfo whose type byte 6 replaces the template's last byte.
		data = SSLCert.transform (output, data, 0x30, end - data, null);
		
		if (pubEnc == -1)
		{
		    data = SSLCert.transform (output, data, 0x04,
			end - data, null);
		    data = SSLCert.transform (output, data, 0xa0,
			end - data, null);
		    
		    data -= 11;
		    System.arraycopy (SSLPKCS12Token.asnTemplates, 11,
			output, data, 11);
		    
		    data = SSLCert.transform (output, data, 0x30,
			end - data, null);
		}
		else
		{
		    data = processPbeBlock (true,
			pubEnc, keybuf, 128, output, data, end - data, null);
		    
		    data -= 11;
		    System.arraycopy (SSLPKCS12Token.asnTemplates, 11,
			output, data, 11);
		    
		    data = SSLCert.transform (output, data, 0x30,
			end - data, null);
		    
		    // version INTEGER 0
		    data -= 3;
		    output[data + 2] = 0;
		    output[data + 1] = 1;
		    output[data] = (byte)0x02;
		    
		    data = SSLCert.transform (output, data, 0x30,
			end - data, null);
		    
		    data = SSLCert.transform (output, data, 0xa0,
			end - data, null);
		    
		    data -= 11;
		    System.arraycopy (SSLPKCS12Token.asnTemplates, 11,
			output, data, 11);
		    output[data + 10] = (byte)0x06;
		    
		    data = SSLCert.transform (output, data, 0x30,
			end - data, null);
		}
		data = SSLCert.transform (output, data, 0x30, end - data, null);
		// macStart..end is the authenticated safe SEQUENCE, the span open recovers as
		// authOff..authEnd and checks the MAC over.
		int macStart = data;
		
		data = SSLCert.transform (output, data, 0x04, end - data, null);
		data = SSLCert.transform (output, data, 0xa0, end - data, null);
		
		data -= 11;
		System.arraycopy (SSLPKCS12Token.asnTemplates, 11, output, data, 11);
		
		data = SSLCert.transform (output, data, 0x30, end - data, null);
		
		// version INTEGER 3
		data -= 3;
		output[data + 2] = (byte)3;
		output[data + 1] = (byte)1;
		output[data] = (byte)2;
		
		CL.initSha1State ((int[])null);
		
		int len, temp;
		len = temp = output.length;
		
		// MacData from the buffer's end backward: iteration INTEGER, 16 random salt bytes, a
		// 20-byte digest slot at macOff, the 11-byte digest algorithm template at 0, then the
		// DigestInfo and MacData SEQUENCEs.
		for (int it = iterCnt;  it > 0;  it >>>= 8)
		{
		    --temp;
		    output[temp] = (byte)it;
		}
		temp -= 2;
		output[temp] = (byte)2;
		output[temp + 1] = (byte)(len - temp - 2);
		
		temp -= 16;
		int saltOff = temp;
		
		CL.random (output, temp, 16);
		
		int saltHead = SSLCert.transform (output, temp, 0x04, 16, null);
		int macOff = saltHead - 20;
		temp = SSLCert.transform (output, macOff, 0x04, 20, null);
		
		temp -= 11;
		System.arraycopy (SSLPKCS12Token.asnTemplates, 0, output, temp, 11);
		
		temp = SSLCert.transform (output, temp, 0x30, saltHead - temp, null);
		temp = SSLCert.transform (output, temp, 0x30, len - temp, null);
		
		int macLen = len - temp;
		// The outer SEQUENCE length counts the MacData too, as it sits past the 128-byte gap
		// rather than right after end.
		int pfx = SSLCert.transform (output, data, 0x30, end - data + macLen, null);
		
		// The MAC is filled in last over macStart..end with the written salt; its slot lies
		// outside that span, so writing it after the headers changes nothing it covers.
		System.arraycopy (SSLPKCS12Token.pkcs12Derive (20, iterCnt, 3, keybuf,
		    output, saltOff, 16, macStart, end), 0, output, macOff, 20);
		
		int authLen = end - pfx;
		byte[] result = new byte[authLen + macLen];
		
		// The result joins pfx..end with the MacData, dropping the gap between them.
		System.arraycopy (output, pfx, result, 0, authLen);
		System.arraycopy (output, temp, result, authLen, macLen);
		
		return result;
	    }
	    catch (IndexOutOfBoundsException xx)
	    {
		output = new byte[output.length * 2];
	    }
	}
    }
    
}
