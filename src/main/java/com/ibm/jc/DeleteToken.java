package com.ibm.jc;

import com.ibm.util.Hex;

/**
 * The Delete Token holds a signature, the AID of the package to be deleted,
 * an optional CRT field and an optional signer's certificate.
 */
public class DeleteToken
{
	private byte[]			signature;
	private byte 			appTag;
	private byte 			pkgAidLength;
	private byte[] 			pkgAid;
	private byte 			crtTag;
	private byte[] 			crtLength;
	private byte[] 			crtDigSig;
	private byte 			sdIdTag;
	private byte 			sdIdLength;
	private byte[] 			securityDomainId;
	private byte 			sdImgTag;
	private byte 			sdImgLength;
	private byte[] 			securityDomainImgNo;
	private byte 			tokenIdTag;
	private byte 			tokenIdLength;
	private byte[] 			tokenId;
	private SSLCert 		cert;

	/**
	 * Constructs a DeleteToken object from a binary encoding.
	 * @param info binary encoding of token information.
	 * @param offset position in information buffer where the encoding starts.
	 * @param length number of bytes in information buffer where the encoding
	 *   extends - this includes all subsequent fields of the buffer where
	 *   other information may possibly be present.
	 * @throws JCException if an error is encountered during decoding.
     */
	public DeleteToken(byte[] info, int offset, int length) throws JCException
	{
		try
		{
			int start      = offset;

			// Signature of Delete Token sequence: its kind (0: 128 bytes, 1: 64 bytes), length
			// and bytes, as in the Install Token.
			int sigKind = info[offset];
			int len = info[offset + 1] & 0xFF;
			offset += 2;
			if ((sigKind == 0 && len != 128) || (sigKind == 1 && len != 64))
				throw new Exception("Signature length not matching with the expected length");
			signature = new byte[len];
			System.arraycopy(info, offset, signature, 0, len);
			offset += len;

			// Application AID tag
			appTag = (byte)(info [offset ++] & 0xFF);
			// The JCException thrown here is caught below and replaced by the generic format
			// error.
			if (appTag != 0x4F)
				throw new JCException(-3, null,
					"Delete Token info format error. Application AID tag is not 4f.");

			// Application AID Length
			pkgAidLength = (byte)(info [offset ++] & 0xFF);

			// Application AID
			pkgAid = new byte [pkgAidLength];
			System.arraycopy(info, offset, pkgAid, 0, pkgAid.length);
			offset += pkgAid.length;

			// CRT field -- Optional
			int tag = offset < start + length ? (int)info [offset] & 0xFF : -1;
			offset ++;
			// Only tag 0xB6 starts a CRT; any other byte belongs to the certificate and is put
			// back by the offset-- below.
			if (tag == 0xB6) {
				// CRT field is present
				crtTag = (byte)tag;
				tag = (int)info [offset ++] & 0xFF;

				crtLength = new byte [1];
				crtLength[0] = (byte)tag;

				// The CRT length is compared as a signed byte, so a length of 0x80 or above is
				// treated as having no body and is not skipped.
				if (crtLength[0] > 0) {
					crtDigSig = new byte [crtLength [0]];
					System.arraycopy(info, offset, crtDigSig, 0, crtDigSig.length);
					offset += crtDigSig.length;

					int k = 0;

					// Walks the nested TLVs inside the CRT in any order. A repeated tag overwrites
					// the earlier value, and a length that runs past the CRT body throws.
					while (k < crtDigSig.length) {
						// CRT: Security Domain Id tag and length
						if (crtDigSig[k] == 0x42) {
							sdIdTag = crtDigSig [k ++];
							sdIdLength = crtDigSig [k ++];
							securityDomainId = new byte [sdIdLength];
							System.arraycopy(crtDigSig, k, securityDomainId, 0, sdIdLength);
							k += sdIdLength;
						}
						// CRT: Security Domain Image Number tag and length
						else if ((crtDigSig[k] & 0xFF) == 0x45) {
							sdImgTag = crtDigSig [k ++];
							sdImgLength = crtDigSig [k ++];
							securityDomainImgNo = new byte [sdImgLength];
							System.arraycopy(crtDigSig, k, securityDomainImgNo, 0, sdImgLength);
							k += sdImgLength;
						}
						// CRT: Token Id tag
						else if ((crtDigSig[k] & 0xFF) == 0x93) {
							tokenIdTag = crtDigSig [k ++];
							tokenIdLength = crtDigSig [k ++];
							tokenId = new byte [tokenIdLength];
							System.arraycopy(crtDigSig, k, tokenId, 0, tokenIdLength);
							k += tokenIdLength;
						}
						else
							throw new Exception("Unknown CRT tag.");
					}
				}
			}
			else
				offset --;

			// Certificate
			if (offset < start + length) {
				byte[] certblk = new byte [length - (offset - start)];
				System.arraycopy(info, offset, certblk, 0, certblk.length);
				cert = new SSLCert(certblk, null);
			}
		}

		catch (Exception e) {
			throw new JCException(-3, null,
				"Delete Token info format error.");
		}
	}

