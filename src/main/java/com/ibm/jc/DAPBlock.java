package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;
import com.ibm.util.Hex;

/**
 * This class represents a DAP (Data Authentication Pattern) block of a CAP file.
 */

public class DAPBlock
{
	/**
	 * Constant for a DES-based DAP generation algorithm.
	 */
	public final static int DES_DAP_ALG_201					= 0;
	/**
	 * Constant for a DES-based DAP generation algorithm.
	 */
	public final static int DES_DAP_ALG_211					= 1;
	/**
	 * Constant for a public key DAP generation algorithm.
	 */
	public final static int PK_DAP_ALG_201					= 2;
	/**
	 * Constant for a public key DAP generation algorithm.
	 */
	public final static int PK_DAP_ALG_211					= 3;
	/**
	 * Default public key DAP generation algorithm (PK_DAP_ALG_201).
	 */
	public final static int PK_DAP_ALG						= PK_DAP_ALG_201;

	// TODO Public key DAP signatures are actually longer than 8 bytes!
	// Not entirely sure how to distinguish old and new algorithm then!
	// Maybe DAP key size vs. signature length like with Extended DES LVs!?

	private byte[]          aid;
	private byte[]          signature;
	private SSLCert	        cert;
	private int				algorithm;

	/**
	 * Parses a DAP block from info in a byte buffer, typically part of reading and
	 * interpreting a CAP file.
	 * @param info Byte buffer containing a DAP block.
	 * @param offset Offset into byte buffer where the DAP block starts.
	 * @param length Byte buffer length is delimiting this block also from other data following after it.
	 * @throws JCException Thrown if the DAP block information does not conform to the expected format.
	 */
	public DAPBlock(byte[] info, int offset, int length)
		throws JCException
	{
		// Any exception raised while parsing, including an array index running past the buffer, is
		// turned into one JCException below.
		try {
			int start = offset;

			// A leading byte other than 0xe2 is taken as an explicit algorithm byte in front of
			// the TLV; when the block starts with 0xe2 the algorithm is derived later from the
			// signature length.
			if (info[offset] != (byte)0xe2) {
				algorithm = (int)info[offset++];
				if (algorithm < DES_DAP_ALG_201 || algorithm > 5)
					throw new Exception("Unknown DAP generation algorithm.");
			}

			// Skips the 0xe2 tag byte.
			offset++;

			// A 0x81 or 0x82 prefix means the outer length takes one or two following bytes; the
			// length itself is then skipped together with the AID tag.
			if (info[offset] == (byte)0x81)
				offset++;
			else if (info[offset] == (byte)0x82)
				offset += 2;
			offset += 2;

			// The AID length byte is read signed, so a value of 0x80 or above gives a negative
			// size and fails inside the try block.
			aid = new byte[info[offset++]];
			if (aid.length < 5 || aid.length > 16)
				throw new Exception("Invalid AID length.");
			System.arraycopy(info, offset, aid, 0, aid.length);
			// The extra 1 skips the signature tag byte that follows the AID.
			offset += aid.length + 1;

			int high = 0;
			if (info[offset] == (byte)0x81)
				offset++;
			else if (info[offset] == (byte)0x82) {
				high = (info[offset + 1] & 0xff) << 8;
				offset += 2;
			}
			// The signature length is masked to 0..255, so lengths above 127 written with the 0x81
			// form are read correctly; the 0x82 form adds its high byte.
			signature = new byte[high | (int)info[offset++] & 0xff];
			if (signature.length < 8)
				throw new Exception("Invalid signature length.");

			// Determine whether "old" DES or "new" PK-based DAP generation scheme
			// from length of signature - only if not specified explicitly earlier!
			if (info[start] == (byte)0xe2)
				algorithm = (signature.length == 8) ? DES_DAP_ALG_201 : PK_DAP_ALG_201;

			System.arraycopy(info, offset, signature, 0, signature.length);
			offset += signature.length;

			// Bytes left inside the given length after the signature are parsed as the signer's
			// certificate; with none left, cert stays null.
			if (offset < start + length) {
				byte[] certblk = new byte[length - (offset - start)];
				System.arraycopy(info, offset, certblk, 0, certblk.length);
				cert = new SSLCert(certblk, null);
			}
		}
		catch (Exception e) {
			throw new JCException(-3, null,
				"DAP info format error (" + e.toString() + ")");
		}
	}

