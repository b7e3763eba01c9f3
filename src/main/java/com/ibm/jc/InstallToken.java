package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;

/**
 * Install token whose getCapInfo output uses the same field order the byte-array constructor
 * parses.
 */
public class InstallToken {

	/*
	 * Signature is signature for whole token except the signature itself, 128 or 64 bytes long
	 * signer is only kept when it is 64 characters long
	 */
	private byte[] signature; 
	private String signer;
	/*
	 * 0 => 128 byte signature, 
	 * 1 => 64 byte signature
	 */
	private int sigKind = 0;
	/*
	 * Package AID (encoded in hex to bin) of load file
	 */
	private byte pkgAID[];
	
	/*
	 *  Applet AID (encoded in hex to bin) to be installed 
	 */
	
	private byte appAID[];
	/*
	 *   Application instance AID (encoded in hex to bin) (null if instance have same as applet AID)
	 */
	private byte instAID[];
	
	/*
	 *  Install parameters to be set during installation. Default value is C9 00
	 */
	private byte instParams[];
	
	/*
	 *  Privileges of the application, 1 or 3 octets.
	 *  Bit meanings for all privileges are given below
	 * 
	 * Bit 8 (most significant bit of first octet) = Security Domain
	 * Bit 7 =DAP Verification
	 * Bit 6 =Delegated Management
	 * Bit 5 =Card Management Locking
	 * Bit 4 =Card Management Termination
	 * Bit 3 =Card Reset
	 * Bit 2 =CVM (Card Verification Management)PIN Management
	 * Bit 1 = Mandated DAP (Data Authentication Pattern) Verification
	 * Bit 8 =Trusted Path
	 * Bit 7 =Authorized Management
	 * Bit 6 =Token Management
	 * Bit 5 =Global Delete
	 * Bit 4 =Global Lock
	 * Bit 3 =Global Registry
	 * Bit 2=Final Application
	 * Bit 1=Global Service
	 * Bit 8=Receipt Generation
	 * Bit 7=Ciphered Load File Data Block
	 * Bit 6=Contactless Activation
	 * Bit 5=Contactless Self-Activation
	 */
	private byte [] privs;
	
	/*
	 * Token type description
	 */
	private String tokenInfo = new String("Install");
	
	public InstallToken() {
	}
	
	/**
	 * 
	 * Parses the encoded Install Token.
	 * @param tokenInfo Token data
	 * @param offset Byte position in tokenInfo where the token is found
	 * @param size Length of the token data (not used)
	 */
	
	public InstallToken(byte[] tokenInfo, int offset, int size) throws JCException {
		try {
			int p = offset;
			// The layout is signature kind, then signature length and bytes. After that come
			// length-prefixed package AID, applet AID, instance AID, privileges and install
			// parameters.
			sigKind = tokenInfo[p];
			int len = tokenInfo[p+1]&0xFF;
			p+=2;
		
			// Kind 0 requires 128 bytes and kind 1 requires 64. Other kinds skip this check.
			if((sigKind==0 && len!=128) || (sigKind==1 && len!=64))
				throw new JCException(-3, null, "Signature length not matching with the expected length");
			
			signature = new byte[len];
			System.arraycopy(tokenInfo, p, signature, 0, len);
			p += len;
		
			len = tokenInfo[p++] & 0xFF;
			pkgAID = new byte[len];
			System.arraycopy(tokenInfo, p, pkgAID, 0, len);
			p+=len;

			len = tokenInfo[p++] & 0xFF;
			appAID = new byte[len];
			System.arraycopy(tokenInfo, p, appAID, 0, len);
			p+=len;

			len = tokenInfo[p++] & 0xFF;
			// A zero instance length leaves instAID null.
			if(len>0) {
				instAID = new byte[len];
				System.arraycopy(tokenInfo, p, instAID, 0, len);
				p+=len;
			}

			// This length is read signed. Only byte 0, plus bytes 1 and 2 when the length is 3,
			// are filled.
			len = tokenInfo[p++];
			privs = new byte[len];
			privs[0] = tokenInfo[p++];
			if(len==3) {
				privs[1] = tokenInfo[p++];
				privs[2] = tokenInfo[p++];
			}
			len = tokenInfo[p++] & 0xFF;
			if(len>0) { 
				instParams = new byte[len];
				System.arraycopy(tokenInfo, p, instParams, 0, len);
				p+=len;
			}

		} catch(Exception e) {
			// Any out-of-range read or bad length becomes this format error. The size argument
			// plays no part.
			throw new JCException(-3, null, "Install Token info format error.");
		}
	}
	
	
	/**
	 *  Constructor for an Install Token. 
	 *  If instParams is null, getCapInfo uses the default C9 00.
	 */
	public InstallToken(byte[] signature, byte[] pkgAID, byte[] appAID, byte[] instAID, byte[] instParams, byte[] privs, String signer) throws JCException {
		if(signature==null || (signature.length!=128 && signature.length!=64) || pkgAID==null || pkgAID.length<5 || pkgAID.length>16 ||
		   appAID==null || appAID.length<5 || appAID.length>16) 
			throw new  JCException(-3, null, "Invalid parameters for Install Token object.");//error checking
		this.signature = signature;
		// A 64-byte signature sets kind 1.
		if(this.signature.length==64) sigKind = 1;
		this.pkgAID = pkgAID;
		this.appAID = appAID;
		this.instAID = instAID;
		this.instParams = instParams;
		this.privs = privs;
		// A 64-character signer forces kind 1; a ready-made token comes without one.
		if(signer != null && signer.length()==64) {
			this.signer = signer;
			sigKind = 1;
		}
	}


