package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;

/**
 * Extradition token kept with the install tokens of a CAP file: signature, security domain AID,
 * load file AID and the optional security domain id, its image number and the token id.
 * getCapInfo writes them in the order the byte-array constructor reads them.
 */
public class ExtraditeToken extends InstallToken {

	private byte[] signature2;
	private byte[] sdAid;
	private byte[] appAid;
	private byte[] sdId;
	private byte[] sdImgNo;
	private byte[] tokenId;

	/** Layout: signature length, signature, then five fields of a length byte and bytes. */
	public ExtraditeToken(byte[] token, int offset, int length) throws JCException {
		try {
			// Slot 0 is the signature, followed by the security domain AID, load file AID,
			// security domain id, image number and token id.
			byte[][] f = new byte[6][];
			for (int i = 0; i < f.length; i++) {
				int len = token[offset++] & 0xFF;
				// The signature always gets an array, possibly empty. The other fields stay null
				// when their length byte is 0.
				if (len > 0 || i == 0) f[i] = new byte[len];
				if (len > 0) System.arraycopy(token, offset, f[i], 0, len);
				offset += len;
			}
			signature2 = f[0]; sdAid = f[1]; appAid = f[2]; sdId = f[3]; sdImgNo = f[4]; tokenId = f[5];
		} catch (Exception e) {
			// Reading past the end of token ends here as the one format error.
			throw new JCException(-3, null, "Extradite Token info format error.");
		}
	}

	public ExtraditeToken(byte[] signature, byte[] sdAID, byte[] loadFileAID, byte[] sdImgNo,
			byte[] sdId, byte[] tokenId, String signer) throws JCException {
		if (signature == null || (signature.length != 128 && signature.length != 64))
			throw new JCException(-3, null, "Invalid parameters for Extradite Token object.");
		this.signature2 = signature;
		this.sdAid = sdAID;
		this.appAid = loadFileAID;
		this.sdImgNo = sdImgNo;
		// The constructor takes the image number before the id, while the encoding writes the id
		// first.
		this.sdId = sdId;
		this.tokenId = tokenId;
	}

	@Override
	public byte[] getCapInfo() {
		byte[][] f = { signature2, sdAid, appAid, sdId, sdImgNo, tokenId };
		int len = 0;
		// Each field costs one length byte plus its bytes; a null field costs one byte. Example: a
		// 64-byte signature, 8- and 7-byte AIDs and the rest null give 65 + 9 + 8 + 3 = 85.
		for (byte[] b : f) len += 1 + (b == null ? 0 : b.length);
		byte[] info = new byte[len];
		int o = 0;
		for (byte[] b : f) o = SecurityDomain.copyData(info, o, b, 0, b == null ? 0 : b.length);
		return info;
	}

	@Override
	public String getTokenInfo() {
		return "Extradite";
	}

	@Override
	public byte[] getSignature() {
		return signature2;
	}

	@Override
	public String getSignatureString() {
		return hex(signature2);
	}

	@Override
	public byte[] getAppAID() {
		return appAid;
	}

	@Override
	public String getAppAIDString() {
		return hex(appAid);
	}

	public byte[] getSdAID() {
		return sdAid;
	}

	public String getSdAIDString() {
		return hex(sdAid);
	}

	public byte[] getSecurityDomainId() {
		return sdId;
	}

	public String getSecurityDomainIdString() {
		return hex(sdId);
	}

	public byte[] getSecurityDomainImgNo() {
		return sdImgNo;
	}

	public String getSecurityDomainImgNoString() {
		return hex(sdImgNo);
	}

	public byte[] getTokenId() {
		return tokenId;
	}

	public String getTokenIdString() {
		return hex(tokenId);
	}

	private static String hex(byte[] b) {
		// A null field gives an empty string, not an exception.
		return b == null ? "" : CardHelper.bytesToHexRange(b, 0, b.length);
	}
}