	/**
	 * Constructs a new DAP block object; the DAP generation algorithm is derived from
	 * the signature length (8 bytes: DES_DAP_ALG_201, otherwise PK_DAP_ALG_201).
	 * @param aid AID of application (incl. package) for which DAP is being generated.
	 * @param signature Signature over digest of application CAP code.
	 * @param signer Certificate of the party the card will use to verify the signature.
	 * @throws JCException Thrown if input parameters are missing or invalid.
	 */
	public DAPBlock(byte[] aid, byte[] signature, Object signer)
		throws JCException
	{
		if (aid == null || signature == null) {
			throw new JCException(-3, null,
				"AID or signature for DAP block missing.");
		}
		if (aid.length < 5 || aid.length > 16) {
			throw new JCException(-3, null,
				"DAP block information invalid (illegal AID length).");
		}
		if (signature.length < 8) {
			throw new JCException(-3, null,
				"DAP block information invalid (illegal signature length).");
		}

		this.aid = aid;
		this.signature = signature;
		cert = signer instanceof SSLCert ? (SSLCert)signer : null;
		// 8 bytes selects DES_DAP_ALG_201; any longer signature selects PK_DAP_ALG_201.
		algorithm = (this.signature.length == 8) ? DES_DAP_ALG_201 : PK_DAP_ALG_201;
	}

	/**
	 * Constructs a new DAP block object for an explicitly given DAP generation algorithm.
	 * @param aid AID of application (incl. package) for which DAP is being generated.
	 * @param signature Signature over digest of application CAP code.
	 * @param signer Certificate of the party the card will use to verify the signature.
	 * @param algorithm DES_DAP_ALG_201, DES_DAP_ALG_211, PK_DAP_ALG_201, PK_DAP_ALG_211, 4 (ECDSA) or 5 (RSA over the hash)
	 * @throws JCException Thrown if input parameters are missing or invalid.
	 */
	public DAPBlock(byte[] aid, byte[] signature, Object signer, int algorithm)
		throws JCException
	{
		if (aid == null || signature == null) {
			throw new JCException(-3, null,
				"AID or signature for DAP block missing.");
		}
		if (aid.length < 5 || aid.length > 16) {
			throw new JCException(-3, null,
				"DAP block information invalid (illegal AID length).");
		}
		if (signature.length < 8) {
			throw new JCException(-3, null,
				"DAP block information invalid (illegal signature length).");
		}
		if (algorithm < DES_DAP_ALG_201 || algorithm > 5) {
			throw new JCException(-3, null,
				"Unknown DAP generation algorithm.");
		}

		this.aid = aid;
		this.signature = signature;
		cert = signer instanceof SSLCert ? (SSLCert)signer : null;
		this.algorithm = algorithm;
	}

	/**
	 * Obtains the BER-TLV encoding of this DAP block.
	 * A new encoding is generated on every call.
	 * @return BER-TLV encoding as byte buffer where the content starts at offset 0.
	 * @throws JCException Declared for callers; not thrown by the current encoding.
	 */
	public byte[] getEncoded()
		throws JCException
	{
		return encode(false);
	}

	/**
	 * Encodes this DAP block preceded by the algorithm byte and followed by
	 * the encoding of the signer's certificate, if present.
	 * @return The encoded CAP information.
	 */
	public byte[] getCapInfo()
	{
		byte[] b = encode(true);

		// A certificate of type 5 is never appended to the CAP info; the block is returned alone.
		if (cert != null && cert.type() != 5) {
			byte[] c = cert.encode();
			byte[] f = new byte[b.length + c.length];

			System.arraycopy(b, 0, f, 0, b.length);
			System.arraycopy(c, 0, f, b.length, c.length);

			return f;
		}
		else
			return b;
	}