	/**
	 * 
	 * @return byte[] encoded token: signature kind, then length-prefixed signature, package AID, applet AID, instance AID, privileges and install parameters.
	 */
	
	public byte [] getCapInfo () {
		int privilegesOffset = 0;
		byte[] capInfo = null;
		boolean isNullFuncAllowed = false;
		// A single privilege byte, or three zero bytes, is encoded as one byte. For example,
		// {0,0,0} becomes length 1, byte 00.
		if(privs!=null && privs.length>1) {
			if(privs[0]==0 && privs[1]==0 && privs[2]==0) isNullFuncAllowed = true;
		}else {
			isNullFuncAllowed = true;
		}
		if(isNullFuncAllowed) {
			privilegesOffset = 1; // only the first privilege byte is encoded
		}
		else
			privilegesOffset = privs.length;
		
		// default install parameters if none are set
		if (instParams == null) {
			// The default is stored on the object, so getInstParams returns C9 00 after this call.
			instParams = new byte [2];
			instParams[0] = (byte) 0xC9;
			instParams[1] = (byte) 0x00;  
		}		
		
		// The 7 covers the kind and the six length bytes. Example: 128-byte signature, 7-byte
		// package, 8-byte applet, no instance, C9 00, one privilege gives 128+7+8+0+2+1+7=153.
		int len = signature.length + pkgAID.length + appAID.length + 
				 (instAID!=null ? instAID.length : 0) + 
				 (instParams!=null ? instParams.length : 0) + 
					privilegesOffset + 7;	
		capInfo = new byte[len];
		
		int p = 0;
		capInfo[p++] = (byte) sigKind;
		// copy signature
		capInfo[p++] = (byte)signature.length;
		System.arraycopy(signature, 0, capInfo, p, signature.length);
		p += signature.length;
		// copy pkg AID
		capInfo[p++] = (byte)pkgAID.length;
		System.arraycopy(pkgAID, 0, capInfo, p, pkgAID.length);
		p += pkgAID.length;
		// copy appAID
		capInfo[p++] = (byte)appAID.length;
		System.arraycopy(appAID, 0, capInfo, p, appAID.length);
		p += appAID.length;
		// copy instAID
		if(instAID != null)
			capInfo[p++] = (byte)instAID.length;
		else
			capInfo[p++] = 0;
		if(instAID!=null) {
			System.arraycopy(instAID, 0, capInfo, p, instAID.length);
			p += instAID.length;
		}
		// copy privs
		capInfo[p++] = (byte)(privilegesOffset);
		capInfo[p++] = (privs!=null ? privs[0] : 0);
		if(privilegesOffset==3) {
			capInfo[p++] = privs[1];
			capInfo[p++] = privs[2];
		}
		//copy instParams
		if(instParams!=null)
			capInfo[p++] = (byte)instParams.length;
		else
			capInfo[p++] = 0;
		if(instParams!=null) {
			System.arraycopy(instParams, 0, capInfo, p, instParams.length);
			p += instParams.length;
		}
		return capInfo;
	}

	
	/**
	 * Always returns null.
	 * 
	 * @return null.
	 */
	
	public String getSigner() {
		// The signer is stored but never returned.
		return null;
	}
	
	/**
	 * Plain getter for signature.
	 * 
	 * @return byte[] signature.
	 */
	
	public byte[] getSignature() {
		return signature;
	}
	
	public void setSignature(byte[] signature) throws JCException {
		// Only 128-byte signatures are accepted here, and sigKind is left unchanged.
		if(signature==null || signature.length!=128) 
			throw new  JCException(-3, null, "Invalid Install Token.");
		this.signature = signature;
	}


	
	/**
	 * Gets the signature as a string with the hex format of bytes.
	 * 
	 * @return String signature.
	 */
	
	public String getSignatureString() {
		return CardHelper.bytesToHexRange(signature,0,signature.length);
	}
	
	
	/**
	 * Plain getter for package AID.
	 * 
	 * @return byte[] package AID.
	 */
	