	/**
	 * Constructs a new Delete Token object with or without CRT field and
	 * optional certificate.
	 * @param sig Signature field.
	 * @param pkgAID package AID to be deleted from card.
	 * @param securityDomainId Security Domain ID of security domain that
	 *   package for deletion is registered to (null if not used).
	 * @param securityDomainImgNo Image number of security domain that
	 *    package for deletion is registered to (null if not used).
	 * @param tokenId Token ID (null if not used).
	 * @param cert Certificate (null if not used).
     */
	public DeleteToken(byte[] sig, byte[] pkgAID, byte[] securityDomainId,
		byte[] securityDomainImgNo, byte[] tokenId, Object cert)
		throws JCException
	{
		// The signature is 128 bytes (RSA) or 64 bytes (ECDSA).
		if (sig == null || (sig.length != 128 && sig.length != 64)
		|| pkgAID == null || pkgAID.length < 5 || pkgAID.length > 16)
			throw new JCException(-3, null,
				"Invalid parameters for Delete Token object.");

		signature = sig;
		appTag = (byte)0x4F;
		pkgAidLength = (byte)pkgAID.length;
		pkgAid = pkgAID;

		int length = 0;

		if (securityDomainId != null) {
			sdIdTag = 0x42;
			sdIdLength = (byte)securityDomainId.length;
			this.securityDomainId = securityDomainId;
			// Each present sub-field adds tag, length and value. Example: a 9-byte Security Domain
			// Id plus a 2-byte Token Id gives (9+2) + (2+2) = 15 CRT bytes.
			length += (sdIdLength + 2);
		}
		if (securityDomainImgNo != null) {
			sdImgTag = 0x45;
			sdImgLength = (byte)securityDomainImgNo.length;
			this.securityDomainImgNo = securityDomainImgNo;
			length += (sdImgLength + 2);
		}
		if (tokenId != null) {
			tokenIdTag = (byte)0x93;
			tokenIdLength = (byte)tokenId.length;
			this.tokenId = tokenId;
			length += (tokenIdLength + 2);
		}

		// With none of the three optional values given, no CRT is stored and getCapInfo leaves it
		// out.
		if (length > 0) {
			crtTag = (byte)0xB6;
			crtLength = new byte[1];
			// Only one length byte is written, so CRT bodies over 255 bytes are truncated in the
			// length.
			crtLength [0] = (byte)length;
			crtDigSig = new byte[length];

			// length is reused here as the write position inside crtDigSig.
			length = 0;

			if (securityDomainId != null) {
				crtDigSig[length ++] = 0x42;
				crtDigSig[length ++] = (byte)securityDomainId.length;
				System.arraycopy(securityDomainId, 0, crtDigSig, length, securityDomainId.length);
				length += securityDomainId.length;
			}
			if (securityDomainImgNo != null) {
				crtDigSig[length ++] = 0x45;
				crtDigSig[length ++] = (byte)securityDomainImgNo.length;
				System.arraycopy(securityDomainImgNo, 0, crtDigSig, length, securityDomainImgNo.length);
				length += securityDomainImgNo.length;
			}
			if (tokenId != null) {
				crtDigSig[length ++] = (byte)0x93;
				crtDigSig[length ++] = (byte)tokenId.length;
				System.arraycopy(tokenId, 0, crtDigSig, length, tokenId.length);
				length += tokenId.length;
			}
		}
		this.cert = cert instanceof SSLCert ? (SSLCert)cert : null;
	}

	/**
	 * Encodes the signature, package AID, optional CRT field and the
	 * signer's certificate, if present.
	 * @return The encoded CAP information.
     */
	public byte[] getCapInfo()
	{
		byte[] c = null;

		// A certificate of type 5 is left out of the encoding.
		if (cert != null && cert.type() != 5)
			c = cert.encode();

		// 4 is the signature kind and length plus the AID tag and AID length byte. The CRT adds
		// its tag, one length byte and its body.
		byte[] b = new byte[4 + signature.length + pkgAid.length
			+ (crtDigSig != null ? (crtDigSig.length + crtLength.length + 1) : 0)
			+ (c != null ? c.length : 0)];
		int offset = 0;

		b[offset ++] = (byte)(signature.length == 64 ? 1 : 0);
		b[offset ++] = (byte)signature.length;
		System.arraycopy(signature, 0, b, offset, signature.length);
		offset += signature.length;

		b[offset ++] = appTag;
		b[offset ++] = pkgAidLength;
		System.arraycopy(pkgAid, 0, b, offset, pkgAid.length);
		offset += pkgAid.length;

		if (crtDigSig != null) {
			b[offset ++] = crtTag;
			// The length is written from the body size, not from crtLength, so both give the same
			// value only for bodies of 255 bytes or less.
			b[offset ++] = (byte)crtDigSig.length;
			System.arraycopy(crtDigSig, 0, b, offset, crtDigSig.length);
			offset += crtDigSig.length;
		}

		if (c != null)
			System.arraycopy(c, 0, b, offset, c.length);

		return b;
	}