	/**
	 * Provides the DAP generation algorithm indicated by this DAP block.
	 * @return DES_DAP_ALG_201, DES_DAP_ALG_211, PK_DAP_ALG_201, or PK_DAP_ALG_211
	 */
	public int getDAPAlgorithm()
	{
		return algorithm;
	}

	/**
	 * Name of a DAP generation algorithm code as CapFile.generateDAP uses them (0..5).
	 */
	public static String getDAPAlgorithm(int algorithm)
	{
		switch (algorithm) {
			case DES_DAP_ALG_201: return "DES receipt over the load file data block";
			case DES_DAP_ALG_211: return "DES receipt over the load file data block hash";
			case PK_DAP_ALG_201:  return "RSA signature over the load file data block";
			case PK_DAP_ALG_211:
			case 5:               return "RSA signature over the load file data block hash";
			case 4:               return "ECDSA signature over the load file data block hash";
			default:              return "unknown (" + algorithm + ")";
		}
	}

	/**
	 * Provides the signer's certificate from the DAP block.
	 * @return Certificate in an object of class SSLCert, or null if the certificate is missing.
	 */
	public Object getCert()
	{
		return cert;
	}

	/**
	 * Sets or change or remove the signer's certificate in the DAP block.
	 * @param cert Certificate as an object of class SSLCert.
	 *   Specify null to remove any certificate from the DAP block.
	 */
	public void setCert(Object cert)
	{
		this.cert = (SSLCert)cert;
	}

	/**
	 * Provides the application CAP digest signature from the DAP block.
	 * @return The signature value (as binary data, not a string).
	 */
	public byte[] getSignature()
	{
		return signature;
	}

	/**
	 * Sets or changes the signature value in the DAP block.
	 * @param sig The signature new value (as binary data, not a string).
	 * @throws JCException Thrown if the signature is missing or shorter than 8 bytes.
	 */
	public void setSignature(byte[] sig)
		throws JCException
	{
		if (sig == null || sig.length < 8) {
			throw new JCException(-3, null,
				"Invalid signature for DAP block.");
		}
		signature = sig;
	}

	/**
	 * Provides the application CAP digest signature from the DAP block.
	 * @return The signature value as a hex string.
	 */
	public String getSignatureString()
	{
		return Hex.toString(signature, 0, signature.length);
	}

	/**
	 * Provides the AID of the application the DAP block is for.
	 * @return Binary AID value from the DAP block - 5 to 16 bytes.
	 */
	public byte[] getAID()
	{
		return aid;
	}

	/**
	 * Sets or changes the AID of the application the DAP block is for.
	 * @param aid New binary AID value - 5 to 16 bytes.
	 * @throws JCException Thrown if the AID is invalid (length).
	 */
	public void setAID(byte[] aid)
		throws JCException
	{
		if (aid == null || aid.length < 5 || aid.length > 16) {
			throw new JCException(-3, null,
				"Invalid AID for DAP block.");
		}
		this.aid = aid;
	}

	/**
	 * Provides the AID of the application the DAP block is for.
	 * @return AID value from the DAP block as a hex string.
	 */
	public String getAIDString()
	{
		return Hex.toString(aid, 0, aid.length);
	}

	/**
	 * Provides the X.500 distinguished name of the signer from the DAP block.
	 * @return Signer's DN as an object of class SSLName, or null if no signer's certificate is present.
	 */
	public SSLName getSigner()
	{
		return cert != null ? cert.subjectName() : null;
	}

	/**
	 * Builds e2 len 4f aidLen aid c3 sigLen sig, with the algorithm byte in front when cap is true;
	 * CardHelper.wrapTlv writes each length in its BER form (0x81 past 127 bytes, 0x82 past 255).
	 * Example: a 5-byte AID and an 8-byte signature give len = 7 + 10 = 17 and 19 bytes in all,
	 * or 20 with cap.
	 */
	private byte[] encode(boolean cap)
	{
		byte[] b = CardHelper.wrapTlv((byte)0xe2, CardHelper.concat(CardHelper.wrapTlv((byte)0x4f, aid),
				CardHelper.wrapTlv((byte)0xc3, signature)));
		return cap ? CardHelper.concat(new byte[] {(byte)algorithm}, b) : b;
	}
}