	public byte[] getPkgAID() {
		return pkgAID;
	}
	
	/**
	 * Gets the package AID as a string with the hex format of bytes.
	 * 
	 * @return String package AID.
	 */
	
	public String getPkgAIDString() {
		return CardHelper.bytesToHexRange(pkgAID,0,pkgAID.length);
	}
	
	/**
	 * Plain getter for applet AID.
	 * 
	 * @return byte[] applet AID.
	 */
	
	public byte[] getAppAID() {
		return appAID;
	}
	
	/**
	 * Gets the applet AID as a string with the hex format of bytes.
	 * 
	 * @return String applet AID.
	 */
	
	public String getAppAIDString() {
		return CardHelper.bytesToHexRange(appAID,0,appAID.length);
	}
	
	/**
	 * Plain getter for instance AID.
	 * 
	 * @return byte[] instance AID.
	 */
	
	public byte[] getInstAID() {
		return instAID;
	}
	
	/**
	 * Gets the instance AID as a string with the hex format of bytes.
	 * 
	 * @return String instance AID.
	 */
	
	public String getInstAIDString() {
		if (instAID != null){
			return CardHelper.bytesToHexRange(instAID,0,instAID.length);
		}
		else
			return null;
	}
	
	/**
	 * Plain getter for install parameters.
	 * 
	 * @return byte[] install parameters.
	 */
	
	public byte[] getInstParams() {
		return instParams;
	}
	
	/**
	 * Gets the install parameters as a string with the hex format of bytes.
	 * 
	 * @return String install parameters.
	 */
	
	public String getInstParamsString() {
		if (instParams != null)
			return CardHelper.bytesToHexRange(instParams,0,instParams.length);
		else
			return null;
	}
	
	/**
	 * Plain getter for privs
	 * 
	 * @return byte[] privs.
	 */
	public byte[] getPrivs() {
		return privs;
	}
	
	public String getPrivsString() {
		if(privs ==null) return "none";
		StringBuffer infoString = new StringBuffer();
		
		// Bits are tested most significant first, matching the privilege table above.
		if((privs[0] & (byte) 0x80) != 0x00){
			infoString.append("Security Domain/");
		}
		if((privs[0] & (byte) 0x40) != 0x00){
			infoString.append("DAP verification/");
		}
		if((privs[0] & (byte) 0x20) != 0x00){
			infoString.append("Delegated Management/");
		}
		if((privs[0] & (byte) 0x10) != 0x00){
			infoString.append("Card Manager lock/");
		}
		if((privs[0] & (byte) 0x08) != 0x00){
			infoString.append("Card terminate/");
		}
		if((privs[0] & (byte) 0x04) != 0x00){
			infoString.append("Card Reset/");
		}
		if((privs[0] & (byte) 0x02) != 0x00){
			infoString.append("CVM Management/");
		}
		if((privs[0] & (byte) 0x01) != 0x00){
			infoString.append("Mandated DAP verification/");
		}
		// More than one privilege byte means privs[2] is read, so three bytes are required.
		if(privs.length>1) {
			if((privs[1] & (byte) 0x80) != 0x00){
				infoString.append("Trusted path/");
			}
			if((privs[1] & (byte) 0x40) != 0x00){
				infoString.append("Authorized Management/");
			}
			if((privs[1] & (byte) 0x20) != 0x00){
				infoString.append("Token Management/");
			}
			if((privs[1] & (byte) 0x10) != 0x00){
				infoString.append("Global Delete/");
			}
			if((privs[1] & (byte) 0x08) != 0x00){
				infoString.append("Global Lock/");
			}
			if((privs[1] & (byte) 0x04) != 0x00){
				infoString.append("Global Registry/");
			}
			if((privs[1] & (byte) 0x02) != 0x00){
				infoString.append("Final Application/");
			}
			if((privs[1] & (byte) 0x01) != 0x00){
				infoString.append("Global Service/");
			}
			if((privs[2] & (byte) 0x80) != 0x00){
				infoString.append("Receipt Generation/");
			}
			if((privs[2] & (byte) 0x40) != 0x00){
				infoString.append("Ciphered Load File Data Block/");
			}
			if((privs[2] & (byte) 0x20) != 0x00){
				infoString.append("Contactless Activation/");
			}
			if((privs[2] & (byte) 0x10) != 0x00){
				infoString.append("Contactless Self-Activation/");
			}

		}
		// found access rights
		String access = infoString.toString();
		// The trailing slash is dropped. No matching bits gives "none".
		if(!access.isEmpty()) return access.substring(0, access.length()-1);
		return "none";
	}
	public String getTokenInfo() {
		return tokenInfo;
	}

	
}
