package com.ibm.jc;

public class LoadToken 
{
	private byte[] signature;
	private byte[] sha;
	private byte[] sdAid;
	private byte[] loadParams;
	private byte[] pkgAid;
	private SSLCert cert;
	
	/**
	 * Parses the layout getCapInfo writes: signature kind (0: 128 bytes, 1: 64 bytes), signature
	 * length and signature, length-prefixed package AID, length-prefixed SD AID (length 0 means
	 * none), one SHA length byte, 20 SHA bytes, length-prefixed load parameters, then any remaining
	 * bytes as the certificate. Any read past the array becomes JCException -3.
	 */
	public LoadToken(byte[] token, int offset, int length) throws JCException
	{
		try
		{
			int pos = offset;

			int sigKind = token[pos];
			int len = token[pos+1] & 0xff;
			pos += 2;
			if ((sigKind == 0 && len != 128) || (sigKind == 1 && len != 64))
				throw new JCException(-3, null, "Signature length not matching with the expected length");
			signature = new byte[len];
			System.arraycopy(token, pos, signature, 0, len);
			
			pos += signature.length;
			pkgAid = new byte[token[pos++] & 0xff];
			System.arraycopy(token, pos, pkgAid, 0, pkgAid.length);
			
			pos += pkgAid.length;
			int aidLen = token[pos++] & 0xff;
			if (aidLen > 0)
			{
				sdAid = new byte[aidLen];
				System.arraycopy(token, pos, sdAid, 0, aidLen);
				pos += sdAid.length;
			}
			
			sha = new byte[20];
			// The SHA length byte is skipped unchecked; exactly 20 bytes are always read.
			pos++;
			System.arraycopy(token, pos, sha, 0, sha.length);
					
			pos += sha.length;
			int loadPLen = token[pos++] & 0xff;
			if (loadPLen > 0)
			{
				loadParams = new byte[loadPLen];
				System.arraycopy(token, pos, loadParams, 0, loadPLen);
				pos += loadPLen;
			}
	
			// remaining bytes hold the certificate
			if (pos < (offset+length))
			{
				// The certificate takes every byte between pos and offset+length.
				byte[] certBytes = new byte[length - (pos - offset)];
				System.arraycopy(token, pos, certBytes, 0, certBytes.length);
				cert = new SSLCert(certBytes, null);
			}
		}
		catch (Exception z)
		{
			throw new JCException(-3, null, "Load Token info format error.");
		}
	}
	
	/**
	 * Signature must be 128 or 64 bytes, SHA 20, AIDs 5 to 16 bytes. sdAID may be null, preload is
	 * unchecked; a cert that is not an SSLCert (a signing key) is not kept.
	 */
	public LoadToken(byte[] sig, byte[] sha, 
								byte[] sdAID, byte[] preload, 
								byte[] pkgAID, Object cert) throws JCException
	{		
		if ((sha == null) || (sha.length != 20) || 
			(pkgAID == null) || (sig == null) || (sig.length != 128 && sig.length != 64))
		{
			throw new JCException(-3, null, "Invalid parameters for Load Token object.");
		}

		if ((pkgAID.length < 5) || (pkgAID.length > 16))
		{
			throw new JCException(-3, null, "Load Token information invalid (illegal AID length).");
		}
		
		if ((sdAID != null) && ((sdAID.length < 5) || (sdAID.length > 16)))
		{
			throw new JCException(-3, null, "Load Token information invalid (illegal AID length).");
		}
		
		this.signature = sig;
		this.sha = sha;
		this.sdAid = sdAID;
		this.loadParams = preload;
		this.pkgAid = pkgAID;
		this.cert = cert instanceof SSLCert ? (SSLCert) cert : null;
	}
		
	/**
	 * 26 = signature kind and length + 20 SHA + four length bytes. For example, a 128-byte signature
	 * and an 8-byte package AID with no SD AID, parameters or certificate give 162 bytes. A
	 * certificate of type 5 is left out.
	 */
	public byte[] getCapInfo() 
	{
		byte[] certEnc = null;
		
		if ((cert != null) && (cert.type() != 5)) {
			certEnc = cert.encode();
		}
			
		byte[] ret = new byte[26 + signature.length + ((sdAid != null) ? sdAid.length : 0) + 
		                           ((loadParams != null) ? loadParams.length : 0) +
		                            pkgAid.length +
									((certEnc != null) ? certEnc.length : 0)];
		
		int offset = 0;

		ret[offset++] = (byte) (signature.length == 64 ? 1 : 0);
		ret[offset++] = (byte) signature.length;
		System.arraycopy(signature, 0, ret, offset, signature.length);
		offset += signature.length;
		
		ret[offset++] = (byte) pkgAid.length;
		System.arraycopy(pkgAid, 0, ret, offset, pkgAid.length);
		offset += pkgAid.length;

		// A zero length marks a missing SD AID, which the parsing constructor reads back as null.
		ret[offset++] = (byte) (((sdAid != null) ? sdAid.length : 0) & 0xff);

		if (sdAid != null) {
			System.arraycopy(sdAid, 0, ret, offset, sdAid.length);
			offset += sdAid.length;
		}

		ret[offset++] = (byte) sha.length;
		System.arraycopy(sha, 0, ret, offset, sha.length);
		offset += sha.length;
		
		ret[offset++] = (byte) ((loadParams != null) ? loadParams.length : 0);

		if (loadParams != null) {
			System.arraycopy(loadParams, 0, ret, offset, loadParams.length);
			offset += loadParams.length;
		}

		if (certEnc != null) {
			System.arraycopy(certEnc, 0, ret, offset, certEnc.length);
		}
				
		return ret;
	}

	public Object getCert() {
		return cert;
	}
	
	/**
	 * Throws ClassCastException unless cert is an SSLCert or null.
	 */
	public void setCert(Object cert) {
		this.cert = (SSLCert) cert;
	}
	
	public SSLName getSigner() 
	{
		if (cert != null)
			return cert.subjectName();
		else
			return null;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) throws JCException
	{
		if ((signature == null) || (signature.length != 128 && signature.length != 64))
		{
			throw new JCException(-3, null, "Invalid Load Token.");			
		}
		this.signature = signature;
	}

	public String getSignatureString() {
		return com.ibm.util.Hex.toString(signature, 0, signature.length);
	}
	
	public byte[] getSHA() {
		return sha;
	}

	public String getSHAString() {
		return com.ibm.util.Hex.toString(sha, 0, sha.length);
	}
	
	public byte[] getPkgAID() {
		return pkgAid;
	}
	
	public String getPkgAIDString() {
		return com.ibm.util.Hex.toString(pkgAid, 0, pkgAid.length);
	}
	
	public byte[] getSDAID() {
		return sdAid;
	}

	public String getSDAIDString() {
		if (sdAid != null) {
			return com.ibm.util.Hex.toString(sdAid, 0, sdAid.length);
		}
		else
			return null;
	}
	
	public byte[] getLoadParams() {
		return loadParams;
	}
		
	public String getLoadParamsString() {
		if (loadParams != null) {
			return com.ibm.util.Hex.toString(loadParams, 0, loadParams.length);
		}
		else
			return null;
	}
	
}