	/**
	 * Provides the signer's certificate from the Delete Token.
	 * @return Certificate in an object of class SSLCert, or null if the certificate is missing.
	 */
	public Object getCert()
	{
		return cert;
	}

	/**
	 * Sets or change or remove the signer's certificate in the Delete Token.
	 * @param cert Certificate as an object of class SSLCert.
	 *   Specify null to remove any certificate from the object.
	 */
	public void setCert(Object cert)
	{
		this.cert = (SSLCert)cert;
	}

	/**
	 * Provides the X.500 distinguished name of the signer from the Delete Token.
	 * @return Signer's DN as an object of class SSLName, or null if no signer's certificate is present.
	 */
	public SSLName getSigner()
	{
		return cert != null ? cert.subjectName() : null;
	}

	/**
	 * Provides the signature from the Delete Token.
	 * @return The signature value (as binary data, not a string).
	 */
	public byte[] getSignature()
	{
		return signature;
	}

	/**
	 * Sets or changes the signature value in the Delete Token.
	 * @param sig The signature new value (as binary data, not a string).
	 * @throws JCException Thrown if the signature is missing or not 128 or 64 bytes long.
	 */
	public void setSignature(byte[] sig)
		throws JCException
	{
		if (sig == null || (sig.length != 128 && sig.length != 64)) {
			throw new JCException(-3, null,
				"Invalid Install Token.");
		}
		signature = sig;
	}

	/**
	 * Provides the signature from the Delete Token.
	 * @return The signature value as hex string.
	 */
	public String getSignatureString()
	{
		return Hex.toString(signature, 0, signature.length);
	}

	/**
	 * Provides the Package AID of the package to be removed from the card.
	 * @return The Package AID value as binary data, not a string.
	 */
	public byte[] getPkgAID()
	{
		return pkgAid;
	}

	/**
	 * Provides the Package AID of the package to be removed from the card.
	 * @return The Package AID value as hex string.
	 */
	public String getPkgAIDString()
	{
		return Hex.toString(pkgAid, 0, pkgAid.length);
	}

	/**
	 * Provides the Security Domain Id from the CRT field.
	 * @return The Security Domain Id as binary data, not a string.
	 */
	public byte[] getSecurityDomainId()
	{
		return securityDomainId;
	}

	/**
	 * Provides the Security Domain Id from the CRT field.
	 * @return The Security Domain Id as hex string.
	 */
	public String getSecurityDomainIdString()
	{
		// These hex helpers dereference the field directly, so they need the matching CRT value to
		// be present.
		return Hex.toString(securityDomainId, 0, securityDomainId.length);
	}

	/**
	 * Provides the Security Domain Image Number from the CRT field.
	 * @return The Security Domain Image Number as binary data, not a string.
	 */
	public byte[] getSecurityDomainImgNo()
	{
		return securityDomainImgNo;
	}

	/**
	 * Provides the Security Domain Image Number from the CRT field.
	 * @return The Security Domain Image Number as hex string.
	 */
	public String getSecurityDomainImgNoString()
	{
		return Hex.toString(securityDomainImgNo, 0, securityDomainImgNo.length);
	}

	/**
	 * Provides the Token Id from the CRT field.
	 * @return The Token Id as binary data, not a string.
	 */
	public byte[] getTokenId()
	{
		return tokenId;
	}

	/**
	 * Provides the Token Id from the CRT field.
	 * @return The Token Id as hex string.
	 */
	public String getTokenIdString()
	{
		return Hex.toString(tokenId, 0, tokenId.length);
	}

	/**
	 * Provides the Control Reference Template Digital Signature - including
	 * the nested TLV attributes.
	 * @return The CRT Digital Signature as binary data, not a string.
	 */
	public byte[] getCRTDigSig()
	{
		return crtDigSig;
	}

	/**
	 * Provides the Control Reference Template Digital Signature - including
	 * the nested TLV attributes.
	 * @return The CRT Digital Signature as hex string, or null without one.
	 */
	public String getCRTDigSigString()
	{
		return crtDigSig == null ? null : Hex.toString(crtDigSig, 0, crtDigSig.length);
	}
}
